/*
 * Defines the short-axis measurement tool. It registers under ShortAxis with a translated label,
 * icon and instructions, and every drawing it starts is a new ComplexObjectShortAxis whatever
 * slice is given. It reports true from isValidOnlyForTMRHE.
 */
package lorratec.om.image.layer.shortaxis;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectShortAxis;
import lorratec.om.image.layer.actions.ActionObjectMeasure;
import lorratec.util.Language;

public class ActionObjectMeasureShortAxis extends ActionObjectMeasure {

	public static final String ACTION_NAME = "ShortAxis";
	public static final String ICON_NAME = "short-axis_32.png";

	public ActionObjectMeasureShortAxis() {
		super(ACTION_NAME, false);

		setName(Language.translate("Short axis"));
		setIconName(ICON_NAME);

		setInstructions(Language.translate("Click to define the longest diameter then draw the short axis perpendicular to the longest diameter")
				+ ","
				+ Language.translate("Right mouse click to stop"));
	}

	@Override
	public ComplexObject getNewComplexObject(ImageSlice _is) {
		return new ComplexObjectShortAxis();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
