/*
 * Toggles the reference grid overlay through the viewer's ImageWindowParam and refreshes the view
 * after each accepted change. Switching the grid on from off first asks for line density through
 * the ReferenceGridManager dialog, and cancelling that dialog leaves the flag off. The action is
 * hidden in tmr lite and kept off the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowReferenceGridAction extends ImageSliceViewerToggleAction {

    public ShowReferenceGridAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowReferenceGrid", Language.translate("Reference grid"), "grid.gif");
    }

    @Override
    public boolean isValid() {
        return !tmr.isTmrLite();
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    public boolean getValue() {
        return getImageSliceViewer().getImageWindowParam().isDisplayReferenceGrid();
    }

    public void setValue(boolean newValue) {
        // The density dialog opens only on an off-to-on change; turning the grid off, or setting
        // it on while it is already on, skips the dialog.
        if (!getImageSliceViewer().getImageWindowParam().isDisplayReferenceGrid() && newValue) {
            // display a dialog to chose density of grid lines
            getImageSliceViewer().getReferenceGridManager().displayGridSizeDialog();

            // not accepted, abort
            if (getImageSliceViewer().getReferenceGridManager().isCancelResult()) {
                // The click has already flipped the button model, so it is set back to unselected
                // to match the unchanged flag, and the return also skips the refresh.
                setSelected(getButtonModel(), false);
                return;
            }
        }

        getImageSliceViewer().getImageWindowParam().setDisplayReferenceGrid(newValue);
        getImageSliceViewer().doDisplayRefreshTheView();

    }
}
