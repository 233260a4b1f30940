/*
 * Tells listeners that a MeasureTrackerClient set a new baseline, passing the tracker entry
 * chosen.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;

import lorratec.util.event.Event;

public class ChangeBaselineEvent extends Event<MeasureTrackerClient> {
	
	private MeasureTrackerEntry entry;

	public ChangeBaselineEvent(MeasureTrackerClient source, MeasureTrackerEntry entry) {
		super(source);
		this.entry = entry;
	}
	
	/**
	 * @return the entry
	 */
	public MeasureTrackerEntry getMeasureTrackerEntry() {
		return entry;
	}

}
