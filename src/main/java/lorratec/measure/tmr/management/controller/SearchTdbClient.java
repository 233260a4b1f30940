/*
 * Drives one search window that asks the server for annotation resources and keeps the last result
 * for listeners. open rebuilds the window from scratch and shows it. doSearch announces a search,
 * then on a worker thread sends the query, retries once after a connection failure, and either
 * parses the JSON answer into a result model or reports an error, announcing completion through
 * the event producer either way. buildContextualChoiceAliasPairArray derives per-field defaults
 * from the current measure context and, when empty, fills the query field list that doSearch
 * indexes by the window's selected field.
 */
package lorratec.measure.tmr.management.controller;

import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.rsql.dictionary.QueryField;

import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.awt.SelectionList;
import lorratec.entity.tmr.DMManager;
import lorratec.measure.message.SearchAnnotationResourceByIdMessage;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.SearchTdbClientCleanupEvent;
import lorratec.measure.tmr.events.SearchTdbClientDoSearchEvent;
import lorratec.measure.tmr.management.gui.PlainTextPreviewWindow;
import lorratec.measure.tmr.management.gui.SearchTdbWindow;
import lorratec.measure.tmr.management.model.AnnotationResourceSearchResultModel;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.measure.tmr.model.ExamInfoModel;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

public class SearchTdbClient {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final SearchTdbClient INSTANCE = new SearchTdbClient();

    private DefaultEventProducer eventProducer;
    /**
     * Result of the last successful search, null before one completes and again after cleanup;
     * doSearch's worker thread assigns it before firing the completion event.
     */
    private AnnotationResourceSearchResultModel model;
    private SearchTdbWindow view;
    private PlainTextPreviewWindow plainTextPreviewWindow;
    /**
     * doSearch picks an entry by the search field index selected in the window. cleanup empties it
     * and only buildContextualChoiceAliasPairArray refills it.
     */
    private List<QueryField> searchQueryField = new ArrayList<QueryField>();

    private SearchTdbClient() {
        eventProducer = new DefaultEventProducer();
    }

    /**
     * An existing hidden window is reused with its search field items reset; a visible one is left
     * untouched.
     */
    private void initView() {
        if (view == null) {
            view = new SearchTdbWindow();
        }
        else if (!view.isVisible()) {
            view.resetSearchFieldItems();
        }
    }

    /**
     * With the flag true the preview window is disposed whatever state the search window is in;
     * listeners then get a cleanup event carrying the same flag.
     */
    public void cleanup(boolean plainTextPreviewWindowIncluded) {
        if (view != null) {
            view.dispose();
        }
        view = null;
        model = null;
        searchQueryField.clear();

        if (plainTextPreviewWindowIncluded) {
            disposePlainTextPreviewWindow(false);
        }

        eventProducer.fireEvent(new SearchTdbClientCleanupEvent(this, plainTextPreviewWindowIncluded));
        eventProducer.cleanMemory();
    }

    /**
     * cleanup sets view to null, so the following initView always builds a fresh window.
     */
    private void reset() {
        cleanup(false);
        initView();
    }

    private void showView() {
        if (view == null) {
            initView();
        }
        view.setVisible(true);
        view.validate();
        view.toFront();
    }

    public void open() {
        reset();
        showView();
    }

    /**
     * The event with false is fired on the calling thread before the worker starts; every exit of
     * the worker fires one with true, carrying null on success or the error text.
     */
    public void doSearch() {
        eventProducer.fireEvent(new SearchTdbClientDoSearchEvent(this, false, null));

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Throws if searchQueryField is empty, e.g. after cleanup with no later
                    // buildContextualChoiceAliasPairArray call; the outer catch then reports a
                    // failed search.
                    SearchAnnotationResourceByIdMessage msg = new SearchAnnotationResourceByIdMessage(
                            searchQueryField.get(view.getSearchFieldSelectedIndex()), view.getSearchValueText(),
                            view.isExcludeDeleted(), true);

                    Message answer = null;
                    boolean retrySendMessage = false;

                    // Only socket and remote failures trigger the single retry after restarting
                    // the connection; other exceptions, or a failing retry, reach the outer catch.
                    try {
                        answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                    }
                    catch (SocketException | RemoteException e) {
                        retrySendMessage = true;
                    }

                    if (retrySendMessage) {
                        LOGGER.warn("Something went wrong while sending SearchAnnotationResourceByIdMessage to the server. A new attempt is starting...");
                        DMManager.getBrowserDMManager().restartMomo();
                        answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                    }

                    // The first element of the answer is either an ErrorMessage, whose text is
                    // forwarded, or a JSON string holding a list of annotation resources.
                    if (answer.first() instanceof ErrorMessage) {
                        ErrorMessage errorMessage = (ErrorMessage) answer.first();
                        eventProducer.fireEvent(new SearchTdbClientDoSearchEvent(SearchTdbClient.this, true, errorMessage.getMessage()));
                    }
                    else {
                        List<AnnotationResource> annotationResourceList = JsonUtil.fromJsonList((String) answer.first(), AnnotationResource.class);

                        model = new AnnotationResourceSearchResultModel(annotationResourceList);
                        eventProducer.fireEvent(new SearchTdbClientDoSearchEvent(SearchTdbClient.this, true, null));
                    }
                }
                catch (Exception e) {
                    // The event text is this message, a CRLF line break and the full stack trace.
                    String message = "Unable to retrieve TDB search result";
                    LOGGER.error(message, e);
                    eventProducer.fireEvent(new SearchTdbClientDoSearchEvent(SearchTdbClient.this, true, message + "\r\n" + ExceptionUtils.getStackTrace(e)));
                }
            }
        });

        thread.start();
    }

    /**
     * Each lookup tolerates a missing controller, model, patient info, measure or slice, leaving
     * that default as an empty string; only the first measure supplies the element id, SOP
     * instance UID and annotation URI.
     */
    public SelectionList.ChoiceAliasPair[] buildContextualChoiceAliasPairArray() {
        String defaultPatientId = "", defaultExamIndex = "", defaultElId = "", defaultImageSopInstanceUid = "", defaultAnnotationUri = "";

        MeasureManagementController measureManagementController = MeasureManager.getInstance().getController();
        MeasureManagementModel measureManagementModel = (measureManagementController != null) ? measureManagementController.getModel() : null;
        ExamInfoModel examInfoModel = (measureManagementModel != null) ? measureManagementModel.getPatientInfo() : null;

        if (examInfoModel != null) {
            defaultPatientId = examInfoModel.getPatientId();
            defaultExamIndex = examInfoModel.getExamIndex();
        }

        MeasureDataModel firstMeasureDataModel = null;
        SemanticAnnotation firstSemanticAnnotation = null;
        List<MeasureModel> measureModelList = (measureManagementModel != null) ? measureManagementModel.getMeasures() : null;

        if (measureModelList != null && !measureModelList.isEmpty()) {
            MeasureModel firstMeasureModel = measureModelList.get(0);
            firstMeasureDataModel = (firstMeasureModel != null) ? firstMeasureModel.getMeasureDataModel() : null;
        }

        if (firstMeasureDataModel != null) {
            SliceModel annotatedSliceModel = firstMeasureDataModel.getAnnotatedSliceModel();
            if (annotatedSliceModel != null) {
                defaultElId = annotatedSliceModel.getElId();
                defaultImageSopInstanceUid = annotatedSliceModel.getSOP();
            }

            // A conversion failure is logged and only leaves the annotation URI default empty.
            try {
                firstSemanticAnnotation = MeasureAnnotationConverter.getInstance().convert(firstMeasureDataModel);
            }
            catch (Exception e) {
                LOGGER.warn("First measure conversion error during TDB search window initialization", e);
            }
        }

        if (firstSemanticAnnotation != null) {
            defaultAnnotationUri = String.valueOf(firstSemanticAnnotation.getUri());
        }

        // Position i of this list belongs with choice pair i below, e.g. index 3 pairs
        // IMAGE_SOP_IUID with the SOP instance UID default, which is how doSearch maps the
        // selected index to a query field.
        if (searchQueryField == null || searchQueryField.isEmpty()) {
            searchQueryField = new ArrayList<QueryField>(Arrays.asList(QueryField.PATIENT_ID_TM,
                    QueryField.STUDY_ACCESSION_NB,
                    QueryField.SERIES_ID_TM,
                    QueryField.IMAGE_SOP_IUID,
                    QueryField.ANNOTATION_URI
            ));
        }

        SelectionList.ChoiceAliasPair[] contextualChoiceAliasPairArray = {
                new SelectionList.ChoiceAliasPair(Language.translate("Patient ID"), defaultPatientId),
                new SelectionList.ChoiceAliasPair(Language.translate("Exam index"), defaultExamIndex),
                new SelectionList.ChoiceAliasPair("ElId", defaultElId),
                new SelectionList.ChoiceAliasPair(Language.translate("Image SOP instance UID"), defaultImageSopInstanceUid),
                new SelectionList.ChoiceAliasPair(Language.translate("Annotation URI"), defaultAnnotationUri)
        };

        return contextualChoiceAliasPairArray;
    }

    /**
     * prepare receives the title on every call, not only when the window is first created.
     */
    public void preparePlainTextPreviewWindow(String title) {
        if (plainTextPreviewWindow == null) {
            plainTextPreviewWindow = new PlainTextPreviewWindow(title);
        }

        plainTextPreviewWindow.prepare(title);
        plainTextPreviewWindow.setVisible(true);
        plainTextPreviewWindow.validate();
        plainTextPreviewWindow.toFront();
    }

    /**
     * Unlike preparePlainTextPreviewWindow, this creates the window untitled if needed and does
     * not make it visible.
     */
    public void setPlainTextContent(String content) {
        if (plainTextPreviewWindow == null) {
            plainTextPreviewWindow = new PlainTextPreviewWindow(null);
        }
        plainTextPreviewWindow.setContentText(content);
    }

    /**
     * With the flag false the preview window is always disposed; with true, only when the search
     * window is absent or no longer displayable, such as after its dispose. A missing preview
     * window makes this a no-op.
     */
    public void disposePlainTextPreviewWindow(boolean onlyIfNoSearchTdbWindow) {
        boolean noSearchTdbWindow = (view == null) || !view.isDisplayable();
        if (plainTextPreviewWindow != null && (!onlyIfNoSearchTdbWindow || noSearchTdbWindow)) {
            plainTextPreviewWindow.dispose();
            plainTextPreviewWindow = null;
        }
    }

    public static SearchTdbClient getInstance() {
        return INSTANCE;
    }

    public IEventProducer getEventProducer() {
        return eventProducer;
    }

    public AnnotationResourceSearchResultModel getModel() {
        return model;
    }

    public SearchTdbWindow getView() {
        return view;
    }

}
