// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.context;

import com.hp.sw.bto.security.domain.BSFPrincipal;

/**
 * A security context whose roles and groups are kept in an external, a shared and an application section.
 */
public class SectionedSecurityContext implements SecurityContext {

	private final BSFPrincipal principal;
	private final SecurityContextSection external;
	private final SecurityContextSection shared;
	private final SecurityContextSection application;

	public SectionedSecurityContext(BSFPrincipal principal, SecurityContextSection external,
			SecurityContextSection shared, SecurityContextSection application) {
		this.principal = principal;
		this.external = external;
		this.shared = shared;
		this.application = application;
	}

	public BSFPrincipal getPrincipal() {
		return principal;
	}

	public SecurityContextSection getExternal() {
		return external;
	}

	public SecurityContextSection getShared() {
		return shared;
	}

	public SecurityContextSection getApplication() {
		return application;
	}
}
