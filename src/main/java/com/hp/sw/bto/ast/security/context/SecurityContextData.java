/*
 * Holds a user name and its role and group arrays. The arrays are kept as passed, not copied, so
 * the caller's later changes show through the getters.
 */
package com.hp.sw.bto.ast.security.context;

import java.util.Arrays;

/**
 * The user name, roles and groups that LW-SSO carries for a user.
 */
public class SecurityContextData {

	private final String userName;
	private final PropertyOrigin[] roles;
	private final PropertyOrigin[] groups;

	public SecurityContextData(String userName, PropertyOrigin[] roles, PropertyOrigin[] groups) {
		this.userName = userName;
		this.roles = roles;
		this.groups = groups;
	}

	public String getUserName() {
		return userName;
	}

	public PropertyOrigin[] getRoles() {
		return roles;
	}

	public PropertyOrigin[] getGroups() {
		return groups;
	}

	/**
	 * A null array prints as [], the same as an empty one.
	 */
	public String toString() {
		return "userName [" + userName + "], roles " + (roles == null ? "[]" : Arrays.toString(roles))
				+ ", groups " + (groups == null ? "[]" : Arrays.toString(groups));
	}
}
