/*
 * SUV variant of the action that adds a measure to a newly created follow-up; it appears as the
 * "New" entry of the SUV group menu. It is hidden from the toolbar. It is valid only when the
 * viewer reports SUV as valid and SUV is enabled globally. It is enabled only when the best
 * SUV-displayed study has SUV parameters with a computer. The measure is read from those
 * parameters for the current slice, and the thumbnail is drawn square with overlays hidden.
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

public class AddSUVToNewMeasureTrackerAction extends AddToNewMeasureTrackerAction {

    public static final String ID = "AddSUVToNewMeasureTrackerAction";

    public AddSUVToNewMeasureTrackerAction(ImageSliceViewer isv) {
        // Passes the same text as ID, as a literal.
        super(isv, "AddSUVToNewMeasureTrackerAction", Language.translate("New"), "mt-add_32.png");
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Each parent condition must also hold; the SUV checks are added on top.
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
        // If either the study wrapper or its DICOM study is missing, the action is disabled.
        if ((getImageSliceViewer().getBestSUVDisplayedStudy() != null) && (getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy() != null)) {
            dicomStudy ds = getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();
            return ((ds.getSUVParam() != null) && (ds.getSUVParam().getSUVComputer() != null));
        }
        return false;
    }

    @Override
    protected MeasureDataModel getMeasureDataModel() {
        // The chain is not null-checked; a null link throws NullPointerException.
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

        // Squares the slice to its shorter side, e.g. 1024x768 becomes 768x768, before rendering;
        // the original size is set back afterwards.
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
