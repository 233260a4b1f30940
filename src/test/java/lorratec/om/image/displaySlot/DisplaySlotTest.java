/*
 * Builds a display slot holding two CT studies and checks that asking it for the next viewer
 * yields null when neither study has a viewer yet.
 */
package lorratec.om.image.displaySlot;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.enums.DisplayOptimisationSlotMode;

/**
 * Showing the next viewer of a slot whose studies have no viewer yet gives no viewer.
 */
class DisplaySlotTest {

	@Test
	void nextViewerOfSlotWithoutViewersIsNull() {
		DisplaySlot slot = new DisplaySlot(0, 0, 0, DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK, null);
		// The studies are only added, and no viewer is ever created for them, so there is nothing
		// for showNextViewer to return.
		slot.addStudy(displayedStudy("1", 12));
		slot.addStudy(displayedStudy("2", 13));

		assertNull(slot.showNextViewer());
	}

	/**
	 * Wraps a dicomStudy with an id, a modality and an acquisition date in a DisplayedStudy. The
	 * day argument gives each study a different date.
	 */
	private static DisplayedStudy displayedStudy(String id, int day) {
		dicomStudy study = new dicomStudy();
		study.setId(id);
		study.setModality("CT");
		study.setAcquisitionDate(new GregorianCalendar(2026, 11, day));
		DisplayedStudy displayedStudy = new DisplayedStudy();
		displayedStudy.setDicomStudy(study);
		return displayedStudy;
	}
}
