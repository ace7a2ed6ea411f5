/*
 * A servlet filter that, for paths in a configured authorization list or for requests carrying a
 * "ticket" parameter, runs the request through its own chain of CAS SAML 1.1 client filters; every
 * other request goes straight to the container chain. init builds a UCConstant from an external or
 * classpath configuration file, publishes it to UCCasServiceContext, then builds and initializes
 * the filter array. setUaacConstant can supply the configuration instead. init or setUaacConstant
 * must run before doFilter or destroy, which use that array. Each request also refreshes the
 * session timeout and sets a P3P header.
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
	 * Holds the filters in the order obtainAllDefinedFilters adds them. It stays null until init
	 * or setUaacConstant assigns it.
	 */
	private Filter[] filters;

	private UrlMatcher urlMatcher = new RegexUrlPathMatcher();

	/**
	 * Holds the configuration from init. isResource reads its URL lists on every request.
	 */
	private UCConstant ucConstant;

	private String casAuthAjaxContext;

	/**
	 * In minutes. The "timeOut" init parameter replaces it only when it is all digits, so it
	 * cannot become negative that way. For example "45" gives 2700 seconds per session.
	 */
	private int sessionTimeOut = 30;// 默认30分钟

	/**
	 * Destroys the same non-null filters that init initialized, in array order.
	 */
	public void destroy() {
		for (int i = 0; i < this.filters.length; i++) {
			if (this.filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Destroying Filter defined in ApplicationContext: '" + this.filters[i].toString() + "'");
				}
				this.filters[i].destroy();
			}
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		logger.debug("进入FilterChainProxy进行拦截...");
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// 每次请求进来都主动设置session的失效时间
		HttpSession session = httpRequest.getSession(false);
		// getSession(false) never creates a session, so a request without one is left alone. The
		// default 30 gives setMaxInactiveInterval(1800).
		if (session != null && sessionTimeOut > 0) {
			session.setMaxInactiveInterval(sessionTimeOut * 60);
		}
		//设置ie窗口可跨域
		if (response instanceof HttpServletResponse) {
			((HttpServletResponse) response).setHeader("P3P", "CP=CAO PSA OUR IDC DSP COR ADM DEVi TAIi PSD IVAi IVDi CONi HIS IND CNT");
		}
		//通过检测ticket参数判断是否是从cas服务器过来的请求
		String ticket = request.getParameter("ticket");

		//如果是需要认证的资源，或ticket不为空，则经过过滤器链处理
		if (isResource(httpRequest.getServletPath()) || StringUtils.isNotBlank(ticket)) {
			//FilterInvocation, handy container for grouping information in a request
			//VirtualFilterChain, internal delegation class to support the FilterInvocation facility
			FilterInvocation filterInvocation = new FilterInvocation(request, response, chain);
			// Falls through to the container chain rather than building a virtual chain around
			// nothing.
			if (this.filters.length == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(filterInvocation.getRequestUrl() + " has an empty filter list");
				}

				chain.doFilter(request, response);
				return;
			}
			// The virtual chain receives the container chain inside filterInvocation, so a request
			// can still reach the application after the CAS filters.
			VirtualFilterChain virtualFilterChain = new VirtualFilterChain(filterInvocation, this.filters);
			virtualFilterChain.doFilter(filterInvocation.getRequest(), filterInvocation.getResponse());
		} else {
			//如果不是从cas服务器过来的请求
			chain.doFilter(request, response);
		}

	}

	/**
	 * Matches the servlet path against comma-separated patterns, compiled again on each call. The
	 * exclusion list is checked first and wins, so a path matching both lists returns false.
	 * StringUtils.split drops empty tokens, so "a,,b" yields two patterns. Blank or null lists
	 * match nothing, and an unmatched path returns false.
	 */
	private boolean isResource(String url) {
		if (StringUtils.isNotBlank(ucConstant.getNoAuthorizationUrls())) {
			String[] urls = StringUtils.split(ucConstant.getNoAuthorizationUrls(), ",");
			for (String urlPattern : urls) {
				if (urlMatcher.pathMatchesUrl(urlMatcher.compile(urlPattern), url))
					return false;
			}
		}
		if (StringUtils.isNotBlank(ucConstant.getAuthorizationUrls())) {
			String[] urls = StringUtils.split(ucConstant.getAuthorizationUrls(), ",");
			for (String urlPattern : urls) {
				if (urlMatcher.pathMatchesUrl(urlMatcher.compile(urlPattern), url)) {
					return true;
				}
			}
		}

		return false;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		Properties properties = new Properties();
		Properties commonProperties = new Properties();	//uc平台统一配置文件
		UCConstant ucConstant = new UCConstant();

		//读取外部配置文件
		String ucConfig = filterConfig.getInitParameter("uc-config");
		String moduleName = filterConfig.getInitParameter("moduleName");

		// 设置客户端session失效时间
		String timeOut = filterConfig.getInitParameter("timeOut");
		// The isNotEmpty guard is needed because commons-lang isNumeric returns true for an empty
		// string. A digit string beyond int range makes parseInt throw NumberFormatException out
		// of init.
		if (StringUtils.isNotEmpty(timeOut) && StringUtils.isNumeric(timeOut)) {
			sessionTimeOut = Integer.parseInt(timeOut);
		}

		if (StringUtils.isNotBlank(ucConfig)) {
			// InvalidPropertiesFormatException and FileNotFoundException both extend IOException,
			// so they must be caught first. Every failure only logs, leaving properties possibly
			// empty so the classpath fallbacks below run.
			try {
				// Any value not ending in "xml" or "properties" is taken as the name of an
				// environment variable holding a base directory. For example, a variable whose
				// value is /opt/uc, with moduleName "crm", yields /opt/uc/crm/uc-client.properties
				// and /opt/uc/uc-common/uc-common.properties.
				if (ucConfig.endsWith("xml")) {
					try (FileInputStream in = new FileInputStream(ucConfig)) {
						properties.loadFromXML(in);
					}
				} else if (ucConfig.endsWith("properties")) {
					logger.debug("ucConfig"+ucConfig);
					try (FileInputStream in = new FileInputStream(ucConfig)) {
						properties.load(in);
					}
				} else {
					//从环境变量指定的目录读取模块配置文件
					ucConfig = System.getenv(ucConfig);
					String configFilePath = ucConfig + "/" + moduleName + "/uc-client.properties";
					logger.debug("configFilePath="+configFilePath);
					try (FileInputStream in = new FileInputStream(configFilePath)) {
						properties.load(in);
					}
					
					//读取uc平台统一配置文件
					String commonConfigFilePath = ucConfig + "/" + "uc-common" + "/" +"uc-common.properties";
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

		// Each fallback runs only while nothing has been loaded: first the classpath XML, then the
		// classpath properties file.
		if (properties.isEmpty()) {// 加载classpath下config/uc-client.xml
			URL url = getClass().getClassLoader().getResource("config/uc-client.xml");
			try {
				if (null != url) {
					// new File(url.toURI()) yields a filesystem path, so this load only succeeds when
					// the resource is an unpacked file, not an entry inside a jar.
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
			}catch(Exception e){
				logger.warn("类路径中配置文件读取错误：uc-client.xml");
			}
		}

		if (properties.isEmpty()) {// 加载classpath下config/uc-client.properties
			URL url = getClass().getClassLoader().getResource("config/uc-client.properties");
			try {
				if (null != url) {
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
			}catch(Exception e){
				logger.warn("类路径中配置文件读取错误:uc-client.properties");
			}
		}
		// Loading failure is only logged. Each property below is then null, except login and
		// logout, which keep their defaults.
		if (properties.isEmpty()) {
			logger.error("uc-client配置文件加载失败！");
		}

		// 加载uc-client配置参数
		ucConstant.setAppCode(properties.getProperty("uccp.client.appCode"));
		ucConstant.setAppSecret(properties.getProperty("uccp.client.appSecret"));
		ucConstant.setCasClientContext(properties.getProperty("cas.client.context"));
		ucConstant.setCasContext(properties.getProperty("cas.context"));
		ucConstant.setCasValidContext(properties.getProperty("cas.valid.context"));
		// These paths are appended to cas.context when the login URL is composed. For example, a
		// context ending in "/cas" yields ".../cas/login".
		ucConstant.setCasContextLogin(properties.getProperty("cas.context.login", "/login"));
		ucConstant.setCasContextLogout(properties.getProperty("cas.context.logout", "/logout"));
		ucConstant.setAuthorizationUrls(properties.getProperty("uccp.authorizationUrls"));
		ucConstant.setNoAuthorizationUrls(properties.getProperty("uccp.noAuthorizationUrls"));
		ucConstant.setResturl(properties.getProperty("uccp.service.url"));
		
		// 静态加载UCCasServiceContext
		UCCasServiceContext.init(ucConstant);
		// Inside init a local variable shadows this field. The field is only assigned here, after
		// the shared context has been initialized.
		this.ucConstant = ucConstant;

		casAuthAjaxContext = filterConfig.getInitParameter("casAuthAjaxContext");

		// 初始化客户端需要的filter
		this.filters = obtainAllDefinedFilters(ucConstant);
	
		// 初始化Filters
		for (int i = 0; i < this.filters.length; i++) {
			if (this.filters[i] != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Initializing Filter defined in ApplicationContext: '" + this.filters[i].toString()
							+ "'");
				}
				// Every filter receives the proxy's own FilterConfig. The CAS filters were already
				// configured through setters, with ignoreInitConfiguration set to true.
				this.filters[i].init(filterConfig);
			}
		}

	}

	/**
	 * The LinkedHashSet keeps insertion order, which is the order requests pass through: sign-out,
	 * authentication, ticket validation, assertion thread-local, request wrapper. Each instance is
	 * new, so nothing is deduplicated.
	 */
	private Filter[] obtainAllDefinedFilters(UCConstant ucConstant) {
		Set<Filter> list = new LinkedHashSet<Filter>();

		// SingleSignOutFilter
		SingleSignOutFilter ssof = new SingleSignOutFilter();
		ssof.setCasServerUrlPrefix(ucConstant.getCasContext());
		ssof.setIgnoreInitConfiguration(true);
		list.add(ssof);

		// AuthenticationFilter
		Saml11AuthenticationFilter saml11AuthenticationFilter = new Saml11AuthenticationFilter();
		saml11AuthenticationFilter.setCasServerLoginUrl(ucConstant.getCasContext() + ucConstant.getCasContextLogin());
		saml11AuthenticationFilter.setServerName(ucConstant.getCasClientContext());
		saml11AuthenticationFilter.setIgnoreInitConfiguration(true);
		// SAML 1.1 clients use "SAMLart" for the artifact and "TARGET" for the service URL, in
		// place of the CAS protocol's ticket and service names.
		saml11AuthenticationFilter.setArtifactParameterName("SAMLart");
		saml11AuthenticationFilter.setServiceParameterName("TARGET");
		list.add(saml11AuthenticationFilter);

		// TicketValidationFilter
		Saml11TicketValidationFilter saml11TicketValidationFilter = new Saml11TicketValidationFilter();
		saml11TicketValidationFilter.setUseSession(true);
		saml11TicketValidationFilter.setServerName(ucConstant.getCasClientContext());
		saml11TicketValidationFilter.setRedirectAfterValidation(true);
		saml11TicketValidationFilter.setIgnoreInitConfiguration(true);
		Saml11TicketValidator saml11TicketValidator = null;
		// Validation goes to cas.valid.context when it is set, and otherwise to cas.context.
		if (StringUtils.isNotBlank(ucConstant.getCasValidContext())) {
			saml11TicketValidator = new Saml11TicketValidator(ucConstant.getCasValidContext());
		} else {
			saml11TicketValidator = new Saml11TicketValidator(ucConstant.getCasContext());
		}
		// 1000 * 60 * 5 = 300000 ms, a five-minute allowance for clock drift when checking
		// assertion validity times.
		saml11TicketValidator.setTolerance(1000 * 60 * 5);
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
	 * Replaces the configuration and rebuilds the filter array, but loads no file and does not
	 * call init on the new filters.
	 */
	public void setUaacConstant(UCConstant ucConstant) {
		this.ucConstant = ucConstant;
		// 静态加载UCCasServiceContext
		UCCasServiceContext.init(ucConstant);
		// 初始化客户端需要的filter
		this.filters = obtainAllDefinedFilters(ucConstant);
	}

}
