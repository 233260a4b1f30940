/*
 * Menu action that creates a tracking diagram from one template file for the study shown in its
 * viewer. It hands the work to the shared manager's createDiagram.
 */
package lorratec.om.image.trackingDiagram;

import java.awt.event.ActionEvent;
import java.io.File;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

public class TrackingDiagramCreateAction extends ImageSliceViewerAction {

    @SuppressWarnings("squid:S1192")
    private static final String ID_PREFIX = "TrackingDiagramActionCreate";
    @SuppressWarnings("squid:S1192")
    private static final String NAME_PREFIX = "Create diagram {0}";
    @SuppressWarnings("squid:S1192")
    private static final String ICON_NAME = "tracking-diagram_32.png";

    private File diagram = null;

    public TrackingDiagramCreateAction(ImageSliceViewer imageSliceViewerParam, File diagram) {
        // The id uses the file name without its extension, while the label uses the full name. For
        // "knee.png" the id is "TrackingDiagramActionCreateknee" and the label fills "Create
        // diagram {0}" with "knee.png". A null file gives the bare prefix and an empty argument.
        super(imageSliceViewerParam, ID_PREFIX + (diagram != null ? TrackingDiagramManager.getTrackingDiagramName(diagram) : ""),
                Language.translateMessage(NAME_PREFIX, (diagram != null ? diagram.getName() : "")), ICON_NAME);

        this.diagram = diagram;
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        TrackingDiagramManager.getInstance().createDiagram(diagram, getImageSliceViewer().getDicomStudy());
    }

    @Override
    public String getToolbarButtonName() {
        // The toolbar text is the name without its extension, or null when the file is null.
        return TrackingDiagramManager.getTrackingDiagramName(diagram);
    }
}
