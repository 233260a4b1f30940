package com.lorratec.message;

import lorratec.net.Message;

/**
 * The RetrieveMeasuresJsonMessage class contains the informations that the client needs to transmit to the DaoBam to
 * load the String corresponding to an annotation Id, and related to the Representation representing the Measure.
 * 
 */
public class RetrieveMeasuresJsonMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = 8196018972682036786L;

    /**
     * Constructor for the RetrieveMeasuresJsonMessage. Checks if the Id is not <code>null</code>.
     * 
     * @param annotationId the Id of the annotation that we want to load as a String. Cannot be null
     * @param annotationResourcesJson The String which has to be updated to contain the corresponding data.
     */
    public RetrieveMeasuresJsonMessage(final String annotationId, final String annotationResourcesJson) {
        super();
        if (annotationId == null) {
            throw new IllegalArgumentException("The annotationId argument cannot be null");
        }
        // Slot 0 is the id, checked for null; slot 1 is the JSON string, which may be null until
        // it is filled.
        put(annotationId);
        put(annotationResourcesJson);
    }

    /**
     * @return The Id of the Annotation which has to be retrieved.
     */
    public String getAnnotationId() {
        return (String) get(0);
    }

    /**
     * @return the entire JSON String View of the Measure representation, which has to be populated.
     */
    public String getAnnotationResourcesJson() {
        return (String) get(1);
    }
}
