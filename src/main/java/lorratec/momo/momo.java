package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.QueryIdInfo;
import lorratec.db.LorratecInvalidUserException;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.QueryIdStoreClient;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.ClientSessionsManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.dicomStudySpy;
import lorratec.profile.profile;
import lorratec.service.ServiceInfo;
import lorratec.service.interfaces.AddReportStatusListener;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.service.interfaces.GetMailboxMessage;
import lorratec.service.interfaces.GetMailboxMessage2;
import lorratec.service.interfaces.MomoRMI;
import lorratec.util.FilteredUpdateProgressModel;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressModelManager;
import lorratec.util.StringUtilities;
import lorratec.util.StringVector;
import lorratec.util.LorratecDBException;
import lorratec.util.event.Event;
import java.io.File;
import java.io.IOException;
import lorratec.db.ElBundle;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.J2KRequest;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpyJ2K;
import lorratec.om.image.dssParam;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;
import lorratec.om.image.dicomStudySpyMRLL;
import java.io.RandomAccessFile;
import lorratec.em.image.CodecV7;
import lorratec.generic.IDecompressionListener;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.dicomImage;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.ProgressModel;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDialog;
import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.utils.VideoPlayingTools;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import lorratec.awt.ViewerManager;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.QueryRetrieve;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.service.interfaces.DmIdentification;
import lorratec.service.interfaces.OffLineDocumentMessage;
import lorratec.service.interfaces.RetrieveDmMessage;
import lorratec.service.interfaces.RetrieveEmMessage;
import lorratec.util.LorratecInputDialog;
import java.util.Hashtable;
import java.util.Map;
import lorratec.db.Correspondancies;
import lorratec.db.El2D;
import lorratec.entity.tmr.TMRManager;
import lorratec.om.image.dicomWindowSpy;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.FinishEmMessage;
import lorratec.util.Controlable;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import lorratec.db.LorratecSQL;
import lorratec.service.interfaces.GetNextPacketMessage;
import lorratec.service.interfaces.SynchronizeDMMessage;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.stream.Collectors;
import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.dose.RadiationDoseRetrieverSql;
import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.ImageDose;
import lorratec.db.dose.images.SeriesDoseFactory;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.net.WarningMessage;
import lorratec.om.image.DicomUidList;
import lorratec.service.interfaces.FinishSendMessage;
import lorratec.service.interfaces.GetDicomUidListMessage;
import lorratec.service.interfaces.SendDMMessage;
import lorratec.service.interfaces.SendNextPacketMessage;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;
import lorratec.db.IIconProvider;
import lorratec.om.MailboxDisplayer;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.service.interfaces.BackupElementMessage;
import lorratec.service.interfaces.CheckIfReportStatusUpdatableMessage;
import lorratec.service.interfaces.DeleteMessage;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.service.interfaces.GetThumbnailMessage;
import lorratec.service.interfaces.GetbackupPathsMessage;
import lorratec.service.interfaces.RemoteSearchRequestMessage;
import lorratec.util.PingSimulator;
import lorratec.util.LorratecProperties;
import lorratec.db.ReportDoctor;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.LabelUser;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateElementInfo;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.patientModifications.PatientModifObject;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.service.interfaces.AddOrRemoveLabelMessage;
import lorratec.service.interfaces.CheckAndUpdateReportStatusMessage;
import lorratec.service.interfaces.CreatePMOMessage;
import lorratec.service.interfaces.GetClosedListMessage;
import lorratec.service.interfaces.GetDocIdMessage;
import lorratec.service.interfaces.GetLabelListMessage;
import lorratec.service.interfaces.GetReportDoctorsMessage;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.service.interfaces.LabelManagementMessage;
import lorratec.service.interfaces.LinkElementsMessage;
import lorratec.service.interfaces.NewTMPMediumMessage;
import lorratec.service.interfaces.SendPMOMessage;
import lorratec.service.interfaces.SeriesUpdateMessage;
import lorratec.service.interfaces.UpdateElementMessage;
import lorratec.service.interfaces.UpdateElementStatusMessage;
import lorratec.service.interfaces.UpdateExternalAccessCodeMessage;
import lorratec.service.interfaces.UpdateReportStatusMessage;
import telvetro.entity.tmaa.messages.MPPSDoseMessage;
import java.net.SocketTimeoutException;
import lorratec.net.KeySessionException;
import lorratec.service.interfaces.AuthenticateUserReplyMessage;
import lorratec.service.interfaces.AuthenticateUserRequestMessage;
import lorratec.service.interfaces.CancelMailboxSummaryCommandMessage;
import lorratec.service.interfaces.ComputeMammoFieldsMessage;
import lorratec.service.interfaces.GetAdditionalInfoMessage;
import lorratec.service.interfaces.GetModalitiesInStudyMessage;
import lorratec.service.interfaces.GetModalitiesInStudyV2Message;
import lorratec.service.interfaces.InsertInAccessLogTableMessage;
import lorratec.service.interfaces.PingMessage;
import lorratec.service.interfaces.QueryUrlBackupMessage;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;
import lorratec.service.interfaces.RetrieveUserGroupsMessage;
import lorratec.service.interfaces.SendWorklistMessage;
import lorratec.service.interfaces.StorageCommitmentQueryMessage;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.util.couple;
import lorratec.worklist.WorklistData;

@SuppressWarnings({"serial"})
public class momo
{
    // The default logger carries errors and general traces; the three category loggers split
    // performance timings, send-path tracing from sendDm2 and sendDm_internal, and the
    // download-strategy traces of the codec V7 slice loop.
    private static final org.slf4j.Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

    private static final int MAX_PACKET = 1000000;

    // Remote objects
    private MomoRMI mRmi;

    // local data

    private ClientSession thisSession;
	// session data related
	private boolean errorInConnection = false;
    // Built in every constructor with a back reference to this instance, before any session
    // exists, and only handed out through getRemoteSearchServersList.
    private final RemoteSearchServersClientList remoteSearchServersList;
    // Callback object registered on the server from a background thread in instantiate when the
    // user may assign reports; close unexports it so the server can no longer call into this
    // client.
    private MomoReportStatusListener reportStatusListener;
    // Filled only by sendDm_internal in graphical mode; progressModel wraps either the model
    // already registered for the calling thread's name or a new one that is registered under that
    // name, and setEmProgress and the packet loop write to it.
    private ProgressModelManager progressModelManager;
    private FilteredUpdateProgressModel progressModel;
    // Consulted by manageOfflineLabelPolicy so that a user who already chose a series or study
    // level for an off-line element is not asked again for it.
    private MomoOfflineRetrieveOptimizer offlineRetrieveOptimizer = new MomoOfflineRetrieveOptimizer();
    // Static, so the contact text typed in the off-line request dialog is shared by every instance
    // and offered again as the default the next time that dialog opens.
    private static String nameToContactForOffLineRetrieval;
    // Together with threadId, selects the session source: in a TMAA instance with a threadId other
    // than "default", connections, current session and open/close events come from this manager
    // instead of the static ClientSessionManager.
    private ClientSessionsManager clientSessionsManager;
    private String threadId;
    // Codec V7 video playback starts once the slice index handed to the desplitter reaches this
    // count, so with one slice per started megabyte the player waits for about ten megabytes
    // before starting.
    private static final int STREAMING_PACKET_COUNT_BEFORE_PLAYER_START = 10;
    private static final boolean DELETE_CACHE_FILE_ON_PLAYER_ABORT = true;
    // Holds the same text as the coded-version literal that retrieveDM and retrieveDmForJoin
    // compare against when they choose codec V7 for a local element.
    private static final String CODEC_V7_VERSION_OF_CODED = "image.Lorratec.7";

    // Base of the checked exceptions raised by the send, synchronise and UID-list calls; sendDm
    // passes the non-retryable subclass up and turns every other momoException into a false
    // return.
    public static class momoException extends Exception {
        public momoException() {
            super();
        }

        public momoException(final String message) {
            super(message);
        }

        public momoException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    // Thrown by checkFreeDiskSpace before any download starts, with the document size and the free
    // space in megabytes in its message.
    public static class DiskFreeSpaceTooSmallException extends momoException {
        private static final long serialVersionUID = 1L;

        public DiskFreeSpaceTooSmallException(final String message) {
            super(message);
        }
    }

    // Raised when a report, label, element or series update reaches the server but the reply
    // starts with an ErrorMessage; the message text is the server's error text.
    public static class momoInternalErrorException extends momoException {
        public momoInternalErrorException() {
        }

        public momoInternalErrorException(final String message) {
            super(message);
        }

        public momoInternalErrorException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    // Raised when no session can be created or when execute fails with something other than a
    // RemoteException, so callers can tell a transport failure from a refusal by the server.
    public static class momoNetworkException extends momoException {
        public momoNetworkException() {
            super();
        }

        public momoNetworkException(final String message) {
            super(message);
        }

        public momoNetworkException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    // Marks failures that resending the same data cannot cure, such as an IllegalArgumentException
    // from the server, a full disk reported by FinishSendMessage or a missing coded version.
    public static class momoNonRetryableException extends momoException {
        public momoNonRetryableException() {
            super();
        }

        public momoNonRetryableException(final String message) {
            super(message);
        }

        public momoNonRetryableException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    // Thrown by sendDm_internal when no file can be found for an element under any of the URLs it
    // tries.
    public static class momoCodedVersionNotFound extends momoNonRetryableException {
    }

    // Keeps the list of rejected addresses and builds its message only when getMessage is called,
    // so the text is translated in the language active at that moment.
    public static class momoInvalidAddressException extends momoNonRetryableException {
        private List invalidAddresses;

        public momoInvalidAddressException(List invalidAddresses) {
            super();
            this.invalidAddresses = invalidAddresses;
        }

        @Override
        public String getMessage() {
            // The addresses are joined with a comma and a space after the translated prefix, so a
            // list holding a and b reads "Invalid address : a, b" in English.
            return Language.translate("Invalid address") + " : " + StringUtilities.concatenateStrings(invalidAddresses, ", ");
        }
    } // class momoInvalidAddressException

    // Signals that a download stopped because the controller was cancelled or a part came back
    // null; it carries the spy, if any, so retrieveDM can force it to finish and read its
    // controller state.
    private static class AbortException extends Exception
    {
        private static final long serialVersionUID = 1L;

        dicomStudySpy dicomStudySpy;

        public AbortException() {
            super();
        }

		public AbortException(dicomStudySpy dicomStudySpy) {
			this.dicomStudySpy = dicomStudySpy;
		}

        /**
         * @return the dicomStudySpy
         */
        public dicomStudySpy getDicomStudySpy()
        {
            return dicomStudySpy;
        }
    }

    // Wraps any failure of one element's download other than a remote error; retrieveDM logs it,
    // stops the element loop and rethrows it to the caller.
    private static class RetrieveException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public RetrieveException(final Throwable cause)
        {
            super(cause);
        }

        public RetrieveException(final String message)
        {
            super(message);
        }

    }

    private static class OutOfMemoryException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public OutOfMemoryException()
        {
            super();
        }
    }

    /**
     * Event fired when a new momo instance is created.
     *
     */
    public class MomoOpenEvent extends Event
    {
        public MomoOpenEvent(final momo m)
        {
            // The constructor argument is not used; the event source is always the enclosing
            // instance, which getMomo also returns.
            super(momo.this);
        }

        public momo getMomo()
        {
            return momo.this;
        }
    }

    /**
     * Close event for a momo.
     *
     */
    public class MomoCloseEvent extends Event
    {
        public MomoCloseEvent(final momo m)
        {
            super(momo.this);
        }

        public momo getMomo()
        {
            return momo.this;
        }
    }

    // Describes which slice of a shared progress bar one document download may use, so several
    // downloads can fill one bar one after the other.
    public static class ControllerDisplayRange
    {

        // Where the progress display should start to correctly address the percentage to display on the
        // progress bar : use 0 for starting at beginning of the progress bar, any other value to
        // indicate a starting percentage.
        int startPercentage;

        // Tell how much range percentage this download will occupy on the progress bar
        // use 100 for occupying the whole range display
        int rangePercentage;

        // if set , specify that the controller display will be done only when a secondary status line is provided. No Progress bar will be displayed
        boolean displayProgressStateOnly;

        // to be set just once with the total number of elements the document is made of.
        int nbElementsToRetrieve;

        /**
         * nbElementsToRetrieve is not set here; retrieveDM fills it before its element loop, and
         * every progress formula divides by it, so it must be set before any progress is computed.
         */
        public ControllerDisplayRange(final int startPercentage, final int rangePercentage, final boolean displayProgressStateOnly)
        {
            this.startPercentage = startPercentage;
            this.rangePercentage = rangePercentage;
            this.displayProgressStateOnly = displayProgressStateOnly;
        }

        public int getStartPercentage()
        {
            return startPercentage;
        }

        public int getRangePercentage()
        {
            return rangePercentage;
        }

        public boolean isDisplayProgressStateOnly()
        {
            return displayProgressStateOnly;
        }

        public int getNbElementsToRetrieve()
        {
            return nbElementsToRetrieve;
        }

        public void setNbElementsToRetrieve(final int nbElementsToRetrieve)
        {
            this.nbElementsToRetrieve = nbElementsToRetrieve;
        }
    }

    /**
     * create a momo object, for the connexion of the thisLorratecApplication
     */
    public momo(final ClientSession thisSess, final ICancelMonitor cancelMonitor, final ClientSessionsManager csm, final String threadId) throws Exception
    {
        thisSession = thisSess;
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        clientSessionsManager = csm;
        this.threadId = threadId;
        // Opens the service on the given session, or creates a session first when thisSess is
        // null.
        instantiate(thisSess, cancelMonitor);
    }

    // Without a manager or threadId both fields stay null, so every later connection and event
    // goes through the static ClientSessionManager.
    public momo(final ClientSession thisSess, final ICancelMonitor cancelMonitor) throws Exception
    {
        thisSession = thisSess;
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        instantiate(thisSess, cancelMonitor);
    }

    public momo(final ClientSession thisSess) throws Exception
    {
        this(thisSess, null);
    }

    // Same as the first constructor without a cancel monitor; the fields are set before
    // instantiate so that a null session is recreated through the right manager.
    public momo(final ClientSession thisSess, final ClientSessionsManager clientSessionsManager, final String threadId) throws Exception
    {
        this.threadId = threadId;
        this.clientSessionsManager = clientSessionsManager;
        thisSession = thisSess;
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        instantiate(thisSess, null);
    }

    /**
     * create a momo object, for the connexion of the thisLorratecApplication
     */
    public momo(final String name, final String pass) throws Exception
    {
        // Delegates with no server, port 0 and no partner, keys or profiles; what these defaults
        // connect to is decided by realizeConnection.
        this(name, pass, null, 0, null);
    }

    public momo(final String name, final String pass, final String server, final int port, final String partner) throws Exception
    {
        this(name, pass, server, port, partner, null, null, null, null);
    }

    public momo(final String name, final String pass, final String server, final int port, final String partner,
            final PrivateKey pk, final profile profileLocal, final profile profileServer, final ICancelMonitor interactor) throws Exception
    {
        // Logs in with explicit credentials and optional keys, profiles and cancel monitor, then
        // opens the service on the resulting session.
        thisSession = null;
        if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
        {
            // TMAA threads other than the default one use their own session manager.
            thisSession = clientSessionsManager.realizeConnection(name, pass, server, port, partner, pk, profileLocal, profileServer, interactor);
        }
        else
        {
            thisSession = ClientSessionManager.realizeConnection(name, pass, server, port, partner, pk, profileLocal, profileServer, interactor);
        }
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        instantiate(thisSession, null);
    }

    // Creates a momo, opening a session only if connectWithServer is set.
    public momo(final boolean connectWithServer) throws Exception
    {
        // With false neither a session nor the service exists, so thisSession and mRmi stay null
        // until a public method that checks for a null session calls createSession.
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        if (connectWithServer)
        {
            createSession(null);
        }
    }

    // Convenience form used by the public request methods; no cancel monitor can interrupt this
    // reconnection.
    private void createSession() throws Exception
    {
        createSession(null);
    }

    /**
     * Obtains a session from the session manager and opens the momo service on it.
     */
    private void createSession(final ICancelMonitor cancelMonitor) throws Exception
    {
        // Cleared first so that a failure while obtaining a connection leaves no stale session
        // behind.
        thisSession = null;

        if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
        {
            // TMAA threads other than the default one use their own session manager.
            thisSession = clientSessionsManager.getConnection(cancelMonitor);
        }
        else
        {
            thisSession = ClientSessionManager.getConnection(cancelMonitor);
        }

        // instantiate receives the session just obtained; only when it is null does instantiate
        // turn back to createSession.
        instantiate(thisSession, cancelMonitor);
    }

    private void instantiate(ClientSession session, final ICancelMonitor cancelMonitor) throws Exception
    {
        // With a null session the service is opened inside createSession's own call to
        // instantiate, so this branch only checks the outcome and returns instead of opening the
        // service a second time.
        if (session == null)
        {
            createSession(cancelMonitor);
            session = thisSession;
            if (thisSession == null)
            {
                throw new Exception("Session is null");
            }
            else
            {
                return;
            }
        }


        // Names the remote service and its implementation class; openService returns the proxy
        // that every request of this class goes through.
        final ServiceInfo si = new ServiceInfo("momo", "MomoRMIImpl", "Managment of Multimedia Objects", "Allows a client to manage his own documents");
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("requesting service " + si);
            }
            mRmi = (MomoRMI) session.openService(si);
            // A successful open clears any connection error left by an earlier socket timeout.
            errorInConnection = false;

            // The listener is registered only for users allowed to assign reports on a
            // TMR-or-larger instance, and on its own thread so the constructor does not wait for
            // that remote call; a failure is only logged and leaves reportStatusListener possibly
            // null.
            if (thisLorratecApplication.hasReportAssignPermission() && thisLorratecApplication.isCurrentInstanceTMRorBigger())
            {
                final Thread thread = new Thread("Register report status listener")
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            reportStatusListener = new MomoReportStatusListener(momo.this);
                            mRmi.execute(new AddReportStatusListener(reportStatusListener));
                        }
                        catch (final Throwable t)
                        {
                            LOGGER.error("Failed to register Report Status listener", t);
                        }
                    }
                };
                thread.start();
            }


            // Listener failures are caught separately so that a faulty event handler cannot undo
            // the service opening that has already succeeded.
            try
            {
                if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
                {
                    clientSessionsManager.getEventProducer().fireEvent(new momo.MomoOpenEvent(this));
                }
                else
                {
                    ClientSessionManager.getEventProducer().fireEvent(new momo.MomoOpenEvent(this));
                }
            }
            catch (final Throwable t)
            {
                LOGGER.error("Error while fire MomoOpenEvent", t);
            }
        }
        catch (final Exception e)
        {
            // Any failure while opening the service is logged and rethrown as a plain Exception
            // whose message carries the original exception text.
            LOGGER.error(e.getMessage(), e);
            throw new Exception("Error in momo Constructor : opening Service " + e.toString());
        }

    }

    /**
     * obtain a mailbox.
     * This version implements the new TmRequest query.
     *
     * @param userIdentification The user identtification.
     * @param request            The request.
     * @param forceServerSearch  Force the search to occur on the remote server.
     * @param sthNew             If not null, receives the new elements of the answer.
     * @param queryId            Unique internal id to identify the query processed.
     * @return Vector The vector obtained.
     * @throws Exception problem during the getMailBox execution.
     */
    public Vector getMailbox(final UserIdentification userIdentification, final TmRequest request, final boolean forceServerSearch,
                             final List sthNew, String queryId) throws Exception
    {
        // test if there is a valid connection, and if not, try to reconnect.
        if (thisSession == null)
        {
            // A null session is recreated here; if that still gives no session, the method returns
            // null instead of throwing.
            createSession();
            if (thisSession == null)
            {
                return null;
            }
        }

        Message message;
        // pingConnection only acts when the testingConnection property is true, and then throws a
        // RemoteException before any query is sent to an unreachable server.
        pingConnection(); //to detect the error earlier.

        if (mRmi == null) throw new LorratecDBException();

        Message answer = null;

        // Set when the server cannot decode GetMailboxMessage2; the query is then sent again with
        // the older message after the finally block has run.
        boolean retryWithOldMessage = false;
        // A query id is always stored for the server login while the search runs, so
        // cancelMailboxSummaryCommand can find and cancel it; a given id is stored as is, an empty
        // one is replaced by a generated id.
        if (queryId == null || queryId.isEmpty())
        {
            queryId = QueryIdStoreClient.getInstance().generateAndStoreUniqueQueryId(thisSession.getServerLogin());
        }
        else
        {
            QueryIdStoreClient.getInstance().storeUniqueQueryId(new QueryIdInfo(queryId, thisSession.getServerLogin()));
        }
        try
        {
            final HashMap<String, String> props = new HashMap<String, String>();
            // The pure-SQL search flag travels as the text "true" or "false" in a string map, so
            // the message format does not change when options are added.
            props.put("usePureSqlSearch", "" + thisLorratecApplication.isUsePureSqlSearch());
            message = new GetMailboxMessage2(thisSession.getSessionIdentifier(), userIdentification, request, forceServerSearch, queryId, props);
            message.setSecurityLevel(7);
            answer = mRmi.execute(message);
        }
        catch (UnmarshalException | ServerException e)
        {
            LOGGER.warn("error probably due to TMS version 4.20: ", e);
            retryWithOldMessage = true;
        }
        catch (final RemoteException re)
        {
            // Manage remote exception by calling Remote Error manager
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        }
        catch (final Exception e)
        {
            LOGGER.error("There's been a network error " + e.getMessage(), e);
            throw new LorratecDBException();
        }
        finally
        {
            // Runs on every outcome, so the stored id disappears before any retry; the retry
            // message carries no query id and cannot be cancelled.
            removeQueryId(queryId);
        }

        if (retryWithOldMessage)
        {
            // The older message can only carry serializable requests, so other request types fail
            // at once with an explanatory RemoteException.
            if (!request.isSerializable())
            {
                throw new RemoteException("TMS is of version 4.2 (or before) and does not understand this type of search. "
                        + "Impossible to perform this type of search on an old server.");
            }
            LOGGER.info("TMS is of version 4.2 (or before), trying to search again in a way this server can treat it...");
            try
            {
                message = new GetMailboxMessage(thisSession.getSessionIdentifier(), userIdentification, request, forceServerSearch);
                message.setSecurityLevel(7);
                answer = mRmi.execute(message);
            }
            catch (final RemoteException re)
            {
                // Manage remote exception by calling Remote Error manager !
                throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
            }
            catch (final Exception e2)
            {
                LOGGER.error("There's been a network error " + e2.getMessage(), e2);
                throw new LorratecDBException();
            }
        }

        // Error codes are mapped to exceptions: lost database, invalid user (whose text is at
        // index 2 of the answer), cancelled query, and anything else as LorratecDBException.
        if (answer != null && ErrorMessage.isErrorMessage(answer))
        {
            final int code = ErrorMessage.getErrorMessageCode(answer);
            final String msg = ErrorMessage.getErrorMessageString(answer);
            LOGGER.error(msg);
            if (code == GetMailboxMessage.ERROR_NO_DB)
            {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }
            else if (code == GetMailboxMessage.ERROR_INVALID_USER)
            {
                throw new LorratecInvalidUserException((String) answer.get(2));
            }
            else if (code == GetMailboxMessage.ERROR_QUERY_CANCELLED)
            {
                throw new CancellationException();
            }
            else
            {
                throw new LorratecDBException();
            }
        }

        // A successful answer holds the mailbox rows at index 0 and the newly arrived rows at
        // index 1; the latter are only copied out when the caller passed a list.
        final Vector toReturn = (Vector) answer.get(0);
        final Vector newElts = (Vector) answer.get(1); // fill the sthNew -- if not null.
        if (sthNew != null) sthNew.addAll(newElts);
        return toReturn;

    }

    private void removeQueryId(final String queryId)
    {
        QueryIdStoreClient.getInstance().removeQueryId(queryId);
    }

    /**
     * obtain the document headers from the server, telling it which user asks.
     *
     * @param docIds  The doc Ids to retrieve.
     * @param user    The user doing the retrieve.
     * @param server  The server the headers are requested from.
     * @param fromTMR A boolean sent along the request to the server.
     * @return Vector the DocMM list.
     * @throws Exception probleme during the getHeader execution.
     */
    public Vector getHeader(final List<String> docIds, final UserIdentification user, final String server,
                            final boolean fromTMR) throws Exception
    {
        if (PERF_LOGGER.isInfoEnabled())
        {
            PERF_LOGGER.info("momo.getHeaders from {}. Docs = {}", server, docIds);
        }
        // test if there is a valid connection, and if not, try to reconnect.
        if (thisSession == null)
        {
            createSession();
            if (thisSession == null)
            {
                return null;
            }
        }

        // Probes the server before building the message, but only when the testingConnection
        // property is set.
        pingConnection(); // to detect the error earlier.

        // Unlike getMailbox, a missing proxy yields null here instead of an exception.
        if (mRmi == null)
        {
            return null;
        }

        // The id list is copied into a Vector so it can be wrapped in the StringVector the message
        // expects.
        final StringVector docIdsStringVector = new StringVector(new Vector(docIds));
        Message message;
        try
        {
            // Picks the session identifier: a TMAA non-default thread uses its manager's current
            // session; otherwise the globally current session is used when it points at the same
            // server name as this instance, else this instance's own session.
            if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
            {
                message = new GetHeaderMessage(
                        clientSessionsManager.getCurrentSession().getSessionIdentifier(),
                        docIdsStringVector, user, server, fromTMR);
            }
            else
            {
                final ClientSession currentSession = ClientSessionManager.getCurrentSession();
                if (currentSession != null && StringUtils.equals(currentSession.getServerName(), thisSession.getServerName()))
                {
                    message = new GetHeaderMessage(currentSession.getSessionIdentifier(), docIdsStringVector, user, server, fromTMR);
                }
                else
                {
                    message = new GetHeaderMessage(thisSession.getSessionIdentifier(), docIdsStringVector, user, server, fromTMR);
                }
            }
            message.setSecurityLevel(7);
        }
        catch (final Exception e)
        {
            // If building the message with the chosen session fails, it is rebuilt with this
            // instance's own session and without raising the security level; a second failure
            // returns null.
            try
            {
                message = new GetHeaderMessage(thisSession.getSessionIdentifier(), docIdsStringVector, user, server, fromTMR);
            }
            catch (final Exception f)
            {
                LOGGER.error("Error in creating the Message " + f.getMessage(), f);
                return null;
            }
        }

        Message answer = null;
        long startTime = 0;
        long duration = 0;
        try
        {
            startTime = System.currentTimeMillis();
            answer = mRmi.execute(message);
            duration = System.currentTimeMillis() - startTime;
        }
        catch (final RemoteException | IllegalArgumentException re)
        {
            // Manage remote exception by calling Remote Error manager !
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        }
        catch (final Exception re)
        {
            LOGGER.error("There's been a network error " + re.getMessage(), re);
            return null;
        }

        if (PERF_LOGGER.isInfoEnabled())
        {
            PERF_LOGGER.info("momo.getHeaders DONE from {}. Docs = {}", server, docIds);
        }

        // An error reply whose text starts with "NO_DB:" becomes NoDBconnectionException; any
        // other error reply only gives null.
        if (answer.first() instanceof ErrorMessage)
        {
            PERF_LOGGER.info("Momo.getHeader call duration: {}  msec, server = {}", duration, server);
            LOGGER.error(((ErrorMessage)answer.first()).getMessage());
            if ((((ErrorMessage)answer.first()).getMessage() != null) && ((ErrorMessage)answer.first()).getMessage().startsWith("NO_DB:"))
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            else
                return null;
        }

        // Only used to log the call duration with the first returned document; the return value
        // below does not depend on it.
        if (answer.first() instanceof List)
        {
            List<DocMM> docMMS = ((List) answer.first());
            if (CollectionUtils.isNotEmpty(docMMS))
            {
                PERF_LOGGER.info("Momo.getHeader call duration: {}  msec, server = {}, for the first document {}", duration, server, docMMS.get(0));
            }

        }


        return (Vector) answer.first();
    }

    /**
     * Retrieve a DM according to the <b>document identifier</b>.
     */
    public dm retrieveDM(final DocMM document, final RetrieveAndDisplayParameters params, final IControlable control)
            throws NoUrlException, NoDBconnectionException, RetrieveException, RemoteException, InterruptedException,
            DiskFreeSpaceTooSmallException, DicomHeaderCorruptedException
    {
        // Forwards with no document-loaded callback.
        return retrieveDM(document, params, control, null);
    }

    /**
     * Retrieve a DM according to the <b>document identifier</b>.
     */
    public dm retrieveDM(final DocMM document, final RetrieveAndDisplayParameters params, final IControlable control,
            final DMManager.DocumentLoadedCallback docLoadedCallback)
            throws NoUrlException, RetrieveException, RemoteException, InterruptedException, DiskFreeSpaceTooSmallException,
            DicomHeaderCorruptedException
    {
        // Forwards with the full download rather than the header-only computation used for
        // mammography.
        return retrieveDM(document, params, control, docLoadedCallback, false);
    }

    // Transmission modes 0, 1 and 2 appear as literals in the switches: packet mode, slice mode
    // and multiresolution mode; these two constants name the JPEG 2000 and codec V7 modes that the
    // server or the local checks can select.
    private static final int MODE_JPEG2000 = 3;
    private static final int MODE_CODEC_V7 = 4;

    /**
     * Retrieve a dm from the server or from the local cache, element by element,
     * using the transmission mode chosen for each element
     *
     * @param dmToRetrieve   DocMM to retrieve
     * @param control        An IControlable object that will receive info/errors/progress
     * during the retrieval
     * @param documentLoadedCallback An object called once the document is completely downloaded
     * @return The retrieved dm, or null when a remote element could not be initiated
     * @throws NoUrlException Throws in case of url required to retrieve but not
     * provided
     * @throws RetrieveException Throws an error concerning the retrieve of
     * the dm
     */
    public dm retrieveDM(DocMM dmToRetrieve, RetrieveAndDisplayParameters params, IControlable control,
            final DMManager.DocumentLoadedCallback documentLoadedCallback, boolean mammoDicomHeaderComputationOnly) throws NoUrlException, RetrieveException,
            java.rmi.RemoteException, InterruptedException, DiskFreeSpaceTooSmallException, DicomHeaderCorruptedException {
        PERF_LOGGER.info("Start load document {} in thread {}", dmToRetrieve.getId(), Thread.currentThread().getName());
        boolean noErrors = true;
        // Document find on disk cache (instead of server cache)
        boolean localDocument = false;
        // Remembered because the progress bars are reset to -1 at the end only when this method
        // made up the display range itself.
        boolean controllerDisplayRangeNotProvided = (params.controllerDisplayRange == null);

        if (params.controllerDisplayRange == null) {
            // A missing range becomes the whole bar, 0 to 100 with a visible progress bar, and the
            // caller's params object is modified to hold it.
            params.controllerDisplayRange = new ControllerDisplayRange(0, 100, false);
        }
        int startPercentage = params.controllerDisplayRange.getStartPercentage();
        int rangePercentage = params.controllerDisplayRange.getRangePercentage();
        final boolean displayProgressStateOnly = params.controllerDisplayRange.isDisplayProgressStateOnly();
        pingConnection();

        // working copy of the document being retrieved
        dm newDocument = new dm(dmToRetrieve);
        final boolean isVideo = newDocument.isVideoDocument();

        localDocument = newDocument.isLocalOrCache();
        // Check if there is enough free disk space to download document from server
        if (!localDocument && (params.writeToCache || !params.useStudySpyThread)) {
            checkFreeDiskSpace(newDocument);
        }

        try {
            // The server pass may drop elements that no longer have a URL or return a replacement
            // document; either way the working copy is rebuilt from what it returns.
            DocMM updatedDocument = initiateRemoteConnection(newDocument, control, params.useStudySpyThread, params.userIdentification, localDocument, isVideo);
            // The initiateRemoteConnection may return a replacement for the doc m, certain elementsVector in newDocument could have not been found
            if (updatedDocument != null) {
                newDocument = new dm(updatedDocument);
            }
            dicomStudySpy dss = null;
            DownloadContext ctx = null;
            int transmissionMode = 0;
            // Must be set before any progress update, since every progress formula divides by it.
            params.controllerDisplayRange.setNbElementsToRetrieve(newDocument.getNumberElements());
            // noErrors is cleared by the catch blocks; an out-of-memory element ends the loop
            // without an exception, leaving later elements unread.
            for (int numE = 0; numE < newDocument.getNumberElements() && noErrors; numE++) {
                // step 1 - Init download of the element
                basicElHeader elementToRetrieve = newDocument.getElementsVector().get(numE);
                String emId = elementToRetrieve.getId();
                String server = elementToRetrieve.getContainerTms();
                elementToRetrieve.setDmRef(newDocument);
                try {
                    ctx = new DownloadContext(emId, server);
                    if (LOGGER.isDebugEnabled()) {
                        if (newDocument.getElement(emId) instanceof dicomStudy) {
                            LOGGER.debug("start of Em [" + emId + "] : blobSize = " + newDocument.getElement(emId).getFinalBlobSize());
                        }
                    }
                    // A controller state of 0 or 1 is handled as a cancel request: the download
                    // stops before this element and abortingDownload decides between
                    // InterruptedException and a partial document.
                    if ((control != null) && ((control.getControlersState() == 0) || control.getControlersState() == 1)) {
                        if (control != null) {
                            control.setControlerInfoLine(Language.translate("Aborting download") + "...",
                                    1);
                        }
                        return abortingDownload(newDocument, control.getControlersState());
                    } else {
                        if (control != null) {
                            control.setControlerInfoLine(Language.translate("Downloading elements") + " ... ",
                                    1);
                            if (!displayProgressStateOnly) {
                                // Each element starts at an equal share of the range; with start
                                // 0, range 100 and 4 elements, element 2 starts the bar at 0 +
                                // 2*100/4 = 50.
                                control.setControlerProgress(startPercentage + (numE * rangePercentage / newDocument.getNumberElements()), 1);
                            }
                        }
                        // Codec V7 can only be picked here for local elements whose compressor
                        // reports the V7 coded-version string; remote elements get their mode from
                        // the server instead.
                        boolean canUseCodecV7 = localDocument && newDocument.getElement(emId) instanceof dicomStudy && "image.Lorratec.7".equals(((dicomStudy) newDocument.getElement(emId)).getCompressor().getVersionOfCoded());
                        boolean canUseCodecV7Bundle = localDocument && newDocument.getElement(emId) instanceof ElBundle && "image.Lorratec.7".equals(((ElBundle) newDocument.getElement(emId)).getCompressor().getVersionOfCoded());
                        if (!localDocument) { // element from the server (tms)
                            // The server answers with the transmission mode for this element; -1
                            // means the request failed, and then the whole call returns null,
                            // although the finally block still calls finishEm for this element.
                            transmissionMode = retrieveDM_initiateRemoteElement(elementToRetrieve.getId(), elementToRetrieve.getContainerTms(), control);
                            if (transmissionMode == -1) {
                                return null;
                            }
                            ctx.lastElementInitOnServer = emId;
                        } else {
                            // Local elements are read in codec V7 mode when the element's
                            // compressor is version image.Lorratec.7 or the document is a video,
                            // otherwise in JPEG 2000 mode.
                            if ((canUseCodecV7) || isVideo || canUseCodecV7Bundle) {
                                transmissionMode = MODE_CODEC_V7;
                            } else {
                                transmissionMode = MODE_JPEG2000;
                            }
                        } // end of locale document management

                        // retrieveNextPartOfImage and its siblings switch on this field, so it
                        // must be set before the mode method runs.
                        ctx.transferMode = transmissionMode;

                        // Step 2 - Retrieve element
                        switch (transmissionMode) {
                            case 0:
                                //Retrieve single blob element
                                //packet mode (correspond to binary tree)
                                retrieveEltUsingPacketMode(elementToRetrieve, params, ctx, numE, control);
                                break;
                            case 1:
                                // slice mode (each slice is one stream)
                                dss = retrieveEltUsingSliceMode((dicomStudy) elementToRetrieve, params, ctx, numE, control, documentLoadedCallback);
                                break;
                            case 2:
                                // multires mode (sent octave by octave)
                                dss = retrieveEltUsingMultiresMode((dicomStudy) elementToRetrieve, params, ctx, numE, control, documentLoadedCallback);
                                break;
                            case MODE_JPEG2000:
                                dss = retrieveEltUsingJpeg2000Mode((dicomStudy) elementToRetrieve, params, localDocument, ctx, numE, control, documentLoadedCallback);
                                break;
                            case MODE_CODEC_V7:
                                dss = retrieveEltUsingCodecV7Mode(elementToRetrieve, params, localDocument, ctx, numE, control, documentLoadedCallback, mammoDicomHeaderComputationOnly);
                                break;
                        }
                        // After an element the bar jumps to the end of its share, and the spy is
                        // told to stop once it has drained the parts it queued, unless it already
                        // ran out of memory.
                        if (dss != null) {
                            updateProgress(numE, 1f, params.controllerDisplayRange, dss);
                            if (!dss.isOutOfMemory()) {
                                dss.stopWhenEmpty();
                            }
                        }
                        // Waiting mode joins the spy thread so that the element is fully decoded
                        // before the next one starts; a spy that ran out of memory is turned into
                        // an OutOfMemoryError, which the OutOfMemoryException catch below does not
                        // intercept.
                        if (params.isWaitFinished()) {
                            try {
                                if (dss != null) {
                                    dss.join();
                                }
                                if (dss != null) {
                                    if (dss.getError() != null) {
                                        LOGGER.error("waitFinished [" + emId + "]", dss.getError());
                                    } else if (dss.isOutOfMemory()) {
                                        LOGGER.error("waitFinished [" + emId + "]");
                                        throw new java.lang.OutOfMemoryError();
                                    }
                                }
                            } catch (InterruptedException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                        // Copies the URL chosen for the element (usually its cache location) from
                        // the working copy back onto the caller's DocMM, so the caller can find
                        // the cached file.
                        dmToRetrieve.getElement(elementToRetrieve.getId()).setUrl(elementToRetrieve.getUrl());

                    }
                } catch (AbortException ab) {
                    noErrors = false;
                    dss = ab.getDicomStudySpy();
                    if (dss != null) {
                        int state = dss.getControlersState();
                        dss.setControlerInfoLine(Language.translate("Aborting from server side") + " ...", 1);
                        dss.forceFinish();
                        dss.setControlerInfoLine(Language.translate("Aborting download") + " ...", 1);
                        return abortingDownload(newDocument, state);
                    } else {
                        return abortingDownload(newDocument, 0);
                    }
                } catch (RetrieveException ret) {
                    LOGGER.error(ret.getMessage(), ret);
                    noErrors = false;
                    throw ret;
                } catch (OutOfMemoryException oeme) {
                    LOGGER.error(oeme.getMessage(), oeme);
                    noErrors = false;
                    if (dss != null) {
                        dss.forceFinish();
                    }
                } finally {
                    if (!localDocument) {
                        try {
                            finishEm(emId, server);
                        } catch (NoDBconnectionException ndbe) {
                            LOGGER.error("Impossible to close correctly resources for doc " + emId + ": " + ndbe);
                        }
                    }
                }
            }

        } finally {
            if (control != null) {
                if (!displayProgressStateOnly) {
                    control.setControlerInfoLine("", 1);
                    control.setControlerInfoLine("", 2);
                }
                if (controllerDisplayRangeNotProvided) {
                    control.setControlerProgress(-1, 1);
                    control.setControlerProgress(-1, 2);
                }
            }

            if (noErrors && params.writeToCache) {
                try {
                    newDocument.saveToDisk();
                } catch (IOException ioe) {
                    // An IOException while saving is reported to the user as a full disk; the
                    // method then still returns the document.
                    outOfDiskSpace(null);
                }
            }
        }

        PERF_LOGGER.info("End load document " + dmToRetrieve.getId());
        return newDocument;

    }

    /**
     * Initiates a remote connection & make the consistency verifications before
     * to downlad document / video.
     */
    private DocMM initiateRemoteConnection(DocMM dmToRetrieve, IControlable control, boolean useStudySpyThread, UserIdentification userIdentification, boolean localDocument, boolean videoDocument) throws NoUrlException, InterruptedException, RemoteException {
        // Stays null when nothing needs replacing, which retrieveDM reads as "keep the working
        // copy".
        DocMM updatedDocument = null;
        try {
            // Local documents that are not videos need no server pass; local videos still go
            // through it.
            if ((localDocument && !videoDocument) || thisSession == null) {
                if (thisSession == null && !localDocument) {
                    LOGGER.error("Tried to initiate remote connection with null session !!");
                    throw new java.rmi.RemoteException("Tried to initiate remote connection with null session !!");
                }
            } else { // retrieve the image froim a server
                List<String> elementsWithoutUrl = null;

                // The server request is marked as background when no spy thread will display the
                // download.
                Vector result = retrieveDM_initiateRemoteConnection(
                        dmToRetrieve, control, !useStudySpyThread,
                        userIdentification);
                if (result == null || result.firstElement() == null) {
                    throw new RemoteException("Remote error: retrieveDM_initiateRemoteConnection returned NULL");
                }
                // The answer of retrieveDM_initiateRemoteConnection holds the ids of elements
                // without a URL at index 0 and a replacement document, or null, at index 1.
                elementsWithoutUrl = (Vector) result.firstElement();
                if (result.get(1)!=null)
                    updatedDocument = (DocMM) result.get(1);

                // Missing elements are removed from a copy, taken from the replacement if there is
                // one, so the caller's DocMM is never changed here.
                if ((elementsWithoutUrl != null) && (!elementsWithoutUrl.isEmpty())) {
                    updatedDocument = new DocMM(updatedDocument != null ? updatedDocument : dmToRetrieve);
                    for (String anElementsWithoutUrl : elementsWithoutUrl) {
                        updatedDocument.removeElement(anElementsWithoutUrl);
                    }
                }
            }
            return updatedDocument;
        } catch (NoUrlException | InterruptedException nue) {
            throw nue;
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            throw new java.rmi.RemoteException(t.toString(), t);
        }
    }

    /**
     * Check if there is enough free disk space to download document
     *
     * @param documentToDownload dm
     * @throws DiskFreeSpaceTooSmallException exception
     */
    private void checkFreeDiskSpace(dm documentToDownload) throws DiskFreeSpaceTooSmallException {
        // Only the first element's final size is checked, rounded down to whole megabytes, so a
        // 1.5 GiB element counts as 1536 MB and anything under 1 MB counts as 0.
        long documentSize = documentToDownload.getFirstElement().getFinalBlobSize() / (1024 * 1024); // convert to mb
        // The cache directory is created first because File.getFreeSpace returns 0 for a path that
        // does not exist, which would fail every check.
        File tempDir = new File(thisLorratecApplication.getProperties("localHeaderPath"));
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        long freeSpace = tempDir.getFreeSpace() / (1024 * 1024); // convert to mb
        if (documentSize > freeSpace) {
            throw new DiskFreeSpaceTooSmallException("momo: not enough free space on disk to retrieve document from server, document size: " + documentSize + " MBytes (free space: " + freeSpace + " MBytes)");
        }
    }

    /**
     * Retrieve the element using the JPEG 2000 mode
     *
     * @param Ds2Retrieve dicomStudy to retrieve
     * @param params parameters the handle display on screen
     * @param localDocument boolean the document to retrieve is local
     * @param dctx DownloadContext
     * @param elementIndex index of element in dm
     * @param control controlable to monitor the retrieval of the element
     * @return dicomStudySpy
     */
    private dicomStudySpy retrieveEltUsingJpeg2000Mode(dicomStudy Ds2Retrieve, RetrieveAndDisplayParameters params, boolean localDocument, DownloadContext dctx,
            int elementIndex, IControlable control, final DMManager.DocumentLoadedCallback documentLoadedCallback)
            throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {

        //######### LOCAL VARIABLE DECLARATION ########
        boolean openViewerApplication = params.isOpenViewer();
        boolean writeToCache = params.isWriteToCache();
        boolean useStudySpyThread = params.isUseStudySpyThread();
        boolean stepByStep = params.isStepByStep();
        HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
        ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
        
        // The first request names no image (-1); it is the header exchange, and the loop below
        // sets image, resolution and header flag before every later call.
        J2KRequest request = new J2KRequest();
        request.image = -1;
        dctx.j2krequest = request;
        dctx.isLocalDocument = localDocument;
        //######### END OF DECLARATION ########

        byte[] elHeader = null;
        Vector packets = null; 	// to contain several informations sent by the server: elementHeader (packets);codecParam;codecStatus;finalHdlen;sliceHdLen, not null if it's a local document
        DesplitterJ2K desplitterJ2K = null;	// to decode the compressed image blocks
        boolean baseIsAvailableLocally = false; // indicates that a basis request was not made because the basis was already stored on disk.
        DicomCompressor comp = Ds2Retrieve.getCompressor();

        try {
            // without a url, the element uses its default url
            if ((Ds2Retrieve.getUrl() == null) || (Ds2Retrieve.getUrl().equals(""))) {
                Ds2Retrieve.setUrl(basicElHeader.getDefaultUrl(Ds2Retrieve.getId()));
            }

            // With a stored basis both the element header and the codec come from disk and no
            // header is requested from the server.
            desplitterJ2K = new DesplitterJ2K(Ds2Retrieve, writeToCache);
            // try to load a local jpip.basis for this image
            baseIsAvailableLocally = desplitterJ2K.loadBasisFromDisk();
            if (baseIsAvailableLocally) {
                elHeader = desplitterJ2K.getElementHeader();
                ((DicomStudyCompressor) comp).setCodec(desplitterJ2K.getCodec());
            } else { // the jpip.basis is made by the server in the next Request.

                // discard a previously cached file at the default location
                File f = new File(Ds2Retrieve.getUrl());
                // On TMR-or-larger instances a file already sitting at the default location is
                // deleted before the server sends a new basis, so stale cache data cannot mix with
                // the new stream.
                if (thisLorratecApplication.isCurrentInstanceTMRorBigger()
                        && f != null && f.exists() && Ds2Retrieve.getUrl().equals(Ds2Retrieve.getDefaultUrl())) {
                    f.delete();
                }
                // The header answer holds the element header at index 0, two long arrays at 1 and
                // 2, a byte array at 3 and a Long at 4; all four after the header are needed to
                // build the codec and the desplitter.
                packets = retrieveNextPartOfJ2KImage(dctx, control, desplitterJ2K);
                if (packets.size() >= 4) {
                    elHeader = (byte[]) packets.elementAt(0);
                }
                // The desplitter used for the header call is dropped; a new one is built below
                // once the codec exists.
                desplitterJ2K = null;
            }
        } catch(SecurityException se) {
            LOGGER.error(se.getMessage(), se);
            throw new RetrieveException(se);
        } catch (RemoteException rme) {
            LOGGER.error(rme.getMessage(), rme);
            throw new RemoteException(ManageRemoteError(rme.getMessage(), control));
        } catch (Throwable er) {
            LOGGER.error(er.getMessage(), er);
            throw new RetrieveException(er);
        }

        if (!baseIsAvailableLocally) { // test after retrieveNextPartOfJ2KImage because packets are got from Next/Header JPIP packets.
            // create a desplitter with the codec create by the packets and with the element url.
            ((DicomStudyCompressor) comp).createJPEG2000Codec((long[]) packets.elementAt(1), (long[]) packets.elementAt(2), (byte[]) packets.elementAt(3));
            desplitterJ2K = new DesplitterJ2K(Ds2Retrieve, (CodecJPEG2000) comp.getCodec(), Ds2Retrieve.getUrl(), (long[]) packets.elementAt(1), (long[]) packets.elementAt(2), (byte[]) packets.elementAt(3), ((Long) packets.elementAt(4)).longValue(), writeToCache);
        }
        comp.setDesplitter(desplitterJ2K);
        dicomStudySpy dss = null;

        dssParam dssparam = new dssParam(Ds2Retrieve);
        dssparam.setForcedViewerParams(forcedViewerParams);
        dssparam.setElementHeader(elHeader);
        dssparam.setStartStudySpy(useStudySpyThread);
        // The spy keeps going when it meets a decoding error instead of stopping the element.
        dssparam.setAbortOnError(false);
        dssparam.setStepByStep(stepByStep);
        dssparam.setOpenViewer(openViewerApplication);
        dssparam.setDocumentLoadedCallback(documentLoadedCallback);
        dss = new dicomStudySpyJ2K(dssparam, control);

        // The spy's constructor is expected to instantiate the study; if it did not, nothing can
        // be displayed and the element fails.
        if (!Ds2Retrieve.isInstantiated()) {
            LOGGER.error("error in starting dicomStudySpy");
            throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
        }
        int nbSlices = Ds2Retrieve.getNbSlices();
        // Each slice starts at -1, meaning no resolution yet; the total is only used for the
        // progress ratio, e.g. 3 slices of 5 resolutions each give 15.
        int[] resDownloaded = new int[nbSlices];
        int totalNumberOfResolutions = 0;
        for (int i = 0; i < resDownloaded.length; i++) { // total number of resolutions for the DM == used to compute progress bar percentage and nothing more !!
            resDownloaded[i] = -1;
            totalNumberOfResolutions += ((CodecJPEG2000) comp.getCodec()).getNumberOfResolutions(i);
        }
        int numberOfResolutionsDownloaded = 0; // to compute progress display in the Controler


        // #########################################################################
        // ### noResolutionsLeft loop management
        // #########################################################################
        int numRes = 0;
        int numImg = 0;
        boolean imageFinishedBeforeLastOctave = false; // indicates that the image is complete. may occur at the 3quarter time of the resolutions downloaded.
        // Slices are served round-robin: each pass asks the codec which resolution slice numImg
        // should reach next given what it already holds, then moves to the next slice, so all
        // slices sharpen together.
        while (numberOfResolutionsDownloaded < totalNumberOfResolutions) { // indicates that there remain at least one resolution level for one slice

            numRes = ((CodecJPEG2000) comp.getCodec()).getNextResolutionIndexToDownload(numImg, resDownloaded[numImg]);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("(J2K): slice = " + numImg + ", octave = " + numRes);
            }

            if (dss != null) {
                updateProgress(elementIndex, ((float) numberOfResolutionsDownloaded / totalNumberOfResolutions), controllerDisplayRange, dss);
            }

            boolean succeeded = false;
            try {
                dctx.sliceIndex = numImg; // in case of error, set the correct sliceIndex linked to this download, to the DownloadContext Object
                dctx.j2krequest.res = (short) numRes;
                dctx.j2krequest.image = (short) numImg;

                // the image header is only asked for when it has not been sent yet
                dctx.j2krequest.imageHeaderNeeded = !desplitterJ2K.getCodec().imageHeaderSent[numImg];
                imageFinishedBeforeLastOctave = false;

                packets = retrieveNextPartOfJ2KImage(dctx, dss, desplitterJ2K);
                if (packets != null) {
                    // A copy of the request is put in front of the packets so the spy knows which
                    // slice and resolution they belong to even after the request object is reused.
                    packets.insertElementAt(dctx.j2krequest.copy(), 0);
                }
                succeeded = true;
            } catch(SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException rme) {
                throw new RemoteException(ManageRemoteError(rme.getMessage(), control));
            } catch (java.lang.OutOfMemoryError oeme) { // catch OOM
                LOGGER.error(oeme.getMessage(), oeme);
                if (dss != null) {
                    dss.onOutOfMemory();
                }
                throw new OutOfMemoryException();
            } catch (InterruptedException ie){
                LOGGER.error(ie.getMessage(), ie);
                imageFinishedBeforeLastOctave = true;
                numRes = ((CodecJPEG2000) comp.getCodec()).getNumberOfResolutions(numImg) - 1;
                packets = null;
            } catch (Throwable ex) {
                LOGGER.error("Network error in retrieving element packet : " + ex.getMessage(), ex);
                throw new RetrieveException(ex);
            } finally {
                // On any failure the cache writing is cancelled, the spy stopped and the local
                // references dropped, before the exception leaves the method.
                if (!succeeded) {
                    comp.cancelDesplitter(); // stops writing the response (that will not be closed...) inside the cache file (if there)
                    if (dss != null) {
                        dss.forceFinish(); // stops the processOn data received...
                    }
                    Ds2Retrieve = null;
                    desplitterJ2K = null;
                }
            }

            // Null packets without an interruption mean the controller asked to stop, so the cache
            // file is abandoned and the spy handed to retrieveDM through AbortException.
            if ((packets == null) && (!imageFinishedBeforeLastOctave)){
                comp.cancelDesplitter(); // stops writing the response (that will not be read...) inside the cache file (if there)
                throw new AbortException(dss);
            }

            // !imageFinishedBeforeLastOctave is usefull when all the octaves where downloaded before this last getBlobPacket stills occure concurrently and exit without imageComplete flag set to 1, so before triggering a new refresh, this case is controlled.
            if (!imageFinishedBeforeLastOctave && useStudySpyThread && dss != null) {
                // The number of newly covered resolutions goes in front of the request copy, so
                // the spy receives [count, request, packets...]; e.g. moving from -1 to 2 puts 3
                // in front.
                packets.insertElementAt(numRes - resDownloaded[numImg], 0);
                ((dicomStudySpyJ2K) dss).refresh(packets, numImg);
            }

            elHeader = null;
            packets = null;
            // The counter grows by the resolutions just covered, e.g. from 2 to 4 adds 2, so the
            // loop ends exactly when every slice has reached its last resolution.
            numberOfResolutionsDownloaded += numRes - resDownloaded[numImg];
            resDownloaded[numImg] = numRes; // this slice has been updated with previous octave number.

            if (++numImg == nbSlices) {
                numImg = 0;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("(J2K): numberOfResolutionsDownloaded = " + numberOfResolutionsDownloaded + " - totalNumberOfResolutions = " + totalNumberOfResolutions);
            }
        } // end while

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("(J2K): end of slices : dss = " + dss);
        }


        return dss;
    }
	
	private dicomStudySpy retrieveEltUsingMultiresMode(dicomStudy dicomStudyToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {
		boolean outOfMemory = false;
		byte[] partialBytes = null;
		byte[] totalLength = null;
		boolean openViewer = params.isOpenViewer();
		boolean writeToCache = params.isWriteToCache();
		boolean useStudySpyThread = params.isUseStudySpyThread();
		HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		
		int octave = 0;
		int slice = 0;
		// Slice and octave -1 together make retrieveNextPartOfImage fetch the element header as a
		// single message.
		ctx.sliceIndex = -1;
		ctx.octaveIndex = -1;
		
		try {

			partialBytes = retrieveNextPartOfImage(ctx, control, null);
		} catch (SecurityException | Error se) {
			LOGGER.error(se.getMessage(), se);
			throw new RetrieveException(se);
		} catch (RemoteException re) {
			LOGGER.error(re.getMessage(), re);
			throw new RemoteException(ManageRemoteError(re.getMessage(),control));
		} catch (Exception e) {
			LOGGER.error("Network error in retrieving element header "
					+ e.getMessage(), e);
			throw new RetrieveException(e);
		}

		DicomCompressor dc = dicomStudyToRetrieve.getCompressor();
		// When caching, the parts are also written to the element's default location, and the
		// element's URL is pointed there.
		if (writeToCache) {
			dc.setDesplitter(new Desplitter(
					basicElHeader.getDefaultUrl(dicomStudyToRetrieve.getId())));
			dicomStudyToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(dicomStudyToRetrieve.getId()));
		}

		dssParam dssparam = new dssParam(dicomStudyToRetrieve);
		dssparam.setElementHeader(partialBytes);
		dssparam.setStartStudySpy(useStudySpyThread);
		dssparam.setForcedViewerParams(forcedViewerParams);
		dssparam.setOpenViewer(openViewer);
		dssparam.setDocumentLoadedCallback(documentLoadedCallback);
		dssparam.setStepByStep(params.isStepByStep());

		dicomStudySpy dss = new dicomStudySpyMRLL(dssparam, control);

		if (!dicomStudyToRetrieve.isInstantiated()) {
			LOGGER.error("error in starting dicomStudySpyMRLL");
			throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpyMRLL");
		}

		// how many messages we need to receive to get data for slice i ?
		int nbSlices = dicomStudyToRetrieve.getNbSlices();
		// -1 means the message count of a slice is not known yet; it is learnt from the icon
		// header carried by the first message of that slice.
		int[] numberOfMessagesToReceive = new int[nbSlices];
		int[] indexOfLastMessageReceived = new int[nbSlices];

		// initialize
		for (int i = 0; i < nbSlices; i++) {
			numberOfMessagesToReceive[i] = -1;
			indexOfLastMessageReceived[i] = -1;
		}

		// Just to have a good progress bar
		int progressBarSumOct = 0;
		int progressBarOctIdx = 0;

		// The octave count is the base-2 logarithm of the smaller side divided by 100, truncated:
		// 512 by 400 gives min(2.36, 2) = 2, so octaves 0 to 2 are fetched; a side under 100 makes
		// it negative and no octave is requested.
		int maxNumberOfOctaves = (int) Math.min(
				Math.log(dicomStudyToRetrieve.getXSize() / 100.0)
						/ Math.log(2.0),
				Math.log(dicomStudyToRetrieve.getYSize() / 100.0)
						/ Math.log(2.0));

		octave = 0;
		boolean succeeded = false;
		while (octave <= maxNumberOfOctaves) {
			if (outOfMemory) {
				break;
			}
			slice = 0;
			while (slice < nbSlices) {
				if (outOfMemory) {
					break;
				}
				// Just to have a good progress bar
				int j = 0;
				// The bar moves within this element's share by the fraction of messages received
				// so far over the messages known so far, which grows as icons reveal each slice's
				// count.
				if (progressBarSumOct > 0) {

					j = (int) ((elementIndex + (float) progressBarOctIdx / progressBarSumOct)
							/ controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange.getRangePercentage() + controllerDisplayRange.getStartPercentage());
				} else {
					j = (int) ((float) elementIndex / controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange.getRangePercentage() + controllerDisplayRange.getStartPercentage());
				}

				if (dss != null) {
					dss.setControlerProgress(j, 1);
				}

				// A slice is fetched when its count is still unknown or when it has messages left;
				// e.g. a count of 4 stops fetching once message index 3 has arrived.
				if (indexOfLastMessageReceived[slice] < numberOfMessagesToReceive[slice] - 1
						|| numberOfMessagesToReceive[slice] == -1) {
					ctx.sliceIndex = slice;
					ctx.octaveIndex = octave;
					succeeded = false;
					try {
						// With a slice and octave set, mode 2 gathers all packets of this octave
						// into one buffer before returning.
						totalLength = retrieveNextPartOfImage(ctx, dss, null);
						succeeded = true;
					} catch (SecurityException se) {
						LOGGER.error(se.getMessage(), se);
						throw new RetrieveException(se);
					} catch (RemoteException re) {
						LOGGER.error(re.getMessage(), re);
						throw new RemoteException(ManageRemoteError(re.getMessage(),control));
					} catch (Exception e) {
						LOGGER.error("Network error in retrieving element packet : "
								+ e.getMessage(), e);
						throw new RetrieveException(e);
					} catch (OutOfMemoryError oeme) {
						LOGGER.error(oeme.getMessage(), oeme);
						outOfMemory = true;
						if (dss != null){
							dss.onOutOfMemory();
						}
					} catch (Error er) {
						LOGGER.error(er.getMessage(), er);
						throw new RetrieveException(er);
					} finally {
						// On failure the cache writing is cancelled and the spy stopped and
						// dropped, so the AbortException below then carries no spy.
						if (!succeeded) {
							if (dc.isDesplitter())
								dc.cancelDesplitter();
							if (dss != null) {
								dss.forceFinish();
								dss = null;
							}
						}
					}

					// Null means the controller was cancelled or the spy was dropped after a
					// failure; the element is abandoned either way.
					if (totalLength == null) {

						if (dc.isDesplitter()) {
							dc.cancelDesplitter();
						}

						throw new AbortException(dss);
					}

					// The first message of a slice starts with a GZIP-compressed object stream: a
					// fixed check value, the slice index and the number of planes; the message
					// count is planes + 1, so 3 planes give 4 messages.
					if (numberOfMessagesToReceive[slice] == -1) {
						ObjectInputStream ois = null;
						try {
							ois = new ObjectInputStream(
									new GZIPInputStream(
											new ByteArrayInputStream(
													totalLength)));
							if (ois.readInt() != 43520) {
								throw new Exception(
										"Bad magic number for icon of slice "
												+ slice);
							}
							if (ois.readInt() != slice) {
								throw new Exception(
										"Bad slice index for icon of slice "
												+ slice);
							}

							numberOfMessagesToReceive[slice] = ois.readInt() + 1;
							progressBarSumOct += numberOfMessagesToReceive[slice];
						} catch (Exception e) {
							LOGGER.error(e.getMessage(), e);
						} finally {
							try {
								ois.close();
							} catch (Exception e) {
							}
							ois = null;
						}
						ois = null;
					}

					if (useStudySpyThread && dss != null) {
						((dicomStudySpyMRLL) dss).refresh(totalLength, slice, octave);
					}

					indexOfLastMessageReceived[slice]++;
					progressBarOctIdx++;

					// Each message is appended to the cache file unless the spy has run out of
					// memory; a refused write cancels caching but not the display.
					if (dc.isDesplitter() && !dss.isOutOfMemory()){
						if (!dc.getDesplitter().addObject(totalLength)) {
							dc.cancelDesplitter();
						}
					}

					totalLength = null;
					// A spy that ran out of memory ends both loops at their next check and stops
					// caching, and the exception is raised only after the cache file has been
					// handled.
					if (dss != null && dss.isOutOfMemory()) {
						LOGGER.error("OUT OF MEMORY");
						outOfMemory = true;
						dss.setControlerInfoLine(
								Language.translate("Not enough memory to display this document"),
								1);
						if (dc.isDesplitter()) {
							dc.cancelDesplitter();
						}

					}
				}
				slice++;	
			}
			octave++;
		}
		// Closing finishes the cache file once every slice has been received.
		if (dc.isDesplitter()) {
			dc.closeDesplitter();
		}

		dicomStudyToRetrieve = null;

		if (outOfMemory) {
			throw new OutOfMemoryException();
		}

		return dss;
	}

	private dicomStudySpy retrieveEltUsingSliceMode(dicomStudy dicomStudyToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {

		boolean openViewer = params.isOpenViewer();
		boolean writeToCache = params.isWriteToCache();
		boolean useStudySpyThread = params.isUseStudySpyThread();
		HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		
		// Slice -1 makes the first call fetch the element header; the loop then asks for one
		// message per slice, starting at 0.
		ctx.octaveIndex = 0;
		ctx.sliceIndex = -1;
		byte[] partialBytes;
		try {

			partialBytes = retrieveNextPartOfImage(ctx, control, null);

		} catch (SecurityException | Error se) {
			LOGGER.error(se.getMessage(), se);
			throw new RetrieveException(se);
		} catch (RemoteException re) {
			LOGGER.error(re.getMessage(), re);
			throw new RemoteException(ManageRemoteError(re.getMessage(),control));
		} catch (Exception e) {
			LOGGER.error("Network error in retrieving element header : "
					+ e.getMessage());
			throw new RetrieveException(e);
		}

		// When caching, the parts are also written to the element's default location, and the
		// element's URL is pointed there.
		DicomCompressor dc = dicomStudyToRetrieve.getCompressor();
		if (writeToCache) {
			dc.setDesplitter(new Desplitter(
					basicElHeader.getDefaultUrl(dicomStudyToRetrieve.getId())));
			dicomStudyToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(dicomStudyToRetrieve.getId()));
		}

		dssParam dssparam = new dssParam(dicomStudyToRetrieve);
		dssparam.setForcedViewerParams(forcedViewerParams);
		dssparam.setElementHeader(partialBytes);
		dssparam.setStartStudySpy(useStudySpyThread);
		dssparam.setOpenViewer(openViewer);
		dssparam.setDocumentLoadedCallback(documentLoadedCallback);
		// The download strategy decides in which order the spy asks for slices.
		dssparam.setDownloadStrategy(params.getDownloadStrategy());
		dicomStudySpy dss = new dicomStudySpy(dssparam, control);

		if (!dicomStudyToRetrieve.isInstantiated()) {
			LOGGER.error("Error in starting dicomStudySpy");
			throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
		}

		int nbSlices = dicomStudyToRetrieve.getNbSlices();
		// One message is fetched per slice, in index order, and the bar advances by i out of
		// nbSlices within this element's share.
		for (int i = 0; i < nbSlices; i++) {
			if (dss != null) {
				updateProgress(elementIndex, (float) i / nbSlices, controllerDisplayRange, dss);
			}
			boolean succeeded = false;
			try {
				ctx.sliceIndex = i;
				partialBytes = retrieveNextPartOfImage(ctx, dss, null);

				succeeded = true;
			} catch (SecurityException se) {
				LOGGER.error(se.getMessage(), se);
				throw new RetrieveException(se);
			} catch (RemoteException re) {
				LOGGER.error(re.getMessage(), re);
				throw new RemoteException(ManageRemoteError(re.getMessage(),control));
			} catch (Exception e) {
				LOGGER.error("Network error in retrieving element packet : "
						+ e.getMessage());
				throw new RetrieveException(e);
			} catch (OutOfMemoryError oeme) {
				LOGGER.error(oeme.getMessage(), oeme);
				if (dss != null){
					dss.onOutOfMemory();
				}
				throw new OutOfMemoryException();
			} catch (Error er) {
				LOGGER.error(er.getMessage(), er);
				throw new RetrieveException(er);
			}finally {
				if (!succeeded) {
					if (dc.isDesplitter()) {
						dc.cancelDesplitter();
					}
					if (dss != null) {
						dss.forceFinish();
					}

					dicomStudyToRetrieve = null;
				}
			}

			// A null part means the controller asked to stop; caching is cancelled and the spy
			// handed back through AbortException.
			if (partialBytes == null) {

				if (dc.isDesplitter()) {
					dc.cancelDesplitter();
				}

				throw new AbortException(dss);
			}

			if (useStudySpyThread && dss != null) {
					dss.refresh(partialBytes, i);
			}

			// Each slice is appended to the cache file unless the spy has run out of memory; a
			// refused write cancels caching but not the display.
			if (dc.isDesplitter() && (dss==null || !dss.isOutOfMemory())){
				if (!dc.getDesplitter().addObject(partialBytes)){
					dc.cancelDesplitter();
				}
			}
		}
		if (dc.isDesplitter()) {
			dc.closeDesplitter();
		}

		return dss;
	}

	// Maps progress inside one element onto the caller's range: with start 20, range 60 and 4
	// elements, element 1 half done gives (1 + 0.5) / 4 * 60 + 20 = 42.5, shown as 42.
	void updateProgress(int elementIndex, float elementProgress,
			ControllerDisplayRange controllerDisplayRange, dicomStudySpy dss) {
		if (dss != null) {
			dss.setControlerProgress((int) ((elementIndex + elementProgress) / controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange
							.getRangePercentage() + controllerDisplayRange
							.getStartPercentage()),
							1);
		}
	}

	private void retrieveEltUsingPacketMode(basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control) throws RemoteException, RetrieveException, AbortException {
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		// The raw packets are written straight to the element's default cache location; no spy is
		// involved in this mode.
		PacketDesplitter packetDesplitter = new PacketDesplitter(
				basicElHeader.getDefaultUrl(elementToRetrieve.getId()));

		int currentPos = 0;

		// retrieveNextPartOfImage sets imageFinished when the server's position reaches the
		// element length.
		ctx.imageFinished = false;

		while (!ctx.imageFinished) {

			// A cancelled controller is checked before every packet; the partial file is cancelled
			// and the abort carries no spy.
			if (control != null
					&& (control.getControlersState() == 0 || control
					.getControlersState() == 1)) {
				packetDesplitter.cancel();
				throw new AbortException();
			}

			byte[] partialBytes;
			boolean succeeded = false;
			try {

				partialBytes = retrieveNextPartOfImage(ctx, control, null);
				succeeded = true;
			} catch (SecurityException | Error se) {
				LOGGER.error(se.getMessage(), se);
				throw new RetrieveException(se);
			} catch (RemoteException re) {
				LOGGER.error(re.getMessage(), re);
				throw new RemoteException(ManageRemoteError(re.getMessage(),control));
			} catch (Exception e) {
				LOGGER.error(
						"Network error in retrieving element packet : "
								+ e.getMessage(), e);
				throw new RetrieveException(e);
			} finally {
				if (!succeeded) {
					packetDesplitter.cancel();
				}
			}


			if (control != null
					&& !controllerDisplayRange.isDisplayProgressStateOnly()) {
				// The position is taken before the current packet is counted, so the bar lags one
				// packet: for a 3,000,000-byte element sent in 1,000,000-byte packets, 0 percent
				// shows after the first packet and 33 after the second.
				control.setControlerProgress((int) ((elementIndex + (float) currentPos
						/ ctx.elementLength)
						/ controllerDisplayRange.getNbElementsToRetrieve()
						* controllerDisplayRange.getRangePercentage() + controllerDisplayRange
						.getStartPercentage()), 1);
			}

			// write this buffer
			packetDesplitter.addByteArray(partialBytes);
			currentPos += partialBytes.length;
		}

		if (control == null
				|| (control != null && (control.getControlersState() != 0 || control
						.getControlersState() != 1))) {
			// Closing completes the cache file, and the element is then pointed at it.
			packetDesplitter.close();

			elementToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(elementToRetrieve.getId()));

		}

		packetDesplitter = null;

	}


	private dicomStudySpy retrieveEltUsingCodecV7Mode(
			basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params, boolean localDocument, DownloadContext ctx, int elementIndex, IControlable control,
			DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException,
			AbortException, RetrieveException, OutOfMemoryException, DicomHeaderCorruptedException {

		// Forwards with a full download rather than the header-only mammography computation.
		return retrieveEltUsingCodecV7Mode(elementToRetrieve, params, localDocument, ctx, elementIndex, control, documentLoadedCallback,
				false);
	}

    /**
     * This method retrieves one element in AEM1 from the pacs manager and then
     * creates a spy element which provides codec and element properties to the
     * dicomStudy. It also controls the transfer itself.
     *
     * @param elementToRetrieve The element to retrieve
     * @throws OutOfMemoryException not enough memory
     * @throws AbortException the retrieve was forced to abort (closed
     * controller....)
     * @throws RetrieveException any other exeption which cause the retrieve to
     * fail.
     * @throws RemoteException error recived from the server
     */
    private dicomStudySpy retrieveEltUsingCodecV7Mode(
            basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params,
            boolean localDocument, DownloadContext ctx,
            int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback, boolean mammoDicomHeaderComputationOnly)
            throws RemoteException, AbortException, RetrieveException, OutOfMemoryException, DicomHeaderCorruptedException {

        dicomStudySpy dss = null;
        byte[] partialBytes = null;
        VideoImageWindow videoWindow = null;
        ProgressModel videoProgressModel = null;
        boolean videoPlayerStarted = false;

        boolean openViewer = params.isOpenViewer();
        boolean writeToCache = params.isWriteToCache();
        boolean userStudySpyThread = params.isUseStudySpyThread();
        boolean stepByStep = params.isStepByStep();
        HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
        ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();

        // Video elements are detected from their photometric interpretation, not from the document
        // type, and take separate paths for files, progress and playback.
        boolean videoElement = DicomUtilities.isVideoPhotometricInterpretation(elementToRetrieve);

        InstantiatedEl element = null;
        ElBundle bundle = null;
        String elementUrl = null;
        // Only studies and bundles are handled; for any other element type element stays null.
        if (elementToRetrieve instanceof dicomStudy dicomStudy) {
            element = dicomStudy;

        } else if (elementToRetrieve instanceof ElBundle elBundle) {
            bundle = elBundle;
            element = bundle;
        }
        // The element's own URL is preferred and its backup URL used otherwise; local elements are
        // read from whichever is set.
        if (element instanceof basicElHeader) {
            basicElHeader beh = (basicElHeader) element;
            if (beh.getUrl() != null && !beh.getUrl().isEmpty()) {
                elementUrl = beh.getUrl();
            } else if (beh.getBackupURL() != null && !beh.getBackupURL().isEmpty()) {
                elementUrl = beh.getBackupURL();
            }
        }

        SplitterV7 splitterV7 = null;

        try {
            // Used only for local elements
            if (localDocument) {
                if (!videoElement) {
                    try {
                        File instanceFile = StorageUtilities.getFileFromUrl(elementUrl);
                        splitterV7 = new SplitterV7(element, instanceFile, true);
                    } catch (CodecV7.InvalidDocumentFormatException e) {
                        LOGGER.error(e.getMessage(), e);
                        throw new RetrieveException(e);
                    }
                }
            }

            // ========================
            // Let's retrieve the header
            // ========================
            ctx.octaveIndex = 0;
            // Slice -1 asks for the element header; its answer holds the header bytes at index 0,
            // a long array at 1 and a Long at 2, used below to build the codec.
            ctx.sliceIndex = -1; // header
            Vector<Object> elementHeader = null;
            try {
                elementHeader = (Vector<Object>) retrieveNextPartOfImageV7(ctx, control, splitterV7);
            } catch (SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException re) {
                LOGGER.error(re.getMessage(), re);
                throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            } catch (Throwable er) {
                LOGGER.error(er.getMessage(), er);
                throw new RetrieveException(er);
            }
            if (elementHeader == null) {
                throw new RetrieveException("Impossible to extract the document header from the file. Is the file corrupted ?");
            }

            // ===================================
            // Let's retrieve the compressor object
            // ===================================
            ICompressor compressor = element.getCompressor();

            // ===================================
            // Let's create a desplitter object
            // ===================================
            if (!localDocument) {
                element.setUrl(basicElHeader.getDefaultUrl(elementToRetrieve.getId()));
            }

            RandomAccessFile pureVideoFileRAF = null;
            File pureVideoFile = null;
            // Video data is written to a pure data file, next to the bundle when there is one, or
            // named from the element URL otherwise; the window is opened early so it can show
            // loading progress.
            if (videoElement) {
                if (bundle != null) {
                    pureVideoFile = new File(bundle.getPureDataFilename());
                } else {
                    // no bundle: derive the pure data file name from the element URL
                    pureVideoFile = new File(ElBundle.getPureDataFilename(elementToRetrieve.getUrl()));
                }

                videoProgressModel = new DefaultProgressModel();
                if (openViewer) {
                    videoWindow = VideoPlayingTools.openVideoWindow(element, pureVideoFile);
                    videoWindow.setLoadingProgressModel(videoProgressModel);
                }
            }

            // Caching is set up only for remote elements: video goes into the pure data file
            // through its own desplitter, other elements into the default cache location.
            if (writeToCache) {
                if (!localDocument) {
                    if (videoElement) {
                        Exception streamException;
                        try {
                            pureVideoFile.getParentFile().mkdirs();
                            pureVideoFileRAF = new SentinelRandomAccessFile(pureVideoFile, "rw");
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                            streamException = e;
                            throw new RetrieveException(streamException);
                        }

                        compressor.setDesplitter(new DesplitterV7Video(element, pureVideoFileRAF));

                    } else {
                        compressor.setDesplitter(new DesplitterV7(element));
                    }
                }
            }

            // ====================================
            // Let's retrieve the struct info object
            // ====================================
            ctx.sliceIndex = -2; // struct info
            try {
                partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, control, splitterV7);
            } catch (SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException re) {
                LOGGER.error(re.getMessage(), re);
                throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            } catch (Throwable er) {
                LOGGER.error(er.getMessage(), er);
                throw new RetrieveException(er);
            }

            /*
             * Preparation of the codec Can lead to a out of memory. In the current 
             * implementation this operation is done in a thread in an asynchronous 
             * manner but is managed serially by using a lock, a notify and a wait.
             * So, in our case, it should not really matter to run this part within the thread.
             * We keep it outside in order not to dig in the current lock mechanism
             */
            compressor.createCodecV7((long[]) elementHeader.elementAt(1), // DB ObligatoryData
                    (Long) elementHeader.elementAt(2), // DB OutputFormat
                    partialBytes);

            // The header-only mode decodes just the DICOM header of slice 0, hands it to the first
            // controller, which must be an IDecompressionListener, and returns null without
            // downloading any image; retrieveDM then sees no spy.
            if (mammoDicomHeaderComputationOnly) {
                DicomInstance dicomInstance = new dicomImage(0, 0);
                dicomInstance.setDicomHeader(((CodecV7) compressor.getCodec()).getDicomHeaderForSlice(0));
                ((IDecompressionListener) control.getAllControlers().get(0).getController()).refresh(dicomInstance, 0, 1, null);
                return null;
            }

            // The desplitter receives the same codec and header as the display, so the cache file
            // it writes holds a complete header.
            if (compressor.isDesplitter()) {
                // pass the codec to the desplitter
                ((DesplitterV7) compressor.getDesplitter()).setCodec(compressor.getCodec());

                // and the header
                ((DesplitterV7) compressor.getDesplitter()).addElementHeader(elementHeader);
            }

            // Only non-video studies get a spy; bundles and videos are downloaded without one, so
            // dss stays null for them.
            boolean useDicomStudySpy = (element instanceof dicomStudy) && !videoElement;

            if (useDicomStudySpy) {
                dssParam dssparam = new dssParam((dicomStudy) element);
                dssparam.setForcedViewerParams(forcedViewerParams);
                dssparam.setElementHeader((byte[]) elementHeader.elementAt(0));
                dssparam.setStartStudySpy(userStudySpyThread);
                dssparam.setOpenViewer(openViewer);
                dssparam.setDocumentLoadedCallback(documentLoadedCallback);

                dssparam.setDws(params.getDicomWindowSpy());
                dssparam.setDownloadStrategy(params.getDownloadStrategy());
                dss = new dicomStudySpy(dssparam, control);

            }

            if (useDicomStudySpy && !((dicomStudy) element).isInstantiated()) {
                LOGGER.error("Error in starting dicomStudySpy");
                throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
            }

            int nbSlices = 0;

            // Videos are cut into one slice per started mebibyte of the final blob: 5.5 MiB gives
            // 5 + 1 = 6 slices, and exactly 4 MiB gives 5.
            if (videoElement) {
                // one slice per started megabyte of the final blob
                nbSlices = (int) (element.getFinalBlobSize() / (1024 * 1024)) + 1;
                videoProgressModel.setMinimum(0);
                videoProgressModel.setMaximum(nbSlices);
            } else {
                nbSlices = element.getNbSlices();
            }

            // Number of slices we have to "call" in a same pooling request to decompression servers
            // to have all slices decompressed for the element.
            // Setting it to a value > 1 means that some slices will be partially downloaded and kept for later use 
            int imageDownloadBurstSize = thisLorratecApplication.getIntProperty("numberOfImagesDownloadedInOneRequest",
                    thisLorratecApplication.getDefaultNumberOfImagesDownloadedInOneRequest());

            // Videos are always fetched one slice per request so the data file grows in order.
            if (videoElement) {
                imageDownloadBurstSize = 1;
            }

            // Holds slices fetched together in one request but not yet consumed; each loop pass
            // consumes at most one of them.
            Vector<IndexedImageCodeStream> downloadCache = new Vector<>();

            boolean firstPacketHasBeenDecoded = false;
            /*
			 * Retrieve completely the digital document, compressing it in the
			 * meantime
			 */
            for (int i = 0; i < nbSlices; i++) {
                if (dss != null) {
                    updateProgress(elementIndex, (float) (i) / nbSlices, controllerDisplayRange, dss);
                }
                boolean succeeded = false;
                try {
                    // A new request is made only when every slice of the last burst has been
                    // consumed.
                    if (downloadCache == null || downloadCache.isEmpty()) {
                        Vector<Integer> indexes = null;
                        IDownloadStrategy strategy = null;
                        if (dss != null) {
                            strategy = dss.getDownloadStrategy();
                        }
                        if (strategy == null) {
                            // if no strategy was defined, we get back to the default behavior
                            indexes = new Vector<Integer>();
                            // Without a strategy the next consecutive slices are asked for, capped
                            // at the end: at i = 8 with 10 slices and a burst of 4 the indexes are
                            // 8 and 9.
                            for (int ii = i; ii < nbSlices && ii < i + imageDownloadBurstSize; ii++) {
                                indexes.addElement(ii);
                            }
                        } else {
                            // A strategy picks its own slices and order, limited to the smaller of
                            // the remaining slice count and the burst size.
                            indexes = strategy.getImageIndexesToDownload(element.getId(), Math.min(nbSlices - i, imageDownloadBurstSize));
                        }
                        DECOMPRESSION_LOGGER.info("download Strategy for (" + element.getId() + "): images to download = " + indexes);
                        ctx.sliceIndex = -1;
                        ctx.listOfSliceIndexes = indexes;
                        // An empty index list or a local video fetches nothing, so this pass
                        // consumes no slice and sliceIndex stays -1.
                        if (indexes == null || indexes.isEmpty()) {
                            //we do not want to go further. There's nothing really interesting to download at the moment
                        } else if (videoElement && localDocument) {
                            // local video: nothing to download
                        } else {
                            // The server, or the local splitter, answers a list of indexes with a
                            // Vector of indexed code streams; a negative index yields an entry
                            // with no code stream.
                            downloadCache = (Vector<IndexedImageCodeStream>) retrieveNextPartOfImageV7(ctx, dss, splitterV7);
                        }
                    }

                    succeeded = true;
                } catch (SecurityException se) {
                    LOGGER.error(se.getMessage(), se);
                    throw new RetrieveException(se);
                } catch (RemoteException re) {
                    LOGGER.error(re.getMessage(), re);
                    throw new RemoteException(ManageRemoteError(re.getMessage(), control));
                } catch (OutOfMemoryError oeme) {
                    LOGGER.error(oeme.getMessage(), oeme);
                    if (dss != null) {
                        dss.onOutOfMemory();
                    }

                    throw new OutOfMemoryException();
                } catch (Throwable er) {
                    LOGGER.error(er.getMessage(), er);
                    throw new RetrieveException(er);

                } finally {
                    if (!succeeded) {
                        if (compressor.isDesplitter()) {
                            compressor.cancelDesplitter();
                        }

                        if (dss != null) {
                            dss.forceFinish();
                        }

                        element = null;
                    }
                }

                // The slice index comes from the cached entry, not from i, so slices are handled
                // in the order the strategy asked for them.
                if (downloadCache == null || downloadCache.isEmpty()) {
                    ctx.sliceIndex = -1;
                    partialBytes = null;
                } else {
                    ctx.sliceIndex = downloadCache.firstElement().getIndex();
                    partialBytes = downloadCache.firstElement().getCodeStream();
                    downloadCache.removeElementAt(0);
                }

                // Abort if an expected slice is missing
                if ((partialBytes == null && ctx.sliceIndex != -1)
                        // or if the video window is no longer running
                        || ((videoWindow != null) && (videoWindow.getState(0) < 2))) {
                    // drop the partially written video file
                    if (videoElement) {
                        try {
                            pureVideoFileRAF.close();
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        pureVideoFile.delete();
                    }
                    if (compressor.isDesplitter()) {
                        compressor.cancelDesplitter();
                    }
                    throw new AbortException(dss);
                }

                // Non video case: refresh every retrieved slice
                // Video case: only the first slice is passed to the spy
                if (((!videoElement && (userStudySpyThread && dss != null && ctx.sliceIndex != -1))
                        ||
                        (videoElement && (userStudySpyThread && dss != null && ctx.sliceIndex == 0)))) {

                    dss.refresh(partialBytes, ctx.sliceIndex);
                }

                // Add the image to the desplitter (i.e. to the compressor)
                // This should include the partialBytes in the codec for future use
                if (compressor.isDesplitter() && (dss == null || !dss.isOutOfMemory()) && ctx.sliceIndex != -1) {
                    // Getting ready to add the new image (dicom bundle) to codec
                    if (((DesplitterV7) compressor.getDesplitter()).addImage(ctx, partialBytes)) {

                        if (videoElement) {
                            // -------------------------------------------------------------------
                            // Start playing the video once enough frames have been received
                            // -------------------------------------------------------------------
                            if ((openViewer && !firstPacketHasBeenDecoded) && (userStudySpyThread && ctx.sliceIndex >= STREAMING_PACKET_COUNT_BEFORE_PLAYER_START)) // wait for a few frames before starting playback
                            {
                                firstPacketHasBeenDecoded = true;

                                try {
                                    if (videoProgressModel != null) {
                                        videoProgressModel.stop();
                                    }
                                    videoWindow = VideoPlayingTools.startPlayingVideo(element, pureVideoFile,
                                            videoWindow);
                                    videoPlayerStarted = true;
                                } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                                    LOGGER.error(ex.getMessage(), ex);
                                    // don't warn user before the file is fully downloaded on a remote machine
                                }
                            }

                            // update progression
                            if (!videoPlayerStarted) {

                                // Update "controlable" progression bar (e.g. in ImageStudio)
                                control.setControlerProgress(
                                        controllerDisplayRange.getStartPercentage()
                                        + ((ctx.sliceIndex * controllerDisplayRange.getRangePercentage()) / nbSlices),
                                        1);

                                // Update the video loading progress model
                                videoProgressModel.setValue(ctx.sliceIndex);
                            }

                        }

                    } else {
                        // A refused write cancels caching for the rest of the element while the
                        // download itself goes on.
                        compressor.cancelDesplitter();

                    }
                } else {
                    // A local video has its whole file already, so it is played once, the first
                    // time this branch runs, and a corrupted file is reported to the user.
                    if (videoElement && localDocument && userStudySpyThread) {
                        if (openViewer && !firstPacketHasBeenDecoded) {
                            firstPacketHasBeenDecoded = true;

                            try {
                                VideoPlayingTools.startPlayingVideo(element, pureVideoFile,
                                        videoWindow);

                                videoPlayerStarted = true;
                            } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                                LOGGER.error(ex.getMessage(), ex);
                                LOGGER.error("Cached video cannot be played");

                                LorratecDialog.dialog(Language.translate("Cannot play video"),
                                        Language.translate("Corrupted video file, cannot play"),
                                        Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
                                        LorratecDialog.ICON_ERROR);
                            }

                        }
                    }
                }

                partialBytes = null;
            } // end of FOR (number of slices to retrieve) 

            // ----------------------------------------------------------------------------
            // PLAY THE VIDEO NOW (if not already done)
            // ----------------------------------------------------------------------------
            if (videoElement) {
                // Start player now
                if (((control != null) && !openViewer) || (stepByStep && openViewer && !videoPlayerStarted)) {
                    if (videoProgressModel != null) {
                        videoProgressModel.stop();
                    }

                    if (openViewer) {
                        try {
                            VideoPlayingTools.startPlayingVideo(element, pureVideoFile, videoWindow);

                            videoPlayerStarted = true;
                        } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                            LOGGER.error(ex.getMessage(), ex);
                            LOGGER.error("Not cached/not streamable video cannot be played");

                            LorratecDialog.dialog(Language.translate("Cannot play video"),
                                    Language.translate("Corrupted video file, cannot play"),
                                    Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
                                    LorratecDialog.ICON_ERROR);
                        }
                    }
                }
            }

            // The data file is closed before the desplitter so that the video file is complete
            // when the cache is finalised.
            if (pureVideoFileRAF != null) {
                try {
                    pureVideoFileRAF.close();
                } catch (Exception e) {
                }
            }

            if (compressor.isDesplitter()) {
                compressor.closeDesplitter();
            }

            // Videos have no spy to instantiate them, so the element is marked instantiated here
            // once its data is in place.
            if (videoElement) {
                element.setInstantiated(true);
            }

            return dss;
        } finally {
            // The local splitter is released on every exit path, including exceptions and the
            // header-only return.
            if (splitterV7 != null) {
                splitterV7.finish();
            }
        }
    }

    private Vector retrieveDM_initiateRemoteConnection(DocMM dmToRetrieve,
            IControlable control, boolean background,
            UserIdentification userIdentification)
    throws NoUrlException, RemoteException, NoDBconnectionException,
    InterruptedException {
        Message answer = null;

        Vector<?> elementsWithoutUrl = null;
        Vector elementsOffLine = null;
        List<?> storagePathsNotFound = null;
        Vector<?> remoteServerBackupedDocuments = null;
        DocMM newDmToRetrieve = null;
        // Read from the maxBitRate property; the server is told the maximum rate for this client's
        // downloads.
        int rate = getMaxBitRate();

        // A missing user identification fails before anything is sent; ManageRemoteError also
        // resets the progress bars.
        if (userIdentification == null) {
            throw new RemoteException(ManageRemoteError(
                    "momo.retrieveDM: error: application login == null",
                    control));
        }
        RetrieveDmMessage message = null;
        // The background variant adds a marker argument so the server can tell downloads that run
        // without a display.
        if (background) {
            message = new RetrieveDmMessage(thisSession.getSessionIdentifier(),
                    new DmIdentification(dmToRetrieve), rate,
                    userIdentification, "background");
        } else {
            message = new RetrieveDmMessage(thisSession.getSessionIdentifier(),
                    new DmIdentification(dmToRetrieve), rate,
                    userIdentification);
        }

        try {
            answer = mRmi.execute(message);

        } catch (final RemoteException re) {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(),
                    control));
        } catch (final Throwable re) {
            LOGGER.error(re.getMessage(), re);
            return null;
        }

        // The answer may hold up to four entries: elements without a URL, off-line information,
        // storage paths not found and a backup document pair; each later entry is optional, since
        // a missing one makes next() throw and that is caught and logged.
        final Iterator<?> answerIterator = answer.getImmutableIterator();
        final Object firstElement = answerIterator.next();
        if (firstElement instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) firstElement).getMessage());
            if ((((ErrorMessage) firstElement).getMessage() != null)
                    && ((ErrorMessage) firstElement).getMessage().startsWith(
                            "NO_DB:")) {
                throw new NoDBconnectionException(
                "Problem with the server: server has lost connection to the database");
            }
            throw new RemoteException(((ErrorMessage) firstElement)
                    .getMessage());
        }
        try {
            elementsWithoutUrl = (Vector<?>) firstElement;
        } catch (final Exception e) {
            LOGGER.error("Exception in retrieving Vector of ElementsWithoutUrl = "
                    + e.getMessage(), e);
            return null;
        }
        if (elementsWithoutUrl == null) {
            LOGGER.error("Invalid null Vector for ElementsWithoutUrl");
            return null;
        }

        try {
            elementsOffLine = (Vector) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn("ElementsOffLine not implemented by the server", t);
        }

        try {
            storagePathsNotFound = (Vector<?>) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn("StoragePathsNotFound not implemented by the server",
                    t);
        }

        try {
            remoteServerBackupedDocuments = (Vector<?>) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn(
                    "RemoteServerBackupedDocuments not implemented by the server",
                    t);
        }

        // Elements without a coded version are reported in a dialog, naming missing storage paths
        // when the server listed any, and deleted elements otherwise.
        if (!elementsWithoutUrl.isEmpty()) {
            LOGGER.info("No more coded versions for ["
                    + elementsWithoutUrl
                    + "]. Login = ["
                    + thisLorratecApplication.getUserIdentification()
                    .getDisplayedUserIdentification() + "]");

            if ((storagePathsNotFound != null) && !storagePathsNotFound.isEmpty()) {
                LOGGER.info("following storagePath are not present anymore on the server: "
                        + storagePathsNotFound);
                LorratecDialog
                .dialog(Language
                        .translate("Storage paths not found on the server"),
                        Language.translate("Following storage paths are not attached to the server any more")
                        + ":\n"
                        + storagePathsNotFound
                        + "\n"
                        + Language.translate("Please contact your IT departement."),
                        Language.translate("OK"), null, thisLorratecApplication
                        .getReferenceFrame(),
                        LorratecDialog.ICON_INFORMATION);

            } else {
                LorratecDialog
                .dialog(Language
                        .translate("Elements deleted on the server"),
                        Language.translate("Following element(s) not present on the server any more")
                        + ":\n"
                        + elementsWithoutUrl
                        + "\n"
                        + Language.translate("The elements have probably been deleted because of a lack of storage space."),
                        Language.translate("OK"), null, thisLorratecApplication
                        .getReferenceFrame(),
                        LorratecDialog.ICON_INFORMATION);
            }
            // When no element is left to download the retrieve stops with NoUrlException, whose
            // message lists the missing ids after a DICOM_QR: prefix.
            if (elementsWithoutUrl.size() == dmToRetrieve.getNumberElements()) {
                throw new NoUrlException("DICOM_QR:" + elementsWithoutUrl);
            }
        }

        /*
         * if a backup document exists, the server suggests opening this
         * document
         */
        if ((remoteServerBackupedDocuments != null)
                && (remoteServerBackupedDocuments.size() > 1)
                && (remoteServerBackupedDocuments.firstElement() instanceof String)
                && (remoteServerBackupedDocuments.get(1) instanceof DocMM)) {
            if (dmToRetrieve.getId().equals(remoteServerBackupedDocuments.firstElement())) {
                newDmToRetrieve = ((DocMM) remoteServerBackupedDocuments
                        .get(1));
            }

        }

        // The first entry of the off-line list is the server's policy for off-line data (LOST,
        // MANUAL_IT_GUY, DICOM_QR or LABEL:<name>) and any further entries are element ids.
        if ((elementsOffLine != null) && !elementsOffLine.isEmpty()) {
            final String policy = (String) elementsOffLine.elementAt(0);
            if ("LOST".equals(policy)) {
                if (elementsOffLine.size() >= 2) {
                    // The lost ids are listed in the dialog, cut down to 250 characters so a long
                    // list cannot overflow it.
                    final String elementsList = StringUtilities
                    .limitString(
                            StringUtilities
                            .concatenateStrings(
                                    elementsOffLine
                                    .subList(
                                            1,
                                            elementsOffLine
                                            .size()),
                                            ", "), 250);
                    LorratecDialog
                    .errorDialog(
                            thisLorratecApplication.getReferenceFrame(),
                            Language.translate("Elements deleted on the server"),
                            Language.translate("Following element(s) not present on the server any more")
                            + ":\n"
                            + elementsList
                            + "\n"
                            + Language.translate("The elements have probably been deleted because of a lack of storage space."));
                    // Only when every element is lost does the retrieve stop with NoUrlException;
                    // otherwise it continues with the remaining elements.
                    if ((elementsOffLine.size() - 1) == dmToRetrieve
                            .getNumberElements()) {
                        throw new NoUrlException("");
                    }
                }
            } else if (policy.startsWith("MANUAL_IT_GUY")) {
                LorratecDialog dialog = new LorratecDialog(Language
                        .translate("off-line documents"),
                        Language.translate("This series of images is currently off-line on the server.")
                        + "\n"
                        + Language.translate("Via this dialog box, you have the possibility to request your IT to put them on-line again.")
                        + "\n"
                        + Language.translate("Do you want to retrieve this series / this study / this patient or nothing ?"),
                        thisLorratecApplication.getReferenceFrame(), true);
                Vector<String> buttons = new Vector<String>();
                buttons.addElement(Language.translate("Series"));
                buttons.addElement(Language.translate("Study"));
                buttons.addElement(Language.translate("Patient"));
                buttons.addElement(Language.translate("Cancel"));
                dialog.setButtons(buttons);
                dialog.setIcon(LorratecDialog.ICON_QUESTION);
                dialog.setVisible(true);
                final OffLineDocumentMessage msg2 = new OffLineDocumentMessage(
                        thisSession.getSessionIdentifier());
                // Dialog results follow the button order: 0 series, 1 study, 2 patient, 3 cancel;
                // each missing identifier offers to fall back to the next smaller level.
                int result = dialog.getResult();
                if (result == 2) { // ask for patient's offline retrieval
                    boolean done = false;
                    for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                        if (!(bel instanceof ElMM)) {
                            continue;
                        }
                        final Patient pat = bel.getPatient();
                        if ((pat != null)
                                && (pat.getPrimaryIdentifierValue() != null)) {
                            msg2.putPatientID(pat
                                    .getPrimaryIdentifierValue());
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        if (LorratecDialog
                                .dialog(Language
                                        .translate("off-line documents"),
                                        Language.translate("Impossible to retrieve this patient: his identification number is not present in the images.")
                                        + "\n"
                                        + Language
                                        .translate("Retrieve the study ?"),
                                        Language.translate("OK"), Language
                                        .translate("Cancel"),
                                        thisLorratecApplication
                                        .getReferenceFrame(),
                                        LorratecDialog.ICON_QUESTION) == 0) {
                            result = 1;
                        } else {
                            result = 3; // exit
                        }
                    }
                }
                if (result == 1) { // ask for study's offline retrieval
                    boolean done = false;
                    for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                        if (!(bel instanceof ElMM)) {
                            continue;
                        }
                        // For a study request the exam index is preferred, and the study instance
                        // UID is used only when an element has no exam index.
                        final String ei = ((ElMM) bel).getExamIndex();
                        if ((ei != null) && !ei.isEmpty()) {
                            msg2.putExamIndex(ei);
                            done = true;
                            break;
                        } else {
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();

                            if ((studyIUID != null) && !studyIUID.isEmpty()) {
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }
                        }
                    }
                    if (!done) {
                        if (LorratecDialog
                                .dialog(Language
                                        .translate("off-line documents"),
                                        Language.translate("Impossible to retrieve this study: neither the studyIUID nor the accession number are present in the images.")
                                        + "\n"
                                        + Language
                                        .translate("Retrieve the series ?"),
                                        Language.translate("OK"), Language
                                        .translate("Cancel"),
                                        thisLorratecApplication
                                        .getReferenceFrame(),
                                        LorratecDialog.ICON_QUESTION) == 0) {
                            result = 0;
                        } else {
                            result = 3; // exit
                        }
                    }
                }
                if (result == 0) { // ask for document reference
                    msg2.putDocID(dmToRetrieve.getId());
                }
                // Any choice except cancel asks for the requester's contact details, remembers
                // them in the static field, sends the request and then always stops the retrieve
                // with InterruptedException; with cancel nothing is sent and the method goes on to
                // return its normal result.
                if (result != 3) {
                    final LorratecInputDialog input = new LorratecInputDialog(
                            Language.translate("Coordinates"),
                            Language.translate("Enter your coordinates (name, phone number) to be contacted when the document(s) will be on-line again."),
                            thisLorratecApplication.getReferenceFrame(),
                            nameToContactForOffLineRetrieval, true);
                    input.setButton(Language.translate("OK"));
                    input.setVisible(true);
                    nameToContactForOffLineRetrieval = input.getInputText();
                    msg2.putCoordinatesOfRequester(nameToContactForOffLineRetrieval);
                    Message answer2 = null; // first element == Boolean
                    try {
                        answer2 = mRmi.execute(msg2);

                    } catch (final RemoteException re) {
                        LOGGER.error(re.getMessage(), re);
                        throw new RemoteException(ManageRemoteError(re
                                .getMessage(), control));
                    } catch (final Throwable re) {
                        LOGGER.error(re.getMessage(), re);
                        return null;
                    }
                    if (answer2.first() instanceof ErrorMessage) {
                        LOGGER.error(((ErrorMessage) answer2.first()).getMessage());
                        if ((((ErrorMessage) answer2.first()).getMessage() != null)
                                && ((ErrorMessage) answer2.first()).getMessage()
                                .startsWith("NO_DB:")) {
                            throw new NoDBconnectionException(
                            "Problem with the server: server has lost connection to the database");
                        }
                        return null;
                    }
                    boolean ok = false;
                    try {
                        ok = ((Boolean) answer2.first()).booleanValue();
                    } catch (final Exception e) {
                        LOGGER.error("Exception in retrieving Boolean of OffLineDocumentRetrieve = " + e.getMessage(), e);
                        return null;
                    }
                    if (ok) {
                        LorratecDialog
                        .dialog(Language
                                .translate("off-line documents"),
                                Language.translate("The request has been successfully transfered to the server.")
                                + "\n"
                                + Language
                                .translate("You will be contacted as soon as they are available again."),
                                Language.translate("OK"), null,
                                thisLorratecApplication.getReferenceFrame(),
                                LorratecDialog.ICON_INFORMATION);
                    } else {
                        LorratecDialog.dialog(Language
                                .translate("off-line documents"), Language
                                .translate("Impossible to retrieve those off-line documents"),
                                Language.translate("OK"), null,
                                thisLorratecApplication.getReferenceFrame(),
                                LorratecDialog.ICON_ERROR);
                    }

                    throw new InterruptedException();
                }
            } else if ("DICOM_QR".equals(policy) && tmr.isTmrHE()) {

                // The external-archive route needs the defaultDicomRetrieveDestination property;
                // without it the error is only logged and the retrieve continues.
                if (!thisLorratecApplication
                        .getProperties("defaultDicomRetrieveDestination")
                        .isEmpty()) {
                    final LorratecDialog dialog = new LorratecDialog(Language
                            .translate("off-line documents"), Language
                            .translate("This series of images is currently off-line on the server.")
                            + "\n"
                            + Language
                            .translate("Via this dialog box, you have the possibility to query the external DICOM archive in order to have them on-line again.")
                            + "\n"
                            + Language
                            .translate("Do you want to retrieve this series / this study / this patient or nothing ?"),
                            thisLorratecApplication.getReferenceFrame(), true);
                    final Vector<String> buttons = new Vector<String>();
                    buttons.addElement(Language.translate("Series"));
                    buttons.addElement(Language.translate("Study"));
                    buttons.addElement(Language.translate("Patient"));
                    buttons.addElement(Language.translate("Cancel"));
                    dialog.setButtons(buttons);
                    dialog.setIcon(LorratecDialog.ICON_QUESTION);
                    dialog.setVisible(true);
                    final OffLineDocumentMessage msg2 = new OffLineDocumentMessage(
                            thisSession.getSessionIdentifier());
                    int result = dialog.getResult();
                    // Here cancel stops the retrieve at once, before any identifier is looked up.
                    if (result == 3) {
                        throw new InterruptedException();
                    }
                    if (result == 2) { // ask for patient's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final Patient pat = bel.getPatient();
                            if ((pat != null)
                                    && (pat.getPrimaryIdentifierValue() != null)) {
                                msg2.putPatientID(pat
                                        .getPrimaryIdentifierValue());
                                done = true;
                                break;
                            }
                        }
                        if (!done) {
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this patient: his identification number is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("Retrieve the study ?"),
                                            Language.translate("OK"),
                                            Language
                                            .translate("Cancel"),
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 1;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    if (result == 1) { // ask for study's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();

                            if ((studyIUID != null) && !studyIUID.isEmpty()) {
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }

                        }
                        if (!done) {
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this study: the studyIUID is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("Retrieve the series ?"),
                                            Language.translate("OK"),
                                            Language
                                            .translate("Cancel"),
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 0;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    // A series request needs both the series and the study instance UIDs from the
                    // same element.
                    if (result == 0) { // ask for series's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final String ei = ((ElMM) bel)
                            .getSeriesInstanceUID();
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();
                            if ((ei != null) && !ei.isEmpty() && (studyIUID != null)
                                    && !studyIUID.isEmpty()) {
                                msg2.putSeriesIUID(ei);
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }
                        }
                        if (!done) {
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this series: the seriesIUID is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("You will have to manually query/retrieve the external DICOM Archive"),
                                            Language.translate("OK"), null,
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 0;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    // The external query window is opened on the configured preset and prefilled
                    // with the request; the retrieve itself always stops with
                    // InterruptedException, as the data is still off line.
                    if (result != 3) {
                        qrPresetManager qrpm = qrPresetManager
                        .getPresetManager();
                        final QrInfo qrPreset = (QrInfo) qrpm
                        .getPreset(thisLorratecApplication
                                .getProperties("defaultDicomRetrieveDestination"));
                        if (qrPreset == null) {
                            LorratecDialog
                            .dialog(
                                    Language
                                    .translate("DICOM Retrieve"),
                                    (Language
                                            .translate("Impossible to find the DICOM retrieve preset") + " [" + thisLorratecApplication
                                            .getProperties("defaultDicomRetrieveDestination")
                                            + "]"),
                                            Language.translate("OK"), null,
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_ERROR);
                        } else {
                            final QueryRetrieve qr = new QueryRetrieve(qrPreset);
                            qr.setRetrieveData(msg2);
                            qr
                            .setCorrespondingElement(dmToRetrieve
                                    .getFirstElement());
                            qr.setVisible(true);
                        }
                        qrpm = null;
                        throw new InterruptedException();
                    }
                } else {
                    LOGGER.error("OfflineRetrieval DICOM_QR impossible because configuration variable 'defaultDicomRetrieveDestination' is missing or empty");
                }
            } else if (policy.startsWith("LABEL")) {
                // The label name is the text after the first colon, e.g. "LABEL:offline" gives
                // "offline"; only a public label of that name is applied, and the retrieve stops
                // in every case.
                if (policy.contains(":") && !policy.substring(policy
                        .indexOf(":") + 1).isEmpty()) {
                    final String labelName = policy.substring(policy
                            .indexOf(":") + 1);

                    final LabelList labels = ClientLabelManager
                    .getInstance().getAvailableLabels();
                    final Label label = labels.getPublicLabelFromName(labelName);
                    if (label != null) {
                        manageOfflineLabelPolicy(dmToRetrieve, label);
                    } else {
                        LOGGER.error("OfflineRetrieval LABEL impossible because the label ["
                                + labelName
                                + "] doesn't exist or is not public");
                    }
                } else {
                    LOGGER.error("OfflineRetrieval LABEL impossible because no label defined (LABEL:<labelName>)");
                }

                throw new InterruptedException();
            }
        }

        // Result layout read by initiateRemoteConnection: elements without a URL at index 0 and
        // the replacement document, or null, at index 1.
        final Vector<Object> result = new Vector<Object>();
        result.addElement(elementsWithoutUrl);
        result.addElement(newDmToRetrieve);
        return result;
    }

    // Synchronized so two concurrent retrieves cannot open this dialog at the same time; the
    // optimizer decides whether the user is asked again for an element whose level is already
    // known.
    private synchronized void manageOfflineLabelPolicy(DocMM dmToRetrieve, Label label) throws InterruptedException {
        final List<DocMM> docmms = new ArrayList<DocMM>();
        boolean interactWithUser = false;
        if (offlineRetrieveOptimizer.shouldAskUser(dmToRetrieve.getFirstElement())) {
            interactWithUser = true;
            final LorratecDialog dialog = new LorratecDialog(Language
                    .translate("off-line documents"),
                    Language.translate("This series of images is currently off-line on the server.")
                    + "\n"
                    + Language
                    .translate("Via this dialog box, you have the possibility to query the external DICOM archive in order to have them on-line again.")
                    + "\n"
                    + Language
                    .translate("Do you want to retrieve this series / this study or nothing ?"),
                    thisLorratecApplication.getReferenceFrame(), true);
            final Vector<String> buttons = new Vector<String>();
            buttons.addElement(Language.translate("Series"));
            buttons.addElement(Language.translate("Study"));
            buttons.addElement(Language.translate("Cancel"));
            dialog.setButtons(buttons);
            dialog.setIcon(LorratecDialog.ICON_QUESTION);
            dialog.setVisible(true);
            final int result = dialog.getResult();
            // Series labels just this document; study gathers every document of the same study
            // from the browser frame when it is a BorneGUI; cancel stops the retrieve.
            switch (result) {
            case 0: // ask for series's offline retrieval
                docmms.add(dmToRetrieve);
                offlineRetrieveOptimizer
                .addElementSeriesLevel(dmToRetrieve.getFirstElement());
                break;
            case 1: // ask for study's offline retrieval
                boolean done = false;

                if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
                    docmms.addAll(((BorneGUI) thisLorratecApplication
                            .getReferenceFrame())
                            .getAllDocsFromSameStudyAs(dmToRetrieve));
                }
                offlineRetrieveOptimizer
                .addElementStudyLevel(dmToRetrieve.getFirstElement());
                break;
            case 2: // exit
                throw new InterruptedException();
            default:
                break;
            }
        } else {
            docmms.add(dmToRetrieve);
        }
        // The label is applied through the browser's DMManager as a queued command, so the work is
        // done later and the user is told to try again in a few minutes.
        if (!docmms.isEmpty()) {
            final DMManager manager = DMManager.getBrowserDMManager();
            if (manager != null) {
                manager.setCommand(new AddAndRemoveLabelCommand(true, label, docmms), CommandPriority.PRIORITY_NORMAL);
                if (interactWithUser) {
                    LorratecDialog.infoDialog(thisLorratecApplication
                            .getReferenceFrame(),
                            Language.translate("Informations"),
                            Language.translate("The system is processing your request. Please, try again in a few minutes"));
                }
            }
        }
    }

    /*
     * Calls the server in order to start the retrieval of one element
     *
     * @param elId id of the element to be retrieved
     *
     * @throws RemoteException
     */
    private int retrieveDM_initiateRemoteElement(String elId, String server,
            IControlable control) throws RemoteException {

        Message answer = null;
        try {
            final RetrieveEmMessage msg = new RetrieveEmMessage(thisSession
                    .getSessionIdentifier(), elId, server);
            msg.setSecurityLevel(7);
            answer = mRmi.execute(msg);

        } catch (final RemoteException re) {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(),
                    control));

        } catch (final Exception re) {
            LOGGER
            .error(
                    "There's been a network error. momoRMIImpl.retrieveEM : "
                    + re.toString(), re);
            return -1;
        }

        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return -1;
        }

        return ((Integer) answer.first()).intValue();
    }

    // The disk-full dialog is only shown when a reference browser exists; otherwise only the log
    // records the event.
    private void outOfDiskSpace(Frame refFrame) {
        LOGGER.error("DISK FULL");
        if (ViewerManager.getReferenceBrowser() != null) {
            if (refFrame == null) {
                refFrame = thisLorratecApplication.getReferenceFrame();
            }
            LorratecDialog.diskFullDialog(refFrame);
        }
    }

  /**
   * loads several joined documents at once
   */
  public void retrieveDmForJoin(
          List<DocMM> docmms,
          Map offsetsViewer,
          dicomStudy newStudy,
          dicomWindowSpy dws,
          Controlable control,
          boolean pSaveToDisk,
          boolean useTMRManager,
          DMManager.DocumentLoadedCallback callback) throws NoUrlException, NoDBconnectionException, RemoteException, LorratecDBException, DicomHeaderCorruptedException
  {

    // Joins several documents into one study: one request prepares all remote documents, each
    // element then gets a header and a spy bound to newStudy at its slice offset, and repeated
    // passes pull missing parts until every started slice is complete.
    PERF_LOGGER.info("Start load joined document");

    int i, j, k, element;
    String tempString = null;
    DownloadContext ctx = null;
    dm tempDm = null;
    byte[] partialBytes = null;
    dicomStudy ds = null;
    dicomStudySpy dss = null;

    boolean onlyLocalDocs = false;
    // Elements that still have a coded version; their order fixes the per-element arrays and slice
    // offsets used below.
    Vector toDownload = new Vector(); // list of basicElHeaders to download, the other ones
    // have been deleted on the server
    // vectors containing 1 element for each element of each dm
    // i.e: numberOfMessagesToReceive contains the number of messages to receive for each element of each dm
    // indexOfLastMessage index of the last message received for each element of each dm

    Vector newDMs = new Vector();

    // pointers to the right splitters, desplitters, dms and dicomstudies FROM element id
    Map dmFromEl = new Hashtable();
    // Maps from element id to its working study and its spy, plus the id of the dm that owns each
    // element.
    Map dsFromEl = new Hashtable();
    Map dssFromEl = new Hashtable();
    // Parallel per-slice counters for all elements, indexed by element offset plus slice index:
    // messages expected and index of the last message received.
    Vector numberOfMessagesToReceive = new Vector();
    Vector indexOfLastMessageReceived = new Vector();

    // Splitters for local elements, keyed by element id; every exit path finishes them through
    // clearSplittersFromHashtable.
    Hashtable localSplitters = new Hashtable();

    Vector extractedPackets = null;
    Vector ElementsWithoutUrl = null;

    pingConnection();

    Message answer = null;

    // Create query message
    DmIdentificationList dmIds = new DmIdentificationList();

    DocMM theDoc = null;

    // Stays true only if every document is local; finishAllEm then sends nothing to the server.
    onlyLocalDocs = true;
    for (i = 0; i < docmms.size(); i++)
    {
      theDoc = docmms.get(i);
      if (theDoc.isLocalOrCache() == false)
      {
        dmIds.addElement(new DmIdentification(theDoc));
        onlyLocalDocs = false;
      }
    }
    theDoc = null;

    // All remote documents are prepared with a single request; the answer lists the element ids
    // that no longer have a URL.
    if (dmIds.size() > 0)
    {
      int rate = getMaxBitRate();

      UserIdentification user = thisLorratecApplication.getUserIdentification();

      RetrieveDmMessage msg = new RetrieveDmMessage(thisSession.getSessionIdentifier(), dmIds, rate, user);
      try
      {
        answer = mRmi.execute(msg);
      }
      catch (RemoteException re)
      {
        LOGGER.error(re.getMessage(), re);
        throw new RemoteException(ManageRemoteError(re.getMessage(), control));
      }
      catch (Exception re)
      {
        LOGGER.error(re.getMessage(), re);
        return;
      }

      if (answer.first() instanceof ErrorMessage)
      {
        LOGGER.error(((ErrorMessage) answer.first()).getMessage());
        if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:"))
        {
          throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
        }
        return;
      }

      // get the Vector of the elements without url
      try
      {
        ElementsWithoutUrl = (Vector) answer.first();
      }
      catch (Exception e)
      {
        LOGGER.error("Exception in retrieving Vector of ElementsWithoutUrl = " + e.getMessage(), e);
        return;
      }
      if (ElementsWithoutUrl == null)
      {
        LOGGER.error("Invalid null Vector for ElementsWithoutUrl");
        return;
      }
    }
    else
    {
      ElementsWithoutUrl = new Vector();
    }

    // create new dms and collect the elements to download
    DocMM docmm = null;
    dm newDM = null;
    Vector tempImagesPerElement = new Vector();
    boolean hasElements = false;
    boolean hasCodedVersion = false;

    Vector<DocMM> joinedDocs = new Vector<DocMM>();

    // Each input document is copied into a new dm; elements without a coded version are removed
    // from it, and a dm left empty is not joined.
    for (i = 0; i < docmms.size(); i++)
    {
      docmm = docmms.get(i);
      newDM = new dm(docmm);
      hasElements = false;
      for (element = 0; element < docmm.getNumberElements(); element++)
      {
        basicElHeader bel = docmm.getElementsVector().elementAt(element);
        String currentElID = bel.getId();
        if (bel instanceof dicomStudy)
        {
          dsFromEl.put(bel.getId(), newDM.getElement(currentElID));
        }
        hasCodedVersion = true;
        for (j = 0; j < ElementsWithoutUrl.size(); j++)
        {
          if (currentElID.compareTo((String) ElementsWithoutUrl.elementAt(j)) == 0)
          {
            hasCodedVersion = false;
          }
        }
        if (hasCodedVersion)
        {
          hasElements = true;
          toDownload.addElement(newDM.getElement(currentElID));
          // Every kept element is read as a 2D element for its slice count, which fixes its share
          // of the joined study.
          tempImagesPerElement.addElement((int) ((El2D) bel).getNbSlices());
          dmFromEl.put(currentElID, newDM.getId());
        }
        else
        {
          newDM.removeElement(currentElID);
          ElementsWithoutUrl.removeElement(currentElID);
        }
        bel = null;
      }
      if (hasElements)
      {
        newDMs.addElement(newDM);
        joinedDocs.addElement(newDM);
      }
      newDM = null;
    }
    // The joined study learns which documents it is built from before any slice arrives.
    newStudy.setJoinedDocuments(joinedDocs);
    docmm = null;

    // initialise the offsets for each dm according to the images per element
    int[] elOffsets = new int[tempImagesPerElement.size()];
    int[] imagesPerElement = new int[tempImagesPerElement.size()];
    if (tempImagesPerElement.size() > 0)
    {
      elOffsets[0] = 0;
      imagesPerElement[0] = ((Integer) tempImagesPerElement.elementAt(0)).intValue();
    }
    for (i = 1; i < tempImagesPerElement.size(); i++)
    {
      elOffsets[i] = elOffsets[i - 1] + ((Integer) tempImagesPerElement.elementAt(i - 1)).intValue();
      imagesPerElement[i] = ((Integer) tempImagesPerElement.elementAt(i)).intValue();
    }

    if (!ElementsWithoutUrl.isEmpty())
    {
      String elementsList = "";
      for (i = 0; i < ElementsWithoutUrl.size(); i++)
      {
        elementsList = elementsList + (String) ElementsWithoutUrl.elementAt(i);
      }
      LorratecDialog.dialog(Language.translate("Elements deleted on the server"),
              Language.translate("Following element(s) not present on the server any more") + ":\n" + elementsList + "\n" + Language.translate("The elements have probably been deleted because of a lack of storage space."),
              Language.translate("OK"), null,
              thisLorratecApplication.getReferenceFrame(),
              LorratecDialog.ICON_INFORMATION);
      if (ElementsWithoutUrl.size() == toDownload.size())
      {
        throw new NoUrlException();
      }
    }

    int[] transmMode = new int[toDownload.size()];
    int progressBarSumOct = 0, progressBarOctIdx = 0;

    for (element = 0; element < toDownload.size(); element++)
    {
      basicElHeader bel = (basicElHeader) toDownload.elementAt(element);
      String currentElID = bel.getId();
      String server = bel.getContainerTms();
      ds = (dicomStudy) dsFromEl.get(currentElID);
      // Remote elements get their mode from the server; local ones get a mode and a splitter
      // chosen from their compressor: codec V7, lossless multiresolution, JPEG 2000, or slice mode
      // otherwise.
      if (ds.isLocalOrCache() == false)
      {
        RetrieveEmMessage msg = new RetrieveEmMessage(thisSession.getSessionIdentifier(), currentElID, server);

        try
        {
          answer = mRmi.execute(msg);
        }
        catch (RemoteException re)
        {
          LOGGER.error(re.getMessage(), re);
          throw new RemoteException(ManageRemoteError(re.getMessage(), control));
        }
        catch (Exception re)
        {
          LOGGER.error("There's been a network error. momoRMIImpl.retrieveEM : " + re.getMessage(), re);
          clearSplittersFromHashtable(localSplitters);
          return;
        }

        if (answer.first() instanceof ErrorMessage)
        {
          LOGGER.error((((ErrorMessage) answer.first())).getMessage());
          clearSplittersFromHashtable(localSplitters);
          return;
        }

        transmMode[element] = ((Integer) answer.first()).intValue();
      } // download only if needed
      else
      {
        if (ds.getCompressor() instanceof DicomStudyCompressor && ds.getCompressor().getVersionOfCoded().equals("image.Lorratec.7"))
        {
          transmMode[element] = MODE_CODEC_V7;
          try
          {
            localSplitters.put(ds.getId(), new SplitterV7(ds, StorageUtilities.getFileFromUrl(ds.getUrl()), true));
          }
          catch (CodecV7.InvalidDocumentFormatException e)
          {
            LOGGER.error(ds.toString(), e);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
        }
        else if (ds.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless") && ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"))
        {
          transmMode[element] = 2;
          localSplitters.put(ds.getId(), new splitterMRLL(ds, StorageUtilities.getFileFromUrl(ds.getUrl())));
        }
        else if (ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG 2000"))
        {
          transmMode[element] = MODE_JPEG2000;
          localSplitters.put(ds.getId(), new SplitterJ2K(ds, StorageUtilities.getFileFromUrl(ds.getUrl())));
        }
        else if ((ds.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless") && ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0")) == false)
        {
          transmMode[element] = 1;
          splitter sp = new splitter(ds, StorageUtilities.getFileFromUrl(ds.getUrl()));
          localSplitters.put(ds.getId(), sp);
        }
      }
      // Each mode fetches its header, finds the owning dm, adds a cache writer when saving a
      // remote element, creates a spy bound to the joined study at the element's offset and seeds
      // the per-slice counters.
      switch (transmMode[element])
      {
        case 1:
        {
          ctx = new DownloadContext(currentElID, server);
          ctx.sliceIndex = -1;  // dummy get header ...
          ctx.transferMode = 1;
          try
          {
            partialBytes = retrieveNextPartOfImage(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          // The owning dm is found by id among the new dms; when none matches, the break leaves
          // this element without a spy or counters.
          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);
          if (pSaveToDisk && !(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
          {
            ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
            ds.getCompressor().setDesplitter(new Desplitter(ds.getUrl()));
          }

          // point to the right dicomstudy for this download

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpy(dssparam, control);

          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            // Slice mode sends exactly one message per slice.
            numberOfMessagesToReceive.addElement(new Integer(1));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          progressBarSumOct += ds.getNbSlices();
        } // case 1
        break;

        // MR-LL
        case 2:
        {
          ctx = new DownloadContext(currentElID, server);
          ctx.transferMode = 2;
          ctx.sliceIndex = -1; // dummy get header ...
          ctx.octaveIndex = -1;
          try
          {
            partialBytes = retrieveNextPartOfImage(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException | Error se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Exception e)
          {
            LOGGER.error("Network error in retrieving element header : " + e.toString(), e);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);
          if (pSaveToDisk && !(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
          {
            // The multiresolution cache file goes to the em directory under localHeaderPath, named
            // after the element id with a .tme suffix.
            ds.setUrl(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" + File.separator + currentElID + ".tme");
            ds.getCompressor().setDesplitter(new Desplitter(ds.getUrl()));
          }

          // point to the right dicomstudy for this download

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpyMRLL(dssparam, control);

          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            // Counts start unknown (-1) and are set from the icon header carried by each slice's
            // first message.
            numberOfMessagesToReceive.addElement(new Integer(-1)); // ne plus utiliser que "indexOfLastMessageReceived" pr connaitre l'état de ladownload !
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
        } // case 2
        break;

        //JPEG 2000
        case MODE_JPEG2000:
        {
          J2KRequest request = new J2KRequest();

          request.image = -1;

          ctx = new DownloadContext(currentElID, server);
          ctx.j2krequest = request;
          ctx.transferMode = MODE_JPEG2000;
          extractedPackets = null;
          DesplitterJ2K desplitter = null;
          boolean basisAvailableLocally = false;

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          DicomCompressor dc = ds.getCompressor();

          try
          {
            if (ds.getUrl() == null || ds.getUrl().isEmpty())
            {
              ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
            }

            // check if file is already there
            desplitter = new DesplitterJ2K(ds, pSaveToDisk);
            // As in single-document JPEG 2000 mode, a basis already stored on disk supplies the
            // header and codec and no server header is requested.
            basisAvailableLocally = desplitter.loadBasisFromDisk();
            if (basisAvailableLocally)
            {
              partialBytes = desplitter.getElementHeader();
              ((DicomStudyCompressor) dc).setCodec(desplitter.getCodec());
            }
            else
            {
              extractedPackets = retrieveNextPartOfJ2KImage(ctx, control, desplitter);
              if (extractedPackets.size() >= 4)
              {
                partialBytes = (byte[]) extractedPackets.elementAt(0);
              }
              desplitter = null;
            }
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          dsFromEl.put(currentElID, ds);

          if (basisAvailableLocally == false)
          {
            ((DicomStudyCompressor) dc).createJPEG2000Codec(
                    (long[]) extractedPackets.elementAt(1),
                    (long[]) extractedPackets.elementAt(2),
                    (byte[]) extractedPackets.elementAt(3));
            desplitter = new DesplitterJ2K(ds, (CodecJPEG2000) dc.getCodec(), ds.getUrl(),
                    (long[]) extractedPackets.elementAt(1),
                    (long[]) extractedPackets.elementAt(2),
                    (byte[]) extractedPackets.elementAt(3),
                    ((Long) extractedPackets.elementAt(4)).longValue(), pSaveToDisk);
          }
          dc.setDesplitter(desplitter);

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          dssparam.setAbortOnError(false);
          dssparam.setStepByStep(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpyJ2K(dssparam, control);
          if (ds.isInstantiated() == false)
          {
            LOGGER.error("error in starting dicomStudySpy");
            return;
          }
          // point to the right dicomstudy for this download
          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            // Each slice expects as many steps as the codec has resolutions for it.
            numberOfMessagesToReceive.addElement(new Integer(((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(i)));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          progressBarSumOct += ds.getNbSlices();
        } // case 3
        break;

        case MODE_CODEC_V7:
        {
          ctx = new DownloadContext(currentElID, server);
          ctx.sliceIndex = -1;  // dummy get header ...
          ctx.transferMode = MODE_CODEC_V7;

          Vector<Object> elementHeader = null;

          try
          {
            elementHeader = (Vector<Object>) retrieveNextPartOfImageV7(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);

          if (pSaveToDisk == true)  // only to create desplitter
          {
            if (!(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
            {
              ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
              ds.getCompressor().setDesplitter(new DesplitterV7(ds));
            }
          }

          ctx.sliceIndex = -2;
          try
          {
            partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          // The codec is built from the header entries and the structure information just fetched
          // with slice -2.
          ds.getCompressor().createCodecV7(
                  (long[]) elementHeader.elementAt(1),
                  (Long) elementHeader.elementAt(2),
                  partialBytes);

          if (ds.getCompressor().isDesplitter())
          {
            ((DesplitterV7) ds.getCompressor().getDesplitter()).setCodec(ds.getCompressor().getCodec());
            ((DesplitterV7) ds.getCompressor().getDesplitter()).addElementHeader(elementHeader);
          }

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader((byte[]) elementHeader.elementAt(0));
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);

          dss = new dicomStudySpy(dssparam, control);
          // point to the right dicomstudy for this download
          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());
          // A basic strategy is set up with the element's slice count, keyed by the ElMM id or the
          // text "null" when there is none, so the main loop can ask it which slice to fetch next.
          BasicDownloadStrategy basicDownloadStrategy = new BasicDownloadStrategy();
          basicDownloadStrategy.setNbImages(ds.getElMM() != null ? ds.getElMM().getId() : "null", ds.getNbSlices());
          dss.setDownloadStrategy(basicDownloadStrategy);

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            numberOfMessagesToReceive.addElement(new Integer(1));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          progressBarSumOct += ds.getNbSlices();
        } // case 4
        break;

        // An unknown mode releases the element on the server, unless it is local, and drops it
        // from the download list.
        default:
          if (!localSplitters.containsKey(currentElID))
          {
            try
            {
              FinishEmMessage msg = new FinishEmMessage(thisSession.getSessionIdentifier(), currentElID, ((basicElHeader) toDownload.elementAt(element)).getContainerTms());
              answer = mRmi.execute(msg);
            }
            catch (RemoteException re)
            {
              throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            }
            catch (Exception re)
            {
              LOGGER.error("There's been a network error. finishEm" + re.toString(), re);
              clearSplittersFromHashtable(localSplitters);
              return;
            }
            if (answer.first() instanceof ErrorMessage)
            {
              LOGGER.error(((ErrorMessage) answer.first()).getMessage());
              if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:"))
              {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
              }
              clearSplittersFromHashtable(localSplitters);
              return;
            }
          }
          toDownload.removeElement(toDownload.elementAt(element));
      } // switch(transmMode)
    }


    //======================================================================================================
    // download (most) of those images which we still need 
    //======================================================================================================

    boolean downloadFinished = false;
    boolean outOfMemory = false;
    // Passes over all elements and slices repeat until no started slice is missing messages;
    // running out of memory ends the inner loops.
    while ((downloadFinished == false))
    {
      for (element = 0; element < toDownload.size() && outOfMemory == false; element++)
      {
        basicElHeader bel = (basicElHeader) toDownload.elementAt(element);
        // The last created context is reused for every element; only its element id and server are
        // switched here.
        ctx.setElId(bel.getId(), bel.getContainerTms());
        for (int image = 0; image < imagesPerElement[element] && outOfMemory == false; image++)
        {
          boolean emergencyExit;
          boolean imageFinishedBeforeLastOctave;
          Vector oneImageOfOneElementExtractedPackets = null;

          if (progressBarSumOct > 0)
          {
            // The bar shows messages received over messages known, e.g. 30 of 120 gives 25.
            j = (int) ((float) 100.0 * ((float) progressBarOctIdx / (float) progressBarSumOct));
          }
          else
          {
            j = 0;
          }
          dss = (dicomStudySpy) dssFromEl.get(ctx.getElID());
          ds = (dicomStudy) dsFromEl.get(ctx.getElID());
          if (dss != null)
          {
            dss.setControlerProgress(j, 1);
          }
          int off = elOffsets[element] + image;
          if ((((Integer) indexOfLastMessageReceived.elementAt(off)).intValue() < ((Integer) numberOfMessagesToReceive.elementAt(off)).intValue() - 1)
                  || ((Integer) numberOfMessagesToReceive.elementAt(off)).intValue() == -1)
          {
            // get an element...
            ctx.transferMode = transmMode[element];
            ctx.sliceIndex = image;
            // For codec V7 the strategy, not the image loop variable, decides which slice is
            // fetched now and which one follows.
            if (ctx.transferMode == MODE_CODEC_V7 && dss.getDownloadStrategy() != null)
            {
              ctx.sliceIndex = dss.getDownloadStrategy().getImageIndexToDownload(ds.getId());
              ctx.nextSliceIndex = dss.getDownloadStrategy().getNextImageIndexToDownload(ds.getId());
            }

            // JPEG 2000 asks for every remaining resolution of the image in one request, by
            // targeting its last resolution.
            if (ctx.transferMode == MODE_JPEG2000)
            {
              ctx.j2krequest = new J2KRequest();
              ctx.octaveIndex = ((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(image) - 1;
              ctx.j2krequest.res = (short) ctx.octaveIndex;
              ctx.j2krequest.image = (short) image;
              ctx.j2krequest.imageHeaderNeeded = !(((DesplitterJ2K) ds.getCompressor().getDesplitter()).getCodec().imageHeaderSent[image]);
            }
            else
            {
              // Other modes ask for the next message index of the slice, so a slice at -1 asks for
              // message 0.
              ctx.octaveIndex = ((Integer) indexOfLastMessageReceived.elementAt(off)).intValue() + 1; // -1 -> 0
            }
            // Stays true unless the fetch completes or is interrupted, so the finally block tears
            // down every element's cache and spy when any other failure escapes.
            emergencyExit = true;
            imageFinishedBeforeLastOctave = false;
            try  // for one img of one el
            {

              if (ctx.transferMode == MODE_JPEG2000)
              {
                oneImageOfOneElementExtractedPackets = retrieveNextPartOfJ2KImage(
                        ctx, dss, (DesplitterJ2K) ds.getCompressor().getDesplitter());

                if (oneImageOfOneElementExtractedPackets != null)
                {
                  oneImageOfOneElementExtractedPackets.insertElementAt(ctx.j2krequest.copy(), 0);
                }
              }
              else if (ctx.transferMode == MODE_CODEC_V7)
              {
                partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, dss, (splitter) localSplitters.get(ctx.getElID()));
                if (partialBytes != null)
                {
                  if (dss.getDownloadStrategy() != null)
                  {
                    dss.getDownloadStrategy().setImageDownloaded(ds.getId(), ctx.sliceIndex);
                  }
                }
              }
              else // Standard
              {
                partialBytes = retrieveNextPartOfImage(ctx, dss, (splitter) localSplitters.get(ctx.getElID()));
              }
              emergencyExit = false;
            }
            catch (SecurityException se)
            {
              LOGGER.error(se.getMessage(), se);
              return;
            }
            catch (RemoteException re)
            {
              LOGGER.error(re.getMessage(), re);
              throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            }
            catch (OutOfMemoryError oeme)
            {
              LOGGER.error(oeme.getMessage(), oeme);
              outOfMemory = true;

              if (dss != null)
              {
                dss.onOutOfMemory();
              }
            }
            catch (InterruptedException e)
            {
              // As in single-document JPEG 2000 mode, an interruption means the image is already
              // complete, so no abort follows.
              imageFinishedBeforeLastOctave = true;
              emergencyExit = false;
              oneImageOfOneElementExtractedPackets = null;
            }
            catch (Throwable e)
            {
              LOGGER.error("network error in retrieving element packet : " + e.toString(), e);
              return;
            }
            finally
            {
              if (emergencyExit)
              {
                for (i = 0; i < toDownload.size(); i++)
                {
                  basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                  ds = (dicomStudy) dsFromEl.get(e.getId());
                  if (ds.getCompressor().isDesplitter())
                  {
                    ds.getCompressor().cancelDesplitter();
                  }
                  dss = (dicomStudySpy) dssFromEl.get(e.getId());
                  dss.forceFinish();
                }

                dsFromEl.clear();
                dsFromEl = null;
                dssFromEl.clear();
                dssFromEl = null;
                newDMs = null;
                clearSplittersFromHashtable(localSplitters);
              }
            }

            // A null result outside that case means the controller asked to stop: every cache
            // writer is cancelled, every spy stopped, the server released and the new dms aborted,
            // and the controller state read before teardown is restored.
            if ((ctx.transferMode == MODE_JPEG2000) && (oneImageOfOneElementExtractedPackets == null) && !imageFinishedBeforeLastOctave
                    || (ctx.transferMode != MODE_JPEG2000) && (partialBytes == null))
            {
              dss.setControlerInfoLine(Language.translate("Aborting server side") + " ...", 1);
              // it's serious, abort server side and check it.
              for (i = 0; i < toDownload.size(); i++)
              {
                basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                ds = (dicomStudy) dsFromEl.get(e.getId());
                if (ds.getCompressor().isDesplitter())
                {
                  ds.getCompressor().cancelDesplitter();
                }
                dss = (dicomStudySpy) dssFromEl.get(e.getId());
                dss.forceFinish();
              }
              finishAllEm(toDownload, onlyLocalDocs);
              if (dss != null)
              {
                dss.setControlerInfoLine(Language.translate("Aborting download") + " ...", 1);
              }
              int state = dss.getControlersState();
              try
              {
                abortingDownloads(newDMs);
              }
              catch (Exception e)
              {
                LOGGER.error("exception in abortingDownloads = " + e.getMessage(), e);
              }

              dsFromEl.clear();
              dsFromEl = null;
              dssFromEl.clear();
              dssFromEl = null;
              newDMs = null;
              clearSplittersFromHashtable(localSplitters);
              control.setControlerState(state, 1);
              return;
            }

            // Non-JPEG 2000 slices advance by one message; a JPEG 2000 slice jumps to its last
            // resolution because all of them were requested at once.
            if (ctx.transferMode != MODE_JPEG2000)
            {
              k = ((Integer) indexOfLastMessageReceived.elementAt(elOffsets[element] + image)).intValue() + 1;
            }
            else
            {
              k = ((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(image) - 1;
            }

            indexOfLastMessageReceived.setElementAt(new Integer(k), elOffsets[element] + image);


            // send the extracted message to the object
            switch (transmMode[element])
            {
              case 1:
              case MODE_CODEC_V7:
                dicomStudySpy dstemp1 = (dicomStudySpy) dssFromEl.get(bel.getId());
                dstemp1.refresh(partialBytes, image);
                break;
              case 2:
                // read the icon header of the slice
                int nbPlanes;
                // In multiresolution mode the first message of a slice carries the icon header,
                // checked against the same value written 43520 in retrieveEltUsingMultiresMode,
                // from which the slice's message count is set.
                if (((Integer) numberOfMessagesToReceive.elementAt(elOffsets[element] + image)).intValue() == -1)
                {
                  ObjectInputStream ois = null;
                  try
                  {
                    ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(partialBytes)));
                    if (ois.readInt() != 0xaa00)
                    {
                      throw new Exception("Bad magic number for icon of slice " + image + " of element [" + bel.getId() + "]");
                    }
                    if (ois.readInt() != image)
                    {
                      throw new Exception("Bad slice index for icon of slice " + image + " of element [" + bel.getId() + "]");
                    }
                    nbPlanes = ois.readInt();

                    k = nbPlanes + 1; // 0->1 1->2 2->3 ...
                    numberOfMessagesToReceive.setElementAt(new Integer(k), elOffsets[element] + image); // change number of messages to receive!

                    progressBarSumOct += k;
                    try
                    {
                      ois.close();
                    }
                    catch (Exception ee)
                    {
                      LOGGER.error(ee.getMessage(), ee);
                    }
                    ois = null;
                  }
                  catch (Exception e)
                  {
                    try
                    {
                      ois.close();
                    }
                    catch (Exception ee)
                    {
                      LOGGER.error(ee.getMessage(), ee);
                    }
                    ois = null;
                    LOGGER.error(e.getMessage(), e);
                  }
                } // icon
                dss = (dicomStudySpy) dssFromEl.get(bel.getId());
                ((dicomStudySpyMRLL) dss).refreshAndWait(partialBytes, image,
                        ((Integer) indexOfLastMessageReceived.elementAt(elOffsets[element] + image)).intValue());
                break;
              case MODE_JPEG2000:
                if (!imageFinishedBeforeLastOctave && dss != null)
                {
                  // The resolution count, octaveIndex + 1, goes in front of the packets as in
                  // single-document JPEG 2000 mode.
                  oneImageOfOneElementExtractedPackets.insertElementAt(ctx.octaveIndex + 1, 0);
                  ((dicomStudySpyJ2K) dss).refresh(oneImageOfOneElementExtractedPackets, image);
                }
                partialBytes = null;
                oneImageOfOneElementExtractedPackets = null;
                break;
              default:
            }
            progressBarOctIdx++;

            // at last add data to desplitter
            ds = (dicomStudy) dsFromEl.get(bel.getId());
            // Parts go to the cache writer after display; a refused write aborts the whole joined
            // download and releases the server.
            if (ds.getCompressor().isDesplitter())
            {
              // DESPLITTING

              if (ctx.transferMode != MODE_JPEG2000)
              {
                boolean addImageSuccess = false;
                if (ctx.transferMode == MODE_CODEC_V7)
                {
                  addImageSuccess = ((DesplitterV7) ds.getCompressor().getDesplitter()).addImage(ctx, partialBytes);
                }
                else
                {
                  addImageSuccess = ds.getCompressor().getDesplitter().addObject(partialBytes);
                }
                if (!addImageSuccess)
                {
                  for (i = 0; i < toDownload.size(); i++)
                  {
                    basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                    ds = (dicomStudy) dsFromEl.get(e.getId());
                    if (ds.getCompressor().isDesplitter())
                    {
                      ds.getCompressor().cancelDesplitter();
                    }
                    dss = (dicomStudySpy) dssFromEl.get(e.getId());
                    dss.forceFinish();
                  }
                  finishAllEm(toDownload, onlyLocalDocs);

                  dsFromEl.clear();
                  dsFromEl = null;
                  dssFromEl.clear();
                  dssFromEl = null;
                  newDMs = null;
                  clearSplittersFromHashtable(localSplitters);
                  return;
                }
              }
            }
          } // end of --- if image is not complete
        } // end of imges loop
      } //end of elements loop

      // check if download complete, if local docs are faster than remote ones, the first ones will have to 
      // wait for the second ones
      downloadFinished = true;
      for (i = 0; i < indexOfLastMessageReceived.size(); i++)
      {
        if ((((Integer) indexOfLastMessageReceived.elementAt(i)).intValue() != -1 ? true : false)
                && (((Integer) indexOfLastMessageReceived.elementAt(i)).intValue() < ((Integer) numberOfMessagesToReceive.elementAt(i)).intValue() - 1))
        {
          downloadFinished = false;
        }
      }
    }
    // close streams in desplitters
    for (element = 0; element < toDownload.size(); element++)
    {
      basicElHeader be = (basicElHeader) toDownload.elementAt(element);
      ds = (dicomStudy) dsFromEl.get(be.getId());
      dss = (dicomStudySpy) dssFromEl.get(be.getId());
      // Spies that ran out of memory are stopped at once, the others drain their queues; each is
      // then joined so the cache files are closed only after decoding ends.
      if (dss.isOutOfMemory())
      {
        dss.forceFinish();
      }
      else
      {
        dss.stopWhenEmpty();
      }
      try
      {
        if (dss != null)
        {
          dss.join();
        }
        if (dss != null)
        {
          if (dss.getError() != null)
          {
            LOGGER.error("WaitFinished [" + ds.getId() + "]", dss.getError());
          }
          else if (dss.isOutOfMemory())
          {
            LOGGER.error("WaitFinished [" + ds.getId() + "]");
          }
        }
      }
      catch (InterruptedException e)
      {
        LOGGER.error(e.getMessage(), e);
      }

      if (ds.getCompressor().isDesplitter())
      {
        ds.getCompressor().closeDesplitter();
      }
    }

    finishAllEm(toDownload, onlyLocalDocs);

    // Only documents fetched from a server have their headers saved, and they are registered with
    // TMRManager when asked.
    if (pSaveToDisk)
    {
      for (i = 0; i < newDMs.size(); i++)
      {
        // only for remote documents : store their headers
        if (((dm) newDMs.elementAt(i)).isLocalOrCache() == false)
        {
          ((dm) newDMs.elementAt(i)).saveHeaderOnlyToDisk();
          if (useTMRManager)
          {
            TMRManager.addDocument((dm) newDMs.elementAt(i));
          }
        }
      }
    }

    toDownload.removeAllElements();
    newDMs.removeAllElements();
    newDMs = null;
    dmFromEl.clear();
    dmFromEl = null;
    dsFromEl.clear();
    dsFromEl = null;
    dssFromEl.clear();
    dssFromEl = null;
    newDMs = null;
    numberOfMessagesToReceive.removeAllElements();
    numberOfMessagesToReceive = null;
    indexOfLastMessageReceived.removeAllElements();
    indexOfLastMessageReceived = null;
    System.gc();

    // reset client and server progress bars
    if (control != null)
    {
      control.setControlerInfoLine("", 1);
      control.setControlerProgress(-1, 1);
      control.setControlerInfoLine("", 2);
      control.setControlerProgress(-1, 2);
    }
    // Local splitters are finished last, after every spy has been joined.
    clearSplittersFromHashtable(localSplitters);

    PERF_LOGGER.info("End load joined document");
  }

    // Finishes every splitter so their files are released, then empties the table so a second call
    // does nothing.
    private void clearSplittersFromHashtable(Hashtable splitters) {
        splitter sp = null;
        Enumeration E = splitters.elements();

        while (E.hasMoreElements()) {
            sp = (splitter)E.nextElement();
            sp.finish();
        }

        sp = null;
        E = null;
        splitters.clear();
    }

    private byte[] retrieveNextPartOfImage(DownloadContext Dctx, IControlable control, splitter theSplitter) throws Exception, Error {
        Message answer = null;
        long length = 0;
        long where = 0;
        byte[] totalBytes = null;
        byte[] partialBytes = null;
        int currentPos = 0;
        // A cancelled controller (state 0 or 1) yields null before any request, which callers read
        // as an abort.
        if (control != null) {
            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                return null;
            }
        }

        switch (Dctx.transferMode) {
            // Packet mode: the reply carries the element length and the current position either as
            // Integers (3 entries) or as Longs at indexes 3 and 4 (5 or more entries), with the
            // bytes at index 2; the element is finished when the position reaches the length.
            case 0:
                GetNextPacketMessage msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), 0, 0);
                answer = this.mRmi.execute(msg);

                // A non-zero security status on the sent message fails with SecurityException, and
                // an ErrorMessage reply with Error, so callers can tell the two apart.
                if (msg.getSecurityStatus() == 0) {
                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage());
                    } else {
                        if (answer.size() == 3) {
                            length = ((Integer)answer.get(0)).intValue();
                            where = ((Integer)answer.get(1)).intValue();
                        } else if (answer.size() >= 5) {
                            length = ((Long)answer.get(3)).longValue();
                            where = ((Long)answer.get(4)).longValue();
                        }

                        Dctx.elementLength = length;
                        Dctx.imageFinished = where == length;
                        return (byte[])answer.get(2);
                    }
                } else {
                    throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                }
            // Slice mode reads one slice from the local splitter when there is one, and otherwise
            // asks the server; cancellation is checked again after the network call.
            case 1:
                if (control != null) {
                    if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                        return null;
                    }
                }

                if (theSplitter != null) {
                    return theSplitter.getIndexedByte(Dctx.sliceIndex);
                } else {
                    msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, 0);
                    msg.setSecurityLevel(7);
                    answer = this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() == 0) {
                        if (answer.first() instanceof ErrorMessage) {
                            throw new Error(((ErrorMessage)answer.first()).getMessage());
                        } else {
                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }

                            return (byte[])answer.first();
                        }
                    } else {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }
                }
            case 2:
                // With a slice or octave set, the octave arrives in several packets that are
                // copied into one buffer of the announced length until the position equals it: for
                // 250000 bytes sent as 100000, 100000 and 50000, the third packet ends the loop.
                if (Dctx.sliceIndex != -1 || Dctx.octaveIndex != -1) {
                    if (theSplitter != null) {
                        return ((splitterMRLL)theSplitter).getIndexedByte(Dctx.sliceIndex, Dctx.octaveIndex);
                    } else {
                        boolean octaveFinished = false;

                        Object firstElement;
                        for (; !octaveFinished; partialBytes = null) {
                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }

                            msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, Dctx.octaveIndex);
                            msg.setSecurityLevel(7);
                            answer = this.mRmi.execute(msg);
                            Iterator answerIterator = answer.getImmutableIterator();
                            firstElement = answerIterator.next();
                            if (msg.getSecurityStatus() != 0) {
                                throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                            }

                            if (firstElement instanceof ErrorMessage) {
                                throw new Error(((ErrorMessage)firstElement).getMessage());
                            }

                            length = ((Integer)firstElement).intValue();
                            if (totalBytes == null) {
                                totalBytes = new byte[(int)length];
                            }

                            where = ((Integer)answerIterator.next()).intValue();
                            if (where == length) {
                                octaveFinished = true;
                            }

                            partialBytes = (byte[])answerIterator.next();
                            System.arraycopy(partialBytes, 0, totalBytes, currentPos, partialBytes.length);
                            currentPos += partialBytes.length;
                        }

                        partialBytes = null;
                        return totalBytes;
                    }
                } else if (theSplitter != null) {
                    return ((splitterMRLL)theSplitter).getIndexedByte(Dctx.sliceIndex, Dctx.octaveIndex);
                } else {
                    msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, Dctx.octaveIndex);
                    msg.setSecurityLevel(7);
                    answer = this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() != 0) {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }

                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage());
                    }

                    return (byte[])answer.first();
                }
            default:
                throw new Exception("momo.retrieveNextPartOfImage: bad transmission mode : " + Dctx.transferMode);
        }
    }

    private Object retrieveNextPartOfImageV7(DownloadContext Dctx, IControlable control, splitter theSplitter) throws Exception, Error {
        Message answer = null;
        if (control != null) {
            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                return null;
            }
        }

        switch (Dctx.transferMode) {
            // Without a local splitter one message carries the slice, the next slice and the index
            // list, and the first reply entry is returned as is: a header Vector, the structure
            // bytes or a Vector of indexed code streams, depending on the request.
            case MODE_CODEC_V7:
                if (theSplitter == null) {
                    GetNextPacketMessage msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, 0, Dctx.nextSliceIndex, Dctx.listOfSliceIndexes);
                    msg.setSecurityLevel(7);
                    answer = this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() != 0) {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }

                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage() + " - " + Dctx);
                    }

                    if (control != null) {
                        if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                            return null;
                        }
                    }

                    return answer.first();
                } else if (Dctx.listOfSliceIndexes != null) {
                    Vector<IndexedImageCodeStream> listOfPackets = new Vector<IndexedImageCodeStream>();

                    for (Integer i : Dctx.listOfSliceIndexes) {
                        if (i >= 0) {
                            listOfPackets.addElement(new IndexedImageCodeStream(i, (byte[])((SplitterV7)theSplitter).getPackets(i, -1)));
                        } else {
                            listOfPackets.addElement(new IndexedImageCodeStream(i, null));
                        }
                    }

                    return listOfPackets;
                } else {
                    // Otherwise one slice, or the header (-1) or structure (-2) entry, is read
                    // from the local file.
                    return ((SplitterV7)theSplitter).getPackets(Dctx.sliceIndex, -1);
                }
            default:
                throw new Exception("momo.retrieveNextPartOfImageV7: bad transmission mode : " + Dctx.transferMode);
        }
    }

    private Vector retrieveNextPartOfJ2KImage(DownloadContext Dctx, IControlable control, DesplitterJ2K desplitterJ2K) throws Exception, Error {
        Message answer = null;
        switch (Dctx.transferMode) {
            case MODE_JPEG2000:
                if (control != null) {
                    if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                        return null;
                    }
                }

                // The header request can run before a session check, so a placeholder identifier
                // stands in when there is no session.
                String sessionId = thisSession == null ? "NO SESSION" : thisSession.getSessionIdentifier();
                if (Dctx.j2krequest != null) {
                    GetNextPacketMessage msg;
                    // Slice -1 is the header and basis request, answered by the server as one
                    // Vector.
                    if (Dctx.sliceIndex == -1) {
                        msg = new GetNextPacketMessage(sessionId, Dctx.getElID(), Dctx.getServer(), Dctx.j2krequest.getCoded(), null);
                        answer = this.mRmi.execute(msg);
                        if (msg.getSecurityStatus() != 0) {
                            throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                        }

                        if (answer.first() instanceof ErrorMessage) {
                            throw new Error(((ErrorMessage)answer.first()).getMessage());
                        }

                        if (control != null) {
                            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                return null;
                            }
                        }
                        return (Vector)answer.first();
                    } else {
                        // The request is expanded into the packet list it needs, the desplitter
                        // fills what it already holds locally, and only the rest is fetched and
                        // merged in; when fillLocalPackets returns null, all packets are fetched.
                        Vector packets = desplitterJ2K.parse(Dctx.j2krequest);
                        Vector remotePackets = desplitterJ2K.fillLocalPackets(packets, Dctx.sliceIndex);
                        if (remotePackets == null) {
                            remotePackets = packets;
                        }

                        if (!remotePackets.isEmpty()) {
                            msg = new GetNextPacketMessage(sessionId, Dctx.getElID(), Dctx.getServer(), Dctx.j2krequest.getCoded(), remotePackets);
                            msg.setSecurityLevel(7);
                            answer = this.mRmi.execute(msg);
                            if (msg.getSecurityStatus() != 0) {
                                throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                            }

                            if (answer.first() instanceof ErrorMessage) {
                                throw new Error(((ErrorMessage)answer.first()).getMessage());
                            }

                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }
                            desplitterJ2K.insertRemotePackets(packets, (Vector)answer.first(), Dctx);
                        }

                        remotePackets = null;
                        return packets;
                    }
                } else {
                    // Without a request object nothing is fetched, and callers treat the null like
                    // a cancellation.
                    return null;
                }
            default:
                throw new Exception("momo.retrieveNextPartOfJ2KImage: bad transmission mode : " + Dctx.transferMode);
        }
    }

    public boolean synchronizeHeader(dm toSend) throws momoException, RemoteException {
        try {
            if (this.thisSession == null) {
                this.createSession();
                if (this.thisSession == null) {
                    throw new momoNetworkException();
                }
            }

            // The reply is not examined: any completed call counts as success, and every failure
            // other than a RemoteException becomes momoNetworkException.
            SynchronizeDMMessage msg = new SynchronizeDMMessage(this.thisSession.getSessionIdentifier(), toSend);
            this.mRmi.execute(msg);
            return true;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.toString(), re);
            throw new momoNetworkException();
        }
    }

    public boolean sendDm(dm toSend, String replacedDocId, Vector<String> storageDestinations) throws momoNonRetryableException {

        try {

            // The send is bounded by the maxConnectionDuration property, one hour unless
            // configured; a non-retryable failure is rethrown and every other failure is logged
            // and reported as false.
            long maxDuration = thisLorratecApplication.getDurationProperty("maxConnectionDuration", "1 hour");
            return sendDm2(toSend, true, null, replacedDocId, storageDestinations, maxDuration);
        } catch (momoNonRetryableException nre) {
            throw nre;
        } catch (momoException | RemoteException | TimeoutException e) {
            LOGGER.error("sendDm(" + (toSend != null ? toSend.getId() : "null") + "): " + e.getMessage(), e);
        }
        return false;
    }

    // Sets the percentage and its message, e.g. 40 gives "40% files sent..."; it does nothing
    // outside graphical mode or before sendDm_internal has created a model.
    void setEmProgress(int value) {
        if (thisLorratecApplication.isGraphical()) {
            if (progressModel != null) {
                progressModel.setValue(value);
                progressModel.setMessage(value + "% files sent...");
            }
        }

    }

    public boolean sendDm2(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations, long maxCommunicationDuration) throws momoException, RemoteException, TimeoutException {
        return sendDm2(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, maxCommunicationDuration, false, "");
    }

    // Unique per call because of the random UUID, and the same key is attached to every message of
    // one transfer so the server can group them.
    private String getSendDmKey(DocMM document) {
        return (document != null ? document.getId() : "") + "-" + UUID.randomUUID();
    }

    public boolean sendDm2(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations, long maxCommunicationDuration, boolean isViaCommunity, String forwardHopSender) throws momoException, RemoteException, TimeoutException {
        TRANSFER_LOGGER.info("before sending " + (toSend != null ? toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: " + toSend.getFirstStudyIUID() : "null")
                + " to " + thisSession.getServerLogin()
                + "\n" + StringUtilities.getInlineStackTrace());
        // A duration of zero or less sends on the calling thread with no time limit.
        if (maxCommunicationDuration <= 0) {
            return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, isViaCommunity, forwardHopSender);
        }

        // A single-thread executor per call runs the send so the caller can stop waiting; finally
        // shuts it down with interrupts.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        // the worker thread takes the caller's name so that its log lines stay attributable
        final String threadName = Thread.currentThread().getName();
        // The worker takes the caller's thread name because sendDm_internal builds progress-model
        // names from the current thread's name.
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Thread.currentThread().setName(threadName);
                return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, isViaCommunity, forwardHopSender);
            }
        };

        Future<Boolean> future = executor.submit(callable);

        try {
            return future.get(maxCommunicationDuration, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RemoteException(e.toString());
        } catch (ExecutionException e) {
            // Failures of the worker are unwrapped so callers see the original momoException or
            // RemoteException; any other cause is logged and gives false.
            if (e.getCause() instanceof momoException) {
                throw (momoException)e.getCause();
            } else if (e.getCause() instanceof RemoteException) {
                throw (RemoteException)e.getCause();
            } else {
                LOGGER.error(e.getMessage(), e);
                return false;
            }
        } catch (TimeoutException e) {
            // On timeout the worker is interrupted and the caller gets a message in whole seconds,
            // e.g. 3600000 ms gives 3600 seconds.
            LOGGER.error(e.getMessage(), e);
            future.cancel(true);
            throw new TimeoutException("The destination hasn't given any answer in " + (maxCommunicationDuration / 1000) + " seconds ==> aborting");
        } finally {
            executor.shutdownNow();
        }
    }

    private boolean sendDm_internal(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations) throws momoException, RemoteException {
        return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, false, "");
    }

	private boolean sendDm_internal(final dm toSend, final boolean isNewDocument, LorratecSQL mLorratecSQL, final String replacedDocId,
			final Vector<String> storageDestinations, final boolean isViaCommunity, final String forwardHopSender) throws momoException, RemoteException {

		FileInputStream fis = null;

		final String key = getSendDmKey(toSend);
		boolean result = true;

		// obtain the file.
		File emFile = null;

		try {
			if (this.thisSession == null) {
				createSession();
				if (this.thisSession == null) {
					throw new momoNetworkException();
				}
			}

			// Elements flagged as having no coded version but holding a backup URL are reset
			// before the message is built.
			checkUrlBeforeForward(toSend);

			final SendDMMessage msg = new SendDMMessage(this.thisSession.getSessionIdentifier(), toSend, replacedDocId, storageDestinations);
			msg.setTransferKey(key);
			if (thisLorratecApplication.isGraphical()) {
				this.progressModelManager = thisLorratecApplication.getProgressModelManager();

				// Progress models are keyed per server and thread, so parallel sends to different
				// servers get separate bars; the title drops the server name when the thread name
				// already contains it.
				final String progressThreadId = this.thisSession.getServerName() + " " + Thread.currentThread().getName();
				final String progressTitle = StringUtils.isNotBlank(this.thisSession.getServerName())
						&& !Thread.currentThread().getName().contains(this.thisSession.getServerName()) ? progressThreadId : Thread.currentThread()
						.getName();
				final String progressName = "sendDm_" + progressThreadId;

				if (this.progressModelManager != null) {
					// per thread
					if (this.progressModelManager.getProgressModelMap() != null
							&& this.progressModelManager.getProgressModelMap().get(progressName) != null) {
						// An already registered model for this key is reused; otherwise a new one
						// is registered with the manager.
						this.progressModel = new FilteredUpdateProgressModel(this.progressModelManager.getProgressModelMap().get(progressName).getProgressModel(),
								50);
					} else {
						this.progressModel = new FilteredUpdateProgressModel(new DefaultProgressModel(), 50);
						this.progressModelManager.addProgressModel(progressName, this.progressModel.getProgressModel(), "--> " + progressTitle, true);
					}
				}
				String dmName = null;
				final basicElHeader bel = toSend.getFirstElement();
				if (bel != null && bel instanceof ElMM) {
					final Patient pat = bel.getPatient();
					if (pat != null) {
						dmName = pat.getName();
						if (dmName != null && dmName.isEmpty()) {
							dmName = null;
						}
					}
					if (dmName != null) {
						dmName = dmName + " - " + ((ElMM) bel).getExamIndex();
					}
				}

				if (dmName == null) {
					dmName = toSend.getName();
				}
			}
			// Thumbnails are loaded from the database only when the document has none and a
			// database access was given.
			if (!toSend.containsThumbnails()) {
				if (mLorratecSQL != null) {
					mLorratecSQL.getIcons(toSend);
				}
			}

			// dose data
			if (mLorratecSQL != null) {
				final basicElHeader tmHeader = toSend.getFirstElement();
				if (tmHeader instanceof El2D) {
					final El2D el2dTmHeader = (El2D) tmHeader;
					if (el2dTmHeader.getDoseSeries() == null) {
						try {
							final Integer elI = el2dTmHeader.getI();
							final String modality = el2dTmHeader.getModality();
							DoseSeries doseInformation;

							doseInformation = SeriesDoseFactory.createSeriesDoseInformation(modality);

							final RadiationDoseRetrieverSql sqlDoseRetriever = new RadiationDoseRetrieverSql(mLorratecSQL, elI);

							final List<Map<String, Object>> specificInfos = sqlDoseRetriever.getSpecificDoseInformationFor(elI,
									doseInformation.getModalityGroup());

							final Map<String, Object> globalInfo = sqlDoseRetriever.getGlobalDoseInformationFor(elI);

							// the global dose information is appended to the first image only.
							boolean addGlobal = true;
							for (final Map<String, Object> specificInfo : specificInfos) {
								final ImageDose imageDose = doseInformation.getImageDoseFactory().createImageDose(specificInfo);

								if (addGlobal) {
									imageDose.setGlobalDoseInformation(globalInfo);
									addGlobal = false;
								}
								doseInformation.addImageDose(imageDose);
							}

							if (doseInformation.isEmpty()) {
								doseInformation = null;
							}
							el2dTmHeader.setDoseSeries(doseInformation);
						} catch (final SeriesDoseFactory.UnsupportedModalityTypeException umte) {
							LOGGER.warn("Unsupported modality for document {} , skipping dose information creation: {}", el2dTmHeader.getId(),
									umte.getMessage());
						}
					}
				}
			}

			// If some recipients are external, parts of the document are cleaned out for the community audience.
			final List<String> externalRecipients = toSend.recipientsStillToDeliver.stream()
					.filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external"))
					.collect(Collectors.toList());
			final boolean hasExternalRecipients = CollectionUtils.isNotEmpty(externalRecipients);
			cleanDocumentForCommunitySending(toSend, hasExternalRecipients);

			// execute the message.
			Message answer;
			Vector list = null;
			try {
				answer = this.mRmi.execute(msg);

				if (answer.first() instanceof ErrorMessage) {
					LOGGER.error("Remote server error: " + ((ErrorMessage) answer.first()).getMessage());
					throw new RemoteException(((ErrorMessage) answer.first()).getMessage());
				}

				// The server's answer lists the element ids it still needs; without that list
				// every element is sent.
				list = (Vector) answer.get(0);
				if (answer.size() > 1) {
					if (answer.get(1) instanceof WarningMessage) {
						LOGGER.error("SERVER WARNING: " + answer.get(1));
					}
				}

			} catch (final RemoteException e) {
				throw e;
			} catch (final IllegalArgumentException e) {
				LOGGER.error("Unexpected error: " + e.getMessage(), e);
				if (e.toString().contains("Must restart the session")) {
					throw new RemoteException("Connection must be restarted");
				} else {
					throw new momoNonRetryableException();
				}
			} catch (final Exception re) {
				LOGGER.error("There's been a network error: " + re.getMessage(), re);
				// this is a network error.
				throw new momoNetworkException();
			}

			int time, i, j;
			fis = null;
			emFile = null;
			try {
				for (i = 0; i < toSend.getNumberElements(); i++) {
					try {
						final basicElHeader thisEm = toSend.getElementsVector().elementAt(i);

						// without a list from the server, every element is transferred.
						if (list == null || list.contains(thisEm.getId())) {

							if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
								this.progressModel.setValue(0);
								this.progressModel.setMessage(" ");
							}

							// The element's file is looked up in order: its URL, its backup URL,
							// the URL stored in the database, its default URL, then a file named
							// after its id in the em directory under localHeaderPath; none found
							// means momoCodedVersionNotFound.
							if (thisEm.getByteArray() == null) {
								emFile = null;

								// get the file URL
								String url = thisEm.getUrl();

								if (url == null || url.isEmpty()) {
									url = thisEm.getBackupURL();
								}

								if (url != null && !url.isEmpty()) {
									emFile = StorageUtilities.getFileFromUrl(url);
								} else {
									if (mLorratecSQL != null) {
										url = mLorratecSQL.getUrl(thisEm.getId());
										if (url != null && !url.isEmpty()) {
											thisEm.setUrl(url);
											emFile = StorageUtilities.getFileFromUrl(url);
										}
									}
								}

								if (emFile == null) {
									thisEm.setUrl(thisEm.getDefaultUrl());
									emFile = new File(thisEm.getUrl());

									if (!emFile.exists()) {
										// doesn't exist. Perhaps it is in the path, in the em directory ?
										thisEm.setUrl(thisLorratecApplication.getProperties("localHeaderPath")
												+ System.getProperty("file.separator") + "em"
												+ System.getProperty("file.separator") + thisEm.getId());
										emFile = new File(thisEm.getUrl());

										if (!emFile.exists()) {
											// the file cannot be found.
											emFile = null;
										}
									}
								}

								if (emFile == null) {
									LOGGER.error("Impossible to find the coded version of element [" + thisEm.getId() + "] (url=[" + thisEm.getUrl() + "], urlBackup=[" + thisEm.getBackupURL() + "]");
									throw new momoCodedVersionNotFound();
								} else {
									// An unreadable parent directory fails the send before the
									// file is opened.
									if (emFile.getParentFile() == null || !emFile.getParentFile().canRead()) {
										throw new momoException("Impossible to get the parent of file [" + emFile + " for doc " + thisEm.getId());
									}

									try {
										fis = new SentinelFileInputStream(emFile);
									} catch (final FileNotFoundException e) {
										throw new IOException("File : " + emFile.getAbsolutePath() + " cannont be read " + e.getStackTrace(), e);
									}
								}
							}

							// The file length is used when it can be read and is positive;
							// otherwise the final blob size from the header stands in.
							long emSize;
							try {
								emSize = emFile.length();
							} catch (final Throwable t) {
								LOGGER.error("trying to get the file size of [" + emFile + "] from element [" + thisEm + "]", t);
								emSize = -1;
							}
							if (emSize <= 0) {
								emSize = thisEm.getFinalBlobSize();
							}

							TRANSFER_LOGGER.info("Document " + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: "
									+ toSend.getFirstStudyIUID() + ": file size = " + emSize);

							// determine whether we need to send by packets.
							final int rate = getMaxBitRate();
							if (fis != null) {
								// Elements above one million bytes are split into floor(size /
								// 1000000) + 1 packets with the remainder last: 2,500,000 bytes
								// give 1,000,000, 1,000,000 and 500,000.
								if (emSize > 1000000L) {
									// packets needed: one per started megabyte, the last one holds the remainder.
									final double f = emSize / 1000000L;
									final int number = ((int) Math.floor(f)) + 1;
									byte[] transfert;

									if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
										this.progressModel.setMinimum(0);
										this.progressModel.setMaximum(100);
									}
									setEmProgress(0);

									// Backend instances record the transfer for monitoring, and
									// the matching removal after the loop gives its duration.
									if (thisLorratecApplication.isCurrentInstanceABackend() && getClientSession() != null) {
										TmsMonitoring.addDownload(getClientSession().getServerLogin(), getClientSession().getServerAddress(), toSend.getId(), emSize);
									}
									final Date overalStartTime = new Date();
									for (j = 0; j < number; j++) {
										final long transferedSize = j * 1000000L;
										final long absoluteValue = Math.abs(emSize - transferedSize);
										final long packetSize = Math.min(absoluteValue, 1000000L);
										transfert = new byte[(int) packetSize];

										if (fis == null) {
											System.arraycopy(thisEm.getByteArray(), j * 1000000, transfert, 0, transfert.length);
										} else {
											fis.read(transfert);
										}

										Date before;
										Date after;
										final SendNextPacketMessage m = new SendNextPacketMessage(this.thisSession.getSessionIdentifier(), thisEm.getId(), j, number,
												(int) emSize, transfert);
										m.setTransferKey(key);

										if (thisLorratecApplication.isGraphical()) {
											// The bar shows packets sent over packets, e.g. 3
											// packets give 33, 66 and 100.
											setEmProgress(((j + 1) * 100) / number);
										}

										try {
											TRANSFER_LOGGER.info("sendDm(" + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: "
													+ toSend.getFirstStudyIUID() + "): sending packet " + (j + 1) + "/" + number + " (" + emSize + " bytes)"
													+ " to " + this.thisSession.getServerLogin());

											before = new Date();
											answer = this.mRmi.execute(m);
											after = new Date();
										} catch (final RemoteException e) {
											// A full disk is recognised from the remote error
											// text: a server instance reports the destination as
											// full, another instance reports its own server as
											// full, through the watchdog when enabled or the
											// emergency display otherwise; the session is then
											// closed and the error rethrown.
											if (e.getMessage().contains("There is not enough space on the disk") || e.getMessage().contains("Write error")) {
												if (thisLorratecApplication.isCurrentInstanceTMServer()) {
													final String error = "Impossible to forward to server [" + this.thisSession.getServerLogin() + "] because it's in disk full";
													if (WatchdogManager.getInstance().isEnabled()) {
														LOGGER.error(error);
														WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
																"document_forward",
																"forward-to-" + this.thisSession.getServerLogin(),
																error);
													} else {
														System_Out_Display.addEmergency(error);
													}
												} else {
													final String error = "My current TMS is in disk full. Switching to secondary server";
													if (WatchdogManager.getInstance().isEnabled()) {
														LOGGER.error(error);
														WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
																"document_forward",
																"disk-full",
																error);
													} else {
														System_Out_Display.addEmergency(error);
													}
												}

												close();
											}
											throw e;
										} catch (final IllegalArgumentException e) {
											LOGGER.error(e.getMessage(), e);
											throw new momoNonRetryableException(e.getMessage(), e);
										} catch (final Exception re) {
											LOGGER.error("There's been a network error in momo.sendDM.sendNextPacket: " + re.toString(), re);

											// this is a network error.
											throw new momoNetworkException(re.getMessage(), re);
										}
										time = (int) (after.getTime() - before.getTime());

										// throttle to the maximum bit rate.
										if (rate != 0) {
											// The pause brings a packet up to the maxBitRate
											// property: 1,000,000 bytes at a rate of 2000 give
											// 8,000,000 / 2,000,000 = 4 s, so the thread sleeps
											// 4000 ms minus the call time; the integer division
											// means a rate of 10000 gives 0 and no pause.
											final int rateTime = (transfert.length * 8) / (1000 * rate);
											final int pause = (rateTime * 1000) - time;
											try {
												Thread.sleep(Math.max(pause, 0));
											} catch (final Exception e) {
												LOGGER.error(e.getMessage(), e);
											}
										}
									}

									if (thisLorratecApplication.isCurrentInstanceABackend() && getClientSession() != null) {
										TmsMonitoring.removeDownload(getClientSession().getServerLogin(), getClientSession().getServerAddress(), toSend.getId(),
												new Date().getTime() - overalStartTime.getTime(),
												emSize);
									}

									if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
										this.progressModel.setValue(100);
										this.progressModel.setMessage(" ");
									}
								} else {
									// em can be sent in one piece.
									byte[] transfert;

									if (fis == null) {
										transfert = thisEm.getByteArray();
									} else {
										transfert = new byte[(int) emSize];
										fis.read(transfert);
									}
									final SendNextPacketMessage m = new SendNextPacketMessage(this.thisSession.getSessionIdentifier(), thisEm.getId(), transfert);
									m.setTransferKey(key);

									try {
										TRANSFER_LOGGER.info("sending " + transfert.length + " bytes of " + thisEm.getId()
												+ (thisEm instanceof ElMM ? ", seriesIUID: " + ((ElMM) thisEm).getSeriesInstanceUID() + ", studyIUID: "
														+ ((ElMM) thisEm).getStudyInstanceUID() : "") + " to " + this.thisSession.getServerLogin());
										this.mRmi.execute(m);
									} catch (final RemoteException e) {
										throw e;
									} catch (final Exception re) {
										LOGGER.error("There's been a network error in momo.sendDM.sendNextPacket: " + re.getMessage(), re);
										// this is a network error.
										throw new momoNetworkException(re.getMessage(), re);
									}
								}
							}
						}
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
					fis = null;
				}
			} finally {
				if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
					this.progressModel.setValue(0);
					this.progressModel.setMessage("");
				}
			}
			try {
				// The finish message names the first element, which must be an ElMM, and passes
				// the recipients still to deliver and the community forwarding data.
				final FinishSendMessage m = new FinishSendMessage(this.thisSession.getSessionIdentifier(), false, isNewDocument, ((ElMM) toSend.getFirstElement()).getId(), 	toSend.recipientsStillToDeliver, isViaCommunity, forwardHopSender);
				m.setTransferKey(key);
				this.mRmi.execute(m);
				TRANSFER_LOGGER.info("sendDm(" + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: " + toSend.getFirstStudyIUID()
						+ "): finished");
			} catch (final MomoRMIException e) {
				// A finish reply mentioning DISK FULL is not worth resending, so it becomes
				// non-retryable; every other failure here is a network error.
				if (e.toString().contains("DISK FULL")) {
					throw new momoNonRetryableException(e.toString(), e);
				} else {
					throw new momoNetworkException(e.toString(), e);
				}
			} catch (final Throwable re) {
				LOGGER.error(re.getMessage(), re);
				throw new momoNetworkException(re.getMessage(), re);
			}
		} catch (final momoException | RemoteException e) {
			// momoException and RemoteException pass through unchanged; any other throwable is
			// logged and wrapped in momoException.
			throw e;
		} catch (final Throwable exce) {
			LOGGER.error(exce.getMessage(), exce);
			throw new momoException(exce + ":" + exce.getMessage(), exce);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final IOException ioe) {
				LOGGER.error(ioe.getMessage(), ioe);
			}
			mLorratecSQL = null;
			fis = null;
			emFile = null;
		}

		return result;
	}

	/**
	 * Strips information that is not meant for the community audience from the first element of the document, then audits the change.
	 *
	 * <br/>The following information is stripped:
	 * <br/> - template and measure status flags, community status and labels
	 * <br/> - room, reports and notes, depending on the tm.community.remove.* properties
	 *
	 * @param toSend document to be cleaned
	 * @param hasExternalRecipients whether the document has external recipients; nothing is done otherwise
	 */
	private void cleanDocumentForCommunitySending(final dm toSend, final boolean hasExternalRecipients) {
		// Works on the first element only, which must be an ElMM; every step taken is recorded in
		// the text that is audited at the end.
		if (hasExternalRecipients) {
			final ElMM elmm = (ElMM) toSend.getFirstElement();
			final StringBuilder stringBuilder = new StringBuilder();

			/*
			 * --- Status manipulations in ElMM ---
			 */

			String status = elmm.getStatus();
			// Template and measure status flags are removed wherever they appear in the status
			// text.
			status = StringUtils.remove(status, "[TMPPT]");
			status = StringUtils.remove(status, "[TMPER]");
			status = StringUtils.remove(status, "[TMPNO]");
			status = StringUtils.remove(status, "[MEASR]");

			elmm.setStatus(status);

			elmm.setCommunityStatus(null);

			stringBuilder.append("General cleaning done").append(System.getProperty("line.separator"));
			// Each of room, notes and reports is removed unless its tm.community.remove property
			// is set to false; labels and community status are always removed.
			final boolean removeRoom = thisLorratecApplication.getBooleanProperty("tm.community.remove.room", true);
			final boolean removeNotes = thisLorratecApplication.getBooleanProperty("tm.community.remove.notes", true);
			final boolean removeReports = thisLorratecApplication.getBooleanProperty("tm.community.remove.reports", true);

			final String mContainerTms = elmm.getContainerTms();
			// The site becomes the container server address after its first dot, e.g.
			// "tms1.site-a" gives "site-a"; without a dot the whole address is kept.
			if (StringUtils.isNotEmpty(mContainerTms)) {
				elmm.setSite(mContainerTms.substring(mContainerTms.indexOf('.') + 1).trim());
			}

			if (removeRoom) { //if false from site property, will not remove room from the document
				stringBuilder.append("Room removed").append(System.getProperty("line.separator"));
				elmm.setRoom("");
			}

			stringBuilder.append("Labels removed").append(System.getProperty("line.separator"));
			elmm.getLabels().clear();

			if (removeReports) {
				stringBuilder.append("Report information removed").append(System.getProperty("line.separator"));
				elmm.setReportStatus(0); //reset status
				elmm.setReportDoctor(null);
				elmm.setReportComment(null);
				elmm.setReportDate(null);
				elmm.setPathology(null);
			}

			if (removeNotes) {
				stringBuilder.append("Notes removed").append(System.getProperty("line.separator"));
				elmm.setCommunityStatus(null);
				elmm.setNotes(new ArrayList<>());
				elmm.setNoteMessages(new ArrayList<>());
			}

			// A failure to build or send the audit record is only logged, so cleaning never blocks
			// the send.
			try {
				final AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateClientSideBuilder(this.thisSession, elmm)
						.withSerieInstance(StringUtils.trim(elmm.getSeriesInstanceUID()), elmm.getDmRef().getId(), stringBuilder.toString())
						.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SERIES);
				Auditor.audit(auditorBuilder);
			} catch (final Exception e) {
				LOGGER.error("Impossible to construct the audit element", e);
			}
		}
	}

	public DicomUidList getDicomUidList(final DicomUidList uids) throws momoException, RemoteException {
		try {
			if (this.thisSession == null) {
				createSession();
				if (this.thisSession == null) {
					throw new momoNetworkException();
				}
			}

			final GetDicomUidListMessage msg = new GetDicomUidListMessage(this.thisSession.getSessionIdentifier(), uids);

			try {
				// Unlike most requests here, an ErrorMessage reply is turned into a
				// RemoteException carrying the server text.
				final Message answer = this.mRmi.execute(msg);

				if (answer.first() instanceof ErrorMessage) {
					LOGGER.error("Error:" + ((ErrorMessage) answer.first()).getMessage());
					throw new RemoteException(((ErrorMessage) answer.first()).getMessage());
				}
				return (DicomUidList) answer.get(0);
			} catch (final RemoteException e) {
				throw e;
			} catch (final IllegalArgumentException e) {
				LOGGER.error(e.getMessage(), e);
				throw new momoNonRetryableException(e.getMessage(), e);
			} catch (final Exception re) {
				LOGGER.error("There's been a network error: " + re.toString(), re);
				// this is a network error.
				throw new momoNetworkException(re.getMessage(), re);
			}
		} catch (final momoException | RemoteException e) {
			throw e;
		} catch (final Throwable exce) {
			LOGGER.error(exce.getMessage(), exce);
			throw new momoException(exce + ":" + exce.getMessage(), exce);
		}
	}


    /**
     * This method checks if there is a backupurl for the element and it checks if it has to code the
     * document (NoMoreCodedVersion)
     *
     * @param toSend The DocMM to check
     */
    private void checkUrlBeforeForward(DocMM toSend) {
        // Nothing to do for a null or empty document.
        if (toSend == null || toSend.getNumberElements() == 0) {
            return;
        }

        // Elements flagged as having no coded version but holding a non-empty backup URL have the
        // flag cleared; elements without a backup URL keep it.
        for (basicElHeader bel : toSend.getElementsVector()) {
            if (bel.getNoMoreCodedVersion() && bel.getBackupURL() != null && !bel.getBackupURL().isEmpty()) {
                // change NoMoreCodedVersion to false so the DocMM gets coded
                bel.setNoMoreCodedVersion(false);
            }
        }
    }


    public boolean deleteDm(Vector docs, boolean deleteOnAllServers, Controlable c) throws Exception {
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return (false);
            }
        }
        pingConnection();
        boolean result = true;

        try {
            for (int i = 0; i < docs.size(); i++) {
                DocMM docmm = (DocMM) docs.elementAt(i);
                if (c != null) {
                    // Only controller state 0 cancels this loop, before the next deletion, and
                    // already deleted documents stay deleted.
                    if (c.getControlersState() == 0) {
                        c.setControlerInfoLine(Language.translate("Operation canceled"), 1);
                        return (false);
                    }
                    c.setControlerInfoLine(Language.translate("Deleting document " + (i + 1) + "/" + docs.size()), 1);
                    // The bar shows documents handled so far, e.g. the second of 4 starts at 25.
                    c.setControlerProgress((i * 100) / docs.size(), 1);
                }
                // One delete message per document; a refused delete makes the overall result false
                // but the loop goes on.
                if (!sendDeleteMessage(docmm.getId(), docmm.getContainerTms(), thisLorratecApplication.getUserIdentification(), deleteOnAllServers, docmm.getUniquePatient().getName())) {
                    result = false;
                }
            }

        } catch (RemoteException re) {
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        } catch (IllegalAccessException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error(re.getMessage(), re);

            result = true;
        }
        return (result);
    }

    public boolean sendDeleteMessage(String id, String server, UserIdentification userIdentification, boolean deleteOnAllServers, String patientName) throws Exception {

        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return (false);
            }
        }
        // Besides the document and server, the message carries the user, the all-servers flag, the
        // lorratecName property and the patient name.
        DeleteMessage m = new DeleteMessage(thisSession.getSessionIdentifier(), id, server, userIdentification, deleteOnAllServers,
                thisLorratecApplication.getProperties("lorratecName"), patientName);

        Message answer = mRmi.execute(m);

        // An error reply starting with "NO_DB:" throws; any other error reply gives false.
        if (answer.first() instanceof ErrorMessage) {
            if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }
            return (false);
        } else
            return (true);
    }

    private void pingConnection() throws RemoteException {

        // Only active when the testingConnection property is true; otherwise this method does
        // nothing.
        if (thisLorratecApplication.getBooleanProperty("testingConnection", false)) {

            boolean resultPing = false;
            try {
                resultPing = PingSimulator.ping(thisSession.getServerAddress());
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }

            if (!resultPing) {
                LOGGER.error("No network connection to (" + thisSession.getServerAddress() + ").");
                throw new RemoteException(Language.translate("No network connection to") + " (" + thisSession.getServerAddress() + ").\n"
                        + Language.translate("If the problem persists, contact your local network administrator"));
            } else
                try {
                    // After a successful ping the thread sleeps timeAfterPing seconds; a missing
                    // or malformed property is only logged.
                    int pause = thisLorratecApplication.getIntProperty("timeAfterPing");
                    Thread.sleep(1000 * pause);
                } catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException | InterruptedException e) {
                    LOGGER.error(e.getMessage(), e);
                }

        }
    }

    public void close() {
        try {
            // The close event is fired first, through the same manager choice as the open event.
            if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default")) {
                clientSessionsManager.getEventProducer().fireEvent(new MomoCloseEvent(this));
            } else {
                ClientSessionManager.getEventProducer().fireEvent(new MomoCloseEvent(this));
            }
            if (mRmi != null) {
                if (thisSession != null) {
                    LOGGER.debug("Closing the session. Server=" + thisSession.getServerName() + " Id=" + thisSession.getSessionIdentifier());
                } else {
                    LOGGER.warn("Closing a null session");
                }
                mRmi.close();
            }
            if (reportStatusListener != null) {
                try {
                    // Forced unexport, so the listener stops receiving callbacks even while a call
                    // is in progress.
                    UnicastRemoteObject.unexportObject(reportStatusListener, true);
                } catch (NoSuchObjectException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            if (thisSession != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("Failed to close the session, but it will never be used again. Server=" + thisSession.getServerName() + " Id=" + thisSession.getSessionIdentifier(), e);

                } else {
                    LOGGER.warn("Failed to close the session, but it will never be used again. Server=" + thisSession.getServerName() + " Id=" + thisSession.getSessionIdentifier());
                }
            } else {
                LOGGER.warn("Failed to close the session, but it will never be used again. ", e);
            }
        } finally {
            // Runs whatever failed above, so the next request through a method that checks for a
            // null session reconnects instead of reusing a dead proxy.
            mRmi = null;
            thisSession = null;
            reportStatusListener = null;
        }
    }

    public ClientSession getClientSession() {
        return (thisSession);
    }

    public MomoRMI getInterface() {
        return (mRmi);
    }

    // Returns 0 when maxBitRate is unset; a malformed value is logged and also gives 0, and 0
    // disables the pause in the packet loop.
    private int getMaxBitRate() {
        int rate = 0;
        try {
            rate = thisLorratecApplication.getIntProperty("maxBitRate", 0);
        } catch (LorratecProperties.PropertyNumberFormatException e) {
            LOGGER.warn("no correct BitRateXFert value [" + thisLorratecApplication.getProperties("maxBitRate") + "]", e);
        }
        return (rate);
    }

    dm abortingDownload(dm d, int controlerState) throws InterruptedException {
        // With state 0 the document's children are killed, and if that reports success the
        // download ends with InterruptedException; otherwise the dm is marked with state 1 and
        // returned as a partial result.
        if (controlerState == 0) {
            if (d.killChildren()) {
                throw new InterruptedException("Aborting download of :" + d.getId());
            }
        }
        d.setState(1);
        return (d);
    }


    void abortingDownloads(Vector dms) {
        int i = 0;
        dm tempDm = null;


        if (dms == null) {
            return;
        } else {
            // Dialogs are made non-interactive while each dm's children are killed so no prompt
            // blocks the abort; the previous setting is restored afterwards, also when an
            // exception escapes.
            boolean applicInteractive = thisLorratecApplication.isUserInteractive();
            try {

                for (i = 0; i < dms.size(); i++) {
                    tempDm = (dm) dms.elementAt(i);
                    // Set the dialogs non interactive
                    thisLorratecApplication.setUserInteractive(false);
                    tempDm.killChildren();
                    thisLorratecApplication.setUserInteractive(applicInteractive);

                    tempDm = null;
                }
            } catch (Exception e) {
                thisLorratecApplication.setUserInteractive(applicInteractive);
                throw e;
            }
            // Set the dialogs interactive
            thisLorratecApplication.setUserInteractive(applicInteractive);
        }
    }

    // Tells the server one element's download is over; a failed call is only logged, but an error
    // reply starting with "NO_DB:" throws.
    void finishEm(String elId, String server) throws NoDBconnectionException {

        FinishEmMessage message = new FinishEmMessage(thisSession.getSessionIdentifier(), elId, server);
        message.setSecurityLevel(7);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (Exception re) {
            LOGGER.error(re.getMessage(), re);

            return;
        }

        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }
        }

        return;

    }

    /**
     * Notifies the server that all downloads of the specified DocMM have begun or have failed. The
     * entity state is updated accordingly.
     *
     * @param els A collection of ElementIdentification instances uniquely identifying the entities to clean up.
     */
    boolean finishAllEm(Vector els, boolean local) throws NoDBconnectionException {
        if (els == null) {
            return (false);
        }

        if (local == false) {
            // One message releases every element in the list.
            FinishEmMessage msg = new FinishEmMessage(thisSession.getSessionIdentifier(), new FinishEmMessage.EmIdentificationList(els));

            Message answer = null;
            try {
                answer = mRmi.execute(msg);
            } catch (Exception re) {
                LOGGER.error(re.getMessage(), re);
                return (false);
            }

            if (answer.first() instanceof ErrorMessage) {
                LOGGER.error(((ErrorMessage) answer.first()).getMessage());
                if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                    throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
                }
                return (false);
            }
        }
        return (true);
    }


    /**
     * Forwards a message to recipient addresses, a document, eventualy a document may have no patient
     * identity
     *
     * @param doc A MailMessage instance to forward to other LORRATEC Recipients.
     * @return true if the forward succeeded, false otherwise
     */
    public boolean forward(DocMM doc) throws Exception {
        return (forward(doc, false));
    }

    /**
     * Forwards a message to recipient addresses, a document, eventualy a document may have no patient
     * identity
     *
     * @param doc A MailMessage instance to forward to other LORRATEC Recipients.
     * @return true if the forward succeeded, false otherwise
     */
    public boolean forward(DocMM doc, boolean viaCommunity) throws Exception {
        if (doc == null) {
            return (false);
        }
        if (thisSession == null) {
            createSession();

            if (thisSession == null) {
                return (false);
            }
        }
        DocMM toSend;
        // A dm is copied into a plain DocMM before it is wrapped in the message; any other DocMM
        // is sent as is.
        if (doc instanceof dm) {
            DocMM docMM = new DocMM();
            docMM.copyFrom(doc);
            toSend = docMM;
        } else
            toSend = doc;

        ForwardMessage message = new ForwardMessage(thisSession.getSessionIdentifier(), toSend, viaCommunity);

        Message answer = null;
        try {

            answer = mRmi.execute(message);
        } catch (RemoteException e) {
            LOGGER.error("There's been a network error. " + e.getMessage(), e);
            throw e;

        } catch (momoInvalidAddressException e) {
            LOGGER.error("Invalid addresses. " + e.getMessage(), e);
            LOGGER.error("Forward:" + e.toString());
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error. " + re.getMessage(), re);
            return false;
        } catch (Error e) {
            LOGGER.error("Error in forward document. " + e.getMessage(), e);
        }
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return (false);
        }
        return (true);
    }

    /**
     * Manage errors of the momo interface
     *
     * @param INmessage - Message of the error
     * @param control - controlable whose info lines and progress bars are reset
     */
    private String ManageRemoteError(String INmessage, IControlable control) {
        if (control != null) {
            control.setControlerInfoLine("", 1);
            control.setControlerProgress(-1, 1);
            control.setControlerInfoLine("", 2);
            control.setControlerProgress(-1, 2);
        }
        LOGGER.error("RemoteException = [" + INmessage + "], clientSession = " + thisSession);
        if (INmessage.contains("NoRouteToHost")) {
            return Language.translate("No network connection to") + " (" + thisSession.getServerAddress() + ").\n"
                    + Language.translate("If the problem persists, contact your local network administrator");
        } else if (INmessage.contains("java.net.ConnectException")) {
            return Language.translate("TM-Server probably not running") + " (" + thisSession.getServerAddress() + ").\n"
                    + Language.translate("If the problem persists, contact your local IT manager");
        } else {
            return Language.translate("Impossible to connect the TM-Server.") + Language.translate("Try to reconnect to find the origin of the problem.") + "["
                    + INmessage + "]";
        }
    }


    public boolean getThumbnails(Vector docs) throws Exception {

        // Without a proxy this returns false at once, before any reconnection is tried.
        if (mRmi == null) {
            return false;
        }
        if (thisSession == null) {
            createSession();

            if (thisSession == null) {
                return (false);
            }
        }
        GetThumbnailMessage message = null;
        Message answer;
        try {
            message = new GetThumbnailMessage(thisSession.getSessionIdentifier(), docs);
            message.setSecurityLevel(7);
            answer = null;
        } catch (Exception e) {
            LOGGER.error("error in creating the Message: " + e.getMessage(), e);
            return false;
        }
        try {
            answer = mRmi.execute(message);
        } catch (RemoteException re) {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        } catch (Exception re) {
            LOGGER.error("There's been a network error getheader." + re.getMessage(), re);
            return (false);
        }

        // A successful answer holds the thumbnail count first and then one element id and one icon
        // byte array per thumbnail.
        Iterator<?> answerIterator = answer.getImmutableIterator();
        Object firstElement = answerIterator.next();
        if (firstElement instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) firstElement).getMessage());
            if (((ErrorMessage) firstElement).getMessage() != null && ((ErrorMessage) firstElement).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }

            return (false);

        }

        int nbThumbs = 0;

        try {
            // A count that cannot be read stays 0, and the method then reports false.
            nbThumbs = ((Integer) firstElement).intValue();
        } catch (Exception e) {
            LOGGER.error("Error: " + e.getMessage(), e);
        }
        if (nbThumbs == 0) {
            return false;
        }

        try {
            Map h = new Hashtable<>(nbThumbs);

            // the answer holds pairs of element id and icon bytes
            for (int i = 0; i < nbThumbs; i++) {
                h.put(answerIterator.next(), answerIterator.next());
            }

            for (int i = 0; i < docs.size(); i++) {
                DocMM doc = (DocMM) docs.elementAt(i);

                // Icons are set only on elements that provide icons and whose id appears in the
                // answer.
                for (basicElHeader bel : doc.getElementsVector()) {
                    if (h.get(bel.getId()) != null && bel instanceof IIconProvider) {
                        ((IIconProvider) bel).setIcon((byte[]) h.get(bel.getId()));
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error: " + e.getMessage(), e);
        }

        answer = null;

        return true;
    }

    public Vector getBackupPaths() throws Exception {
        Message answer = null;
        Vector bp = null;

        try {
            // Relies on an existing session; there is no reconnection step here.
            answer = mRmi.execute(new GetbackupPathsMessage(thisSession.getSessionIdentifier()));
        } catch (RemoteException re) {
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        } catch (Throwable re) {
            LOGGER.error("There's been a network error " + re.getMessage(), re);

            return (null);
        }

        if (answer.first() instanceof ErrorMessage) {

            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }
            return (null);

        }
        try {
            bp = (Vector) answer.first();
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            return (null);
        }

        return (bp);
    }

    public boolean backupElements(Vector bqes) throws Exception {

        BackupElementMessage message = null;
        Message answer;
        try {
            // Relies on an existing session; there is no reconnection step here.
            message = new BackupElementMessage(thisSession.getSessionIdentifier(), bqes);
            answer = null;
        } catch (Exception e) {
            LOGGER.error("error in creating the Message: " + e.getMessage(), e);
            return false;
        }
        try {
            answer = mRmi.execute(message);
        } catch (RemoteException re) {
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            return (false);
        }
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");

            }

            return false;
        } else
            return true;

    }


    public void getMailboxOnRemoteServers(UserIdentification useIdentification, TmRequest request, MailboxDisplayer md, ICancelMonitor cancelMonitor,
                                          List<RemoteSearchServerInfo> remoteSearchServers) throws Exception {
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return;
            }
        }
        pingConnection();

        if (mRmi == null) {
            throw new LorratecDBException();
        }

        // Servers are queried one after the other, each with its own query id, and a cancel
        // request stops the loop before the next server.
        for (RemoteSearchServerInfo serverInfo : remoteSearchServers) {

            if (cancelMonitor != null && cancelMonitor.isCanceled()) {
                break;
            }

            md.mailboxSummaryQuerying(serverInfo);

            String server = serverInfo.getLogin();
            Message answer = null;

            String queryId = QueryIdStoreClient.getInstance().generateAndStoreUniqueQueryId(server);
            try {
                RemoteSearchRequestMessage message = new RemoteSearchRequestMessage(thisSession.getSessionIdentifier(), useIdentification, request, server, queryId);
                answer = mRmi.execute(message);
                // An error from one server is handed to the displayer and the loop moves on to the
                // next server.
                if (ErrorMessage.isErrorMessage(answer)) {
                    int code = ErrorMessage.getErrorMessageCode(answer);
                    String msg = ErrorMessage.getErrorMessageString(answer);
                    LOGGER.error("Error occurred in momo.getList " + msg);
                    md.mailboxSummaryError(serverInfo, code, msg);
                } else {
                    md.setMailboxSummary((Vector) answer.first(), null, serverInfo, cancelMonitor);
                }
            } catch (IllegalArgumentException iae) {
                LOGGER.error("Unexpected error: " + iae.getMessage(), iae);
                if (iae.toString().contains("Must restart the session")) {
                    throw new RemoteException("Connection must be restarted");
                } else {
                    throw new momoNonRetryableException(iae.getMessage(), iae);
                }
            } catch (RemoteException re) {
                throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
            } finally {
                // The query id is removed whatever the outcome, so cancelMailboxSummaryCommand
                // only sees queries still running.
                removeQueryId(queryId);
            }
        }

        // The displayer is told the search is over even when the loop was cancelled.
        md.mailboxSummaryFinished(null, false);
    }

    public void checkIfReportStatusUpdatable(UpdateReportStatusInfo info) throws RemoteException,
            LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
        CheckIfReportStatusUpdatableMessage message = new CheckIfReportStatusUpdatableMessage(thisSession.getSessionIdentifier(), info);
        try {
            Message answer = mRmi.execute(message);
            if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
                String msg = ((ErrorMessage) answer.first()).getMessage();
                LOGGER.error(msg);
                throw new momoInternalErrorException(msg);
            }
            return;
        } catch (RemoteException | LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException re) {
            throw re;
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            throw new RemoteException(t.toString(), t);
        }
    }

    public Message updateReportStatus(UpdateReportStatusInfo info, Controlable control, boolean fromTmr,
                                      boolean checkReportStatus) throws RemoteException, LorratecSQL.DocumentTooOldException,
            LorratecSQL.IllegalReportStatusException {
        // A TMR-side update from a user without report-assign permission is dropped with a log
        // line and null.
        if (fromTmr && !thisLorratecApplication.hasReportAssignPermission()) {
            LOGGER.info("Current user is not allowed to change report status");
            return null;
        }
        // Status 8 is never sent; status 2 has its comment cleared unless the
        // reportStatusSaveAssignInComment property is true.
        if (info.getStatus() == 8) {
            return null;
        }
        if (info.getStatus() == 2 && thisLorratecApplication.getCurrentUserInstance() != null
                && !thisLorratecApplication.getBooleanProperty("reportStatusSaveAssignInComment", false)) {
            info.setComment(null);
        }
        // The study UID may be removed before sending, depending on server and property settings.
        modifyReportStatusForOldServer(info);
        return updateReportStatusMessage(info, fromTmr, checkReportStatus, true);
    }

    /**
     * Sends the report status update to the server; when the status check is not
     * supported by the server, retries once without it.
     */
    private Message updateReportStatusMessage(UpdateReportStatusInfo updateReportStatusInfo, boolean fromTmr, boolean checkReportStatus, boolean retry) throws
            java.rmi.RemoteException, LorratecSQL.IllegalReportStatusException, LorratecSQL.DocumentTooOldException {
        Message message = null;
        // Only status 3 with checking requested uses the check-and-update message; every other
        // update is sent directly.
        if (checkReportStatus && updateReportStatusInfo.getStatus() == 3) {
            message = new CheckAndUpdateReportStatusMessage(thisSession.getSessionIdentifier(), updateReportStatusInfo, fromTmr, false);
        } else {
            message = new UpdateReportStatusMessage(thisSession.getSessionIdentifier(), updateReportStatusInfo, fromTmr);
        }

        Message answer = null;
        try {
            answer = mRmi.execute(message);
            if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
                String msg = ((ErrorMessage) answer.first()).getMessage();
                LOGGER.error(msg);
                throw new momoInternalErrorException(msg);
            }
            return answer;
        } catch (java.rmi.RemoteException | LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException re) {
            // A ServerException on the check-and-update message is read as a server without that
            // feature; the update is sent once more without checking, and the retry flag is
            // cleared so it cannot loop.
            if (retry && re instanceof ServerException && message instanceof CheckAndUpdateReportStatusMessage) {
                LOGGER.debug("Unable to check the status of the exam, this feature is only available with a server in version 4.97");
                return updateReportStatusMessage(updateReportStatusInfo, fromTmr, false, false);
            } else {
                throw re;
            }
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            throw new RemoteException(t.toString(), t);
        }
    }

    private void modifyReportStatusForOldServer(UpdateReportStatusInfo updateReportStatusInfo) {
        // Runs only when the identification.study.key property is absent or holds "Not
        // implemented"; otherwise the update is left as is.
        if (!("Not implemented".equals(thisLorratecApplication.getProperties("identification.study.key", "Not implemented")))) {//server up to date, nothing to change
            return;
        }

        // With isStudyUidDiscriminator false the study UID is removed, so the update relies on the
        // accession number alone.
        if (!thisLorratecApplication.getBooleanProperty("isStudyUidDiscriminator", true)) { //filter on study level on client side, send only Accession Number
            updateReportStatusInfo.setStudyInstanceUid(null);
        }



    }

    /**
     *insert a new dose of type MppsDose in the database.
     *@param mppsDoseMessage the doses to save.
     *@throws java.rmi.RemoteException If failed to send the MPPSDoseMessage to server.
     *@throws momoInternalErrorException If an error occured during the insertion into the database.
     */
    public void insertMppsDoseMessage(MPPSDoseMessage mppsDoseMessage) throws java.rmi.RemoteException,
            momoInternalErrorException {

        Message answer = null;
        try {
            LOGGER.info("Sending MPPSDoseMessage -  " + thisSession.getServerName());
            // Goes through sendMessage, which stamps this session on the message and warns when
            // called from the AWT thread.
            answer = sendMessage(mppsDoseMessage);
        } catch (java.rmi.RemoteException re) {
            LOGGER.error("Failed to send MPPSDoseMessage to " + thisSession.getServerName(), re);
            throw re;
        } catch (Exception e) {
            LOGGER.error("Failed to send MPPSDoseMessage to " + thisSession.getServerName(), e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }

        // An error reply from the server becomes momoInternalErrorException with the server's
        // text.
        if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error("MPPSDoseMessage processing failed at server side: " + msg);
            throw new momoInternalErrorException(msg);
        }

        LOGGER.info("Sending MPPSDoseMessage was successful");
    }

    /**
     * Adds or removes labels to/from a list of elements.
     * On success, both lists are replaced by the label lists returned by the server.
     * @param labelsToAdd LabelList containing the labels to add
     * @param labelsToRemove LabelList containing the labels to remove
     * @param docIds DmIdentificationList containing the dmIdentification
     * of the dm to update.
     * @return true if some labels were added or removed. False otherwise.
     * @throws java.rmi.RemoteException If failed to send the AddOrRemoveLabelMessage to server.
     * @throws momoInternalErrorException If an error occured during the add or the remove of labels
     */
    public boolean addOrRemoveLabel(LabelList labelsToAdd, LabelList labelsToRemove,
                                    DmIdentificationList docIds, boolean fromTmr) throws java.rmi.RemoteException,
            momoInternalErrorException {
        AddOrRemoveLabelMessage message = new AddOrRemoveLabelMessage(thisSession.getSessionIdentifier(),
                                                      labelsToAdd, labelsToRemove, docIds, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }

        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
        // The answer holds a Boolean at index 0 and, on success, the labels actually added and
        // removed at indexes 1 and 2, which replace the caller's lists.
        if (answer.get(0) instanceof Boolean) {
            Boolean result = (Boolean) answer.get(0);
            if (result) {
                labelsToAdd.clear();
                labelsToAdd.addAll((List) answer.get(1));
                labelsToRemove.clear();
                labelsToRemove.addAll((List) answer.get(2));
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Adds, removes or modifies a label.
     * @param commandType LabelManagementCommandType.Type defining the command to run on the label
     * @param label Label that will be sent to the server in order to add, modifies or remove it.
     * @return the label returned by the server if the command succeeded, null otherwise.
     * @throws java.rmi.RemoteException If failed to send the LabelManagementMessage to server.
     * @throws momoInternalErrorException If an error occured during the add, remove or modification of a labels
     */
    public Label modifyLabel(LabelManagementCommand.LabelManagementCommandType commandType, Label label, boolean fromTmr)
            throws java.rmi.RemoteException, momoInternalErrorException {
        LabelManagementMessage message = new LabelManagementMessage(thisSession.getSessionIdentifier(), commandType, label, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
        // On success the server returns the resulting label at index 1; a false flag or an
        // unexpected reply gives null.
        if (answer.get(0) instanceof Boolean) {
            Boolean success = (Boolean) answer.get(0);
            if (success) {
                return (Label) answer.get(1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * call the updateElementStatus service on the server
     */
    public void updateElementStatus(UpdateElementStatusInfo updateElementStatusInfo,
                                    Controlable control, boolean fromScheduler) throws java.rmi.RemoteException,
            momoInternalErrorException {
        // Same pattern as the other update calls: failures to send become RemoteException, an
        // error reply becomes momoInternalErrorException.
        UpdateElementStatusMessage message = new UpdateElementStatusMessage(thisSession.getSessionIdentifier(), updateElementStatusInfo, fromScheduler);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * Sends the external access code of a study to the server.
     */
    public void updateExternalAccessCode(String studyInstanceUID,String accessionNumber, String externalAccessCode, boolean fromScheduler) throws java.rmi.RemoteException,
            momoInternalErrorException {
        // Sends the study UID, accession number and access code together; same error handling as
        // the other update calls.
        UpdateExternalAccessCodeMessage uecm = new UpdateExternalAccessCodeMessage(thisSession.getSessionIdentifier(), studyInstanceUID, accessionNumber,externalAccessCode, fromScheduler);
        Message answer;
        try {
            answer = mRmi.execute(uecm);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * call the updateElement service on the server
     */
    public void updateElement(UpdateElementInfo updateElementInfo,
                              Controlable control, boolean fromStorer) throws java.rmi.RemoteException,
            momoInternalErrorException {
        // Same pattern as the other update calls: failures to send become RemoteException, an
        // error reply becomes momoInternalErrorException.
        UpdateElementMessage message = new UpdateElementMessage(thisSession.getSessionIdentifier(), updateElementInfo, fromStorer);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * Sends the series updates to the server.
     * @param seriesUpdateObjects
     * @throws java.rmi.RemoteException
     * @throws momoInternalErrorException
     */
    public void seriesUpdate(java.util.List<SeriesUpdateObject> seriesUpdateObjects, boolean fromCreator) throws java.rmi.RemoteException,
            momoInternalErrorException {
        // Sends all series updates in one message; same error handling as the other update calls.
        SeriesUpdateMessage message = new SeriesUpdateMessage(thisSession.getSessionIdentifier(), seriesUpdateObjects, fromCreator);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    public void linkElements(LinkElementsInfo linkElementsInfo, Controlable control, boolean fromTmr)
            throws java.rmi.RemoteException, LorratecSQL.DocumentTooOldException,
            LorratecSQL.IllegalReportStatusException, momoInternalErrorException {
        // The report-specific exceptions pass through unchanged; other failures to send become
        // RemoteException.
        LinkElementsMessage message = new LinkElementsMessage(thisSession.getSessionIdentifier(), linkElementsInfo, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException | LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    // Forwards a report status change to the reference browser only when one exists and it
    // displays a mailbox.
    void onReportStatusChanged(UpdateReportStatusInfo reportInfo) {
        BrowserInterface browser = ViewerManager.getReferenceBrowser();
        if (browser != null) {
            if (browser instanceof MailboxDisplayer) {
                ((MailboxDisplayer) browser).onReportStatusChanged(reportInfo);
            }
        }
    }

    public boolean sendPatientModifObject(PatientModifObject pmo) throws momoException, java.rmi.RemoteException {
        try {
            if (thisSession == null) {
                createSession();
                if (thisSession == null) {
                    throw new momoNetworkException();
                }
            }
            SendPMOMessage msg = new SendPMOMessage(thisSession.getSessionIdentifier(), pmo);
            // The reply is not examined; only a failure to send counts as failure.
            mRmi.execute(msg);
            return true;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.getMessage(), re);
            throw new momoNetworkException(re.getMessage(), re);
        }
    }

    public boolean createPatientModifObject(PatientModifObject pmo) throws momoException, java.rmi.RemoteException {
        try {
            if (thisSession == null) {
                createSession();
                if (thisSession == null) {
                    throw new momoNetworkException();
                }
            }
            CreatePMOMessage msg = new CreatePMOMessage(thisSession.getSessionIdentifier(), pmo);
            // The reply is not examined; only a failure to send counts as failure.
            mRmi.execute(msg);
            return true;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.getMessage(), re);
            throw new momoNetworkException(re.getMessage(), re);
        }
    }

    public java.util.List<GetTMPParametersMessage.TMPParameter> getTMPParameters() throws Exception {
        // check session
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return null;
            }
        }
        GetTMPParametersMessage message = new GetTMPParametersMessage(thisSession.getSessionIdentifier());
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("invalid addresses. " + e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("error in forward document " + e.getMessage(), e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        }

        // get list of tmp parameters
        java.util.List<GetTMPParametersMessage.TMPParameter> result = new java.util.ArrayList<>();
        // Two or more entries mean a list of parameter sets at index 1, each a vector with a list
        // at 0, layouts at 1, a string matrix at 3 and two strings at 4 and 5; otherwise one set
        // sits at index 0 and gets empty strings for those two.
        if (answer.size() >= 2) { // the answer holds a list of parameter sets
            java.util.List<java.util.Vector> paramsVectors = ((java.util.List<java.util.Vector>) answer.get(1));
            for (java.util.List vector : paramsVectors) { // iterate on parameter vectors
                java.util.List<lorratec.entity.tmpTool.LayoutLight> layouts = (java.util.List<lorratec.entity.tmpTool.LayoutLight>) vector.get(1);
                result.add(new GetTMPParametersMessage.TMPParameter((String) vector.get(4), (String) vector.get(5), (java.util.List) vector.get(0), layouts, (String[][]) vector.get(3)));
            }
        } else {
            java.util.List vector = (java.util.List) answer.get(0);
            result.add(new GetTMPParametersMessage.TMPParameter("", "", (java.util.List) vector.get(0), (java.util.List) vector.get(1), (String[][]) vector.get(3)));  // the answer holds a single parameter set
        }
        // return list
        return result;
    }

    public java.util.List getLabelList(LabelUser labelUser) throws Exception {
        GetLabelListMessage message = new GetLabelListMessage(thisSession.getSessionIdentifier(), labelUser);
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        } else {
            // A reply that is not a List gives null, like an error reply.
            if (answer.first() instanceof java.util.List) {
                return (java.util.List) answer.first();
            }
            return null;
        }
    }

    public java.util.List<String> getClosedList(String table, String field) throws Exception {
        GetClosedListMessage message = new GetClosedListMessage(thisSession.getSessionIdentifier(), table, field);
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }
        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        } else {
            // A reply that is not a List gives null, like an error reply.
            if (answer.first() instanceof java.util.List) {
                return (java.util.List) answer.first();
            }
            return null;
        }
    }

    public java.util.Collection<? extends ReportDoctor> getReportDoctors() throws Exception {
        GetReportDoctorsMessage message = new GetReportDoctorsMessage(thisSession.getSessionIdentifier());
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }
        // check error
        if (answer.first() instanceof ErrorMessage) {
            // Unlike the other list queries, an error reply here throws a RemoteException instead
            // of returning null.
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            throw new java.rmi.RemoteException(((ErrorMessage) answer.first()).getMessage());
        } else {
            if (answer.first() instanceof java.util.Collection) {
                return (java.util.Collection) answer.first();
            }
            return null;
        }
    }

    public java.util.Vector newTMPMedium(MediaInCreationInfo mediaInCreationInfo, String tmpAddress) throws Exception {
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return null;
            }
        }
        // The media request carries the element ids for each medium, layout, referring, queue,
        // media name, language, copy count, anonymisation data, container server, address and
        // audit data.
        NewTMPMediumMessage message = new NewTMPMediumMessage(thisSession.getSessionIdentifier(), mediaInCreationInfo.getElIdsForEachMedium(),
                                                  mediaInCreationInfo.getLayoutName(),          // layout name
                                                  mediaInCreationInfo.getReferring(), // referring
                                                  mediaInCreationInfo.getQueueName(),           // queue name
                                                  mediaInCreationInfo.getMediaName(), // media name
                                                  mediaInCreationInfo.getLanguage(), // language
                                                  mediaInCreationInfo.getNbCopies(), // number of copies
                                                  mediaInCreationInfo.getAnonymizationInfo(),
                                                  mediaInCreationInfo.getContainerTms(),
                                                  tmpAddress, mediaInCreationInfo.getAuditInfo());

        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("invalid addresses. " + e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("error in forward document " + e.getMessage(), e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        }
        // return
        if (answer.first() instanceof java.util.Vector) {
            return (java.util.Vector) answer.first();
        }
        return null;
    }
    
    public String getNewDocId(String seriesIUID, int nbInstance, long checksum, boolean forceGeneration, int compressionType, int compressionVersion) throws Exception {
        LOGGER.info("Getting a new DOC Id with current session : {}", thisSession == null ? null : thisSession.getSessionIdentifier());
        if (thisSession == null) {
            createSession();
            LOGGER.info("A new session has been created: {}", thisSession == null ? null : thisSession.getSessionIdentifier());
            if (thisSession == null) {
                LOGGER.error("Failed to create a new session");
                return null;
            }
        }

        // The request carries the force flag, the application profile login, the series UID,
        // instance count, checksum and compression type and version.
        GetDocIdMessage message = new GetDocIdMessage(
		    thisSession.getSessionIdentifier(), 
		    forceGeneration,
                    thisLorratecApplication.getApplicationProfile().getLogin(), 
                    seriesIUID, 
                    nbInstance,
                    checksum,
                    compressionType,
                    compressionVersion);
        
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.net.SocketTimeoutException e) { // network issue
            // A socket timeout closes this instance through onSocketTimeout before rethrowing, so
            // the next call through a method that checks for a null session reconnects.
            LOGGER.error("Failed to get new DocID.  Network problem.", e);
            onSocketTimeout();
            throw e;
        } catch (java.rmi.RemoteException e) { // network issue
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Failed to get new DocID.  Network problem with the sessionIdentifier = {}, the session could be already removed in the server side", thisSession.getSessionIdentifier(), e );
            } else {
                LOGGER.error("Failed to get new DocID.  Network problem with the sessionIdentifier = {}, the session could be already removed in the server side", thisSession.getSessionIdentifier());
            }

            // A RemoteException caused by a socket timeout is unwrapped and handled like a direct
            // timeout.
            if (e.getCause() != null && e.getCause() instanceof java.net.SocketTimeoutException) {
                onSocketTimeout();
                throw (java.net.SocketTimeoutException) e.getCause();
            } else {
                throw e;
            }
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("Failed to get new DocID. Invalid address", e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Failed to get new DocID.", e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            String errorMessage = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error("Server error when getting new DocID: " + errorMessage);
            // This server error text is rethrown as a SocketTimeoutException so callers treat it
            // like a lost connection.
            if (errorMessage != null && errorMessage.contains("Impossible to check the creatorTmAddress")) {
                throw new java.net.SocketTimeoutException(errorMessage);
            }
            return null;
        } else {
            if (answer.first() instanceof java.lang.String) {
                LOGGER.info("Received the new DOC Id: " + (String) answer.first());
                return (String) answer.first();
            }
        }
        LOGGER.error("Failed to get DOC Id.  Unexpected reply message type.");
        return null;
    }

	/**
	 * retrieves the modalities present in a study
	 * @param studyIdentifier the study's identifier.
	 * @return the modalities, or null on error
	 * @throws Exception 
	 */
	public String[] getModalitiesInStudy(ElMM.StudyIdentifier studyIdentifier) throws Exception {
		
				
		// check the session
		if(thisSession == null) {
			createSession();
			if(thisSession == null)
				return null;
		}
		
		// build and send the message
		Message answer = null;
		try {
		    // The V2 message is tried first; a null answer falls back to the older message, which
		    // sends only the study instance UID.
		    answer = mRmi.execute(new GetModalitiesInStudyV2Message(thisSession.getSessionIdentifier(), studyIdentifier));
                    if( answer == null ){
                        // no reply to the V2 message: fall back to the older one
                        answer = mRmi.execute(new GetModalitiesInStudyMessage(thisSession.getSessionIdentifier(), studyIdentifier.getStudyInstanceUid()));
                    }
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
			onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage());
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
		    onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage(), e);
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error("error in forward document "+e.getMessage(), e);
			return null;
		}
		
		// analyse server reply
		if (answer.first() instanceof ErrorMessage) {
			LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return null;
		}
		if (answer.first() instanceof String[])
			return (String[])answer.first();
		return null;
	}

	// The error flag stays set for isConnectionError; mRmi is dropped before close runs, so close
	// fires the close event and clears the session without calling close on the remote proxy.
	private void onSocketTimeout() {
		this.errorInConnection = true;
    mRmi = null;
    close();
    
	}

	/**
	 * @return true if a connection error occurred
	 */
	public boolean isConnectionError() {
	    return errorInConnection;
	}

  /**
   * 
   * @param fieldsToCheckOnRemoteServer
   * @param mustExist
   * @param testFilePresence 
   * @return the fieldsToCheckOnRemoteServer updated (with presence/absence fields)
   * @throws Exception
   */
  public Vector performStorageCommitmentCheck(Vector< couple > fieldsToCheckOnRemoteServer, boolean mustExist, boolean testFilePresence) throws Exception {
    if(thisSession == null) {
      createSession();
      if(thisSession == null)
        return null;
    }
    
    // Sends the pairs to check, whether they must exist and whether file presence is tested; the
    // server's Vector is returned as the updated pairs.
    StorageCommitmentQueryMessage message = new StorageCommitmentQueryMessage(thisSession.getSessionIdentifier(), fieldsToCheckOnRemoteServer, mustExist, testFilePresence);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (SocketTimeoutException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
      throw e;
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a remote error. "+e.getMessage(), e);
      if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) {
        onSocketTimeout();
        throw (SocketTimeoutException)e.getCause();
      }
      throw e;
    }
    catch (momoInvalidAddressException e) {
      LOGGER.error("invalid addresses. "+e.getMessage(), e);
      throw e;
    }
    catch (Throwable e) {
      LOGGER.error("error in forward document "+e.getMessage(), e);
      return null;
    }
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      return null;
    }
    if (answer.first() instanceof Vector)
      return (Vector)answer.first();
    return null;
  }
  
  public List<couple> queryUrlBackup(List<String> listOfElIds, String urlPattern) throws Exception {
    if(thisSession == null) {
      createSession();
      if(thisSession == null)
        return null;
    }
    
    // Returns the pairs the server found for the element ids and URL pattern, or null on error or
    // an unexpected reply.
    QueryUrlBackupMessage message = new QueryUrlBackupMessage(thisSession.getSessionIdentifier(), listOfElIds, urlPattern);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (SocketTimeoutException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
      throw e;
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a remote error. "+e.getMessage(), e);
      if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) {
        onSocketTimeout();
        throw (SocketTimeoutException)e.getCause();
      }
      throw e;
    }
    catch (momoInvalidAddressException e) {
      LOGGER.error("invalid addresses. "+e.toString());
      throw e;
    }
    catch (Throwable e) {
      LOGGER.error("listOfElIds = " + listOfElIds, e);
      return null;
    }
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      return null;
    }
    if (answer.first() instanceof List)
      return (List)answer.first();
    return null;    
  }
  
  /**
   * 
   * @param message
   * @return the remote server answer
   * @throws Exception
   */
  public Message sendMessage(Object message) throws Exception
  {
    // Calls from a thread whose name contains "awt" are logged with a stack trace, except for the
    // three message types allowed there; the call itself still goes ahead.
    if(    Thread.currentThread().getName().toLowerCase().contains("awt") 
        && !(message instanceof ComputeMammoFieldsMessage) // this one can go into AWTThread
        && !(message instanceof RetrieveCommunitySendStatusMessage)
        && !(message instanceof RetrieveUserGroupsMessage ) ) {
      LOGGER.warn("", new Exception("NETWORK COM IN AWT THREAD ("+Thread.currentThread().getName()+") !!"));
    }
    
    // let's set the session in the message
    if( message instanceof Message ) {
      ((Message)message).setSession(thisSession.getSessionIdentifier());
    }

    try {
      Message answer = mRmi.execute(message);
      return answer;
    }
    catch( IllegalArgumentException kse ) {
      // An invalid session key resets the session's connection before the exception is rethrown,
      // so the next call starts from a fresh key.
      if( kse.getCause() != null && kse.getCause() instanceof KeySessionException ) {
        // the session key is invalid: reset this session
        thisSession.resetConnection();
        LOGGER.info("The session key ({}) used to send the message is invalid and will be deleted.", ((KeySessionException)kse.getCause()).getCurrentSession());        
      }
      throw kse;
    }
  }
  
  /*** 
   * retrieves additional information for the doc's elements
   * @param doc a doc
   * @param infosRequested the requested information
   * @return the information found, or null on error
   * @throws Exception 
   **/
	public Hashtable<String,Hashtable<String,Object>> getAdditionalInfo (DocMM doc, Vector<String> infosRequested) throws Exception {

		if(thisSession == null) {
			createSession();
			if(thisSession == null)
				return null;
		}
		// build and send the message
		GetAdditionalInfoMessage message = new GetAdditionalInfoMessage(thisSession.getSessionIdentifier(), doc.getAllElementIDs(), infosRequested);
		Message answer = null;
		try {
			answer = mRmi.execute(message);
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
			onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage());
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
			  onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage());
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error(" infos requested = "+infosRequested+", for doc = "+doc, e);
			return null;
		}
		if (answer.first() instanceof ErrorMessage) {
			LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return null;
		}
		if (answer.first() instanceof Hashtable)
			return (Hashtable)answer.first();
		return null;
	}

	/**
   * sends a worklist file
   * @param worklistData a worklist data structure
   * @throws Exception 
   **/
	public boolean sendWorklist(WorklistData worklistData) throws Exception {

		// Reconnects when needed; socket timeouts close this instance as in the other query
		// methods, and an error reply gives false.
		if(thisSession == null) {
			createSession();
			if (thisSession == null)
				return false;
		}
		
		// build and send the message
		SendWorklistMessage message = new SendWorklistMessage(thisSession.getSessionIdentifier(),worklistData);
		Message answer = null;
		try {
			answer = mRmi.execute(message);
			LOGGER.info("correct transmission to ["+thisSession.getServerLogin()+"] of worklist "+worklistData.getFileName());
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage(), e);
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
        onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage(), e);
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error(" worklist = "+worklistData.getFileName(), e);
			return false;
		}
		if (answer.first() instanceof ErrorMessage) {
		  LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return false;
		}
		return true;
	}
	
  public AuthenticateUserReplyMessage authenticateUser(String login, String password) throws Exception
  {
    // Relies on an existing session; a null login is refused locally before anything is sent.
    AuthenticateUserRequestMessage msg = new AuthenticateUserRequestMessage(thisSession.getSessionIdentifier(), login, password);
    if( msg.getLogin() == null ){
      LOGGER.error("momo.authenticateUser: the user login is null");
      return null;
    }
    return (AuthenticateUserReplyMessage)mRmi.execute(msg);
  }

  public void sendVipAccessJustification(String justification, Integer elI, String patientName, String elIDescription, String tmUserAddress, String ownerName) throws Exception {
    // An error reply is only logged; failures to send are rethrown.
    VipAccessJustificationMessage message = new VipAccessJustificationMessage(thisSession.getSessionIdentifier(), justification, elI, patientName, elIDescription, tmUserAddress, ownerName);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      throw e;
    }
    catch (Exception e) {
      LOGGER.error("momo.getLabelList: there's been an internal error. "+e.getMessage(), e);
      throw e;
    }
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
    }
  }

  public void logIntoAccessLogTable(String comment) {
    // Failures are only logged, so callers never see an error from this call.
    InsertInAccessLogTableMessage message = new InsertInAccessLogTableMessage(thisSession.getSessionIdentifier(), comment);
    try{
      Message answer = mRmi.execute(message);
      if (answer != null && answer.first() instanceof ErrorMessage) {
        LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      }
    }
    catch(Exception e) {
      LOGGER.error("Problem while logging into AccessLog table", e);
    }  
  }

  public RemoteSearchServersClientList getRemoteSearchServersList() {
    return remoteSearchServersList;
  }

  
  public String toString()
  {
    // Shows the session when connected, so log lines tell instances apart.
    if (thisSession != null) {
      return "Momo connected to "+this.thisSession;
    }
    return "Momo not connected";
  }

  // cancels the given query, or all stored queries if queryIdInfo is null
  public void cancelMailboxSummaryCommand(QueryIdInfo queryIdInfo) throws Exception
  {
    if(thisSession == null) {
      createSession();
      if( thisSession == null)
        return;
    }
    
    pingConnection();

    if (mRmi == null) {
      throw new LorratecDBException();
    }
    
    try {
      // A given query is cancelled alone; null cancels every query still held by the query-id
      // store, each on its own server.
      List<QueryIdInfo> infos = null;      
      if (queryIdInfo != null) {
        infos = new ArrayList(); 
        infos.add(queryIdInfo);
      }
      else {
        infos = QueryIdStoreClient.getInstance().getQueryInfos();
      }
      for (QueryIdInfo info : infos) {
        LOGGER.info("cancelling " + info);
        Message message = new CancelMailboxSummaryCommandMessage(thisSession.getSessionIdentifier(), info.getQueryId(), info.getServer());
        message.setSecurityLevel(7);
        mRmi.execute(message);        
      }
    }
    catch (Exception e) {
      // Any failure, network or not, ends the loop and surfaces as LorratecDBException without the
      // original cause.
      LOGGER.error("there's been a network error : getmailbox."+e.getMessage(), e);
      // Any failure, network or not, surfaces as a LorratecDBException without the original cause.
      throw new LorratecDBException();
    }
  }
  
  /**
   * 
   * @return null if can't determine if it's up or down
   * @return false if it's down
   * @return true if it's up !
   */
  public Boolean isConnectionAvailable()
  {
    Object answer = null;
    try {
      // A null answer gives null (state unknown), any exception gives false and a reply of any
      // kind gives true; relies on an existing proxy and session.
      answer = mRmi.execute(new PingMessage(thisSession.getSessionIdentifier()));
      if (answer == null) {
        return null;
      }
    }
    catch(Exception e)
    {
      LOGGER.error("momo.isConnectionAvailable: Error in PingMessage: "+e.getMessage(), e);
      return false;
    }
    return true;
  }


}
