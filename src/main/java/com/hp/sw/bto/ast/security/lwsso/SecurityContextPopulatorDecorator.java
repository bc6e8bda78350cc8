package com.hp.sw.bto.ast.security.lwsso;

import com.hp.sw.bto.security.context.SecurityContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands the framework's security context of a signed-in user to the application through the request.
 */
public class SecurityContextPopulatorDecorator {

	public static final String SECURITY_CONTEXT_ATTRIBUTE = SecurityContextPopulatorDecorator.class.getName() + ".SecurityContext";

	public static void addSecurityContext(HttpServletRequest httpServletRequest, SecurityContext securityContext) {
		httpServletRequest.setAttribute(SECURITY_CONTEXT_ATTRIBUTE, securityContext);
	}
}
