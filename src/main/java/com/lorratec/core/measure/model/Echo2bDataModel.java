package com.lorratec.core.measure.model;

/**
 * Measure of an ultrasound measure of kind 2b.
 */
public class Echo2bDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public Echo2bDataModel(boolean isSaved) {
		// The kind is fixed here; copy keeps it, but reading a stored block may replace it.
		super(isSaved, MeasureType.ECHO2B);
	}
}
