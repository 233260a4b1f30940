/*
 * Keeps track of acknowledgements for series sent between servers, storing CommunitySendStatus
 * rows in the database and adding notes to the sent document. One shared instance runs in one of
 * two modes chosen by the tm.community.cloud.server property. A regular server records IN_PROGRESS
 * rows when it sends, updates them when an ack comes back, and sends ACK messages. A cloud server
 * relays acks toward the next hop and records PASSED_THROUGH or ACKED_THROUGH rows. initialize
 * must run before any database path, because it supplies the database interface and starts a
 * periodic timeout check that shutdown cancels.
 */
package lorratec.community.ack;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.community.db.dao.CommunitySendStatusDao;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.community.enums.CommunityStatus;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.net.Message;
import lorratec.notes.Note;
import lorratec.notes.tms.NoteDAO;
import lorratec.service.RemoteMomoWallet;
import lorratec.service.interfaces.CommunityAcknowledgementMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDBException;

public final class AcknowledgementManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Default interval, in seconds, between timeout checks when the property is not set.
     */
    private static final int ONE_MINUTE_IN_SECONDS = 60;
    private static final AcknowledgementManager INSTANCE = new AcknowledgementManager();
    /**
     * Daemon timer shared by every check task, so it does not keep the JVM alive; shutdown purges
     * it but never cancels it, which lets initialize schedule again.
     */
    private static final Timer timer = new Timer(true);
    /**
     * Task currently scheduled on the timer; null until initialize runs.
     */
    private static TimerTask communityForwardTimeoutChecker = null;

    public static AcknowledgementManager getInstance() {
        return INSTANCE;
    }

    /**
     * Read once when the instance is built, defaulting to false; documentSent,
     * manageAcknowledgement and sendAcknowledgement all branch on it.
     */
    private final boolean cloudServer =
            thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false);
    /**
     * Reaches remote servers by name; the relay paths in manageAcknowledgement send through it.
     */
    private final RemoteMomoWallet remoteMomoWallet =
            new RemoteMomoWallet(thisLorratecApplication.getProperties("lorratecName"));

    /**
     * Set only by initialize; the methods that read or write status rows and notes use it
     * directly.
     */
    private LorratecDatabaseInterface lorratecSQL;

    private AcknowledgementManager() {
    }

    /**
     * The field must be set before checkTimeout runs, because the new check task is built from it.
     */
    public void initialize(LorratecDatabaseInterface lorratecSQL) {
        this.lorratecSQL = lorratecSQL;
        checkTimeout(true);
    }

    /**
     * Cancels the current check task and purges the timer; the timer stays usable, so a later
     * initialize can start checking again.
     */
    public void shutdown() {
        checkTimeout(false);
    }

    public static TimerTask getCommunityForwardTimeoutChecker() {
        return communityForwardTimeoutChecker;
    }

    /**
     * Only a regular server does anything here. It writes one IN_PROGRESS row per recipient, keyed
     * by the id of the document's first element, inside one transaction; two recipients, for
     * example, give two rows. Database failures are logged and rolled back, not rethrown, so the
     * caller is not told.
     */
    public void documentSent(DocMM docmm, String sender, Collection<String> recipients, UserInstance user) {
        if (!isCloudServer()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("In documentSent() method");
            }
            // A null document or a null or empty recipient collection is rejected; sender and user
            // are not checked.
            if (docmm == null || !CollectionUtils.isNotEmpty(recipients)) {
                throw new IllegalArgumentException("Arguments of method documentSent cannot be null or empty");
            }

            try {
                lorratecSQL.startTransaction();
                for (String recipient : recipients) {
                    CommunitySendStatus communitySendStatus =
                            new CommunitySendStatus(docmm.getFirstElement().getId(), sender, recipient, LocalDateTime.now(),
                                    CommunityStatus.IN_PROGRESS, LocalDateTime.now());
                    CommunitySendStatusDao.getInstance().create(communitySendStatus, false, lorratecSQL);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Creation of Community Send Status " + communitySendStatus.toString());
                    }
                }
                // The status rows are committed before the note is added, so a later note failure
                // leaves them in place.
                lorratecSQL.commitTransaction();

                // A note is added only when a user is given; it is created with the tm-community
                // user's id and login, and recipients A and B appear in its text as "A, B".
                if (user != null) {
                    UserInstance communityUser =
                            ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community");
                    Note note =
                            new Note(communityUser.getId(), communityUser.getLogin(),
                                    Language.translateMessage("Series sent by {0} to {1}", user.getName(),
                                            recipients.stream().collect(Collectors.joining(", ")))); //$NON-NLS-1$
                    NoteDAO.getInstance().addNote(lorratecSQL, docmm.getFirstElement(), note);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Creation note created");
                    }
                }

            } catch (NoDBconnectionException | SQLException e) {
                LOGGER.error("Problem while preparing ack", e);
                try {
                    lorratecSQL.rollbackTransaction();
                } catch (SQLException | NoDBconnectionException e1) {
                    LOGGER.error("Problem while rollbacking", e1);
                }
            }
        }
    }

    /**
     * Starting reads the interval in seconds and schedules a new check task bound to the current
     * database interface. Stopping cancels the current task, if any, and purges cancelled tasks
     * from the shared timer.
     */
    private void checkTimeout(boolean start) {
        if (start) {
            int checkTimeoutInterval = thisLorratecApplication.getIntProperty("tm.community.timeout.check.interval",
                    ONE_MINUTE_IN_SECONDS);
            communityForwardTimeoutChecker = new CommunityForwardTimeoutChecker(lorratecSQL);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AcknowledgementManager starting Community check [{}] for LorratecSQL [{}]",
                        communityForwardTimeoutChecker.hashCode(), lorratecSQL.hashCode());
            }
            // Zero delay runs the first check at once. An interval of 60 becomes a 60000 ms
            // period, and an interval of zero or less makes scheduleAtFixedRate throw
            // IllegalArgumentException.
            timer.scheduleAtFixedRate(communityForwardTimeoutChecker, 0, TimeUnit.SECONDS.toMillis(checkTimeoutInterval));
        } else {
            if (communityForwardTimeoutChecker != null) {
                if (LOGGER.isDebugEnabled()) {

                    LOGGER.debug("AcknowledgementManager canceling Community check [{}] for LorratecSQL [{}]",
                            communityForwardTimeoutChecker.hashCode(), lorratecSQL.hashCode());
                }
                // A check already running when cancelled still finishes; only later runs are
                // stopped.
                communityForwardTimeoutChecker.cancel();
            }
            if (timer != null) {
                timer.purge();
            }
        }
    }

    /**
     * On a regular server the ack is either passed on or used to update local status rows. On a
     * cloud server it is relayed to each recipient and recorded as ACKED_THROUGH.
     */
    public void manageAcknowledgement(String elID, Collection<String> recipients, String sender, CommunityStatus status,
            String forwardSender) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Ack arrived for elId = " + elID + " and status = " + status.getStatus() +
                    " with recipients [" + StringUtils.join(recipients, ",") + "]");
        }

        if (!isCloudServer()) {
            // A blank elID or sender, or a null status, throws IllegalArgumentException on a
            // regular server; the cloud branch has no such check.
            if (StringUtils.isNotBlank(elID) && StringUtils.isNotBlank(sender) && status != null) {
                final CommunitySendStatusDao communitySendStatusDao = CommunitySendStatusDao.getInstance();
                try {
                    // These casts require the database interface to be a LorratecSQL; any other
                    // implementation fails with ClassCastException, which the catch below does not
                    // handle.
                    String serieInstanceUID = ((LorratecSQL) lorratecSQL).getSeriesUIDFromElId(elID);
                    final List<ElMM> elmms = ((LorratecSQL) lorratecSQL).getElMMsFromSerieInstanceUID(serieInstanceUID);
                    Predicate<String> defaultServer = s -> s.equals(thisLorratecApplication.getProperties("defaultServer"));

                    // The ack is forwarded only when no local element belongs to the series and no
                    // recipient equals the defaultServer property. An empty recipients collection
                    // passes this test and then makes next() throw NoSuchElementException.
                    if (elmms.isEmpty() && recipients.stream().noneMatch(defaultServer)) {
                        // the series is not known here: pass the ack on to the first recipient
                        String recipient = recipients.iterator().next();
                        Message message = new CommunityAcknowledgementMessage(elID,
                                Collections.singletonList(recipient), sender, status, forwardSender);

                        try {
                            // A forwarding failure is logged and nothing is recorded locally.
                            remoteMomoWallet.getRemoteServerMomo(recipient).sendMessage(message);
                        } catch (Exception e) {
                            LOGGER.error("Problem while forwarding acknowledgment to second sender {}", recipient, e);
                        }

                    } else {
                        // Every row for this elID and sender gets the new status; when none exist,
                        // the transaction commits with no change.
                        lorratecSQL.startTransaction();
                        Collection<CommunitySendStatus> communitySendStatuses = communitySendStatusDao.get(elID, sender
                                , lorratecSQL);

                        communitySendStatuses.forEach(communitySendStatus -> {
                            communitySendStatus.setStatus(status);
                            communitySendStatusDao.update(communitySendStatus, lorratecSQL);

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("communitySendStatus set to status = " + status.getStatus());
                            }
                        });
                        lorratecSQL.commitTransaction();

                        // elmms is empty when a recipient is the default server and the series
                        // is not known here; no note is added then.
                        if (elmms.isEmpty()) {
                            return;
                        }
                        // The note goes on the first element of the document referenced by the
                        // first matching element.
                        DocMM docMM = elmms.get(0).getDmRef();
                        UserInstance user =
                                ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community");
                        Note note = new Note(user.getId(), user.getLogin(),
                                Language.translateMessage("Ack received from {0}", sender));
                        NoteDAO.getInstance().addNote(lorratecSQL, docMM.getFirstElement(), note);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Ack note created");
                        }
                    }

                } catch (NoDBconnectionException | SQLException | LorratecDBException e) {
                    // Lookup and update failures are logged and followed by a rollback; nothing is
                    // rethrown.
                    LOGGER.error("Problem while managing ack", e);
                    try {
                        lorratecSQL.rollbackTransaction();
                    } catch (SQLException | NoDBconnectionException e1) {
                        LOGGER.error("Problem while rollbacking", e1);
                    }
                }
            } else {
                throw new IllegalArgumentException(
                        "Arguments of method manageAcknowledgement cannot be null or empty");
            }
        } else {
            // Each recipient is handled on its own, with a message naming only that recipient, and
            // a failure for one does not stop the others.
            recipients.forEach(recipient -> {
                if (LOGGER.isDebugEnabled()) {
                    if (!forwardSender.isEmpty()) {
                        LOGGER.debug("Ack will be forwarded by cloud server to forward hop sender : {}, then receiver : {}",
                                forwardSender, recipient);
                    } else {
                        LOGGER.debug("Ack will be forwarded by cloud server to " + recipient);
                    }

                }
                try {
                    Message message = new CommunityAcknowledgementMessage(elID,
                            Collections.singletonList(recipient), sender, status, forwardSender);

                    // In this branch forwardSender must not be null; an empty string means the ack
                    // goes straight to the recipient.
                    momo remoteServerMomo = null;

                    try {
                        // with a forward sender the ack goes to that hop, otherwise straight to the recipient
                        remoteServerMomo = !forwardSender.isEmpty() ? remoteMomoWallet.getRemoteServerMomo(forwardSender) :
                                remoteMomoWallet.getRemoteServerMomo(recipient);
                        remoteServerMomo.sendMessage(message);
                    } catch (Exception e) {
                        LOGGER.error("It seems that the connection with the remote server was lost, let's retry", e);
                        // The single retry restarts and uses the connection to the recipient, even
                        // when the first attempt went to forwardSender. If the retry fails too,
                        // the outer catch logs it and no status row is written.
                        remoteMomoWallet.restartRemoteServerMomo(recipient);
                        remoteServerMomo = remoteMomoWallet.getRemoteServerMomo(recipient);
                        remoteServerMomo.sendMessage(message);
                        LOGGER.error("It worked !");
                    }


                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Ack forwarded from cloud to " + recipient);
                    }
                    // record that the ack passed through the cloud
                    try {
                        lorratecSQL.startTransaction();
                        final CommunitySendStatusDao communitySendStatusDao =
                                CommunitySendStatusDao.getInstance();

                        // The latest row for this elID and sender is reused with its status and
                        // send date refreshed; if there is none, a new ACKED_THROUGH row is built
                        // for this recipient.
                        CommunitySendStatus communitySendStatus =
                                communitySendStatusDao.getMostRecent(elID, sender, lorratecSQL);

                        if (communitySendStatus == null) {
                            communitySendStatus =
                                    new CommunitySendStatus(elID, recipient, sender, LocalDateTime.now(),
                                            CommunityStatus.ACKED_THROUGH, LocalDateTime.now());
                        } else {
                            communitySendStatus.setStatus(CommunityStatus.ACKED_THROUGH);
                            communitySendStatus.setSendDate(LocalDateTime.now());
                        }
                        CommunitySendStatusDao.getInstance().create(communitySendStatus, true, lorratecSQL);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Creation of Community Ack by cloud " + communitySendStatus.toString());
                        }
                        lorratecSQL.commitTransaction();
                    } catch (NoDBconnectionException | SQLException e) {
                        LOGGER.error("Problem while preparing ack", e);
                        try {
                            lorratecSQL.rollbackTransaction();
                        } catch (SQLException | NoDBconnectionException e1) {
                            LOGGER.error("Problem while rollbacking", e1);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Problem while forwarding acknowledgment from cloud", e);
                }
            });
        }
    }

    /**
     * On a cloud server only PASSED_THROUGH rows are written, one per recipient, in a single
     * transaction, and no message is sent. A regular server instead sends one ACK message carrying
     * all recipients and the hop sender over the given connection.
     */
    public void sendAcknowledgement(momo remoteServerMomo, String elID, List<String> recipients,
            String sender, String forwardHopSender) {
        if (isCloudServer()) {
            try {
                lorratecSQL.startTransaction();
                for (String recipient : recipients) {
                    CommunitySendStatus communitySendStatus =
                            new CommunitySendStatus(elID, recipient, sender, LocalDateTime.now(),
                                    CommunityStatus.PASSED_THROUGH, LocalDateTime.now());
                    CommunitySendStatusDao.getInstance().create(communitySendStatus, true, lorratecSQL);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Creation of Community Send Status " + communitySendStatus.toString());
                    }
                }
                lorratecSQL.commitTransaction();
            } catch (NoDBconnectionException | SQLException e) {
                LOGGER.error("Problem while preparing ack", e);
                try {
                    lorratecSQL.rollbackTransaction();
                } catch (SQLException | NoDBconnectionException e1) {
                    LOGGER.error("Problem while rollbacking", e1);
                }
            }
        } else {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("In sendAcknowledgement() method");
            }
            Message message =
                    new CommunityAcknowledgementMessage(elID, recipients, sender, CommunityStatus.ACK, forwardHopSender);

            try {
                // A send failure is only logged; the caller is not told.
                remoteServerMomo.sendMessage(message);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Ack send for elID = " + elID);
                }
            } catch (Exception e) {
                LOGGER.error("Problem while removing Community from status", e);
            }
        }
    }

    private boolean isCloudServer() {
        return cloudServer;
    }
}
