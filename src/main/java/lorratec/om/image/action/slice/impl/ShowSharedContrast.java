/*
 * Toggles linked C&B by passing the value straight to the viewer's shared-contrast state, which
 * getValue reads back. With no isValid override, availability follows the base toggle action, and
 * the action never appears on the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowSharedContrast extends ImageSliceViewerToggleAction {

    public ShowSharedContrast(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowSharedContrast", Language.translate("Link C&B"));
    }

    public boolean getValue() {
        return getImageSliceViewer().isSharedContrast();
    }

    public void setValue(boolean newValue) {
        getImageSliceViewer().setSharedContrast(newValue);
    }

    public boolean isToolbarable() {
        return false;
    }
}
