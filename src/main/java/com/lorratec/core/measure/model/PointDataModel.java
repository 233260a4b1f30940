package com.lorratec.core.measure.model;

/**
 * Measure of a single point.
 */
public class PointDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public PointDataModel(boolean isSaved) {
		// No fields of its own: copying and streaming are left to MeasureDataModel.
		super(isSaved, MeasureType.POINT);
	}
}
