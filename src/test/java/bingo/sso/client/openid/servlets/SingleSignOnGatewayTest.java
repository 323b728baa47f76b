package bingo.sso.client.openid.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bingo.sso.client.openid.SsoTestSupport;
import bingo.sso.client.openid.utils.Signature;

import org.junit.Test;

public class SingleSignOnGatewayTest extends SsoTestSupport {

	@Test
	public void theApplicationsLoginPageSignsTheUserIn() throws Exception {
		// the key as it is pasted into web.xml: over several lines, indented
		deploy("private_key", "\n\t\t" + KEYS[0].replaceAll("(.{64})", "$1\n\t\t"));
		String key = Signature.sign(SingleSignOnServlet.get(context.getServletContext()).getPrivateKey(), "text");
		assertTrue(Signature.verify(Signature.decodePublicKey(KEYS[1]), "text", key));

		Browser browser = new Browser();
		assertTrue(browser.follow(app + "/sso/login?login_url=/login").contains("User: <input name=name>"));
		assertTrue(browser.url.startsWith(app + "/login?openid.mode=checkid_setup&openid.assoc_handle="));
		assertEquals("/ signed on: bob password {email=bob@localhost}", browser.submit("name=bob"));

		// the signed answer goes to the provider alone
		browser.follow(app + "/login?openid.mode=checkid_setup&openid.assoc_handle=x&openid.return_to=http://elsewhere.test/openid");
		assertEquals(400, browser.post("name=bob").status);
	}

	@Test
	public void refusesIncompleteRequestsAndAMissingKey() throws Exception {
		deploy();
		Browser browser = new Browser();
		browser.follow(app + "/login?openid.mode=checkid_setup&openid.return_to=x");
		assertEquals(400, browser.status);
		assertTrue(browser.body.contains("openid.assoc_handle required"));
		browser.follow(app + "/login?openid.mode=checkid_setup&openid.assoc_handle=x");
		assertTrue(browser.body.contains("openid.return_to required"));

		browser.follow(app + "/login?name=bob");
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("private key not configed"));
	}
}
