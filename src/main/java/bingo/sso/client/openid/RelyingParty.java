/*
 * Client side of an OpenID-style single sign-on: it obtains and caches a shared MAC key (an
 * association) by a direct POST to the provider, builds signed login URLs and plain logout URLs,
 * and verifies the signed response that comes back. The association lives in an instance field
 * and, when SingleSignOnServlet reports cluster mode, also in the session under its handle.
 * buildAuthenticationUrl must run in the same session before authenitcate, because it records the
 * exact return URL in the session. The verifier rejects any return_to not recorded there and any
 * session id other than the current one.
 */
package bingo.sso.client.openid;

import bingo.sso.client.openid.exceptions.InvalidHandleException;
import bingo.sso.client.openid.exceptions.OpenIdException;
import bingo.sso.client.openid.exceptions.ReturnUrlVerifyException;
import bingo.sso.client.openid.exceptions.VerifyException;
import bingo.sso.client.openid.servlets.SingleSignOnServlet;
import bingo.sso.client.openid.servlets.SingleSingOnConfig;
import bingo.sso.client.openid.utils.INonce;
import bingo.sso.client.openid.utils.NonceUitl;
import bingo.sso.client.openid.utils.Signature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RelyingParty implements Serializable {
	private static final long serialVersionUID = -6158275184957497207L;

	/**
	 * The full return URL is appended to this prefix, so each pending login in a session keeps its
	 * own entry.
	 */
	private static final String SESSION_KEY_RETURN_URL = RelyingParty.class.getName() + "_SESSION_KEY_RETURN_URL";

	public static final String SESSION_KEY_ASSOCIATE   = RelyingParty.class.getName() + "_SESSION_KEY_ASSOCIATE";

	/**
	 * 600000 ms, the margin by which associations are treated as expired early.
	 */
	public static final long EXPIRE_ADJUST_TIME = 10L * 60L * 1000L;

	public static final String ASSOCIATE_QUERY       = Constants.OPENID_MODE + "=" + Constants.MODE_ASSOCIATE;
	public static final String CHECK_SERVER_STATUS       = Constants.OPENID_MODE + "=" + Constants.MODE_CHECK_SERVER_STATUS;

	/**
	 * Shared by every request this instance serves; replaced whenever it is missing or expired.
	 */
	protected Association          association;
	protected long expireAdjustTime = EXPIRE_ADJUST_TIME;

	public long getExpireAdjustTime() {
		return expireAdjustTime;
	}

	public void setExpireAdjustTime(long expireAdjustTime) {
		this.expireAdjustTime = expireAdjustTime;
	}
	
	/**
	 * 检查SSO服务端的可用性
	 * @param request HttpServletRequest
	 * @return boolean
	 */
	public boolean isSsoAvailable(HttpServletRequest request) {
		try {
			// Any exception from the POST counts as unavailable; the reply body is not examined.
			HttpUtil.request(SingleSingOnConfig.getProviderServletUrlForDirect(request), "POST", "*/*",CHECK_SERVER_STATUS, 10000);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an unexpired association, asking the provider for a new one when none is cached or
	 * the cached one has expired. In cluster mode it first reads the session entry for the handle
	 * named by openid.assoc_handle, using an empty string when that parameter is absent. If that
	 * entry is missing or expired, it falls back to the instance field and republishes the field's
	 * association under its own handle.
	 */
	public Association lookupAssociation(HttpServletRequest request) {
		Association asoc = null;
		if(SingleSignOnServlet.isCluster()){
			String assoc_handle = request.getParameter(Constants.OPENID_ASSOC_HANDLE);
			assoc_handle = (null != assoc_handle ? assoc_handle.trim() : "");
			// Example: handle abc is looked up under SESSION_KEY_ASSOCIATE + "abc".
			asoc = (Association) request.getSession().getAttribute(SESSION_KEY_ASSOCIATE+assoc_handle);			
			if(null == asoc || asoc.isExpired() ){
				// Removing the stale entry first keeps an expired association from being found
				// there again.
				request.getSession().removeAttribute(SESSION_KEY_ASSOCIATE+assoc_handle);
				asoc = association;
				if(null != asoc && !asoc.isExpired()){
					request.getSession().setAttribute(SESSION_KEY_ASSOCIATE+asoc.getHandle(), asoc);
				}				
			}
		}else{
			asoc = association;
		}
		// In cluster mode asoc may now be the field's value, so expiry is checked again for both
		// modes.
		boolean expired = (null != asoc && asoc.isExpired());

		if (null == asoc || expired) {
			// requestAssociation throws OpenIdException on provider errors instead of returning
			// null, so asoc is non-null below.
			association = requestAssociation(request,false);
			asoc = association;
			
			if(SingleSignOnServlet.isCluster()){
				request.getSession().setAttribute(SESSION_KEY_ASSOCIATE+asoc.getHandle(), asoc);				
			}
		}

		return asoc;
	}

	/**
	 * Forces a new association whether or not the current one has expired, sending the current
	 * handle with the request.
	 */
	public void expireAssociation(HttpServletRequest request) {
		association	= requestAssociation(request, true);
		if(SingleSignOnServlet.isCluster()){
			request.getSession().setAttribute(SESSION_KEY_ASSOCIATE+association.getHandle(), association);
		}
			
	}

	/**
	 * 构造验证URL。<br>
	 * 在用户访问URL时，系统会调用该方法，以构造验证交互的URL地址。
	 * 
	 * @param request
	 *            当前用户请求的http请求对象
	 * @param returnUrl
	 *            验证通过后的OPENID交互中客户端的重定向的地址
	 * @param logoutUrl
	 *            用户注销后的OPENID中转平台向客户端发送的地址
	 * @return 返回OPENID服务端进行验证交互的URL地址
	 */
	public String buildAuthenticationUrl(HttpServletRequest request, String openidMode, String loginViewType, String loginUrl, String logoutUrl,
			String returnUrl) {
		try {
			// Ensures an unexpired key before signing; this may cost a round trip to the provider.
			Association asoc = lookupAssociation(request);
			String handle = asoc.getHandle();
			String sessionId = request.getSession().getId();
			// Adds the pre-mode, the session id and the current time to the caller's URL, so each
			// return URL differs. Example: /app/page becomes
			// /app/page?openid.ext.pre_openid_mode=M&openid.ext.sessionid=S&timemillis=N.
			if(returnUrl.indexOf("?") > 0)
				returnUrl = returnUrl + '&' + Constants.OPENID_EXT_PRE_OPEINID_MODE + '=' + openidMode  + "&" + Constants.OPENID_EXT_SESSIONID + '=' + URLEncoder.encode(sessionId, "UTF-8") + "&timemillis=" + System.currentTimeMillis();	
			else
				returnUrl = returnUrl + '?' + Constants.OPENID_EXT_PRE_OPEINID_MODE + '=' + openidMode  + "&" + Constants.OPENID_EXT_SESSIONID + '=' + URLEncoder.encode(sessionId, "UTF-8") + "&timemillis=" + System.currentTimeMillis();	
			// Key and value are the same final return URL; authenitcate looks it up to confirm the
			// response belongs to this session.
			request.getSession().setAttribute(SESSION_KEY_RETURN_URL+returnUrl, returnUrl);
			StringBuffer buf = new StringBuffer();
			String providerUrl = SingleSingOnConfig.getProviderServletUrlForIndirect(request);
			// Every value is URL-encoded; logoutUrl and loginViewType must be non-null, since
			// URLEncoder.encode throws NullPointerException on null.
			buf.append(providerUrl).append(providerUrl.indexOf("?") >= 0 ? '&' : '?').append(Constants.OPENID_MODE).append("=").append(openidMode).append("&")
					.append(Constants.OPENID_RETURN_TO).append("=").append(URLEncoder.encode(returnUrl, "UTF-8")).append("&")
					.append(Constants.OPENID_ASSOC_HANDLE).append("=").append(URLEncoder.encode(handle, "UTF-8")).append("&")
					.append(Constants.OPENID_LOGOUT_URL).append("=").append(URLEncoder.encode(logoutUrl, "UTF-8")).append("&")
					.append(Constants.OPENID_EXT_SESSIONID).append("=").append(URLEncoder.encode(sessionId, "UTF-8")).append("&")
					.append(Constants.OPENID_EXT_LOGIN_VIEW_TYPE).append("=").append(URLEncoder.encode(loginViewType, "UTF-8"));
			
			// The login URL is optional and is sent trimmed, only when it is not blank.
			if(loginUrl != null && !"".equals(loginUrl = loginUrl.trim())){
				buf.append("&").append(Constants.OPENID_EXT_LOGIN_URL).append("=").append(URLEncoder.encode(loginUrl, "UTF-8"));
			}
			
			// The comma-separated names listed here must follow the same order as the lines of
			// text built below.
			String signed = Constants.RETURN_TO + "," + Constants.LOGOUT_URL + "," + Constants.ASSOC_HANDLE + "," + Constants.EXT_LOGIN_VIEW_TYPE;
			
			StringBuffer text = new StringBuffer();
			// The signed text has one name:value line per field, using raw values that are not
			// URL-encoded, e.g. return_to:/app/page?...
			text.append(Constants.RETURN_TO).append(':').append(returnUrl).append("\n");
			text.append(Constants.LOGOUT_URL).append(':').append(logoutUrl).append("\n");
			text.append(Constants.ASSOC_HANDLE).append(':').append(handle).append("\n");
			text.append(Constants.EXT_LOGIN_VIEW_TYPE).append(':').append(loginViewType).append("\n");
			
			// When present, the login URL is appended last to both the text and the list, keeping
			// their order aligned.
			if(loginUrl != null && !"".equals(loginUrl = loginUrl.trim())){
				text.append(Constants.EXT_LOGIN_URL).append(':').append(loginUrl).append("\n");
				signed = signed + "," + Constants.EXT_LOGIN_URL;
			}
			
			buf.append("&").append(Constants.OPENID_SIGNED).append("=").append(URLEncoder.encode(signed, "UTF-8"));
			
			// Signs with the association's MAC key and encodes the result like every other value.
			buf.append("&").append(Constants.OPENID_SIGN)
					.append("=")
					.append(URLEncoder.encode(Signature.sign(asoc.mackey, text.toString()), "UTF-8"));


			return buf.toString();
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so the checked exception is wrapped unchecked.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 构造注销URL地址。<br>
	 * 在用户需要注销的时候可以调用该地址进行中心注销。
	 * 
	 * @param request
	 *            当前用户请求的http request对象
	 * @param returnUrl
	 *            注销成功后交互的URL地址
	 * @throws UnsupportedEncodingException
	 *             若不支持UTF-8编码
	 */
	public String buildLogoutUrl(HttpServletRequest request, String returnUrl) throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		String providerUrl = SingleSingOnConfig.getProviderServletUrlForIndirect(request);
		// The logout URL carries only the mode and the encoded return_to and is not signed.
		buf.append(providerUrl).append(providerUrl.indexOf("?") >= 0 ? '&' : '?').append(Constants.OPENID_MODE).append("=")
			.append(Constants.MODE_LOGOUT).append(
				"&").append(Constants.OPENID_RETURN_TO).append(
				"=").append(URLEncoder.encode(returnUrl, "UTF-8"));
		return buf.toString();
	}


	/**
	 * 验证用户请求的合法性. <br>
	 * 该方法首先取出用户请求对象中的如URL所携带的openid交互验证的结果信息，并从还原用户id等，
	 * 接着用Association对象的mackey进行签名计算，然后跟openid.sig参数作比较，
	 * 并校验会话id，最后返回验证结果，若合法将返回用户id，
	 * 否则抛出异常。
	 * 
	 * @param request
	 *            当前用户请求的http request对象
	 * @return 若验证合法，将返回验证结果对象Authentication。
	 * @throws VerifyException
	 *             若验证失败将抛出异常。
	 */
	public Authentication authenitcate(HttpServletRequest request) throws VerifyException, InvalidHandleException {
		String invalidHandle = request.getParameter(Constants.INVLIDATE_HANDLE);
		if (null != invalidHandle) {
			throw new InvalidHandleException("Invalidate handle : " + invalidHandle);
		}

		// 获得用户id
		String identity = request.getParameter(Constants.OPENID_IDENTITY);
		// A blank or whitespace-only identity is rejected.
		if (null == identity || "".equals(identity.trim()))
			throw new VerifyException("Missing '" + Constants.OPENID_IDENTITY + "'.");
			
		String authType = request.getParameter(Constants.OPENID_EXT_AUTHTYPE);

		String sig = request.getParameter(Constants.OPENID_SIGN);
		if (null == sig)
			throw new VerifyException("Missing '" + Constants.OPENID_SIGN + "'.");

		String signed = request.getParameter(Constants.OPENID_SIGNED);
		if (null == signed) {
			throw new VerifyException("Missing '" + Constants.OPENID_SIGNED + "'.");
		}

		String nonce = request.getParameter(Constants.OPENID_RESP_NONCE);
		if (null == nonce) {
			throw new VerifyException("Missing '" + Constants.OPENID_RESP_NONCE + "'.");
		}
		// Decoded before the signature check; its time later fills nonceTime.
		INonce nonceObj = NonceUitl.decode(nonce);

		String returnUrl = request.getParameter(Constants.OPENID_RETURN_TO);
		if (null == returnUrl) {
			throw new VerifyException("Missing '" + Constants.OPENID_RETURN_TO + "'.");
		}

		// return_to must equal the entry buildAuthenticationUrl stored in this session, so a new
		// session or an altered URL fails here.
		String rememberReturnUrl = (String) request.getSession().getAttribute(SESSION_KEY_RETURN_URL+returnUrl);
		if (!returnUrl.equals(rememberReturnUrl)) {

			// The error message lists every session attribute as name:value, separated by <br/>.
			Enumeration e = request.getSession().getAttributeNames();
			StringBuffer sBuffer = new StringBuffer();
			while(e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				sBuffer.append(name+":"+request.getSession().getAttribute(name).toString());
				sBuffer.append("<br/>");
			}
			
			String errMsg = "'" + Constants.OPENID_RETURN_TO + "' is not match!" + "\n" + "sessionIsNew:" + request.getSession().isNew() + "\n" + "rememberReturnUrl:" + (rememberReturnUrl != null ? rememberReturnUrl : "") + "\n" + "returnUrl:" + returnUrl;

			throw new ReturnUrlVerifyException(errMsg + "<br/>" + sBuffer);
		}

		// 验签，重要的安全性保证
		String[] params = signed.split("[\\,]+");
		boolean identitySigned = false;
		// identity must be among the signed names, or the signature would not cover the user id.
		for (int i = 0; i < params.length; i++) {
			if (Constants.IDENTITY.equals(params[i].trim())) {
				identitySigned = true;
				break;
			}
		}
		if (!identitySigned) {
			throw new VerifyException("'" + Constants.OPENID_IDENTITY + "' is not signed.");
		}
		StringBuffer buf = new StringBuffer(1024);
		// Rebuilds the text in the order openid.signed gives, reading openid.<name> for each name;
		// a missing parameter contributes an empty value. Example: identity,return_to gives
		// "identity:u1\nreturn_to:...\n".
		for (int i = 0; i < params.length; i++) {
			String param = params[i];
			buf.append(param).append(':');
			String value = request.getParameter("openid." + param);
			if (value != null)
				buf.append(value);
			buf.append('\n');
		}
		// Signs with the current association's key; if the lookup has to fetch a new association,
		// that new key is the one used.
		String hmac = Signature.sign(lookupAssociation(request).getMackey(), buf.toString());

		if (!sig.equals(hmac)) {
			throw new VerifyException("Verify signature failed.");
		}
		
		String sessionId = request.getParameter(Constants.OPENID_EXT_SESSIONID);
		if (null == sessionId)
			throw new VerifyException("Missing '" + Constants.OPENID_EXT_SESSIONID + "'.");
		// The session id echoed back must equal the current session's id.
		if (!sessionId.equals(request.getSession().getId())){
			throw new VerifyException("Session Id is not match.");
		}

		
		// Built only after every check has passed.
		Authentication auth = new Authentication();
		auth.setIdentity(identity);
		auth.setNonceString(nonce);
		auth.setNonceTime(nonceObj.getNonceTime());
		auth.setAuthType(authType);
	

		// 取出AP所有的AX属性
		Map userProperties = new HashMap();
		// Collects attribute values by stripping the prefix; the regex dots still match the
		// literal prefix at the start.
		Enumeration enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			if (name.startsWith(Constants.OPEINID_AX_VALUE_RREFIX)) {
				userProperties.put(name.replaceFirst(Constants.OPEINID_AX_VALUE_RREFIX, ""), request
						.getParameter(name));
			}
		}
		auth.setUserProperties(userProperties);

		return auth;
	}

	/**
	 * 与OPENID服务端的SERVLET通讯，返回association相关信息。
	 * 
	 * @param request
	 *            当前用户请求的http request对象
	 * @param isReuse
	 *            是否携带当前association的handle
	 * @return 返回通讯成功的Association
	 */
	protected Association requestAssociation(HttpServletRequest request, boolean isReuse) {
		// The body holds mode=associate, the app id and the app password, plus the current handle
		// when requested; String.valueOf turns a missing configuration value into the text null.
		StringBuffer buf = new StringBuffer();
		buf.append(ASSOCIATE_QUERY);
		try {
			buf.append("&").append(Constants.OPENID_EXT_APP_ID)
			.append("=").append(URLEncoder.encode(String.valueOf(SingleSingOnConfig.getParameter("app_id")), "UTF-8"));
			buf.append("&").append(Constants.OPENID_EXT_APP_PASSWORD)
			.append("=").append(URLEncoder.encode(String.valueOf(SingleSingOnConfig.getParameter("app_password")), "UTF-8"));
			// Only expireAssociation passes isReuse as true.
			if(isReuse && association != null)
				buf.append("&").append(Constants.OPENID_ASSOC_HANDLE)
				.append("=").append(URLEncoder.encode(association.handle, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new OpenIdException(e);
		}
		String providerUrl = SingleSingOnConfig.getProviderServletUrlForDirect(request);
		// Direct POST to the provider, passing 10000 as the last argument.
		Map map = HttpUtil.request(providerUrl, "POST", "*/*", buf.toString(), 10000);
		String content = null;
		try {
			content = HttpUtil.getContent(map);
		}
		catch (UnsupportedEncodingException e) {
			throw new OpenIdException(e);
		}

		Association assoc = new Association();

		try {
			String line = null;
			// The reply is parsed as key:value lines split at the first colon, so values may
			// contain colons; lines without a colon and unknown keys are skipped, and a repeated
			// key overwrites the earlier one.
			BufferedReader r = new BufferedReader(new StringReader(content));
			String errorCode = null;
			String error = null;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				int pos = line.indexOf(':');
				if (pos != -1) {
					String key = line.substring(0, pos);
					String value = line.substring(pos + 1);
					if (Constants.ASSOC_HANDLE.equals(key)) {
						assoc.setHandle(value);
					}
					else if (Constants.MAC_KEY.equals(key)) {
						assoc.setMackey(Signature.decode(value));
					}
					else if (Constants.EXPIRES_IN.equals(key)) {
						// expires_in is in seconds, e.g. 3600 becomes 3600000 ms; a non-numeric
						// value throws NumberFormatException.
						assoc.setExpires(Long.parseLong(value) * 1000L);
					}
					else if (Constants.ERROR_CODE.equals(key)) {
						errorCode = value;
					}
					else if (Constants.ERROR.equals(key)) {
						error = value;
					}
				}
			}

			// An error_code wins over any handle or key in the same reply.
			if (errorCode != null) {
				throw new OpenIdException(errorCode + ":" + error);
			}
			if (null == assoc.getMackey()) {
				throw new OpenIdException("empty '" + Constants.MAC_KEY + "' from openid provider");
			}
			if (null == assoc.getHandle()) {
				throw new OpenIdException("empty '" + Constants.ASSOC_HANDLE + "' from openid provider");
			}
			// creationTime was set when assoc was built, after the reply arrived, so the lifetime
			// counts from then minus this margin.
			assoc.setAdjustTime(getExpireAdjustTime());
			return assoc;
		}
		catch (IOException e) {
			// StringReader不可能发生IOException
			throw new OpenIdException("IOException is impossible!", e);
		}
	}

	/**
	 * Needs at least 20 characters; it reads the first 19 as yyyy-MM-dd'T'HH:mm:ss in UTC by
	 * appending +0000, and ignores the rest.
	 */
	protected Date getNonceTime(String nonce) {
		try {
			if (nonce.length() < 20)
				throw new VerifyException("Bad nonce format:'" + nonce + "'");
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(nonce.substring(0, 19) + "+0000");
		}
		catch (ParseException e) {
			throw new VerifyException("Bad nonce time '" + nonce + "'");
		}
	}

}
