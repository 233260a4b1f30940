/*
 * Saves a measure evolution as a SPARQL update into the measure-followup named graph of the Jena
 * TDB store. When the request comes from TMR, a copy is then queued for every update-status remote
 * server. The reply is a fresh, empty message that only gains an ErrorMessage when something
 * throws.
 */
package com.lorratec.handler;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.SaveMeasureEvolutionMessage;
import com.lorratec.model.MeasureEvolution;
import com.lorratec.model.semantics.MeasureFollowupBaseUriSingleton;
import com.lorratec.model.semantics.SemanticMeasureEvolution;
import com.lorratec.server.MeasureEvolutionSparqlBuilder;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;

public class SaveMeasureEvolutionMessageHandler implements MessageHandler<SaveMeasureEvolutionMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

  @Override
  public Message perform(SaveMeasureEvolutionMessage msg, MomoRMIImpl momoRMIImpl) {

    // A new message, not the request, so a successful save returns an empty reply.
    Message answer = new Message();

    try {
      MeasureEvolution measureEvolution = msg.getEvolution();
      boolean isFromTmr = msg.isFromTmr();

      LOGGER.info("Saving measure measureEvolution in TDB...");
      // The store update runs before any forwarding. If the update throws, the catch block is
      // reached and nothing is forwarded.
      DaoFactory.getInstance().getJenaTdbTechnicalDao().update(
          String.valueOf(MeasureFollowupBaseUriSingleton.getInstance().getMeasureFollowupNamedGraph()),
          buildMeasureEvolutionSparql(new SemanticMeasureEvolution(measureEvolution)));
      LOGGER.info("Measure measureEvolution saved in TDB");

      // Only the TMR-originated request forwards the evolution.
      if (isFromTmr) {
        Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
        // The copy is built with the TMR flag false. When this handler receives it on another
        // server, it saves the evolution without forwarding it again.
        SaveMeasureEvolutionMessage forwardMsg = new SaveMeasureEvolutionMessage(measureEvolution, false);
        String forwardDescription = "Measure measureEvolution save: " + measureEvolution.getTargetMeasure().getMeasureId();
        // Delivery is queued through the default routing component with the remote server list,
        // instead of being sent directly from this method.
        routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(forwardMsg, forwardDescription), remoteServers);
      }
    } catch (Exception e) {
      String logMessage = "Exception during measure evolution save";
      LOGGER.error(logMessage, e);
      answer.put(new ErrorMessage(logMessage + ": " + e.getMessage()));
    }

    return answer;
  }

  /**
   * Joins the builder's update blocks with " ;\n", which is the separator between operations in a
   * SPARQL update request. For example, blocks A and B give "A ;\nB". An empty list gives an empty
   * string.
   */
  private String buildMeasureEvolutionSparql(SemanticMeasureEvolution semanticMeasureEvolution) {
    MeasureEvolutionSparqlBuilder measureEvolutionSparqlBuilder = new MeasureEvolutionSparqlBuilder(semanticMeasureEvolution);
    List<String> sparqlBlocks = measureEvolutionSparqlBuilder.retrieveSparqlUpdate();
    return sparqlBlocks.stream().collect(Collectors.joining(" ;\n"));
  }
}
