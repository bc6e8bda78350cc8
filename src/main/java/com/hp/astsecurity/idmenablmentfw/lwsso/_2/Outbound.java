package com.hp.astsecurity.idmenablmentfw.lwsso._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

/**
 * The outbound web services and the handler each one uses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Outbound {

	private List<Service> service = new ArrayList<Service>();

	public List<Service> getService() {
		return service;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Service {

		/**
		 * The handler element, such as an outLwsso element.
		 */
		@XmlAnyElement(lax = true)
		private Object handler;

		public Object getHandler() {
			return handler;
		}
	}
}
