/*
 * JAXB-bound holder for the outbound section of the web service configuration, filled field by
 * field.
 */
package com.hp.astsecurity.idmenablmentfw.lwsso._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WebService {

	private Outbound outbound;

	public Outbound getOutbound() {
		return outbound;
	}
}
