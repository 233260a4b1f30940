/*
 * Carries a lesion removal from a MeasureTrackerClient source: the entry, the lesion, and whether
 * the entry itself is removed too. Values are fixed in the constructor and read through getters.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class RemoveLesionEvent extends Event<MeasureTrackerClient>
{
	private MeasureTrackerEntry		entry;

	private MeasureTrackerLesion	lesion;

	private boolean					isEntryRemove;

	public RemoveLesionEvent(MeasureTrackerClient source, MeasureTrackerEntry entry,
			MeasureTrackerLesion lesion, boolean removeEntry)
	{
		super(source);
		isEntryRemove = false;
		this.entry = entry;
		this.lesion = lesion;
		// The removeEntry argument decides what isMeasureTrackerEntryRemoved returns.
		isEntryRemove = removeEntry;
	}

	public MeasureTrackerEntry getMeasureTrackerEntry()
	{
		return entry;
	}

	public MeasureTrackerLesion getMeasureTrackerLesion()
	{
		return lesion;
	}

	public boolean isMeasureTrackerEntryRemoved()
	{
		return isEntryRemove;
	}
}
