package com.lorratec.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.TMSerialiser;

/**
 * An <b>annotation result element model</b>, that is the wrapped version of an annotation found after a query.<br/>
 * For easing table results rendering, this version contains embedded the annotation study/series header data.<br/>
 * <p>When creating the instance, only the element id, the uri, the id, the meaning and the annotation creation time are set.
 * The study/series data are inserted later by an {@link AnnotationQueryResultModel}
 * (that accepts a list of {@link DocMM} instances)
 */
public class AnnotationQueryResultElementModel extends TMSerialiser implements Comparable<AnnotationQueryResultElementModel> {
    /** The Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);
    
    /** The serial version UID */
    private static final long serialVersionUID = 6620873161129763911L;
    
    /** The object tagName */
    private static final String serialTagName = AnnotationQueryResultElementModel.class.getName();
    
    /** {@link DocMM} details */
    private String                          patientId = "",
                                            patientName = "",
                                            studyId = "",
                                            studyDescription = "",
                                            elId = "",
                                            seriesModality = "",
                                            seriesDescription = "";
    
    /** Annotation details */
    private String                          annotationUri = "",
                                            annotationId = "",
                                            annotationMeaning = "",
                                            annotationDT = "";
    
    /** Corresponding document model, empty at start and set later */
    private DocMM                           docMM = null;
    
    /** The measure data model instance related to the corresponding annotation */
    private MeasureDataModel                measureDataModel = null;
    
    /**
     * Constructor
     */
    public AnnotationQueryResultElementModel() {
    }
    
    /**
     * Constructor
     */  
    public AnnotationQueryResultElementModel(String elId, String annotationUri, String annotationId, String annotationMeaning, String annotationDT) {
        this.elId = elId;
        this.annotationUri = annotationUri;
        this.annotationId = annotationId;
        this.annotationMeaning = annotationMeaning;
        this.annotationDT = annotationDT;
    }
    
    /**
     * Returns the patient id
     * 
     * @return String
     */
    public String getPatientId() {
        return patientId;
    }
    
    /**
     * Returns the patient name
     * 
     * @return String
     */
    public String getPatientName() {
        return patientName;
    }
    
    /**
     * Returns the study id
     * 
     * @return String
     */
    public String getStudyId() {
        return studyId;
    }
    
    /**
     * Returns the study description
     * 
     * @return String
     */
    public String getStudyDescription() {
        return studyDescription;
    }
    
    /**
     * Returns the element id
     * 
     * @return String
     */
    public String getElId() {
        return elId;
    }
    
    /**
     * Returns the series modality
     * 
     * @return String
     */
    public String getSeriesModality() {
        return seriesModality;
    }
    
    /**
     * Returns the series description
     * 
     * @return String
     */
    public String getSeriesDescription() {
        return seriesDescription;
    }
    
    /**
     * Returns the annotation's uri
     * 
     * @return String
     */
    public String getAnnotationUri() {
        return annotationUri;
    }
    
    /**
     * Returns the annotation's id
     * 
     * @return String
     */
    public String getAnnotationId() {
        return annotationId;
    }
    
    /**
     * Returns the annotation's meaning, that is its concept name as a string value
     * 
     * @return String
     */
    public String getAnnotationMeaning() {
        return annotationMeaning;
    }
    
    /**
     * Returns the annotation's creation date
     * 
     * @return String
     */
    public String getAnnotationDT() {
        return annotationDT;
    }
    
    /**
     * Returns the associated docMM
     * 
     * @return DocMM
     */
    public DocMM getDocMM() {
        return docMM;
    }
    
    /**
     * Returns the result annotation's measure data model
     * 
     * @return MeasureDataModel
     */
    public MeasureDataModel getMeasureDataModel() {
        return measureDataModel;
    }
    
    /**
     * Sets the patientId
     * 
     * @param patientId
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
    
    /**
     * Sets the patientName
     * 
     * @param patientName
     */
    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }
    
    /**
     * Sets the studyId
     * 
     * @param studyId
     */
    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }
    
    /**
     * Sets the studyDescription
     * 
     * @param studyDescription
     */
    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }
    
    /**
     * Sets the seriesModality
     * 
     * @param seriesModality
     */
    public void setSeriesModality(String seriesModality) {
        this.seriesModality = seriesModality;
    }
    
    /**
     * Sets the seriesDescription
     * 
     * @param seriesDescription
     */
    public void setSeriesDescription(String seriesDescription) {
        this.seriesDescription = seriesDescription;
    }
    
    /**
     * Sets the docMM
     * 
     * @param docMM
     */
    public void setDocMM(DocMM docMM) {
        this.docMM = docMM;
    }
    
    /**
     * Sets the measureDataModel
     * 
     * @param measureDataModel
     */
    public void setMeasureDataModel(MeasureDataModel measureDataModel) {
        this.measureDataModel = measureDataModel;
    }
    
    
    // Custom serialization methods, called by the enclosing class
    void readOos(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        try {
            // Find the header
            seek(ois, "s" + serialTagName);
            
            String serialTag = "e" + serialTagName;
            
            // Each read stops at the end tag; a block that ends early leaves the remaining fields
            // as they were and jumps to the EndTAGException branch.
            patientId = (String) getNextObject(ois, serialTag);
            patientName = (String) getNextObject(ois, serialTag);
            studyId = (String) getNextObject(ois, serialTag);
            studyDescription = (String) getNextObject(ois, serialTag);
            elId = (String) getNextObject(ois, serialTag);
            seriesModality = (String) getNextObject(ois, serialTag);
            seriesDescription = (String) getNextObject(ois, serialTag);
            annotationUri = (String) getNextObject(ois, serialTag);
            annotationId = (String) getNextObject(ois, serialTag);
            annotationMeaning = (String) getNextObject(ois, serialTag);
            annotationDT = (String) getNextObject(ois, serialTag);
            
            // Find the end of the block
            seek(ois, serialTag);
        }
        catch(EOFException eof) {
            // Running out of stream before the start tag or the fields is reported as a missing
            // tag.
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(OptionalDataException eof) {
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch (EndTAGException e) {
        }
        catch(Exception t) {
            // Other failures are logged and swallowed, so the caller goes on reading the stream
            // from wherever this read stopped.
            LOGGER.error("An error occurred during the object read in " + serialTagName, t);
        }
    }
    
    /**
     * This writes the eleven strings in a fixed order between the start and end tags. docMM and
     * measureDataModel are never written, so they are null after a read.
     */
    void writeOos(ObjectOutputStream oos) throws IOException {
        oos.writeObject(new TAG("s" + serialTagName));
        
        oos.writeObject(patientId);
        oos.writeObject(patientName);
        oos.writeObject(studyId);
        oos.writeObject(studyDescription);
        oos.writeObject(elId);
        oos.writeObject(seriesModality);
        oos.writeObject(seriesDescription);
        oos.writeObject(annotationUri);
        oos.writeObject(annotationId);
        oos.writeObject(annotationMeaning);
        oos.writeObject(annotationDT);
        
        oos.writeObject(new TAG("e" + serialTagName));
    }
    
    
    // Empty write/readObject methods (fully relies on the custom ones when used by the enclosing class)
    private void readObject(ObjectInputStream ois) throws java.io.IOException, java.lang.ClassNotFoundException {
    }
    
    private void writeObject(ObjectOutputStream oos) throws java.io.IOException {
    }
    
    /**
     * Ascending on the concatenated patient name, study description and series description,
     * ignoring case; when those are equal, descending on annotationDT. For example, ("A","B","C")
     * and ("AB","","C") both give the key "ABC" and are ordered by date only. A null in any of
     * these strings becomes the text "null"; a null annotationDT on the other element throws.
     */
    @Override
    public int compareTo(AnnotationQueryResultElementModel o) {
        // Sort by patient name, study and series description ascending, then by annotation date descending
        String thisComparisonKeyAscPart = patientName + studyDescription + seriesDescription;
        
        String thatComparisonKeyAscPart = o.getPatientName() + o.getStudyDescription() + o.getSeriesDescription();
        
        int compareValue = thisComparisonKeyAscPart.compareToIgnoreCase(thatComparisonKeyAscPart);
        
        if (compareValue == 0) {
            // The operands are swapped here to get descending order, so with equal keys the later
            // creation text comes first; the order is textual, not by date value.
            return o.getAnnotationDT().compareToIgnoreCase(annotationDT);
        } else {
            return compareValue;
        }
        
    }
    
}
