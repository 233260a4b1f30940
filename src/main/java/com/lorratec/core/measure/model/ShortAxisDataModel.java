package com.lorratec.core.measure.model;

/**
 * Measure of a long diameter and its perpendicular short axis.
 */
public class ShortAxisDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public ShortAxisDataModel(boolean isSaved) {
		// Adds no fields; MeasureDataModel handles copying and streaming.
		super(isSaved, MeasureType.SHORT_AXIS);
	}
}
