package lorratec.entity.tmaa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.worklist.WkDb;
import lorratec.worklist.WkObject;

/**
 * Manages the list of filters as well as FilterInstances.
 *
 */
public final class FilterListManager implements Serializable, IEventListener,
		FilterListManagerOnlineInfo.IFilterListProvider {
	/**
	 * The serial UID
	 */
	private static final long serialVersionUID = -67230710911860318L;
	/**
	 * Lazily created by getUniqueInstance; reset sets it to null so the next call rebuilds it and
	 * rereads the filter directory.
	 */
	private static FilterListManager uniqueInstance = null;
	/*
	 * The filer list
	 */
	private Vector<Filter> list;
	/*
	 * A mutex to synchronize access to the filters
	 */
	private final Object mutex = new Object();

	/*
	 * The timer to check if the filter periods have expired
	 */
	private final Timer timer = new Timer("FilterListManagerTimer", true);

	/** The periodic TimerTask used by the FilterListManager **/
	private TimerTask processingTask = null;

	/** To get the unique instance */
	public synchronized static FilterListManager getUniqueInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new FilterListManager();
		}
		return uniqueInstance;
	}

	/**
	 * <p>
	 * Release the uniqueInstance so that a new one is created on the next access
	 * </p>
	 */
	public synchronized static void reset() {
		uniqueInstance = null;
	}

	/**
	 * <p>
	 * When a new study arrives, it is processed : the study is compared to all the filters.
	 * This method has a synchronized section, meaning that only one study can be compared to the different filters
	 * at the same time. this is in order to avoid concurrency problems if two managers accept this study.
	 * </p>
	 *
	 * @param study the study to be processed
	 */
	public void processStudy(MedicalFile study) {
		// Managers are gathered under the mutex but receive the study outside it, so one study can
		// reach several managers.
		List<FilterInstanceManager> managers = findFilterInstanceManagers(study);
		for (FilterInstanceManager manager : managers) {
			manager.addStudy(study);
			// A count of exactly one means the generic filter has just taken this study as its
			// first file, which signals a configuration gap.
			if (isGenericFilterManager(manager) && manager.getNumberOfAssociatedExamFiles() == 1) {
				System_Out_Display.addSaveMailError("The dicomFile [" + study + "] will be treated by the generic filter. "
						+ "This should never happen. Check the filter configuration");
			}
		}
	}

	public void addEndFile(File endFile) {
		boolean found = false;
		// End files whose name yields no series UID are ignored and left on disk; unmatched ones
		// are deleted.
		String seriesIUID = AcquisitionDirectoryReader.getSeriesIUIDFromEndFile(endFile.getName());
		if (seriesIUID == null) {
			return;
		}
		Vector<FilterInstanceManager> fims = getPendingFilterInstanceManagers();
		for (FilterInstanceManager fim : fims) {
			if (seriesIUID.equals(fim.getFilterInstance().getSeriesIUID())) {
				fim.addEndFile(endFile);
				found = true;
			}
		}
		if (!found) {
			System_Out_Display.addSaveMsg("FilterListManager.addEndFile: no matching filter instance for " + endFile + " ==> delete");
			endFile.delete();
		}
	}

	/**
	 * <p>
	 * Find in the filter list all possible filter instance managers matching a study.
	 * </p>
	 * <p>
	 * Notice that it is synchronized on the object mutex.
	 * </p>
	 *
	 * @param study The study to find a matching filter in the list.
	 * @return A list of matching filter instance managers, possibly empty.
	 */
	public List<FilterInstanceManager> findFilterInstanceManagers(MedicalFile study) {
		synchronized (mutex) {
			List<FilterInstanceManager> result = new ArrayList<FilterInstanceManager>();
			for (int i = 0; i < getNumberOfFilters(); i++) {
				FilterInstanceManager manager = getFilter(i).getCorrespondingManager(study);
				if (manager != null) {
					study.notifyNewFilterAssociated();
					result.add(manager);
					// A DELETE policy or a filter that does not check remaining filters stops the
					// search, so lower ranked filters never see the study; the order comes from
					// the analysis number sort.
					if ("DELETE".equals(getFilter(i).getDeletePolicy()) || !getFilter(i).isCheckRemainingFilters()) {
						break;
					}
				}
			}

			if (result.isEmpty()) {
				System_Out_Display.addSaveError("NO FILTER HAS ACCEPTED file [" + study + "]");
			}
			return result;
		}
	}

	/**
	 * Find whether there is a filter in filter list that allow enhanced dicom extrac.
	 *
	 * @param medicalFile
	 */
	public boolean isEnhancedDicomExtractAllowed(MedicalFile medicalFile) {
		for (int i = 0; i < getNumberOfFilters(); i++) {
			if (getFilter(i) != null && getFilter(i).isInScope(medicalFile) && getFilter(i).isAllowEnhancedDicomExtract()) {
				return true;
			}
		}
		return false;
	}

	/** Indicates whether a filter instance manager is the generic filter manager */
	public static boolean isGenericFilterManager(FilterInstanceManager manager) {
		// The name is trimmed and compared without case, so " Generic " also matches.
		return "generic".equalsIgnoreCase(manager.getFilterInstance().getFilterName().trim());
	}

	/**
	 * <p>
	 * Get the number of filters.
	 * </p>
	 *
	 * @return the number of filters.
	 */
	public int getNumberOfFilters() {
		// Not synchronized; callers that iterate by index hold the mutex so the count and the
		// elements stay consistent.
		return list.size();
	}

	/**
	 * <p>
	 * Get the ith filter
	 * </p>
	 *
	 * @param i - the ith filter to get
	 * @return the filter at the index
	 */
	public Filter getFilter(int i) {
		return (Filter) list.elementAt(i);
	}

	/**
	 * <p>
	 * Get the filter with the given name.
	 * </p>
	 *
	 * @param name the filter name to search for
	 * @return The filter with this name
	 */
	public Filter getFilter(String name) {
		if (name == null) {
			return null;
		}
		for (Filter f : list) {
			if (name.equals(f.getFilterName())) {
				return f;
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see lorratec.entity.tmaa.FilterListManagerOnlineInfo.IFilterListProvider#getFilterInstances()
	 */
	public Vector<FilterInstance> getFilterInstances() {
		synchronized (mutex) {
			return VectorUtilities.collect(getPendingFilterInstanceManagers(), new Operation<FilterInstanceManager, FilterInstance>() {
				public FilterInstance perform(FilterInstanceManager manager) {
					return manager.getFilterInstance();
				}
			});
		}
	}

	/**
	 * <p>
	 * Returns a vector with all the managers for which studies have been received/accepted.
	 * </p>
	 *
	 * @return A vector of FilterInstanceManager
	 */
	public Vector<FilterInstanceManager> getPendingFilterInstanceManagers() {
		synchronized (mutex) {
			Vector<FilterInstanceManager> result = new Vector<FilterInstanceManager>();
			for (int i = 0; i < getNumberOfFilters(); i++) {
				Filter currentFilter = getFilter(i);
				for (int j = 0; j < currentFilter.getNumberOfAssociatedManagers(); j++) {
					result.add(currentFilter.getAssociatedFilterManager(j));
				}
			}
			return result;
		}
	}

	/**
	 * <p>
	 * Returns the number of managers that are still pending...
	 * </p>
	 *
	 * @return The number of filter instance managers still pending. Zero when idle.
	 */
	int getPendingFilterInstancesCount() {
		synchronized (mutex) {
			int count = 0;
			for (int i = 0; i < getNumberOfFilters(); i++) {
				Filter currentFilter = getFilter(i);
				count += currentFilter.getNumberOfAssociatedManagers();
			}
			return count;
		}
	}

	/**
	 * <p>
	 * Private constructor, the default way to obtain an instance is:
	 * FilterListManager.getUniqueInstance()
	 * </p>
	 */
	private FilterListManager() {
		String filterDirectoryName = thisLorratecApplication.getProperties("localFilterPath");
		File filterDirectory = new File(filterDirectoryName);
		if (!filterDirectory.exists() || !filterDirectory.isDirectory()) {
			System_Out_Display.addSaveError("Error loading filters: directory '" + filterDirectoryName + "' does not exist - "
					+ "Please check the 'localFilterPath' property in the appropriate configuration file");
			list = new Vector<Filter>();
		} else {
			Vector unsortedList = new Vector();
			// list() returns null on an I/O error, which would throw here even though the
			// directory check passed.
			String[] fileNames = filterDirectory.list();
			for (String fileName : fileNames) {
				if (isAppropriateFilterFileName(fileName)) {
					try {
						unsortedList.addElement(new Filter(filterDirectoryName + File.separator + fileName));
					} catch (FilterException e) {
						System_Out_Display.addSaveError("Cannot load the filter '" + filterDirectoryName + File.separator + fileName
								+ "'.  This filter will not be used!");
					}
				}
			}
			// Filters are ordered by ascending analysis number; ties keep no defined order, so
			// equal numbers make the first match arbitrary.
			list = (Vector<Filter>) VectorUtilities.sort(unsortedList, new FilterComparison());
		}
	}

	/**
	 * <p>
	 * Checks to see if the filename contains the proper terminations to identify it as a filter definition filename.
	 * </p>
	 *
	 * @param fileNameToCheck
	 * @return True if the passed file name contains the appropriate filter definition terminations, false otherwise.
	 */
	private boolean isAppropriateFilterFileName(String fileNameToCheck) {
		return fileNameToCheck.endsWith(".filter");
	}

	/**
	 * Sort comparison used to sort a list of filters
	 */
	private final static class FilterComparison implements Comparator {
		FilterComparison() {
		}

		/*
		 * Compares the numbers of the two filter analysis...
		 */
		public int compare(Object o1, Object o2) {
			Filter filter1 = (Filter) o1;
			Filter filter2 = (Filter) o2;

			int result = 0;
			if (filter1 == filter2) {
				result = 0;
			} else if (filter1.getAnalyseNumber() != filter2.getAnalyseNumber()) {
				if (filter1.getAnalyseNumber() < filter2.getAnalyseNumber()) {
					return -1;
				} else {
					return 1;
				}
			} else {
				result = 0;
			}
			return result;
		}
	}

	/** Gets the listener for a the current worklist data base */
	public IEventListener getWkDbListener() {
		return this;
	}

	/**
	 * @param event the occurred event
	 */
	public void eventReceived(Event event) {
		if (event instanceof WkDb.NewWkObjectEvent) {
			onNewWkObject(((WkDb.NewWkObjectEvent) event).getWkObject());
		}
	}

	/**
	 * Event handler when a new wkObject is received
	 *
	 * @param object the received worklist entry
	 */
	private void onNewWkObject(WkObject object) {
		synchronized (mutex) {
			Enumeration enumeration = list.elements();
			while (enumeration.hasMoreElements()) {
				Filter filter = (Filter) enumeration.nextElement();

				filter.onNewWkObject(object);
			}
		}
	}

	/**
	 * Starts monitoring worklist entries and handle time-out checking
	 */
	public void startTimer() {
		// Locking on the timer makes concurrent starts schedule only one task.
		synchronized (timer) {
			if (processingTask == null) {
				processingTask = new FilterListManagerProcessingTask();

				// Set the timer period to the minimal value between
				// the time-out period and the worklist check period
				long period = getTimerPeriod();

				// The first run is delayed 30 seconds, then repeats at the computed period.
				timer.schedule(processingTask, 30000, period);
			}
		}
	}

	private long getTimerPeriod() {
		// Defaults give 30000 ms for the timeout check and 120000 ms for the worklist check, so
		// the period is 30000 ms; without the worklist link, MAX_VALUE makes the timeout interval
		// win.
		long timeOutCheckIntervalInMs = thisLorratecApplication
				.getIntProperty("checkFilterStateInterval", 30) * 1000;

		boolean isWorklistLink = thisLorratecApplication
				.getBooleanProperty("worklistLink", false);
		long worklistCheckIntervalInMs = isWorklistLink ? thisLorratecApplication
				.getIntProperty("checkWorklistInterval", 120) * 1000
				: Long.MAX_VALUE;

		long period = Math.min(timeOutCheckIntervalInMs, worklistCheckIntervalInMs);
		return period;
	}

	/**
	 * Called periodically to let every pending filter instance manager check its time-out
	 * and the worklist entries.
	 */
	public class FilterListManagerProcessingTask extends TimerTask {

		public void run() {
			// Works on a snapshot taken under the mutex, so onTimer calls run without it and may
			// remove managers safely.
			Vector<FilterInstanceManager> filterInstanceManagers = getPendingFilterInstanceManagers();

			for (FilterInstanceManager manager : filterInstanceManagers) {
				manager.onTimer();
			}
		}

	}

	// Return the number of filter instances that are still pending
	public int getPendingFilterCount() {
		return getFilterInstances().size();
	}

	/**
	 * <p>
	 * Removes the specified file in all filter instances associated. If the instances have no files anymore, it is deleted from the
	 * list.
	 *
	 * @param file The file to be removed
	 */
	public void removeFile(File file) {
		Vector<FilterInstanceManager> instanceManagers = getPendingFilterInstanceManagers();
		Vector<FilterInstanceManager> managersToDelete = new Vector<FilterInstanceManager>();
		for (FilterInstanceManager manager : instanceManagers) {
			manager.removeFile(file);
			if (manager.getNumberOfAssociatedExamFiles() == 0) {
				managersToDelete.add(manager);
			}
		}

		// Deletion runs after the loop so the snapshot being iterated is not changed, and only
		// managers left with zero files are removed.
		for (FilterInstanceManager manager : managersToDelete) {
			removeFilterInstanceManager(manager);
		}
	}

	/**
	 * <p>
	 * Removes a filter instance manager in all filter. This filter instance manager is no longer handled.
	 *
	 * @param manager The manager to be removed to the filter list
	 */
	private void removeFilterInstanceManager(FilterInstanceManager manager) {
		synchronized (mutex) {
			for (int i = 0; i < getNumberOfFilters(); i++) {
				Filter currentFilter = getFilter(i);
				currentFilter.removeFilterManager(manager);
			}
		}
	}
}
