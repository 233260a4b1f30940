/*
 * Carries one entry and one lesion from a MeasureTrackerClient source; both are fixed at
 * construction, have no setters, and are only read back through the two getters.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class MoveUpDownEvent extends Event<MeasureTrackerClient>
{
	private MeasureTrackerEntry	entry;

	private MeasureTrackerLesion	lesion;

	public MoveUpDownEvent(MeasureTrackerClient source, MeasureTrackerEntry entry,
			MeasureTrackerLesion lesion)
	{
		super(source);
		this.entry = entry;
		this.lesion = lesion;
	}

	public MeasureTrackerEntry getMeasureTrackerEntry()
	{
		return entry;
	}

	public MeasureTrackerLesion getMeasureTrackerLesion()
	{
		return lesion;
	}
}
