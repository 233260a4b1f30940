package lorratec.om.image.layer.rt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationType;

/**
 * @brief Abstract represetnation of the technique used for the dose
 * summation. According to the DICOM standard : "DOSE SUMMATION TYPE
 * <br/><ul>
 * Type of summation: enumerated values:<br/>
 * PLAN = the plan dose distribution;<br/>
 * BEAM = only the beam specified in Referenced Treatment Record Sequence;<br/>
 * FRACTION = only the fraction group specified in Referenced Fraction Group
 * Number attribute of the Referenced Fraction Group Sequence"
   </ul>
 */
public abstract class DoseSummation {
   private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
   protected StudyLayerDosePlane studyLayerDosePlane;
   protected RTPlan studyLayerPlan;
   
   public DoseSummation(StudyLayerDosePlane studyLayerDosePlane, RTPlan studyLayerPlan) {
      this.studyLayerDosePlane = studyLayerDosePlane;
      this.studyLayerPlan = studyLayerPlan;
   }
   
   /**
    * Get all the Referenced Fraction Group Number and the Referenced Beam
    * Number that are restricted by the studyLayerDosePlane referenced plans.
    * @return a set of fraction group numbers associated with their respective beam numbers
    */
   public Map<Integer, List<Integer>> getRestrictedElement() {
      // The map is rebuilt from the dose plane header on every call, so the skip checks below
      // re-read the whole Referenced RT Plan Sequence each time they run.
      Map<Integer, List<Integer>> map = new HashMap<>();
      Vector<Vector<dicomTLV>> referencedPlans = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
            806092802, // Referenced RT Plan Sequence (300C,0002)
            studyLayerDosePlane.getDicomHeader());
      // there may be no referenced plans
      if (referencedPlans != null) {
         for (Vector<dicomTLV> referencedPlan : referencedPlans) {
            // A referenced plan without a Referenced Fraction Group Sequence adds no entry.
            Vector<Vector<dicomTLV>> referencedFractionGroupSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                  806092832, // Referenced Fraction Group Sequence (300C,0020)
                  referencedPlan);
            if (referencedFractionGroupSequences == null) {
               continue;
            }
            for (Vector<dicomTLV> referencedFractionGroupSequence : referencedFractionGroupSequences) {
               Integer referencedFractionGroup = (Integer) dicomHeader.getTlvValue(
                     806092834, // Referenced Fraction Group Number (300C,0022)
                     referencedFractionGroupSequence);
               // An empty list stands for "no beam restriction" for this fraction group;
               // beamShouldBeSkipped keeps every beam in that case.
               List<Integer> referencedBeamNumbers = new ArrayList<>();
               Vector<Vector<dicomTLV>> referencedBeamSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                     806092804, // Referenced Beam Sequence (300C,0004)
                     referencedFractionGroupSequence);
               if (referencedBeamSequences != null) {
                  for (Vector<dicomTLV> referencedBeamSequence : referencedBeamSequences) {
                     referencedBeamNumbers.add((Integer) dicomHeader.getTlvValue(
                           806092806, // Referenced Beam Number (300C,0006)
                           referencedBeamSequence));
                  }
               }
               // If two referenced plans name the same fraction group number, the later one
               // replaces the earlier beam list rather than merging with it.
               map.put(referencedFractionGroup, referencedBeamNumbers);
            }
         }
      }
      return map;
   }
   
   /**
    * This method gives a hint if the considered "Fraction Group Sequence" has
    * to be taking into account for calculating the prescribed dose. Depending
    * on the "Referenced Plan Sequence" infos present in the dose plane, some
    * "Fraction Group" can be ommitted.
    * @param fractionGroupNumber
    * @return true if a fraction group should be skipped
    */
   public boolean fractionShouldBeSkipped(Integer fractionGroupNumber) {
      // A fraction group is kept only when the dose plane references it; an empty map (no
      // Referenced Fraction Group Sequence at all) restricts nothing, so every group is kept.
      Map<Integer, List<Integer>> restrictedElement = getRestrictedElement();
      return !restrictedElement.isEmpty() && !restrictedElement.containsKey(fractionGroupNumber);
   }
   
   /**
    * This method gives a hint if a beam has to be taking into account for
    * calculating the total dose of a fraction group. Depending on the
    * corresponding "Referenced Plan Sequence" infos present in the dose plane,
    * some "Beam Sequence" can be ommitted.
    * @param referencedBeamSequence
    * @param fractionGroupNumber
    * @return true if a beam should be skipped
    */
   public boolean beamShouldBeSkipped(Vector<dicomTLV> referencedBeamSequence,
                                      Integer fractionGroupNumber) {
      Integer referencedBeamBumber = (Integer) dicomHeader.getTlvValue(
            806092806, // Referenced Beam Number (300C,0006)
            referencedBeamSequence);
      // This is null when the fraction group is not in the restricted map, which after
      // fractionShouldBeSkipped returned false happens only when the map is empty: no restriction.
      List<Integer> beams = getRestrictedElement().get(fractionGroupNumber);
      /*
      A beams list is expected to be 0 or have a fixed size > 0.
      It should not be empty unless there is no RefFractionGroupSequence at all
      in the RT Dose Plane
       */
      return beams != null && !beams.isEmpty() && !beams.contains(referencedBeamBumber);
   }
   
   /**
    * For a given referencedBeamSequence, returns the dose (in Gy). A dose of
    * zero is returned is no value can be computed...
    * @param beam the BeamSequence
    * @return the dose of the beam
    */
   public Float getDose(Vector<dicomTLV> beam) {
      Float beamDose = (Float) dicomHeader.getTlvValue(
            805961860, // Beam Dose (300A,0084)
            beam);
      // A missing Beam Dose counts as zero, so such a beam adds nothing instead of failing the
      // sum.
      return (beamDose == null) ? 0f : beamDose;
   }
   
   /**
    * Return the total prescribed dose for the current RT dose plane (summed
    * over all fractions and beams). The computation depends on the DoseSummation
    * type set.
    * @return the summed dose
    */
   public float computePrescribedDose() {
      // doseSumn accumulates over all fraction groups; doseSumnCurrent is reset per group and
      // holds the dose of one fraction.
      Float doseSumn = 0f;
      Float doseSumnCurrent = 0f;
      // Get all referenced fraction group
      Vector<Vector<dicomTLV>> fractionGroupSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
            805961840, // Fraction Group Sequence (300A,0070)
            studyLayerPlan.getDicomHeader());
      if (fractionGroupSequences != null) {
         for (Vector<dicomTLV> fractionGroupSequence : fractionGroupSequences) {
            Integer fractionGroupNumber = (Integer) dicomHeader.getTlvValue(
                  805961841, // Fraction Group Number (300A,0071)
                  fractionGroupSequence);
            // calculate dose independently for each fraction group
            if (!fractionShouldBeSkipped(fractionGroupNumber)) {
               doseSumnCurrent = 0f;
               // get the number of fraction planed for the current FG
               Integer fractionPlanned = (Integer) dicomHeader.getTlvValue(
                     805961848, // Number of Fractions Planned (300A,0078)
                     fractionGroupSequence);
               // get all referenced beams of the current FG
               Integer numberOfBeams = (Integer) dicomHeader.getTlvValue(
                     805961856, // Number of Beams (300A,0080)
                     fractionGroupSequence);
               // Number of Beams must be present here, since unboxing a null throws before the
               // zero check runs.
               if (numberOfBeams > 0) {
                  // sum all beams for this PF
                  Vector<Vector<dicomTLV>> referencedBeamSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                        806092804, // Referenced Beam Sequence (300C,0004)
                        fractionGroupSequence);
                  for (Vector<dicomTLV> referencedBeamSequence : referencedBeamSequences) {
                     if (!beamShouldBeSkipped(referencedBeamSequence, fractionGroupNumber)) {
                        doseSumnCurrent += getDose(referencedBeamSequence);
                     }
                  }
                  // summed all fractions
                  doseSumn += doseSumnCurrent * fractionPlanned.intValue();
               } else {
                  // use the target prescription dose instead
                  LOGGER.warn(
                        "Number of beams = 0, dose cannot be computed from beams, using the target prescription dose");
                  Vector<Vector<dicomTLV>> referencedDoseReferenceSequences = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                        806092880, // Referenced Dose Reference Sequence (300C,0050)
                        fractionGroupSequence);
                  if (referencedDoseReferenceSequences != null) {
                     for (Vector<dicomTLV> referencedDoseSequence : referencedDoseReferenceSequences) {
                        Float targetPrescription = (Float) dicomHeader.getTlvValue(
                              805961766, // Target Prescription Dose (300A,0026)
                              referencedDoseSequence);
                        if (targetPrescription != null) {
                           // Target prescription doses of every referenced dose reference are
                           // added together, then scaled by the fraction count like the beam
                           // doses.
                           doseSumnCurrent += targetPrescription;
                        } else {
                           LOGGER.error("Cannot find Target Prescription Dose for calculating dose");
                        }
                     }
                     // With an empty sequence doseSumnCurrent stays 0 and this group contributes
                     // nothing.
                     doseSumn += doseSumnCurrent * fractionPlanned.intValue();
                  } else {
                     LOGGER.error(
                           "Cannot find 'Referenced Dose Reference Sequence' for getting target presciption dose");
                  }
               }
            }
         }
      } else {
         LOGGER.error(
               "Fraction Group Sequence not present (300A,0070), cannot calculate prescribed dose");
      }
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Computed prescribed dose: " + doseSumn);
      }
      // Returns 0 when no Fraction Group Sequence is found or every group is skipped.
      return doseSumn;
   }
   
   /**
    * Returns true if the computed dose (the sum of all beams contribution) is
    * the prescribed dose (ie: a specific prescribed dose planned). True if
    * the doseSummationType is not null. It is used to differentiate the
    * BASIC_DOSE (no prescribed dose exist).
    * @return true if the prescribed dose is to be used
    */
   public boolean isPresecribedDose() {
      // Only BasicDoseSummation returns null, so it is the one subclass for which this is false.
      return getDoseSummationType() != null;
   }
   
   /**
    * Null means no prescribed dose applies; the factory picks the subclass from the dose plane's
    * Dose Summation Type.
    */
   public abstract DoseSummationType getDoseSummationType();
   
}
