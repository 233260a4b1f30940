/*
 * SUV variant of the action that adds a measure to one chosen existing follow-up; the SUV group
 * menu builds one per addable follow-up. The chosen follow-up is handed to the parent constructor.
 * It is kept off the toolbar and is valid only when the viewer's SUV is valid and SUV is enabled
 * globally. It is enabled only when the best SUV-displayed study has SUV parameters with a
 * computer. The measure is the SUV measure of the current slice, and the thumbnail is taken from a
 * temporarily squared slice with overlays hidden.
 */
package com.lorratec.action;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.LesionThumbnail;
import com.lorratec.model.MeasureTrackerDataModel;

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

public class AddSUVToSpecifiedMeasureTrackerAction extends AddToSpecifiedMeasureTrackerAction {

    public static final String ID = "AddSUVToSpecifiedMeasureTracker";

    private MeasureTrackerDataModel specifiedMeasureTrackerDataModel;

    public AddSUVToSpecifiedMeasureTrackerAction(MeasureTrackerDataModel specifiedMeasureTrackerDataModel, ImageSliceViewer isv) {
        // The parent receives the chosen follow-up and the viewer.
        super(specifiedMeasureTrackerDataModel, isv);
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Short-circuits, so the SUV checks run only when the parent's checks pass.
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
        // Checks the wrapper, then its DICOM study, before reading the SUV parameters.
        if ((getImageSliceViewer().getBestSUVDisplayedStudy() != null) && (getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy() != null)) {
            dicomStudy ds = getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();
            return ((ds.getSUVParam() != null) && (ds.getSUVParam().getSUVComputer() != null));
        }
        return false;
    }

    @Override
    protected MeasureDataModel getMeasureDataModel() {
        // No null checks; a null link throws NullPointerException.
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

        // The size is saved so it can be restored; the slice is then set to a square of its
        // shorter side, e.g. 640x480 becomes 480x480.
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
