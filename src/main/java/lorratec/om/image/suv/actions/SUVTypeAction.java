/*
 * Radio-style menu toggle for one SUVComputingType. Its checked state is read from the study
 * resolved by getDisplayedStudy. Selecting it writes the type into every displayed study of the
 * viewer, so all of them share one SUV computing mode.
 */
package lorratec.om.image.suv.actions;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.SUVParameters;

public class SUVTypeAction extends ImageSliceViewerToggleAction {
    private final SUVComputingType suvType;

    public SUVTypeAction(ImageSliceViewer iw, SUVComputingType suvType) {
        super(iw, suvType.getActionId(), suvType.getName());
        this.suvType = suvType;
    }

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


    public boolean getValue() {
        // Checked before any lookup, so an invalid or disabled state reports unchecked instead of
        // reading study parameters.
        if (!isValid() || !isActionEnabled()) {
            return false;
        }
        return getDisplayedStudy().getDicomStudy().getSUVParam().getSelectedSUVComputingType() == suvType;

    }

    public void setValue(boolean newValue) {
        // A false value is ignored, so this toggle is never unset by a call to setValue(false).
        if (newValue) {
            for (DisplayedStudy ds : getImageSliceViewer().getDisplayedStudies().getList()) {
                ds.getDicomStudy().getSUVParam().setSelectedSUVComputingType(suvType);
            }
            // Repaint so the view reflects the newly selected type.
            getImageSliceViewer().repaint();
        }



    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    protected boolean isRadio() {
        return true;
    }

    @Override
    public boolean isActionEnabled() {
        // Requires SUV to be enabled and a best SUV study with a DICOM study and an SUV computer.
        // The null checks short-circuit before the computer is read.
        return getImageSliceViewer().isSUVEnabled() &&
                getImageSliceViewer().getBestSUVDisplayedStudy() != null &&
                getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy() != null &&
                getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().getSUVComputer() != null;
    }

    public boolean isValid() {
        return getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
    }
}
