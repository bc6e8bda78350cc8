/*
 * Finds the LW-SSO configuration file, hands its stream to the shared configuration manager for
 * parsing, and then answers each setting the filters need from the manager's current
 * configuration. One init method must succeed before the setting getters are used, because they
 * dereference that configuration directly. isInitialized is the only check that tolerates a
 * missing configuration. Read failures and parse failures both surface as IOException naming the
 * file.
 */
package com.hp.sw.bto.ast.security.lwsso;

import com.hp.astsecurity.idmenablmentfw.lwsso._2.LwssoConfig;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the LW-SSO configuration and answers the settings the filters ask for.
 */
public class ConfigurationManagerUtils {

	private static final Log logger = LogFactory.getLog(ConfigurationManagerUtils.class);

	public static final String DEFAULT_CONFIGURATION_FILE = "lwssofmconf.xml";

	private static final ConfigurationManagerUtils instance = new ConfigurationManagerUtils();

	public static ConfigurationManagerUtils getInstance() {
		return instance;
	}

	/**
	 * Loads lwssofmconf.xml from the classpath.
	 */
	public void init() throws IOException {
		// getResourceAsStream gives null when the file is not on the classpath, and load turns
		// that null into an IOException.
		load(ConfigurationManagerUtils.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIGURATION_FILE), DEFAULT_CONFIGURATION_FILE);
	}

	/**
	 * Loads the named file from the file system or, when there is no such file, from the classpath.
	 */
	public void init(String configurationFileName) throws IOException {
		File file = new File(configurationFileName);
		// A missing path or a directory falls back to a classpath lookup under the same name.
		if (file.isFile()) {
			load(new FileInputStream(file), configurationFileName);
		}
		else {
			load(ConfigurationManagerUtils.class.getClassLoader().getResourceAsStream(configurationFileName), configurationFileName);
		}
	}

	/**
	 * Takes ownership of the stream; the finally block closes it whether parsing succeeds or
	 * fails.
	 */
	private void load(InputStream inputStream, String configurationFileName) throws IOException {
		if (inputStream == null) {
			throw new IOException("LW-SSO configuration file [" + configurationFileName + "] is not found.");
		}
		try {
			LWSSOConfigurationManager.getInstance().load(inputStream);
		} catch (JAXBException e) {
			// The JAXB exception is kept as the cause, so the parse error stays visible.
			throw new IOException("LW-SSO configuration file [" + configurationFileName + "] can not be read.", e);
		} finally {
			inputStream.close();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("LW-SSO configuration is loaded from [" + configurationFileName + "].");
		}
	}

	private LwssoConfig getConfiguration() {
		return LWSSOConfigurationManager.getInstance().getConfiguration();
	}

	/**
	 * True when the manager currently holds a configuration.
	 */
	public boolean isInitialized() {
		return getConfiguration() != null;
	}

	/**
	 * Each getter reads the manager's configuration at call time, so a later load takes effect at
	 * once.
	 */
	public boolean isEnabled() {
		return getConfiguration().isEnabled();
	}

	public boolean isEnabledCookieCreation() {
		return getConfiguration().isEnableCookieCreation();
	}

	public boolean isEnforceSessionCreation() {
		return getConfiguration().isEnforceSessionCreation();
	}

	public boolean isPerformSessionFixation() {
		return getConfiguration().isPerformSessionFixation();
	}

	public boolean isTakeRolesFromPlugin2LWSSO() {
		return getConfiguration().getRoles().isTakeFromPlugin2LWSSO();
	}

	public String getTakeRolesFromLWSSO2Plugin() {
		return getConfiguration().getRoles().getTakeFromLWSSO2Plugin();
	}

	public String getRolePrefix() {
		return getConfiguration().getRoles().getPrefix();
	}

	public String getRoleCaseConversion() {
		return getConfiguration().getRoles().getCaseConversion();
	}

	public boolean isTakeGroupsFromPlugin2LWSSO() {
		return getConfiguration().getGroups().isTakeFromPlugin2LWSSO();
	}

	public String getTakeGroupsFromLWSSO2Plugin() {
		return getConfiguration().getGroups().getTakeFromLWSSO2Plugin();
	}

	public String getGroupPrefix() {
		return getConfiguration().getGroups().getPrefix();
	}

	public String getGroupCaseConversion() {
		return getConfiguration().getGroups().getCaseConversion();
	}
}
