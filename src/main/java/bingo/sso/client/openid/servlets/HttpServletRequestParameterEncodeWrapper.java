/*
 * Request wrapper that decodes query-string parameters with a chosen charset, UTF-8 unless the
 * constructor is given another, instead of the container's default. The query string is parsed
 * lazily on the first getParameter call and cached in the map. Names missing from the map fall
 * back to the container's own lookup.
 */
package bingo.sso.client.openid.servlets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestParameterEncodeWrapper extends HttpServletRequestWrapper{
	private String parameterEncode = "UTF-8";
	private Map parameters = null;
	public HttpServletRequestParameterEncodeWrapper(HttpServletRequest request) {
		super(request);
	}
	
	public HttpServletRequestParameterEncodeWrapper(HttpServletRequest request,String parameterEncode) {
		super(request);
		this.parameterEncode = parameterEncode;
	}
	
	public String getParameter(String name) {
		if(parameters==null){
			this.parseParameters();
		}
		// The map holds only query-string pairs, so form body fields and any pairs the parser
		// skipped are resolved by the container.
		String ret = (String)parameters.get(name);
		if(ret==null){
			ret = super.getParameter(name);
		}
		return ret;
	}
	
	private void parseParameters(){
		parameters = new HashMap();
		String queryString = this.getQueryString();
		if(queryString==null){
			return;
		}
		String[] strs = queryString.split("&");
        for (int i = 0; i < strs.length; i++) {
        	String str = strs[i];
            String[] pv = str.split("=", 2);
            // Pairs with no '=' are skipped and names are kept undecoded; for a=1&a=2 the map
            // holds a -> 1.
            if(pv.length==2){
                if(parameters.get(pv[0])==null){//只采用第一个值
                	try {
						parameters.put(pv[0], URLDecoder.decode(pv[1], parameterEncode));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						//转义不合法，交由容器解码
					}
                }
            }
        }
	}
}
