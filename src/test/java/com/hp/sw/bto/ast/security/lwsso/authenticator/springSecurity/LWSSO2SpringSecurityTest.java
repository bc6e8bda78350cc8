/*
 * Exercises LWSSO2SpringSecurityIntegrationFilter, which turns an LW-SSO cookie into a Spring
 * Security login. Tests build filters through lwsso2Spring, often with text replacements in the
 * configuration XML. They issue cookies with the cookie helper under whatever configuration is
 * loaded at that moment, so the order of those calls matters. The resulting login is read either
 * from Chain or from SecurityContextHolder. The cases covered are authority mapping, refusal and
 * audit of bad or expired cookies, the effective user for local web-service calls, logout, a
 * cookie that disappears and the multi-domain hand-off.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.sw.bto.ast.security.context.DataOnlySecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextData;
import com.hp.sw.bto.security.context.SecurityContextPopulator;
import com.hp.sw.bto.security.context.populator.SecurityContextPopulatorGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;

/**
 * A valid cookie signs the user in to Spring Security; the effective user; sign-out;
 * the multi-domain hand-off.
 */
public class LWSSO2SpringSecurityTest extends FilterTestBase {

	private static final String[] NONE = {};

	/**
	 * Clears any login first so the result reflects only this run, and reads SecurityContextHolder
	 * after the chain returns, so null means no login was left on the thread.
	 */
	private static Authentication signIn(LWSSO2SpringSecurityIntegrationFilter filter, Cookie cookie) throws Exception {
		SecurityContextHolder.clearContext();
		run(request("/app/page", cookie), new MockHttpServletResponse(), filter);
		return SecurityContextHolder.getContext().getAuthentication();
	}

	@Test
	public void validCookieSignsInAndReplacesAnotherSpringUser() throws Exception {
		// Issued under the configuration clean loaded; the filter built below reads the same
		// unedited file content.
		Cookie cookie = cookie("alice", new String[] { "admin" }, new String[] { "staff" });
		login("bob", "ROLE_B");
		MockHttpServletRequest request = request("/app/page", cookie);
		// A session holding an attribute before sign-in lets the test check that the session is
		// replaced but its attributes are kept, as SessionUtils.createOrRecreateSession does.
		HttpSession oldSession = request.getSession();
		oldSession.setAttribute("kept", "yes");
		LWSSO2SpringSecurityIntegrationFilter filter = lwsso2Spring();
		PopulatingUsers populatingUsers = new PopulatingUsers();
		filter.setUserDetailsService(populatingUsers);
		Chain chain = run(request, new MockHttpServletResponse(), filter);

		Authentication auth = chain.authentication;
		assertEquals("alice", auth.getPrincipal());
		// Cookie groups come first with the GROUP_ prefix, then the loaded authorities; the cookie
		// role admin is gone because it upper-cases to an authority already loaded.
		assertEquals(Arrays.asList("GROUP_staff", "ROLE_ADMIN", "ROLE_USER"), names(auth.getAuthorities()));
		// The details must be a full SecurityContext, not the request-only
		// DataOnlySecurityContext.
		assertTrue(auth.getDetails() instanceof SecurityContext && !(auth.getDetails() instanceof DataOnlySecurityContext));
		assertNotSame(oldSession, request.getSession(false));
		assertEquals("yes", request.getSession(false).getAttribute("kept"));
		// A successful sign-in writes exactly one audit line, for session creation, and no
		// validation attempt.
		assertEquals(Arrays.asList("AUDIT SSO_SESSION_CREATION loginName [alice]"), audit);
		// Because the user service also implements SecurityContextPopulatorGetter, its populator
		// is expected on the request under the attribute SecurityContextPopulator.
		assertSame(populatingUsers.populator, request.getAttribute("SecurityContextPopulator"));

		// A cookie for a user who cannot be signed in does not leave the other Spring user in place.
		login("bob", "ROLE_B");
		// The other user is signed in again first, so the null result shows that user was removed,
		// not merely absent.
		assertNull(run(request("/app/page", cookie("dave", new String[] { "admin" }, NONE)), new MockHttpServletResponse(), filter).authentication);
	}

	/**
	 * Delegates lookups to users and also supplies a populator, so the filter can be tested with a
	 * user service that offers one.
	 */
	static class PopulatingUsers implements UserDetailsService, SecurityContextPopulatorGetter {

		final SecurityContextPopulator populator = new SecurityContextPopulator() {
		};

		public UserDetails loadUserByUsername(String name) {
			return users.loadUserByUsername(name);
		}

		public SecurityContextPopulator getSecurityContextPopulator() {
			return populator;
		}
	}

	@Test
	public void rolesAndGroupsMapByModePrefixAndCase() throws Exception {
		// Every cookie role equal to a loaded authority is dropped, not only the first.
		Cookie cookie = cookie("alice", new String[] { "admin", "ADMIN", "ops" }, NONE);
		// Default configuration: admin, ADMIN and ops map to ROLE_ADMIN, ROLE_ADMIN and ROLE_OPS;
		// both ROLE_ADMIN entries match a loaded authority and are dropped, leaving ROLE_OPS ahead
		// of the loaded ROLE_ADMIN and ROLE_USER.
		assertEquals(Arrays.asList("ROLE_OPS", "ROLE_ADMIN", "ROLE_USER"), names(signIn(lwsso2Spring(), cookie).getAuthorities()));

		// Switching both to external and upperCase to lowerCase means only the cookie counts: the
		// roles become ROLE_admin twice and ROLE_ops, with no loaded authorities and no duplicates
		// removed.
		LWSSO2SpringSecurityIntegrationFilter external = lwsso2Spring("\"both\"", "\"external\"", "\"upperCase\"", "\"lowerCase\"");
		// With this off, the principal is a User object instead of the name string returned by
		// default.
		external.setForcePrincipalAsString(false);
		Authentication auth = signIn(external, cookie);
		assertEquals(Arrays.asList("ROLE_admin", "ROLE_admin", "ROLE_ops"), names(auth.getAuthorities()));
		assertEquals("alice", ((User) auth.getPrincipal()).getUsername());

		// Internal mode ignores cookie roles and groups, so only the loaded authorities remain and
		// the principal equals the UserDetails from users.
		LWSSO2SpringSecurityIntegrationFilter internal = lwsso2Spring("\"both\"", "\"internal\"");
		internal.setForcePrincipalAsString(false);
		auth = signIn(internal, cookie("alice", new String[] { "ops" }, new String[] { "staff" }));
		assertEquals(Arrays.asList("ROLE_ADMIN", "ROLE_USER"), names(auth.getAuthorities()));
		assertEquals(users.loadUserByUsername("alice"), auth.getPrincipal());
	}

	@Test
	public void userWithoutAuthoritiesOrUnknownUser() throws Exception {
		// An unknown user gets no login at all.
		assertNull(signIn(lwsso2Spring(), cookie("dave", new String[] { "admin" }, NONE)));

		// Mapping both and external to internal gives internal mode; a user with no authorities is
		// refused until setAllowCreatingOfUserWithoutAuthorities(true) is set, after which that
		// user is signed in with none.
		LWSSO2SpringSecurityIntegrationFilter internal = lwsso2Spring("\"both\"", "\"internal\"", "\"external\"", "\"internal\"");
		Cookie carol = cookie("carol", NONE, NONE);
		assertNull(signIn(internal, carol));
		internal.setAllowCreatingOfUserWithoutAuthorities(true);
		assertEquals(0, signIn(internal, carol).getAuthorities().length);

		// In external mode, empty cookie lists give no authorities, yet the sign-in succeeds
		// without that flag.
		assertEquals(0, signIn(lwsso2Spring("\"both\"", "\"external\""), carol).getAuthorities().length);

		LWSSO2SpringSecurityIntegrationFilter noCreation = lwsso2Spring();
		noCreation.setForceUserCreation(false);
		// With user creation not forced, even a known user whose cookie has no roles or groups is
		// not signed in.
		assertNull(signIn(noCreation, cookie("alice", NONE, NONE)));
	}

	@Test
	public void badCookieIsRefusedAndAudited() throws Exception {
		Cookie cookie = cookie("alice", new String[] { "admin" }, NONE);
		String value = cookie.getValue();
		// Changing one character stops the value from parsing, so the audit line carries a null
		// login name.
		Cookie tampered = new Cookie(cookie.getName(), value.substring(0, 20) + (value.charAt(20) == 'A' ? 'B' : 'A') + value.substring(21));
		assertNull(signIn(lwsso2Spring(), tampered));
		assertEquals(Arrays.asList("AUDIT SSO_VALIDATION_ATTEMPT loginName [null] message [The LW-SSO cookie is not valid]"), audit);

		audit.clear();
		LWSSO2SpringSecurityIntegrationFilter quiet = lwsso2Spring();
		// The cookie is still refused, but no audit line is written.
		quiet.setDoNotAuditSSOFailedRequest(true);
		assertNull(signIn(quiet, tampered));
		assertTrue(audit.isEmpty());

		// The cookie was issued under the configuration clean loaded; with the expiration period
		// changed from 60 to 0, the same cookie counts as expired and the audit names its user.
		assertNull(signIn(lwsso2Spring("<expirationPeriod>60", "<expirationPeriod>0"), cookie));
		assertEquals(Arrays.asList("AUDIT SSO_VALIDATION_ATTEMPT loginName [alice] message [The LW-SSO cookie is expired]"), audit);
		// Under a different init string the same cookie is refused.
		assertNull(signIn(lwsso2Spring("test-init-string", "another-init-string"), cookie));
	}

	@Test
	public void effectiveUserComesFromLocalAdminServiceOnLocalWebServiceRequests() throws Exception {
		LWSSO2SpringSecurityIntegrationFilter filter = lwsso2Spring();
		// This service returns ROLE_LOCAL_ADMIN alone for any name, so seeing that authority shows
		// which service supplied the user.
		filter.setLocalAdminUserDetailsService(name -> new User(name, "", true, true, true, true, authorities("ROLE_LOCAL_ADMIN")));
		Cookie cookie = cookie("wsadmin", NONE, NONE);

		MockHttpServletRequest soap = request("/app/service", cookie);
		// A loopback address plus a SOAPAction header makes this a local web-service request.
		soap.setRemoteAddr("127.0.0.1");
		soap.addHeader("SOAPAction", "\"run\"");
		assertEquals(Arrays.asList("ROLE_LOCAL_ADMIN"), names(run(soap, new MockHttpServletResponse(), filter).authentication.getAuthorities()));

		// The cookie user is unknown to users, so outside the local web-service case no login
		// results, even for a SOAP content type from another address.
		MockHttpServletRequest remote = request("/app/service", cookie);
		remote.setRemoteAddr("10.1.2.3");
		remote.setContentType("application/soap+xml");
		// Cleared because the previous run may have left its login on the thread.
		SecurityContextHolder.clearContext();
		assertNull(run(remote, new MockHttpServletResponse(), filter).authentication);

		MockHttpServletRequest page = request("/app/page", cookie);
		page.setRemoteAddr("127.0.0.1");
		assertNull(run(page, new MockHttpServletResponse(), filter).authentication);
	}

	/**
	 * Details holding an LW-SSO SecurityContext tie the login to LW-SSO, unlike the plain-string
	 * details that login sets.
	 */
	private static void attachedLogin() {
		login("alice", "ROLE_ADMIN").setDetails(new SecurityContext(new SecurityContextData("alice", null, null)));
	}

	@Test
	public void logoutRemovesCookieAndSpringUserAfterTheLogoutPage() throws Exception {
		attachedLogin();
		Cookie cookie = cookie("alice", NONE, NONE);
		LWSSO2SpringSecurityIntegrationFilter filter = lwsso2Spring();
		MockHttpServletResponse response = new MockHttpServletResponse();
		List<String> onPage = new ArrayList<String>();
		// While the logout page runs, another request passes the same filter on another thread.
		filter.doFilter(request("/app/logout", cookie), response, (req, resp) -> {
			onPage.add(SecurityContextHolder.getContext().getAuthentication().getName());
			// The other thread has its own Spring context, and its run with the same cookie must
			// not disturb the login seen by the logout request.
			Thread other = new Thread(() -> new Chain(new Filter[] { filter }).doFilter(request("/app/page", cookie), new MockHttpServletResponse()));
			other.start();
			try {
				other.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});

		// The user is still signed in while the page runs and removed only afterwards, and the
		// cookie comes back with max age 0.
		assertEquals(Arrays.asList("alice"), onPage);
		assertNull(SecurityContextHolder.getContext().getAuthentication());
		assertEquals(0, response.getCookie("LWSSO_COOKIE_KEY").getMaxAge());
	}

	@Test
	public void vanishedCookieEndsOnlyTheAttachedUser() throws Exception {
		attachedLogin();
		// With no cookie, a login whose details are a SecurityContext is ended, while a login with
		// ordinary details is left alone.
		assertNull(run(request("/app/page"), new MockHttpServletResponse(), lwsso2Spring()).authentication);

		login("alice", "ROLE_ADMIN");
		assertEquals("alice", run(request("/app/page"), new MockHttpServletResponse(), lwsso2Spring()).authentication.getName());
	}

	@Test
	public void withCookieCreationDisabledAnotherRefererEndsTheAttachedUser() throws Exception {
		// With cookie creation disabled, a Referer from the request's own host keeps the attached
		// login and one from another host ends it.
		LWSSO2SpringSecurityIntegrationFilter filter = lwsso2Spring("<enableCookieCreation>true", "<enableCookieCreation>false");
		attachedLogin();
		MockHttpServletRequest sameSite = request("/app/page");
		sameSite.addHeader("Referer", "http://app.example.com/app/start");
		assertEquals("alice", run(sameSite, new MockHttpServletResponse(), filter).authentication.getName());

		MockHttpServletRequest otherSite = request("/app/page");
		otherSite.addHeader("Referer", "http://other.org/start");
		assertNull(run(otherSite, new MockHttpServletResponse(), filter).authentication);
	}

	@Test
	public void handOffSetsTheCookieAndRedirectsWithoutGoingOn() throws Exception {
		// A real cookie for the test domain, handed to a request whose server name lies outside
		// that domain.
		String value = cookie("alice", NONE, NONE).getValue();
		MockHttpServletRequest request = request("/app/page");
		request.setServerName("other.org");
		request.setQueryString("a=1&LWSSO_HANDOFF=" + value + "&b=2");
		// The mock does not derive parameters from the query string, so the parameter is set
		// separately.
		request.setParameter("LWSSO_HANDOFF", value);
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(run(request, response, lwsso2Spring()).reached);
		assertEquals(value, response.getCookie("LWSSO_COOKIE_KEY").getValue());
		// No domain, so the hand-off cookie belongs to the requesting host only.
		assertNull(response.getCookie("LWSSO_COOKIE_KEY").getDomain());
		// Only the hand-off pair is removed from the query, and a and b keep their order.
		assertEquals("http://other.org:80/app/page?a=1&b=2", response.getRedirectedUrl());

		// A value that does not parse is ignored, and the request reaches the application as if no
		// parameter were given.
		request.setParameter("LWSSO_HANDOFF", "forged");
		assertTrue(run(request, new MockHttpServletResponse(), lwsso2Spring()).reached);
	}
}
