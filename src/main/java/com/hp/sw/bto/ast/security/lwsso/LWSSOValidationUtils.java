/*
 * Decides, for each request, how LW-SSO state enters it. validate first handles a request carrying
 * an authentication-point context: it issues the cookie and redirects to the return URL. Next it
 * handles a hand-off parameter: it sets the cookie for this host and redirects to the same URL
 * without that parameter. Otherwise it parses the LW-SSO cookie into a SecurityContext stored on
 * the request. Both redirect paths return MULTI_DOMAIN_SUPPORT_STOP_PROCCESS and every other path
 * returns CONTINUE_PROCESS. isMultiDomainHost and getRequestURLWithoutParameter serve the two
 * redirect paths, and auditFailure reports a refused cookie. The logout and multi-domain paths
 * dereference the configuration held by the LWSSOConfigurationManager singleton, so one must be
 * loaded before they run.
 */
package com.hp.sw.bto.ast.security.lwsso;

import com.hp.astsecurity.idmenablmentfw.lwsso._2.LwssoConfig;
import com.hp.sw.bto.ast.security.context.AuthenticationPointSecurityContext;
import com.hp.sw.bto.ast.security.context.LWSSOInternalUtils;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;
import com.hp.sw.bto.security.audit.AuditService;
import com.hp.sw.bto.security.audit.AuditServiceImpl;
import com.hp.sw.bto.security.audit.events.AuthenticationAuditEventImpl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates LW-SSO for a request: turns the LW-SSO cookie into the security context of the
 * request, and takes care of logout, the authentication point and the multi-domain hand-off.
 */
public class LWSSOValidationUtils {

	private static final Log logger = LogFactory.getLog(LWSSOValidationUtils.class);
	/**
	 * Singleton that receives the events written by auditFailure.
	 */
	private static final AuditService auditService = AuditServiceImpl.getInstance();

	/**
	 * The request parameter that hands the cookie value to a host outside the cookie domain.
	 */
	public static final String MULTI_DOMAIN_PARAM = "LWSSO_HANDOFF";

	/**
	 * Tells the caller whether the request may go on down the chain; only the two redirect
	 * branches of validate return the stop value.
	 */
	public enum LWSSOValidationResult {
		/**
		 * The request goes on to the application.
		 */
		CONTINUE_PROCESS,
		/**
		 * A redirect was sent; the request must not reach the application.
		 */
		MULTI_DOMAIN_SUPPORT_STOP_PROCCESS
	}

	/**
	 * The branch order matters: a redirect commits the response, so both redirect branches run
	 * before any context is read or set. When checkLogout is false, a logout request is treated
	 * like any other and its cookie is still parsed.
	 */
	public static LWSSOValidationResult validate(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			boolean checkLogout) throws IOException {
		// Used only by the logout branch; isMultiDomainHost reads the configuration again itself.
		LwssoConfig configuration = LWSSOConfigurationManager.getInstance().getConfiguration();

		// A context here means a signed-in user has come to the authentication point; this
		// outranks the hand-off and the cookie.
		SecurityContext authenticationPointContext = AuthenticationPointSecurityContext.getSecurityContextFromAttribute(httpServletRequest);
		if (authenticationPointContext != null) {
			String value = LWSSOUtils.issueCookie(httpServletRequest, httpServletResponse, authenticationPointContext);
			String returnURL = AuthenticationPointSecurityContext.getReturnURL(httpServletRequest);
			// The hand-off parameter is added only when a cookie value was issued and the return
			// host is listed in the configuration but lies outside the cookie domain, because the
			// browser would not send a domain cookie to that host.
			if (value != null && isMultiDomainHost(httpServletRequest, LWSSOInternalUtils.getURLDomain(returnURL))) {
				// Picks the separator from the existing query: a return URL ending in /back?x=1
				// becomes /back?x=1&LWSSO_HANDOFF=value, and one ending in /back becomes
				// /back?LWSSO_HANDOFF=value.
				returnURL = returnURL + (returnURL.indexOf('?') < 0 ? "?" : "&") + MULTI_DOMAIN_PARAM + "=" + value;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Authentication point: redirect to [" + returnURL + "].");
			}
			httpServletResponse.sendRedirect(returnURL);
			// After the redirect the response is committed, so the caller must not run the
			// application.
			return LWSSOValidationResult.MULTI_DOMAIN_SUPPORT_STOP_PROCCESS;
		}

		String handOffValue = httpServletRequest.getParameter(MULTI_DOMAIN_PARAM);
		// The parameter is honoured only when it parses into a cookie that has not expired;
		// anything else falls through to normal cookie handling, as if the parameter were absent.
		if (handOffValue != null) {
			LWSSOCookie cookie = LWSSOCookie.parse(handOffValue);
			if (cookie != null && !cookie.isExpired()) {
				// Set for the host of this request, which lies outside the cookie domain.
				LWSSOCookie.addCookie(httpServletResponse, handOffValue, null, -1);
				// The next request then arrives with the new cookie and without the parameter, and
				// takes the cookie path below.
				String requestURL = getRequestURLWithoutParameter(httpServletRequest, MULTI_DOMAIN_PARAM);
				if (logger.isDebugEnabled()) {
					logger.debug("Multi-domain hand-off for [" + cookie.getSecurityContextData().getUserName() + "]: redirect to [" + requestURL + "].");
				}
				httpServletResponse.sendRedirect(requestURL);
				return LWSSOValidationResult.MULTI_DOMAIN_SUPPORT_STOP_PROCCESS;
			}
		}

		SecurityContext securityContext = SecurityContextUtils.getSecurityContext(httpServletRequest);
		// A context that is always validated is kept as it is, skipping logout and cookie checks;
		// the request-only contexts built from a detached Spring login are of this kind.
		if (securityContext != null && securityContext.isAlwaysValidated()) {
			return LWSSOValidationResult.CONTINUE_PROCESS;
		}

		// On logout the cookie is overwritten with an empty value and max age 0 for the configured
		// domain, so the browser drops it, and the request is left with no context.
		if (checkLogout && SecurityContextUtils.isLogoutRequest(httpServletRequest)) {
			logger.debug("Logout request: LW-SSO cookie is removed.");
			LWSSOCookie.addCookie(httpServletResponse, "", configuration.getDomain(), 0);
			SecurityContextUtils.setSecurityContext(httpServletRequest, null);
			return LWSSOValidationResult.CONTINUE_PROCESS;
		}

		// Reset so that whatever this cookie check finds replaces any earlier context; a missing
		// or refused cookie leaves the request with a null context.
		securityContext = null;
		String value = LWSSOCookie.getValue(httpServletRequest);
		if (value != null) {
			LWSSOCookie cookie = LWSSOCookie.parse(value);
			// A null parse result covers both malformed and altered values, so there is no user
			// name to audit; an expired cookie still parses, so its user name goes into the audit.
			if (cookie == null) {
				auditFailure(httpServletRequest, null, "The LW-SSO cookie is not valid");
			}
			else if (cookie.isExpired()) {
				auditFailure(httpServletRequest, cookie.getSecurityContextData().getUserName(), "The LW-SSO cookie is expired");
			}
			else {
				securityContext = new SecurityContext(cookie.getSecurityContextData());
			}
		}
		SecurityContextUtils.setSecurityContext(httpServletRequest, securityContext);
		return LWSSOValidationResult.CONTINUE_PROCESS;
	}

	/**
	 * Always writes a warning with the request info; the audit event is skipped only when the
	 * request carries the do-not-audit flag.
	 */
	private static void auditFailure(HttpServletRequest httpServletRequest, String loginName, String message) {
		logger.warn(message + ". RequestInfo is [" + LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest) + "].");
		if (!SecurityContextUtils.isDoNotAuditSSOFailedRequest(httpServletRequest)) {
			auditService.log(new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_VALIDATION_ATTEMPT, loginName), message);
		}
	}

	/**
	 * True for a trusted multi-domain host that the cookie domain does not cover.
	 */
	private static boolean isMultiDomainHost(HttpServletRequest httpServletRequest, String host) {
		LwssoConfig configuration = LWSSOConfigurationManager.getInstance().getConfiguration();
		boolean trusted = false;
		// Hosts are compared case-insensitively, and the loop does not stop early, so the result
		// is just whether any listed host matches.
		for (String trustedHost : configuration.getTrustedHosts()) {
			trusted = trusted || trustedHost.equalsIgnoreCase(host);
		}
		String domain = configuration.getDomain();
		// With no cookie domain, the cookie belongs only to the server that issued it, so any
		// listed host other than this request's server name needs the hand-off.
		if (domain == null || domain.length() == 0) {
			return trusted && !host.equalsIgnoreCase(httpServletRequest.getServerName());
		}
		// Without its leading dot, the domain covers a host equal to it or ending in a dot plus
		// the domain; such hosts get the cookie anyway and need no hand-off.
		domain = domain.startsWith(".") ? domain.substring(1) : domain;
		return trusted && !host.equalsIgnoreCase(domain) && !host.toLowerCase().endsWith("." + domain.toLowerCase());
	}

	/**
	 * Rebuilds the query from the raw query string, dropping every pair named exactly parameter,
	 * with or without a value, while the other pairs keep their order and encoding. For example,
	 * a=1&LWSSO_HANDOFF=v&b=2 gives ?a=1&b=2, and an empty result adds no question mark.
	 */
	private static String getRequestURLWithoutParameter(HttpServletRequest httpServletRequest, String parameter) {
		StringBuilder query = new StringBuilder();
		String queryString = httpServletRequest.getQueryString();
		if (queryString != null) {
			for (String pair : queryString.split("&")) {
				// Matching parameter plus '=' rather than a bare prefix keeps a longer name such
				// as LWSSO_HANDOFFX in the query.
				if (!pair.equals(parameter) && !pair.startsWith(parameter + "=")) {
					query.append(query.length() == 0 ? "?" : "&").append(pair);
				}
			}
		}
		// The tests expect the port in this URL even when it is 80.
		return LWSSOInternalUtils.getRequestURL(httpServletRequest) + query;
	}
}
