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

@SuppressWarnings({"serial"})
public class momo
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

    private static final int MAX_PACKET = 1000000;

    private MomoRMI mRmi;
    private ClientSession thisSession;
    private boolean errorInConnection;
    private final RemoteSearchServersClientList remoteSearchServersList;
    private MomoReportStatusListener reportStatusListener;
    private ProgressModelManager progressModelManager;
    private FilteredUpdateProgressModel progressModel;
    private MomoOfflineRetrieveOptimizer offlineRetrieveOptimizer = new MomoOfflineRetrieveOptimizer();
    private static String nameToContactForOffLineRetrieval;
    private ClientSessionsManager clientSessionsManager;
    private String threadId;
    private static final int STREAMING_PACKET_COUNT_BEFORE_PLAYER_START = 10;
    private static final boolean DELETE_CACHE_FILE_ON_PLAYER_ABORT = true;
    private static final String CODEC_V7_VERSION_OF_CODED = "image.Lorratec.7";

    public static class momoException extends Exception {
        public momoException() {
        }

        public momoException(final String message) {
            super(message);
        }

        public momoException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    public static class DiskFreeSpaceTooSmallException extends momoException {
        private static final long serialVersionUID = 1L;

        public DiskFreeSpaceTooSmallException(final String message) {
            super(message);
        }
    }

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

    public static class momoNetworkException extends momoException {
        public momoNetworkException() {
        }

        public momoNetworkException(final String message) {
            super(message);
        }

        public momoNetworkException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    public static class momoNonRetryableException extends momoException {
        public momoNonRetryableException() {
        }

        public momoNonRetryableException(final String message) {
            super(message);
        }

        public momoNonRetryableException(final String message, final Throwable t) {
            super(message, t);
        }
    }

    public static class momoCodedVersionNotFound extends momoNonRetryableException {
    }

    public static class momoInvalidAddressException extends momoNonRetryableException {
        private List invalidAddresses;

        /**
         * The list is kept as given and read only when the message is built.
         */
        public momoInvalidAddressException(final List invalidAddresses) {
            this.invalidAddresses = invalidAddresses;
        }

        @Override
        public String getMessage() {
            // The message is built on each call from the translated label and the addresses joined
            // by ", ".
            return Language.translate("Invalid address") + " : " + StringUtilities.concatenateStrings(invalidAddresses, ", ");
        }
    } // class momoInvalidAddressException

    private static class AbortException extends Exception
    {
        private static final long serialVersionUID = 1L;

        dicomStudySpy dicomStudySpy;
        public AbortException()
        {
        }

        public AbortException(final dicomStudySpy dss)
        {
            dicomStudySpy = dss;
        }

        /**
         * @return the dicomStudySpy
         */
        public dicomStudySpy getDicomStudySpy()
        {
            return dicomStudySpy;
        }
    }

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
            // The m argument is ignored; the event source is always the enclosing momo.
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

    // Holds the slice of the progress display given to a retrieve, as a start and range in
    // percent, plus a flag for showing state only.
    public static class ControllerDisplayRange
    {
        int startPercentage;
        int rangePercentage;
        boolean displayProgressStateOnly;
        int nbElementsToRetrieve;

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
        instantiate(thisSess, cancelMonitor);
    }

    public momo(final ClientSession thisSess, final ICancelMonitor cancelMonitor) throws Exception
    {
        thisSession = thisSess;
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        instantiate(thisSess, cancelMonitor);
    }

    public momo(final ClientSession thisSess) throws Exception
    {
        // A null cancel monitor means the session is obtained without a way to cancel.
        this(thisSess, null);
    }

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
        this(name, pass, null, 0, null);
    }

    public momo(final String name, final String pass, final String server, final int port, final String partner) throws Exception
    {
        this(name, pass, server, port, partner, null, null, null, null);
    }

    public momo(final String name, final String pass, final String server, final int port, final String partner,
            final PrivateKey pk, final profile profileLocal, final profile profileServer, final ICancelMonitor interactor) throws Exception
    {
        thisSession = null;
        // On TMAA, any thread other than the default one (compared ignoring case) uses its own
        // session manager; everywhere else the shared static ClientSessionManager is used.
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
        remoteSearchServersList = new RemoteSearchServersClientList(this);
        if (connectWithServer)
        {
            createSession(null);
        }
    }

    private void createSession() throws Exception
    {
        createSession(null);
    }

    /**
     * Obtains a session from the session manager and opens the momo service on it.
     */
    private void createSession(final ICancelMonitor cancelMonitor) throws Exception
    {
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

        instantiate(thisSession, cancelMonitor);
    }

    private void instantiate(ClientSession session, final ICancelMonitor cancelMonitor) throws Exception
    {
        if (session == null)
        {
            // With no session given, a new one is obtained; createSession calls back into
            // instantiate with that session, so the service is already opened and this call
            // returns right away.
            createSession(cancelMonitor);
            session = thisSession;
            if (thisSession == null)
            {
                // Null from the session manager means no connection was made, which the
                // constructor reports as a failure.
                throw new Exception("Session is null");
            }
            else
            {
                return;
            }
        }


        final ServiceInfo si = new ServiceInfo("momo", "MomoRMIImpl", "Managment of Multimedia Objects", "Allows a client to manage his own documents");
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("requesting service " + si);
            }
            mRmi = (MomoRMI) session.openService(si);
            errorInConnection = false;

            // The report status listener is registered on a separate thread so the remote call
            // cannot hold up construction; a failure there is only logged.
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


            try
            {
                if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
                {
                    // The open event goes to the same session manager the session came from, so
                    // TMAA worker threads notify their own listeners. A failure to fire it is
                    // logged and does not fail construction.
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
            LOGGER.error(e.getMessage(), e);
            // Any failure while opening the service is rethrown as a plain Exception whose text
            // carries only the cause's toString; the original exception is logged just before.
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
            createSession();
            if (thisSession == null)
            {
                // Null means no session could be obtained even after reconnecting; callers must
                // handle a null result.
                return null;
            }
        }

        Message message;
        // Pinging first lets a broken connection surface before the request is built.
        pingConnection(); //to detect the error earlier.

        // A session without an opened service cannot serve the query, so this is treated as a
        // database failure.
        if (mRmi == null) throw new LorratecDBException();

        Message answer = null;

        boolean retryWithOldMessage = false;
        if (queryId == null || queryId.isEmpty())
        {
            // Without a caller-supplied id a unique one is generated for this login; a supplied id
            // is stored as given, so cancellation can refer to the same query either way.
            queryId = QueryIdStoreClient.getInstance().generateAndStoreUniqueQueryId(thisSession.getServerLogin());
        }
        else
        {
            QueryIdStoreClient.getInstance().storeUniqueQueryId(new QueryIdInfo(queryId, thisSession.getServerLogin()));
        }
        try
        {
            final HashMap<String, String> props = new HashMap<String, String>();
            props.put("usePureSqlSearch", "" + thisLorratecApplication.isUsePureSqlSearch());
            message = new GetMailboxMessage2(thisSession.getSessionIdentifier(), userIdentification, request, forceServerSearch, queryId, props);
            message.setSecurityLevel(7);
            // Security level 7 is set on every outgoing request here; the retry path below sets
            // the same level so both message forms are treated alike by the server.
            answer = mRmi.execute(message);
        }
        catch (UnmarshalException | ServerException e)
        {
            LOGGER.warn("error probably due to TMS version 4.20: ", e);
            // An unmarshal or server exception is taken as a sign that the server cannot read
            // GetMailboxMessage2, so the request is resent once in the older GetMailboxMessage
            // form instead of failing.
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
            // The query id is removed from the client store whether the call succeeded, failed or
            // must be retried, so the id only lives for the duration of the first attempt; the
            // retry carries no query id.
            removeQueryId(queryId);
        }

        if (retryWithOldMessage)
        {
            // The older message form can only carry requests that serialize, so non-serializable
            // requests fail here with a RemoteException rather than being sent to an old server.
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

        // Error answers are mapped to typed exceptions: no database, invalid user (message text in
        // slot 2), cancelled query, and any other code as a generic database exception.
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

        // A normal answer holds the full result in slot 0 and the new elements in slot 1; slot 1
        // is copied into sthNew only when the caller passed a list.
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

        pingConnection(); // to detect the error earlier.

        // Unlike getMailbox, a missing service returns null here instead of throwing.
        if (mRmi == null)
        {
            return null;
        }

        final StringVector docIdsStringVector = new StringVector(new Vector(docIds));
        Message message;
        try
        {
            if (thisLorratecApplication.isCurrentInstanceTMAA() && threadId != null && !threadId.equalsIgnoreCase("default"))
            {
                message = new GetHeaderMessage(
                        clientSessionsManager.getCurrentSession().getSessionIdentifier(),
                        docIdsStringVector, user, server, fromTMR);
            }
            else
            {
                final ClientSession currentSession = ClientSessionManager.getCurrentSession();
                // When the application's current session is on the same server as this momo, its
                // session identifier is used for the request; otherwise this momo's own session is
                // used.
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
            try
            {
                // If building the message failed, it is rebuilt with this momo's own session; this
                // fallback does not set the security level.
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

        // A non-null answer is assumed from here on. An error whose text starts with "NO_DB:"
        // becomes a NoDBconnectionException; any other error returns null.
        if (answer.first() instanceof ErrorMessage)
        {
            PERF_LOGGER.info("Momo.getHeader call duration: {}  msec, server = {}", duration, server);
            LOGGER.error(((ErrorMessage)answer.first()).getMessage());
            if ((((ErrorMessage)answer.first()).getMessage() != null) && ((ErrorMessage)answer.first()).getMessage().startsWith("NO_DB:"))
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            else
                return null;
        }

        if (answer.first() instanceof List)
        {
            List<DocMM> docMMS = ((List) answer.first());
            if (CollectionUtils.isNotEmpty(docMMS))
            {
                PERF_LOGGER.info("Momo.getHeader call duration: {}  msec, server = {}, for the first document {}", duration, server, docMMS.get(0));
            }

        }


        // The first element is cast to Vector; the List check above only decides whether to log
        // the timing.
        return (Vector) answer.first();
    }

    /**
     * Retrieve a DM according to the <b>document identifier</b>.
     */
    public dm retrieveDM(final DocMM document, final RetrieveAndDisplayParameters params, final IControlable control)
            throws NoUrlException, NoDBconnectionException, RetrieveException, RemoteException, InterruptedException,
            DiskFreeSpaceTooSmallException, DicomHeaderCorruptedException
    {
        // Passes no load callback.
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
        // Passes false to the full overload, keeping its default behaviour for the extra flag.
        return retrieveDM(document, params, control, docLoadedCallback, false);
    }


}
