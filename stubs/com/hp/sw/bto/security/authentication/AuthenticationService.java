// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.authentication;

/**
 * Implemented by the application and handed to VerifyUserExistsFilter.
 */
public interface AuthenticationService {

	AuthenticationStatus isUserExists(String loginName);
}
