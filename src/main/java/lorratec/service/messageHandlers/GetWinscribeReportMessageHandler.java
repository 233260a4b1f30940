/*
 * Looks up the last Winscribe report for a patient and study and sends it back in a one-value
 * message.
 */
package lorratec.service.messageHandlers;

import lorratec.db.NoDBconnectionException;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.GetWinscribeReportMessage;
import lorratec.util.LorratecDBException;
import lorratec.winscribe.dao.WinscribeReportDao;
import lorratec.winscribe.orm.WinscribeReport;

public class GetWinscribeReportMessageHandler implements MessageHandler<GetWinscribeReportMessage> {

    @Override
    public Message perform(GetWinscribeReportMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        WinscribeReport winscribeReport = WinscribeReportDao.getInstance().getLastReport(msg.getPatientId(), msg.getStudyId(), momoRMIImpl.getLorratecSQL());
        // The reply is tagged with the session identifier of the RMI service, not the session of
        // the request.
        Message message = new Message(momoRMIImpl.getSessionIdentifier());
        // The value put here is exactly what the DAO returned for the lookup.
        message.put(winscribeReport);
        return message;
    }

}
