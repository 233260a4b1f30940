/*
 * Tells listeners, from a MeasureTrackerLesionTypeManager, which lesion type identifier is now
 * selected.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import lorratec.util.event.Event;

public class ChangeSelectedLesionTypeEvent extends Event<MeasureTrackerLesionTypeManager> {
	
	private MeasureTrackerLesionTypeIdentifier identifier;

	public ChangeSelectedLesionTypeEvent(MeasureTrackerLesionTypeManager source, MeasureTrackerLesionTypeIdentifier identifier) {
		super(source);
		
		this.identifier = identifier;
	}

	/**
	 * @return the identifier
	 */
	public MeasureTrackerLesionTypeIdentifier getIdentifier() {
		return identifier;
	}

}
