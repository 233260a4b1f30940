package com.lorratec.core.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Header"/>
 *         &lt;element ref="{}Actions"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "header", "actions" })
@XmlRootElement(name = "TmRequest")
public class TmRequest{

	// Header comes before Actions. Both start out null, and the getters return null until they are
	// set or read from XML.
	@XmlElement(name = "Header", required = true)
	protected Header header;
	@XmlElement(name = "Actions", required = true)
	protected Actions actions;

	/**
	 * Gets the value of the header property.
	 * 
	 * possible object is {@link Header }
	 * 
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * Sets the value of the header property.
	 * 
	 * allowed object is {@link Header }
	 * 
	 */
	public void setHeader(Header value) {
		this.header = value;
	}

	/**
	 * Gets the value of the actions property.
	 * 
	 * possible object is {@link Actions }
	 * 
	 */
	public Actions getActions() {
		return actions;
	}

	/**
	 * Sets the value of the actions property.
	 * 
	 * allowed object is {@link Actions }
	 * 
	 */
	public void setActions(Actions value) {
		this.actions = value;
	}
}
