/*
 * Registers the height measure, in which two clicks mark the extremities and a ComplexObjectHeight
 * holds the result.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHeight;
import lorratec.util.Language;

public class ActionObjectMeasureHeight extends ActionObjectMeasure {

	public ActionObjectMeasureHeight() {
		this("HeightMeasure");
	}

	public ActionObjectMeasureHeight(final String actionName) {
		super(actionName, false);
		{
			setName(Language.translate("Height Measure"));
			setIconName("height_measure.gif");
			setInstructions(Language.translate("Click to mark the first point and then the second extremity") + ".  " + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		// The rotation flag is sampled once per object, from the image shown on the slice at the
		// moment the measurement is created.
		return new ComplexObjectHeight(imageSlice.getCurrentDisplayedImage().getParameters().isDimensionRotated());
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
