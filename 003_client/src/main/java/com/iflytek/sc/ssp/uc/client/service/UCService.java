package com.iflytek.sc.ssp.uc.client.service;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 获取登录用户信息的服务接口
 */
public interface UCService {

	/**
	 * 获取当前登录用户的UserId
	 *
	 * @param session
	 * @return String 当前登录用户的UserId
	 * @throws SessionUserNotFoundException
	 */
	public String getCurrentUserId(HttpSession session);
	/**
	 * 从request中获取用户信息Map
	 *
	 * @param request
	 * @return Map<String,Object> 用户信息, 未登录时为null
	 */
	public Map<String, Object> findUserInfoMapByRequest(HttpServletRequest request);
	/**
	 * 获取当前登录名
	 *
	 * @param session
	 * @return String 当前登录名
	 * @throws SessionUserNotFoundException
	 */
	public String getCurrentLoginName(HttpSession session);
	/**
	 * 获取当前UC生成的Token
	 *
	 * @param session
	 * @return String 当前Token
	 * @throws SessionUserNotFoundException
	 */
	public String getCurrentToken(HttpSession session);

	/**
	 * Stores the UCConstant on the service. UCServiceImpl keeps it in a field and reads it from none
	 * of the lookup methods.
	 */
	public void setUcConstant(UCConstant ucConstant);

}
