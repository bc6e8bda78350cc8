// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.audit;

import com.hp.sw.bto.security.audit.events.AuthenticationAuditEventImpl;

public interface AuditService {

	void log(AuthenticationAuditEventImpl event);

	void log(AuthenticationAuditEventImpl event, String message);
}
