package telvetro.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IIconProvider;
import lorratec.db.Storage;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.db.util_2;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaItem;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tmp.TMPCManager;
import lorratec.entity.tmp.TMPToolErrorMessage;
import lorratec.entity.tmp.TMPToolParam;
import lorratec.entity.tmpTool.TMPToolInterface;
import lorratec.entity.tms.GetDocOnRemoteServerUtil;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.FileTransferUserSession;
import lorratec.net.interfaces.IFileTransferService;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.service.RemoteMomoWallet;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

public class QueueManager implements Extension, QueueManagerInterface, Runnable {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final int maxTimeTMPToolStartup =	60000;
	private static final String MEDIA_NAME_SEPARATOR = "-";
	private static final int REMOTE_SEARCH_DOC_FOUND = 0;
	private static final int REMOTE_SEARCH_DOC_NOT_FOUND = 1;
	private static final int REMOTE_SEARCH_DOC_NOT_FOUND_BUT_AT_LEAST_ONE_SERVER_UNREACHABLE = 2;

	private static Map<String, QueueManager> listOfQM = new Hashtable<String, QueueManager>(); // list of all queue managers

	private String index;
	private Thread myThread;
	private Scheduler myScheduler;
	private boolean stop;

	private LorratecSQL mLorratecSQL;

	// TMPTool lorratec name, vector of TMPToolErrorMessage
	private Map errorMessages = new Hashtable();
	// media index, sub status text
	private Hashtable mediaSubStatus = new Hashtable();
	private Vector<Media> queue = new Vector<Media>();
	private TMPToolParam[] TMPToolParams;
	private int lastTMPToolDelivered = -1; ///< -1 because an increment is done at the begining
	private int nbTMPToolsConnected;
	private long threadStartTime = -1;
	private boolean queueOverflow = false;
	private int maxQueueLength = 15;

	RemoteServersList  remoteServersList;
	/**
	 * Names of the remote servers from which documents are to be searched
	 */
	Vector             remoteServers;
    private RemoteMomoWallet remoteMomoWallet = new RemoteMomoWallet(thisLorratecApplication.getProperties("lorratecName"));

	private final QueueManagerRemoteServer rmiRemoteServer;

	public QueueManager() throws RemoteException {
		RemoteServiceServerManager.installSocketFactories();
		rmiRemoteServer = new QueueManagerRemoteServer(this);
	}

	/**
	 * Connects the TMPTools and then sends the queued media to them until stopped.
	 */
	public void run() {
		int waitIntervalBetweenSending;

		try {
			maxQueueLength = thisLorratecApplication.getIntProperty("maxTmpToolQueueLength");
		} catch (Exception e) {
			LOGGER.error("Error in property maxTmpToolQueueLength :" + e.toString());
		}

		waitIntervalBetweenSending = 3000;
        try {
            waitIntervalBetweenSending = thisLorratecApplication.getIntProperty("tmpToolWaitIntervalBetweenSending");
        } catch (LorratecProperties.NoSuchPropertyException e) {
			LOGGER.info("Problem while trying to get property tmpToolWaitIntervalBetweenSending :" + e.toString());
            LOGGER.info("Default value " + waitIntervalBetweenSending + "will be used for property tmpToolWaitIntervalBetweenSending");
        }

		try {
			this.remoteServersList = RemoteServersList.getInstance();
			Vector temp = remoteServersList.getRemoteServers();
			this.remoteServers = new Vector();
			for (int i=0; i<temp.size(); i++)
			{
				this.remoteServers.addElement(((RemoteServer)temp.elementAt(i)).getLorratecName());
			}
			myThread = Thread.currentThread();
			threadStartTime = new Date().getTime();
			// The loop blocks until at least one tool is reachable, retrying every 10 seconds;
			// connectTMPTools counts tools not in state 2 or 3 as connected, so this also relies
			// on TMPToolParams being set by init.
			while (nbTMPToolsConnected == 0) {
				nbTMPToolsConnected = connectTMPTools();
				if (nbTMPToolsConnected == 0) {
					try {
						synchronized (this) {
							wait(10000);
						}
					} catch (Exception e) {
						LOGGER.error("", e);
					}
				}
			}
			while(!stop) {
				boolean sthHasBeenDone;
				checkTools();
				sthHasBeenDone=checkQueue();
				// Tools lost or never reached are retried on every pass until all are counted as
				// connected.
				if (nbTMPToolsConnected != TMPToolParams.length) {
					nbTMPToolsConnected = connectTMPTools();
				}
				// The wait is skipped after a media has been sent, so a backlog drains without
				// pausing; otherwise it waits waitIntervalBetweenSending ms (3000 by default) or
				// until notifyAll from QUEUE_MEDIA.
				if (!sthHasBeenDone){
					try {
						synchronized(this) {
							wait(waitIntervalBetweenSending);
						}
					} catch(Exception e) {}
				}
			}
		} catch (ThreadDeath td) {
			// just quit
		}
	}

	private int connectTMPTools() {
		TMPToolInterface toolInterface;
        int nbConnected = 0;
		IpPortEntry ipPort;
		String connectionString;
		boolean success=true;

		for (int i = 0; i < TMPToolParams.length; i++) {
			// Only unconnected tools are looked up: 3 is the initial or stopped state and 2 is
			// unreachable.
			if (TMPToolParams[i].state == 3 ||
					TMPToolParams[i].state == 2) {
				toolInterface=null;
				success=true;
				connectionString = null;
				try {
					entityProfile ep = entityProfile.findProfile(TMPToolParams[i].lorratecName);
					ipPort = new IpPortEntry(ep.getIp(),ep.getPort());
					connectionString = "//" + ipPort.getConvertedAddress() + ":" + ipPort.getPort() + "/" + ep.getLogin();
					toolInterface = (TMPToolInterface) Naming.lookup(connectionString);

					TMPToolParams[i].toolInterface = toolInterface;
					TMPToolParams[i].state = 0;
					TMPToolParams[i].nbErroneousConnections=0;
					TMPToolParams[i].onConnectionSucceeded();
					LOGGER.info("RMI interface correctly received from [//" + ipPort.getConvertedAddress() + ":" + ipPort.getPort() + "/" + TMPToolParams[i].lorratecName);
					// remove all existing tool error messages
					TMPCManager.getInstance().removeTMPToolErrorMessages(TMPToolParams[i].lorratecName);
				} catch (ConnectException | NotBoundException | ConnectIOException ce) { // tool not yet available or checkTools not yet started at remote computer
					connectionError(TMPToolParams[i], connectionString, ce);
					success=false;
				} catch (Exception e) {
					success=false;
					LOGGER.error("error during RMI connection with TMP for TMPTool [" + TMPToolParams[i].lorratecName + "]: " + e.toString());
				}
				// no interface obtained: mark the connection as failed
				if(TMPToolParams[i].toolInterface == null)
					TMPToolParams[i].onConnectionFailed();

				try {
					// inform TMP tool of our rmiRemoteServer
					if (toolInterface != null) {
						toolInterface.addListener(rmiRemoteServer);

						// get the 'anonymizeStudyCondition' from TMC
						String[] props = {"anonymizeStudyCondition", "anonymizeImageCondition"};
						for (String prop : props) {
							toolInterface.setProperty(prop, thisLorratecApplication.getProperties(prop));
						}

						// has TMPTool rebooted ?
						if(toolInterface.hasRebooted()) {
							// get the list of printing media from the scheduler and requeue them
							requeuePrintingMedias();
						}
					}
				} catch (Exception e) {
					success=false;
					LOGGER.error("impossible to send self reference to TMPtool [{}]: {}", TMPToolParams[i].lorratecName, e.toString());
				}

				if(success) {
				    nbConnected++;
				}
			} else {
				// Tools already connected or busy count as connected without a new lookup.
				nbConnected++;
			}
		}
		return nbConnected;
	}

	/**
	 * Treats the TMPTool unreachable case.
	 * @param TMPToolParameter the param of the tool we have tried to connect with
	 * @param connectionString the connection string
	 * @param e the exception raised while trying to connect with the tool
	 */
	private void connectionError(TMPToolParam TMPToolParameter, String connectionString, Exception e) {
		// log error in the console
		if (TMPToolParameter.state != 2) {
			LOGGER.error(TMPToolParameter.lorratecName + "(" + connectionString + ") unreachable: is it started ? (" + e.toString() + ")");
		}
		// once 60 secs have passed since startup, report an error message
		if ((new Date().getTime()) - threadStartTime > maxTimeTMPToolStartup) {
			TMPToolErrorMessage message;
			Vector messages;

			message = new TMPToolErrorMessage(TMPToolParameter.lorratecName,(Language.translate("The exportation tool is not started")));
			message.setQueue(index);
			messages = new Vector();
			messages.addElement(message);

			if (TMPCManager.getInstance() != null) {
				TMPCManager.getInstance().setTMPToolErrorMessages(TMPToolParameter.lorratecName, messages, false);
			}
		}
		// setting the unreachable state
		TMPToolParameter.state = 2;
	}

	/**
	 * Called by TMPToolInterface to provide notifications of TMPTool state
	 * @param messages vector of <code>TMPToolErrorMessage</code>
	 */
	public void notifyNewState(String TMPToolLorratecName, int state, Vector messages) {
		TMPToolErrorMessage msg=null;

		for (int i = 0; i < TMPToolParams.length; i++) {
			if (TMPToolParams[i].lorratecName.equalsIgnoreCase(TMPToolLorratecName)) {
				TMPToolParams[i].state = state;
				// clean errorMessages, if tool has returned to the correct state
				if (state == 0 && errorMessages != null) {
					if (TMPToolLorratecName != null && errorMessages.containsKey(TMPToolLorratecName)) {
						errorMessages.remove(TMPToolLorratecName);
						TMPCManager.getInstance().removeTMPToolErrorMessages(TMPToolLorratecName);
					}
				}
				if (messages != null) {
					// set the current queue index for all messages
					for (int j = 0; j < messages.size(); j++) {
						msg = (TMPToolErrorMessage)messages.elementAt(j);
						msg.setQueue(index);
					}
					errorMessages.put(TMPToolLorratecName, messages);
					TMPCManager.getInstance().setTMPToolErrorMessages(TMPToolLorratecName, messages, true);
				}
				return;
			}
		}

		LOGGER.error("Wrong TMPToolLorratecName [" + TMPToolLorratecName + "]");
	}

	/**
	 * Called when a media is 100% finished
	 */
	public void notifyMediaFinished(String mediaID, Vector elIds) {
		int i, mediaI;

		LOGGER.info("(" + mediaID + "," + elIds + ")");

		// MEDIA_NAME_SEPARATOR = "-"
		i = mediaID.lastIndexOf(MEDIA_NAME_SEPARATOR);
		if (i == -1) {
			LOGGER.error("Invalid mediaID = [" + mediaID + "]");
		} else {
			try {
				mediaI = -1;
				mediaI = Integer.valueOf(mediaID.substring(i + 1)).intValue();

				// forward message to Scheduler
				myScheduler.notifyMediaFinished(mediaI, elIds, getIndex());
				removeFromMediaSubStatus(mediaI);

			} catch (Exception e) {
				LOGGER.error("Invalid mediaID = [" + mediaID + "]");
			}
		}
	}


	/**
	 * Called when a media has encountered a problem and will be handled by the Scheduler
	 *
	 */
	public void notifyMediaFailed(String mediaID, String reason) throws RemoteException {
		int i, mediaI;

		// remove marker for transient issues (if any) from the reason
		boolean isTransient = reason.startsWith("<TRANSIENT>");
		if (isTransient) {
			reason = reason.substring("<TRANSIENT>".length());
		}

		LOGGER.error("MediaID = [" + mediaID + "," + reason + "," + (isTransient ? "TRANSIENT" : "") + "]");

		// MEDIA_NAME_SEPARATOR = "-"
		i = mediaID.lastIndexOf(MEDIA_NAME_SEPARATOR);
		if (i == -1) {
			LOGGER.error("Invalid mediaID = [" + mediaID + "]");
		} else {
			try {
				mediaI = -1;
				mediaI = Integer.valueOf(mediaID.substring(i + 1)).intValue();

				// forward message to Scheduler
				myScheduler.notifyMediaFailed(mediaI, reason, getIndex(), isTransient);
				// add warning message for medium in mediaSubStatus
				notifyMediaSubStatus(mediaID, reason, -1);

			} catch (Exception e) {
				LOGGER.error("Invalid mediaID = [" + mediaID + "]");
			}
		}
	}

  /**
   * For details on <code>ExternalAccessCodeElement</code>,
   * see {@link Scheduler#getExternalAccessCodeElementFromStudyInstanceUID(String)}
   */
  public ExternalAccessCodeElement getExternalAccessCodeElementFromStudyInstanceUID(String studyInstanceUID) {
    return myScheduler.getExternalAccessCodeElementFromStudyInstanceUID(studyInstanceUID);
  }

  /**
   * For details on <code>ExternalAccessCodeElement</code>,
   * see {@link Scheduler#getExternalAccessCodeElementFromAccessionNumber(String)}
   */
  public ExternalAccessCodeElement getExternalAccessCodeElementFromAccessionNumber(String accessionNumber) {
    return myScheduler.getExternalAccessCodeElementFromAccessionNumber(accessionNumber);
  }

  /**
   * For information on the returned value,
   * see {@link Scheduler#saveExternalAccessCodeElement(String, String, String) }
   */
  public int saveExternalAccessCodeElement(String studyInstanceUID, String accessionNumber, String externalAccessCode) {
    return myScheduler.saveExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode);
  }

  /**
   * For information on the returned value,
   * see {@link Scheduler#updateExternalAccessCodeElement(ExternalAccessCodeElement)  }
   */
  public int updateExternalAccessCodeElement(ExternalAccessCodeElement element) {
    return myScheduler.updateExternalAccessCodeElement(element);
  }

	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	/**
	 * Parses the TMPTool definitions ("name[;sourcePath;destinationPath]") and starts the queue manager thread.
	 *
	 * @param args String[]
	 * @return boolean
	 */
	public boolean init(String[] args) {
		int i;
		StringTokenizer st;
		String s;
		TMPToolParam toolParam;

		try {
			LOGGER.info("(" + VectorUtilities.toVector(args) + ")");
			// A single empty argument is treated the same as no argument: an empty queue
			// definition.
			if(args.length == 0 || (args.length == 1 && StringUtils.isEmpty(args[0]) )) {
				String error = "QueueManager(" + getIndex() + "): bad definition in TMPTools.lorratec.cfg: empty definition for this queue";
                if(WatchdogManager.getInstance().isEnabled()) {
					LOGGER.error(error);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_check", "config", error);
                } else {
					System_Out_Display.addEmergency(error);
				}
				return false;
			}

			TMPToolParams = new TMPToolParam[args.length];
			i = 0;
			st = null;
			s = null;
			toolParam = null;
			for (i = 0; i < args.length; i++) {
				toolParam = new TMPToolParam();
				st = new StringTokenizer(args[i], ";");
				if (!st.hasMoreTokens()) {
					LOGGER.error("QueueManager(" + getIndex() + "): bad definition in TMPTools.lorratec.cfg: empty definition for this queue");
					return false;
				}

				s = st.nextToken();
				toolParam.lorratecName = s.trim();
				// Source and destination paths are used only when both are present; a single extra
				// token is ignored.
				if (st.countTokens() >= 2) {
					toolParam.urlPathSource = st.nextToken();
					toolParam.urlPathDestination = st.nextToken();
				} else {
					// considered as a local mode, without absolute path transformation
					// 2 last options not present (compatibility needs)
					toolParam.urlPathSource = null;
					toolParam.urlPathDestination = null;
				}
				toolParam.toolInterface = null;
				// State 3 makes connectTMPTools look the tool up on the first pass.
				toolParam.state = 3;
				TMPToolParams[i] = toolParam;
			}

			mLorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), this);
			mLorratecSQL.init();

		} catch (Exception e) {
			LOGGER.error("", e);
			return false;
		}

		// Initialize the queue manager thread
		myThread = new Thread(this, "Queue Manager (" + index + ")");
		myThread.start();

		return true;
	}

	/**
	 * From Interface <code>Extension</code><br>
	 * Handles a <code>couple</code> command whose second element is a String[] holding the command name
	 *
	 * @param command Object
	 * @return Object
	 */

	public Object execute(Object command) {
		String[] argument;
		if (!(command instanceof couple)){
			LOGGER.error("Bad command format: class = " + command.getClass());
			return null;
		}
		if (!(((couple)command).getSecond() instanceof String[])){
			LOGGER.error("Bad command format: second argument should be String[] type and is = " + (((couple)command).getSecond() == null ? null : ((couple)command).getSecond().getClass()));
			return null;
		}
		argument=(String[])((couple)command).getSecond();
		// A zero-length array throws ArrayIndexOutOfBoundsException here instead of being logged.
		if (argument[0]==null){
			LOGGER.error("Bad command format: second argument contains a null command");
			return null;
		}
		LOGGER.debug("QueueManager received command (" + argument[0] + ")");

		if (argument[0].compareTo("SCHEDULER")==0) {
			if (!(((couple) command).getFirst() instanceof Scheduler)){
				LOGGER.error("'SCHEDULER': bad command format: first argument should be 'Scheduler' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			myScheduler=(Scheduler)((couple)command).getFirst();
			LOGGER.info("SCHEDULER = " + myScheduler);
		} else if ("QUEUE_MEDIA".equals(argument[0])) {
			if (TMPToolParams==null) {
				LOGGER.error("QueueManager(" + getIndex() + "): bad definition in TMPTools.lorratec.cfg: empty definition for this queue");
				return null;
			}
			if (!(((couple)command).getFirst() instanceof Media)){
				LOGGER.error("'QUEUE_MEDIA': bad command format: first argument should be 'Media' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			// notifyAll wakes the run loop from its wait so the new media is sent without waiting
			// out the interval.
			synchronized(this) {
				queue.addElement((Media)((couple)command).getFirst());
				notifyAll();
				checkQueueLength();
			}
			updateMediaSubStatusFromQueue();

			LOGGER.info("QUEUE_MEDIA (" + ((couple) command).getFirst() + ")");
		} else if ("MOVE_TO_TOP".equals(argument[0])) {
			if (!(((couple)command).getFirst() instanceof Integer)){
				LOGGER.error("'MOVE_TO_TOP': bad command format: first argument should be 'Integer' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			moveToTop(((Integer)((couple)command).getFirst()).intValue());
		} else if ("SUSPEND_MEDIA".equals(argument[0])) {
			if (!(((couple)command).getFirst() instanceof Integer)){
				LOGGER.error("'SUSPEND_MEDIA': bad command format: first argument should be 'Integer' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			return suspendMedia(((Integer)((couple)command).getFirst()).intValue());
		} else if ("GET_PROGRESS_STATUS".equals(argument[0])) {
			return getProgressStatus();
		} else if ("GET_QUEUE_MEDIA_I".equals(argument[0])) {
			return getQueueMediaI();
		} else if ("GET_QUEUE_LENGTH".equals(argument[0])) {
			if (queue!=null) {
				// Returns 0 after finish has cleared the queue.
				return new Integer(queue.size());
			} else{
				return new Integer(0);
			}
		} else if (argument[0].compareTo("DAILY_ACTIONS_LOADED")==0) {
			// nothing (for moment)
		} else {
			LOGGER.error("Bad command format: second argument contains unknown command [" + argument[0] + "]");
			return null;
		}

		return null;
	}

	/**
	 * Clean up: stops the thread, unregisters from the TMPTools and releases the resources.
	 * @return boolean
	 * @see lorratec.extension.Extension#finish()
	 */
	public boolean finish() {
		try {
			// stop the queue manager thread
			if(myThread != null)
		    	myThread.stop();
		}
		catch(Throwable t){
			LOGGER.error("", t);
		}

		try {
			// get the tools removed
			if(TMPToolParams != null) {
				for (TMPToolParam TMPToolParam1 : TMPToolParams) {
					try {
						if (TMPToolParam1.toolInterface != null) {
							// Local references are cleared after this, so the calls below leave
							// the object unusable for queuing.
							TMPToolParam1.toolInterface.removeListener(rmiRemoteServer);
						}
					} catch (Exception e) {
						LOGGER.error("Impossible to contact queue [" + TMPToolParam1.lorratecName + "]: " + e.toString());
					}
				}
			}
		}
		catch(Throwable t){
			LOGGER.error("", t);
	    }

		myScheduler = null;

		try {
			if (mLorratecSQL != null) {
				// close local connection
				mLorratecSQL.closeDataBaseConnection();
				mLorratecSQL = null;
			}
		}
		catch(Throwable t){
			LOGGER.error("", t);
	    }

		try {
			if(errorMessages != null) {
				errorMessages.clear();
				errorMessages = null;
			}
		}
		catch(Throwable t){
			LOGGER.error("", t);
	    }

		try {
			if(queue != null) {
				queue.removeAllElements();
				queue = null;
			}
		}
		catch(Throwable t){
			LOGGER.error("", t);
	    }

		try {
			if(mediaSubStatus != null) {
				mediaSubStatus.clear();
				mediaSubStatus = null;
			}
		}
		catch(Throwable t){
			LOGGER.error("", t);
	    }
		return true;
	}

	public String getIndex() { return index; }

	/**
	 * Sets the index of the queue and registers this queue manager.
	 * If the index is set to 'web' a listener is associated with the QueueManager
	 * so that related events can be processed.
	 * @param theIndex the index
	 * @return <code>false</code>
	 * @see telvetro.entity.tmp.QueueManager#getIndex()
	 * @see telvetro.entity.tmp.TmpDocumentModificationsListener
	 */
	public boolean setIndex(String theIndex) {
		index = theIndex;
		// add in list of registered QMs
		listOfQM.put(index, this);
		if ("web".equalsIgnoreCase(index)) {
			LorratecSQL.getEventProducer().addEventListener(new TmpDocumentModificationsListener(this));
		}
		return false;
	}

	/**
	 * Gets the number of registered queue managers
	 * @return the number of queue managers
	 */
	public static int getNbQueueManagers() {
		return listOfQM.size();
	}

	private void moveToTop(int mediaI) {
		Media media;
		// Only the first media with this index moves to position 0; an unknown index leaves the
		// queue unchanged.
		synchronized(queue) {
			for (int i = 0; i < queue.size(); i++) {
				media = (queue.elementAt(i));
				if (media.getMediaI() == mediaI) {
					queue.removeElementAt(i);
					queue.insertElementAt(media, 0);
					LOGGER.info("mediaI = " + mediaI + " in top of queue");
					break;
				}
			}
		}
		updateMediaSubStatusFromQueue();
	}

	/**
	 * Checks the state of all declared remote printing tools.
	 *
	 * @return boolean always <code>false</code>
	 * @see lorratec.entity.tmp.TMPToolParam
	 * @see lorratec.entity.tmpTool.TMPToolInterface#getThreadState()
	 */
	private boolean checkTools() {
		int i=0;
		int state=-1;
		for (i = 0; i < TMPToolParams.length; i++) {
			try {
				// requests only if in waiting or busy state

				state=TMPToolParams[i].state;

				// Only waiting (0) or busy (1) tools are polled; the tool's reported state
				// replaces the cached one.
				if (state==1 || state==0){
					state = TMPToolParams[i].toolInterface.getThreadState();
					TMPToolParams[i].state = state;
					TMPToolParams[i].onConnectionSucceeded();
				}
			} catch (Exception e) {
				LOGGER.error("Impossible to contact tool [" + TMPToolParams[i].lorratecName + "]: " + e.toString());
				TMPToolParams[i].nbErroneousConnections++;
				// One failed call is tolerated; the second consecutive one marks the tool stopped
				// (state 3) and drops its interface so connectTMPTools retries it.
				if (TMPToolParams[i].nbErroneousConnections >=2) {
					TMPToolParams[i].state = 3;
					TMPToolParams[i].toolInterface = null;
					// The counter is decremented only on the second consecutive failure; further
					// failures leave it alone, so a tool is counted as lost once until it
					// reconnects.
					if (TMPToolParams[i].nbErroneousConnections ==2) nbTMPToolsConnected--;
					LOGGER.info("TMPTool [" + TMPToolParams[i].lorratecName + "] STOPPED");
				}
				TMPToolParams[i].onConnectionFailed();
			}
		}
		// The result is unused by run.
		return false;
	}

	/**
	 * Gets a new Media object from queue and sent to a TMP tool.
	 */
	private boolean checkQueue() {
		int i=0, j, state=-1;
		if (queue.isEmpty()){
			return false;
		}
		// round-robin choice
		lastTMPToolDelivered++;
		if (lastTMPToolDelivered >= TMPToolParams.length){
			lastTMPToolDelivered = 0;
		}
		for (i = 0; i < TMPToolParams.length; i++) {
			// j walks all tools once starting at lastTMPToolDelivered, wrapping by subtraction;
			// e.g. start 2 of 3 gives 2, 0, 1.
			j = lastTMPToolDelivered + i;
			if (j >= TMPToolParams.length){
				j -= TMPToolParams.length;
			}
			try {
				state = TMPToolParams[j].state;
				// Stopped tools are skipped; the remaining ones are queried live, so the cached
				// state can be stale but is overwritten here.
				if(state == 3) continue;
				// requests only if in waiting state
				state = TMPToolParams[j].toolInterface.getThreadState();
				// send new media
				if (state==0 && sendMediaToTMPTool(TMPToolParams[j])) {
					TMPToolParams[j].state=1;
					TMPToolParams[j].nbErroneousConnections = 0;
					TMPToolParams[j].onConnectionSucceeded();
					return true;
				} else{
					TMPToolParams[j].state=state;
				}
			} catch (Exception e) {
				LOGGER.error("impossible to contact queue [" + TMPToolParams[j].lorratecName + "]");
				TMPToolParams[j].nbErroneousConnections++;
				if (TMPToolParams[j].nbErroneousConnections >=2) {
					TMPToolParams[j].state = 3;
					TMPToolParams[j].toolInterface = null;
					if (TMPToolParams[j].nbErroneousConnections ==2) nbTMPToolsConnected--;
					LOGGER.info("TMPTool [" + TMPToolParams[j].lorratecName + "] STOPPED");
				}
				TMPToolParams[j].onConnectionFailed();
			}
		}
		return false;
	}

	/**
	 * Sends a media to a tool
	 * @param TMPToolP param of the connected TMPTool (must reside locally)
	 * @return <code>true</code> if the media has finally been printed
	 * <code>false</code> otherwise
	 */
	private boolean sendMediaToTMPTool(TMPToolParam TMPToolP) {
		Media media;
		Storage mStorage;
		List<DocMM> documents;
		Vector elementIDs;
		Vector<String> elementIDsToTransfer;
		String mediaID, url, newDocId, auditInfoUser;
		long size;
		MediaItem mi;
		boolean transfered;
		int i;
		int startIndex;
		String taskName;
		Collection<DocMM> docsImportedFromRemoteServers = new ArrayList<>();
		Collection<String> uniqueElementIDs = new LinkedHashSet<>();

		media = queue.elementAt(0);
		// The media ID sent to the tool is "<lorratecName>-<mediaI>", which the notify methods
		// parse back.
		mediaID = thisLorratecApplication.getProperties("lorratecName") + "-" + media.getMediaI();

		// use the current document id of each element, when one exists
		for (i=0; i < media.getMediaItems().size(); i++) {
			mi = media.getMediaItems().elementAt(i);
			try {
				newDocId = mLorratecSQL.getDocIdFromOriginalDocId(DocMM.getDocIdFromElId(mi.getElementID()));
				if (newDocId.isEmpty()) {
					uniqueElementIDs.add(mi.getElementID());
				} else {
					uniqueElementIDs.add(newDocId + ".1");
				}
			} catch (Exception e) {
				// Do not add the element ID which has failed
			}
		}

		elementIDs = new Vector<String>(uniqueElementIDs);
		elementIDsToTransfer = null;

		try {
			LOGGER.info("Media = {}", media);
			elementIDsToTransfer = TMPToolP.toolInterface.printMedia(thisLorratecApplication.getLorratecName(),
					mediaID,
					media.getRef(),
					media.getNbCopies(),
					media.getLayoutName(),
					media.getName(),
					media.getLanguage()!=null?media.getLanguage():thisLorratecApplication.getProperties("language"),
					elementIDs,
					media.getAnonymisationInfo(),
					media.getAuditInfo(),
					media.getQueue());
			// The tool answers with the elements it still needs; null or empty means nothing to
			// transfer and the media is considered sent.
			if (elementIDsToTransfer != null && !elementIDsToTransfer.isEmpty()) {
				// remove double entries
				VectorUtilities.removeDoubleEntries(elementIDsToTransfer);
			}
		} catch (Exception e) {
			LOGGER.error("using TMPTool.printMedia: {}", e.toString());
			try { TMPToolP.toolInterface.abortMedia(mediaID, "TMP - TMPtool communication failed in elementIDsToTransfer"); } catch (RemoteException re) {}
			removeFirstMediaFromQueue(media.getMediaI());
			checkQueueLength();
			updateMediaSubStatusFromQueue();
			return false;
		}
		try {
			// transfering elements
			if (elementIDsToTransfer != null && !elementIDsToTransfer.isEmpty()) {
				auditInfoUser = media.getAuditInfo().getUser();
				if(auditInfoUser == null)
					auditInfoUser = "";


				// check for validity of the DocMM loaded in DB and cache DB
				try {
					documents = mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElId(elementIDsToTransfer), UserIdentification.getAdminUserIdentification(), false, false);

					if(documents != null && LOGGER.isDebugEnabled()) {
						LOGGER.debug("Media {}: found docs in local DB for {}", mediaID, documents.stream().map(doc -> doc.getId()).collect(Collectors.joining(",")));
					}

					// try to get some elements deleted in DM DB or TMP DB
					if( documents == null || documents.size() < elementIDsToTransfer.size()) {
						// which docs couldn't be found
						List<String> missingElIds = new ArrayList<>();
						if(documents == null) {
							missingElIds = elementIDsToTransfer;
						} else {
							for(String elId : elementIDsToTransfer) {
								boolean found = false;
								for(DocMM doc : documents) {
									if(doc.containsElement(elId)) {
										found = true;
										break;
									}
								}
								if(!found) {
									missingElIds.add(elId);
								}
							}
						}

						if(LOGGER.isDebugEnabled())
							LOGGER.debug("Medium {}-{}: {} documents missing in local. Trying to get them from remote searchable servers", getIndex(), media.getMediaI(), missingElIds.size());

						Iterator<String> iterator = missingElIds.iterator();

						if(documents == null) {
							documents = new ArrayList<>();
						}
						while(iterator.hasNext())
						{
							String elId = iterator.next();

							// Republication after a data anonymization or a series deletion update event:
							// any failure while getting the elementId from remote servers is ignored and that elID
							// is removed from the tmpTool to be republished / reprinted
							if(auditInfoUser.equalsIgnoreCase("REPUBLISHING DA") || auditInfoUser.contains("delete_series_UPDATEEVENT")) {

								try {
									DocMM retrievedDoc = getElementFromRemoteServers(DocMM.getDocIdFromElementId(elId));
									documents.add(retrievedDoc);
									docsImportedFromRemoteServers.add(retrievedDoc);
								} catch(Exception e) {
									LOGGER.warn("REPUBLISH: missing local files cannot be retrieved from remote servers, remove this mmel elId[{}] from republish media [{}]", elId, media.getMediaI());
									TMPToolP.toolInterface.removeElement(mediaID, elId);
								}
								iterator.remove();
								continue;
							}

							// Any failure here throws out to the catch below, which aborts and
							// removes the whole medium.
							DocMM retrievedDoc = getElementFromRemoteServers(DocMM.getDocIdFromElementId(elId));

							documents.add(retrievedDoc);

							iterator.remove();
							docsImportedFromRemoteServers.add(retrievedDoc);
						}

						// if some elements are still missing after the search on remote servers
						if(!missingElIds.isEmpty()) {
							try { TMPToolP.toolInterface.abortMedia(mediaID, "Not all documents are present yet. Will retry max 3 times. Current # = " + media.getNbPrintAttempts()); } catch (RemoteException re) {}
							throw new Exception("Some of the required element for medium [" + media.getMediaI() + "] not found in the TMP DB: " + missingElIds + ". Aborting burning of the medium");
						}
					}
				}
				catch (Throwable t) {
					LOGGER.error("Impossible to retrieve documents for media " + media.getMediaI() + ": elements [" + elementIDsToTransfer + "]", t);
					try { TMPToolP.toolInterface.abortMedia(mediaID, "Impossible to load / find the documents for the medium"); } catch (Throwable thro1) {}
					removeFirstMediaFromQueue(media.getMediaI());
					checkQueueLength();
					updateMediaSubStatusFromQueue();
					return false;
				}

				// assign the correct images to the doc mm
				mStorage = Storage.getInstance();
				for(DocMM doc : documents) {
					for(basicElHeader bel : doc.getElementsVector()) {
						// Only El2D elements carry icons; a failed icon load clears it but does
						// not fail the transfer.
						if (bel instanceof El2D) {
							try {
								((IIconProvider) bel).setIcon(mStorage.getByteArray(((IIconProvider) bel).getIconUrl()));
							} catch (Exception e) {
								LOGGER.warn("Impossible to load icon for [{}]: {}", bel.getId(), e.toString());
								((IIconProvider) bel).setIcon(null);
							}
						}
					}
				}

                List<String> elementsImpossibleToRetrieve = new ArrayList<>();
                // transfer the elements
                for(DocMM doc : documents) {
                    try {
                        boolean docIsValid = true;
						// before iterating check if there is a codedVersion available in the DB for the DocMM,
						// otherwise try to get it from the other servers.
						if(!doc.hasCodedVersion()) {
							LOGGER.info("printMedia -> doc [{}] has no codedVersion ==> trying to retrieve it from other servers", doc.getId());
							try {
								doc = getElementFromRemoteServers(doc.getId());
								docsImportedFromRemoteServers.add(doc);
							} catch(RemotelySearchedDocNotFound e) {
								docIsValid = false;

								if(!auditInfoUser.equalsIgnoreCase("REPUBLISHING DA") && !auditInfoUser.contains("delete_series_UPDATEEVENT")) {
									// The ID passed is "-<mediaI>", which notifyMediaFailed parses
									// back to the media index.
									notifyMediaFailed(MEDIA_NAME_SEPARATOR + media.getMediaI(), "Impossible to retrieve coded version for element [" + doc.getId() + "]");
								}
								TMPToolP.toolInterface.removeElement(mediaID, doc.getFirstElement().getId());
								LOGGER.error("media [{}]: impossible to retrieve coded version for element [{}]", media.getMediaI(), doc);
                                elementsImpossibleToRetrieve.add(doc.getFirstElement().getId());
							} catch(RemotelySearchedDocNotFoundButAtLeastOneServerUnreachable rsd) {
								// a publication fails the media; a republication (data anonymization or
								// series deletion update event) only removes the elId of that doc from the printing event.
								docIsValid = false;
								// For a publication an unreachable server fails the whole medium;
								// a republication only drops that element.
								if(!auditInfoUser.equalsIgnoreCase("REPUBLISHING DA") && !auditInfoUser.contains("delete_series_UPDATEEVENT")) {
									LOGGER.error("PUBLISH: media [{}]: impossible to retrieve coded version. At least one remote server unreachable or badly configured. Element [{}]", media.getMediaI(), doc);

									notifyMediaFailed(MEDIA_NAME_SEPARATOR + media.getMediaI(), "Impossible to retrieve coded version for element [" + doc.getId() + "]");

									try { TMPToolP.toolInterface.abortMedia(mediaID, "Transfer failed"); } catch (RemoteException re) {}
									removeFirstMediaFromQueue(media.getMediaI());
									return false;
								} else {
									LOGGER.error("{}: media [{}]: impossible to retrieve coded version. At least one remote server unreachable or badly configured. Abort the failed elId and continue the republish -  Element [{}]", auditInfoUser, media.getMediaI(), doc);
									TMPToolP.toolInterface.removeElement(mediaID, doc.getFirstElement().getId());
								}
							}
						}

						// check again if the doc has codedVersion
						if(docIsValid) {
							// State 3 is set before the element loop so that an abort arriving
							// from elsewhere changes it and is detected after each transfer.
							media.setState(3); // so that it can be aborted

							// transfer all the elements
							for (basicElHeader bel : doc.getElementsVector()) {

								File urlFile = StorageUtilities.getFileFromUrl(FileUtilities.convertAnyPathToFileSeparator(bel.getUrl()));
								// Falls back to the backup URL when the main file is missing; a
								// null result from both throws NullPointerException, caught below
								// as a transfer failure.
								if (urlFile == null || !urlFile.exists()) {      // main URL does not work
									urlFile = StorageUtilities.getFileFromUrl(FileUtilities.convertAnyPathToFileSeparator(bel.getBackupURL()));
								}
								url = urlFile.getAbsolutePath();
								size = urlFile.length(); // url points to a file
								// in portable mode, transforms path to be relative to the portable drive letter
								if (TMPToolP.urlPathSource != null) {
									startIndex = url.indexOf(TMPToolP.urlPathSource);
									if (startIndex != -1) {
										url = url.substring(0, startIndex) +
												TMPToolP.urlPathDestination +
												url.substring(startIndex + TMPToolP.urlPathSource.length());
									}
								}
								LOGGER.info("QueueManager({}): {} [{} - {}]", index, bel.getId(), (bel instanceof ElMM) ? "seriesIUID: " + ((ElMM) bel).getSeriesInstanceUID() + " - studyIUID: " + ((ElMM) bel).getStudyInstanceUID() : "", url);
								basicElHeader belToTransfer;
								// dicom studies are transferred as a plain El2D copy
								if(bel instanceof dicomStudy) {
									belToTransfer = new El2D();
									belToTransfer.copyFrom(bel);
								} else {
									belToTransfer = bel;
								}
								// A false return means the TMPTool could not use the local path,
								// so the file is pushed through its file transfer service in
								// packets of 1000000 bytes and transferElement is called again
								// with the remote path; a failure at either step throws and aborts
								// the medium.
								transfered = TMPToolP.toolInterface.transferElement(
										mediaID,
										belToTransfer,
										url,
										size);

								LOGGER.info("QueueManager({}): {} [{} - {} - {}]", index, transfered?"TRANSFER OK":"ERROR DURING TRANSFER", bel.getId(), (bel instanceof ElMM) ? "seriesIUID: " + ((ElMM) bel).getSeriesInstanceUID() + " - studyIUID: " + ((ElMM) bel).getStudyInstanceUID() : "", url);

								// check if the media was aborted
								if (media.getState() != 3 && media.getState() != 2) {
									LOGGER.info("QueueManager({}): media ({}) state is {} ==> aborting", index, media.getMediaI(), media.getState());
									return false;
								}
								if (!transfered) {
									// the TMPTool could not use the file: push it through the file transfer service
									IFileTransferService fileTransferService = TMPToolP.toolInterface.getCodedVersionFileTransferService();
									String remoteDir = fileTransferService.getRemoteBasePath();

									FileTransferUserSession session = new FileTransferUserSession(fileTransferService);
									session.setPacketSize(1000000);
									LOGGER.info("Transfer file :{}", urlFile.getName());
									transfered = session.transferFile(urlFile, urlFile.getName());
									if(!transfered){
										throw new Exception("1. Failed to transfer element " + bel.getId() + ((bel instanceof ElMM) ? " - seriesIUID: " + ((ElMM) bel).getSeriesInstanceUID() + " - studyIUID: " + ((ElMM) bel).getStudyInstanceUID() : "")+" for " + mediaID);
									}
									transfered = TMPToolP.toolInterface.transferElement(mediaID, belToTransfer, new File(remoteDir, urlFile.getName()).getPath(), size);
									if(!transfered)
										throw new Exception("2. Failed to transfer element " + bel.getId() + ((bel instanceof ElMM) ? " - seriesIUID: " + ((ElMM) bel).getSeriesInstanceUID() + " - studyIUID: " + ((ElMM) bel).getStudyInstanceUID() : "")+" for " + mediaID);
								}
							}
						}
					} catch (Exception e) {
						LOGGER.error("error using TMPTool.transferElement (elId = [" + doc.getFirstElement().getId() + " - seriesIUID: " + doc.getFirstSeriesIUID() + " - studyIUID: " + doc.getFirstStudyIUID() + "])", e);
						try { TMPToolP.toolInterface.abortMedia(mediaID, "Transfer failed"); return false; } catch (RemoteException re) { return false; }
					}
					finally {
						// This finally runs once per document, but removeFirstMediaFromQueue only
						// removes the head when it still carries this media index, so the later
						// calls and the one at the end of the method do nothing once the head has
						// changed.
						removeFirstMediaFromQueue(media.getMediaI());
					}
				}

				// The partial-printing alert is raised only if the property
				// generateEmergencyIfPartiallyPrinted contains this queue's index, compared
				// case-insensitively.
				if(!elementsImpossibleToRetrieve.isEmpty() && !thisLorratecApplication.getProperties("generateEmergencyIfPartiallyPrinted").isEmpty() && thisLorratecApplication.getProperties("generateEmergencyIfPartiallyPrinted").toLowerCase().contains(getIndex().toLowerCase())) {
                    taskName = "publication_process";
                    if(auditInfoUser.equalsIgnoreCase("REPUBLISHING DA"))
                        taskName = "republication_process";
                    else if( auditInfoUser.contains("delete_series_UPDATEEVENT"))
                        taskName = "update_delete_event";


                    String error = "TMP [" + thisLorratecApplication.getProperties("lorratecName") + "]: TaskName:" + taskName + " - Medium #" + mediaID + " will be partially printed because impossible to retrieve on remote servers following elements " + elementsImpossibleToRetrieve;
                    if(WatchdogManager.getInstance().isEnabled()) {
						LOGGER.error(error);
						WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), taskName, "partial-printing", error);
                    } else {
						System_Out_Display.addEmergency(error);
                    }
                }
			}
		}
		finally {
			// Documents fetched from remote servers were only needed for this transfer; they are
			// dropped from the local cache on every exit path, including the early returns.
			for (DocMM importedDoc : docsImportedFromRemoteServers) {
				removeElementFromCache(importedDoc);
			}
		}
		// sets the media and all its items, except those in state 5 or 7, to state 3
		media.setState(3);
		for(i=0; i < media.getMediaItems().size(); i++)	{
				if ((media.getMediaItems().elementAt(i).getState() != 5) &&
						(media.getMediaItems().elementAt(i).getState() != 7)) {
					media.getMediaItems().elementAt(i).setState(3);
					media.getMediaItems().elementAt(i).setStateChanged(true);
				}
		}

		// Set the media completion time (= time of successful sending to the RemoteTMPTool)
		media.setCompletionTime(Calendar.getInstance());
		LOGGER.info("media (hashcode {}): completion time set to {}",
				media.hashCode(), util_2.getStringFromCalendar(Calendar.getInstance(), 0));

		removeFirstMediaFromQueue(media.getMediaI());
		checkQueueLength();
		updateMediaSubStatusFromQueue();
		return true;
	}

	/**
	 * Removes a media from the top of the queue
	 * @param mediaI media index to remove from the queue. If -1 and queue not empty then will remove the first one in the queue
	 */
	private void removeFirstMediaFromQueue(int mediaI) {
		try {
			Media m = null;
			synchronized(queue) {
				if (queue.isEmpty()) {
					return;
				}
				m = queue.elementAt(0);
				// Only the head is removed, and only if it is the expected media; -1 removes
				// whatever is at the head.
				if (m != null && (mediaI == -1 || m.getMediaI() == mediaI)) {
					queue.removeElementAt(0);
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Removing media " + mediaI, t);
		}
	}
	/**
	 * Sets the media to the suspended state and removes it from the queue
	 *
	 * @param mediaI index of the media to suspend
	 * @return <code>true</code> if the media was found in the queue
	 */
	public boolean suspendMedia(int mediaI) {
		Media media = null;
		int i = 0;
		boolean result = false;
		synchronized(queue) {
			for(i=0; i < queue.size(); i++) {
				media = queue.elementAt(i);
				if(media.getMediaI() != mediaI)
					continue;

				// State 6 is the suspended state; the media stays known to the Scheduler but
				// leaves this queue and its sub status.
				media.setState(6);
				queue.removeElementAt(i);
				LOGGER.info("mediaI = " + mediaI);
				checkQueueLength();
				result=true;
				break;
			}
		}
		if(result) {
			updateMediaSubStatusFromQueue();
			removeFromMediaSubStatus(mediaI);
		}
		return result;
	}

	/**
	 * Checks whether the maximum length of the queue is reached and notifies the watchdog if necessary.
	 */
	private void checkQueueLength() {
		// max queue length has been reached
		if (!queueOverflow && maxQueueLength > 0 && queue.size() > maxQueueLength) {
			queueOverflow = true;
			String error = "Maximum TMP-Tool queue length reached - " + queue.size() + " (Max. " + maxQueueLength + ")";
            if(WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_check", "queue-overflow-" + index, error);
            } else {
				System_Out_Display.addEmergency("TmpQueueOverflow," + index, error);
            }
		}
		// only restore queue status if length is below 'max length - 2' --
		// that way we prevent the status from jumping back to 'normal' whenever the current
		// length fluctuates around or stands at the max length
		else if (queueOverflow && queue.size() <= Math.max(maxQueueLength - 2,0)) {
			queueOverflow = false;
			String msg = "TMP-Tool queue length normal again - " + queue.size() + " (Max. " + maxQueueLength + ")";
            if(WatchdogManager.getInstance().isEnabled()) {
				WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "publication_check", "queue-overflow-" + index, msg);
            } else {
				System_Out_Display.removeEmergency("TmpQueueOverflow," + index, msg);
			}
		}
	}

	/**
	 * Asks the scheduler to requeue the media that were being printed.
	 * This method is called by QueueManager.connectTMPTools() when a TMPTool has rebooted
	 */
	private void requeuePrintingMedias() {
		// With several tools it is unknown which one held the lost media, so nothing is requeued.
		if(TMPToolParams.length > 1) {
			// we cannot handle this specific case
			return;
		}

		if(myScheduler != null) {
			myScheduler.requeuePrintingMedias(index);
		}
	}

	/**
	 *
	 * <p>Title: getElementFromRemoteServers</p>
	 *
	 * <p>Description: <br>
	 * It iterates over all remote servers until the passed docId has been found or when no more
	 * remote servers are available
	 * </p>
	 *
	 * @param docId String
	 * @return DocMM
	 *
	 * @throws RemotelySearchedDocNotFound if no remote server could getElement for docId
	 * @throws RemotelySearchedDocNotFoundButAtLeastOneServerUnreachable if no remote server could getElement for docId and that at least one server is either badly configured or not reacheable
 	 */
	private DocMM getElementFromRemoteServers(String docId) throws RemotelySearchedDocNotFound, RemotelySearchedDocNotFoundButAtLeastOneServerUnreachable {
		DocMM docmm;

		if(docId == null)
			throw new RemotelySearchedDocNotFound("Impossible to search for a NULL docId");

		boolean atLeastOneServerUnreachableOrBadlyConfigured = false;
		// Servers are tried in configuration order; the first non-null answer wins.
		for (int i=0; i<remoteServers.size(); i++)
		{
			try {
				// get document from other server
				docmm = GetDocOnRemoteServerUtil.getElementFromRemoteServer(docId, (String)remoteServers.elementAt(i), remoteMomoWallet, LOGGER);
				if(docmm != null) { // found on this server
					LOGGER.info("QueueManager({}): document ({} - seriesIUID: {}, studyIUID: {}) retrieved from server {}", index, docmm.getId(), docmm.getFirstSeriesIUID(), docmm.getFirstStudyIUID(), remoteServers.elementAt(i));
					return docmm;
				}
			} catch(GetDocOnRemoteServerUtil.ServerUnreachableOrBadlyConfiguredException sue) {
				atLeastOneServerUnreachableOrBadlyConfigured = true;
				LOGGER.error("", sue);

			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}

		LOGGER.error("No remote server has given a positive answer for doc [{}] ...", docId);
		// Unreachable servers are reported separately, since the document may still exist on them.
		if(atLeastOneServerUnreachableOrBadlyConfigured)
			throw new RemotelySearchedDocNotFoundButAtLeastOneServerUnreachable();

		throw new RemotelySearchedDocNotFound();
	}

	/**
	 * Removes the doc from the local cache.
	 * @param docmm the document to remove from cache
	 */
	private void removeElementFromCache(DocMM docmm) {
		dm doc = new dm(docmm);
		if(doc.isInCache()) {
			doc.deleteDocument();
		}
	}

	/**
	 * Updates "mediaSubStatus" with the position of each media in the queue.
	 */
	private void updateMediaSubStatusFromQueue() {
		try {
			Media media;

			// Positions are written for queued media only; removed media keep their old entry
			// until removeFromMediaSubStatus is called.
			for (int i = 0; i < queue.size(); i++) {
				media = (queue.elementAt(i));
				mediaSubStatus.put(media.getMediaI(), "# " + i);
			}
		} catch (Throwable t) {
			LOGGER.error("", t);
		}
	}

	/**
	 * Removes the passed media from the media sub status map
	 * @param mediaI the media index
	 */
	private void removeFromMediaSubStatus(int mediaI) {
		try {
			mediaSubStatus.remove(mediaI);
		} catch (Throwable t) {
			LOGGER.error("", t);
		}
	}

	/**
	 * Called by the TMPTool to report the sub status and progress of a media
	 */
	public void notifyMediaSubStatus(String mediaID, String subStatus, int percentage) throws RemoteException {
		int i, mediaI;

		// MEDIA_NAME_SEPARATOR = "-"
		i = mediaID.lastIndexOf(MEDIA_NAME_SEPARATOR);
		if (i == -1) {
			LOGGER.error("Invalid mediaID = [" + mediaID + "]");
		} else {
			mediaI = -1;
			try {
				mediaI = Integer.valueOf(mediaID.substring(i + 1)).intValue();

				Media m = myScheduler.getMedia(mediaI, false);
				// Progress is stored only while the media is in state 2 and below 100 %; a
				// percentage of -1 with state 7 carries a failure message.
				if (m != null && m.getState() == 2		&& percentage < 100) {
					mediaSubStatus.put(mediaI, subStatus + " (" + percentage + "%)");
				}
				if (m != null && m.getState() == 7 &&
					percentage == -1) // messages about a failure
					mediaSubStatus.put(mediaI, subStatus);
			} catch (Throwable e) {
				LOGGER.error("Invalid mediaID = [" + mediaID + "]");
			}
		}
	}

	private Map getProgressStatus() {
		return mediaSubStatus;
	}

	private List getQueueMediaI() {
        // Returns media indexes that have a sub status, not only those still queued.
        if(mediaSubStatus != null)
    		return VectorUtilities.toVector(mediaSubStatus.keys());

        return new Vector();
	}

	Scheduler getScheduler() {
		return myScheduler;
	}

	/**
	 * To access TMPToolParam
	 * @return the parameters of the TMPTools of this queue
	 */
	public List<TMPToolParam> getTmpToolParams(){
		return Arrays.asList(TMPToolParams);
	}
}
