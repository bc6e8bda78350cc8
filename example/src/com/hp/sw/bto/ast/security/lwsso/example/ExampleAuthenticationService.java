/*
 * Answers whether a login name exists by looking it up in an in-memory list of user names, so the
 * example's user check needs no identity store.
 */
package com.hp.sw.bto.ast.security.lwsso.example;

import com.hp.sw.bto.security.authentication.AuthenticationService;
import com.hp.sw.bto.security.authentication.AuthenticationStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The /verify application's own list of users, for VerifyUserExistsFilter.
 */
public class ExampleAuthenticationService implements AuthenticationService {

	/**
	 * Starts empty, so every name is reported missing until setUsers supplies a list.
	 */
	private List<String> users = new ArrayList<String>();

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public AuthenticationStatus isUserExists(String loginName) {
		// List.contains compares with equals, so the match is exact and case-sensitive: "Alice"
		// does not match "alice".
		return users.contains(loginName) ? AuthenticationStatus.USER_EXISTS : AuthenticationStatus.USER_DOES_NOT_EXIST;
	}
}
