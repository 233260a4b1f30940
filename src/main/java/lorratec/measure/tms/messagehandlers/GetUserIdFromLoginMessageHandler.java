/*
 * Resolves a login name to a user id, synchronously on the calling thread, with no timeout. The
 * local ServerUserInstancesManager is asked first. Remote servers are asked in turn only when no
 * local user exists and the request is marked from TMR. The answer always holds one entry: the id,
 * or null when nothing was found or a lookup threw.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.measure.message.GetUserIdFromLoginMessage;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetUserIdFromLoginMessageHandler implements MessageHandler<GetUserIdFromLoginMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(GetUserIdFromLoginMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

        String login = msg.getLoginName();
        Message answer = new Message();

        String userId = null;
        try {
            UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(login);
            // A missing local user from a request not marked from TMR skips both branches and
            // leaves userId null.
            if (msg.isFromTmr() && userInstance == null) {
                Vector<RemoteServer> servers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
                for (RemoteServer remoteServer : servers) {
                    try {
                        momo m = momoRMIImpl.getRemoteServerMomo(remoteServer.getLorratecName());
                        Message answerRemote = m.sendMessage(new GetUserIdFromLoginMessage(msg.getLoginName(), false));
                        // A null first entry moves on to the next server. An error answer is
                        // logged and the loop also continues.
                        if (answerRemote.first() != null) {
                            if (answerRemote.first() instanceof ErrorMessage) {
                                ErrorMessage error = (ErrorMessage) answerRemote.first();
                                LOGGER.error(error.getMessage());
                            } else {
                                // Any non-error answer is cast to String and ends the loop. A
                                // value of another type throws here, is caught below, and the next
                                // server is tried.
                                userId = (String) answerRemote.first();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Failures are handled per server, so one unreachable server does not stop
                        // the search.
                        LOGGER.error("Error querying " + remoteServer + " for userId from login " + login + ": " + e.getMessage(), e);
                    }
                }
            } else if (userInstance != null) {
                userId = userInstance.getId();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // In finally, so even an exception from the local lookup still yields an answer
            // holding null.
            answer.put(userId);
        }
        return answer;
    }
}
