/*
 * Runs the publishing entity that receives media requests from remote queue managers, collects the
 * elements of each medium, and passes a complete session to a pluggable export tool. initialize()
 * sets up, in order, the cache, the server properties, the export tool, any local upgrade, the RMI
 * registry, session registration, the GUI, daily actions and a transfer-timeout timer. The remote
 * calls printMedia, transferElement, removeElement and abortMedia create and feed Session objects,
 * which are kept in a table keyed by media id. The export tool reports back through the
 * IPublishToolListener callbacks, which are relayed to remote queue managers and to local
 * listeners. A session-ending callback removes its session, which can shut the application down
 * once exiting has been requested.
 */
package lorratec.entity.tmpTool;

import com.lorratec.core.string.PatternUtils;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.MinimizedEntity;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.util_2;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.entity.tmp.TMPToolErrorMessage;
import lorratec.entity.tmr.TMRManager;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.RebootThread;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.FileTransferServer;
import lorratec.net.interfaces.IFileTransferService;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.properties.UpgradeProperties;
import lorratec.runtime.ExitCode;
import lorratec.security.randomcode.RandomCodeGenerator;
import lorratec.startup.ExitDoor;
import lorratec.upgrade.PerformUpgrade;
import lorratec.util.ActiveSupport;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.MailSender;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

import telvetro.entity.tmpTool.cdtool.CDTool;
import telvetro.entity.tmpTool.webtool.WebTool;

/**
 * Acts as both the remote-facing publisher and the export tool's listener, so the callbacks of the
 * session life cycle all pass through here before reaching outside listeners.
 */
public class tmpTool extends BasicEntity implements IPublishToolListener, TMPToolInterface, DailyActionContainer
{
	
	private static final org.slf4j.Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Receives only the one-line summary of each printMedia request, so request volume can be
	 * traced apart from the general log.
	 */
	private static final org.slf4j.Logger PERF_LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getLogger(com.lorratec.log.factory.resolver.enums.LoggerCategory.PERF_CORE);
	/**
	 * Gets one warning line each time closeApplication starts the shutdown or reboot sequence.
	 */
	private static final org.slf4j.Logger REBOOT_LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getLogger(com.lorratec.log.factory.resolver.enums.LoggerCategory.TM_REBOOT);
	/**
	 * Records one line per medium that ends, with media id, name and copy count; canceled media
	 * are logged with a FAILED marker.
	 */
	private static final org.slf4j.Logger CD_PRINTED_LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getLogger(com.lorratec.log.factory.resolver.enums.LoggerCategory.TM_MEDIUM_BURNED);
/**
 * Names the property that holds a ';'-separated list of file patterns, relative to layoutsPath,
 * whose older matching files cleanFixedFiles deletes.
 */
private static final String LIST_PATTERNS_DUPLICATE_PROPERTY_NAME = "listOfPatternsOfDuplicatesToRemove";
	private TmpToolGui gui ;
	private tmpToolSessionStarter sessionStarter;
	private IPublishTool exportTool;
	
	/**
	 * Active sessions keyed by media id; a second session with the same media id replaces the
	 * first in the table, and every access synchronizes on this table.
	 */
	private Hashtable<String, Session> sessions = new Hashtable<String, Session>(); ;
	/**
	 * Remote queue managers told of media progress, failure, success and tool state; one that
	 * raises ConnectException or NoSuchObjectException is dropped from this list.
	 */
	private Vector<QueueManagerInterface> queueManagerListeners = new Vector<QueueManagerInterface>();
	/**
	 * Local listeners that get every session and tool-status callback; a RuntimeException from one
	 * is logged so that the rest are still called.
	 */
	private Vector<IPublishToolListener> publishToolListeners = new Vector<IPublishToolListener>();
	TMRManager tmrmgr ;
	
	DailyActionManager dailyActionsManager = new DailyActionManager();
	protected boolean isExiting;
	protected boolean isRestartAfterExiting;
	/**
	 * Transfer timeout in seconds, read in initialize and passed to each Session; a value of 0 or
	 * below means no timeout timer is scheduled.
	 */
	protected int transferTimeout = -1;
      /**
       * Session limit checked by getThreadState; until initialize reads the property, the -1 makes
       * any session count reach the limit.
       */
      protected int maxNbConcurrentSessions = -1;
      /**
       * Counts printMedia calls since start and is compared with numberOfCdsBeforeRestart to
       * trigger a planned restart.
       */
      protected int sessionTreatedSinceStart;
        /**
         * When positive, a result mail is sent for each ending session and the counter is reduced
         * by one, whatever the session's own mail flag says.
         */
        protected int sessionsToMail;
      /**
       * Starts true so that the first hasRebooted call after start reports a reboot, and later
       * calls do not.
       */
      private boolean hasJustRebooted = true;
	tmpToolManager tmptoolManager;

    FileTransferServer fileTransferServer ;
	
          /**
           * Only hands the entity name to BasicEntity; all real setup happens in initialize.
           */
          public tmpTool() throws RemoteException
          {
                  super("TM-PublisherTool");
          }
	
	/**
	 * Returns true only when every setup step has run. It returns false when a local upgrade was
	 * applied, when the RMI registry fails, or when a missing or non-numeric property, a
	 * RemoteException or a PublisherException ends setup early.
	 */
	protected boolean initialize(String [] args)
	{
		
         try
         {
             cleanFixedFiles();
		 transferTimeout = thisLorratecApplication.getIntProperty("transferTimeout");
		 maxNbConcurrentSessions = thisLorratecApplication.getIntProperty("tmpToolMaxConcurrentSessions");
		 // With huge web publication threads, one extra slot is added and at least three are
		 // allowed, e.g. 1 becomes max(2,3)=3 and 4 becomes 5.
		 if(thisLorratecApplication.getBooleanProperty("web.publication.huge.thread.activated", false))
		 {
			 maxNbConcurrentSessions = Math.max(maxNbConcurrentSessions+1, 3);
		 }
                    
                    // Failures while clearing the header cache are only logged, so a locked or
                    // missing cache directory does not stop start-up.
                    try
                    {
                        // clean cache
                        FileUtilities.deleteDir(thisLorratecApplication.getProperties("localHeaderPath"), true, true);
                        FileUtilities.deleteDir(thisLorratecApplication.getProperties("localHeaderPath")+File.separator+"em", true, true);
                        LOGGER.info("Cache is cleared during instantiation");
                    }
                    catch (Throwable e)
                    {
                        LOGGER.error("tmptool.instantiate: "+e.toString());
                    }
                    
             LOGGER.info("Starting TMP TOOL Manager");
             
             tmptoolManager = new tmpToolManager(this);
             // When the server cannot supply the properties, the issuer id properties must come
             // from the local config file; if they are missing, the user is shown a
             // stop-or-restart dialog.
             if(!UpgradeProperties.getPropertiesFromServer(thisLorratecApplication.getProperties("defaultServer")))
             {
            	 LOGGER.info("Impossible to find properties from server, try to check issuer properties in cfg file ");
            	 boolean checkIssuerIdProperties = IssuerManager.checkIssuerIdPropertiesFromFile();
                 if(!checkIssuerIdProperties) {
                	 LorratecDialog.stopOrRestartDialog(
                			 Language.translate("Error"), 20,
                			 Language.translate("Multiple Patient ID properties are missing !") + Language.translate("Check the availability of the server."));
                	 LOGGER.info("Impossible to find properties from cfg file");
                 }
             }  
         
             // The export tool is loaded and registered as a source of callbacks before the
             // upgrade check, so a PublisherException here aborts start-up before any upgrade
             // runs.
             instantiateExportTool();
             
             // check upgrade 
             boolean localUpgradeDone = false;
             // An upgrade failure only logs and shows an error dialog, and start-up continues on
             // the current install.
             try
             {
                PerformUpgrade upgrade = new PerformUpgrade(thisLorratecApplication.getProperties());
                if (upgrade.checkLocalIfToUpgrade(null, false))
                {
                    if (upgrade.doUpgrade())
                    {
                        localUpgradeDone = true;
                    }
                    upgrade = null;
                }
             }
             catch (Throwable e)
             {
                 LOGGER.error("Exception in upgrade", e);
                LorratecDialog.dialog(
                            Language.translate("Automatic upgrade"),
                            Language.translate("Impossible to perform the automatic upgrade")+"\n"+
                            Language.translate("Contact your local IT manager"),
                            Language.translate("OK"),null, gui, LorratecDialog.ICON_ERROR);
             }
             // A completed local upgrade ends initialize with false, so the entity does not
             // continue on the files that were just replaced.
             if (localUpgradeDone)
             {
                 return false;
             }
             
             // The header cache is emptied again after the upgrade step, and errors are only
             // logged.
             try
             {
            	// clean cache 
            	String cache = thisLorratecApplication.getProperties("localHeaderPath");
            	LOGGER.info("Empty cache "+cache);
            	FileUtilities.deleteDir(cache, true,true);
             }
             catch (Throwable e)
             {
             LOGGER.error("Error while emptying cache", e);
             }

             startActiveSupport();
             
             // nettoyage
             
             String [] directoriesToClean =
             {
            		 "downloaded",
            		 "publish"
            		 };
             cleanTempDirectories(directoriesToClean);
             
             // Socket factories are installed before the file transfer server and the RMI registry
             // are created, so that the remote objects set up afterwards can use them.
             RemoteServiceServerManager.installSocketFactories();
		
             // Incoming files land in localTempPath/downloaded, which was cleaned just above.
             File downloadDirectory = new File(thisLorratecApplication.getProperties("localTempPath"), "downloaded");
		fileTransferServer = new FileTransferServer(downloadDirectory);
             
             
             
             // The registry port comes from the application profile; if anything fails here, setup
             // stops and returns false without registering the session starter or building the
             // GUI.
             try
             {
             int localPort = getRmiRegistryPort();
             LOGGER.info("Start RMI Registry on port" +localPort); 
             RemoteServiceServerManager.startRMIService(localPort);
             // Remote stubs are advertised with the local host's IP address, as resolved by
             // getRmiRegistryHost.
             java.lang.System.getProperties ().put ("java.rmi.server.hostname", getRmiRegistryHost());
             }
             catch (Exception e)
             {
                 LOGGER.error("Error in RMI Registry", e);
                 return false;
             }
		
             // Registration runs only after the registry is up, so remote callers cannot reach
             // this entity before the RMI service exists.
             sessionStarter = new tmpToolSessionStarter(this);
             sessionStarter.register();
		
             // The GUI stays hidden when minimizeToTray is set, but it is still made the reference
             // frame for dialogs.
             gui = new TmpToolGui(this);
             if (!thisLorratecApplication.getBooleanProperty("minimizeToTray", false))
             {
             gui.setVisible(true);
             }
             thisLorratecApplication.setReferenceFrame(gui);
             MinimizedEntity.getInstance();
             tmrmgr = new TMRManager(null);
		
             // Daily actions start here and are stopped in cleanup.
             dailyActionsManager.start();
		
             // The timer is a daemon, so it does not keep the JVM alive; with transferTimeout=30
             // the first check runs after 60000 ms and then every 30000 ms.
             if (transferTimeout > 0)
             {
            	 if(LOGGER.isDebugEnabled()){
                LOGGER.info("Initializing the checkTransferTimeouts thread (" + transferTimeout + " sec)");
            	 }
            	 Timer transferTimer = new Timer("check transfer timeouts", true);
                TimerTask transferTimerTask = new TimerTask()
                {
							public void run()
							{
								try
								{
									// Any exception is caught inside the task, because an
									// exception thrown from run would cancel the Timer and stop
									// all later checks.
									checkTransferTimeouts();
								}
								catch (Exception e)
								{
									LOGGER.error("Error while checking the transfer timeouts", e);
								}
							}
						};
                
                                transferTimer.scheduleAtFixedRate(transferTimerTask, 2 * transferTimeout * 1000, transferTimeout * 1000);
             }
             return true;
         }
         catch (LorratecProperties.NoSuchPropertyException nspe)
         {
        	 // Property problems are only logged, and control falls through to the final return
        	 // false.
        	 LOGGER.error( "Property '" + nspe.getProperty() + "' not defined");
         }
         catch (LorratecProperties.PropertyNumberFormatException pnfe)
         {
        	 LOGGER.error( "Property '" + pnfe.getProperty() + "' is not an integer (" + pnfe.getValue() + ")");
         }
         catch (RemoteException re)
         {
        	 LOGGER.error("Remote Exception nested exception is \n\t" + re);
         }
         catch (PublisherException pe)
         {
        	 LOGGER.error("Publisher Exception nested exception is \n\t" + pe.getMessage(), pe);
         }
         return false;
     }

	/**
	 * Keeps only the newest file for each configured pattern. Each pattern is resolved under
	 * layoutsPath, its parent directory is listed, and the file name, after escaping, has each *
	 * turned into .* for matching. For example, with a/b*.jar, the files a/b1.jar and a/b2.jar are
	 * sorted by date and the older one is deleted.
	 */
	private void cleanFixedFiles()
	{
		// Without the property, nothing is cleaned and no error is logged.
		if (!thisLorratecApplication.isPropertyDefined(LIST_PATTERNS_DUPLICATE_PROPERTY_NAME))
		{
			return;
		}
		try
		{
			List<String> patterns = thisLorratecApplication.getListProperty(LIST_PATTERNS_DUPLICATE_PROPERTY_NAME, ";");
    		File layoutDirectory = new File(thisLorratecApplication.getAbsolutePathProperty("layoutsPath"));
    		for (String pattern : patterns)
    		{
    			final File patternFile = new File(layoutDirectory, pattern);
    			File parentDirectory = patternFile.getParentFile();
    			File[] matchingFiles = parentDirectory.listFiles(new FileFilter()
    			{
					public boolean accept(File pathname)
					{
						// The regex is rebuilt for every listed file from the same pattern name,
						// so each file is matched against the name with its wildcards expanded.
						String filenamePattern = PatternUtils.escapeString(patternFile.getName()).replaceAll("\\*", ".*");
						return pathname.getName().matches(filenamePattern);
					}
				});
    			if (matchingFiles.length >= 2)
    			{
    				// newest first, the older duplicates are deleted below
    				Arrays.sort(matchingFiles, new Comparator<File>()
    				{
						public int compare(File f1, File f2)
						{
							return Long.compare(f2.lastModified(), f1.lastModified());
						}
					});
    			}
    			
    			// Index 0 is the newest file after sorting, so it is kept; with zero or one match
    			// this loop does nothing.
    			for(int i = 1 ; i < matchingFiles.length ; i++)
    			{
    				matchingFiles[i].delete();
    			}
    		}
		}
		catch (Exception e)
		{
			LOGGER.error("Error during removing the duplicates from the provided list of patterns : " + thisLorratecApplication.getProperties(LIST_PATTERNS_DUPLICATE_PROPERTY_NAME), e);
		}
	}

/**
 * Stops daily actions and disposes of the GUI; the null check lets it run even if initialize
 * failed before these objects were created.
 */
protected void cleanup()
{
	if (dailyActionsManager != null)
    	{
    		dailyActionsManager.exit();
    	}
	if (gui != null)
	{
		gui.dispose();
		gui = null;
	}
}


public IPublishTool getExportTool()
{
	return exportTool;
}

/**
 * Closes the application at once when no session is in progress. Otherwise it sets isExiting so
 * that removeSession closes it after the last session ends. In both cases the current thread state
 * is then sent to listeners.
 */
public synchronized void exitAfterLastJob(boolean restart)
{
	this.isRestartAfterExiting = restart;
	// areSessionsInTreatment first runs the timeout checks, so sessions that timed out get their
	// chance to end before the emptiness test.
	if (!areSessionsInTreatment())
	{
		closeApplication();
	}
	else
	{
		try
		{
		// The state is read before and after setting isExiting, so listeners are told only when
		// the flag actually changed the reported state.
		int oldStatus = this.getThreadState();
		isExiting = true;
		int newStatus = this.getThreadState();
		if (oldStatus != newStatus)
		{
		onToolStatusChanged(newStatus, null);
		}
		}
		catch (RemoteException e)
		{
			LOGGER.error("Error while exiting", e);
		}
		
	}
	try
	{
	onToolStatusChanged(getThreadState(), null);
	}
	catch (RemoteException e)
	{
		LOGGER.error("Error while transmitting new status", e);
	}
}

     /**
      * A missing application profile is turned into a PublisherException, which initialize catches
      * to return false.
      */
     int getRmiRegistryPort() throws PublisherException
     {
     entityProfile ep = thisLorratecApplication.getApplicationProfile();
     if (ep == null)
          throw new PublisherException("TMPCManager.registerTMPCManager",
                                       "impossible to load the application profile");

     int localPort = ep.getPort();
     return localPort;
    }

    String getRmiRegistryHost() throws PublisherException
    {
        try
        {
            // Uses the IP address of the local host name; an UnknownHostException is wrapped in a
            // PublisherException.
            String localHost = InetAddress.getLocalHost().getHostAddress();
            return localHost;
        }
        catch (UnknownHostException e)
        {
            throw new PublisherException("tmpTool.getRmiRegistryHost", e);
        }

     }

    /**
     * Falls back to 5002 when RMIServer is missing (silently) or not a number (logged).
     */
    int getRmiDefaultPort()
    {
     int port = 5002;
     try
     {
          port = thisLorratecApplication.getIntProperty("RMIServer");
     }
     catch (LorratecProperties.PropertyNumberFormatException e)
     {
    	 LOGGER.error("Invalid RMIServer property " + e.getValue(), e);
     }
     catch (LorratecProperties.NoSuchPropertyException e1)
     {
     }
     return port;
    }

	
	/**
	 * Keys the session by media id, so lookups from the remote calls, which pass media ids, find
	 * it.
	 */
	protected void addSession(Session session)
	{
		synchronized (sessions)
		{
			sessions.put(session.getMediaId(), session);
		}
                
	}

	/**
	 * The emptiness test is taken inside the lock but closeApplication runs outside it, so
	 * shutdown does not hold the session table lock.
	 */
	protected void removeSession(Session session)
	{
            boolean noMoreSessions;
            synchronized (sessions)
            {
                    sessions.remove(session.getMediaId());
                    LOGGER.info("Remove session :" + session.getMediaId() + " left " + sessions.size() + " sessions");
                    noMoreSessions = (sessions.isEmpty());
            }
		// if the GUI is beeing closed, stop when no more sessions.
		
		if (isExiting && noMoreSessions)
		{
			LOGGER.info("Exiting after last session");
			closeApplication();
		}
		
	}
	
	/**
	 * Looks up by media id, the key used by printMedia, transferElement, removeElement and
	 * abortMedia.
	 */
	public Session getSession(String id)
	{
            Session session;
		synchronized (sessions)
		{
                    session = sessions.get(id);
		}
		return session;
	}
	
      /**
       * Scans all sessions under the lock to match Session.getId, which differs from the media id
       * key; it returns null when no session matches.
       */
      public Session getSessionFromInternalId(String id)
      {
        synchronized (sessions)
        {
          Enumeration<Session> enumeration = sessions.elements();
          while (enumeration.hasMoreElements())
          {
            Session session = enumeration.nextElement();
            if (session.getId().equals(id))
            {
              return session;
            }
          }
        }
        return null;
      }


	/**
	 * Runs the timeout checks before testing for emptiness, so the answer reflects sessions after
	 * their timeouts have been checked.
	 */
	public boolean areSessionsInTreatment()
	{
		
		checkTransferTimeouts();
		boolean inTreatment;
		synchronized (sessions)
		{
			inTreatment = !sessions.isEmpty();
		}
		return inTreatment;
	}
	
	public int getNbSessionsInTreatment()
	{
		int size;
		synchronized (sessions)
		{
			size = sessions.size();
		}
		return size;
	}


    /**
     * Rejects a session without documents. If the external access code feature is on, it finds or
     * creates the code before handing the session to the export tool, which does the actual
     * publication.
     */
    public void treatSession(Session session) throws PublisherException
    {
        if (session.getDocuments().isEmpty())
        {
            throw new PublisherException("Media is empty. Probably, none of its documents are available anymore.");
        }
        // The study UID and accession number come from the first element of the first document, so
        // the code is tied to that study.
        if (thisLorratecApplication.getBooleanProperty("external.access.code.enabled", false))
        {
            ExternalAccessCodeElement externalAccessCodeElement = null;
            ElMM elMM = (ElMM) ((DocMM)(session.getDocuments().get(0))).getFirstElement();
            String studyInstanceUID = elMM.getStudyInstanceUID();
            String accessionNumber = elMM.getExamIndex();

            // Asks each queue manager in turn by study UID; the first non-null answer wins, and a
            // RemoteException only moves on to the next manager.
            for (QueueManagerInterface managerInterface : queueManagerListeners)
            {
                try
                {
                    externalAccessCodeElement = managerInterface.getExternalAccessCodeElementFromStudyInstanceUID(studyInstanceUID);
                    if (externalAccessCodeElement != null)
                    {
                        break;
                    }
                }
                catch (RemoteException e)
                {
                    LOGGER.error("Unable to get the random code element from the server", e);
                }
            }
            // The accession number is tried only when no manager knew the study UID.
            if (externalAccessCodeElement == null)
            {
                for (QueueManagerInterface managerInterface : queueManagerListeners)
                {
                    try
                    {
                        externalAccessCodeElement = managerInterface.getExternalAccessCodeElementFromAccessionNumber(accessionNumber);
                        if (externalAccessCodeElement != null)
                        {
                            break;
                        }
                    }
                    catch (RemoteException e)
                    {
                        LOGGER.error("Unable to get the random code element from the server", e);
                    }
                }
            }

            String externalAccessCode;
            if (externalAccessCodeElement == null)
            {
                // With no stored code, one is generated (12 characters by default, grouped unless
                // configured otherwise) and saved on the first manager whose save returns a
                // positive count; with no managers the code is still used but not saved.
                int desiredCodeSize = thisLorratecApplication.getIntProperty("external.access.code.desired.size", 12);
                boolean codeMustBeGrouped = thisLorratecApplication.getBooleanProperty("external.access.code.grouped", true);
                externalAccessCode = RandomCodeGenerator.getInstance().generateRandomCode(desiredCodeSize, codeMustBeGrouped);
                for (QueueManagerInterface managerInterface : queueManagerListeners)
                {
                    try
                    {
                        if (managerInterface.saveExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode) > 0)
                        {
                            break;
                        }
                    }
                    catch (RemoteException e)
                    {
                        LOGGER.error("Unable to save the random code element on the server", e);
                    }
                }
            }
            else
            {
                // A stored element that lacks either key gets both keys from this session and is
                // updated on the first manager that accepts it; its existing code is kept either
                // way.
                if (StringUtils.isBlank(externalAccessCodeElement.getAccessionNumber()) ||
                    StringUtils.isBlank(externalAccessCodeElement.getStudyInstanceUID()))
                {
                    externalAccessCodeElement.setStudyInstanceUID(studyInstanceUID);
                    externalAccessCodeElement.setAccessionNumber(accessionNumber);
                    for (QueueManagerInterface managerInterface : queueManagerListeners)
                    {
                        try
                        {
                            if (managerInterface.updateExternalAccessCodeElement(externalAccessCodeElement) > 0)
                            {
                                break;
                            }
                        }
                        catch (RemoteException e)
                        {
                            LOGGER.error("Unable to update the random code element on the server", e);
                        }
                    }
                }
                externalAccessCode = externalAccessCodeElement.getExternalAccessCode();
            }
            session.setExternalAccessCode(externalAccessCode);
        }
        // Runs whether or not an access code was set, and any PublisherException propagates to the
        // transfer method that called this.
        this.exportTool.treatSession(session);
    }

    /**
     * Deactivates the GUI, unregisters from remote callers, finishes the export extension, then
     * starts a RebootThread that restarts or stops depending on isRestartAfterExiting.
     */
    void closeApplication()
{
        REBOOT_LOGGER.warn(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": REBOOT - TMS");
	if (gui != null)
	{
		gui.deactivate();
	}
	
	try
	{
		// An unregister failure is only logged, so the export tool is still finished and the
		// reboot still happens.
		this.sessionStarter.unregister();
	}
	catch (Throwable e)
	{
		LOGGER.error("Error in stoping entity", e);
	}
	try
	{
		 ((Extension) exportTool).finish();   
                 new RebootThread(isRestartAfterExiting, isActionMadeByUser()).start();
	}
	catch (Throwable e)
	{
		// If finishing the extension or starting the reboot thread throws, the process exits at
		// once with the dedicated exit code rather than staying half stopped.
		LOGGER.error("Error in stopping entity ==> suicide", e);
		ExitDoor.exit(ExitCode.TMPTOOL_ERROR_IN_STOPPING_ENTITY.getExitCode(), this.getClass().getName(), e, "Error in stopping entity");
	}
	
}


	public void onSessionStarted(Session document)
	{
	}

    /**
     * Index-based loop with a size check each round, so listeners added or removed on the Vector
     * during the loop do not throw.
     */
    public void onSessionCreated(Session session)
    {
        int i = 0;
        while (i < publishToolListeners.size())
        {
            try
            {
                IPublishToolListener listener = publishToolListeners.elementAt(i);
                listener.onSessionCreated(session);
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Unexpected exception when calling listeners.", e);
            }
            ++i;
        }
    }

		
	public void onSessionStatusChanged(Session session, String status)
	{
		
		Vector<QueueManagerInterface> disconnectedListeners = new Vector<QueueManagerInterface>();
		for (int i = 0; i < queueManagerListeners.size(); i++)
		{
			QueueManagerInterface listener = queueManagerListeners.elementAt(i);
			try
			{
                            // Sends the media id, the status text and the progress percentage to
                            // each queue manager.
                            listener.notifyMediaSubStatus(session.getMediaId(), status, session.getProgressModel().getPercentDone());
			}
			catch (ConnectException e)
			{
                            LOGGER.info("Connect exception while contacting queue manager. Remove this listener.");
                            disconnectedListeners.addElement(listener);
			}
			catch (NoSuchObjectException e)
			{
                            LOGGER.info("No such object exception while contacting queue manager. Remove this listener.");
                            disconnectedListeners.addElement(listener);
			}
			catch (RemoteException e)
			{
                            LOGGER.error("Remote exception while contacting queue manager ", e);
			}
			
		}
		// Dead managers are removed only after the loop, because removing them inside an index
		// loop would skip the next manager.
		Enumeration<QueueManagerInterface> enumeration = disconnectedListeners.elements();
		while (enumeration.hasMoreElements())
		{
			QueueManagerInterface listener = enumeration.nextElement();
                    queueManagerListeners.removeElement(listener);
		}

		// Local listeners are told after the remote ones, and a RuntimeException from one listener
		// does not stop the others.
		for (int i = 0; i < publishToolListeners.size(); i++)
		{
			try
			{
				IPublishToolListener listener = publishToolListeners.elementAt(i);
                listener.onSessionStatusChanged(session, status);
			}
			catch (RuntimeException e)
			{
				LOGGER.error("Unexpected exception when calling listeners.", e);
			}
		}
	}

	
	/**
	 * Tells queue managers and local listeners about the failure, runs the optional
	 * cdFailedCommand, and sends a mail if requested. The finally block always removes the
	 * session, even if a step throws.
	 */
	public void onSessionFailed(Session session, boolean isTransient, String message)
	{
        try
        {
            LOGGER.error("tmpTool.OnSessionFailed : in " + session + " : \n\t" +  message);
            for (int i = 0; i < queueManagerListeners.size(); i++)
            {
                QueueManagerInterface listener = null;
                try
                {
                    listener = queueManagerListeners.elementAt(i);
                    // Transient failures are prefixed with <TRANSIENT> so that queue managers
                    // receive that distinction inside the message text.
                    listener.notifyMediaFailed(session.getMediaId(), isTransient ? ("<TRANSIENT>" + message) : message);
                }
                catch (RemoteException re)
                {
                    LOGGER.info("Remote exception while contacting queue manager \n\t" + re.toString());
                }
            }
            for (int i = 0; i < publishToolListeners.size(); i++)
            {
                try
                {
                    IPublishToolListener listener = publishToolListeners.elementAt(i);
                    listener.onSessionFailed(session, isTransient, message);
                }
                catch (RuntimeException e)
                {
                    LOGGER.error("Unexpected exception when calling listeners.", e);
                }
            }

            String command = thisLorratecApplication.getProperties("cdFailedCommand");
            if (command != null && !command.isEmpty())
            {
                PropertiesObjects objects = new PropertiesObjects();
                objects.put("message", message);
                objects.put("session", session);
                FileTemplate template = new FileTemplate(objects);
                try
                {
                    // The command is split on whitespace and each token is expanded as a template
                    // with message and session. It runs as an argument array without a shell, so a
                    // token containing spaces after expansion stays a single argument.
                    StringTokenizer tokenizer = new StringTokenizer(command);
                    String[] commandArray = new String[tokenizer.countTokens()];
                    for (int i = 0; tokenizer.hasMoreTokens(); i++)
                    {
                        commandArray[i] = template.generateFromString(tokenizer.nextToken());
                    }
                    LOGGER.info("Execute command :" + String.join(" ", commandArray));
                    Runtime.getRuntime().exec(commandArray);
                                    }
                catch (FileTemplateException | IOException e)
                {
                    LOGGER.error("Error while executing command", e);
                            }
                        }

            // A mail goes out when the global counter is positive or the session asked for one;
            // only the counter is reduced, e.g. 2 becomes 1.
            if (sessionsToMail > 0 || session.isMailResult())
            {
                if (sessionsToMail > 0)
                {
                    sessionsToMail--;
        }
                try
        {
                    MailSender.sendInfoMail("Session failed : " + session.getName() + " (" + session.getId() + " )");                    
                }
                catch (Exception e)
                {
                    LOGGER.error(this.getClass().getName() + " - onSessionFailed() - Error sending mail", e);
                }
            }
        }
        finally
            {
                // Removal here can end the application when exiting was requested and this was the
                // last session.
                removeSession(session);
            }
	}

	/**
	 * Reports a cancel to queue managers as a failure with the fixed text Session canceled, then
	 * follows the same listener, log, mail and removal steps as a failure, without running the
	 * failure command.
	 */
	public void onSessionCanceled(Session session)
	{
        try
        {
            LOGGER.error("tmpTool.OnSessionCanceled " + session.getId());
            for (int i = 0; i < queueManagerListeners.size(); i++)
            {
                QueueManagerInterface listener = null;
                try
                {
                    listener = queueManagerListeners.elementAt(i);
                    listener.notifyMediaFailed(session.getMediaId(), "Session canceled");
                }
                catch (RemoteException re)
                {
                    LOGGER.info("Remote exception while contacting queue manager \n\t" + re.toString());
                }
            }

            for (int i = 0; i < publishToolListeners.size(); i++)
            {
                try
                {
                    IPublishToolListener listener = publishToolListeners.elementAt(i);
                    listener.onSessionCanceled(session);
                }
                catch (RuntimeException e)
                {
                    LOGGER.error("Unexpected exception when calling listeners.", e);
                }
            }
            try
            {
                // Canceled media are written to the medium log with a FAILED marker, so that log
                // shows them apart from completed ones.
                CD_PRINTED_LOGGER.info(util_2.getStringFromCalendar( Calendar.getInstance(), 1) + ": FAILED :"+
                   session.getMediaId() + "," + session.getName()+","+ session.getNbCopies()+" copies");
            }
            catch (Throwable t)
            {
                LOGGER.error("Failed to log the printed cds", t);
            }
            if (sessionsToMail > 0 || session.isMailResult())
            {
                if (sessionsToMail > 0)
                {
                    sessionsToMail--;
                }
                try
                {
                    MailSender.sendInfoMail("Session Canceled : " + session.getName() + " (" + session.getId() + " )");
                                }
                catch (Exception e)
                {
                    LOGGER.error(this.getClass().getName() + " - onSessionCanceled()  - Error sending mail", e);
                            }
                        }
        }
        finally
                        {
                     // Always removes the session, even when a notification, log or mail step
                     // throws.
                     removeSession(session);
        }
	}

	/**
	 * Reports success to queue managers with the media id and the session's element ids, then
	 * follows the same listener, log, mail and removal steps as the other end handlers.
	 */
	public void onSessionSucceeded(Session session)
	{
        try
        {
            LOGGER.info("tmpTool.OnSessionSucceeded " + session);
            for (int i = 0; i < queueManagerListeners.size(); i++)
            {
                QueueManagerInterface listener = null;
                try
                {
                    listener = queueManagerListeners.elementAt(i);
                    listener.notifyMediaFinished(session.getMediaId(), session.getElementIds());
                }
                catch (RemoteException re)
                {
                    LOGGER.info("Remote exception while contacting queue manager : " + re.toString());
                }
            }

            for (int i = 0; i < publishToolListeners.size(); i++)
            {
                try
                {
                    IPublishToolListener listener = publishToolListeners.elementAt(i);
                    listener.onSessionSucceeded(session);
                }
                catch (RuntimeException e)
                {
                    LOGGER.error("Unexpected exception when calling listeners.", e);
                }
            }
            try
            {
                CD_PRINTED_LOGGER.info(util_2.getStringFromCalendar( Calendar.getInstance(), 1)
                         +":"+
                        session.getMediaId() + "," + session.getName()+","+ session.getNbCopies()+" copies");
            }
            catch (Throwable t)
            {
                LOGGER.error("Failed to log the printed cds", t);
            }
            if (sessionsToMail > 0 || session.isMailResult())
            {
                if (sessionsToMail > 0)
                {
                    sessionsToMail--;
        }
                try
        {
                    MailSender.sendInfoMail("Session succeeded : " + session.getName() + " (" + session.getId() + " )");
                }
                catch (Exception e)
            {
                    LOGGER.error(this.getClass().getName() + " - onSessionSucceeded() - Error sending mail", e);
                }
                    }
                }

            finally
                {
            removeSession(session);
        }
    }

    /**
     * Warnings go only to local listeners; queue managers are not told.
     */
    public void onSessionWarning(Session session, String message)
    {
        for (int i = 0; i < publishToolListeners.size(); i++)
        {
            try
            {
                IPublishToolListener listener = publishToolListeners.elementAt(i);
                listener.onSessionWarning(session, message);
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Unexpected exception when calling listeners.", e);
            }
        }
    }
    
	/**
	 * Relays a state change to every queue manager and local listener. String error messages are
	 * wrapped with the application name for remote managers, while local listeners get the
	 * original Vector.
	 */
	@SuppressWarnings("unchecked")
	public void onToolStatusChanged(int newStatus, Vector errorMessages)
	{
        List<QueueManagerInterface> disconnectedListeners = new ArrayList<QueueManagerInterface> ();

		for (int i = 0; i < queueManagerListeners.size(); i++)
		{
			QueueManagerInterface listener = queueManagerListeners.elementAt(i);
			try
			{
			    Vector<TMPToolErrorMessage> messages = null;
				// A null message list is passed on as null, so managers can tell it apart from an
				// empty list.
				if (errorMessages != null)
				{
					messages= new Vector<TMPToolErrorMessage>();
					for (int j = 0; j < errorMessages.size(); j++)
					{
						String msg = (String) errorMessages.elementAt(j);
                        messages.addElement(new TMPToolErrorMessage(thisLorratecApplication.getName(), msg));
					}
				}
				// The state passes through computeQueueManagerState, so values outside -1 to 2
				// reach managers as 2.
				listener.notifyNewState(thisLorratecApplication.getName(), computeQueueManagerState(newStatus), messages);
			}
            catch (ConnectException | NoSuchObjectException e)
			{
				LOGGER.info("Connect exception while contacting queue manager. Remove this listener.");
                disconnectedListeners.add(listener);
			}
			catch (Exception e)
			{
				// Any other failure triggers restart() for that manager; the loop still goes on to
				// the remaining managers.
				LOGGER.error("Exception while contacting queue manager ", e);
				LOGGER.error("Trying to restart after exception");
				restart(); // in order to reconnect with a tmpManager 
			}
		}
        for (QueueManagerInterface disconnectedListener : disconnectedListeners)
		{
			queueManagerListeners.removeElement(disconnectedListener);
		}

		for (int i = 0; i < publishToolListeners.size(); i++)
		{
			try
			{
				IPublishToolListener listener = publishToolListeners.elementAt(i);
				listener.onToolStatusChanged(newStatus, errorMessages);
			}
			catch (RuntimeException e)
			{
				LOGGER.error("Unexpected exception when calling listeners.", e);
			}
		}
		
	}

	/**
	 * Loads the mandatory IPublishTool extension and requires its init to return true. It then
	 * registers this object, so the tool's session callbacks reach this class.
	 */
	protected void instantiateExportTool() throws PublisherException
	{
		try
		{
			Extension extention = (ExtensionManager.getMandatoryExtension(IPublishTool.class.getName(), IPublishTool.class));
			exportTool = (IPublishTool) extention;
			if (!extention.init(null)) // null arguments 
			{
				throw new PublisherException("tmpTool.instantiateExportTool : failed to initialize" + exportTool);
			}
			// Without this registration none of the onSession callbacks here would be called, so
			// sessions would never be removed.
			this.exportTool.registerListener(this);
			
		}
		catch (ExtensionManager.ExtentionManagerException e)
		{
			throw new PublisherException(e);
		}

	}


	
	/**
	 * Queue managers register themselves remotely; the same manager added twice is notified twice.
	 */
	public void addListener(QueueManagerInterface queueInterface) throws RemoteException
	{
		LOGGER.info("tmpTool.addListener(" + queueInterface + ")");
		queueManagerListeners.addElement(queueInterface);
	}
	
	public void removeListener(QueueManagerInterface queueInterface) throws RemoteException
	{
		queueManagerListeners.removeElement(queueInterface);
	}



	public void addListener(IPublishToolListener listener)
	{
		publishToolListeners.addElement(listener);
	}

	public void removeListener(IPublishToolListener listener)
	{
		publishToolListeners.removeElement(listener);
	}
	
	/**
	 * Reports state 1 while exiting or when active sessions reach the limit, e.g. 3 sessions with
	 * a limit of 3. Otherwise it maps the export tool's own status.
	 */
	public int getThreadState() throws RemoteException
	{
		
		if (isExiting)
			return 1; 	
		if (getNbSessionsInTreatment() >= maxNbConcurrentSessions)
			return 1;
            IPublishTool exportTool = getExportTool();
            // A WebTool recomputes its status before it is read, so the value is current.
            if (exportTool != null && exportTool instanceof WebTool)
            {
                ((WebTool) exportTool).recomputeStatus();
            }
            return computeQueueManagerState(exportTool.getStatus());
}

/**
 * Keeps -1, 0, 1 and 2 unchanged and maps any other value to 2, e.g. 5 becomes 2.
 */
protected int computeQueueManagerState(int exportToolState)
{
    switch (exportToolState)
    {
           case -1: 
               return -1;
           case 0: 
               return 0;
           case 1: 
               return 1;
           case 2: 
               return 2;
           default: 
               return 2;
    }
}

	/**
	 * Creates and registers a session for the medium, queues its element ids for transfer, and
	 * starts publication right away if nothing is left to transfer. It returns the element ids
	 * still expected, or an empty Vector after any error, once a created session has been failed.
	 */
	public Vector<?> printMedia(String publisherName, String mediaID, Doctor referring, final int nbCopies, String layoutName, String mediaName, String language,
			Vector elementIDs, AnonymousInfo anonymizationInformation, MediaAuditInfo auditInfo, int queue) throws RemoteException
	{
		Session session = null;
		try
		{
			String msg = "tmpTool.printMedia(" + mediaID + ", Name: "+ mediaName + "referring: " + referring + ", " + language + ", " + layoutName + ", "+ elementIDs + ")";
                PERF_LOGGER.info(msg);
			LOGGER.info(msg);
                    // Counted before the session exists, so a request that fails later still
                    // counts toward the restart threshold.
                    sessionTreatedSinceStart++;
                    // The restart threshold applies only to CD tools; a WebTool is checked only
                    // when its huge-image thread is available, and other CD tools always.
                    if (exportTool != null && exportTool instanceof CDTool)
                    {
                        int number = thisLorratecApplication.getIntProperty("numberOfCdsBeforeRestart", -1);
                        if (exportTool instanceof WebTool)
                        {
                            WebTool webTool = (WebTool)exportTool;
                            if (webTool.isHugeImageThreadAvailable())
                            {
                try
                {
                                    // With numberOfCdsBeforeRestart=50, the 50th request sets
                                    // exiting with restart, so this session is still accepted and
                                    // the application restarts after the last session ends.
                                    if (number > 0 && sessionTreatedSinceStart >= number)
                                    {
                            LOGGER.info("Reboot after {} CDs", number);
                                        this.isExiting = true;
                                        this.isRestartAfterExiting = true;
                                        try
                                        {
                                            onToolStatusChanged(getThreadState(), null);
                                        }
                                        catch (RemoteException e)
                                        {
                                            LOGGER.error("Remote exception while notifying tool statys change:{}",e.getMessage());
                                        }
                                    }
                                }
                                catch (LorratecProperties.PropertyNumberFormatException e)
                                {
                                    LOGGER.error( "Problem while printing media", e);
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                if (number > 0 && sessionTreatedSinceStart >= number)
                                {
                                    LOGGER.info("Reboot after {} CDs", number);
                                    this.isExiting = true;
                                    this.isRestartAfterExiting = true;
                                    try
                                    {
                                        onToolStatusChanged(getThreadState(), null);
                                    }
                                    catch (RemoteException e)
                                    {
                                        LOGGER.error("Remote exception while notifying tool statys change:{}",e.getMessage());
                                    }
                                }
                            }
                            catch (LorratecProperties.PropertyNumberFormatException e)
                            {
                    LOGGER.error( "Problem while printing media", e);
                }
                    	}
                    }
			
			// The state is read before the session is added, so a change caused by this new
			// session can be detected below.
			int oldState = getThreadState();	
			// A null media name is logged and replaced by an empty string before the Session is
			// built.
			if (mediaName == null)
			{
				LOGGER.error("tmpTool.PrintMedia: null media name detected.");
				mediaName = "";
				
			}
			session = new Session(this, mediaID, layoutName, mediaName, nbCopies, language, transferTimeout, anonymizationInformation, auditInfo);
			session.setDoctor(referring);
			session.setPublisherName(publisherName);
                session.setQueue(queue);
                if(referring != null)
                {
                    session.setMedicalNumber(referring.getMedicalNumber());
                }
			// The session is put in the table before element ids are added, so transferElement
			// calls that arrive for it can already find it.
			addSession(session);
			onSessionCreated(session);
				for (int i = 0; i < elementIDs.size(); i++)
			{
				String elementId = (String) elementIDs.elementAt(i);
				session.addElementIdToTransfer(elementId);
			}
			
			// Listeners are told only when adding this session changed the state, e.g. when it
			// reached the session limit.
			int newState = getThreadState();
			if (oldState != newState)
			{
				onToolStatusChanged(newState, null);
			}
			// A request whose elements all need no transfer is published at once instead of
			// waiting for transferElement.
			if (session.isTransferCompleted())
				treatSession(session);
            // return elements that needs to be transfer

            return session.getElementIdToTransfer();
		}

		catch (Throwable e)
		{
			LOGGER.error("Error in tmpTool.transferElement", e);
			try
			{
				if (session != null)
					onSessionFailed(session, false, e.toString());
			}
			catch (Throwable e1)
				{
			}
			return new Vector();
		}

	}

	/**
	 * Accepts one element for a known session. A header already cached on disk is reused without
	 * its file; otherwise the file at url must exist with the announced size. The session is
	 * published once its transfer is complete.
	 */
	public boolean transferElement(String mediaID, basicElHeader header, String url, long fileSize) throws RemoteException
	{
		LOGGER.info("tmpTool.transferElement(" + mediaID + ", header= " + header.getId() + ", url = [" + url + "]");
		Session session = null;
		try
		{
				session = getSession(mediaID);
			if (session == null)
				throw new PublisherException("tmpTool.transferElement: unknown session id" + mediaID);
			String docId = DocMM.getDocIdFromElementId(header.getId());
				dm doc = new dm();
			
				boolean isInCache = false;
			// Only when the header loads and its URL and file check pass is the document treated
			// as cached; an IOException falls back to the normal transfer path.
			if (doc.loadHeaderOnlyFromDisk(docId))
			{
				try
				{
						doc.checkURLandFileOnDisk();
						isInCache = true;
					}
					catch (IOException ioex)
					{
                    // The disk problem goes to the watchdog when it is enabled, otherwise it is
                    // shown as an emergency message.
                    String error = "tmpTool.transferElement(" + docId + "): DISK FULL or invalid URL ?";
                    if (WatchdogManager.getInstance().isEnabled())
                    {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_process", "transfert-element-" + docId, error);
					}
					else
					{
							System_Out_Display.addEmergency(error);
					}

				}
			}
			// A cached element is handed over with a null url, so the session keeps the header
			// without copying a file.
			if (isInCache)
			{
				LOGGER.info("Document is in the cache, save the header only.");
				basicElHeader ds = basicElHeader.copy(header);
				
				session.treatTransferedELement(ds, null);
				
			}
			else
			{
				File urlFile = new File(url);
				if (!urlFile.exists())
				{
					LOGGER.info("File not found");
					return false;
				}
				// A size mismatch, e.g. 1000 on disk against 1024 announced, returns false without
				// failing the session, so the caller can send the file again.
				if (urlFile.length() != fileSize)
					{
					LOGGER.info("File size do not match : " + urlFile.length() + "!=" + fileSize);
					return false;
				}
				basicElHeader ds = basicElHeader.copy(header);
				if (!session.treatTransferedELement(ds, url))
				{
					return false;
				}
			}
			// For ElMM headers, the session's doctor and medical number are replaced by the
			// ordering physician of this element.
			if (header instanceof ElMM)
			{
				session.setDoctor(((ElMM) header).getOrderingPhysician());
                    session.setMedicalNumber(((ElMM) header).getOrderingPhysician().getMedicalNumber());
			}
			if (session.isTransferCompleted())
			{
				treatSession(session);
			}
			return true;
		}
		catch (Throwable e)
		{
			LOGGER.error("Error in tmpTool.transferElement", e);
			try
			{
				if (session != null)
					onSessionFailed(session, false, e.toString());
			}
			catch (Throwable e1)
			{
			}
			// After a failure, all sessions are checked for timeouts before false is returned.
			checkTransferTimeouts(); 
			return false;
		}
		

	}
	
	/**
	 * Drops an element that will not be sent; when that completes the transfer, the session is
	 * published. Any error fails the session and returns false.
	 */
	public boolean removeElement(String mediaID, String elId) throws RemoteException
	{
		LOGGER.info("tmpTool.removeElement(" + mediaID + ", " + elId+ ")");
		
		Session session = null;
		
		try
		{
		session = getSession(mediaID);
		if (session == null)
			throw new PublisherException("tmpTool.removeElement: unknown session id" + mediaID);
		
		// An element id the session does not know returns false without failing the session.
		if (!session.removeElementToTransfer(elId))
		{

			return false;
		}
		if (session.isTransferCompleted())
		{
			treatSession(session);
		}
		return true;
		}
		catch (Throwable e)
		{
			LOGGER.error("Error in tmpTool.removeElement", e);
			try
			{
			if (session != null)
				onSessionFailed(session, false, e.toString());
			}
			catch(Throwable e1)
			{}
		checkTransferTimeouts();
		return false;
		}
	}


	
	

	/**
	 * Checks if some sessions have timouted they are aborted
	 */

	protected void checkTransferTimeouts()
	{
		if(LOGGER.isDebugEnabled()){
			LOGGER.info("tmpTool.checkTransferTimeouts(" + sessions.size() + " sessions)");
		}
		// The whole pass holds the session table lock, so sessions cannot be added or removed
		// while each one checks its own timeout.
		synchronized (sessions)
		{
			Enumeration<Session> enumeration = sessions.elements();
			while (enumeration.hasMoreElements())
			{
				Session session = enumeration.nextElement();
				if(LOGGER.isDebugEnabled()){
					LOGGER.info("Session = " + session);
				}
				session.checkTransferTimeout();
			}
		}
            }

	/**
	 * Returns true once after start and false on every later call.
	 */
	public boolean hasRebooted() throws RemoteException
        {
            if (!hasJustRebooted)
            {
                return false;
            }
            hasJustRebooted = false;
            return true;
	}
	
	/**
	 * Returns the server built in initialize; before that it is null.
	 */
	public IFileTransferService getCodedVersionFileTransferService()
			throws RemoteException
	{
		return fileTransferServer;
	}
	
	/**
	 * An unknown media id is ignored. Otherwise a cancelable progress model is marked canceled,
	 * and a session still waiting for elements is failed at once.
	 */
	public void abortMedia(String mediaID, String reason) throws RemoteException
	{
		Session session = getSession(mediaID);
		if (session != null)
		{
		SessionProgressModel progressModel = session.getProgressModel();
			// cancel depending on the status
		if (progressModel != null && progressModel.isCancelable())
			{
			progressModel.setCanceled(true);
		}
			// Only sessions still waiting for elements are failed here, both in the session and in
			// the tool, which removes them; a session whose transfer is complete is left to
			// finish.
			if (!session.getElementIdToTransfer().isEmpty())
			{
			// the media is being transfer ==> stop immediately
			session.onSessionFailed(reason);
				onSessionFailed(session, false, reason);
		}
			// The session has finished, it is too late

		}
		}

  /**
   * When the session identified by its ID is treated, a result e-mail is sent.
   */
  public void mailResult(String id)
  {
    // Uses the internal session id, not the media id; the flag is read by the three end handlers
    // when deciding whether to mail.
    Session session = getSessionFromInternalId(id);

    if (session == null)
     {
      return;
     }
    session.setMailResult(true);
    }

      /**
       * @param isRestartAfterExiting The isRestartAfterExiting to set.
       */
      public void setRestartAfterExiting(boolean isRestartAfterExiting)
      {
        // Read by closeApplication when starting the RebootThread, so it decides between restart
        // and stop.
        this.isRestartAfterExiting = isRestartAfterExiting;
      }

    public DailyActionManager getDailyActionsManager()
    {
        return dailyActionsManager;
    }
    
      /**
       * A property of TMP can be set.
       * 
       * @param propertyName The property name
       * @param propertyValue The property value
       * @throws RemoteException
       */
      public void setProperty(String propertyName, String propertyValue) throws RemoteException
    {
        // The value is logged in full and then stored through the application's property store.
        LOGGER.info("tmpTool.setProperty " + propertyName + " = " + propertyValue);
        thisLorratecApplication.setProperty(propertyName, propertyValue);
    }
      
 /**
  * Only getInstance is called; its return value is not kept.
  */
 private void startActiveSupport()
 {
	 // create instance and start thread
	 ActiveSupport.getInstance();
		 
 }
}
