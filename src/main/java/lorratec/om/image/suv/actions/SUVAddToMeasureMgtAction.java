package lorratec.om.image.suv.actions;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.ActionEvent;

import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

/**
 * This action allow to export data for SUV to the measure manager window
 */
public class SUVAddToMeasureMgtAction extends ImageSliceViewerAction {
    public static final String ID = "SUVAddToMeasureMgt";

    public SUVAddToMeasureMgtAction(ImageSliceViewer isv) {
        super(isv, ID, Language.translate("Add SUV to measure manager"));
    }

    /**
     * Computes the SUV data first so the measure fetched next reflects the current study and
     * parameters; the chain assumes isActionEnabled held, so no null checks are repeated here.
     */
    public void actionPerformed(ActionEvent e) {
        // perform the computation
        getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().computeAllSUVData(getImageSliceViewer());

        // retrieve the measure object
        MeasureDataModel measure =
            getImageSliceViewer()
                             .getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().getCurrentMeasureDataModel(getImageSliceViewer()
                                                                                                                                  .getDefaultImageSlice());
        // add the measure to the manager
        MeasureManager.getInstance().addExternalMeasure(measure, getImageSliceViewer());

        // adds the measure object to the list of available on imageviewer, not in the management window directly
        getImageSliceViewer().getEventProducer().fireEvent(new NewMeasureEvent(this, measure, getImageSliceViewer()));

        // retrieve the measure able panel to show up and show the measure
        MeasureManager.getInstance().loadMeasureManagementOnViewer(false, getImageSliceViewer());

        // The manager is registered, the viewer is notified, and the panel is loaded before the
        // window is shown, so it opens with the new measure already listed.
        MeasureManager.getInstance().showWindow(getImageSliceViewer());
    }

    /**
     * Enabled only when a best SUV study exists with SUV parameters and a computer;
     * actionPerformed dereferences each of these without checking.
     */
    public boolean isActionEnabled() {
        if (getImageSliceViewer() == null || !getImageSliceViewer().isSUVEnabled()) {
            return false;
        }

        if (getImageSliceViewer().getBestSUVDisplayedStudy() == null || getImageSliceViewer().getBestSUVDisplayedStudy()
                                                                                             .getDicomStudy() == null) {
            return false;
        }

        dicomStudy ds = getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();

        return ds.getSUVParam() != null && ds.getSUVParam().getSUVComputer() != null;
    }

    /**
     * Besides SUV being valid and enabled, the action is offered only when the
     * "saveMeasuresPermission" property is true; it defaults to false when absent.
     */
    public boolean isValid() {
        return getImageSliceViewer().isSUVValid() &&
               SUVParameters.isSUVEnabled() &&
               thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false);
    }
}
