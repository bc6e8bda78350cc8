package com.hp.sw.bto.ast.security.context;

import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request-scoped LW-SSO state: the security context of the request and the flags an application
 * or a filter sets on it.
 */
public class SecurityContextUtils {

	private static final Log logger = LogFactory.getLog(SecurityContextUtils.class);

	private static final String SECURITY_CONTEXT_ATTRIBUTE = SecurityContextUtils.class.getName() + ".SecurityContext";

	/**
	 * Request attribute that an application sets to Boolean.TRUE when no LW-SSO cookie may be
	 * created automatically for the request.
	 */
	public static final String AUTO_CREATE_DISABLED_ATTRIBUTE = SecurityContextUtils.class.getName() + ".AutoCreateDisabled";

	private static final String DO_NOT_AUDIT_SSO_FAILED_REQUEST_ATTRIBUTE = SecurityContextUtils.class.getName() + ".DoNotAuditSSOFailedRequest";

	public static SecurityContext getSecurityContext(HttpServletRequest httpServletRequest) {
		return (SecurityContext) httpServletRequest.getAttribute(SECURITY_CONTEXT_ATTRIBUTE);
	}

	/**
	 * A null context removes the one the request holds.
	 */
	public static void setSecurityContext(HttpServletRequest httpServletRequest, SecurityContext securityContext) {
		if (securityContext == null) {
			httpServletRequest.removeAttribute(SECURITY_CONTEXT_ATTRIBUTE);
		}
		else {
			httpServletRequest.setAttribute(SECURITY_CONTEXT_ATTRIBUTE, securityContext);
		}
	}

	/**
	 * True when the request URL matches one of the logout URL patterns of the configuration.
	 */
	public static boolean isLogoutRequest(HttpServletRequest httpServletRequest) {
		String requestURL = LWSSOInternalUtils.getRequestURL(httpServletRequest);
		for (String logoutURL : LWSSOConfigurationManager.getInstance().getConfiguration().getLogoutURLs()) {
			if (Pattern.matches(logoutURL, requestURL)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Request URL [" + requestURL + "] matches logout URL pattern [" + logoutURL + "].");
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isAutoCreateDisabledRequest(HttpServletRequest httpServletRequest) {
		return Boolean.TRUE.equals(httpServletRequest.getAttribute(AUTO_CREATE_DISABLED_ATTRIBUTE));
	}

	public static void setDoNotAuditSSOFailedRequest(HttpServletRequest httpServletRequest, boolean doNotAuditSSOFailedRequest) {
		httpServletRequest.setAttribute(DO_NOT_AUDIT_SSO_FAILED_REQUEST_ATTRIBUTE, Boolean.valueOf(doNotAuditSSOFailedRequest));
	}

	public static boolean isDoNotAuditSSOFailedRequest(HttpServletRequest httpServletRequest) {
		return Boolean.TRUE.equals(httpServletRequest.getAttribute(DO_NOT_AUDIT_SSO_FAILED_REQUEST_ATTRIBUTE));
	}

	/**
	 * True when a role or group of the context did not come from an application, that is, it was
	 * transferred from an identity management system.
	 */
	public static boolean isIdmSecurityContext(SecurityContext securityContext) {
		SecurityContextData securityContextData = securityContext.getSecurityContextData();
		return hasIdmOrigin(securityContextData.getRoles()) || hasIdmOrigin(securityContextData.getGroups());
	}

	private static boolean hasIdmOrigin(PropertyOrigin[] propertyOrigins) {
		if (propertyOrigins != null) {
			for (PropertyOrigin propertyOrigin : propertyOrigins) {
				if (!propertyOrigin.isFromApplication()) {
					return true;
				}
			}
		}
		return false;
	}
}
