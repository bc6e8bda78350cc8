package com.hp.sw.bto.ast.security.context;

import javax.servlet.http.HttpServletRequest;

/**
 * Support for an application that is the authentication point: the request parameter that
 * starts the authentication process, and the context that the validation turns into a cookie.
 */
public class AuthenticationPointSecurityContext {

	/**
	 * The request parameter whose value is the URL to return to once the user is authenticated.
	 */
	public static final String AUTHN_PROCESS_PARAM = "LWSSO_AUTHN_RETURN_URL";

	private static final String SECURITY_CONTEXT_ATTRIBUTE = AuthenticationPointSecurityContext.class.getName() + ".SecurityContext";

	public static boolean isAuthNProcessParamExist(HttpServletRequest httpServletRequest) {
		return getReturnURL(httpServletRequest) != null;
	}

	public static String getReturnURL(HttpServletRequest httpServletRequest) {
		return httpServletRequest.getParameter(AUTHN_PROCESS_PARAM);
	}

	public static void setSecurityContext2Attribute(HttpServletRequest httpServletRequest, SecurityContext securityContext) {
		httpServletRequest.setAttribute(SECURITY_CONTEXT_ATTRIBUTE, securityContext);
	}

	public static SecurityContext getSecurityContextFromAttribute(HttpServletRequest httpServletRequest) {
		return (SecurityContext) httpServletRequest.getAttribute(SECURITY_CONTEXT_ATTRIBUTE);
	}
}
