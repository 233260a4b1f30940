/*
 * Moves this CT viewer to the patient position of a linked viewer. actionPerformed scans the
 * linked viewers in order and adopts the first one whose synchro position lies within this
 * viewer's study bounds; if none qualifies, a warning appears on the info line. The action is
 * valid only for CT studies. It is enabled only while a comparison mode is set, the synchro is in
 * 3D mode and the viewer is compatible with anatomical comparison.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.util.Collection;

import lorratec.awt.InfoLine;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparison;
import lorratec.util.Language;
import lorratec.util.geometry.PatientPosition3D;

public class SynchronizeWithBedPositionAction extends ImageSliceViewerAction {

    /**
     * Action id handed to the base constructor; being public and static, it can be referenced
     * without an instance.
     */
    public static final String ID = "SynchronizeWithBedPosition";

    public SynchronizeWithBedPositionAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, ID, Language.translate("Synchronize With Bed Position"), "bedPosition.gif");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Collection<ImageSliceViewer> findLinkedViewer = findLinkedViewer();
        ImageSliceViewer viewer = getImageSliceViewer();

        // take the first linked viewer whose position lies within this study
        for (ImageSliceViewer linkedViewer : findLinkedViewer) {
            // Example: with linked viewers A and B, where A's position falls outside this study
            // and B's falls inside, A is skipped and B's position is applied; any later viewers
            // are not examined.
            PatientPosition3D patientPosition = linkedViewer.synchro.toPatientPosition();
            boolean containsWithinBounds = viewer.getDicomStudy().containsWithinBounds(patientPosition);
            if (containsWithinBounds) {
                // Comparison is stopped before the synchro moves and freed only after the view has
                // been updated. The new point is therefore set and frozen while comparison is
                // suspended.
                viewer.stopComparison(true);
                viewer.synchro.updateFrom(patientPosition, false);
                viewer.synchro.freezeSynchronizationPoint();
                viewer.updateFromSynchronization();
                viewer.freeComparison(true);
                return;
            }
        }

        // else ==> no valid viewer found...
        viewer.setInfoLine(Language.translate("No bed comparison offset was found."),
                InfoLine.getWarningForeground(), null, 4000);
    }

    /**
     * Each call queries the viewer afresh, so isActionEnabled and actionPerformed may see
     * different lists if links change between them.
     */
    private Collection<ImageSliceViewer> findLinkedViewer() {
        return getImageSliceViewer().getViewersForPropagation(true, false);

    }

    @Override
    public boolean isValid() {
        // The checks short-circuit, so getModality runs only when a viewer and a study exist. The
        // comparison with "CT" ignores case, so "ct" also passes.
        return super.isValid()
                && getImageSliceViewer() != null
                && getImageSliceViewer().getDicomStudy() != null
                && "CT".equalsIgnoreCase(getImageSliceViewer().getDicomStudy().getModality());
    }

    @Override
    public boolean isActionEnabled() {
        // All five conditions must hold. With comparison mode COMPARISON_NO the action is disabled
        // even when linked viewers exist.
        return super.isActionEnabled()
                && (getImageSliceViewer().getComparisonMode() != ImageSliceViewer.COMPARISON_NO)
                && findLinkedViewer() != null
                && getImageSliceViewer().synchro.is3DMode()
                && AnatomicalComparison.isViewerCompatibleWithAnatomicalComparison(getImageSliceViewer());
    }
}
