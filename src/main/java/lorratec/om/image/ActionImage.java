package lorratec.om.image;

/**
 * Actions on images.
 */
public abstract class ActionImage extends ActionManager {

	public ActionImage(String actionName) {
		super(actionName);
	}
	
    /**
     * Call cancel method for the action (to cancel drawing operation, etc.). Used if non-regular border
     * (window focus lost, reset position, etc.) stops the current action.
     */
	public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {		
		
	}

}
