/*
 * A singleton that moves the display slot holding a given study on to its next viewer. When that
 * viewer shows a different study, it asks the slot manager to display the viewers of the same
 * modality. It returns false when any lookup gives null or when the next viewer still shows the
 * same study.
 */
package lorratec.om.image.mammo.helper;

import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displaySlot.DisplaySlot;
import lorratec.om.image.displaySlot.DisplaySlotManager;

public final class MammoImageSwapper {

    private static final MammoImageSwapper INSTANCE = new MammoImageSwapper();

    private MammoImageSwapper() {
    }

    public static MammoImageSwapper getInstance() {
        return INSTANCE;
    }

    public boolean swap(DisplayedStudy currentDisplayedStudy) {
        if (currentDisplayedStudy != null) {
            DisplaySlotManager slotManager = DisplaySlotManager.getInstance();
            if (slotManager != null) {
                DisplaySlot slotForStudy = slotManager.getSlotForStudy(currentDisplayedStudy);
                if (slotForStudy != null) {
                    DicomStudyViewer dicomStudyViewer = slotForStudy.showNextViewer();
                    // showNextViewer is called before this check, so the slot has already moved on
                    // even when the method then returns false. The next viewer is cast to
                    // ImageSliceViewer to read the study it displays.
                    if (dicomStudyViewer != null
                            && !((ImageSliceViewer) dicomStudyViewer).getCurrentDisplayedStudy().equals(currentDisplayedStudy)) {
                        slotManager.displayViewersWithSameModality(dicomStudyViewer.getDicomStudy().getModalityEx(), slotForStudy);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
