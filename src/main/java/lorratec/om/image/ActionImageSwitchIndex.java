/*
 * Drag tool that swaps two images in an ImageWindow. The press records the image under the
 * pointer. The release finds the slice under the release point and asks the window to switch the
 * two images. isActionValid always returns false.
 */
package lorratec.om.image;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

/**
 * This class allows an action of type Switch Index.
 */
public class ActionImageSwitchIndex extends ActionManager {

    /**
     * Set on every press and not cleared on release, so it keeps the last pressed image until the
     * next start.
     */
    dicomImage draggedImage = null;
    /**
     * Build the action.
     */
    public ActionImageSwitchIndex() {
        super("SwitchIndex");
        displayName         = Language.translate("Switch image positions");
        super.setIconName("switch_index.gif");
        instructions = Language.translate("Click and drag an image to the desired position.")+","+Language.translate("Right mouse click to stop");
    }

    public void cancel(ImageSliceViewer iw,boolean toolCancelledByUser) {}

    public void drag(ImageSlice is, MouseEvent mouseEvent) {}

    public void move(ImageSlice is,MouseEvent me) {}

    public void start(ImageSlice is,MouseEvent mouseEvent) {
        draggedImage = is.getDicomImage();
    }

    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        // The event point is relative to the pressed slice, so adding that slice's screen location
        // gives screen coordinates, which getSliceAt resolves to the slice actually under the
        // pointer.
        ImageSlice slice=is.getImageSliceViewer().getSliceAt(new Point(is.getLocationOnScreen().x+mouseEvent.getPoint().x,is.getLocationOnScreen().y+mouseEvent.getPoint().y));
        // A release outside every slice, or on the same slice, does nothing.
        if(slice==null || slice==is) return;
        if (draggedImage!=null && draggedImage!=slice.getDicomImage()) {
            if (is.getImageSliceViewer() instanceof ImageWindow) {
                ((ImageWindow) is.getImageSliceViewer()).switchImages(draggedImage, slice.getDicomImage());
            }
        }
    }

    public boolean isActionValid(ImageSliceViewer viewer) {
        return false;
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.SHIFT_MASK);
    }
}
