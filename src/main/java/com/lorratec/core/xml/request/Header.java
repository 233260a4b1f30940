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
 *         &lt;element ref="{}Id"/>
 *         &lt;element ref="{}Datim"/>
 *         &lt;element ref="{}Source"/>
 *         &lt;element ref="{}Destinations"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "datim", "source", "destinations" })
@XmlRootElement(name = "Header")
public class Header{

	// The element order is fixed by propOrder, and marshalling writes the fields in that order:
	// Id, Datim, Source, then Destinations.
	@XmlElement(name = "Id", required = true)
	protected String id;
	// Datim is stored as raw text; no date parsing or format check happens here.
	@XmlElement(name = "Datim", required = true)
	protected String datim;
	@XmlElement(name = "Source", required = true)
	protected String source;
	// This field holds the wrapper object, not the list itself; it stays null until it is set or
	// read from XML.
	@XmlElement(name = "Destinations", required = true)
	protected DestinationsComplexType destinations;

	/**
	 * Gets the value of the id property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the datim property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getDatim() {
		return datim;
	}

	/**
	 * Sets the value of the datim property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setDatim(String value) {
		this.datim = value;
	}

	/**
	 * Gets the value of the source property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Sets the value of the source property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setSource(String value) {
		this.source = value;
	}

	/**
	 * Gets the value of the destinations property.
	 * 
	 * possible object is {@link DestinationsComplexType }
	 * 
	 */
	public DestinationsComplexType getDestinations() {
		return destinations;
	}

	/**
	 * Sets the value of the destinations property.
	 * 
	 * allowed object is {@link DestinationsComplexType }
	 * 
	 */
	public void setDestinations(DestinationsComplexType value) {
		this.destinations = value;
	}

}
