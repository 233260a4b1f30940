package lorratec.entity.tmr;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerMPRComparator;
import lorratec.awt.ViewerManager;
import lorratec.awt.search.RefreshSearchPresetCounterCommand;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.LinkedElementId;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.LorratecInvalidUserException;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.DefaultManagerCommand;
import lorratec.entity.tmr.commands.DownloadOnlyCommand;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.LoadThumbsCommand;
import lorratec.entity.tmr.commands.MailboxSummaryCommand;
import lorratec.entity.tmr.commands.RemoteServerSearchCommand;
import lorratec.entity.tmr.commands.enums.Command;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.Capabilities;
import lorratec.generic.IControlable;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.momo.RemoteSearchServersClientList;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.ClientSessionsManager;
import lorratec.net.Message;
import lorratec.om.DocumentDescriptor;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.ViewerWithFusion;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DicomUidList;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.OrthoWindowFactory;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.dssParam;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.patientModifications.PatientModifObject;
import lorratec.security.EncryptionException;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.util.Condition;
import lorratec.util.Controlable;
import lorratec.util.DebugTools;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.ProgressModel;
import lorratec.util.RemoteSearchPermissionUtils;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.StringVector;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.memo;
import lorratec.util.triple;

import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.utils.VideoPlayingTools;
import telvetro.video2.utils.VideoUtils;

public class DMManager extends Controlable {
	/**
	 * Default logger, used for errors and for the few info and debug traces that are not about
	 * performance or reporting.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Performance logger; at info level it traces every enqueue, run and thumbnail load together
     * with the contents of the three queues, which builds large strings, so every call is guarded
     * by an isInfoEnabled check.
     */
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    /**
     * Reporting logger, used to trace report status updates on opened documents and the contents
     * of AutoUpdateStatusList.
     */
    private static final Logger REPORTING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING);
	/**
	 * Placeholder written by anonymizeHeaders over the document name and the first element name
	 * when anonymous mode is on.
	 */
	private static final String ANONYMIZED_DOC_NAME = "XXXXXXXX anonymized XXXXXXXXX";
	/**
	 * Placeholder written by anonymizeHeaders over the patient name when anonymous mode is on.
	 */
	private static final String ANONYMIZED_PATIENT_NAME = "XXXXXXXXXXXX";
	/**
	 * Boolean application property; when true, loadAndDisplayHeaders masks every header it
	 * delivers and mailboxSummary refuses criteria of type 1 with the patient-name dialog.
	 */
	private static final String PROP_ANONYMIZE_MODE = "anonymMode";

	/**
	 * Taille minimale d'un paquet de headers charges en une seule requete.
	 */
	private static final int MAX_NB_HEADERS_AT_A_TIME = 100;
	// pour les commandes de type loadLowpriority
	private DMManagerQueue commandLP = new DMManagerQueue();
	// pour les commandes de type loadThumbs
	private DMManagerQueue commandLoadThumbs = new DMManagerQueue();
	// pour les commandes autres
	private DMManagerQueue command = new DMManagerQueue();

	/**
	 * Current server connection, null when none is open. restartMomoInternal, closeMomo,
	 * setMomoIsClosed and several retry paths replace or clear it, so code that reconnects must
	 * read the field again afterwards instead of reusing an earlier local copy.
	 */
	private momo momo;
	/**
	 * Per-thread session manager; closeMomo and restartMomoInternal use it in place of the static
	 * ClientSessionManager only when the instance is TMAA and threadId is non-null and not
	 * "default".
	 */
	private ClientSessionsManager clientSessionsManager;
	/**
	 * Thread identifier handed to the momo constructor; null or "default" means the static session
	 * manager is used.
	 */
	private String threadId;
	/**
	 * totallyFinish is set by run when it finds every queue empty and cleared by setCommand on
	 * insert, and waitEmptyQueue polls it; finish ends the run loop; passResult is reset by run at
	 * start and when a command throws, then handed to listeners and returned by waitEmptyQueue.
	 */
	private boolean totallyFinish, finish, passResult;
	/**
	 * Highest count of pending downloads seen by downloadOnly, used to split the progress bar into
	 * equal slices; it grows as downloads are queued and is reset to 0 once the last pending
	 * download succeeds.
	 */
	private int maxNbDocumentsToDump;
	/**
	 * Contient la {@link DMManagerCommand} courant en cours d'execution.
	 * <p>
	 * Initialise dans {@link #runCommand(DMManagerCommand)} avant l'execution de la commande.
	 */
	private DMManagerCommand currentCommand;
	/**
	 * Commands running in the background inside a longer command; add and remove lock the Vector
	 * itself.
	 */
	private List<DMManagerCommand> backgroundCommands = new Vector<DMManagerCommand>();
	/**
	 * Report status changes recorded on this station, kept so they can be undone; see
	 * AutoUpdateStatusList.
	 */
	public AutoUpdateStatusList autoUpdateReportStatusList = new AutoUpdateStatusList();
	/**
	 * True at start and after closeConnection closes a live connection; restartMomoInternal
	 * refreshes the browser GUI once for the new connection and then clears it.
	 */
	private boolean updateGUIUponNewMomo = true;
	/**
	 * Listeners notified by notifyCommandNotificationListeners of command start, end and abort, in
	 * registration order.
	 */
	private Vector commandNotificationListeners = new Vector();
	/**
	 * Set by checkForLPCommands before it triggers an abort, so that downloadOnly, on seeing the
	 * aborted state, ends only its own download instead of calling abortAll; downloadOnly clears
	 * it again.
	 */
	private boolean abortOnlyTheCurrentCommand;

    /**
     * With a null element, drops entries whose new and undo information concern the same study,
     * keeping only pairs whose new status is 3 and whose undo status is 1; with a non-null element
     * the whole list is cleared and the element itself is not consulted.
     */
    public void clearReportStatusUndoInfo(ElMM el) {
        if(el == null) {
            Iterator<couple> iterator = autoUpdateReportStatusList.reportStatuses.iterator();
            while (iterator.hasNext()) {
                couple c = iterator.next();
                UpdateReportStatusInfo info = (UpdateReportStatusInfo) c.getFirst();
                UpdateReportStatusInfo undoInfo = (UpdateReportStatusInfo) c.getSecond();
                // Example: a pair with statuses (3, 1) is kept, while (3, 2) or (4, 1) for the
                // same study is removed through the iterator, which is the only way to remove
                // while walking the Vector.
                if (info.equalStudy(undoInfo) && (info.getStatus() != 3 || undoInfo.getStatus() != 1)) {
                    iterator.remove();
                }
            }
        } else {
            autoUpdateReportStatusList.clear();
        }
    }
    public interface DMManagerCommandListener {
		void onCommandEnded(DMManagerCommand cmd, boolean passResult);
	}

	/** Enlever une commande en arriere-plan qui a fini son execution. */
	public void removeBackgroundCommand(final DMManagerCommand command) {
		// The Vector's own monitor is used so that add, remove and readers who lock it agree on
		// one lock.
		synchronized (backgroundCommands) {
			backgroundCommands.remove(command);
		}
	}

	/** Ajouter une commande pour execution en arriere-plan au sein d'une commande plus longue. */
	public void addBackgroundCommand(final DMManagerCommand command) {
		// Callers must pair this with removeBackgroundCommand once the command finishes, or the
		// list keeps the command.
		synchronized (backgroundCommands) {
			backgroundCommands.add(command);
		}
	}

	/** Renvoyer la liste des commandes en arriere-plan en cours d'execution. */
	public List<DMManagerCommand> getListOfCurrentBackgroundCommands() {
		// Returns the live list, not a copy; a caller iterating it has to hold the list's monitor
		// to keep concurrent add and remove out.
		synchronized (backgroundCommands) {
			return this.backgroundCommands;
		}
	}

	/**
	 * Removes from the normal-priority queue only; the low-priority and thumbnail queues are left
	 * untouched, and the queue's removeElement wakes the worker thread.
	 */
	public void removeCommand(final DMManagerCommand command) {
		synchronized (this) {
			this.command.removeElement(command);
		}
	}

	/**
	 * Vector of pending commands whose every mutator notifies the DMManager monitor after changing
	 * the content, which is how the run thread, waiting on that monitor, learns that work has
	 * arrived or been removed. Readers in setCommand and run lock the queue object itself around
	 * size, elementAt and removal.
	 */
	class DMManagerQueue {
		Vector commands = new Vector();

		public int size() {
			return commands.size();
		}

		public DMManagerCommand elementAt(final int index) {
			return (DMManagerCommand) commands.elementAt(index);
		}

		public boolean isEmpty() {
			return commands.isEmpty();
		}

		public void removeAllElements() {
			commands.removeAllElements();
            // notify wakes a single waiter; the worker thread's wait in run is on this DMManager
            // monitor, so without this call a command added while it sleeps would stay queued
            // until some other notification.
            synchronized (DMManager.this) {
                DMManager.this.notify();
            }
		}

		public void removeElementAt(final int index) {
			commands.removeElementAt(index);
            synchronized (DMManager.this) {
                DMManager.this.notify();
            }
		}

		public void removeElement(final DMManagerCommand commandToRemove) {
			commands.removeElement(commandToRemove);
            synchronized (DMManager.this) {
                DMManager.this.notify();
            }
        }

		public void addElement(final DMManagerCommand commandToAdd) {
			commands.add(commandToAdd);
            synchronized (DMManager.this) {
                DMManager.this.notify();
            }
        }

		public void insertElementAt(final DMManagerCommand commandToInsert, final int index) {
			commands.insertElementAt(commandToInsert, index);
            synchronized (DMManager.this) {
                DMManager.this.notify();
            }
        }

	}

	/**
	 * start() is the last step, so the worker thread begins only once construction is done;
	 * without a momo the first command that needs the server reconnects through restartMomo or
	 * getOpenMomo.
	 */
	public DMManager() {
		super("DMManager");
		start();
	}

	/**
	 * momo is assigned before start() so the worker thread never sees the field unset when it runs
	 * its first command.
	 */
	public DMManager(final momo mo) {
		super("DMManager");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("set m = null");
        }
		this.momo = mo;
		start();
	}

	/**
	 * Session manager and thread id are set before start() because restartMomoInternal and
	 * closeMomo read them from the worker thread to pick the per-thread session path.
	 */
	public DMManager(final momo mo, final ClientSessionsManager clientSessionsManager, final String threadId) {
		super("DMManager");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("set m = null");
        }
		this.threadId = threadId;
		this.clientSessionsManager = clientSessionsManager;
		this.momo = mo;
		start();
	}

	/**
	 * Queues a DefaultManagerCommand without a synchronisation object, so the call returns as soon
	 * as the command is queued.
	 */
	public void setCommand(final Command comm, final Object parm, final Object result, final CommandPriority priority) {
		setCommand(new DefaultManagerCommand(comm, parm, result, null), priority);
	}

	/**
	 * Mettre une commande et s'assurer que son execution a ete terminee.
	 *
	 * @param comm
	 *            commande passee au DomManager
	 */
	public void setCommandAndWait(final Command comm, final Object parm, final Object result, final CommandPriority priority) throws InterruptedException {
		// Locking synchro before enqueuing makes the worker's notifyAll in runCommand block until
		// wait() has released the lock, so the notification cannot fire before this thread waits;
		// runCommand notifies in a finally block, so a failing command still releases the caller.
		final Object synchro = new Object();
		synchronized (synchro) {
			setCommand(new DefaultManagerCommand(comm, parm, result, synchro), priority);
			synchro.wait();
		}
	}
	public void setCommandAndWait(final DMManagerCommand command, final CommandPriority priority) throws InterruptedException {
		final Object synchro = new Object();
		// The synchronisation object must be set before enqueuing, because the worker may pick the
		// command up at once and reads it in runCommand's finally block.
		command.setSynchronisationObject(synchro);
		synchronized (synchro) {
			setCommand(command, priority);
			synchro.wait();
		}
	}

	/**
	 * The caller supplies and waits on the synchronisation object itself; runCommand will
	 * notifyAll on it after the command ends, whether it succeeded or threw.
	 */
	public void setCommand(final Command comm, final Object parm, final Object result, final Object synchronisationObject, final CommandPriority priority) {
		setCommand(new DefaultManagerCommand(comm, parm, result, synchronisationObject), priority);
	}

	/**
	 * Place une nouvelle commande dans la liste d'attente.
	 *
	 * @param cmd
	 *            commande à traiter
	 * @param priority
	 *            priorité de la commande
	 * @return true si c'est réellement une nouvelle commande
	 * @throws IllegalArgumentException
	 *             si {@code cmd} est {@code null}
	 */
	public boolean setCommand(final DMManagerCommand cmd, final CommandPriority priority) {
        // The stack trace is taken only when perf info is enabled, since building it for every
        // enqueue is costly.
        if (PERF_LOGGER.isInfoEnabled()) {
            PERF_LOGGER.info(
                    "DMManager.setCommand({}, priority {}) Stack = {}. \n\tQueueLP = {}\n\tQueueThumbs = {}\n\tQueueNP = {}",
                    cmd, priority, StringUtilities.getInlineStackTrace(),
                    commandLP.commands, commandLoadThumbs.commands, command.commands);
        }

		// Priorities other than normal, low or unset are only logged; such a command still ends up
		// in the normal queue below, because every priority except LOW goes there.
		if (priority != CommandPriority.PRIORITY_NORMAL && priority != CommandPriority.PRIORITY_LOW && priority != CommandPriority.PRIORITY_UNSET) {
			LOGGER.error("Invalid priority " + priority);
		}
		// The null check follows the logging, so a null command is still traced before
		// IllegalArgumentException is thrown.
		if (cmd == null) {
			throw new IllegalArgumentException("cmd");
		}

		boolean insert = false;
		// A search is accepted unless the command currently running is itself a
		// MailboxSummaryCommand; in that case the new search is dropped and setCommand returns
		// false. The normal queue is locked before the low-priority queue, and both are held while
		// currentCommand is read.
		if (cmd instanceof MailboxSummaryCommand) {// il nous faut un synchronized
            synchronized (command) {
                synchronized (commandLP) {
                    if (priority == CommandPriority.PRIORITY_LOW && !commandLP.isEmpty()) {
                        commandLP.elementAt(commandLP.size() - 1);
                    } else if (priority == CommandPriority.PRIORITY_NORMAL && !command.isEmpty()) {
                        command.elementAt(command.size() - 1);
                    }
                    insert = (currentCommand == null) || !(currentCommand instanceof MailboxSummaryCommand);
                }
            }
        } else {
			insert = true;
		}
        if (PERF_LOGGER.isDebugEnabled()) {
            PERF_LOGGER.debug("DMManager.setCommand(" + cmd + "). To be inserted = " + insert);
        }
		if (insert) {
			// Low-priority commands are marked LOW so that checkForLPCommands can recognise a
			// preemptable download later.
			if (priority == CommandPriority.PRIORITY_LOW) {
				cmd.setPriority(CommandPriority.PRIORITY_LOW);
				// Thumbnail loads are inserted at the head, so the newest request runs first:
				// requests A, B, C queued in that order run as C, B, A.
				if (cmd instanceof LoadThumbsCommand) {// il nous faut un synchronized
                    synchronized (commandLoadThumbs) {
                        commandLoadThumbs.insertElementAt(cmd, 0);//at the 1st element
                    }
				} else {
                    synchronized (commandLP) {
                        insert = false;
                        // A download is placed right after the last queued download, scanning from
                        // the end, so downloads stay grouped ahead of later low-priority commands.
                        // Example: queue [D1, R, D2, X] with a new D3 scans X, finds D2 at index 2
                        // and inserts at 3, giving [D1, R, D2, D3, X].
                        if (cmd != null && cmd instanceof DownloadOnlyCommand) {
                            for (int i = commandLP.size() - 1; i >= 0 && !insert; i--) {
                                final DMManagerCommand c = (DMManagerCommand) commandLP.elementAt(i);
                                if (c != null && c instanceof DownloadOnlyCommand) {
                                    commandLP.insertElementAt(cmd, i + 1);
                                    insert = true;
                                }
                            }
                            // No download was queued yet, so the new one goes to the end.
                            if (!insert) {
                                commandLP.addElement(cmd);
                            }
                        } else {
                            commandLP.addElement(cmd);
                        }
                    }
				}
			} else {
				// Any priority other than LOW, including UNSET and invalid values, is rewritten to
				// NORMAL and appended to the normal queue.
				cmd.setPriority(CommandPriority.PRIORITY_NORMAL);
                synchronized (command) {
                    command.addElement(cmd);
                }
            }
			// Cleared here so that waitEmptyQueue keeps waiting until the worker has drained this
			// command too.
			totallyFinish = false;
		}

		//check the number of commandLP
		if (cmd instanceof LoadCodedCommand) {
			try {
				checkForLPCommands();
			} catch (final Exception f) {
				LOGGER.error("Can not check the limit " + f.getMessage(), f);
			}
		}
		// Wakes the worker even when nothing was inserted; the queue's own notify already covers
		// the insert case.
		synchronized (this) {
			notifyAll();
		}
		return insert;
	}

    /**
     * Writes the three queues at info level to the TM_ZIP logger, in the order low priority,
     * normal, thumbnails, which differs from the order used by the perf traces.
     */
    public void dumpQueues() {
        LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ZIP).info(
                "DMManager queue dump:\n\tQueueLP = {}\n\tQueueNP = {}\n\tQueueThumbs = {}",
                commandLP.commands, command.commands, commandLoadThumbs.commands);
    }

	/**
	 * Keeps at most one preset counter refresh pending in the low-priority queue; a refresh that
	 * is already running does not count, since currentCommand is not checked.
	 */
	public void setRefreshCounterCommand(final RefreshSearchPresetCounterCommand thisCommand) {
		synchronized (commandLP) {
			for (int i = 0; i < commandLP.size(); i++) {
				if (commandLP.elementAt(i) instanceof RefreshSearchPresetCounterCommand) {
					// there is already a refresh of preset counter pending, quit method
					return;
				}
			}
		}
		setCommand(thisCommand, CommandPriority.PRIORITY_LOW);
	}

	/**
	 * Acts only when the normal queue holds exactly one command, the one just queued. If the
	 * running command is a low-priority download, it is queued again behind the other downloads,
	 * abortOnlyTheCurrentCommand is raised and lockAbort ends it, so the worker runs the normal
	 * command next and resumes the download afterwards.
	 */
	private void checkForLPCommands() {
        synchronized (command) {
            if (command.size() != 1) {
                return;
            }
        }
		if (currentCommand != null && currentCommand.getPriority() == CommandPriority.PRIORITY_LOW && currentCommand instanceof DownloadOnlyCommand) {
			LOGGER.warn("Delaying [" + currentCommand + "]");
			abortOnlyTheCurrentCommand = true;
			setCommand(currentCommand, currentCommand.getPriority());
			LOGGER.info("Aborting");
			lockAbort();
		}
	}

	/**
	 * Est-ce que la connexion est cree.
	 *
	 * @return {@code true}, si une connexion existe ou a pu etre recreee, {@code false} sinon
	 */
	public boolean checkMomo() {
		// Does not check whether the existing session has expired; only a missing connection
		// triggers restartMomo.
		if (momo != null) {
			return true;
		} else {
			return restartMomo();
		}
	}

	/**
	 * Allows two connection attempts and lets InterruptedException reach the caller, unlike
	 * restartMomo.
	 */
	public boolean restartMomoAndThrowExceptionOnCancel(final ICancelMonitor cancelMonitor) throws InterruptedException {
		return restartMomoInternal(2, cancelMonitor);
	}

	/**
	 * Same as restartMomoAndThrowExceptionOnCancel without a cancel monitor, but a cancellation
	 * becomes a false result instead of an exception.
	 */
	public boolean restartMomo() {
		return restartMomo(null);
	}

	/**
	 * Swallows InterruptedException after logging it, so callers see a plain failed connection.
	 */
	private boolean restartMomo(final ICancelMonitor cancelMonitor) {
		try {
			return restartMomoInternal(2, cancelMonitor);
		} catch (final InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Closes the current connection and builds a new one; trialsLeft counts attempts and is
	 * decremented once per attempt, so a start value of 2 gives one retry: 2 becomes 1 on the
	 * first try, a generic failure recurses, 1 becomes 0, and a second failure returns false.
	 */
	private boolean restartMomoInternal(int trialsLeft, final ICancelMonitor cancelMonitor) throws InterruptedException {
		// In the standalone demo the connection is refused before anything is closed; the property
		// value is compared directly, so it must not be null.
		if (thisLorratecApplication.getProperties("demoStandAlone").compareTo("yes") == 0) {
			LorratecDialog.dialog(Language.translate("Demo version"), //$NON-NLS-1$ //$NON-NLS-2$
					Language.translate("This program is only a demonstration version.") + "\n" + Language.translate("The connection feature is disabled"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			return false;
		}

		try {
			ClientSession cs = null;

			// A session that is still valid is recorded as the last connected one, per thread or
			// globally, before closeMomo below discards the current momo.
			if (momo != null) {
				cs = momo.getClientSession();
			}
			if (cs != null && !cs.isExpired()) {
				if (thisLorratecApplication.isCurrentInstanceTMAA() && !(threadId == null) && !threadId.equalsIgnoreCase("default")) {
					clientSessionsManager.setLastSessionConnected(cs);
				} else {
					ClientSessionManager.setLastSessionConnected(cs);
				}
			}

			closeMomo();
			trialsLeft--;

			// Si l'utilisateur a répondu non à la boite de dialogue de connexion, il vient dans ce cas
			if (cancelMonitor != null && cancelMonitor.isCanceled()) {
				return false;
			}
			//creation
			if (thisLorratecApplication.isCurrentInstanceTMAA() && !(threadId == null) && !threadId.equalsIgnoreCase("default")) {
				momo = new momo(null, cancelMonitor, clientSessionsManager, threadId);
			} else {
				momo = new momo(null, cancelMonitor);
			}

			// The browser refresh is posted to the Swing event thread, and only for the first
			// connection after start or after closeConnection, because the flag is cleared right
			// after.
			if (updateGUIUponNewMomo) {
				final BrowserInterface theBrowser = ViewerManager.getReferenceBrowser();
				if (theBrowser != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							theBrowser.updateGuiFromParameters();
						}
					});
				}
				updateGUIUponNewMomo = false;
			}
			return true;
		} catch (final InterruptedException ie) {
			// Propagate this so the enclosing method knows where this came from.
			throw ie;
		} catch (final RemoteException re) {
			if (thisLorratecApplication.isUserInteractive()) {
				LorratecDialog.dialog(Language.translate("Connection failed"), re.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
				return false;
			} else {
				LOGGER.error("restart momo error", re);
				return false;
			}
		} catch (final EncryptionException e) {
			LOGGER.error("restart momo error", e);
			if (thisLorratecApplication.isUserInteractive()) {
				LorratecDialog.dialog(Language.translate("Connection failed"), //$NON-NLS-1$
						Language.translate("The password is invalid or expired.") + " " + //$NON-NLS-1$ //$NON-NLS-2$
								Language.translate("Please check if your password needs to be renewed."),
						Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$

				return false;
			} else {
				return false;
			}
		} catch (final Exception f) {
			try {
				ClientSessionManager.closeConnection();
			} catch (final Exception ee) {
				LOGGER.error(ee.getMessage(), ee);
			}
			if (cancelMonitor != null && cancelMonitor.isCanceled()) {
				return false;
			}
			if (trialsLeft > 0) {
				return restartMomoInternal(trialsLeft, cancelMonitor);
			}
			LOGGER.error("restart momo error" + f.getMessage(), f);
			return false;
		}
	}

	/**
	 * Executes one command on the worker thread; a null command is ignored without notifying
	 * listeners or waiters.
	 */
	private void runCommand(final DMManagerCommand cmd) {
		if (cmd == null) {
			return;
		}
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("DMManager.runCommand(" + cmd + "). \n\tQueueLP = " + commandLP.commands + "\n\tQueueThumbs = " + commandLoadThumbs.commands + ".\n\tQueueNP = " + command.commands);
		}
		try {
			// Listeners hear STARTED before currentCommand is set, so a listener that reads
			// getCurrentCommand still sees the previous value.
			notifyCommandNotificationListeners(CommandNotificationListener.COMMAND_STARTED, cmd);
			// Published while the command runs so that abortAll, checkForLPCommands and the search
			// de-duplication in setCommand can see it; cleared on both the normal and the
			// exception path.
			currentCommand = cmd;
			cmd.performCommand(this);
			currentCommand = null;

			// Permet de mettre à jour la trace d'activité dans TMR.
                        if(cmd.isTmrWorkTimeUpdateRequired()) {
                            TMRManager.updateLastTMRWorkedTime(System.currentTimeMillis());
                        }
                        
			// A controller state of 0 after the command means it was aborted: abortAll clears the
			// controller and sends ABORTED instead of ENDED.
			if (getControlersState() == 0) {
				// aborted
				abortAll(null);
				setControlerInfoLine("", 1);
			} else {
				notifyCommandNotificationListeners(CommandNotificationListener.COMMAND_ENDED, cmd);
			}
		} catch (final Throwable e) {
			currentCommand = null;
			LOGGER.error("error: " + e.getMessage(), e);
			passResult = false;
		} finally {
			// Runs on success, abort and failure alike, so setCommandAndWait callers never stay
			// blocked; a listener's RuntimeException is logged so it cannot kill the worker
			// thread.
			if (cmd != null) {
				final Object synchro = cmd.getSynchronisationObject();
				if (synchro != null) {
					synchronized (synchro) {
						synchro.notifyAll();
					}
				}
				final DMManagerCommandListener listener = cmd.getListener();
				if (listener != null) {
					try {
						listener.onCommandEnded(cmd, passResult);
					} catch (final RuntimeException e) {
						LOGGER.error("Command: " + cmd, e);
					}
				}
			}
		}
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("DMManager.runCommand END (" + cmd + ")");
		}
	}

	/**
	 * Worker loop started by the constructors: it takes one command per pass, normal queue first,
	 * then low priority, then thumbnails, so low-priority work runs only when no normal command is
	 * waiting.
	 */
	@Override
	public void run() {
		DMManagerCommand c;

		passResult = false;
		// The worker runs at minimum thread priority so command processing yields to the user
		// interface.
		thisLorratecApplication.setThreadPriority(Thread.MIN_PRIORITY);
		while (!finish) {
			c = null;

			//if there is a high priority command, run it
			synchronized (command) {
				// Each take reads and removes the head under the queue's lock, so setCommand
				// cannot insert between the read and the removal.
				if (!command.isEmpty()) {
					c = (DMManagerCommand) command.elementAt(0);
					command.removeElementAt(0);
				}
			}

			//if there is a low priority command, run it
			if (c == null) {
				synchronized (commandLP) {
					if (!commandLP.isEmpty()) {
						c = (DMManagerCommand) commandLP.elementAt(0);
						commandLP.removeElementAt(0);
					}
				}
			}

			//if there is a command for loadthumbnails, run it
			if (c == null) {
				synchronized (commandLoadThumbs) {
					if (!commandLoadThumbs.isEmpty()) {
						c = (DMManagerCommand) commandLoadThumbs.elementAt(0);
						commandLoadThumbs.removeElementAt(0);
					}
				}
			}

			// With nothing taken, the queues are checked again under this object's monitor before
			// waiting: a command added between the takes and this lock is caught by the check, and
			// one added later can only notify after wait() has released the monitor, so no wake-up
			// is lost.
			if (c == null) {
				synchronized (this) {
					totallyFinish = true;
					if (command.isEmpty() && commandLP.isEmpty() && commandLoadThumbs.isEmpty()) {
						try {
							wait();
						} catch (final Exception e) {
							LOGGER.error("error in sleep: " + e.getMessage());
						}
					} else {
						totallyFinish = false;
					}
				}
			} else {
				//it is time to run a command
				runCommand(c);
			}
		}
	}

	/**
	 * Loads the headers for the given ids in batches, from the server or, without a connection,
	 * from the disk cache, and always hands what was gathered to the displayer at the end, even on
	 * cancel, abort or error.
	 */
	public boolean loadAndDisplayHeaders(final List parm, final MailboxDisplayer md, final RemoteSearchServerInfo serverInfo, final ICancelMonitor cancelMonitor) {
		String server = null;

		if (serverInfo != null) {
			server = serverInfo.getLogin();
		}
		// The info line names the remote server only when its login differs from the current
		// session's server login.
		if (server != null && ClientSessionManager.getCurrentSession() != null && !server.equals(ClientSessionManager.getCurrentSession().getServerLogin())) {
			setControlerInfoLine(Language.translate("Loading the headers from") + " " + serverInfo.getName(), 1); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			setControlerInfoLine(Language.translate("Loading the headers"), 1); //$NON-NLS-1$
		}

		final UserIdentification user = thisLorratecApplication.getUserIdentification();
		final Vector tempV = new Vector();
		// Example: 350 ids give max(3, 100) = 100, so batches start at 0, 100, 200 and 300, the
		// last holding 50; 25,000 ids give batches of 250.
		final int split = Math.max(parm.size() / MAX_NB_HEADERS_AT_A_TIME, MAX_NB_HEADERS_AT_A_TIME);// on pourrait augmenter en fonction de la memoire restante
		final StringVector tempo = new StringVector();
		Vector dmh = new Vector();
		DocMM docmm = null;
		int i = 0, k = 0;
		final long startTime = new java.util.Date().getTime();
		try {
			int retry = 0;
			// The outer loop makes a single pass: after the batch loop retry is at least 1, since
			// a successful fetch sets it to 1 and the increment below follows.
			while (retry < 1) {
				for (i = 0; i < parm.size();) {
					// Cancellation returns true, and the finally block still delivers the headers
					// of the batches already loaded.
					if (cancelMonitor != null && cancelMonitor.isCanceled()) {
						return true;
					}
					// Progress is the share of ids already requested; with 350 ids and i = 200 it
					// shows 200 * 100 / 350 = 57.
					setControlerProgress(100 * (i) / parm.size(), 1);
					tempo.removeAllElements();
					for (k = i; k < Math.min(parm.size(), i + split); k++) {
						tempo.addElement((String) parm.get(k));
					}
					try {
						// Without a connection each id is looked up on disk; ids with no saved
						// header are skipped, so the result can hold fewer headers than requested.
						if (momo == null) {
							// pas de connexion : recherche dans le cache
							dmh = new Vector();
							for (k = 0; k < tempo.size(); k++) {
								try {
									docmm = new DocMM();
									docmm.setId(tempo.elementAt(k));
									if (docmm.loadHeaderOnlyFromDisk((docmm.getId()))) {
										dmh.addElement(docmm);
									}
									docmm = null;
									retry = 1;
								} catch (final Exception e) {
									LOGGER.error("Check in the cache: " + e.getMessage(), e);
								}
							}
						} else {
							// A null server login requests the default server.
							dmh = momo.getHeader(tempo.getVector(), user, server, true);
							retry = 1;
						}
					} catch (final RemoteException re) {
						LOGGER.error("load and display header error: " + parm, re);
						// A closed session reconnects and the batch index does not advance here,
						// so the same batch is requested again on the next pass. A failed
						// reconnection or any other remote error stops the load with a dialog.
						if ((re.toString().contains("session closed") || re.toString().contains("Session is closed")) && restartMomo()) {
							continue;
						} else {
							LorratecDialog.dialog(Language.translate("Connection failed"), re.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
							setCursor(Cursor.DEFAULT_CURSOR);
							return false;
						}
					} catch (final NoDBconnectionException e) {
						LOGGER.error("load and display header error: " + parm, e);
						LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("Server problem: the server has temporarily lost connection to its database."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
						setCursor(Cursor.DEFAULT_CURSOR);
						return false;
					} catch (final Throwable e) {
						LOGGER.error("load and display header error: " + parm, e);
						LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
						setCursor(Cursor.DEFAULT_CURSOR);
						return false;
					}
					// Abort is checked after each batch, so at most one more batch is fetched
					// after the user aborts.
					if (getControlersState() == 0) {
						//abort
						abortAll(null);
						setCursor(Cursor.DEFAULT_CURSOR);
						return true;
					}
					if (dmh != null) {
						for (int u = 0; u < dmh.size(); u++) {
							((DocMM) dmh.elementAt(u)).isLocalOrCache();
							// Batches are appended in request order, so tempV keeps the order of
							// the given ids, minus those not found.
							tempV.addElement(dmh.elementAt(u));
						}
					}
					i = i + split;
				}
				retry++;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Downloaded " + parm.size() + " headers in " + (new Date().getTime() - startTime) + " msec");
				}
			}
		} finally {
			// Anonymisation happens before delivery so the displayer never receives real names in
			// anonymous mode.
			if (thisLorratecApplication.getBooleanProperty(PROP_ANONYMIZE_MODE, false)) {
				anonymizeHeaders(tempV);
			}

			setControlerProgress(-1, 1);
			setControlerInfoLine("", 1);
			// Delivered on every exit path, including the error returns above, with the headers
			// collected up to that point.
			md.setNewHeaders(tempV, true, serverInfo);

			setCursor(Cursor.DEFAULT_CURSOR);
		}
		return true;
	}

	/**
	 * Overwrites names in place on the given headers; the first element and its patient must be
	 * present. The birth date keeps only its year, with month and day set to January 1.
	 */
	private void anonymizeHeaders(final List<DocMM> headers) {
		for (final DocMM header : headers) {
			header.setName(ANONYMIZED_DOC_NAME);
			final basicElHeader bel = header.getFirstElement();
			bel.setName(ANONYMIZED_DOC_NAME);
			final Patient patient = bel.getPatient();
			patient.setName(ANONYMIZED_PATIENT_NAME);
			if (patient.getBirthDate() != null) {
				final Calendar birthDate = patient.getBirthDate();
				birthDate.set(birthDate.get(Calendar.YEAR), Calendar.JANUARY, 1);
				patient.setBirthDate(birthDate);
			}
		}
	}

	/**
	 * Charge les petits icones (miniatures d'images) associes a une liste de {@link DocMM}
	 *
	 * @param docs
	 *            les {@link DocMM} pour lesquels on chargera les petits icones
	 * @return indique si charger se deroule bien (si l'operation s'est terminee noramlement)
	 */
	public boolean loadThumbs(final List docs, final LoadThumbsCommand.STATUS status, final MailboxDisplayer md) {
		// Without a connection nothing is loaded and false is returned; no reconnection is
		// attempted here.
		if (momo == null) {
			return false;
		}

		boolean thumbsFound = false;
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("DMManager.loadThumbs. {} docs = {}\n\tQueueLP = {}.\n\tQueueThumbs = {}.\n\tQueueNP = {}", docs != null ? docs.size() : "null", DocMMHelper.getListOfDocIds(docs), commandLP.commands, commandLoadThumbs.commands, command.commands);
		}

		// Documents are grouped by their container server key so that each server is asked once
		// for its own documents.
		final Hashtable h = new Hashtable();
		for (int i = 0; i < docs.size(); i++) {
			final DocMM doc = (DocMM) docs.get(i);
			Vector docsForThisServer = (Vector) h.get(doc.getContainerTms());
			if (docsForThisServer == null) {
				docsForThisServer = new Vector();
				h.put(doc.getContainerTms(), docsForThisServer);
			}
			docsForThisServer.addElement(doc);
		}
		final Enumeration servers = h.keys();
		while (servers.hasMoreElements()) {
			final String thisServer = (String) servers.nextElement();
			final Vector docsForThisServer = (Vector) h.get(thisServer);
			try {
				if (PERF_LOGGER.isInfoEnabled()) {
					PERF_LOGGER.info("DMManager.loadThumbs from {} for docs = {}", thisServer, DocMMHelper.getListOfDocIds(docs));
				}
				// Each server's result overwrites thumbsFound, so the notification below follows
				// the result of the last server processed.
				thumbsFound = momo.getThumbnails(docsForThisServer);
				if (PERF_LOGGER.isInfoEnabled()) {
					PERF_LOGGER.info("DMManager.loadThumbs DONE from {} for docs = {}", thisServer, DocMMHelper.getListOfDocIds(docs));
				}
			} catch (final Exception te) {
				// On failure the connection is rebuilt and the same server is asked once more; if
				// reconnection fails, false is returned without a dialog.
				LOGGER.error("Error when loading thumbs", te);
				if (!restartMomo()) {
					return false;
				}
				try {
					if (PERF_LOGGER.isInfoEnabled()) {
						PERF_LOGGER.info("DMManager.loadThumbs 2 from {} for docs = {}", thisServer, DocMMHelper.getListOfDocIds(docs));
					}
					thumbsFound = momo.getThumbnails(docsForThisServer);
					if (PERF_LOGGER.isInfoEnabled()) {
						PERF_LOGGER.info("DMManager.loadThumbs 2 DONE from {} for docs = {}", thisServer, DocMMHelper.getListOfDocIds(docs));
					}
				} catch (final NoDBconnectionException e) {
					LOGGER.error("Error when loading thumbs", e);
					LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("The server has temporarily lost connection to its database"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
					return false;
				} catch (final RemoteException e) {
					LOGGER.error("Error when loading thumbs", e);
					LorratecDialog.dialog(Language.translate("Connection failed"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
					return false;
				} catch (final Exception e) {
					LOGGER.error("Error when loading thumbs", e);
					LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
					setCursor(Cursor.DEFAULT_CURSOR);
					return false;
				}
			} finally {
				if (PERF_LOGGER.isInfoEnabled()) {
					PERF_LOGGER.info("DMManager.loadThumbs DONE. Docs = {}\n\tQueueLP = {}.\n\tQueueThumbs = {}.\n\tQueueNP = {}", DocMMHelper.getListOfDocIds(docs), commandLP.commands, commandLoadThumbs.commands, command.commands);
				}
			}
		}
		// When thumbnails were found, every requested document is announced to the displayer and
		// to every open preview frame, not only the documents that received thumbnails.
		if (thumbsFound) {
			for (int i = 0; i < docs.size(); i++) {
				md.thumbnailsAddedToDoc((DocMM) docs.get(i));
				for (final PreviewFrame previewer : PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames()) {
					previewer.newThumbnail((DocMM) docs.get(i));
				}
			}
			// The history comparison is refreshed only for intermediate and last items of a
			// thumbnail sequence.
			if (HistoryComparisonManager.getInstance() != null && (status == LoadThumbsCommand.STATUS.INTERMEDIATE_RESULT_ITEM || status == LoadThumbsCommand.STATUS.LAST_ITEM)) {
				HistoryComparisonManager.getInstance().thumbsAdded();
			}
		}
		// True means the operation completed, not that thumbnails were found.
		return true;
	}

	/** Affichage d'un message d'errer pour la requete de recherche. */
	public void mailboxSummaryError(final MailboxDisplayer md, final String dlgTitle, final String dlgMsg) {
		// The search is closed with no results and the error flag before the dialog, so the
		// displayer leaves its searching state even when no dialog is shown.
		md.mailboxSummaryFinished(null, true);
		if (dlgTitle != null && dlgMsg != null) {
			LorratecDialog.dialog(dlgTitle, dlgMsg, Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		}
	}

	/** Annulation de la requete. */
	public void cancelMailboxSummaryCommand() {
        // On the Swing event thread the same method is rerun on a SwingWorker thread, because
        // opening a connection and contacting the server must not block the GUI.
        if(SwingUtilities.isEventDispatchThread()) {
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    cancelMailboxSummaryCommand();
                    return null;
                }
            };
            worker.start();
            return;
        }
        momo localMomo = null;
		try {
			localMomo = getOpenMomo();
		} catch (final RemoteException e) {
			LOGGER.error(e.getMessage(), e);
			return;
		}
		// If the cancel call fails, momo is cleared to force a new connection and the cancel is
		// sent once more; a second failure is only logged.
		try {
			localMomo.cancelMailboxSummaryCommand(null);
		} catch (final Exception te) {
			try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error("Exception ==> set m = null", te);
                }
				momo = null;//forcing a new connection
				localMomo = getOpenMomo();
				localMomo.cancelMailboxSummaryCommand(null);
			} catch (final Exception ee) {
                LOGGER.error("canceling the Search [" + QueryIdStoreClient.getInstance().getQueryInfos() + "]", ee);
                return;
            }
		}
		setControlerInfoLine("", 1);
	}

	/**
	 * Recherche des documents selon la requete specifiee.
	 *
	 * @param request
	 *            requete de recherche de document(s)
	 * @param forceServerSearch
	 *            <code>true</code> si la recherche dans le serveur est obligatoire, <code>false</code> sinon pour la recherche dans une cache
	 * @param refuseRemoteSearch
	 * @param remoteServerList
	 * @param md
	 *            interface du recepteur de resultat(s) de recherche de document(s)
	 */
	public void mailboxSummary(final TmRequest request, final boolean forceServerSearch, final boolean refuseRemoteSearch, final List<String> remoteServerList, final MailboxDisplayer md, final ICancelMonitor cancelMonitor) {
		// Runs a search on the server, delivers the result to the displayer and, when remote
		// search applies, queues a follow-up command that searches the remote servers and finishes
		// the search later.
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("DMManager.mailboxSummary(" + request + ", force=" + forceServerSearch);
		}

		momo localMomo = null;
		// Pas de recherche par nom de patient en mode anonyme
		if (thisLorratecApplication.getBooleanProperty(PROP_ANONYMIZE_MODE, false)) {
			final List<TmRequestCriteria> criteriaList = request.getCriterias();
			for (final TmRequestCriteria tmCriterion : criteriaList) {
				if (tmCriterion.getType() == 1) {
					mailboxSummaryError(md, Language.translate("Patient's name search not allowed"), Language.translate("In anonymised mode, the patient's name searches are not allowed"));
					return;
				}
			}
		}

		// Failing to open a connection ends the search with no dialog.
		try {
			localMomo = getOpenMomo(cancelMonitor);
		} catch (final RemoteException e) {
			LOGGER.error("Mailbox summary error", e);
			mailboxSummaryError(md, null, null);
			return;
		}

		md.mailboxSummaryStarted();
		UserIdentification userIdentification = null;
		// A search started from a community incoming preset runs under a fixed community identity
		// instead of the user's own.
		if (md instanceof BorneGUI && ((BorneGUI) md).getSearchGui() != null && ((BorneGUI) md).getSearchGui().getLastPresetUsed() != null && ((BorneGUI) md).getSearchGui().getLastPresetUsed().isCommunityIncomingPreset()) {
			userIdentification = new UserIdentification("tm-community", "tm-community");
		}
		if (userIdentification == null) {
			userIdentification = thisLorratecApplication.getUserIdentification();
		}
		List temp;
		// Filled by getMailbox and passed on to setMailboxSummary together with the results.
		final List isThereSthNew = new java.util.Vector();

		temp = null;
		try {
			md.mailboxSummaryQuerying(null);
			if (PERF_LOGGER.isInfoEnabled()) {
				PERF_LOGGER.info("DMManager.mailboxSummary: before momo.getMailbox({})", request);
			}
			temp = localMomo.getMailbox(userIdentification, request, forceServerSearch, isThereSthNew, null);
			if (PERF_LOGGER.isInfoEnabled()) {
				PERF_LOGGER.info("DMManager.mailboxSummary: after momo.getMailbox({})", request);
			}
			// A cancellation noticed after the query discards its result.
			if (cancelMonitor != null && cancelMonitor.isCanceled()) {
				LOGGER.info("Mailbox summary command canceled");
				mailboxSummaryError(md, null, null);
				return;
			}
		} catch (final LorratecInvalidUserException e) {
			LOGGER.error("Mailbox summary error", e);
			// An invalid login closes the connection and clears the browser title before the
			// dialog.
			closeConnection(); // porte sur le login => on reinitialise
			ViewerManager.getReferenceBrowser().setTitleValues(null, "", null); // et on force l'affichage du titre
			mailboxSummaryError(md, Language.translate("Invalid login"), StringUtilities.formatMessage(Language.translate("The login ''{0}'' is invalid on the server"), new Object[]{e.getTmAddress()}));
			return;
		} catch (final CancellationException e) {
			LOGGER.error("Mailbox summary error", e);
		} catch (final Exception te) {
			try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error("Exception ==> set m = null", te);
                }
                LOGGER.info("Forcing the expiration of the momo session because the connection was probably lost");
                if (momo != null && momo.getClientSession() != null) {
                    momo.getClientSession().setExpired();
                }
				localMomo = getOpenMomo();

                if (cancelMonitor != null && cancelMonitor.isCanceled()) {
					LOGGER.info("Mailbox summary command canceled");
					mailboxSummaryError(md, null, null);
					return;
				}
				temp = localMomo.getMailbox(userIdentification, request, forceServerSearch, isThereSthNew, null);
				if (cancelMonitor != null && cancelMonitor.isCanceled()) {
					LOGGER.info("Mailbox summary command canceled");
					mailboxSummaryError(md, null, null);
					return;
				}
			} catch (final CancellationException e) {
				LOGGER.error("Mailbox summary error", e);
			} catch (final NoDBconnectionException e) {
				LOGGER.error("Mailbox summary error", e);
				mailboxSummaryError(md, Language.translate("Database connection lost"), Language.translate("The server has temporarily lost connection to its database"));
				return;
			} catch (final RemoteException e) {
				LOGGER.error("Mailbox summary error", e);
				mailboxSummaryError(md, null, null);
				return;
			} catch (final LorratecInvalidUserException e) {
				LOGGER.error("Mailbox summary error", e);

				closeConnection(); // porte sur le login => on reinitialise
				ViewerManager.getReferenceBrowser().setTitleValues(null, "", null); // et on force l'affichage du titre
				mailboxSummaryError(md, Language.translate("Invalid login"), StringUtilities.formatMessage(Language.translate("The login ''{0}'' is invalid on the server"), new Object[]{e.getTmAddress()}));
				return;
			} catch (final LorratecDBException e) {
				LOGGER.error("Mailbox summary error", e);
				mailboxSummaryError(md, null, null);
				return;
			} catch (final Exception e) {
				LOGGER.error("Mailbox summary error", e);
				mailboxSummaryError(md, Language.translate("Connection failed"), Language.translate("Impossible to connect the TM-Server.") + "\n" + e.toString()); //$NON-NLS-1$
				return;
			}
		}
		setControlerInfoLine("", 1);

		// realise la recherche dans la liste des serveurs distants si autoRemoteSearch est à oui
		boolean searchRemoteByPreset = md != null && md instanceof BorneGUI && ((BorneGUI) md).getSearchGui() != null && ((BorneGUI) md).getSearchGui().getLastPresetUsed() != null && ((BorneGUI) md).getSearchGui().getLastPresetUsed().isRemoteSearch() && remoteServerList == null && RemoteSearchPermissionUtils.isSearchPresetRemotePermissionAllowed();
		final boolean searchRemoteServers;
		// With an explicit server list the search goes remote when that list is not empty and
		// remote servers are configured; otherwise the autoRemoteSearch property or the preset
		// decides.
		if (remoteServerList != null) {
			searchRemoteServers = !refuseRemoteSearch && !remoteServerList.isEmpty() && !localMomo.getRemoteSearchServersList().getRemoteSearchServers().isEmpty();
		} else {
			searchRemoteServers = !refuseRemoteSearch && (thisLorratecApplication.getBooleanProperty("autoRemoteSearch", false) || searchRemoteByPreset) && !localMomo.getRemoteSearchServersList().getRemoteSearchServers().isEmpty();
		}

		// Local results are shown first. When remote servers are searched, the queued command
		// completes the search later; otherwise it is finished here.
		md.setMailboxSummary(temp, isThereSthNew, null, cancelMonitor);
		if (searchRemoteServers) {
			final RemoteServerSearchCommand remoteServerSearch;
			if (remoteServerList != null) {
				remoteServerSearch = new RemoteServerSearchCommand(request, md, VectorUtilities.toString(remoteServerList, ","));
			} else if (searchRemoteByPreset) {
				remoteServerSearch = new RemoteServerSearchCommand(request, md, ((BorneGUI) md).getSearchGui().getLastPresetUsed().getRemoteSearchServers());
			} else {
				remoteServerSearch = new RemoteServerSearchCommand(request, md, thisLorratecApplication.getProperties("search.remote.servers.selected"));
			}
			remoteServerSearch.setCancelMonitor(cancelMonitor);
			setCommand(remoteServerSearch, CommandPriority.PRIORITY_NORMAL);
		} else {
			md.mailboxSummaryFinished(temp, false);
		}

	}

	/**
	 * Counts queued downloads and coded loads in the normal and low-priority queues; the running
	 * command and thumbnail loads are not counted.
	 */
	private int getNumberLoad() {
		int number = 0;
        synchronized (command) {
            if (!command.isEmpty()) {
                for (int i = 0; i < command.size(); i++) {
                    final DMManagerCommand c = (DMManagerCommand) command.elementAt(i);
                    if (c != null && (c instanceof DownloadOnlyCommand || c instanceof LoadCodedCommand)) {
                        number++;
                    }
                }
            }
        }
        synchronized (commandLP) {
            if (!commandLP.isEmpty()) {
                for (int i = 0; i < commandLP.size(); i++) {
                    final DMManagerCommand c = (DMManagerCommand) commandLP.elementAt(i);
                    if (c != null && (c instanceof DownloadOnlyCommand || c instanceof LoadCodedCommand)) {
                        number++;
                    }
                }
            }
        }
		return number;
	}

	/**
	 * Opens one document by id: an already open one is brought to front after the VIP check,
	 * otherwise its header is fetched locally or from remote servers and the document is retrieved
	 * and displayed, falling back to the exam index when that fails.
	 */
	public boolean loadADocument(final String docID, final String examIndex, final MailboxDisplayer md, final boolean notifyMD) {
		setCursor(Cursor.WAIT_CURSOR);
		DocMM docmm = null;
		RemoteSearchServerInfo serverInfo = null;

		// Only when an open viewer can be shown is true returned here; otherwise the method goes
		// on and loads the document again.
		docmm = ViewerManager.retrieveDm(docID, ViewerType.VIEWER_UNKNOWN);
		if (docmm != null) {

			if (!canBeOpened(docmm)) {
				LOGGER.info("User has no right to open document " + docID);
				return false;
			}

			setControlerInfoLine(Language.translate("Document already open") + "...", 1); //$NON-NLS-1$ //$NON-NLS-2$
			if (ViewerManager.showViewerOfDm(docID, false)) {
				setCursor(Cursor.DEFAULT_CURSOR);
				return true;
			}
		}
		boolean res = false;

		// Progress window shown during the download and disposed in the finally block.
		final memo mem = new memo(Language.translate("Lorratec-Medical"), Language.translate("Downloading elements") + " ...", ""); //$NON-NLS-1$ //$NON-NLS-2//$//$NON-NLS-2$

		try {
			mem.show();

			setControlerInfoLine(Language.translate("Downloading the document") + " ...", 1);
			docmm = loadOneHeader(docID);
			// When a header has no coded version left and an exam index is given, it is discarded
			// so the exam index route below is taken instead.
			if (docmm != null && docmm.getNumberElements() > 0 && docmm.getFirstElement().getNoMoreCodedVersion() && examIndex != null && !examIndex.isEmpty()) {
				LOGGER.info("docId [" + docID + "] has no more URL.");// sans ceci, un document dont la presence a ete efface ne peut etre retelecharge
				docmm = null;
			}
			// Remote servers are tried only when automatic remote search is enabled.
			if (docmm == null && thisLorratecApplication.getBooleanProperty("autoRemoteSearch", false)) {
				final couple c = loadOneRemoteHeader(docID);
				if (c != null) {
					docmm = (DocMM) c.getFirst();
					serverInfo = (RemoteSearchServerInfo) c.getSecond();
				}
				if (docmm != null && docmm.getNumberElements() > 0 && docmm.getFirstElement().getNoMoreCodedVersion() && examIndex != null && !examIndex.isEmpty()) {
					LOGGER.info("remote (" + (serverInfo != null ? serverInfo.getName() : "") + ") docId [" + docID + "] has no more URL.");// sans ceci, un document dont la presence a ete efface ne peut etre retelecharge
					docmm = null;
				}
			}
			if (docmm != null) {
				// The header is registered with the BorneGUI browser before the displayer is told
				// that a query is running.
				if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
					((BorneGUI) ViewerManager.getReferenceBrowser()).addRemoteHeader(docmm);
				}

				md.mailboxSummaryQuerying(serverInfo);
				final Vector docs = new Vector();
				docs.addElement(docmm);
				if (REPORTING_LOGGER.isDebugEnabled()) {
					REPORTING_LOGGER.debug("{}: DMM.loadADoc: doc {}: current report status = {}", Thread.currentThread().getName(), docmm.getId(), docmm.getFirstElement().getReportStatus());
				}
				// Must run before the viewer opens: updateReportStatusOfOpenedDocuments skips
				// studies that already have an open image window, so calling it after opening
				// would leave this study's status unchanged.
				updateReportStatusOfOpenedDocuments(docs);
				res = retrieveAndDisplayTheCodedVersions(docmm, md, true, null, false, null, null);
				// notifier explicitement le md lors de l'ouverture d'un document
				if (notifyMD) {
					// The displayer receives the single id as a search result, so the opened
					// document appears in its list.
					final Vector docIDs = new Vector();
					docIDs.addElement(docID);
					final List newOnes = new Vector();
					if (md instanceof BorneGUI) {
						((BorneGUI) md).addRemoteHeader(docmm);
					}
					md.setMailboxSummary(docIDs, newOnes, serverInfo, null);
					md.mailboxSummaryFinished(docIDs, false);
				}
			} else {
				resetController();
				res = false;
			}

			// On failure, a TMR commander displayer is asked to load the exam by its index; any
			// other displayer gets an error dialog.
			if (!res) {
				if (examIndex != null && !examIndex.isEmpty() && md instanceof TMRCommanderMailboxDisplayer) {
					LOGGER.info("docId [" + docID + "] not found. Trying the examIndex [" + examIndex + "]");
					final TMRCommanderMailboxDisplayer tmrCommanderMailboxDisplayer = (TMRCommanderMailboxDisplayer) md;
					final TMRCommander tmrCommander = tmrCommanderMailboxDisplayer.getTmrCommander();
					tmrCommanderMailboxDisplayer.setForceDisplayBrowser(true);
					final DocumentDescriptor descriptor = new DocumentDescriptor();
					descriptor.setExamId(examIndex);
					tmrCommander.loadEPRMailbox(descriptor, this, tmrCommanderMailboxDisplayer, true);
				} else {
					LorratecSwingUtilities.setToFront(thisLorratecApplication.getReferenceFrame());
					LorratecDialog.dialog(
							Language.translate("Open document(s)"), //$NON-NLS-1$
							Language.translate("Impossible to open the document"), //$NON-NLS-1$
							Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
				}
			}

		} finally {
			setCursor(Cursor.DEFAULT_CURSOR);
			setControlerInfoLine("", 1);
			mem.setVisible(false);
			mem.dispose();
		}
		return res;
	}
	/**
	 * Static lock shared by every DMManager, so the check of a VIP patient and its recording as
	 * notified happen as one step and two threads cannot both prompt for the same patient.
	 */
	private static final Object monitor = new Object();
	/**
	 * Export destination kept for callers; nothing in this class reads it.
	 */
	private File exportTarget;

	/**
	 * Returns true for documents without patients. Only the first patient is considered: a VIP not
	 * yet notified in the current session requires a reason, and an empty or cancelled reason
	 * refuses the opening.
	 */
	public boolean canBeOpened(final DocMM doc) {
		boolean openAnyway = true;

		if (!doc.getPatients().isEmpty()) {
			final Patient p = (Patient) doc.getPatients().get(0);
			synchronized (monitor) {
				if (p.getVipStatus() && ClientSessionManager.getCurrentSession(false) != null
						&& !ClientSessionManager.getCurrentSession(false).hasAlreadyBeenNotified(p.getPrimaryIdentifierValue())) {
					final String s = LorratecInputDialog.simpleDialog(Language.translate("Warning") + " - " + Language.translate("VIP patient") + ":" + p.getFormattedName(),
							Language.translate("Warning") + ":" + Language.translate("VIP patient") + ".\n" + Language.translate("Every action is logged and notified to the system administrator") + ".\n"
									+ Language.translate("Are you sure you want to continue") + "?",
							Language.translate("Enter the reason why you want to view these images"), thisLorratecApplication.getReferenceFrame(), true);
					openAnyway = s != null && !s.trim().isEmpty();
					if (openAnyway) {
						// The justification is sent to the server; if sending fails it is only
						// logged and the opening still goes ahead.
						final basicElHeader el = doc.getFirstElement();
						try {
							getMomo().sendVipAccessJustification(s, el.getI(), p.getName(), el.getDescription(), getMomo().getClientSession().getUserInstance().getName(), getMomo().getClientSession().getUserLogin());
						} catch (final Exception e) {
							LOGGER.error("canBeOpened(" + doc + ") - an exception has occurred: " + e.getMessage(), e);
						}
					}
				}
				// Every patient opened with a session is recorded, so the prompt appears at most
				// once per patient and session.
				if (openAnyway && ClientSessionManager.getCurrentSession(false) != null) {
					ClientSessionManager.getCurrentSession(false).addToVipPatientNotified(p.getPrimaryIdentifierValue());
				}
			}
		}
		return openAnyway;
	}

	/**
	 * Documents without patients are accepted; the first document refused stops the scan with
	 * false.
	 */
	public static boolean canBeDisplayed(final List<BrowserElement> elements) {
		for (final BrowserElement element : elements) {
			final DocMM doc = element.getDoc();
			if (!doc.getPatients().isEmpty()) {
				if (!canBeDisplayed(doc)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Reads the first patient, so the document must have at least one; true for non-VIP patients,
	 * without a session, or once the patient was already justified.
	 */
	public static boolean canBeDisplayed(final DocMM doc) {
		final Patient p = (Patient) doc.getPatients().get(0);
		return !p.getVipStatus() || ClientSessionManager.getCurrentSession(false) == null
				|| ClientSessionManager.getCurrentSession(false).hasAlreadyBeenNotified(p.getPrimaryIdentifierValue());
	}

	/**
	 * True as soon as one element's first patient is a VIP not yet justified in the current
	 * session; documents without patients are skipped.
	 */
	public boolean isNotAutorizedToSee(final List<BrowserElement> elements) {
		for (final BrowserElement element : elements) {
			final DocMM doc = element.getDoc();
			if (!doc.getPatients().isEmpty()) {
				final Patient p = (Patient) doc.getPatients().get(0);
				if (p.getVipStatus() && ClientSessionManager.getCurrentSession(false) != null
						&& !ClientSessionManager.getCurrentSession(false).hasAlreadyBeenNotified(p.getPrimaryIdentifierValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fetches one header from the default server, reconnecting once on a remote error, and falls
	 * back to the header directory and then the personal document path when the server has none.
	 */
	public DocMM loadOneHeader(final String docID) {
		setControlerInfoLine(Language.translate("Loading the header") + " ...", 1); //$NON-NLS-1$ //$NON-NLS-2$
		DocMM docmm = null;
		UserIdentification user = null;
		try {
			final List<String> docIds = new ArrayList<String>();
			docIds.add(docID);
			// Without a connection one reconnection is tried; its failure ends with a dialog and
			// null.
			if (momo == null && !restartMomo()) {
				setControlerInfoLine("", 1); //$NON-NLS-1$
				LorratecDialog.dialog(Language.translate("Connection failed"), Language.translate("Impossible to connect the TM-Server."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$ 
				return null;
			}
			user = thisLorratecApplication.getUserIdentification();
			final Vector headers = momo.getHeader(docIds, user, null, true);
			if (headers != null && !headers.isEmpty()) {
				docmm = (DocMM) headers.elementAt(0);
			} else {
				docmm = null;
			}
		} catch (final RemoteException e) {
			LOGGER.error("Error when loading header " + docID, e);
			boolean success = false;
			if (restartMomo()) {
				final List<String> docIds = new ArrayList<String>();
				docIds.add(docID);
				user = thisLorratecApplication.getUserIdentification();
				try {
					final Vector headers = momo.getHeader(docIds, user, null, true);
					if (headers != null && !headers.isEmpty()) {
						docmm = (DocMM) headers.elementAt(0);
					} else {
						docmm = null;
					}
					success = true;
				} catch (final Throwable t) {
					LOGGER.error("after restart Momo.", t);
				}
			}
			if (!success) {
				LorratecDialog.dialog(Language.translate("Connection failed"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), //$NON-NLS-1$
						LorratecDialog.ICON_ERROR);
				return null;
			}
		} catch (final NoDBconnectionException e) {
			LOGGER.error("Error when loading header " + docID, e);
			LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("Server problem: the server has temporarily lost connection to its database."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			return null;
		} catch (final Exception e) {
			LOGGER.error("Error when loading header " + docID, e);
			LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
			setCursor(Cursor.DEFAULT_CURSOR);
			return null;
		}
		try {
			// Disk lookup is done only when the server returned nothing, first in the header
			// store, then in the personal document path.
			if (docmm == null) {
				final DocMM docmmOnDisk = new DocMM();
				docmmOnDisk.setId(docID);
				if (docmmOnDisk.loadHeaderOnlyFromDisk((docID))) {
					LOGGER.info("loadOneHeader " + docID + ": found in /header");

					return docmmOnDisk;
				} else if (docmmOnDisk.loadHeaderOnlyFromMyDocPath((String) docID)) {
					LOGGER.info("loadOneHeader " + docID + ": found in myDocPath");
					return docmmOnDisk;
				}
			}
		} catch (final Exception e) {
			LOGGER.error("check in the cache: " + e.getMessage(), e);
		}
		// An abort during loading clears the coded-load queue state through abortAll and returns
		// null.
		if (getControlersState() == 0) {
			abortAll(LoadCodedCommand.class);
			return null;
		}
		return docmm;
	}

	/**
	 * Counts the remote servers selected by the current property value, reconnecting first if
	 * there is no connection; 0 when none is selected or no connection can be made.
	 */
	public int getNbRemoteSearchServers() {
		if (momo == null) {
			restartMomo();
		}
		if (momo != null) {
			final List<RemoteSearchServerInfo> remoteSearchServers = momo.getRemoteSearchServersList().getSelectedSearchServers(RemoteSearchServersClientList.getSelectedRemoteSearchServersPropertyValue(), false);
			if (remoteSearchServers != null && !remoteSearchServers.isEmpty()) {
				return remoteSearchServers.size();
			}
			return 0;
		}

		LOGGER.error("impossible to get a 'momo' object");

		return 0;
	}

	/**
	 * Asks each configured remote server in list order and stops at the first one returning a
	 * header. The pair holds the header and the server that was asked last, so when nothing is
	 * found the header is null but the server is the last one tried; any exception ends the whole
	 * scan with a dialog.
	 */
	private couple loadOneRemoteHeader(final String docID) {
		setControlerInfoLine(Language.translate("Loading the header") + " ...", 1); //$NON-NLS-1$ //$NON-NLS-2$
		UserIdentification user = null;
		DocMM docmm = null;
		RemoteSearchServerInfo serverInfo = null;
		try {
			final List<String> docIds = new ArrayList<String>();
			docIds.add(docID);
			if (momo == null && !restartMomo()) {
				setControlerInfoLine("", 1); //$NON-NLS-1$
				LorratecDialog.dialog(Language.translate("Connection failed"), Language.translate("Impossible to connect the TM-Server."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$ 
				return null;
			}
			user = thisLorratecApplication.getUserIdentification();
			final Vector remoteSearchServers = momo.getRemoteSearchServersList().getRemoteSearchServers();
			for (int i = 0; i < remoteSearchServers.size(); i++) {
				serverInfo = (RemoteSearchServerInfo) remoteSearchServers.elementAt(i);
				final String server = serverInfo.getLogin();
				final Vector headers = momo.getHeader(docIds, user, server, true);
				if (headers != null && !headers.isEmpty()) {
					docmm = (DocMM) headers.elementAt(0);
					break;
				} else {
					docmm = null;
				}
			}
		} catch (final RemoteException e) {
			LOGGER.error("Load one remote header error (" + docID + ")", e);
			LorratecDialog.dialog(Language.translate("Connection failed"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			return null;
		} catch (final NoDBconnectionException e) {
			LOGGER.error("Load one remote header error (" + docID + ")", e);
			LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("Server problem: the server has temporarily lost connection to its database."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			return null;
		} catch (final Exception e) {
			LOGGER.error("Load one remote header error (" + docID + ")", e);
			LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
			setCursor(Cursor.DEFAULT_CURSOR);
			return null;
		}
		if (getControlersState() == 0) {
			abortAll(LoadCodedCommand.class);
			return null;
		}
		return new couple(docmm, serverInfo);
	}

	/**
	 * Downloads one document into the cache without displaying it, with one retry after
	 * reconnecting, and splits the progress bar among the downloads still queued.
	 */
	public boolean downloadOnly(final DocMM docmm, final MailboxDisplayer md, final triple controlerDisplayRange) {
		boolean success = false;
		boolean noUrl = false;
		int nb = 0;
		UserIdentification user = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("downloadOnly(" + docmm + ")");
		}

		int startPercentage = 0;
		int rangePercentage = 100;
		boolean displayProgressStateOnly = false;
		// The triple holds the start percentage, the range and a progress-only flag; a malformed
		// triple is logged and the defaults 0, 100 and false are kept.
		if (controlerDisplayRange != null) {
			try {
				startPercentage = ((Integer) controlerDisplayRange.getFirst()).intValue();
				rangePercentage = ((Integer) controlerDisplayRange.getSecond()).intValue();
				displayProgressStateOnly = ((Boolean) controlerDisplayRange.getThird()).booleanValue();
			} catch (final Exception e) {
				LOGGER.error("download only " + (docmm != null ? docmm.getId() : "null"), e);
			}
		}

		// Documents already local or cached need no download, except videos, which are always
		// fetched again.
		if (docmm.isLocalOrCache() && !docmm.isVideoDocument()) {// Do not create local video document
			LOGGER.info("download only " + (docmm != null ? docmm.getId() : "null") + ": is local: nothing to do");
			return true;
		}
		dm newdoc = new dm(docmm);
		// stepByStep is forced to "no" for the download and restored in the finally block.
		final String step = thisLorratecApplication.getProperties("stepByStep");
		thisLorratecApplication.setProperty("stepByStep", "no");
		try {
			// nb counts the other downloads still queued; this one makes nb + 1, and the maximum
			// only grows while the queue fills.
			nb = getNumberLoad();
			if (nb + 1 > maxNbDocumentsToDump) {
				maxNbDocumentsToDump = nb + 1;
			}

			if (!displayProgressStateOnly) {
				setControlerInfoLine(Language.translate("Automatic downloading of") + " " + (nb + 1) + " " + Language.translate("documents"), 1); //$NON-NLS-1$
			}

			try {
				// Example: start 0, range 100, maximum 5 and nb 2 give subStart 100 * (5 - 2 - 1)
				// / 5 = 40 and subRange 20, so this download fills 40 to 60; with nb 0 it fills 80
				// to 100.
				final int subStart = startPercentage + rangePercentage * (maxNbDocumentsToDump - nb - 1) / maxNbDocumentsToDump;
				final int subRange = rangePercentage / maxNbDocumentsToDump;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("download only " + (docmm != null ? docmm.getId() : "null") + ": m=" + momo);
				}

				user = thisLorratecApplication.getUserIdentification();
				final RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true, false, false, false, new momo.ControllerDisplayRange(subStart, subRange, displayProgressStateOnly), null, false, user);
				newdoc = momo.retrieveDM(docmm, params, this);
				if (md != null) {
					md.documentAddedToCache(newdoc);
				}
				// On success the header and each of its elements take the URLs of the downloaded
				// copy, so later opens find the cached files.
				if (newdoc != null) {
					newdoc.markLocalHeaderAsRead();
					TMRManager.addDocument(newdoc);
					//now the new doc has same url than docmm, we replace the old docmm url
					docmm.setUrl(newdoc.getUrl());
					for (final basicElHeader bel : (Vector<basicElHeader>) docmm.getElementsVector()) {
						final basicElHeader bel2 = newdoc.getElement(bel.getId());
						if (bel2 != null) {
							bel.setUrl(bel2.getUrl());
						}
					}
					newdoc.finish();
					newdoc = null;
					success = true;
				}
				// Only when no other download is queued does the maximum return to 0 for the next
				// series.
				if (nb == 0 && success) {
					maxNbDocumentsToDump = 0;
				}
			} catch (final NoUrlException e) {
				LOGGER.error("download only " + (docmm != null ? docmm.getId() : "null"), e);
				noUrl = true;
			} catch (final Exception e) {
				LOGGER.error("download only " + (docmm != null ? docmm.getId() : "null") + ": first attempt error", e);
				newdoc = null;
			}

			if (success || noUrl) {
				LOGGER.info("document (" + docmm.getId() + ") done");
				return success;
			}

			// An abort ends the download with true; abortAll runs only when the abort was not a
			// preemption by checkForLPCommands.
			if (getControlersState() == 0) {
				if (!abortOnlyTheCurrentCommand) {
					abortAll(DownloadOnlyCommand.class);
				}
				abortOnlyTheCurrentCommand = false;
				return true;
			}

			// première tentative échouée...
			// dans ce cas, on commence par vérifier si momo est bien connecté.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("because !success: restartMomo");
			}
			// The second attempt starts from a new connection; if it cannot be made, all pending
			// downloads are aborted.
			if (!restartMomo()) {
				abortAll(DownloadOnlyCommand.class);
				return false;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("after restartMomo : m=" + momo);
			}
			try {
				final int subStart = startPercentage + rangePercentage * (maxNbDocumentsToDump - nb - 1) / maxNbDocumentsToDump;
				final int subRange = rangePercentage / maxNbDocumentsToDump;
				final RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true, false,
						new momo.ControllerDisplayRange(startPercentage, subRange, true), null);
				newdoc = momo.retrieveDM(docmm, params, this);
				if (md != null) {
					md.documentAddedToCache(newdoc);
				}
				if (newdoc != null) {
					newdoc.markLocalHeaderAsRead();
					TMRManager.addDocument(newdoc);
					success = true;
				}
				if (nb > maxNbDocumentsToDump) {
					maxNbDocumentsToDump = nb;
				}
				if (nb == 0) {
					maxNbDocumentsToDump = 0;
				} else {
					// Example: start 0, range 100, maximum 5 and nb 2 move the bar to 100 * 3 / 5
					// = 60.
					final int value = startPercentage + rangePercentage * (maxNbDocumentsToDump - nb) / maxNbDocumentsToDump;// permet de recalculer la barre de progression
					if (!displayProgressStateOnly) {
						setControlerProgress(value, 1);
					}
				}
			} catch (final NoDBconnectionException e) {
				LOGGER.error("download only " + (docmm != null ? docmm.getId() : "null"), e);
				LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("The server has temporarily lost connection to its database"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
				newdoc = null;
				return false;
			} catch (final RemoteException e) {
				LOGGER.error("download only " + (docmm != null ? docmm.getId() : "null"), e);
				LorratecDialog.dialog(Language.translate("Connection failed"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);

				return false;
			} catch (final Exception e) {
				LOGGER.error("even after a second chance", e);
				return false;
			}
		} finally {
			// A caller-supplied range means a larger operation owns the controller, so it is reset
			// only when no range was given.
			if (displayProgressStateOnly) {
				setControlerInfoLine("", 1);
			}

			if (controlerDisplayRange == null) {
				setControlerProgress(0, 1);
				resetController();
			}

			thisLorratecApplication.setProperty("stepByStep", step);
		}
		LOGGER.info("document (" + docmm.getId() + ") done");
		return success;
	}

	public File getExportTarget() {
		return exportTarget;
	}

	public void setExportTarget(final File exportTarget) {
		this.exportTarget = exportTarget;
	}

	/**
	 * Checks VIP access, reuses an open viewer unless a reload is forced, then opens the document
	 * through the imaging server, the cache, a video window or a server download, and finally
	 * instantiates it and starts its viewer.
	 */
	public boolean retrieveAndDisplayTheCodedVersions(final DocMM docmm, final MailboxDisplayer md, final boolean openViewer, final HangingProtocolParam forcedViewerParams, final boolean forceReload, DocumentLoadedCallback documentLoadedCallback, final Controlable controller) {
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("retrieveAndDisplayTheCodedVersions for {}", docmm != null ? docmm.getId() : "null");
		}
		if (!canBeOpened(docmm)) {
			return false;
		}

		// The default callback loads measures and notifies the comparison manager once images are
		// fully loaded, for slice viewers only.
		if (documentLoadedCallback == null) {
// Par défaut, créé un DocumentLoadedCallback qui charge les mesures une fois le document chargé
			documentLoadedCallback = new DocumentLoadedCallback() {

				@Override
				public void onViewerOpened(final Set<Viewer> concernedViewers) {
				}

				@Override
				public void onDocumentLoaded(final Set<Viewer> concernedViewers) {
					for (final Viewer viewer : concernedViewers) {
						if (viewer instanceof ImageSliceViewer) {
							MeasureManager.getInstance().loadMeasureManagementOnViewer(true, (ImageSliceViewer) viewer);
							ComparisonManager.getInstance().viewerDecompressionFinished((ImageSliceViewer) viewer);
						}
					}
				}
			};
		}
		boolean res = false;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("retrieveAndDisplayTheCV(" + docmm + ")");
		}
		dm newdoc = null;
		// An open viewer of the right type is brought forward and counts as success, with nothing
		// loaded.
		if (!forceReload && checkDocumentAlreadyOpen(docmm, forcedViewerParams)) {
			if (PERF_LOGGER.isInfoEnabled()) {
				PERF_LOGGER.info("retrieveAndDisplayTheCodedVersions DONE for {}: already opened", docmm != null ? docmm.getId() : "null");
			}
			return true; // the document has just been activated, stop
			// what you are doing...
		}

        newdoc = openByOrthoWindowFactory(docmm, openViewer, forcedViewerParams, documentLoadedCallback, controller);

		boolean openByOrthoWindowFactory = newdoc != null;

		// Cached documents are read directly unless JPEG2000 encoded, since those must be copied
		// through a server retrieval first; cached videos open in a video window.
		if (newdoc == null) {
			if (docmm.isLocalOrCache() && !docmm.isJPEG2000encoded() && !VideoUtils.containsVideo(docmm)) {// JPEG2000 is not directly readable, we first need to make a cache copy
				setControlerInfoLine(Language.translate("Loading the document from the cache memory"), 1); //$NON-NLS-1$
				newdoc = new dm(docmm);
			} else if (docmm.isLocalOrCache() && VideoUtils.containsVideo(docmm)) {
				setControlerInfoLine(Language.translate("Loading the document from the cache memory"), 1); //$NON-NLS-1$
				newdoc = openLocalVideoDocument(docmm);
				if (newdoc == null) {
					return false;
				}
			} else {
				// In the GP variant nothing is downloaded; the document is reported as unreadable.
				if (tmr.isTmrGP()) {
					final String documentFilename = " (" + docmm.getDefaultUrl() + ")";
					LorratecDialog.dialog(Language.translate("Open document(s)"), Language.translate("Impossible to open the document" + documentFilename), //$NON-NLS-1$ //$NON-NLS-2$
							Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("TMRGP unable to open file" + documentFilename + " for document (" + docmm.getId() + "). The file may be corrupted");//$NON-NLS-1$
					}
					return false;
				}

				setCursor(Cursor.WAIT_CURSOR);
				newdoc = retrieveDocumentFromServer(docmm, md, openViewer, forcedViewerParams, documentLoadedCallback, controller);
				if (newdoc == null) {
					return false;
				}
			}
		}
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("retrieveAndDisplayTheCodedVersions DOWNLOAD DONE for {}", docmm != null ? docmm.getId() : "null");
		}
		// States 0 and 1 both go to the abort branch; any other state continues.
		if (getControlersState() != 0 && getControlersState() != 1) {
			if (newdoc != null) {

                // Documents opened through the ortho window factory are already instantiated;
                // others are instantiated here, and an out-of-memory error leaves res false after
                // a dialog.
                if(!openByOrthoWindowFactory) {
                    res = false;
                    try {
                        res = newdoc.instantiate(controller != null ? controller : this, false, openViewer, forcedViewerParams, documentLoadedCallback);
                    } catch (final OutOfMemoryError oeme) {
                        LOGGER.error("STOPPING because " + oeme.getMessage(), oeme);
                        LorratecDialog.outOfMemoryDialog(null);
                    }
                    // If instantiation fails and killChildren succeeds, newdoc is dropped, so the
                    // document is neither registered nor shown, yet true is still returned below.
                    if (!res) {
                        res = newdoc.killChildren();
                        if (res) {
                            newdoc = null;
                        }
                    }
                }

				if(newdoc != null) {
					TMRManager.addDocument(newdoc);
					newdoc.startViewer();
				}
				// The state is checked again after instantiation because the user may abort while
				// viewers are built.
				if (getControlersState() == 0 || getControlersState() == 1) {
					abortAll(LoadCodedCommand.class);
				}
				resetController();

				return true;
			} else { // newdoc == null
				if (getControlersState() != 0 && getControlersState() != 1) {
					LorratecSwingUtilities.setToFront(thisLorratecApplication.getReferenceFrame());
					LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to open the document"), "OK", null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
					resetController();
					return false;
				} else { //abortAll
					abortAll(LoadCodedCommand.class);
					resetController();
					return true;
				}
			}
		} else { // abortion
			abortAll(LoadCodedCommand.class);
			resetController();
			return false;
		}
	}

    /**
     * Only a dicomStudy with the imaging server enabled and a layout, forced or found, that
     * selects the 3D viewer opens here; any other case returns null and the caller uses the
     * regular path.
     */
    private dm openByOrthoWindowFactory(final DocMM docmm, final boolean openViewer, final HangingProtocolParam forcedViewerParams, final DocumentLoadedCallback documentLoadedCallback, final Controlable controller) {
        boolean openDocumentUsingImagingServer = false;
        basicElHeader el = docmm.getFirstElement();
        dm dm = null;
        if(el != null && el instanceof dicomStudy && thisLorratecApplication.getBooleanProperty("useImagingServer", false)) {
            dicomStudy ds = (dicomStudy) el;
            ImageWindowParam imageWindowParam = forcedViewerParams;
            if(imageWindowParam == null) {
                imageWindowParam = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);
            }
            DisplayedStudy displayedStudy = new DisplayedStudy(ds, imageWindowParam);
            if(displayedStudy.getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D) {

                OrthoWindowFactory factory = OrthoWindowUtilities.getFactory(new DisplayedStudyList(displayedStudy));
                if(factory != null) {
                    dm = factory.openDocumentByOrthoWindowFactory(displayedStudy, openViewer, documentLoadedCallback, controller);


                } else {
                    LOGGER.error("No orthowindow factory found. Is the classpath correctly set? Check errors in the logs");
                }
            }
        }
        return dm;
    }

	/**
	 * A bundle plays its own pure data file and a DICOM study plays the file derived from its URL;
	 * other element types cannot be played and give null.
	 */
	private dm openLocalVideoDocument(final DocMM docmm) {
		final dm newdoc = new dm(docmm);
		InstantiatedEl videoElement;
		File pureVideoFile;
		final basicElHeader elt = newdoc.getFirstElement();
		if (elt instanceof ElBundle) {
			final ElBundle bundle = (ElBundle) elt;
			videoElement = bundle;
			pureVideoFile = new File(bundle.getPureDataFilename());
		} else if (elt instanceof dicomStudy) {
			final dicomStudy ds = (dicomStudy) elt;
			videoElement = ds;
			pureVideoFile = new File(ElBundle.getPureDataFilename(ds.getUrl()));
		} else {
			LOGGER.error("Trying to open a video document which contains an element that is not an ElBundle nor a dicomStudy");

			return null;
		}
		try {
			final VideoImageWindow viw = VideoPlayingTools.openVideoWindow(videoElement, pureVideoFile);
			VideoPlayingTools.startPlayingVideo(videoElement, pureVideoFile, viw);
		} catch (final VideoPlayingTools.VideoFileNotReadyException ex) {
			LOGGER.error(ex.getMessage(), ex);
			LOGGER.error("Not cached/not streamable video cannot be played");
			LorratecDialog.dialog(Language.translate("Cannot play video"), Language.translate("Corrupted video file, cannot play"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			return null;
		}
		return newdoc;
	}

	/**
	 * Documents named with the FUSION prefix are never treated as open, so each fusion request
	 * builds a new viewer.
	 */
	private boolean checkDocumentAlreadyOpen(final DocMM docmm, final HangingProtocolParam forcedViewerParams) {
		final boolean isNewViewerFusion = docmm.getName().startsWith("FUSION");
		if (isNewViewerFusion) {
			return false;
		}
		// The viewer type defaults to 2D, is taken from the forced parameters if given, else from
		// the layout found for a DICOM study.
		ViewerType viewerType = ViewerType.VIEWER_2D;
		if (forcedViewerParams != null) {
			viewerType = forcedViewerParams.getViewerType();
		} else if (docmm.getFirstElement() instanceof dicomStudy) {
			final ImageWindowParam param = DisplayLayoutManager.getInstance().findAndApplyDisplay((dicomStudy) docmm.getFirstElement());
			if (param != null) {
				viewerType = param.getViewerType();
			}
		}
		final Collection<Viewer> viewersAlreadyOpen = new ArrayList<Viewer>();
		// Counted only are study viewers of the same type whose documents all lack the FUSION
		// prefix, so a fusion viewer showing this document does not stop a plain opening.
		for (final Viewer viewer : ViewerManager.getViewerListForDoc(docmm.getId())) {
			if (viewer instanceof DicomStudyViewer) {
				final DicomStudyViewer dicomStudyViewer = (DicomStudyViewer) viewer;
				if (viewerType == dicomStudyViewer.getTypeOfViewer()) {
					final List<DocMM> concernedDocuments = dicomStudyViewer.getConcernedDocuments();
					if (VectorUtilities.all(concernedDocuments, new Condition<DocMM>() {
						@Override
						public boolean test(final DocMM doc) {
							return !doc.getName().startsWith("FUSION");
						}
					})) {
						viewersAlreadyOpen.add(dicomStudyViewer);
					}
				}
			}
		}
		if (!viewersAlreadyOpen.isEmpty()) {
			setControlerInfoLine(Language.translate("Document already open") + "...", 1); //$NON-NLS-1$ //$NON-NLS-2$
			// Each matching viewer is brought to front and gets the forced layout, or its own
			// layout reapplied.
			for (final Viewer viewer : viewersAlreadyOpen) {
				viewer.toFront();
				if (viewer instanceof ImageSliceViewer) {
					if (forcedViewerParams != null) {
						((ImageSliceViewer) viewer).updateFromImageWindowParam(forcedViewerParams, false);
					} else {
						((ImageSliceViewer) viewer).updateFromImageWindowParam();
					}
				}
			}
			setCursor(Cursor.DEFAULT_CURSOR);
		}
		return !viewersAlreadyOpen.isEmpty();
	}

	/**
	 * Retrieves the document from the server, opening a connection first if needed, and retries
	 * once only when the error text shows a lost connection.
	 */
	private dm retrieveDocumentFromServer(final DocMM docmm, final MailboxDisplayer md, final boolean openViewer, final HangingProtocolParam forcedViewerParams, final DocumentLoadedCallback documentLoadedCallback, final Controlable controller) {
		dm newdoc;
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("Retrieve doc from server: doc = {}", docmm != null ? docmm.getId() : "null");
		}
		try {
			// A remote document needs a real connection; a local one gets a momo built with false,
			// without contacting the server.
			if (momo == null) { // We need a connection, and none is available...
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("m=null");
                }
                final String oldProfileLogin = thisLorratecApplication.getName();
                if (!docmm.isLocalOrCache()) { // To download it, we will need to connect to the server.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Creating a new connected momo");
                    }
                    if (!restartMomo()) {
                        resetController();
                        return null;
                    }
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("!doc.isLocal ==> creating a new NOT connected momo");
                    }
                    momo = new momo(false); // open a momo, but without connection to the server. The document is available locally !
                }

                // If connecting changed the active login, the browser refreshes its GUI
                // synchronously.
                if (!thisLorratecApplication.getName().equals(oldProfileLogin)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Updating GUI from parameters");
                    }
                    final BrowserInterface theBrowser = ViewerManager.getReferenceBrowser();
                    if (theBrowser != null) {
                        theBrowser.updateGuiFromParameters();
                    }
                }
            }
			setControlerInfoLine(Language.translate("Loading the document from the server"), 1); //$NON-NLS-1$

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Before m.retrieveDM: m = " + momo);
			}

			// Whether the download is written to the cache follows willWeWriteToTheCache.
			final RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(willWeWriteToTheCache(docmm), true,
					openViewer, false, null, forcedViewerParams, openViewer, thisLorratecApplication.getUserIdentification());
			newdoc = momo.retrieveDM(docmm, params, controller != null ? controller : this, documentLoadedCallback);

			if (newdoc != null) {
				newdoc.markLocalHeaderAsRead();
				// The displayer is told about the cache only when the retrieved document has a
				// URL.
				if (md != null && newdoc.getUrl() != null) {
					md.documentAddedToCache(newdoc);
				}
			}
		} catch (final RemoteException re) {
			// first attempt = connection lost ?
			LOGGER.error("Retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), re);
			newdoc = null;
			final String exception = re.toString();

			// Only these connection-loss messages lead to a retry; any other remote error returns
			// null without a dialog.
			if (exception.contains("SocketException") || exception.contains(Language.translate("Impossible to connect the TM-Server.")) || exception.contains("Connection reset by peer") || exception.contains("Session is closed") || exception.contains(Language.translate("TM-Server probably not running")) || exception.contains("Try to reconnect")) {
				newdoc = retryRetrieveDocumentFromServer(docmm, md, openViewer, forcedViewerParams, documentLoadedCallback, newdoc);
			}
		} catch (final NoUrlException e) {
			LOGGER.error("Retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), e);
			resetController();
			return null;
		} catch (final InterruptedException ie) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.error("User cancel", ie);
			}
			resetController();
			return null;
		} catch (final momo.DiskFreeSpaceTooSmallException ex) {
			LOGGER.error("Retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), ex);
			LorratecSwingUtilities.setToFront(thisLorratecApplication.getReferenceFrame());
			LorratecDialog.dialog(Language.translate("Error"), Language.translate("Free space too low to download document from server"), "OK", null, thisLorratecApplication.getReferenceFrame(),
					LorratecDialog.ICON_ERROR);
			resetController();
			return null;
		} catch (final Exception e) {
			newdoc = null;
			LOGGER.error("Retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), e);
		}
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("Retrieve doc from server DONE: doc = {}", docmm != null ? docmm.getId() : "null");
		}
		return newdoc;
	}

	/**
	 * Second attempt after reconnecting; both a remote error and any other Throwable end in a
	 * dialog and null.
	 */
	private dm retryRetrieveDocumentFromServer(final DocMM docmm, final MailboxDisplayer md, final boolean openViewer, final HangingProtocolParam forcedViewerParams, final DocumentLoadedCallback documentLoadedCallback, dm newdoc) {
		// the first attempt may have failed because the connection was lost
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("newDoc == null ==> trying a second time via restartMomo");
		}
		if (!restartMomo()) {
			resetController();
			return null;
		}

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("before second m.retrieveDM: m = " + momo);
			}

			final RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(willWeWriteToTheCache(docmm), true,
					openViewer, false, null, forcedViewerParams, openViewer,
					thisLorratecApplication.getUserIdentification());
			newdoc = momo.retrieveDM(docmm, params, this, documentLoadedCallback);

			if (newdoc != null) {
				newdoc.markLocalHeaderAsRead();
				if (md != null) {
					md.documentAddedToCache(newdoc);
				}
			}
			return newdoc;
		} catch (final RemoteException re2) {
			LOGGER.error("Retry retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), re2);
			LorratecDialog.dialog(Language.translate("Connection failed"), re2.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);

			resetController();
		} catch (final Throwable e) {
			LorratecSwingUtilities.setToFront(thisLorratecApplication.getReferenceFrame());
			LOGGER.error("Retry retrieve doc from server (" + (docmm != null ? docmm.getId() : "null"), e);
			LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to open the document"), "OK", null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			resetController();
		}
		return null;
	}

	/**
	 * Reads writeToTmrheCache: "true" or "yes" gives true, "false" or "no" gives false, and ">N"
	 * refuses documents whose first element is El2D with more than N slices. Example ">300": 512
	 * slices give false, 200 give true. Missing, other or unparsable values, or a null document,
	 * give true.
	 */
	private boolean willWeWriteToTheCache(final DocMM docmm) {
		String config = thisLorratecApplication.getProperties("writeToTmrheCache");
		if (config != null) {
			config = config.trim().toLowerCase();
			if ("true".equals(config) || "yes".equals(config)) { //$NON-NLS-1$
				return true;
			} else if ("false".equals(config) || "no".equals(config)) { //$NON-NLS-1$
				return false;
			} else if (config.startsWith(">") && docmm != null && docmm.getFirstElement() != null) {
				config = config.substring(1).trim();

				int nb = -1;
				try {
					nb = Integer.parseInt(config);
				} catch (final Throwable t) {
					LOGGER.error("will we write to the cache ? (" + (docmm != null ? docmm.getId() : "null"), t);
				}

				// A parse failure leaves nb at -1, so the limit is ignored and the cache is
				// written.
				if (nb > 0) {
					final basicElHeader bel = docmm.getFirstElement();
					if (bel instanceof El2D) {
						if (bel != null && ((El2D) bel).getNbSlices() > nb) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Sends without a replaced document and without storage destinations.
	 */
	public boolean send(final dm document) throws momo.momoNonRetryableException {
		return send(document, null, null);
	}

	/**
	 * Sends with the current connection if any, then once more after reconnecting; a non-retryable
	 * error propagates at once, and the final failure shows a dialog only in interactive use.
	 */
	public boolean send(dm document, final String replacedDocId, final Vector<String> storageDestinations) throws momo.momoNonRetryableException {
		boolean result = false;
		if (momo != null) {
			try {
				result = momo.sendDm(document, replacedDocId, storageDestinations);
			} catch (final momo.momoNonRetryableException nre) {
				throw nre;
			} catch (final Throwable f) {
				LOGGER.error("Send (" + (document != null ? document.getId() : "null"), f);
				result = false;
			}
		}
		if (result) {
			document = null;
			return true;
		}
		if (!restartMomo()) {
			return false;
		}
		try {
			result = momo.sendDm(document, replacedDocId, storageDestinations);
		} catch (final momo.momoNonRetryableException nre) {
			throw nre;
		} catch (final Throwable f) {
			LOGGER.error("Send (" + (document != null ? document.getId() : "null"), f);
			result = false;
		}
		if (result) {
			document = null;
			return true;
		}
		if (thisLorratecApplication.isUserInteractive()) {
			LorratecDialog.dialog(Language.translate("Document sending error"),
					Language.translate("There has been an error during the transfer of the document") + "[" + document.getId()
							+ "]", Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		}
		document = null;
		return false;
	}

	/**
	 * Without a connection null is returned and no reconnection is tried; a failure with one
	 * reconnects once and asks again.
	 */
	public DicomUidList getDicomUidList(final DicomUidList uids) {
		if (momo != null) {
			try {
				return momo.getDicomUidList(uids);
			} catch (final Throwable f) {
				LOGGER.error("DMManager.getDicomUidList: " + f.getMessage(), f);// peut être à cause d'un timeout, on
				// commence par tenter une reconnexion
				if (!restartMomo()) {// sans succès : on abandonne.
					return null;
				}
				try {
					return momo.getDicomUidList(uids);// on retente via la nouvelle connexion
				} catch (final Throwable f2) {
					LOGGER.error("DMManager.getDicomUidList: " + f2.getMessage(), f2);
					return null;
				}
			}
		}
		return null;
	}

	public boolean forwardADocument(final Object to, final Frame parent, final boolean links) {
		return forwardADocument(to, parent, links, false);
	}

	/**
	 * Forwards one document or a collection of them with up to two attempts; a remote error
	 * reconnects between attempts, and any other error shows a dialog and returns false.
	 */
	public boolean forwardADocument(Object to, final Frame parent, final boolean links, final boolean viaCommunity) {
		if (to == null) {
			return false;
		}
		boolean success = false;
		int trials = 2;
		try {
			while (trials > 0) {
				try {
					momo = getOpenMomo();
					// A one-element Vector is unwrapped so it takes the single-document path.
					if (to instanceof Vector) {
						if (((Vector) to).size() == 1) {
							to = ((Vector) to).elementAt(0);
						}
					}
					if (to instanceof DocMM) {
						success = ((DocMM) to).forward(momo, links, viaCommunity);
					} else if (to instanceof Collection) {
						// Documents are forwarded in order and the loop stops at the first
						// refusal, so success reflects the last document tried.
						final Vector documents = (Vector) to;
						final int vectorSize = documents.size();
						for (int i = 0; i < vectorSize; ++i) {
							setControlerInfoLine("Sending the forward command " + (i + 1) + "/" + vectorSize, 1);
							setControlerProgress(100 * i / vectorSize, 1);
							success = ((DocMM) documents.elementAt(i)).forward(momo, links, viaCommunity);
							if (!success) {
								break;
							}
						}
					}
				} catch (final RemoteException e) {
					LOGGER.error(e.getMessage(), e);
					// After the second remote error trials reaches 0 and the loop ends with
					// success false, which shows the sending error dialog.
					if (--trials > 0) {
						restartMomo();
					}
					continue;
				} catch (final momo.momoInvalidAddressException e) {
					LOGGER.error(e.getMessage(), e);
					LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
					setCursor(Cursor.DEFAULT_CURSOR);
					return false;
				} catch (final Exception e) {
					LOGGER.error(e.getMessage(), e);
					LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR); //$NON-NLS-1$
					setCursor(Cursor.DEFAULT_CURSOR);
					return false;
				}
				break;
			}
			if (success) {
				LorratecDialog.dialog(Language.translate("Document forward"),
						Language.translate("Operation 'forward' successfully transmitted.") + "\n" +
								Language.translate("The server is going to process your request."), Language.translate("OK"), null, parent, LorratecDialog.ICON_INFORMATION);
			} else {
				LorratecDialog.dialog(Language.translate("Sending error"), Language.translate("Impossible to send the document"), Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
			}
			return success;
		} finally {
			setControlerInfoLine("", 1);
			setControlerProgress(-1, 1);
		}
	}

	/**
	 * Sends the patient modification with up to two attempts; a remote error reconnects between
	 * them, and after both fail the error dialog is shown.
	 */
	public boolean patientModification(final PatientModifObject pmo) {
		if (pmo == null) {
			return false;
		}
		boolean success = false;
		int trials = 2;
		while (trials > 0) {
			try {
				momo = getOpenMomo();
				success = momo.createPatientModifObject(pmo);
			} catch (final RemoteException e) {
				LOGGER.error("Patient modif (" + pmo + ")", e);
				if (--trials > 0) {
					restartMomo();
				}
				continue;
			} catch (final Exception e) {
				LOGGER.error("Patient modif (" + pmo + ")", e);
				LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
				setCursor(Cursor.DEFAULT_CURSOR);
				return false;
			}
			break;
		}

		if (success) {
			LorratecDialog.dialog(Language.translate("Patient Modification"), Language.translate("The patient merge/update has been successfully transmitted.") + "\n" + Language.translate("The server is going to process your request.") + "\n" +
					Language.translate("The next refresh will update your TM-Reception."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_INFORMATION); //$NON-NLS-1$
		} else {
			LorratecDialog.dialog(Language.translate("Patient modification error"), Language.translate("Impossible to send the patient merge/update to the server."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		}
		setControlerInfoLine("", 1);
		setControlerProgress(-1, 1);
		return success;
	}

	/**
	 * Deletes the local copies and, for server documents, the server copies as well; for server
	 * documents the result of the server deletion is returned and local cache deletions do not
	 * affect it.
	 */
	public boolean deleteADocument(final Vector docs, final boolean isLocal, final boolean deleteOnAllServers) {
		boolean success = true;
		if (docs == null) {
			return false;
		}

		for (int i = 0; i < docs.size(); i++) {
			final DocMM d = (DocMM) docs.elementAt(i);

			if (isLocal) {
				// The delete is written before the accumulated flag so that an earlier failure
				// does not skip later deletions through short-circuiting.
				success = new dm(d).deleteDocument() && success;
			}
			// un document distant peut aussi avoir une copie dans le cache : on la supprime
			if (!isLocal && thisLorratecApplication.isThisFileInTheCache(StorageUtilities.getFileFromUrl(d.getUrl()))) {
				success = new dm(d).deleteDocument() && success;
			}
		}
		if (!isLocal) {
			try {
				return momo.deleteDm(docs, deleteOnAllServers, this);
			} catch (final RemoteException re) {
				LOGGER.error(re.getMessage(), re);
				LorratecDialog.dialog(Language.translate("Connection failed"), re.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);

				return false;
			} catch (final NoDBconnectionException e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Database connection lost"), Language.translate("The server has temporarily lost connection to its database"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);

				return false;
			} catch (final IllegalAccessException e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Delete failed"), Language.translate("Your are not authorized to delete this document"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);

				return false;
			} catch (final Exception e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
				setCursor(Cursor.DEFAULT_CURSOR);
				return false;
			}
		} else {
			return success;
		}
	}

	public momo getMomo() {
		return momo;
	}

	/**
	 * Connected means a momo with a session, whether or not the session has expired.
	 */
	public boolean isCurrentlyConnected() {
		return momo != null && momo.getClientSession() != null;
	}

	/**
	 * For download aborts the user is asked whether to clear the pending queues and cancel the
	 * running command; the first question clears the normal queue, the second all three. Every
	 * call then releases the abort lock, resets controller state and lines and notifies ABORTED.
	 */
	public void abortAll(final Class clazz) {
		if (clazz == DownloadOnlyCommand.class && !command.isEmpty()) {
			if (LorratecDialog.dialog(Language.translate("Cancel"), Language.translate("Do you want to abort ALL the pending operations ?"), Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION) == 0) {
                command.removeAllElements();
				final DMManagerCommand cmd = getCurrentCommand();
				if (cmd != null) {
					cmd.cancel(this);
				}
			}
		}
		if (clazz == DownloadOnlyCommand.class && (!command.isEmpty() || !commandLP.isEmpty() || !commandLoadThumbs.isEmpty())) {
			if (LorratecDialog.dialog(Language.translate("Cancel"), Language.translate("Do you want to abort ALL the pending operations ?"), Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION) == 0) {
                command.removeAllElements();
                commandLP.removeAllElements();
                commandLoadThumbs.removeAllElements();

				DMManagerCommand cmd = getCurrentCommand();
				if (cmd != null) {
					cmd.cancel(this);
				}
			}
		}
		unlockAbort();
		setControlerState(2, 1);
		setControlerInfoLine("", 1);
		setControlerInfoLine("", 2);
		setControlerProgress(-1, 1);
		setControlerProgress(-1, 2);
		notifyCommandNotificationListeners(CommandNotificationListener.COMMAND_ABORTED, null);
	}

	/**
	 * Mise à jour paramètres pour l'affichage de le progression du chargement.
	 *
	 * @return toujours {@code true}
	 */
	private boolean resetController() {
		// Same controller reset as the end of abortAll, plus the default cursor, but without
		// clearing queues or notifying listeners.
		unlockAbort();
		setControlerState(2, 1);
		setControlerInfoLine("", 1);
		setControlerInfoLine("", 2);
		setControlerProgress(-1, 1);
		setControlerProgress(-1, 2);
		setCursor(Cursor.DEFAULT_CURSOR);
		return true;
	}

	/**
	 * The result of killChildren is ignored; true is always returned.
	 */
	public boolean eraseInMemory(final dm thisDm) {
		thisDm.killChildren();
		return true;
	}

	/**
	 * Permettre de pré-visualiser les documents en lançant la recherche dans les historiques
	 * @param params les documents sélectionnés (élément 0) et le HangingProtocolData appelant (élément 2)
	 * @param md l'objet MailboxDisplayer peut être BorneGUI
	 * @return toujours {@code true}
	 */
	public boolean previewDocuments(final Vector params, final MailboxDisplayer md) {
		// Only indexes 0 and 2 of params are read; index 0 must hold the document headers and
		// index 2 the calling hanging protocol.
		final Vector<DocMM> docHeaders = (Vector<DocMM>) params.elementAt(0);
		final HangingProtocolData callerHP = (HangingProtocolData) params.elementAt(2);
		final Vector<DocMM> docmmVect = new Vector<DocMM>();
		for (int i = 0; i < docHeaders.size(); i++) {
			docmmVect.addElement(docHeaders.elementAt(i));
		}
		// The frame receives a separate Vector, so the caller's list can change without affecting
		// it.
		final PreviewFrame pf = new PreviewFrame(docmmVect, this, md, callerHP, false, false, true, false, true, docmmVect, null);
		pf.setVisible(true);

		// On initie la requête de l'history module si la liste des modalités de recherche d'historique n'est pas vide
		if (!thisLorratecApplication.getProperties("previewer.history.autoAddIfModality", "*").isEmpty()) {

			// The history search runs only when the modality property is not empty, which its
			// default "*" is, and runs on its own thread so the frame appears at once.
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// The reference document is the first one with the most frequent allowed
					// modality; failing that the first with any allowed modality; failing that the
					// first document.
					DocMM docMMOfMostCommonModality = null;
					// On récupère la première modalité du plus grand nombre d'occurence qui est dans le paramètre de la clé
					final String mostCommonModality = CollectionsUtils.getMostCommonValue(docmmVect, new CollectionsUtils.KeyExtractor<String, DocMM>() {
						@Override
						public String getKey(final DocMM docmm) {
							if (docmm != null && docmm.getFirstElement() != null
									&& docmm.getFirstElement() instanceof IModality
									&& DicomUtilities.isModalityInList(thisLorratecApplication.getProperties("previewer.history.autoAddIfModality", "*"), ((IModality) docmm.getFirstElement()).getModality())) {
								return ((IModality) docmm.getFirstElement()).getModality();
							} else {
								return null;
							}
						}
					});
					if (mostCommonModality != null) {
						final String modality = mostCommonModality;
						docMMOfMostCommonModality = IterableUtils.find(docmmVect, new Predicate<DocMM>() {
							@Override
							public boolean evaluate(final DocMM docmm) {
								if (docmm.getFirstElement() instanceof IModality) {
									return modality.equals(((IModality) docmm.getFirstElement()).getModality());
								}
								return false;
							}
						});
					}
					// Si on ne trouve pas de modalité la plus utilisée, on prend la première modalité valable
					if (docMMOfMostCommonModality == null) {
						docMMOfMostCommonModality = IterableUtils.find(docmmVect, new Predicate<DocMM>() {
							@Override
							public boolean evaluate(final DocMM docmm) {
								return docmm != null && docmm.getFirstElement() != null
										&& docmm.getFirstElement() instanceof IModality
										&& DicomUtilities.isModalityInList(thisLorratecApplication.getProperties("previewer.history.autoAddIfModality", "*"), ((IModality) docmm.getFirstElement()).getModality());
							}
						});
					}
					// À titre d'info, si on trouve dans la liste des prévisualisations, aucune modalité correspondant à la clé, on prend la première valeur qu'on trouve
					if (docMMOfMostCommonModality == null) {
						docMMOfMostCommonModality = docmmVect.firstElement();
					}

					final String logTracer = "Preview documents ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";
					LOGGER.info("History search for doc [ {} ] with action [ {} ]", docMMOfMostCommonModality.getAllElementIDs(), logTracer);
					SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(pf, docMMOfMostCommonModality, logTracer);
				}
			});
			t.start();
		}
		pf.toFront();
		return true;
	}

	/**
	 * Lays out and opens the documents side by side, links the viewers already open through the 2D
	 * and MPR comparators, then opens renamed copies of every document concurrently.
	 */
	public void compareDocuments(final Vector<DocMM> docHeaders, final MailboxDisplayer md) throws Exception {
		LOGGER.info("Compare document " + docHeaders.size());
		// Layouts are computed in document order, so layout i belongs to document i; the memory
		// check can stop the comparison before anything changes.
		final List<ImageWindowParam> params = DisplayLayoutManager.getInstance().optimizeDisplay(docHeaders, 1);
		// Verify if we have available memory for open documents for comparison
		if (!DisplayLayoutManager.checkIfReasonableToOpen(docHeaders.size(), thisLorratecApplication.getReferenceFrame())) {
			return;
		}

		final Vector docIds = new Vector();
		final Vector openIds = new Vector();
		for (int i = 0; i < docHeaders.size(); i++) {
			final String id = docHeaders.elementAt(i).getId();
			docIds.addElement(id);
			// Documents already open get their viewers updated to the new layout and are renamed
			// COMPARE i/n.
			final dm loaded = ViewerManager.retrieveDm(id, ViewerType.VIEWER_UNKNOWN);
			if (loaded != null) {
				openIds.addElement(id);
				final Vector list = ViewerManager.getViewerListForDoc(id);
				for (int j = 0; j < list.size(); j++) {
					if (list.elementAt(j) instanceof ImageSliceViewer && params.get(i) != null) {
						final ImageSliceViewer viewer = (ImageSliceViewer) list.elementAt(j);
						viewer.updateFromImageWindowParam(params.get(i), false);
					}
				}
				loaded.setName("COMPARE " + (i + 1) + "/" + docHeaders.size());
			}
		}
		ViewerManager.setOpeningOrder(docHeaders);

		// Events are fired for documents already open right after each comparator is registered,
		// so they join the synchronisation without waiting for events they have already passed.
		EventGroupManager.getInstance().addEventListener(new Viewer2DComparator(docIds));
		for (int i = 0; i < openIds.size(); i++) {
			EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(openIds.elementAt(i), EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE));
		}
		EventGroupManager.getInstance().addEventListener(new ViewerMPRComparator(docIds));
		for (int i = 0; i < openIds.size(); i++) {
			EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(openIds.elementAt(i), EventGroupManager.EVENT_DECOMPRESSION_FINISHED));
		}
		final Vector newDocs = new Vector();
		for (final DocMM docHeader : docHeaders) {
			newDocs.addElement(new DocMM(docHeader));
		}
		updateReportStatusOfOpenedDocuments(newDocs);
		// Measures are loaded when a viewer opens; the comparison manager is told when
		// decompression is finished.
		final DocumentLoadedCallback compareDocumentLoadedCallback = new DocumentLoadedCallback() {
			@Override
			public void onDocumentLoaded(final Set<Viewer> concernedViewers) {
				for (final Viewer viewer : concernedViewers) {
					if (viewer instanceof ImageSliceViewer) {
						ComparisonManager.getInstance().viewerDecompressionFinished((ImageSliceViewer) viewer);
					}
				}
			}

			@Override
			public void onViewerOpened(final Set<Viewer> concernedViewers) {
				for (final Viewer viewer : concernedViewers) {
					if (viewer instanceof ImageSliceViewer) {
						MeasureManager.getInstance().loadMeasureManagementOnViewer(true, (ImageSliceViewer) viewer);
					}
				}
			}
		};

		// Each copy is opened on its own pool thread; shutdown lets the tasks finish but does not
		// wait for them, so this method returns while documents are still loading.
		final ExecutorService executor = Executors.newCachedThreadPool();
		for (int i = 0; i < newDocs.size(); i++) {
			DocMM newDoc = (DocMM) newDocs.elementAt(i);
			newDoc.setName("COMPARE " + (i + 1) + "/" + newDocs.size());
			final HangingProtocolParam hpp = new HangingProtocolParam(params.get(i));
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("dm.retrieveAndDisplay(compare:" + newDoc.getId() + ")");
					retrieveAndDisplayTheCodedVersions(newDoc, md, true, hpp, false, compareDocumentLoadedCallback, null);
				}
			});
		}
		executor.shutdown();
	}

	/**
	 * Charge les documents à fusionner. Le document de base est {@code docmms.get(0)} et le second est {@code
	 * docmms.get(1)}.
	 *
	 * @param docmms
	 *            la liste des documents à charger
	 * @param md
	 *            l'interface utilisateur de la présence courante
	 * @param openViewer
	 *            vrai pour ouvrir les visionneuses des documents
	 * @param forcedHPParam
	 *            le HP à forcer ou null si pas de HP forcé
	 */
	public boolean loadDocumentsForFusion(final List<DocMM> docmms, final MailboxDisplayer md, final boolean openViewer,
			final DocumentLoadedCallback documentLoadedCallback, final HangingProtocolParam forcedHPParam, List<ImageWindowParam> imageWindowParams) {
		// Opens a fusion: every document is copied under a FUSION name, the first copy becomes the
		// base linked to the others, and once it is loaded the second document is queued for
		// fusion into its viewers.
		LOGGER.info("Open document for fusion " + DocMMHelper.getListOfDocIds(docmms));
		// The copy's first element points back to the copy, and the FUSION prefix keeps
		// checkDocumentAlreadyOpen from reusing a plain viewer.
		final Vector<DocMM> fusionDocs = VectorUtilities.collect(docmms, new Operation<DocMM, DocMM>() {
			@Override
			public DocMM perform(final DocMM doc) {
				final DocMM newDoc = new DocMM();
				newDoc.copyFrom(doc);
				newDoc.setName("FUSION " + newDoc.getName());
				newDoc.getFirstElement().setName(newDoc.getName());
				newDoc.getFirstElement().setDmRef(newDoc);
				return newDoc;
			}
		});
		if (fusionDocs.isEmpty()) {
			return false;
		}

		final DocMM newDoc = fusionDocs.get(0);
		// Each further copy is registered as an uninitialised linked element of the base's first
		// element, which must be an El2D.
		for (int i = 1; i < fusionDocs.size(); i++) {
			final DocMM docMM = fusionDocs.get(i);
			final LinkedElementId linkId = new LinkedElementId(docMM.getFirstElement().getId(), docMM.getId());
			((El2D) newDoc.getFirstElement()).getLinkedElements().addUninitialisedElement(linkId);
		}

		if (newDoc.getFirstElement() instanceof dicomStudy) {
			final dicomStudy study = (dicomStudy) newDoc.getFirstElement();
			// The base study's target size comes from fusionMaxSize, 256 when unset.
			final int maxSize = thisLorratecApplication.getIntProperty("fusionMaxSize", 256);
			study.setTargetSize(maxSize);
		}

		final List newDocs = VectorUtilities.newVector(newDoc);
		updateReportStatusOfOpenedDocuments(newDocs);
		try {
			if (imageWindowParams == null) {
				imageWindowParams = DisplayLayoutManager.getInstance().optimizeDisplay(newDocs, 1);
			}
			final HangingProtocolParam currentHangingProtocolParam = getHangingProtocolParam(forcedHPParam,
					imageWindowParams, 0);
			// Only when viewers are opened does step 2 run, followed by reapplying measures on the
			// first concerned viewer.
			final DocumentLoadedCallback fusionDocumentLoadedCallback = new DocumentLoadedCallback() {
				@Override
				public void onDocumentLoaded(final Set<Viewer> concernedViewers) {
					if (openViewer) {
						loadDocumentsForFusionStep2(DMManager.this, md, newDoc, fusionDocs, concernedViewers,
								documentLoadedCallback);
						//reapply measures on Fusion Viewer
						MeasureManager.getInstance().loadMeasureManagementOnViewer(true, (ImageSliceViewer) concernedViewers.iterator().next());
					}
				}

				@Override
				public void onViewerOpened(final Set<Viewer> concernedViewers) {
					if (documentLoadedCallback != null) {
						documentLoadedCallback.onViewerOpened(concernedViewers);
					}
				}
			};

			// forceReload is true so an open viewer of the same document is not reused.
			retrieveAndDisplayTheCodedVersions(newDoc, md, openViewer, currentHangingProtocolParam, true,
					fusionDocumentLoadedCallback, null);

			return true;
		} catch (final DisplayLayoutManager.NotEnoughMemoryException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Controleur (par délégation) pour la fusion d'images.
	 */
	private class FusionDecompressionControlable extends Controlable {
		/**
		 * Controller used for the second fusion document: every state, info line and cursor call
		 * goes to the DMManager, and the listener list adds one listener that refreshes fusion in
		 * the concerned viewers.
		 */
		private final Set<Viewer> concernedViewers;
		@SuppressWarnings("unused")
		private final DocMM docMM;

		/**
		 * Listener qui rafraîchit la fusion des visionneuses {@link ViewerWithFusion}.
		 */
		public class FusionDecompressionListener implements IDecompressionListener {

			/**
			 * Every decompression refresh is forwarded to every fusion-capable viewer; the other
			 * methods of this listener do nothing.
			 */
			@Override
			public boolean refresh(final DicomInstance dicomInstance, final int dimension, final int resolution, final dicomStudySpy dicomStudySpy) {
				for (final Viewer viewer : concernedViewers) {
					if (viewer instanceof ViewerWithFusion) {
						((ViewerWithFusion) viewer).refreshFusion(dicomInstance, dimension, resolution, true);
					}
				}
				return true;
			}

			@Override
			public int getState(final int keyWord) {
				return 2;
			}

			@Override
			public boolean setState(final int state, final int keyWord) {
				return true;
			}

			@Override
			public boolean setInfoLine(final String message, final int keyWord) {
				return true;
			}

			@Override
			public boolean setProgressState(final int state, final int keyWord) {
				return true;
			}

			@Override
			public void setCursor(final int cursor) {

			}

		} // FusionDecompressionListener

		public FusionDecompressionControlable(final DocMM docMM, final Set<Viewer> concernedViewers) {
			this.docMM = docMM;
			this.concernedViewers = concernedViewers;
		}

		@Override
		public List<IControlable.ListenerController> getAllControlers() {
			// A copy of the DMManager's controllers with a new fusion listener at type 1 is built
			// on every call, so the DMManager's own list never changes.
			final List<IControlable.ListenerController> allControlers = DMManager.this.getAllControlers();
			final List<IControlable.ListenerController> result = new ArrayList<IControlable.ListenerController>(allControlers);

			final FusionDecompressionListener controler = new FusionDecompressionListener();
			result.add(new IControlable.ListenerController(controler, 1));

			return result;
		}

		@Override
		public int getControlersState() {
			return DMManager.this.getControlersState();
		}

		@Override
		public boolean setControlerState(final int state, final int type) {
			return DMManager.this.setControlerState(state, type);
		}

		@Override
		public boolean setControlerInfoLine(final String message, final int type) {
			return DMManager.this.setControlerInfoLine(message, type);
		}

		@Override
		public boolean setControlerProgress(final int value, final int type) {
			return DMManager.this.setControlerProgress(value, type);
		}

		@Override
		public void setCursor(final int cursor) {
			DMManager.this.setCursor(cursor);
		}
	}

	/**
	 * Continue la fusion à partir du moment où l'image de base est chargée (et affichée).
	 *
	 * @param dmManager
	 *            instance du gestionnaire de {@code dm}
	 * @param md
	 *            le MailboxDisplayer
	 * @param fusionDocmm
	 *            le document utilisé pour la fusion
	 * @param docmms
	 *            la liste des documents à fusionner avec l'image de base
	 * @param concernedViewers
	 *            la liste des visionneuses concernées par cette opération
	 * @param documentLoadedCallback
	 *            callback à appeler quand le chargement du document est terminé
	 */
	private void loadDocumentsForFusionStep2(
			final DMManager dmManager,
			final MailboxDisplayer md,
			final DocMM fusionDocmm,
			final List<DocMM> docmms,
			final Set<Viewer> concernedViewers,
			final DocumentLoadedCallback documentLoadedCallback) {

		// Continues only with exactly two documents and only if every concerned viewer supports
		// fusion.
		if (docmms.size() != 2) {
			return;
		}

		if (VectorUtilities.atLeastOne(concernedViewers, new Condition<Viewer>() {
			@Override
			public boolean test(final Viewer object) {
				return !(object instanceof ViewerWithFusion);
			}
		})) {
			return;
		}

		// The second document is queued as a normal-priority coded load in fusion mode, so it runs
		// on the worker thread after the current command.
		final LoadCodedCommand cmd = new LoadCodedCommand(docmms.get(1), null);
		cmd.setControlable(new FusionDecompressionControlable(docmms.get(1), concernedViewers));
		cmd.setDocumentLoadedCallback(documentLoadedCallback);
		cmd.setFusionMode(true);
		dmManager.setCommand(cmd, CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Retourne une fois que la file d'attentes des commandes lancées au travers de {@link #setCommand(Command, Object,
	 * Object, CommandPriority)} ou {@link #setCommand(DMManagerCommand, CommandPriority)} est vide, et que les commandes
	 * en cours sont finies
	 *
	 * ATTENTION: certains éléments de la liste peuvent attendre leur exécution. Si cette méthode est appelée depuis le
	 * dispatch thread Swing, cela peut figuer la GUI.
	 *
	 * @return {@code true} si la dernière commande soumise par {@link #setCommand(Command, Object, Object,
	 *         CommandPriority)} ou {@link #setCommand(DMManagerCommand, CommandPriority)} a retourné une valeur vraie
	 */
	public boolean waitEmptyQueue() {
		// Polls every 50 ms; an interrupt returns false. Called from the worker thread it would
		// wait for itself, since totallyFinish is set only by run.
		while (!totallyFinish) {
			try {
				Thread.sleep(50);
			} catch (final Exception e) {
				LOGGER.error(e.getMessage(), e);
				return false;
			}
		}
		return passResult;
	}

	/**
	 * Opens several documents as one joined document: one document takes the regular path,
	 * otherwise VIP access is checked for each, the joined document is built, its parts are
	 * retrieved and it is instantiated.
	 */
	public void joinDocuments(final DocMM joinedDocument, List<DocMM> docHeaders, final MailboxDisplayer md,
			final HangingProtocolParam forcedViewerParams, final DocumentLoadedCallback callback) throws Exception {
		if (docHeaders == null) {
			return;
		}
		if (docHeaders.size() == 1) {
			updateReportStatusOfOpenedDocuments(docHeaders);
			// we have only one document, then use regular method of retrieving
			retrieveAndDisplayTheCodedVersions(docHeaders.get(0), md, true, forcedViewerParams, false, null, null);
			return;
		}
		// The list is copied into a Vector owned by this method before being used below.
		final Vector headersCopy = new Vector<DocMM>();
		for (final DocMM docHeader : docHeaders) {
			final DocMM doc = docHeader;
			headersCopy.addElement(doc);
		}
		docHeaders = headersCopy;
		for (final DocMM docHeader : docHeaders) {
			final DocMM doc = docHeader;
			// One refused VIP document cancels the whole join.
			if (!canBeOpened(doc)) {
				return;
			}
		}
		// Report status is not updated when the joined document is a mammography history.
		if (joinedDocument == null || !DicomUtilities.isMammoHistoryByName(joinedDocument.getFirstElement())) {
			updateReportStatusOfOpenedDocuments(docHeaders);
		}
		setCursor(Cursor.WAIT_CURSOR);
		final dm bigDm;
		// A caller-supplied joined document must be a dm instance, since it is cast.
		if (joinedDocument != null) {
			bigDm = (dm) joinedDocument;
		} else {
			bigDm = dm.createJoinedDoc(docHeaders, forcedViewerParams);
		}

		final dicomStudy newStudy = (dicomStudy) bigDm.getFirstElement();
		newStudy.fillBlankPicture();
		boolean onlyLocalDocuments = true;
		// Critical labels of the source documents are copied before retrieval.
		applyLabelsToJoinedDm(bigDm, docHeaders);

		// autoOpenFirstEm and stepByStep are forced to "no" during the join and restored in the
		// finally block.
		final String autoOpenFirstEm = thisLorratecApplication.getProperties("autoOpenFirstEm");
		final String stepByStep = thisLorratecApplication.getProperties("stepByStep");
		thisLorratecApplication.setProperty("autoOpenFirstEm", "no");
		thisLorratecApplication.setProperty("stepByStep", "no");
		try {
			for (final DocMM docHeader : docHeaders) {
				final DocMM toJoin = docHeader;
				if (!toJoin.isLocalOrCache()) {
					onlyLocalDocuments = false;
				}
			}

			// With matrix optimisation the matrix is sized for all screens when all are used,
			// otherwise for one.
			if (forcedViewerParams != null && forcedViewerParams.doOptimizeMatrix()) {
				forcedViewerParams.setMatrixDimension(forcedViewerParams.findDefaultMatrix(newStudy, forcedViewerParams.getUseAllScreens() ? ScreenUtilities.getNumberOfScreen() : 1));
			}

			final dssParam dssp = new dssParam(newStudy);
			dssp.setForcedViewerParams(forcedViewerParams);
			dssp.setDocumentLoadedCallback(callback);
			// Step-by-step display is used only for mammography in a mammography context.
			dssp.setStepByStep(Capabilities.isMammo() && DicomUtilities.isMammoContext(newStudy));
			final dicomWindowSpy dws = new dicomWindowSpy(newStudy, dssp);

			try {
				if (!docHeaders.isEmpty()) {

					if (momo == null) {
						// With only local documents, a momo built with false is enough; otherwise
						// a connection is made and the GUI refreshed if the login changed.
						if (onlyLocalDocuments) {
							// No connection to server
							momo = new momo(false);
						} else {
							final String oldProfileLogin = thisLorratecApplication.getName();
							restartMomo();
							if (!thisLorratecApplication.getName().equals(oldProfileLogin)) {
								final BrowserInterface theBrowser = ViewerManager.getReferenceBrowser();
								if (theBrowser != null) {
									theBrowser.updateGuiFromParameters();
								}
							}
						}
					}

					setControlerInfoLine(Language.translate("Joining several documents (remote documents)"), 1);

					// A failure drops the connection and retries once with a new one; remote, URL
					// and database errors of the retry are handled below, other exceptions leave
					// the method.
					try {
						if (momo == null) {
							momo = getOpenMomo(); // To be sure that momo is pointing on the good server for the
									// docList
						}
						momo.retrieveDmForJoin(docHeaders, null, newStudy, dws, this, willWeWriteToTheCache(null), true, callback);
					} catch (final Exception e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.error("Exception ==> Retry getting connection", e);
						}
						momo = null; // set to null so getOpenMomo() does create a new momo
						momo = getOpenMomo(); // To be sure that momo is pointing on the good server for the
								// docList
						momo.retrieveDmForJoin(docHeaders, null, newStudy, dws, this, willWeWriteToTheCache(null), true, callback);
					}
				}

				// After an abort or finish, elements whose URL points to no existing file get a
				// null URL.
				if (getControlersState() == 0 || getControlersState() == 1) {
					File f = null;
					for (final DocMM docHeader : docHeaders) {
						final DocMM toJoin = docHeader;
						if (!toJoin.isLocalOrCache()) {
							onlyLocalDocuments = false;
						}
						for (int j = 0; j < toJoin.getNumberElements(); j++) {
							final basicElHeader bel = (basicElHeader) toJoin.getElementsVector().elementAt(j);
							f = StorageUtilities.getFileFromUrl(bel.getUrl());
							if (f == null || (f != null && !f.exists())) {
								bel.setUrl(null);
							}
						}
					}
				}
				final int state = getControlersState();
				// On abort the joined document is discarded if killChildren succeeds, which avoids
				// saving a partial join to the cache.
				if (state == 0) {
					if (bigDm.killChildren()) {// avoids saving DM in cache when joining but interrupted by
							// user
						resetController();
						return;
					} else {
						resetController();
					}
				} else if (state == 1) { // finished normally
					resetController();
				}

				// The displayer learns about the cached parts only when the join ran to
				// completion.
				if (md != null && state != 0 && state != 1) { // the referenceBrowser tells mailboxGUI that
						// docs has been downloaded to the cache
					for (final DocMM docHeader : docHeaders) {
						final DocMM toJoin = docHeader;
						if (!toJoin.isLocalOrCache()) {
							onlyLocalDocuments = false;
						}
						md.documentAddedToCache(toJoin);
					}
				}

				newStudy.setInstantiated(true);
				bigDm.instantiate(this);

			} catch (final NoDBconnectionException ndbce) {
				LOGGER.error(" connection lost to DB during join", ndbce);
			} catch (final NoUrlException nue) {
				LOGGER.error("no document to download has a codedVersion on the server", nue);
			} catch (final RemoteException e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Connection failed"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
			}

			if (bigDm != null) {
				bigDm.setState(1);
			}
		} catch (final OutOfMemoryError oeme) {
			LOGGER.error("STOPPING because " + oeme.getMessage(), oeme);
			LorratecDialog.outOfMemoryDialog(null);
		} finally {
			thisLorratecApplication.setProperty("autoOpenFirstEm", autoOpenFirstEm);
			thisLorratecApplication.setProperty("stepByStep", stepByStep);
			setCursor(Cursor.DEFAULT_CURSOR);
		}
	}

	/**
	 * Recherche et recopie les labels critiques (ajout à la liste) des images de base vers celles de résultat de la jointure.
	 *
	 * @param bigDm
	 *            le représentant de l'image de jointure.
	 * @param docHeaders
	 *            la liste des images de base.
	 */
	private void applyLabelsToJoinedDm(final dm bigDm, final List<DocMM> docHeaders) {
		// Critical labels are appended in source order and duplicates from several sources are
		// kept.
		if (bigDm != null && !docHeaders.isEmpty()) {
			for (final DocMM doc : docHeaders) {
				final List<Label> criticalLabels = doc.getFirstElement().getLabels().stream()
						.filter((Label l) -> {
							return l.isCritical();
						}).collect(Collectors.toList());
				if (!criticalLabels.isEmpty()) {
					final LabelList labels = bigDm.getFirstElement().getLabels();
					for (final Label label : criticalLabels) {
						labels.add(label);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Adding a critical label " + label + " to joined document " + bigDm.getId());
						}
					}
					bigDm.getFirstElement().setLabels(labels);
				}
			}
		}
	}

	/**
	 * The GUI flag is raised only when a live connection was actually closed.
	 */
	public void closeConnection() {
		if (closeMomo()) {
			updateGUIUponNewMomo = true;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean closeMomo() {
		if (momo != null) {
			try {
				momo.close();
				if (thisLorratecApplication.isCurrentInstanceTMAA() && !(threadId == null) && !threadId.equalsIgnoreCase("default")) {
					clientSessionsManager.closeConnection();
				} else {
					ClientSessionManager.closeConnection();
				}
				momo = null;
				return (true);
			} catch (final Exception e) {
				LOGGER.error(e.getMessage(), e);
				momo = null;
				return (false);
			}
		}
		return (false);
	}

	/**
	 * Copie vers {@code emPath} les fichiers des elements du document et sauvegarde son en-tete dans
	 * {@code headerPath}. Le document est d'abord telecharge s'il n'est pas deja en cache.
	 *
	 * @param doc
	 *            document dont l'en-tete et les fichiers seront sauvegardes
	 * @param emPath
	 *            repertoire ou les fichiers seront recopies
	 * @return {@code false} si la copie d'un fichier a echoue, {@code true} sinon
	 */
	public boolean loadAndSaveDocument(final DocMM doc, final MailboxDisplayer md, final String headerPath, final String emPath, final ProgressModel progressModel) {
		// on télécharge s'il n'est pas déjà en cache
		if (!doc.isLocalOrCache()) {
			// Uncached documents are downloaded first, with progress drawn as 0 to 100 when a
			// progress model is given; the header is then saved before the files are copied.
			downloadOnly(doc, md, progressModel == null ? null
					: new triple(Integer.valueOf(0), Integer.valueOf(100), Boolean.valueOf(true)));
		}
		// dont forget to save the header !
		doc.saveHeaderOnlyToDisk(headerPath);
		boolean success = true;
		for (final basicElHeader bel : (Vector<basicElHeader>) doc.getElementsVector()) {
			// Video elements copy their pure data file instead of the element URL.
			String srcUrl = FileUtilities.convertPathToFileSeparator(bel.getUrl());
			if (DicomUtilities.isVideoPhotometricInterpretation(bel)) {
				if (bel instanceof ElBundle) {
					srcUrl = FileUtilities.convertPathToFileSeparator(((ElBundle) bel).getPureDataFilename());
				} else if (bel instanceof dicomStudy) {
					srcUrl = FileUtilities.convertPathToFileSeparator(ElBundle.getPureDataFilename(bel.getUrl()));
				}
			}

			// The target is emPath followed by the file name, so emPath must end with a separator:
			// "out/" and a source ending in "img.dcm" give "out/img.dcm".
			if (srcUrl.contains(File.separator)) {
				final String tgtUrl = emPath + (srcUrl.substring(srcUrl.lastIndexOf(File.separator) + 1));
				try {
					FileUtilities.copyFile(srcUrl, tgtUrl, progressModel);
					// Element URLs switch to the copy only when the header path lies in the
					// personal document path or the cache.
					if (thisLorratecApplication.isThisPathInTheMyDocPathOrCache(new File(headerPath))) {
						bel.setUrl(tgtUrl);// modification du chemin d'accès pour atteindre la copie de la presence
					}
				} catch (final Exception e) {
					LOGGER.error("impossible to copy file [" + srcUrl + "] to [" + tgtUrl + "] : " + e.getMessage(), e);
					success = false;
					return success;
				}
			}
		}
		if (md != null) {
			md.documentAddedToCache(doc);
		}
		return success;
	}

	/**
	 * Création ou récupération en instantané la connexion en {@code momo}.
	 *
	 * @return le {@code momo} retrouve ou cree
	 * @throws RemoteException
	 */
	public momo getOpenMomo() throws RemoteException {
		// Turns an interruption into a RemoteException whose message names the SSO login when
		// single sign-on is active.
		try {
			return getOpenMomoInternal(null);
		} catch (final InterruptedException e) {
			String message = "Failed to open connection";
			if (isSingleSignOn()) {
				message = Language.translateMessage("Failed to log in with SSO (Single Sign on) for user {0}. User is not sync in Lorratec.",
						findCurrentUserLogin());
			}
			throw new RemoteException(message, e);
		}
	}

	/**
	 * Drops the reference without closing it, so the next connection request builds a new one.
	 */
	public void setMomoIsClosed() {
		this.momo = null;
	}

	/**
	 * Getting momo and notifying the event if occur an {@link InterruptedException}
	 * @param cancelMonitor
	 */
	public momo getOpenMomoAndThrowExceptionOnCancel(final ICancelMonitor cancelMonitor) throws RemoteException, InterruptedException {
		// Unlike getOpenMomo, lets the interruption reach the caller.
		return getOpenMomoInternal(cancelMonitor);
	}

	/**
	 * Getting momo without notifying the event if occur an {@link InterruptedException}
	 * @param cancelMonitor
	 */
	public momo getOpenMomo(final ICancelMonitor cancelMonitor) throws RemoteException {
		// Same as getOpenMomo, with the monitor used to cancel the reconnection.
		try {
			return getOpenMomoInternal(cancelMonitor);
		} catch (final InterruptedException e) {
			String message = "Failed to open connection";
			if (isSingleSignOn()) {
				message = Language.translateMessage("Failed to log in with SSO (Single Sign on) for user {0}. User is not sync in Lorratec.",
						findCurrentUserLogin());
			}
			throw new RemoteException(message, e);
		}
	}

	boolean isSingleSignOn() {
		// A configured SSO key means single sign-on; otherwise the current session's flag decides,
		// false without a session.
		if (!thisLorratecApplication.getProperties("SSOKey").isEmpty()) {
			return true;
		} else {
			// Be smart and check if the current login has been used with SingleSignOn
			if (getMomo() != null && getMomo().getClientSession() != null) {
				return getMomo().getClientSession().isUseSingleSignOn();
			} else {
				return false;
			}
		}
	}

	// helper method, perform a null safe call on ClientSession in special case when momo was closed at the same time
	// when current method is run
	String findCurrentUserLogin() {
		// Null when there is no connection or session.
		if (getMomo() != null && getMomo().getClientSession() != null) {
			return getMomo().getClientSession().getUserLogin();
		} else {
			return null;
		}
	}

	/**
	 * Renvoie la connexion {@code momo} courante si sa session est encore valide. Pour une session de secours expiree,
	 * on verifie si le serveur par defaut est de nouveau joignable : sinon la session de secours est prolongee. Dans
	 * les autres cas, la connexion est relancee.
	 *
	 * @param cancelMonitor
	 *            {@link ICancelMonitor} if we need to check if canceled manually
	 * @return connection momo
	 * @throws RemoteException
	 * @throws InterruptedException
	 *             thrown if user choose not proceed connection again
	 */
	private momo getOpenMomoInternal(final ICancelMonitor cancelMonitor) throws RemoteException, InterruptedException {
		// Reconnection is needed when there is no connection, no session or an expired session.
		if ((momo == null) || (momo.getClientSession() == null) || momo.getClientSession().isExpired()) {
			if (momo != null && momo.getClientSession() != null && momo.getClientSession().isBackup()) {
				final String defaultServer = thisLorratecApplication.getProperties("defaultServer");
				// While the default server does not answer, the backup session is extended and
				// kept; once it answers, the backup is closed and the last session forgotten so
				// the reconnection below targets the default server.
				if (!ClientSession.pingEntity(defaultServer)) {
					momo.getClientSession().setBackupSessionExpirationTime();
					return momo;
				}
				LOGGER.info(
						"Default server [" + defaultServer + "] seems to be available again, try to connect again");
				closeMomo();
				ClientSessionManager.resetLastSessionConnected();
			}
			try {
				// A failed reconnection frees the control bar and cursor before raising the
				// RemoteException.
				if (!restartMomoAndThrowExceptionOnCancel(cancelMonitor)) {
					setControlerInfoLine("", 1);//To free the control bar when the connection fails
					setCursor(Cursor.DEFAULT_CURSOR);
					String message = "Failed to open connection";
					if (isSingleSignOn()) {
						message = Language.translateMessage("Failed to log in with SSO (Single Sign on) for user {0}. User is not sync in Lorratec.",
								findCurrentUserLogin());
					}
					throw new RemoteException(message);
				}
			} catch (final InterruptedException e) {
				setControlerInfoLine("", 1);//To free the control bar when the connection fails
				setCursor(Cursor.DEFAULT_CURSOR);
				throw e;
			}
		}
		return momo;
	}

	/**
	 * Mise a jour d'etat du rapport des documents ouvert.
	 *
	 * @param docs
	 *            list de documents considerer dans la mise a jour
	 */
	public void updateReportStatusOfOpenedDocuments(final List<DocMM> docs) {
		// Marks opened network studies with report status 3 through the browser, skipping studies
		// that are linked, already done or already open; any error is only logged so opening
		// continues.
		try {
			REPORTING_LOGGER.debug("{}: DMM. start of updateReportStatusOfOpenedDoc(docs = {}), stack: {}", Thread.currentThread().getName(), DocMMHelper.getListOfDocIds(docs), StringUtilities.getInlineStackTrace());
			// Active only in the HE variant with report permission and automatic status update
			// both enabled.
			if (!tmr.isTmrHE() || !thisLorratecApplication.getBooleanProperty("reportPermission", false)) {
				return;
			}
			if (!thisLorratecApplication.getBooleanProperty("autoUpdateReportStatus", false)) {
				return;
			}
			//set the report status to busy
			final ReportDoctor doctor = ReportDoctorList.getInstance().getDefaultReportDoctor();
			REPORTING_LOGGER.debug("{}: DMM. 10% of updateReportStatusOfOpenedDoc(docs = {}, doctor = {})", Thread.currentThread().getName(), DocMMHelper.getListOfDocIds(docs), doctor);
			final List<Viewer> viewers = ViewerManager.getViewerList();
			final Vector docsToTreat = new Vector();
			for (final DocMM docInList : docs) {
				final DocMM doc = docInList;
				// Only network documents of the BorneGUI browser whose first element is El2D are
				// considered.
				if (!(ViewerManager.getReferenceBrowser() instanceof BorneGUI) || !((BorneGUI) ViewerManager.getReferenceBrowser()).isNetworkDocument(doc)
						|| !(doc.getFirstElement() instanceof El2D)) {
					continue;
				}
				boolean isBusy = false;
				boolean isAlreadyOpen = false;
				boolean isLink = false;
				boolean isDone = false;
				// The first element with linked fathers or status 4 or 5 disqualifies the
				// document; a study already queued or shown in an open image window stops the
				// scan.
				for (int jj = 0; jj < doc.getElementsVector().size() && !isAlreadyOpen; jj++) {
					final ElMM elmm = (ElMM) doc.getElementsVector().elementAt(jj);

					if (elmm.hasLinkedFathers()) {
						isLink = true;
					}
					if (elmm.getReportStatus() == 4 || elmm.getReportStatus() == 5) {//already done
						LOGGER.info("document already done");
						isDone = true;
						break;
					}

					for (int j = 0; j < docsToTreat.size() && !isAlreadyOpen; j++) {
						final DocMM openDoc = (DocMM) docsToTreat.elementAt(j);
						for (int k = 0; k < openDoc.getElementsVector().size(); k++) {
							final ElMM openElmm = (ElMM) openDoc.getElementsVector().elementAt(k);
							//we intend to look for the image
							if (openElmm.isSameStudy(elmm)) {
								isAlreadyOpen = true;
							}
						}
					}

					for (int i = 0; i < viewers.size() && !isAlreadyOpen; i++) {
						final Viewer viewer = (Viewer) viewers.get(i);
						if (viewer instanceof ImageWindow) {
							final ImageWindow imageWindow = (ImageWindow) viewer;
							final List<DocMM> openDocs = imageWindow.getConcernedDocuments();
							for (int j = 0; j < openDocs.size() && !isAlreadyOpen; j++) {
								final DocMM openDoc = (DocMM) openDocs.get(j);
								for (int k = 0; k < openDoc.getElementsVector().size(); k++) {
									final ElMM openElmm = (ElMM) openDoc.getElementsVector().elementAt(k);
									//we intend to look for the image
									if (openElmm.isSameStudy(elmm)) {
										LOGGER.info("Another window for this study already opened");
										isAlreadyOpen = true;
										break;
									}
								}
							}
						}
					}
				}
				if (!isBusy && !isAlreadyOpen && !isLink && !isDone) {
					docsToTreat.addElement(doc);
				}
			}
			if (REPORTING_LOGGER.isDebugEnabled()) {
				REPORTING_LOGGER.debug("{}: DMM. 70% of updateReportStatusOfOpenedDoc(docs = {}, doctor = {}, new status ==> BUSY)", Thread.currentThread().getName(), DocMMHelper.getListOfDocIds(docsToTreat), doctor);
			}

			if (docsToTreat.isEmpty()) {
				return;
			}
			if (REPORTING_LOGGER.isDebugEnabled()) {
				REPORTING_LOGGER.debug("{}: DMM. 75% of updateReportStatusOfOpenedDoc(docs = {}, doctor = {}, new status ==> BUSY)", Thread.currentThread().getName(), DocMMHelper.getListOfDocIds(docsToTreat), doctor);
			}

			// With a default doctor it is passed along; without one the reference frame is passed
			// instead.
			if (doctor != null) {
				ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(3, docsToTreat, null, doctor, null, null, true);
			} else {
				ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(3, docsToTreat, thisLorratecApplication.getReferenceFrame(), null, true);
			}
		} catch (final Throwable e) {
			LOGGER.error("Unexpected error", e);
		}
	}

	/**
	 * Récupération des paramètres système depuis la présence via le serveur.
	 *
	 * @return la liste des paramètres système du service TMP.
	 */
	public List<GetTMPParametersMessage.TMPParameter> getTMPParameters() {
		// Up to two attempts; a ServerException is not retried and shows a dialog at once.
		int trials = 2;
		while (trials > 0) {
			try {
				momo = getOpenMomo();
				return momo.getTMPParameters();
			} catch (final RemoteException e) {
				LOGGER.error(e.getMessage(), e);
				if (e instanceof ServerException) {
					LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
					return null;
				}
				// After the second remote error the loop ends and null is returned without a
				// dialog.
				if (--trials > 0) {
					restartMomo();
				}
			} catch (final momo.momoInvalidAddressException e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
				setCursor(Cursor.DEFAULT_CURSOR);
				return null;
			} catch (final Exception e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
				setCursor(Cursor.DEFAULT_CURSOR);
				return null;
			}
		}
		return null;
	}

	/**
	 * Création d'un nouveau support amovible sur le TMPServer avec la liste des media {@code mii}.
	 *
	 * @param mii
	 *            informations pour la creation du support amovible
	 *
	 * @return la liste des media reels gravés
	 */
	public Vector newTMPMedium(final MediaInCreationInfo mii, final String tmpAddress) {
		// Same two-attempt pattern; after two remote errors null is returned without a dialog.
		int trials = 2;
		while (trials > 0) {
			try {
				momo = getOpenMomo();
				final Vector mediaIs = momo.newTMPMedium(mii, tmpAddress);
				return mediaIs;
			} catch (final RemoteException e) {
				LOGGER.error("new TMP Medium (" + mii + ")", e);
				if (--trials > 0) {
					restartMomo();
				}
			} catch (final momo.momoInvalidAddressException e) {
				LOGGER.error("new TMP Medium (" + mii + ")", e);
				LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
				setCursor(Cursor.DEFAULT_CURSOR);
				return null;
			} catch (final Exception e) {
				LOGGER.error("new TMP Medium (" + mii + ")", e);
				LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR); //$NON-NLS-1$
				setCursor(Cursor.DEFAULT_CURSOR);
				return null;
			}
		}
		return null;
	}

	public void addCommandNotificationListener(final CommandNotificationListener l) {
		// Null listeners are ignored; the same listener added twice is notified twice.
		if (l != null) {
			commandNotificationListeners.addElement(l);
		}
	}

	private void notifyCommandNotificationListeners(final int code, final DMManagerCommand cmd) {
		// Called from the worker thread; a listener exception propagates into runCommand's
		// handler.
		for (int i = 0; i < commandNotificationListeners.size(); i++) {
			((CommandNotificationListener) commandNotificationListeners.elementAt(i)).notify(code, cmd);
		}
	}

	/**
	 * Codes passed to notify; ABORTED comes with a null command.
	 */
	public interface CommandNotificationListener {
		public final static int COMMAND_STARTED = 1;
		public final static int COMMAND_ENDED = 2;
		public final static int COMMAND_ABORTED = 3;

		public void notify(final int code, final DMManagerCommand cmd);
	}

	/**
	 * Non-null only while runCommand executes a command.
	 */
	public DMManagerCommand getCurrentCommand() {
		return this.currentCommand;
	}

	/**
	 * Called by loading code with the viewers of the document being opened.
	 */
	public static interface DocumentLoadedCallback {
		/**
		 * Invoqué après ouverture de la(des) visualisations, mais avant le chargement des images
		 *
		 * @param concernedViewers
		 */
		public void onViewerOpened(Set<Viewer> concernedViewers);

		/**
		 * Invoqué après chargement complet des images dans les visualisations
		 *
		 * @param concernedViewers
		 */
		public void onDocumentLoaded(Set<Viewer> concernedViewers);
	}

	/**
	 * Retourne l'instance DMManager du navigateur de référence.
	 *
	 * @return l'instance DMManager du navigateur de référence, ou {@code null} si le
	 *         navigateur n'implémente pas l'interface {@link IDMManagerProvider}
	 */
	public static DMManager getBrowserDMManager() {
		// Null when there is no reference browser or it does not provide a DMManager.
		final BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
		if (referenceBrowser != null && referenceBrowser instanceof IDMManagerProvider) {
			return ((IDMManagerProvider) referenceBrowser).getDMManager();
		} else {
			return null;
		}
	}

	public Message sendMessage(final Message message) throws Exception {
		// Uses the current connection as it is; no reconnection is attempted.
		return getMomo().sendMessage(message);
	}

	/**
	 * Wraps the element into a list and applies the same VIP rule as the static list check.
	 */
	public boolean canBeDisplayed(final BrowserElement elt) {
		final Vector v = new Vector();
		v.add(elt);
		return canBeDisplayed(v);
	}

	/**
	 * Sends with the current connection; if there is none, or a remote error other than
	 * ServerException occurs, it reconnects and sends again, and a second failure propagates.
	 */
	public Message sendMessageAndRetryOnce(final Object msg, final boolean allowLoginChange) throws Exception {
		try {
			final momo localMomo = getMomo();
			if (localMomo != null) {
				LOGGER.info("Send message :" + msg.getClass().getName());
				return localMomo.sendMessage(msg);
			} else {
				LOGGER.info("Open connection first before sending message :" + msg.getClass().getName());
			}
		} catch (final RemoteException re) {
			LOGGER.error(re.getMessage(), re);
			if (re instanceof ServerException) {
				throw re;
			}
		}

		// The reconnection may not switch to another user: the permission is disabled for it and
		// its previous value restored in the finally block.
		if (!allowLoginChange) {
			// disable the connection
			final boolean currentAllowChangeLogin =
					ClientSessionManager.setAllowReconnectionAsAnotherUser(false);
			try {
				restartMomoAndThrowExceptionOnCancel(null);
			} finally {
				// recover the previous state
				ClientSessionManager.setAllowReconnectionAsAnotherUser(currentAllowChangeLogin);
			}
		} else {
			restartMomoAndThrowExceptionOnCancel(null);
		}

		final momo localMomo = getOpenMomo();
		LOGGER.info("Send message again:" + msg.getClass().getName());
		return localMomo.sendMessage(msg);
	}

	/**
	 * Forced parameters win; otherwise the layout at the index is wrapped, and null is returned if
	 * the index is beyond the list or the entry is null.
	 */
	public static HangingProtocolParam getHangingProtocolParam(final HangingProtocolParam forcedViewerParams,
																  final List<ImageWindowParam> iwps, final int index) {
		if (forcedViewerParams != null) {
			return forcedViewerParams;
		} else if (iwps.size() > index && iwps.get(index) != null) {
			return new HangingProtocolParam(iwps.get(index));
		} else {
			return null;
		}
	}

	public String toString() {
		// Lists only the normal-priority queue and the current command.
		if (command == null) {
			return super.toString();
		}

		String s = "DMManager: " + command.size() + " commands waiting";
		DMManagerCommand c;

		for (int i = 0; i < command.size(); i++) {
			c = (DMManagerCommand) command.elementAt(i);
			s = s + "\n" + c.toString();
		}
		s = s + "\nCurrent command is: " + currentCommand;
		return s;
	}

	public boolean isPassResult() {
		return passResult;
	}

	public void setPassResult(final boolean passResult) {
		this.passResult = passResult;
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * The run loop reads the flag at the start of each pass; a thread waiting in run is not woken
	 * by this call.
	 */
	public void setFinish(final boolean finish) {
		this.finish = finish;
	}

	/**
	 * Records a report status change made on this station, so that it can be undone.
	 */
	public void updateReportStatusInfo(final UserIdentification user, final ElMM el, final UpdateReportStatusInfo info) {
		// Records the change together with the undo information taken from the element's current
		// values.
		autoUpdateReportStatusList.addAutoReportStatus(user, el, info);
	}

	/**
	 * @return the report status change recorded for the study of the element, null if none
	 */
	public UpdateReportStatusInfo getReportStatusInfo(final ElMM el) {
		// Returns the first recorded change concerning the element.
		return autoUpdateReportStatusList.getStudyInformation(el);
	}

	/**
	 * Holds pairs of the latest status change and the information to undo it, at most one pair per
	 * study as kept by addAutoReportStatus.
	 */
	public static class AutoUpdateStatusList {
		private Vector<couple> reportStatuses = new Vector<couple>();

		public void addAutoReportStatus(final UserIdentification user, final ElMM el, final UpdateReportStatusInfo info) {
			// Undo information is built from the element's status, doctor, comment, pathology and
			// report date before the change is applied.
			UpdateReportStatusInfo undoInfo = new UpdateReportStatusInfo(info.getPatient(), info.getExamIndex(), info.getAcqDate(), info.getStudyInstanceUid(),
					user, el.getReportStatus(), el.getReportDoctor(), el.getReportComment(), el.getPathology(), info.getIp());
			undoInfo.setReportDate(el.getReportDate());
			// An earlier entry for the same study is replaced but its undo information is kept, so
			// undoing returns to the state before the first change: A to B to C leaves (C, undo
			// A). The break right after removal ends the loop before the iterator is used again.
			for (final couple rs : reportStatuses) {
				if (((UpdateReportStatusInfo) rs.getFirst()).equalStudy(info)) {
					reportStatuses.removeElement(rs);
					undoInfo = (UpdateReportStatusInfo) rs.getSecond();
					break;
				}
			}
            reportStatuses.addElement(new couple<UpdateReportStatusInfo, UpdateReportStatusInfo>(info, undoInfo));
            ReportHandler.logReporting("AutoUpdateStatusList.addAutoReportStatus: adding undo info: " + undoInfo);
        }

        public void clear() {
            // Empties the list; entries cannot be undone afterwards.
            reportStatuses.clear();
            if (REPORTING_LOGGER.isDebugEnabled()) {
                REPORTING_LOGGER.debug("AutoUpdateStatusList cleared");
            }
        }

        public void removeAutoReportStatus(final ElMM el) {
            // Every entry concerning the element is removed; i-- rechecks the index that the
            // removal shifted.
            for (int i = 0; i < reportStatuses.size(); i++) {
                final couple c = (couple) reportStatuses.elementAt(i);
                final UpdateReportStatusInfo info = (UpdateReportStatusInfo) c.getFirst();
                if (info.isElementConcerned(el)) {
                    reportStatuses.removeElementAt(i);
                    i--;
                }
            }
        }

        /**
         * Remplace l'entree d'une etude en cours de traitement (statut 3) mise a jour depuis un autre poste ou par un
         * autre medecin par une entree de statut 8.
         *
		 * @param info
		 *            les informations de mise a jour de l'etat de rapport d'un Doc
		 */
		public void removeAutoReportStatus(final UpdateReportStatusInfo info) {
			// Only the first matching study is changed: an entry with status 3 updated from
			// another station or doctor gets status 8, pairs the incoming info as its second value
			// and moves to the end of the list.
			for (int i = 0; i < reportStatuses.size(); i++) {
				final couple c = (couple) reportStatuses.elementAt(i);
				final UpdateReportStatusInfo inf = (UpdateReportStatusInfo) c.getFirst();
				if (inf.equalStudy(info) && updateReportStatusFromDifferentTMRHEOrDoctor(inf, info) && inf.getStatus() == 3) { //upadte report status of all different doctors or different HE, no filtering
					reportStatuses.removeElementAt(i);
					inf.setStatus(8);
					reportStatuses.add(new couple(inf, info));
					break;
				}
			}
		}

        /**
         * Renvoie {@code true} si l'adresse IP ou le medecin est different, {@code false} sinon.
         *
		 * @param first
		 *            premiere instance de info comparer
		 * @param second
		 *            deuxieme instance de info comparer
		 *
		 * @return {@code true} si l'adresse IP ou le medecin est different, {@code false} sinon
		 */
		private static boolean updateReportStatusFromDifferentTMRHEOrDoctor(final UpdateReportStatusInfo first, final UpdateReportStatusInfo second) {
			//upadte report status of all different doctors or different HE, no filtering
			if (StringUtils.isNotEmpty(first.getIp()) && !first.getIp().equals(second.getIp())) {
				// A different IP counts only when the first info has a non-empty IP.
				return true;
			}

			// Doctors are compared only when both infos have one; otherwise the change counts as
			// coming from the same doctor.
			if (first.hasReportDoctor() && second.hasReportDoctor()) {
				return !first.getDoctor().equals(second.getDoctor());
			} else {
				return false;
			}
		}

		public UpdateReportStatusInfo getStudyInformation(final ElMM el) {
			if (REPORTING_LOGGER.isDebugEnabled()) {
				// The whole list is dumped only at debug level.
				REPORTING_LOGGER.debug("AutoUpdateStatusList contains\n" + reportStatuses.stream().map(entry -> entry.getFirst() + "\n  " + entry.getSecond() + "\n").collect(Collectors.toList()));
			}
			for (int i = 0; i < reportStatuses.size(); i++) {
				final couple c = (couple) reportStatuses.elementAt(i);
				final UpdateReportStatusInfo info = (UpdateReportStatusInfo) c.getFirst();
				if (info.isElementConcerned(el)) {
					return info;
				}
			}
			return null;
		}
	}
}
