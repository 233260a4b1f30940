/*
 * Registers the Cobb angle measuring tool, which builds a ComplexObjectCobbAngle from two lines
 * drawn on one image. It accepts line actors for selection on top of whatever its superclass
 * accepts.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCobbAngle;
import lorratec.util.Language;

/**
 * Class for measuring the Cobb angle between two lines
 *
 * 
 */
public class ActionObjectMeasureCobbAngle extends ActionObjectDrawOrMeasure {

    public ActionObjectMeasureCobbAngle() {
        this("CobbAngle");
    }

    public ActionObjectMeasureCobbAngle(String actionName) {
        // The second constructor flag is false here, unlike the one-draw calibration circle and
        // coxometry tools.
        super(actionName, false);
        setName(Language.translate("Cobb angle"));
        setIconName("cobbAngle.gif");
        setInstructions(Language.translate("Click to create the first line, and then the second line") + ".  " + Language.translate("Right mouse click to stop"));
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectCobbAngle();
    }

    public boolean isValidOnlyForTMRHE() {
        return true;
    }

    /**
     * Widening selection to BasicObjectLineActor keeps existing lines selectable while this tool
     * is active.
     */
    public boolean isSelectable(BasicObjectActor boa) {
        return super.isSelectable(boa) || boa instanceof BasicObjectLineActor;
    }
}
