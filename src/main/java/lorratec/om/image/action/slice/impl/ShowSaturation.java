/*
 * Toggles saturation computing for C&B on the ImageWindowParam of one displayed study. The target
 * is picked by getDisplayedStudy, and reads and writes go through the same study. The action is
 * hidden in tmr lite and in a TMD instance, and it is never placed on the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowSaturation extends ImageSliceViewerToggleAction {

    public ShowSaturation(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowSaturation", Language.translate("Use saturation C&B"));
    }

    /**
     * Example: if the last clicked slice shows study S, S is used; if no slice was clicked, or the
     * clicked slice shows no study, the viewer's current study is used instead.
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

    public boolean getValue() {
        return getDisplayedStudy().getImageWindowParam().isSaturationComputingUsed();
    }

    /**
     * Only the study's flag changes here; nothing in this method refreshes the display.
     */
    public void setValue(boolean newValue) {
        getDisplayedStudy().getImageWindowParam().setSaturationComputingUsed(newValue);
    }

    @Override
    public boolean isValid() {
        return !tmr.isTmrLite() && !thisLorratecApplication.isCurrentInstanceTMD();
    }

    public boolean isToolbarable() {
        return false;
    }
}
