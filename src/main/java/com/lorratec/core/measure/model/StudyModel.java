package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * The study of the series a measure was drawn on.
 */
public class StudyModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String studyUID;

	public StudyModel() {
	}

	public StudyModel(String studyUID) {
		this.studyUID = studyUID;
	}

	public String getStudyUID() {
		return studyUID;
	}

	public void setStudyUID(String studyUID) {
		this.studyUID = studyUID;
	}

	public StudyModel copy() {
		// Only the UID, an immutable string, is held, so a new model is a full copy.
		return new StudyModel(studyUID);
	}
}
