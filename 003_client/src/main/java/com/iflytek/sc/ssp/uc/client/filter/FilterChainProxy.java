/*
 * Servlet filter that loads the uc client settings and builds a fixed chain of CAS client filters
 * from them. It sends only protected paths, or requests that carry a ticket parameter, through
 * that chain. init finds the configuration, fills a UCConstant, publishes it through
 * UCCasServiceContext, then builds and initialises the inner filters. doFilter adjusts the session
 * timeout, sets a P3P header and uses isResource to choose between a per-request
 * VirtualFilterChain and the container chain. init must run first, because doFilter and destroy
 * both use filters and ucConstant.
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
 * 类名称：FilterChainProxy
 * <p>
 * 类描述：rbac过虑器代理
 */
public class FilterChainProxy extends AbstractConfigurationFilter {

	Logger logger = LoggerFactory.getLogger(FilterChainProxy.class);

	private Filter[] filters;

	private UrlMatcher urlMatcher = new RegexUrlPathMatcher();

	private UCConstant ucConstant;

	private String casAuthAjaxContext;
	
	/**
	 * Idle timeout in minutes, applied on every request. It stays 30 unless the timeOut init
	 * parameter is a plain digit string.
	 */
	private int sessionTimeOut = 30;
	
	@Override
	public void destroy() {
		// Null entries are skipped. The array itself is set only by init or setUaacConstant.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Destroying Filter defined in ApplicationContext: '"
							+ filters[i].toString() + "'");
				}
				filters[i].destroy();
			}
		}
	}

	/**
	 * 实现过滤器功能，需要认证的请求交给虚拟过滤器链处理。如果过滤器链为空，将执行普通的Filter过滤
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		logger.debug("\u8fdb\u5165FilterChainProxy\u8fdb\u884c\u62e6\u622a...");
		
		HttpServletRequest httpRequest=(HttpServletRequest)request;
		
		// getSession(false) does not create a session, so a request with no session gets no
		// timeout change.
		HttpSession session=httpRequest.getSession(false);
		
		if(session!=null&&sessionTimeOut>0){
			// The servlet API takes seconds: 30 minutes becomes 1800.
			session.setMaxInactiveInterval(sessionTimeOut*60);
		}
		
		if (response instanceof HttpServletResponse) {
			((HttpServletResponse) response).setHeader("P3P",
					"CP=CAO PSA OUR IDC DSP COR ADM DEVi TAIi PSD "
							+ "IVAi IVDi CONi HIS IND CNT");
		}

		String ticket = request.getParameter("ticket");
		// 不需要被过滤的放行
		if (!isResource(httpRequest.getServletPath())&&StringUtils.isBlank(ticket)) {
			chain.doFilter(request, response);
			return;
		}
		FilterInvocation filterInvocation = new FilterInvocation(request, response, chain);
		if (filters.length == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(filterInvocation.getRequestUrl()
						+ " has an empty filter list");
			}
			chain.doFilter(request, response);
			return;
		}

		// Built fresh for each request over the shared filters array, with the container chain
		// carried inside filterInvocation.
		VirtualFilterChain virtualFilterChain = new VirtualFilterChain(
				filterInvocation, filters);
		virtualFilterChain.doFilter(filterInvocation.getRequest(),
				filterInvocation.getResponse());
	}

	/**
	 * 判断路径是否需要认证：先匹配免认证列表，再匹配需认证列表
	 */
	private boolean isResource(String url){
		// Exclusions win: a path matching any noAuthorizationUrls pattern is unprotected even if
		// authorizationUrls also matches it. For example, an exclusion "/static/.*" and a
		// protection "/.*" leave "/static/a.js" unprotected. Patterns are recompiled on every
		// call, and a path that matches neither list is unprotected.
		if(StringUtils.isNotBlank(ucConstant.getNoAuthorizationUrls())){
			String[] urls=StringUtils.split(ucConstant.getNoAuthorizationUrls(), ",");
			for (String pattern : urls) {
				if(urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)){
					return false;
				}
			}
		}
		if(StringUtils.isNotBlank(ucConstant.getAuthorizationUrls())){
			String[] urls=StringUtils.split(ucConstant.getAuthorizationUrls(), ",");
			for (String pattern : urls) {
				if(urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)){
					return true;
				}
			}
		}
		return false;
	} 

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		Properties properties = new Properties();
		Properties commonProperties = new Properties();
		UCConstant ucConstant=new UCConstant();
		String ucConfig = filterConfig.getInitParameter("uc-config");
		String moduleName = filterConfig.getInitParameter("moduleName");

		String timeOut =filterConfig.getInitParameter("timeOut");
		// isNotEmpty and isNumeric reject blanks and signs, so a negative or empty value keeps the
		// default of 30. A value of "0" passes this check, but the doFilter guard then skips
		// changing the session timeout.
		if (StringUtils.isNotEmpty(timeOut) && StringUtils.isNumeric(timeOut)) {
			this.sessionTimeOut= Integer.parseInt(timeOut);
		}
		
		
		// A path ending in xml is read with loadFromXML, and one ending in properties with load.
		// Any other value is treated as the name of an environment variable that holds a base
		// directory.
		if(StringUtils.isNotBlank(ucConfig)){
			try {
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
					// Example: ucConfig UC_HOME, with UC_HOME set to /opt/uc and moduleName
					// portal, reads /opt/uc/portal/uc-client.properties and then
					// /opt/uc/uc-common/uc-common.properties. If the variable is unset, the path
					// starts with "null" and the open fails as not found.
					ucConfig = System.getenv(ucConfig);
					String configFilePath = ucConfig + "/" + moduleName
							+ "/uc-client.properties";
					logger.debug("configFilePath=" + configFilePath);
					
					try (FileInputStream in = new FileInputStream(configFilePath)) {
						properties.load(in);
					}
					
					String commonConfigFilePath = ucConfig + "/uc-common"
							+ "/uc-common.properties";
					logger.debug("configFilePath=" + commonConfigFilePath);
					try (FileInputStream in = new FileInputStream(commonConfigFilePath)) {
						commonProperties.load(in);
					}
				}
			} catch (InvalidPropertiesFormatException e) {
				// InvalidPropertiesFormatException and FileNotFoundException both extend
				// IOException, so they must be caught before it. Every failure is only logged, and
				// init goes on to the classpath fallbacks.
				logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef:{}", ucConfig);
			} catch (FileNotFoundException e) {
				logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728:{}", ucConfig);
			} catch (IOException e) {
				logger.warn("\u5916\u90e8\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:{}", ucConfig);
			}
		
		}
		// The classpath files are tried only while nothing has loaded: config/uc-client.xml first,
		// then config/uc-client.properties. An earlier source with any entry wins outright.
		if(properties.isEmpty()){
			URL url = this.getClass().getClassLoader().getResource("config/uc-client.xml");
			try {
				if (url != null) {
					// new File(url.toURI()) yields a filesystem path, so this works only when the
					// resource is an unpacked file, not an entry inside a jar.
					try (FileInputStream in = new FileInputStream(new File(url.toURI()))) {
						properties.loadFromXML(in);
					}
				}
			} catch (InvalidPropertiesFormatException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef\uff1auc-client.xml");
			} catch (FileNotFoundException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728\uff1auc-client.xml");
			} catch (IOException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef\uff1auc-client.xml");
			} catch (Exception e) {
				// Also covers the URISyntaxException that toURI can throw.
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef\uff1auc-client.xml");
			}
			
		}
		if(properties.isEmpty()){
			URL url = this.getClass().getClassLoader().getResource("config/uc-client.properties");
			try {
				if (url != null) {
					try (FileInputStream in = new FileInputStream(new File(url.toURI()))) {
						properties.load(in);
					}
				}
			} catch (InvalidPropertiesFormatException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u683c\u5f0f\u9519\u8bef:uc-client.properties");
			} catch (FileNotFoundException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728:uc-client.properties");
			} catch (IOException e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:uc-client.properties");
			} catch (Exception e) {
				logger.warn("\u7c7b\u8def\u5f84\u4e2d\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef:uc-client.properties");
			}
		}
		
		// init does not stop here. With no properties, every setting below becomes null except the
		// login and logout paths, which fall back to their defaults.
		if (properties.isEmpty()) {
			logger.error("uc-client\u914d\u7f6e\u6587\u4ef6\u52a0\u8f7d\u5931\u8d25\uff01");
		}
		
		
		// Missing keys replace UCConstant's empty-string defaults with null. The isNotBlank checks
		// in isResource and obtainAllDefinedFilters treat null as blank.
		ucConstant.setAppCode(properties.getProperty("uccp.client.appCode"));
		ucConstant.setAppSecret(properties.getProperty("uccp.client.appSecret"));
		ucConstant.setCasClientContext(properties.getProperty("cas.client.context"));
		ucConstant.setCasContext(properties.getProperty("cas.context"));
		ucConstant.setCasValidContext(properties.getProperty("cas.valid.context"));
		ucConstant.setCasContextLogin(properties.getProperty("cas.context.login","/login"));
		ucConstant.setCasContextLogout(properties.getProperty("cas.context.logout","/logout"));
		ucConstant.setAuthorizationUrls(properties.getProperty("uccp.authorizationUrls"));
		ucConstant.setNoAuthorizationUrls(properties.getProperty("uccp.noAuthorizationUrls"));
		ucConstant.setResturl(properties.getProperty("uccp.service.url"));
		
		// Published before the filters are built, so the static context holds the same instance
		// this filter uses.
		UCCasServiceContext.init(ucConstant);
		this.ucConstant=ucConstant;
		
		// Must be read before obtainAllDefinedFilters, which passes it to the authentication
		// filter. Read later, that filter would get null.
		casAuthAjaxContext = filterConfig.getInitParameter("casAuthAjaxContext");
		
		filters = obtainAllDefinedFilters(ucConstant);
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Initializing Filter defined in ApplicationContext: '"
							+ filters[i].toString() + "'");
				}
				// Every inner filter gets this filter's own config. The filters given
				// setIgnoreInitConfiguration(true) keep the values set in obtainAllDefinedFilters
				// instead of reading them from it.
				filters[i].init(filterConfig);
			}
		}
		
	}

	/**
	 * 静态加载cas过滤器,组成一个过滤器链
	 * 
	 * @return
	 */
	private Filter[] obtainAllDefinedFilters(UCConstant ucConstant) {
		// LinkedHashSet keeps insertion order, which fixes the array order: single sign-out,
		// authentication, ticket validation, assertion thread-local, then the request wrapper.
		Set<Filter> list = new LinkedHashSet<Filter>();
		// 配置单点登出过滤器登
		SingleSignOutFilter ssof = new SingleSignOutFilter();
		ssof.setCasServerUrlPrefix(ucConstant.getCasContext());
		ssof.setIgnoreInitConfiguration(true);
		list.add(ssof);

		// 配置认证过滤器
		AuthenticationFilter authenticationFilter = new AuthenticationFilter();
		// The login URL is the server context plus the login path, so casContext "/cas" with the
		// default gives "/cas/login".
		authenticationFilter.setCasServerLoginUrl(ucConstant.getCasContext()
				+ ucConstant.getCasContextLogin());
		authenticationFilter.setServerName(ucConstant.getCasClientContext());
		authenticationFilter.setCasAuthAjaxContext(casAuthAjaxContext);
		authenticationFilter.setIgnoreInitConfiguration(true);
		list.add(authenticationFilter);

		// 配置ticket校验过滤器
		Cas20ProxyReceivingTicketValidationFilter validationFilter = new Cas20ProxyReceivingTicketValidationFilter();
		// With session use on, a validated assertion persists across requests.
		// redirectAfterValidation sends the browser back to the URL without the ticket, and
		// cleanups run every 60000 ms, which is one minute.
		validationFilter.setUseSession(true);
		validationFilter.setServerName(ucConstant.getCasClientContext());
		validationFilter.setRedirectAfterValidation(true);
		validationFilter.setMillisBetweenCleanUps(60000);
		validationFilter.setIgnoreInitConfiguration(true);

		Cas20ServiceTicketValidator cas20ServiceTicketValidator = null;
		// A separate validation address is used when one is set. Otherwise validation goes to the
		// same server context as login.
		if (StringUtils.isNotBlank(ucConstant.getCasValidContext())) {
			cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasValidContext());
		} else {
			cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasContext());
		}

		validationFilter.setTicketValidator(cas20ServiceTicketValidator);

		list.add(validationFilter);
		list.add(new AssertionThreadLocalFilter());
		// 包装器放最里边，
		list.add(new HttpServletRequestWrapperFilter());
		return list.toArray(new Filter[] {});
	}

	public UCConstant getUCConstant() {
		return ucConstant;
	}

	/**
	 * Replaces the constant, the static context and the filter chain together, so all three agree.
	 * The new filters reuse the current casAuthAjaxContext and are not passed to init here.
	 */
	public void setUaacConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
		UCCasServiceContext.init(ucConstant);
		this.filters = obtainAllDefinedFilters(ucConstant);
	}
}
