package com.iflytek.sc.ssp.uc.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stubs.CasServer;

/**
 * Shared by the proxy tests of every part: the stand-in CAS server, settings files as a web app
 * gives them, requests through a proxy. Each part runs these against its own proxy classes.
 */
public abstract class CasTestSupport {

	protected static final String SERVICE = "http://app.local/secure/page.jsp";

	protected static CasServer cas;

	@BeforeClass
	public static void startCas() throws IOException {
		cas = new CasServer(0);
		cas.start();
	}

	@AfterClass
	public static void stopCas() {
		cas.stop();
	}

	protected static String casContext() {
		return "http://localhost:" + cas.getPort() + "/cas";
	}

	/** The filter config of web.xml; uc-config names a settings file written from the given lines. */
	protected static MockFilterConfig config(String settings, String... initParams) throws IOException {
		MockFilterConfig config = new MockFilterConfig();
		if (settings != null) {
			File file = File.createTempFile("uc-client", ".properties");
			file.deleteOnExit();
			Files.write(file.toPath(), (settings + "\ncas.client.context=http://app.local\nuccp.client.appCode=APP"
					+ "\nuccp.authorizationUrls=/secure/.*,/both/.*\nuccp.noAuthorizationUrls=/both/.*\n").getBytes("UTF-8"));
			config.addInitParameter("uc-config", file.getPath());
		}
		for (int i = 0; i < initParams.length; i += 2) {
			config.addInitParameter(initParams[i], initParams[i + 1]);
		}
		return config;
	}

	protected static UCConstant constant(String casContext, String authorizationUrls) {
		UCConstant constant = new UCConstant();
		constant.setCasContext(casContext);
		constant.setCasClientContext("http://app.local");
		constant.setAppCode("APP");
		constant.setAuthorizationUrls(authorizationUrls);
		return constant;
	}

	protected static MockHttpServletRequest request(String path, MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		request.setServletPath(path);
		request.setServerName("app.local");
		if (session != null) {
			request.setSession(session);
		}
		return request;
	}

	/** Runs the request through the proxy; the chain holds the request only if the proxy let it through. */
	protected static MockFilterChain run(Filter proxy, MockHttpServletRequest request, MockHttpServletResponse response)
			throws IOException, ServletException {
		MockFilterChain chain = new MockFilterChain();
		proxy.doFilter(request, response, chain);
		return chain;
	}

	protected static String redirect(Filter proxy, MockHttpServletRequest request) throws IOException, ServletException {
		MockHttpServletResponse response = new MockHttpServletResponse();
		run(proxy, request, response);
		return response.getRedirectedUrl();
	}

	protected static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** Logs in at the stand-in, asked with the given service parameter, and returns the ticket it issued. */
	protected static String login(String serviceParameter, String artifact) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(casContext() + "/login?username=alice&UserId=7&"
				+ serviceParameter + "=" + encode(SERVICE)).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		assertTrue(location, location.startsWith(SERVICE + "?" + artifact + "="));
		return URLDecoder.decode(location.substring(location.indexOf('=') + 1), "UTF-8");
	}

	private static MockHttpServletRequest ticketRequest(String artifact, String ticket, MockHttpSession session)
			throws IOException {
		MockHttpServletRequest request = request("/secure/page.jsp", session);
		request.setParameter(artifact, ticket);
		request.setQueryString(artifact + "=" + encode(ticket));
		return request;
	}

	/** Brings the ticket to the protected page in a new session, which then holds the assertion. */
	protected static MockHttpSession validate(Filter proxy, String artifact, String ticket) throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertEquals(SERVICE, redirect(proxy, ticketRequest(artifact, ticket, session)));
		Assertion assertion = (Assertion) session.getAttribute(UCConstant.CONST_CAS_ASSERTION);
		assertEquals("alice", assertion.getPrincipal().getName());
		return session;
	}

	/** The request that the application sees in the session: the user is its principal. */
	protected static void assertLoggedIn(Filter proxy, MockHttpSession session) throws Exception {
		HttpServletRequest request = (HttpServletRequest) run(proxy, request("/secure/page.jsp", session),
				new MockHttpServletResponse()).getRequest();
		assertEquals("alice", request.getRemoteUser());
		assertEquals("7", ((AttributePrincipal) request.getUserPrincipal()).getAttributes().get("UserId"));
	}

	/** A used ticket is refused: the validation filter answers 403. */
	protected static void assertRefused(Filter proxy, String artifact, String ticket) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		run(proxy, ticketRequest(artifact, ticket, new MockHttpSession()), response);
		assertEquals(403, response.getStatus());
	}
}
