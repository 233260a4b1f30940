package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.DocumentRepositoryApi;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticDocument;
import com.lorratec.model.core.resources.DocumentResource;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.AddDocumentJsonMessage;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class AddDocumentJsonMessageHandler implements MessageHandler<AddDocumentJsonMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	@Override
	public Message perform(AddDocumentJsonMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Message answer = new Message();
		try {

			// A failure while parsing or storing skips forwarding and is reported through the
			// answer instead of thrown. Documents already stored before the failure stay in place.
			List<SemanticDocument> documents = JsonUtil.<SemanticDocument>fromJsonList(msg.getJson(), SemanticDocument.class);

			for(SemanticDocument semanticDocument : documents) {
				DocumentRepositoryApi.getInstance().storeResource(new DocumentResource(semanticDocument), null);
			}

			LOGGER.info("Documents added (" + documents.toString() + ")");

			if(msg.isFromTmr()){
				Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The copy reuses the same JSON but has the TMR flag set to false, so a server
				// handling it here stores it without forwarding it again. Each send gets a random
				// UUID.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(new AddDocumentJsonMessage(msg.getJson(), false), UUID.randomUUID().toString()), remoteServers);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);

			//Create and return an error message
			answer.put(new ErrorMessage(e.getMessage()));
		}


		return answer;
	}

}
