/*
 * Calibrates the image from two points whose distance the user knows, using a
 * ComplexObjectCalibration. oneDraw is true, so once the object completes the previous tool is
 * restored. The action is valid only on viewers that are not fusions and carry no ultrasound
 * calibration module.
 */
package lorratec.om.image.layer.actions;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCalibration;
import lorratec.util.Language;

public class ActionObjectMeasureCalibration extends ActionObjectDrawOrMeasure {

    public ActionObjectMeasureCalibration() {
        
        this("CalibrationMeasure");
    }
    
    public ActionObjectMeasureCalibration(String actionName){
        
        super(actionName , true);
                
        setName(Language.translate("Calibration Measure"));
        setIconName("calibrate_measure.gif");
        setInstructions(
                
             Language.translate("Click on two points that you known the distance between")
            + ".  "
            + Language.translate("Right mouse click to stop"));       
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectCalibration();
    }
    
    @Override
    public boolean isActionValid(ImageSliceViewer viewer){
    	// Replaces the inherited TMR HE check: the viewer must be non-null, MeasureManager must
    	// not report it as a fusion, and it must not already have an ultrasound region calibration
    	// module.
    	return !MeasureManager.getInstance().isFusion(viewer)
    			&& viewer != null && !viewer.hasUsRegionCalibrationModule();
    }    
    
}
