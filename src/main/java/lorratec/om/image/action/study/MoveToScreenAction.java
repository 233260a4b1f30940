/*
 * Per-screen action that moves a study viewer to the usable area of a chosen screen and records
 * the new position in the viewer's window parameters. The screen index is zero-based inside the
 * class but one-based in the id, the label and the DisplayOptimizer query. The numeric keypad key
 * matches the one-based number.
 */
package lorratec.om.image.action.study;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ScreenUtilities;
import lorratec.entity.tmr.tmr;
import lorratec.om.Viewer;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class MoveToScreenAction extends DicomStudyViewerAction {

    private final int screenNumber;

    public MoveToScreenAction(DicomStudyViewer imageWindow, int screenNumber) {
        super(imageWindow, "MoveToScreen" + (screenNumber + 1), StringUtilities.formatMessage(Language.translate("Move window to screen #{0}"), new Integer[]{screenNumber + 1}));
        // VK_NUMPAD1 plus the index binds screen 0 to numpad 1, screen 1 to numpad 2, and so on.
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1 + screenNumber, 0));
        this.screenNumber = screenNumber;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // DisplayOptimizer takes the one-based screen number, so index 0 asks for screen 1.
        Rectangle usableScreen = DisplayOptimizer.getUsablePortionOfScreen((screenNumber + 1), true, ScreenPortionType.ALL);

        if (getDicomStudyViewer().isAdjustBounds()) {
            // When the viewer requests bound adjustment, the rectangle is recomputed by
            // Viewer.calculateBound before its location is used.
            usableScreen = Viewer.calculateBound(getDicomStudyViewer(), usableScreen);
        }
        getDicomStudyViewer().setLocation(usableScreen.getLocation());
        // The stored offset and absolute-coordinate flag keep the window parameters in step with
        // the location just applied.
        getDicomStudyViewer().getImageWindowParam().setOffSetWindow(usableScreen.getLocation());
        getDicomStudyViewer().getImageWindowParam().setAbsoluteCoordinatesXY(true);
        // Slice viewers are additionally notified that they moved.
        if(getDicomStudyViewer() instanceof ImageSliceViewer) {
            ((ImageSliceViewer)getDicomStudyViewer()).notifySliceMoved();
        }
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Valid only for indexes from 0 up to, but not including, the screen count reported by
        // ScreenUtilities.
        return tmr.isTmrHE() && screenNumber >= 0 && screenNumber < ScreenUtilities.getNumberOfScreen();
    }

}
