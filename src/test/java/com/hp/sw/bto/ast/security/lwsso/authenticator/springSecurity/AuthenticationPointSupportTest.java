/*
 * Drives AuthenticationPointSupportFilter with a Spring login and a return URL parameter. The
 * tests check that the request stops with a redirect and that the cookie carries the configured
 * domain. A return host outside that domain gets the cookie value appended as a hand-off
 * parameter, but only when the test configuration lists that host.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.context.SecurityContextHolder;

/**
 * A signed-in user on the authentication point gets the cookie and goes back.
 */
public class AuthenticationPointSupportTest extends FilterTestBase {

	/**
	 * Every authentication-point request must stop before the application; the helper asserts this
	 * and returns the response for the redirect checks.
	 */
	private static MockHttpServletResponse authenticate(String returnURL) throws Exception {
		MockHttpServletRequest request = request("/app/login");
		request.setParameter("LWSSO_AUTHN_RETURN_URL", returnURL);
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(run(request, response, new AuthenticationPointSupportFilter()).reached);
		return response;
	}

	@Test
	public void signedInUserGetsTheCookieAndARedirect() throws Exception {
		login("alice", "ROLE_admin");
		MockHttpServletResponse response = authenticate("http://b.example.com/back");
		assertEquals("http://b.example.com/back", response.getRedirectedUrl());
		assertEquals("example.com", response.getCookie("LWSSO_COOKIE_KEY").getDomain());
		// The Spring login must be gone after the redirect, and a later login-page request without
		// a return URL must reach the application.
		assertNull(SecurityContextHolder.getContext().getAuthentication());

		assertTrue(run(request("/app/login"), new MockHttpServletResponse(), new AuthenticationPointSupportFilter()).reached);
	}

	@Test
	public void trustedHostOutsideTheDomainGetsTheHandOff() throws Exception {
		login("alice", "ROLE_admin");
		MockHttpServletResponse response = authenticate("http://other.org/back?x=1");
		assertEquals("http://other.org/back?x=1&LWSSO_HANDOFF=" + response.getCookie("LWSSO_COOKIE_KEY").getValue(),
				response.getRedirectedUrl());

		// Signs in again because the previous authenticate call left no Spring login; a host the
		// configuration does not list gets the return URL unchanged.
		login("alice", "ROLE_admin");
		assertEquals("http://untrusted.org/back", authenticate("http://untrusted.org/back").getRedirectedUrl());
	}
}
