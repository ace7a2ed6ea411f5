/*
 * Holds the uc client settings: app code and secret, the REST service URL, the CAS server,
 * validation and client contexts, the login and logout paths, and two comma-separated URL pattern
 * lists. FilterChainProxy fills one instance from its configuration and publishes it through
 * UCCasServiceContext. The static string constants are fixed keys kept beside these settings.
 * Every setting is a public field and also has a getter and setter.
 */
package com.iflytek.sc.ssp.uc.client.constant;

/**
 * 类名称：UCConstant
 * <p>
 * 类描述：ucc配置表
 */
public class UCConstant {
	public static final String CONST_CAS_ASSERTION ="_const_cas_assertion_";
	/**
	 * 用户在统一身份认证中心的用户ID常量
	 */
	public static final String CONST_UAAC_ASSERTION_USERID = "UserId";
	/**
	 * 用户在统一身份认证中心的票据常量
	 */
	public static final String CONST_UAAC_ASSERTION_TOKEN = "Token";
	public String appCode="";
	public String appSecret="";
	public String resturl="";
	public String casContext="";
	public String casValidContext="";
	/**
	 * Comma-separated patterns. FilterChainProxy checks noAuthorizationUrls first, so a path that
	 * matches both lists is not protected.
	 */
	public String authorizationUrls="";
	public String noAuthorizationUrls="";
	/**
	 * Appended to casContext to form the login URL. FilterChainProxy replaces it with
	 * cas.context.login, or with this same "/login" if that key is absent.
	 */
	public String casContextLogin="/login";
	public String casContextLogout="/logout";
	public String casClientContext="";
	public String getAppCode() {
		return appCode;
	}
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	public String getAppSecret() {
		return appSecret;
	}
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	public String getResturl() {
		return resturl;
	}
	public void setResturl(String resturl) {
		this.resturl = resturl;
	}
	public String getCasContext() {
		return casContext;
	}
	public void setCasContext(String casContext) {
		this.casContext = casContext;
	}
	public String getCasContextLogin() {
		return casContextLogin;
	}
	public void setCasContextLogin(String casContextLogin) {
		this.casContextLogin = casContextLogin;
	}
	public String getCasClientContext() {
		return casClientContext;
	}
	public void setCasClientContext(String casClientContext) {
		this.casClientContext = casClientContext;
	}
	public String getCasContextLogout() {
		return casContextLogout;
	}
	public void setCasContextLogout(String casContextLogout) {
		this.casContextLogout = casContextLogout;
	}
	/**
	 * @return the casValidContext
	 */
	public String getCasValidContext() {
		return casValidContext;
	}
	/**
	 * @param casValidContext the casValidContext to set
	 */
	public void setCasValidContext(String casValidContext) {
		this.casValidContext = casValidContext;
	}
	public String getAuthorizationUrls() {
		return authorizationUrls;
	}
	public void setAuthorizationUrls(String authorizationUrls) {
		this.authorizationUrls = authorizationUrls;
	}
	public String getNoAuthorizationUrls() {
		return noAuthorizationUrls;
	}
	public void setNoAuthorizationUrls(String noAuthorizationUrls) {
		this.noAuthorizationUrls = noAuthorizationUrls;
	}
}
