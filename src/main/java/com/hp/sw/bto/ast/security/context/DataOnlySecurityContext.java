package com.hp.sw.bto.ast.security.context;

/**
 * A security context built from data alone, not from a validated LW-SSO cookie.
 */
public class DataOnlySecurityContext extends SecurityContext {

	public DataOnlySecurityContext(SecurityContextData securityContextData) {
		super(securityContextData);
	}
}
