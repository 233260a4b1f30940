/*
 * Answers a request to load annotation query results. The result model is handed to
 * AnnotationQueryServer and the filled model comes back wrapped in a new message. On any exception
 * the error is logged and attached to the incoming message, which is returned instead.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadAnnotationQueryResultModelMessage;
import com.lorratec.model.AnnotationQueryResultModel;
import com.lorratec.server.AnnotationQueryServer;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class LoadAnnotationQueryResultModelMessageHandler implements MessageHandler<LoadAnnotationQueryResultModelMessage> {
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);

	@Override
	public Message perform(LoadAnnotationQueryResultModelMessage msg, MomoRMIImpl momoRMIImpl)
			throws LorratecDBException, NoDBconnectionException {

		AnnotationQueryResultModel queryResultModel = msg.getQueryResultModel();

		// Replaced only after retrieval succeeds, so a failure returns the request with an error
		// attached.
		Message answer = msg;

		try {

			queryResultModel = AnnotationQueryServer.getInstance().retrieveAnnotationQueryResultModel(queryResultModel);

			answer = new LoadAnnotationQueryResultModelMessage(queryResultModel);

			LOGGER.info("Loading annotation query result ...");

		} catch (Exception e) {
			LOGGER.error("Error during the loading of the annotation query result", e);
			answer.put(new ErrorMessage(e.getMessage()));
		}

		return answer;
	}

}
