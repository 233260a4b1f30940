/*
 * Tool that selects the clicked image on mouse press through ImageSlice.selectImage, while move,
 * drag and release do nothing. It is bound to S and offered only in ImageWindow viewers that allow
 * image selection.
 */
package lorratec.om.image;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

/**
 * This class allows an action of type Selection.
 */
public class ActionImageSelection extends ActionImage {

    /**
     * Build the action.
     */
    public ActionImageSelection() {
        super("SelectImages");
        displayName = Language.translate("Select images");
        super.setIconName("selection.gif");
        toolName = "selection";
    }


    public void move(ImageSlice is, MouseEvent me) {}


    public void start(ImageSlice is,MouseEvent mouseEvent) {
      is.selectImage();

    }

    public void drag(ImageSlice is,MouseEvent mouseEvent) {}

    public void stop(ImageSlice is,MouseEvent mouseEvent) {}

    public boolean is2DAction() {
        return true;
    }


    public int getPropertyNumber() {
        return 5;
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_S, 0);
    }

    public boolean isActionValid(ImageSliceViewer viewer) {
        // instanceof is false for null, so a null viewer returns false before
        // isImageSelectionAllowed is called.
        return viewer instanceof ImageWindow && viewer.isImageSelectionAllowed();
    }
}
