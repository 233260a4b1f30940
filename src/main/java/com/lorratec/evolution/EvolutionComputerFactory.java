package com.lorratec.evolution;

import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;

/**
 * A factory to generate different evolution computers, depending on the protocol used by the MeasureTracker given to an
 * EvolutionComputer. The EvolutionComputerfactory is designed to contain the manual generation of each protocol, and to
 * constrain an unique access on the {@link EvolutionComputer} creation.
 */
public class EvolutionComputerFactory
{
	/**
	 * This method generate an evolution computer that contains the logic to perform evolutions on a {@link MeasureTrackerDataModel} for the
	 * computer to use depending on the protocol set on this tracker.<br>
	 * The protocol is defined before the generation of the computer and the factory does not deal with the handling of
	 * protocol change/
	 * @param tracker The tracker on which evolution will be computed.
	 * @return The computer with the correct logic linked for the given {@link MeasureTrackerDataModel}. This computer is optimized for the
	 *         protocol set at its construction and cannot handle protocol changes without being rebuilt.
	 */
	public static EvolutionComputer getReportEvolutionComputer(MeasureTrackerDataModel tracker)
	{
		if (tracker == null)
		{
			throw new IllegalArgumentException("The provided MeasureTrackerDataModel cannot be null !");
		}

		// The computer is bound to the protocol at creation time; a later protocol change needs a
		// new computer.
		switch (tracker.getProtocol())
		{
		case FREE:
			// FREE mode gets the nadir-based computer, not the previous-entry one.
			return new FreeModeNadirEvolutionComputer(tracker);
		// Throwing an exception in the cas of protocol non yet handled by the factory allow
		// the user of this class to presume that this evolution computer will handle the evolution
		// with the right logic (avoiding any silence changes with default cases).
		default:
			throw new IllegalArgumentException("The protocol mode [" + tracker.getProtocol()
					+ "] is not supported by the EvolutionComputerfactory !");
		}
	}

	/**
	 * This {@link EvolutionComputer} is a custom {@link EvolutionComputer}. The base and the target are set up
	 * manually.
	 */
	public static EvolutionComputer getManualEvolutionComputer(MeasureTrackerDataModel tracker,
			MeasureTrackerEntry base, MeasureTrackerEntry target)
	{

		// No null checks here; the base and target are kept exactly as given, and a null makes
		// evolutions unavailable.
		return new ManualEvolutionComputer(tracker, base, target);
	}
}
