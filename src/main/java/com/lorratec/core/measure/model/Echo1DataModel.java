package com.lorratec.core.measure.model;

/**
 * Measure of an ultrasound measure of the first kind.
 */
public class Echo1DataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public Echo1DataModel(boolean isSaved) {
		// Fixed to ECHO1; the class alone decides the measure type.
		super(isSaved, MeasureType.ECHO1);
	}
}
