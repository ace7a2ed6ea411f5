/*
 * Reads the logged-in user's CAS assertion, stored in the session under a shared constant key, and
 * takes the user ID, login name, token and agent-point flag from its principal. Each session-based
 * method throws SessionUserNotFoundException when the session is null or holds no assertion. The
 * request-based lookup reads the container's principal instead and returns null when it is absent.
 */
package com.iflytek.sc.ssp.uc.client.service.impl;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;
import com.iflytek.sc.ssp.uc.client.exception.SessionUserNotFoundException;
import com.iflytek.sc.ssp.uc.client.service.UCService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public class UCServiceImpl implements UCService {

	/**
	 * Only assigned through the setter. No method here reads it.
	 */
	private UCConstant ucConstant;

	/**
	 * 获取登录用户ID，从session中获取
	 */
	@Override
	public String getCurrentUserId(HttpSession session) {
		// A null session is treated the same as a missing assertion, so both reach the exception
		// below.
		Assertion assertion = session != null ? (Assertion) session.getAttribute(UCConstant.CONST_CAS_ASSERTION)
				: null;
		if (assertion == null) {
			throw new SessionUserNotFoundException();
		}
		Map<String, Object> map = assertion.getPrincipal().getAttributes();
		// Yields null when the attribute map lacks the key; a non-String value makes the cast
		// throw ClassCastException.
		return (String) map.get(UCConstant.CONST_UAAC_ASSERTION_USERID);
	}

	/**
	 * 获取登录用户名，从session中获取
	 */
	@Override
	public String getCurrentLoginName(HttpSession session) {
		Assertion assertion = session != null ? (Assertion) session.getAttribute(UCConstant.CONST_CAS_ASSERTION)
				: null;
		if (assertion == null) {
			throw new SessionUserNotFoundException();
		}
		// The login name comes from the principal's name, not from its attribute map.
		return assertion.getPrincipal().getName();
	}

	/**
	 * 获取登录用户票据，从 session 中获取
	 */
	@Override
	public String getCurrentToken(HttpSession session) {
		Assertion assertion = session != null ? (Assertion) session.getAttribute(UCConstant.CONST_CAS_ASSERTION)
				: null;
		if (assertion == null) {
			throw new SessionUserNotFoundException();
		}
		Map<String, Object> map = assertion.getPrincipal().getAttributes();
		return (String) map.get(UCConstant.CONST_UAAC_ASSERTION_TOKEN);
	}

	/**
	 * 根据请求信息获取用户的信息
	 */
	@Override
	public Map<String, Object> findUserInfoMapByRequest(HttpServletRequest request) {
		// The cast assumes the container's principal is a CAS AttributePrincipal; any other type
		// throws ClassCastException.
		AttributePrincipal principal = (AttributePrincipal) request.getUserPrincipal();
		if (principal == null) {
			// An unauthenticated request gives null rather than an exception, unlike the
			// session-based methods.
			return null;
		}
		return principal.getAttributes();
	}

	/**
	 * 是否为代理点用户
	 */
	@Override
	public boolean isAgentPoint(HttpSession session) {
		Assertion assertion = session != null ? (Assertion) session.getAttribute(UCConstant.CONST_CAS_ASSERTION)
				: null;
		if (assertion == null) {
			throw new SessionUserNotFoundException();
		}
		Map<String, Object> map = assertion.getPrincipal().getAttributes();
		String agentPoint = (String) map.get(UCConstant.CONST_UAAC_AGENT_POINT);
		// Only the exact string "1" counts; null, "0" or " 1" all return false, since
		// StringUtils.equals compares nulls without throwing.
		if (StringUtils.equals("1", agentPoint)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置客户端属性
	 * @param ucConstant
	 */
	@Override
	public void setUcConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
	}

}
