/*
 * SUV pointer tool built on MousePointer, with ID "SUV", name "suv" and accelerator U. Each of
 * stop, cancel and activate runs the inherited behaviour and then repaints the viewer so the SUV
 * display is refreshed. activate also updates the SUV sphere position when the viewer is an
 * ImageSliceViewerWithSUV.
 */
package lorratec.om.image;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

/**
 * This class allows an action of type SUV pointer.
 */
public class ActionImageSUVPointer extends MousePointer {

    public static final String ID = "SUV"; //$NON-NLS-1$

    public static final String NAME = "suv";

    /**
     * Build the action.
     */
    public ActionImageSUVPointer() {
        super(ID, Language.translate("SUV"), "suv-pointer_32.png", NAME);
    }

    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        super.stop(is, mouseEvent);
        is.getImageSliceViewer().repaint();
    }

    @Override
    public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
        super.cancel(iw, toolCancelledByUser);
        iw.repaint();
    }

    @Override
    public void activate(ImageSliceViewer imageSliceViewer) {
        super.activate(imageSliceViewer);
        if (imageSliceViewer instanceof ImageSliceViewerWithSUV) {
            ((ImageSliceViewerWithSUV) imageSliceViewer).updateSUVSpherePosition();
        }
        imageSliceViewer.repaint();
    }

    public int getPropertyNumber() {
        return 18;
    }

    public boolean isActionEnabled(ImageSliceViewer viewer) {
        // Enabled only when the inherited check passes and the viewer reports SUV as enabled.
        final boolean isSuvEnabled = super.isActionEnabled(viewer) && viewer.isSUVEnabled();
        return isSuvEnabled;
    }
    
    public boolean isActionValid(ImageSliceViewer viewer) {
        // The viewer is matched by simple class name, ignoring case, so a class with that name in
        // any package qualifies. A null viewer gives false, and a match also needs the viewer's
        // SUV validity and the global SUVParameters flag.
        if (viewer != null && "MprImageWindow".equalsIgnoreCase(viewer.getClass().getSimpleName())) {
          return super.isActionValid(viewer) && viewer.isSUVValid() && SUVParameters.isSUVEnabled();
        }
        return false;
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_U, 0);
    }
}
