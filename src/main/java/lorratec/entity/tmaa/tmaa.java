/*
 * Starts and stops the auto-acquisition entity. initialize installs socket factories, loads an
 * optional config and shows a GUI in graphical mode. It then launches the RMI service, directory
 * listener, worklist, processing queue, daily actions, manager, extensions and filter dispatcher,
 * most of them on their own threads, so it returns without waiting for them. cleanup stops the
 * directory listener, processing queue and daily action manager and disposes the GUI; the queue
 * reference and the GUI are shared between the startup threads and cleanup. TrafficLight is the
 * object the processing queue receives from the worklist provider to learn whether deleting
 * instances is allowed.
 */
package lorratec.entity.tmaa;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.StubNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

import lorratec.audit.AuditClientConfigEntityHelper;
import lorratec.awt.EntityGUI;
import lorratec.db.util_2;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.entity.tmwkl.WorklistOnlineInfoGroup;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.VanillaSocketFactory;
import lorratec.profile.entityProfile;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.synchronization.Synchronization;
import lorratec.util.ActiveSupport;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.worklist.WorklistListener;
import lorratec.worklist.WorklistProvider;

/**
 * Also serves as the DailyActionContainer, exposing the same daily action manager that initialize
 * starts and cleanup exits.
 */
public class tmaa extends BasicEntity implements DailyActionContainer {
	
	/**
	 * Reboot-category logger, used only for the startup marker written in initialize.
	 */
	private static final Logger REBOOT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REBOOT);
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private EntityGUI gui = null;
	private DailyActionManager dailyActionsManager = new DailyActionManager();
	//Processing thread
	private FilterInstanceProcessingQueue fipq = null;
	/**
	 * Set by the dispatcher registration thread just before it is bound under both RMI names.
	 */
	private FilterDispatcher filterDispatcher = null;
	
	public tmaa() {
		super("TM-AutoAcquisition");
		
		enableSplash("TM-AutoAcquisition");
	}
	
	/**
	 * Socket factories are installed before any RMI work, and the optional config is loaded before
	 * the GUI and services start. Audit, online info and synchronization follow the launches. Most
	 * launches only start a thread and run concurrently, so their outcome never affects the
	 * result; this method always returns true.
	 */
	protected boolean initialize(String[] args){		
		RemoteServiceServerManager.installSocketFactories();
		thisLorratecApplication.createProgressModelManager();
		
		 // Writes a startup marker with the current time, as formatted by util_2, to the reboot
		 // log.
		 REBOOT_LOGGER.warn(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": STARTUP - TMAA");
		// A missing or unreadable dicomService.lorratec.cfg is only logged; startup carries on
		// without it.
		try {
			thisLorratecApplication.includeThisEntityFile("dicomService.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath"));
        } catch (Exception e) {
	        LOGGER.error("tmaa.initialize : exception in loading dicomService.lorratec.cfg: " + e.toString());
        }
		
		//Activer la GUI
		initializeGuiIfNecessary();
		
		// lancer un rmi service comme dans une entity
		Thread t = new Thread("TMAAUnicityCheck") {
			// Calls exitIfPortAlreadyBound on the configured RMI port before starting the service.
			// The two configuration exceptions are logged and the thread then ends.
			public void run() {
				try {
					System_Out_Display.addSaveMsg("tmaa.initialize : Starting RMI Service.");
					VanillaSocketFactory.exitIfPortAlreadyBound(RemoteServiceServerManager.getPort());
					RemoteServiceServerManager.startRMIService();
					System_Out_Display.addSaveMsg("tmaa.initialize : RMI Service started.");
				} catch (RemoteServiceServerManager.RemoteServiceConfigurationException | RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse e1) {
					System_Out_Display.addSaveError(e1, "Impossible to start RMI service.");
				}
			}
		};
		t.start();
		
		//Demarrer la detection des creations de repertoires (AcquisitionDirectoryListener)
		startAcquisitionDirectoryListener();
		
		//Demarrer le worklist listener
		startWorklist();
		
		//Demarrer le thread de traitement de la TMAA
		startProcessingThread();
		
		//Demarrer le daily action manager
		new Thread(new Runnable(){public void run(){dailyActionsManager.start();}}, "Start Daily Actions").start();
		
		//Demarrer le TMAAManager
		startTMAAManager();
		
		//Demmarrage de l'extension de synchronisation
		startFilterSynchronizationExtension();	
		
		//Demarrage thread server extension
		startLorratecServerExtension();
		
		//Demarrage du FilterDispatcher (TMAA en mode distant) 
		registerFilterDispatcher();

        // An audit setup failure is only logged, and startup continues without auditing.
        try {
	        Auditor.init(new AuditClientConfigEntityHelper().getAuditConfig());
        } catch (AuditException e) {
	        LOGGER.error("Impossible to initialize the Audit Configuration. No actions will be audited", e);
        }

        //Suppression de la cache de conversion lorsqu'elle existe
		cleanTempDirectories(new String[]{"videoConversion"});

		// Registers the filters and worklist online info groups with the shared OnlineInfoManager.
		OnlineInfoManager om = OnlineInfoManager.getOnlineInfoManager();
		om.registerOnlineInfoGroup(new FiltersInfoGroup());
		WorklistOnlineInfoGroup.registerOnlineinfos();

		// Only constructs a Synchronization, on its own thread, and discards the object;
		// initialize does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new Synchronization();
			}
		}, "Start Synchronization").start();

        return true;
		
	}
	
	/**
	 * Stops the directory listener first, then the processing queue and daily actions, and
	 * disposes the GUI last.
	 */
	protected void cleanup(){
		
		//Stopper AcquisitionDirectoryListener
		stopAcquisitionDirectoryListener();
		//Stopper le thread  de traitement
		stopProcessingThread();
		//Stopper le daily action manager
		if(dailyActionsManager != null)	dailyActionsManager.exit();
		//Detruire la GUI
		destroyGuiIfNecessary();
		
		
	}
	
	
	//DEMARRER +++++++++++++++++++++++************
	
	private void startAcquisitionDirectoryListener(){
		// Runs on the caller's thread, unlike most launches in initialize.
		AcquisitionDirectoryListener.getUniqueInstance().start();
	}
	
	/**
	 * The queue is started with the worklist provider's traffic light, or with null when no
	 * provider is available.
	 */
	private void startProcessingThread(){
		Thread t = new Thread( "StartProcessing thread") {
			public void run() {
				System_Out_Display.addSaveMsg("tmaa.initialize: starting processing thread.");
				TrafficLight trafficLight = null;
				WorklistProvider wp = WorklistProvider.getProvider();
				if(wp != null){
					trafficLight = wp.getTrafficLight();
				}
				// stopProcessingThread may already have set fipq if cleanup ran first; in both
				// cases it holds the singleton.
				if(fipq == null){
					fipq = FilterInstanceProcessingQueue.getUniqueInstance();
				}
				fipq.start(trafficLight, true);
				System_Out_Display.addSaveMsg("tmaa.initialize: processing thread started.");
			}
		};
		t.start();
	}
	
	@Override
	protected void initializeActiveSupport() {
		Thread t = new Thread( "StartActiveSupport") {
			public void run() {
				System_Out_Display.addSaveMsg("tmaa.initialize: starting active support.");
				ActiveSupport.getInstance();
				System_Out_Display.addSaveMsg("tmaa.initialize: active support started.");
			}
		};
		t.start();
	}
	
	/**
	 * Started on the caller's thread; the instance is not kept in a field.
	 */
	private void startTMAAManager(){
		TMAAManager tmaaManager = new TMAAManager();
		tmaaManager.start();
	}
	private void startWorklist(){
		Thread t = new Thread( "StartWorklist") {
			public void run() {
				System_Out_Display.addSaveMsg("tmaa.initialize: starting worklist.");
				WorklistListener.startWkListener();
				System_Out_Display.addSaveMsg("tmaa.initialize: worklist started.");
			}
		};
		t.start();
	}
	
	private void startFilterSynchronizationExtension(){
		Thread t = new Thread( "StartFilterSynchronizationExtension") {
			public void run() {
				System_Out_Display.addSaveMsg("tmaa.initialize: starting FilterSynchronizationExtension.");
				// Looks up extensions under the synchronisation interface's name and starts each
				// one after casting it to that interface.
				List<Extension> filterExtentions = ExtensionManager.getExtensions(FilterInstance.IFilterSynchronisationExtention.class.getName(), FilterInstance.IFilterSynchronisationExtention.class);
				for(Extension filterExtention : filterExtentions){
					((FilterInstance.IFilterSynchronisationExtention)filterExtention).start();
				}
				System_Out_Display.addSaveMsg("tmaa.initialize: FilterSynchronizationExtension started.");
			}
		};
		t.start();
	}
	
	private void startLorratecServerExtension(){
		Thread t = new Thread( "startLorratecServerExtension") {
			public void run() {
				System_Out_Display.addSaveMsg("tmaa.initialize: starting Server Extension.");
				// Initialises each extension found under the tmserver key, passing a null
				// argument.
				List<Extension> serverExtensions = ExtensionManager.getExtension("lorratec.extention.tmserver");
				
				for(Extension serverExtension: serverExtensions){
					serverExtension.init(null);	
				}
				System_Out_Display.addSaveMsg("tmaa.initialize: Server Extension started.");
			}
		};
		t.start();
	}
	
	
	/**
	 * Waits for the application profile, then starts RMI and binds the dispatcher and its generic
	 * counterpart at the profile's port on the local address. An IOException or an already-in-use
	 * configuration is treated as another running instance, and the process exits with
	 * TMAA_ALREADY_RUNNING.
	 */
	private void registerFilterDispatcher(){
        Thread t = new Thread("registerFilterDispatcher") {
            public void run() {
            	System_Out_Display.addSaveMsg("Starting filter dispatcher"); 
        		try {
        			entityProfile profile = null;
        			long startTime = new Date().getTime();
        			// 1000 * 60 * 5 = 300000 ms. With a 10 s pause after each failed try, about
        			// thirty tries are made before the entity is stopped; an interrupted sleep
        			// ends in the generic catch.
        			final long MAX_TIME_WITHOUT_PROFILE_BEFORE_STOPPING = 1000l * 60l * 5l; /*5 minutes*/
        			while(profile == null/*Try to obtain a profile*/ && new Date().getTime() - startTime < MAX_TIME_WITHOUT_PROFILE_BEFORE_STOPPING /*Before stopping application*/){
        				profile = thisLorratecApplication.getApplicationProfile();
        				if(profile == null){
        					//Attendre avant prochaine tentative
        					Thread.sleep(1000*10 /*10 secondes*/);
        				}
        			}
        			if(profile == null){
        				//Arreter mm si pas des profiles
        				System_Out_Display.addSaveError("Impossible to load the application profile");
        				BasicEntity.getInstance().stop();
        			}
        			else{
        				profile.dump();
        				int localPort = profile.getPort();
        				String localHost = InetAddress.getLocalHost().getHostAddress();
        				// Set before the registry starts and before any object is bound, so RMI
        				// stubs exported afterwards carry this host address.
        				System.getProperties().put("java.rmi.server.hostname",localHost );
            			System_Out_Display.addSaveMsg("Creating registry on " + localHost + ":" + localPort);        				
            			RemoteServiceServerManager.startRMIService();  
            	        
            	        // Naming service
            			String url = "//" + localHost + ":" + localPort + "/FilterDispatcher";
            			System_Out_Display.addSaveMsg("Binding FilterDispatcher");
            			filterDispatcher = FilterDispatcher.getInstance();
            			// Naming.bind throws AlreadyBoundException when the name is taken. That
            			// exception is not an IOException, so it reaches the generic catch and is
            			// only logged.
            			Naming.bind(url, filterDispatcher);
            			
            			 // Naming service
            			String urlGeneric = "//" + localHost + ":" + localPort + "/FilterDispatcherGeneric";
            			System_Out_Display.addSaveMsg("Binding FilterDispatcherGeneric");
            			Naming.bind(urlGeneric, filterDispatcher.getFilterDispatcherGeneric());
            			
            			System_Out_Display.addSaveMsg("Filter dispatcher started");
        			}
        		} catch (StubNotFoundException e) {
        			System_Out_Display.addSaveError("You forgot to compile the stubs!");
        			LorratecDialog.errorDialog(gui, "Stubs not found", "Stubs not found! Did you compile them?");
        		}
        		catch(IOException | RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse ex){
        			System_Out_Display.addSaveError("tmaa.registerFilterDispatcher: another instance is already running. Stopping.");
                    ExitDoor.exit(ExitCode.TMAA_ALREADY_RUNNING.getExitCode(), tmaa.class.getName(), null, "Another instance is already running");
        		}
        		catch (Exception e) {
        	        System_Out_Display.addSaveError(e, "Error in registry start");
                }
            }
        };
        t.start();
    }	
	
	//ARRETER ++++++++++++++++++++++
	private void stopAcquisitionDirectoryListener(){
		AcquisitionDirectoryListener.getUniqueInstance().stop();		
	}
	
	/**
	 * Takes the singleton if the start thread has not set fipq yet, so stop always targets the
	 * same queue that start uses.
	 */
	private void stopProcessingThread(){
		if(fipq == null){
			fipq = FilterInstanceProcessingQueue.getUniqueInstance();
		}
		fipq.stop();
	}
	
	//GUI SUPPORT +++++++++++++++++++++++++++++++++++++++++++++
	
	private void initializeGuiIfNecessary() {
		// Without graphical mode gui stays null, and that null is what the stub error dialog
		// receives.
		if (thisLorratecApplication.isGraphical()) {
			gui = new EntityGUI(400, 150, 100, 100);
                
			gui.displayGUI();
			
		}
	}	
	
	private void destroyGuiIfNecessary() {
		// Setting gui to null makes a second call do nothing.
		if (gui != null) {
			gui.dispose();
			gui = null;
		}
	}
	
	//IMPLEMENTATION D'INTERFACES +++++++++++++++++++++++
	
	/**
	 * @see lorratec.entity.tms.dailyactions.DailyActionContainer#getDailyActionsManager()
	 */
	public DailyActionManager getDailyActionsManager() {
		return dailyActionsManager;
	}
	
	/**
	 * 
	 * This interface allows to know more easily if the worklist is authorized
	 * to delete instances (<b>isGreen</b> == true) and provides a synchronization
	 * object (<b>getSynchronizationObject</b>) to use when co-operating with the
	 * worklist
	 */
	public interface TrafficLight {

		/**
		 * To know whether the TMAA can delete instances or not according to the WorklistThread
		 */
		public boolean isGreen();

		/**
		 * 
		 * To be used when the TMAA does not want to delete instances but
		 * it does not want the Worklist to mess up with its operations.
		 */
		public Object getSynchronizationObject();
	}
	

}
