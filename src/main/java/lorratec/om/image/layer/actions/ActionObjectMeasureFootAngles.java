/*
 * Registers the foot angles measure, in which four clicks place the reference points and each
 * measurement gets a new ComplexObjectFootAngles. Unlike the goniometry and height actions, it
 * passes true as the parent's second flag. Its help image, at 150 by 200, is larger than theirs.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectFootAngles;
import lorratec.util.Language;

public class ActionObjectMeasureFootAngles extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureFootAngles() {
		this("FootAngles");
	}

	public ActionObjectMeasureFootAngles(final String actionName) {
		super(actionName, true);
		{
			setName(Language.translate("Foot angles"));
			setIconName("footAngle.png");
			setInstructions(Language.translate("4 clicks to places the 4 references points for the hand or the foot") + "," + Language.translate("Right mouse click to stop"));

		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectFootAngles();
	}

	@Override
	public Dimension getHelpImageDimension() {
		return new Dimension(150, 200);

	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
