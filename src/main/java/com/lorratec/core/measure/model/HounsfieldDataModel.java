package com.lorratec.core.measure.model;

/**
 * Measure of the Hounsfield value at a point.
 */
public class HounsfieldDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public HounsfieldDataModel(boolean isSaved) {
		// The kind is fixed here; copy keeps it, but reading may replace it.
		super(isSaved, MeasureType.HOUNSFIELD);
	}
}
