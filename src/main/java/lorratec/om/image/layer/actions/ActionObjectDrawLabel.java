/*
 * Provides the text-and-arrow label tool. The inherited flow builds a ComplexObjectLabelText for
 * each drawing. On completion, a label whose text entry was cancelled is removed, the step is
 * reset and the mouse tools manager recovers its last tools; otherwise the parent hook runs.
 * isSelectable decides which point actors can be picked, depending on whether a label is under
 * construction.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.BasicObjectPointActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectLabelText;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.util.Language;

/**
 * Drawing a text to describe the image
 *
 */
public class ActionObjectDrawLabel extends ActionObjectDrawOrMeasure {
    public ActionObjectDrawLabel() {
        this("ToolsLabel");
    }

    public ActionObjectDrawLabel(String actionName) {
        super(actionName, false);

        setName(Language.translate("Text+Arrow"));
        setIconName("label.gif");

        setInstructions(Language.translate(
                "Click on the point to mark, enter the text and click to position the label") +
            ".  " + Language.translate("Right mouse click to stop"));
    }

    @Override
    protected void toDoWhenObjectIsComplete(ImageSlice is,
        ObjectOverlay myObjectOverlay) {

        // The cast relies on the completed overlay being one this action created, since
        // getNewComplexObject returns ComplexObjectLabelText.
        ComplexObjectLabelText complexLabelText = (ComplexObjectLabelText) myObjectOverlay;

        if (complexLabelText.isActionCancelled()) {
            is.getObjectsProvider().removeObject(myObjectOverlay, is);

            // Dropping the reference and going back to step 1 abandons this label instead of
            // finishing it; the parent completion hook is not called on this path.
            myObject = null;
            setStep(1);

            // Asks the viewer's mouse tools manager to recover its last tools once the cancelled
            // label is gone.
            is.getImageSliceViewer().getMouseToolsManager().recoverLastTools();
        } else
            super.toDoWhenObjectIsComplete(is, myObjectOverlay);
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectLabelText();
    }

    @Override
    public boolean isSelectable(BasicObjectActor boa) {
        // this is not selectable =
        // points which are label position if object is not going to be created,

        boolean res1 = !(boa instanceof BasicObjectPointActor) ||
            (myObject == null) ||
            !((ComplexObjectLabelText) myObject).isLabelPosition((BasicObjectPoint) boa.getRelatedBasicObject());

        // res2 = source pixel can only be selecteable if object is being
        // created
        boolean res2 = !(boa instanceof BasicObjectPointActor) ||
            (myObject != null);

        // Non-point actors always pass. A point actor passes only while a label is being built and
        // it is not that label's position point; with no label in progress, res2 is false for
        // every point.
        return res1 && res2;
    }
}
