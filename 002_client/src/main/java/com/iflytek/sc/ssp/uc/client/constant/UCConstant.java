/*
 * Holds the single sign-on client settings: fixed session attribute key names, plus per-instance
 * strings for the app code, secret, server addresses and URL lists, each with a getter and setter.
 * FilterChainProxy fills one instance from properties and reads it back to build its CAS filters.
 * The two URL builders join casContext with the login or logout path and attach appCode as a query
 * parameter, unless the path already carries one in a form they recognize.
 */
package com.iflytek.sc.ssp.uc.client.constant;

/**
 * ClassName: UCConstant
 */

public class UCConstant {
    /**
     * _const_cas_assertion_是当CAS验证成功后，访问有访问权限的资源时，其中会有放入session的key，其值为org.jasig.cas.client.validation.Assertion对象
     */
    public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";
    /**
     * 当认证成功后，存到session中的uaac用户ID
     */
    public static final String CONST_UAAC_ASSERTION_USERID = "UserId";

    /**
     * 当认证成功后，存到session中的uaac令牌
     */
    public static final String CONST_UAAC_ASSERTION_TOKEN = "Token";

    /**
     * 当认证成功后，存到session中的uaac代理点
     */
    public static final String CONST_UAAC_AGENT_POINT = "AgentPoint";
    /**
     * 单点登陆分配的key
     */
    public String appCode = "";

    /**
     * Secret paired with appCode; FilterChainProxy loads it from uccp.client.appSecret, and none
     * of the methods in this class read it.
     */
    public String appSecret = "";
    /**
     * 单点登陆统一认证中心服务地址
     */
    public String resturl = "";
    /**
     * 单点登陆统一认证中心地址
     */
    public String casContext = "";
    /**
     * 票据校验使用的认证中心地址，为空时使用casContext
     */
    public String casValidContext = "";
    /**
     * 需要单点登录的url
     */
    public String authorizationUrls = "";
    /**
     * 无需单点登录的url
     */
    public String noAuthorizationUrls = "";
    /**
     * 单点登陆统一认证中心登录上下文
     */
    public String casContextLogin = "/login";
    /**
     * 单点登陆统一认证中心注销上下文
     */
    public String casContextLogout = "/logout";
    /**
     * 为自己项目的访问上下文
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

    public void setAuthorizationUrls(String authorizationUrls) {
        this.authorizationUrls = authorizationUrls;
    }

    public String getNoAuthorizationUrls() {
        return noAuthorizationUrls;
    }

    public void setNoAuthorizationUrls(String noAuthorizationUrls) {
        this.noAuthorizationUrls = noAuthorizationUrls;
    }

    /**
     * 注销url ，追加appCode
     */
    public String getLogoutUrlWithAppCode() {
        String logoutPath = this.getCasContext() + this.getCasContextLogout();
        // Branches are tried in order: no query at all, a bare trailing "?", a trailing empty
        // appCode parameter, and finally any other existing query.
        if (!logoutPath.contains("?") && !logoutPath.contains("appCode")) {
            // .../logout?appCode=xxx
            logoutPath += "?appCode=" + getAppCode();
        } else if (logoutPath.endsWith("?")) {
            logoutPath += "appCode=" + getAppCode();
        } else if (logoutPath.endsWith("?appCode=")) {
            logoutPath += getAppCode();
        } else {
            // An existing query gets "&appCode=..." only when it mentions service or page and not
            // appCode, e.g. "/logout?service=x" becomes "/logout?service=x&appCode=A1"; any other
            // query, such as "/logout?lang=en", is returned unchanged.
            boolean hasServiceOrPage = logoutPath.contains("?")
                    && (logoutPath.contains("service")
                    || logoutPath.contains("page"));
            if (hasServiceOrPage) {
                if (!logoutPath.contains("appCode")) {
                    logoutPath += "&appCode=" + getAppCode();
                }
            }
        }
        return logoutPath;
    }

    /**
     * 登录url，追加appCode
     */
    public String getLoginUrlWithAppCode() {
        String loginPath = this.getCasContext() + this.getCasContextLogin();
        if (!loginPath.contains("?") && !loginPath.contains("appCode")) {
            // .../login?appCode=xxx
            loginPath += "?appCode=" + getAppCode();
        } else if (loginPath.endsWith("?")) {
            loginPath += "appCode=" + getAppCode();
        } else if (loginPath.endsWith("?appCode=")) {
            loginPath += getAppCode();
        }
        return loginPath;
    }
}
