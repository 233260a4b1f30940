/*
 * Registers the two-point distance measure. It adds a D key shortcut, makes label actors
 * selectable, and records the viewer on every mouse move. It also declares itself an
 * ActionManagerWithUSRegion.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ActionManagerWithUSRegion;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLabelActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectDistance;
import lorratec.util.Language;

/**
 * Class for tracing distance objects
 *
 * 
 */
public class ActionObjectMeasureDistance extends ActionObjectMeasure implements ActionManagerWithUSRegion {

    public ActionObjectMeasureDistance() {
        this("DistanceMeasure");
    }

    public ActionObjectMeasureDistance(String actionName) {
        super(actionName, false);
        setName(Language.translate("Distance Measure"));
        setIconName("distance.gif");
        // The tool name "distance" is set separately from the translated display name, so it stays
        // the same in every language.
        setToolName("distance");
        setInstructions(Language.translate("Click on two points")
                  + ".  "
                 + Language.translate("Right mouse click to stop"));
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectDistance();
    }

    /**
     * The modifier mask is 0, so a plain D press with no Shift or Ctrl triggers the tool.
     */
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_D, 0);
    }

    public boolean isSelectable(BasicObjectActor boa) {
        return super.isSelectable(boa) || boa instanceof BasicObjectLabelActor;
    }

    /**
     * Recording the viewer before delegating keeps lastImageSliceViewer on whichever viewer the
     * mouse is over, even before any click.
     */
    public void move(ImageSlice is, MouseEvent me) {
        setLastImageSliceViewer(is);
        super.move(is, me);
    }



}
