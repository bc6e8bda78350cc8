/*
 * Checks what afterPropertiesSet does for three filters: it loads the default or a named
 * configuration into the ConfigurationManagerUtils singleton, leaves that load to another filter,
 * or rejects bad settings with an exception.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sw.bto.ast.security.lwsso.ConfigurationManagerUtils;
import com.hp.sw.bto.security.authentication.AuthenticationStatus;

import java.io.IOException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Each filter loads the configuration at start; a wrong set-up fails there.
 */
public class StartUpTest extends FilterTestBase {

	@Test
	public void filtersLoadTheDefaultOrTheNamedConfiguration() throws Exception {
		clearConfiguration();
		// With no file name set, start loads the default configuration, whose roles source reads
		// "both".
		new SpringSecurity2LWSSOIntegrationFilter().afterPropertiesSet();
		assertTrue(ConfigurationManagerUtils.getInstance().isInitialized());
		assertEquals("both", ConfigurationManagerUtils.getInstance().getTakeRolesFromLWSSO2Plugin());

		SpringSecurity2LWSSOIntegrationFilter named = new SpringSecurity2LWSSOIntegrationFilter();
		// The second configFile value becomes the roles source, which shows the named load
		// replacing the default one.
		named.setConfigurationFileName(configFile("\"both\"", "\"internal\""));
		named.afterPropertiesSet();
		assertEquals("internal", ConfigurationManagerUtils.getInstance().getTakeRolesFromLWSSO2Plugin());
	}

	@Test
	public void deferredFilterWaitsForAnotherLoader() throws Exception {
		clearConfiguration();
		SpringSecurity2LWSSOIntegrationFilter deferred = new SpringSecurity2LWSSOIntegrationFilter();
		// Without forced loading, start leaves the singleton empty, as the next assertion checks.
		deferred.setForceLoadingOfConfiguration(false);
		deferred.afterPropertiesSet();
		assertFalse(ConfigurationManagerUtils.getInstance().isInitialized());

		login("alice", "ROLE_admin");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With nothing loaded, the filter still lets the request through but sets no
		// LWSSO_COOKIE_KEY cookie.
		assertTrue(run(request("/app/page"), response, deferred).reached);
		assertNull(response.getCookie("LWSSO_COOKIE_KEY"));

		// After lwsso2Spring has run, the same deferred instance, unchanged, sets the cookie on
		// its next request.
		lwsso2Spring();
		login("alice", "ROLE_admin");
		response = new MockHttpServletResponse();
		run(request("/app/page"), response, deferred);
		assertNotNull(response.getCookie("LWSSO_COOKIE_KEY"));
	}

	@Test
	public void wrongSetUpFailsAtStart() throws Exception {
		LWSSO2SpringSecurityIntegrationFilter missingFile = new LWSSO2SpringSecurityIntegrationFilter();
		missingFile.setConfigurationFileName("no-such-lwssofmconf.xml");
		try {
			// A missing file fails with IOException, not with the IllegalArgumentException of a
			// bad setting.
			missingFile.afterPropertiesSet();
			fail("a missing configuration file must fail");
		} catch (IOException expected) {
		}

		// In "both" and "internal" modes, forced user creation is on by default and stops start;
		// turning it off lets the same instance start.
		for (String mode : new String[] { "\"both\"", "\"internal\"" }) {
			LWSSO2SpringSecurityIntegrationFilter noUsers = new LWSSO2SpringSecurityIntegrationFilter();
			noUsers.setConfigurationFileName(configFile("\"both\"", mode));
			assertStartFails(noUsers);
			noUsers.setForceUserCreation(false);
			noUsers.afterPropertiesSet();
		}
		// In "external" mode, the default forced user creation starts without error.
		LWSSO2SpringSecurityIntegrationFilter external = new LWSSO2SpringSecurityIntegrationFilter();
		external.setConfigurationFileName(configFile("\"both\"", "\"external\""));
		external.afterPropertiesSet();

		VerifyUserExistsFilter noService = new VerifyUserExistsFilter();
		assertStartFails(noService);
		VerifyUserExistsFilter unknownPolicy = new VerifyUserExistsFilter();
		unknownPolicy.setAuthenticationService(name -> AuthenticationStatus.USER_EXISTS);
		// "HTTP_403" is accepted elsewhere, so the lower-case name is rejected even though a
		// service is set.
		unknownPolicy.setUserAbsentPolicy("http_403");
		assertStartFails(unknownPolicy);
	}

	/**
	 * Only IllegalArgumentException passes: a start with no exception reaches fail, and any other
	 * exception propagates and fails the test.
	 */
	private static void assertStartFails(org.springframework.beans.factory.InitializingBean bean) throws Exception {
		try {
			bean.afterPropertiesSet();
			fail("start must fail");
		} catch (IllegalArgumentException expected) {
		}
	}
}
