/*
 * Manages the disk directories that hold element content files (.tme) and their thumbnails (.tmi).
 * At start-up it parses the configured storage and thumb paths, then picks a destination for each
 * new element and tracks how many kilobytes each path holds. When the total passes the configured
 * maximum it wakes the maintenance task, and cleanPaths frees space by deleting, moving or
 * archiving elements according to each path's on-delete policy. One instance is built by
 * createInstance and reached through getInstance, while the StoragePath list, the life-cycle state
 * and the full and cleaning flags are static and shared. Occupation figures start as estimates
 * from the pathsOccupation table or from summed MMel blob sizes, are kept current in memory, and
 * are corrected by the finalize…Computation methods that walk the directories. Problems go to the
 * watchdog when it is enabled, and otherwise appear as on-screen emergencies.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.dailyactions.StorageCommitment_FieldToTest;
import lorratec.entity.tms.dailyactions.StorageCommitment_Response;
import lorratec.entity.tms.dailyactions.StorageCommitment_ResponseType;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tms.service.MeasureService;
import lorratec.om.dm;
import lorratec.util.CalendarUtilities;
import lorratec.util.Condition;
import lorratec.util.FileActions;
import lorratec.util.FileLock;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.MailSender;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

import telvetro.db.StorageLibraryManual;

public class Storage
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Receives one line for each element that cleanElement removes and for each unreferenced file
     * that checkFilesOutsideDB reports.
     */
    private static final Logger CLEANING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CLEANING);
    /**
     * Receives the list of files that batchDeleteFiles still finds on disk after its last attempt.
     */
    private static final Logger NOT_DELETED_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_NOT_DELETED);
	public static final String READ_ONLY = "R-O:";

	/**
	 * Starts at -1 so that the first counted backup failure in backupElement raises it to 0 and is
	 * reported at once; after that only every twenty-first counted failure is reported, as traced
	 * there.
	 */
	private int counterMaxEmergenciesImpossibleToBackup = -1;
	private static final int LIMIT_MAX_EMERGENCIES_IMPOSSIBLE_TO_BACKUP = 20;

	/**
	 * Static and shared by every instance: setStoragePath appends to it and resetInstance replaces
	 * it. Its order matters, because getOnDelete and isRealTapes read only the first element, and
	 * cleanPaths takes its STOP_NEVER_DELETE decision from that first path alone.
	 */
	private static Vector<StoragePath> storagePaths = new Vector<StoragePath>();
	
	/**
	 * Maps a library name (the part after "LIB:") to the Extension that checkOnDeleteValidity
	 * registered for it, so each library is initialised only once; checkLibraryMediaBurned walks
	 * its values.
	 */
	private Hashtable storageLibraries = new Hashtable();
	
	/**
	 * One configured content directory with its figures in kilobytes: current use, the allowed
	 * maximum and the level that cleaning aims for. It also holds the on-delete policy and the
	 * optional backup destination that cleanElement and storeContent act on.
	 */
	public static class StoragePath
	{
		String path = null;
		long currentOccupation = 0;
		long occupationAfterClean = 0;
		long maxOccupation = 0;//Use only the absolute value if it's negative
		String onDelete = null;
		String backup = null;
		/** set to true if max occupation is negative
		 */
		private boolean isDeleteOnly = false;
		
		
		/**
		 * A negative maximum marks a delete-only path and is stored as its absolute value, e.g.
		 * -102400 gives maxOccupation 102400 with isDeleteOnly true. selectStoragePath never picks
		 * such a path for new content, yet its figures still count in every total.
		 */
		StoragePath(String path, long currentOccupation, long maxOccupation, long occupationAfterClean, String onDeletePolicy, String backup)
		{
			this.path = path;
			this.currentOccupation = currentOccupation;
			if(maxOccupation < 0) {
				this.isDeleteOnly = true;
			}
			this.maxOccupation = Math.abs(maxOccupation);
                        this.occupationAfterClean = occupationAfterClean;
			this.onDelete = onDeletePolicy;
			this.backup = backup;
		}

		long getCurrentOccupation() { return currentOccupation; }
		long getMaxOccupation() { return maxOccupation; }
		long getOccupationLeftAfterClean() { return occupationAfterClean; }
		String getOnDelete() { return onDelete; }
		public String getBackup() {return backup;}
		public String getPath() {return path;}
		public boolean isDeleteOnlyStoragePath() { return this.isDeleteOnly; }
		void setCurrentOccupation(long currentOccupation) { this.currentOccupation = currentOccupation; }
		/**
		 * Changes only the in-memory figure, even in DbCachedStoragePath, which is why
		 * checkFilesOutsideDB uses it for files it merely counts without touching the
		 * pathsOccupation row.
		 */
		void addToCurrentOccupationOnlyInMemory(long additionalOccupation) { currentOccupation += additionalOccupation; }
		/**
		 * Public entry point for size changes. DbCachedStoragePath overrides it to also write the
		 * change to the database, so callers that need the table kept in step must go through this
		 * method.
		 */
		public void addToCurrentOccupation(long additionalOccupation) {
		    addToCurrentOccupationOnlyInMemory(additionalOccupation);
		}
		void addToAfterCleanOccupation(long additionalOccupation) { occupationAfterClean += additionalOccupation; }
		/**
		 * Used by checkStorageSizeVsDiskSize and StorageOnlineInfo to sum the maxima of several
		 * paths into one figure per disk.
		 */
		void addToMaxOccupation(long additionalMaxOccupation) { maxOccupation += additionalMaxOccupation; }
		
		public String toString()
		{
			// Figures are held in kilobytes and shown in megabytes through round1Dec, e.g. a
			// currentOccupation of 51200 prints as 50.0.
			return "StoragePath (path=[" + path + "]" + (this.isDeleteOnly ? "[DELETE ONLY DIRECTORY]" : "") +
					", occupation = " + round1Dec(currentOccupation / 1024.0) + " / " + round1Dec(maxOccupation / 1024.0) + " MBytes" +
					", afterClean = " + round1Dec(occupationAfterClean / 1024.0) + " MBytes" +
					", onDelete=[" + onDelete + "]" + 
					", backup = " + (backup == null ? "null" : "[" + backup + "]" ) + ")";
		}
	}
	/**
	 * Chosen by setStoragePath when the pathsOccupation table exists, so each path's occupation is
	 * kept in that table across restarts instead of being summed from MMel every time.
	 */
	public static class DbCachedStoragePath extends StoragePath
	{
		public DbCachedStoragePath(String path, long currentOccupation,	long maxOccupation, long occupationAfterClean, String onDeletePolicy, String backup)	{
			super(path, currentOccupation,	maxOccupation, occupationAfterClean, onDeletePolicy, backup);			
		}
		
		/**
		 * Applies the change in memory first, then adds it to the row keyed 'DB:' plus the path
		 * with '/' separators, the same key that estimatePathOccupation reads and inserts. The
		 * sign is written by hand: -3072 yields occupation=occupation-3072 and 500 yields
		 * occupation=occupation+ 500. A database failure is only logged, so memory and table can
		 * drift apart until the next recomputation. The update goes through Storage.getInstance(),
		 * so an instance must exist when it runs.
		 */
		@Override
		public void addToCurrentOccupation(long additionalOccupation) {
		    super.addToCurrentOccupation(additionalOccupation);
		    try {
		        Storage.getInstance().mLorratecSQL.executeUpdate("UPDATE pathsOccupation SET occupation=occupation"+(additionalOccupation >= 0 ? "+ "+additionalOccupation : ""+additionalOccupation)+" WHERE path='DB:"+path.replace(File.separatorChar, '/')+"';");
		    }
		    catch(Throwable t) {
		        LOGGER.error("adding "+additionalOccupation+" to path ["+path+"]", t);
		    }
		}
	}

	/** Converts a double into a string with only one decimal place
	 */
	public static String	round1Dec (double a) {
			   // DecimalFormat rounds half-even and uses the default locale's decimal separator,
			   // so 1.25 prints as 1.2 and the separator may be a comma.
			   NumberFormat formatter = new DecimalFormat("0.0");
			   return formatter.format(a);
	}
	/**
	 * Records the disks that checkStorageSizeVsDiskSize found with under 5 MB free. The class has
	 * no removal method, so a disk stays marked for the life of the Storage instance and
	 * selectStoragePath keeps skipping every path on it.
	 */
	private static class StorageDisksAccidentallyFull {
		//keys and values are the same
		private Map</*disk*/String,/*disk*/String> disks = new Hashtable<>();
		
		public boolean isThisDiskFull(String disk) {
			// The lookup is by exact string, so the caller must pass the disk in the same form
			// that was marked.
			if(disks != null &&  disks.get(disk) != null) {
				return true;
			}
			return false;
		}
		public void setThisDiskIsAccidentallyFull(String disk) {
			disks.put(disk, disk);
		}
	}
	
	/**
	 * Parallel to thumbPathOccupations: index i of that vector holds the icon count for the
	 * canonical directory at index i here. setIconStoragePath appends to both together, and
	 * getIconStoragePathIndex returns an index that is valid in both.
	 */
	private Vector<String> thumbPaths = null;//not null iff correctly initialized
	private Vector<Integer> thumbPathOccupations = null;
	
	/**
	 * Held in kilobytes, since setStoragePathWarningThreshold multiplies the configured value by
	 * 1024.
	 */
	private long DBStorageWarningThreshold = -1;//-1 if no warning email has to be sent (disabled or already sent)
	private String DBStorageWarningEmailAddress = null;

	/** if it's null, it'll be computed when needed in {@link #estimateThumbPathOccupation(String)}
	 * @see #computeTemporaryThumbPathOccupations()
	 */
	private Map</*lower case pathname*/String, /*number of files inside this path*/Integer> temporaryThumbPathsOccupations = null;
	
	/**
	 * Set by the constructor when properties are given and by createInstance, and reset to null by
	 * resetInstance. DbCachedStoragePath and checkStorageCommitment reach the instance through it.
	 */
	private static Storage selfReference = null;
	/**
	 * Stays null when the constructor returns early because storage is already RUNNING;
	 * createInstance uses that to keep the running instance.
	 */
	private LorratecSQL mLorratecSQL = null;
	/** full path to the databse config files directory
	 */
	private String configFilesPath = null;

	private static final int NOT_BORN = 0;
	private static final int INITIALIZING = 1;
	private static final int RUNNING = 2;
	/**
	 * Static life-cycle flag shared by all threads. It is NOT_BORN until a constructor starts,
	 * INITIALIZING while that constructor parses paths, and RUNNING afterwards. It goes back to
	 * NOT_BORN on a failed start or on resetInstance. The constructor and isRunning poll it every
	 * 100 ms while it is INITIALIZING.
	 */
	private static int state = NOT_BORN;

	
	/**
	 * Answer from checkWhatToBackup meaning that both the content file and the document header
	 * must go to the library. backupElement treats an answer ending in ".tme" as an existing
	 * content copy that needs only the header, and any other answer as nothing to do.
	 */
	public static final String BACKUP_TME_HEADER="BACKUP_TME_HEADER";
	/** if returned, then the element has already been backuped
	 */
	public static final String BACKUP_ALREADY_DONE="BACKUP_ALREADY_DONE";
	
	/**
	 * Static guard that makes a second cleanPaths call return at once while one is running;
	 * cleanPaths clears it in its finally block.
	 */
	private static boolean duringPathCleaning = false;
	/**
	 * Set when every disk is nearly full or when the policy is STOP_NEVER_DELETE. While it is set,
	 * the "SYSTEM FULL" refusal reason stays registered and cleanPaths does not report the
	 * condition again.
	 */
	private static boolean full_refuseNewDocs = false;
	/**
	 * Only set from outside through setBufferDiskFull; Storage itself only shows it in updateGUI.
	 */
	private static boolean bufferDisk_full = false;
	/** Difference between the computed occupation and the estimated storage
	 * occupation above which an error is sent to the GUI.
	 */
	private static final float STORAGE_DIFFERENCE_ERROR_THRESHOLD = 0.05f;
	/** Difference between the computed occupation and the estimated storage
	 * occupation above which an emergency is sent to the GUI (relative
	 * difference)
	 */
	private static final float STORAGE_DIFFERENCE_EMERGENCY_THRESHOLD = 0.20f;
	/** Difference between the computed occupation and the estimated storage
	 * occupation above which an emergency is sent to the GUI (absolute
	 * difference, in KBytes)
	 */
	private static final long STORAGE_DIFFERENCE_IN_GB_EMERGENCY_THRESHOLD = 209715L;

	/**
	 * Backup destinations last found unreachable, stored with key and value equal. This lets
	 * handleBackupPathReachable test them with Hashtable.contains, which searches values.
	 */
	private Hashtable pathUnreachables = new Hashtable();

	/**
	 * Emergency codes raised by treatStorageError, mapped to their messages;
	 * handleIfWasPreviouslyInError looks a code up here to report a later success.
	 */
	private Map failures = new Hashtable();

	/**
	 * Created in the constructor, before checkStorageSizeVsDiskSize can mark disks in it.
	 */
	private StorageDisksAccidentallyFull storageDisksAccidentallyFull = null;

	/** If true and if the onDelete policy is DELETE_URL, then
	 * the icon is also deleted at the same time
	 */
	private boolean deleteThumbsOnDelete_url = false;
	/**
	 * number of elements that could not be stored into a library while cleaning;
	 * above the maximum, the cleaning is stopped
	 */
	private int numberOfErroneousFileStorage = 0;
	/**
	 * Overwritten in the constructor from the
	 * storage.stopStorageCondition.maxNbErroneousFileStorage property. With the default of 2, the
	 * third library failure in cleanElement stops cleaning.
	 */
	private int maxNumberErroneousFilesStorageBeforeStop = MAX_NUMBER_ERRONEOUS_FILE_STORAGE_BEFORE_STOP;
	/**
    * default max number of elements that can fail to be stored into a library before stopping the cleaning
    */
	private static int MAX_NUMBER_ERRONEOUS_FILE_STORAGE_BEFORE_STOP = 2;
	/**
	 * The constructor assigns selfReference itself when properties are given. This assignment then
	 * sets it to the new object only when none is set yet or the new one was initialised, so a
	 * call made while the storage is running keeps the running instance.
	 */
	public static void createInstance(LorratecSQL tsql, DatabaseStorageProperties storageProps, String configPath) throws LorratecDBException
	{
		// Building the object can block, because the constructor waits while another thread is
		// initialising. A new StorageOnlineInfo is registered on every call, including calls that
		// keep the running instance.
		Storage instance = new Storage(tsql, storageProps, configPath);
		if(selfReference == null || instance.mLorratecSQL != null) {
			selfReference = instance;
		}
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new StorageOnlineInfo());
	}
	/**
	 * storagePaths is static, so it must be replaced here; otherwise the next construction would
	 * append every configured path a second time.
	 */
	public static void resetInstance()
	{
        state = NOT_BORN; //set NOT-BORN to allow run createInstance second time
		selfReference = null;
		storagePaths = new Vector<StoragePath>();
	}

	private Storage(LorratecSQL pLorratecSQL, DatabaseStorageProperties storageProps, String configPath) throws LorratecDBException
	{
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") Storage.Storage(...)");

		// Makes a caller that arrives during another thread's initialisation wait for it to
		// finish.
		while(state == INITIALIZING) //If required, wait for the end of the ongoing initialisation
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) {LOGGER.error(e.getMessage(), e);}
		}//e-while
		// Returns with every field unset, mLorratecSQL included; createInstance sees that and
		// keeps the existing instance.
		if(state == RUNNING) //End directly if it has already been done
		{
			return;
		}
		//Else, state == NOT_BORN
		mLorratecSQL = pLorratecSQL;

		storageDisksAccidentallyFull = new StorageDisksAccidentallyFull();
		try {
	        // Any failure while reading the property falls back to the default of 2.
	        maxNumberErroneousFilesStorageBeforeStop = thisLorratecApplication.getIntProperty("storage.stopStorageCondition.maxNbErroneousFileStorage", MAX_NUMBER_ERRONEOUS_FILE_STORAGE_BEFORE_STOP);
		}
		catch(Throwable t) {
            LOGGER.error(t.getMessage(), t);
            maxNumberErroneousFilesStorageBeforeStop = MAX_NUMBER_ERRONEOUS_FILE_STORAGE_BEFORE_STOP;
		}
		
		// Set only after the wait and the property read. From here on, isRunning and other
		// constructors block until the try block ends with RUNNING or NOT_BORN.
		state = INITIALIZING;
		try
		{
			// Without properties nothing is parsed: the state still becomes RUNNING with no
			// storage paths, and selfReference is left for createInstance to set.
			if(storageProps != null)
			{
				selfReference = this;
				// Must be set before the storage paths are parsed, because checkOnDeleteValidity
				// passes it to the init of each LIB: extension.
				configFilesPath = configPath;
				setStoragePathWarningThreshold(storageProps.getStorageWarningThreshold());
				this.DBStorageWarningEmailAddress = storageProps.getStorageWarningEmail();
				this.deleteThumbsOnDelete_url = storageProps.isDeleteThumbsOnDelete_url();
				//new computation of the pathsOccupation table if it's Sunday
				Calendar now = Calendar.getInstance();
				// Once per Sunday the pathsOccupation table is emptied, so the setStoragePath
				// calls below rebuild each storage path's row from MMel blob sizes. Thumb rows are
				// rebuilt too, when estimateThumbPathOccupation finds none.
				if(now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					Calendar lastTimeIDeletedThePathsOccupationTable = getLastTimeIDeletedThePathsOccupationTable();
					// Compares days of the year. A deletion recorded on day 35 when today is day
					// 42 clears the table, while a restart on the same Sunday finds day 42
					// recorded and leaves the table alone. A missing or unreadable record counts
					// as never deleted.
					if(lastTimeIDeletedThePathsOccupationTable == null || lastTimeIDeletedThePathsOccupationTable.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
						mLorratecSQL.executeUpdate("DELETE FROM pathsOccupation");
						updateLastTimeIDeletedThePathsOccupationTable(now);
					}
				}
				// Each entry is a tab-separated line parsed by setStoragePath. An unusable
				// directory or bad sizes only skip that entry, while an invalid policy or backup
				// throws and aborts start-up.
				for(int i=0; i<storageProps.getStoragePaths().size(); i++)
				{
					setStoragePath((String)storageProps.getStoragePaths().elementAt(i));
				}
				LOGGER.info("set storage paths finished");

				//check if storage capacity is bigger than disk capacity
				checkStorageSizeVsDiskSize();

				// The disk check above has already run, so with no valid paths it found no disk
				// with room and flagged the system full before this exception is thrown.
				if(storagePaths.isEmpty()) //check
				{
					throw new LorratecDBException("Storage.constructor: null or empty storagePaths vector");
				}
				boolean configOK = false;
				//Set ConfigurationPath - Check if it exists
				try
				{
					// The admin directory is created when missing; start-up fails only if it is
					// still not a directory afterwards or the check throws.
					File f = new File(storageProps.getAdminPath());
					if(!f.exists())
					{
						f.mkdirs();
					}
					if(f.isDirectory())
					{
						configOK = true;
					}
				}
				catch(Exception e) {LOGGER.error(e.getMessage(), e);}
				if(!configOK)
				{
					throw new LorratecDBException("Storage.constructor: the admin path ["+storageProps.getAdminPath()+"] is not valid");
				}
				
				// configOK starts true when thumb paths are configured, and the |= below cannot
				// lower it, so the test after the loop fails exactly when thumbPaths stayed empty.
				configOK = !storageProps.getThumbPaths().isEmpty();
				thumbPaths = new Vector<String>();
				thumbPathOccupations = new Vector<Integer>();
				for(int i=0; i<storageProps.getThumbPaths().size(); i++)
				{
					configOK |= setIconStoragePath((String)storageProps.getThumbPaths().elementAt(i));
				}
				if(!configOK || thumbPaths.isEmpty())
				{
					String error = "Thumb path is not available  ==> REBOOT";
					if(WatchdogManager.getInstance().isEnabled()) {
						LOGGER.error(error);
						WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"thumb-path", error);
					}
					else {
						System_Out_Display.addEmergency(error);
					}

					//Reboot the server if no valid path is set
					LorratecDialog.timeOutDialog("Thumb path is not available ==> REBOOT AFTER 40 sec", 40);
					// Reached after a 40 second countdown dialog. The exception is still thrown
					// after the restart request, so the caller stops using this instance.
					BasicEntity.getInstance().restart();
					throw new LorratecDBException("Storage.constructor: No valid icon storage path");
				}

				// Reports the thumb-path check as completed under the same task name and error
				// type that its failure report uses.
				if(WatchdogManager.getInstance().isEnabled()) {
					WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage_check", /*errorType*/"thumb-path", null);
				}
				LOGGER.info("STORAGE CONSTRUCTOR:");
				for(StoragePath path : storagePaths){
					LOGGER.info(path.toString());
				}					
				LOGGER.info("Warning threshold: " + round1Dec(DBStorageWarningThreshold / 1024.0) + " MBytes, Email to [" + DBStorageWarningEmailAddress + "]");
				LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") Storage.Storage done");
			}
			// Also reached when storageProps is null, so an instance built without properties
			// counts as running.
			state = RUNNING; //End of initialisation process
		}//e-try
		catch(LorratecDBException e) //Any LorratecDBException thrown within this block is forwarded
		{
			// NOT_BORN lets a later createInstance attempt initialisation again instead of
			// returning early.
			state = NOT_BORN; //Redefine a possible next statement
			throw e; //Forward it back to the caller
		}
		catch(Exception e) //Any exception is encapsulated as an internal "LorratecDBException"
		{
			state = NOT_BORN; //Redefine a possible next statement
			throw new LorratecDBException(e); //... and then forwarded back to the caller
		}
	}

    /**
     * Groups the storage paths by disk. It warns when the space the configuration still allows on
     * a disk exceeds that disk's real free space, or when a disk has under 5 MB free. Such nearly
     * full disks are marked so selectStoragePath avoids them, and if no disk has room the system
     * refuses new documents.
     */
    void checkStorageSizeVsDiskSize() {
		Hashtable<String, StoragePath> occupationOfEachDisk = new Hashtable<>();
		StoragePath diskStorage = null;
		String disk = null;
		//render occupation of disk
		for(StoragePath storagePath : storagePaths) {
			disk = FileUtilities.extractDiskNameFromPath(storagePath.getPath());
			// When isSamePhysicalDrive says the path is not on the extracted disk, the path itself
			// becomes the disk key and free space is measured there.
			if(!FileUtilities.isSamePhysicalDrive(disk, storagePath.getPath())) {
				disk = storagePath.getPath();
			}
			// Paths on one disk are summed into a plain StoragePath, so the additions change only
			// memory. For example, paths at 51200/102400 and 10240/20480 KB give 61440/122880 KB
			// for their disk.
			diskStorage = occupationOfEachDisk.get(disk);
			if(diskStorage != null) {
				diskStorage.addToCurrentOccupation(storagePath.getCurrentOccupation());
				diskStorage.addToMaxOccupation(storagePath.getMaxOccupation());
			}
			else {
				diskStorage = new StoragePath(disk, storagePath.getCurrentOccupation(), storagePath.getMaxOccupation(), 0, null, null);
			}
			occupationOfEachDisk.put(disk, diskStorage);
		}
		//compare
		disk = null;
		String errorMessage = "";
		File diskFile = null;
		long freeSpaceInMB = -10;
		Enumeration<String> disks = occupationOfEachDisk.keys();
		boolean atLeastOneDiskNotFull = false;
		while(disks.hasMoreElements()) {
			disk = disks.nextElement();
			diskStorage = occupationOfEachDisk.get(disk);
			diskFile = new File(disk);
			// getFreeSpace returns bytes, which are cut to whole megabytes. It returns 0 for a
			// path that names no partition, and the 5 MB test below then treats that disk as full.
			freeSpaceInMB = diskFile.getFreeSpace()/(1024*1024);
			// Both sides are in kilobytes. With a max of 122880 and a current of 61440, the
			// configuration still allows 61440 KB, so 50 MB free (51200 KB) is reported as too
			// little.
			if((diskStorage.getMaxOccupation() - diskStorage.getCurrentOccupation()) > freeSpaceInMB*1024) {
				errorMessage += "DISK ["+disk+"]: max occupation ("+diskStorage.getMaxOccupation()+") - current occupation ("+diskStorage.getCurrentOccupation()+") = "+round1Dec((diskStorage.getMaxOccupation() - diskStorage.getCurrentOccupation())/1024.0)+" MBytes > disk free space = "+round1Dec(freeSpaceInMB)+" MBytes \n";
			}
			// Fewer than 5 whole megabytes free marks the disk in storageDisksAccidentallyFull;
			// any other disk counts as having room.
			if(freeSpaceInMB>= 0 && freeSpaceInMB<5) {
				storageDisksAccidentallyFull.setThisDiskIsAccidentallyFull(disk);
				errorMessage += "DISK ["+disk+"]: DISK IS REALLY FULL !\n";
			}
			else {
				atLeastOneDiskNotFull = true;
			}
		
		}
		// Only when every disk lacks room, or there is no disk at all, is the whole system flagged
		// full.
		if(!atLeastOneDiskNotFull) {
			setSystemFull_RefuseNewDocs();
		}
		if(!errorMessage.isEmpty()) {
			try {
				// Waits 10 seconds before raising the warning, and the caller is held for that
				// time; storeContent is one such caller after a failed copy.
				Thread.sleep(10000);
			}
			catch(Throwable t) {
				LOGGER.error(t.getMessage(), t);
			}
			String error = "IF YOU DON'T REACT I'LL FALL IN disk full !\n\n"+errorMessage;
			if(WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error( error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"disk-full", error);
			}
			else {
				System_Out_Display.addEmergency(error);
			}
		}
	}
	
	/**
	 * Waits out a running initialisation and then answers from the final state, so a failed start
	 * reports false.
	 */
	public static boolean isRunning()
	{
		if(selfReference == null)
		{
			return false;
		}
		
		while(state == INITIALIZING) //Wait until the initialisation process is over
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) {LOGGER.error(e.getMessage(), e);}
		}//e-while
		
		return state == RUNNING;
	}
	
	/**
	 * Null before the first createInstance with properties, and after resetInstance.
	 */
	public static Storage getInstance() { return selfReference;
	}

    /**
     * Puts an element's content file under a storage path and returns that path, or null when
     * nothing was copied. A URL already inside a storage path is only rewritten in DB: form.
     * Otherwise the content is copied from its byte array or its current URL into <path>/<id>.tme,
     * the path's occupation grows by the size in KB, and the element URL is set to the new file. A
     * backup may then be queued with DBmaintenance.
     */
    public String storeContent(DocMM doc, basicElHeader element, boolean deleteOriginal, boolean allowBackup, List<String/*storage destinations*/> storageDestinations) throws LorratecDBException, InterruptedException 
	{
		DataOutputStream out = null;
		StoragePath pathToStoreTheDoc = null;
		int elementSize = 0;
		//Screen bad entries, and very basic errors
		if(element == null)
		{
			throw new LorratecDBException("Storage.storeContent: invalid null input element");
		}

		if(storagePaths == null)
		{
			throw new LorratecDBException("Storage.Storage path not correctly initialized");
		}

		// Accepted elements are content elements, or headers that carry a URL.
		if( ! element.isContent() && ! (element.isHeader() && element.getUrl() != null))
		//Actually, that element is not well seasoned for being processed here
		{
			throw new LorratecInvalidElementException(element.getId(), "Storage.storeContent: Bad element type: must be Content ("+element.isContent()+" or header ("+element.isHeader()+") + url ("+(element.getUrl() != null)+").");
		}

		boolean copyContent = true;
		if (element.getUrl() != null){
			String urlToTest = StorageUtilities.getFileNameFromUrl(element.getUrl());
			if(urlToTest != null){
				urlToTest = FileUtilities.convertPathToSlash(urlToTest);
				for (StoragePath storagePath : storagePaths){
					// The prefix test is case-sensitive and compares both sides after
					// convertPathToSlash. With storage path D:\store and a URL naming
					// D:/store/12.tme, the element becomes DB:D:/store/12.tme, nothing is copied,
					// and the method returns null.
					if(urlToTest.startsWith(FileUtilities.convertPathToSlash(storagePath.getPath()))){
						element.setUrl("DB:"+urlToTest);
						copyContent = false;
						break;
					}
				}
			}
		}
		if(copyContent) {
			
			//Determine in which path the content should be stored 
			//(1. choose the longest_time directory if it's a recompression or 2. have a look to the path having the most space)
			String originalUrl = null;
		    // A recompression goes back into the storage path that holds the longest-time copy of
		    // element <originalDocId>.1. This happens when destinations were given and
		    // storeRecompressionsSpecialLocation asks for the same directory.
		    if(doc.isRecompression() && storageDestinations != null && !storageDestinations.isEmpty() && mustStoreRecompressionsInTheOriginalDirectory()) {
		        originalUrl = getLongestTimeUrl(doc.getOriginalDocId()+".1");
		    }
		    if(originalUrl != null) {
		        pathToStoreTheDoc = getStoragePath(new File(StorageUtilities.getDirectoryFromUrl(originalUrl)));
		    }
			// Falls back to the path with the most room when no original directory was found or
			// that directory is not a configured storage path.
			if(pathToStoreTheDoc == null || pathToStoreTheDoc.getPath() == null) {
			    pathToStoreTheDoc = selectStoragePath();
			}
			File url = new File(pathToStoreTheDoc.getPath(), element.getId() + ".tme");
			LOGGER.info("new url will be ["+url+"]");
			//Store its content to a new dedicated URL (or just update its Url if the content is already in the database)
			//1) If the content is not in memory, copy it from its current Url:
			byte[] byteArray = element.getByteArray();
			if(byteArray == null)
			{
				// With no bytes in memory, the content must come from the URL.
				if(element.getUrl() == null) //but its Url is not valid, problem.
				{
					throw new LorratecDBException("Storage.storeContent: Neither the byte array nor the Url are present");
				}
				FileRO blob = StorageUtilities.getFileFromUrl(element.getUrl());
				if((blob == null) || ! blob.exists()) //Also, if the Url is not correct, there is a bug.
				{
					// If the source file is gone but the database already holds a URL for this
					// element, that URL is adopted and null is returned, with no size added.
					String existingUrl = null;
					try {
					    existingUrl = mLorratecSQL.getUrl(element.getId());
					}
					catch(Throwable tt) {
					    LOGGER.error(tt.getMessage(), tt);
					}
					if(existingUrl != null) {
					    element.setUrl(existingUrl);
	                    return null;
	                }
					throw new LorratecDBException("Storage.storeContent: No byte array and invalid Url ["+blob+"]");
				}
				// Keeps a final size that is already known; otherwise takes the length of the
				// source file.
				if(element.getFinalBlobSize() <= 0) {
				    element.setFinalBlobSize(blob.length());
				}
				// Kilobytes rounded down, e.g. 1,500,000 bytes give 1464 KB; this is the amount
				// updateStoragePaths adds.
				elementSize = (int) (element.getFinalBlobSize() / 1024);//in KB
				LOGGER.info("current url stored in el = ["+element.getUrl()+"]");
				// When source and destination name the same file, nothing is copied or deleted,
				// yet the size is still added below.
				if( ! FileUtilities.compareNames(url, blob))//The originating and the destination Url are different
				{
					try
					{
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Storage.storeContent: locking files ["+element.getUrl()+"] and ["+url+"]");
						}
						// Both files stay locked through the copy and the optional delete. The
						// finally block unlocks the same two, because the element URL is not
						// changed until after it.
						FileLock.getInstance().lockFile(new File(element.getUrl()));
						FileLock.getInstance().lockFile(url);
						
						final int MAX_RETRY = 3;
						// Up to three attempts, 30 seconds apart; a successful copy sets retry to
						// MAX_RETRY, which ends the loop.
						for (int retry = 1; retry <= MAX_RETRY; retry++) {
    				        //Copy and check its content
    						try
    						{
    							FileUtilities.copyFileWithCheck(element.getUrl(), url.getCanonicalPath());
    	                        retry = MAX_RETRY;
    						}
    						catch(Throwable e)
    						{
    				            // On the last failure the disk check runs again if the source
    				            // still exists, which may mark the destination disk full before
    				            // the exception is thrown.
    				            if(retry >= MAX_RETRY) {
    	                            File orig = StorageUtilities.getFileFromUrl(element.getUrl());
    	                            if(orig.exists()) { 
    	                                LOGGER.error("original file length = "+orig.length());
    	                                checkStorageSizeVsDiskSize();
    	                            }
    	                            else {
    	                                LOGGER.error("original file doesn't exist");
    	                            }
                                    throw new LorratecDBException("Storage.storeContent: Impossible to copy the byte array from the temporary url [" + element.getUrl() + "] to the new url [" + url + "]: " + e.toString());
    				            }
    				            else {
    				                LOGGER.warn("Impossible to copy the byte array from the temporary url [" + element.getUrl() + "] to the new url [" + url + "]: " + e.toString());
    				                try {
    				                    Thread.sleep(/*30s*/30000);
    				                }
    				                catch(Throwable tt) {
    				                    LOGGER.error(tt.getMessage(), tt);
    				                }
    				            }
    						}
						}
						// Only a writable source is removed; a read-only source stays in place and
						// is logged, and a failed delete is only logged.
						if(deleteOriginal)
						{
						    if(blob.isReadOnly()) {
						        LOGGER.error("I may not delete the original read-only file ["+element.getUrl()+"]");
						    }
						    else {
		                        boolean res = blob.delete();
		                        if(!res)
		                        {
		                            LOGGER.error("Impossible to delete temporary Url ["+element.getUrl()+"]");
		                        }
						    }
						}
					}
					finally {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("unlocking files ["+element.getUrl()+"] and ["+url+"]");
						}
						FileLock.getInstance().unlockFile(new File(element.getUrl()));
						FileLock.getInstance().unlockFile(url);
					}
				}
			}
			else
			//2) If the content is in its byte array, write it into the destination file
			{
				try
				{
					// On failure, out may still be null; the guarded close absorbs that before the
					// exception is wrapped.
					out = new DataOutputStream(new BufferedOutputStream(new SafeFileOutputStream(url)));
					elementSize = byteArray.length / 1024;//in KB
					out.write(byteArray);
					out.close();
					if(element.getFinalBlobSize() <= 0) {
					    element.setFinalBlobSize(byteArray.length);
					}
				}
				catch(Throwable e)
				{
					try {out.close();} catch (Exception ee){LOGGER.error(ee.getMessage(), ee);}
					throw new LorratecDBException("Storage.storeContent: Impossible to store the content of the element : " + e.getMessage());
				}
			}
			// Growth calls checkPathsAndCleanIfNeeded, which may wake maintenance or send the
			// warning mail.
			updateStoragePaths(pathToStoreTheDoc, elementSize);
			try {
				// Keeps a library prefix from the original URL: "LIB:ARC:..." gives indexOf(":",
				// 5) = 7 and the prefix "LIB:ARC:". Every other case uses "DB:".
				String prefix="DB:";
				if(originalUrl != null && originalUrl.startsWith("LIB:")) {
				    int posOf2dMark = originalUrl.indexOf(":", 5);
				    prefix = originalUrl.substring(0, posOf2dMark+1);
				}
				element.setUrl(prefix + FileUtilities.convertPathToSlash(url.getCanonicalPath()));
			}
			catch(IOException e) {
				// If the canonical path cannot be resolved, the absolute path is used and the
				// prefix is always DB:.
				LOGGER.error("while getting canonical path of [" + url + "]. Using absolute path instead", e);
				element.setUrl("DB:" + FileUtilities.convertPathToSlash(url.getAbsolutePath()));
			}
			String backupPath = null;
			boolean directlyPutIntoLib = false;
			// A LIB: value in storeRecompressionsSpecialLocation sends every recompression
			// straight to that library, bypassing allowBackup and the archiving-status check.
			if(backupPath == null && doc.isRecompression() && alwaysStoreRecompressionsInLib() != null) {
				backupPath = alwaysStoreRecompressionsInLib();
				directlyPutIntoLib = true;
			}
			if(backupPath == null) {
			    backupPath = pathToStoreTheDoc.getBackup();
			}
			// Otherwise a backup is queued only when backup is allowed and the path has a backup
			// destination. Either checkArchivingStatusForArchiving must be off (its default) or
			// the element status must contain TBARC.
			if((directlyPutIntoLib || (allowBackup && pathToStoreTheDoc.getBackup() != null)) &&
			    (directlyPutIntoLib || !thisLorratecApplication.getBooleanProperty("checkArchivingStatusForArchiving", false) ||
                        (element.getStatus() != null && element.getStatus().contains("TBARC")))) {
			    // The queue entry carries the new URL and the final size; the copy itself is made
			    // later by backupElement.
			    DBmaintenance.getInstance().backupElement(new BackupQueueElement(doc.getId(), element.getId(), element.getUrl(), element.getFinalBlobSize(), backupPath));
			}
		}
		// Null when the content was already inside a storage path and no copy was made.
		return pathToStoreTheDoc == null ? null : pathToStoreTheDoc.getPath();
	}
	/** @param elId is not necessarily the id of the doc
	 * @return the longest time url of the element or null if it cannot be determined
	 */
	private String getLongestTimeUrl(String elId) {
	    // Asks MMel for urlBackup and then url. It returns the first returned value unless that
	    // value is empty or a SERVER: URL, otherwise the second value if it is non-empty; any
	    // error gives null.
	    try {
            List<String> fields = new Vector<>();
            fields.add("urlBackup");
            fields.add("url");
	        Vector<String> urlAndUrlBackup = mLorratecSQL.getStringFieldsFromMMel(elId, fields);
	        if(urlAndUrlBackup != null && !urlAndUrlBackup.isEmpty()) {
	            String value = urlAndUrlBackup.firstElement();
	            if(value != null && !value.isEmpty() && !value.startsWith("SERVER:")) {
	                return value;
	            }
	            else if(urlAndUrlBackup.size() > 1) {
	                value = urlAndUrlBackup.elementAt(1);
	                if(value != null && !value.isEmpty()) {
	                    return value;
	                }
	            }
	        }
	    }
	    catch(Throwable t) {
	        LOGGER.error("elId = ["+elId+"]", t);
	    }
	    return null;
	}
	/**
	 * Performs one queued backup. A FILE: destination gets a copy of the file, a LIB: destination
	 * gets the content and/or the document header through the library extension, and any other
	 * destination gets nothing. Returns the urlBackup UPDATE statement only when running it
	 * failed, so the caller can replay it, and null otherwise. Failures are thrown as IOException.
	 */
	String backupElement(BackupQueueElement bqe) throws IOException {
	    String backupUrl = null;
	    String docId = bqe.getDocumentID();
	    String backup = bqe.getBackupDestination();
	    String url = bqe.getUrl();
	    String elId = bqe.getElementID();
	    long blobSize = bqe.getBlobSize();
	    String sql = null; //managed if set
	    boolean synchronize = false;
	    //transfer to another directory ?
        if(backup.startsWith("FILE:"))
        {
            // Copies rather than moves, so the storage copy stays; a null result means the copy
            // failed.
            backupUrl = transferToPath(url, backup, false);
            if(backupUrl == null) {
                // Only a destination that is not an existing directory is flagged unreachable; a
                // copy that fails for another reason just throws.
                if(!checkPath(backup)) { //If the backup path is not reachable, then we can set the status of backup to unreachable
                    handleBackupPathUnreachable(backup, "PATH ["+backup+"] UNREACHABLE. IMPOSSIBLE TO BACKUP.");
                }
                throw new IOException("Storage.backupElement: impossible to copy element ["+elId+"]");
            }
            else
            {
                // Records the backup URL and adds [ARCHD] to the status; a document id enables the
                // remote notification below.
                sql = updateBackupPathInDB(DBmaintenance.getInstance().getLorratecSQL(), elId, backupUrl, true);
                if(docId != null) {
                    synchronize = true;
                }
                // Clears an earlier unreachable report for this destination, if there was one.
                handleBackupPathReachable(backup);
            }
        }
        //Store into a library ?
        else if(backup.startsWith("LIB:"))
        {
            try {
                // The library decides what is stored. BACKUP_TME_HEADER stores content plus
                // header; an answer ending in ".tme" points at an existing content copy, so only
                // the header is written with it; any other answer, such as BACKUP_ALREADY_DONE,
                // writes nothing.
                String whatToBackup = checkWhatToBackup(docId, elId, blobSize, backup);
                if(BACKUP_TME_HEADER.equals(whatToBackup)) {
                    backupUrl = storeContentIntoLibrary(url, blobSize, backup, false);
                    sql = updateBackupPathInDB(DBmaintenance.getInstance().getLorratecSQL(), elId, backupUrl, true);
                    try {
                        // Header failures are logged and do not fail the backup.
                        storeHeaderIntoLibrary(docId, backup, backupUrl);
                    }
                    catch(Throwable th) {
                        LOGGER.error("impossible to store header for ["+docId+"]: not crutial ==> continuing", th);
                    }
                }
                else if(whatToBackup.endsWith(".tme")) {
                    try {
                        storeHeaderIntoLibrary(docId, backup, whatToBackup);
                    }
                    catch(Throwable th) {
                        LOGGER.error("impossible to store header for ["+docId+"]: not crutial ==> continuing", th);
                    }
                }
                if(docId != null) {
                    synchronize = true;
                }
                // Keyed by destination and document, the same code that treatStorageError uses
                // below.
                handleIfWasPreviouslyInError("["+backup+"]"+docId);
            }
            catch(Throwable t) {
                // Only failures with getTryingNumber() above 2 are counted. Starting from -1, the
                // first counted failure makes 0 and is reported. The next twenty counted failures
                // reach 20 silently, and the twenty-first (21 > 20) is reported and resets the
                // counter to 0. While the counter sits at 0, uncounted failures are reported as
                // well.
                if(bqe.getTryingNumber() > 2) {
                    counterMaxEmergenciesImpossibleToBackup++;
                }
                if(counterMaxEmergenciesImpossibleToBackup == 0 || counterMaxEmergenciesImpossibleToBackup > LIMIT_MAX_EMERGENCIES_IMPOSSIBLE_TO_BACKUP) {
                    counterMaxEmergenciesImpossibleToBackup = 0;
                    treatStorageError("["+backup+"]"+docId, "Impossible to backup document "+docId+" into backup ["+backup+"] : cause = ["+t.toString()+"]");
                }
                LOGGER.error("for element ["+elId+"], destination = ["+backup+"]", t);
                throw new IOException("Storage.backupElement: impossible to copy element ["+elId+"]");
            }
        }
        //Notify the update to the remote servers that synchronize the backup path
        if(synchronize) { 
            // Reloads the document and notifies only those concerned remote servers that are known
            // and synchronise the backup path; the other servers are removed from the list first.
            try {
                DocMM docMmInDb = DBmaintenance.getInstance().getLorratecSQL().getDocHeaders(docId, UserIdentification.getAdminUserIdentification(), true, true);
                if(docMmInDb != null) {
                    dm doc = new dm(docMmInDb);
                    Vector concernedServers = doc.getConcernedServers();
                    final RemoteServersList remoteServers = RemoteServersList.getInstance();
                    VectorUtilities.removeIf(concernedServers, new Condition() {
                        public boolean test(Object server) {
                            RemoteServer remoteServer = remoteServers.get((String)server);
                            return remoteServer == null || !remoteServer.synchronizeBackupPath();
                        }});
                    if(!concernedServers.isEmpty()) {
                        doc.notifyUpdateToRemoteServers(concernedServers);
                    }
                }
            }
            catch(NoDBconnectionException | LorratecDBException e) {
                LOGGER.error("Problem while loading", e);
            }
        }
        return sql;
    }
	/**
	 * Reports recovery only for a destination previously recorded as unreachable and then forgets
	 * it, so the success message is sent once.
	 */
	private void handleBackupPathReachable(String backup) {
		//inform system if was in error and now OK
		if(pathUnreachables.contains(backup)) 
		{
		    String msg = "Backup done";
		    if(WatchdogManager.getInstance().isEnabled()) {
		        WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage_process", /*errorType*/backup+"-unreachable", msg);
		    }
		    else {
		        System_Out_Display.removeEmergency(backup+"-unreachable", msg);
		    }
			pathUnreachables.remove(backup);
		}
	}
	/**
	 * Records the destination and raises an emergency keyed <destination>-unreachable, the same
	 * key that handleBackupPathReachable later clears.
	 */
	private void handleBackupPathUnreachable(String backup, String errorMessage) {
		//inform system
		pathUnreachables.put(backup, backup);
		if(WatchdogManager.getInstance().isEnabled()) {
			LOGGER.error(errorMessage);
			WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", /*errorType*/backup+"-unreachable", errorMessage);
		}
		else {
			System_Out_Display.addEmergency(backup+"-unreachable", errorMessage);
		}
	}
	/** Currently returns the StoragePath having the most free space.
	 */
	private StoragePath selectStoragePath()
	{
		// Picks the path with the largest max minus current among paths that are not delete-only
		// and whose disk is not marked full; a tie keeps the earlier path. With A at 60000/100000
		// KB and B at 30000/80000 KB, A leaves 40000 and B leaves 50000, so B is chosen. Returns
		// null when no path qualifies.
		StoragePath bestPath = null;
		long maxCap = Long.MIN_VALUE, j = 0L;
		for(StoragePath storagePath : storagePaths)
		{
			if((!storagePath.isDeleteOnlyStoragePath()) && 
				(!storageDisksAccidentallyFull.isThisDiskFull(FileUtilities.extractDiskNameFromPath(storagePath.getPath())))) {
				if((j = storagePath.getMaxOccupation() - storagePath.getCurrentOccupation()) > maxCap)
				{
					maxCap = j;
					bestPath = storagePath;
				}
			}
		}//e-for()

		return bestPath;
	}
	
	/** Currently returns the StoragePath associated with the {@link File} or null.
	 */
	private StoragePath getStoragePath(File path)
	{
		// Only an existing directory can match. It is compared with File.equals against each
		// configured path, so the spelling must agree as File.equals sees it on this platform.
		if(path != null && path.exists() && path.isDirectory()) {
		    for(StoragePath storagePath : storagePaths)
		    {
				if((new File(storagePath.getPath())).equals(path))
				{
					    return storagePath;
				}
		    }//e-for()
		}
		return null;
	}

	/**
	 * Finds the index of the thumb path that contains the url
	 * or the index of the thumbPath that has the minimum number of Icons in it.
	 */
	private int getIconStoragePathIndex(String iconUrl){
		// Returns the thumb path that holds the icon when the icon's parent directory string
		// equals a stored canonical path exactly. Otherwise, or on any error, it returns the path
		// with the fewest icons, ties going to the earlier one, so a path whose count is -1 after
		// a failed estimate is preferred. With no thumb paths it returns -1.
		int minOccup = Integer.MAX_VALUE, selectedPath = -1;
		String path = null;
		if(iconUrl!=null)
		{
			try 
			{
				File f = StorageUtilities.getFileFromUrl(iconUrl);
				path = f.getParent();
				for(int i=0; i<thumbPaths.size(); i++)
				{
					if(thumbPaths.elementAt(i).equals(path))
					{
						selectedPath = i;
						break;
					}
				}
			} 
			catch (Throwable t) {
				LOGGER.error("extracting the path from iconUrl=["+iconUrl+"]", t); 
				selectedPath = -1;
			}
		}
		if(selectedPath == -1)  //path for iconUrl is not found
		{
			for(int i=0; i<thumbPathOccupations.size(); i++)
			{
				if(thumbPathOccupations.elementAt(i).intValue() < minOccup)
				{
					minOccup = thumbPathOccupations.elementAt(i).intValue();
					selectedPath = i;
				}
			}
		}//e-if(selectedPath==-1)
		
		return selectedPath;
	}

	/**
	 * Reads the whole file with a single read sized by available(). A missing file is rethrown as
	 * FileNotFoundException, other errors return null, and a null URL returns null.
	 */
	public static byte[] getIcon(String url) throws FileNotFoundException
	{
		if(url == null)
		{
			return null;
		}
		byte[] icon = null;
		FileInputStream fis = null;
		try
		{
			fis = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(url));
			icon = new byte[fis.available()];
			fis.read(icon);
			return icon;
		}
		catch(FileNotFoundException fnf) {
		    throw fnf;
		}
		catch(Exception e)
		{
			LOGGER.warn("Problem while getting icon", e);
			try {
				if(fis != null) {
					fis.close();
				}
			}catch(Exception ff) {LOGGER.error(ff.getMessage(), ff); fis = null;}
			return null;
		}
		finally
		{
			try {
				if(fis != null) {
					fis.close();
				}
			} catch(Throwable e){LOGGER.error(e.getMessage(), e);}
		}
	}

	/**
	 * Returns the shared live vector, not a copy.
	 */
	public static Vector<StoragePath> getStoragePaths() { return storagePaths; }
	
	/**
	 * Called with a positive size when content is stored and a negative one when content is
	 * removed. Only growth runs checkPathsAndCleanIfNeeded, so the decreases made during cleaning
	 * never start another cleaning check.
	 */
	private void updateStoragePaths(StoragePath path, long elementSize) throws LorratecDBException {
		if (path == null)
		{
			throw new LorratecDBException("Storage.updateStoragePaths: storagePath is null");
		}
		// Synchronised on the path object so that concurrent stores and removals do not lose
		// updates to its counter.
		synchronized (path)
		{	
			path.addToCurrentOccupation(elementSize);
		}
		if(elementSize > 0) {
		    checkPathsAndCleanIfNeeded();
		}
	}
	
	/**
	 * Adds one icon to the count for the thumb path at pathIndex, then writes the new absolute
	 * count to the pathsOccupation row keyed by the plain path, without the DB: prefix used for
	 * content paths.
	 */
	private void updateIconStoragePath(int pathIndex)
	{
		String path = null;
		int nbIcons = 0;
		//update occupation of the thumbPaths
		//1. in memory table
		synchronized (thumbPathOccupations)
		{
			path = thumbPaths.elementAt(pathIndex);
			nbIcons = thumbPathOccupations.elementAt(pathIndex).intValue() + 1;
			thumbPathOccupations.setElementAt(nbIcons, pathIndex);
		}
		//2. in the DB
		try {
		    mLorratecSQL.executeUpdate("UPDATE pathsOccupation SET occupation="+nbIcons+" WHERE path='"+path.replace(File.separatorChar, '/')+"';");
		}
		catch(Throwable t) {
		    LOGGER.error("Storage.updateIconStoragePath(#"+pathIndex+"): impossible to set new value "+nbIcons+" to path ["+path+"] : " + t);
		}
	}
	
	/**
	 * Writes the element's icon as <id>.tmi into a thumb path and returns that plain file path;
	 * the element itself gets the DB: form of the path.
	 */
	public String storeIcon(basicElHeader element) throws LorratecDBException
	{
		if(element == null || !(element instanceof IIconProvider))
		{
			throw new LorratecDBException("Storage.storeIcon: Null or not IconProvider input element");
		}
		
		byte[] byteArray = ((IIconProvider)element).getIcon();
		String iconUrl = ((IIconProvider)element).getIconUrl();
		
		// Without icon bytes nothing is written and no thumb count changes.
		if(byteArray==null) return null; //No Icon to be stored!
		// selecting the icon path
		int pathIndex = getIconStoragePathIndex(iconUrl);
		
		//Create new file name, outputStream and open an outputStream
		iconUrl = thumbPaths.elementAt(pathIndex) + File.separator + element.getId() + ".tmi";
		SafeFileOutputStream out = null;

		try
		{
			// The directory is the icon's current one when it already lives in a thumb path, so
			// such an icon stays in that directory.
			out = new SafeFileOutputStream(iconUrl);
			out.write(byteArray);
			out.close();
		}
		catch(Throwable e)
		{
			try {out.close();} catch(Exception ee){LOGGER.error(ee.getMessage(), ee);}
			throw new LorratecDBException("Storage.storeIcon: Impossible to store the icon of the element : " + e.getMessage());
		}
		// Counted only after a successful write; the count grows by one even when the write
		// replaced an existing file.
		updateIconStoragePath(pathIndex);

                //Update iconUrl
		((IIconProvider)element).setIconUrl("DB:" + FileUtilities.convertPathToSlash(iconUrl));
		
		return iconUrl;
	}

	public static boolean isFull_RefuseNewDocs() { return full_refuseNewDocs; }
	/**
	 * Registers the "SYSTEM FULL" reason for refusing incoming connections and refreshes the GUI
	 * message; setSystemNotFullAnymore undoes both.
	 */
	private static void setSystemFull_RefuseNewDocs() {
		full_refuseNewDocs = true;
		thisLorratecApplication.addNewRefuseIncomingConnectionsReason("SYSTEM FULL");
		updateGUI();
	}
	public static void setSystemNotFullAnymore() {
        full_refuseNewDocs = false;
        thisLorratecApplication.removeRefuseIncomingConnectionsReason("SYSTEM FULL");
        updateGUI();
	}
	/**
	 * Adds or removes the "Buffer disk full" refusal reason to match the flag, then refreshes the
	 * GUI message.
	 */
	public static void setBufferDiskFull(boolean full) { 
	    bufferDisk_full = full;
	    if(full) {
	        thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Buffer disk full");
	    }
	    else {
	        thisLorratecApplication.removeRefuseIncomingConnectionsReason("Buffer disk full");
	    }
	    updateGUI();
	}
	public static boolean isBufferDiskFull() { return bufferDisk_full; }

	/**
	 * Loads a content file into memory. A null or non-existent URL throws, and the buffer size
	 * comes from available() with a single read.
	 */
	public byte[] getByteArray(String url) throws LorratecDBException
	{
		byte[] byteArray = null;
		DataInputStream in = null;
		if(url == null)
		{
			throw new LorratecDBException("Storage.getByteArray: Erroneous null url");
		}
		File f = StorageUtilities.getFileFromUrl(url);
		if( ! f.exists())
		{
			throw new LorratecDBException("Storage.getByteArray: Erroneous url ["+url+"]");
		}

		try
		{
			in = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(f.getPath())));
			byteArray = new byte[in.available()];
			in.read(byteArray);
			try {in.close();} catch (Exception ee){LOGGER.error(ee.getMessage(), ee);}
			return byteArray;
		}
		catch(Throwable e)
		{
			try {in.close();} catch (Exception ee){LOGGER.error(ee.getMessage(), ee);}
			throw new LorratecDBException("Storage.getByteArray: Error retrieving byte array : " + e.toString());
		}
	}

	/**
	 * Parses one tab-separated entry: directory, maximum in MB, optional after-clean level in MB,
	 * optional on-delete policy and optional backup; sizes become kilobytes. For "D:/store", tab,
	 * "100", the directory is created if needed, the max is 102400 KB, after-clean defaults to
	 * 51200 KB and the policy to DELETE_URL. Bad sizes or directories only log and skip the entry,
	 * while an invalid policy or backup throws.
	 */
	private void setStoragePath(String param) throws LorratecDBException
	{
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.setStoragePath("+param+")");
		String path = null;
		StringTokenizer st;
		boolean success = true;

		try
		{
			st = new StringTokenizer(param, "\t");
			String tmpPath = null;
			if(st.hasMoreTokens())
			{
				tmpPath = st.nextToken();
			}
			// An entry with no tokens leaves tmpPath null; the resulting exception is caught below
			// and the entry is skipped.
			path = tmpPath.replace('/', File.separatorChar);
			File f= new File(path);

			if(!f.exists())
			{
				LOGGER.info("path does not exist, trying to create directory:'"+f.getAbsolutePath()+"'");
				success = f.mkdirs();
				if(!success)
					LOGGER.error("failed to create directory :'"+f.getAbsolutePath()+"'");
			}

			if(success)
			{
				success = f.isDirectory();
				if(!success)
				{
					LOGGER.error("path is not a directory :'"+f.getAbsolutePath()+"'");
				}
			}

			if(success)
			{
				long maxCap = 0;
				if(st.hasMoreTokens())
				{
					String capacityString = st.nextToken();
					// Megabytes are turned into kilobytes; a missing maximum stays 0, which the
					// after-clean check then rejects.
					maxCap = new Long(capacityString).longValue() * 1024; //(in kbytes)
				}

				// Half of the maximum without its sign, so -100 (a delete-only path) also gets
				// 51200 KB.
				long afterClean = Math.abs(maxCap) / 2; //By default, free half of the capacity
				if(st.hasMoreTokens())
				{
					String capacityString = st.nextToken();
					afterClean = new Long(capacityString).longValue() * 1024; //(in kbytes)
				}
				
				// After-clean must be above zero and below the maximum, so a max of 100 with an
				// after-clean of 100 is rejected. The policy and backup are still validated
				// afterwards and can still throw.
				if(afterClean <= 0 || afterClean >= Math.abs(maxCap)) {
					LOGGER.error("bad values: afterClean = "+afterClean+", max capacity = "+maxCap);
					success = false;
				}
				
				String onDelete = null;
				if(st.hasMoreTokens())
				{
					// Slashes become platform separators before validation, so a FILE: directory
					// is checked in native form.
					onDelete = st.nextToken().replace('/', File.separatorChar);
					if( ! checkOnDeleteValidity(onDelete))
					{
						String error = "bad parameter ["+param+"]. DELETE_URL instead !!!";
						if(WatchdogManager.getInstance().isEnabled()) {
							LOGGER.error(error);
							WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"delete-valioity", error);
						}
						else {
							System_Out_Display.addEmergency(error);
						}
						throw new LorratecDBException("Storage.setStoragePath: bad parameter ["+param+"]. Invalid backup path ==> STOPPING !!!");
					}
				}
				else
				{
					// No policy token means DELETE_URL.
					onDelete = "DELETE_URL";
				}
				
				String backup = null;
				if(st.hasMoreTokens())
				{
					backup = st.nextToken().replace('/', File.separatorChar);
					// A backup destination passes the same check as a policy, so values such as
					// DELETE_URL or STOP_NEVER_DELETE are also accepted here.
					if( ! checkOnDeleteValidity(backup)) {
						String error = "bad parameter ["+param+"]. Invalid backup path ==> STOPPING !!!";
						if(WatchdogManager.getInstance().isEnabled()) {
							LOGGER.error(error);
							WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"delete-valioity", error);
						}
						else {
							System_Out_Display.addEmergency(error);
						}
						throw new LorratecDBException("Storage.setStoragePath: bad parameter ["+param+"]. Invalid backup path ==> STOPPING !!!");
					}
				}
				else
				{
					backup = null;
				}
				
				if(success)
				{
				    ResultSet rs = null;
				    try {
	                    // The cached subclass is used only when the pathsOccupation table exists.
	                    // If this query fails the entry is logged and not added, and an estimate
	                    // of -1 from a failed lookup is stored as is.
	                    rs = mLorratecSQL.executeQuery("SHOW TABLES LIKE 'pathsOccupation';");
	                    if(rs.next()) {
	                        storagePaths.add(new DbCachedStoragePath(path, estimatePathOccupation(path), maxCap, afterClean, onDelete, backup));
	                    }
	                    else {
	                        storagePaths.add(new StoragePath(path, estimatePathOccupation(path), maxCap, afterClean, onDelete, backup));
	                    }
				    }
				    catch(Throwable tt) {
				        LOGGER.error("impossible to find 'pathsOccupation' table", tt);
				    }
				    finally {
				        try {
	                        if(rs != null && rs.getStatement() != null) {
	                            rs.getStatement().close();
	                        }
				        }
				        catch (SQLException e) {
				            LOGGER.error(e.getMessage(), e);
				        }
				    }
				}
			}

		}
		catch(LorratecDBException tdbe) {
			// Configuration errors thrown above reach the caller; any other failure only marks
			// this entry as invalid.
			throw tdbe;
		}
		catch(Throwable e)
		{
		    LOGGER.error(e.getMessage(), e);
			success = false;
		}

		if(!success)
		{
			LOGGER.error("parameter ["+param+"] not valid");
		}
	}

	private void setStoragePathWarningThreshold(long value)
	{
		try
		{
			// -1 keeps the warning off; any other value is in megabytes, e.g. 500 becomes 512000
			// KB.
			if(value == -1)
			{
				DBStorageWarningThreshold = -1;
			}
			else
			{
				DBStorageWarningThreshold = value * 1024;//KBytes
			}
		}
		catch(Throwable e) { LOGGER.error(e.getMessage(), e); }
	}

	/** This method finalizes {@link #estimatePathOccupation(String)}:
	 * Compute the real directory occupation.
	 * This is an extremely long and resource expensive process. Do not abuse it.
	 */
	void finalizeOccupationComputation()
	{
	    // Walks every storage path, measures its real size on disk in KB and compares it with the
	    // running estimate. Large gaps are reported, and the in-memory figure is replaced with the
	    // measured one. The figure is set through setCurrentOccupation, so the pathsOccupation row
	    // of a DbCachedStoragePath is not updated here. An unreadable directory throws an
	    // IOException, which ends the walk for the remaining paths and raises the outer emergency.
	    try {
		long capacity = 0, capacityInByte = 0;
		long estimated = 0;
		for(StoragePath storagePath : storagePaths)
		{
			LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | ("+Thread.currentThread()+") Storage.finalizeOccupationComputation(" + storagePath.getPath() + ")");
			capacityInByte = 0;
			try
			{
				capacityInByte = FileUtilities.sizeOfDirectory(new File(storagePath.getPath()));
				// A size of 0 together with a null listing means the directory could not be read,
				// as opposed to an empty one.
				if(capacityInByte == 0 && new File(storagePath.getPath()).list() == null ) {
				    throw new IOException("Impossible to get the content of directory ["+storagePath.getPath()+"]. Probably a problem in the file system.");
				}
			}
			catch(IllegalArgumentException e)
			{
				// Only IllegalArgumentException from sizeOfDirectory is absorbed here, and the
				// path is then taken as 0 KB.
				LOGGER.error("Storage.finalizeOccupationComputation(" + storagePath.getPath() + ") : " +  e.getMessage(), e);
			}
			// Bytes rounded down to kilobytes.
			capacity = capacityInByte == 0 ? 0 : capacityInByte / 1024; //KB
			estimated = storagePath.getCurrentOccupation();

			long absoluteDifference = Math.abs(estimated - capacity);
			// With an estimate of 0 this is infinite or NaN, which is why the test below also
			// requires a non-zero estimate.
			double differenceRate = (double)absoluteDifference / estimated;
			LOGGER.info( "(" + storagePath.getPath() + "): real occupation = " + round1Dec(capacity / 1024.0) + " - estimated via DB = " + round1Dec(estimated / 1024.0) + " MBytes");
			if(estimated != 0 && differenceRate > STORAGE_DIFFERENCE_ERROR_THRESHOLD) {
			    //if have an error above the emergency thresholds => emergency
			    if(absoluteDifference > STORAGE_DIFFERENCE_IN_GB_EMERGENCY_THRESHOLD  && differenceRate > STORAGE_DIFFERENCE_EMERGENCY_THRESHOLD) {
			        String error = "Storage.finalizeOccupationComputation: path ["+storagePath.getPath()+"]: estimated capacity = " + round1Dec(estimated / 1024.0) + " - computed = " + round1Dec(capacity / 1024.0) +" MBytes are too different (> 20% and/or > 2Gb).";
		            if(WatchdogManager.getInstance().isEnabled()) {
		                LOGGER.error(error);
		                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_occupation", /*errorType*/storagePath.getPath(), error);
		            }
		            else {
		                System_Out_Display.addEmergency(error);
		            }
			    }
			    else {
		            LOGGER.error("Storage.finalizeOccupationComputation: path ["+storagePath.getPath()+"]: estimated capacity = " + round1Dec(estimated / 1024.0) + " - computed = " + round1Dec(capacity / 1024.0) +" MBytes are too different (> 5%).");			        
			    }
			}
			// The measured size replaces the estimate whatever the gap.
			storagePath.setCurrentOccupation(capacity);
			LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | ("+Thread.currentThread()+") Storage.finalizeOccupationComputation(" + storagePath.getPath() + ") done");
		}
	    }
	    catch (Throwable t) {
            String error = "Impossible to finalise the Storage path computation.";
            if(WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error( error, t);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage.occupation", /*errorType*/null, error, t);
            }
            else {
                System_Out_Display.addEmergency(t, error);
            }
        }
	}

	/** Estimate the directory occupation in kbytes, from the pathsOccupation table
	 * or from the length of the blobs contained in MMel table.
	 */
	private long estimatePathOccupation(String path)
	{
		// Returns a path's occupation in KB, or -1 on failure. Without a pathsOccupation table it
		// sums the MMel blob sizes for URLs under 'DB:<path>/' and returns at once. With the table
		// it reads the path's row, and when there is none it computes the same sum and inserts it;
		// blobs totalling 5,242,880 bytes give and store 5120.
		long occupation = -1;
		String sql;
		ResultSet rs = null;
		
		try {
		    rs = mLorratecSQL.executeQuery("SHOW TABLES LIKE 'pathsOccupation';");
		    // If the sum in this branch fails, the error is reported and execution falls through
		    // to the table lookup below, which then fails as well and returns -1.
		    if(!rs.next()) {
	            LOGGER.info("Table 'pathsOccupations' doesn't exist ==> using the old and slow estimatPathOccupation method");
	            try
	            {
	                sql = "SELECT SUM(blobSize) FROM MMel WHERE url like 'DB:"+path.replace(File.separatorChar, '/')+"/%';";
	                rs = mLorratecSQL.executeQuery(sql);
	                if( ! rs.next())
	                {
	                    throw new Exception("Storage.estimatePathOccupation: no result for path ["+path+"]");
	                }
	                occupation = rs.getLong(1);
	                occupation /= 1024; //KB
	                return occupation;
	            }
	            catch(Throwable t)
	            {
	                String error = "Storage.estimatePathOccupation: impossible to get occupation for path ["+path+"]";
	                if(WatchdogManager.getInstance().isEnabled()) {
	                    LOGGER.error(error, t);
	                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage.occupation", /*errorType*/path, error, t);
	                }
	                else {
	                    System_Out_Display.addEmergency(t, error);
	                }
	            }
		    }
		}
		catch(Throwable tt) {
		    LOGGER.error("impossible to find or crate 'pathsOccupation' table", tt);
		}
		finally {
		    try {
		        if(rs != null && rs.getStatement() != null) {
		            rs.getStatement().close();
		        }
		    }
		    catch (SQLException e) {
		        LOGGER.error(e.getMessage(), e);
		    }
		}

		try {
		    // Rows are keyed 'DB:' plus the path with '/' separators, the same key that
		    // DbCachedStoragePath updates.
		    sql = "SELECT occupation FROM pathsOccupation WHERE path='DB:"+path.replace(File.separatorChar, '/')+"';";
		    rs = mLorratecSQL.executeQuery(sql);
		    occupation = -1;
		    if(rs.next()) {
		        occupation = rs.getLong(1);
		    }
		    else {
		        //use the old estimate method
		        sql = "SELECT SUM(blobSize) FROM MMel WHERE url like 'DB:"+path.replace(File.separatorChar, '/')+"/%';";
		        rs = mLorratecSQL.executeQuery(sql);
		        if( ! rs.next()) {
		            throw new Exception("Storage.estimatePathOccupation: no result for path ["+path+"]");
		        }
		        occupation = rs.getLong(1);
		        occupation /= 1024; //KB
		        //store it to pathsOccupation
		        mLorratecSQL.executeUpdate("INSERT INTO pathsOccupation VALUES ('DB:"+path.replace(File.separatorChar, '/')+"',"+occupation+");");
		    }
		}
		catch(Throwable t)
		{
		    String error = "Storage.estimatePathOccupation: impossible to get occupation for path ["+path+"]";
		    if(WatchdogManager.getInstance().isEnabled()) {
		        LOGGER.error(error, t);
		        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage.occupation", /*errorType*/path, error, t);
		    }
		    else {
		        System_Out_Display.addEmergency(t, error);
		    }
		    // setStoragePath stores this -1 as the path's occupation.
		    return -1;
		}
		finally {
            try {
                if(rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            }
            catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
		}
		return occupation;
	}

	/**
	 * Writes one line, lastTimeIDeletedThePathsOccupationTable=<date>, to
	 * pathsOccupationTable.index in localTempPath, replacing the file's content; errors are only
	 * logged.
	 */
	private void updateLastTimeIDeletedThePathsOccupationTable(Calendar dateToWrite)
	{
		BufferedWriter fileWriter = null;
		try
		{
			fileWriter = new BufferedWriter(new FileWriter(new File(thisLorratecApplication.getProperties("localTempPath"), "pathsOccupationTable.index")));
			fileWriter.write("lastTimeIDeletedThePathsOccupationTable="+CalendarUtilities.getStringFromCalendar(dateToWrite, 0));
			fileWriter.newLine();
		}
		catch(Throwable e)
		{
			LOGGER.error("Problem while updating", e);
			return;
		}
		finally
		{
			if (fileWriter != null) {
				try {
					fileWriter.close();
				}catch(Throwable t){LOGGER.error(t.getMessage(), t);}
			}
			fileWriter = null;
		}
	}
	/**
	 * Reads the date that updateLastTimeIDeletedThePathsOccupationTable wrote on the first line. A
	 * missing file, an unexpected first line or any error gives null, which the constructor treats
	 * as never deleted.
	 */
	private Calendar getLastTimeIDeletedThePathsOccupationTable()
	{
		BufferedReader fileReader = null;
		try
		{
			File file = new File(thisLorratecApplication.getProperties("localTempPath"), "pathsOccupationTable.index");
			if(!file.exists()) return null;
			fileReader = new BufferedReader(new FileReader(file));
			String dateS = fileReader.readLine();
			if(dateS == null || !dateS.startsWith("lastTimeIDeletedThePathsOccupationTable=")) {
				return null;
			}
			Calendar date = CalendarUtilities.getCalendarFromString(dateS.substring("lastTimeIDeletedThePathsOccupationTable=".length()), 0);
			return date;
		}
		catch(Throwable t)
		{
			LOGGER.error("Problem", t);
			return null;
		}
		finally
		{
			if (fileReader != null) {
				try {
					fileReader.close();
				}catch(Throwable tt){LOGGER.error(tt.getMessage(), tt);}
			}
			fileReader = null;
		}
	}

	/**
	 * Returns the number of icons in a thumb directory, or -1 on failure. A positive count in
	 * pathsOccupation is returned as is. Otherwise the count comes from the per-directory map that
	 * computeTemporaryThumbPathOccupations builds once, and failing that from a COUNT over MMel
	 * icon URLs. The result is then upserted so the next start finds it.
	 */
	private int estimateThumbPathOccupation(String pathToEstimate)
	{
		int nbIcons = -1;
		String sql;
		ResultSet rs = null;
		
		try
		{
			String path = pathToEstimate.replace(File.separatorChar, '/');
			// Thumb rows are keyed by the plain path with '/' separators, without the DB: prefix
			// used for content rows.
			rs = mLorratecSQL.executeQuery("SELECT * FROM pathsOccupation WHERE path='"+path+"';");
			if(rs.next()) {
			      nbIcons = rs.getInt("occupation");
			      // A stored count of 0 is not trusted and leads to a recount.
			      if(nbIcons > 0) {
			          return nbIcons;
			      }
			}
			// Built on first use and kept for the instance, so many thumb paths cost only one
			// grouped query.
			if(temporaryThumbPathsOccupations == null) {
			    //execute it only once
			    computeTemporaryThumbPathOccupations();
			}
			if(temporaryThumbPathsOccupations != null) {
			    // Lower-cased to match the map keys.
			    Integer nb = temporaryThumbPathsOccupations.get(path.toLowerCase());
			    if(nb != null) {
			        nbIcons = nb;
			    }
			}
			if(nbIcons < 0) {
			  //use the old method if the new one didn't work
	            sql = "SELECT COUNT(*) FROM MMel WHERE iconUrl like 'DB:"+path+"/%';";
	            rs = mLorratecSQL.executeQuery(sql);
	            if( ! rs.next())
	            {
	                throw new Exception("Storage.estimateThumbPathOccupation: no result for path ["+pathToEstimate+"]");
	            }
	            nbIcons = rs.getInt(1);
			}
            mLorratecSQL.executeUpdate("INSERT INTO pathsOccupation VALUES('"+path+"',"+nbIcons+") ON DUPLICATE KEY UPDATE occupation="+nbIcons+";");
		}
		catch(Throwable t)
		{
			String error = "Storage.estimateThumbPathOccupation: impossible to get occupation for path ["+pathToEstimate+"]";
			if(WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error, t);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage.occupation", /*errorType*/pathToEstimate, error, t);
			}
			else {
				System_Out_Display.addEmergency(t, error);
			}
			return -1;
		}
		finally
		{
			try {
		        if(rs != null && rs.getStatement() != null) {
		            rs.getStatement().close();
		        }
			}
			catch (SQLException e) {
			    LOGGER.error(e.getMessage(), e);
			}
		}
		return nbIcons;

	}

	/**
	 * Counts icons per directory in one query. Keys are each directory passed through
	 * getFileNameFromUrl and lower-cased. On an error, whatever was collected so far is kept.
	 */
	private void computeTemporaryThumbPathOccupations() {
        ResultSet rs = null;
	    try {
	        if(temporaryThumbPathsOccupations != null) {
	            temporaryThumbPathsOccupations.clear();
	        }
	        else {
	            temporaryThumbPathsOccupations = new Hashtable<String, Integer>();
	        }
            // LENGTH(SUBSTRING_INDEX(iconurl,'/',-1)) is the length of the text after the last
            // '/', and one more character is dropped for the '/' itself. For 'DB:D:/thumbs/12.tmi'
            // (19 characters), 19 minus 6 for '12.tmi' minus 1 leaves the first 12,
            // 'DB:D:/thumbs'.
            rs = mLorratecSQL.executeQuery("SELECT LEFT(iconurl,LENGTH(iconurl)-LENGTH(SUBSTRING_INDEX(iconurl,'/',-1))-1) AS thumbPath, COUNT(*) AS nb FROM mmel WHERE iconUrl IS NOT NULL GROUP BY thumbPath;");
            while(rs.next()) {
                String path = rs.getString("thumbPath");
                if(path != null) {
                    temporaryThumbPathsOccupations.put(StorageUtilities.getFileNameFromUrl(path).toLowerCase(), new Integer(rs.getInt("nb")));
                }
            }
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Storage.computeDBStorageWarningEmailAddress: list of thumb paths occupation = "+temporaryThumbPathsOccupations);
            }
        }
        catch(Throwable t) {
            LOGGER.error("impossible to collect thumbPaths occupation", t);
        }
    }

    /**
     * Accepts TAPE: and CD: prefixes unchecked, a FILE: prefix naming an existing directory, and
     * the words DELETE_URL, DELETE_URL_DB and STOP_NEVER_DELETE. It also accepts LIB:<name> when
     * extensions exist for that name and each one initialises. Anything else gives false, and the
     * argument must be non-null.
     */
    public boolean checkOnDeleteValidity(String onDelete)
	{
		if(onDelete.startsWith("TAPE:"))
		{
			return true;//Accepted for perfect backward compatibility in just checking that the parameter starts with 'TAPE:'
		}
		
		if(onDelete.startsWith("CD:"))
		{
			return true;//Accepted for upgrade compatibility in just checking that the parameter starts with 'CD:'
		}
		
		if(onDelete.startsWith("FILE:"))
		{
			File f = new File(onDelete.substring("FILE:".length()));
			if(f.exists() && f.isDirectory())
			{
				return true; //The FILE: path is set, valid and a directory
			}
			LOGGER.error("Storage.checkOnDeleteValidity("+onDelete+"): not a directory");
			return false;
		}
		else if(!"DELETE_URL".equals(onDelete) && !"DELETE_URL_DB".equals(onDelete))
		//Only 'DELETE_URL', otherwhat 'DELETE_URL_DB' are acceptable other values.
		{
			if("STOP_NEVER_DELETE".equals(onDelete))
			{
				return true;
			}
			// A library name that is already registered is accepted without initialising its
			// extension again.
			if(onDelete.startsWith("LIB:")) {
			    String libName = onDelete.substring(4);
			    if(storageLibraries.get(libName) != null) {
			        return true;
			    }
			    try {
	                List<Extension> ext = ExtensionManager.getExtension(libName);
	                if(ext.isEmpty()) {
	                    throw new Exception("Extension for the library not found");
	                }
	                String args[] = new String[1];
	                args[0] = configFilesPath;
	                // Each extension is initialised with configFilesPath and stored under the
	                // library name, so the map keeps the last one. The first failing init returns
	                // false, but extensions already initialised stay registered.
	                for (Extension anExt : ext) {
	                    if (!anExt.init(args)) {
	                        return false;
	                    }
	                    //all extensions must be valid to use the storage
	                    storageLibraries.put(libName, anExt);
	                }
			        return true;
			    }
			    catch(Throwable t) {
			        LOGGER.error("Library name = ["+libName+"]", t);
			        return false;
			    }
			}
			return false;
		}
		else
		//'DELETE_URL' or 'DELETE_URL_DB' are valid values for the 'OnDelete' flag
		{
			return true;
		}
	}

    /**
     * Creates the thumb directory if needed and, when it is a directory, appends its canonical
     * path and icon estimate to the two parallel vectors. Any failure returns false without adding
     * anything.
     */
    private boolean setIconStoragePath(String param)
	{
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.setIconStoragePath("+param+")");
		boolean success = true;

		try
		{
			File f;
			f = new File(param);
			if(!f.exists())
			{
				success = f.mkdirs();
			}

			if(success)
			{
				success = f.isDirectory();
			}

			if(success)
			{
				thumbPaths.addElement(f.getCanonicalPath());
				// The estimate, and therefore the pathsOccupation row it upserts, uses the
				// absolute path, while the vector keeps the canonical one; a failed estimate
				// stores -1.
				thumbPathOccupations.addElement(estimateThumbPathOccupation(f.getAbsolutePath()));//the number of icons in the path
				LOGGER.info("path ["+thumbPaths.elementAt(thumbPaths.size() - 1)+"] : estimation # icons = " + thumbPathOccupations.elementAt(thumbPathOccupations.size() - 1));
			}
		}
		catch(Throwable e)
		{
			LOGGER.error("parameter ["+ param +"] not valid: " + e.toString());
			success = false;
		}

		if(!success)
		{
			LOGGER.error("parameter ["+param+"] not valid");
		}

		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.setIconStoragePath done");
		
		return success;
	}

	/** This method finalizes {@link #setIconStoragePath(String)}:
	 * Compute the real directory occupation of the thumbPaths.
	 * Saves the results into the DB (pathsOccupation table)
	 */
	boolean finalizeThumbOccupationComputation()
	{
		// Recounts the files in each thumb directory and stores each count in thumbPathOccupations
		// and in the path's pathsOccupation row. Once success turns false, later paths are skipped
		// unless their directory is missing and gets created. An unreadable directory throws and
		// ends the loop; in either case false is returned.
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.finalizeThumbOccupationComputation");
		boolean success = true;

		try
		{
			for(int i=0; i<thumbPaths.size(); i++)
			{
				LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.finalizeThumbOccupationComputation ("+thumbPaths.elementAt(i)+": beginning");
				File f = new File(thumbPaths.elementAt(i));
				if(!f.exists())
				{
					success = f.mkdirs();
				}

				if(success)
				{
					success = f.isDirectory();
				}

				if(success)
				{
					int nbFiles = FileUtilities.nbFilesInDirectory(f);
					// Zero files together with a null listing means the directory could not be
					// read, not that it is empty.
					if(nbFiles == 0 && f.list()==null) throw new IOException("Impossible to get the content of directory ["+f+"]. Probably a problem in the file system.");
					thumbPathOccupations.setElementAt(nbFiles, i);
					LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.finalizeThumbOccupationComputation ("+thumbPaths.elementAt(i)+": # icons = " + thumbPathOccupations.elementAt(i) );
					// An UPDATE only, so it changes nothing if the row was never inserted.
					mLorratecSQL.executeUpdate("UPDATE pathsOccupation SET occupation="+nbFiles+" WHERE path='"+thumbPaths.elementAt(i).replace(File.separatorChar, '/')+"';");
				}
			}
		}
		catch(Throwable e)
		{
			LOGGER.error("Problem while finalizing", e);
			success = false;
		}

		if(!success)
		{
			LOGGER.error("IMPOSSIBLE TO FINALIZE THE THUMB PATH CONSUMPTION");
		}
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | Storage.finalizeThumbOccupationComputation done");
		return success;
	}

	/**
	 * Sums the current, maximum and after-clean figures over all paths. For paths of 102400 and
	 * 51200 KB the maximum is 153600, so 160000 consumed wakes DBmaintenance. Passing the warning
	 * threshold sends one mail and disables the threshold. Before the storage is RUNNING the sums
	 * stay 0, so neither happens.
	 */
	private void checkPathsAndCleanIfNeeded()
	{
		long sumConsumed = 0;
		long sumMax = 0;
		long sumAfterClean = 0;
		if(state == RUNNING && storagePaths != null)
		{
			for(StoragePath storagePath : storagePaths)
			{
				sumConsumed += storagePath.getCurrentOccupation();
				sumMax += storagePath.getMaxOccupation();
				sumAfterClean += storagePath.getOccupationLeftAfterClean();
			}
			LOGGER.info("consumed capacity = " + sumConsumed + " threshold = " + sumMax  + " (after clean = " + sumAfterClean + ")");
			if(sumConsumed > sumMax)
			{
				DBmaintenance.getInstance().wakeUp();
			}
		}
		
		//Email warning
		if(DBStorageWarningThreshold != -1 && sumConsumed > DBStorageWarningThreshold)
		{
		    // The mail is attempted once; a failure is only logged, and the threshold is still
		    // disabled below.
		    try {
		        MailSender.sendMailTo(DBStorageWarningEmailAddress, thisLorratecApplication.getProfile().getLogin()+": WARNING EMAIL: Storage disk nearly full", "Storage capacity: maximum = " + round1Dec(sumMax / 1024.0) + ", actual consumption (= " + round1Dec(sumConsumed / 1024.0) + ") > warning threshold (= " + round1Dec(DBStorageWarningThreshold / 1024.0) + ") [MBytes].\nDB storage clean up will come soon", null, "normal");
		    }
		    catch(Exception e) {
		        LOGGER.error("Error sending mail", e);
		    }

			DBStorageWarningThreshold = -1;
		}
	}

	/** Returns the total consumption of the storage paths
	 * @return total consumption or <code>-1</code> if unknown
	 */
	public long getTotalConsumption()
	{
		// Sum of every path's current occupation in KB, or -1 if the walk fails.
		long sumConsumed = 0;
		try {
	    	for(StoragePath storagePath : storagePaths)
	    	{
	    		sumConsumed += storagePath.getCurrentOccupation();
	    	}
	    	return sumConsumed;
		}
		catch(Throwable t) {
			LOGGER.error("in getting total consumption", t);
			return -1;
		}
	}	

	/**
	 * Sum of every path's after-clean level in KB, which cleanPaths uses as its target; -1 if the
	 * walk fails.
	 */
	public long getOccupationAfterCleaning() {
		long sumThreshold = 0;
		try {
	    	for(StoragePath storagePath : storagePaths)
	    	{
	    		sumThreshold += storagePath.getOccupationLeftAfterClean();
	    	}
	    	return sumThreshold;
		}
		catch(Throwable t) {
			LOGGER.error("in getting occupation after cleaning", t);
			return -1;
		}
	}	
	
	/** Returns the total maximum size of the storage paths
	 * @return total maximum size or <code>-1</code> if unknown
	 */
	public long getMaxSize()
	{
		// Sum of every path's maximum in KB, delete-only paths included; -1 if the walk fails.
		long sumMax = 0;
		try {
	    	for(StoragePath storagePath : storagePaths)
	    	{
	    		sumMax += storagePath.getMaxOccupation();
	    	}
	    	return sumMax;
		}
		catch(Throwable t) {
			LOGGER.error("in getting max size", t);
			return -1;
		}
	}	

	/**
	 * The first path's policy stands for all paths; with no paths the error is logged and null is
	 * returned.
	 */
	public String getOnDelete() {
		try {
			return storagePaths.firstElement().getOnDelete();
		}
		catch(Throwable t) {
			LOGGER.error("Problem on delete", t);
			return null;
		}
	}
	

	/**
	 * Frees space until consumption falls to the sum of after-clean levels; sumConsumed is in KB,
	 * like the storage figures. Unreferenced files are counted first. Documents from a search are
	 * then cleaned through cleanDoc in batches of up to 1000, in the order
	 * DocMMCreationDateComparator gives. Nothing happens while another cleaning is running, and
	 * with a STOP_NEVER_DELETE first path the system is flagged full instead.
	 */
	void cleanPaths(DBmaintenance DBmaintObject, long sumConsumed) throws NoDBconnectionException
	{
		if(duringPathCleaning)
		{	//Already cleaning!
			return;
		}
		
        //if on delete == STOP_NEVER_DELETE :
        boolean refuse = false;
        try {
            String onDelete = getOnDelete();
            // Compared ignoring case here, while cleanElement compares the policy exactly.
            if("STOP_NEVER_DELETE".equalsIgnoreCase(onDelete)) {
                refuse = true;
            }
        }
        catch(Throwable t) {
            LOGGER.error("Impossible to check the DELETE status of the storage paths", t);
            refuse = true;
        }
        if(refuse) {
            // When the system is already flagged full, the emergency is not raised again.
            if(isFull_RefuseNewDocs()) {
                return ;
            }
            String error = "System is full. According to configuration, nothing is deleted but no new image will enter the server";
            if(WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_occupation", /*errorType*/"SYSTEM_FULL", error);
            }
            else {
                System_Out_Display.addEmergency("SYSTEM_FULL", error);
            }
            setSystemFull_RefuseNewDocs();
            return ;
        }
		
		// Set only after the policy check, so a STOP_NEVER_DELETE return never leaves the flag
		// set; the finally block clears it.
		duringPathCleaning = true;

		//Remove sufficiently old irrelevant documents               
		int numberOfEmergencies = 0;
		int nbDocsCleaned = 0;
		final int MAX_NUMBER_OF_EMERGENCIES_BEFORE_STOP = 5;
		try
		{
			boolean OKtoStop = false;
			
			// The target is the sum of after-clean levels, e.g. 51200 + 25600 = 76800 KB.
			long targetCapacity = 0;
			for(StoragePath storagePath : storagePaths) {
	    		targetCapacity += storagePath.getOccupationLeftAfterClean();
	    	}
			
			LOGGER.info("DATABASE STORAGE MAINTENANCE: clean paths : actual = " + sumConsumed + " target = " + targetCapacity);
			
			//should check and clean also the files out of DB
			sumConsumed = checkFilesOutsideDB(DBmaintObject, sumConsumed, targetCapacity);
			// checkFilesOutsideDB only subtracts the sizes of files that MMel does not reference
			// and deletes nothing, so cleaning may be judged done on that figure alone.
			LOGGER.info("After checking files outside DB: actual consumption = " + sumConsumed);
			if(sumConsumed < targetCapacity) {
				OKtoStop = true;
			}

			//Create request to be performed to get only documents to be deleted
			TmRequest request = new TmRequest();
                        request.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
			request.addCriteria(13, false, null, "", null);
			// The inactivity limit, 5 days unless configured, excludes recently modified
			// documents; a negative setting removes the limit.
			if(getMinDocumentInactivityBeforeAllowedToBeCleaned() >= 0) {
				Calendar maxLastModifDateCal = Calendar.getInstance();
				// DAY_OF_MONTH may be set to a day at or below zero, which a lenient Calendar
				// rolls back into the previous month: the 3rd minus 5 days gives the 29th when the
				// previous month has 31 days.
				maxLastModifDateCal.set(Calendar.DAY_OF_MONTH, maxLastModifDateCal.get(Calendar.DAY_OF_MONTH) - getMinDocumentInactivityBeforeAllowedToBeCleaned());
				String maxLastModifDate = util_2.getStringFromCalendar(maxLastModifDateCal, 0);
				request.addCriteria(39, false, null, null, maxLastModifDate);
			}

			request.setLimitNumberOfAnswers(true);
			// Each round fetches at most 1000 documents; the loop fetches again while the target
			// is not reached.
			request.setMaxNumberOfAnswers(1000);
			request.setSortCriterion(1);
			request.setSortDirection(0);

			LorratecSQL sql = DBmaintObject.getLorratecSQL();
			boolean atLeastOneDocCorrectlyDeleted = false;
			while(!OKtoStop)
			{
				LOGGER.info("cleaning doc #"+nbDocsCleaned);
				//Get up to 1000 documents
				Vector<DocMM> docs = sql.getDocHeaders(request, UserIdentification.getAdminUserIdentification(), false);
				if(docs != null) {//sort them by creation date
					// Documents in a batch are cleaned in the order this comparator gives.
					docs.sort(new DocMMCreationDateComparator());
				}
				
				//Delete all the corresponding documents in a special way
				int docsCount = (docs == null) ? 0 : docs.size();
				for(int i=0; i<docsCount && !OKtoStop; i++) //while not enough disk space can be recovered
				{
					DocMM doc = docs.elementAt(i);
					long blobSize = -1;
					//clean doc
					try
					{
						// Returns the bytes freed for the whole document.
						blobSize = cleanDoc(DBmaintObject, doc, null);
						if(CLEANING_LOGGER.isDebugEnabled()) {
							CLEANING_LOGGER.debug("Deleted_URL for: " + doc.getId());
						}
					}
					catch(CleanPathException e)
					{
						// Only the first CleanPathException is reported; the fifth is rethrown and
						// ends cleaning through the catch below.
						if(numberOfEmergencies == 0) {
							String error = e + System.getProperty("line.separator") + StringUtilities.getStackTrace(e, 30, System.getProperty("line.separator"));
							if(WatchdogManager.getInstance().isEnabled()) {
								LOGGER.error(error);
								WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", /*errorType*/"delete-url", error, e);
							}
							else {
								System_Out_Display.addEmergencyTopPriority(e, e.getMessage());
							}
						}
						if(++numberOfEmergencies == MAX_NUMBER_OF_EMERGENCIES_BEFORE_STOP)
						{
							throw e; //Critical situation. Let's stop there.
						}
					}
					// Once any document has freed bytes, this stays true for all later rounds.
					atLeastOneDocCorrectlyDeleted |= (blobSize > 0);
					//test if enough space is reached
					sumConsumed -= blobSize/1024;
					// A document whose cleaning threw keeps blobSize -1, and -1/1024 is 0 in long
					// division, so it changes nothing; a document that freed 3,145,728 bytes
					// subtracts 3072 KB.
					if(sumConsumed <= targetCapacity) {
						OKtoStop = true;
					}
				}//e-for(i<docs.size() and not enough disk space can be recovered)
				nbDocsCleaned += docsCount;
				// An empty batch before the target is reached means nothing more can be cleaned.
				if(docsCount == 0 && !OKtoStop)
				{
					//STOP: No more result sets, and yet DB size is not enough reduced to be below its target value
					LOGGER.error("Storage.cleanPaths : no more resultsets and storage path not emptied enough !\n ====>> IMPOSSIBLE TO CLEAN PATH : ERROR !!!!!!!!!!!!!!!!");
					OKtoStop= true;
				}
				// If no document has freed any bytes after a full round, cleaning stops with an
				// emergency.
				if(!atLeastOneDocCorrectlyDeleted) {
                    String error = "Impossible to clean paths: no valid file found to delete"; 
					if(WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", /*errorType*/"CLEANPATH_IMPOSSIBLE", error);
                    }
                    else {
                        System_Out_Display.addEmergency(error);
                    }
					OKtoStop= true;
				}
			}//e-while(!OKtoStop)//while we don't have enough deleted documents to reach the target limit
		}//e-try()
		catch(CleanPathException e)
		{
			// Reached when the fifth CleanPathException is rethrown; what was cleaned before stays
			// cleaned.
			String error = "STOPPING CLEANING. TOO MANY ERRORS: "+ e + System.getProperty("line.separator") + StringUtilities.getStackTrace(e, 30, System.getProperty("line.separator"));
			if(WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", /*errorType*/"CLEANPATH_IMPOSSIBLE", error, e);
			}
			else {
				System_Out_Display.addEmergencyTopPriority(e, "STOPPING CLEANING. TOO MANY ERRORS: " + e.getMessage());
			}
		}
		catch(Throwable e)
		{
			// Any other failure cancels the run with only a log entry.
			LOGGER.error("["+ e.toString()+"] : cleaning cancelled", e);
		}
		finally
		{
			// Cleared in every case so the next call can clean again.
			duringPathCleaning = false;
		}
	}//e-cleanPaths(...)

	/**
	 * 
	 * @return the number of days during which a document must not be deleted after its last modification date
	 */
	private int getMinDocumentInactivityBeforeAllowedToBeCleaned() {
		// Defaults to 5 days. An empty property keeps the default, and an unparsable or missing
		// one is logged and also falls back to 5.
		int minAge = 5;
		try {
			if(!thisLorratecApplication.getProperties("minDocumentInactivityPeriodBeforeAllowedToBeCleaned").isEmpty()) {
				minAge = thisLorratecApplication.getIntProperty("minDocumentInactivityPeriodBeforeAllowedToBeCleaned");
			}
		}
		catch(Throwable e) {
			LOGGER.error("Trying to decode value of the minDocumentInactivityPeriodBeforeAllowedToBeCleaned property ["+thisLorratecApplication.getProperties("minDocumentInactivityPeriodBeforeAllowedToBeCleaned")+"]. Using default value instead ("+minAge+" days)", e);
		}
		return minAge;
	}
	/**
	 * 
	 * @param doc
	 * @param onDeleteParam can be <code>null</code>, typically done when using the special 'Start cleaning operation' message from
	 * the central storage server
	 * @throws CleanPathException
	 * @throws NoDBconnectionException
	 * @throws LorratecDBException
	 * @return deleted size in bytes
	 */
	public long cleanDoc(Object dbMaintObject, DocMM doc, String onDeleteParam) throws CleanPathException, NoDBconnectionException, LorratecDBException {

		// Cleans every element of the document in order and returns the total bytes freed.
		// restOfDocDeleted is carried from one element to the next, so under DELETE_URL_DB the
		// document record is deleted once, at its first element with a URL.
		boolean restOfDocDeleted = false;
		long result = 0;//deleted size in bytes

		for(int i=0; i<doc.getElementsVector().size(); i++)
		{
		    basicElHeader element = doc.getElementsVector().elementAt(i);
			couple res = cleanElement(dbMaintObject, doc, element, restOfDocDeleted, onDeleteParam);
			long blobSize = (Long)res.getFirst(); 
			restOfDocDeleted = (Boolean) res.getSecond();
			result += blobSize;
		}
		return result;
	}

	/**
	 * Applies the path's on-delete policy, or onDeleteParam when given, to one element's content
	 * file, and returns the bytes freed with the updated restOfDocDeleted flag. FILE: moves the
	 * file. LIB: deletes it when a verified library backup exists or its description says
	 * TEMPORARY, and otherwise moves it into the library. DELETE_URL deletes it, DELETE_URL_DB
	 * deletes the document record, and STOP_NEVER_DELETE throws. The path's occupation is then
	 * lowered by the freed kilobytes.
	 */
	private couple cleanElement(Object dbMaintObject, DocMM doc, basicElHeader element, boolean restOfDocDeleted, String onDeleteParam) throws CleanPathException, NoDBconnectionException, LorratecDBException {
		String url = element.getUrl();
		long blobSize = element.getFinalBlobSize();
		if(url != null && ! url.isEmpty()) {
			StoragePath path = getStoragePathFromUrl(url);
			// A URL outside every storage path frees nothing and returns the flag as false.
			if(path == null) {
				LOGGER.error("Storage.cleanPath: url ["+url+"] doesn't correspond to any StoragePath");
				return new couple<>(/*element size*/0L, Boolean.FALSE);
			}
			
			String newUrl = null;
			String onDelete = onDeleteParam;
			if(onDelete == null) { 
				onDelete = path.getOnDelete();
			}
			
			//write str : element to be deleted
			String s = util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": document ["+doc.getId()+"] element ["+element.getI()+"]";
			if(element instanceof ElMM && ((ElMM)element).getPatient() != null) {
				s += ", patient=[" + ((ElMM)element).getPatient() + "]";
			}
			if(element instanceof El2D){
				s += ", modality=[" + ((El2D)element).getModality() + "]";
			}
			s += ", url ["+url+"], length = "+blobSize+" bytes: deleted ("+onDelete+") by cleanPath";
			// Writes one line per element to the cleaning log, with patient and modality when they
			// are known.
			CLEANING_LOGGER.info(s);

			//change the url to fit the new destination path if needed:
			if(onDelete.startsWith("FILE:"))
			{
				// Moves the file into the FILE: directory; the element's URL in MMel becomes the
				// returned path.
				newUrl = transferToPath(url, onDelete, true);
				if(newUrl != null) 
				{
					try {
						updatePathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element, newUrl);
					}
					catch(SQLException e) {
						throw new CleanPathException("SQL Error updating path in DB for element "+element+"\n:"+e.toString());
					}                            
				}
				else {
					// A failed move frees nothing. An unreachable destination throws, while any
					// other failure lets cleaning go on.
					blobSize = 0;
					if(!checkPath(onDelete)){
						throw new CleanPathException("PATH ["+onDelete+"] UNREACHABLE. STOPPING WITH DIRECTORY CLEANING.");
					}
				}
			} //e-if(onDelete.startsWith("FILE:"))
			else if(onDelete.startsWith("LIB:")) {
				try {
					newUrl = null;
					//clean up or delete url depending on whether the backup exists again or not.
					String urlBackup = element.getBackupURL();
					// The backup counts only when three checks pass. It must be in the same
					// library: urlBackup up to its second ':' must start onDelete, as LIB:ARC
					// taken from LIB:ARC:x. It must name this element's id, and it must pass
					// backupFileReallyExists.
					if(urlBackup != null && urlBackup.startsWith("LIB:") && onDelete.startsWith(urlBackup.substring(0, urlBackup.indexOf(":", 4))) && urlBackup.contains(element.getId()) && backupFileReallyExists(urlBackup,blobSize)) {
						try {
							LOGGER.info("Because backup exists ["+urlBackup+"]: delete url ["+url+"]");
							// A failed delete is only logged, and the URL is switched to the
							// backup anyway.
							deleteUrl(url);
						}
						catch(Throwable e) {
							LOGGER.error("cleanPath("+path.getPath()+")", e);
						}
						newUrl = urlBackup;
						updatePathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element, newUrl);
					}
					else {
						String description = element.getDescription();
						// Elements whose description contains TEMPORARY, in any letter case, are
						// deleted without an archive copy and their URL is cleared.
						if(description != null && description.toUpperCase().contains("TEMPORARY")) {
							try {
								LOGGER.info("Because temporary or NARCH file: delete url ["+url+"] of element "+element);
								deleteUrl(url);
							}
							catch(Throwable e) {
								LOGGER.error("cleanPath("+path.getPath()+")", e);
							}
							newUrl = null;
							LOGGER.info("Temporary or NARCH element simply deleted ("+url+")");
							updatePathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element, newUrl);
						}
						else {//else we move the file into the library path affixed to the doc root
							try {
							    boolean updateUrlBackupAfterMove = false;
							    // Decided before the move: urlBackup is rewritten afterwards only
							    // if it pointed into this library for this element and the move
							    // returns a different URL.
							    if(urlBackup != null && urlBackup.startsWith("LIB:") && onDelete.startsWith(urlBackup.substring(0, urlBackup.indexOf(":", 4))) && urlBackup.contains(element.getId())) {
							        updateUrlBackupAfterMove = true;
							    }
								newUrl = storeContentIntoLibrary(url, blobSize, onDelete, true);
								element.setArchivingStatus("[ARCHD]");
								try {
									storeHeaderIntoLibrary(DocMM.getDocIdFromElementId(element.getId()), onDelete, newUrl);
								}
								catch(Exception e) {
									LOGGER.error("Headers are not crutial ==> ok", e);
								}
								//remove the element from the command queue
								if(dbMaintObject instanceof DBmaintenance){
									((DBmaintenance) dbMaintObject).removeElementFromCommandQueue(element.getId());
								}
								updatePathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element, newUrl);
                                if(updateUrlBackupAfterMove && !newUrl.equals(urlBackup)) {
                                    updateBackupPathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element.getId(), newUrl, false);
							    }
							}
							catch(Throwable t) {
								// Library failures are counted across calls. Up to
								// maxNumberErroneousFilesStorageBeforeStop of them only make this
								// element free nothing; the next one is rethrown and becomes a
								// CleanPathException.
								numberOfErroneousFileStorage ++;
								if(numberOfErroneousFileStorage > maxNumberErroneousFilesStorageBeforeStop){
									throw t;
								}
								blobSize = 0;
							}
						}
					}
				}	
				catch (Throwable t) {
					LOGGER.error("cleanElement", t);
					// Every failure that leaves the LIB: branch does so as a CleanPathException,
					// which cleanPaths counts toward its stop limit.
					throw new CleanPathException("PATH ["+onDelete+"]: IMPOSSIBLE TO STORE ELEMENT ("+url+"). STOPPING WITH DIRECTORY CLEANING.");
				}
			} //e-if(onDelete.startsWith("LIB:"))
			else if(("DELETE_URL").equals(onDelete)) {
			    try {
			        if(url != null) {
    	                FileRO f = StorageUtilities.getFileFromUrl(url);
    			        // A read-only file raises an IOException, which becomes a
    			        // CleanPathException below.
    			        FileRO.throwIOExceptionIfReadOnly(f, url);
    	                // The delete must succeed and the file must be gone; otherwise the element
    	                // is not cleared.
    	                if(f != null && (!f.delete() || f.exists())) {
    	                    throw new CleanPathException("Impossible to delete file ["+f+"]");
    	                }
			        }
                    // With deleteThumbsOnDelete_url, the icon of a 2D or bundle element is removed
                    // too and its length is added to the bytes freed; the result of that delete is
                    // not checked.
                    if(deleteThumbsOnDelete_url) {
                        String iconUrl = "";
                        if(element instanceof El2D) {
                            iconUrl = ((El2D)element).getIconUrl();
                        }
                        else if(element instanceof ElBundle) {
                            iconUrl = ((ElBundle)element).getIconUrl();
                        }
                        if(iconUrl != null) {
                            FileRO f = StorageUtilities.getFileFromUrl(iconUrl);
                            FileRO.throwIOExceptionIfReadOnly(f, iconUrl);
                            if(f != null) {
                                //count the icon length in the deleted length done
                                blobSize += f.length();
                                f.delete();
                            }
                        }
                    }
			    }
			    catch(CleanPathException e) {
			        LOGGER.error("cleanPath("+path.getPath()+"]", e);
	                throw e;
			    }
			    catch(Throwable e) {
	                LOGGER.error("cleanPath("+path.getPath()+"]", e);
	                throw new CleanPathException(/*message*/e.toString(), e);
			    }
                try {
                    // The MMel URL is cleared whether or not an icon existed; updatePathInDB also
                    // writes the status and, with deleteThumbsOnDelete_url, clears iconUrl.
                    updatePathInDB((dbMaintObject instanceof LorratecSQL) ? (LorratecSQL) dbMaintObject : (((DBmaintenance)dbMaintObject).getLorratecSQL()), element, /*url*/null);
                }
                catch(SQLException e) {
                    throw new CleanPathException("SQL Error updating path in DB for element "+element+"\n:"+e.toString(), e);
                }
						
            }//e-first (DELETE_URL || else)
			else if("DELETE_URL_DB".equals(onDelete)) 
			{
				// Only the first element that reaches here deletes the document; later elements
				// see restOfDocDeleted as true.
				if(!restOfDocDeleted) {
					Vector<String> v = new Vector<String>();
					v.addElement(doc.getId());
					try {
						//db delete doc using internal id
						mLorratecSQL.deleteDoc(v, UserIdentification.getAdminUserIdentification());
					}
					catch(NoDBconnectionException e) {
						//nothing to clean paths any further
						LOGGER.error("Storage.cleanPath("+path.getPath()+") No database connection = ["+e.toString()+"]");
						// A missing database connection is passed up, because nothing further can
						// be cleaned.
						throw e;
					}
					catch (Throwable e) {
					    // Other failures are reported, and the document still counts as deleted.
					    LOGGER.error(e.getMessage(), e);
			            String error = "Storage.cleanPath("+path.getPath()+")"; 
					    if(WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", /*errorType*/"StorageClean",error);
                        }
                        else {
                            System_Out_Display.addEmergency(error);
                        }
					}
					restOfDocDeleted = true;
				}	
			}//second else if("DELETE_URL_DB".equals(onDelete))
			else if("STOP_NEVER_DELETE".equals(onDelete))
			{
				// cleanPaths returns before reaching this for a STOP_NEVER_DELETE first path; the
				// policy given as onDeleteParam or set on a later path ends here.
				throw new CleanPathException("Storage.cleanElement should never be call with parameter STOP_NEVER_DELETE");
			}
			// Lowers the path by the freed kilobytes; as the change is negative it never triggers
			// another cleaning check. Other policies, such as TAPE: or CD:, reach here without
			// touching the file and still subtract the element size.
			updateStoragePaths(path, -(blobSize/1024));
			
		}//e-if(url != null)
		else {
			String s = util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": document ["+doc.getId()+"] element ["+element.getI()+"]";
			if(element instanceof ElMM && ((ElMM)element).getPatient() != null) {
				s += ", patient=[" + ((ElMM)element).getPatient() + "]";
			}
			if(element instanceof El2D){
				s += ", modality=[" + ((El2D)element).getModality() + "]";
			}
			s += ", url ["+url+"], length = "+blobSize+" bytes: already without url ==> no action";
			CLEANING_LOGGER.info(s);
			// An element without a URL frees nothing.
			blobSize = 0;
		}

		return new couple<Long, Boolean>(blobSize , restOfDocDeleted);
	}

	/**
	 * A read-only file raises IOException; the result of the delete is not checked.
	 */
	private void deleteUrl(String url) throws IOException {
		if(url != null) {
			FileRO f = StorageUtilities.getFileFromUrl(url);
			FileRO.throwIOExceptionIfReadOnly(f, url);
			if(f != null) {
				f.delete();
			}
		}
	}

	/**
	 * The backup is assumed present without looking unless checkBackupFileBeforeDelete is on,
	 * which is its default. When it is on, the file must exist and, for a known size (0 or more),
	 * have exactly that length. A failure raises an emergency and returns false, so the caller
	 * copies the element into the library again.
	 */
	private boolean backupFileReallyExists(String urlBackup, long blobSize) {
		boolean backupExists = true;
		if(thisLorratecApplication.getBooleanProperty("checkBackupFileBeforeDelete", true)) {
			File backup = StorageUtilities.getFileFromUrl(urlBackup);
			backupExists = backup.exists();
			if(!backupExists) {
				String error = "Storage.cleanPath: no file found for backup url ["+urlBackup+"] --> url file will be copied again !";
				if(WatchdogManager.getInstance().isEnabled()) {
					LOGGER.error(error);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"backup-file", error);
				}
				else {
					System_Out_Display.addEmergency(error);
				}
			}
			else if(blobSize >= 0 && backup.length() != blobSize) {
				backupExists = false;
				String error = "Storage.cleanPath: Bad file length for ["+urlBackup+"]: "+backup.length()+" instead of "+blobSize+" bytes --> url file will be copied again !";
				if(WatchdogManager.getInstance().isEnabled()) {
					LOGGER.error(error);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", /*errorType*/"backup-file", error);
				}
				else {
					System_Out_Display.addEmergency(error);
				}
			}
		}
		return backupExists;
	}

	/**
	 * Maps a content URL to its StoragePath by directory, ignoring case. For DB:D:/store/12.tme,
	 * indexOf(':') is 2, so the text from index 3 up to the last '/' gives D:/store, which is then
	 * put in native separators. A URL without DB: uses everything before the last '/'. The URL
	 * must contain '/', and an unknown directory gives null.
	 */
	public static StoragePath getStoragePathFromUrl(String url)
	{
		String newPath = null;
		if(url.startsWith("DB:"))
		{
			newPath = url.substring(url.indexOf(":")+1, url.lastIndexOf("/")).replace('/', File.separatorChar);
		}
		else
		{
			newPath = url.substring(0, url.lastIndexOf("/")).replace('/', File.separatorChar);
		}
		for(StoragePath storagePath : storagePaths)
		{
			if(newPath.equalsIgnoreCase(storagePath.getPath()))
			{
				return storagePath;
			}
		}//e-for()
		return null;		
	}

	/** Find the storage path of the given directory. Don't perform any check (type of file, etc.).
	 * @param dir the path (from the root, not a Url) or <code>null</code>
	 * @return the {@link StoragePath} object or null
	 */
	public static StoragePath getStoragePathFromDirectory(String dir) 
	{
		// Like getStoragePathFromUrl, except the whole text after the first ':' is the directory;
		// text without DB: is compared as given, ignoring case.
		if(dir == null) {
			return null;
		}
    	String newPath = dir;
    	if(dir.startsWith("DB:"))
		{
			newPath = dir.substring(dir.indexOf(":")+1).replace('/', File.separatorChar);
		}
    	for(StoragePath storagePath : storagePaths)
		{
			if(newPath.equalsIgnoreCase(storagePath.getPath()))
			{
				return storagePath;
			}
		}//e-for()
		return null;
	}
	
	/**
	 * Thrown by cleanElement for failures that cleanPaths counts toward its stop limit.
	 */
	public static class CleanPathException extends Exception
	{		
		public CleanPathException(String message)
		{
			super(message);
		}
		
		public CleanPathException(String message, Throwable e)
		{
			super(message, e);
		}
	}

	/** Transfers a file from one Url to a directroy path.
	 * Moves the file if <code>move</code> is true, copies it otherwise.
	 * @param url source file Url
	 * @param onDelete directory name (no Url)
	 * @return The new ABSOLUTE path and not Url
	 */
	private static String transferToPath(String url, String onDelete, boolean move)
	{
		// Copies or moves the file named by url into onDelete, keeping the name after the last
		// '/', so .../12.tme goes to <onDelete><separator>12.tme. Returns that new path, or null
		// when the source is read-only or the transfer fails. The final log line gives the size
		// and the elapsed milliseconds.
		long startTime = new Date().getTime();
		if(StorageUtilities.getFileFromUrl(url).isReadOnly()) {
		    LOGGER.error("impossible to move ["+url+"]: file is marked as read-only");
		    return null;
		}
		String newUrl = onDelete + File.separator + url.substring(url.lastIndexOf("/")+1);
		LOGGER.info("[" + url + "] to [" + newUrl + "]");
		try
		{
			if(!move)
			{
				FileUtilities.copyFile(url, newUrl);
			}
			else	
			{
				if(!FileUtilities.moveFile(url, newUrl))
				{
					//We can't accept a new path
					LOGGER.error("impossible to move ["+url+"] to ["+newUrl+"]");
					return null;
				}
			}
		}
		catch(Throwable e)
		{
			LOGGER.error("Impossible to " + (move ? "move" : "copy") + " ["+url+"] to ["+newUrl+"] : "+ e.toString(), e);
			return null;
		}
		LOGGER.info("' " + url + " ' "+ StorageUtilities.getFileFromUrl(newUrl).length() + " ' "+ (new Date().getTime() - startTime));
		return newUrl;
	}

	/** Store a file into an archiving library
	 * Moves the file if <code>move</code> is true, copies it otherwise.
	 * @param url source file Url
	 * @param destination the library name
	 * @return The new Url
	 */
	private String storeContentIntoLibrary(String url, long blobSize, String destination, boolean move) throws Exception
	{
		long startTime = new Date().getTime();
		List<Extension> ext = ExtensionManager.getExtension((StorageUtilities.getStorageMethodFromUrl(destination)).substring(4));
		// A missing extension is an error only when recompressions are not kept in their original
		// directory.
		if(ext.isEmpty() && !mustStoreRecompressionsInTheOriginalDirectory()) { 
			LOGGER.error("Storage.storeContentIntoLibrary: incorrect destination ["+destination+"]");
			throw new Exception("Storage.storeContentIntoLibrary: incorrect destination ["+destination+"]");
		}
		if(StorageUtilities.getFileFromUrl(destination) != null) { 
		    FileRO original = StorageUtilities.getFileFromUrl(url);
		    File destinationFile = new File(StorageUtilities.getFileFromUrl(destination), url.substring(url.lastIndexOf("/")+1));
			if(!move) {
	            FileUtilities.copyFile(original.getPath(), destinationFile.getPath(), /*keeps a backup*/true);
	            //so we return destination
	            return destination+File.separator + url.substring(url.lastIndexOf("/")+1);
			}
			else	{
	            FileRO.throwIOExceptionIfReadOnly(original, url);
			    // A move happens when the source still exists, or the destination is missing or
			    // has the wrong length. A missing source with a destination of the right length
			    // counts as already moved and falls through to the extension step.
			    if(original.exists() || !destinationFile.exists() || destinationFile.length() != blobSize) {
			        if(!FileUtilities.moveFile(original, destinationFile, /*keep backup*/true)) { //We can't accept a new path
		                throw new IOException("Storage.storeContentIntoLibrary in same directory as original:" + "Impossible to move ["+original+"] to ["+destinationFile+"]");
		            }
		            //so we return destination
		            return destination+File.separator + url.substring(url.lastIndexOf("/")+1);
			    }
			    LOGGER.warn("original file ["+original+"] doesn't exist anymore but destination ["+destinationFile+"] exists with the correct length. I'll suppose it has already been moved and I won't try to move it again.");
			}
		}
		String newUrl = null;
		try 
		{
			String args[] = new String[1];
			args[0] = "STORE_CONTENT";
			Vector v = new Vector();
			v.addElement(url);
			v.addElement(blobSize);
			v.addElement(move);
			for(Extension anExt : ext) {
				newUrl = (String) anExt.execute(new couple(v, args));
			}
			// A null answer from the last extension is treated as a failure.
			if(newUrl == null) { 
				throw new Exception("Impossible to copy ["+url+"] to ["+destination+"]");
			}
		}
		catch(Throwable t) {
			LOGGER.error("destination ["+destination+"]", t);
			throw new Exception("Storage.storeContentIntoLibrary: destination ["+destination+"] : "+t.toString());
		}
		LOGGER.info("' " + destination+":"+newUrl + " ' "+ StorageUtilities.getFileFromUrl(newUrl).length() + " ' "+ (new Date().getTime() - startTime));
		//so we return destination!
		return destination+ ":" +newUrl;
	}
	/**
	 * True for values that start with "same" and mention "dir" or "location", ignoring case, e.g.
	 * "Same_Directory".
	 */
	private boolean mustStoreRecompressionsInTheOriginalDirectory() {
		String value = thisLorratecApplication.getProperties("storeRecompressionsSpecialLocation", "").toLowerCase();
		return value.startsWith("same") && (value.indexOf("dir") > 0 || value.indexOf("location") > 0);
	}
	/**
	 * Case-sensitive: only values that start with an upper-case LIB: name a library.
	 */
	private String alwaysStoreRecompressionsInLib() {
		String value = thisLorratecApplication.getProperties("storeRecompressionsSpecialLocation", "");
		if(value.startsWith("LIB:")) {
			return value;
		}
		return null;
	}
	
	/**
	 * Asks the library extensions what a backup needs through CHECK_WHAT_TO_BACKUP, passing
	 * document id, element id and size. The last extension's answer is returned; no extension, or
	 * any error, throws.
	 */
	private String checkWhatToBackup(String docId, String elId, long blobSize, String destination) throws Exception
	{
		List<Extension> ext = ExtensionManager.getExtension((StorageUtilities.getStorageMethodFromUrl(destination)).substring(4));
		if(ext.isEmpty()) { 
			LOGGER.error("Storage.checkWhatToBackup: incorrect destination ["+destination+"]");
			throw new Exception("Storage.checkWhatToBackup: incorrect destination ["+destination+"]");
		}
		String result = BACKUP_TME_HEADER;
		try 
		{
			String args[] = new String[1];
			args[0] = "CHECK_WHAT_TO_BACKUP";
			Vector v = new Vector();
			v.addElement(docId);
			v.addElement(elId);
			v.addElement(blobSize);
			for(Extension anExt : ext) {
				result = (String) anExt.execute(new couple(v, args));
			}
			return result;
		}
		catch(Throwable t) {
			LOGGER.error("destination ["+destination+"]", t);
			throw new Exception("Storage.checkWhatToBackup: destination ["+destination+"] : "+t.toString());
		}
	}
	
    
	/**
	 * Loads the document headers and icons and passes them, with the element's backup location, to
	 * each extension as STORE_HEADER. An extension answering with
	 * StorageInstructionNonSupportedException ends the call quietly, and a null final answer
	 * throws.
	 */
	private void storeHeaderIntoLibrary(String docId, String destination, String elementBackupPath) throws Exception
	{
		List<Extension> ext = ExtensionManager.getExtension((StorageUtilities.getStorageMethodFromUrl(destination)).substring(4));
		if(ext.isEmpty()) { 
			LOGGER.error("Storage.storeContentIntoLibrary: incorrect destination ["+destination+"]");
			throw new Exception("Storage.storeContentIntoLibrary: incorrect destination ["+destination+"]");
		}
		String headerUrl = null;
		try
		{
			DocMM doc = mLorratecSQL.getDocHeaders(docId, UserIdentification.getAdminUserIdentification(), true, true);
			mLorratecSQL.getIcons(doc);
			String args[] = new String[1];
			args[0] = "STORE_HEADER";
			Vector v = new Vector();
			v.addElement(doc);
                        v.addElement(elementBackupPath);
			for(Extension anExt : ext) {
				Object respons = anExt.execute(new couple(v, args));
				if(respons instanceof StorageLibrary.StorageInstructionNonSupportedException) {
					return;
				}
				headerUrl = (String) respons;
			}
			if(headerUrl == null) {
				throw new Exception("Storage.storeHeaderIntoLibrary: impossible to store header for ["+docId+"]");
			}
			return;
		}
		catch(Throwable t) {
			throw new Exception("Storage.storeHeaderIntoLibrary: destination ["+destination+"] : "+t.toString(), t);
		}
	}
	
	/**
	 * True only when the URL resolves to an existing directory.
	 */
	private static boolean checkPath(String path)
	{
        File f = StorageUtilities.getFileFromUrl(path);
        if(f == null)       return false;
		if(!f.exists())		return false;
		if(!f.isDirectory())	return false;
		return true;
	}
	
	/**
	 * For each storage path, looks up every listed file in MMel by its exact DB: URL. Files with
	 * no row are logged, collected for an error mail, and subtracted from the in-memory occupation
	 * and from sumConsumed, but they are not deleted. Once the figure drops below the target, the
	 * rest of the listing and all later paths are skipped. Returns the lowered figure in KB.
	 */
	private static long checkFilesOutsideDB(DBmaintenance DBmaintObject, long sumConsumed, long targetCapacity)
	{
		String[] listing = null;
		String path = null;
		String sql = null;
		ResultSet rs = null;
		File f = null;
		boolean finished = false;
		
		String filesNotPresent = "";
		
		for(StoragePath storagePath : storagePaths)
		{
			LOGGER.info("checking directory "+storagePath.getPath());
			listing = new File(storagePath.getPath()).list();
			// URLs are rebuilt as 'DB:' plus the path with '/' separators and a trailing '/', so a
			// match needs the exact text, letter case included.
			path = "DB:" + storagePath.getPath().replace(File.separatorChar, '/') + "/";
			if(listing != null) {
				for(int j=0; j < listing.length && !finished; j++)
				{
					try
					{
						sql = "SELECT elI FROM MMel WHERE url='" + path + listing[j] + "';";
						rs = DBmaintObject.executeQuery(sql);
						if(!rs.next()) {
							f = StorageUtilities.getFileFromUrl(path + listing[j]);
							
							synchronized (storagePath) 
							{	
								// In memory only, so the row of a DbCachedStoragePath keeps
								// counting these files.
								storagePath.addToCurrentOccupationOnlyInMemory(-(f.length()/1024));
							}
							sumConsumed -= f.length()/1024;
								
							//write str : element to be deleted
							CLEANING_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": file ["+ path+listing[j]+"] (" + f.length() + " bytes) should be deleted by checkFilesOutsideDB");
							filesNotPresent += "["+path + listing[j]+"]";
							if(sumConsumed < targetCapacity) {
								finished = true;
							}
						}
					}
					catch(Throwable e){LOGGER.error(e.getMessage(), e);}
					finally {
						try {
					        if(rs != null && rs.getStatement() != null) {
					            rs.getStatement().close();
					        }
						}
						catch (SQLException e) {
						    LOGGER.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		
        // One mail lists every unreferenced file found in this pass.
        if(!filesNotPresent.isEmpty()) {
            System_Out_Display.addSaveMailError("There are files in the StoragePaths not referenced by the DB:\n"+filesNotPresent);
        }
        
		return sumConsumed;
	}
	
	/**
	 * Points the element's MMel row at newUrl. A null newUrl stores an empty string, writes the
	 * element's status and, with deleteThumbsOnDelete_url, clears iconUrl. A null element does
	 * nothing.
	 */
	private void updatePathInDB(LorratecSQL dbObject, basicElHeader element, String newUrl) throws SQLException, NoDBconnectionException
	{
		if(element == null) {
			return ;
		}
		LOGGER.info("elI = ["+element.getI()+"] from ["+element.getUrl()+"] to ["+newUrl+"], new status = ["+element.getStatus()+"]");
		String sql = "UPDATE MMel SET url=";
		if(newUrl != null){
			sql += "'"+newUrl+"'";
		}
		else{
			sql += "''";
		}
		if(newUrl == null) {
		    if(deleteThumbsOnDelete_url) {
		        sql += ", iconUrl=null";
		    }
			sql += ", status="+util_2.Quote(element.getStatus());
		}
		sql += " WHERE elI="+element.getI()+";";
		dbObject.executeUpdate(sql);
	}

	/**
	 * updates or resets to null the url backup of an element in db
	 * @param backupUrl the new backup url or <code>null</code>
	 * @param updateStatus if true, the archiving status is set to [ARCHD]
	 * @return sql if need to execute it later, null otherwise
	 */
	public static String updateBackupPathInDB(LorratecSQL lorratecSQl, String elId, String backupUrl, boolean updateStatus) {
		// Builds one UPDATE that sets urlBackup, or NULL when backupUrl is null. When updateStatus
		// is set, it also writes the status read from MMel with [ARCHD] added by
		// basicElHeader.setArchivingStatus; if that read fails, the status part is left out.
		// Returns null after a successful update, and the statement text when the update fails so
		// it can be retried later.
		String sql = "UPDATE MMel SET urlBackup =";
		if(backupUrl != null){
			sql += "'"+backupUrl+"'";
		}
		else{
			sql += "null";
		}
		if(updateStatus){
                        ResultSet rs = null;
                        try {
                            rs = lorratecSQl.executeQuery("SELECT status FROM MMel WHERE elId="+util_2.Quote(elId)+";");
                            String status = "";
                            if(rs.next()) {
                                status = rs.getString("status");
                            }
                            status = basicElHeader.setArchivingStatus(status, "[ARCHD]");
                            sql +=", status="+util_2.Quote(status);
                        }
                        catch(Throwable t) {
                            LOGGER.error("Storage.updateBackupPathInDB("+elId+") : " + t.toString(),t);
                        }
                        finally {
                            try {
                                if(rs != null && rs.getStatement() != null) {
                                    rs.getStatement().close();
                                }
                            }
                            catch (SQLException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
		}
		sql += " WHERE elId="+util_2.Quote(elId)+";";
		try {
			LOGGER.info("sql = ["+sql+"]");
			LorratecSQL.executeUpdate(lorratecSQl, sql);
		}
		catch(Throwable e) {
			LOGGER.error(e.getMessage(), e);
			return sql;
		}
		return null;
	}
	
	/**
	 * Sends CHECK_MEDIA_FINALISATION to every library that checkOnDeleteValidity registered.
	 */
	void checkLibraryMediaBurned() {
		Enumeration libraries = storageLibraries.elements();
		StorageLibrary theLib = null;
		while(libraries.hasMoreElements()) {
			theLib = (StorageLibrary) libraries.nextElement();
			String args[] = new String[1];
			args[0] = "CHECK_MEDIA_FINALISATION";
			theLib.execute(new couple(null, args));
		}
	}
	
	/**
	 * Distinct non-null backup destinations, in the order of storagePaths.
	 */
	public List getUniqueBackupPaths() {
		Vector uniquePaths = new Vector();
		for (StoragePath storagePath : storagePaths) {
			if (storagePath.getBackup()!=null && !uniquePaths.contains(storagePath.getBackup())) {
				uniquePaths.addElement(storagePath.getBackup());
			}
		}
		return uniquePaths;
	}

	/**
	 * Searches each thumb path for a file whose name contains elId. The first directory with
	 * exactly one match returns its full path. A directory with several matches ends the search
	 * with null, since the id also matches longer names: elId 12 matches both 12.tmi and 123.tmi.
	 */
	public String findIconUrl(String elId) {
        for(int i=0; i<thumbPaths.size(); i++)
        {
            File f = new File(thumbPaths.elementAt(i));
            String list[] = f.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                            if(name.contains(elId)) {
                                    return true;
                            }
                            return false;
                    }
            });
            if(list != null) {
                if(list.length == 1) {
                    return f.getAbsolutePath()+File.separator+list[0];
                }
                else if(list.length > 1) {
                        LOGGER.error("Storage.findIconUrl("+elId+"): several files correspond" + (list.length < 6 ? " : "+String.join(", ", list) : ""));
                        return null;
                }
            }
        }
        return null;        
	}

    /**
     * Deletes the given files in one batch, then, for each DB: file that is gone, lowers the
     * matching storage path by the size stored in the map. Under RETRY, files still present are
     * retried once on a new thread with RETRYING, which first sleeps for
     * storage.delete.retry.delay (30 seconds by default). Under RETRYING or NEVER_RETRY they are
     * written to the not-deleted log.
     */
    public void batchDeleteFiles(Map<String, Long> documentToDelete, final BatchDeleteStatus retry) {
		if(BatchDeleteStatus.RETRYING.equals(retry)) {
			try	{
				final long retryTime = thisLorratecApplication.getDurationProperty("storage.delete.retry.delay", "30 sec");
				LOGGER.info("Retrying deletion in " + String.valueOf(retryTime) + " milliseconds");
				Thread.sleep(retryTime);
			} catch(InterruptedException e)
			{
				LOGGER.error("Error retrying deleting documents", e);
			}
		}
		// batchDeleteSub also removes from documentToDelete the entries it will not delete, so
		// those are neither checked nor retried below.
		batchDeleteSub(documentToDelete);

		// Check which files were not effectively deleted, update storage sizes
		Map<String, Long> remainingDocs = new HashMap<String, Long>();
		boolean undeletedFile = false;
		StringBuilder unDeletedSb = null;

		for(String url : documentToDelete.keySet()) {
			FileRO f = StorageUtilities.getFileFromUrl(url);
			if(f.exists()) {
				if(BatchDeleteStatus.RETRYING.equals(retry) || BatchDeleteStatus.NEVER_RETRY.equals(retry)) {
					if(unDeletedSb == null) {
						unDeletedSb = new StringBuilder();
					}
					unDeletedSb.append(util_2.getStringFromCalendar(Calendar.getInstance(), 1)).append(" : ").append(url).append("\n");
					undeletedFile = true;
				} else {
					remainingDocs.put(url, documentToDelete.get(url));
				}
				continue;
			}
			//Need to remove the file's size from its storage path
			if(url.startsWith("DB:")) {
				String urlToTest = StorageUtilities.getFileNameFromUrl(url);
				if(urlToTest != null) {
			urlToTest = FileUtilities.convertPathToSlash(urlToTest);
				    for(StoragePath storagePath : storagePaths) {
						// Matching here ignores case, unlike the prefix test in storeContent.
						if(urlToTest.toLowerCase().startsWith(FileUtilities.convertPathToSlash(storagePath.getPath()).toLowerCase())) {
							long sizeOfTheElement = 0;
							try {
								// The map value is passed directly to updateStoragePaths as the
								// decrease.
								sizeOfTheElement = documentToDelete.get(url);
								updateStoragePaths(storagePath, -sizeOfTheElement);
							} catch(Throwable t) {
								LOGGER.error("trying to delete ["+url+"] of size "+sizeOfTheElement, t);
							}
							break;
						}
					}
				}
			}
		}
		if(unDeletedSb != null) {
			NOT_DELETED_LOGGER.info(unDeletedSb.toString());
		}

		// remainingDocs is filled only under RETRY, so at most one retry thread is started per
		// call.
		if(BatchDeleteStatus.RETRY.equals(retry) && !remainingDocs.isEmpty()) {
			Thread deleteThread = new Thread(new Runnable() {
				public void run() {
					batchDeleteFiles (remainingDocs, BatchDeleteStatus.RETRYING);
				}
			});
			LOGGER.error("Some documents couldn't be deleted. Retrying to delete them.");
			deleteThread.start();
		} else if(undeletedFile){
			for(final String url : remainingDocs.keySet()) {
				FileRO f = StorageUtilities.getFileFromUrl(url);
				f.deleteOnExit();
			}
		}
	}
	/**
	 * execute batch delete for all provided files in argument i.e. documentsToProcess
	 * For the remaining files i.e. those not deleted , this will retried
	 *
	 * @param documentToDelete documents to process
	 */
	public static void batchDeleteSub(Map<String, Long> documentToDelete) {
		// Writes a batch file of DEL "<path>" /F /Q lines into localTempPath, runs it, logs its
		// merged output and waits for it, then deletes the file. Entries that are null, that
		// contain neither tmi nor tme, or that are read-only are removed from documentToDelete and
		// not deleted. Errors are only logged.
		StringBuilder commandSb = new StringBuilder();
		Date now = new Date();
		Process process = null;
		File tmpBatchFile = null;

		// Iterating over a copy lets entries be removed from documentToDelete inside the loop
		// without a ConcurrentModificationException.
		Map<String, Long> documentsToProcess = new HashMap<String, Long>(documentToDelete);

		try
        {
			// The name includes the current time in milliseconds, so batches started at different
			// moments use different files.
			tmpBatchFile = new File(thisLorratecApplication.getProperties("localTempPath") + "/deleteBatch_" +now.getTime()+".bat");
			FileWriter fw = new FileWriter(tmpBatchFile, true);

			//remove all files and paths that are not processed
			for(String url : documentsToProcess.keySet()) {
				if(url == null || (!url.contains("tmi") && !url.contains("tme"))) {
					documentToDelete.remove(url);
					continue;
				}
			
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Batch deleting the following url : " + url);
				}
				FileRO file = StorageUtilities.getFileFromUrl(url);
				//never try and auto delete a read-only file!
				if(file.isReadOnly()) {
					documentToDelete.remove(url);
				} else {
					String fileUrl = file.getAbsolutePath();
					// DEL takes backslash paths; the path is quoted so that names with spaces
					// work.
					fileUrl = fileUrl.replace("/", "\\");
					fw.append("DEL \"").append(fileUrl).append("\" /F /Q").append("\n"); // /F forces deletion, /Q removes confirmation
				}
			}
			
			//quit execution when batch executed
			fw.append("@%COMSPEC% /C exit 1");
			fw.flush();
			fw.close();

			commandSb.append(tmpBatchFile.getAbsolutePath());
			

			ProcessBuilder pb = new ProcessBuilder(commandSb.toString());
			// Merging stderr into stdout lets one reader show both streams, so the process is not
			// blocked on an unread error stream.
			pb.redirectErrorStream(true); //Allows us to listen only to the input stream and yet get the error messages of batch scripts

			process = pb.start();

			BufferedReader reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if(!line.isEmpty()){
					LOGGER.info(line);
				}
			}

			// The output has been read to its end before waiting, so the batch cannot stall on a
			// full output pipe.
			process.waitFor();

		} catch(IOException | InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			if(process != null) {
				process.destroy();
			}
			if(tmpBatchFile != null) {
				tmpBatchFile.delete();
			}
		}
	}

	/**
	 * Builds the extra GUI text from both flags; with both set it shows "SYSTEM FULL !!!" and
	 * "BUFFER DISK FULL !!!" on separate lines.
	 */
	private static void updateGUI()
	{
		String additionalMessage = (Storage.isFull_RefuseNewDocs() ? "SYSTEM FULL !!!\n" : "") + 
			(Storage.isBufferDiskFull() ? "BUFFER DISK FULL !!!\n" : "");
		thisLorratecApplication.updateRefuseIncomingConnectionsGUI(additionalMessage);
	}

	/**
	 * Raises the emergency under emergencyCode and records it in failures so that a later success
	 * can be reported.
	 */
	private void treatStorageError(String emergencyCode, String message) {
		if(WatchdogManager.getInstance().isEnabled()) {
			LOGGER.error(message);
			WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", emergencyCode, message);
		}
		else {
			System_Out_Display.addEmergency(message);
		}
		failures.put(emergencyCode, message);
	}
	/**
	 * Only codes recorded by treatStorageError get a completion report.
	 */
	private void handleIfWasPreviouslyInError(String emergencyCode) {
		if(failures.containsKey(emergencyCode)) {
			String msg = "Document ["+emergencyCode+"] correctly stored";
			if(WatchdogManager.getInstance().isEnabled()) {
				WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage_process", emergencyCode, msg);
			}
			else {
				System_Out_Display.removeEmergency(emergencyCode, msg);
			}
		}
	}


	/**
	 * Shows the storage figures in the online info table under Lorratec/Storage.
	 */
	private static class StorageOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

		public int[] getColumnWidth() { return null; }
		public String getName()	 { return "Storage";
		}
		public Vector getPath()	 { return VectorUtilities.newVector("Lorratec");
		}

		/**
		 * Rows are one total per disk sorted by disk name, a separator, the grand total, another
		 * separator, and then one row per path. Figures are KB divided by 1024 with integer
		 * division, so 51199 KB shows as 49 MB.
		 */
		public TableModel getTableModel() {
			DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Path","Max (MB)","Consumed (MB)","Backup", "On delete", "After Clean (MB)"},0);
			long sumMax = 0;
                        long sumConsumed = 0;
			long sumAfterClean = 0;
			Hashtable<String, StoragePath> disks = new Hashtable();
	    	for(StoragePath storagePath : storagePaths)
	    	{
	    		sumMax += storagePath.getMaxOccupation();
	    		sumConsumed += storagePath.getCurrentOccupation();
	    		sumAfterClean += storagePath.getOccupationLeftAfterClean();
	    		String disk = FileUtilities.extractDiskNameFromPath(storagePath.getPath());
	    		if(disks.get(disk) == null) {
	    			// Disk totals use new plain StoragePath objects, so summing changes no stored
	    			// path and no database row.
	    			disks.put(disk, new StoragePath(disk, storagePath.getCurrentOccupation(), storagePath.getMaxOccupation(), storagePath.getOccupationLeftAfterClean(), storagePath.getOnDelete(), storagePath.getBackup()));
	    		}
	    		else {
	    			StoragePath sp = disks.get(disk);
	    			sp.addToCurrentOccupation(storagePath.getCurrentOccupation());
	    			sp.addToMaxOccupation(storagePath.getMaxOccupation());
	    			sp.addToAfterCleanOccupation(storagePath.getOccupationLeftAfterClean());
	    		}
	    	}
	    	List<String> listOfDisks = Collections.list(disks.keys());
	    	Collections.sort(listOfDisks);
	    	for(String disk : listOfDisks) {
		        model.addRow(new Object[]{"TOTAL ("+disk+"):",disks.get(disk).getMaxOccupation()/1024,disks.get(disk).getCurrentOccupation()/1024,"","",disks.get(disk).getOccupationLeftAfterClean()/1024});
	    	}
	        model.addRow(new Object[]{"============================","============================","============================","============================","============================","============================"});
	        model.addRow(new Object[]{"TOTAL:",sumMax/1024,sumConsumed/1024,"","",sumAfterClean/1024});
	        model.addRow(new Object[]{"============================","============================","============================","============================","============================","============================"});
	    	for(StoragePath storagePath : storagePaths)
	    	{
		        model.addRow(new Object[]{storagePath.getPath(),
                		storagePath.getMaxOccupation()/1024 + (storagePath.isDeleteOnlyStoragePath() ? "[DELETE ONLY]" : ""),
                		storagePath.getCurrentOccupation()/1024 + (storagePath.isDeleteOnlyStoragePath() ? "[DELETE ONLY]" : ""),
                		storagePath.getBackup(),
                		storagePath.getOnDelete(),
                        storagePath.getOccupationLeftAfterClean()/1024});
	    	}
	        return model;
	    }

		/* This method can be overloaded to provide a customized pop-up menu.
		 * Beware that it is called in the table-model Thread. Therefore, its running must be short.
		 * Otherwise, you are dealing with a jammed table...
		 */
		public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame)
		{
		    JPopupMenu p= new JPopupMenu();
		    // localSQLConfigPath is preferred, with localCfgPath used when it is unset or empty.
		    String configPath=thisLorratecApplication.getProperties("localSQLConfigPath");
		    if(configPath==null || configPath.isEmpty()) {
                configPath=thisLorratecApplication.getProperties("localCfgPath");                                
		    }
			File propsFile=new File(configPath+"/database.properties");
			// The open-file entry appears only when database.properties exists; the open-folder
			// entry is always added.
			if (propsFile.exists()){
			    p.add(new FileActions.OpenFileAction(propsFile));
			}
			p.add(new FileActions.OpenContainingFolderAction(DatabasePropertiesReader.getConfigFile()));
			
			return p;
		}
	}

	/** client method to test the presence of files
	 * @param checksResult list of failed tests
	 * @param checksToPerform list of fields to check (can be null). Called from Client and Server
	 * @param mustExist false means performing the test only if the field exists
	 * @param testFilePresence if fields should be tested as 'url' field and thus if the file should
	 * be tested for existence
	 */
    public void checkStorageCommitment(Vector<couple> checksResult, Vector<couple> checksToPerform, boolean mustExist, boolean testFilePresence) {
    	// Runs each requested check and appends (elId, problem) couples to checksResult. A check
    	// with source "tdb" compares annotation URIs through MeasureService. Any other check
    	// fetches the named field of the document found by docID or originalDocId, then tests
    	// nullness, like and not-like patterns, equality and, when asked, file presence. An
    	// exception in one item is recorded for that item, and checking goes on with the next.
    	boolean realTapes = getInstance().isRealTapes();
    	String s = "checksToPerform: (";
    	if(checksToPerform == null) {
    		s += "null)";
    	}
    	else {
    		s += checksToPerform.size()+" tests) : ";
    		for(int i=0; i<Math.min(3, checksToPerform.size()); i++) {
    			s += checksToPerform.elementAt(i)+";";
    		}
    	}
    	LOGGER.info("realTapes = "+realTapes+", mustExist = "+mustExist+", testFilePresence="+testFilePresence+", "+s);
    	if(realTapes && testFilePresence) {
    		LOGGER.info("real tapes ==> I won't check the presence of LIB: files");
    	}
        if(checksToPerform == null) {
            return;
        }

        for(couple checkItem : checksToPerform) {
            String elId = null;
            if(checkItem != null) {
                elId = (String)checkItem.getFirst();
            }
            try {
                Vector<StorageCommitment_FieldToTest> testsForThisElement = (Vector<StorageCommitment_FieldToTest>) checkItem.getSecond();
                for(StorageCommitment_FieldToTest test : testsForThisElement) {
                    // A null test records a problem and skips the rest of this element's tests.
                    if(test == null) {
	                    checksResult.addElement(new couple(elId, "There must be sth to test"));
	                    break;
                    }
                    if ("tdb".equalsIgnoreCase(test.source)) {
	                	// Runs only when equality is required and URIs were given; other tdb tests
	                	// add nothing.
	                	if (test.mustEqual && test.valuesList!= null && !test.valuesList.isEmpty()){
	                		List<URI> uriList = test.valuesList.stream()
		                    		.map(u -> URI.create(u))
		                    		.collect(Collectors.toList());
	                		Map<URI, List<String>> existingAnnotations =
		                    		MeasureService.getInstance().getExistingAnnotationInternalIdMapFromUriList(uriList);
	                		Set<URI> existingAnnotationUris = existingAnnotations.keySet();
	                		List<URI> missingAnnotationUris = new ArrayList<>();
	                		List<URI> noTargetElIdLinked = new ArrayList<>();
	                		List<URI> differentTargetElIdLinked = new ArrayList<>();
		                	// An annotation with no target is listed once, and one whose targets
		                	// exclude elId is listed as having a different target. A null target
		                	// list falls only in the first group, while an empty one falls in
		                	// both.
		                	for (Map.Entry<URI, List<String>> entry : existingAnnotations.entrySet()){
		                		List<String> targetElIds = entry.getValue();
		                		if ((targetElIds == null || targetElIds.isEmpty()) && !noTargetElIdLinked.contains(entry.getKey())){
		                			noTargetElIdLinked.add(entry.getKey());
		                		}
		                		if (targetElIds!= null && !targetElIds.contains(elId) && !differentTargetElIdLinked.contains(entry.getKey())){
		                			differentTargetElIdLinked.add(entry.getKey());
		                		}
		                	}
		                	//Looking for annotations with no target linked and how many
		                	if (!noTargetElIdLinked.isEmpty()){
		                    	// Target problems are raised only as emergencies; they are not
		                    	// added to checksResult.
		                    	String error = "The following annotations have no target elId: <"
		                    			+ noTargetElIdLinked.stream()
		                    				.map(u -> String.valueOf(u))
		                    				.collect(Collectors.joining("> <"))
		                    			+ ">";
		                    	if(WatchdogManager.getInstance().isEnabled()) {
		                            LOGGER.error(error);
		                            WatchdogManagerHelper.notifyTaskFailed(
		                            		WatchdogManager.getInstance(), "storage_check",
		                            		"annotation-consistency", error);
		                        }
		                        else {
		                            System_Out_Display.addEmergency(error);
		                        }
		                	}
		                    if (!differentTargetElIdLinked.isEmpty()){
		                    	String error = "The following annotations have target elId different from target elId on the source server: <"
		                    			+ differentTargetElIdLinked.stream()
		                    				.map(u -> String.valueOf(u))
                							.collect(Collectors.joining("> <"))
	                                    + ">";
		                    	if(WatchdogManager.getInstance().isEnabled()) {
		                    		LOGGER.error(error);
		                    		WatchdogManagerHelper.notifyTaskFailed(
		                    				WatchdogManager.getInstance(), "storage_check",
	                                        "annotation-consistency", error);
		                    	}
		                    	else {
		                    		System_Out_Display.addEmergency(error);
		                    	}
		                    }
		                	//fill missing number of annotation
		                	for (URI sourceUri : uriList){
		                		// Each requested URI missing on this server is listed once and
		                		// returned to the caller as a TDB_MISSING_ANNOTATIONS response.
		                		if (!existingAnnotationUris.contains(sourceUri) && !missingAnnotationUris.contains(sourceUri)){
		                			missingAnnotationUris.add(sourceUri);
		                		}
		                	}
		                	if (!missingAnnotationUris.isEmpty()){
		                		StorageCommitment_Response response =
		                				new StorageCommitment_Response(
		                						StorageCommitment_ResponseType.TDB_MISSING_ANNOTATIONS,
		                						"Missing annotation URIs in the remote server");
		                		response.setValuesList(missingAnnotationUris.stream()
		                				.map(u -> String.valueOf(u))
		                				.collect(Collectors.toList()));
		                		checksResult.add(new couple(elId, response));
		                	}
		            	}
                    }
                    else {
                    	String docID = DocMM.getDocIdFromElementId(elId);
                    	// The document may be found by its own id or through originalDocId.
                    	ResultSet rs = mLorratecSQL.executeQuery("SELECT docI FROM MMDoc WHERE docID="+util_2.Quote(docID)+" OR originalDocId="+util_2.Quote(docID)+";");
                        try {
                        String value = null;
                        if(rs.next()) {
                            int docI = rs.getInt("docI");
                            closeStatement(rs);
                            // Only the first element row of the document is tested. test.name is
                            // quoted as an identifier, so a table-qualified name such as MMel.url
                            // works.
                            rs = mLorratecSQL.executeQuery("SELECT "+quoteIdentifier(test.name)+" FROM MMel, JoinDocEl WHERE JoinDocEl.elI=MMel.elI AND docI="+docI+";");
                            if(rs.next()){
                                Object object = rs.getObject(1);
                                // A failed null test records a problem and skips the remaining
                                // tests for this element.
                                if(test.testNull != null) {
                                    if(test.testNull) {
                                        if(object != null) {
                                            checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Should be null"));
                                            break;
                                        }
                                    }
                                    else if(object == null) {
                                        checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Should be not null"));
                                        break;
                                    }
                                }
                                if(object != null) {
                                    value = object.toString();
                                }
                                // Patterns use backslash as the escape character; a null value
                                // fails both the like and the not-like test.
                                if(test.testLike != null && (value==null || !util_2.wildcardEqualMultiple(value, test.testLike, "\\", false))) {
                                    checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Value ["+value+"] should be like ["+test.testLike+"]"));
                                }
                                if(test.testNotLike != null && (value==null || util_2.wildcardEqualMultiple(value, test.testNotLike, "\\", false))) {
                                	checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Value ["+value+"] should NOT be like ["+test.testNotLike+"]"));
                                }
                                // A null value passes only when valueToEqual is also null; a
                                // non-null value must equal it exactly.
                                if(test.mustEqual) {
                                	if(value == null){
                                		if(test.valueToEqual != null){
		                                	checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Value ["+value+"] should equal ["+test.valueToEqual+"]"));
                                		}
                                	}
                                	else if(test.valueToEqual == null || !value.equals(test.valueToEqual)){
                                    	checksResult.addElement(new couple(elId, "Field ["+test.name+"]. Value ["+value+"] should equal ["+test.valueToEqual+"]"));
                                    }
                                }
                                if(testFilePresence) {
                                	if(!StorageUtilities.testFileExists(test.name, value, realTapes)) {
                                		checksResult.addElement(new couple(elId, "Field ["+test.name+"]. File not found on disk"));
                                	}
                                }
            	            }
            	            else {
    	            			LOGGER.error("Database inconsistency : no element for DocId "+docID);
            	            }
                        }
                        else {
                            // A missing document is reported only when mustExist is set, and
                            // either way it ends this element's tests.
                            if(mustExist) {
                                checksResult.addElement(new couple(elId, "Must exist and not found"));
                            }
                            break;
                        }
                        }
                        finally {
                            // The first statement is closed inside once the document is found;
                            // this closes whichever statement rs holds last.
                            closeStatement(rs);
                        }
                    }
                }
            }
            catch(Throwable t){
            	// Recorded against elId, which is null when the item itself was null.
            	LOGGER.error("checking ["+checkItem+"]", t);
                checksResult.addElement(new couple(elId, t.toString()));
            }
        }//e-for()
	}

	/** Closes the statement behind a result set, logging any error.
	 */
	private static void closeStatement(ResultSet rs) {
		// A null result set, or one without a statement, is ignored.
		try {
			if(rs != null && rs.getStatement() != null) {
				rs.getStatement().close();
			}
		}
		catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/** Quotes a (possibly table-qualified) column name as an SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		// Wraps each dot-separated part in backticks and doubles any backticks inside: MMel.url
		// gives `MMel`.`url`, and a`b gives `a``b`. Splitting with limit -1 keeps empty parts, so
		// "a.." gives three parts. A null or empty name throws IllegalArgumentException.
		if(name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Invalid field name");
		}
		StringBuilder sb = new StringBuilder();
		for(String part : name.split("\\.", -1)) {
			if(sb.length() > 0) {
				sb.append('.');
			}
			sb.append('`').append(part.replace("`", "``")).append('`');
		}
		return sb.toString();
	}

	/** archiving operation based
	 * @return true if the storage paths are real tapes
	 */
	private boolean isRealTapes() {
		// Looks only at the first storage path, whose LIB: policy, or else whose LIB: backup,
		// names the library. Returns true when any StorageLibraryManual extension of that library
		// answers IS_REAL_TAPES with true, and false on any error.
		if(storagePaths == null || storagePaths.isEmpty()) {
			return false;
		}
		StoragePath firstSP = storagePaths.firstElement();
		//firstly check onDelete (backup is a kind of extra feature)
		String policy = null;//onDelete without prefix
		if(firstSP.getOnDelete().startsWith("LIB:")) {
			policy = firstSP.getOnDelete();
		}
		else if(firstSP.getBackup() != null && firstSP.getBackup().startsWith("LIB:")) {
			policy = firstSP.getBackup();
		}
		if(policy == null) {
			return false;
		}
        List<Extension> ext = ExtensionManager.getExtension(policy.substring(4));
        if(ext == null || ext.isEmpty()) {
        	return false;
        }
        for (Extension anExt : ext) {
        	if (anExt instanceof StorageLibraryManual) {
        		try {
					String args[] = new String[1];
					args[0] = "IS_REAL_TAPES";
					Vector v = new Vector();
					Boolean realTape = (Boolean)anExt.execute(new couple(v, args));
					if(realTape != null && realTape) {
						return true;
					}
        		}
        		catch(Throwable t) {
        			LOGGER.error("Problem", t);
        			return false;
        		}
        	}
        }
        return false;
	}
	
	
	/**
	 * Null, blank or unresolvable URLs give false.
	 */
	public static boolean checkIfFileExists(String url){
        File f = null;
        if(url != null && !url.trim().isEmpty()) {
            f = StorageUtilities.getFileFromUrl(url);
        }
        if(f != null && f.exists()) {
            return true;
        }
        return false;
    }
	
}
