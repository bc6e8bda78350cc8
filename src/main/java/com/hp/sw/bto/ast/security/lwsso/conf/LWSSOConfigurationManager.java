package com.hp.sw.bto.ast.security.lwsso.conf;

import com.hp.astsecurity.idmenablmentfw.lwsso._2.LwssoConfig;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * The one holder of the loaded LW-SSO configuration.
 */
public class LWSSOConfigurationManager {

	private static final LWSSOConfigurationManager instance = new LWSSOConfigurationManager();

	private volatile LwssoConfig configuration;

	public static LWSSOConfigurationManager getInstance() {
		return instance;
	}

	/**
	 * @return the loaded configuration, or null while none is loaded
	 */
	public LwssoConfig getConfiguration() {
		return configuration;
	}

	/**
	 * Reads a configuration file and makes it the loaded configuration.
	 */
	public void load(InputStream inputStream) throws JAXBException {
		configuration = (LwssoConfig) JAXBContext.newInstance(LwssoConfig.class).createUnmarshaller().unmarshal(inputStream);
	}
}
