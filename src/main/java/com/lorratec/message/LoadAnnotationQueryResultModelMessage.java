package com.lorratec.message;

import com.lorratec.model.AnnotationQueryResultModel;

import lorratec.net.Message;

/**
 * The LoadAnnotationQueryResultModelMessage class contains the informations that the client needs to transmit to the
 * DaoBam to load into memory the Annotations related to an Element.
 * 
 */
public class LoadAnnotationQueryResultModelMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = -5236496213927194421L;

    /**
     * Constructor for the LoadAnnotationQueryResultModelMessage.
     * 
     * @param queryResultModel The model which contains the related Annotation Objects Related to an Element.
     */
    public LoadAnnotationQueryResultModelMessage(final AnnotationQueryResultModel queryResultModel) {
        super();
        // The null check keeps getQueryResultModel never null for readers.
        if (queryResultModel == null) {
            throw new IllegalArgumentException("The queryResultModel argument cannot be null");
        }
        // The result model is the only slot, index 0.
        put(queryResultModel);
    }

    /**
     * @return The model which define the AnnotationObjects related to an Element. Is never <code>null</code>
     */
    public AnnotationQueryResultModel getQueryResultModel() {
        return (AnnotationQueryResultModel) get(0);
    }

}
