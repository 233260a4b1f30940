package com.lorratec.core.measure.model;

/**
 * Measure of the pixel values inside a region: ROI_CIRCLE, ROI_RECTANGLE or ROI_POLY.
 */
public class RoiDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 * @param type the shape of the region
	 */
	public RoiDataModel(boolean isSaved, MeasureType type) {
		// The factory passes only ROI_CIRCLE, ROI_POLY or ROI_RECTANGLE here, and copies keep that
		// shape.
		super(isSaved, type);
	}
}
