package com.lorratec.core.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RepublishActionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RepublishActionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Study"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="layout" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="publicationQueue" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="anonymized" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="format" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepublishActionType", propOrder = { "study" })
public class RepublishActionType{

	// Only this property is an element; all the others map to XML attributes.
	@XmlElement(name = "Study", required = true)
	protected StudyType study;
	@XmlAttribute
	protected String id;
	@XmlAttribute(required = true)
	protected String layout;
	// As a primitive, an omitted attribute reads as 0 and is always written on output.
	@XmlAttribute(required = true)
	protected int publicationQueue;
	// Stored as a Boolean so that an absent attribute can be told apart from false. The getter
	// turns null into false.
	@XmlAttribute
	protected Boolean anonymized;
	@XmlAttribute(required = true)
	protected String format;

	/**
	 * Gets the value of the study property.
	 * 
	 * possible object is {@link StudyType }
	 * 
	 */
	public StudyType getStudy() {
		return study;
	}

	/**
	 * Sets the value of the study property.
	 * 
	 * allowed object is {@link StudyType }
	 * 
	 */
	public void setStudy(StudyType value) {
		this.study = value;
	}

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
	 * Gets the value of the layout property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * Sets the value of the layout property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setLayout(String value) {
		this.layout = value;
	}

	/**
	 * Gets the value of the publicationQueue property.
	 * 
	 */
	public int getPublicationQueue() {
		return publicationQueue;
	}

	/**
	 * Sets the value of the publicationQueue property.
	 * 
	 */
	public void setPublicationQueue(int value) {
		this.publicationQueue = value;
	}

	/**
	 * Gets the value of the anonymized property.
	 * 
	 */
	public boolean isAnonymized() {
		// An absent attribute reads as the schema default of false.
		if (anonymized == null) {
			return false;
		}
		else {
			return anonymized;
		}
	}

	/**
	 * Sets the value of the anonymized property.
	 * 
	 */
	public void setAnonymized(Boolean value) {
		this.anonymized = value;
	}

	/**
	 * Gets the value of the format property.
	 * 
	 * possible object is {@link String }
	 * 
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the value of the format property.
	 * 
	 * allowed object is {@link String }
	 * 
	 */
	public void setFormat(String value) {
		this.format = value;
	}

}
