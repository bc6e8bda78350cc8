package com.hp.sw.bto.ast.security.lwsso.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionUtils {

	private static final Log logger = LogFactory.getLog(SessionUtils.class);

	/**
	 * Replaces an existing session by a new one that keeps its attributes, so a session id known
	 * before the sign-in is of no use after it. With no session, one is created only when
	 * enforceSessionCreation is true.
	 */
	public static void createOrRecreateSession(HttpServletRequest httpServletRequest, boolean enforceSessionCreation) {
		HttpSession session = httpServletRequest.getSession(false);
		if (session != null) {
			Map<String, Object> attributes = new HashMap<String, Object>();
			for (Enumeration<?> names = session.getAttributeNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				attributes.put(name, session.getAttribute(name));
			}
			session.invalidate();
			session = httpServletRequest.getSession(true);
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				session.setAttribute(attribute.getKey(), attribute.getValue());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Session is recreated with [" + attributes.size() + "] attributes.");
			}
		}
		else if (enforceSessionCreation) {
			httpServletRequest.getSession(true);
			logger.debug("Session is created.");
		}
	}
}
