/*
 * Turns the line tool into an infinite-line tool by setting the inherited isInfiniteLine flag.
 * ActionObjectDrawLine passes that flag to each ComplexObjectLine it creates. The no-argument
 * constructor reaches the two-argument one with one-line stopping off.
 */
package lorratec.om.image.layer.actions;

import lorratec.util.Language;

public class ActionObjectDrawInfiniteLine extends ActionObjectDrawLine {
    public ActionObjectDrawInfiniteLine() {
        this("ToolsInfiniteLine");
    }

    public ActionObjectDrawInfiniteLine(String actionName) {
        this("ToolsInfiniteLine", false);
    }
    
    public ActionObjectDrawInfiniteLine(String actionName, boolean stopAfterOneLine) {
        super(actionName, stopAfterOneLine);

        setName(Language.translate("Infinite line"));
        setIconName("infinite_line.gif");
        setInstructions(Language.translate(
                "Click to mark the two points of the line") + "," +
            Language.translate("Right mouse click to stop"));
        // Set after the parent constructor returns. Objects are only created later through
        // getNewComplexObject, so the flag is already in place by then.
        isInfiniteLine = true;        
    }
}
