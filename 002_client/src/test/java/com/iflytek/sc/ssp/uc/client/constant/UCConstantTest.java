package com.iflytek.sc.ssp.uc.client.constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UCConstantTest {

	private static UCConstant constant(String login, String logout) {
		UCConstant constant = new UCConstant();
		constant.setCasContext("http://cas.local/cas");
		constant.setAppCode("APP");
		constant.setCasContextLogin(login);
		constant.setCasContextLogout(logout);
		return constant;
	}

	@Test
	public void loginUrlGetsTheAppCode() {
		assertEquals("http://cas.local/cas/login?appCode=APP", constant("/login", null).getLoginUrlWithAppCode());
		assertEquals("http://cas.local/cas/login?appCode=APP", constant("/login?", null).getLoginUrlWithAppCode());
		assertEquals("http://cas.local/cas/login?appCode=APP", constant("/login?appCode=", null).getLoginUrlWithAppCode());
		assertEquals("http://cas.local/cas/login?service=x", constant("/login?service=x", null).getLoginUrlWithAppCode());
	}

	@Test
	public void logoutUrlGetsTheAppCode() {
		assertEquals("http://cas.local/cas/logout?appCode=APP", constant(null, "/logout").getLogoutUrlWithAppCode());
		assertEquals("http://cas.local/cas/logout?appCode=APP", constant(null, "/logout?").getLogoutUrlWithAppCode());
		assertEquals("http://cas.local/cas/logout?appCode=APP", constant(null, "/logout?appCode=").getLogoutUrlWithAppCode());
		assertEquals("http://cas.local/cas/logout?service=x&appCode=APP",
				constant(null, "/logout?service=x").getLogoutUrlWithAppCode());
		assertEquals("http://cas.local/cas/logout?next=x", constant(null, "/logout?next=x").getLogoutUrlWithAppCode());
	}
}
