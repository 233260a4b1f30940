/*
 * Mutable bean for a person's family and given names, which toString renders as plain text for
 * Patient.getUnsecurePatientName.
 */
package com.lorratec.model.core;

import java.io.Serializable;

/**
 * The name of a person: family name and given name.
 */
public class PersonName implements Serializable {
	private static final long serialVersionUID = 1L;

	private String familyName;
	private String givenName;

	public PersonName() {
	}

	public PersonName(String familyName, String givenName) {
		this.familyName = familyName;
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	/**
	 * @return the names present, joined with a space
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Null and empty parts are skipped, so ("Doe", null) gives "Doe" and (null, "Ann") gives
		// "Ann".
		if (familyName != null && !familyName.isEmpty()) {
			sb.append(familyName);
		}
		if (givenName != null && !givenName.isEmpty()) {
			// The space goes in only after a family name, so ("Doe", "Ann") gives "Doe Ann" and
			// two missing parts give an empty string.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(givenName);
		}
		return sb.toString();
	}
}
