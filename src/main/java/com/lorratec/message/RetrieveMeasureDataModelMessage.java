package com.lorratec.message;

import com.lorratec.core.measure.model.MeasureDataModel;

import lorratec.net.Message;

/**
 * The RetrieveMeasureDataModelMessage class contains the informations that the client needs to transmit to the DaoBam
 * to load the Measure corresponding to an annotation Id : the MeasureDataModel.
 * 
 */
public class RetrieveMeasureDataModelMessage extends Message {

    /** The serial UID. */
    private static final long serialVersionUID = -8608635914742010803L;

    /**
     * Constructor for the RetrieveMeasureDataModelMessage. Checks if the Id is not <code>null</code>.
     * 
     * @param annotationId the Id of the annotation that we want to load as a Measure Object. Cannot be null
     * @param measureDataModel The measureDataModel which has to be populated with the corresponding data.
     */
    public RetrieveMeasureDataModelMessage(final String annotationId, final MeasureDataModel measureDataModel) {
        super();
        if (annotationId == null) {
            throw new IllegalArgumentException("The annotationId argument cannot be null");
        }
        // Slot 0 is the id, checked for null; slot 1 is the model, which may be null.
        put(annotationId);
        put(measureDataModel);
    }

    /**
     * @return The Id of the Annotation which has to be loaded as a MeasureDataModel.
     */
    public String getAnnotationId() {
        return (String) get(0);
    }

    /**
     * @return the MeasureDataModel which has to be populated.
     */
    public MeasureDataModel getMeasureDataModel() {
        return (MeasureDataModel) get(1);
    }
}
