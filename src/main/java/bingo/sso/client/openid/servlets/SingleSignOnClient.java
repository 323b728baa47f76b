/*
 * Facade that lets application code drive single sign-on through the SingleSignOnServlet held by
 * the servlet context. Each call looks up that servlet, prepares its relying party for the
 * request, then delegates to it. IOException and ServletException are wrapped in RuntimeException.
 */
package bingo.sso.client.openid.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SingleSignOnClient {
	
	public boolean handle(HttpServletRequest req, HttpServletResponse resp){
		// A request carrying neither openid.mode nor openid.invalidate_handle is left untouched,
		// and false is returned so the caller handles it.
		if(null == req.getParameter("openid.mode") && null == req.getParameter("openid.invalidate_handle")){
			return false;
		}
		try {
			getServlet(req).doPost(req, resp);
		} catch (IOException | ServletException e) {
			throw new RuntimeException(e);
		}
		return true;
	}
	
	public void login(HttpServletRequest req, HttpServletResponse resp){
		try {
			// Login always starts in checkid_setup mode.
			getServlet(req).doLogin(req, resp, "checkid_setup");
		} catch (IOException | ServletException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void logout(HttpServletRequest req, HttpServletResponse resp){
		try {
			getServlet(req).doLogoutByUser(req, resp);
		} catch (IOException | ServletException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * the servlet that the context holds, with its relying party initialised
	 */
	private SingleSignOnServlet getServlet(HttpServletRequest req) throws ServletException {
		SingleSignOnServlet servlet = SingleSignOnServlet.get(req.getServletContext());
		servlet.getRelyingParty(req);
		return servlet;
	}
}
