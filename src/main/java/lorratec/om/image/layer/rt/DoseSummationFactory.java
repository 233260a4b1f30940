/*
 * Chooses how the prescribed dose of the current RT dose plane is summed, from the layers
 * currently selected in a StudyLayerList. The current plane layer must be a dose plane, and the
 * current text layer is taken as its RT plan. The Dose Summation Type value in the dose plane's
 * DICOM header is then mapped to the PLAN, BEAM or FRACTION subclass, each built with both layers.
 * A missing plan or an unrecognised type falls back to BasicDoseSummation with a null plan.
 */
package lorratec.om.image.layer.rt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.image.layer.rt.dosesummation.BasicDoseSummation;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationBeam;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationFraction;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationPlan;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationType;

public class DoseSummationFactory {
   private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
   
   /**
    * Single shared instance; the constructor is private, so getInstance is the only way to obtain
    * it.
    */
   private static final DoseSummationFactory DOSE_SUMMATION_FACTORY = new DoseSummationFactory();
   
   private DoseSummationFactory() {}
   
   public static DoseSummationFactory getInstance() {
      return DOSE_SUMMATION_FACTORY;
   }
   
   /**
    * Returns null only when no plane layer is current or it is not a dose plane; every dose plane
    * gets a non-null summation.
    */
   public DoseSummation getDoseSummation(StudyLayerList studyLayerList) {
      StudyLayerPlane studyLayerPlane = (StudyLayerPlane)studyLayerList
            .getCurrentLayer(
                  StudyLayerList.LayerCategory.PLANES);
      if (studyLayerPlane != null) {
         if (studyLayerPlane instanceof StudyLayerDosePlane) {
            StudyLayerDosePlane studyLayerDosePlane =
                  (StudyLayerDosePlane)studyLayerPlane;
            // The current TEXTS layer is cast to RTPlan; it supplies the Fraction Group Sequence
            // read by computePrescribedDose.
            RTPlan studyLayerPlan = (RTPlan)studyLayerList.
                  getCurrentLayer(StudyLayerList.LayerCategory.TEXTS);
            if (studyLayerPlan != null) {
               String doseSummationType = null;
               if (studyLayerDosePlane != null &&
                   studyLayerDosePlane.getDicomHeader() != null) {
                  // Dose Summation Type (3004,000A)
                  doseSummationType = studyLayerDosePlane.getDicomHeader().
                        getTLV(805568522).getValueAsString();
               } else {
                  LOGGER.error("Dose layer not correctly initialized, "
                        + "cannot retrieve dose summation type");
                  // This placeholder matches no enum constant, so valueOf below throws and the
                  // basic summation is chosen.
                  doseSummationType = "<not found>";
               }
               DoseSummationType summationType;
               try {
                  // valueOf needs an exact constant name, e.g. "FRACTION" gives FRACTION, while
                  // "fraction" or any other text throws IllegalArgumentException.
                  summationType = DoseSummationType.valueOf(doseSummationType);
               } catch (IllegalArgumentException ex) {
                LOGGER.error("The dose summation type is not supported (" +
                      doseSummationType + "). Default summation is used.");
                // A null plan is passed because the basic summation takes its dose from the dose
                // plane alone.
                return new BasicDoseSummation(studyLayerDosePlane, null);
               }
               switch (summationType) {
                  case PLAN:
                     return new DoseSummationPlan(studyLayerDosePlane, studyLayerPlan);
                  case BEAM:
                     return new DoseSummationBeam(studyLayerDosePlane, studyLayerPlan);
                  case FRACTION:
                     return new DoseSummationFraction(studyLayerDosePlane, studyLayerPlan);
                  default:
                   LOGGER.error("The dose summation type is not supported (" +
                       doseSummationType + "). Default summation is used.");
                   return new BasicDoseSummation(studyLayerDosePlane, null);
               }
            } else { // an RT Dose without RT Plan, no dose summation is available
               LOGGER.warn("Trying to calculate dose summation without RTPLAN, "
                     + "prescribed dose cannot be retreived");
               // A plane with no plan still gets a summation whose dose is its maximum pixel
               // value.
               return new BasicDoseSummation(studyLayerDosePlane, null);
            }
         }
      }
      return null;
   }
   
}
