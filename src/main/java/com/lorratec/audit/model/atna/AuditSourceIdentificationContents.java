package com.lorratec.audit.model.atna;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Active Sources Identification section
 * <p>
 * Java class for AuditSourceIdentificationContents complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="AuditSourceIdentificationContents"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="AuditSourceTypeCode" type="AuditSourceTypeCodeContents" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="AuditEnterpriseSiteID" type="String" /&gt;
 *       &lt;attribute name="AuditSourceID" use="required" type="String" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditSourceIdentificationContents", propOrder = {
    "auditSourceTypeCode"
})
public class AuditSourceIdentificationContents {

	/** The audit source type code. */
	@XmlElement(name = "AuditSourceTypeCode")
	protected List<AuditSourceTypeCode> auditSourceTypeCode;

	/** The audit enterprise site id. */
	@XmlAttribute(name = "AuditEnterpriseSiteID")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String auditEnterpriseSiteID;

	/** The audit source id. */
	@XmlAttribute(name = "AuditSourceID", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String auditSourceID;

	/**
	 * Gets the value of the auditSourceTypeCode property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is
	 * not a <CODE>set</CODE> method for the auditSourceTypeCode property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAuditSourceTypeCode().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link AuditSourceTypeCode }
	 * @return the audit source type code
	 */
	public List<AuditSourceTypeCode> getAuditSourceTypeCode() {
		// Created lazily so JAXB and callers share the same live list; an absent element reads
		// back as an empty list.
		if (auditSourceTypeCode == null) {
			auditSourceTypeCode = new ArrayList<>();
		}
		return auditSourceTypeCode;
	}

	/**
	 * Gets the value of the auditEnterpriseSiteID property.
	 * @return the audit enterprise site idpossible object is {@link String}
	 */
	public String getAuditEnterpriseSiteID() {
		return auditEnterpriseSiteID;
	}

	/**
	 * Sets the value of the auditEnterpriseSiteID property.
	 * @param value allowed object is {@link String}
	 */
	public void setAuditEnterpriseSiteID(String value) {
		this.auditEnterpriseSiteID = value;
	}

	/**
	 * Gets the value of the auditSourceID property.
	 * @return the audit source idpossible object is {@link String}
	 */
	public String getAuditSourceID() {
		return auditSourceID;
	}

	/**
	 * Sets the value of the auditSourceID property.
	 * @param value allowed object is {@link String}
	 */
	public void setAuditSourceID(String value) {
		// Required in the schema, yet nothing here stops null from being stored.
		this.auditSourceID = value;
	}

}
