package com.lorratec.core.measure.model;

/**
 * Measure of a rectangle given by two opposite corners.
 */
public class RectangleDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public RectangleDataModel(boolean isSaved) {
		// Adds no fields, so copying and streaming are those of MeasureDataModel.
		super(isSaved, MeasureType.RECTANGLE);
	}
}
