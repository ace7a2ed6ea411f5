package com.iflytek.sc.ssp.uc.client.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;
import com.iflytek.sc.ssp.uc.client.exception.SessionUserNotFoundException;
import com.iflytek.sc.ssp.uc.client.service.UCService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Who is logged in, asked of the UCService that UCCasServiceContext hands out in the part that runs it.
 */
public abstract class UCCasServiceContextCases {

	protected static MockHttpSession session(String agentPoint) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("UserId", "7");
		attributes.put("Token", "T-1");
		attributes.put("AgentPoint", agentPoint);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(UCConstant.CONST_CAS_ASSERTION, new AssertionImpl(new AttributePrincipalImpl("alice", attributes)));
		return session;
	}

	@Test
	public void servesTheLoggedInUser() {
		UCService service = UCCasServiceContext.getUcService();
		MockHttpSession session = session("1");
		assertEquals("7", service.getCurrentUserId(session));
		assertEquals("alice", service.getCurrentLoginName(session));
		assertEquals("T-1", service.getCurrentToken(session));

		MockHttpServletRequest request = new MockHttpServletRequest();
		assertNull(service.findUserInfoMapByRequest(request));
		AttributePrincipal principal = ((AssertionImpl) session.getAttribute(UCConstant.CONST_CAS_ASSERTION)).getPrincipal();
		request.setUserPrincipal(principal);
		assertEquals(principal.getAttributes(), service.findUserInfoMapByRequest(request));
	}

	@Test
	public void throwsWhenNobodyIsLoggedIn() {
		UCService service = UCCasServiceContext.getUcService();
		for (HttpSession session : new HttpSession[] { null, new MockHttpSession() }) {
			try {
				service.getCurrentUserId(session);
				fail();
			} catch (SessionUserNotFoundException expected) {
			}
			try {
				service.getCurrentLoginName(session);
				fail();
			} catch (SessionUserNotFoundException expected) {
			}
			try {
				service.getCurrentToken(session);
				fail();
			} catch (SessionUserNotFoundException expected) {
			}
		}
	}
}
