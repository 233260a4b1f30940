/*
 * Mutable bean for one annotated image: its SOP instance and class UIDs, a calibration flag, its
 * series and its technical data. SemanticAnnotation follows image, then series, study and patient
 * through these links.
 */
package com.lorratec.model.core;

import java.io.Serializable;

/**
 * An image an annotation was made on.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sopInstanceUid;
	private String sopClassUid;
	private boolean calibrated;
	/**
	 * When null, the series, study and patient lookups of SemanticAnnotation return null for this
	 * image.
	 */
	private Series series;
	/**
	 * When null, retrieveAnnotatedImage cannot mark this image as annotated and falls back to the
	 * first image.
	 */
	private ImageTechnicalData technicalData;

	public String getSopInstanceUid() {
		return sopInstanceUid;
	}

	public void setSopInstanceUid(String sopInstanceUid) {
		this.sopInstanceUid = sopInstanceUid;
	}

	public String getSopClassUid() {
		return sopClassUid;
	}

	public void setSopClassUid(String sopClassUid) {
		this.sopClassUid = sopClassUid;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public Series getSeries() {
		return series;
	}

	public void setSeries(Series series) {
		this.series = series;
	}

	public ImageTechnicalData getTechnicalData() {
		return technicalData;
	}

	public void setTechnicalData(ImageTechnicalData technicalData) {
		this.technicalData = technicalData;
	}
}
