/*
 * Carries, from a MeasureTrackerClient, a lesion added to a tracker entry, together with a flag
 * telling listeners whether the entry is new. All three values are fixed at construction and are
 * only read back through getters; the event does not check that the lesion belongs to the entry.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class AddNewLesionEvent extends Event<MeasureTrackerClient>{

	private MeasureTrackerEntry entry;
	private MeasureTrackerLesion lesion;
	private boolean isNewEntry;
	
	public AddNewLesionEvent(MeasureTrackerClient source, MeasureTrackerEntry entry, MeasureTrackerLesion lesion, boolean isNewEntry) {
		super(source);
		this.entry = entry;
		this.lesion = lesion;
		this.isNewEntry = isNewEntry;
	}
	
	/**
	 * @return the entry
	 */
	public MeasureTrackerEntry getMeasureTrackerEntry() {
		return entry;
	}
	
	/**
	 * @return the lesion
	 */
	public MeasureTrackerLesion getMeasureTrackerLesion() {
		return lesion;
	}
	
	/**
	 * @return the isNewEntry
	 */
	public boolean isNewEntry() {
		return isNewEntry;
	}

}
