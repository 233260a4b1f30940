package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.om.dm;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Background thread that periodically refreshes headers, trims the local header cache to the
 * configured size and can offer to close after inactivity.
 */
public class TMRManager extends Thread 
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private boolean stop;
	/**
	 * Percentage of cacheSize allowed before cleaning starts.
	 */
	private static final int securityRatio = 80;
	/**
	 * Static and shared by all instances; recomputed from disk by computeUsedSpace.
	 */
	private static float diskSpaceUsed = 0.0f;
	private String oldestEmFile = null;
	private boolean dontRetryToClean = false; //if an error occurs during the process, stop trying
	private BorneGUI bornegui = null;
	private String refreshRatePropertyValue = "";
	private long refreshRate = TimeUnit.MINUTES.toMillis(5);

	private static long lastTMRWorkedTime = 0;
	private static long maxIdleTimeBeforeClose = 0;
	private static boolean mandatoryOperationFinished = true;
	
	private static List<String> lastLoggedInUser = new ArrayList<>();

	/**
	 * Creates a TMRManager
	 */
	public TMRManager(BorneGUI bg){
		super("TMRManager");
		stop = false;
		bornegui = bg;
		updateRefreshRate();
		maxIdleTimeBeforeClose = thisLorratecApplication.getDurationProperty("maxIdleTimeBeforeClose", "0");
		thisLorratecApplication.getProperties().addEventListener(new IEventListener() {
			public void eventReceived(Event event) {
				if(updateRefreshRate()) {
					// Wakes the run loop so a changed refresh rate takes effect without waiting
					// out the old interval.
					synchronized (TMRManager.this) {
						TMRManager.this.notify();
					}
				}
			}
		});
		
		IEventListener eventListener = new IEventListener() {
			public void eventReceived(Event e) {
				
				if (e instanceof momo.MomoOpenEvent) {
					//a new user tries to open the tmr, so there is a chance for data to be left from another executionn
					String newUser = null;
					momo openedMomo = ((momo.MomoOpenEvent) e).getMomo();
					if (openedMomo != null)
						if (openedMomo.getClientSession() != null)
							newUser = openedMomo.getClientSession().getUserLogin();
					
					// A different login, or none recorded, wipes the whole local header directory
					// so the new user does not see the previous user's cached data.
					if(lastLoggedInUser.isEmpty() || lastLoggedInUser.get(0) == null || !lastLoggedInUser.get(0).equals(newUser)) {
						
						
						//there is no reason to keep last logged in user information from a previous execution 
						lastLoggedInUser.clear();
						lastLoggedInUser.add(newUser);
						
						System_Out_Display.addSaveMsg ("TMRManager: violently cleaning the TMR(HE) cache");
						
						
						try {
							FileUtilities.deleteDir(thisLorratecApplication.getProperties("localHeaderPath"), true, true);
						} catch (FileUtilities.DeleteDirException e2) {								
							System_Out_Display.addSaveError("TMRManager: impossible to clean the cache: " + e2);
						}
					}
				}
			}
		};
		
	
		ClientSessionManager.getEventProducer().addEventListener(eventListener);
		this.start();
	}
	/**
	 * Compute auto refresh rate in milliscons, store in refreshRate 
	 * return true if changed
	 */
	private boolean updateRefreshRate() {
		// Skips recomputing while the raw property string is unchanged.
		if(refreshRatePropertyValue.equals(thisLorratecApplication.getProperties("autoRefreshRate", ""))) {
			return false;
		}
		// a positive int value of "autoRefreshRate" is in minutes, a negative one in seconds
		long time = TimeUnit.MINUTES.toMillis(5);
		try {	
			time = thisLorratecApplication.getIntProperty("autoRefreshRate");
			if (time < 0)	// time < 0 means time is in sec
				time = -time;
			else
				time *= 60;
			time *= 1000; // conversion in ms
		} catch(LorratecProperties.PropertyNumberFormatException e1) { //the autoRefreshRate property is not of type Int, try Duration
			try{
				// Fallback used when the value is not an integer, read as a duration.
				time = (int) thisLorratecApplication.getDurationProperty("autoRefreshRate");
			} catch(LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e) {
				LOGGER.error(e.getMessage(), e);
			}
		} catch(LorratecProperties.NoSuchPropertyException e1) {
			LOGGER.error(e1.getMessage(), e1);
		}
		System_Out_Display.addSaveMsg("Refresh rate="+time/(1000L)+" sec");
		refreshRate = time;
		refreshRatePropertyValue = thisLorratecApplication.getProperties("autoRefreshRate", "");
		return true;
	}
	/**
	 * Inkrements the disk space used
	 */
	public static void addDocument(dm thisDoc){
		diskSpaceUsed += thisDoc.spaceNeeded();
	}
	/**
	 * Method introducing an infinite loop and thread managment
	 */
	public void run()
	{
		try{
			try{
				// initial wait of 5 seconds
				synchronized(this){	
					// Initial five second delay, cut short by notify from halt or a property
					// change.
					this.wait(TimeUnit.SECONDS.toMillis(5));
				}
			}catch(Exception e){
				LOGGER.error(" error in sleeping RmManager: " + e.toString(), e);
			}
			while(!stop){
				boolean autoRefresh = true;
				if(bornegui == null) {
					autoRefresh = true;
				}else {
					autoRefresh = bornegui.autoRefreshAllowed();
				}
				if(!tmr.isStandAlone() && autoRefresh)
					makeRefresh();

				if (!thisLorratecApplication.isReadOnlyFileSystem())
					checkCacheSpace();

				// Wait for the refresh rate in milliseconds.
				try {
					// Re-reads the property every cycle so the next wait uses the current value.
					updateRefreshRate();	// always te last modifications, even if the refresh rate is not used
					if (ViewerManager.getNumberOfOpenedViewers() == 0)
						System.gc();
					
					if (maxIdleTimeBeforeClose > 0) {
						testMaxIdleTimeBeforeClose();
					}
					
					synchronized (this) {
						wait(refreshRate);
					}
				} catch(Exception e) {
					LOGGER.error("Error in sleeping RmManager: " + e.toString(), e);
				}
			}
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			bornegui = null;
		}
	}
	private void testMaxIdleTimeBeforeClose() {
		long now = System.currentTimeMillis();
		if (lastTMRWorkedTime == 0)
			lastTMRWorkedTime = now;
		// Example: with 600000 ms, no activity for over 10 minutes and no mandatory operation
		// running shows a 60 second Ok/Cancel dialog. The timer is then reset, so the dialog comes
		// back at most once per period.
		if (lastTMRWorkedTime + maxIdleTimeBeforeClose < now && mandatoryOperationFinished) {
			LOGGER.info("No more activity with server whithin at least "+maxIdleTimeBeforeClose+ " milliseconds meaning I have to stop");
			String[] lines = new String[2];
			lines[0] = Language.translate("Your configuration specifies to automatically close your TMRHE after a period of inactivity.");
			lines[1] = Language.translate("Press Cancel to continue working normally");
			LorratecDialog.timeOutOkCancelDialog(Language.translate("Close application"), 60 , lines);
			lastTMRWorkedTime = now;
		}
	}

	public void makeRefresh()
	{
		if(bornegui != null && bornegui.getAutoRefreshState()) {
			bornegui.refreshHeaders(true);
		}
	}

	public void checkCacheSpace() {
		if (thisLorratecApplication.isReadOnlyFileSystem())
			return;

		dm oldestDM = null;
		boolean test = false;
		// Each pass removes one entry, the oldest document or the oldest em file. One failed file
		// delete stops all further cleaning for the life of this manager.
		while(isSpaceNeeded() && !dontRetryToClean)
		{
			oldestDM = getTheOldestDocument();
			if (oldestDM == null)
				break;
			// When the oldest em file belongs to the oldest document, removing the document
			// together with its images frees both.
			if (isOldestEMContainedInDM(oldestDM))
			{
				test = throwItAway(oldestDM);
				if (!test)
				{
					// Falls back to deleting the header file directly when deleteDocument failed.
					File fd = StorageUtilities.getFileFromUrl(oldestDM.getUrl());
					boolean deleteOK = fd.delete();
					if (!deleteOK)
					{
						fd.deleteOnExit();
						LOGGER.error("An error occured during cache cleaning: impossible to delete file [" + fd + "]");
						dontRetryToClean = true; //if it didn't work once, we won't be luckier twice
					}
				}
			}
			else
			//comparing older Em and oldDM
			{
				long lastModifiedHeader;
				long lastModifiedEm;
				lastModifiedHeader = 0;
				lastModifiedEm = 0;
				if ( (oldestDM == null) && (oldestEmFile == null) )
					continue;
				else if (oldestDM == null)
				{
					lastModifiedHeader = lastModifiedEm + 1;//a file was removed during check
				}
				else if (oldestEmFile == null)
				{
					lastModifiedEm = lastModifiedHeader + 1;//a file was removed during check
				}
				else
				{
					 lastModifiedHeader = StorageUtilities.getFileFromUrl(oldestDM.getUrl()).lastModified();
					 lastModifiedEm = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" + File.separator + oldestEmFile).lastModified();
				}
				//if there is no Em offered to die (and oldestDM is not null), and if there is no Dm to die too (and oldestEmFile is not null)
				if (lastModifiedEm < lastModifiedHeader)
				{
					File fd = new File(thisLorratecApplication.getProperties("localHeaderPath")  + File.separator + "em"+ File.separator + oldestEmFile);
					if (!fd.delete())
					{
						LOGGER.error("An error occured during cache cleaning: impossible to delete file [" + fd + "]");
						dontRetryToClean = true; //if it didn't worked once, we won't be luckier twice
					}
					continue;
				}
				if (!oldestDM.deleteDocument())
				{
					// Only a header file left in place brings the same document back as the oldest
					// one; an element file already gone does not.
					File fd = StorageUtilities.getFileFromUrl(oldestDM.getUrl());
					if (fd == null || fd.exists())
					{
						LOGGER.error("An error occured during cache cleaning: impossible to delete document [" + oldestDM.getUrl() + "]");
						dontRetryToClean = true; //if it didn't work once, we won't be luckier twice
					}
				}
				continue;
			}
		}
	}

	private String lastMessageDisplayed = "";
	/**
	 * Checks maximum disk space allowed with the current use
	 */
	public boolean isSpaceNeeded()
	{
		computeUsedSpace();
		try	{
			int max = Integer.parseInt( thisLorratecApplication.getProperties("cacheSize").trim() );
			// Example: cacheSize 100 allows 100*80*10 = 80000 kbytes, 80% of 100 MB. Space used is
			// in bytes and is divided by 1000.
			boolean needed = (max*securityRatio*10f < diskSpaceUsed/1000f);
			String message = "Cache disk space use: max allowed = " + (max*securityRatio*10f) + ", current = " + (diskSpaceUsed/1000f) + " kbytes";
			// Logs only when the figures change, so the message is not repeated every cycle.
			if(!message.equals(lastMessageDisplayed)) {
				lastMessageDisplayed = message;
				System_Out_Display.addMsg(message);
			}
			return needed;
		}
		catch(NumberFormatException e){
			LOGGER.error(e.getMessage(), e);
			// A non-numeric cacheSize ends the run loop, since the outer catch in run leaves the
			// while loop.
			throw new RuntimeException("TmrManager.isSpaceNeeded: invalid 'cacheSize' property " + thisLorratecApplication.getProperties("cacheSize").trim());
		}
	}

	/**
	 * Computes the used disk space ; 
	 * L'idéal serait de recalculer à chaque sauvegarde ou suppression de fichier
	 */
	public void computeUsedSpace()
	{
		long timeOld = 0;
		oldestEmFile = null;
		String[] list = null;
		File f;
		diskSpaceUsed = 0;
		f = new File(thisLorratecApplication.getProperties("localHeaderPath"));
		if (f.exists())
		{
			try{
				list = f.list();
				if (list != null)
				{
					for (String name : list) {
						f = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + name);
						// Only plain files at the top level are counted; subdirectories are
						// skipped except em, which is handled below.
						if (f.isFile())
							diskSpaceUsed += f.length();
					}
				}
			}
			catch(Exception | Error e){
				LOGGER.error(e.getMessage(), e);
			}
		}
		f = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
		if (f.exists())
		{
			try{
				list = f.list();
				if (list != null)
				{
					for (int i=0; i<list.length; i++) {
						//because we have the opportunity to get these info, we store the oldest EM file on disk
						f = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" + File.separator + list[i]);
						// The first entry seeds the minimum; a later entry replaces it only when
						// it is strictly older.
						if (f.lastModified() < timeOld || i == 0)
						{
							oldestEmFile  = list[i];
							timeOld = f.lastModified();
						}
						diskSpaceUsed += f.length();
					}
				}
			}
			catch(Exception | Error e){
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the oldest document on disk
	 */
	public dm getTheOldestDocument()
	{
		String[] list = null;
		File f;
		dm doc = null;
		boolean foundDoc = false;
		boolean test;
		long lastModified;
		String current = null;

		f = new File(thisLorratecApplication.getProperties("localHeaderPath"));
		// A header file that does not load is deleted and the scan is repeated, so corrupt files
		// never block cleaning.
		while(!foundDoc)
		{
			list = f.list();
			if (list == null || list.length == 0){
				return null;
			}
			lastModified = Long.MAX_VALUE;
			for (int i=0; i<list.length; i++) {
				f = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + list[i]);
				// The i==0 test forces the first entry, but only if it is a file; directories
				// never become the candidate.
				if (f.lastModified() < lastModified || (i==0)) {
					if (f.isFile()) {
						lastModified = f.lastModified();
						current  = list[i];
					}
				}
			}

			if (current == null){
				return null;
			}
			doc = new dm();
			test = doc.loadFromDisk(current, thisLorratecApplication.getProperties("localHeaderPath") + File.separator);
			if (!test)//if an error occured during dm loading, it might be because the file is empty or corrupted
			{
				File fd = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + current);
				if (!fd.delete())
					LOGGER.error("Iimpossible to delete [" + fd.getAbsolutePath() + "]");
				continue;
			}
			foundDoc=true;
		}
		return doc;
	}

	/**
	 * Checks if oldestEmFile is contained in the DM if yes, return true else false
	 */
	public boolean isOldestEMContainedInDM(dm curr)
	{
		if (curr == null)
		 return false;

		if(oldestEmFile == null) //means that no (clean) em file on disk, therefore, no em contained in the dm as well
			return false;

		basicElHeader element = null;
		boolean result = false;
		for(int i=0; i<curr.getNumberElements(); i++)
		{
			element = curr.getElementsVector().elementAt(i);
			// Em file names are matched by element id prefix.
			if (oldestEmFile.startsWith(element.getId()))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Removes the document and all the image from the disk
	 */
	public boolean throwItAway(dm toKill)
	{
		if (toKill == null)
			return true; //already removed, no pb:-) success

		try {
			int space = toKill.spaceNeeded(); //disk space taken
			boolean test = toKill.deleteDocument();
			if (test)
				diskSpaceUsed -= space;
			else
				return false;
		} catch(Exception | Error e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Halts the thread
	 */
	public synchronized void halt() 
	{
		// notify ends the current wait at once so the loop can see stop and exit.
		stop = true;
		notify();
	}

	public static void updateLastTMRWorkedTime(long t) {
		lastTMRWorkedTime = t;
	}

	public static void setMandatoryOperationFinished(boolean mandatoryOperationFinished) {
		TMRManager.mandatoryOperationFinished = mandatoryOperationFinished;
	}
	
}
