/*
 * Stores a Winscribe report record for a patient, study and report number. If the request is
 * marked as coming from TMR, it also sends a copy of the request to the remote servers that
 * receive status updates. It replies with true once the record is stored and any copy is queued.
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
import lorratec.service.interfaces.CreateWinscribeReportMessage;
import lorratec.util.LorratecDBException;
import lorratec.winscribe.dao.WinscribeReportDao;
import lorratec.winscribe.orm.WinscribeReport;

public class CreateWinscribeReportMessageHandler implements MessageHandler<CreateWinscribeReportMessage> {

    @Override
    public Message perform(CreateWinscribeReportMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        WinscribeReportDao.getInstance().create(new WinscribeReport(msg.getPatientId(), msg.getStudyId(), msg.getReportNumber()), momoRMIImpl.getLorratecSQL());

        // The forwarded copy has this flag set to false, so a server that handles it with this
        // handler stores the record without forwarding it again.
        if (msg.isFromTmr()) {
            Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
            // Each forward gets a new random UUID as its identifier.
            routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(
                new CreateWinscribeReportMessage(msg.getSession(), msg.getPatientId(), msg.getStudyId(), msg.getReportNumber(), false), UUID.randomUUID().toString()),
                remoteServers);
        }

        return momoRMIImpl.createTrueMessage();
    }

}
