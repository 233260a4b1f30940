/*
 * Answers a measures request for one exam with a JSON string of AnnotationResource items, wrapped
 * in a Message. The work runs on its own thread, and executeForMaximumDuration bounds how long the
 * caller waits for it. The local MeasureService is asked first. Only when it finds nothing and the
 * request is marked from TMR are the configured remote servers asked in turn, stopping at the
 * first one that returns a non-empty list. The static executeForMaximumDuration is shared with the
 * V2 handler, which calls it with its own future.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.converter.AnnotationResourceListConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.GetMeasuresFromExamJsonMessage;
import lorratec.measure.message.GetMeasuresFromExamV2Message;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetMeasuresFromExamJsonMessageHandler implements MessageHandler<GetMeasuresFromExamJsonMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

    @Override
    public Message perform(final GetMeasuresFromExamJsonMessage msg, final MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

        // A new single-thread executor is created per request and shut down once the wait ends. The work
        // runs on it so that the caller can stop waiting after the configured timeout.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // The callable captures msg and momoRMIImpl, and all of its state is local. The answer it
        // builds is what future.get hands back on success.
        Future<Message> future = service.submit(new Callable<Message>() {

            public Message call() throws Exception {

                ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
                Message answer = new Message();
                String result = null;
                List<AnnotationResource> measures = new ArrayList<AnnotationResource>();

                // The thread name is part of the prefix, so the perf log lines of concurrent
                // requests can be told apart.
                String perfLogMsgIntro = "[" + Thread.currentThread().getName() + "] GetMeasuresFromExam(" + studyIdentifier.getPatientName() + " - " + studyIdentifier.getExamIndex() + ")";
                try {
                    // Runs before any lookup, so the local query and every forwarded remote
                    // message use the adapted identifier.
                    studyIdentifier.adaptPNandPID();

                    long startTime = System.currentTimeMillis();
                    DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on current server...");
                    // Local results decide the branch below: a non-empty list is serialized
                    // directly and no remote server is contacted.
                    measures = MeasureService.getInstance().getMeasuresFromExam(studyIdentifier);
                    DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on current server [done] (" + (System.currentTimeMillis() - startTime) + " ms.)");

                    // An empty local result from a request not marked from TMR falls to the else
                    // branch and yields the JSON of an empty list rather than null.
                    if (measures.isEmpty() && msg.isFromTmr()) {

                        Vector<RemoteServer> servers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
                        for(RemoteServer remoteServer : servers) {
                            try {
                                momo m = momoRMIImpl.getRemoteServerMomo(remoteServer.getLorratecName());

                                startTime = System.currentTimeMillis();
                                DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on '" + remoteServer.getLorratecName() + "' remote server...");
                                Message answerRemote = null;
                                try {
                                    // The flag picks the remote message type. The V2 handler
                                    // answers with a List of MeasureDataModel, which the element
                                    // check below converts.
                                    if (MeasureDataModel.MEASURE_POINTS_CONVERSION) {
                                        answerRemote = m.sendMessage(new GetMeasuresFromExamV2Message(studyIdentifier, false));
                                    } else {
                                        answerRemote = m.sendMessage(new GetMeasuresFromExamJsonMessage(studyIdentifier, false));
                                    }
                                } catch (Exception e) {
                                    // A failed send is only logged; answerRemote stays null, the
                                    // timing line still runs and the loop moves to the next
                                    // server.
                                    LOGGER.error("Something goes wrong while getting measures from remote server: " + remoteServer, e);
                                }
                                DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on '" + remoteServer.getLorratecName() + "' remote server [done] (" + (System.currentTimeMillis() - startTime) + " ms.)");

                                // An ErrorMessage answer, a null first entry or an empty list all
                                // fall through, so the next server is tried.
                                if (answerRemote != null && answerRemote.first() != null) {
                                    if (answerRemote.first() instanceof ErrorMessage) {
                                        ErrorMessage error = (ErrorMessage) answerRemote.first();
                                        LOGGER.error(error.getMessage());
                                    } else if (answerRemote.first() instanceof List && !((List)answerRemote.first()).isEmpty()) {
                                        List<AnnotationResource> annotationResources;
                                        // Only element 0 is inspected, so the whole list is taken
                                        // to share its type.
                                        if (((List)answerRemote.first()).get(0) instanceof MeasureDataModel) {
                                            annotationResources = AnnotationResourceListConverter.getInstance().convert((List<MeasureDataModel>)answerRemote.first());
                                        } else {
                                            annotationResources = (List<AnnotationResource>)answerRemote.first();
                                        }
                                        result = JsonUtil.toJsonList(annotationResources, AnnotationResource.class);
                                        // The first server with a usable list wins; later servers
                                        // are not queried. If none qualifies, result stays null.
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Catches failures of getRemoteServerMomo or of the answer
                                // handling for this server, so one bad server does not end the
                                // loop.
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    } else {
                        result = JsonUtil.toJsonList(measures, AnnotationResource.class);
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    // Runs even after an exception, so the answer always carries exactly one
                    // entry, which is null when nothing was serialized.
                    answer.put(result);
                }
                return answer;
            }
        });

        try {
            // One timeout covers the local query and every remote attempt together.
            return GetMeasuresFromExamJsonMessageHandler.executeForMaximumDuration(msg, future);
        } finally {
            // shutdownNow also interrupts the worker if it is still running after a timeout.
            service.shutdownNow();
        }
    }

    /**
     * Waits for the computed answer at most "measures.retrieve.timeout" seconds; on failure an ErrorMessage is
     * inserted at the head of the source message, which is returned instead.
     */
    static Message executeForMaximumDuration(final Message source, Future<Message> future) {

        try {
            // Read on each call, in seconds, defaulting to 30 when the property is absent.
            Integer maxDuration = thisLorratecApplication.getIntProperty("measures.retrieve.timeout", 30);
            return(future.get(maxDuration, TimeUnit.SECONDS));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("Error when retrieving the measures", e);
            // The request message itself is changed and returned, so the caller gets its own
            // message back with an ErrorMessage as its first entry.
            source.insertAt(new ErrorMessage("Error when retrieving the measures"), 0);
            return(source);
        }

    }
}
