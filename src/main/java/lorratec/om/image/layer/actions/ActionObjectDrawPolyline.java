/*
 * Draws a polygonal line from successive clicks, a fresh ComplexObjectPolyline each time, through
 * the inherited create-and-forward path. The object may be volumic, and besides labels both line
 * and point actors can be selected while drawing.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLineActor;
import lorratec.om.image.layer.BasicObjectPointActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPolyline;
import lorratec.util.Language;

public class ActionObjectDrawPolyline extends ActionObjectDrawOrMeasure {

    public ActionObjectDrawPolyline() {
        
        this("DrawPoly");
    }
    
    public ActionObjectDrawPolyline(String actionName){

        super(actionName , false);
                
        setName(Language.translate("Polygon"));
        
        setIconName("draw-polygonal_32.png");
        
        setInstructions(
              
              Language.translate("Click on the extremities of the new object")
              
              + ".  "
                
              + Language.translate("Double click to finish object")
            
              + ".  "
            
              + Language.translate("Right mouse click to stop"));            
    }
    
    /**
     * A new polyline per drawing; the inherited stop forwards each accepted release to it until it
     * reports complete.
     */
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectPolyline();
    }
    
    /**
     * Passed to getObjectToAddTo by the inherited createObject, so the layer picks a target that
     * may span several slices.
     */
    public boolean mayObjectBeVolumic(){
    	return true;
    }
    
    /**
     * Lines and points are selectable in addition to labels.
     */
    public boolean isSelectable(BasicObjectActor boa){
    	
    	return super.isSelectable(boa) 
    			|| boa instanceof BasicObjectLineActor
    			|| boa instanceof BasicObjectPointActor ;
    		
    }
    
}
