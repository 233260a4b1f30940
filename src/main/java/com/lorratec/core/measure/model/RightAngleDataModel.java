package com.lorratec.core.measure.model;

/**
 * Measure of a right angle drawn from a line.
 */
public class RightAngleDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public RightAngleDataModel(boolean isSaved) {
		// Adds no fields; copying and streaming come from MeasureDataModel.
		super(isSaved, MeasureType.RIGHT_ANGLE);
	}
}
