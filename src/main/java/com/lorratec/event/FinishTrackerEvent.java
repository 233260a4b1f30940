/*
 * Tells listeners whether the source tracker data model is now finished or not, via one flag set
 * at construction.
 */
package com.lorratec.event;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.util.event.Event;

public class FinishTrackerEvent extends Event<MeasureTrackerDataModel> {

	private boolean isFinished;

	public FinishTrackerEvent(MeasureTrackerDataModel source, boolean isFinished) {
		super(source);
		this.isFinished = isFinished;
	}

	public boolean isFinished() {
		return isFinished;
	}

}
