package bingo.sso.client.openid.servlets;

import bingo.sso.client.openid.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Static holder: one configuration per class loader, shared by all servlet instances.
 */
public class SingleSingOnConfig {
	/** configuration item for open id provider end point */
	public static final String CONFIG_PROVIDER_ENDPOINT = "server_url";

	public static final String CONFIG_PROVIDER_ENDPOINT_DIRECT = "server_url_direct";

	public static final String CONFIG_PROVIDER_ENDPOINT_INDIRECT = "server_url_indirect";

	/** configuration item for parameter 'respect association time' <br> time servlet can adjust to tolerant dirty system time, count by second. */
	public static final String CONFIG_EXPIRE_ADJUST_TIME = "expire_adjust_time";

	/** configuration item for parameter 'sessionid cookie key' <br> session id cookie key for rewrite url as 'addSession(url)' */
	public static final String CONFIG_SESSIONID_COOKIE = "sessionid_cookie";

	/**
	 * configuration item for private key <br>
	 */
	public static final String CONFIG_PRIVATE_KEY = "private_key";

	/** configuration item for setting is cluster */
	public static final String CONFIG_IS_CLUSTER = "is_cluster";

	/** configuration item for application id */
	public static final String CONFIG_APP_ID = "app_id";

	/** configuration item for application password */
	public static final String CONFIG_APP_PASSWORD = "app_password";

	public static final String CONFIG_LOGOUT_CALLBACK_URL = "logout_callback_url";

	/** sessionid prefix */
	public static final String CONFIG_JSESSIONID_PREFIX = "jsessionid_prefix";

	/** whether to invalidate the session before login */
	public static final String CONFIG_SESSION_INVALIDATE = "session_invalidate";

	private static String providerUrl = null;

	private static String directServerUrl = null;

	private static Map indirectServerUrlMap = null;

	private static Map config = null;

	/**
	 * set inner servlet instant propertis
	 * 
	 * @param conf
	 */
	public static void setConfig(Map conf) {
		// getParameter reads this map directly, so setConfig must run before any getParameter
		// call.
		config = conf;

		String url = getParameter(SingleSingOnConfig.CONFIG_PROVIDER_ENDPOINT_DIRECT);
		// A blank value keeps whatever an earlier setConfig stored.
		if (url != null && !"".equals(url)) {
			directServerUrl = url;
		}

		String urlMapStr = getParameter(SingleSingOnConfig.CONFIG_PROVIDER_ENDPOINT_INDIRECT);
		if (urlMapStr != null && !"".equals(urlMapStr)) {
			// All whitespace is removed, so entries may be written on several lines.
			urlMapStr = urlMapStr.replaceAll("\\s*|\t|\r|\n", "");
			String[] urlMaps = urlMapStr.split(",");
			indirectServerUrlMap = new HashMap();
			for (int i = 0; i < urlMaps.length; i++) {
				// Each comma-separated entry has the form "host->url". The host is matched against
				// HttpUtil.getServerName, and an entry without "->" fails here.
				String[] curUrlMap = urlMaps[i].split("->");

				indirectServerUrlMap.put(curUrlMap[0], curUrlMap[1]);
			}

		}

		String pro = getParameter(SingleSingOnConfig.CONFIG_PROVIDER_ENDPOINT);
		if (null != pro && !"".equals(pro = pro.trim())) {
			providerUrl = pro.replaceAll("\\s*|\t|\r|\n", "");
		}

	}

	/**
	 * get config value by configuration key
	 * 
	 * @param parameter key
	 * @return value object
	 */
	public static String getParameter(String parameter) {
		return (String) config.get(parameter);
	}

	private static String getProviderServletUrl(HttpServletRequest request) {
		// Checked in order: the {server} placeholder is replaced by the request host, then an
		// absolute url is used as is, then a path is resolved against the current server url.
		if (SingleSingOnConfig.providerUrl.indexOf("{server}") >= 0) {
			return providerUrl.replace("{server}", HttpUtil.getServerName(request));
		} else if (SingleSingOnConfig.providerUrl.startsWith("http")) {
			return providerUrl;
		} else if (SingleSingOnConfig.providerUrl.startsWith("/")) {
			return new StringBuffer().append(HttpUtil.getServerUrl(request)).append(providerUrl).toString();
		} else {
			return new StringBuffer().append(HttpUtil.getServerUrl(request)).append("/").append(providerUrl).toString();
		}

	}

	/**
	 * get url for direct relation server, if not set then use the default server url
	 * 
	 * @param request
	 * @return
	 */
	public static String getProviderServletUrlForDirect(HttpServletRequest request) {
		if (directServerUrl != null) {
			// Used as configured, with no per-request resolution.
			return directServerUrl;
		} else {
			return getProviderServletUrl(request);
		}
	}

	/**
	 * get url for indirect relation server from the configured host map, if no map is set then use the default server url
	 * 
	 * @param request
	 * @return
	 */
	public static String getProviderServletUrlForIndirect(HttpServletRequest request) {
		if (indirectServerUrlMap != null) {
			String ret = (String) indirectServerUrlMap.get(HttpUtil.getServerName(request));

			if (ret == null) {
				// Once a map is configured, an unmapped host fails instead of falling back to the
				// default url.
				throw new RuntimeException("can't find server url map for host : " + HttpUtil.getServerName(request));
			} else {
				return ret;
			}
		} else {
			return getProviderServletUrl(request);
		}
	}

}
