package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.AddMeasuresMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class AddMeasuresMessageHandler implements MessageHandler<AddMeasuresMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	@Override
	public Message perform(AddMeasuresMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

		List<MeasureDataModel> measures = msg.getMeasuresDataModel();
		Message answer = new Message();
		List<AnnotationResource> annotationResources = new ArrayList<AnnotationResource>();
		// This loop is outside the try, so an exception while filling in or converting a measure
		// leaves perform instead of becoming an ErrorMessage, and nothing is saved.
		for(MeasureDataModel measure : measures) {
			
			MeasureService.tryToFillInMissingMeasureInformation(measure, momoRMIImpl.getLorratecSQL());
			annotationResources.add(new AnnotationResource(MeasureAnnotationConverter.getInstance().convert(measure)));
		}
		try {
			MeasureService measureService = MeasureService.getInstance();
			// Both calls cast the SQL object to LorratecDatabaseStoreInterface; a
			// ClassCastException is caught below like any other error.
			measureService.saveMeasuresIfDocumentExists(annotationResources, (LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL());
			measureService.logMeasuresModifications(annotationResources, (LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL(), momoRMIImpl.getConnectionInfo());
			
			LOGGER.info("AddMeasureMessageHandler.perform: Measure added (" + measures.toString() + ")");

			if(msg.isFromTmr()){
				Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// Forwards the measure list with the TMR flag set to false, so a server handling
				// it here does not forward it again. Each send gets its own random UUID.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(new AddMeasuresMessage(measures, false), UUID.randomUUID().toString()), remoteServers);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);

			//Create and return an error message
			answer.put(new ErrorMessage(e.getMessage()));
		}


		return answer;
	}

}
