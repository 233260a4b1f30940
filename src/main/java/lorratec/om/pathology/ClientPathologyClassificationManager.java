/*
 * Client-side singleton that owns the loaded pathology classifications and decides whether
 * pathology entry is offered. initialize() does a full load from the configured folder, then
 * watches the report and pathology permission properties so that a later grant triggers a reload
 * when the list is still empty. The default classification is read from, and saved to, the user
 * property defaultPathologyClassification.
 */
package lorratec.om.pathology;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ClientPathologyClassificationManager extends PathologyClassificationManager {
	/**
	 * Creates the shared instance lazily; if another manager subclass already occupies the static
	 * slot, it logs an error and replaces it, so callers always get this type.
	 */
	public static ClientPathologyClassificationManager getInstance() {
		if (instance==null) {
			instance = new ClientPathologyClassificationManager();
		} else if (!(instance instanceof ClientPathologyClassificationManager) ) {
			System_Out_Display
					.addSaveError("ClientPathologyClassificationManager: another manager is already used :"
							+ instance);
			instance = new ClientPathologyClassificationManager();
		}
		return (ClientPathologyClassificationManager) instance;
	}

	private ClientPathologyClassificationManager() {
	};

	/**
	 * Loads once right away, then registers a listener so permissions granted later can still fill
	 * an empty list.
	 */
	public void initialize() {
		loadFromFiles();
		ArrayList<String> propertiesToListen = new ArrayList<String>();
		propertiesToListen.add("reportPermission");
		propertiesToListen.add("pathologyPermission");
		PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(
				propertiesToListen);
		// Reloads only when pathology is now allowed and nothing is loaded yet, so a permission
		// change never discards an already loaded list.
		IEventListener eventListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				// If properties changed and pathology is allowed, load
				// classifications from files.
				if (ClientPathologyClassificationManager.getInstance()
						.isPathologyAllowed()
						&& ClientPathologyClassificationManager.getInstance()
								.getAvailableClassifications().isEmpty()) {
					try {
						ClientPathologyClassificationManager.this
								.loadFromFiles();
					} catch (Exception e) {
						System_Out_Display
								.addSaveError(e,
										"Error while loading pathology classifications");
					}
				}
			}
		};
		propertiesChangeListener.addEventListener(eventListener);
	}
	
	/**
	 * Always a full load (keywords and representations), which also marks the manager as
	 * completely loaded.
	 */
	public synchronized void loadFromFiles() {
		super.loadFromFiles(true);
	}
	
	/**
	 * @return true if pathology is allowed in the current context : reports
	 *         are allowed and the parameter <tt>pathologyPermission</tt> is
	 *         set to true.
	 */
	public boolean isPathologyAllowed() {
		// Both checks must pass; a missing pathologyPermission property counts as false.
		return ImageSliceViewerActions.isReportAllowed()
				&& thisLorratecApplication.getBooleanProperty(
						"pathologyPermission", false);
	}

	/**
	 * @return the default user classification based on property
	 *         defaultPathologyClassification, the first available
	 *         classification if the default is not valid, or null if no
	 *         classification is available
	 */
	public PathologyClassification getDefaultClassification() {
		List<PathologyClassification> availableClassifications = this
				.getAvailableClassifications();

		if (availableClassifications.isEmpty()) {
			return null;
		}

		// The id lookup ignores case, so a stored "SNOMEDTAGS" matches id "snomedTags"; a value
		// matching no id falls back to the first entry in id order.
		PathologyClassification classification = this
				.getClassification(thisLorratecApplication
						.getProperties("defaultPathologyClassification"));
		if (classification != null) {
			return classification;
		} else {
			// return first classification
			return availableClassifications.get(0);
		}
	}

	public void setDefaultClassification(PathologyClassification classification) {
		// Writes and saves the user parameter only when the id differs from the stored one,
		// avoiding a redundant save on every validation.
		if (!thisLorratecApplication
				.getProperties("defaultPathologyClassification")
				.equals(classification.getId())) {
			thisLorratecApplication.setProperty(
					"defaultPathologyClassification", classification.getId());
			thisLorratecApplication.saveThisUserParameter(thisLorratecApplication
					.getReferenceFrame(), "defaultPathologyClassification");
		}
	}
}
