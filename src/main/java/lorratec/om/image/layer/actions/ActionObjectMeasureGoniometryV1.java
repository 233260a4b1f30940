/*
 * Registers the first goniometry measure, where three clicks mark the femoral head centre, the
 * knee axis and the ankle axis, and each measurement yields a new ComplexObjectGoniometryV1. It
 * shares its instructions and its 100 by 200 help image size with the V2 action. The two differ
 * only in the object created, the icon name and the name suffix.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectGoniometryV1;
import lorratec.util.Language;

public class ActionObjectMeasureGoniometryV1 extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureGoniometryV1() {
		this("GoniometryV1");
	}

	public ActionObjectMeasureGoniometryV1(final String actionName) {
		super(actionName, false);
		{
			setName(Language.translate("Goniometry") + " V1");
			setIconName("gono_32.png");
			setInstructions(Language.translate("Click to mark the center of the femoral head, the position of the knee axis and the the position of the ankle axis") + "," + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public Dimension getHelpImageDimension() {
		return new Dimension(100, 200);
	}

	@Override
	public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
		return new ComplexObjectGoniometryV1();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
