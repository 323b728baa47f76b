package bingo.sso.client.openid;

import bingo.sso.client.openid.exceptions.OpenIdException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 与OPENID服务端直接通讯（direct）及取得当前服务器地址的工具类
 */
public class HttpUtil {
	/** 响应内容（byte[]） */
	public static final String RESPONSE_CONTENT = "content";

	/** 响应内容的字符集 */
	public static final String RESPONSE_CHARSET = "charset";

	/**
	 * 向url发送请求，返回响应内容及其字符集
	 * 
	 * @param url 请求地址
	 * @param method 请求方法，如POST
	 * @param accept Accept头
	 * @param body 表单内容(application/x-www-form-urlencoded)，可为null
	 * @param timeout 连接及读取超时（毫秒）
	 * @return Map
	 * @throws OpenIdException 若无法连接或响应码不是200
	 */
	public static Map request(String url, String method, String accept, String body, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", accept);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (null != body) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new OpenIdException("status " + status + " from " + url);
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				content.write(buf, 0, n);
			}
			in.close();

			String type = conn.getContentType();
			int pos = null != type ? type.indexOf("charset=") : -1;
			Map map = new HashMap();
			map.put(RESPONSE_CONTENT, content.toByteArray());
			map.put(RESPONSE_CHARSET, pos != -1 ? type.substring(pos + 8).trim() : "UTF-8");
			return map;
		} catch (IOException e) {
			throw new OpenIdException("can't request " + url, e);
		}
	}

	/**
	 * 取得request返回的响应内容
	 */
	public static String getContent(Map response) throws UnsupportedEncodingException {
		return new String((byte[]) response.get(RESPONSE_CONTENT), (String) response.get(RESPONSE_CHARSET));
	}

	/**
	 * get server url, for example : http://example.com:8080
	 */
	public static String getServerUrl(HttpServletRequest request) {
		int port = request.getServerPort();
		StringBuffer buf = new StringBuffer().append(request.isSecure() ? "https://" : "http://").append(getServerName(request));
		if (port != (request.isSecure() ? 443 : 80)) {
			buf.append(':').append(port);
		}
		return buf.toString();
	}

	public static String getServerName(HttpServletRequest request) {
		return request.getServerName();
	}
}
