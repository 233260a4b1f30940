/*
 * Fills a dose request with three kinds of radiation dose data for the selected IDs and sends the
 * request object itself back as the answer.
 */
package lorratec.service.messageHandlers;

import lorratec.db.dose.RadiationDoseRetrieverSql;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.RetrieveDoseInformationMessage;
import lorratec.util.System_Out_Display;

public class RetrieveDoseInformationMessageHandler implements MessageHandler<RetrieveDoseInformationMessage> {

    @Override
    public Message perform(RetrieveDoseInformationMessage msg, MomoRMIImpl momoRMIImpl) {
        try {
            // The retriever gets the selected IDs at construction, and each of the three queries
            // also uses the connection info and the caller's identification from the message.
            RadiationDoseRetrieverSql sqlDoseRetriever = new RadiationDoseRetrieverSql(momoRMIImpl.getLorratecSQL(), msg.getSelectedIds());
            msg.setMppsDoseData(sqlDoseRetriever.getMppsDoseData(momoRMIImpl.getConnectionInfo(), msg.getUserIdentification()));
            msg.setRxDoseData(sqlDoseRetriever.getRxDoseData(momoRMIImpl.getConnectionInfo(), msg.getUserIdentification()));
            msg.setDynamicDoseData(sqlDoseRetriever.getDynamicDoseData(momoRMIImpl.getConnectionInfo(), msg.getUserIdentification()));
            // The selection is cleared only after all three queries, so the returned message
            // carries the dose data without the IDs.
            msg.clearSelectedIds();
            return msg;
        } catch (Exception e) {
            System_Out_Display.addSaveError(e, "MomoRMIImpl.sendDoseInformation(" + msg + ") - could not send dose information: " + e.getMessage());
            return ErrorMessage.generateMessage(momoRMIImpl.getSessionIdentifier(), "Impossible to sendDoseInformation: " + e.getMessage());
        }
    }
}
