package com.lorratec.core.measure.model;

/**
 * Measure of the RT dose at a point.
 */
public class DosePointerDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public DosePointerDataModel(boolean isSaved) {
		// The type is fixed to DOSE_POINTER; only the saved flag varies.
		super(isSaved, MeasureType.DOSE_POINTER);
	}
}
