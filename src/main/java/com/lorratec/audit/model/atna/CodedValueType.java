package com.lorratec.audit.model.atna;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Coded value of the DICOM audit message schema (CodedValueType): a code, the system of the code
 * and the texts that show it.
 *
 * <pre>
 * &lt;complexType name="CodedValueType"&gt;
 *   &lt;attribute name="csd-code" use="required" type="token" /&gt;
 *   &lt;attribute name="codeSystemName" type="token" /&gt;
 *   &lt;attribute name="displayName" type="token" /&gt;
 *   &lt;attribute name="originalText" type="token" /&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Two coded values are equal when their code and code system are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodedValueType")
public class CodedValueType {

	/**
	 * Reading collapses each token attribute: leading and trailing spaces go and inner runs of
	 * spaces become one, so " 110100 " reads as "110100".
	 */
	@XmlAttribute(name = "csd-code", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String csdCode;

	@XmlAttribute(name = "codeSystemName")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String codeSystemName;

	@XmlAttribute(name = "displayName")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String displayName;

	@XmlAttribute(name = "originalText")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String originalText;

	public String getCsdCode() {
		return csdCode;
	}

	public void setCsdCode(final String value) {
		this.csdCode = value;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public void setCodeSystemName(final String value) {
		this.codeSystemName = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String value) {
		this.displayName = value;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(final String value) {
		this.originalText = value;
	}

	@Override
	public boolean equals(final Object obj) {
		// Classes must match exactly, so an EventID never equals a RoleIDCode with the same code
		// and code system.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final CodedValueType other = (CodedValueType) obj;
		// Display name and original text are left out, so one code with two labels is one value;
		// hashCode must use these same two fields.
		return Objects.equals(csdCode, other.csdCode) && Objects.equals(codeSystemName, other.codeSystemName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(csdCode, codeSystemName);
	}
}
