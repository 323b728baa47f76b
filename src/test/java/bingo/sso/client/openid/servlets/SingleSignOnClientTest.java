package bingo.sso.client.openid.servlets;

import static org.junit.Assert.assertEquals;

import bingo.sso.client.openid.SsoTestSupport;

import org.junit.Test;

public class SingleSignOnClientTest extends SsoTestSupport {

	@Test
	public void handlesLoginAndLogoutFromTheApplicationsOwnCode() throws Exception {
		deploy();
		Browser browser = new Browser();
		assertEquals("/ signed on: bob password {email=bob@localhost}", signOn(browser, app + "/client/login", "bob"));
		assertEquals("/client signed on: bob password {email=bob@localhost}", browser.follow(app + "/client"));
		assertEquals("/ signed on: nobody", browser.follow(app + "/client/logout"));
	}
}
