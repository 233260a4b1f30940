/*
 * Adds the current SUV measure to the follow-up through the single-measure add action. The action
 * is kept off the toolbar. It is valid only when the viewer's SUV is valid and SUV is enabled
 * globally. It is enabled only when the viewer's best SUV-displayed study has SUV parameters with
 * a computer. The measure comes from those parameters for the current slice, and the thumbnail is
 * drawn square with measure overlays hidden.
 */
package com.lorratec.action;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.LesionThumbnail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

public class AddSUVToMeasureTrackerAction extends AddToMeasureTrackerAction {

    public static final String ID = "AddSUVToMeasureTracker";

    public AddSUVToMeasureTrackerAction(ImageSliceViewer isv) {
        super(isv, ID, Language.translate("Add SUV to measure follow-up"), "mt-add_32.png");
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
    }

    @Override
    public boolean isActionEnabled() {
        if (getImageSliceViewer() == null) {
            return false;
        }
        if (getImageSliceViewer().isSUVEnabled() == false) {
            return false;
        }
        // Both links are null-checked before the study is read; the study is then fetched again
        // from the viewer.
        if ((getImageSliceViewer().getBestSUVDisplayedStudy() != null) && (getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy() != null)) {
            dicomStudy ds = getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();
            return ((ds.getSUVParam() != null) && (ds.getSUVParam().getSUVComputer() != null));
        }
        return false;
    }

    @Override
    protected MeasureDataModel getMeasureDataModel() {
        // No null checks here, so a null anywhere in this chain throws NullPointerException.
        return getImageSliceViewer().
                getBestSUVDisplayedStudy().
                getDicomStudy().
                getSUVParam().
                getCurrentMeasureDataModel(getCurrentImageSlice());
    }

    @Override
    protected String getNoMeasureMessage() {
        return Language.translate("Unable to compute the SUV measure !");
    }

    @Override
    protected LesionThumbnail createLesionThumbnail(MeasureDataModel measure, dicomImage di, ImageSlice is) {

        // The slice is made square on its shorter side, e.g. 800x600 becomes 600x600, and
        // setSize(dim) restores it after the image is drawn.
        Dimension dim = is.getSize();
        int size = Math.min(dim.height, dim.width);
        is.setSize(size, size);
        //
        // Create the thumbnail image and get the data as a byte array
        //
        MeasureManager.getInstance().showMeasures(false, is.getImageSliceViewer());
        BufferedImage image = ImageUtilities.createSizedImage(di, 256, 256,
                is.getImageSliceViewer(), true);
        LesionThumbnail thumb = new LesionThumbnail(ImageUtilities.createJPEGByteArrayFromImage(image, 256, 50));
        MeasureManager.getInstance().showMeasures(true, is.getImageSliceViewer());
        is.setSize(dim);

        return thumb;
    }
}
