/*
 * Fallback summation used without a plan or a supported type: the prescribed dose is the dose
 * plane's maximum pixel converted to dose units.
 */
package lorratec.om.image.layer.rt.dosesummation;

import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.DoseSummation;

public class BasicDoseSummation extends DoseSummation {
   
   public BasicDoseSummation(StudyLayerDosePlane studyLayerDosePlane, RTPlan studyLayerPlan) {
      super(studyLayerDosePlane, studyLayerPlan);
   }
   
   @Override
   public float computePrescribedDose() {
      //--- Convert max location
      return studyLayerDosePlane
                  .getUnitFromPixel(studyLayerDosePlane.getMaxPixel());
   }
   
   /**
    * Null makes isPresecribedDose in the base class return false.
    */
   @Override
   public DoseSummationType getDoseSummationType() {
      return null;
   }
}
