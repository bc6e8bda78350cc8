/*
 * Sends an LW-SSO cookie through LWSSO2SpringSecurityIntegrationFilter and then
 * VerifyUserExistsFilter, and checks how each user-absent policy treats an existing, an absent and
 * a failing user: whether the chain is reached or stopped, the response status, the resulting
 * authentication and the audit lines.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.security.authentication.AuthenticationStatus;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The user of the LW-SSO cookie is checked by the user-absent policy.
 */
public class VerifyUserExistsTest extends FilterTestBase {

	/**
	 * Passed for both array arguments of cookie, so the user arrives with no authorities.
	 */
	private static final String[] NONE = {};

	/**
	 * The stub service reports alice as existing, erin as FAILURE and every other name as absent.
	 */
	private Chain verify(String policy, String userName, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		LWSSO2SpringSecurityIntegrationFilter lwsso = lwsso2Spring();
		lwsso.setForceUserCreation(false);
		VerifyUserExistsFilter filter = new VerifyUserExistsFilter();
		filter.setUserAbsentPolicy(policy);
		filter.setAuthenticationService(name -> "alice".equals(name) ? AuthenticationStatus.USER_EXISTS
				: "erin".equals(name) ? AuthenticationStatus.FAILURE : AuthenticationStatus.USER_DOES_NOT_EXIST);
		// Start validates the policy and the service before the chain runs.
		filter.afterPropertiesSet();
		request.setCookies(new javax.servlet.http.Cookie[] { cookie(userName, NONE, NONE) });
		return run(request, response, lwsso, filter);
	}

	@Test
	public void http403RefusesAnAbsentUserAndSignsInAnExistingOne() throws Exception {
		MockHttpServletRequest request = request("/verify/page");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Under HTTP_403 an absent user stops the chain with 403, leaves no security context and
		// has the reason audited.
		assertFalse(verify("HTTP_403", "dave", request, response).reached);
		assertEquals(403, response.getStatus());
		assertNull(SecurityContextUtils.getSecurityContext(request));
		assertEquals(Arrays.asList("AUDIT SSO_VALIDATION_ATTEMPT loginName [dave] message [The user does not exist]"), audit);

		// Cleared so the next check sees only alice's line, which has no message part.
		audit.clear();
		Chain chain = verify("HTTP_403", "alice", request("/verify/page"), new MockHttpServletResponse());
		assertEquals("alice", chain.authentication.getName());
		assertEquals(0, chain.authentication.getAuthorities().length);
		assertEquals(Arrays.asList("AUDIT SSO_VALIDATION_ATTEMPT loginName [alice]"), audit);
	}

	@Test
	public void createTokenAuthenticationAndFailureStatus() throws Exception {
		assertEquals("dave", verify("CREATE_TOKEN", "dave", request("/verify/page"), new MockHttpServletResponse()).authentication.getName());

		// dave stays signed in from the request above, as a session keeps him.
		MockHttpServletRequest request = request("/verify/page");
		// Under AUTHENTICATION the absent user is let through but signed out: there is no
		// authentication downstream and no security context.
		Chain chain = verify("AUTHENTICATION", "dave", request, new MockHttpServletResponse());
		assertTrue(chain.reached);
		assertNull(chain.authentication);
		assertNull(SecurityContextUtils.getSecurityContext(request));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// A FAILURE from the service stops the chain with status 500.
		assertFalse(verify("AUTHENTICATION", "erin", request("/verify/page"), response).reached);
		assertEquals(500, response.getStatus());
	}
}
