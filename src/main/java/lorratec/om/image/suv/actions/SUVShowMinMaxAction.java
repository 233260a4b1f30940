/*
 * Toggle that reads and sets the min-max SUV windowing flag on one displayed study's image window
 * parameters. That study is the one in the last clicked slice, or else the viewer's current study.
 * The toggle is kept off the toolbar.
 */
package lorratec.om.image.suv.actions;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

public class SUVShowMinMaxAction extends ImageSliceViewerToggleAction {
    public static final String ID = "ShowMinMaxSUV";


    /**
     * @param isw ImageSliceViewer
     */
    public SUVShowMinMaxAction(ImageSliceViewer isw) {
        super(isw, ID, Language.translate("Use min-max SUV"));
    }

    /**
     * Falls back to the viewer's current study when no slice has been clicked yet or the clicked
     * slice shows no study.
     */
    protected DisplayedStudy getDisplayedStudy() {
        ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
        if (lastClickedImageSlice != null) {
            DisplayedStudy currentDisplayedStudy = lastClickedImageSlice.getCurrentDisplayedStudy();
            if (currentDisplayedStudy != null) {
                return currentDisplayedStudy;
            }
        }

        return getImageSliceViewer().getCurrentDisplayedStudy();
    }

    public boolean isToolbarable() {
        return false;
    }

    public boolean isValid() {
        return getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
    }

    public boolean isActionEnabled() {
        return getImageSliceViewer().isSUVEnabled();
    }

    public boolean getValue() {
        return getDisplayedStudy().getImageWindowParam().isMinMaxSUV();
    }

    public void setValue(boolean newValue) {
        getDisplayedStudy().getImageWindowParam().setMinMaxSUV(newValue);

        // Viewer actions are re-evaluated because some depend on this flag, such as the A shortcut
        // of SUVApplyMinMaxAction.
        getImageSliceViewer().reevaluateConcernedViewersActions();
    }
    
}
