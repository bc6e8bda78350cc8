/*
 * A single shared, stateless factory that builds data-only contexts from user data and flags
 * existing contexts as always validated.
 */
package com.hp.sw.bto.ast.security.context;

/**
 * Creates data-only security contexts and marks contexts as always validated.
 */
public class SecurityContextInternalFactoryImpl {

	private static final SecurityContextInternalFactoryImpl instance = new SecurityContextInternalFactoryImpl();

	public static SecurityContextInternalFactoryImpl getInstance() {
		return instance;
	}

	public DataOnlySecurityContext createSecurityContext(String userName, PropertyOrigin[] roles, PropertyOrigin[] groups) {
		return new DataOnlySecurityContext(new SecurityContextData(userName, roles, groups));
	}

	/**
	 * Changes the given context itself and returns that same object, whatever its subclass;
	 * nothing is copied.
	 */
	public SecurityContext setAlwaysValidated(SecurityContext securityContext) {
		securityContext.setAlwaysValidated(true);
		return securityContext;
	}
}
