/*
 * Holds the client's CAS and URL-filter settings as mutable fields with getters and setters, next
 * to four string constants that name the keys for stored CAS validation results. FilterChainProxy
 * fills one instance from its loaded configuration, hands it to UCCasServiceContext.init, and
 * keeps it for URL matching and for building its CAS filters. Unset fields start as empty strings,
 * except the login and logout paths, which default to /login and /logout.
 */
package com.iflytek.sc.ssp.uc.client.constant;

/**
 * UC客户端配置类
 * 
 * 
 */
public class UCConstant {

	/**
	 * CAS验证保存用户信息-Assertion
	 */
	public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";
	/**
	 * CAS验证保存用户信息-UserId
	 */
	public static final String CONST_UAAC_ASSERTION_USERID = "UserId";

	/**
	 * CAS验证保存用户信息-Token
	 */
	public static final String CONST_UAAC_ASSERTION_TOKEN = "Token";
	/**
	 * CAS验证保存用户信息-AgentPoint
	 */
	public static final String CONST_UAAC_AGENT_POINT = "AgentPoint";

	/**
	 * Filled from uccp.client.appCode. Like every field here, it becomes null when the key is
	 * missing from the loaded configuration, because FilterChainProxy passes the raw lookup result
	 * to the setter.
	 */
	public String appCode = "";

	public String appSecret = "";

	/**
	 * Base service URL, read from uccp.service.url.
	 */
	public String resturl = "";

	/**
	 * CAS server base URL (cas.context). It is used as the single sign-out prefix and as the
	 * prefix of the login URL. It is also the ticket validation URL whenever casValidContext is
	 * blank.
	 */
	public String casContext = "";
	
	/**
	 * cas验证地址
	 */
	public String casValidContext = "";
	
	/**
	 * 拦截url,逗号分割 
	 */
	public String authorizationUrls = "";
	
	/**
	 * 不拦截url,逗号分割 
	 */
	public String noAuthorizationUrls = "";

	
	/**
	 * cas登录上下文，默认/login
	 */
	public String casContextLogin = "/login";
	
	/**
	 * cas登出上下文，默认/logout
	 */
	public String casContextLogout = "/logout";
	
	/**
	 * cas客户端上下文
	 */
	public String casClientContext = "";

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

	public String getCasValidContext() {
		return casValidContext;
	}

	public void setCasValidContext(String casValidContext) {
		this.casValidContext = casValidContext;
	}

	public String getAuthorizationUrls() {
		return authorizationUrls;
	}

	/**
	 * During matching, a path listed in noAuthorizationUrls takes precedence over one listed here.
	 */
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
