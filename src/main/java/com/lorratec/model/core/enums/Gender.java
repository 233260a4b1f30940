package com.lorratec.model.core.enums;

/**
 * Sex of a patient, with its DICOM code (0010,0040).
 */
public enum Gender {
	MALE("M"),
	FEMALE("F"),
	OTHER("O");

	private final String dicomCode;

	private Gender(String dicomCode) {
		this.dicomCode = dicomCode;
	}

	public String getDicomCode() {
		return dicomCode;
	}

	/**
	 * @param dicomCode the DICOM code ("M", "F" or "O"), or the constant name, ignoring case
	 * @return the gender, or null for a null, empty or unknown code
	 */
	public static Gender getEnum(String dicomCode) {
		if (dicomCode == null) {
			return null;
		}
		String code = dicomCode.trim();
		for (Gender gender : values()) {
			// Trimmed, then matched on code or name: " m", "Female" and "OTHER" all match; "" and
			// "X" give null.
			if (gender.dicomCode.equalsIgnoreCase(code) || gender.name().equalsIgnoreCase(code)) {
				return gender;
			}
		}
		return null;
	}
}
