package com.iflytek.sc.ssp.uc.client.service;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session-based lookups read the CAS assertion stored under "_const_cas_assertion_" and throw
 * SessionUserNotFoundException when it is absent. The request-based lookup returns null instead.
 */
public interface UCService {

	/**
	 * 获取登录用户ID，从session中获取
	 * @param session
	 * @return
	 */
	public String getCurrentUserId(HttpSession session);

	/**
	 * 获取登录用户名，从session中获取
	 * @param session
	 * @return
	 */
	public String getCurrentLoginName(HttpSession session);

	/**
	 * 获取登录用户票据，从 session 中获取
	 * @param session
	 * @return
	 */
	public String getCurrentToken(HttpSession session);

	/**
	 * 根据请求信息获取用户的信息
	 * @param request
	 * @return
	 */
	public Map<String, Object> findUserInfoMapByRequest(HttpServletRequest request);

	/**
	 * 是否为代理点用户
	 * @param httpSession
	 * @return
	 */
	public boolean isAgentPoint(HttpSession httpSession);
	
	/**
	 * 设置客户端属性
	 * @param ucConstant
	 */
	public void setUcConstant(UCConstant ucConstant);
}
