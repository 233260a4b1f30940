/*
 * Answers a request to load an annotation query model. The model, the force-retrieve flag and the
 * query field from the message go to AnnotationQueryServer, and the result goes back in a new
 * message with the same flag and field. On any exception the error is logged and attached to the
 * original message, which is then returned.
 */
package com.lorratec.handler;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadAnnotationQueryModelMessage;
import com.lorratec.model.AnnotationQueryModel;
import com.lorratec.server.AnnotationQueryServer;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class LoadAnnotationQueryModelMessageHandler implements MessageHandler<LoadAnnotationQueryModelMessage> {
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);

	@Override
	public Message perform(LoadAnnotationQueryModelMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

		AnnotationQueryModel model = msg.getAnnotationQueryModel();
		boolean forceRetrieveEvenIfNotEmpty = msg.getForceRetrieveEvenIfNotEmpty();
		ConceptDescriptor queryField = msg.getQueryField();
		// Stays the incoming message if retrieval throws, so the error travels back on the request
		// itself.
		Message answer = msg;

		try {

			// The flag is passed through unchanged and decides whether an already filled model is
			// retrieved again.
			model = AnnotationQueryServer.getInstance().retrieveAnnotationQueryModel(model, forceRetrieveEvenIfNotEmpty, queryField);

			answer = new LoadAnnotationQueryModelMessage(model, forceRetrieveEvenIfNotEmpty, queryField);

			LOGGER.info("Loading annotation query client for ...");

		} catch (Exception e) {
			LOGGER.error("Error during the loading of the annotation query client for ... ", e);
			answer.put(new ErrorMessage(e.getMessage()));
		}

		return answer;
	}

}
