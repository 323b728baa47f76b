/*
 * Servlet filter that changes how a proxied request reports its scheme, host and port. When
 * X-Forwarded-Host is present, doFilter wraps the request, and the rest of the chain sees only the
 * wrapper. The wrapper's constructor reads the gznsssossl, gznsssohost and gznsssoport headers
 * once, falling back to the request's own values for any that are missing. From those values it
 * answers isSecure, getServerName, getServerPort, the Host header and getRequestURL, and it caches
 * the strings it builds.
 */
package bingo.sso.client.openid.filter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AccessHostConvertFilter implements Filter {
	static private String HEAD_PARAM_ISSSL = "gznsssossl";
	static private String HEAD_PARAM_HOST = "gznsssohost";
	static private String HEAD_PARAM_PORT = "gznsssoport";

	
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		// Only the presence of X-Forwarded-Host is checked, not its value; without that header the
		// request passes through unchanged.
		if(httpRequest.getHeader("X-Forwarded-Host")!=null){
			httpRequest = new HttpServletRequestHostWrapper(httpRequest);
		}
		chain.doFilter(httpRequest, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	private class HttpServletRequestHostWrapper extends HttpServletRequestWrapper{
		private boolean isSsl;
		private String host;
		private String port;
		private String server;
		private String allServerPath;
		public HttpServletRequestHostWrapper(HttpServletRequest request) {
			super(request);
			// a header the proxy does not send keeps the request's own value
			String isSsl = request.getHeader(HEAD_PARAM_ISSSL);
			String host = request.getHeader(HEAD_PARAM_HOST);
			String port = request.getHeader(HEAD_PARAM_PORT);
			// Any value other than true, ignoring case and surrounding spaces, counts as not
			// secure; for example ' TRUE ' gives true and 'yes' gives false.
			this.isSsl = null == isSsl ? request.isSecure() : "true".equals(isSsl.toLowerCase().trim());
			this.host = null == host ? request.getServerName() : host.trim();
			this.port = null == port ? String.valueOf(request.getServerPort()) : port.trim();
		}
		
		public String getHeader(String name){
			if("Host".equals(name)){
				// Built once on first use from host and port, so host a with port 8443 gives
				// a:8443; later calls return the cached string.
				if(server==null){
					server=host+(port==null?"":(":"+port));
				}
				return server;
			}
			return super.getHeader(name);
		}
		
		public Enumeration getHeaders(String name) {
			return super.getHeaders(name);
		}
		
		public String getRequestURI(){
			return super.getRequestURI();
		}

		public boolean isSecure() {
			return this.isSsl;
		}
		
		public StringBuffer getRequestURL() {
			if(allServerPath==null){
				allServerPath = (this.isSsl?"https://":"http://")+this.host+(this.port==null?"":(":"+port));
			}
			return new StringBuffer(allServerPath).append(this.getRequestURI());
		}

		public String getRemoteAddr() {
			return super.getRemoteAddr();
		}

		public String getRemoteHost() {
			return super.getRemoteHost();
		}

		public int getRemotePort() {
			return super.getRemotePort();
		}

		public String getServerName() {
			return this.host;
		}

		public int getServerPort() {
			// A port header that is not a number makes parseInt throw NumberFormatException here.
			return Integer.parseInt(this.port);
		}
	}
	
}
