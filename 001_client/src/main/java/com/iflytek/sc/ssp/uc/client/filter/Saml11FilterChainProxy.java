/*
 * Protects selected servlet paths with SAML 1.1 single sign-on by running requests through a
 * fixed, ordered set of CAS client filters that this class builds itself. The init method loads
 * client settings from an external file, an environment-variable directory or the classpath, and
 * copies them into a UCConstant that is shared with UCCasServiceContext. It then builds and
 * initialises the filters. For each request, doFilter first adjusts the session timeout and a P3P
 * header. It then either passes the request straight to the container chain or hands it to a
 * VirtualFilterChain over the filters. The path check in isResource reads the URL lists held in
 * the UCConstant.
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
import org.jasig.cas.client.authentication.Saml11AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Saml11TicketValidationFilter;
import org.jasig.cas.client.validation.Saml11TicketValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Saml11FilterChainProxy extends AbstractConfigurationFilter {

	Logger logger = LoggerFactory.getLogger(Saml11FilterChainProxy.class);

    /**
     * Built by obtainAllDefinedFilters in init or setUaacConstant; its order is the order in which
     * the CAS filters see a request.
     */
    private Filter[] filters;

    private UrlMatcher urlMatcher = new RegexUrlPathMatcher();
    
    private UCConstant ucConstant;
    
    private String casAuthAjaxContext;

    /**
     * Minutes of inactivity before the session expires, default 30; a value of 0 leaves the
     * container's own timeout untouched.
     */
    private int sessionTimeOut = 30;

    public void destroy() {
        // Entries are skipped when null; each non-null filter is destroyed in chain order.
        for (int i = 0; i < this.filters.length; i++) {
            if (this.filters[i] != null) {
                if (this.logger.isDebugEnabled())
                    this.logger.debug("Destroying Filter defined in ApplicationContext: '"
                            + this.filters[i].toString() + "'");
                this.filters[i].destroy();
            }
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        logger.debug("进入FilterChainProxy进行拦截...");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Passing false means no session is created here, so the timeout is only applied to
        // sessions that already exist.
        HttpSession session = httpRequest.getSession(false);
        // 设置session的timeOut
        if (session != null && sessionTimeOut > 0) {
            // Converts minutes to the seconds the servlet API expects, e.g. 30 becomes 1800.
            session.setMaxInactiveInterval(sessionTimeOut * 60);
        }
        // iframe中的cookie设置
        if (response instanceof HttpServletResponse) {
            ((HttpServletResponse) response)
                    .setHeader("P3P",
                            "CP=CAO PSA OUR IDC DSP COR ADM DEVi TAIi PSD IVAi IVDi CONi HIS IND CNT");
        }
        // A request carrying a ticket parameter is sent through the CAS filters even on a path
        // that is not protected, so that the ticket can be handled.
        String ticket = request.getParameter("ticket");
        // 不是需要身份认证的，且ticket为空则直接放行
        if (!isResource(httpRequest.getServletPath())
                && StringUtils.isBlank(ticket)) {
            // Neither a protected path nor a ticket, so none of the CAS filters run.
            chain.doFilter(request, response);
            return;
        }
        FilterInvocation invocation = new FilterInvocation(request, response,
                chain);
        if (this.filters.length == 0) {
            if (this.logger.isDebugEnabled())
                this.logger.debug(invocation.getRequestUrl()
                        + " has an empty filter list");
            chain.doFilter(request, response);
            return;
        }
        // Requests reaching this point pass through the filters built in init, in the order
        // obtainAllDefinedFilters added them.
        VirtualFilterChain virtualFilterChain = new VirtualFilterChain(
                invocation, this.filters);
        virtualFilterChain.doFilter(invocation.getRequest(),
                invocation.getResponse());
    }

    private boolean isResource(String url) {
    	
        // Exclusions are checked first, so a path matching any noAuthorizationUrls pattern is
        // unprotected even if an authorizationUrls pattern would also match it.
        if (StringUtils.isNotBlank(ucConstant.getNoAuthorizationUrls())) {
            // Both lists are comma-separated patterns, and each entry is compiled again on every
            // call.
            String[] urlArray = StringUtils.split(ucConstant.getNoAuthorizationUrls(), ",");
            for (String srcUrl : urlArray) {
                Object pattern = urlMatcher.compile(srcUrl);
                if (urlMatcher.pathMatchesUrl(pattern, url)) {
                    return false;
                }
            }
        }
        if (StringUtils.isNotBlank(ucConstant.getAuthorizationUrls())) {
            String[] urlArray = StringUtils.split(ucConstant.getAuthorizationUrls(), ",");
            for (String srcUrl : urlArray) {
                Object pattern = urlMatcher.compile(srcUrl);
                if (urlMatcher.pathMatchesUrl(pattern, url)) {
                    return true;
                }
            }
            // When an inclusion list exists, only paths matching one of its patterns are
            // protected.
            return false;
        }
        // With no inclusion list configured, no path is protected, so only requests with a ticket
        // reach the CAS filters.
        return false;
    }

	public void init(FilterConfig filterConfig) throws ServletException {
		Properties properties = new Properties();
		Properties commonProperties = new Properties();
        // This local shadows the field; the field is assigned only after UCCasServiceContext has
        // been initialised with it.
        UCConstant ucConstant = new UCConstant();
        
        String ucConfig = filterConfig.getInitParameter("uc-config");
        String moduleName = filterConfig.getInitParameter("moduleName");
        //读取timeout
        String timeOut = filterConfig.getInitParameter("timeOut");
        // Only unsigned digit strings are accepted, so "45" gives 45 minutes while "-5" or "45m"
        // keep the default.
        if(StringUtils.isNotEmpty(timeOut) && StringUtils.isNumeric(timeOut)){
        	sessionTimeOut = Integer.parseInt(timeOut);
        }
        if (StringUtils.isNotBlank(ucConfig)) {
            try {
                // The suffix of uc-config selects the format: a value ending in xml is read as an
                // XML properties file, and one ending in properties as a plain properties file.
                if (ucConfig.endsWith("xml")) {
                    try (FileInputStream in = new FileInputStream(ucConfig)) {
                        properties.loadFromXML(in);
                    }
                } else if (ucConfig.endsWith("properties")) {
                    logger.debug("ucConfig" + ucConfig);
                    try (FileInputStream in = new FileInputStream(ucConfig)) {
                        properties.load(in);
                    }
                } else {
                    // Any other value is taken as an environment variable name whose value is a
                    // base directory. For example, module "a" reads <dir>/a/uc-client.properties
                    // and then <dir>/uc-common/uc-common.properties.
                    ucConfig = System.getenv(ucConfig);
                    // 读取module配置项
                    String configFilePath = ucConfig + "/" + moduleName + "/uc-client.properties";
                    logger.debug("configFilePath="+configFilePath);
                    try (FileInputStream in = new FileInputStream(configFilePath)) {
                        properties.load(in);
                    }
                    // 读取common配置项
                    String commonConfigFilePath = ucConfig + "/uc-common" + "/uc-common.properties";
                    logger.debug("configFilePath="+commonConfigFilePath);
                    try (FileInputStream in = new FileInputStream(commonConfigFilePath)) {
                        commonProperties.load(in);
                    }
                }
            } catch (InvalidPropertiesFormatException e) {
                logger.warn("外部配置文件格式错误:{}", ucConfig);
            } catch (FileNotFoundException e) {
                logger.warn("外部配置文件不存在:{}", ucConfig);
            } catch (IOException e) {
                logger.warn("外部配置文件读取错误:{}", ucConfig);
            }
        }
        // Classpath fallbacks apply only while nothing has been loaded, so an external file that
        // loaded at least one key disables them.
        if (properties.isEmpty()) {
            URL url = getClass().getClassLoader().getResource("config/uc-client.xml");
            try {
                if (url != null) {
                    try (FileInputStream in = new FileInputStream(new File(url.toURI()))) {
                        properties.loadFromXML(in);
                    }
                }
            } catch (InvalidPropertiesFormatException e) {
                logger.warn("类路径中配置文件格式错误：uc-client.xml");
            } catch (FileNotFoundException e) {
                logger.warn("类路径中配置文件不存在：uc-client.xml");
            } catch (IOException e) {
                logger.warn("类路径中配置文件读取错误：uc-client.xml");
            } catch (Exception e){
                logger.warn("类路径中配置文件读取错误：uc-client.xml");
            }
        }
        if (properties.isEmpty()) {
            URL url = getClass().getClassLoader().getResource("config/uc-client.properties");
            try {
                if (url != null) {
                    try (FileInputStream in = new FileInputStream(new File(url.toURI()))) {
                        properties.load(in);
                    }
                }
            } catch (InvalidPropertiesFormatException e) {
                logger.warn("类路径中配置文件格式错误:uc-client.properties");
            } catch (FileNotFoundException e) {
                logger.warn("类路径中配置文件不存在:uc-client.properties");
            } catch (IOException e) {
                logger.warn("类路径中配置文件读取错误:uc-client.properties");
            } catch (Exception e){
                logger.warn("类路径中配置文件读取错误:uc-client.properties");
            }
        }
        // Startup is not aborted; the setters below then receive null for every key without a
        // default.
        if (properties.isEmpty()) {
            logger.error("uc-client配置文件加载失败！");
        }

        ucConstant.setAppCode(properties.getProperty("uccp.client.appCode"));
        ucConstant.setAppSecret(properties.getProperty("uccp.client.appSecret"));
        ucConstant.setCasClientContext(properties
                .getProperty("cas.client.context"));
        ucConstant.setCasContext(properties.getProperty("cas.context"));
        ucConstant.setCasValidContext(properties.getProperty("cas.valid.context"));
        // Login and logout paths default to "/login" and "/logout" and are later appended to
        // cas.context.
        ucConstant.setCasContextLogin(properties.getProperty("cas.context.login", "/login"));
        ucConstant.setCasContextLogout(properties.getProperty(
                "cas.context.logout", "/logout"));
        ucConstant.setAuthorizationUrls(properties
                .getProperty("uccp.authorizationUrls"));
        ucConstant.setNoAuthorizationUrls(properties
                .getProperty("uccp.noAuthorizationUrls"));
        ucConstant.setResturl(properties.getProperty("uccp.service.url"));
        UCCasServiceContext.init(ucConstant);
        this.ucConstant = ucConstant;
        
        this.casAuthAjaxContext = filterConfig.getInitParameter("casAuthAjaxContext");
        // Filters are created only after ucConstant is complete, because their URLs are taken from
        // it.
        this.filters = obtainAllDefinedFilters(ucConstant);
        for (int i = 0; i < this.filters.length; i++) {
            if (this.filters[i] != null) {
                if (this.logger.isDebugEnabled())
                    this.logger.debug("Initializing Filter defined in ApplicationContext: '"
                            + this.filters[i].toString() + "'");
                // Every filter receives the same FilterConfig; the CAS filters are flagged to
                // ignore it, so the values set in obtainAllDefinedFilters stay in force.
                this.filters[i].init(filterConfig);
            }
        }
	}

    private Filter[] obtainAllDefinedFilters(UCConstant ucConstant) {
        // A LinkedHashSet keeps insertion order, which fixes the chain order: sign-out handling,
        // authentication redirect, ticket validation, thread-local assertion, then request
        // wrapping.
        Set<Filter> list = new LinkedHashSet<Filter>();

        // SingleSignOutFilter
        SingleSignOutFilter singleSignOutFilter = new SingleSignOutFilter();
        singleSignOutFilter.setCasServerUrlPrefix(ucConstant.getCasContext());
        // Each CAS filter flagged this way keeps its programmatic settings instead of reading init
        // parameters.
        singleSignOutFilter.setIgnoreInitConfiguration(true);
        list.add(singleSignOutFilter);
        // AuthenticationFilter
        Saml11AuthenticationFilter saml11AuthenticationFilter = new Saml11AuthenticationFilter();
        // Joins the CAS base and login path directly, e.g. a base ending in "/cas" plus "/login"
        // gives ".../cas/login", so neither part should add an extra slash.
        saml11AuthenticationFilter.setCasServerLoginUrl(ucConstant.getCasContext()+ucConstant.getCasContextLogin());
        saml11AuthenticationFilter.setServerName(ucConstant.getCasClientContext());
        saml11AuthenticationFilter.setIgnoreInitConfiguration(true);
        // SAMLart and TARGET are the SAML 1.1 names for the artifact and service parameters,
        // replacing CAS's ticket and service.
        saml11AuthenticationFilter.setArtifactParameterName("SAMLart");
        saml11AuthenticationFilter.setServiceParameterName("TARGET");
        list.add(saml11AuthenticationFilter);
        // TicketValidationFilter
        Saml11TicketValidationFilter saml11TicketValidationFilter = new Saml11TicketValidationFilter();
        // With a session in use, the validated assertion is stored there, so later requests do not
        // need a new ticket. After validation the browser is redirected to the URL without the
        // artifact.
        saml11TicketValidationFilter.setUseSession(true);
        saml11TicketValidationFilter.setServerName(ucConstant.getCasClientContext());
        saml11TicketValidationFilter.setRedirectAfterValidation(true);
        saml11TicketValidationFilter.setIgnoreInitConfiguration(true);
        
        Saml11TicketValidator saml11TicketValidator = null;
        // A separate validation base is used when configured; otherwise validation goes to the
        // same CAS base as login.
        if(StringUtils.isNotBlank(ucConstant.getCasValidContext())){
        	saml11TicketValidator = new Saml11TicketValidator(
        			ucConstant.getCasValidContext());
        }else{
        	saml11TicketValidator = new Saml11TicketValidator(
    				ucConstant.getCasContext());
        }
        // Allows 300000 ms, i.e. five minutes, of clock drift when checking the assertion's
        // validity window.
        saml11TicketValidator.setTolerance(300000L);
        saml11TicketValidationFilter.setTicketValidator(saml11TicketValidator);
        list.add(saml11TicketValidationFilter);
        // AssertionThreadLocalFilter
        list.add(new AssertionThreadLocalFilter());
        // HttpServletRequestWrapperFilter
        list.add(new HttpServletRequestWrapperFilter());

        return list.toArray(new Filter[0]);
    }

	public UCConstant getUCConstant() {
		return ucConstant;
	}
	/**
	 * Replaces the shared constant and rebuilds the filter array; the rebuilt filters carry only
	 * the settings applied in obtainAllDefinedFilters, since init is not called on them here.
	 */
	public void setUaacConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
        UCCasServiceContext.init(ucConstant);
		this.filters = obtainAllDefinedFilters(ucConstant);
	}
}
