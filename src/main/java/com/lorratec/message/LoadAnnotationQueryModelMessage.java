package com.lorratec.message;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.model.AnnotationQueryModel;

import lorratec.net.Message;

/**
 * The LoadAnnotationQueryModelMessage class contains the informations that the client needs to transmit to the DaoBam
 * to query the Annotations related to an Element.
 * 
 */
public class LoadAnnotationQueryModelMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = 5191425224860402973L;

    /**
     * Constructor for the LoadAnnotationQueryModelMessage.
     * 
     * @param annotationQueryModel The model which defines what we execute as a query.
     * @param forceRetrieveEvenIfNotEmpty Specifies if an action has to take place even when the QueryResultModel is not
     *        yet empty.
     */
    public LoadAnnotationQueryModelMessage(final AnnotationQueryModel annotationQueryModel,
            final boolean forceRetrieveEvenIfNotEmpty) {
        // Slot 0 is the model and slot 1 the flag; the optional descriptor, when given, is slot 2.
        super();
        if (annotationQueryModel == null) {
            throw new IllegalArgumentException("The annotationQueryModel argument cannot be null");
        }
        put(annotationQueryModel);
        put(Boolean.valueOf(forceRetrieveEvenIfNotEmpty));
    }

    /**
     * Constructor allowing to specify a specific {@link ConceptDescriptor} which is necessary to treat the concept
     * query.
     * 
     * @param annotationQueryModel The model which defines what we execute as a query.
     * @param forceRetrieveEvenIfNotEmpty Specifies if an action has to take place even when the QueryResultModel is not
     *        yet empty.
     * @param queryField The descriptor of the Concept for which we are triggering a query.
     */
    public LoadAnnotationQueryModelMessage(final AnnotationQueryModel annotationQueryModel,
            final boolean forceRetrieveEvenIfNotEmpty, final ConceptDescriptor queryField) {
        this(annotationQueryModel, forceRetrieveEvenIfNotEmpty);
        // The descriptor is added only by this constructor, so the message size tells whether one
        // was supplied.
        put(queryField);
    }

    /**
     * @return The model which define what we execute as a query. Is never <code>null</code>
     */
    public AnnotationQueryModel getAnnotationQueryModel() {
        return (AnnotationQueryModel) get(0);
    }

    /**
     * @return the flag specifying if the query must be done even when the AnnotationQueryResultModel is not yet empty.
     */
    public boolean getForceRetrieveEvenIfNotEmpty() {
        return ((Boolean) get(1)).booleanValue();
    }

    /**
     * @return The query field for which we wish to perform a concept query.
     */
    public ConceptDescriptor getQueryField() {
        // A size of 2 means the two-argument constructor was used, so null is returned instead of
        // an index error.
        if (size() > 2) {
            return (ConceptDescriptor) get(2);
        }
        return null;
    }
}
