/*
 * Mutable bean for a series: internal id, DICOM instance UID, description, modality, calibration
 * flag and owning study. It is the middle link SemanticAnnotation follows from an annotated image
 * to its study and patient.
 */
package com.lorratec.model.core;

import java.io.Serializable;

/**
 * A series as exchanged with the annotations. The internal id is the id of the document (elId)
 * that holds the series.
 */
public class Series implements Serializable {
	private static final long serialVersionUID = 1L;

	private String internalId;
	private String instanceUid;
	private String description;
	/**
	 * Compared by acronym only, through Modality.equals.
	 */
	private Modality modality;
	private boolean calibrated;
	/**
	 * A null study makes the study and patient lookups of SemanticAnnotation return null.
	 */
	private Study study;

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public String getInstanceUid() {
		return instanceUid;
	}

	public void setInstanceUid(String instanceUid) {
		this.instanceUid = instanceUid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Modality getModality() {
		return modality;
	}

	public void setModality(Modality modality) {
		this.modality = modality;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public Study getStudy() {
		return study;
	}

	public void setStudy(Study study) {
		this.study = study;
	}

	@Override
	public String toString() {
		// Shows both ids, e.g. "Series [1.2.3, 42]"; a missing one prints as "null".
		return "Series [" + instanceUid + ", " + internalId + "]";
	}
}
