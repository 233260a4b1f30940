package lorratec.om.image.layer.actions;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCalibrationCircle;
import lorratec.util.Language;

/**
 * Class for tracing circle objects
 *
 */
public class ActionObjectMeasureCalibrationCircle extends ActionObjectDrawOrMeasure {

    public ActionObjectMeasureCalibrationCircle() {
        this("CalibrationCircleMeasure");
    }

    public ActionObjectMeasureCalibrationCircle(String actionName) {
        // True is passed as the one-draw flag, so each activation traces a single calibration
        // circle.
        super(actionName, true);
        setName(Language.translate("Calibration Circle Measure"));
        setIconName("calibrate_measure_circle.gif");
        setInstructions(Language.translate("Click on the center and radius points to determine the calibration circle") + ".  " + Language.translate("Right mouse click to stop"));
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectCalibrationCircle();
    }

    /**
     * Valid only when the viewer is not in color fusion and has no ultrasound region calibration
     * module. The fusion check runs before the null test, so a null viewer still reaches
     * MeasureManager.
     */
    public boolean isActionValid(ImageSliceViewer viewer) {
        //Action not valid if one of the study has color fusion or if one of the study has USRegion calibration defined.
        return !MeasureManager.getInstance().isFusion(viewer) && viewer != null && !viewer.hasUsRegionCalibrationModule();
    }

}
