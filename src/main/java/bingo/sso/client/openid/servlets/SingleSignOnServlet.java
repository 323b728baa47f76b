package bingo.sso.client.openid.servlets;

import bingo.sso.client.openid.Association;
import bingo.sso.client.openid.Authentication;
import bingo.sso.client.openid.HttpUtil;
import bingo.sso.client.openid.RelyingParty;
import bingo.sso.client.openid.exceptions.InvalidHandleException;
import bingo.sso.client.openid.exceptions.OpenIdException;
import bingo.sso.client.openid.exceptions.ProviderError;
import bingo.sso.client.openid.exceptions.ReturnUrlVerifyException;
import bingo.sso.client.openid.exceptions.VerifyException;
import bingo.sso.client.openid.utils.Signature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SingleSignOnServlet is a servlet act as a openid sign on relying party, to authenticate a openid identifier and build
 * authentication information. <br>
 * see {@link Authentication}
 * <hr/> init parameters <br>
 * the following init parameter may be specified in deployment description for servlet defined:
 * 
 * <pre>
 * &lt;init-param&gt;
 *     &lt;param-name&gt;expire_adjust_time&lt;/param-name&gt;
 *     &lt;param-value&gt;value&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * value : special for dirty time process config. descripte how many second the openid provider's request should be expired before current system time
 * 
 * &lt;init-param&gt;
 *     &lt;param-name&gt;sessionid_cookie&lt;/param-name&gt;
 *     &lt;param-value&gt;value&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * value : special for session id encode info. define the syntax of the sessionid cookie key for jsessionid rewriting
 * 
 * &lt;init-param&gt;
 *     &lt;param-name&gt;server_url&lt;/param-name&gt;
 *     &lt;param-value&gt;value&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * value : the openid provider end point.
 * 
 * &lt;init-param&gt;
 *     &lt;param-name&gt;private_key&lt;/param-name&gt;
 *     &lt;param-value&gt;value&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * value : application setting for OpenId Extension Signature.
 * 
 * &lt;init-param&gt;
 *     &lt;param-name&gt;is_cluster&lt;/param-name&gt;
 *     &lt;param-value&gt;value 'true' or 'false'&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * 
 * </pre>
 *
 */
public class SingleSignOnServlet extends HttpServlet {
	private static final long serialVersionUID = 7316356393964594055L;

	/**
	 * indicate that session marked if User authenticate try to access server with expired association
	 */
	private static final String INVALID_HANDLE_TRY_AGAIN_KEY = SingleSignOnServlet.class.getName() + "$INVALID_HANDLE_TRY_AGAIN";

	/**
	 * indicate that session marked if return url verification already failed once
	 */
	private static final String RETURN_URL_TRY_AGAIN_KEY = SingleSignOnServlet.class.getName() + "$RETURN_URL_TRY_AGAIN_KEY";

	/** the key for the return url */
	private static final String ATTR_RETURN_URL_KEY = SingleSignOnServlet.class.getName() + "$RETURN_URL_KEY";

	/**
	 * the encoding to encode regular text parameter value, such as return url <br>
	 * default : UTF-8
	 */
	public static final String TEXT_ENCODING = "UTF-8";

	/** configuration item for open id provider end point */
	public static final String CONFIG_PROVIDER_ENDPOINT = SingleSingOnConfig.CONFIG_PROVIDER_ENDPOINT;

	/** configuration item for parameter 'respect association time' <br> time servlet can adjust to tolerant dirty system time, count by second. */
	public static final String CONFIG_EXPIRE_ADJUST_TIME = SingleSingOnConfig.CONFIG_EXPIRE_ADJUST_TIME;

	/** configuration item for parameter 'sessionid cookie key' <br> session id cookie key for rewrite url as 'addSession(url)' */
	public static final String CONFIG_SESSIONID_COOKIE = SingleSingOnConfig.CONFIG_SESSIONID_COOKIE;

	/**
	 * configuration item for private key <br>
	 */
	public static final String CONFIG_PRIVATE_KEY = SingleSingOnConfig.CONFIG_PRIVATE_KEY;

	/** configuration item for setting is cluster */
	public static final String CONFIG_IS_CLUSTER = SingleSingOnConfig.CONFIG_IS_CLUSTER;

	/** parameter name for build return url to servlet */
	public static final String PARAMETER_RETURN_URL = "return_url";

	/** parameter name for login url */
	public static final String PARAMETER_LOGIN_URL = "login_url";

	/** request attribute key for return url */
	public static final String REQUEST_ATTRIBUTE_RETURN_URL = SingleSignOnServlet.class.getName() + "$" + PARAMETER_RETURN_URL;

	/** is cluster enviorment ; default is false */
	private static boolean IS_CLUSTER = false;

	// -------------------------------------------------------------------------------------------------------------------------

	/** servlet config */
	protected ServletConfig servletConfig;

	/** servlet context */
	protected ServletContext servletContext;

	/** value to adjust association expire time. unit: millesecond */
	protected Long adjustTime;

	/** the sessionid cookie key for jsessionid */
	protected String sessionidCookie = "jsessionid";

	/** openid relying party */
	protected volatile RelyingParty relyingParty;

	/** the private key for openid signature */
	protected PrivateKey privateKey;

	/**
	 * Entries set here are applied after the container's init-params, so they override any param
	 * of the same name. They take effect only if set before init runs.
	 */
	public void setInitParam(Map initParam) {
		this.initParam = initParam;
	}

	private Map initParam = new HashMap();

	/**
	 * get locked servlet from servlet context
	 * 
	 * @param context
	 * @return servlet
	 */
	public static SingleSignOnServlet get(ServletContext context) {
		// Null until init of some instance has completed. The last instance to init replaces
		// earlier ones.
		return (SingleSignOnServlet) context.getAttribute(SingleSignOnServlet.class.getName());
	}

	/**
	 * the servlet will init servlet config parameter and init used field value
	 * 
	 * @param config servlet config
	 * @throws ServletException
	 */
	public final void init(ServletConfig config) throws ServletException {
		this.servletConfig = config;

		Map params = new HashMap();
		Enumeration names = config.getInitParameterNames();
		String name;
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			params.put(name, config.getInitParameter(name));
		}

		// Runs after the container params were copied, so a duplicate key takes the value from
		// initParam.
		Iterator it = this.initParam.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			params.put(key, this.initParam.get(key));
		}

		// The servlet is published in the context only after config returns. If config throws,
		// get(context) keeps returning null.
		this.config(config.getServletContext(), params);

		config.getServletContext().setAttribute(SingleSignOnServlet.class.getName(), this);
	}

	/**
	 * customer your own logic for servlet. reads the configuration values into the servlet fields.
	 * 
	 * @throws ServletException
	 */
	protected void config(ServletContext servletContext, Map config) throws ServletException {
		// The map goes into static state shared by every instance, so the servlet that inits last
		// defines the values all of them read.
		SingleSingOnConfig.setConfig(config);

		this.servletContext = servletContext;

		String time = (String) config.get(CONFIG_EXPIRE_ADJUST_TIME);

		if (null != time && !"".equals(time = time.trim())) {
			// The setting is in seconds and is stored in milliseconds, e.g. "30" becomes 30000. A
			// non-numeric value fails init with NumberFormatException. A blank value leaves
			// adjustTime null, and the relying party keeps its own default.
			this.adjustTime = new Long(Long.parseLong(time) * 1000);
		}

		String sessionid = (String) config.get(CONFIG_SESSIONID_COOKIE);
		if (null != sessionid && !"".equals((sessionid = sessionid.trim()))) {
			this.sessionidCookie = sessionid;
		}

		String key = (String) config.get(CONFIG_PRIVATE_KEY);
		if (null != key && !"".equals((key = key.trim()))) {
			// Spaces and tabs inside the value are removed before decoding, so the key may be
			// spread out in the descriptor. Line breaks inside it are not removed.
			this.privateKey = Signature.decodePrivateKey(key.replaceAll(" ", "").replaceAll("\\t", ""));
		}
		String cluster = (String) config.get(CONFIG_IS_CLUSTER);
		// Only the exact text "true" (after trim) enables it. The flag is static and nothing in
		// this class sets it back to false.
		if (null != cluster && "true".equals(cluster.trim())) {
			IS_CLUSTER = true;
		}

	}

	/**
	 * get requests are processed the same way as post requests
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doPost(req, resp);
	}

	/**
	 * process servlet entry. dispatch by openid mode or by request path.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Wrapped first so that every later parameter read, including those in helper methods,
		// goes through the wrapper.
		request = new HttpServletRequestParameterEncodeWrapper(request);

		// Created lazily because it depends on adjustTime, which is only known after config.
		this.initRelyingParty(request);

		// authenticate request
		String mode = request.getParameter("openid.mode");

		// Tested before openid.mode, so a response carrying invalidate_handle is handled as an
		// expired association whatever its mode.
		if (request.getParameter("openid.invalidate_handle") != null) {

			this.doInvalidHandle(request, response);

		} else if ("id_res".equals(mode)) {

			this.doAuthenticate(request, response);

		} else if ("setup_needed".equals(mode)) {

			// Answer to a checkid_immediate request when the user is not signed in at the
			// provider: return without authentication.
			response.sendRedirect(getReturnUrl(request));

		} else if ("error".equals(mode)) {

			doError(request, response);

		} else if ("logout".equals(mode)) {

			doLogoutByProvider(request, response);

		} else if ("logout_res".equals(mode)) {
			doLogoutSuccess(request, response);
		} else if ("cancel".equals(mode)) {
			doLoginCancel(request, response);
		} else if ("info".equals(mode)) {

			String handle = request.getParameter("openid.assoc_handle");
			// A missing handle becomes "", which looks up the session key made of the prefix
			// alone.
			handle = null != handle ? handle.trim() : "";

			Association asoc = (Association) request.getSession().getAttribute(RelyingParty.SESSION_KEY_ASSOCIATE + handle);

			String errMsg = "IsCluster:" + isCluster() + ";" + "Request:" + (asoc != null ? asoc.getHandle() : "null") + ";"
					+ "LookupAssociation:" + relyingParty.lookupAssociation(request).getHandle() + ";" + "Host:" + request.getLocalName() + ";";
			// This mode never renders a page; its report reaches the caller only as the exception
			// message.
			throw new ServletException(errMsg);
		} else {
			String path = request.getRequestURI();

			// Strips one trailing slash so that ".../login/" dispatches like ".../login".
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			if (path.endsWith("/login")) {
				String sessionInvalidate = SingleSingOnConfig.getParameter(SingleSingOnConfig.CONFIG_SESSION_INVALIDATE);

				// The session is dropped before doLogin, so the session that buildLogoutUrl
				// creates afterwards is a new one and its id goes to the provider.
				if (sessionInvalidate != null && "true".equals(sessionInvalidate)) {
					request.getSession().invalidate();
				}

				this.doLogin(request, response, "checkid_setup");
			} else if (path.endsWith("/islogin")) {
				String sessionInvalidate = SingleSingOnConfig.getParameter(SingleSingOnConfig.CONFIG_SESSION_INVALIDATE);
				if (sessionInvalidate != null && "true".equals(sessionInvalidate)) {
					request.getSession().invalidate();
				}

				// In OpenID, checkid_immediate asks the provider to answer without user
				// interaction; a user who is not signed in comes back as setup_needed.
				this.doLogin(request, response, "checkid_immediate");
			} else if (path.endsWith("/logout")) {
				doLogoutByUser(request, response);
			} else {
				printUsage(request, response);
			}

		}
	}

	/**
	 * check authentication.
	 * 
	 * @param request
	 * @param response
	 * @return Authentication object
	 * @throws ServletException
	 * @throws IOException
	 */
	public Authentication authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Returns the stored authentication if there is one. Otherwise it tries to verify only
		// when openid.identity is present. Any failure yields null instead of an error, and an
		// invalid handle also expires the association so the next login negotiates a new one.
		Authentication auth = SingleSignOnContext.getAuthentication(request);

		if (null == auth) {
			String identity = request.getParameter("openid.identity");
			if (null != identity) {
				this.initRelyingParty(request);
				try {
					auth = this.relyingParty.authenitcate(request);

					if (this.checkNonce(request, response, auth)) {
						SingleSignOnContext.setAuthentication(request, auth);
					} else {
						auth = null;
					}
				} catch (InvalidHandleException e) {
					auth = null;
					this.relyingParty.expireAssociation(request);
				} catch (VerifyException e) {
					auth = null;
				}
			}
		}

		return auth;
	}

	/**
	 * doLogin.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doLogin(HttpServletRequest request, HttpServletResponse response, String openidMode) throws ServletException, IOException {
		// buildLogoutUrl calls getSession, so a session exists before the redirect is built.
		String logoutUrl = buildLogoutUrl(request);
		String returnUrl = buildReturnUrl(request);
		String loginUrl = buildLoginUrl(request);
		String loginViewType = buildLoginViewType(loginUrl);

		String redirectUrl = this.relyingParty.buildAuthenticationUrl(request, openidMode, loginViewType, loginUrl, logoutUrl, returnUrl);

		response.sendRedirect(redirectUrl);
		// Clears the invalid-handle retry mark after every login redirect; sendRedirect does not
		// end the method.
		request.getSession().removeAttribute(INVALID_HANDLE_TRY_AGAIN_KEY);
	}

	private String buildLoginViewType(String loginUrl) {
		// A null or empty login url selects "built-in"; anything else selects "custom-built".
		return loginUrl == null || "".equals(loginUrl) ? "built-in" : "custom-built";
	}

	private String buildLoginUrl(HttpServletRequest request) {
		// The request parameter wins over the request attribute.
		String loginUrl = request.getParameter(SingleSignOnServlet.PARAMETER_LOGIN_URL);

		if (null == loginUrl) {
			loginUrl = (String) request.getAttribute(SingleSignOnServlet.PARAMETER_LOGIN_URL);
		}

		if (null == loginUrl) {
			return null;
		} else if (loginUrl.startsWith("http://") || loginUrl.startsWith("https://")) {
			return loginUrl;
		} else {
			StringBuffer buf = new StringBuffer();

			buf.append(getServerUrl(request)).append(request.getContextPath());
			buf.append(loginUrl);

			return buf.toString();
		}
	}

	/**
	 * Default only writes a warning page; subclasses are expected to override it.
	 */
	protected void doLoginCancel(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		StringBuffer html = new StringBuffer();
		html.append("<html><header></header><body>");
		html.append("<font color=red>warning,user cancel login, you should override doLoginCancel(..) method " + " of servlet '" + this.getServletName()
				+ "' to handle it</font>");
		html.append("</body></html>");
		response.getOutputStream().println(html.toString());
	}

	/**
	 * verify the provider's authentication response. If success, save it and redirect to the return url.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doAuthenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Authentication auth = this.relyingParty.authenitcate(request);
			// check auth if need, and the save the result to session

			if (this.checkNonce(request, response, auth)) {
				SingleSignOnContext.setAuthentication(request, auth);

				response.sendRedirect(getReturnUrl(request));
			}
		} catch (ReturnUrlVerifyException e) {
			// One retry per session: the first return-url failure redirects and marks the session,
			// and any later one goes to doError.
			if (request.getSession().getAttribute(RETURN_URL_TRY_AGAIN_KEY) != null) {
				this.doError(request, response, e);
				return;
			} else {
				response.sendRedirect(getReturnUrl(request));

				request.getSession().setAttribute(RETURN_URL_TRY_AGAIN_KEY, "true");
			}

		} catch (InvalidHandleException e) {
			this.doInvalidHandle(request, response);
		} catch (VerifyException e) {
			this.doError(request, response, e);
		}

	}

	/**
	 * check authentication result for doAuthenticate setting. by default there's no check.
	 * 
	 * @param request
	 * @param response
	 * @param authentication authentication
	 * @return <ul>
	 *         <li><code>true</code> : check ok, continue doAuthenticate</li>
	 *         <li><code>false</code> : check fail. do nothing.</li>
	 *         </ul>
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean checkNonce(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws ServletException,
			IOException {
		// Hook for extra checks such as nonce replay; the default accepts everything. Returning
		// false leaves the response untouched, both here and in authenticate.
		return true;
	}

	/**
	 * redirect to logout page
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doLogoutByUser(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String returnUrl = buildReturnUrl(request);
		String logoutUrl = this.relyingParty.buildLogoutUrl(request, returnUrl);
		response.sendRedirect(logoutUrl);
	}

	protected void doLogoutByProvider(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String logoutCallbackUrl = SingleSingOnConfig.getParameter(SingleSingOnConfig.CONFIG_LOGOUT_CALLBACK_URL);

		// Without a callback url the session is dropped at once. With one, the session is only
		// marked as logged out, and the mark is acted on later.
		if (logoutCallbackUrl == null || "".equals(logoutCallbackUrl)) {
			request.getSession().invalidate();
		} else {
			SingleSignOnContext.markAsLogout(request);
		}

		// The provider's logout call gets an empty 200; no redirect is issued.
		response.setStatus(HttpServletResponse.SC_OK);
	}

	protected void doLogoutSuccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendRedirect(getReturnUrl(request));
	}

	/**
	 * try to login again or notice user and logout
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doInvalidHandle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// One retry per session: the first invalid handle expires the association and restarts
		// login with the mode the provider echoed in openid.ext.pre_openid_mode; a second one ends
		// in doError.
		if (null != request.getSession().getAttribute(INVALID_HANDLE_TRY_AGAIN_KEY)) {
			this.doError(request, response, new InvalidHandleException("invalid assoc_handle:" + request.getParameter("openid.invalidate_handle")));
		} else {
			this.relyingParty.expireAssociation(request);
			String openidMode = request.getParameter("openid.ext.pre_openid_mode");

			this.doLogin(request, response, openidMode);

			// Must come after doLogin, because doLogin removes this same attribute.
			request.getSession().setAttribute(INVALID_HANDLE_TRY_AGAIN_KEY, new Boolean(true));
		}
	}

	protected void doError(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String error = request.getParameter("error");
		String code = request.getParameter("error_code");

		this.doError(request, response, new ProviderError(error, code));
	}

	protected void doError(HttpServletRequest request, HttpServletResponse response, OpenIdException e) throws ServletException, IOException {
		// Every OpenID failure becomes a ServletException; override to show a page instead.
		throw new ServletException(e.getMessage(), e);
	}

	/**
	 * print usage info for protect url
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void printUsage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String loginPath = new StringBuffer().append(request.getContextPath()).append(request.getServletPath()).append("/login").toString();
		String logoutPath = new StringBuffer().append(request.getContextPath()).append(request.getServletPath()).append("/logout").toString();

		StringBuffer html = new StringBuffer();
		html.append("<html><header>");
		html.append("</header><body>");
		html.append("<p>link to url '<a href=\"").append(loginPath).append("\">").append(loginPath).append("</a>' to sign on openid provider.</p>");
		html.append("<p>link to url '<a href=\"").append(logoutPath).append("\">").append(logoutPath).append("</a>' to sign out openid provider.</p>");
		html.append("</body></html>");

		response.getOutputStream().println(html.toString());
	}

	/**
	 * build return url from 'return_url' parameter, if not get, then return the context path with a trailing '/'
	 * 
	 * @param request
	 * @return return url
	 * @throws ServletException
	 */
	protected String getReturnUrl(HttpServletRequest request) throws ServletException {

		// get return url go traditional way : parameter
		String returnUrl = request.getParameter(PARAMETER_RETURN_URL);

		if (null == returnUrl) {
			// With no parameter the return url is the context path plus "/": "/app" becomes
			// "/app/", and the root context "" becomes "/".
			returnUrl = request.getContextPath();
			if (!"/".equals(returnUrl)) {
				returnUrl = new StringBuffer().append(returnUrl).append("/").toString();
			}
		}

		// Also covers a parameter that is present but blank.
		if (null == returnUrl || returnUrl.trim().equals("")) {
			returnUrl = "/";
		}

		// Whitespace and control characters are dropped and backslashes read as slashes for this
		// check only, since such variants can still resolve to another host. The value returned is
		// the unmodified one.
		String normalized = returnUrl.replaceAll("[\\s\\x00-\\x1f]", "").replace('\\', '/');
		// External means protocol-relative ("//host") or carrying any scheme ("x:..."). Plain
		// paths such as "/app/home" pass without the host check.
		boolean external = normalized.startsWith("//") || normalized.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
		if (external && !isApplicationUrl(request, returnUrl)) {
			throw new ServletException("not allowed return url");
		}

		return returnUrl;

	}

	/**
	 * check whether an absolute url points into this application (server url plus context path)
	 * 
	 * @param request
	 * @param url absolute url
	 * @return true if the url starts with the application base url
	 */
	private boolean isApplicationUrl(HttpServletRequest request, String url) {
		String base = new StringBuffer().append(getServerUrl(request)).append(request.getContextPath()).toString();
		if (!url.startsWith(base)) {
			return false;
		}
		if (url.length() == base.length()) {
			return true;
		}
		char next = url.charAt(base.length());
		return next == '/' || next == '?' || next == '#' || next == ';';
	}

	/**
	 * build the url to establish logout operation.
	 * 
	 * @param request
	 * @return url that allow user to logout.
	 * @throws ServletException
	 */
	protected String buildLogoutUrl(HttpServletRequest request) throws ServletException {

		StringBuffer buf = new StringBuffer();
		String prefix = SingleSingOnConfig.getParameter(SingleSingOnConfig.CONFIG_JSESSIONID_PREFIX);

		if (prefix == null) {
			prefix = "";
		}

		// The session id is appended as a ";name=prefix+id" path parameter, e.g.
		// ";jsessionid=abc123", so a request to this url names the session without a cookie.
		buf.append(getServerUrl(request)).append(request.getContextPath()).append(request.getServletPath()).append(";").append(this.sessionidCookie)
				.append("=").append(prefix + request.getSession().getId());

		return buf.toString();
	}

	protected String buildReturnUrl(HttpServletRequest request) throws ServletException {
		StringBuffer buf = new StringBuffer();
		buf.append(getServerUrl(request)).append(request.getContextPath()).append(request.getServletPath());

		// get return url go traditional way : parameter
		String returnUrl = request.getParameter(PARAMETER_RETURN_URL);

		if (null == returnUrl) {
			returnUrl = (String) request.getAttribute(REQUEST_ATTRIBUTE_RETURN_URL);
		}

		if (null != returnUrl) {

			// Anything not starting with "http" (which also covers "https") is treated as a path:
			// "home.jsp" becomes server url + context path + "/home.jsp".
			if (!returnUrl.startsWith("http")) {
				String path = "";
				if (!returnUrl.startsWith("/")) {
					path = "/";
				}

				returnUrl = new StringBuffer().append(getServerUrl(request)).append(request.getContextPath()).append(path).append(returnUrl).toString();
			}

			// Applies to both absolute and built urls. A url outside this application fails with
			// RuntimeException, not ServletException.
			if (!isApplicationUrl(request, returnUrl)) {
				throw new RuntimeException("not allowed return url！");
			}

			buf.append("?");
			try {
				// Encoded as one value, so its own "?" and "&" do not mix with the outer query
				// string.
				buf.append(PARAMETER_RETURN_URL).append("=").append(URLEncoder.encode(returnUrl, TEXT_ENCODING));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		return buf.toString();
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * init relying party
	 * 
	 * @throws ServletException
	 */
	protected void initRelyingParty(HttpServletRequest request) throws ServletException {

		// Double-checked locking: correct only because the field is volatile. The instance is
		// fully set up in a local variable before it is published.
		if (null == this.relyingParty) {
			synchronized (this) {
				if (null == this.relyingParty) {
					RelyingParty relyingParty = new RelyingParty();

					// process time adjust
					if (null != this.adjustTime) {
						relyingParty.setExpireAdjustTime(this.adjustTime);
					}
					this.relyingParty = relyingParty;
				}
			}
		}
	}

	/**
	 * get server url, for example : http://example.com:8080
	 * 
	 * @param request
	 * @return server url
	 */
	protected String getServerUrl(HttpServletRequest request) {
		return HttpUtil.getServerUrl(request);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	public String getServletName() {
		// Falls back to the class name when called before init.
		return null != servletConfig ? servletConfig.getServletName() : SingleSignOnServlet.class.getName();
	}

	public void destroy() {
		super.destroy();
	}

	public static boolean isCluster() {
		return IS_CLUSTER;
	}

	public RelyingParty getRelyingParty(HttpServletRequest request) throws ServletException {
		// Guarantees a non-null relying party even if no request has been served yet.
		this.initRelyingParty(request);
		return this.relyingParty;
	}

}
