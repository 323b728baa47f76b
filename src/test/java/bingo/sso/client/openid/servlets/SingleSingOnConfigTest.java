package bingo.sso.client.openid.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bingo.sso.client.openid.SsoTestSupport;

import org.junit.Test;

/**
 * The configuration is static, and an init-param once set stays for later servlets of the same class loader: the
 * cases follow one another in one test, the provider url maps last.
 */
public class SingleSingOnConfigTest extends SsoTestSupport {

	@Test
	public void initParamsConfigureTheServlet() throws Exception {
		startProvider(0);
		String provider = "http://127.0.0.1:" + providerPort + "/openid";
		deploy("server_url", "http://{server}:" + providerPort + "/openid", "sessionid_cookie", "sid", "jsessionid_prefix", "n1.",
				"session_invalidate", "true");
		Browser browser = new Browser();
		String checkid = browser.followUntil(app + "/sso/login", "checkid_setup");
		assertTrue(checkid, checkid.startsWith("http://localhost:" + providerPort + "/openid?"));
		assertTrue(checkid, checkid.contains("%2Fapp%2Fsso%3Bsid%3Dn1."));
		assertFalse(sessionOf(checkid).equals(sessionOf(browser.followUntil(app + "/sso/login", "checkid_setup"))));
		assertTrue(signOn(browser, app + "/sso/login", "bob").endsWith("signed on: bob password {email=bob@localhost}"));

		redeploy("app_password", "wrong");
		browser.follow(app + "/sso/login");
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("invalid_app"));

		redeploy("expire_adjust_time", "3601"); // longer than the association lives: each use associates anew
		assertTrue(signOn(browser, app + "/sso/login", "bob").contains("Verify signature failed"));

		redeploy("server_url", "/openid", "server_url_direct", provider);
		assertTrue(new Browser().followUntil(app + "/sso/login", "checkid_setup").startsWith(app.replace("/app", "/openid?")));

		redeploy("server_url_indirect", "localhost->" + provider + ", 127.0.0.2->http://127.0.0.2/openid", "is_cluster", "true");
		assertTrue(signOn(new Browser(), app + "/sso/login", "bob").endsWith("signed on: bob password {email=bob@localhost}"));
		browser.follow(app.replace("localhost", "127.0.0.1") + "/sso/login");
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("can&apos;t find server url map for host : 127.0.0.1"));
	}

	private void redeploy(String... initParams) throws Exception {
		jetty.stop();
		deploy(initParams);
	}

	private static String sessionOf(String checkid) {
		return checkid.replaceAll(".*[?&]openid.ext.sessionid=([^&]*).*", "$1");
	}
}
