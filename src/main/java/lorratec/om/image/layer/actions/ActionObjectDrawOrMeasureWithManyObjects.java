package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ActionObjectDrawingManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectOverlay;

/**
 * Base class for drawing actions that create several objects before the
 * action is complete. Subclasses give the number of objects to draw and
 * what to do once all of them are created.
 */
public abstract class ActionObjectDrawOrMeasureWithManyObjects 
                        extends ActionObjectDrawOrMeasure {

	
	/**
	 * Objects finished in the current round; it goes back to 0 once getObjectsCount() is reached
	 * or on cancel.
	 */
	protected int drawnObjectsCount = 0;
	protected MultiSliceObject msobj = null;

	protected boolean completedAction = false;
	protected boolean hasBeenCanceled = false;

	/**
	 * Viewers where intermediate objects were finished; their previous tools come back at the end
	 * for one-shot actions.
	 */
	private List<ImageSliceViewer> drawnViewers  = new ArrayList<ImageSliceViewer>();
        
    /**
     * Creates an instance of this action
     *
     * @param actionName
     */
    public ActionObjectDrawOrMeasureWithManyObjects(String actionName,  boolean oneDraw ) {
        super (actionName ,  oneDraw );
    }

	
	protected abstract int getObjectsCount();
	
	protected abstract void toDoWhenAllObjectsAreCreated();
	

	protected boolean checkBeforeObjectCreation() {

		// A new object may start only when none is in progress and the quota is not yet met.
		if ( super.checkBeforeObjectCreation() == true && drawnObjectsCount < getObjectsCount())
			return true;
		else
			return false;

	}
        	
	
	protected void toDoWhenObjectIsComplete(ImageSlice is, ObjectOverlay myObjectOverlay) {

		drawnObjectsCount++;
		 
		// Intermediate object: it is left on the image and myObject is cleared so the next release
		// starts a new one.
		if (drawnObjectsCount < getObjectsCount()){
			
			drawnViewers.add(is.getImageSliceViewer());
			
			myObject = null;
			return ;
		
		}else if (myObject.isComplete() 
				&& drawnObjectsCount == getObjectsCount()){
			
			completedAction = true;			
			drawnObjectsCount = 0;
			myObject = null;
			
	        //Remove the selection border of the object
			ActionObjectDrawingManager.getActionObjectManager().setCurrentTool(null);
			
			toDoWhenAllObjectsAreCreated();

			if ( oneDraw ) {
				for (ImageSliceViewer  viewer : drawnViewers)
					  viewer.getMouseToolsManager().recoverLastTools();
			}
			drawnViewers.clear();
			
		} else return ;
		// Reached only after all objects are created.
		super.toDoWhenObjectIsComplete(is, myObjectOverlay);
	}
	
	@Override
	public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
		
		// Cancels coming from other viewers are ignored.
		if(lastImageSliceViewer!=iw)
			return;

		// The first cancel after completion, and the next one, are swallowed one at a time by
		// these two flags, so finished objects are not removed.
		if (completedAction){
			completedAction=false;
			hasBeenCanceled=true;
			return;
		}
		else if (!completedAction && hasBeenCanceled){
			hasBeenCanceled=false;
			return;
		}

		// Nothing to remove when no multi-slice object is held.
		if ( msobj == null )
			return ;

		super.cancel(iw, toolCancelledByUser);
		
		msobj.removeMe();
		msobj = null;
		
		drawnObjectsCount = 0;
        
        //Remove the selection border of the object
        ActionObjectDrawingManager.getActionObjectManager().setCurrentTool(null);
		
	}
	
    /**
     * Stub for multiple actionObject
     */
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return null;
    }

    public void start(ImageSlice is, MouseEvent mouseEvent) {

    	super.start(is, mouseEvent);

        //Bind the released tool with the selection border of the object
        ActionObjectDrawingManager.getActionObjectManager().setCurrentTool(this);
    }

  
	@Override
    public boolean isValidOnlyForTMRHE() { return true; }
	

}
