package com.hp.astsecurity.idmenablmentfw.lwsso._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The LW-SSO handler of an outbound web service: the user the service calls are made as.
 */
@XmlRootElement(name = "outLwsso")
@XmlAccessorType(XmlAccessType.FIELD)
public class OutLwsso {

	private EffectiveUser effectiveUser;

	public EffectiveUser getEffectiveUser() {
		return effectiveUser;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EffectiveUser {

		private String username;

		public String getUsername() {
			return username;
		}
	}
}
