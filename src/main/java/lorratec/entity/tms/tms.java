/*
 * Boots and shuts down the server entity. initialize runs a fixed startup sequence: an optional
 * licence check, the database connection, patient-identifier issuer settings from a central
 * configuration service or the local file, message handler registration, the EPR link, the RMI and
 * session services, security keys, and scheduled jobs. The database handle is a static field
 * shared by every instance in the VM and read through getDBmaintenance by later startup steps.
 * Central configuration loading is static, so an hourly timer can call it again with rollback
 * enabled. cleanup stops part of what startup began: the EPR link, the daily action manager and
 * the mail sender.
 */
package lorratec.entity.tms;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.config.client.CentralizedConfigRestClient;
import com.lorratec.config.exception.CentralizedConfigConnectionException;
import com.lorratec.config.model.Property;
import com.lorratec.core.EntityIdentity;
import com.lorratec.core.Version;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.InstanceBaseUriSingleton;
import com.lorratec.watchdog.client.WatchdogManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditClientConfigEntityHelper;
import lorratec.awt.EntityGUI;
import lorratec.awt.MinimizedEntity;
import lorratec.awt.SwingWorker;
import lorratec.awt.search.RefreshSearchPresetCounterMessage;
import lorratec.community.ack.AcknowledgementManager;
import lorratec.db.AbstractLorratecSQL;
import lorratec.db.DBmaintenance;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDBFatalException;
import lorratec.db.LorratecSQL;
import lorratec.db.externalaccesscode.dao.ExternalAccessCodeDAO;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.util_2;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.entity.tms.scheduledtasks.CommunityAutomaticReconciliationScheduledTask;
import lorratec.entity.tms.search.RefreshSearchPresetCounterMessageHandler;
import lorratec.entity.tmwkl.WorklistOnlineInfoGroup;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.fullReport.export.FullReportExporter;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.ui.enums.AutoRefreshInterval;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserAdminRemoteService;
import lorratec.generic.userPreferences.UserDBSynchronization;
import lorratec.measure.message.AddDocumentJsonMessage;
import lorratec.measure.message.AddMeasuresJsonMessage;
import lorratec.measure.message.AddMeasuresMessage;
import lorratec.measure.message.GetAnnotationSerializedDataTextMessage;
import lorratec.measure.message.GetDocumentJsonMessage;
import lorratec.measure.message.GetElIdFromSerieUIDMessage;
import lorratec.measure.message.GetExistingAnnotationUriSetMessage;
import lorratec.measure.message.GetHospitalIdFromNameAndBirthdateMessage;
import lorratec.measure.message.GetMeasuresFromExamJsonMessage;
import lorratec.measure.message.GetMeasuresFromExamV2Message;
import lorratec.measure.message.GetUriListNearbyGraphMessage;
import lorratec.measure.message.GetUserIdFromLoginMessage;
import lorratec.measure.message.SearchAnnotationResourceByIdMessage;
import lorratec.measure.tms.messagehandlers.AddDocumentJsonMessageHandler;
import lorratec.measure.tms.messagehandlers.AddMeasuresMessageHandler;
import lorratec.measure.tms.messagehandlers.AddMeasuresMessageJsonHandler;
import lorratec.measure.tms.messagehandlers.GetAnnotationSerializedDataTextMessageHandler;
import lorratec.measure.tms.messagehandlers.GetDocumentJsonMessageHandler;
import lorratec.measure.tms.messagehandlers.GetElIdFromSerieUIDMessageHandler;
import lorratec.measure.tms.messagehandlers.GetExistingAnnotationUriSetMessageHandler;
import lorratec.measure.tms.messagehandlers.GetHospitalIdFromNameAndBirthdateMessageHandler;
import lorratec.measure.tms.messagehandlers.GetMeasuresFromExamJsonMessageHandler;
import lorratec.measure.tms.messagehandlers.GetMeasuresFromExamV2MessageHandler;
import lorratec.measure.tms.messagehandlers.GetUriListNearbyGraphMessageHandler;
import lorratec.measure.tms.messagehandlers.GetUserIdFromLoginMessageHandler;
import lorratec.measure.tms.messagehandlers.SearchAnnotationResourceByIdMessageHandler;
import lorratec.measure.tms.tdb.onlineinfo.TDBInfo;
import lorratec.measure.tracker.MeasureTrackerServerUtilities;
import lorratec.net.ClientSessionManager;
import lorratec.net.Message;
import lorratec.net.SessionStarter;
import lorratec.net.LorratecDNSServer;
import lorratec.net.VanillaSocketFactory;
import lorratec.net.WorklistDbServer;
import lorratec.notes.message.AddNoteMessage;
import lorratec.notes.message.AddNoteMessageMessage;
import lorratec.notes.message.ArchiveNoteMessageMessage;
import lorratec.notes.message.DeleteNoteMessage;
import lorratec.notes.message.DeleteNoteMessageMessage;
import lorratec.notes.message.UpdateReadStatusNoteMessageMessage;
import lorratec.notes.tms.NoteAndMessageAccessLog;
import lorratec.notes.tms.NoteAndMessageMailNotifier;
import lorratec.notes.tms.NoteDAO;
import lorratec.notes.tms.messagehandlers.AddNoteMessageHandler;
import lorratec.notes.tms.messagehandlers.AddNoteMessageMessageHandler;
import lorratec.notes.tms.messagehandlers.ArchiveNoteMessageMessageHandler;
import lorratec.notes.tms.messagehandlers.DeleteNoteMessageHandler;
import lorratec.notes.tms.messagehandlers.DeleteNoteMessageMessageHandler;
import lorratec.notes.tms.messagehandlers.UpdateReadStatusNoteMessageMessageHandler;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.profiler.ProfileServerImpl;
import lorratec.runtime.ExitCode;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityCodec;
import lorratec.security.SecurityToolboxManager;
import lorratec.service.MessageHandlerManager;
import lorratec.service.interfaces.AddIndexNameMessage;
import lorratec.service.interfaces.AddMammoClassificationMessage;
import lorratec.service.interfaces.AuthenticateUserRequestMessage;
import lorratec.service.interfaces.CommunityAcknowledgementMessage;
import lorratec.service.interfaces.CommunityReconciliationMessage;
import lorratec.service.interfaces.ComputeMammoFieldsMessage;
import lorratec.service.interfaces.CreateWinscribeReportMessage;
import lorratec.service.interfaces.DeleteWinscribeReportMessage;
import lorratec.service.interfaces.GetWinscribeReportMessage;
import lorratec.service.interfaces.NotifyDocumentAvailabilityToEprMessage;
import lorratec.service.interfaces.RemoveCommunityFromStatusMessage;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;
import lorratec.service.interfaces.RetrieveDoseInformationMessage;
import lorratec.service.interfaces.RetrieveStudyCommunitySendStatusMessage;
import lorratec.service.interfaces.RetrieveUserGroupsMessage;
import lorratec.service.interfaces.SetPermissionOnDocumentMessage;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.service.interfaces.VipStatusModificationMessage;
import lorratec.service.messageHandlers.AddIndexNameMessageHandler;
import lorratec.service.messageHandlers.AddMammoClassificationMessageHandler;
import lorratec.service.messageHandlers.AuthenticateUserMessageHandler;
import lorratec.service.messageHandlers.CommunityAcknowledgementMessageHandler;
import lorratec.service.messageHandlers.CommunityReconciliationMessageHandler;
import lorratec.service.messageHandlers.ComputeMammoFieldsMessageHandler;
import lorratec.service.messageHandlers.CreateWinscribeReportMessageHandler;
import lorratec.service.messageHandlers.DeleteWinscribeReportMessageHandler;
import lorratec.service.messageHandlers.GetWinscribeReportMessageHandler;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.service.messageHandlers.NotifyDocumentAvailabilityToEprMessageHandler;
import lorratec.service.messageHandlers.RemoveCommunityFromStatusMessageHandler;
import lorratec.service.messageHandlers.RetrieveCommunitySendStatusMessageHandler;
import lorratec.service.messageHandlers.RetrieveDoseInformationMessageHandler;
import lorratec.service.messageHandlers.RetrieveStudyCommunitySendStatusMessageHandler;
import lorratec.service.messageHandlers.RetrieveUserGroupsMessageHandler;
import lorratec.service.messageHandlers.SetPermissionOnDocumentMessageHandler;
import lorratec.service.messageHandlers.VipAccessJustificationMessageHandler;
import lorratec.service.messageHandlers.VipStatusModificationMessageHandler;
import lorratec.startup.ExitDoor;
import lorratec.synchronization.Synchronization;
import lorratec.tmstore.UpdateUserMessage;
import lorratec.tmstore.UpdateUserMessageHandler;
import lorratec.upgrade.UpgradeServer;
import lorratec.util.Language;
import lorratec.util.MailSender;
import lorratec.util.LorratecDialog;
import lorratec.watchdog.IncomingConnectionsNotification;

/**
 * Implements DailyActionContainer by exposing the DailyActionManager it creates at construction;
 * BasicEntity drives the lifecycle through initialize, initializeWatchdog and cleanup.
 */
public class tms extends BasicEntity implements DailyActionContainer {
	/**
	 * Start markers go to a dedicated reboot logger category at warn level, kept apart from the
	 * default logger used everywhere else here.
	 */
	private static final Logger REBOOT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REBOOT);
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Holds the thread running the SessionStarter; it is set only after the starter has started
	 * serving and been registered with ClientSessionManager.
	 */
	private Thread sessionstarter_thread;
	/**
	 * Static, so a second instance in the same VM reuses the connection: startSQLdatabase returns
	 * early when this is set and DBmaintenance reports running. It is null until a successful
	 * connect and is reset to null on any connect failure.
	 */
	private static DBmaintenance mDBmaintenance;
	/**
	 * Set only after the configured extension has both opened its link and installed its
	 * listeners. It stays null when no extension is configured or either step failed, which makes
	 * closeEPRLink return true without doing anything.
	 */
	private EPRServerExtension myEPRServerExtension;
	/**
	 * Stays null on headless runs, because startTheGui creates it only when the application is
	 * graphical.
	 */
	protected EntityGUI myGui;

	/**
	 * Created with the instance, started during initialize before the message handlers are
	 * registered, and exited in cleanup.
	 */
	private DailyActionManager dailyActionsManager = new DailyActionManager();

	/**
	 * Assigned near the end of initialize; a RemoteException from creating it or registering its
	 * RMI server is logged and startup keeps running.
	 */
	LorratecDNSServer dnsServer;

	/**
	 * The default entity uses the same text for the entity name and the splash screen.
	 */
	public tms() {
		this("TM-Server", "TM-Server");
	}

	/**
	 * A null splashName skips the splash screen, so subclasses can start without one.
	 */
	protected tms(String name, String splashName) {
		super(name);

		if (splashName != null) {
			enableSplash(splashName);
		}
	}

	/*
	 * Initialize the tms
	 */
	@Override
	protected boolean initialize(String[] args) {

		// The licence check is optional. When the checker class cannot be loaded, startup goes on.
		// Once the class is loaded, a false result or any failure while creating it or calling its
		// no-argument check method stops startup by returning false.
		try {
			Class<?> lc = Class.forName("telvetro.security.LicenceChecker");
			LOGGER.info("Checking server licence...");
			Object newInstance;
			try {
				newInstance = lc.newInstance();
				Method method = lc.getMethod("check");
				// check must return a Boolean; a null result fails when it is unboxed, and the
				// catch below treats that as a failed check.
				Boolean invoke = (Boolean) method.invoke(newInstance);
				if (!invoke) {
					return false;
				}
			} catch (Throwable e) {
				LOGGER.error("Impossible to check server licence: " + e, e);
				return false;
			}
		} catch (ClassNotFoundException e1) {
			// No licence checker available
		}

		// Started first, ahead of the progress model and the database connection.
		new TMSManager().start();

		thisLorratecApplication.createProgressModelManager();

		REBOOT_LOGGER.warn("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") tms.instantiate");
		REBOOT_LOGGER.warn(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": STARTUP - TMS");
		
		try {
			// The DICOM service configuration is merged in from the local configuration path; a
			// failure is only logged and startup carries on without it.
			thisLorratecApplication.includeThisEntityFile("dicomService.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath"));

		} catch (Exception e1) {
			LOGGER.error("Exception in loading dicomService.lorratec.cfg: "+e1.toString());
		}

		// When the application is graphical, the GUI is built before the database connects, so the
		// version warning and the refuse-connections banner are visible even if the connection
		// then fails.
		startTheGui();

		//Connect to the DB, retry once, then ask to stop or restart
		if (!startSQLdatabase()) {
			// startSQLdatabase returns false only for non-fatal errors, because a fatal
			// configuration error exits the process inside it. This single retry after two seconds
			// therefore only covers errors that may pass with time.
			try {
				// Try again : let the DB the time to respond
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				LOGGER.error("Thread sleep interrupted", e1);
			}
			// A second failure hands the decision to the operator through the stop-or-restart
			// dialog; the code after this call does not test the connection again.
			if (!startSQLdatabase()) {
				//Here we consider DB init is a FATAL error
				LorratecDialog.stopOrRestartDialog(thisLorratecApplication.getApplicationName() + ": Fatal error while initializing DB connection.", 20, null);
			}
		}
		
		//Try to load the configuration of MPID from the TFP
		String url = thisLorratecApplication.getProperties("central.config.url");
		// Stays false when no central configuration URL is set, so in that case the check below
		// depends only on IssuerManager.initialisationDone.
		boolean issuerPropertiesVerification = false;

		// With a URL, the central configuration is tried first. Both a false result and a
		// connection exception fall back to checking that the four issuer properties are already
		// present in the loaded configuration.
		if (StringUtils.isNotEmpty(url)) {
			try {
				// reload=false: no old values are captured, so the rollback branch cannot run on
				// this first load.
				issuerPropertiesVerification = loadPropertiesFromCentralConfig(url, false);
				// If properties loading failed, we use properties from configuration file
				if(!issuerPropertiesVerification) {
					issuerPropertiesVerification = checkIssuerIdPropertiesFromConfigurationFile();
				}
				
			} catch (CentralizedConfigConnectionException e1) {
				LOGGER.error("Communication error with the Central Config with url {} ", url, e1);
				LOGGER.info("Get properties from configuration file {}", thisLorratecApplication.getProperties("globalName") + ".lorratec.cfg");
				issuerPropertiesVerification = checkIssuerIdPropertiesFromConfigurationFile();
			}

		}
		
		//If no url was provided for the call to the central config to recover the mpid properties OR the properties were not in the configuration file
		if(!issuerPropertiesVerification && ! IssuerManager.getInstance().initialisationDone) {
			// Reached only when neither source produced complete issuer settings and IssuerManager
			// is not initialised. For example, an empty URL with an already initialised
			// IssuerManager skips the dialog.
			LorratecDialog.stopOrRestartDialog(thisLorratecApplication.getApplicationName() + " Unable to load properties for issuer management", 30, null);
		}
		//reload issuer for new db
		reloadDbIssuer(LorratecSQL.initNewLorratecSQL(this));
		
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") tms.instantiate after DB");

		// Check if the port required for the remote service is not already bound, before going further in the server startup process
		try {
			// Checked before managers and handlers are set up. A configuration error while reading
			// the port is only logged, so startup continues and the RMI start further down may log
			// a similar error.
			VanillaSocketFactory.exitIfPortAlreadyBound(RemoteServiceServerManager.getPort());
		} catch (RemoteServiceServerManager.RemoteServiceConfigurationException e1) {
			LOGGER.error("Impossible to start RMI service", e1);
		}

		// These managers, like several later steps, read the static mDBmaintenance that
		// startSQLdatabase set.
		ServerLabelManager.getInstance().initialize(mDBmaintenance.getLorratecSQL());
		ServerUserInstancesManager.getInstance().initialize(mDBmaintenance.getLorratecSQL());
		// Only prepared here; the synchronize call itself runs later on a background worker.
		UserDBSynchronization.getInstance().initialize();

		MessageHandlerManager.getInstance().registerMessageHandler(RefreshSearchPresetCounterMessage.class, new RefreshSearchPresetCounterMessageHandler());

		// Started before the message handlers are registered; cleanup calls its exit.
		dailyActionsManager.start();
		registerMessageHandlers();

		// Routing initialisation runs on its own thread and is never joined, so the rest of
		// startup continues while routing loads.
		Runnable otherThreadRunnable = new Runnable() {
			@Override
			public void run() {
				// Routing manager
				routingDm.getDefaultRoutingDm().init();
			}
		};
		Thread otherThread = new Thread(otherThreadRunnable);
		otherThread.start();

		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") tms.instantiate done");

		// ===================================
		// Common stuff  (EPR, security ...)
		// ===================================
		//Start the EPR link before the sessionStarter
		startEPRLink();  

		//Starts the RMI proxy of the service
		try {
			// The RMI proxy starts after the EPR link. A configuration error and an already-in-use
			// configuration are both only logged, and startup goes on.
			RemoteServiceServerManager.startRMIService();
		} catch (RemoteServiceServerManager.RemoteServiceConfigurationException | RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse e1) {
			LOGGER.error("Impossible to start RMI service", e1);
		}

		// Missing private or public keys stop startup here, before the session starter is created.
		if (!initSecurity()) {
			return false;
		}

		// Stays null when creation fails, and is still passed to the SessionStarter below.
		ProfileServerImpl profSrvr = null;
		try {
			profSrvr = new ProfileServerImpl();
		} catch (Exception e) {
			LOGGER.error("Failed to create server profile", e);
		}

		UpgradeServer.getInstance().initialize();

		// Both note listeners get NoteDAO's event producer at construction; this class keeps no
		// reference to either of them.
		new NoteAndMessageMailNotifier(NoteDAO.getInstance().getEventProducer());

		new NoteAndMessageAccessLog(NoteDAO.getInstance().getEventProducer());

		// A fixed two-second pause comes before the session starter is built. Any exception during
		// the pause or the construction shows a modal fatal-error dialog and aborts startup.
		SessionStarter sess = null;
		try {
			Thread.sleep(2000);
			sess = new SessionStarter(profSrvr);
		} catch (Exception e) {
			LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("Error in starting SessionStarter") + "\n" + e.toString(), null, true);
			td.setButton(Language.translate("OK"));
			td.setVisible(true);
			return false;
		}

		try {
			// Serving starts before the user-admin remote service is registered; a failure in
			// either step shows the fatal dialog and aborts startup.
			sess.startServing();

            RemoteServiceServerManager manager = RemoteServiceServerManager.getInstance();

            manager.registerRemoteService(new UserAdminRemoteService());

        } catch (Exception e) {
            LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("Error in starting RemoteServiceServerManager") + "\n" + e.toString(), null, true);
            td.setButton(Language.translate("OK"));
            td.setVisible(true);
            return false;
        }
        // The starter is published globally only after serving succeeded, then run on its own
        // thread named SessionStarter.
        ClientSessionManager.setSessionStarter(sess);

        LOGGER.info("SessionStarter Registered");
        sessionstarter_thread = new Thread(sess, "SessionStarter");
        sessionstarter_thread.start();

		//Initialize the TM-Server extensions
		java.util.List<Extension> ext= ExtensionManager.getExtension("lorratec.extention.tmserver");
		// Extensions under the TM-server key are initialised in the order returned, with a null
		// argument, once the session starter is running.
		for(Extension anExt:ext){
			anExt.init(null);
		}
        LOGGER.info("SessionStarter Running in background");

        FullReportExporter.getInstance();

        new Synchronization();
		// User synchronisation runs on a background worker so the remaining startup steps do not
		// wait for it; it depends on the initialize call made earlier.
		SwingWorker<Object> swingWorker = new SwingWorker<Object>("UserDBSynchronization") {
			@Override
			public Object construct() {
				UserDBSynchronization.getInstance().synchronize();
				return null;
			}
		};
		swingWorker.start();

		try {
			dnsServer = new LorratecDNSServer();
			dnsServer.registerRMIServer();

		} catch (RemoteException e1) {
			LOGGER.error("Impossible to start the LorratecDNS server", e1);
		}

        // WorklistDbServer may return null. The issuer reload runs on its SQL wrapper only when
        // one exists, and reloadDbIssuer closes that wrapper afterwards.
        WorklistDbServer worklistDbServer = WorklistDbServer.getInstance();
        WorklistOnlineInfoGroup.registerOnlineinfos();

		if(worklistDbServer != null) {
			reloadDbIssuer(worklistDbServer.gettSql());
		}
		
		// url is effectively final, so the TimerTask can capture it. reload=true enables the
		// rollback path in loadPropertiesFromCentralConfig.
		if(StringUtils.isNotEmpty(url)) {
			// Reload the Central config properties every hour, starting at the next full hour
			TimerTask reloadPropertiesFromCC = new TimerTask() {
				@Override
				public void run() {
					LOGGER.debug("Start scheduled task: reload all properties from Central config");
					try {
						loadPropertiesFromCentralConfig(url, true);
					} catch (CentralizedConfigConnectionException e) {
						LOGGER.error("Communication error with the Central Config with url {} ", url, e);
					}
				}
			};
			// This Timer is not a daemon, so its thread keeps running next to the server. The
			// first run is at the next full hour from getFirstHour, then every 3,600,000 ms, which
			// is one hour.
			Timer timerPropertiesReload = new Timer();
			timerPropertiesReload.scheduleAtFixedRate(reloadPropertiesFromCC, getFirstHour(), 60 * 60 * 1000);
		}
		
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new TmsAdminOnlineInfo());
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new TDBInfo());

		// Falls back to a built-in base URI when the property is unset.
		String instanceBaseUri = thisLorratecApplication.getProperties("registry.rdf.instancebaseuri", "http://data.example/data/");
		InstanceBaseUriSingleton.getInstance().init(URI.create(instanceBaseUri));

		try {
			// A failure to build the audit configuration is logged and startup continues.
			Auditor.init(new AuditClientConfigEntityHelper().getAuditConfig());
		} catch (AuditException e) {
			LOGGER.error("Impossible to initialize the Audit Configuration. No actions will be audited", e);
		}
		
		AcknowledgementManager.getInstance().initialize(mDBmaintenance.getLorratecSQL());
		
		// Disabled unless the property is true. The interval property is in seconds, and its
		// default converts the five-minute refresh period from minutes. For example, a period of 5
		// gives 300 s, scheduled as 300,000 ms. The daemon timer runs the first reconciliation
		// immediately, with no delay.
		boolean automaticReconciliationEnabled = thisLorratecApplication.getBooleanProperty("tm.community.automatic.reconciliation.enabled", false);
		if (automaticReconciliationEnabled) {
			long automaticReconciliationInterval = thisLorratecApplication.getLongProperty("tm.community.automatic.reconciliation.interval", TimeUnit.MINUTES.toSeconds(AutoRefreshInterval.FIVE_MINUTES.getPeriod()));
			
			TimerTask communityAutomaticReconciliationScheduledTask = new CommunityAutomaticReconciliationScheduledTask(mDBmaintenance.getLorratecSQL());
			Timer timer = new Timer(true);
			timer.scheduleAtFixedRate(communityAutomaticReconciliationScheduledTask, 0, TimeUnit.SECONDS.toMillis(automaticReconciliationInterval));
		}
		
		// Uses the static getter, which returns the same handle as mDBmaintenance.
		ExternalAccessCodeDAO.getInstance().initialize(getDBmaintenance().getLorratecSQL());
    	
		// True means every fatal path above was passed; non-fatal failures along the way were only
		// logged.
		return true;
	}

	/**
	 * Returns the start of the next hour. For example, at 14:37:12 one hour is added, giving
	 * 15:37, and the calendar is rebuilt from year, month, day and hour with minutes 0, so seconds
	 * and milliseconds are also 0, giving 15:00:00.000. At 23:37 the added hour rolls into the
	 * next day, giving 00:00.
	 */
	private static Date getFirstHour() {
		Calendar firstH = Calendar.getInstance();
		firstH.add(Calendar.HOUR_OF_DAY, 1);
		Calendar result = new GregorianCalendar(firstH.get(Calendar.YEAR),
				firstH.get(Calendar.MONTH),
				firstH.get(Calendar.DAY_OF_MONTH),
				firstH.get(Calendar.HOUR_OF_DAY),
				0);

		return result.getTime();
	}

	/**
	 * Pulls the optional and the mandatory patient-identifier issuer properties from the central
	 * configuration and applies them to the application properties. It returns true only when the
	 * mandatory set loaded and IssuerManager accepted it; only then is anything written to the
	 * entity .lorratec.cfg file. With reload=true, the four issuer properties are captured first so
	 * they can be rolled back if the new values are rejected. An empty url, an unreachable service
	 * or a rejected set all return false. Connection failures while fetching are thrown to the
	 * caller.
	 */
	public static boolean loadPropertiesFromCentralConfig(String url, boolean reload) throws CentralizedConfigConnectionException {
		// Collects what gets written back to the entity file: the optional properties if they were
		// applied, and the mandatory ones only after IssuerManager accepts them.
		List<Property> toSave = new ArrayList<>();
		// The empty defaults are used only when reload is false, and in that case the rollback
		// branch is never reached.
		String oldLocal = "";
		String oldGlobal = "";
		String oldTemp = "";
		String oldIssuersList = "";

		if(StringUtils.isNotEmpty(url)) {

			//Get Old parameters in case of roll back
			if(reload) {
				oldLocal = thisLorratecApplication.getProperties("identification.patient.id.issuer.local.oid");
				oldGlobal = thisLorratecApplication.getProperties("identification.patient.id.issuer.global.oid");
				oldIssuersList = thisLorratecApplication.getProperties("persons.id.issuers");
				oldTemp = thisLorratecApplication.getProperties("identification.patient.id.issuer.temp.oid");
			}
			CentralizedConfigRestClient client = new CentralizedConfigRestClient(url);
			String siteName = thisLorratecApplication.getProperties("tfp.scope.name");
			// A liveness probe comes before any property request; when it fails, the method
			// returns false instead of throwing.
			if (!client.isAlive()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to connect to the central config with url {}",url);
				}
				return false;
			}

			// The service's own site scope is used as the fallback identity for properties missing
			// under siteName.
			String tfpScope = client.getEntityIdentity().getSiteScope();
			// The application version feeds the lookup with its patch part dropped. For example,
			// "7.2.1" becomes Version(7, 2, 0).
			String[] versionPropertyValue = thisLorratecApplication.getVersionNumber().split("\\.");
			Version version = new Version(Integer.parseInt(versionPropertyValue[0]), Integer.parseInt(versionPropertyValue[1]), 0);


			LOGGER.info("Get properties from central configuration");
			List<Property> mpidProperties = new ArrayList<>();
			List<Property> properties = new ArrayList<>();
			// Mandatory and optional properties go into separate lists, so a failure while
			// applying the optional ones leaves the mandatory handling unaffected.
			getCentralConfigProperties(mpidProperties, siteName, tfpScope, client, version, IssuerManager.MANDATORY_MPID_PROPERTIES);
			getCentralConfigProperties(properties, siteName, tfpScope, client, version, IssuerManager.OPTIONAL_MPID_PROPERTIES);

			try {
				// Optional properties are saved all or nothing. On any exception, values already
				// set stay in memory, but the list is cleared so none of them reach the file.
				loadProperties(properties);
				toSave.addAll(properties);
			} catch (Exception e) {
				LOGGER.warn("Failed to load CC properties [{}], the server will use the values in the configuration file or take the default values",
						properties.stream().map(Property::getName).collect(Collectors.toList()));
				//We don't want to store those properties
				properties.clear();
			}

			// loadMpidProperties writes the four issuer values into the application properties
			// before IssuerManager validates them.
			if (loadMpidProperties(mpidProperties)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Received MPID properties [{}] from Central Configuration {}", mpidProperties, url);
				}
				LOGGER.info("Verification of issuers received from Central Config");
				//Load complete or restore old parameters
				if(reload) {
					// On reload, IssuerManager rebuilds its map from the new values;
					// initialisationDone being false afterwards means it rejected them.
					IssuerManager.getInstance().reloadIssuerMap(thisLorratecApplication.getProperties());
					if( !IssuerManager.getInstance().initialisationDone) {
						LOGGER.error("The new properties sent by the central config are not correct, check the following properties [{}, {}, {}, {}, ]",
								new Object[] {"identification.patient.id.issuer.local.oid", "identification.patient.id.issuer.global.oid", "identification.patient.id.issuer.temp.oid", "persons.id.issuers"});
						// The captured values are restored only if the configuration-file check
						// passes; either way the method returns false.
						if (checkIssuerIdPropertiesFromConfigurationFile()) {
							LOGGER.info("Use of the latest properties saved in the configuration file");
							//Rolling-back old parameters
							thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", oldLocal);
							thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", oldGlobal);
							thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", oldTemp);
							thisLorratecApplication.setProperty("persons.id.issuers", oldIssuersList);
							IssuerManager.getInstance().reloadIssuerMap();
						}
						return false;
					}
				}
				// Reached on a first load, or on a reload after the new map was accepted. A false
				// result here skips saving and falls through to return false.
				if(IssuerManager.getInstance().loadFromProperties(thisLorratecApplication.getProperties())) {
					LOGGER.info("The properties for the MPID retrieved from the TFP have been taken into account");
					toSave.addAll(mpidProperties);
					// The target file is <localCfgPath>/<globalName>.lorratec.cfg. Only changed
					// entries are written, and an IOException is logged without changing the true
					// result.
					File entityConfigFile = new File(thisLorratecApplication.getProperties("localCfgPath"), thisLorratecApplication.getProperties("globalName") + ".lorratec.cfg");

					LOGGER.info("The issuer manager is correctly initiated, saving the properties received in the configuration file {}", entityConfigFile.getName());
					if (!toSave.isEmpty()) {
						try {
							thisLorratecApplication.saveThesePropertiesIfChanged(entityConfigFile.getAbsolutePath(), toSave);
						} catch (IOException e) {
							LOGGER.error("Failure to save Central config properties", e);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks each name up under the site identity first, and under the TFP scope only when that
	 * lookup returns null and the two names differ. For example, an empty siteName becomes
	 * tfpScope, sameScope is true, and exactly one request per property is made. Names found under
	 * neither identity are skipped, so the list can end up shorter than the names given; client
	 * exceptions propagate to the caller.
	 */
	private static void getCentralConfigProperties(List<Property> propertiesList, String siteName, String tfpScope, CentralizedConfigRestClient client, Version version, String... properties) throws CentralizedConfigConnectionException {
		if (StringUtils.isEmpty(siteName)) {
			siteName = tfpScope;
		}
		boolean sameScope = siteName.equals(tfpScope);
		EntityIdentity entityIdentity = new EntityIdentity(siteName);
		EntityIdentity scopeIdentity = new EntityIdentity(tfpScope);
		for (String p : properties) {

			Property property = client.getProperty(p, entityIdentity, version);
			if (property == null && !sameScope) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{} property missing for site name {}, recover the property using the TFP scope {}", new Object[] {p, siteName, scopeIdentity});
				}
				property = client.getProperty(p, scopeIdentity, version);
			} else if(property == null && LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} property missing in the central config", p);
			}
			if (property != null) propertiesList.add(property);
		}
	}

	/**
	 * Applies each non-null property in list order; an IOException from setProperty stops the loop
	 * and leaves the earlier ones applied.
	 */
	private static void loadProperties(List<Property> properties) throws IOException {
		for (Property property : properties) {
			if (property != null) {
				thisLorratecApplication.setProperty(property.getName(), property.getValue());
			}
		}
	}

	/**
	 * Returns true only when all four issuer properties are present. All four are checked before
	 * any is written, so a missing one leaves the application properties untouched. Newlines in
	 * the issuer list become semicolons, so "A\nB" becomes "A;B". The Property object itself is
	 * changed, so that form is also what gets saved. Any exception, such as a null value, is
	 * logged and yields false.
	 */
	private static boolean loadMpidProperties(List<Property> properties) {
		try {
			Property localOid = properties.stream().filter(property -> "identification.patient.id.issuer.local.oid".equals(property.getName())).findFirst().orElse(null);
			Property globalOid = properties.stream().filter(property -> "identification.patient.id.issuer.global.oid".equals(property.getName())).findFirst().orElse(null);
			Property issuerIds = properties.stream().filter(property -> "persons.id.issuers".equals(property.getName())).findFirst().orElse(null);
			Property tempId = properties.stream().filter(property -> "identification.patient.id.issuer.temp.oid".equals(property.getName())).findFirst().orElse(null);
			if (localOid == null) {
				LOGGER.error("Local issuer property is missing in the central config for the management of identifiers");
				return false;
			}
			if (globalOid == null) {
				LOGGER.error("Global issuer property is missing in the central config for the management of identifiers");
				return false;
			}
			if (tempId == null) {
				LOGGER.error("Temporary issuer property is missing in the central config for the management of identifiers");
				return false;
			}
			if (issuerIds == null) {
				LOGGER.error("Issuers list property is missing in the central config for the management of identifiers");
				return false;
			}
			issuerIds.setValue(issuerIds.getValue().replaceAll("\n", ";"));

			thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", localOid.getValue());
			thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", globalOid.getValue());
			thisLorratecApplication.setProperty("persons.id.issuers", issuerIds.getValue());
			thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", tempId.getValue());

		} catch (Exception e) {
			LOGGER.error("Error when loading properties from central configuration : properties: {}, {}, {}, {}",
					new Object[]{"identification.patient.id.issuer.local.oid", "identification.patient.id.issuer.global.oid", "identification.patient.id.issuer.temp.oid", "persons.id.issuers"});
			return false;
		}
		return true;
	}

	/**
	 * Reads the current in-memory properties, whatever their source. Returns true only when all
	 * four issuer properties are non-empty; otherwise each missing one is logged on its own, so a
	 * configuration with two gaps logs two errors.
	 */
	public static boolean checkIssuerIdPropertiesFromConfigurationFile() {
		boolean mpidPropertiesPresent = StringUtils.isNotEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.local.oid"))
				&& StringUtils.isNotEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.temp.oid"))
				&& StringUtils.isNotEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.global.oid"))
				&& StringUtils.isNotEmpty(thisLorratecApplication.getProperties("persons.id.issuers"));
		if(!mpidPropertiesPresent) {
			if(StringUtils.isEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.local.oid"))) {
				LOGGER.error("Local issuer missing from the configuration file, property {}", "identification.patient.id.issuer.local.oid");
			}
			if(StringUtils.isEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.global.oid"))) {
				LOGGER.error("Global issuer missing from the configuration file, property {}", "identification.patient.id.issuer.global.oid");
			}
			if(StringUtils.isEmpty(thisLorratecApplication.getProperties("identification.patient.id.issuer.temp.oid"))) {
				LOGGER.error("Temporary issuer missing from the configuration file, property {}", "identification.patient.id.issuer.temp.oid");
			}
			if(StringUtils.isEmpty(thisLorratecApplication.getProperties("persons.id.issuers"))) {
				LOGGER.error("List of issuers missing from the configuration file, property {}", "persons.id.issuers");
			}
		}
		return mpidPropertiesPresent;
	}

	/**
	 * Keeps the base watchdog setup and adds a periodic incoming-connections notification after
	 * it.
	 */
	@Override
	protected void initializeWatchdog() {
		super.initializeWatchdog();
		WatchdogManager.getInstance().addPeriodicNotification(new IncomingConnectionsNotification());
	}

	/**
	 * Maps each request message class to a new handler instance in MessageHandlerManager; it is
	 * called once during initialize, after the daily action manager starts. The measure tracker
	 * handlers come from a map that may be null or empty, in which case none are added. The
	 * authentication handler is registered last.
	 */
	private void registerMessageHandlers() {

		MessageHandlerManager.getInstance().registerMessageHandler(RetrieveDoseInformationMessage.class, new RetrieveDoseInformationMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(VipStatusModificationMessage.class, new VipStatusModificationMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler( VipAccessJustificationMessage.class, new VipAccessJustificationMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddNoteMessage.class, new AddNoteMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddNoteMessageMessage.class, new AddNoteMessageMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(DeleteNoteMessage.class, new DeleteNoteMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(DeleteNoteMessageMessage.class, new DeleteNoteMessageMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(UpdateReadStatusNoteMessageMessage.class, new UpdateReadStatusNoteMessageMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(ArchiveNoteMessageMessage.class, new ArchiveNoteMessageMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(CreateWinscribeReportMessage.class, new CreateWinscribeReportMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(DeleteWinscribeReportMessage.class, new DeleteWinscribeReportMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetWinscribeReportMessage.class, new GetWinscribeReportMessageHandler());

		MessageHandlerManager.getInstance().registerMessageHandler(AddMeasuresMessage.class, new AddMeasuresMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddMeasuresJsonMessage.class, new AddMeasuresMessageJsonHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetDocumentJsonMessage.class, new GetDocumentJsonMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetMeasuresFromExamV2Message.class, new GetMeasuresFromExamV2MessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetMeasuresFromExamJsonMessage.class, new GetMeasuresFromExamJsonMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddDocumentJsonMessage.class, new AddDocumentJsonMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetElIdFromSerieUIDMessage.class, new GetElIdFromSerieUIDMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetHospitalIdFromNameAndBirthdateMessage.class, new GetHospitalIdFromNameAndBirthdateMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetUserIdFromLoginMessage.class, new GetUserIdFromLoginMessageHandler());

		MessageHandlerManager.getInstance().registerMessageHandler(GetAnnotationSerializedDataTextMessage.class, new GetAnnotationSerializedDataTextMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetUriListNearbyGraphMessage.class, new GetUriListNearbyGraphMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(GetExistingAnnotationUriSetMessage.class, new GetExistingAnnotationUriSetMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(SearchAnnotationResourceByIdMessage.class, new SearchAnnotationResourceByIdMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(ComputeMammoFieldsMessage.class, new ComputeMammoFieldsMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddIndexNameMessage.class, new AddIndexNameMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(AddMammoClassificationMessage.class, new AddMammoClassificationMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(RetrieveCommunitySendStatusMessage.class, new RetrieveCommunitySendStatusMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(RetrieveStudyCommunitySendStatusMessage.class, new RetrieveStudyCommunitySendStatusMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(RemoveCommunityFromStatusMessage.class, new RemoveCommunityFromStatusMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(CommunityReconciliationMessage.class, new CommunityReconciliationMessageHandler());

		MessageHandlerManager.getInstance().registerMessageHandler(RetrieveUserGroupsMessage.class, new RetrieveUserGroupsMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(SetPermissionOnDocumentMessage.class, new SetPermissionOnDocumentMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(NotifyDocumentAvailabilityToEprMessage.class, new NotifyDocumentAvailabilityToEprMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(CommunityAcknowledgementMessage.class, new CommunityAcknowledgementMessageHandler());
		MessageHandlerManager.getInstance().registerMessageHandler(UpdateUserMessage.class, new UpdateUserMessageHandler());

		Map<Class, MessageHandler<? extends Message>> measureTrackerHandlers = MeasureTrackerServerUtilities.getMessageHandlers();
		if (measureTrackerHandlers != null && !measureTrackerHandlers.isEmpty()) {
			for (Class clazz : measureTrackerHandlers.keySet()){
				MessageHandlerManager.getInstance().registerMessageHandler(clazz, measureTrackerHandlers.get(clazz));
			}
		}
		MessageHandlerManager.getInstance().registerMessageHandler(AuthenticateUserRequestMessage.class, new AuthenticateUserMessageHandler());

		LOGGER.info("Message handlers registered");
	}

	/**
	 * Asks the given SQL wrapper to update the issuer on every stored identifier; no-connection
	 * and SQL errors are only logged. The wrapper is closed in the finally block whether the
	 * update succeeded or not.
	 */
	private void reloadDbIssuer(AbstractLorratecSQL lorratecSQL) {

		try {
			lorratecSQL.updateIssuerForEachIdentifierInDb();
		} catch (NoDBconnectionException | SQLException updateE) {
			LOGGER.error("Error when changing issuer in db, contact your IT manager", updateE);
		} finally {
			lorratecSQL.close();
		}
	}

	// Destruction
	@Override
	protected void cleanup() {
		// Shutdown runs in this order: the minimized window is deactivated if one exists, the EPR
		// link is closed, the daily actions are stopped, and the mail sender is stopped.
		// closeEPRLink catches its own exceptions, so its failure does not skip the later steps.
		LOGGER.info("Stopping");
		MinimizedEntity minimizedEntity = MinimizedEntity.getInstance();
		if (minimizedEntity != null) {
			minimizedEntity.deactivate();
		}
		closeEPRLink();
		if (dailyActionsManager != null) {
			dailyActionsManager.exit();
		}
		MailSender.stop();
	}

	//
	//  Get Private Key procedure
	//
	private Key getPrivateKey(String name, String pass) {
		// Tries the key file under localBasePath, then under the private key path, both times by
		// the profile's nickname. An error on the first try is only recorded. A dialog appears
		// only when both tries fail, and the second failure decides which: an IOException reports
		// a missing file, any other exception a deciphering error. When both keys load and differ,
		// a warning is logged; the first key wins, and null means neither loaded.
		Key key1 = null;
		String errorMessage = null;

		String path1 = thisLorratecApplication.getProperties("localBasePath");
		String path2 = thisLorratecApplication.getPrivateKeyPath();

        try {
            key1 = SecurityCodec.getPrivateKeyFromFile(path1, profile.getNickName(name), pass);
        } catch (Throwable t) {
			errorMessage = t.toString();
		}

		Key key2 = null;
		try {
            key2 = SecurityCodec.getPrivateKeyFromFile(path2, profile.getNickName(name), pass);
        } catch (IOException e) {
			if (key1 == null) {
				LOGGER.error("Trying to get private key for entity [" + name + "]. First error message was [" + errorMessage + "]", e);
				LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("Can't find key file") + " for name=[" + profile.getNickName(name) + "] under [" + path2 + "]\n\n" + Language.translate("The file has either be deleted or moved."), null, true);
                td.setButton(Language.translate("OK"));
                td.setVisible(true);
            }
        } catch (Exception e) {
			if (key1 == null) {
				LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("Error in deciphering key"), null, true);
				td.setButton(Language.translate("OK"));
				td.setVisible(true);
			}
		}

		if (key1 != null && key2 != null) {
			if (!key1.equals(key2)) {
				LOGGER.warn("Duplicate (and different) private key path found in '" + path1 + "' and '" + path2 + "', using the first one");
			}
		}

		if (key1 != null) {
			return key1;
		}
		return key2;
	}

	/**
	 * Decodes the profile's public key bytes as an X.509 RSA key; any failure is logged and
	 * returns null, which makes initSecurity return false.
	 */
	private Key getPublicKey(profile prof) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(prof.getPublicKey()));
		} catch (Exception e) {
			LOGGER.error("Failed to generate RSA key", e);
		}

		return null;
	}

	/**
	 * Loads the server's private keys and public key and adds them to the security toolbox under
	 * identifiers built from the profile login. Returns false when no private key or no public key
	 * can be obtained. Failures while adding to the toolbox are only logged, and the method still
	 * returns true.
	 */
	private boolean initSecurity() {
		// get private and public keys
		String name = thisLorratecApplication.getProperties("lorratecName");

		profile _profile = profile.findEntityProfile(name);
		thisLorratecApplication.setProfile(_profile);

        Key sPrKey = null;
        Key sPrKeyOld = null;

		thisLorratecApplication.setInfo("Loading client private key");

        Vector<Key> sPrKeys = null;
        try {
			// Any failure from the primary loader switches to getPrivateKey, which yields at most
			// one key, so no old key is available on that path.
			sPrKeys = ClientSessionManager.loadClientPrivateKey(name, "<private-key-password>", "");
		} catch (Throwable e1) {
			LOGGER.error("Failed to load Client Private Key", e1);
			sPrKeys = new Vector<>();
			Key fallbackKey = getPrivateKey(name, "<private-key-password>");
			if (fallbackKey != null) {
				sPrKeys.addElement(fallbackKey);
			}
		}
		// The first element is the current key. A second element is taken as the old key only when
		// exactly two were returned, so with three or more, anything after the first is ignored.
		if (sPrKeys != null && sPrKeys.size() >= 1) {
			sPrKey = sPrKeys.firstElement();
			if (sPrKeys.size() == 2) {
				sPrKeyOld = sPrKeys.elementAt(1);
			}
		} else {
			return false; // Failed to get the private key
		}

		thisLorratecApplication.setInfo("Retrieving keys from server profile");

		Key sPbKey = this.getPublicKey(_profile);
		if (sPbKey == null) {
			return false;
		}

		// Identifiers join the profile login and a configured id. For example, login "srv" with
		// publicKeyId "p1" and privateKeyId "k1" gives "srv:p1", "srv:k1" and "srv:k1.old".
		KeyIdentifier sPbKeyId = new KeyIdentifier(thisLorratecApplication.getProfile().getLogin() + ":" + thisLorratecApplication.getProperties("server.keys.publicKeyId"));

		KeyIdentifier sPrKeyId = new KeyIdentifier(thisLorratecApplication.getProfile().getLogin() + ":" + thisLorratecApplication.getProperties("server.keys.privateKeyId"));

		// Do the same thing for the old key
		KeyIdentifier sPrKeyIdOld = new KeyIdentifier(thisLorratecApplication.getProfile().getLogin() + ":" + thisLorratecApplication.getProperties("server.keys.privateKeyId") + ".old");


		thisLorratecApplication.setInfo("Adding keys to security toolbox");

		// Add keys to the toolbox ...
		try {
			SecurityToolboxManager.getToolbox().addKey(sPbKey, sPbKeyId);
			SecurityToolboxManager.getToolbox().addKey(sPrKey, sPrKeyId);
			SecurityToolboxManager.getToolbox().addKey(sPrKeyOld, sPrKeyIdOld);
		} catch (Exception e) {
			LOGGER.error("Failed to add keys", e);
		}
		return true;
	}

	/**
	 * Builds and shows the entity window only on graphical runs; on headless runs only the two
	 * timing log lines are written.
	 */
	protected void startTheGui() {
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") tms.startTheGUI");

		if (thisLorratecApplication.isGraphical()) {
			myGui = new EntityGUI(400, 150, 100, 100);	// try graphical
			// When incoming connections are refused, that state is shown as the window's basic
			// info.
			if (thisLorratecApplication.isRefuseIncomingConnections()) {
				myGui.setBasicInfo("REFUSE INCOMING CONNECTIONS !!");
			}


			// The version check runs before the window is displayed, so any mismatch error is
			// already in it when shown.
			checkVersion(myGui);
			myGui.displayGUI();
		}
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " |  (" + Thread.currentThread() + ") tms.startTheGUI done");
	}

	/**
	 * Runs only when the jar version parses as a float, and never for client entities. For
	 * example, jar "7.2" with application "7.2.3" passes the startsWith test, while application
	 * "7.3.0" adds the error. A non-numeric jar version such as "dev" throws
	 * NumberFormatException, which is ignored.
	 */
	protected void checkVersion(EntityGUI entityGui){
		// Only checked when the jar version is numeric and this is not a client entity
		try {
			Float.parseFloat(thisLorratecApplication.getJarInfo().getVersionNumber());
			if (!thisLorratecApplication.getVersionNumber().startsWith(thisLorratecApplication.getJarInfo().getVersionNumber())
					&& !BasicEntity.isAClientEntity(thisLorratecApplication.getProperties("globalName"))) {
				entityGui.addErrorInfo("JAR VERSION " + "(" + thisLorratecApplication.getJarInfo().getVersionNumber() + ")" + " DOES NOT CORRESPOND TO APPLICATION VERSION " + "(" + thisLorratecApplication.getVersionNumber() + ")" + "!!!");
			}
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Returns true when already connected, or when the SQLDatabase property names anything other
	 * than mySQL, in which case no connection is made here. A LorratecDBFatalException closes any
	 * partial handle, shows a timed dialog and exits the process. Any other exception closes the
	 * handle, clears the field and returns false, so the caller may retry.
	 */
	private boolean startSQLdatabase() {
		//Was already done. TMserver is already running in this VM
		if (mDBmaintenance != null && DBmaintenance.isRunning()) return true;

		//Connect to the database
		if (thisLorratecApplication.getProperties("SQLDatabase").compareTo("mySQL") == 0) {
			try {
				// Reuses a running DBmaintenance instead of creating a second one.
				if (!DBmaintenance.isRunning()) {
                    mDBmaintenance = new DBmaintenance(2);
                } else {
                    mDBmaintenance = DBmaintenance.getInstance();
                }
            } catch (LorratecDBFatalException e) {
				//Here target TMserver DB availability is required for server init, only way is to shutdown server
				LOGGER.error("Unable to access the database [" + e.toString() + "]");
				try {
					if (mDBmaintenance != null) {
						mDBmaintenance.close(false);
					}
				} catch (Exception e1) {
				}
				mDBmaintenance = null;
				LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Fatal error while reading DB configuration.");
				ExitDoor.exit(ExitCode.READING_DB_CONFIGURATION_FAILED.getExitCode(), tms.class.getName(), null, "Fatal error while reading DB configuration");
			} catch (Exception e) {
				LOGGER.error("Unable to access the database [" + e.toString() + "]");
				try {
					if (mDBmaintenance != null) {
						mDBmaintenance.close(false);
					}
				} catch (Exception e1) {
				}
				mDBmaintenance = null;
				return false; //Mark a error condition but do not shutdown server
			}
		}
		return true;
	}

	/**
	 * The EPRServerExtension property names a class created by reflection through its no-argument
	 * constructor; an empty value means no link. The link is opened first, then listeners are
	 * installed. The extension is stored only when both steps return true; otherwise
	 * myEPRServerExtension keeps its previous value and false is returned.
	 */
	public boolean startEPRLink() {
		LOGGER.info("Start the EPR");

		String procedureName = thisLorratecApplication.getProperties("EPRServerExtension");
		if (procedureName.compareTo("") == 0) {
			LOGGER.info("EPR not specified... do nothing");
			return false;
		}
		LOGGER.info("EPR starts " + procedureName);

		EPRServerExtension newone = null;
		try {
			newone = (EPRServerExtension) Class.forName(procedureName).newInstance();
		} catch (Exception e) {
			LOGGER.warn("Impossible to start EPR link " + procedureName + " " + e.toString());
			return false;
		}

		if (newone != null) {
			try {
				boolean res = false;
				// 1. start EPR link
				res = newone.startEPRLink();
				if (!res) {
					return false;
				}

				// 2. instantiate listeners
				res = newone.instantiateListeners();
				if (!res) {
					return false;
				}

				//We are OK
				setEPRServerExtension(newone);
				return true;

			} catch (Exception e) {
				LOGGER.warn("Error while starting EPR link " + procedureName + " " + e.toString());
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns true when there is nothing to close. The link is closed before listeners are
	 * removed; if closing throws, removal is skipped and false is returned.
	 */
	public boolean closeEPRLink() {
		if (myEPRServerExtension == null) {
			return true;
		}

		try {
			myEPRServerExtension.closeEPRLink();
			myEPRServerExtension.removeListeners();

			return true;

		} catch (Exception e) {
			LOGGER.warn("Error when closing EPR link " + e.toString());
			return false;
		}
	}

	public EPRServerExtension getEPRServerExtension() {
		return myEPRServerExtension;
	}

	/**
	 * Called by startEPRLink once the extension has fully started.
	 */
	public void setEPRServerExtension(EPRServerExtension e) {
		this.myEPRServerExtension = e;
	}

	/**
	 * Required by DailyActionContainer; returns the manager created with this instance.
	 */
	@Override
	public DailyActionManager getDailyActionsManager() {
		return dailyActionsManager;
	}

	/**
	 * Static accessor to the shared handle; it returns null before a successful startSQLdatabase
	 * or after a failed connect.
	 */
	public static DBmaintenance getDBmaintenance() {
		return mDBmaintenance;
	}

}
