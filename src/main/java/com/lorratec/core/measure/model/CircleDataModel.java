package com.lorratec.core.measure.model;

/**
 * Measure of a circle.
 */
public class CircleDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public CircleDataModel(boolean isSaved) {
		// The type is fixed here; only the saved flag comes from the caller.
		super(isSaved, MeasureType.CIRCLE);
	}
}
