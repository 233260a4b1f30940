/*
 * Deletes the Winscribe report records for a patient and study. When the request is marked as
 * coming from TMR, it also forwards the delete to the remote servers that receive status updates,
 * then replies with true.
 */
package lorratec.service.messageHandlers;

import java.util.UUID;
import java.util.Vector;

import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.DeleteWinscribeReportMessage;
import lorratec.util.LorratecDBException;
import lorratec.winscribe.dao.WinscribeReportDao;

public class DeleteWinscribeReportMessageHandler implements MessageHandler<DeleteWinscribeReportMessage> {

    @Override
    public Message perform(DeleteWinscribeReportMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        WinscribeReportDao.getInstance().delete(msg.getPatientId(), msg.getStudyId(), momoRMIImpl.getLorratecSQL());

        // The copy carries false for the same flag, so a receiving server deletes locally but does
        // not pass it on. This stops requests from bouncing between servers.
        if (msg.isFromTmr()) {
            Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
            // A fresh random UUID identifies each forward.
            routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(
                new DeleteWinscribeReportMessage(msg.getSession(), msg.getPatientId(), msg.getStudyId(), false), UUID.randomUUID().toString()), remoteServers);
        }

        return momoRMIImpl.createTrueMessage();
    }

}
