/*
 * Exercises SpringSecurity2LWSSOIntegrationFilter, which turns a Spring login into an LW-SSO
 * cookie and a request security context. Tests set a login, run the filter alone through Chain,
 * then inspect the response cookie and the context SecurityContextUtils finds on the request. One
 * test feeds the issued cookie back through lwsso2Spring to show the round trip. Detached logins,
 * disabled auto-creation, logout requests and disabled cookie creation each produce no cookie.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.sw.bto.ast.security.context.DataOnlySecurityContext;
import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.SecurityContextPopulatorDecorator;
import com.hp.sw.bto.security.authenticator.springSecurity.userdetails.BSFUserDetails;
import com.hp.sw.bto.security.context.SectionedSecurityContext;
import com.hp.sw.bto.security.context.SecurityContextSection;
import com.hp.sw.bto.security.domain.BSFGroup;
import com.hp.sw.bto.security.domain.BSFPrincipal;
import com.hp.sw.bto.security.domain.BSFRole;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * A Spring login issues the LW-SSO cookie.
 */
public class SpringSecurity2LWSSOTest extends FilterTestBase {

	/**
	 * JUnit creates a new test object for each test method, so no two tests share this filter.
	 */
	private final SpringSecurity2LWSSOIntegrationFilter filter = new SpringSecurity2LWSSOIntegrationFilter();

	@Test
	public void springLoginIssuesTheCookie() throws Exception {
		// ROLE_admin becomes role ADMIN and GROUP_staff becomes group staff, while OTHER, which
		// has neither prefix, is dropped.
		UsernamePasswordAuthenticationToken token = login("alice", "ROLE_admin", "GROUP_staff", "OTHER");
		MockHttpServletRequest request = request("/app/page");
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertTrue(run(request, response, filter).reached);

		Cookie cookie = response.getCookie("LWSSO_COOKIE_KEY");
		assertEquals("/", cookie.getPath());
		// The cookie goes to path / under the domain from the test configuration.
		assertEquals("example.com", cookie.getDomain());
		SecurityContext context = SecurityContextUtils.getSecurityContext(request);
		assertFalse(context instanceof DataOnlySecurityContext);
		// The context on the request is the same object that is now the token's details.
		assertSame(context, token.getDetails());
		assertEquals("alice", context.getSecurityContextData().getUserName());
		assertEquals(Arrays.asList("ADMIN"), PropertyOrigin.toArrayList(context.getSecurityContextData().getRoles()));
		assertEquals(Arrays.asList("staff"), PropertyOrigin.toArrayList(context.getSecurityContextData().getGroups()));

		// The cookie signs the same user in to another application.
		SecurityContextHolder.clearContext();
		run(request("/other/page", cookie), new MockHttpServletResponse(), lwsso2Spring());
		assertEquals("alice", SecurityContextHolder.getContext().getAuthentication().getName());
	}

	@Test
	public void bsfUserDetailsGiveTheFirstSectionThatExists() throws Exception {
		// Only the middle section argument is non-null, so it is the first section that exists and
		// supplies the roles and groups.
		SecurityContextSection shared = new SecurityContextSection(Collections.singleton(new BSFRole("Operator")),
				Collections.singleton(new BSFGroup("Support")));
		SectionedSecurityContext bsfContext = new SectionedSecurityContext(new BSFPrincipal("bob"), null, shared, null);
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(
				new BSFUserDetails("bob-user", "pw", authorities("ROLE_X"), bsfContext), "pw", authorities("ROLE_X"));
		token.setDetails("web details");
		SecurityContextHolder.getContext().setAuthentication(token);
		MockHttpServletRequest request = request("/app/page");
		run(request, new MockHttpServletResponse(), filter);

		SecurityContext context = SecurityContextUtils.getSecurityContext(request);
		// The user name comes from the BSF principal rather than the UserDetails name, and role
		// names keep their case.
		assertEquals("bob", context.getSecurityContextData().getUserName());
		assertEquals(Arrays.asList("Operator"), PropertyOrigin.toArrayList(context.getSecurityContextData().getRoles()));
		assertEquals(Arrays.asList("Support"), PropertyOrigin.toArrayList(context.getSecurityContextData().getGroups()));
		// The sectioned context itself is also put on the request under the attribute of
		// SecurityContextPopulatorDecorator.
		assertSame(bsfContext, request.getAttribute(SecurityContextPopulatorDecorator.SECURITY_CONTEXT_ATTRIBUTE));
	}

	@Test
	public void detachedOrAutoCreateDisabledGetARequestOnlyContext() throws Exception {
		// Null details means the login is not tied to LW-SSO: no cookie is issued, and the request
		// gets an always-validated DataOnlySecurityContext, which validate accepts without reading
		// a cookie.
		login("alice", "ROLE_admin").setDetails(null);
		MockHttpServletRequest detached = request("/app/page");
		MockHttpServletResponse response = new MockHttpServletResponse();
		run(detached, response, filter);
		assertNull(response.getCookie("LWSSO_COOKIE_KEY"));
		SecurityContext context = SecurityContextUtils.getSecurityContext(detached);
		assertTrue(context instanceof DataOnlySecurityContext && context.isAlwaysValidated());

		login("alice", "ROLE_admin");
		MockHttpServletRequest disabled = request("/app/page");
		// The auto-create-disabled attribute gives the same always-validated result for an
		// ordinary login.
		disabled.setAttribute(SecurityContextUtils.AUTO_CREATE_DISABLED_ATTRIBUTE, Boolean.TRUE);
		response = new MockHttpServletResponse();
		run(disabled, response, filter);
		assertNull(response.getCookie("LWSSO_COOKIE_KEY"));
		assertTrue(SecurityContextUtils.getSecurityContext(disabled).isAlwaysValidated());
	}

	@Test
	public void logoutRequestOrDisabledCookieCreationGivesNoCookie() throws Exception {
		login("alice", "ROLE_admin");
		MockHttpServletRequest logout = request("/app/logout");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A logout request still reaches the application, but it gets neither a cookie nor a
		// request context.
		assertTrue(run(logout, response, filter).reached);
		assertNull(response.getCookie("LWSSO_COOKIE_KEY"));
		assertNull(SecurityContextUtils.getSecurityContext(logout));

		// Loads a configuration with cookie creation disabled, under which the same login gets
		// neither a cookie nor a request context.
		lwsso2Spring("<enableCookieCreation>true", "<enableCookieCreation>false");
		login("alice", "ROLE_admin");
		MockHttpServletRequest request = request("/app/page");
		response = new MockHttpServletResponse();
		run(request, response, filter);
		assertNull(response.getCookie("LWSSO_COOKIE_KEY"));
		assertNull(SecurityContextUtils.getSecurityContext(request));
	}
}
