/*
 * Tool that shows the clicked image at real size on mouse press, while move, drag and release do
 * nothing. It is valid whenever tmr.isTmrHE() returns true, whatever the viewer.
 */
package lorratec.om.image;

import java.awt.event.MouseEvent;

import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

/**
 * This class allows an action of type RealSize.
 */
public class ActionImageRealSize extends ActionImage {

    /**
     * Build the action.
     */
    public ActionImageRealSize() {
        super("RealSize");
        displayName         = Language.translate("Display in real size");
        super.setIconName("real_size.gif");
        instructions = Language.translate("Click to select the image to display in real size")+","+Language.translate("Right mouse click to stop");
    }


    public void move(ImageSlice is,MouseEvent me) {}


    public void start(ImageSlice is,MouseEvent mouseEvent) {
      is.displayInRealSize();
    }

    public void drag(ImageSlice is,MouseEvent mouseEvent) {}

    public void stop(ImageSlice is,MouseEvent mouseEvent) {}

    /**
     * The viewer argument is ignored.
     */
    public boolean isActionValid(ImageSliceViewer viewer) {
        return tmr.isTmrHE();
    }


}
