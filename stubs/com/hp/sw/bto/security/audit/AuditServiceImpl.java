// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.audit;

import com.hp.sw.bto.security.audit.events.AuthenticationAuditEventImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes each audit event as one line to a commons-logging log: event type, login name, message.
 */
public class AuditServiceImpl implements AuditService {

	private static final Log logger = LogFactory.getLog(AuditServiceImpl.class);

	private static final AuditServiceImpl instance = new AuditServiceImpl();

	public static AuditService getInstance() {
		return instance;
	}

	public void log(AuthenticationAuditEventImpl event) {
		log(event, null);
	}

	public void log(AuthenticationAuditEventImpl event, String message) {
		logger.info("AUDIT " + event.getEventType() + " loginName [" + event.getLoginName() + "]"
				+ (message == null ? "" : " message [" + message + "]"));
	}
}
