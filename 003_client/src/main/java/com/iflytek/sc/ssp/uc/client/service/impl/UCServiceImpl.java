/*
 * Reads the logged-in user's identity from the CAS client. The three session methods take the
 * Assertion stored in the HTTP session under UCConstant.CONST_CAS_ASSERTION and throw
 * SessionUserNotFoundException when the session is null or holds no assertion. The request method
 * reads the request's principal instead and returns null when there is none.
 */
package com.iflytek.sc.ssp.uc.client.service.impl;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;
import com.iflytek.sc.ssp.uc.client.exception.SessionUserNotFoundException;
import com.iflytek.sc.ssp.uc.client.service.UCService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public class UCServiceImpl implements UCService {
	
	private UCConstant ucConstant;

	@Override
	public String getCurrentUserId(HttpSession session) {
		// A null session is treated the same as a session without an assertion.
		Assertion assertion = (Assertion) (session != null? session.getAttribute(UCConstant.CONST_CAS_ASSERTION) : null);
		if (assertion==null)
			throw new SessionUserNotFoundException();
		Map<String, Object> map =  assertion.getPrincipal().getAttributes();
		// The result is null if the principal's attributes lack this key, and a non-String value
		// throws ClassCastException.
		return (String) map.get(UCConstant.CONST_UAAC_ASSERTION_USERID);
	}
	
	@Override
	public String getCurrentLoginName(HttpSession session) {
		Assertion assertion = (Assertion) (session != null? session.getAttribute(UCConstant.CONST_CAS_ASSERTION) : null);
		if (assertion==null){
			throw new SessionUserNotFoundException();
		}
		// The login name is the principal's name, not one of its attributes.
		return assertion.getPrincipal().getName();
	}
	
	@Override
	public String getCurrentToken(HttpSession session) {
		Assertion assertion = (Assertion) (session != null? session.getAttribute(UCConstant.CONST_CAS_ASSERTION) : null);
		if (assertion==null){
			throw new SessionUserNotFoundException();
		}
		Map<String, Object> map =  assertion.getPrincipal().getAttributes();
		return (String) map.get(UCConstant.CONST_UAAC_ASSERTION_TOKEN);
	}
	
	@Override
	public Map<String, Object> findUserInfoMapByRequest(
			HttpServletRequest request) {
		// A principal of any other type throws ClassCastException here.
		AttributePrincipal attributePrincipal = (AttributePrincipal) request.getUserPrincipal();
        // Unlike the session methods, a missing user gives null, not an exception.
        if (attributePrincipal == null){
            return null;
        }
		return attributePrincipal.getAttributes();
	}

	@Override
	public void setUcConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
	}
}
