package bingo.sso.client.openid.filter;

import static org.junit.Assert.assertTrue;

import bingo.sso.client.openid.SsoTestSupport;

import java.net.URLEncoder;

import org.junit.Test;

public class AccessHostConvertFilterTest extends SsoTestSupport {

	@Test
	public void urlsBehindAProxyUseItsHostPortAndScheme() throws Exception {
		deploy();
		Browser browser = new Browser();
		browser.headers.put("X-Forwarded-Host", "sso.example.test");
		browser.headers.put("gznsssohost", "sso.example.test");
		browser.headers.put("gznsssoport", "8443");
		browser.headers.put("gznsssossl", "true");
		String checkid = browser.followUntil(app + "/sso/login", "openid.mode=checkid_setup");
		String proxied = URLEncoder.encode("https://sso.example.test:8443/app/sso", "UTF-8");
		assertTrue(checkid, checkid.contains("openid.return_to=" + proxied + "%3Fopenid.ext.pre_openid_mode"));
		assertTrue(checkid, checkid.contains("openid.logout_url=" + proxied + "%3Bjsessionid%3D"));

		// a proxy that sends none of the three: the request's own host, port and scheme
		Browser plain = new Browser();
		plain.headers.put("X-Forwarded-Host", "sso.example.test");
		String own = plain.followUntil(app + "/sso/login", "openid.mode=checkid_setup");
		assertTrue(plain.body, null != own && own.contains("openid.return_to=" + URLEncoder.encode(app + "/sso?", "UTF-8")));
	}
}
