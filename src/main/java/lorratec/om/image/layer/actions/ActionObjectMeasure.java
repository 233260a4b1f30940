package lorratec.om.image.layer.actions;

import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;

/**
 * Base class for measuring actions.
 * Supported ultrasound regions must be calibrated in centimeters.
 */
public abstract class ActionObjectMeasure extends ActionObjectDrawOrMeasure {

    /**
     * Creates an instance of this action
     *
     * @param actionName
     */
    public ActionObjectMeasure(String actionName,  boolean oneDraw ) {
        super (actionName ,  oneDraw );
    }

     /**
      * Both axes of a usable ultrasound region must be in centimeters; the null arguments leave
      * the other criteria open.
      */
     @Override
     public USSupportedRegion[] getSupportedRegions() {
         USSupportedRegion sr = new USSupportedRegion(null, null, USRegionCalibrationModule.PhysicalUnitDirection.CM, USRegionCalibrationModule.PhysicalUnitDirection.CM);
         return new USSupportedRegion[]{sr};
    }

	
}
