package com.lorratec.core.measure.model;

/**
 * Measure of an angle between two lines through a vertex (points 1 to 3).
 */
public class AngleDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public AngleDataModel(boolean isSaved) {
		// The class fixes the measure type; callers choose the type by choosing the class.
		super(isSaved, MeasureType.ANGLE);
	}
}
