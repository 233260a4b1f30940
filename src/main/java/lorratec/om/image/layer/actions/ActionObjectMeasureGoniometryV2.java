/*
 * Registers the second goniometry measure, which creates a ComplexObjectGoniometryV2 for each
 * measurement. Its instructions and its 100 by 200 help image match the V1 action; only the name
 * suffix, the icon name and the created object differ. All click handling comes from
 * ActionObjectDrawOrMeasure.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectGoniometryV2;
import lorratec.util.Language;

public class ActionObjectMeasureGoniometryV2 extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureGoniometryV2() {
		this("GoniometryV2");
	}

	public ActionObjectMeasureGoniometryV2(final String actionName) {
		super(actionName, false);
		{
			setName(Language.translate("Goniometry") + " V2");
			setIconName("gonio_32.png");
			setInstructions(Language.translate("Click to mark the center of the femoral head, the position of the knee axis and the the position of the ankle axis") + "," + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
		return new ComplexObjectGoniometryV2();
	}

	@Override
	public Dimension getHelpImageDimension() {
		return new Dimension(100, 200);
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
