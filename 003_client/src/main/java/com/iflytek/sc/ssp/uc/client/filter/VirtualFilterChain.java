package com.iflytek.sc.ssp.uc.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 虚拟过滤器链：依次执行给定的过滤器，最后交回原过滤器链
 */
public class VirtualFilterChain implements FilterChain {

	private FilterInvocation fi;

	private Filter[] filters;

	private int currentPosition = 0;

	public VirtualFilterChain(FilterInvocation fi, Filter[] filters) {
		this.fi = fi;
		this.filters = filters;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (currentPosition == filters.length) {
			fi.getChain().doFilter(request, response);
		} else {
			currentPosition++;
			filters[currentPosition - 1].doFilter(request, response, this);
		}
	}
}
