/*
 * Carries an entry and whether it is now selected, sent from a MeasureTrackerEvolutionManager. One
 * event type covers both selection and deselection, and isSelected tells them apart.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.model.MeasureTrackerEntry;

import lorratec.util.event.Event;

public class SelectEntryEvent extends Event<MeasureTrackerEvolutionManager>
{
	private MeasureTrackerEntry	entry;

	private boolean				isSelected;

	public SelectEntryEvent(MeasureTrackerEvolutionManager source, MeasureTrackerEntry entry,
			boolean isSelected)
	{
		super(source);
		this.entry = entry;
		this.isSelected = isSelected;
	}

	public MeasureTrackerEntry getEntry()
	{
		return entry;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

}
