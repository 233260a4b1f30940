package lorratec.om.image.layer.rt.dosesummation;

import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.DoseSummation;

/**
 * BEAM keeps the inherited checks, so only beams listed in the dose plane's Referenced Beam
 * Sequence are summed, or every beam when the dose plane references no fraction group.
 */
public class DoseSummationBeam extends DoseSummation {
   
   public DoseSummationBeam(StudyLayerDosePlane studyLayerDosePlane, RTPlan studyLayerPlan) {
      super(studyLayerDosePlane, studyLayerPlan);
   }
   
   @Override
   public DoseSummationType getDoseSummationType() {
      return DoseSummationType.BEAM;
   }
}
