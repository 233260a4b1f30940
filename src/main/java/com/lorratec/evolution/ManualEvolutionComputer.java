/*
 * Fixes the base and compared entries at construction rather than deriving them from the tracker.
 */
package com.lorratec.evolution;

import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

public class ManualEvolutionComputer extends EvolutionComputer
{
	private MeasureTrackerEntry	base;

	private MeasureTrackerEntry	target;

	public ManualEvolutionComputer(MeasureTrackerDataModel tracker, MeasureTrackerEntry base,
			MeasureTrackerEntry target)
	{
		super(tracker);
		this.base = base;
		this.target = target;
	}

	/**
	 * Ignores the identifier, so all lesion types share one base; a null base makes the
	 * availability checks return false.
	 */
	@Override
	public MeasureTrackerEntry getBaseEntry(MeasureTrackerLesionTypeIdentifier identifier)
	{
		return base;
	}

	@Override
	public MeasureTrackerEntry getComparedEntry()
	{
		return target;
	}
}
