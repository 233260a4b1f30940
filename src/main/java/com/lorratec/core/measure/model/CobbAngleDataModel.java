package com.lorratec.core.measure.model;

/**
 * Measure of a Cobb angle between two lines (points 1 to 4).
 */
public class CobbAngleDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public CobbAngleDataModel(boolean isSaved) {
		// COBB_ANGLE, not ANGLE: the two measures keep separate types.
		super(isSaved, MeasureType.COBB_ANGLE);
	}
}
