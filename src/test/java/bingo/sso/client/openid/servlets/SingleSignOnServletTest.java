package bingo.sso.client.openid.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bingo.sso.client.openid.SsoTestSupport;

import org.junit.Test;

public class SingleSignOnServletTest extends SsoTestSupport {

	@Test
	public void signOnLandsOnTheReturnUrlWithTheAuthentication() throws Exception {
		deploy();
		Browser browser = new Browser();
		String page = signOn(browser, app + "/sso/login?return_url=/other%3Fx%3D1", "bob");
		assertEquals(app + "/other?x=1", browser.url);
		assertEquals("/other signed on: bob password {email=bob@localhost}", page);

		Browser other = new Browser();
		signOn(other, app + "/sso/login", "eve");
		assertEquals(app + "/", other.url);
	}

	@Test
	public void loginCheckAsksTheProviderWithoutAForm() throws Exception {
		deploy();
		Browser browser = new Browser();
		assertTrue(browser.follow(app + "/sso/islogin?return_url=/back").endsWith("signed on: nobody"));
		assertEquals(app + "/back", browser.url);

		signOn(browser, app + "/sso/login", "bob");
		browser.dropCookies(app); // a new session of the application, still signed in at the provider
		assertTrue(browser.follow(app + "/sso/islogin").endsWith("signed on: bob password {email=bob@localhost}"));
	}

	@Test
	public void signOutEndsTheSessionThroughTheProvider() throws Exception {
		deploy();
		Browser browser = new Browser();
		signOn(browser, app + "/sso/login", "bob");
		assertEquals("/back signed on: nobody", browser.follow(app + "/sso/logout?return_url=/back"));
		assertTrue(browser.follow(app + "/sso/islogin").endsWith("nobody"));
	}

	@Test
	public void signOutWithACallbackMarksTheSessionAndRedirectsToIt() throws Exception {
		deploy("logout_callback_url", "/sso/logout");
		Browser browser = new Browser();
		signOn(browser, app + "/sso/login", "bob");
		String callback = browser.followUntil(app + "/sso/logout?return_url=/back", "/sso/logout?return_url=");
		assertEquals(app + "/sso/logout?return_url=" + java.net.URLEncoder.encode(app + "/back", "UTF-8"), callback);
		assertEquals("/back signed on: nobody", browser.follow(callback));
	}

	@Test
	public void anInvalidHandleReassociatesOnceThenFails() throws Exception {
		deploy();
		Browser browser = new Browser();
		browser.follow(app + "/sso/login");
		restartProvider();
		assertEquals("/ signed on: bob password {email=bob@localhost}", signOn(browser, app + "/sso/login", "bob"));

		restartProvider();
		String first = browser.followUntil(app + "/sso/islogin", "openid.mode=checkid_immediate");
		String again = browser.followUntil(first, "openid.mode=checkid_immediate");
		restartProvider();
		browser.follow(again);
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("invalid assoc_handle"));
	}

	@Test
	public void refusesTamperedAnswers() throws Exception {
		deploy();
		Browser browser = new Browser();
		browser.follow(app + "/sso/login");
		String idRes = browser.post("name=bob").location;

		browser.follow(idRes.replace("openid.sig=", "openid.sig=A"));
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("Verify signature failed"));
		browser.follow(idRes.replaceAll("&openid.identity=[^&]*", ""));
		assertTrue(browser.body.contains("Missing"));

		Browser other = new Browser(); // another session: the return_to is none of its own, one retry then the error
		assertEquals("/ signed on: nobody", other.follow(idRes));
		other.follow(idRes);
		assertEquals(500, other.status);
		assertTrue(other.body.contains("is not match"));

		assertEquals("/ signed on: bob password {email=bob@localhost}", browser.follow(idRes));
	}

	@Test
	public void providerErrorsCancelAndOtherPaths() throws Exception {
		deploy();
		Browser browser = new Browser();
		String checkid = browser.followUntil(app + "/sso/login", "openid.mode=checkid_setup");
		browser.follow(checkid.replace("openid.sig=", "openid.sig=A"));
		assertEquals(500, browser.status);
		assertTrue(browser.body.contains("error_code:bad_signature"));

		browser.follow(checkid);
		assertTrue(browser.submit("cancel=Cancel").contains("user cancel login"));

		assertTrue(browser.follow(app + "/sso/other").contains("/app/sso/login"));
	}

	@Test
	public void authenticateVerifiesAnAnswerReachingAnotherUrl() throws Exception {
		deploy();
		Browser browser = new Browser();
		assertEquals("/page signed on: bob password {email=bob@localhost}", signOn(browser, app + "/page", "bob"));
		assertEquals(app + "/page", browser.url.substring(0, browser.url.indexOf('?')));
		assertTrue(browser.follow(app + "/").endsWith("bob password {email=bob@localhost}"));
	}

	@Test
	public void ssoIsAvailableWhileTheProviderAnswers() throws Exception {
		deploy();
		Browser browser = new Browser();
		assertTrue(browser.follow(app + "/?available").endsWith("available: true"));
		provider.stop();
		provider = null;
		assertTrue(browser.follow(app + "/?available").endsWith("available: false"));
	}
}
