package bingo.sso.client.openid;

import static org.junit.Assert.assertTrue;

import bingo.sso.client.openid.exceptions.InvalidRequestException;
import bingo.sso.client.openid.filter.AccessHostConvertFilter;
import bingo.sso.client.openid.servlets.SingleSignOnClient;
import bingo.sso.client.openid.servlets.SingleSignOnContext;
import bingo.sso.client.openid.servlets.SingleSignOnGateway;
import bingo.sso.client.openid.servlets.SingleSignOnServlet;
import bingo.sso.client.openid.utils.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;

import stubs.OpenIdProviderStub;

/**
 * Runs SingleSignOnServlet in embedded Jetty at /app/sso/* against the provider stand-in, with the pages of an
 * application beside it (see {@link Pages}), and a browser that keeps cookies and follows redirects.
 */
public abstract class SsoTestSupport {
	protected static final String[] KEYS = Signature.generateBase64KeyPair();

	protected OpenIdProviderStub provider;
	protected int providerPort;
	protected Server jetty;
	protected ServletContextHandler context;
	/** http://localhost:port/app */
	protected String app;

	protected void startProvider(int port) throws Exception {
		provider = new OpenIdProviderStub("demo", "se+cret&1", KEYS[1]);
		providerPort = provider.start(port);
	}

	/** a new stand-in on the same port: the associations are gone */
	protected void restartProvider() throws Exception {
		provider.stop();
		startProvider(providerPort);
	}

	/** deploys the servlet with server_url, app_id and app_password set, then the given init-params */
	protected void deploy(String... initParams) throws Exception {
		if (null == provider) {
			startProvider(0);
		}
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.addFilter(AccessHostConvertFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder sso = context.addServlet(SingleSignOnServlet.class, "/sso/*");
		sso.setInitParameter("server_url", "http://127.0.0.1:" + providerPort + "/openid");
		sso.setInitParameter("app_id", "demo");
		sso.setInitParameter("app_password", "se+cret&1");
		for (int i = 0; i < initParams.length; i += 2) {
			sso.setInitParameter(initParams[i], initParams[i + 1]);
		}
		sso.setInitOrder(1);
		context.addServlet(Pages.class, "/");
		jetty.setHandler(context);
		jetty.start();
		app = "http://localhost:" + connector.getLocalPort() + "/app";
	}

	@After
	public void stopAll() throws Exception {
		if (null != jetty) {
			jetty.stop();
		}
		if (null != provider) {
			provider.stop();
		}
	}

	/** from the start url through the provider's sign-in form to the page the browser lands on */
	protected String signOn(Browser browser, String url, String name) throws IOException {
		browser.follow(url);
		assertTrue(browser.body, browser.body.contains("User name"));
		return browser.submit("name=" + name);
	}

	/**
	 * The application's pages: /login is the gateway login page as login.jsp does it, /client/* uses
	 * SingleSignOnClient, /page verifies through SingleSignOnServlet.authenticate, anything else is index.jsp.
	 */
	public static class Pages extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String path = request.getServletPath();
			SingleSignOnServlet sso = SingleSignOnServlet.get(getServletContext());
			if ("/login".equals(path)) {
				String name = request.getParameter("name");
				try {
					if (null == name && SingleSignOnGateway.onLoginRequest(request)) {
						response.getWriter().print("<form method=post>User: <input name=name></form>");
						return;
					}
				} catch (InvalidRequestException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					return;
				}
				if (null == name || !SingleSignOnGateway.onLoginSuccess(getServletContext(), request, response, name)) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				}
				return;
			} else if (path.startsWith("/client")) {
				SingleSignOnClient client = new SingleSignOnClient();
				if (client.handle(request, response)) {
					return;
				} else if (path.endsWith("/login")) {
					client.login(request, response);
					return;
				} else if (path.endsWith("/logout")) {
					client.logout(request, response);
					return;
				}
			} else if ("/page".equals(path)) {
				Authentication auth = sso.authenticate(request, response);
				String url = request.getRequestURL().toString();
				if (null == auth && null == request.getParameter("openid.mode")) {
					response.sendRedirect(sso.getRelyingParty(request).buildAuthenticationUrl(request, "checkid_setup", "built-in", null, url, url));
					return;
				}
			} else if (SingleSignOnContext.doLogoutIfNecessary(request, response)) {
				return;
			}
			Authentication auth = SingleSignOnContext.getAuthentication(request);
			response.getWriter().print(path + " signed on: " + (null == auth ? "nobody"
					: auth.getIdentity() + " " + auth.getAuthType() + " " + auth.getUserProperties()));
			if (null != request.getParameter("available")) {
				response.getWriter().print(" available: " + SingleSignOnContext.isSsoAvailable(request));
			}
		}
	}

	/** a browser: cookies by host and port, redirects followed by hand */
	public static class Browser {
		private final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>>();
		public String url;
		public int status;
		public String location;
		public String body;
		public Map<String, String> headers = new HashMap<String, String>();

		/** one request, a POST of the form when it is given */
		public Browser open(String url, String form) throws IOException {
			this.url = url;
			URL u = new URL(url);
			Map<String, String> jar = cookies.get(u.getAuthority());
			if (null == jar) {
				cookies.put(u.getAuthority(), jar = new HashMap<String, String>());
			}
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setInstanceFollowRedirects(false);
			StringBuffer cookie = new StringBuffer();
			for (Map.Entry<String, String> e : jar.entrySet()) {
				cookie.append(e.getKey()).append('=').append(e.getValue()).append("; ");
			}
			conn.setRequestProperty("Cookie", cookie.toString());
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
			if (null != form) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(form.getBytes("UTF-8"));
			}
			status = conn.getResponseCode();
			location = conn.getHeaderField("Location");
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
					String pair = header.getValue().get(i).split(";")[0];
					jar.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
			}
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; null != in && (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			body = out.toString("UTF-8");
			return this;
		}

		/** posts the form to the page's path */
		public Browser post(String form) throws IOException {
			return open(url.split("\\?")[0], form);
		}

		/** posts the form to the page's path, then follows the redirects */
		public String submit(String form) throws IOException {
			post(form);
			return null == location ? body : follow(location);
		}

		public void dropCookies(String url) throws IOException {
			cookies.remove(new URL(url).getAuthority());
		}

		/** follows the redirects from url to the first answer that is none, and answers its body */
		public String follow(String url) throws IOException {
			return followUntil(url, null);
		}

		/** follows the redirects, stopping before a location that holds the text; answers that location */
		public String followUntil(String url, String text) throws IOException {
			open(url, null);
			for (int i = 0; null != location && (null == text || !location.contains(text)); i++) {
				assertTrue("too many redirects at " + location, i < 20);
				open(location, null);
			}
			return null == text ? body : location;
		}
	}
}
