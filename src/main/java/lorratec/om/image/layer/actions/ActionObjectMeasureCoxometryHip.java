/*
 * Registers the hip coxometry tool, which creates a ComplexObjectHipCoxometry from three clicked
 * points: the femoral head center, the neck and diaphysis axis intersection, and one point on the
 * diaphysis axis.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHipCoxometry;
import lorratec.util.Language;

public class ActionObjectMeasureCoxometryHip extends ActionObjectDrawOrMeasure {

        public ActionObjectMeasureCoxometryHip() {
            this("Coxometry");
        }

	public ActionObjectMeasureCoxometryHip(String actionName) {
		super(actionName, true);
		setName(Language.translate("Hip coxometry"));
		setIconName("coxo.gif");
		setInstructions(Language.translate("Click to mark the center of the femoral head, the position of the intersection of the neck axis and the femoral diaphysis axis and the position of one point on the femoral diaphysis axis") + "," + Language.translate("Right mouse click to stop"));
	}

      public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
	   return new ComplexObjectHipCoxometry();
      }

      /**
       * Like the false-profile tool, this one reports that it is only valid for TMRHE.
       */
      public boolean isValidOnlyForTMRHE() {
        return true;
      }
}
