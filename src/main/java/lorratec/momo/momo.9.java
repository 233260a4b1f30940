package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.IIconProvider;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.QueryIdStoreClient;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.ClientSessionsManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.service.interfaces.BackupElementMessage;
import lorratec.service.interfaces.CheckIfReportStatusUpdatableMessage;
import lorratec.service.interfaces.DeleteMessage;
import lorratec.service.interfaces.FinishEmMessage;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.service.interfaces.GetThumbnailMessage;
import lorratec.service.interfaces.GetbackupPathsMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.RemoteSearchRequestMessage;
import lorratec.util.Controlable;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.PingSimulator;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;

/**
 * Interface to the entity manager module<br> The interface is implemented using Remote Method
 * Invocations.
 */
public class momo {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private MomoRMI mRmi;
    private ClientSession thisSession;
    private MomoReportStatusListener reportStatusListener;
    private ClientSessionsManager clientSessionsManager;
    private String threadId;

    /**
     * An unexpected error occurred. There's something wrong with the software or the server.
     */
    public static class momoInternalErrorException extends momoException {
        public momoInternalErrorException() {
        }

        public momoInternalErrorException(String message) {
            super(message);
        }

        public momoInternalErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A problem occurred while sending or receiving a message. But it's not certain that a retry
     * would fix the problem.
     */
    public static class momoNonRetryableException extends momoException {
        public momoNonRetryableException() {
        }

        public momoNonRetryableException(String message) {
            super(message);
        }

        public momoNonRetryableException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    public static class momoInvalidAddressException extends momoNonRetryableException {

        private List invalidAddresses;

        public momoInvalidAddressException(List invalidAddresses) {
            this.invalidAddresses = invalidAddresses;
        }

        @Override
        public String getMessage() {
            return Language.translate("Invalid address") + " : " + StringUtilities.concatenateStrings(invalidAddresses, ", ");
        }
    }


    public class MomoCloseEvent extends Event {
        public MomoCloseEvent(momo m) {
            super(momo.this);
        }

        public momo getMomo() {
            return momo.this;
        }
    }


    /**
     * This method checks if there is a backupurl for the element and it checks if it has to code the
     * document (NoMoreCodedVersion)
     *
     * @param toSend The DocMM to check
     */
    private void checkUrlBeforeForward(DocMM toSend) {
        // A null or empty document has nothing to check.
        if (toSend == null || toSend.getNumberElements() == 0) {
            return;
        }

        for (basicElHeader bel : toSend.getElementsVector()) {
            // Only elements that have a non-empty backup URL are switched back to coded; elements
            // without one keep their current flag.
            if (bel.getNoMoreCodedVersion() && bel.getBackupURL() != null && !bel.getBackupURL().isEmpty()) {
                // change NoMoreCodedVersion to false so the DocMM gets coded
                bel.setNoMoreCodedVersion(false);
            }
        }
    }


    /**
     * Returns false when no session can be created or the user cancels; otherwise true only if
     * every delete message was accepted.
     */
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
                    if (c.getControlersState() == 0) {
                        c.setControlerInfoLine(Language.translate("Operation canceled"), 1);
                        // A controller state of 0 stops the loop before the next document is sent;
                        // documents already deleted stay deleted and the method reports false.
                        return (false);
                    }
                    c.setControlerInfoLine(Language.translate("Deleting document " + (i + 1) + "/" + docs.size()), 1);
                    // Progress is the share of documents started so far, for example the third of
                    // four documents gives (2 * 100) / 4 = 50.
                    c.setControlerProgress((i * 100) / docs.size(), 1);
                }
                // Each document gets its own delete message, so one failure marks the whole result
                // false but does not stop the remaining deletions.
                if (!sendDeleteMessage(docmm.getId(), docmm.getContainerTms(), thisLorratecApplication.getUserIdentification(), deleteOnAllServers, docmm.getUniquePatient().getName())) {
                    result = false;
                }
            }

        } catch (RemoteException re) {
            // The remote error is rethrown with a user-readable text built from the original
            // message; the controlable's info lines and progress bars are reset on the way.
            throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
        } catch (IllegalAccessException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error(re.getMessage(), re);

            // Any failure other than a remote or access error is logged and the call still reports
            // success, even if earlier documents were not deleted.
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
        DeleteMessage m = new DeleteMessage(thisSession.getSessionIdentifier(), id, server, userIdentification, deleteOnAllServers,
                thisLorratecApplication.getProperties("lorratecName"), patientName);

        Message answer = mRmi.execute(m);

        if (answer.first() instanceof ErrorMessage) {
            // An error text starting with "NO_DB:" means the server lost its database; this is
            // raised as an exception instead of a plain false so callers can tell it apart.
            if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:")) {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
            }
            return (false);
        } else
            return (true);
    }

    private void pingConnection() throws RemoteException {

        // The ping check runs only when the "testingConnection" property is true; otherwise the
        // connection is assumed usable.
        if (thisLorratecApplication.getBooleanProperty("testingConnection", false)) {

            boolean resultPing = false;
            try {
                // A ping that throws is treated like a failed ping, so the RemoteException below
                // is raised.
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
                    int pause = thisLorratecApplication.getIntProperty("timeAfterPing");
                    // "timeAfterPing" is in seconds, for example 3 gives a pause of 3000 ms; a
                    // missing or malformed property only logs and skips the pause.
                    Thread.sleep(1000 * pause);
                } catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException | InterruptedException e) {
                    LOGGER.error(e.getMessage(), e);
                }

        }
    }

    public void close() {
        try {
            // The close event goes to the per-instance session manager only when this is a TMAA
            // instance with a named thread; otherwise it goes to the shared manager.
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
                    // Unexporting with force set to true drops the listener even while remote
                    // calls on it are in progress.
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
            // The fields are cleared even when closing failed, so this object is never reused with
            // a half-closed session.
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

    private int getMaxBitRate() {
        int rate = 0;
        try {
            // A missing property yields 0; a malformed one is logged and 0 is returned.
            rate = thisLorratecApplication.getIntProperty("maxBitRate", 0);
        } catch (LorratecProperties.PropertyNumberFormatException e) {
            LOGGER.warn("no correct BitRateXFert value [" + thisLorratecApplication.getProperties("maxBitRate") + "]", e);
        }
        return (rate);
    }

    dm abortingDownload(dm d, int controlerState) throws InterruptedException {
        if (controlerState == 0) {
            // The download is aborted only when the controller state is 0 and its children were
            // killed; in every other case the state is set to 1 and the same object is returned.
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

    void finishEm(String elId, String server) throws NoDBconnectionException {

        // Requires an open session; the security level of 7 is set on this message only.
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
        // A null collection is rejected with false before any message is built.
        if (els == null) {
            return (false);
        }

        // When local is true nothing is sent and the call succeeds without contacting the server.
        if (local == false) {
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
        // A dm is copied into a plain DocMM before sending, so only the DocMM part is forwarded.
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
        // If an Error was caught above, answer is still null here and this line throws a
        // NullPointerException.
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
        // Both info lines and both progress bars, at levels 1 and 2, are cleared so no stale
        // progress stays visible after the failure.
        if (control != null) {
            control.setControlerInfoLine("", 1);
            control.setControlerProgress(-1, 1);
            control.setControlerInfoLine("", 2);
            control.setControlerProgress(-1, 2);
        }
        LOGGER.error("RemoteException = [" + INmessage + "], clientSession = " + thisSession);
        // The text is chosen by matching the exception message: no route to host points to the
        // network, a refused connection points to the server not running.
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

        // Without an RMI interface no session is created and false is returned at once.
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

        Iterator<?> answerIterator = answer.getImmutableIterator();
        // The first item of the answer is either an error or the number of thumbnail pairs that
        // follow.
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
            nbThumbs = ((Integer) firstElement).intValue();
        } catch (Exception e) {
            LOGGER.error("Error: " + e.getMessage(), e);
        }
        // A count of 0, or a first item that is not an Integer, ends the call with false and
        // leaves the icons unchanged.
        if (nbThumbs == 0) {
            return false;
        }

        try {
            Map h = new Hashtable<>(nbThumbs);

            // the answer holds pairs of element id and icon bytes
            for (int i = 0; i < nbThumbs; i++) {
                // Each pair is read as id then icon bytes; a count larger than the answer makes
                // next() throw, which is logged below and still returns true.
                h.put(answerIterator.next(), answerIterator.next());
            }

            for (int i = 0; i < docs.size(); i++) {
                DocMM doc = (DocMM) docs.elementAt(i);

                for (basicElHeader bel : doc.getElementsVector()) {
                    // Only elements that provide an icon and have an entry in the answer get one;
                    // other elements keep their current icon.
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
            // Requires an open session and interface; a null field here surfaces as a Throwable
            // that is logged, and null is returned.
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
            // A first item that is not a Vector is logged and null is returned, the same as on an
            // error.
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
            message = new BackupElementMessage(thisSession.getSessionIdentifier(), bqes);
            answer = null;
        } catch (Exception e) {
            LOGGER.error("error in creating the Message: " + e.getMessage(), e);
            return false;
        }
        try {
            // Non-remote failures, including Errors, are logged and reported as false rather than
            // thrown.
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
        // The network is checked once before any remote server is queried, not per server.
        pingConnection();

        if (mRmi == null) {
            throw new LorratecDBException();
        }

        for (RemoteSearchServerInfo serverInfo : remoteSearchServers) {

            // Cancelling stops before the next server; servers already queried keep their results
            // and the summary is still marked finished.
            if (cancelMonitor != null && cancelMonitor.isCanceled()) {
                break;
            }

            md.mailboxSummaryQuerying(serverInfo);

            String server = serverInfo.getLogin();
            Message answer = null;

            // A fresh query id is stored for each server and removed in the finally block, whether
            // the query succeeded or failed.
            String queryId = QueryIdStoreClient.getInstance().generateAndStoreUniqueQueryId(server);
            try {
                RemoteSearchRequestMessage message = new RemoteSearchRequestMessage(thisSession.getSessionIdentifier(), useIdentification, request, server, queryId);
                answer = mRmi.execute(message);
                // An error from one server is reported to the displayer and the loop goes on with
                // the next server.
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
                // An argument error whose text asks for a session restart becomes a
                // RemoteException, so it is handled like a lost connection; any other argument
                // error is thrown as non-retryable.
                if (iae.toString().contains("Must restart the session")) {
                    throw new RemoteException("Connection must be restarted");
                } else {
                    throw new momoNonRetryableException(iae.getMessage(), iae);
                }
            } catch (RemoteException re) {
                throw new RemoteException(ManageRemoteError(re.getMessage(), thisLorratecApplication.getReferenceControlable()));
            } finally {
                removeQueryId(queryId);
            }
        }

        md.mailboxSummaryFinished(null, false);
    }

    public void checkIfReportStatusUpdatable(UpdateReportStatusInfo info) throws RemoteException,
            LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
        CheckIfReportStatusUpdatableMessage message = new CheckIfReportStatusUpdatableMessage(thisSession.getSessionIdentifier(), info);
        try {
            Message answer = mRmi.execute(message);
            // An empty answer counts as success; only an error in the first item is turned into an
            // exception.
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
        // Updates that come from TMR need the report-assign permission; without it nothing is sent
        // and null is returned.
        if (fromTmr && !thisLorratecApplication.hasReportAssignPermission()) {
            LOGGER.info("Current user is not allowed to change report status");
            return null;
        }
        // A status of 8 is never sent and yields null.
        if (info.getStatus() == 8) {
            return null;
        }
        // For status 2 with a current user, the comment is dropped unless
        // "reportStatusSaveAssignInComment" is enabled.
        if (info.getStatus() == 2 && thisLorratecApplication.getCurrentUserInstance() != null
                && !thisLorratecApplication.getBooleanProperty("reportStatusSaveAssignInComment", false)) {
            info.setComment(null);
        }
        // The status info is adjusted for older servers before the message is built.
        modifyReportStatusForOldServer(info);
        return updateReportStatusMessage(info, fromTmr, checkReportStatus, true);
    }

}
