package com.hp.sw.bto.ast.security.context;

/**
 * The LW-SSO security context of a request. An instance of this class itself is backed by a
 * validated LW-SSO cookie; see DataOnlySecurityContext for one built from data alone.
 */
public class SecurityContext {

	private final SecurityContextData securityContextData;

	private boolean alwaysValidated = false;

	public SecurityContext(SecurityContextData securityContextData) {
		this.securityContextData = securityContextData;
	}

	public SecurityContextData getSecurityContextData() {
		return securityContextData;
	}

	/**
	 * A context marked always validated is kept by LW-SSO validation without a cookie.
	 */
	public boolean isAlwaysValidated() {
		return alwaysValidated;
	}

	void setAlwaysValidated(boolean alwaysValidated) {
		this.alwaysValidated = alwaysValidated;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + securityContextData + ", alwaysValidated [" + alwaysValidated + "]]";
	}
}
