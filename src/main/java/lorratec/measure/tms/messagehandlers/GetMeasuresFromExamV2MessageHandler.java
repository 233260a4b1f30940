/*
 * Answers a measures request for one exam with a List of MeasureDataModel instead of a JSON
 * string. The lookup runs on a single-thread executor, and the wait is bounded by the shared
 * executeForMaximumDuration. Local AnnotationResource results are filtered to the backwards
 * compatible ones and converted one by one. Remote servers are asked only when the local result is
 * empty and the request is marked from TMR. The first non-empty remote list is returned as
 * received, without that filtering.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.GetMeasuresFromExamV2Message;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

/**
 * Returns the measures of an exam as a list of MeasureDataModel instead of full AnnotationResource,
 * keeping only the backwards compatible annotations.
 */
public class GetMeasuresFromExamV2MessageHandler implements MessageHandler<GetMeasuresFromExamV2Message> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

    @Override
    public Message perform(final GetMeasuresFromExamV2Message msg, final MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

        // A new executor is created per request; this handler shuts it down right after submitting
        // rather than after the wait.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Message> future = service.submit(new Callable<Message>() {

            @Override
            public Message call() throws Exception {

                ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
                Message answer = new Message();
                // It stays an empty list unless replaced by a remote list, so the answer is never
                // null.
                List<MeasureDataModel> measures = new ArrayList<MeasureDataModel>();
                List<AnnotationResource> semanticAnnotations = new ArrayList<AnnotationResource>();

                String perfLogMsgIntro = "[" + Thread.currentThread().getName() + "] GetMeasuresFromExam(" + studyIdentifier.getPatientName() + " - " + studyIdentifier.getExamIndex() + ")";
                try {
                    studyIdentifier.adaptPNandPID();

                    long startTime = System.currentTimeMillis();
                    DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on current server...");
                    // If this call throws, semanticAnnotations keeps its empty list and the
                    // finally block still answers with an empty list.
                    semanticAnnotations = MeasureService.getInstance().getMeasuresFromExam(studyIdentifier);
                    DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on current server [done] (" + (System.currentTimeMillis() - startTime) + " ms.)");

                    if (semanticAnnotations.isEmpty() && msg.isFromTmr()) {

                        Vector<RemoteServer> servers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
                        for(RemoteServer remoteServer : servers) {
                            try {
                                momo m = momoRMIImpl.getRemoteServerMomo(remoteServer.getLorratecName());

                                startTime = System.currentTimeMillis();
                                DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on '" + remoteServer.getLorratecName() + "' remote server...");
                                Message answerRemote = null;
                                try {
                                    // Remote servers are always asked with the V2 message, so a
                                    // list from them is expected to hold MeasureDataModel items.
                                    answerRemote = m.sendMessage(new GetMeasuresFromExamV2Message(studyIdentifier, false));
                                } catch (Exception e) {
                                    LOGGER.error("Something goes wrong while getting measures from remote server: " + remoteServer, e);
                                }
                                DATABASE_PERF_LOGGER.info(perfLogMsgIntro + ": on '" + remoteServer.getLorratecName() + "' remote server [done] (" + (System.currentTimeMillis() - startTime) + " ms.)");

                                if (answerRemote != null && answerRemote.first() != null) {
                                    if (answerRemote.first() instanceof ErrorMessage) {
                                        ErrorMessage error = (ErrorMessage) answerRemote.first();
                                        LOGGER.error(error.getMessage());
                                    } else if (answerRemote.first() instanceof List && !((List)answerRemote.first()).isEmpty()) {
                                        // This replaces the local list instead of appending to it.
                                        // The finally loop adds nothing afterwards because
                                        // semanticAnnotations was empty to reach this branch.
                                        measures = (List<MeasureDataModel>)answerRemote.first();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    // Runs even after an exception, turning whatever local annotations were
                    // fetched into MeasureDataModel. Annotations that fail the check are logged
                    // and left out, so the answer may be shorter than the local result.
                    for (AnnotationResource annotationResource: semanticAnnotations){
                        if (AddMeasuresMessageJsonHandler.isBackwardsCompatibleAnnotation(annotationResource)) {
                            MeasureDataModel measureDataModel = MeasureDataModelConverter.getInstance().convert(annotationResource);
                            measures.add(measureDataModel);
                        } else {
                            LOGGER.info("Annotation resource not backwards compatible: " + annotationResource);
                        }
                    }
                    // The answer holds a single entry, the list, which may be empty.
                    answer.put(measures);
                }
                return answer;
            }
        });
        // shutdown does not interrupt the running task. After a timeout the lookup keeps going in
        // the background until it ends, and its result is dropped.
        service.shutdown();
        return GetMeasuresFromExamJsonMessageHandler.executeForMaximumDuration(msg, future);
    }
}
