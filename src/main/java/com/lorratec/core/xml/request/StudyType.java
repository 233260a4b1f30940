package com.lorratec.core.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for StudyType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StudyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Patient"/>
 *         &lt;element ref="{}Series"/>
 *       &lt;/sequence>
 *       &lt;attribute name="uid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StudyType", propOrder = { "patient", "series" })
public class StudyType{

	// Patient and Series are written in this order, as fixed by propOrder; uid is an attribute.
	@XmlElement(name = "Patient", required = true)
	protected Patient patient;
	@XmlElement(name = "Series", required = true)
	protected Series series;
	@XmlAttribute(required = true)
	protected String uid;

	/**
	 * Gets the value of the patient property.
	 * 
	 * possible object is {@link Patient }
	 * 
	 */
	public Patient getPatient() {
		return patient;
	}

	/**
	 * Sets the value of the patient property.
	 * 
	 * allowed object is {@link Patient }
	 * 
	 */
	public void setPatient(Patient value) {
		this.patient = value;
	}

	/**
	 * Gets the value of the series property.
	 * 
	 * possible object is {@link Series }
	 * 
	 */
	public Series getSeries() {
		return series;
	}

	/**
	 * Sets the value of the series property.
	 * 
	 * allowed object is {@link Series }
	 * 
	 */
	public void setSeries(Series value) {
		this.series = value;
	}

	/**
	 * Gets the value of the uid property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Sets the value of the uid property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setUid(String value) {
		this.uid = value;
	}

}
