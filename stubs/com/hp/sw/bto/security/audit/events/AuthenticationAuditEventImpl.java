// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.audit.events;

public class AuthenticationAuditEventImpl {

	public enum AuthenticationEventType {
		SSO_VALIDATION_ATTEMPT, SSO_SESSION_CREATION
	}

	private final AuthenticationEventType eventType;
	private final String loginName;

	public AuthenticationAuditEventImpl(AuthenticationEventType eventType, String loginName) {
		this.eventType = eventType;
		this.loginName = loginName;
	}

	public AuthenticationEventType getEventType() {
		return eventType;
	}

	public String getLoginName() {
		return loginName;
	}
}
