package com.lorratec.model.core;

import java.io.Serializable;
import java.time.LocalDate;

import com.lorratec.model.core.enums.IdType;

/**
 * An identifier of a patient: its value, kind, the issuer (namespace) and issuer OID that gave
 * it, its format and the dates it is valid between.
 */
public class Identifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private String value;
	private IdType type;
	private String issuer;
	private String issuerUid;
	private String format;
	private LocalDate effectiveDate;
	private LocalDate expirationDate;

	public Identifier() {
	}

	public Identifier(String value) {
		this.value = value;
	}

	/**
	 * @param issuer the namespace of the issuer, or null
	 * @param format the format of the value, or null
	 */
	public Identifier(IdType type, String value, String issuer, String format) {
		this.type = type;
		this.value = value;
		this.issuer = issuer;
		this.format = format;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public IdType getType() {
		return type;
	}

	public void setType(IdType type) {
		this.type = type;
	}

	public String getIssuer() {
		return issuer;
	}

	/**
	 * @return this identifier
	 */
	public Identifier setIssuer(String issuer) {
		// Returns this so the issuer can be chained after construction; the other setters return
		// nothing.
		this.issuer = issuer;
		return this;
	}

	public String getIssuerUid() {
		return issuerUid;
	}

	public void setIssuerUid(String issuerUid) {
		this.issuerUid = issuerUid;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public LocalDate getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(LocalDate effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public LocalDate getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(LocalDate expirationDate) {
		this.expirationDate = expirationDate;
	}

	@Override
	public String toString() {
		// Prints the value, then "^^^" and the issuer when the issuer is non-empty. For example,
		// "123" with issuer "HOSP" gives "123^^^HOSP", and with an empty or null issuer just
		// "123".
		return value + (issuer != null && !issuer.isEmpty() ? "^^^" + issuer : "");
	}
}
