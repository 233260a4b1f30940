package lorratec.awt;

import java.util.List;

import lorratec.om.Viewer;

/**
 * Implements to observe dispositions of viewer previews: position, size, etc..
 */
public interface PreviewDispositionUpdater {

	/**
	 * Get the list of WindowFinishListener
	 * This list must not be null
	 * 
	 * @return the list of WindowFinishListener objects
	 * 
	 */
	List<WindowFinishListener> getWindowFinishListeners();

	/**
	 * Get the list of WindowPositionListener
	 * This list must not be null
	 * 
	 * @return the list of WindowPositionListener objects
	 * 
	 */
	List<WindowPositionListener> getWindowPositionListeners();

	/**
	 * Add a WindowFinishListener object, if not already present
	 * 
	 * @param windowFinishListener the WindowFinishListener object to add
	 */
	
	default void addWindowFinishListener(WindowFinishListener windowFinishListener) {
		// The returned list is changed in place, so implementations must return a live, modifiable
		// list, not a copy.
		List<WindowFinishListener> windowFinishListeners = getWindowFinishListeners();
		// contains uses equals, so two equal listeners are registered once and removed together.
		if( !windowFinishListeners.contains(windowFinishListener) )
			windowFinishListeners.add(windowFinishListener);
	}

	/**
	 * Remove a WindowFinishListener object
	 * 
	 * @param windowFinishListener the WindowFinishListener object to remove
	 */
	
	default void removeWindowFinishListener(WindowFinishListener windowFinishListener) {
		List<WindowFinishListener> windowFinishListeners = getWindowFinishListeners();
		// Removing a listener that is not registered does nothing.
		windowFinishListeners.remove(windowFinishListener);
	}

	/**
	 * Add a WindowPositionListener object, if not already present
	 * 
	 * @param windowPositionListener the WindowPositionListener object to add
	 */
	
	default void addWindowPositionListener(WindowPositionListener windowPositionListener) {
		List<WindowPositionListener> windowPositionListeners = getWindowPositionListeners();
		if( !windowPositionListeners.contains(windowPositionListener) )
			windowPositionListeners.add(windowPositionListener);
	}

	/**
	 * Remove a WindowPositionListener object
	 * 
	 * @param windowPositionListener the WindowPositionListener object to remove
	 */
	
	default void removeWindowPositionListener(WindowPositionListener windowPositionListener) {
		List<WindowPositionListener> windowPositionListeners = getWindowPositionListeners();
		windowPositionListeners.remove(windowPositionListener);
	}

	/**
	 * This interface can be used to be informed any time an image window is in completion state ==> since this moment,
	 * we can do anything with this window
	 */
	interface WindowFinishListener {

		/**
		 * Since this call, ether the window was previously closed or finished its initialisation and is ready to be
		 * used.
		 * 
		 * @param viewer the image viewer that finished
		 */
		void onWindowFinish(Viewer viewer);

	}

	/**
	 * This interface can be used to be informed any time an image window has been positioned
	 */
	interface WindowPositionListener {

		/**
		 * Called when the window has been positioned.
		 * 
		 * @param viewer the image viewer that was positioned
		 */
		void onWindowPositionned(Viewer viewer);

	}
}
