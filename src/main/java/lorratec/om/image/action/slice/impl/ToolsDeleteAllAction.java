/*
 * Deletes, after confirmation, every new item drawn on the viewer's images, with Shift+Delete as
 * the default key. The dialog text tells the user that saved objects are not deleted here; the
 * deletion itself is done by doToolsDeleteAllItems. Enablement is computed from the viewer's
 * images that carry objects.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

public class ToolsDeleteAllAction extends ImageSliceViewerAction {

    public ToolsDeleteAllAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ToolsDeleteAll", Language.translate("Delete all new items"), "delete-all_32.png");
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                InputEvent.SHIFT_MASK));
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // A dialog result of 1 aborts without touching any item; every other result goes on to the
        // deletion.
        if (LorratecDialog.dialog(
                Language.translate("Delete all new items"),
                Language.translate("Do you really want to delete all new items ?")
                + "\n" + Language.translate("Note that already saved objects will not be deleted here."),
                Language.translate("OK"), Language.translate("Cancel"),
                getImageSliceViewer(), LorratecDialog.ICON_QUESTION)
                == 1) {
            return;
        }
        getImageSliceViewer().doToolsDeleteAllItems();
    }

    /**
     * Action is disabled if no object is drawn on image
     */
    public boolean isActionEnabled() {
        // The test rejects null images and images whose object list is null or empty. Example: for
        // [null, image with an empty list, image with two objects], only the third entry passes,
        // and that one is enough to enable the action.
        return VectorUtilities.atLeastOne(getImageSliceViewer().getDicomImagesWithObjects(), new Condition<dicomImage>() {
            public boolean test(dicomImage object) {
                if (object == null) {
                    return false;
                }
                List objects = object.getObjects();
                return objects != null && !objects.isEmpty();
            }
        });
    }
}
