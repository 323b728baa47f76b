package bingo.sso.client.openid.servlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SingleSignOnClient {
	
	public boolean handle(HttpServletRequest req, HttpServletResponse resp){
		return false;
	}
	
	public void login(HttpServletRequest req, HttpServletResponse resp){}
	
	public void logout(HttpServletRequest req, HttpServletResponse resp){}
}
