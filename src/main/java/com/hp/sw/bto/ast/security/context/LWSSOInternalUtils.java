package com.hp.sw.bto.ast.security.context;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers that read a request for LW-SSO.
 */
public class LWSSOInternalUtils {

	public static String getRequestInfo4Log(HttpServletRequest httpServletRequest) {
		return httpServletRequest.getMethod() + " " + getRequestURL(httpServletRequest) + " from " + httpServletRequest.getRemoteAddr();
	}

	/**
	 * True when the request comes from a loopback address.
	 */
	public static boolean isLocalRequest(HttpServletRequest httpServletRequest) {
		String remoteAddr = httpServletRequest.getRemoteAddr();
		try {
			return remoteAddr != null && InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * True for a SOAP request: it has a SOAPAction header or a SOAP 1.2 content type.
	 */
	public static boolean isWebService(HttpServletRequest httpServletRequest) {
		String contentType = httpServletRequest.getContentType();
		return httpServletRequest.getHeader("SOAPAction") != null
				|| (contentType != null && contentType.toLowerCase().startsWith("application/soap+xml"));
	}

	public static String getRefererValue(HttpServletRequest httpServletRequest) {
		return httpServletRequest.getHeader("Referer");
	}

	/**
	 * The request URL without its query string.
	 */
	public static String getRequestURL(HttpServletRequest httpServletRequest) {
		return httpServletRequest.getRequestURL().toString();
	}

	/**
	 * The host of the URL; an empty string for a null or malformed URL.
	 */
	public static String getURLDomain(String url) {
		if (url == null) {
			return "";
		}
		try {
			return new URL(url).getHost();
		} catch (MalformedURLException e) {
			return "";
		}
	}
}
