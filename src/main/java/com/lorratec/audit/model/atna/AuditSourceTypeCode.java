package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Source identification content
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="csd-code" use="required" type="String" /&gt;
 *       &lt;attribute name="codeSystemName" type="String" /&gt;
 *       &lt;attribute name="displayName" type="String" /&gt;
 *       &lt;attribute name="originalText" type="String" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AuditSourceTypeCode")
public class AuditSourceTypeCode {

	/** The csd code. */
	@XmlAttribute(name = "csd-code", required = true)
	protected String csdCode;

	/** The code system name. */
	@XmlAttribute(name = "codeSystemName")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String codeSystemName;

	/** The display name. */
	@XmlAttribute(name = "displayName")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String displayName;

	/** The original text. */
	@XmlAttribute(name = "originalText")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String originalText;

	/**
	 * Gets the value of the csdCode property.
	 * @return the csd codepossible object is {@link String}
	 */
	public String getCsdCode() {
		// Not passed through CollapsedStringAdapter, unlike the other attributes, so whitespace in
		// csd-code is kept as is.
		return csdCode;
	}

	/**
	 * Sets the value of the csdCode property.
	 * @param value allowed object is {@link String}
	 */
	public void setCsdCode(String value) {
		this.csdCode = value;
	}

	/**
	 * Gets the value of the codeSystemName property.
	 * @return the code system namepossible object is {@link String}
	 */
	public String getCodeSystemName() {
		return codeSystemName;
	}

	/**
	 * Sets the value of the codeSystemName property.
	 * @param value allowed object is {@link String}
	 */
	public void setCodeSystemName(String value) {
		this.codeSystemName = value;
	}

	/**
	 * Gets the value of the displayName property.
	 * @return the display namepossible object is {@link String}
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the value of the displayName property.
	 * @param value allowed object is {@link String}
	 */
	public void setDisplayName(String value) {
		this.displayName = value;
	}

	/**
	 * Gets the value of the originalText property.
	 * @return the original textpossible object is {@link String}
	 */
	public String getOriginalText() {
		return originalText;
	}

	/**
	 * Sets the value of the originalText property.
	 * @param value allowed object is {@link String}
	 */
	public void setOriginalText(String value) {
		this.originalText = value;
	}

}
