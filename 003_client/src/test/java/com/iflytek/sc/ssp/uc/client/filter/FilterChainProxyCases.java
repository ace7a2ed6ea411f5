package com.iflytek.sc.ssp.uc.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.servlet.ServletException;

import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.junit.Test;

/**
 * Protecting a web app with the FilterChainProxy of the part that runs these, and reconfiguring it
 * from code: each part's test extends this class, and its own FilterChainProxy comes first on its
 * class path.
 */
public abstract class FilterChainProxyCases extends CasTestSupport {

	/** The login URL of the part's proxy, up to the service parameter. */
	protected String loginUrl(String casContext) {
		return casContext + "/login?";
	}

	protected static FilterChainProxy init(MockFilterConfig config) throws ServletException {
		FilterChainProxy proxy = new FilterChainProxy();
		proxy.init(config);
		return proxy;
	}

	@Test
	public void unprotectedUrlPassesWithP3pAndRenewsTheSession() throws Exception {
		FilterChainProxy proxy = init(config("cas.context=http://cas.local/cas", "timeOut", "5"));
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNotNull(run(proxy, request("/public/index.jsp", session), response).getRequest());
		assertTrue(response.getHeader("P3P").startsWith("CP=CAO PSA"));
		assertEquals(300, session.getMaxInactiveInterval());

		run(init(config("cas.context=http://cas.local/cas", "timeOut", "")), request("/public/index.jsp", session), response);
		assertEquals(1800, session.getMaxInactiveInterval());
	}

	@Test
	public void protectedUrlRedirectsToLoginUnlessAlsoExcluded() throws Exception {
		FilterChainProxy proxy = init(config("cas.context=http://cas.local/cas", "casAuthAjaxContext",
				"http://app.local/ajax-login"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(run(proxy, request("/secure/page.jsp", null), response).getRequest());
		assertEquals(loginUrl("http://cas.local/cas") + "service=" + encode(SERVICE), response.getRedirectedUrl());
		assertNull(redirect(proxy, request("/both/page.jsp", null)));

		MockHttpServletRequest ajax = request("/secure/page.jsp", null);
		ajax.addHeader("X-Requested-With", "XMLHttpRequest");
		assertEquals("http://app.local/ajax-login?service=" + encode(SERVICE), redirect(proxy, ajax));
	}

	@Test
	public void settingsAreFoundOnTheClassPathWithoutUcConfig() throws Exception {
		String location = redirect(init(config(null)), request("/secure/page.jsp", null));
		assertTrue(location, location.startsWith(loginUrl("http://classpath.cas.local/cas")));
		location = redirect(init(config(null, "uc-config", "missing/uc-client.properties")), request("/secure/page.jsp", null));
		assertTrue(location, location.startsWith(loginUrl("http://classpath.cas.local/cas")));
	}

	@Test
	public void settingsLoadFromAnXmlFileOrAFolderNamedByAnEnvironmentVariable() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("cas.context", "http://xml.cas.local/cas");
		settings.setProperty("cas.client.context", "http://app.local");
		settings.setProperty("uccp.client.appCode", "APP");
		settings.setProperty("uccp.authorizationUrls", "/secure/.*");
		File xml = File.createTempFile("uc-client", ".xml");
		xml.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(xml)) {
			settings.storeToXML(out, null);
		}
		String location = redirect(init(config(null, "uc-config", xml.getPath())), request("/secure/page.jsp", null));
		assertTrue(location, location.startsWith(loginUrl("http://xml.cas.local/cas")));
		location = redirect(init(config(null, "uc-config", "UC_HOME", "moduleName", "demo")), request("/secure/page.jsp", null));
		assertTrue(location, location.startsWith(loginUrl("http://env.cas.local/cas")));
	}

	@Test
	public void ticketLogsInOnceAndCasLogoutEndsTheSession() throws Exception {
		FilterChainProxy proxy = init(config("cas.context=" + casContext()));
		String ticket = login("service", "ticket");
		MockHttpSession session = validate(proxy, "ticket", ticket);
		assertLoggedIn(proxy, session);

		MockHttpServletRequest logout = request("/secure/page.jsp", null);
		logout.setMethod("POST");
		logout.setParameter("logoutRequest", "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>");
		run(proxy, logout, new MockHttpServletResponse());
		assertTrue(session.isInvalid());
		assertRefused(proxy, "ticket", ticket);
	}

	@Test
	public void ticketIsValidatedAtCasValidContextWhenSet() throws Exception {
		FilterChainProxy proxy = init(config("cas.context=http://localhost:" + cas.getPort() + "/elsewhere"
				+ "\ncas.valid.context=" + casContext()));
		validate(proxy, "ticket", login("service", "ticket"));
	}

	@Test
	public void setUaacConstantAfterInitReplacesTheSettings() throws Exception {
		FilterChainProxy proxy = init(config("cas.context=http://cas.local/cas"));
		proxy.setUaacConstant(constant("http://other.local/cas", "/admin/.*"));
		assertReconfigured(proxy);
	}

	protected void assertReconfigured(FilterChainProxy proxy) throws Exception {
		assertNull(redirect(proxy, request("/secure/page.jsp", null)));
		assertEquals(loginUrl("http://other.local/cas") + "service=" + encode("http://app.local/admin/page.jsp"),
				redirect(proxy, request("/admin/page.jsp", null)));
	}
}
