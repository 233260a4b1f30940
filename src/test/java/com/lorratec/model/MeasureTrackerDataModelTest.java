/*
 * Checks how a lesion moved to the right is placed when its target cell is taken. Three dated
 * entries each hold target lesions at given positions. Moving one lesion must skip positions that
 * lesions of other entries already use.
 */
package com.lorratec.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Lesions of a measure follow-up are laid out in lines shared by all its entries.
 */
class MeasureTrackerDataModelTest {

	/**
	 * Builds an entry dated in January 2024 (GregorianCalendar months start at 0), with the day as
	 * given, and adds the lesions in order.
	 */
	private static MeasureTrackerEntry entry(String id, int day, MeasureTrackerLesion... lesions) {
		MeasureTrackerEntry entry = new MeasureTrackerEntry();
		entry.setId(id);
		entry.setEntryDate(new GregorianCalendar(2024, 0, day));
		for (MeasureTrackerLesion lesion : lesions) {
			entry.addLesion(lesion);
		}
		return entry;
	}

	/**
	 * Every lesion built here is a target lesion, so all of them compete for the same positions.
	 */
	private static MeasureTrackerLesion target(String id, int position) {
		MeasureTrackerLesion lesion = new MeasureTrackerLesion();
		lesion.setId(id);
		lesion.setTarget(true);
		lesion.setPosition(position);
		return lesion;
	}

	@Test
	void lesionMovedOntoATakenCellKeepsClearOfLinesUsedByOtherEntries() {
		MeasureTrackerLesion first = target("L1", 0);
		MeasureTrackerLesion second = target("L2", 1);
		MeasureTrackerLesion moved = target("L3", 0);
		MeasureTrackerLesion taken = target("L4", 0);
		MeasureTrackerDataModel tracker = new MeasureTrackerDataModel();
		tracker.addEntry(entry("E1", 1, first, second));
		tracker.addEntry(entry("E2", 2, moved));
		MeasureTrackerEntry last = entry("E3", 3, taken);
		tracker.addEntry(last);

		// The test expects the move to return E3, the last entry added.
		assertSame(last, tracker.moveRightLesion(moved));

		// Position 1 is used by L2 in E1, so L3 cannot stop there and goes on from 0 to 2, while
		// L2 keeps 1.
		assertEquals(1, second.getPosition());
		assertEquals(2, moved.getPosition());
	}
}
