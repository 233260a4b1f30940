package com.lorratec.model.core;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.enums.Gender;
import com.lorratec.model.core.enums.IdType;

/**
 * A patient as exchanged with the annotations: identifiers, name, birth date and gender.
 */
public class Patient implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Identifier> identifiers = new ArrayList<>();
	private PersonName name;
	private LocalDate birthDate;
	private Gender gender;

	/**
	 * @return the identifiers; the list is live
	 */
	public List<Identifier> getIdentifiers() {
		return identifiers;
	}

	public void setIdentifiers(List<Identifier> identifiers) {
		// Copies the list, so later changes to the argument do not reach the patient; null gives
		// an empty list.
		this.identifiers = identifiers != null ? new ArrayList<>(identifiers) : new ArrayList<>();
	}

	public void addIdentifier(Identifier identifier) {
		identifiers.add(identifier);
	}

	/**
	 * @return the first identifier of the kind given by the issuer, or null
	 */
	public Identifier getId(IdType type, String issuer) {
		for (Identifier identifier : identifiers) {
			// Objects.equals lets a null issuer match only identifiers without an issuer.
			if (identifier.getType() == type && Objects.equals(identifier.getIssuer(), issuer)) {
				return identifier;
			}
		}
		return null;
	}

	/**
	 * @return the first primary identifier, or null
	 */
	@JsonIgnore
	public Identifier getPrimaryId() {
		// Returns the first primary identifier in list order, even when several are present.
		for (Identifier identifier : identifiers) {
			if (identifier.getType() == IdType.PRIMARY) {
				return identifier;
			}
		}
		return null;
	}

	public PersonName getName() {
		return name;
	}

	public void setName(PersonName name) {
		this.name = name;
	}

	/**
	 * @return the name as plain text, for the places (such as the audit trail) that need it in
	 *         clear; null without name
	 */
	@JsonIgnore
	public String getUnsecurePatientName() {
		// An empty name gives "" rather than null.
		return name != null ? name.toString() : null;
	}

	public LocalDate getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(LocalDate birthDate) {
		this.birthDate = birthDate;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}
}
