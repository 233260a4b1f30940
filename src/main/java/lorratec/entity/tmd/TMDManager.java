/*
 * Keeps stored files within a size limit from a background thread that the constructor starts. The
 * thread first polls once per second until FolderManager reports it is initialised. After that it
 * wakes every 20 seconds and, once the configured interval has passed, compares the total file
 * length with the maximum. When the total is too large, it deletes entries in the order
 * getRoughInfosByFileDate returns them until the total would reach the after-clean size. Deletion
 * is held back, and the TmdThread told so, while any selected file is unsent, unless
 * deleteFilesEvenIfNotSent was called. stop ends the loop.
 */
package lorratec.entity.tmd;

import java.util.Hashtable;
import java.util.Vector;

import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * This class manages the total storage used by the TMD.
 * 
 */
public class TMDManager implements Runnable {
	/**
	 * The loop runs while status is not STATUS_MUST_EXIT, and only stop sets that value.
	 */
	private static final int STATUS_NORMAL = 1;
	private static final int STATUS_MUST_EXIT = 2;

	private TmdThread tmm = null;
	private Thread managerThread = null;
	private int status = TMDManager.STATUS_NORMAL;
	
	/**
	 * Times are in milliseconds. The interval is read in minutes and both size limits in
	 * megabytes, and the constructor converts them.
	 */
	private long nextStorageOccupationCheckTime = -1;
	private long storageOccupationCheckInterval = -1;
	private long dbSizeMax = -1;
	private long dbSizeAfterClean = -1;
	private long lastTotalDBSize = -1;
	private static TMDManager instance = null;
	
	// files selected for deletion that haven't been sent yet, keyed by their real name
	private Hashtable filesToDeleteUnsent = new Hashtable();
	/**
	 * Set by deleteFilesEvenIfNotSent and cleared only after a check that actually deletes, so one
	 * request covers the next over-limit check.
	 */
	private boolean forceDeleteOfFilesEvenIfUnsent = false;
	/**
	 * Constructor
	 * @param tmm is the TmdThread that is doing the work for storing on disk
	 */
	public TMDManager(TmdThread tmm) {
		this.tmm = tmm;	
		instance = this;

		try {
			// Minutes to milliseconds: a value of 30 gives 1800000. A missing or unparsable value
			// falls back to 60 minutes.
			storageOccupationCheckInterval=  thisLorratecApplication.getLongProperty("storageOccupationCheckInterval")*60000;
		} catch(Throwable t) {
			System_Out_Display.addSaveError("TMDManager: property 'storageOccupationCheckInterval' value ["+thisLorratecApplication.getProperties("storageOccupationCheckInterval")+"] not valid: using 60 minutes instead");
			storageOccupationCheckInterval = 60*60000;
		}		
		// Due at once, so the first pass of the loop after initialisation runs a check.
		nextStorageOccupationCheckTime = System.currentTimeMillis();
		
		
		try {
			dbSizeMax = thisLorratecApplication.getLongProperty("DBsizeMaximum");			
			// Megabytes to bytes: 1000 becomes 1048576000.
			dbSizeMax *= 1024*1024;
		} catch(Throwable t) {
			System_Out_Display.addSaveError(t,"Value of DBsizeMaximum ("+thisLorratecApplication.getProperties("DBsizeMaximum")+") not correct. Using 1 GB instead");
			dbSizeMax = 1024*1024*1024L; // 1 GB 
		}

		try {
			dbSizeAfterClean = thisLorratecApplication.getLongProperty("DBsizeAfterClean");			
			dbSizeAfterClean *= 1024*1024;
		} catch(Throwable t) {
			System_Out_Display.addSaveError(t,"Value of DBsizeAfterClean ("+thisLorratecApplication.getProperties("DBsizeAfterClean")+") not correct. Using 950 MB instead");
			dbSizeAfterClean = 950*1024*1024L; // 950 MB
		}

		// The thread starts inside the constructor after all limits are set; instance refers to
		// the most recently built manager.
		managerThread = new Thread(this,"TMDManager");
		managerThread.start();
	}

	/**
	 * Thread mandated function
	 */
	public void run() {		
		boolean firstTime = true;
		boolean initialisationFinished = false;
		try {
			// Waits for FolderManager, polling once per second, because the checks call it without
			// a null test.
			while(!initialisationFinished) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException ie) {				
				}				
				if((FolderManager.getInstance() != null) && (FolderManager.getInstance().isCorrectlyInitialised())) {
					initialisationFinished = true;
				}
			}
			System_Out_Display.addSaveMsg("TMDManager: initialisation finished");
			
			while (status != TMDManager.STATUS_MUST_EXIT) {
				if(!firstTime) {
					try {
						Thread.sleep(1000*20);
					} catch(InterruptedException ie) {				
					}
				}
				firstTime = false;
				// The next due time advances from the previous due time by a fixed interval, not
				// from the current time.
				if(System.currentTimeMillis() > nextStorageOccupationCheckTime) {
					checkDiskUseAndCleanIfNeeded();
					nextStorageOccupationCheckTime += storageOccupationCheckInterval;
				}
			}
			System_Out_Display.addSaveMsg("TMDManager: status is MUST_EXIT ==> stopping");
		} catch(Throwable t) {
			System_Out_Display.addSaveError(t,"Global error in TMDManager: stopping");
		}
	}

	public void stop() {
		status = TMDManager.STATUS_MUST_EXIT;
		managerThread.interrupt();
	}
	/**
	 * get singleton instance
	 * @return TMDManager
	 */
	public static TMDManager getInstance() {
		return instance;
	}
	/**
	 * get DBSizeMax
	 * @return dbSizeMax, the maximum storage size of the TMD
	 */
	public long getDBSizeMax() {
		return dbSizeMax;
	}
	private void checkDiskUseAndCleanIfNeeded() {
		System_Out_Display.addSaveMsg("TMDManager.checkDiskUseAndCleanIfNeeded");
		lastTotalDBSize = FolderManager.getInstance().computeTotalFileLength();
		if(lastTotalDBSize < dbSizeMax) {
			System_Out_Display.addSaveMsg("TMDManager.checkDiskUseAndCleanIfNeeded: DB not full");
			// nothing to do			
			return;
		} else{
			// should delete stuff
			Vector files = FolderManager.getInstance().getRoughInfosByFileDate();
			Vector filesToDelete = new Vector();
			filesToDeleteUnsent.clear();
			long targetSize = lastTotalDBSize;
			// Example: total 1100 MB, after-clean 950 MB, entries of 100 MB then 80 MB. The target
			// goes 1100, 1000, 920, and the loop stops with two entries selected.
			for(int i=0;(i<files.size()) && (targetSize > dbSizeAfterClean);i++) {
				RoughInfo ri = (RoughInfo) files.elementAt(i);
				if(!ri.isAlreadySent()) {
					this.filesToDeleteUnsent.put(ri.getRealName(),ri);
					
				}
				targetSize -= ri.getFileLength();
				filesToDelete.addElement(ri);				
			}
			if(!this.filesToDeleteUnsent.isEmpty()) {
				System_Out_Display.addSaveMsg("TMDManager.checkDiskUseAndCleanIfNeeded: "+filesToDelete.size()+" files should be deleted to set the storage occupation from "+lastTotalDBSize+" to "+targetSize);				
			}

			// If any selected entry is unsent and no forced delete was requested, nothing is
			// deleted, the thread is flagged, and the check repeats at the next due time.
			if( (!filesToDeleteUnsent.isEmpty()) && (!forceDeleteOfFilesEvenIfUnsent) ) {
				System_Out_Display.addSaveError("There are files to delete that haven't been sent. Delaying the delete");
				tmm.setThereAreFilesToBeDeletedThatAreNotSent(true);
				return;
			}
			
			tmm.setThereAreFilesToBeDeletedThatAreNotSent(false);
			for(int i=0;i<filesToDelete.size();i++) {
				RoughInfo ri = (RoughInfo) filesToDelete.elementAt(i);
				FolderManager.getInstance().deleteARoughInfoAndEventuallyFolder(ri);
			}
			
			forceDeleteOfFilesEvenIfUnsent = false;
			System_Out_Display.addSaveMsg("TMDManager.checkDiskUseAndCleanIfNeeded done");
		}
	}

	public void deleteFilesEvenIfNotSent() {
		System_Out_Display.addSaveMsg("TMDManager.deleteFilesEvenIfNotSent");
		forceDeleteOfFilesEvenIfUnsent = true;
	}
	
	/**
	 * Reflects only the latest over-limit check: the set is rebuilt there and left as is by checks
	 * that find the storage below the maximum.
	 */
	public boolean isUnsentAndReadyToBeDeleted(RoughInfo myRoughInfo) {
		if(filesToDeleteUnsent.containsKey(myRoughInfo.getRealName())) {
			return true;
		} else {
			return false;
		}
	}
}
