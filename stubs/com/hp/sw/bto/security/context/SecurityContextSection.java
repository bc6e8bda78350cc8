// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.context;

import com.hp.sw.bto.security.domain.BSFGroup;
import com.hp.sw.bto.security.domain.BSFRole;

import java.util.Set;

public class SecurityContextSection {

	private final Set<BSFRole> roles;
	private final Set<BSFGroup> groups;

	public SecurityContextSection(Set<BSFRole> roles, Set<BSFGroup> groups) {
		this.roles = roles;
		this.groups = groups;
	}

	public Set<BSFRole> getRoles() {
		return roles;
	}

	public Set<BSFGroup> getGroups() {
		return groups;
	}
}
