package lorratec.awt;

import lorratec.om.Viewer;

/**
 * An interface for (JAVA 8 Interface version) for classes responsible to create Tracking Diagrams
 * 
 */
public interface TrackingDiagramCreator
{
	public abstract TrackingDiagramWindowFinishListener getTrackingDiagramWindowFinishListener();
	
	// the default only assigns a local copy; implementations that keep the listener override this
	public default void setTrackingDiagramWindowFinishListener(TrackingDiagramWindowFinishListener listener)
	{
		// Assigning a local variable changes no state, so this default stores nothing;
		// implementations that keep the listener must override.
		TrackingDiagramWindowFinishListener windowFinishListener = getTrackingDiagramWindowFinishListener();
		windowFinishListener = listener;
	}

	public default void removeTrackingDiagramWindowFinishListener()
	{
		// Same as the setter: clears only a local variable, so the stored listener is unaffected
		// unless overridden.
		TrackingDiagramWindowFinishListener windowFinishListener = getTrackingDiagramWindowFinishListener();
		windowFinishListener = null;
	}

	public static interface TrackingDiagramWindowFinishListener
	{
		/**
		 * Called with the viewer whose window finished.
		 */
		public boolean onWindowFinish(Viewer v);
	}

}
