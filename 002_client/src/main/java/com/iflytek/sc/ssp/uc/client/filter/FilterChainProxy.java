/*
 * Acts as one servlet filter that decides per request whether CAS single sign-on applies and, if
 * so, runs a fixed inner chain of CAS client filters. init must run first: it gets settings into a
 * UCConstant (injected, or loaded from a configured file, an environment-named directory, or
 * classpath defaults), passes them to UCCasServiceContext, then builds and initializes the inner
 * filters. doFilter refreshes the session timeout and matches the request path against the URL
 * lists in that UCConstant. It hands protected requests, or any request carrying a ticket
 * parameter, to a VirtualFilterChain over the filters array; everything else goes straight to the
 * container chain. destroy shuts the inner filters down.
 */
package com.iflytek.sc.ssp.uc.client.filter;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;
import com.iflytek.sc.ssp.uc.client.context.UCCasServiceContext;
import com.iflytek.sc.ssp.uc.client.util.RegexUrlPathMatcher;
import com.iflytek.sc.ssp.uc.client.util.UrlMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the CAS client's AbstractConfigurationFilter; its own init reads only timeOut,
 * casAuthAjaxContext, uc-config and moduleName from the FilterConfig.
 */
public class FilterChainProxy extends AbstractConfigurationFilter {
    Logger logger = LoggerFactory.getLogger(FilterChainProxy.class);
    /**
     * Inner filters in execution order, as built by obtainAllDefinedFilters; filled by init or
     * setUaacConstant and read by doFilter and destroy.
     */
    private Filter[] filters;
    //url匹配器，按正则匹配
    private UrlMatcher urlMatcher = new RegexUrlPathMatcher();

    /**
     * Settings shared by URL matching and filter building; if this is set before init, init uses
     * it instead of reading config files.
     */
    private UCConstant ucConstant;

    /**
     * Init parameter passed through unchanged to the AuthenticationFilter; null when the parameter
     * is absent.
     */
    private String casAuthAjaxContext;

    /**
     * Applied to every existing session on each request; init may replace it from the timeOut
     * parameter, and a value of 0 leaves the container's own timeout in place.
     */
    private int sessionTimeOut = 30;//minutes

    @Override
    public void destroy() {
        // Each inner filter is destroyed in the order it was created; null entries are skipped.
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] != null) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Destroying Filter defined in ApplicationContext: '" + filters[i].toString()
                            + "'");
                }

                filters[i].destroy();
            }
        }
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        logger.debug("\u8fdb\u5165FilterChainProxy\u8fdb\u884c\u62e6\u622a...");
        final HttpServletRequest httpRequest = (HttpServletRequest) request;

        // getSession(false) avoids creating a session just to set its timeout, so a request
        // without a session is untouched here; with the default of 30 the interval becomes 1800
        // seconds.
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            if (sessionTimeOut > 0) {
                session.setMaxInactiveInterval(sessionTimeOut * 60);//单位是秒
            }
        }

        // The header is set before any branch, so it is on every response passing through this
        // filter, protected or not.
        if(response instanceof HttpServletResponse){
            ((HttpServletResponse)response).setHeader("P3P","CP=CAO PSA OUR IDC DSP COR ADM DEVi TAIi PSD IVAi IVDi CONi HIS IND CNT");
        }
        // A ticket parameter forces the request through the CAS filters even on a URL that is not
        // protected, so the validation filter can consume a ticket that arrives on any path.
        final String ticket = request.getParameter("ticket");
        // Matching uses the path inside the application, without the context path or query string:
        // servlet path "/api" plus path info "/user/1" is matched as "/api/user/1".
        String url = httpRequest.getServletPath();
        // servletPath不包含请求的pathInfo，需要拼接
        final String pathInfo = httpRequest.getPathInfo();
        if (StringUtils.isNotBlank(pathInfo)) {
            url += pathInfo;
        }

        logger.debug("\u8bbf\u95ee\u7684url:{}", url);
        if (!isResource(url) && StringUtils.isBlank(ticket)) {//直接放行
            chain.doFilter(request, response);
            return;
        }
        final FilterInvocation fi = new FilterInvocation(request, response, chain);

        if (this.filters.length == 0) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(fi.getRequestUrl() + " has an empty filter list");
            }

            chain.doFilter(request, response);

            return;
        }

        // A new VirtualFilterChain is made per request around this invocation and the shared
        // filters array; the proxy's own fields are only written in init and the setters.
        final VirtualFilterChain virtualFilterChain = new VirtualFilterChain(fi, this.filters);

        virtualFilterChain.doFilter(fi.getRequest(), fi.getResponse());
    }

    /**
     * Exclusions win: the noAuthorizationUrls patterns are checked first, so a path matching both
     * lists is not protected. A path matching neither list, or any path when both lists are blank,
     * is also not protected. Patterns are comma-separated and compiled again on every call.
     * Example with regex patterns: noAuthorizationUrls "/static/.*" and authorizationUrls "/.*"
     * give false for "/static/a.js" and true for "/home".
     */
    private boolean isResource(String url) {
        // StringUtils.split drops empty tokens, so "a,,b" yields two patterns and a trailing comma
        // adds nothing.
        if (StringUtils.isNotBlank(this.ucConstant.getNoAuthorizationUrls())) {
            String[] urls = StringUtils.split(this.ucConstant.getNoAuthorizationUrls(), ",");
            for (String pattern : urls) {
                if (urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)) {
                    return false;
                }
            }
        }
        if (StringUtils.isNotBlank(this.ucConstant.getAuthorizationUrls())) {
            String[] urls = StringUtils.split(this.ucConstant.getAuthorizationUrls(), ",");
            for (String pattern : urls) {
                if (urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        logger.info("\u5355\u70b9\u767b\u5f55\u914d\u7f6e\u521d\u59cb\u5316\u5f00\u59cb...");
        final String timeOut = filterConfig.getInitParameter("timeOut");
        // isNotEmpty and isNumeric reject blanks and signs, so "-5" keeps the default of 30. A
        // very long digit string would make parseInt throw.
        if (StringUtils.isNotEmpty(timeOut) && StringUtils.isNumeric(timeOut)) {
            this.sessionTimeOut = Integer.parseInt(timeOut);
        }
        this.casAuthAjaxContext = filterConfig.getInitParameter("casAuthAjaxContext");
        UCConstant ucConstant = null;
        // Config sources are read only when no UCConstant was set through setUcConstant or
        // setUaacConstant before init; an injected one is used as is.
        if (this.ucConstant == null) {
            logger.info("\u8bfb\u53d6\u5e38\u89c4\u7684\u914d\u7f6e\u6587\u4ef6uc-client...");
            final Properties properties = new Properties();
            ucConstant = new UCConstant();
            // uc-config selects the source by its ending: a path ending in "xml" is read with
            // loadFromXML, one ending in "properties" with load, and any other value is treated as
            // the name of an environment variable.
            String ucConfig = filterConfig.getInitParameter("uc-config");
            logger.info("ucConfig=" + ucConfig);
            final String moduleName = filterConfig.getInitParameter("moduleName");
            if (StringUtils.isNotBlank(ucConfig)) {
                try {
                    if (ucConfig.endsWith("xml")) {
                        try (final FileInputStream in = new FileInputStream(ucConfig)) {
                            properties.loadFromXML(in);
                        }
                    } else if (ucConfig.endsWith("properties")) {
                        try (final FileInputStream in = new FileInputStream(ucConfig)) {
                            properties.load(in);
                        }
                    } else {
                        // The variable's value is taken as a base directory, so a value of
                        // "/etc/app" with moduleName "web" reads
                        // "/etc/app/web/uc-client.properties". From here on ucConfig holds that
                        // directory, which is what the warnings below log. If the variable is
                        // unset, the path begins with "null" and the open ends in the not-found
                        // warning.
                        ucConfig = System.getenv(ucConfig);
                        final String configFilePath = ucConfig + "/" + moduleName + "/uc-client.properties";
                        try (final FileInputStream in = new FileInputStream(configFilePath)) {
                            properties.load(in);
                        }
                    }
                } catch (final InvalidPropertiesFormatException e) {
                    logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef:{}", ucConfig);
                } catch (final FileNotFoundException e) {
                    logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728:{}", ucConfig);
                } catch (final IOException e) {
                    logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:{}", ucConfig);
                }
            }

            // Fallbacks apply only while nothing has been loaded: first config/uc-client.xml on
            // the classpath, then config/uc-client.properties. The first source yielding any entry
            // wins, and later ones are never merged in.
            if (properties.isEmpty()) {
                final URL url = this.getClass().getClassLoader().getResource("config/uc-client.xml");
                try {
                    if (url != null) {
                        // new File(url.toURI()) works only for resources that live as plain files on
                        // disk; a resource inside a jar fails here and is only logged by the
                        // generic catch.
                        try (final FileInputStream in = new FileInputStream(new File(url.toURI()))) {
                            properties.loadFromXML(in);
                        }
                    }
                } catch (final InvalidPropertiesFormatException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef\uff1auc-client.xml");
                } catch (final FileNotFoundException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728\uff1auc-client.xml");
                } catch (final IOException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef\uff1auc-client.xml");
                } catch (Exception e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef\uff1auc-client.xml");
                }
            }

            if (properties.isEmpty()) {
                final URL url = this.getClass().getClassLoader().getResource("config/uc-client.properties");
                try {
                    if (url != null) {
                        try (final FileInputStream in = new FileInputStream(new File(url.toURI()))) {
                            properties.load(in);
                        }
                    }
                } catch (final InvalidPropertiesFormatException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef:uc-client.properties");
                } catch (final FileNotFoundException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728:uc-client.properties");
                } catch (final IOException e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:uc-client.properties");
                } catch (Exception e) {
                    logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:uc-client.properties");
                }
            }

            // An empty result is logged, but init carries on; every key below then reads as null,
            // apart from the login and logout paths, which default to "/login" and "/logout".
            if (properties.isEmpty()) {
                logger.error("uc-client\u914d\u7f6e\u6587\u4ef6\u52a0\u8f7d\u5931\u8d25\uff01");
            }
            // A missing key sets the field to null, replacing the empty-string default in
            // UCConstant.
            ucConstant.setAppCode(properties.getProperty("uccp.client.appCode"));
            ucConstant.setAppSecret(properties.getProperty("uccp.client.appSecret"));
            ucConstant.setCasClientContext(properties.getProperty("cas.client.context"));
            ucConstant.setCasContext(properties.getProperty("cas.context"));
            ucConstant.setCasValidContext(properties.getProperty("cas.valid.context"));
            ucConstant.setCasContextLogin(properties.getProperty("cas.context.login", "/login"));
            ucConstant.setCasContextLogout(properties.getProperty("cas.context.logout", "/logout"));
            ucConstant.setAuthorizationUrls(properties.getProperty("uccp.authorizationUrls"));
            ucConstant.setNoAuthorizationUrls(properties.getProperty("uccp.noAuthorizationUrls"));
            ucConstant.setResturl(properties.getProperty("uccp.service.url"));
            // Stored only after all the setters have run, so isResource and the filters see a
            // complete object.
            this.ucConstant = ucConstant;
        } else {
            ucConstant = this.ucConstant;
        }
        //初始化通用的CAS认证信息
        UCCasServiceContext.init(ucConstant);

        // The filters are rebuilt here from the chosen settings, so any array made earlier by
        // setUaacConstant is replaced before initialization.
        this.filters = obtainAllDefinedFilters(ucConstant);

        for (int i = 0; i < this.filters.length; i++) {
            if (filters[i] != null) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Initializing Filter defined in ApplicationContext: '" + filters[i].toString()
                            + "'");
                }

                // Every inner filter gets the proxy's FilterConfig; since each was told to ignore
                // init configuration, the values set in obtainAllDefinedFilters are kept.
                filters[i].init(filterConfig);
            }
        }

    }

    private Filter[] obtainAllDefinedFilters(final UCConstant ucConstant) {
        // LinkedHashSet keeps insertion order, and that order is the execution order: sign-out
        // handling, then the redirect to login, then ticket validation, then exposing the
        // assertion to the thread, then wrapping the request.
        final Set<Filter> list = new LinkedHashSet<Filter>();
        /**
         * cas客户端提供的登出过滤器，可以处理Cas服务端发来的登出请求，然后将会话销毁
         */
        final SingleSignOutFilter ssof = new SingleSignOutFilter();
        // 设置cas客户端的服务端上下文地址，即单点认证中心的地址
        ssof.setCasServerUrlPrefix(ucConstant.getCasContext());
        ssof.setIgnoreInitConfiguration(true);
        list.add(ssof);
        // 添加单点登录过滤器
        final AuthenticationFilter authenticationFilter = new AuthenticationFilter();
        // 设置casServerLoginUrl属性，即认证中心登录地址
        authenticationFilter.setCasServerLoginUrl(ucConstant.getLoginUrlWithAppCode());
        // 设置serverName属性，即自身项目的访问上下文
        authenticationFilter.setServerName(ucConstant.getCasClientContext());
        // 设置ajax请求的认证上下文
        authenticationFilter.setCasAuthAjaxContext(this.casAuthAjaxContext);
        // 忽略过滤器自身的初始化配置，使用这里注入的配置
        authenticationFilter.setIgnoreInitConfiguration(true);
        list.add(authenticationFilter);
        // 添加票据验证过滤器
        final Cas20ProxyReceivingTicketValidationFilter validationFilter = new Cas20ProxyReceivingTicketValidationFilter();
        // The validated assertion is kept in the session, and after validation the client is
        // redirected so the ticket parameter leaves the URL.
        validationFilter.setUseSession(true);
        validationFilter.setServerName(ucConstant.getCasClientContext());
        validationFilter.setRedirectAfterValidation(true);

        // Interval for the filter's periodic cleanup: 60 * 1000 = 60000 ms, one minute.
        validationFilter.setMillisBetweenCleanUps(60 * 1000);
        validationFilter.setIgnoreInitConfiguration(true);
        Cas20ServiceTicketValidator cas20ServiceTicketValidator = null;
        // Tickets are validated against casValidContext when it is non-blank, otherwise against
        // casContext, so validation can use a different server address than the browser's login
        // redirect.
        if (StringUtils.isNotBlank(ucConstant.getCasValidContext())) {
            cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasValidContext());
        } else {
            cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasContext());
        }
        validationFilter.setTicketValidator(cas20ServiceTicketValidator);
        list.add(validationFilter);
        // 添加断言拦截器
        list.add(new AssertionThreadLocalFilter());
        // 添加HttpServletRequest包装拦截器，实现了HttpServletRequest接口的getUserPrincipal方法，把验证结果转换成principal对象
        list.add(new HttpServletRequestWrapperFilter());

        // Each call returns five newly constructed filters, so no instance is shared between two
        // built arrays.
        return list.toArray(new Filter[0]);
    }

    public UCConstant getUCConstant() {
        return this.ucConstant;
    }

    /**
     * Unlike setUcConstant, this also runs UCCasServiceContext.init and rebuilds the filters right
     * away. They are not initialized here, and a later init call rebuilds and initializes them
     * again.
     */
    public void setUaacConstant(final UCConstant ucConstant) {
        this.ucConstant = ucConstant;
        //初始化通用的CAS认证信息
        UCCasServiceContext.init(ucConstant);

        this.filters = obtainAllDefinedFilters(ucConstant);
    }

    /**
     * Only stores the settings; init then skips file loading and does the context setup and filter
     * building itself.
     */
    public void setUcConstant(final UCConstant ucConstant) {
        this.logger.info("\u81ea\u5b9a\u4e49UCConstant");
        this.ucConstant = ucConstant;
    }
}
