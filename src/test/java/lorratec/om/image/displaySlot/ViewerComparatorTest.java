/*
 * Checks that ViewerComparator puts a viewer whose study has no acquisition date before a dated
 * one, in both argument orders.
 */
package lorratec.om.image.displaySlot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomStudy;

/**
 * A study without acquisition date sorts before a dated one, whichever of both is compared first.
 */
class ViewerComparatorTest {

	@Test
	void studyWithoutDateSortsFirst() {
		DisplaySlotViewer dated = slotViewer(new GregorianCalendar(2026, 11, 13));
		DisplaySlotViewer undated = slotViewer(null);
		ViewerComparator comparator = new ViewerComparator();

		// A positive result means the first argument sorts after the second. Checking both orders
		// shows the comparison is symmetric for a null date.
		assertEquals(1, comparator.compare(dated, undated));
		assertEquals(-1, comparator.compare(undated, dated));
	}

	/**
	 * Builds a slot viewer around a CT study; a null date is passed on unchanged.
	 */
	private static DisplaySlotViewer slotViewer(GregorianCalendar acquisitionDate) {
		dicomStudy study = new dicomStudy();
		study.setModality("CT");
		study.setAcquisitionDate(acquisitionDate);
		DisplayedStudy displayedStudy = new DisplayedStudy();
		displayedStudy.setDicomStudy(study);
		DisplaySlotViewer slotViewer = new DisplaySlotViewer();
		slotViewer.setStudy(displayedStudy);
		return slotViewer;
	}
}
