package com.iflytek.sc.ssp.uc.client.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Protecting a web app with SAML 1.1 through the Saml11FilterChainProxy of the part that runs it.
 */
public abstract class Saml11FilterChainProxyCases extends CasTestSupport {

	@Test
	public void samlArtifactLogsInOnce() throws Exception {
		Saml11FilterChainProxy proxy = new Saml11FilterChainProxy();
		proxy.init(config("cas.context=" + casContext(), "timeOut", ""));
		assertEquals(casContext() + "/login?TARGET=" + encode(SERVICE), redirect(proxy, request("/secure/page.jsp", null)));

		String ticket = login("TARGET", "SAMLart");
		assertLoggedIn(proxy, validate(proxy, "SAMLart", ticket));
		assertRefused(proxy, "SAMLart", ticket);
	}
}
