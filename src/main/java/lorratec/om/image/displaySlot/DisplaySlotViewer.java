/*
 * A mutable holder that pairs a displayed study with the DicomStudyViewer showing it; either field
 * stays null until it is set.
 */
package lorratec.om.image.displaySlot;

import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;

public class DisplaySlotViewer {

	private DisplayedStudy		study;
	private DicomStudyViewer	viewer;

	public DicomStudyViewer getViewer() {
		return viewer;
	}

	public void setViewer(DicomStudyViewer viewer) {
		this.viewer = viewer;
	}

	public DisplayedStudy getStudy() {
		return study;
	}

	public void setStudy(DisplayedStudy study) {
		this.study = study;
	}
}
