package com.lorratec.model.core.enums;

import com.lorratec.model.core.Modality;

/**
 * The DICOM modalities (0008,0060) known by name.
 */
public enum StandardModality {
	CR("Computed Radiography"),
	CT("Computed Tomography"),
	DX("Digital Radiography"),
	ES("Endoscopy"),
	IO("Intra-oral Radiography"),
	MG("Mammography"),
	MR("Magnetic Resonance"),
	NM("Nuclear Medicine"),
	OT("Other"),
	PT("Positron emission tomography"),
	RF("Radio Fluoroscopy"),
	RTDOSE("Radiotherapy Dose"),
	RTSTRUCT("Radiotherapy Structure Set"),
	SC("Secondary Capture"),
	SEG("Segmentation"),
	SR("Structured Report"),
	US("Ultrasound"),
	XA("X-Ray Angiography"),
	XC("External-camera Photography");

	private final String description;

	private StandardModality(String description) {
		this.description = description;
	}

	/**
	 * @return the DICOM acronym, such as "CT"
	 */
	public String getAcronym() {
		return name();
	}

	public String getDescription() {
		return description;
	}

	public Modality toModality() {
		// A new Modality on each call, so changing one returned object leaves the others as they
		// are.
		return new Modality(getAcronym(), description);
	}

	/**
	 * @return the modality of the acronym (case ignored), or null when it is not a standard one
	 */
	public static Modality getModality(String acronym) {
		if (acronym == null) {
			return null;
		}
		for (StandardModality modality : values()) {
			// " ct " and "Ct" both give CT.
			if (modality.name().equalsIgnoreCase(acronym.trim())) {
				return modality.toModality();
			}
		}
		return null;
	}
}
