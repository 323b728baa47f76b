/*
 * Gateway that lets the application finish a login itself. onLoginRequest checks a checkid_setup
 * request and stores its assoc_handle and return_to in the session. After the application has
 * verified the user, onLoginSuccess takes that record back out and signs the identity, handle and
 * a nonce with the servlet's private key. It then redirects to return_to with openid.mode
 * gw_id_checked. The two calls must come in that order on the same session, and because the record
 * is removed on use, each stored request allows at most one success.
 */
package bingo.sso.client.openid.servlets;

import bingo.sso.client.openid.GatewayAuthentication;
import bingo.sso.client.openid.exceptions.InvalidRequestException;
import bingo.sso.client.openid.utils.NonceUitl;
import bingo.sso.client.openid.utils.Signature;
import bingo.sso.client.openid.utils.URLBuilder;

import java.io.IOException;
import java.security.PrivateKey;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 网关处理类，用于某些情况下没有登录的时候，响应openid客户端的login请求，接管整个登录过程<br/>
 * 用法:
 * <pre>
 * <code>
 *  public void service(HttpServletRequest request, HttpServletResponse response){
 *    //处理来自openid客户端的开始登录请求
 *    if(!SingleSignOnGateway.onLoginRequest(request)){
 *      //表示来自openid客户端的登录请求非法
 *      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
 *      return;
 *    }   
 *    String identity = ...;//用户在这里重新验证用户名、密码等，得到登录的identity
 *    if(!SingleSignOnGateway.onLoginSuccess(this.getServletContext(), request, response, identity)){
 *      //表示整个登录请求过程已经被dispose，因此不是一个合法的登录请求请求
 *      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
 *      return;
 *    }
 *  }
 * </code>
 * </pre>
 */
public class SingleSignOnGateway {
	
	public static final String SESSION_ATTRIBUTE_GATEWAY = SingleSignOnGateway.class.getName() + "$gateway";
	
	/**
	 * 分析从客户端发入的login请求，假如有效（true），则等待进一步调用<code>onLoginSuccess</code>方法，以完成整个登录鉴权过程
	 * @param request
	 * @return 
	 */
	public static boolean onLoginRequest(HttpServletRequest request) throws ServletException, InvalidRequestException{
		String mode = request.getParameter("openid.mode");
		// Other modes return false without touching the session; a checkid_setup request missing
		// either parameter throws instead.
		if("checkid_setup".equals(mode)){
			String handle = request.getParameter("openid.assoc_handle");
			String returnTo = request.getParameter("openid.return_to");
			if(null!=handle && !"".equals(handle)){
				if(null!=returnTo && !"".equals(returnTo)){
					GatewayAuthentication authentication = new GatewayAuthentication();
					authentication.setHandle(handle);
					authentication.setReturnTo(returnTo);
					// getSession(true) creates a session if needed, so the record survives until
					// onLoginSuccess.
					request.getSession(true).setAttribute(SESSION_ATTRIBUTE_GATEWAY, authentication);
					return true;
				}else{
					throw new InvalidRequestException("openid.return_to required");
				}
			}else{
				throw new InvalidRequestException("openid.assoc_handle required");
			}
			
		}
		return false;
	}
	
	public static boolean onLoginSuccess(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, String identity) throws ServletException, IOException{
		// The servlet is looked up as a context attribute under its class name; if it is not
		// registered, false is returned.
		SingleSignOnServlet sso = (SingleSignOnServlet)servletContext.getAttribute(SingleSignOnServlet.class.getName());
		if(null == sso){
			return false;
		}
		PrivateKey key = sso.getPrivateKey();
		if(null == key){
			throw new ServletException("private key not configed in "+SingleSignOnServlet.class.getName());
		}
		GatewayAuthentication authentication = (GatewayAuthentication)request.getSession(true).getAttribute(SESSION_ATTRIBUTE_GATEWAY);
		if(null!=authentication){
			// The record is removed before the return URL check, so a rejected attempt also uses
			// up the pending login.
			request.getSession().removeAttribute(SESSION_ATTRIBUTE_GATEWAY);
			if(!isProviderUrl(request, authentication.getReturnTo())){
				return false;
			}
			//验证完毕，发回自动登录请求（gw_id_checked）给调用方
			authentication.setIdentity(identity);
			// The stored return_to, already checked to lie under the provider URL, serves as the
			// redirect target.
			String url = getRedirectUrl(authentication, authentication.getReturnTo(), key);
			response.sendRedirect(url);
			return true;
		}
		return false;
	}
	
	/**
	 * url是否为openid服务端的地址（或其下的路径、参数），签名后的登录结果只发回给它
	 */
	private static boolean isProviderUrl(HttpServletRequest request, String url) {
		String providerUrl = SingleSingOnConfig.getProviderServletUrlForIndirect(request);
		if(!url.startsWith(providerUrl)){
			return false;
		}
		// A prefix match alone is not enough: the next character must be one of / ? # ; & or the
		// end of the string. So a provider URL ending /sso accepts /sso?x=1 but rejects /sso2.
		return url.length() == providerUrl.length() || "/?#;&".indexOf(url.charAt(providerUrl.length())) >= 0;
	}
	
    public static String getRedirectUrl(GatewayAuthentication authentication, String providerUrl, PrivateKey key) {
    	
    	if(null==authentication.getNonceString()){
    		// The nonce is generated once with prefix GP and reused if the same authentication is
    		// signed again.
    		authentication.setNonceString(NonceUitl.encode(NonceUitl.next("GP")));
    	}
    	StringBuffer text = new StringBuffer();
    	// The signed text is three newline-terminated name:value lines, and the same three values
    	// are sent as URL parameters next to openid.sig. Any change to this format changes the
    	// signature.
    	text.append("identity").append(":").append(authentication.getIdentity()).append("\n");
    	text.append("assoc_handle").append(":").append(authentication.getHandle()).append("\n");
    	text.append("response_nonce").append(":").append(authentication.getNonceString()).append("\n");
    	String sign = Signature.sign(key, text.toString());
    	
    	URLBuilder builder = new URLBuilder(providerUrl, "UTF-8");
        builder.setParameter("openid.mode", "gw_id_checked");
        builder.setParameter("openid.identity", authentication.getIdentity());
        builder.setParameter("openid.assoc_handle", authentication.getHandle());
        builder.setParameter("openid.response_nonce", authentication.getNonceString());
        builder.setParameter("openid.sig", sign);
        return builder.build();
    }
}
