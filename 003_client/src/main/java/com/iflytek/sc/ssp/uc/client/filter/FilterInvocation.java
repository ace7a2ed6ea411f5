package com.iflytek.sc.ssp.uc.client.filter;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 一次请求的request、response和原过滤器链
 */
public class FilterInvocation {

	private ServletRequest request;

	private ServletResponse response;

	private FilterChain chain;

	public FilterInvocation(ServletRequest request, ServletResponse response, FilterChain chain) {
		this.request = request;
		this.response = response;
		this.chain = chain;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public FilterChain getChain() {
		return chain;
	}

	/**
	 * 请求路径，带查询串
	 */
	public String getRequestUrl() {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String url = httpRequest.getServletPath();
		if (httpRequest.getPathInfo() != null) {
			url += httpRequest.getPathInfo();
		}
		if (httpRequest.getQueryString() != null) {
			url += "?" + httpRequest.getQueryString();
		}
		return url;
	}
}
