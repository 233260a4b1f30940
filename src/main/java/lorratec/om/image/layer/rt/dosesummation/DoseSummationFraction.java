package lorratec.om.image.layer.rt.dosesummation;

import java.util.Vector;

import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.DoseSummation;

/**
 * FRACTION still restricts fraction groups through the inherited check but never restricts beams.
 */
public class DoseSummationFraction extends DoseSummation {
   
   public DoseSummationFraction(StudyLayerDosePlane studyLayerDosePlane, RTPlan studyLayerPlan) {
      super(studyLayerDosePlane, studyLayerPlan);
   }
   
   /**
    * DOSE FRACTION:
    * The list of ReferencedBeamSequence must be empty and it implies to
    * always return false.
    * @param referencedBeamSequence
    * @param fractionGroupNumber
    * @return always false (see explanations)
    */
   @Override
   public boolean beamShouldBeSkipped(Vector<dicomTLV> referencedBeamSequence,
                                      Integer fractionGroupNumber) {
      // Skipping the beam-list lookup also avoids reading a restricted map that holds no beam
      // numbers for this type.
      return false;
   }
   
   @Override
   public DoseSummationType getDoseSummationType() {
      return DoseSummationType.FRACTION;
   }
   
}
