package com.lorratec.core.measure.model;

/**
 * Measure of a text label.
 */
public class LabelTextDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public LabelTextDataModel(boolean isSaved) {
		// The kind is fixed here; copy keeps it, but reading may replace it.
		super(isSaved, MeasureType.LABEL_TEXT);
	}
}
