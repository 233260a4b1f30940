package lorratec.service;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.db.NoDBconnectionException;
import lorratec.db.QueryIdInfo;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.interactivity.InteractiveUser;
import lorratec.interactivity.message.momo.InteractiveGetUsersMessage;
import lorratec.interactivity.message.momo.InteractiveSetAvailabilityMessage;
import lorratec.interactivity.tms.InteractivePresenceManager;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.net.NoInteractivityServerMessage;
import lorratec.service.interfaces.CancelMailboxSummaryCommandMessage;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.util.StringVector;

/**
 * Entry points that serve a request locally when the target server is this one, or relay it to a
 * remote server's momo. Every remote call is tried twice at most: after the first RemoteException
 * the remote momo is restarted and fetched again, and a second failure is handled as an error.
 */
public class MomoRMIImpl extends ServiceImpl implements MomoRMI {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    /**
     * TMS server interface
     */
    private LorratecSQL mLorratecSQL = null;

    /**
     * Only read here; when its first criterion's criteria2 contains "TMCOM", getHeader runs the
     * query as the tm-community user instead of the caller.
     */
    private TmRequest lastRefreshParam;

    /**
     * Loads the headers of the requested documents, from the local database or from the given remote server.
     *
     * @param inputMessage The request holding the user, the server and the document IDs
     * @return A message holding the headers, or an error message
     * @throws RemoteException
     */
    private Message getHeader(GetHeaderMessage inputMessage) throws RemoteException {
        long startTime = System.currentTimeMillis();
        Message message = new Message(sessionIdentifier);
        // secutity level to default value
        message.setSecurityLevel(4);

        // A servState of 2 is handled as a closed session: the request is refused with an error
        // message before any database or remote access.
        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return message;
        } else if (mLorratecSQL == null) {
            LOGGER.error("NO_DB : Server has lost connection to database");//$NON-NLS-1$
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }

        UserIdentification userIdentification = inputMessage.getUserIdentification();
        String server = inputMessage.getServer();
        Boolean fromTMR = inputMessage.getFromTMR();
        StringVector requestedDocIds = inputMessage.getDocIds();

        Vector result = new Vector();

        // Normalized against the TMS address before any local or remote lookup, so both paths see
        // the same identification.
        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

        //Use TM-Community user identification for TM Communauty queries.
        if (lastRefreshParam != null
                && CollectionUtils.isNotEmpty(lastRefreshParam.getCriterias())
                && StringUtils.isNotBlank(((TmRequestCriteria) lastRefreshParam.getCriterias().get(0)).getCriteria2())
                && ((TmRequestCriteria) lastRefreshParam.getCriterias().get(0)).getCriteria2().contains("TMCOM")) {

            // If the tm-community instance cannot be read, the error is only logged and the
            // normalized caller identification is kept.
            try {
                userIdentification = new UserIdentification(ServerUserInstancesManager.getInstance()
                        .getUserInstanceFromLogin("tm-community"));
            }
            catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Problem while getting user identification fro TM-Community", e);
            }
        }

        if (isLocalServer(server)) {
            try {
                result = mLorratecSQL.getDocHeaders(requestedDocIds.getVector(), userIdentification, false, false);

                //Try to fetch documents on all remote search servers.
                if (result == null && fromTMR
                        && thisLorratecApplication.getBooleanProperty("automaticallyGetUnknownDocsOnRemoteSearchServers",
                        false)) {

                    Vector<RemoteServer> remoteSearchServers = RemoteServersList.getInstance()
                            .getRemoteSearchServers();

                    // Each remote search server is queried in turn and result is overwritten each
                    // time, so the headers from the last server that answers are the ones
                    // returned, even if that answer is null.
                    for (RemoteServer Rserver : remoteSearchServers) {
                        try {
                            UserIdentification remoteUser = RemoteServersList.getInstance()
                                    .computeRemoteServerUser(userIdentification, Rserver.getLorratecName());

                            momo m;
                            // Set after the first failure; a second RemoteException on the same
                            // server is rethrown instead of retried, so the loop runs at most
                            // twice.
                            boolean flag = false;
                            // retry once after restarting the remote momo
                            for (;;) {
                                m = getRemoteServerMomo(Rserver.getLorratecName());
                                try {
                                    result = m.getHeader(requestedDocIds.getVector(), remoteUser, null, false);
                                    break;
                                }catch(RemoteException e) {
                                    if(flag) throw e;
                                    flag = true;
                                    restartRemoteServerMomo(Rserver.getLorratecName());
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        }
                        catch (Exception e1) {
                            LOGGER.error(e1.getMessage(), e1);
                            message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e1.toString()));
                            message.setSecurityLevel(4);
                            return message;
                        }
                    }


                    // Null after every remote search server answered means no server knew the
                    // documents, which is reported as an error.
                    if (result == null) {
                        message.put(new ErrorMessage(
                                "Error in MomoRMIimpl.getHeader(): LorratecSQL.getDocHeaders() returned null"));
                        message.setSecurityLevel(4);
                        return message;
                    }
                }

            } catch (NoDBconnectionException e) {
                LOGGER.error("NO_DB: Server has lost connection to database", e);
                message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                return message;
            }catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e1.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        } else {
            try {
                UserIdentification remoteUser = RemoteServersList.getInstance()
                        .computeRemoteServerUser(userIdentification, server);
                momo m;
                // Same retry-once rule as the remote search above: restart the remote momo after
                // the first RemoteException, rethrow on the second.
                boolean flag = false;
                // retry once after restarting the remote momo
                for(;;) {
                    m = getRemoteServerMomo(server);
                    try {
                        result = m.getHeader(requestedDocIds.getVector(), remoteUser, null, false);
                        break;
                    }catch(RemoteException e) {
                        if(flag) throw e;
                        flag = true;
                        restartRemoteServerMomo(server);
                        LOGGER.error(e.getMessage(), e);
                    }
                }

            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        }
        // On the local path with the remote search off, result may still be null here; it is put
        // into the message as is, and the perf log then counts 0 headers.
        message.put(result);

        int nbRes = 0;
        if (null != result) {
            nbRes = result.size();
        }
        PERF_LOGGER.info("MomoRMIImpl.getHeader (localServer = " + isLocalServer(server) + "): "
                + (System.currentTimeMillis() - startTime) + " msec for " + nbRes + " headers");
        return message;

    }

    /**
     * Cancels the mailbox summary command of the given query on the given servers.
     *
     * @param inputMessage The request holding the query ID and the comma separated server identifiers
     */
    private Message cancelMailboxSummaryCommand(CancelMailboxSummaryCommandMessage inputMessage) {
        Message message = new Message(sessionIdentifier);
        // security level to default
        message.setSecurityLevel(4);

        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Impossible to cancel the command (session closed)"));
            return message;
        } else if (mLorratecSQL == null) {
            LOGGER.error("NO_DB: Server has lost connection to database");
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }
        String queryId = inputMessage.getQueryId();
        String servers = inputMessage.getServer();

        LOGGER.info("MomoRMIimpl.cancelMailboxSummaryCommand(" + queryId + "," + servers + ")");
        // servers is a comma separated list; empty tokens are skipped by StringTokenizer, and an
        // empty string cancels nothing and returns a message with no error.
        StringTokenizer st = new StringTokenizer(servers, ",");
        // Servers are handled in list order and the first failure returns at once, so later
        // servers in the list keep their command running.
        while (st.hasMoreTokens()) {
            String server = st.nextToken();

            if (isLocalServer(server)) {
                try {
                    mLorratecSQL.cancelQuery(queryId);
                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                    message.put(new ErrorMessage("Error in MomoRMIimpl.cancelMailboxSummaryCommand(): " + e1.toString()));
                    message.setSecurityLevel(4);
                    return message;
                }
            } else {
                try {
                    boolean flag = false;
                    momo m;
                    for(;;) {
                        m = getRemoteServerMomo(server);
                        try {
                            // The remote momo is given the server identifier along with the query
                            // ID, so it knows which of its queries to cancel.
                            m.cancelMailboxSummaryCommand(new QueryIdInfo(queryId, server));
                            break;
                        }catch(RemoteException e) {
                            // The restart happens before flag is set, unlike the other retry
                            // loops; the result is the same: a second RemoteException is rethrown.
                            if (flag) throw e;
                            restartRemoteServerMomo(server);
                            flag = true;
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                    message.put(new ErrorMessage("Error in MomoRMIimpl.cancelMailboxSummaryCommand(): " + e1.toString()));
                    message.setSecurityLevel(4);
                    return message;
                }
            }
        }
        return message;
    }

    /**
     * Registers the online availability of the user on the interactive presence server.
     */
    private Message interactiveSetAvailability(InteractiveSetAvailabilityMessage msg) throws RemoteException {
        Message message = new Message(sessionIdentifier);

        if (servState == 2) {
            //TODO translate
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Server can't set you as available"));
            return message;
        }

        // Name of the server that keeps the presence list. Empty means interactivity is disabled;
        // if this application's login equals it, the list is kept locally; otherwise the request
        // is relayed to that server.
        String ipm = thisLorratecApplication.getProperties("interactivePresenceServer").trim();
        InteractiveUser user = msg.getUser();
        boolean availability = msg.isAvailable();

        // if user wants to be available, sets his name
        if (availability && msg.isFromTmr() && getConnectionInfo() != null
                && getConnectionInfo().getUserInstance() != null) {
            user.setName(getConnectionInfo().getUserInstance().getName());
        }

        if (ipm.isEmpty()) {
            LOGGER.warn("WARNING: Server can't manage interactivity (no interactivePresenceServer defined)");
            // TODO translate
            message.put(new NoInteractivityServerMessage(
                    "Server can't manage interactivity (no interactivePresenceServer defined)"));
            return message;
        }

        if (thisLorratecApplication.getApplicationProfile().getLogin().equals(ipm)) {
            InteractivePresenceManager interactivePresenceManager = InteractivePresenceManager.getInstance();
            interactivePresenceManager.set(user, availability);
            LOGGER.info("Interactive presence set as " + availability + " for user " + user.getName() + " (call info: "
                    + user.getPhone() + ") - " + user.getIp() + ":" + user.getPort());
            // The reply holds the applied availability followed by the presence check timeout
            // delay, in that order.
            message.put(availability);
            message.put(interactivePresenceManager.getCheckTimeoutDelay());
            return message;
        }

        try {
            boolean flag = false;
            for(;;) {
                momo m = getRemoteServerMomo(ipm);
                try {
                    // The flag is false so the presence server handles it as a relayed call, not
                    // as a TMR client request; its reply is returned as is, without this session's
                    // identifier or security level.
                    return m.sendMessage(new InteractiveSetAvailabilityMessage(user, availability, false));
                }catch(RemoteException e) {
                    if(flag) throw e;
                    flag = true;
                    restartRemoteServerMomo(ipm);
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Error in MomoRMIimpl.interactiveSetAvailability(): " + e.toString()));
            message.setSecurityLevel(4);

            return message;
        }
    }

    /**
     * Returns the list of online available users.
     */
    private Message interactiveGetUsers(InteractiveGetUsersMessage msg) throws RemoteException {
        Message message = new Message(sessionIdentifier);

        if (servState == 2) {
            LOGGER.warn("session closed");
            //TODO ajouter dans translatemanager
            message.put(new ErrorMessage("Server cannot give you users"));
            return message;
        }

        String ipm = thisLorratecApplication.getProperties("interactivePresenceServer").trim();

        if (ipm.isEmpty()) {
            LOGGER.warn("WARNING: Server can't manage interactivity (no interactivePresenceServer defined)");
            //TODO changer message et ajouter dans translatemanager
            message.put(new NoInteractivityServerMessage(
                    "Server can't manage interactivity (no interactivePresenceServer defined)"));
            return message;
        }

        if (thisLorratecApplication.getApplicationProfile().getLogin().equals(ipm)) {
            // This server keeps the presence list itself, so it answers without any remote call.
            message.put(InteractivePresenceManager.getInstance().getList());
            return message;
        }

        try {
            boolean flag = false;
            for(;;) {
                momo m = getRemoteServerMomo(ipm);
                try {
                    // The presence server's reply is returned unchanged to the caller.
                    return m.sendMessage(new InteractiveGetUsersMessage());
                }catch(RemoteException e) {
                    if(flag) throw e;
                    flag = true;
                    restartRemoteServerMomo(ipm);
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }catch(Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
            message.put(new ErrorMessage("Error in MomoRMIimpl.interactiveGetUsers(): " + e1.toString()));
            message.setSecurityLevel(4);

            return message;

        }
    }
}
