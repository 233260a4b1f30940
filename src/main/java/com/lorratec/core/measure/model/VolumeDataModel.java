package com.lorratec.core.measure.model;

/**
 * Measure of a volume detected in a 3D viewer.
 */
public class VolumeDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public VolumeDataModel(boolean isSaved) {
		super(isSaved, MeasureType.VOLUME);
	}

	/**
	 * Lets a subclass keep the volume value under a kind of its own.
	 */
	protected VolumeDataModel(boolean isSaved, MeasureType type) {
		super(isSaved, type);
	}

	/**
	 * @return the volume value, 0 without one
	 */
	public double getVolumeValue() {
		MeasureValueModel volume = getValues().get(MeasureValueType.VOLUME);
		double value = volume != null ? volume.getDoubleValue() : Double.NaN;
		// A missing value and one that is not a number both read as 0: "abc" gives 0.0, so 0 does
		// not tell an empty measure from a zero volume.
		return Double.isNaN(value) ? 0.0 : value;
	}
}
