/*
 * Static access point that returns the shared security context factory.
 */
package com.hp.sw.bto.ast.security.context;

public class SecurityContextFactoryUtils {

	public static SecurityContextInternalFactoryImpl getSecurityContextFactory() {
		return SecurityContextInternalFactoryImpl.getInstance();
	}
}
