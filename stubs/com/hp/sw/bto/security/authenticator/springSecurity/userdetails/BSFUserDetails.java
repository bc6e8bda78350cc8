// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.authenticator.springSecurity.userdetails;

import com.hp.sw.bto.security.context.SecurityContext;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.User;

/**
 * A Spring Security user that also carries the framework's security context.
 */
public class BSFUserDetails extends User {

	private final SecurityContext securityContext;

	public BSFUserDetails(String username, String password, GrantedAuthority[] authorities, SecurityContext securityContext) {
		super(username, password, true, true, true, true, authorities);
		this.securityContext = securityContext;
	}

	public SecurityContext getSecurityContext() {
		return securityContext;
	}
}
