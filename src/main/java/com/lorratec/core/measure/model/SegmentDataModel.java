package com.lorratec.core.measure.model;

/**
 * Measure of a segment between two points.
 */
public class SegmentDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public SegmentDataModel(boolean isSaved) {
		// Adds no fields, so MeasureDataModel does all copying and streaming.
		super(isSaved, MeasureType.SEGMENT);
	}
}
