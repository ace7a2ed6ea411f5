package com.iflytek.sc.ssp.uc.client.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;

/**
 * CAS认证过滤器：未登录且不带ticket的请求重定向到CAS登录地址，ajax请求重定向到casAuthAjaxContext
 */
public class AuthenticationFilter extends AbstractCasFilter {

	private String casServerLoginUrl;

	private String casAuthAjaxContext;

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpSession session = request.getSession(false);
		if ((session != null && session.getAttribute(CONST_CAS_ASSERTION) != null)
				|| StringUtils.isNotBlank(retrieveTicketFromRequest(request))) {
			chain.doFilter(request, response);
			return;
		}
		String loginUrl = casServerLoginUrl;
		if (StringUtils.isNotBlank(casAuthAjaxContext)
				&& "XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
			loginUrl = casAuthAjaxContext;
		}
		response.sendRedirect(CommonUtils.constructRedirectUrl(loginUrl, getServiceParameterName(),
				constructServiceUrl(request, response), false, false));
	}

	public void setCasServerLoginUrl(String casServerLoginUrl) {
		this.casServerLoginUrl = casServerLoginUrl;
	}

	public void setCasAuthAjaxContext(String casAuthAjaxContext) {
		this.casAuthAjaxContext = casAuthAjaxContext;
	}
}
