/*
 * Left-button tool that places curved-export markers: it forwards moves and drags to the tool that
 * held the left button when it was built, and on release decides whether the gesture was a click
 * or a drag. A release closer than 5 screen units to the press adds the release point, as a voxel
 * position, to the current export's curved markers. A longer gesture is finished by the remembered
 * tool. restorePreviousTool puts that remembered tool back on the left button.
 */
package telvetro.om.image.mpr.export;

import java.awt.event.MouseEvent;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.ScreenPosition2D;

/**
 * This {@link ActionManager} allows to add some marker on a {@link MprImageWindow}
 * when the exportation mode is {@link MprExportType#CURVED}.
 * 
 */
public class MprExportCurvedMarkPlacerAction extends ActionManager {

    private final MprImageWindow imageWindow;
    private final ActionManager previousTool;
    private ScreenPosition2D startPosition;

    public MprExportCurvedMarkPlacerAction(MprImageWindow imageWindow) {
        super(Language.translate("Curved Exportation Marker"));
        this.imageWindow = imageWindow;
        // Captured once, at construction: drags, moves, long releases and restorePreviousTool all
        // use the tool that held the left button at that moment.
        previousTool = imageWindow.getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT).getTool();
    }

    public boolean is3DAction() {
        return true;
    }

    public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
    }

    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        previousTool.drag(is, mouseEvent);
    }

    public void move(ImageSlice is, MouseEvent me) {
        previousTool.move(is, me);
    }

    public void start(ImageSlice is, MouseEvent mouseEvent) {
        // The press is always forwarded, so on a short click the remembered tool sees start but
        // never stop.
        startPosition = new ScreenPosition2D((MprImageWindowSlice) is, mouseEvent);
        previousTool.start(is, mouseEvent);
    }

    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        ScreenPosition2D stopPosition = new ScreenPosition2D((MprImageWindowSlice) is, mouseEvent);
        // Worked case: press at (100,100) and release at (102,103) gives a distance of about 3.6,
        // so a marker is added; release at (103,104) gives exactly 5, which is not below 5, so it
        // counts as a drag.
        if (stopPosition.computeDistanceTo(startPosition) < 5) {
            MprExport currentExport = imageWindow.getExportManager().getCurrentExport();
            // With no current export, the click adds nothing and is not forwarded either.
            if (currentExport != null) {
                currentExport.getParameters().addCurvedMprMarker(((MprImageWindowSlice) is).computeVoxelPosition(stopPosition));
            }
        } else {
            previousTool.stop(is, mouseEvent);
        }
    }

    public void restorePreviousTool() {
        imageWindow.getMouseToolsManager().setTool(previousTool, MouseToolsManager.ToolSides.LEFT, false);
    }
}
