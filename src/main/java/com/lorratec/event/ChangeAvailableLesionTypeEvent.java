/*
 * Tells listeners, from a MeasureTrackerLesionTypeManager, which lesion type identifiers are now
 * available.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.util.List;

import lorratec.util.event.Event;

public class ChangeAvailableLesionTypeEvent extends Event<MeasureTrackerLesionTypeManager> {
	
	private List<MeasureTrackerLesionTypeIdentifier> identifiers;

	public ChangeAvailableLesionTypeEvent(MeasureTrackerLesionTypeManager source, List<MeasureTrackerLesionTypeIdentifier> identifiers) {
		super(source);
		
		// The list is kept by reference, so later changes made by the sender show through
		// getIdentifiers.
		this.identifiers = identifiers;
	}

	/**
	 * @return the identifiers
	 */
	public List<MeasureTrackerLesionTypeIdentifier> getIdentifiers() {
		return identifiers;
	}

}
