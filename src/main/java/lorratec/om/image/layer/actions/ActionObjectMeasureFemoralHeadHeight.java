/*
 * Provides the femoral head height measure, creating a new ComplexObjectFemoralHeadHeight for each
 * measurement along with a 100 by 110 help image. The instructions give the click order: the two
 * axis extremities, then an existing head circle or the head centre, then the trochanter major.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectFemoralHeadHeight;
import lorratec.util.Language;

public class ActionObjectMeasureFemoralHeadHeight extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureFemoralHeadHeight() {
		this("FemoralHeadHeight");
	}

	public ActionObjectMeasureFemoralHeadHeight(final String actionName) {
		// This constructor always registers under "FemoralHeadHeight" with stopAfterOneLine false,
		// whatever actionName is passed, just as the no-argument constructor does.
		this("FemoralHeadHeight", false);
	}

	/**
	 * stopAfterOneLine is forwarded to the parent unchanged.
	 */
	public ActionObjectMeasureFemoralHeadHeight(final String actionName, boolean stopAfterOneLine) {
		super(actionName, stopAfterOneLine);
		{
			setName(Language.translate("Femoral head height"));
			setIconName("femoral_head_height.gif");
			setInstructions(Language.translate("Click to mark the two extremities of the axis, then select an existing femoral head circle or mark the center of the femoral head, and finally mark the trochanter major") + "," + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectFemoralHeadHeight();
	}

	@Override
	public Dimension getHelpImageDimension() {
		return new Dimension(100, 110);
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
