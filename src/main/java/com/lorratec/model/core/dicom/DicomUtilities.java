package com.lorratec.model.core.dicom;

import com.lorratec.model.core.PersonName;

/**
 * Conversions between the model and DICOM values.
 */
public final class DicomUtilities {

	private static final char COMPONENT_SEPARATOR = '^';

	private DicomUtilities() {
	}

	/**
	 * @return the DICOM person name (PN) of the name: "family^given", without trailing empty
	 *         components; "" for null
	 */
	public static String personNameToString(PersonName personName) {
		if (personName == null) {
			return "";
		}
		String family = personName.getFamilyName() != null ? personName.getFamilyName() : "";
		String given = personName.getGivenName() != null ? personName.getGivenName() : "";
		// Family "Doe" with given "John" gives "Doe^John"; no given name gives "Doe"; a null
		// family with given "John" gives "^John".
		return given.isEmpty() ? family : family + COMPONENT_SEPARATOR + given;
	}

	/**
	 * @param dicomPersonName a DICOM person name (PN), "family^given^middle^prefix^suffix"
	 * @return the name with its family and given components (the given name also holds the middle
	 *         name, after a space); an empty name for null
	 */
	public static PersonName dicomStringToPersonName(String dicomPersonName) {
		PersonName personName = new PersonName();
		if (dicomPersonName == null) {
			return personName;
		}
		// only the alphabetic representation, before any ideographic or phonetic one
		int groupEnd = dicomPersonName.indexOf('=');
		String alphabetic = groupEnd >= 0 ? dicomPersonName.substring(0, groupEnd) : dicomPersonName;
		// The limit -1 keeps empty components, so "Doe^^Paul" still has the middle name at index
		// 2.
		String[] components = alphabetic.split("\\^", -1);
		personName.setFamilyName(components[0].trim());
		if (components.length > 1) {
			String given = components[1].trim();
			if (components.length > 2 && !components[2].trim().isEmpty()) {
				// "Doe^John^Paul" gives family "Doe" and given "John Paul"; an empty middle name
				// adds no space.
				given = given + " " + components[2].trim();
			}
			// Without any "^" the given name is not set at all.
			personName.setGivenName(given);
		}
		return personName;
	}
}
