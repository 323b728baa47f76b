package bingo.sso.client.openid.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 在URL后追加参数，参数值按给定编码进行URL编码
 */
public class URLBuilder {
	private String url;
	private String encoding;
	private Map parameters = new LinkedHashMap();

	public URLBuilder(String url, String encoding) {
		this.url = url;
		this.encoding = encoding;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String build() {
		StringBuffer buf = new StringBuffer(url);
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		try {
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				buf.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode((String) entry.getValue(), encoding));
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return buf.toString();
	}
}
