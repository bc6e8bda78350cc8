// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.authentication;

public enum AuthenticationStatus {
	USER_EXISTS, USER_DOES_NOT_EXIST, FAILURE
}
