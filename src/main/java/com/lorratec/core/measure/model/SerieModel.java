/*
 * Describes the series of the slice a measure was drawn on: its UID, description, voxel spacing,
 * calibration flag and owning study. copy builds a new object whose spacing and study are new
 * objects made by their own copy methods.
 */
package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * The series of the slice a measure was drawn on.
 */
public class SerieModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serieUID;
	private String serieDescription;
	private VoxelSpacingModel voxelSpacing;
	private boolean calibrated;
	private StudyModel study;

	public String getSerieUID() {
		return serieUID;
	}

	public void setSerieUID(String serieUID) {
		this.serieUID = serieUID;
	}

	public String getSerieDescription() {
		return serieDescription;
	}

	public void setSerieDescription(String serieDescription) {
		this.serieDescription = serieDescription;
	}

	public VoxelSpacingModel getVoxelSpacing() {
		return voxelSpacing;
	}

	public void setVoxelSpacing(VoxelSpacingModel voxelSpacing) {
		this.voxelSpacing = voxelSpacing;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public StudyModel getStudy() {
		return study;
	}

	public void setStudy(StudyModel study) {
		this.study = study;
	}

	public SerieModel copy() {
		SerieModel copy = new SerieModel();
		copy.serieUID = serieUID;
		copy.serieDescription = serieDescription;
		// A null spacing or study stays null in the copy rather than failing, so a partly filled
		// series can still be copied.
		copy.voxelSpacing = voxelSpacing != null ? voxelSpacing.copy() : null;
		copy.calibrated = calibrated;
		copy.study = study != null ? study.copy() : null;
		return copy;
	}
}
