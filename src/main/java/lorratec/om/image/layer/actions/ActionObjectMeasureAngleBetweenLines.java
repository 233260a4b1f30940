/*
 * Measures the angle between two existing lines using a ComplexObjectAngleBetweenLines. Line
 * actors are selectable in addition to the inherited label actors, and the inherited stop forwards
 * each accepted release to the new object.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectAngleBetweenLines;
import lorratec.util.Language;

public class ActionObjectMeasureAngleBetweenLines extends ActionObjectDrawOrMeasure {

    public ActionObjectMeasureAngleBetweenLines() {

        this("AngleBetweenLines");
    }

    public ActionObjectMeasureAngleBetweenLines(String actionName) {
        super(actionName, false);

        setName(Language.translate("Angle between Two Lines"));

        setIconName("compass.gif");
        setInstructions(
                Language.translate("Select two lines")
                + ".  "
                + Language.translate("Right mouse click to stop"));
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Called each time a drawing starts, so every measure gets its own object.
        return new ComplexObjectAngleBetweenLines();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSelectable(BasicObjectActor boa) {

        //always allow lines to be selected
        if (super.isSelectable(boa) || boa instanceof BasicObjectLineActor) {
            return true;
        }

        // Anything that is neither a label nor a line, such as point actors, cannot be selected.
        return false;
    }
}
