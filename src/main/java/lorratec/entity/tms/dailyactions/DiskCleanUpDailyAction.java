/*
 * Frees disk space by deleting whole directories that match a configured pattern, oldest first,
 * until the disk reports enough free space. The XML constructor reads the pattern, an optional
 * marker file, a minimum age, a cap on deletions and the required free space. perform lists the
 * candidates, keeps only those holding the marker file, sorts them by the marker's (or the
 * directory's) modification time and removes them from the head one at a time. A run stops with
 * failure when the cap is reached, the list runs out or the oldest remaining directory is too
 * young. Alerts go to the watchdog when it is enabled and to the emergency display otherwise.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.util.Condition;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;
import lorratec.util.mail.MailProperties;

/**
 * DiskCleanUpDailyAction.
 * 
 * Action to frees some disk space this action
 * delete the oldest directories possible until memory if freed.
 */
public class DiskCleanUpDailyAction extends DailyAction{

    /** The Constant LOGGER. */
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /** Pattern to identify directories to perform disk clean up into. */
    private String directoriesPattern;

    /** Each directory must contain this file. */
    private String fileToCheck;

    /** This action cannot delete directories younger than this.. */
	private long timeLimit;

    /** The free space required. */
	private long freeSpaceRequired;
	
    /** The time limit value as a String. */
	private String timeLimitValue;
	
    /** The limit of deleted directories. */
	private int deleteLimit = 1000;

    /**
     * Instantiates a new disk clean up daily action.
     *
     * @param inputDay the input day
     * @param inputHour the input hour
     * @param inputMinutes the input minutes
     * @param inputRepetition the input repetition
     */
    public DiskCleanUpDailyAction(int inputDay, int inputHour, int inputMinutes, int inputRepetition) {
        // This constructor reads no configuration, so the pattern, marker file, age limit and
        // required space keep their defaults (null or 0), and deleteLimit stays 1000 until the
        // setters are called.
        super("DiskCleanUp", "Removes directories to free disk space", "disk_clean_up", inputDay, inputHour, inputMinutes, inputRepetition);
    }

	/**
	 * Constructor.
	 * 
	 * @param xml the XmlUtilities, built from the configuration
	 * @throws XMLParsingException the XML parsing exception
	 */
	public DiskCleanUpDailyAction(XmlUtilities xml) throws XMLParsingException {
		super(xml);
		Node actionNode = findActionNode (xml);
		
		Element actionElement = (Element)actionNode;
		
		Vector<Node> directoriesNodes = xml.GetChildNodesByTagName(actionElement, "directories");
		// Vector.firstElement throws NoSuchElementException when there is no <directories> child,
		// so that element is mandatory even though no XMLParsingException is raised for it.
		directoriesPattern = xml.getElementCData((Element) directoriesNodes.firstElement());
		
		Vector<Node> fileToCheckNodes = xml.GetChildNodesByTagName(actionElement, "file_to_check");
		fileToCheck = xml.getElementCData((Element) fileToCheckNodes.firstElement());
		
		timeLimitValue = actionElement.getAttribute("time_limit");
		// DOM getAttribute returns an empty string for an absent attribute, so the blank check is
		// what catches a missing time_limit.
		if (timeLimitValue == null || timeLimitValue.trim().isEmpty()) {
			throw new XMLParsingException("DiskCleanUpDailyAction: missing time_limit attribute");
		}
		
		// perform compares the parsed value against an age in milliseconds. The raw text in
		// timeLimitValue is kept only for the error message.
		timeLimit = DateUtilities.parseDurationProperty(timeLimitValue);

		String deleteLimitValue = actionElement.getAttribute("delete_limit");
		if (deleteLimitValue == null || deleteLimitValue.trim().isEmpty()) {
			throw new XMLParsingException("DiskCleanUpDailyAction: missing delete_limit attribute");
		}
		// A non-numeric delete_limit throws NumberFormatException rather than XMLParsingException,
		// and so does a non-numeric free_space_required below.
		deleteLimit = Integer.parseInt(deleteLimitValue);
		
		String freeSpaceRequiredValue = actionElement.getAttribute("free_space_required");
		if (freeSpaceRequiredValue == null || freeSpaceRequiredValue.trim().isEmpty()) {
			throw new XMLParsingException("DiskCleanUpDailyAction: missing free_space_required attribute");
		}
		freeSpaceRequired = Long.parseLong(freeSpaceRequiredValue);
		
        // Mail settings are only checked and reported here. Construction still succeeds when mail
        // is disabled.
        if (!MailProperties.isMailEnabled()) {
            String error = "Email sending should be configured correctly";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
            } else {
                System_Out_Display.addEmergency(error);
            }
		}
	}
	
	@Override
	protected boolean perform() throws Exception {
		List<File> directories = computeDirectoryList();
		// An empty list comes either from no match or from the marker-file alert in
		// computeDirectoryList, and both end the run as failed.
		if (directories.isEmpty()) {
			System_Out_Display.addSaveError("No directory found for '" + directoriesPattern + "'");
			return false;
		}
		
		// Free space is measured only on the disk holding the parent of the first listed
		// directory.
		File oneDirectory = directories.get(0).getParentFile();
		long freeSpace;

		List<File> sortedDirectories = null;
		List<File> failedDirectories = new ArrayList<File>();
		int deletedDirCount = 0;
		
		if (LOGGER.isDebugEnabled()) {
			System_Out_Display.addSaveMsg("DiskCleanUpDailyAction: free space REQUIRED = " + freeSpaceRequired);
		}
		
		// A negative value from computeFreeSpace ends the loop the same way enough space does, so
		// the run then returns true.
		while ((freeSpace = computeFreeSpace(oneDirectory)) < freeSpaceRequired && freeSpace >= 0) {
			if (LOGGER.isDebugEnabled()) {
				System_Out_Display.addSaveMsg("DiskCleanUpDailyAction: free space = " + freeSpace);
			}
						
			// Only successful deletions count. For example, with deleteLimit 1000, if space is
			// still short after 1000 removals the run fails here, and failed attempts never use up
			// the cap.
			if (deletedDirCount >= deleteLimit) {
				/* Too many deleted directories. */
				String error = "DiskCleanUpDailyAction: delete limit has been reached ( " + deleteLimit + ")";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
				return false;
			}
			
			// Sorting happens at most once and only when space is actually short. It sorts the
			// directories list in place, so both names refer to the same list.
			if (sortedDirectories == null) {
				sortDirectories(directories);
				sortedDirectories = directories;
			}
			// This is reached once every candidate has been tried and removed from the head while
			// space is still short.
			if (sortedDirectories.isEmpty()) {
				/* No directory found. Must free memory, but it is impossible. */
				String error = "DiskCleanUpDailyAction: must free memory, but no directory found!";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
				return false;
			}

			/* Delete the directory. */
			File directoryToDelete = sortedDirectories.get(0);

			// Because the list is sorted oldest first, the head has the earliest date of all the
			// remaining directories.
			long date = computeDirectoryDate(directoryToDelete);

			Calendar dateObj = Calendar.getInstance();
			dateObj.setTimeInMillis(date);
			
			long now = Calendar.getInstance().getTimeInMillis();
			long age = now - date;

			// For example, with a seven-day limit and a head dated one day ago, the age is below
			// the limit. Every later entry is newer, so the run fails instead of skipping to the
			// next one.
			if (age >= timeLimit) {
				System_Out_Display.addSaveMsg("DiskCleanUpDailyAction: delete directory " + directoryToDelete.getAbsolutePath() + " ( " + DateFormat.getDateInstance().format(dateObj.getTime()) + " - " + date + "- " + age + " )");
				try {
					// The exception is ignored because the exists() check below decides whether
					// the deletion worked.
					FileUtilities.deleteDir(directoryToDelete.getAbsolutePath());
				} catch (FileUtilities.DeleteDirException e) {
					/* OK. Error is notified below. */
				}

				if (directoryToDelete.exists()) {
					System_Out_Display.addSaveError("DiskCleanUpDailyAction: failed to delete directory " + directoryToDelete.getAbsolutePath());
					failedDirectories.add (directoryToDelete);
				} else {
					deletedDirCount ++;
				}
				
				// From the third failed directory onward this alert is sent on every later
				// iteration, whether that deletion succeeds or fails. The loop keeps going after
				// the alert.
				if (failedDirectories.size() > 2) {
					String error = "DiskCleanUpDailyAction: failed to delete directies:" + StringUtilities.concatenateStrings(failedDirectories, ",");
	                if (WatchdogManager.getInstance().isEnabled()) {
	                    LOGGER.error(error);
	                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
	                } else {
	                    System_Out_Display.addEmergency(error);
	                }
				}
			} else {
				/* The oldest directory is too young to be deleted. */
				String error = "DiskCleanUpDailyAction: trying to delete a directory younger than " + timeLimitValue;
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
				return false;
			}
			
			// The head is dropped whether or not it was deleted, so a directory that failed is not
			// tried again in the same run.
			sortedDirectories.remove(0);
		}
		
		if (LOGGER.isDebugEnabled()) {
			System_Out_Display.addSaveMsg("DiskCleanUpDailyAction: free space = " + freeSpace + " (required=" + freeSpaceRequired + ")");
		}
		
		return true;
	}

	/**
	 * Protected so a subclass can supply its own free-space measurement.
	 */
	protected long computeFreeSpace(File path) {
		return FileUtilities.computeDiskFreeSpace(path.getAbsolutePath());
	}

	private long computeDirectoryDate(File file) {
		// A blank or "." marker uses the directory's own timestamp. File.lastModified returns 0
		// for a missing file, which would sort that directory as oldest.
		if (fileToCheck != null && !fileToCheck.isEmpty() && !".".equals(fileToCheck)) {
			return new File (file, fileToCheck).lastModified();
		}
		return file.lastModified();
	}

	List<File> computeDirectoryList () {
		List<File> computeDirectoryList = FileUtilities.computeDirectoryList(getDirectoriesPattern());
		
		if (this.fileToCheck != null && !this.fileToCheck.isEmpty()) {
			/* Check directories for fileToCheck. */
			List<File> filteredList = VectorUtilities.collect(computeDirectoryList, new Condition<File>() {
				@Override
				public boolean test(File object) {
					// With fileToCheck set to ".", this test passes for every existing directory.
					return new File(object, fileToCheck).exists();
				}
			});
			
			// For example, if 10 directories match and only 7 contain the marker, 7 < 8 and the
			// whole run is refused. If 8 contain it, those 8 are kept.
			if (!computeDirectoryList.isEmpty() && filteredList.size() < computeDirectoryList.size() * 0.8) {
				/* Probably a configuration problem, send Watchdog alert. */
				List<File> wrongDirectories = (List<File>)CollectionUtils.subtract(computeDirectoryList, filteredList);
				// Only the first directory lacking the marker is named in the alert.
				String error = "DiskCleanUpDailyAction: configuration problem? " + wrongDirectories.get(0).getAbsolutePath() + " does not contain " + this.fileToCheck;
				if (WatchdogManager.getInstance().isEnabled()) {
					LOGGER.error(error);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
				} else {
					System_Out_Display.addEmergency(error);
				}
				// Returning an empty list makes perform fail instead of deleting from a likely
				// misconfigured set.
				return new ArrayList<File>();
			}
			
			computeDirectoryList = filteredList;
		}
		
		return computeDirectoryList;
	}
	
	void sortDirectories(List<File> directories) {
		Comparator<File> fileComparator = new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Directories that no longer exist compare equal to each other and after every
				// existing directory, keeping them at the tail.
				if (!o1.exists() && !o2.exists()) {
					return 0;
				}
				
				/* Missing directories are sorted last. */
				if (!o1.exists()) {
					return 1;
				}

				if (!o2.exists()) {
					return -1;
				}
				
				// Timestamps are re-read on every comparison, not cached, so each comparison
				// touches the file system.
				long lastModified1 = computeDirectoryDate(o1);
				long lastModified2 = computeDirectoryDate(o2);
				
				if (lastModified1 < lastModified2) {
					return -1;
				} else if (lastModified1 == lastModified2) {
					return 0;
				}
				
				return 1;
			}
		};
		Collections.sort(directories, fileComparator);
	}
	
	public String getDirectoriesPattern() {
		return directoriesPattern;
	}
	
	public String getFileToCheck() {
		return fileToCheck;
	}
	
	public long getFreeSpaceRequired() {
		return freeSpaceRequired;
	}
	
	public long getTimeLimit() {
		return timeLimit;
	}

	public String getTimeLimitValue() {
		return timeLimitValue;
	}

	public void setDirectoriesPattern(String directoriesPattern) {
		this.directoriesPattern = directoriesPattern;
	}
	
	public void setFileToCheck(String fileToCheck) {
		this.fileToCheck = fileToCheck;
	}
	
	public void setFreeSpaceRequired(long freeSpaceRequired) {
		this.freeSpaceRequired = freeSpaceRequired;
	}
	
	public void setTimeLimit(long timeLimit) {
		// This does not update timeLimitValue, so the error message in perform keeps showing the
		// old text.
		this.timeLimit = timeLimit;
	}
	
	public void setTimeLimitValue(String timeLimitValue) {
		this.timeLimitValue = timeLimitValue;
	}

	public int getDeleteLimit() {
		return deleteLimit;
	}

	public void setDeleteLimit(int deleteLimit) {
		this.deleteLimit = deleteLimit;
	}
}
