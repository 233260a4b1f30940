/*
 * Reuses the line tool's name, icon and two-click instructions, but with a different object type.
 * The inherited flow gets a ComplexObjectHorizontalOrVerticalLine from getNewComplexObject for
 * each drawing.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHorizontalOrVerticalLine;
import lorratec.util.Language;

public class ActionObjectDrawHorizontalOrVerticalLine
        extends ActionObjectDrawLine {
    public ActionObjectDrawHorizontalOrVerticalLine() {
        super("ToolsHorizontalOrVerticalLine", false);
        setName(Language.translate("Horizontal or vertical line"));
        setIconName("draw-line_32.png");
        setInstructions(Language.translate(
                "Click to mark the two extremities of the line") + "," +
            Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {        
        // This override replaces the parent's version, so the isInfiniteLine flag from
        // ActionObjectDrawLine plays no part here.
        return new ComplexObjectHorizontalOrVerticalLine();
    }
}
