/*
 * Carries a lesion move from a MeasureTrackerClient source: the entry it leaves, the entry it
 * reaches, and the lesion itself. All four values are set once in the constructor, have no
 * setters, and are only read back through the getters.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class MoveLeftRightEvent extends Event<MeasureTrackerClient>
{
	private MeasureTrackerEntry oldEntry, newEntry;

	private MeasureTrackerLesion	lesion;

	/**
	 * The sender supplies this flag and it is returned as given; the event never inspects oldEntry
	 * itself.
	 */
	private boolean			isOldEntryEmpty;

	public MoveLeftRightEvent(MeasureTrackerClient source, MeasureTrackerEntry oldEntry,
			MeasureTrackerEntry newEntry, MeasureTrackerLesion lesion, boolean isOldEntryEmpty)
	{
		super(source);
		this.oldEntry = oldEntry;
		this.newEntry = newEntry;
		this.lesion = lesion;
		this.isOldEntryEmpty = isOldEntryEmpty;
	}

	public MeasureTrackerEntry getOldMeasureTrackerEntry()
	{
		return oldEntry;
	}

	public MeasureTrackerEntry getNewMeasureTrackerEntry()
	{
		return newEntry;
	}

	public MeasureTrackerLesion getMeasureTrackerLesion()
	{
		return lesion;
	}

	public boolean isOldEntryEmpty()
	{
		return isOldEntryEmpty;
	}
}
