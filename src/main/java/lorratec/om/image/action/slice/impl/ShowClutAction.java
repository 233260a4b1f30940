/*
 * Toggles the viewer-level CLUT display flag kept in the viewer's ImageWindowParam. getValue reads
 * that flag; setValue writes it and then refreshes the view so the change shows at once. The
 * action is offered only when tmr.isTmrLite() is false, and it is kept off the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowClutAction extends ImageSliceViewerToggleAction {

    public ShowClutAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowClut", Language.translate("CLUT"), "clut.png");
    }

    public boolean getValue() {
        return getImageSliceViewer().getImageWindowParam().isDisplayClut();
    }

    public void setValue(boolean newValue) {
        getImageSliceViewer().getImageWindowParam().setDisplayClut(newValue);
        getImageSliceViewer().doDisplayRefreshTheView();
    }

    @Override
    public boolean isValid() {
        return !tmr.isTmrLite();
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }
}
