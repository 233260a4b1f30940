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
 *         &lt;element ref="{}PatientName"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "patientName" })
@XmlRootElement(name = "Patient")
public class Patient{

	// The field is marked required, but nothing here checks it on set; it can stay null when built
	// in code.
	@XmlElement(name = "PatientName", required = true)
	protected String patientName;

	/**
	 * Gets the value of the patientName property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getPatientName() {
		return patientName;
	}

	/**
	 * Sets the value of the patientName property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setPatientName(String value) {
		this.patientName = value;
	}

}
