/*
 * Answers a RefreshSearchPresetCounterMessage with one id list per search preset request: document
 * ids in the community inbox case, message uids otherwise. Each list is computed locally and
 * merged with the results of forwarding the same request to each remote server listed for it.
 * perform drives the loop, performOnRemoteServer sends the one-request forward, and the two
 * timestamp helpers decide whether a request may be skipped. They share
 * noteAndMessageModificationtimeStamp, which NoteDAO events move to now; a null list sent back
 * with the caller's own timestamp means no new count.
 */
package lorratec.entity.tms.search;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.search.RefreshSearchPresetCounterAnswerMessage;
import lorratec.awt.search.RefreshSearchPresetCounterMessage;
import lorratec.db.NoDBconnectionException;
import lorratec.db.SearchEngineExtension;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;
import lorratec.notes.tms.NoteDAO;
import lorratec.service.MomoRMIImpl;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class RefreshSearchPresetCounterMessageHandler implements MessageHandler<RefreshSearchPresetCounterMessage>, IEventListener {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Holds the time of the last note event, or of the first computed count if no event has
     * arrived. It is null until then, which makes every request count as changed.
     */
    private Calendar noteAndMessageModificationtimeStamp;

    /**
     * Each instance registers itself with the NoteDAO event producer here, so note changes reach
     * eventReceived without any further setup call.
     */
    public RefreshSearchPresetCounterMessageHandler() {
        NoteDAO.getInstance().getEventProducer().addEventListener(this);
    }

    /**
     * Computes the counters of the given search presets, locally and on the requested remote servers
     */
    @Override
    public Message perform(RefreshSearchPresetCounterMessage msg, MomoRMIImpl momoRMIImpl) {
        List<List<String>> counters = new ArrayList<List<String>>();
        // falls back to the user instance sent with the message when the connection has none
        UserInstance userInstance = momoRMIImpl.getConnectionInfo().getUserInstance();
        if (userInstance == null) {
            userInstance = msg.getUserInstance();
        }
        List<Object> resultTimeStamps = new ArrayList<Object>();
        List<List<RemoteSearchServerInfo>> remoteSearchServers = msg.getRemoteSearchServers();
        // With no user instance from either the connection or the message, nothing is computed,
        // and the answer carries the preset ids with empty counter and timestamp lists.
        if (userInstance != null) {
            List<Object> timeStamps = msg.getTimeStamps();
            List<TmRequest> requests = msg.getRequests();
            String queryId = msg.getQueryId();
            // Only indexes present in both lists are processed. For example, with three requests
            // and two timestamps, the third request gets no slot.
            for (int i = 0; i < requests.size() && i < timeStamps.size(); i++) {
                counters.add(null);
                TmRequest request = requests.get(i);
                UserInstance requestUserInstance = userInstance;
                Object timestamp = timeStamps.get(i);
                List<RemoteSearchServerInfo> remoteSearchServersForThisRequest = null;
                if (remoteSearchServers != null && remoteSearchServers.size() > i) {
                    remoteSearchServersForThisRequest = remoteSearchServers.get(i);
                }
                // The local search is skipped only when the timestamp check passes and no remote
                // server must be asked, because remote results are merged into this slot below.
                if (nothingHasChangedForRequest(request, timestamp) && (remoteSearchServersForThisRequest == null || remoteSearchServersForThisRequest.isEmpty())) {
                    counters.set(i, null);
                    resultTimeStamps.add(timestamp);
                } else {
                    List<String> result = null;
                    // This starts as the caller's timestamp, so a database error below, which
                    // skips the update, sends back the old mark with a null slot.
                    Object resultTimestamp = timestamp;
                    try {
                        List<String> ids = null;
                        SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                        boolean usePureSqlSearches = thisLorratecApplication.isUsePureSqlSearch();

                        // retrieving the "usePureSqlSearch" property that may have been passed in the GetMailboxMessage
                        // it is used to override potential internal settings
                        HashMap<String, String> properties = msg.getProperties();
                        if (properties != null && properties.get("usePureSqlSearch") != null) {
                            try {
                                // The OR lets the message switch pure SQL on but never off. Any
                                // value other than a case-insensitive true leaves the configured
                                // setting in place.
                                usePureSqlSearches |= Boolean.valueOf(properties.get("usePureSqlSearch"));
                            } catch (Exception e) {
                                LOGGER.error("Impossible to extract the 'usePureSqlSearch' property from GetMailboxMessage (using FALSE as default)", e);
                            }
                        }

                        // When the first criterion's criteria2 contains TMCOM, the search runs as
                        // the user instance of login tm-community, and remote forwarding uses that
                        // instance too. The message uid lookup below still uses the caller's
                        // instance.
                        if (request != null && CollectionUtils.isNotEmpty(request.getCriterias()) &&
                                StringUtils.isNotBlank(request.getCriterias().get(0).getCriteria2()) &&
                                request.getCriterias().get(0).getCriteria2().contains("TMCOM")) {
                            requestUserInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community");
                        }
                        // This path keeps only the first element of each id/date couple in the
                        // first returned vector. Any exception leaves ids null, so the SQL search
                        // below takes over, as it also does when the extension returns null.
                        if (extension != null && !usePureSqlSearches) {
                            try {
                                UserIdentification userIdentification = new UserIdentification(requestUserInstance).getNormalized(((LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL()).getTmsAddress());
                                List<Vector> intermRes = extension.getDocIdListAndNews(request, userIdentification, (LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL());
                                if (intermRes != null) {
                                    List<couple<String, String>> docIdsDate = intermRes.get(0);
                                    if (docIdsDate != null) {
                                        ids = new ArrayList<String>();
                                        for (couple<String, String> idDate : docIdsDate) {
                                            ids.add(idDate.getFirst());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LOGGER.error("Impossible to search via Lucene. Using pure SQL instead", e);
                            }
                        }
                        if (ids == null) {
                            ids = ((LorratecSQL) momoRMIImpl.getLorratecSQL()).getDocIDList(
                                    request
                                    , new UserIdentification(requestUserInstance)
                                    , false
                                    , -1
                                    , -1
                                    , queryId
                            );
                        }
                        // When the per-index flag list is present, it must have an entry for every
                        // processed index. A true flag returns the document ids unchanged.
                        if( msg.getCommunityInboxCounter() != null && msg.getCommunityInboxCounter().get(i)) {
                            // this is the case of the community inbox (messages are directly linked to DOCIDs)
                            result = ids;
                        } else {
                            // this is the case for mailbox counts
                            result = LorratecSqlHelper.getListOfMessageUidFromDocIds(momoRMIImpl.getLorratecSQL(), ids, queryId, userInstance);
                        }
                        // The new mark is the last note event time, not the current time. After an
                        // event at T=1000 ms the caller gets 1000, and a later call carrying 1000
                        // can be skipped until the next event moves the mark past it.
                        resultTimestamp = getCurrentTimeStamp();
                    } catch (LorratecDBException | SQLException | NoDBconnectionException e) {
                        LOGGER.error("Problem while processing the message", e);
                    }
                    counters.set(i, result);
                    resultTimeStamps.add(resultTimestamp);
                }

                // Remote servers are asked even when the local count was skipped, each with the
                // caller's original timestamp and the user instance chosen above.
                if (remoteSearchServersForThisRequest != null && !remoteSearchServersForThisRequest.isEmpty()) {
                    for (RemoteSearchServerInfo remoteServer : remoteSearchServersForThisRequest) {
                        List<String> remoteResult = performOnRemoteServer(request, timestamp, remoteServer, msg.getIds(), momoRMIImpl, requestUserInstance, queryId, msg.getProperties(),
                                msg.getCommunityInboxCounter() == null ? null : Collections.singletonList(msg.getCommunityInboxCounter().get(i)));
                        if (remoteResult != null) {
                            // The remote list, after addUniqueElements with the current slot,
                            // replaces the slot, so answers from several servers accumulate in
                            // turn. A null remote answer leaves the slot unchanged.
                            VectorUtilities.addUniqueElements(remoteResult, counters.get(i));
                            counters.set(i, remoteResult);
                        }
                    }
                }
            }
        }
        // returns the result
        RefreshSearchPresetCounterAnswerMessage answer = new RefreshSearchPresetCounterAnswerMessage(msg.getIds(), resultTimeStamps, counters);

        return answer;
    }


    /**
     * Performs given request against a remote server
     */
    private List<String> performOnRemoteServer(TmRequest request, Object timestamp, RemoteSearchServerInfo remoteServer, List<String> presetIds, MomoRMIImpl momoRMIImpl, UserInstance userInstance, String queryId, HashMap<String, String> properties, List<Boolean> communityInboxCounter) {
        try {
            List<TmRequest> requests = new ArrayList<TmRequest>();
            requests.add(request);
            List<Object> timeStamps = new ArrayList<Object>();
            timeStamps.add(timestamp);
            List<List<RemoteSearchServerInfo>> remoteSearchServers = new ArrayList<List<RemoteSearchServerInfo>>();
            // The remote user comes from RemoteServersList mapping the local user to the server's
            // login, and is sent as an active user instance with an empty first argument.
            UserIdentification userId = RemoteServersList.getInstance().computeRemoteServerUser(new UserIdentification(userInstance),
                    remoteServer.getLogin());
            UserInstance remoteUserInst = new UserInstance("", userId.getUserId(), userId.getUserInstanceLogin(),
                    UserInstance.UserInstanceStatus.Active,
                    UserInstance.TMHomeUserStatus.Active, false);
            // Supplying one null per preset id means the remote handler finds no servers to
            // forward to, so a request never travels more than one hop.
            for (int i = 0; i < presetIds.size(); i++) {
                remoteSearchServers.add(null);
            }
            RefreshSearchPresetCounterMessage msg = new RefreshSearchPresetCounterMessage(requests, timeStamps, presetIds, remoteSearchServers, remoteUserInst, queryId, properties, communityInboxCounter);
            Message answer = momoRMIImpl.sendMessageAndRetryOnce(remoteServer, msg);
            if (!(answer instanceof RefreshSearchPresetCounterAnswerMessage)) {
                return null;
            }
            RefreshSearchPresetCounterAnswerMessage answerMessage = (RefreshSearchPresetCounterAnswerMessage) answer;
            List<String> answerIds = answerMessage.getIds();
            List<List<String>> unreadCounts = answerMessage.getUnreadCounts();
            // An empty id list yields null. Otherwise only the first counter list is taken,
            // because a single request was sent, and it is null when the remote side found nothing
            // changed.
            if (answerIds.isEmpty()) {
                return null;
            }
            List<String> unreadCount = unreadCounts.get(0);

            return unreadCount;
        } catch (Throwable e) {
            LOGGER.error("Impossible to query remote server [" + remoteServer + "] for PresetCounter " + request, e);
            return null;
        }
    }

    /**
     * Returns the stored mark in milliseconds, setting it to now only on first use. Later calls
     * return the same value until eventReceived replaces it.
     */
    private Object getCurrentTimeStamp() {
        if (noteAndMessageModificationtimeStamp == null) {
            noteAndMessageModificationtimeStamp = Calendar.getInstance();
        }
        return noteAndMessageModificationtimeStamp.getTimeInMillis();
    }

    /**
     * Returns false when no mark exists yet or the caller sent no timestamp, which must be a Long
     * as produced by getCurrentTimeStamp. Equal values count as unchanged: a mark of 1000 with
     * timestamp 1000 passes, while a mark of 1500 fails. A request with no criteria passes the
     * criteria loop.
     */
    private boolean nothingHasChangedForRequest(TmRequest request, Object timestamp) {
        if (noteAndMessageModificationtimeStamp == null || timestamp == null) {
            return false;
        }
        if (noteAndMessageModificationtimeStamp.getTimeInMillis() > (Long) timestamp) {
            return false;
        }
        // only requests made exclusively of these criteria types can be answered from the cached timestamp
        for (TmRequestCriteria criteria : request.getCriterias()) {
            if (criteria.getType() != 53 && criteria.getType() != 54 && criteria.getType() != 55 && criteria.getType() != 52) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every event from the NoteDAO producer, whatever its kind, moves the mark to now. Timestamps
     * handed out earlier then fail the comparison in nothingHasChangedForRequest.
     */
    @Override
    public void eventReceived(Event event) {
        // some note has been modified or added
        noteAndMessageModificationtimeStamp = Calendar.getInstance();
    }
}
