/*
 * Answers a search request for annotation resources. A visitor limited to LEGAL_FIELD_LIST reads
 * the request's RSQL tree and yields one field and value, and that field picks which lookup runs.
 * Each resource found is then enriched through MeasureDao, and the list is returned as JSON inside
 * a Message. The lookup runs on a single-thread executor, and the caller waits at most the
 * measures.retrieve.timeout property, in seconds. Errors inside the task, a timeout and a failed
 * wait all come back as a Message carrying an ErrorMessage with the stack trace rather than as a
 * thrown exception.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.AnnotationRepositoryApi;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.rsql.AnnotationFieldValueQuery;
import com.lorratec.rsql.AnnotationRegistryQueryVisitor;
import com.lorratec.rsql.dictionary.QueryField;

import cz.jirutka.rsql.parser.ast.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.SearchAnnotationResourceByIdMessage;
import lorratec.measure.tms.dao.MeasureDao;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class SearchAnnotationResourceByIdMessageHandler implements MessageHandler<SearchAnnotationResourceByIdMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    /**
     * Fields a query may use; the visitor receives this list. It is wrapped as unmodifiable so the
     * shared static list cannot be changed through this public constant.
     */
    public static final List<QueryField> LEGAL_FIELD_LIST;

    static {
        List<QueryField> legalFieldList = new ArrayList<>();
        legalFieldList.add(QueryField.PATIENT_ID_TM);
        legalFieldList.add(QueryField.STUDY_ACCESSION_NB);
        legalFieldList.add(QueryField.SERIES_ID_TM);
        legalFieldList.add(QueryField.IMAGE_SOP_IUID);
        legalFieldList.add(QueryField.ANNOTATION_URI);
        legalFieldList.add(QueryField.ANNOTATION_EXCLUDE_DELETED);
        LEGAL_FIELD_LIST = Collections.unmodifiableList(legalFieldList);
    }

    @Override
    public Message perform(SearchAnnotationResourceByIdMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
            NoDBconnectionException {

        // The search runs in its own thread so that it can be bounded by the configured timeout
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Message> future = service.submit(new Callable<Message>() {
            public Message call() throws Exception {
                // Declared before the try so the catch below can put an error into the same
                // answer.
                Message answer = new Message();
                try {
                    Node rootNode = msg.getRootNode();
                    AnnotationRegistryQueryVisitor annotationRegistryQueryVisitor =
                            new AnnotationRegistryQueryVisitor(LEGAL_FIELD_LIST);
                    AnnotationFieldValueQuery annotationFieldValueQuery =
                            rootNode.accept(annotationRegistryQueryVisitor);
                    // Starts empty so that a field with no case below, which falls to default,
                    // still yields a valid empty JSON list.
                    List<AnnotationResource> annotationResourceList = new ArrayList<>();
                    switch (annotationFieldValueQuery.getField()) {
                        case PATIENT_ID_TM:
                            // The lookups by patient and by accession number take the SQL
                            // connection of momoRMIImpl; the series and image lookups below are
                            // called without it.
                            annotationResourceList =
                                MeasureService.getInstance().getAnnotationResourceListFromPatientHospitalId(
                                    annotationFieldValueQuery.getValue(), annotationFieldValueQuery.isExcludeDeleted(),
                                    momoRMIImpl.getLorratecSQL());
                            break;
                        case STUDY_ACCESSION_NB:
                            annotationResourceList =
                                MeasureService.getInstance().getAnnotationResourceListFromAccessionNumber(
                                    annotationFieldValueQuery.getValue(), annotationFieldValueQuery.isExcludeDeleted(),
                                    momoRMIImpl.getLorratecSQL());
                            break;
                        case SERIES_ID_TM:
                            annotationResourceList =
                                MeasureService.getInstance().getMeasuresFromElId(annotationFieldValueQuery.getValue(),
                                    annotationFieldValueQuery.isExcludeDeleted());
                            break;
                        case IMAGE_SOP_IUID:
                            annotationResourceList =
                                MeasureService.getInstance()
                                    .getAnnotationResourceListFromImageSopInstanceUid(
                                        annotationFieldValueQuery.getValue(),
                                        annotationFieldValueQuery.isExcludeDeleted());
                            break;
                        case ANNOTATION_URI:
                            // A URI names a single resource, so it is wrapped in a one-element
                            // fixed-size list, and isExcludeDeleted is not consulted on this path.
                            // A resource of another type makes the cast throw, and the catch below
                            // turns that into an error answer.
                            annotationResourceList =
                                Arrays.asList((AnnotationResource) AnnotationRepositoryApi.getInstance().getResource(
                                    annotationFieldValueQuery.getValue(), null));
                            break;
                        default:
                            break;
                    }
                    // If getLorratecSQL() returns an object that is not a
                    // LorratecDatabaseStoreInterface, the cast throws here before any enrichment,
                    // and the catch below answers with an error.
                    MeasureDao measureDao = new MeasureDao((LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL());
                    // The return value of the enrichment is ignored, so whatever it adds has to be
                    // on the resource objects before they are serialized on the next step.
                    for (AnnotationResource annotationResource : annotationResourceList) {
                        measureDao.enrichAnnotationResource(annotationResource);
                    }
                    answer.put(JsonUtil.toJsonList(annotationResourceList, AnnotationResource.class));
                } catch (Exception e) {
                    LOGGER.error("Error while searching for annotation resources", e);
                    answer.put(new ErrorMessage(ExceptionUtils.getStackTrace(e)));
                }
                return answer;
            }
        });
        // shutdown() only stops new submissions; the task already submitted still runs, and the
        // executor's thread ends once it finishes, so no idle thread is left behind per call.
        service.shutdown();

        try {
            // Timeout in seconds, 30 when the property is not set. Example: with the default, a
            // search still running after 30 s makes get() throw TimeoutException.
            Integer maxDuration = thisLorratecApplication.getIntProperty("measures.retrieve.timeout", 30);
            // When the timeout fires, the search is not cancelled, so the worker thread keeps
            // running until the search ends after the error answer is returned.
            return future.get(maxDuration, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Reached on a timeout, when the waiting thread is interrupted, or when the task ends
            // with a throwable its own catch does not cover; all three return an error answer
            // instead of throwing.
            String message = "Searching for annotation resources computation error";
            LOGGER.error(message, e);
            Message answer = new Message();
            answer.put(new ErrorMessage(ExceptionUtils.getStackTrace(e)));
            return answer;
        }
    }
}
