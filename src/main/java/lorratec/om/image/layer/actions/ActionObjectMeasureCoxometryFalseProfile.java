/*
 * Registers the coxometry false-profile tool, which creates a ComplexObjectCoxometryFalseProfile
 * from clicks on the femoral head center and point A. Its second constructor flag is true.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCoxometryFalseProfile;
import lorratec.util.Language;

public class ActionObjectMeasureCoxometryFalseProfile extends ActionObjectDrawOrMeasure {

        public ActionObjectMeasureCoxometryFalseProfile() {
            this("CoxometryFalseProfile");
        }

	public ActionObjectMeasureCoxometryFalseProfile(String actionName) {
		super(actionName, true);
		setName(Language.translate("Coxometry false-profile"));
		setIconName("coxo_false_profile.gif");
		setInstructions(Language.translate("Click to mark the center of the femoral head and the position of the point A") + "," + Language.translate("Right mouse click to stop"));
	}

      public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
	   return new ComplexObjectCoxometryFalseProfile();
      }

      /**
       * Returning true marks the tool as restricted to the TMRHE context, as the other coxometry
       * and Cobb tools do.
       */
      public boolean isValidOnlyForTMRHE() {
        return true;
      }
}
