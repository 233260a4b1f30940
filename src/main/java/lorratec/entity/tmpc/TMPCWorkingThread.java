/*
 * Runs a background worker that talks to a remote publisher service over RMI, reached by looking
 * up "TMPCManager" at the address and port of a software profile. Other threads call the
 * package-level request methods, which queue commands as couples of a command code and a
 * parameter. The run loop takes them from the front, sends each one to the server and pushes the
 * results to the GUI. The constructor connects, loads queue descriptions, filters, layouts, extra
 * properties and referring data, records itself as the shared instance and then starts the thread.
 * Refreshes reconnect and retry on RMI errors, and a periodic refresh repeats the last refresh
 * parameters, while new-media and referring updates run directly on the caller's thread.
 */
package lorratec.entity.tmpc;

import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.db.TmRequest;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmp.TMPCInterface;
import lorratec.entity.tmp.TMPCRefreshMessage;
import lorratec.entity.tmp.TMPFilter;
import lorratec.entity.tmp.UnknownReferring;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.properties.UpgradeProperties;
import lorratec.upgrade.Upgrade;
import lorratec.util.Controlable;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;

/**
 * Each constructor call overwrites the static reference returned by getInstance, so the last
 * instance built is the one other code reaches.
 */
public class TMPCWorkingThread extends Controlable {

	//commands
	static final int SLEEP = 0;
	/**
	 * Command codes are stored as the first element of each queued couple, and run's switch
	 * dispatches on them; SLEEP (0) is the idle value used when the queue is empty and gives a 100
	 * ms pause.
	 */
	static final int REFRESH = 1;
	static final int REFRESH_ELEMENTS = 2;
	static final int PRINT_MEDIA = 3;
	static final int DELETE_MEDIA = 4;
	static final int DELETE_ELEMENTS_FROM_MEDIA = 5;
	static final int ADD_ELEMENTS_TO_MEDIA = 6;
	static final int MOVE_TO_TOP_OF_QUEUE = 7;
	static final int SUSPEND_MEDIA = 8;
	static final int UPDATE_UNKNOWN_REF = 9;

	/**
	 * Pending commands in arrival order; setCommand appends from caller threads and run removes
	 * from index 0.
	 */
	private Vector command = new Vector();
	/** current command that is executed by the TMPCWorkingThread
	 */
	public int thisCommand = SLEEP;
	/**
	 * Null until createConnection's lookup succeeds, and isConnected reports exactly that; a
	 * reconnect from requestElementIDs replaces it.
	 */
	private TMPCInterface TMPInterface = null;
	/**
	 * Null when built with the no-argument constructor; the default-information step in
	 * createConnection checks it before use.
	 */
	private TMPCGUI TMPCgui = null;
	/**
	 * Loop flag for run; once it is true the loop exits and stop() is called.
	 */
	boolean finish = false;
	/**
	 * Filters keyed by name, filled from the server in createConnection and read by getFilter; a
	 * later filter with the same name replaces an earlier one.
	 */
	Hashtable filters = new Hashtable();

	/**
	 * Set near the end of construction, just before start, so getInstance returns null until a
	 * constructor has reached that point.
	 */
	private static TMPCWorkingThread selfReference = null;

	//info read from the TMP server
	private Vector queues = null;
	/**
	 * Filled once in createConnection, only on the pass that loads default information.
	 */
	private Vector layoutLights = null;
	/**
	 * This field and the next two are reassigned in turn by retrieveReferringsInformation; if one
	 * remote call fails, it and the fields after it keep their previous values.
	 */
	private Vector referrings = null;
	private Hashtable referringsLayouts = null;
	private Vector unknownReferrings = null;

	//unique ID for this TMPC
	private String myTMPCUniqueID = null;

	/**
	 * Cap passed to refreshQueues when a tab other than patients is shown; it stays 30 unless the
	 * property reads as an int in the constructor.
	 */
	private int maxNumberOfMediaInQueuesPanel = 30;

	/** constructor without GUI
	 * 
	 */
	public TMPCWorkingThread() {

		// Delegates with a null GUI; the cast selects the TMPCGUI overload.
		this( (TMPCGUI) null);

	}

	/** create a TMPCWorkingThread
	 * @param theGUI TMPC window
	 */
	public TMPCWorkingThread(TMPCGUI theGUI) {
		setName("TMPCWorkingThread");
		TMPCgui = theGUI;

		try {
			// The application name joined to the local host's InetAddress text identifies this
			// client in refresh, refreshQueues and getElements calls.
			myTMPCUniqueID = thisLorratecApplication.getProperties("lorratecName") + "-" + InetAddress.getLocalHost();
		} catch (Throwable t) {
			// If the local host cannot be resolved, a random double is used instead, so the ID
			// differs on each start.
			myTMPCUniqueID = thisLorratecApplication.getProperties("lorratecName") + "-" + Math.random();
		}

		//load default values if they exists
		try {
			// A failure here is only logged, so the client still goes on to connect.
			Correspondancies.initialize(null, true);
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "TMPCWorkingThread: impossible to initialise Correspondancies");
		}

		try {
			// A missing or non-numeric property throws, which keeps the default of 30.
			maxNumberOfMediaInQueuesPanel = thisLorratecApplication.getIntProperty("maxNumberOfMediaInQueuesPanel");
		} catch (Throwable t) {
			System_Out_Display.addSaveMsg(t, "TMPCWorkingThread: bad value for 'maxNumberOfMediaInQueuesPanel' value");
		}

		// Connects without an error dialog; on failure TMPInterface stays null and the thread
		// still starts, and the first refresh then retries the connection.
		createConnection(false);
		selfReference = this;

		// Started last, so run sees every field set above.
		this.start();
	}

	/** get the TMPC
	 */
	public static TMPCWorkingThread getInstance() {
		return selfReference;
	}

	/** Are we still connected
	 */
	public boolean isConnected() {
		return (this.TMPInterface != null);
	}

	/**
	 * Resolves the profile named by the "tmp" property, preloads server profiles, checks for
	 * upgrades and server properties, then looks up the RMI stub. Returns false when no profile is
	 * found or any step up to the lookup throws; otherwise it returns true, even if fetching
	 * default information fails afterwards.
	 */
	private boolean createConnection(boolean displayDialog) {

		int i = 0;
		try {
			entityProfile ep = entityProfile.findProfile(thisLorratecApplication.getProperties("tmp"));

			// A missing profile shows a dialog whatever displayDialog says, and returns before
			// TMPInterface is touched.
			if ( ep == null) {
				LorratecDialog.dialog(Language.translate("Error"),
										   Language.translate("Can't find the software profile") +
										   "\n" +
										   Language.translate("The application name is") +
										   ": " + thisLorratecApplication.getProperties("tmp") +
										   "\n" +
										   Language.translate("There should be a profile."),
										   Language.translate("OK"),
										   null,
										   TMPCgui,
										   LorratecDialog.ICON_ERROR);
              return false;
			}

			// The default server and the secondary servers are passed as one comma-joined list.
			entityProfile.preloadProfiles(thisLorratecApplication.getProperties("defaultServer") + "," +
										  thisLorratecApplication.getProperties("secondaryServers"));

			try {
                // An upgrade-check failure is reported to the user but does not stop the
                // connection.
                Upgrade.checkServerIfNeededToUpgrade(true);
            } catch (Exception e) {
                TMPCgui.newErrorMessage(Language.translate("Impossible to check the server for upgrades"));
                LorratecDialog.dialog(Language.translate("Error"),
										   Language.translate("Impossible to check the server for upgrades"),
										   Language.translate("OK"),
										   null,
										   TMPCgui,
										   LorratecDialog.ICON_ERROR);
            }

			// When server properties cannot be fetched, the three patient-id issuer properties
			// must already be set locally, or the stop-or-restart dialog is shown.
			if (!UpgradeProperties.getPropertiesFromServer(thisLorratecApplication.getProperties("defaultServer"))) {
				TMPCgui.newErrorMessage("Impossible to check properties from server");
				//en cas de Web Service impossible, on regarde si les properties existent
				if(!checkIssuerIdPropertiesFromFile()) {
					//si les properties manquent, le service ne peut pas demarrer
					LorratecDialog.stopOrRestartDialog(Language.translate("Error"),
											20,
											Language.translate("Multiple Patient ID properties are missing !"));
				}
			}

			IpPortEntry ipPort = new IpPortEntry(ep.getIp(), ep.getPort());

			TMPInterface = (TMPCInterface) Naming.lookup("//" +
				ipPort.getConvertedAddress() + ":" + ipPort.getPort() + "/TMPCManager");

			System_Out_Display.addSaveMsg("TMPCWorkingThread.createConnection: RMI interface correctly received from [//" +
				ipPort.getConvertedAddress() + ":" + ipPort.getPort() + "/TMPCManager]");

		} catch (Throwable e) {

			System_Out_Display.addSaveError(e,
				"TMPCWorkingThread.createConnection: error during RMI connection with TMP: " + e.toString());
			// Errors are always logged, and the dialog appears only when the caller asks for it.
			if (displayDialog) {
				LorratecDialog.dialog(Language.translate("Error"),
										   Language.translate("Impossible to connect the TM-Publisher.") +
										   "\n" +
										   Language.translate("Try Again later") +
										   "\n" +
										   Language.translate("The Network could be down"),
										   Language.translate("OK"),
										   null,
										   TMPCgui,
										   LorratecDialog.ICON_ERROR);
			}
			return false;
		}

		//get default information
		if (Correspondancies.getNbQueueStates() == 0) {
			// Entered only while Correspondancies reports zero queue states. Export media reach
			// the GUI first, and readyToDisplayMediaStates is called only after the queue state
			// has been stored.
			try {
				queues = TMPInterface.getQueueDescription();
				Correspondancies.setExportMedia(queues);
				if (TMPCgui != null) {
					TMPCgui.setExportMedia(queues);
				}

				Correspondancies.setQueueState(TMPInterface.getQueueState());

				if (TMPCgui != null) {
					TMPCgui.readyToDisplayMediaStates();
				}
				// Each filter goes into the shared map under its own name.
				Vector filtersV = TMPInterface.getFiltersVector();
				for (i = 0; i < filtersV.size(); i++) {
					this.filters.put(((TMPFilter) filtersV.elementAt(i)).getName(), filtersV.elementAt(i));
				}

				layoutLights = TMPInterface.getLayoutLightsVector();

				// Server-supplied properties are applied before the publishing languages are read;
				// a RemoteException anywhere in this block skips the remaining fetches.
				getAdditionalProperties();
				Correspondancies.setPublishingLanguages(TMPInterface.getPublishingLanguages());

			} catch (RemoteException e) {
				System_Out_Display.addSaveError(e,
					"TMPCWorkingThread.createConnection: " + e.toString());
			}

			// Referring information is requested even when the block above failed part way.
			retrieveReferringsInformation();
		}

		return true;
	}
	
	/**
	 * check if the properties necessary for the software to start are present in the properties file
	 * @return true if they are present
	 */
	private static boolean checkIssuerIdPropertiesFromFile() {
		
		// True only when all three issuer OID properties are non-empty.
		if(!thisLorratecApplication.getProperties("identification.patient.id.issuer.local.oid").isEmpty() &&
				!thisLorratecApplication.getProperties("identification.patient.id.issuer.temp.oid").isEmpty() &&
				!thisLorratecApplication.getProperties("identification.patient.id.issuer.global.oid").isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	private void getAdditionalProperties() throws RemoteException {
		// Each row is a key/value pair, with row[0] the name and row[1] the value, copied into the
		// application properties; a null array adds nothing, and a later row with the same key
		// overwrites an earlier one.
		String[][] additionalProps = this.TMPInterface.getProperties();

		if (additionalProps != null) {
			for (int i = 0; i < additionalProps.length; i++) {
				thisLorratecApplication.setProperty(additionalProps[i][0], additionalProps[i][1]);
			}
		}
	}

	/** ask all referring information to the server
	 */
	public void retrieveReferringsInformation() {
		// The three remote calls run in this order and stop at the first RemoteException, which is
		// only logged.
		try {
			this.referrings = TMPInterface.getReferringPhysiciansVector();
			this.referringsLayouts = TMPInterface.getAdditionalReferringInformation();
			this.unknownReferrings = this.TMPInterface.getUnknownReferrings();
		} catch (RemoteException e) {
			System_Out_Display.addSaveError(e, "TMPCWorkingThread.retrieveReferringsInformation: " + e.toString());
		}

	}

	/**
	 * A REFRESH is dropped while a refresh is executing; otherwise it removes the first pending
	 * REFRESH before being appended, so the queue holds at most one. For example, with [PRINT,
	 * REFRESH(a), DELETE] queued, refresh(b) leaves [PRINT, DELETE, REFRESH(b)]. Other commands
	 * are always appended.
	 */
	private void setCommand(int comm, Object parm) {
		if (comm == REFRESH) {
			if (thisCommand == REFRESH) {
				return;
			}

			// keep only the latest pending refresh
			if (!this.command.isEmpty()) {
				for (int i = 0; i < this.command.size(); i++) {
					if ( ( (Integer) ( (couple) this.command.elementAt(i)).getFirst()).intValue() == REFRESH) {
						this.command.removeElementAt(i);
						break;
					}
				}
			}
		}

		// run reads the first element back as an Integer code and casts the second to the type its
		// command expects.
		this.command.addElement(new couple(comm, parm));
	}

	/** nothing to release
	 */
	public void close() {
	}

	/** run the TMPC working thread
	 */
	public void run() {
		Object parm = null;
		couple c = null;
		// The worker lowers its own priority before entering the loop.
		thisLorratecApplication.setThreadPriority(Thread.MIN_PRIORITY);

		couple lastRefreshParams = null;
		long lastRefreshTime = 0;
		// The default is five minutes in seconds; autoRefreshRate is read in minutes and
		// multiplied by 60, and the result is turned into milliseconds below. For example, a rate
		// of 2 gives 120 s, then 120000 ms.
		long maxDelayFromLastRefresh = 5 * 60; //5 min



		try {
			maxDelayFromLastRefresh = 60 * Integer.valueOf(thisLorratecApplication.getProperties("autoRefreshRate")).intValue();
		} catch (Exception e) {
			// A missing or non-numeric value keeps the 300 s default.
			System_Out_Display.addSaveError("TMPCWorkingThread.run: incorrect autoRefreshRate value [" +
				thisLorratecApplication.getProperties("autoRefreshRate") + "]");
		}
		maxDelayFromLastRefresh = maxDelayFromLastRefresh * 1000;

		while (!finish) {
			// Reset on each turn, so an empty queue yields SLEEP and thisCommand shows the command
			// being executed for setCommand's refresh check.
			thisCommand = SLEEP;
			parm = null;

			if (!command.isEmpty()) {
				// Taken from the front, so commands run in the order they were queued.
				c = (couple) command.elementAt(0);
				thisCommand = ( (Integer) c.getFirst()).intValue();
				parm = c.getSecond();
				command.removeElementAt(0);
			}

			try {
				switch (thisCommand) {
					case SLEEP:
						try {
							sleep(100);
						} catch (Exception e) {}
						break;
					case REFRESH:
						// The time is recorded before the request, so the auto-refresh interval
						// counts from the start of the last refresh.
						lastRefreshTime = new Date().getTime();
						// Kept so the periodic refresh can repeat the same request and queue
						// states.
						lastRefreshParams = (couple) parm;
						requestElementIDs( (couple) parm);
						break;
					case REFRESH_ELEMENTS:
						requestElements( (Vector) parm);
						break;
					case PRINT_MEDIA:
						sendPrintMediaCommand( (Integer) parm);
						break;
					case DELETE_MEDIA:
						sendDeleteMediaCommand( (Integer) parm);
						break;
					case DELETE_ELEMENTS_FROM_MEDIA:
						sendDeleteElementsFromMediaCommand( (couple) parm);
						break;
					case ADD_ELEMENTS_TO_MEDIA:
						sendAddElementsIntoMediaCommand( (couple) parm);
						break;
					case MOVE_TO_TOP_OF_QUEUE:
						sendMoveToTopCommand( (couple) parm);
						break;
					case SUSPEND_MEDIA:
						sendSuspendMediaCommand( (Integer) parm);
						break;
					case UPDATE_UNKNOWN_REF:
						sendUpdateUnknownReferringCommand( (UnknownReferring) parm);
						break;
					default:
						System_Out_Display.addSaveError("TMPCWorkingThread.run: unknown command [" +
							thisCommand + "]");
				}

				//		refresh automatically every X minute
				if (lastRefreshTime + maxDelayFromLastRefresh < new Date().getTime()) {
					// Checked after every command, including SLEEP. Before the first REFRESH,
					// lastRefreshTime is 0, so this fires at once with null parameters;
					// requestElementIDs logs and returns, and because the time is reset first,
					// this repeats only once per interval.
					lastRefreshTime = new Date().getTime();
					requestElementIDs(lastRefreshParams);
				}

			} catch (Throwable e) {
				// A failed command is logged and the loop continues with the next one.
				System_Out_Display.addSaveError(e, "TMPCWorkingThread.run: " + e.toString());
			}
		}
		stop();
	}

	/** request a refresh of the system status
	 * @param request
	 * @param queueStates states needed to be displayed
	 */
	void refresh(TmRequest request, Vector queueStates) {
		// Request first, queue states second, the order in which requestElementIDs unpacks them.
		couple param = new couple(request, queueStates);

		this.setCommand(REFRESH, param);
	}

	/** request a refresh on some media elements
	 * @param elementIDs
	 */
	void refreshElements(Vector elementIDs) {
		this.setCommand(REFRESH_ELEMENTS, elementIDs);
	}

	/** request the printing of a media
	 * @param mediaI
	 */
	void printMedia(int mediaI) {
		// The media index is boxed because the queue stores objects; sendPrintMediaCommand unboxes
		// it.
		this.setCommand(PRINT_MEDIA, new Integer(mediaI));
	}

	/** request the delete of a media
	 * @param mediaI
	 */
	void deleteMedia(int mediaI) {
		this.setCommand(DELETE_MEDIA, new Integer(mediaI));
	}

	/** request to suspend a media
	 * @param mediaI
	 */
	void suspendMedia(int mediaI) {
		this.setCommand(SUSPEND_MEDIA, new Integer(mediaI));
	}

	/** request a refereing update
	 * @param ref entity to modify
	 */
	void updateUnknownReferring(UnknownReferring ref) {
		this.setCommand(UPDATE_UNKNOWN_REF, ref);
	}

	/** request to move a media to the top of a queue
	 * @param media
	 */
	void moveToTop(Media media) {
		// Media index first and queue number second, as sendMoveToTopCommand reads them.
		this.setCommand(MOVE_TO_TOP_OF_QUEUE, new couple(new Integer(media.getMediaI()),
			new Integer(media.getQueue())));

		//refresh after a small timeout
		Timer t = new Timer("refresh after move to top");
		// Three seconds after queuing, the timer thread calls the GUI's refresh; this delay does
		// not depend on when the worker actually sends the move.
		final TimerTask tt = new TimerTask() {
			public void run() {
				TMPCWorkingThread.this.TMPCgui.refresh();
			}
		};
		t.schedule(tt, 3 * 1000);
	}

	/** remove elements from a media
	 * @param mediaI
	 * @param elements
	 */
	void deleteElementsFromMedia(int mediaI, Vector elements) {
		System_Out_Display.addSaveMsg("TMPCWorkingThread.deleteElementsFromMedia: elements = " + elements);
		// The couple holds the Integer media index first and the element vector second, as
		// sendDeleteElementsFromMediaCommand expects.
		this.setCommand(DELETE_ELEMENTS_FROM_MEDIA, new couple(new Integer(mediaI), elements));
	}

	/** add elements to a media
	 * @param mediaI
	 * @param elIDs
	 */
	void addElementsToMedia(int mediaI, Vector elIDs) {
		// Same couple layout as for deletion, read by sendAddElementsIntoMediaCommand.
		this.setCommand(ADD_ELEMENTS_TO_MEDIA, new couple(new Integer(mediaI), elIDs));
	}

	/**
	 * Fetches the element IDs to display and pushes them, any error messages and the progress
	 * status to the GUI. The patients tab sends the full request; any other tab sends only the
	 * queue states and the media cap.
	 */
	private void requestElementIDs(couple param) {

		if (param == null) {
			System_Out_Display.addSaveError("TMPCWorkingThread.requestElementIDs: param is null !");
			return;
		}

		TmRequest request = (TmRequest) param.getFirst();
		Vector queueStates = (Vector) param.getSecond();

		TMPCRefreshMessage result = null;

		boolean success = false;

		// retry until the TMP answers, reconnecting on RMI errors
		while (!success) {
			// Loops until a call succeeds. A RemoteException triggers a reconnect; if that fails,
			// the loop waits 5 s before trying again, and no other command runs meanwhile. Any
			// other throwable ends the refresh without updating the GUI.
			try {

				if (this.TMPInterface == null) {
					// ConnectException is a RemoteException, so a missing stub takes the same
					// reconnect path.
					throw new ConnectException("No interface to TM-Publisher");
				}

				if (TMPCgui.getSelectedPanel() == BrowserTab.PATIENTS.getValue()) {
					result = this.TMPInterface.refresh(myTMPCUniqueID, request, queueStates);
				} else {
					result = this.TMPInterface.refreshQueues(myTMPCUniqueID, maxNumberOfMediaInQueuesPanel, queueStates);
				}
				success = true;
			} catch (RemoteException re) {

				if (!createConnection(false)) {
					TMPCgui.newErrorMessage(Language.translate("Impossible to connect the TM-Publisher."));
					System_Out_Display.addSaveError(
						"TMPCWorkingThread.requestElementIDs: impossible to get the refresh from the TMP: " + re.toString());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				}
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e,
					"TMPCWorkingThread.requestElementIDs: impossible to get the refresh from the TMP: " +
					e.toString());
				return;
			}
		}

		TMPCgui.newListOfElementIDs(result.getElementIDs(), result.getAdditionnalElIds(), result.getMedias());

		// An empty error list clears the GUI's error display by passing null; the cast selects the
		// Vector overload.
		if (!result.getErrorMessages().isEmpty()) {
			TMPCgui.newErrorMessage(result.getErrorMessages());
		} else {
			TMPCgui.newErrorMessage( (Vector) null);
		}
		TMPCgui.newMediaProgressStatus(result.getProgressStatus());

	}

	/**
	 * A null ID list skips the remote call and passes null to newElements. A connection failure
	 * also shows a GUI message, and any failure returns without updating the GUI.
	 */
	private void requestElements(Vector elementIDs) {

		Vector result = null;
		try {
			if (elementIDs != null) {
				result = TMPInterface.getElements(this.myTMPCUniqueID, elementIDs);
			}
		} catch (ConnectException ce) {
			TMPCgui.newErrorMessage(Language.translate("Impossible to connect the TM-Publisher."));
			System_Out_Display.addSaveError(ce,
				"TMPCWorkingThread.requestElements: impossible to get the elements from the TMP: " +
				ce.toString());
			return;
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e,
				"TMPCWorkingThread.requestElements: impossible to get the elements from the TMP: " +
				e.toString());
			return;
		}

		TMPCgui.newElements(result);
	}

	/**
	 * Failures here and in the other send methods below are only logged; the GUI is not told and
	 * the command is not retried.
	 */
	private void sendPrintMediaCommand(Integer mediaI) {
		try {
			TMPInterface.printMedia( ( (Integer) mediaI).intValue(), 1);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendPrintMediaCommand: impossible to send the command: " + e.toString());
		}
	}

	private void sendDeleteMediaCommand(Integer mediaI) {
		try {
			System_Out_Display.addSaveMsg("TMPCWorkingThread.sendDeleteMediaCommand(" + mediaI + ")");
			TMPInterface.deleteMedia( ( (Integer) mediaI).intValue());
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendDeleteMediaCommand: impossible to send the command: " + e.toString());
		}
	}

	private void sendSuspendMediaCommand(Integer mediaI) {
		try {
			System_Out_Display.addSaveMsg("TMPCWorkingThread.sendSuspendMediaCommand(" + mediaI + ")");
			TMPInterface.suspendMedia( ( (Integer) mediaI).intValue());
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendSuspendMediaCommand: impossible to send the command: " + e.toString());
		}
	}

	private void sendUpdateUnknownReferringCommand(UnknownReferring ref) {
		try {
			TMPInterface.updateUnknownReferring(ref);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendUpdateUnknownReferringCommand: impossible to send the command: " +
				e.toString());
		}
	}

	/**
	 * Reads the couple built by deleteElementsFromMedia; a wrong parameter type raises a
	 * ClassCastException that is caught and logged like a remote failure.
	 */
	private void sendDeleteElementsFromMediaCommand(couple parameter) {

		int mediaI = -1;
		Vector elements = null;

		try {
			mediaI = ( (Integer) parameter.getFirst()).intValue();
			elements = (Vector) parameter.getSecond();

			System_Out_Display.addSaveMsg("TMPCWorkingThread.sendDeleteElementsFromMediaCommand(" +
				mediaI +
				", " +
				elements +
				")");

			TMPInterface.removeElementsFromMedia(mediaI, elements);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendDeleteElementsFromMediaCommand: impossible to send the command: " +
				e.toString());
		}

	}

	/**
	 * Reads the couple built by addElementsToMedia; errors are handled as in the deletion method.
	 */
	private void sendAddElementsIntoMediaCommand(couple parameter) {

		int mediaI = -1;
		Vector elements = null;

		try {
			mediaI = ( (Integer) parameter.getFirst()).intValue();
			elements = (Vector) parameter.getSecond();

			System_Out_Display.addSaveMsg("TMPCWorkingThread.sendAddElementsToMediaCommand(" + mediaI + ", " +
				elements + ")");

			TMPInterface.addElementsIntoMedia(mediaI, elements);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(
				"TMPCWorkingThread.sendAddElementsToMediaCommand: impossible to send the command: " +
				e.toString());
		}

	}

	/**
	 * Both values come as Integers from moveToTop, the media index first and the queue second.
	 */
	private void sendMoveToTopCommand(couple parameter) {

		int mediaI = -1;
		int queue = -1;

		try {
			mediaI = ( (Integer) parameter.getFirst()).intValue();
			queue = ( (Integer) parameter.getSecond()).intValue();

			TMPInterface.moveToTopOfQueue(mediaI, queue);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e,
				"TMPCWorkingThread.sendMoveToTopCommand: impossible to send the command: " + e.toString());
		}

	}

	/** create a new media
	 * @param mediaInCreationInfo
	 * @return the server's answer, or null on error
	 */
	public Vector<Integer> sendNewMediaCommand(MediaInCreationInfo mediaInCreationInfo) {
		// Runs on the caller's thread, outside the command queue, so the caller waits for the
		// server; null signals any failure.
		try {
			return TMPInterface.newMedia(mediaInCreationInfo);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e,
				"TMPCWorkingThread.sendNewMediaCommand: impossible to send the command: " + e.toString());
			return null;
		}
	}

	/** send a referring update command to the server	
	 * @param ref
	 * @param refLayouts
	 * @return the server's answer or an error message
	 */
	public Object updateReferring(Doctor ref, Vector refLayouts) {
		// Also synchronous; on failure a fixed String is returned in place of the server's answer,
		// so callers have to check what type they get back.
		try {
			return TMPInterface.updateReferring(ref, refLayouts);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e,
				"TMPCWorkingThread.updateReferring: impossible to send the command: " + e.toString());
			return "Error during server update";
		}
	}

	/** give the named filter
	 * @param name
	 * @return a filter
	 */
	public TMPFilter getFilter(String name) {
		// Null when no filter with that name was loaded from the server.
		return (TMPFilter) this.filters.get(name);
	}

	/**
	 * This getter and the ones below return the stored references, which stay null if they were
	 * never fetched from the server.
	 */
	Vector getQueues() {
		return this.queues;
	}

	Vector getLayouts() {
		return this.layoutLights;
	}

	Vector getReferrings() {
		return this.referrings;
	}

	Hashtable getAdditionalReferringsInfo() {
		return this.referringsLayouts;
	}

	Vector getUnknownReferrings() {
		return this.unknownReferrings;
	}
}
