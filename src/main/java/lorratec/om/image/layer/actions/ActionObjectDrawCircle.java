/*
 * Provides the circle tool. The inherited draw-or-measure flow calls getNewComplexObject to get a
 * fresh ComplexObjectCircle for each drawing, and this class sets the translated name, the icon
 * and the center-then-radius instructions.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCircle;
import lorratec.util.Language;

public class ActionObjectDrawCircle extends ActionObjectDrawOrMeasure {
    public ActionObjectDrawCircle() {
        this("ToolsCircle");
    }

    public ActionObjectDrawCircle(String actionName) {
        super(actionName, false);

        setName(Language.translate("Circle"));
        setIconName("circle.gif");
        // The instruction text is two translated sentences joined by a comma.
        setInstructions(Language.translate(
                "Click to mark the center and the radius of the circle") +
            "," + Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectCircle();
    }
}
