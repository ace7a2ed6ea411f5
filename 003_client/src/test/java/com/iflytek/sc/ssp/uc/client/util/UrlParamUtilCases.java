package com.iflytek.sc.ssp.uc.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * URL pattern parsing by the UrlParamUtil of the part that runs it.
 */
public abstract class UrlParamUtilCases {

	@Test
	public void splitsPatternsIntoUrlAndParameters() {
		Map<String, String> two = new HashMap<String, String>();
		two.put("a", "1");
		two.put("b", "2");
		assertEquals("/user/list", UrlParamUtil.getUrl("/user/list?a=1&b=2"));
		assertEquals("/user/list", UrlParamUtil.getUrl("/user/list"));
		assertEquals(two, UrlParamUtil.getParamMap("/user/list?a=1&b=2"));
		assertTrue(UrlParamUtil.getParamMap("/user/list").isEmpty());

		assertEquals("/user/list", UrlParamUtil.getResourceUrl("/user/list?{param}a=1&b=2"));
		assertEquals("/user/list", UrlParamUtil.getResourceUrl("/user/list"));
		assertEquals(two, UrlParamUtil.getResourceParamMap("/user/list?{param}a=1&b=2"));
		assertTrue(UrlParamUtil.getResourceParamMap("/user/list").isEmpty());
	}

	@Test
	public void entryWithoutValueIsEmptyAndValueKeepsItsEquals() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("a", "");
		params.put("b", "");
		params.put("c", "1=2");
		assertEquals(params, UrlParamUtil.getParamMap("/user/list?a=&b&c=1=2"));
		assertEquals(params, UrlParamUtil.getResourceParamMap("/user/list?{param}a=&b&c=1=2"));
	}
}
