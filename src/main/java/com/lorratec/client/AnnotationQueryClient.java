/*
 * Runs an annotation query window backed by server messages sent through the browser DM manager's
 * open connection. One shared client holds the current query model and its window. Each public
 * loader fires a first event with both flags false, then does its round trip on a new thread, and
 * fires a second event flagged true/false on success or true/true on failure.
 * loadAnnotationQueryClient must run first: it opens the window and fills the model, which the
 * field-value and result loaders then read and update. reset, also reached through closeWindow,
 * disposes the window and drops the model.
 */
package com.lorratec.client;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.event.AnnotationQueryClientLoadingEvent;
import com.lorratec.event.AnnotationQueryExecutionEvent;
import com.lorratec.event.AnnotationQueryFieldValueListLoadingEvent;
import com.lorratec.event.AnnotationQueryMeasureRetrieveEvent;
import com.lorratec.gui.AnnotationQueryView;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadAnnotationQueryModelMessage;
import com.lorratec.message.LoadAnnotationQueryResultModelMessage;
import com.lorratec.message.RetrieveMeasuresJsonMessage;
import com.lorratec.model.AnnotationQueryModel;
import com.lorratec.model.AnnotationQueryResultModel;
import com.lorratec.model.core.resources.AnnotationResource;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

public class AnnotationQueryClient implements Freezable
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);

    /**
     * Created on the first getInstance call; reset clears the model and window but keeps this
     * instance.
     */
    private static AnnotationQueryClient instance;

    /**
     * Receives every loading, execution and measure event fired here; reset removes the window
     * from it.
     */
    private IEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Null until the background load in loadAnnotationQueryClient succeeds, and again after reset;
     * isAnnotationQueryClientLoaded tests exactly this.
     */
    private AnnotationQueryModel model;

    /**
     * Created by displayWindow and disposed and nulled by reset.
     */
    private AnnotationQueryView window;

    public static AnnotationQueryClient getInstance()
    {
        if (instance == null)
        {
            instance = new AnnotationQueryClient();
        }
        return instance;
    }

    public AnnotationQueryModel getModel()
    {
        return model;
    }

    public AnnotationQueryView getWindow()
    {
        return window;
    }

    @Override
    public FrozenStateRestorable getFrozenState()
    {
        // The client gives no frozen state, although it is registered as a freezable component.
        return null;
    }

    /**
     * Saves the window bounds into preferences, keyed by the application's "lorratecName"
     * property, before disposing it. The model is then cleared, so isAnnotationQueryClientLoaded
     * reports false until the next load.
     */
    public void reset()
    {
        LOGGER.debug("Annotation query client reset");
        eventProducer.removeEventListener(window);

        if (window != null)
        {
            AbstractFrame.saveBoundsInpreferences(window, window.getClass(), thisLorratecApplication.getProperties("lorratecName"));
            window.dispose();
        }
        window = null;

        model = null;
    }

    public void loadAnnotationQueryClient()
    {
        // Only the template names "semia.lung" and "semia.breast", in any letter case, let the
        // load go on. For example, "SEMIA.Breast" gives 1 and continues, while an empty property
        // gives -1. In that case the method returns without resetting, firing events or opening a
        // window.
        String annotationTemplateName = thisLorratecApplication.getProperties("annotation.template.name", "");
        int semiaCase = -1;
        if ("semia.lung".equalsIgnoreCase(annotationTemplateName))
        {
            semiaCase = 0;
        }
        else if ("semia.breast".equalsIgnoreCase(annotationTemplateName))
        {
            semiaCase = 1;
        }
        if (semiaCase < 0)
        {
            LOGGER.debug("SEMIA template case not identified (retrieved property value: '" + annotationTemplateName + "') Annotation query client load aborted.");
            return;
        }

        // Reset comes first so a previous window and model are dropped. The window is shown before
        // the thread starts because retrieveAnnotationQueryModel reaches the window's content
        // panel on a first load.
        reset();
        eventProducer.fireEvent(new AnnotationQueryClientLoadingEvent(this, false, false));
        displayWindow();

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    LOGGER.debug("Annotation query client loading");
                    // A failed retrieval returns null rather than throwing, so a null model is
                    // reported here as an error event.
                    model = retrieveAnnotationQueryModel(null, null);
                    if (model == null)
                    {
                        throw new IllegalStateException("Annotation query model not retrieved");
                    }
                    // Fired only after model is assigned, so listeners reacting to it can read the
                    // loaded model.
                    eventProducer.fireEvent(new AnnotationQueryClientLoadingEvent(AnnotationQueryClient.this, true, false));
                }
                catch (Exception e)
                {
                    LOGGER.error("Error during the annotation query client loading", e);
                    eventProducer.fireEvent(new AnnotationQueryClientLoadingEvent(AnnotationQueryClient.this, true, true));
                }
            }
        });
        thread.start();
    }

    /**
     * Supplies the value list for one query field. Unless forced, a non-empty list already in the
     * model is reused and the finished event fires with no server call. Otherwise the current
     * model and field are sent to the server, and only that field's list is copied back.
     */
    public void retrieveQueryFieldValueList(final ConceptDescriptor queryField, final boolean forceRetrieveEvenIfNotEmpty)
    {
        eventProducer.fireEvent(new AnnotationQueryFieldValueListLoadingEvent(this, queryField, false, false));

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    LOGGER.debug("Annotation query field value list loading");

                    if (!forceRetrieveEvenIfNotEmpty && model != null)
                    {
                        List<ConceptDescriptor> queryFieldValueList = model.getQueryFieldValueList(queryField);
                        if (queryFieldValueList != null && !queryFieldValueList.isEmpty())
                        {
                            eventProducer.fireEvent(new AnnotationQueryFieldValueListLoadingEvent(AnnotationQueryClient.this, queryField, true, false));
                            return;
                        }
                    }

                    // With a non-null model this takes the field-specific branch of
                    // retrieveAnnotationQueryModel. A null result makes the next line throw, which
                    // ends in the error event.
                    AnnotationQueryModel retrievedModel = retrieveAnnotationQueryModel(model, queryField);
                    List<ConceptDescriptor> queryFieldValueList = retrievedModel.getQueryFieldValueList(queryField);
                    if (queryFieldValueList != null)
                    {
                        // Only this field's list is replaced; the rest of the loaded model keeps
                        // its state, and a null list leaves the old one in place.
                        model.setFieldValueList(queryField, queryFieldValueList);
                    }
                    eventProducer.fireEvent(new AnnotationQueryFieldValueListLoadingEvent(AnnotationQueryClient.this, queryField, true, false));
                }
                catch (Exception e)
                {
                    LOGGER.error("Error during the annotation query field value list loading", e);
                    eventProducer.fireEvent(new AnnotationQueryFieldValueListLoadingEvent(AnnotationQueryClient.this, queryField, true, true));
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the where map, keyed by field with its selected values, as a new result model. The
     * answer is stored on the loaded model. If no model is loaded, the store throws and the error
     * event fires.
     */
    public void retrieveQueryResult(final Map<ConceptDescriptor, List<ConceptDescriptor>> queryWhere)
    {
        eventProducer.fireEvent(new AnnotationQueryExecutionEvent(this, false, false));

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    LOGGER.debug("Annotation query execution");
                    // The returned result has already been merged with document header data and
                    // sorted by retrieveAnnotationQueryResultModel.
                    AnnotationQueryResultModel queryResultModel = retrieveAnnotationQueryResultModel(new AnnotationQueryResultModel(queryWhere));
                    if (queryResultModel == null)
                    {
                        throw new IllegalStateException("Annotation query result not retrieved");
                    }
                    model.setQueryResultModel(queryResultModel);
                    eventProducer.fireEvent(new AnnotationQueryExecutionEvent(AnnotationQueryClient.this, true, false));
                }
                catch (Exception e)
                {
                    LOGGER.error("Error during the annotation query execution", e);
                    eventProducer.fireEvent(new AnnotationQueryExecutionEvent(AnnotationQueryClient.this, true, true));
                }
            }
        });
        thread.start();
    }

    /**
     * The measure data travels in the finished event and is not kept on the client.
     * retrieveMeasureDataModel returns null instead of throwing. So an empty answer or a server
     * error still fires the success event, carrying a null model.
     */
    public void retrieveMeasureData(final String annotationId)
    {
        eventProducer.fireEvent(new AnnotationQueryMeasureRetrieveEvent(this, annotationId, null, false, false));

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    LOGGER.debug("Annotation query measure data retrieve");
                    MeasureDataModel measureDataModel = retrieveMeasureDataModel(annotationId);
                    eventProducer.fireEvent(new AnnotationQueryMeasureRetrieveEvent(AnnotationQueryClient.this, annotationId, measureDataModel, true, false));
                }
                catch (Exception e)
                {
                    LOGGER.error("Error during the annotation query measure data retrieve", e);
                    eventProducer.fireEvent(new AnnotationQueryMeasureRetrieveEvent(AnnotationQueryClient.this, annotationId, null, true, true));
                }
            }
        });
        thread.start();
    }

    private void displayWindow()
    {
        // Reuses an existing window; after reset a new view is built.
        if (window == null)
        {
            window = new AnnotationQueryView();
        }
        LOGGER.debug("Annotation query display window");
        window.setVisible(true);
        window.toFront();
    }

    public void closeWindow()
    {
        // Closing the window also discards the loaded model, not just the view.
        reset();
    }

    /**
     * 
     * @param sourceAnnotationQueryModel null if first loading or the model instance to refresh (retrieve new references lists)
     */
    private AnnotationQueryModel retrieveAnnotationQueryModel(AnnotationQueryModel sourceAnnotationQueryModel, ConceptDescriptor queryField)
    {
        // Three request shapes are built. With no source model, a fresh empty model is sent with
        // flag false. With a source model but no field, the source is sent with flag true. With
        // both, a field-specific request is sent. The first two also reset the window's
        // query-where builder, so the window must already exist. Any failure, including an absent
        // window, is logged and returns null.
        try
        {
            thisLorratecApplication.getUserProperties();
            LoadAnnotationQueryModelMessage message;
            if (sourceAnnotationQueryModel == null)
            {
                message = new LoadAnnotationQueryModelMessage(new AnnotationQueryModel(null, null), false);
                getInstance().getWindow().getContentPanel().resetQueryWhereBuilder();
            }
            else if (queryField == null)
            {
                message = new LoadAnnotationQueryModelMessage(sourceAnnotationQueryModel, true);
                getInstance().getWindow().getContentPanel().resetQueryWhereBuilder();
            }
            else
            {
                message = new LoadAnnotationQueryModelMessage(sourceAnnotationQueryModel, false, queryField);
            }

            Message answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(message);
            // Any answer not of the request's own message type yields null, which the callers
            // treat as a failed load.
            if (!(answer instanceof LoadAnnotationQueryModelMessage))
            {
                return null;
            }
            LOGGER.debug("Annotation query client data model retrieve");
            LoadAnnotationQueryModelMessage loadAnnotationQueryModelMessage = (LoadAnnotationQueryModelMessage) answer;
            return loadAnnotationQueryModelMessage.getAnnotationQueryModel();
        }
        catch (Exception e)
        {
            LOGGER.error("Error during the annotation query client data model retrieve", e);
            return null;
        }
    }

    /**
     * Sends the query, then enriches the returned result with document header data and sorts it.
     * An answer of another type, or any exception, gives null.
     */
    private AnnotationQueryResultModel retrieveAnnotationQueryResultModel(AnnotationQueryResultModel sourceAnnotationQueryResultModel)
    {
        try
        {
            LoadAnnotationQueryResultModelMessage message = new LoadAnnotationQueryResultModelMessage(sourceAnnotationQueryResultModel);

            Message answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(message);
            if (!(answer instanceof LoadAnnotationQueryResultModelMessage))
            {
                return null;
            }

            LOGGER.debug("Annotation query result model retrieve");
            LoadAnnotationQueryResultModelMessage loadAnnotationQueryResultModelMessage = (LoadAnnotationQueryResultModelMessage) answer;
            AnnotationQueryResultModel annotationQueryResultModel = loadAnnotationQueryResultModelMessage.getQueryResultModel();
            fillWithDocMMData(annotationQueryResultModel);
            annotationQueryResultModel.sortResult();
            return annotationQueryResultModel;
        }
        catch (Exception e)
        {
            LOGGER.error("Error during the annotation query result model retrieve", e);
            return null;
        }
    }

    /**
     * Fetches headers for all result document ids in one getHeader call for the current user. If
     * that call throws, the error is logged and a null vector is still passed on. What happens
     * next then depends on the result model's own fillWithDocMMData.
     */
    private void fillWithDocMMData(AnnotationQueryResultModel model)
    {
        List<String> docIds = model.getResultDocIdStringVector();
        Vector<DocMM> docMMVector = null;
        try
        {
            docMMVector = DMManager.getBrowserDMManager().getOpenMomo().getHeader(docIds, thisLorratecApplication.getUserIdentification(), null, true);
        }
        catch (Exception e)
        {
            LOGGER.error("Exception during the DocMM data retrieve", e);
        }
        model.fillWithDocMMData(docMMVector);
    }

    private MeasureDataModel retrieveMeasureDataModel(String annotationId)
    {
        try
        {
            // The annotation id is the only key sent; the second constructor argument is left
            // null.
            RetrieveMeasuresJsonMessage message = new RetrieveMeasuresJsonMessage(annotationId, null);

            Message answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(message);
            if (answer instanceof RetrieveMeasuresJsonMessage)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Annotation query measures retrieve");
                }
                MeasureDataModel measureDataModel = null;
                RetrieveMeasuresJsonMessage retrieveMeasureDataModelMessage = (RetrieveMeasuresJsonMessage) answer;
                // The answer carries the annotation resources as a JSON list, parsed here into
                // AnnotationResource objects.
                List<AnnotationResource> annotationResources = JsonUtil.<AnnotationResource> fromJsonList(retrieveMeasureDataModelMessage.getAnnotationResourcesJson(),
                        AnnotationResource.class);
                if (annotationResources != null && !annotationResources.isEmpty())
                {
                    // The parsed resources are merged first, and only the first merged resource is
                    // converted. For example, if the merge yields three resources, only index 0
                    // becomes the measure data model. An empty or null parse, or an empty merge,
                    // returns null.
                    List<AnnotationResource> mergedAnnotationResources = MeasureManager.mergeAnnotation(annotationResources);
                    if (!mergedAnnotationResources.isEmpty())
                    {
                        measureDataModel = MeasureDataModelConverter.getInstance().convert(mergedAnnotationResources.get(0));
                        return measureDataModel;
                    }
                }
                return measureDataModel;
            }
            else if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage)
            {
                ErrorMessage errorMessage = (ErrorMessage) answer.first();
                LOGGER.error("Retrieve measures error message returned from the server: " + errorMessage.getMessage());
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error during the annotation query measures retrieve", e);
        }
        return null;
    }

    /**
     * True from a successful load until the next reset or closeWindow.
     */
    public boolean isAnnotationQueryClientLoaded()
    {
        return model != null;
    }

    public IEventProducer getEventProducer()
    {
        return eventProducer;
    }
}
