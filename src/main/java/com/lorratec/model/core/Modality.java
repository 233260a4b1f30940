/*
 * Mutable bean pairing a DICOM modality acronym with a description; equality and hashing rest on
 * the acronym alone.
 */
package com.lorratec.model.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * A DICOM modality: its acronym (such as "CT") and description.
 */
public class Modality implements Serializable {
	private static final long serialVersionUID = 1L;

	private String acronym;
	private String description;

	public Modality() {
	}

	public Modality(String acronym, String description) {
		this.acronym = acronym;
		this.description = description;
	}

	public String getAcronym() {
		return acronym;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		// Descriptions are ignored, so CT with one description equals CT with another or with
		// none; two null acronyms are equal too.
		return obj instanceof Modality && Objects.equals(acronym, ((Modality) obj).acronym);
	}

	@Override
	public int hashCode() {
		// Hashes only the acronym to match equals, so changing the acronym of a modality held in a
		// hash set or map loses it there.
		return Objects.hashCode(acronym);
	}

	@Override
	public String toString() {
		return acronym;
	}
}
