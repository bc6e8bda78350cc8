package com.hp.astsecurity.idmenablmentfw.lwsso._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * How roles (or groups) pass between the Spring Security user and LW-SSO.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthoritiesMapping {

	/**
	 * Whether the Spring Security authorities are put into the cookie.
	 */
	@XmlAttribute
	private boolean takeFromPlugin2LWSSO;

	/**
	 * external (from the cookie), internal (from the user details service) or both.
	 */
	@XmlAttribute
	private String takeFromLWSSO2Plugin;

	@XmlAttribute
	private String prefix;

	/**
	 * upperCase, lowerCase, or anything else for none.
	 */
	@XmlAttribute
	private String caseConversion;

	public boolean isTakeFromPlugin2LWSSO() {
		return takeFromPlugin2LWSSO;
	}

	public String getTakeFromLWSSO2Plugin() {
		return takeFromLWSSO2Plugin;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getCaseConversion() {
		return caseConversion;
	}
}
