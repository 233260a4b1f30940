package com.lorratec.core.measure.model;

/**
 * Measure of standardised uptake values of a PET sphere.
 */
public class SUVDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public SUVDataModel(boolean isSaved) {
		// Adds no fields; copying and streaming are inherited from MeasureDataModel.
		super(isSaved, MeasureType.SUV);
	}
}
