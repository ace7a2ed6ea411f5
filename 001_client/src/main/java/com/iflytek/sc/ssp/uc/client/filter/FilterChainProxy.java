/*
 * Acts as a servlet filter that decides per request whether to run a fixed sequence of CAS client
 * filters or to pass straight through. init loads settings from an external file or the classpath
 * into a UCConstant. It registers that object with UCCasServiceContext, then builds and
 * initialises the CAS filter array. doFilter picks protected paths using the comma-separated URL
 * patterns in that UCConstant, plus the presence of a ticket parameter. It runs matching requests
 * through the CAS filters via a VirtualFilterChain; other requests go directly to the container
 * chain. init must run before doFilter or destroy, since both read filters and ucConstant.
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
 * UAAC 客户端Filter过滤器链代理
 * 
 * 
 */
public class FilterChainProxy extends AbstractConfigurationFilter {

	Logger logger = LoggerFactory.getLogger(FilterChainProxy.class);

	/**
	 * CAS filters in the order built by obtainAllDefinedFilters; set by init or setUaacConstant.
	 */
	private Filter[] filters;

	/**
	 * Turns each configured pattern into a compiled form, then tests it against the request path
	 * in isResource.
	 */
	private UrlMatcher urlMatcher = new RegexUrlPathMatcher();

	private UCConstant ucConstant;

	/**
	 * Taken from the casAuthAjaxContext init parameter and passed to the AuthenticationFilter when
	 * the filters are built.
	 */
	private String casAuthAjaxContext;
	
	/**
	 * Session idle timeout in minutes. A value of 0 or less leaves the container's timeout
	 * unchanged.
	 */
	private int sessionTimeOut=30;

	/**
	 * 销毁.
	 */
	public void destroy() {
		// Null slots are skipped, so a partly built array can still be destroyed.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Destroying Filter defined in ApplicationContext: '" + filters[i].toString()
							+ "'");
				}
				filters[i].destroy();
			}
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		logger.debug("进入FilterChainProxy进行拦截...");
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// getSession(false) never creates a session, so only an existing one gets the timeout. The
		// default of 30 minutes becomes 30*60 = 1800 seconds.
		HttpSession session = httpRequest.getSession(false);
		if (session != null && sessionTimeOut>0) {
			session.setMaxInactiveInterval(sessionTimeOut*60);
		}
		// 设置IE P3P头
		if (response instanceof HttpServletResponse) {
			((HttpServletResponse) response)
					.setHeader("P3P", "CP=CAO PSA OUR IDC DSP COR ADM DEVi TAIi PSD IVAi IVDi CONi HIS IND CNT");
		}

		// cas ticket
		String ticket = request.getParameter("ticket");

		// The path is built from servlet path plus path info. For example, servlet path /app and
		// path info /index.html give /app/index.html.
		String url = httpRequest.getServletPath();
		String pathInfo = httpRequest.getPathInfo();
		if (StringUtils.isNotBlank(pathInfo)) {
			url += pathInfo;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("访问的url:{}", url);
		}

		// 带ticket 跳过资源校验
		if (!isResource(url) && StringUtils.isBlank(ticket)) {
			// Only paths outside the protected set that carry no ticket skip CAS. A request with a
			// ticket parameter still runs the CAS filters on any path, so the ticket can be
			// validated.
			chain.doFilter(request, response);
			return;
		}

		FilterInvocation fi = new FilterInvocation(request, response, chain);

		// An empty array means there are no CAS filters to apply, so the request goes to the
		// container chain.
		if (filters.length == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(fi.getRequestUrl() + " has an empty filter list");
			}
			chain.doFilter(request, response);
			// All done
			return;
		}

		// The virtual chain gets both the CAS filters and the original chain, so the original
		// chain is still reachable after the CAS filters.
		VirtualFilterChain vfc = new VirtualFilterChain(fi, filters);
		vfc.doFilter(fi.getRequest(), fi.getResponse());
	}

	/**
	 * Prints a marker line for each pattern in the hard-coded list that matches the sample path.
	 */
	public static void main(String[] args) {
		String url = "/app/index.html";
		UrlMatcher urlMatcher = new RegexUrlPathMatcher();
		if (StringUtils.isNotBlank("/person/*,/unit/*,/hos/*,/app/.*")) {
			String[] urls = StringUtils.split("/person/*,/unit/*,/hos/*,/app/.*", ",");
			for (String pattern : urls) {
				if (urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)) {
					System.out.println("123123123123123");
				}
			}
		}
	}

	/**
	 * 验证请求URL为资源
	 * 
	 * @param url
	 * @return
	 */
	private boolean isResource(String url) {
		if (StringUtils.isNotBlank(ucConstant.getNoAuthorizationUrls())) {
			String[] urls = StringUtils.split(ucConstant.getNoAuthorizationUrls(), ",");
			for (String pattern : urls) {
				if (urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)) {
					return false;
				}
			}
		}
		if (StringUtils.isNotBlank(ucConstant.getAuthorizationUrls())) {
			String[] urls = StringUtils.split(ucConstant.getAuthorizationUrls(), ",");
			for (String pattern : urls) {
				if (urlMatcher.pathMatchesUrl(urlMatcher.compile(pattern), url)) {
					return true;
				}
			}
			// Once protected paths are configured, a path that matches none of them is
			// unprotected. An empty or blank list also protects nothing.
			return false;
		}
		return false;
	}

	/** {@inheritDoc} */
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("logger cas filter init");
		// This sets a JVM-wide system property, which affects every part of the JVM, not just this
		// filter.
		System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");

		// 加载配置文件信息
		Properties properties = new Properties();
		Properties commonProperties=new Properties();
		UCConstant ucConstant = new UCConstant();
		// 外部配置文件绝对路径
		String ucConfig = filterConfig.getInitParameter("uc-config");
		// 模块名称
		String moduleName = filterConfig.getInitParameter("moduleName");
		// session超时时长
		String timeOut=filterConfig.getInitParameter("timeOut");
		// isNotEmpty and isNumeric reject blanks and signs but not huge values, so parseInt can
		// still throw on overflow.
		if(StringUtils.isNotEmpty(timeOut) && StringUtils.isNumeric(timeOut)){
			sessionTimeOut=Integer.parseInt(timeOut);
		}
		// The uc-config value is chosen by its suffix. A name ending in xml is read as an XML
		// properties file. A name ending in properties is read as a plain properties file.
		// Anything else is treated as the name of an environment variable that holds a directory.
		if (StringUtils.isNotBlank(ucConfig)) {
			try {
				if (ucConfig.endsWith("xml")) {
					// xml文件
					try (FileInputStream in = new FileInputStream(ucConfig)) {
						properties.loadFromXML(in);
					}
				} else if (ucConfig.endsWith("properties")) {
					logger.debug("ucConfig"+ucConfig);
					// properties文件
					try (FileInputStream in = new FileInputStream(ucConfig)) {
						properties.load(in);
					}
				} else {
					// 按环境变量指定的目录加载 uc-client.properties 和 uc-common.properties
					ucConfig = System.getenv(ucConfig);
					// Example: uc-config UC_HOME, set to /opt/uc, with moduleName web gives
					// /opt/uc/web/uc-client.properties. The common file is then read from
					// /opt/uc/uc-common/uc-common.properties.
					String configFilePath=ucConfig+"/"+moduleName+"/uc-client.properties";
					logger.debug("configFilePath="+configFilePath);
					try (FileInputStream in = new FileInputStream(configFilePath)) {
						properties.load(in);
					}
					String commonConfigFilePath=ucConfig+"/uc-common"+"/uc-common.properties";
					logger.debug("configFilePath="+commonConfigFilePath);
					try (FileInputStream in = new FileInputStream(commonConfigFilePath)) {
						commonProperties.load(in);
					}
				}

			} catch (InvalidPropertiesFormatException e) {
				// Read errors are only logged, so init goes on. If nothing was loaded, the
				// classpath lookups below are tried next.
				logger.warn("外部配置文件格式错误:{}", ucConfig);
			} catch (FileNotFoundException e) {
				logger.warn("外部配置文件不存在:{}", ucConfig);
			} catch (IOException e) {
				logger.warn("外部配置文件读取错误:{}", ucConfig);
			}

		}
		// 从类路径获取xml配置文件
		if (properties.isEmpty()) {
			// new File(url.toURI()) is a filesystem path, so this fails for resources inside a jar
			// and falls through to the next step.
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
			} catch (Exception e) {
				// This broad catch also covers the URISyntaxException that url.toURI can throw.
				logger.warn("类路径中配置文件读取错误：uc-client.xml");
			}
		}

		// 从类路径获取properties配置文件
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
			} catch (Exception e) {
				logger.warn("类路径中配置文件读取错误:uc-client.properties");
			}
		}

		// Startup is not stopped here; the setters below then receive null for every key except
		// the login and logout paths.
		if (properties.isEmpty()) {
			logger.error("uc-client配置文件加载失败！");
		}
		
		
		// Each property key maps to one UCConstant field.
		ucConstant.setAppCode(properties.getProperty("uccp.client.appCode"));
		ucConstant.setAppSecret(properties.getProperty("uccp.client.appSecret"));
		ucConstant.setCasClientContext(properties.getProperty("cas.client.context"));
		ucConstant.setCasContext(properties.getProperty("cas.context"));
		ucConstant.setCasValidContext(properties.getProperty("cas.valid.context"));
		// These two lookups pass a default, so the login and logout paths are never null.
		ucConstant.setCasContextLogin(properties.getProperty("cas.context.login","/login"));
		ucConstant.setCasContextLogout(properties.getProperty("cas.context.logout","/logout"));
		
		
		ucConstant.setAuthorizationUrls(properties.getProperty("uccp.authorizationUrls"));
		ucConstant.setNoAuthorizationUrls(properties.getProperty("uccp.noAuthorizationUrls"));
		ucConstant.setResturl(properties.getProperty("uccp.service.url"));

		// The context is given the fully populated settings before the filters are built from
		// them.
		UCCasServiceContext.init(ucConstant);
		this.ucConstant = ucConstant;

		// This must be read before obtainAllDefinedFilters, which passes it to the
		// AuthenticationFilter.
		casAuthAjaxContext = filterConfig.getInitParameter("casAuthAjaxContext");

		filters = obtainAllDefinedFilters(ucConstant);
		// Share the init config with all defined filters
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Initializing Filter defined in ApplicationContext: '" + filters[i].toString()
							+ "'");
				}
				// Every filter gets the same FilterConfig as this proxy.
				filters[i].init(filterConfig);
			}
		}
	}

	/**
	 * 实例化CAS FILTER.
	 */
	private Filter[] obtainAllDefinedFilters(UCConstant ucConstant) {
		// A LinkedHashSet keeps insertion order, which becomes the order the filters run in.
		Set<Filter> list = new LinkedHashSet<Filter>();
		SingleSignOutFilter ssof = new SingleSignOutFilter();
		ssof.setCasServerUrlPrefix(ucConstant.getCasContext());
		// Ignoring init configuration keeps the values set here when init(filterConfig) runs on
		// the filter later.
		ssof.setIgnoreInitConfiguration(true);
		list.add(ssof);

		AuthenticationFilter authenticationFilter = new AuthenticationFilter();
		// The login URL is the server base plus the login path. For example, a base of X with the
		// default gives X/login.
		authenticationFilter.setCasServerLoginUrl(ucConstant.getCasContext() + ucConstant.getCasContextLogin());
		authenticationFilter.setServerName(ucConstant.getCasClientContext());
		authenticationFilter.setCasAuthAjaxContext(casAuthAjaxContext);
		authenticationFilter.setIgnoreInitConfiguration(true);
		list.add(authenticationFilter);

		Cas20ProxyReceivingTicketValidationFilter cas20ProxyReceivingTicketValidationFilter = new Cas20ProxyReceivingTicketValidationFilter();
		cas20ProxyReceivingTicketValidationFilter.setUseSession(true);
		cas20ProxyReceivingTicketValidationFilter.setServerName(ucConstant.getCasClientContext());
		// After a ticket is validated, the assertion is kept in the session and the filter
		// redirects to the service URL.
		cas20ProxyReceivingTicketValidationFilter.setRedirectAfterValidation(true);
		// Cleanup runs every 60000 ms, which is one minute.
		cas20ProxyReceivingTicketValidationFilter.setMillisBetweenCleanUps(60000);
		cas20ProxyReceivingTicketValidationFilter.setIgnoreInitConfiguration(true);

		// 设置CAS TICKET验证
		Cas20ServiceTicketValidator cas20ServiceTicketValidator = null;
		// A non-blank casValidContext overrides casContext as the validation server URL.
		if (StringUtils.isNotBlank(ucConstant.getCasValidContext())) {
			cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasValidContext());
		} else {
			cas20ServiceTicketValidator = new Cas20ServiceTicketValidator(ucConstant.getCasContext());
		}
		cas20ProxyReceivingTicketValidationFilter.setTicketValidator(cas20ServiceTicketValidator);
		list.add(cas20ProxyReceivingTicketValidationFilter);

		list.add(new AssertionThreadLocalFilter());

		list.add(new HttpServletRequestWrapperFilter());

		// Resulting order: single sign-out, authentication, ticket validation, assertion
		// thread-local, request wrapper.
		return list.toArray(new Filter[0]);
	}

	public UCConstant getUCConstant() {
		return ucConstant;
	}

	/**
	 * Replaces the settings, re-registers them with UCCasServiceContext, and rebuilds the filter
	 * array. The new filters are not passed through init here.
	 */
	public void setUaacConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
		UCCasServiceContext.init(ucConstant);
		filters = obtainAllDefinedFilters(ucConstant);
	}

}
