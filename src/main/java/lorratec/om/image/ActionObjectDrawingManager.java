package lorratec.om.image;

/**
 * This class stores the active tool provided by the user.
 */
public class ActionObjectDrawingManager  {

	/**
	 * Lazily created on first access; creation is unsynchronized, so first use is expected on a
	 * single thread.
	 */
	private static ActionObjectDrawingManager actionObjectManager ;

	/**
	 * Null until a tool is set.
	 */
	private ActionManager currentTool = null;

	private ActionObjectDrawingManager() {}

	/**
	 * This method is the one to be used to get the unique instance of the ActionObjectDrawingManager
	 *
	 * @return the ActionObjectDrawingManager unique instance
	 */
	public static ActionObjectDrawingManager getActionObjectManager() {
		if (actionObjectManager == null) actionObjectManager = new ActionObjectDrawingManager();
		return actionObjectManager;
	}

	public ActionManager getCurrentTool() {
		return currentTool;
	}

	public void setCurrentTool(ActionManager currentTool) {
		this.currentTool = currentTool;
	}

}
