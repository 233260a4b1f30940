/*
 * Draws a right angle with a ComplexObjectRightAngle through the inherited create-and-forward
 * path. oneDraw is false, so the previous tool is not restored after completion.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRightAngle;
import lorratec.util.Language;

public class ActionObjectDrawRightAngle extends ActionObjectDrawOrMeasure {

    public ActionObjectDrawRightAngle() {
        
        this("RightAngle");
    }
    
    public ActionObjectDrawRightAngle(String actionName){
        super(actionName , false);
        setName(Language.translate("Right angle"));
        setIconName("compass.gif");
        setInstructions(
            
            Language.translate("Click to fix the position of the right angle")
            + ".  "
            + Language.translate("Right mouse click to stop"));        
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Called each time a drawing starts, giving every right angle its own object.
        return new ComplexObjectRightAngle();
    }
    
    
}
