/*
 * Draws a line perpendicular to an existing line. createObject only goes on when the current actor
 * is a line actor, stores its line as the base, and then runs the shared creation path, which
 * calls getNewComplexObject to build the perpendicular object from that base.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLine;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPerpendicularLine;
import lorratec.util.Language;

public class ActionObjectDrawPerpendicularLine extends ActionObjectDrawOrMeasure {

    /**
     * Holds the most recently picked base line; it is not cleared after an object is made, only
     * replaced by the next pick.
     */
    private BasicObjectLine baseLine = null;

    public ActionObjectDrawPerpendicularLine() {
        this("ToolsPerpendicularLine");
    }

    public ActionObjectDrawPerpendicularLine(String actionName) {
        super(actionName, false);

        setName(Language.translate("Perpendicular Line"));

        setIconName("perpendicular_line.gif");
        setInstructions(Language.translate("Click to select a line. Click to mark the first point of your perpendicular line") + ", " + Language.translate("Right mouse click to stop"));
    }

    @Override
    protected void createObject(ImageSlice is) {
        // When the current actor is not a line, nothing is created, so the inherited stop returns
        // without an object.
        if (is.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
            BasicObjectActor basicObjectActor = (BasicObjectActor) is.getActorsList().getCurrentActor();
            if (basicObjectActor instanceof BasicObjectLineActor) {
                baseLine = (BasicObjectLine) basicObjectActor.getRelatedBasicObject();
                super.createObject(is);
            }
        }
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Without a picked base line no object can be built and null is returned.
        if (null != baseLine) {
            return new ComplexObjectPerpendicularLine(baseLine);
        }
        return null;
    }

    @Override
    public boolean isSelectable(BasicObjectActor boa) {
        //lines are selectable so the base line can be picked
        return super.isSelectable(boa) || boa instanceof BasicObjectLineActor;
    }
}
