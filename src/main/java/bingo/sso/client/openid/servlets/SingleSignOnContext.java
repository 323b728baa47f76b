/*
 * Static helpers that keep a user's SSO state in the HTTP session: an authentication object and a
 * logout mark, each stored under a key derived from this class name. markAsLogout only sets the
 * mark. A later doLogoutIfNecessary on the same session acts on it, either invalidating the
 * session or redirecting through the configured logout callback, and then drops the authentication
 * and the mark.
 */
package bingo.sso.client.openid.servlets;

import bingo.sso.client.openid.Authentication;
import bingo.sso.client.openid.HttpUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SingleSignOnContext {
	private static final String AUTH_KEY = SingleSignOnContext.class.getName() + "$AUTHENTICATION";
	private static final String LOGOUT_MARK_KEY = SingleSignOnContext.class.getName() + "$LOGOUT_MARK_KEY";
	
	public static boolean isSsoAvailable(HttpServletRequest request) throws ServletException {
		SingleSignOnServlet servlet = SingleSignOnServlet.get(request.getSession().getServletContext());
		return servlet.getRelyingParty(request).isSsoAvailable(request);
	}
	
	public static boolean isAuthenticated(HttpServletRequest request) {
		return null != request.getSession().getAttribute(AUTH_KEY);
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @return true:do logout,false:does't do logout
	 */
	public static boolean doLogoutIfNecessary(HttpServletRequest request, HttpServletResponse response) {
		boolean ret = false;
		// Only the string true, as set by markAsLogout, triggers logout; any other value, or no
		// mark, leaves ret false.
		if("true".equals(request.getSession().getAttribute(LOGOUT_MARK_KEY))){
			String logoutCallbackUrl = SingleSingOnConfig.getParameter("logout_callback_url");
			if(logoutCallbackUrl==null || "".equals(logoutCallbackUrl)){
				// With no callback configured, the session is invalidated and ret stays false, so
				// no response is written here.
				request.getSession().invalidate();
			}else{
				try {
					String returnUrl = HttpUtil.getServerUrl(request)+request.getRequestURI()+(request.getQueryString()!=null?("?"+request.getQueryString()):"");
					// If the callback already holds a '?', return_url is joined with '&' (a '?' at
					// index 0 counts as none). For example, callback /logout becomes
					// /logout?return_url=<encoded current URL>, and because it is relative it is
					// redirected as contextPath plus that.
					if(logoutCallbackUrl.indexOf("?")>0){
						logoutCallbackUrl += "&return_url="+URLEncoder.encode(returnUrl, "UTF-8");
					}else{
						logoutCallbackUrl += "?return_url="+URLEncoder.encode(returnUrl, "UTF-8");
					}
					// The http prefix test also matches https, so any callback not starting with
					// http is treated as relative to the context path.
					if(!logoutCallbackUrl.startsWith("http")&&!logoutCallbackUrl.startsWith("https")){
						response.sendRedirect(request.getContextPath()+logoutCallbackUrl);
					}else{
						response.sendRedirect(logoutCallbackUrl);
					}
					ret = true;
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			removeAuthentication(request);
			request.getSession().removeAttribute(LOGOUT_MARK_KEY);
		}
		return ret;
	}
	
	public static Authentication getAuthentication(HttpServletRequest request) {
		return (Authentication) request.getSession().getAttribute(AUTH_KEY);
	}

	static void setAuthentication(HttpServletRequest request,
			Authentication auth) {
		request.getSession().setAttribute(AUTH_KEY, auth);
	}

	static void removeAuthentication(HttpServletRequest request) {
		request.getSession().removeAttribute(AUTH_KEY);
	}
	
	public static void markAsLogout(HttpServletRequest request){
		request.getSession().setAttribute(LOGOUT_MARK_KEY, "true");
	}
}
