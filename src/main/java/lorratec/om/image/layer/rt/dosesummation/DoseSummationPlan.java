/*
 * PLAN summation adds every fraction group and every beam of the RT plan, whatever the dose plane
 * references, by turning off both skip checks used by the inherited computePrescribedDose.
 */
package lorratec.om.image.layer.rt.dosesummation;

import java.util.Vector;

import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.DoseSummation;

public class DoseSummationPlan extends DoseSummation {
   
   public DoseSummationPlan(StudyLayerDosePlane studyLayerDosePlane, RTPlan studyLayerPlan) {
      super(studyLayerDosePlane, studyLayerPlan);
   }
   
   /**
    * @return always false as there is no restriction
    */
   @Override
   public boolean beamShouldBeSkipped(
         Vector<dicomTLV> referencedBeamSequence, Integer fractionGroupNumber) {
      return false;
   }
   
   /**
    * @return always false as there is no restriction
    */
   @Override
   public boolean fractionShouldBeSkipped(Integer fractionGroupNumber) {
      // Without this, a dose plane referencing only group 1 would drop group 2 of a plan with
      // groups 1 and 2.
      return false;
   }
   
   @Override
   public DoseSummationType getDoseSummationType() {
      return DoseSummationType.PLAN;
   }
   
}
