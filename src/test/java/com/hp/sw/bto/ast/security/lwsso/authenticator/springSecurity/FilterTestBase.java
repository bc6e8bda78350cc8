/*
 * Shared fixture for the Spring Security filter tests. A static java.util.logging handler on the
 * audit logger copies each audit message into audit. Before every test, clean resets the Spring
 * context and that list and reloads the test configuration, which lives in a process-wide
 * singleton. configFile and lwsso2Spring build filters over an edited copy of the test XML. cookie
 * issues a real LW-SSO cookie under whichever configuration was loaded last, and Chain runs
 * filters in order, recording whether the end was reached and which Spring login was there.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContextFactoryUtils;
import com.hp.sw.bto.ast.security.lwsso.LWSSOUtils;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;
import com.hp.sw.bto.security.audit.AuditServiceImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * Helpers for the filter tests: the test configuration, requests, LW-SSO cookies, the chain and
 * the audit records.
 */
public abstract class FilterTestBase {

	/**
	 * Filled by the handler below and cleared by clean; tests compare it with exact audit lines.
	 */
	static final List<String> audit = new ArrayList<String>();

	private static final Logger auditLogger = Logger.getLogger(AuditServiceImpl.class.getName());

	static {
		// Attached once, when the class loads, and keeps only the message text, so tests assert on
		// message strings rather than on event objects.
		auditLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				audit.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	/**
	 * alice: ROLE_ADMIN, ROLE_USER; carol: no authorities; anyone else is unknown.
	 */
	static final UserDetailsService users = name -> {
		if ("alice".equals(name)) {
			return new User(name, "", true, true, true, true, authorities("ROLE_ADMIN", "ROLE_USER"));
		}
		if ("carol".equals(name)) {
			return new User(name, "", true, true, true, true, authorities());
		}
		// An unknown name throws, which the tests use to model a cookie for a user the application
		// does not have.
		throw new UsernameNotFoundException(name);
	};

	@Before
	public void clean() throws Exception {
		SecurityContextHolder.clearContext();
		audit.clear();
		// With no replacements this puts back the unmodified test configuration, so a
		// configuration changed by an earlier test does not leak into the next one.
		lwsso2Spring();
	}

	/**
	 * The test lwssofmconf.xml with each pair of strings replaced, written to a file.
	 */
	static String configFile(String... replacements) throws Exception {
		// The path is relative, so tests must run with the project root as the working directory.
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/lwssofmconf.xml")), StandardCharsets.UTF_8);
		// Replacements come as old and new pairs, applied in order with String.replace, so every
		// occurrence changes; the count must be even.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		// Each call writes its own temporary file, deleted when the JVM exits, so filters built in
		// one test never share a file.
		File file = File.createTempFile("lwssofmconf", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * A LWSSO2SpringSecurityIntegrationFilter over the users above that loads the changed
	 * configuration.
	 */
	static LWSSO2SpringSecurityIntegrationFilter lwsso2Spring(String... replacements) throws Exception {
		LWSSO2SpringSecurityIntegrationFilter filter = new LWSSO2SpringSecurityIntegrationFilter();
		filter.setConfigurationFileName(configFile(replacements));
		filter.setUserDetailsService(users);
		filter.afterPropertiesSet();
		return filter;
	}

	/**
	 * Sets the singleton's private field to null by reflection, giving the state before any load;
	 * the field name must match the one in LWSSOConfigurationManager.
	 */
	static void clearConfiguration() throws Exception {
		Field field = LWSSOConfigurationManager.class.getDeclaredField("configuration");
		field.setAccessible(true);
		field.set(LWSSOConfigurationManager.getInstance(), null);
	}

	static GrantedAuthority[] authorities(String... names) {
		GrantedAuthority[] ret = new GrantedAuthority[names.length];
		for (int i = 0; i < names.length; i++) {
			ret[i] = new GrantedAuthorityImpl(names[i]);
		}
		return ret;
	}

	/**
	 * Keeps the array order, which the tests depend on when they compare lists.
	 */
	static List<String> names(GrantedAuthority[] authorities) {
		List<String> ret = new ArrayList<String>();
		for (GrantedAuthority authority : authorities) {
			ret.add(authority.getAuthority());
		}
		return ret;
	}

	static MockHttpServletRequest request(String uri, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		// Every request uses one fixed server name; the cookie-domain, hand-off and same-site
		// Referer checks in the tests depend on it.
		request.setServerName("app.example.com");
		request.setCookies(cookies);
		return request;
	}

	/**
	 * A Spring login with web details, as an authentication filter leaves it.
	 */
	static UsernamePasswordAuthenticationToken login(String name, String... authorities) {
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(name, "pw", authorities(authorities));
		// A plain string stands for web details that are not a SecurityContext; tests that need a
		// login tied to LW-SSO replace it.
		token.setDetails("web details");
		SecurityContextHolder.getContext().setAuthentication(token);
		return token;
	}

	/**
	 * The LW-SSO cookie that the current configuration issues for the user.
	 */
	static Cookie cookie(String userName, String[] roles, String[] groups) {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A fresh mock request, so nothing of the test's own request affects the issued cookie.
		LWSSOUtils.enableSSO(new MockHttpServletRequest(), response, SecurityContextFactoryUtils.getSecurityContextFactory()
				.createSecurityContext(userName, PropertyOrigin.toPropertyOrigin(Arrays.asList(roles), true),
						PropertyOrigin.toPropertyOrigin(Arrays.asList(groups), true)));
		// Null if enableSSO added no cookie under this name.
		return response.getCookie("LWSSO_COOKIE_KEY");
	}

	static Chain run(MockHttpServletRequest request, MockHttpServletResponse response, Filter... filters) throws Exception {
		Chain chain = new Chain(filters);
		chain.doFilter(request, response);
		return chain;
	}

	/**
	 * Runs the filters in order; records whether the application was reached and who was signed in there.
	 */
	static class Chain implements FilterChain {

		private final Filter[] filters;
		/**
		 * Index of the filter the next doFilter call runs; each filter that calls the chain
		 * advances it, and a filter that does not call it leaves reached false.
		 */
		private int next = 0;
		boolean reached = false;
		Authentication authentication;

		Chain(Filter[] filters) {
			this.filters = filters;
		}

		public void doFilter(ServletRequest request, ServletResponse response) {
			try {
				if (next < filters.length) {
					filters[next++].doFilter(request, response, this);
				}
				else {
					reached = true;
					// The login is captured at the end of the chain because filters may change or
					// clear it after the chain returns, as the logout test shows.
					authentication = SecurityContextHolder.getContext().getAuthentication();
				}
			} catch (Exception e) {
				// Wrapped because this override declares no checked exceptions.
				throw new IllegalStateException(e);
			}
		}
	}
}
