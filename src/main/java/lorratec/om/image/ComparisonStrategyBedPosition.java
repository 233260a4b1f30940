/*
 * Aligns every viewer of a comparison group on a common bed position. compare() asks a
 * BedPositionDicomImagePositionStrategy for a start point and patient axes computed from the
 * group's viewers. It keeps them in startPosition and startAxes, applies them to each viewer and
 * records each viewer in the inherited enabledViewers map. addViewer reuses the stored start point
 * for a viewer that joins later, or runs compare() first when no start point has been stored yet.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;

/**
 * La comparaison se fait sans prendre en compte les transformations d'enregistrement. Les repères définis par les axes
 * du patient sont systématiquement mis en correspondance.
 */

public class ComparisonStrategyBedPosition extends ComparisonStrategy {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    /**
     * Indique l'ensemble des axes (X,Y) au départ de la comparaison
     */
    protected PatientAxes startAxes = null;
    /**
     * Indique le point (X,Y,Z) d'ancrage servant de base à l'overlay utilisé lors de la comparaison
     */
    protected PatientPosition3D startPosition = null;

    /**
     * The same group object is passed as both arguments of the ComparisonStrategy constructor.
     */
    public ComparisonStrategyBedPosition(ComparisonViewerGroup viewerGroup) {
        super(viewerGroup, viewerGroup);
    }

    @Override
    public boolean compare() {
        boolean result = false;
        List<ImageSliceViewer> bedComparisonViewers = viewerGroup.getViewers();
        BedPositionStartPositionStrategy strategy = new BedPositionDicomImagePositionStrategy();
        // The list is wrapped read-only, so the start-position strategy cannot change the group's
        // own list.
        BedPositionStartPositionStrategyResult resultStrat = strategy.compute(Collections.unmodifiableList(bedComparisonViewers));
        // At least two viewers must remain after the strategy's selection. With one or none,
        // compare() returns false and leaves startPosition and startAxes as they were.
        if (resultStrat.isValid() && resultStrat.getBedComparisonViewers().size() > 1) {
            List<ImageSliceViewer> comparedViewers = new Vector<>(resultStrat.getBedComparisonViewers());
            // A shorter returned list means the strategy dropped a viewer. This is only logged:
            // the loop below still applies the start point to every viewer of the group, dropped
            // ones included.
            if (comparedViewers.size() != bedComparisonViewers.size()) {
                LOGGER.info("ComparisonStrategyBedPosition:compare : one viewer in same FrameOfReferenceUID group as been discarded from Bed Compare !??");
            }

            startAxes = resultStrat.getPatientAxes();
            startPosition = resultStrat.getStartPoint();
            for (ImageSliceViewer viewer : viewerGroup.getViewers()) {
                viewer.localBedPositionComparison(startPosition, startAxes, false);
                enabledViewers.put(viewer, true);
                // For a continuous-display ImageWindow, every other continuous-display ImageWindow
                // showing the same study is switched to the linked-viewers application domain, on
                // the window and on its tool parameters.
                if (viewer instanceof ImageWindow && viewer.isContinuousDisplay()) {
                    List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(viewer.getDicomStudy().getId());
                    for (Viewer viewerForDoc : viewerListForDoc) {
                        if (viewerForDoc != viewer && viewerForDoc instanceof ImageWindow && ((ImageWindow) viewerForDoc).isContinuousDisplay()) {
                            ((ImageWindow) viewerForDoc).setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
                            ((ImageWindow) viewerForDoc).getImageWindowParam().setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Viewers outside the group are ignored. A null startPosition means no comparison has
     * succeeded yet, so compare() is retried over the whole group. Otherwise only a viewer missing
     * from enabledViewers gets the stored start point, so a repeated call does not apply it twice.
     */
    public void addViewer(ImageSliceViewer isv) {
        if (viewerGroup.getViewers().contains(isv)) {
            if (startPosition == null) {
                compare();
            } else if (!enabledViewers.containsKey(isv)) {
                isv.localBedPositionComparison(startPosition, startAxes, false);
                enabledViewers.put(isv, true);
            }
        }
    }

    @Override
    public boolean applyComparisonToAllViewers() {
        return false;
    }
}
