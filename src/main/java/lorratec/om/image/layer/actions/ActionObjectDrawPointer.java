/*
 * Draws an arrow with a text label, each drawing being a ComplexObjectLabelText built with false.
 * On completion, a label that reports cancellation is removed again and the previous tool
 * restored; otherwise the inherited finishing path runs.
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

public class ActionObjectDrawPointer extends ActionObjectDrawOrMeasure {

    public ActionObjectDrawPointer() {
        
        this("ToolsPointer");
    }
    
    public ActionObjectDrawPointer(String actionName){

        super(actionName , false);
                
        setName(Language.translate("Arrow"));
        setIconName("pointer_32.png");
        setInstructions(
            
              Language.translate("Click on the point to mark and click to position the end of the arrow")
            + ".  "
            +  Language.translate("Right mouse click to stop") );
    
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectLabelText(false);
    }
    
   protected void toDoWhenObjectIsComplete(ImageSlice is, ObjectOverlay myObjectOverlay) {

	   // The cast holds because getNewComplexObject only ever creates ComplexObjectLabelText.
	   ComplexObjectLabelText complexLabelText = (ComplexObjectLabelText) myObjectOverlay;
	   if ( complexLabelText.isActionCancelled() ){
		   // A cancelled label is removed from the slice, the object reference and step reset, and
		   // the previous tool restored even though oneDraw is false.
		   is.getObjectsProvider().removeObject(myObjectOverlay, is);
		   myObject = null;
		   setStep(1);
		   is.getImageSliceViewer().getMouseToolsManager().recoverLastTools();
	   }else
		   super.toDoWhenObjectIsComplete(is, myObjectOverlay);

	}					

   @Override
   public boolean isSelectable(BasicObjectActor boa) {
       
       // res1 rejects the point that is the current object's label position; res2 rejects every
       // point actor while no object is being drawn. Non-point actors pass both, and the inherited
       // label-only rule is not applied. Example: with no object in progress a point actor gives
       // res1 true, res2 false, so it is not selectable.
       boolean res1 = !(boa instanceof BasicObjectPointActor) || (myObject == null || !((ComplexObjectLabelText) myObject).isLabelPosition((BasicObjectPoint) boa.getRelatedBasicObject())),
               res2 = !(boa instanceof BasicObjectPointActor) || myObject != null ;             

              
                   return res1 && res2;
   }
    	
}
