package com.lorratec.core.measure.model;

/**
 * Measure of an ultrasound measure of kind 2a.
 */
public class Echo2aDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public Echo2aDataModel(boolean isSaved) {
		// Fixed to ECHO2A, a type of its own beside ECHO1.
		super(isSaved, MeasureType.ECHO2A);
	}
}
