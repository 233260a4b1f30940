/*
 * Builds a tracker with two dated entries and asks the manual evolution computer, given a base
 * entry and no compared entry, whether a global evolution is available for the distance lesion
 * type; it must not be.
 */
package com.lorratec.evolution;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

/**
 * Evolutions of a measure follow-up are computed from a base entry to a compared entry.
 */
class EvolutionComputerTest {

	@Test
	void globalEvolutionIsUnavailableWhileOnlyTheBaseIsChosen() {
		MeasureTrackerEntry base = new MeasureTrackerEntry();
		base.setId("E1");
		base.setEntryDate(new GregorianCalendar(2024, 0, 1));
		MeasureTrackerEntry later = new MeasureTrackerEntry();
		later.setId("E2");
		// GregorianCalendar months are zero-based, so this entry falls one month after the base.
		later.setEntryDate(new GregorianCalendar(2024, 1, 1));
		MeasureTrackerDataModel tracker = new MeasureTrackerDataModel();
		tracker.addEntry(base);
		tracker.addEntry(later);

		EvolutionComputer computer = EvolutionComputerFactory.getManualEvolutionComputer(tracker, base, null);

		assertFalse(computer.isGlobalEvolutionAvailable(MeasureTrackerLesionTypeIdentifier.DISTANCE_MM));
	}
}
