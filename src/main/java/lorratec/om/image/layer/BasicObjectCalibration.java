/*
 * A distance measurement used as a calibration: it can report a value typed in by the user in mm
 * instead of the measured distance. It relies on BasicObjectCalibrationParams for that value, and
 * its copy, actor and params methods return the calibration-specific types.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

public class BasicObjectCalibration extends BasicObjectDistance{

    public BasicObjectCalibration(BasicObjectPoint firstExtremity,BasicObjectPoint secondExtremity, ComplexObject objectOverlay) {
        super(firstExtremity,secondExtremity,objectOverlay);
    }
    
    public BasicObjectCalibration(BasicObjectLine line,ComplexObject objectOverlay) {
        super(line,objectOverlay);
    }

    @Override
    protected BasicObjectLabelParams initialiseParams() {
       return new BasicObjectCalibrationParams();
    }

    @Override
    public BasicObjectCalibrationActor createBasicObjectActor(ImageSlice imageSlice) {
        return new BasicObjectCalibrationActor(this, imageSlice);
    }

    @Override
    protected BasicObjectCalibration getDistanceObjectCopy(ComplexObject objectOverlay) {
        // Both end points are copied into the target overlay, so the copy does not share points
        // with the original.
        return new BasicObjectCalibration((BasicObjectPoint)this.getFirstExtremity().getCopyAndAddToOverlay(objectOverlay),(BasicObjectPoint)this.getSecondExtremity().getCopyAndAddToOverlay(objectOverlay),objectOverlay);
    }

    @Override
    public BasicObjectCalibrationParams getParams() {
        return (BasicObjectCalibrationParams)super.getParams();
    }

    @Override
    public void setParams(BasicObjectParams basicObjectParams) {
        //only calibration params are accepted, others are ignored
        if(basicObjectParams instanceof BasicObjectCalibrationParams){
            super.setParams(basicObjectParams);
        }  
    }
    
    /**
     * Calls the superclass measurement directly, skipping the calibration override below. This
     * gives the geometric distance even after a calibration value has been set.
     */
    public double measureOriginalDistance(){
        return super.measureDistance();
                        
    }
    
    @Override
    protected double measureDistance(){
        // As a side effect, this sets the overlay's display unit to "mm". For example, with a
        // stored calibration value of 50, the method returns 50.0 and the label unit becomes mm.
        if(this.getParams().isSpecifiedCalibrationValue()){
            this.getComplexObject().getObjectOverlayParams().setMeasureDisplayUnit("mm");
            return this.getParams().getCalibrationValue();
        }else{
            return this.measureOriginalDistance();
        }        
    }
    
}
