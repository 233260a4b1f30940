/*
 * Provides the straight-line tool and the base of the other line tools. getNewComplexObject builds
 * a ComplexObjectLine with the isInfiniteLine flag, which subclasses may set in their
 * constructors. The second constructor argument reaches the parent as stopAfterOneLine.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectLine;
import lorratec.util.Language;

public class ActionObjectDrawLine extends ActionObjectDrawOrMeasure {
    
    /**
     * While false, each new ComplexObjectLine is built as a plain line;
     * ActionObjectDrawInfiniteLine sets it to true.
     */
    protected boolean isInfiniteLine = false;
    
    public ActionObjectDrawLine() {
        this("ToolsLine");
    }

    public ActionObjectDrawLine(String actionName) {
        this("ToolsLine", false);
    }
    
    public ActionObjectDrawLine(String actionName, boolean stopAfterOneLine) {
        super(actionName, stopAfterOneLine);
        setName(Language.translate("Line"));
        setIconName("draw-line_32.png");
        setInstructions(Language.translate(
                "Click to mark the two extremities of the line") +
            "," + Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {        
        // Reads the flag at creation time, so a subclass only has to set it before the first
        // object is made.
        return new ComplexObjectLine(isInfiniteLine);
    }
}
