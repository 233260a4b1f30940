/*
 * Looks up the measure data model for an annotation id through MeasureService and returns it in a
 * new message together with that id. Any exception is logged and added as an ErrorMessage to the
 * original request, which is then returned.
 */
package com.lorratec.handler;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.RetrieveMeasureDataModelMessage;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class RetrieveMeasureDataModelMessageHandler implements MessageHandler<RetrieveMeasureDataModelMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);

  @Override
  public Message perform(RetrieveMeasureDataModelMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
    String annotationId = msg.getAnnotationId();

    // Stays as the request if getMeasure or the constructor throws, so the error travels back on
    // the incoming message.
    Message answer = msg;
    try {
      // The id is passed through unchanged; a null or unknown id is left to MeasureService to
      // handle.
      MeasureDataModel measureDataModel = MeasureService.getInstance().getMeasure(annotationId);
      answer = new RetrieveMeasureDataModelMessage(annotationId, measureDataModel);

      LOGGER.info("Retrieving annotation query measure data ...");

    } catch (Exception e) {
      LOGGER.error("Error during the annotation query measure data retrieving", e);
      answer.put(new ErrorMessage(e.getMessage()));
    }
    return answer;
  }
}
