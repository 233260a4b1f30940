package com.lorratec.core.measure.model;

/**
 * Measure of an ellipse.
 */
public class EllipseDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public EllipseDataModel(boolean isSaved) {
		// The kind is fixed here; copy keeps it, but reading may replace it.
		super(isSaved, MeasureType.ELLIPSE);
	}
}
