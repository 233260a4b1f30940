/*
 * Drives a CD publishing device by validating configuration, limiting how many burns run at once
 * and watching the production server's log for device errors. init reads the properties, picks the
 * newest matching log file, deletes leftover order files, creates the burn queue and three usage
 * counters, and registers for changes to that log. Each burn passes through onNewSession, which
 * takes a queue slot, then builds a RimageOrder and runs it; onEndSession must run once per taken
 * slot to free it and update the counters. Log changes are scanned in fileChanged and forwarded to
 * the CDTool, while counter limits are reported through the watchdog or an emergency message.
 */
package telvetro.entity.tmpTool.rimagedevice;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileChangeNotifier;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.ThreadSynchronisationQueue;

import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.CDTool;
import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.cdtool.ICdDevice;

public class RimageCdDevice implements ICdDevice, Extension, FileChangeNotifier.FileChangeListener, Counter.CounterThresholdListener {
	
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    

	/**
	 * fileChanged calls this whenever the last log line is an error, so setCdTool has to be called
	 * before the log can report one.
	 */
	CDTool cdTool;
	
	// Nb of burn currently running
	private int burnCount;
	
	// nb of maximum burn running at the same time
	private int maxConcurrentBurnCount = 5; 
	
	// synchronisation object for handling concurrent burns in a CD device
	private ThreadSynchronisationQueue threadQueue = null;

	// folder where ORD files must be created
	protected File orderFolder;
	
	// production server log file
	protected File productionServerLogFile;

	// timeout for the production server log file
	protected int productionServerLogFileTimeout = 5;

	// Rimage order template
	protected File orderTemplateFile;

	// local and remote representations of the path used by the CD device
	protected File localCdDeviceFile;

	/**
	 * Used together with localCdDeviceFile by transformLocalToRemoteFile; a path is rewritten only
	 * when both are set.
	 */
	protected File remoteCdDeviceFile;

	
	// Delayed between two checks of the order folder
	protected int defaultSleepDelay = 10;
	
	// Default timeout 
	protected int defaultOrderTimeout = -1;
	
	//counters
	private Counter cdsPerRibbonCounter;

	private Counter emptyCdsCounter;
	
	/**
	 * Built with a limit of -1, unlike the other two counters, whose limits come from properties.
	 */
	private Counter globalCounter;
	
	private String extensionIndex = "";

	public int getStatus() {
		return 0;
	}

	public File getDestinationDirectory(CdSession session) throws BurnException {
		return null;
	}

	public boolean setIndex(String index) {
		extensionIndex = index;
		return true;
	}

	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	/**
	 * Returns false at the first missing folder, missing property or malformed integer, before the
	 * queue, listener and counters are created, so the device must not be used after a false
	 * result.
	 */
	public boolean init(String[] args) {
		// Counter initialisation
		int limitCdsPerRibbon = -1;
		// These -1 values are always replaced by property values on any path that goes on to build
		// the counters, since a missing property returns false first.
		int limitEmptyCds = -1;
		
		try {
			orderFolder = new File(thisLorratecApplication.getMandatoryProperty("cdDeviceOrderPath"));
			if (!orderFolder.exists()) {
				String text = "RimageCdDevice.init: order folder not found (see property 'cdDeviceOrderPath'):" + orderFolder.getAbsolutePath();
				System_Out_Display.addSaveError(text);
				LorratecDialog.timeOutDialog(text);
				return false; 
			}
			orderTemplateFile = new File(thisLorratecApplication.getMandatoryProperty("cdDeviceOrderTemplatePath"));
			if (!orderTemplateFile.exists()) {
				String text = "RimageCdDevice.init: order template not found (see property 'cdDeviceOrderTemplatePath') " + orderTemplateFile;
				System_Out_Display.addSaveError(text);
				LorratecDialog.timeOutDialog(text);
				return false;
			}
			
			// An empty value leaves localCdDeviceFile null, so transformLocalToRemoteFile then
			// returns every file unchanged.
			String localPath = thisLorratecApplication.getProperties("cdDeviceLocalPath");
			if (!localPath.isEmpty()) {
				localCdDeviceFile = new File(localPath);
				if (localCdDeviceFile != null && !localCdDeviceFile.exists()) {
					String text = "RimageCdDevice.init: local folder used by the Cd Device not found (see property 'cdDeviceLocalPath') " + localCdDeviceFile;
					System_Out_Display.addSaveError(text);
					LorratecDialog.timeOutDialog(text);
					return false;
				}
			}

			productionServerLogFile = new File(thisLorratecApplication.getMandatoryProperty("cdDeviceLogFile"));
			productionServerLogFileTimeout = thisLorratecApplication.getIntProperty("cdDeviceLogFileTimeout");
			//find newest log file
			File dir = new File(productionServerLogFile.getParent());
			String[] files = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(productionServerLogFile.getName());
				}
			});
			// Starting below zero means the first candidate is always taken, even when
			// lastModified reports 0.
			long lastModifiedDate = -1;
			for(int i=0;files!=null && i<files.length;i++) {
				String filename = files[i];
				File file = new File(dir, filename);
				long date = file.lastModified();
				if (date > lastModifiedDate) {
					lastModifiedDate = date;
					productionServerLogFile = file;
				}
			}
			System_Out_Display.addSaveMsg("Watch for errors in " + productionServerLogFile.getAbsolutePath());
			
			String remotePath = thisLorratecApplication.getProperties("cdDeviceRemotePath");
			
			if(!remotePath.isEmpty()) {
				remoteCdDeviceFile = new File(remotePath);
			}
			
			defaultSleepDelay = thisLorratecApplication.getIntProperty("cdDeviceOrderFolderCheck");
			// Only a missing timeout is tolerated here, keeping -1; a malformed number still
			// reaches the outer handler and fails init.
			try {
				defaultOrderTimeout = thisLorratecApplication.getIntProperty("cdDeviceOrderTimeout");
			} catch(LorratecProperties.NoSuchPropertyException e) {
			}
			maxConcurrentBurnCount = thisLorratecApplication.getIntProperty("cdDeviceMaxConcurrentBurn");
			
			// Counter initialisation
			limitCdsPerRibbon = thisLorratecApplication.getIntProperty("cdsPerPrinterRibbon");		
			limitEmptyCds = thisLorratecApplication.getIntProperty("emptyCdsPurchased");
			
		} catch(LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError("RimageCdDevice.init: property '" + e.getProperty() + "' not found");
			return false;
		} catch(LorratecProperties.PropertyNumberFormatException e) {
			System_Out_Display.addSaveError("RimageCdDevice.init: invalid integer in property " + e.getProperty() + " = " + e.getValue());
			return false;
		}
		// Cleanup runs only after every property has been validated.
		deleteOldRimageOrders();
		// The queue size sets how many burns can hold a slot before onNewSession blocks.
		threadQueue = new ThreadSynchronisationQueue(maxConcurrentBurnCount);
		FileChangeNotifier.getNotifier().RegisterFileChangeListener(productionServerLogFile, productionServerLogFileTimeout, this);
		
		// Counter initialisation
		emptyCdsCounter = new Counter("emptyCdsUsed","Number of empty CDs used",limitEmptyCds);
		cdsPerRibbonCounter = new Counter("CdsPrintedWithRibbon","Number of CDs printed with the current ribbon", limitCdsPerRibbon);
		globalCounter = new Counter("CdsBurned","Number of CDs burned",-1);
		emptyCdsCounter.addListener(this);
		cdsPerRibbonCounter.addListener(this);
		globalCounter.addListener(this);
		
		return true;
	}

	/**
	 * Matches names ending in ".lst" or ".nwp" and any name holding ".err" after its first
	 * character, such as "job.err.txt". A failed delete is logged and the loop goes on with the
	 * next file.
	 */
	private void deleteOldRimageOrders() {
		File folder = getOrderFolder();
		if (folder != null && folder.exists()) {
			String [] files = folder.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return 	name.endsWith(".lst")
							|| name.endsWith(".nwp")
							|| name.indexOf(".err") > 0;
				}
			});
			for(String file : files) {
				try {
					if (!new File(folder, file).delete())
						throw new Exception("Failed to delete file: "+ file);
					System_Out_Display.addSaveMsg("RimageCdDevice: delete file:"+file);
				} catch (Throwable t) {
					System_Out_Display.addSaveError(t, "RimageCdDevice: failed to delete file:"+file);
				}
			}
		}
	}

	/**
	 * Only stops log notifications; the queue and counters stay as they are.
	 */
	public boolean finish() {
		FileChangeNotifier.getNotifier().UnregisterFileChangeListener(this);
		return true;
	}

	public Object execute(Object command) {
		return null;
	}

	public String getIndex() {
		return extensionIndex;
	}

	public void setCdTool(CDTool tool) {
		this.cdTool = tool;
	}

	/**
	 * onNewSession may block until a slot frees. Cancelling is disabled while the order runs and
	 * re-enabled in finally, even after a failure. Checked exceptions other than BurnException
	 * become a BurnException carrying their text, runtime exceptions pass through unchanged, and
	 * progress is set to 100 only when order.burn returns normally.
	 */
	public void burn(CdSession session) throws BurnException {
		try {
			onNewSession(session);

			RimageOrder order = createOrder(session);
			
			session.getProgressModel().setCancelable(false);
			order.burn();
			session.getProgressModel().setSubProgressValue(100);
		} catch(BurnException e) {
			throw e;
		} catch(Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new BurnException("Rimage Cd device : " + e.toString());
		} finally {
			session.getProgressModel().setCancelable(true);
		}
	}
	
	protected RimageOrder createOrder(CdSession session) {
		return RimageOrder.getOrder(session, this);
	}

	/**
	 * Status 3 is reported before waiting for a slot and 4 once one is held; if the wait is
	 * interrupted, burnCount is not incremented and a BurnException is thrown.
	 */
	protected void onNewSession(CdSession session) throws BurnException {
		session.onStatusChanged(3);
		
		try {
			threadQueue.addAndWaitIfNeeded();
			burnCount++;
		} catch(InterruptedException e) {
			throw new BurnException("RimageCdDevice.onNewSession: session interrupted : " + e);
		}
		
		session.onStatusChanged(4);
	}
	
	/**
	 * burnCount is floored at 0 so an extra call cannot drive it negative. Each counter grows by
	 * the session's copy count, e.g. a 3-copy session adds 3 to all three.
	 */
	protected void onEndSession(CdSession session) {
		burnCount = Math.max(burnCount - 1, 0);
		threadQueue.remove();
		
		//counters
		emptyCdsCounter.increment(session.getNbCopies());
		cdsPerRibbonCounter.increment(session.getNbCopies());
		globalCounter.increment(session.getNbCopies());
	}

	public void prepareDevice(CdSession session) throws BurnException {
	}

	
	/*
	 * Accessors
	 */

	public File getOrderFolder() {
		return orderFolder;
	}

	File getDefaultOrderTemplateFile() {
		return orderTemplateFile;
	}

	File getEditListFolder() {
		return getOrderFolder();
	}

	File getNetworkPublisherLogFile() {
		return new File(getOrderFolder(), "nwplog.txt");
	}

	File getProductionServerLogFile() {
		return productionServerLogFile;
	}
	
	/**
	 * Swaps the local prefix for the remote one: with local "/mnt/cd", remote "/export/cd" and
	 * file "/mnt/cd/job/a.iso", the result is "/export/cd" + separator + "/job/a.iso". A file
	 * outside the local prefix is logged and returned as is.
	 */
	public File transformLocalToRemoteFile(File localFile) {
		if(localCdDeviceFile != null && remoteCdDeviceFile != null) {
			String localPath = localFile.getAbsolutePath();
			if (localPath.startsWith(localCdDeviceFile.getPath())) {
				return new File(remoteCdDeviceFile.getPath() + File.separator + localPath.substring(localCdDeviceFile.getPath().length()));
			} else {
				System_Out_Display.addSaveError("RimageCdDevice.transformLocalToRemoteFile: cannot subsitute local=" + localCdDeviceFile.getPath() + "; remote=" + remoteCdDeviceFile.getPath() + "; file=" + localPath);
				return localFile;
			}
		}
		return localFile;
	}
	
	int getDefaultSleepDelay() {
		return defaultSleepDelay;
	}
	
	int getDefaultOrderTimeout() {
		return defaultOrderTimeout;
	}

	/**
	 * The log is reopened on every call. A line matches when it contains "id,", contains "'id'",
	 * or ends with the id; e.g. for "ORD7", "ORD7, failed" matches. A line shorter than the id
	 * makes substring throw, which is swallowed so that line is skipped. An unreadable log gives
	 * an empty vector.
	 */
	public Vector getErrors(String orderId) {
		Vector result = new Vector();
		File logFile = getProductionServerLogFile();
		if (logFile != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(getProductionServerLogFile()));
				String line;
				while((line = reader.readLine()) != null) {
					try {
						if (line.contains(orderId + ",")
									||  line.contains("'" + orderId+ "'")
									|| line.substring(line.length() - orderId.length()).equals(orderId)) {
							result.addElement(line);
						}
					} catch(Throwable e) {
					}
				}
			} catch(IOException e) {
				System_Out_Display.addSaveError(e, "Impossible to read Rimage production server log file " + getProductionServerLogFile());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch(Throwable e) {}
				}
			}
		}
		return result;
	}

	/*
	 * Implements interface FileChangeListener
	 */
	
	public boolean fileChanged(File file) throws FileNotFoundException {
		// Only the tracked log is handled, and only its last line is examined. A dialog error in
		// English, French or Italian is forwarded. A transporter off-line message is also reported
		// to the watchdog when it is enabled, or otherwise shown as an emergency. When a line
		// matches both kinds, one line is forwarded.
		if (file.equals(productionServerLogFile)) {
			File logFile = getProductionServerLogFile();
			String dialogError = "Error Dialog on";
			String dialogErrorFr = "Dialogue d'erreur";
			String dialogErrorIt = "Dialogo di errore";
			String offlineError = "Took Transporter1 off-line"; 
			String offlineErrorFr = "Mise hors ligne du transporteur";
			String offlineErrorIt = "Transporter1 non in linea";

			String error = null;
			
			if (logFile != null) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(getProductionServerLogFile()));
					String line;
					String lastLine = null;
					while((line = reader.readLine()) != null) {
						lastLine = line;
					}
					if (lastLine != null
							&& (lastLine.contains(dialogError)|| lastLine.contains(dialogErrorFr) || lastLine.contains(dialogErrorIt))) {
						error = lastLine;
					}
					if (lastLine != null
							&&  ( lastLine.contains(offlineError)|| lastLine.contains(offlineErrorFr) || lastLine.contains(offlineErrorIt))) {
						String msg = "Transporter Error: " + lastLine;
						if (WatchdogManager.getInstance().isEnabled()) {
							RimageCdDevice.LOGGER.error(msg);
							WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"publication_process",
									"transport-error-" + file.getAbsolutePath(), msg);
						} else {
							System_Out_Display.addEmergency(msg);
						}
						error = lastLine;
					}
				} catch(FileNotFoundException e) {
					System_Out_Display.addSaveError(e, "Impossible to find Rimage production server log file " + getProductionServerLogFile());
					
					// An unreachable network path returns false instead of propagating; any other
					// missing-file case is rethrown to the notifier.
					if (e.getMessage().contains("The network path was not found")) {
						return false;
					}
					throw e;
				} catch(IOException e) {
					System_Out_Display.addSaveError(e, "Impossible to read Rimage production server log file " + getProductionServerLogFile());
					return false;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch(Throwable e) {}
					}
				}
			}
			
			// The error goes to the CDTool as a one-element vector.
			if (error != null) {
				Vector errors = new Vector();
				errors.addElement(error);
				cdTool.OnCdDeviceErrors(errors);
			}
		}
		// Also reached for files other than the tracked log, which are ignored.
		return true;
	}

	/*
	 * Implements interface {@link CounterThresholdListener}
	 * 
	 */

	public void onLimitReached(Counter counter) {
		// Reports to the watchdog under "publication_check" with a key built from the counter id
		// when the watchdog is enabled, otherwise as an emergency message.
		String error = "TMPToolCD : " + counter.getDescription() + " limit has been reached.";
		if (WatchdogManager.getInstance().isEnabled()) {
			RimageCdDevice.LOGGER.error(error);
			WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"publication_check",
					"counter-limit-reached-" + counter.getId(), error);
		} else {
			System_Out_Display.addEmergency("CounterLimitReached(" + counter.getId() + ")", error);
		}
	}

	public String getStatusString(int status) {
		return null;
	}
}
