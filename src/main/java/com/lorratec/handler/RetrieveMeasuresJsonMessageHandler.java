/*
 * Builds a JSON list of two annotation resources for a given annotation id: the annotation itself
 * and its Semia counterpart. Both resources are read from the annotation repository and serialised
 * together by JsonUtil. Any exception is logged and returned as an ErrorMessage attached to the
 * request.
 */
package com.lorratec.handler;

import com.lorratec.annotation.repository.AnnotationRepositoryApi;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.SemiaAnnotationConverter;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.RetrieveMeasuresJsonMessage;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.resources.AnnotationResource;

import java.net.URI;
import java.util.Arrays;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class RetrieveMeasuresJsonMessageHandler implements MessageHandler<RetrieveMeasuresJsonMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);

  @Override
  public Message perform(RetrieveMeasuresJsonMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
    String annotationId = msg.getAnnotationId();

    Message answer = msg;
    try {
      LOGGER.info("Retrieving annotation query measures data ...");

      // The id is resolved against the semantic annotation base URI using standard URI resolution,
      // so a relative id becomes an absolute URI under that base.
      URI annotationUri = SemanticAnnotation.getBaseURI().resolve(annotationId);
      // The Semia URI is derived from the resolved annotation URI, so it depends on the resolution
      // step above.
      URI semiaAnnotationUri = SemiaAnnotationConverter.retrieveSemiaUri(annotationUri);

      // Each resource is fetched by its URI string with a null second argument. If a result is not
      // an AnnotationResource, the cast throws and the catch block handles it.
      AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance().getResource(annotationUri.toString(), null);
      AnnotationResource semiaAnnotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance().getResource(semiaAnnotationUri.toString(), null);

      // The list always has exactly two entries, in this order: the annotation, then the Semia
      // annotation. Arrays.asList keeps null entries, so a missing resource is passed on to
      // JsonUtil as null.
      answer = new RetrieveMeasuresJsonMessage(annotationId, JsonUtil.toJsonList(Arrays.asList(annotationResource, semiaAnnotationResource), AnnotationResource.class));

    } catch (Exception e) {
      LOGGER.error("Error during the annotation query measures retrieving", e);
      answer.put(new ErrorMessage(e.getMessage()));
    }
    return answer;
  }
}
