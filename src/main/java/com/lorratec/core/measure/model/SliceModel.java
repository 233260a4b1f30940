package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * A slice a measure was drawn on: its document (elId), its SOP instance UID (followed by "|" and
 * the frame index for a frame of a multi-frame image), its series, its pixel spacing and whether
 * it is the annotated slice (the one of the current document).
 */
public class SliceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private SerieModel serie;
	private String elId;
	private String sop;
	private boolean annotated;
	private PixelSpacingModel pixelSpacing;
	/**
	 * The slice has a calibrated flag of its own, beside the one of its series.
	 */
	private boolean calibrated;

	public SerieModel getSerie() {
		return serie;
	}

	public void setSerie(SerieModel serie) {
		this.serie = serie;
	}

	public String getElId() {
		return elId;
	}

	public void setElId(String elId) {
		this.elId = elId;
	}

	public String getSOP() {
		return sop;
	}

	public void setSOP(String sop) {
		this.sop = sop;
	}

	public boolean isAnnotated() {
		return annotated;
	}

	public void setAnnotated(boolean annotated) {
		this.annotated = annotated;
	}

	public PixelSpacingModel getPixelSpacing() {
		return pixelSpacing;
	}

	public void setPixelSpacing(PixelSpacingModel pixelSpacing) {
		this.pixelSpacing = pixelSpacing;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public SliceModel copy() {
		// A deep copy: the series, with its study, and the pixel spacing are copied, so the copy
		// shares no mutable object with this slice.
		SliceModel copy = new SliceModel();
		copy.serie = serie != null ? serie.copy() : null;
		copy.elId = elId;
		copy.sop = sop;
		// Copied as it is, so the copy still counts as the annotated slice.
		copy.annotated = annotated;
		copy.pixelSpacing = pixelSpacing != null ? pixelSpacing.copy() : null;
		copy.calibrated = calibrated;
		return copy;
	}
}
