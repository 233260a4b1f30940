/*
 * Polls a message directory for request files, starting one worker thread per in-scope ".dcm"
 * request and turning each ".ABORT" file into an abort call. run calls init lazily on first use;
 * init creates the directory and, when auto-delete is on, registers daily cleanup actions. The
 * inTreatment vector is shared between the polling loop and onRequestFinished, and every access to
 * it synchronizes on the vector itself. A request path stays claimed, and is skipped by later
 * polls, until onRequestFinished has deleted its file. Subclasses supply scope checks, abort
 * handling and the actual request treatment.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

import lorratec.entity.BasicEntity;
import lorratec.entity.tmaa.AcquisitionDirectoryListener;
import lorratec.entity.tmaa.tmaa;
import lorratec.entity.tms.dailyactions.CleanPathDailyAction;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

import telvetro.entity.tms.StorageCommitResponder;

/**
 *<p>
 *	A ServiceClassResponder watches a directory for requests. If a dcm file is present, the responder
 *  asks its subclass whether it is in scope of the service class. If so, the request is treated
 *  once in its own thread. An ".ABORT" file aborts the matching request.
 *  The directory is given by the property <code>localServiceClassMessagePath</code>.
 *</p>
 */
public abstract class ServiceClassResponder implements Runnable
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR );
	/**
	 * Both directories are static and so shared by every responder instance. Once any instance's
	 * init has set findDir, later instances skip init in run, and the static backupFile reads
	 * backupDir.
	 */
	private static File findDir = null;
	private static File backupDir = null;
	private boolean autoDelete; //delete old request files if older then 1 hour
	
	public ServiceClassResponder() { this(true); }
	public ServiceClassResponder(boolean autoDelete)
	{
		setAutoDelete(autoDelete);
	}

    protected File getFindDir(){ return findDir; }
	
    /**
     * Holds the absolute paths of requests already handed to a worker thread; a path is removed
     * only after its file is deleted, so each file is processed at most once.
     */
    private Vector inTreatment = new Vector();
	

	private boolean init()
	{
		String path = thisLorratecApplication.getProperties("localServiceClassMessagePath");
		findDir = new File(path);
		if (!findDir.exists())
		{
			if (!findDir.mkdirs())
			{
                String error = "ServiceClassResponder.init: unable to create directory, exiting :"+findDir.getAbsolutePath();

                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", "mkdir-service-responder-"+findDir.getAbsolutePath(),error);
                } else {
                    System_Out_Display.addEmergency(error);
                }                
				
                // The dialog and entity stop happen only when the property gave a non-empty path;
                // either way run receives false and returns without polling.
                if (path!=null && !path.isEmpty()) {
                    LorratecDialog.timeOutDialog("Unable to create directory, exiting :"+findDir.getAbsolutePath());                
                    BasicEntity.getInstance().stop();
				}
				return false;
			}
		}

		if (isAutoDelete())
		{
			if (thisLorratecApplication.getReferenceEntity() instanceof DailyActionContainer)
			{
				long deleteFilesAfterMillis = 60*60*1000; //1 hour;
				// The filter rejects only files that are both storage-commit requests and end in
				// ".dcm"; every other file in the directory is accepted.
				CleanPathDailyAction.createCleanupAction(findDir, deleteFilesAfterMillis, new FileFilter()
					{
						public boolean accept(File f)
							{
								return !StorageCommitResponder.isStorageCommit(f) || !f.getName().endsWith(".dcm");
							}
						public String getDescription()
							{
								return "Must be sth else than a STORAGE_COMMIT file ending with .dcm";
							}
						public String toString()
						{
							return getDescription();
						}

					});
			}
			if (thisLorratecApplication.getBooleanProperty("prototype", false) && 
				thisLorratecApplication.getReferenceEntity() instanceof DailyActionContainer)
			{
				//prototype only
				//backup the requests to the temp directory (and delete after 1 week)
				backupDir = new File(thisLorratecApplication.getProperties("localTempPath"), "dicom_queries");
				backupDir.mkdirs();
				// 7*24*60*60*1000 = 604,800,000, which still fits in an int before it is widened
				// to long.
				long deleteFilesAfterMillis = 7*24*60*60*1000; //1 week
				CleanPathDailyAction.createCleanupAction(backupDir, deleteFilesAfterMillis, null);
			}
		}
		return true;
	}
	
	public void run()
	{
		if (findDir == null)
		{
			if (!init())
			{
				return;
			}
		}

		// When the reference entity is a tmaa, polling starts only after the acquisition
		// listener's initial wait.
		if (thisLorratecApplication.getReferenceEntity() instanceof tmaa)
		{
			try {
				Thread.sleep( AcquisitionDirectoryListener.INITIAL_TIME_TO_WAIT_IN_MILLIS );
			} catch (Throwable t) {
				LOGGER.error("problem in initial waiting " + t);
			}
		}
		
		// Counts the remaining fast polling rounds; it is reset to 20 whenever a new request is
		// dispatched.
		int fastTimeoutCountDown = 0;
		
		// Listens to new files in the request directory
		while (true)
		{
			try {
				// List the dir
				File[] requestFiles = findDir.listFiles();
				for (File requestFile : requestFiles)
				{
					String name = requestFile.getAbsolutePath();
					if (name.endsWith(".ABORT"))
					{
						// ".ABORT" is 6 characters, so "/q/req.dcm.ABORT" becomes "/q/req.dcm",
						// the same absolute path under which that request was claimed.
						abortRequest(name.substring(0, name.length()-6));
						requestFile.delete();
					}
					else if (name.endsWith(".dcm"))
					{
						boolean read = true;
						try {
							// Write access is the readiness test: a file that is not writable is
							// logged and retried on the next round, while a failing check leaves
							// read at true.
							read = requestFile.canWrite();
						} catch (Throwable e2)
						{
							LOGGER.error("No access to " + name + ": " + e2);
						}
						if (read)
						{
							if (isInScope(name))
							{
								boolean alreadyIn = false;
								// The check and the add happen under one lock so a path can never
								// be claimed twice, including while its worker thread is still
								// running.
								synchronized (inTreatment)
								{
									alreadyIn = inTreatment.contains(name);
									if (!alreadyIn)
									{
										inTreatment.add(name);
									}
								}
								if (!alreadyIn)
								{
	
									try
									{
										// Backup failures are swallowed so they cannot block
										// processing; backupFile does nothing unless init set
										// backupDir (prototype mode only).
										backupFile(name);										
									} catch (Throwable e){}
	
									if (LOGGER.isDebugEnabled())
									{
										try
										{
											LOGGER.debug("--------------------REQUEST--------------------------------------------------------");
											dicomFileManager dfm = new dicomFileManager(name);
											String[] s = dfm.getDicomHeader().toStrings();
											for (String value : s)
											{
												LOGGER.debug("dicomHeader dump: {}", value);
											}
											LOGGER.debug("----------------------------------------------------------------------------");
										} catch (Throwable t){}
									}

	 								process(name);
									
									// After a dispatch, the next 20 rounds sleep 100 ms instead of
									// 1 s, which gives about 2 s of fast polling for follow-up
									// files.
									fastTimeoutCountDown = 20; // poll faster for the next 20 rounds
								}
							}
						}
						else
						{
							LOGGER.info("Waiting for access to " + name);
						}
					}
				}
	
				int timeout = 1000; //1s
				if (fastTimeoutCountDown > 0)
				{
					fastTimeoutCountDown--;
					timeout = 100; //0.1s 10/s
				}
	
				Thread.sleep(timeout);
			} catch (Throwable t)
			{
				// Any throwable in a round is logged and followed by a 1 s pause, so the polling
				// loop never exits.
				LOGGER.error("Error in main loop of ServiceClassResponder", t);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {}
			}
		}
	}

	public static void backupFile(String requestFile)
	{
		if (backupDir != null)
		{
			// The backup name starts with the request file's name plus "." and is made unique
			// inside backupDir, so repeated requests with the same name do not overwrite each
			// other.
			File backupFile = FileUtilities.getUniqueFileName(backupDir, new File(requestFile).getName()+".", "");
			try
			{
				FileUtilities.copyFile(requestFile, backupFile.getAbsolutePath(), true);
			} catch (Exception e)
			{
				LOGGER.error("Error backuping file(" + requestFile + "): " + e);
			}
		}
	}
	
	private void process(final String requestFile)
	{
		// An AbortException ends the worker silently. Any other Exception is logged and an "error"
		// result is still written for the request file. Throwables that are not Exceptions are not
		// caught here.
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					LOGGER.info("START " + requestFile);
					treatRequest(requestFile);
				} catch (ServiceClassRspGenerator.AbortException e)
				{
				} catch (Exception t)
				{
					LOGGER.error("But I'll try to write the results anyway", t);
					try
					{
						CFindRspGenerator.writeResult(requestFile, "error");
					} catch (Exception t2)
					{
						LOGGER.error("Impossible to write results", t2);
					}
				}
			}
		};

		new Thread(r, "TreatServiceClassRequest").start();
	}

	/** A request is finished, the result has been prepared.
	 *  The current implementation will delete the request file.
	*/
	protected void onRequestFinished(String requestFile)
	{
		LOGGER.info("DONE " + requestFile);
		// If deletion still fails after the retries, the path is left in inTreatment, so the
		// polling loop skips that file from then on.
		if (!FileUtilities.deleteFileAndRetry(new File(requestFile), 1000, 2))
		{
			LOGGER.error("Impossible to delete " + requestFile + " --> will no longer be treated");
		}
		else
		{
			//a new request with the same name can be treated again
			synchronized (inTreatment)
			{
				inTreatment.removeElement(requestFile);
			}
		}
	}


	/**
	 * Subclass hooks: isInScope filters polled ".dcm" paths, abortRequest receives the path
	 * without its ".ABORT" suffix, and treatRequest runs on the worker thread.
	 */
	protected abstract boolean isInScope(String requestFile);
	protected abstract boolean abortRequest(String requestFile) throws ServiceClassRspGenerator.ServiceClassRspException;
	protected abstract void treatRequest(String requestFile) throws ServiceClassRspGenerator.ServiceClassRspException;
		
	private void setAutoDelete(boolean autoDelete)
	{
		this.autoDelete = autoDelete;
	}
	private boolean isAutoDelete()
	{
		return autoDelete;
	}

}
