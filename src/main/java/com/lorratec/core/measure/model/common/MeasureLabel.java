package com.lorratec.core.measure.model.common;

/**
 * Label that a measure carries for a use which restricts what the user may do with it.
 * A measure without the label is not restricted: see MeasureDataModel.getMeasureLabel.
 */
public enum MeasureLabel {
	/**
	 * No restriction.
	 */
	NONE(true, true),
	/**
	 * The measure is part of a measure follow-up: it may neither be edited nor deleted.
	 */
	MEASURE_TRACKER(false, false);

	/**
	 * Both flags are fixed for each constant. A new label has to give both in its constructor
	 * call.
	 */
	private final boolean canEdit;
	private final boolean canDelete;

	private MeasureLabel(boolean canEdit, boolean canDelete) {
		this.canEdit = canEdit;
		this.canDelete = canDelete;
	}

	public boolean canEdit() {
		return canEdit;
	}

	public boolean canDelete() {
		return canDelete;
	}
}
