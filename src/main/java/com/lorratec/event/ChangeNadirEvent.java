/*
 * Tells listeners that a MeasureTrackerClient changed the nadir, passing the affected tracker
 * entry.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import lorratec.util.event.Event;

public class ChangeNadirEvent extends Event<MeasureTrackerClient> {

	private MeasureTrackerEntry entry;

	public ChangeNadirEvent(MeasureTrackerClient source, MeasureTrackerEntry entry) {
		super(source);
		this.entry = entry;
	}

	/**
	 * @return the entry
	 */
	public MeasureTrackerEntry getMeasureTrackerEntry() {
		return entry;
	}
	
	public boolean isNadir(MeasureTrackerLesionTypeIdentifier identifier) {
		// Answers by asking the stored entry, so the result reflects the entry's state when this
		// is called.
		return entry.isNadir(identifier);
	}

}
