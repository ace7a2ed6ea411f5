package com.iflytek.sc.ssp.uc.client.filter;

import org.junit.Test;

public class FilterChainProxyTest extends FilterChainProxyCases {

	@Override
	protected String loginUrl(String casContext) {
		return casContext + "/login?appCode=APP&";
	}

	@Test
	public void setUcConstantBeforeInitIsKeptAndNoFileLoaded() throws Exception {
		FilterChainProxy proxy = new FilterChainProxy();
		proxy.setUcConstant(constant("http://other.local/cas", "/admin/.*"));
		proxy.init(config("cas.context=http://cas.local/cas"));
		assertReconfigured(proxy);
	}
}
