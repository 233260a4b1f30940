/*
 * Draws a two-point segment with a ComplexObjectSegment through the inherited create-and-forward
 * path. oneDraw is false, so the previous tool is not restored after each segment.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectSegment;
import lorratec.util.Language;

public class ActionObjectDrawSegment extends ActionObjectDrawOrMeasure {

    public ActionObjectDrawSegment() {
        
        this("ToolsSegment");
    }
    
    public ActionObjectDrawSegment(String actionName){
        super(actionName , false);
        setName(Language.translate("Segment"));
        setIconName("segment.gif");
        setInstructions(
            
                   Language.translate("Click to mark the two extremities of the segment")
                   
                  +  ","
                  
                  +  Language.translate("Right mouse click to stop"));
        
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Called each time a drawing starts, so every segment gets its own object.
        return new ComplexObjectSegment();
    }
    
    
}
