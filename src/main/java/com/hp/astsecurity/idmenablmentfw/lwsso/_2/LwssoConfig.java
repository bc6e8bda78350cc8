package com.hp.astsecurity.idmenablmentfw.lwsso._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The root element of the LW-SSO configuration file, lwssofmconf.xml.
 */
@XmlRootElement(name = "lwssoconfig")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(OutLwsso.class)
public class LwssoConfig {

	private boolean enabled;

	private boolean enableCookieCreation;

	private boolean enforceSessionCreation;

	private boolean performSessionFixation;

	/**
	 * The secret shared by the applications of the single sign-on; the cookie key is derived from it.
	 */
	private String initString;

	/**
	 * The cookie domain; none means the cookie is sent back to the issuing host only.
	 */
	private String domain;

	/**
	 * Minutes a cookie stays valid after its creation.
	 */
	private int expirationPeriod;

	private AuthoritiesMapping roles = new AuthoritiesMapping();

	private AuthoritiesMapping groups = new AuthoritiesMapping();

	/**
	 * Regular expressions matched against the request URL.
	 */
	@XmlElementWrapper(name = "logoutURLs")
	@XmlElement(name = "url")
	private List<String> logoutURLs = new ArrayList<String>();

	/**
	 * Hosts outside the cookie domain that may receive the cookie through the multi-domain hand-off.
	 */
	@XmlElementWrapper(name = "multiDomain")
	@XmlElement(name = "trustedHost")
	private List<String> trustedHosts = new ArrayList<String>();

	private WebService webService;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEnableCookieCreation() {
		return enableCookieCreation;
	}

	public boolean isEnforceSessionCreation() {
		return enforceSessionCreation;
	}

	public boolean isPerformSessionFixation() {
		return performSessionFixation;
	}

	public String getInitString() {
		return initString;
	}

	public String getDomain() {
		return domain;
	}

	public int getExpirationPeriod() {
		return expirationPeriod;
	}

	public AuthoritiesMapping getRoles() {
		return roles;
	}

	public AuthoritiesMapping getGroups() {
		return groups;
	}

	public List<String> getLogoutURLs() {
		return logoutURLs;
	}

	public List<String> getTrustedHosts() {
		return trustedHosts;
	}

	public WebService getWebService() {
		return webService;
	}
}
