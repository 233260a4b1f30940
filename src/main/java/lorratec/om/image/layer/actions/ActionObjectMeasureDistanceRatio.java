/*
 * Registers the tool that measures the ratio between two drawn distances, creating a
 * ComplexObjectRatioDistances and restricting the tool to TMRHE.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLabelActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRatioDistances;
import lorratec.util.Language;

/**
 * Class for tracing Ratio between two distances
 *
 */
public class ActionObjectMeasureDistanceRatio extends ActionObjectMeasure {

	public ActionObjectMeasureDistanceRatio() {
            this("RatioBetweenDistances");
        }

	public ActionObjectMeasureDistanceRatio(String actionName) {
		super(actionName, false);
		setName(Language.translate("Ratio between two distances"));
		setIconName("ratio_between_distance.gif");
		setInstructions(Language.translate("Draw two distances") + ".  " + Language.translate("Right mouse click to stop"));
	}

        public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
		return new ComplexObjectRatioDistances();
	}

        public boolean isValidOnlyForTMRHE() {
          return true;
        }

          /**
           * Unlike the other measures, this does not call super.isSelectable, so only label actors
           * can be selected while this tool is active.
           */
          public boolean isSelectable(BasicObjectActor boa) {
            return boa instanceof BasicObjectLabelActor;
        }
}
