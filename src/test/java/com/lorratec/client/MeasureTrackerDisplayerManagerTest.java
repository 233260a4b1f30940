package com.lorratec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lorratec.model.MeasureTrackerEntry;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * The columns of the measure follow-up table: a stored number of columns outside [3;5] is
 * clamped.
 */
class MeasureTrackerDisplayerManagerTest {

	@Test
	void storedColumnCountBelowTheMinimumShowsThreeColumns() {
		// 1 is below the minimum of 3, so the count must be clamped up.
		thisLorratecApplicationCommon.setProperty("measureFollowUp.numberOfColumns", "1");
		try {
			MeasureTrackerDisplayerManager manager = new MeasureTrackerDisplayerManager(new DefaultEventProducer(), null);
			assertEquals(3, manager.getNumberOfColumns());

			// an existing entry not on screen goes to the last column
			MeasureTrackerEntry entry = new MeasureTrackerEntry();
			manager.newLesionAdded(null, entry, false);
			// With three columns, the last one is at index 2.
			assertEquals(2, manager.getEntryPosition(entry));
		} finally {
			// Restores a valid value because the property is shared with other tests.
			thisLorratecApplicationCommon.setProperty("measureFollowUp.numberOfColumns",
					Integer.toString(MeasureTrackerDisplayerManager.MIN_NUMBER_OF_ENTRIES));
		}
	}
}
