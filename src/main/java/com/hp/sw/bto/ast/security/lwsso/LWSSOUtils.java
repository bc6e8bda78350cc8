package com.hp.sw.bto.ast.security.lwsso;

import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LWSSOUtils {

	private static final Log logger = LogFactory.getLog(LWSSOUtils.class);

	public static SecurityContext getSecurityContext(HttpServletRequest httpServletRequest) {
		return SecurityContextUtils.getSecurityContext(httpServletRequest);
	}

	/**
	 * When cookie creation is enabled, adds the LW-SSO cookie made from the context's data and puts
	 * the cookie-backed context on the request.
	 * 
	 * @return whether the cookie was added
	 */
	public static boolean enableSSO(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			SecurityContext securityContext) {
		return issueCookie(httpServletRequest, httpServletResponse, securityContext) != null;
	}

	/**
	 * As enableSSO.
	 * 
	 * @return the value of the added cookie, or null when cookie creation is disabled
	 */
	static String issueCookie(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			SecurityContext securityContext) {
		if (!ConfigurationManagerUtils.getInstance().isEnabledCookieCreation()) {
			logger.debug("Cookie creation is disabled. LW-SSO cookie is not created.");
			return null;
		}
		String value = LWSSOCookie.createValue(securityContext.getSecurityContextData());
		LWSSOCookie.addCookie(httpServletResponse, value, LWSSOConfigurationManager.getInstance().getConfiguration().getDomain(), -1);
		SecurityContextUtils.setSecurityContext(httpServletRequest, new SecurityContext(securityContext.getSecurityContextData()));
		if (logger.isDebugEnabled()) {
			logger.debug("LW-SSO cookie is created for [" + securityContext.getSecurityContextData().getUserName() + "].");
		}
		return value;
	}
}
