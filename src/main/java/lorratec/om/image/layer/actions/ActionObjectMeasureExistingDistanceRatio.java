/*
 * Sets up a ratio measure built from two distances already drawn on the image rather than from new
 * clicks. Each measurement gets a new ComplexObjectRatioExistingDistances, and selection is
 * widened so that line actors can be picked as those distances.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRatioExistingDistances;
import lorratec.util.Language;

public class ActionObjectMeasureExistingDistanceRatio extends ActionObjectMeasure {
	public ActionObjectMeasureExistingDistanceRatio() {
		this("RatioBetweenExistingDistances");
	}

	public ActionObjectMeasureExistingDistanceRatio(final String actionName) {
		super(actionName, false);
		{
			setName(Language.translate("Ratio between two existing distances"));
			setIconName("ratio_between_distance.gif");
			setInstructions(Language.translate("Select two distances") + ".  " + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectRatioExistingDistances();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	@Override
	public boolean isSelectable(BasicObjectActor boa) {
		// Line actors are accepted in addition to whatever the parent already allows, so an
		// existing distance line can be chosen as an operand.
		return super.isSelectable(boa) || boa instanceof BasicObjectLineActor;
	}

}
