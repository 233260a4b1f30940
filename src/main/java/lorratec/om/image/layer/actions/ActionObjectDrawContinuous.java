/*
 * Implements freehand tracing. start creates a continuous object on a press and forwards the event
 * to it, drag forwards each movement, and stop forwards the release. Once the object reports
 * itself complete, stop runs the completion hook and then finishObject. All three handlers share
 * myObject, so drag and stop act on an object only after start has created one.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.BasicObjectPointActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectContinuous;
import lorratec.util.Language;

/**
 * Action specify the creation of continuous tracing on the DicomImage
 * 
 * 
 */
public class ActionObjectDrawContinuous extends ActionObjectDrawOrMeasure {

    public static final String ID = "DrawContinuous";

    public ActionObjectDrawContinuous() {
        this(ID);
    }

    public ActionObjectDrawContinuous(String actionName) {
        super(actionName, false);
        
        displayName = Language.translate("Draw continuous");
        
        super.setIconName("draw-free_32.png");

        instructions = Language.translate(
            "Click and drag the mouse to draw");

        instructions += "," + Language.translate("Right mouse click to stop");
    }

    @Override
    public void start(ImageSlice is, MouseEvent m) {
        super.start(is, m);

        // isMySlice is false for a null slice, or when an object under construction belongs to
        // another image; in that case it cancels that object first.
        boolean isMySlice = isMySlice(is);

        if (!isMySlice) {
            return;
        }

        // A press already consumed by another handler starts nothing.
        if (m.isConsumed())
            return;

        // The object is only created when the inherited check allows it; if the check refuses and
        // no object exists, the null test below returns without drawing.
        if (checkBeforeObjectCreation())
            createObject(is);

        if (myObject == null) {
            return;
        }

        myObject.mouseEventSent(m);
        is.repaint();
    }

    @Override
    public void drag(ImageSlice is, MouseEvent e) {
        if (myObject != null) {
            myObject.mouseEventSent(e);
        }

        // Repaints even when no object exists.
        is.repaint();
    }

    @Override
    public void stop(ImageSlice is, MouseEvent e) {
        boolean isMySlice = isMySlice(is);

        if (!isMySlice) {
            return;
        }

        if (e.isConsumed())
            return;

        if (myObject == null) {
            return;
        }

        myObject.mouseEventSent(e);

        if (myObject.isComplete()) {
            // The completion hook runs before finishObject, because finishObject sets myObject to
            // null.
            toDoWhenObjectIsComplete(is, myObject);
            finishObject(is);
        }

        is.repaint();

        pressMousePosition = null;

        // Records the measure after every release handled here, whether or not the object
        // completed.
        recordMeasure("Draw continuous");
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectContinuous();
    }

    /**
     * Besides what the parent allows, line and point actors can be picked while this tool is
     * active.
     */
    @Override
    public boolean isSelectable(BasicObjectActor boa) {
        return super.isSelectable(boa) ||
        (boa instanceof BasicObjectLineActor) ||
        (boa instanceof BasicObjectPointActor);
    }
}
