package lorratec.om.pathology;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

/**
 * Holds the shared singleton and the sorted list of classifications; subclasses decide how and
 * when loading happens.
 */
public abstract class PathologyClassificationManager {

	public static class PathologyClassificationListChangedEvent extends Event {
		public PathologyClassificationListChangedEvent(Object source) {
			super(source);
		}
	}

	/**
	 * Matched by endsWith, so "x.dic.xml" is accepted but so is "xdic.xml".
	 */
	private final static String configFileExtension = "dic.xml";

	/**
	 * 
	 * @return the classification manager if exists, null otherwise
	 */
	public static PathologyClassificationManager getInstance() {
		return instance;
	}
	
	protected static PathologyClassificationManager instance;

	private List<PathologyClassification> availableClassifications = new ArrayList<PathologyClassification>();

	/**
	 * True if this manager has been completely loaded. False if
	 * classifications have been loaded with their description only
	 */
	private boolean isCompletelyLoaded = true;
	
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * Every construction registers a new online info group, so replacing the instance registers
	 * another one.
	 */
	protected PathologyClassificationManager() {
		// Add the pathology menu to online info.
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(
				new PathologinesOnlineInfo());
	}
	
	
	
	protected synchronized void loadFromFiles(boolean loadComplete) {
		// Set completelyloaded as soon as possible.
		isCompletelyLoaded = loadComplete;
		File cfgFolder = new File(thisLorratecApplication
				.getProperties("localPathologyClassificationPath"));
		if (!cfgFolder.exists()) {
			System_Out_Display
					.addSaveError("Error loading pathology classifications files : configuration directory does not exist (see 'localPathologyClassificationPath' property) "
							+ cfgFolder.getAbsolutePath());
			// Returns with the previous list left untouched.
			return;
		}
		System_Out_Display.addSaveMsg("Loading pathology classifications from "
				+ cfgFolder.getAbsolutePath());
		String files[];
		files = cfgFolder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(PathologyClassificationManager.configFileExtension);
			}
		});
		// The list is cleared only after the folder is found; a file that fails to load is logged
		// and skipped.
		availableClassifications.clear();
		for (String fileName : files) {
			File file = new File(cfgFolder, fileName);
			try {
				PathologyClassification dic = PathologyClassification
						.loadFromFile(file, !loadComplete);
				if (dic != null) {
					availableClassifications.add(dic);
				}
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e,
						"Error loading pathology directory file "
								+ file.getAbsolutePath());
			}
		}
		// Sorted by id with a case-sensitive comparison, while getClassification matches ignoring
		// case.
		availableClassifications = VectorUtilities.sort(
				availableClassifications,
				new Comparator<PathologyClassification>() {
					public int compare(PathologyClassification object1,
							PathologyClassification object2) {
						return object1.getId().compareTo(object2.getId());
					}
				});
		eventProducer.fireEvent(new PathologyClassificationListChangedEvent(this));
	}

	/**
	 * @return a copy of the list of loaded classifications, sorted by id
	 */
	public List<PathologyClassification> getAvailableClassifications() {
		// Returns a copy so that callers cannot change the internal list; the classification
		// objects themselves are shared.
		return new ArrayList<PathologyClassification>(availableClassifications);
	}

	/**
	 * 
	 * @param classificationId
	 * @return the classification with id <tt>classificationId</tt> (ignoring
	 *         case) or null if no such classification.
	 */
	public PathologyClassification getClassification(
			final String classificationId) {
		// Returns the first match ignoring case, or null when nothing matches.
		return IterableUtils.find(availableClassifications,
				new Predicate<PathologyClassification>() {
					public boolean evaluate(PathologyClassification object) {
						return object.getId().equalsIgnoreCase(classificationId);
					}
				});
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * @return true when this manager contains all classifications --ie. when
	 *         loaded with {@link #loadFromFiles(boolean)} with parameter <tt>true</tt>
	 */
	public boolean isCompletelyLoaded() {
		return isCompletelyLoaded;
	}
}
