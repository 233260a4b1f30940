/*
 * Draws a rectangle with a ComplexObjectRectangle through the inherited create-and-forward path.
 * oneDraw is false, so the previous tool is not restored after each rectangle.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRectangle;
import lorratec.util.Language;

public class ActionObjectDrawRectangle extends ActionObjectDrawOrMeasure {

    public ActionObjectDrawRectangle() {
        
        this("ToolsRectangle");
    }
    
    public ActionObjectDrawRectangle(String actionName){
        super(actionName , false);
        setName(Language.translate("Rectangle"));
        setIconName("rectangle.gif");
        setInstructions(
            
            Language.translate("Click to position the top left corner and a second time for the bottom right")
            + ".  "
            + Language.translate("Right mouse click to stop"));       
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Called each time a drawing starts, so every rectangle gets its own object.
        return new ComplexObjectRectangle();
    }
    
    
}
