package com.iflytek.sc.ssp.uc.client.context;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.sc.ssp.uc.client.exception.SessionUserNotFoundException;
import com.iflytek.sc.ssp.uc.client.service.UCService;

import org.junit.Test;

public class UCCasServiceContextTest extends UCCasServiceContextCases {

	@Test
	public void agentPointIsOnlyTheValueOne() {
		UCService service = UCCasServiceContext.getUcService();
		assertTrue(service.isAgentPoint(session("1")));
		assertFalse(service.isAgentPoint(session("0")));
		assertFalse(service.isAgentPoint(session(null)));
	}

	@Test(expected = SessionUserNotFoundException.class)
	public void agentPointNeedsALoggedInUser() {
		UCCasServiceContext.getUcService().isAgentPoint(null);
	}
}
