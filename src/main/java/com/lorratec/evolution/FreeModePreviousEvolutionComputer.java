package com.lorratec.evolution;

import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The evolution computer for the {@link ProtocolMode#FREE} protocol mode.
 */
public class FreeModePreviousEvolutionComputer extends EvolutionComputer
{

	/**
	 * Builds a new instance of evolution computer for the {@link ProtocolMode#FREE} protocole. The provided
	 * {@link MeasureTrackerDataModel} will be used as base for evolutions performed.
	 * @param tracker The tracker on which evolution will be computed.
	 */
	public FreeModePreviousEvolutionComputer(MeasureTrackerDataModel tracker)
	{
		super(tracker);
	}

	/**
	 * Returns the previous {@link MeasureTrackerEntry} as base. If there are less than 2 entries,
	 * <code>null</code> will be returned.
	 */
	@Override
	public MeasureTrackerEntry getBaseEntry(MeasureTrackerLesionTypeIdentifier identifier)
	{
		List<MeasureTrackerEntry> entries = new ArrayList<MeasureTrackerEntry>(tracker.getEntries());

		// Below two entries there is no earlier entry, so no base exists.
		if (entries.size() < 2) return null;

		Collections.sort(entries);

		// Second to last in natural order, that is, the entry just before the compared one.
		return entries.get(entries.size() - 2);
	}

	/**
	 * Returns the {@link MeasureTrackerEntry} with the <b>GREATEST DATE</b> between all the entries to compute as
	 * target. If there is only one entry, <code>null</code> will be returned.
	 */
	@Override
	public MeasureTrackerEntry getComparedEntry()
	{
		List<MeasureTrackerEntry> entries = new ArrayList<MeasureTrackerEntry>(tracker.getEntries());

		if (entries.size() < 2) return null;

		Collections.sort(entries);
		return entries.get(entries.size() - 1);
	}

}
