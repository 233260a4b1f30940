/*
 * Keeps the volume detections of one image slice viewer, treating the last one added as current.
 * Its event producer tells listeners when a detection is added or removed, or when the display
 * transparency changes. It owns one shared undo history and the toolbar actions, which are built
 * once in the constructor, while mouse actions are created anew on each request. The transparency
 * is read from an application property at construction and written back once a change is finished.
 */
package lorratec.om.image.volume;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.volume.action.NoActionAction;
import lorratec.om.image.volume.action.VolumeDetectionAction;
import lorratec.om.image.volume.action.VolumeDetectionCancelProcessingAction;
import lorratec.om.image.volume.action.VolumeDetectionClearCurrentAction;
import lorratec.om.image.volume.action.VolumeDetectionCloseAction;
import lorratec.om.image.volume.action.VolumeDetectionCutAction;
import lorratec.om.image.volume.action.VolumeDetectionCutWholeSliceAction;
import lorratec.om.image.volume.action.VolumeDetectionSaveAction;
import lorratec.om.image.volume.event.VolumeDetectionAddedEvent;
import lorratec.om.image.volume.event.VolumeDetectionManagerChangedEvent;
import lorratec.om.image.volume.event.VolumeDetectionRemovedEvent;
import lorratec.om.image.volume.toolbar.history.VolumeDetectionHistory;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;

public class VolumeDetectionManager {

	/**
	 * Key of the application property that keeps the display transparency between sessions.
	 */
	private static final String VOLUME_DETECTION_DISPLAY_TRANSPARENCY_PROPERTY = "volumeComputationDisplayTransparency";
	public static final String VOLUME_COMPUTATION_PERMISSION_PROPERTY = "volumeComputationPermission";
	/**
	 * Kept in order of addition; the last element is the current detection.
	 */
	private final List<VolumeDetection<Integer>> volumeDetections = new ArrayList<VolumeDetection<Integer>>();
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private final VolumeDetectionHistory history = new VolumeDetectionHistory();
	/**
	 * The 0.2 default holds only until the constructor reads the stored property, which falls back
	 * to the same value.
	 */
	private float displayTransparency = 0.2f;
	private final ImageSliceViewer imageSliceViewer;
	private final Action clearAction;
	private final Action cancelProcessingAction;
	private final Action cutWholeSliceAction;
	private final Action closeCurrentAction;
	private final Action saveCurrentAction;
	private ActionManager volumeDetectionAction;

	public VolumeDetectionManager(final ImageSliceViewer imageSliceViewer) {
		this.imageSliceViewer = imageSliceViewer;
		clearAction = new VolumeDetectionClearCurrentAction(this, imageSliceViewer);
		displayTransparency = thisLorratecApplication.getFloatProperty(VOLUME_DETECTION_DISPLAY_TRANSPARENCY_PROPERTY, 0.2f);
		cancelProcessingAction = new VolumeDetectionCancelProcessingAction(this, imageSliceViewer);
		// Goes through the protected factory, so a subclass override runs here, before that
		// subclass's own fields are initialized.
		cutWholeSliceAction = createVolumeDetectionCutWholeSliceAction();
		closeCurrentAction = new VolumeDetectionCloseAction(this, imageSliceViewer);
		saveCurrentAction = new VolumeDetectionSaveAction(this, imageSliceViewer);
	}

	public void addVolumeDetection(final VolumeDetection<Integer> volumeDetection) {
		volumeDetections.add(volumeDetection);
		eventProducer.fireEvent(new VolumeDetectionAddedEvent(volumeDetection));
	}

	/**
	 * Clears the whole shared history, not only the items of this detection, then notifies
	 * listeners and repaints the viewer.
	 */
	public void removeVolumeDetection(final VolumeDetection<Integer> volumeDetection) {
		volumeDetections.remove(volumeDetection);
		getHistory().clear();
		eventProducer.fireEvent(new VolumeDetectionRemovedEvent(volumeDetection));
		imageSliceViewer.repaint();
	}

	/**
	 * Returns null when no detection exists.
	 */
	public VolumeDetection<Integer> getCurrentVolumeDetection() {
		if (volumeDetections.isEmpty()) {
			return null;
		}
		return volumeDetections.get(volumeDetections.size() - 1);
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public VolumeDetectionHistory getHistory() {
		return history;
	}

	public float getDisplayTransparency() {
		return displayTransparency;
	}

	/**
	 * Listeners hear only about real changes to the in-memory value, but saving is checked
	 * separately. When isAdjusting is false, the value is stored and saved whenever it differs
	 * from the stored property, for example at the end of a drag whose earlier steps already
	 * changed the in-memory value.
	 */
	public void setDisplayTransparency(final float displayTransparency, final boolean isAdjusting) {
		if (this.displayTransparency != displayTransparency) {
			this.displayTransparency = displayTransparency;
			eventProducer.fireEvent(new VolumeDetectionManagerChangedEvent(this));
		}
		if (!isAdjusting && thisLorratecApplication.getFloatProperty(VOLUME_DETECTION_DISPLAY_TRANSPARENCY_PROPERTY, 0.2f) != displayTransparency) {
			thisLorratecApplication.setProperty(VOLUME_DETECTION_DISPLAY_TRANSPARENCY_PROPERTY, "" + displayTransparency);
			thisLorratecApplication.saveUserParameters(imageSliceViewer, VectorUtilities.newVector(VOLUME_DETECTION_DISPLAY_TRANSPARENCY_PROPERTY));
		}
	}

	/**
	 * Builds new mouse action instances on each call, in the order detection, cut, no action.
	 */
	public List<ActionManager> getMouseActions() {
		final List<ActionManager> result = new ArrayList<ActionManager>();
		result.add(createVolumeDetectionAction());
		result.add(createVolumeDetectionCutAction());
		result.add(new NoActionAction());
		return result;
	}

	/**
	 * Subclasses may override these factories to supply other action types.
	 */
	protected ActionManager createVolumeDetectionCutAction() {
		return new VolumeDetectionCutAction();
	}

	protected ActionManager createVolumeDetectionAction() {
		return new VolumeDetectionAction();
	}

	protected ImageSliceViewerAction createVolumeDetectionCutWholeSliceAction() {
		return new VolumeDetectionCutWholeSliceAction(this, imageSliceViewer);
	}

	/**
	 * Returns the shared instances in a fixed order: undo and redo from the history, then the
	 * actions built in the constructor.
	 */
	public List<Action> getActions() {
		final List<Action> result = new ArrayList<Action>();

		result.add(getHistory().getUndoAction());
		result.add(getHistory().getRedoAction());
		result.add(clearAction);
		result.add(cancelProcessingAction);
		result.add(cutWholeSliceAction);
		result.add(closeCurrentAction);
		result.add(saveCurrentAction);

		return result;
	}

	public Action getCutWholeSliceAction() {
		return cutWholeSliceAction;
	}

	public Action getCancelProcessingAction() {
		return cancelProcessingAction;
	}

	public Action getClearAction() {
		return clearAction;
	}

	public Action getCloseCurrentAction() {
		return closeCurrentAction;
	}

	public Action getSaveCurrentAction() {
		return saveCurrentAction;
	}

	public ActionManager getVolumeDetectionAction() {
		return volumeDetectionAction;
	}

	protected ImageSliceViewer getImageSliceViewer() {
		return imageSliceViewer;
	}
}
