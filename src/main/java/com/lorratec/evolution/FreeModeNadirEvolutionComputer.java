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
public class FreeModeNadirEvolutionComputer extends EvolutionComputer
{

	/**
	 * Builds a new instance of evolution computer for the {@link ProtocolMode#FREE} protocole. The provided
	 * {@link MeasureTrackerDataModel} will be used as base for evolutions performed.
	 * @param tracker The tracker on which evolution will be computed.
	 */
	public FreeModeNadirEvolutionComputer(MeasureTrackerDataModel tracker)
	{
		super(tracker);
	}

	/**
	 * Returns the nadir {@link MeasureTrackerEntry} as base. If there is only one entry, <code>null</code> will be
	 * returned.
	 */
	@Override
	public MeasureTrackerEntry getBaseEntry(MeasureTrackerLesionTypeIdentifier identifier)
	{
		// Fewer than two entries mean nothing to compare; the nadir itself comes from the data
		// model, not from computeNadir.
		if (tracker.getEntries().size() < 2) return null;

		return tracker.getNadirEntry(identifier);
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

		// Sorting a copy in natural order puts the latest entry last, leaving the tracker's list
		// untouched.
		Collections.sort(entries);
		return entries.get(entries.size() - 1);
	}

}
