/*
 * Builds the menu group of tracking-diagram creation actions for an image slice viewer. The
 * constructor fills the group once from the template files the shared manager found. It adds one
 * create action per file, or a single disabled placeholder when there are none. The group and
 * every entry are valid only while tmr.isTmrHE() holds.
 */
package lorratec.om.image.trackingDiagram;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.util.Language;

public class TrackingDiagramActionsGroup extends ImageSliceViewerActionGroup {

    @SuppressWarnings("squid:S1192")
    public static final String ID = "TrackingDiagramActionsGroup";
    @SuppressWarnings("squid:S1192")
    public static final String NAME = Language.translate("Create new tracking diagram");
    @SuppressWarnings("squid:S1192")
    public static final String ICON_NAME = "tracking-diagram_32.png";

    public TrackingDiagramActionsGroup(ImageSliceViewer imageSliceViewerParam) {
        super(imageSliceViewerParam, ID, null, NAME, ICON_NAME);

        // The list is computed only here, so template files added later do not appear in a group
        // that is already built.
        computeActionList();
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE();
    }

    private void computeActionList() {
        clear();

        List<File> diagrams = TrackingDiagramManager.getInstance().getAvailableDiagrams();
        if (diagrams != null && !diagrams.isEmpty()) {
            for (File diagram : diagrams) {
                addAction(new TrackingDiagramCreateAction(getImageSliceViewer(), diagram));
            }
        } else {
            // A null list and an empty list both lead to the placeholder, so the group is never
            // left without an entry.
            addAction(new NoAvailableDiagramAction());
        }
    }

    /**
     * Placeholder entry whose label is the translated message inside angle brackets; it is always
     * disabled and does nothing when triggered.
     */
    private static class NoAvailableDiagramAction extends Action {

        private static final long serialVersionUID = 1L;

        public NoAvailableDiagramAction() {
            super("NoAvailableTrackingDiagramAction", "<" + Language.translate("No available tracking diagram") + ">");
        }

        @Override
        public boolean isValid() {
            return tmr.isTmrHE();
        }

        @Override
        public boolean isActionEnabled() {
            return Boolean.FALSE.booleanValue();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
