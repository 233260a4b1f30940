/*
 * Toggles min-max C&B on the ImageWindowParam of a single displayed study rather than on the
 * viewer as a whole. Both getValue and setValue reach that study through getDisplayedStudy, so the
 * click that decides the target also decides what the toggle reads back. The action exists only
 * when tmr.isTmrLite() and thisLorratecApplication.isCurrentInstanceTMD() are both false, and it
 * stays off the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowMinMaxCB extends ImageSliceViewerToggleAction {

    public ShowMinMaxCB(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowMinMaxCB", Language.translate("Use min-max C&B"));
    }

    public boolean getValue() {
        return getDisplayedStudy().getImageWindowParam().isMinMaxCB();
    }

    /**
     * Prefers the study shown in the last clicked slice. It falls back to the viewer's current
     * study when no slice has been clicked or that slice shows none, so with two slices on screen
     * the setting goes to the one clicked last.
     */
    DisplayedStudy getDisplayedStudy() {
        ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
        if (lastClickedImageSlice != null) {
            DisplayedStudy currentDisplayedStudy = lastClickedImageSlice.getCurrentDisplayedStudy();
            if (currentDisplayedStudy != null) {
                return currentDisplayedStudy;
            }
        }
        return getImageSliceViewer().getCurrentDisplayedStudy();
    }

    /**
     * Only the flag is written; no view refresh is requested here.
     */
    public void setValue(boolean newValue) {
        getDisplayedStudy().getImageWindowParam().setMinMaxCB(newValue);
    }

    @Override
    public boolean isValid() {
        return !tmr.isTmrLite() && !thisLorratecApplication.isCurrentInstanceTMD();
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }
}
