package com.lorratec.model;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

/**
 * Wraps the structure needed for populating a <b>Annotation query form</b>.
 * The model is divided in two parts, first one containing the <b>form content</b>,
 * second one containing the <b>result</b> of a query
 * <ul>
 * <li>formChoices: a map from query field (as a concept) to field values list</li>
 * <li>queryResultModel: the query result model</li>
 * </ul>
 */
public class AnnotationQueryModel extends TMSerialiser {
    /** The Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);
    
    /** The serial version UID */
    private static final long serialVersionUID = 2484702610721425101L;
    
    /** The object tagName */
    private static final String serialTagName = AnnotationQueryModel.class.getName();
    
    /**
     * For each query field, contains the corresponding list of values
     */
    private Map<ConceptDescriptor,List<ConceptDescriptor>> formChoices = new HashMap<ConceptDescriptor, List<ConceptDescriptor>>();
    
    /** Contains the query result elements */
    private AnnotationQueryResultModel  queryResultModel = new AnnotationQueryResultModel();
    
    /**
     * Constructor
     */
    public AnnotationQueryModel() {
    }
    
    /**
     * Constructor
     * 
     * @param formChoices containing the query values
     * @param queryResultModel the result elements model corresponding to the query
     */
    public AnnotationQueryModel(Map<ConceptDescriptor, List<ConceptDescriptor>> formChoices, AnnotationQueryResultModel queryResultModel) {
        // The given map and result model are kept as is, not copied, so later changes by the
        // caller show through this model; either may be null.
        this.formChoices = formChoices;
        this.queryResultModel = queryResultModel;
    }
    
    /**
     * Returns the current query form field values map
     * 
     * @return Map&lt;ConceptDescriptor, List&lt;ConceptDescriptor&gt;&gt;
     */
    public Map<ConceptDescriptor, List<ConceptDescriptor>> getFormChoices() {
        return formChoices;
    }
    
    /**
     * Returns the query field value list (or null if not found)
     * 
     * @param queryField the query field
     * @return List&lt;ConceptDescriptor&gt;
     */
    public List<ConceptDescriptor> getQueryFieldValueList(ConceptDescriptor queryField) {
        // A null or empty map gives null, the same as a field that has no entry, so callers cannot
        // tell the two cases apart.
        if (formChoices == null || formChoices.isEmpty()) {
            return null;
        }
        else {
            return formChoices.get(queryField);
        }
    }
    
    /**
     * Returns the result model
     * 
     * @return AnnotationQueryResultModel
     */
    public AnnotationQueryResultModel getQueryResultModel() {
        return queryResultModel;
    }
    
    /**
     * Sets the form choices with the given data (fully replaces data)
     * 
     * @param formChoices Map&lt;ConceptDescriptor, List&lt;ConceptDescriptor&gt;&gt;
     */
    public void setFormChoices(Map<ConceptDescriptor,List<ConceptDescriptor>> formChoices) {
        this.formChoices = formChoices;
    }
    
    /**
     * Sets the given field value list (only when the form choices are not empty)
     * 
     * @param queryField              the field
     * @param fieldValueList          the list of values associated with the given field
     */
    public void setFieldValueList(ConceptDescriptor queryField, List<ConceptDescriptor> fieldValueList) {
        // An empty or null map is left untouched: this only adds or replaces entries in a map that
        // already holds at least one field, and never creates the map.
        if (formChoices == null || formChoices.isEmpty()) {
            return;
        }
        else {
            formChoices.put(queryField, fieldValueList);
        }
    }
    
    /**
     * Sets the result model
     * 
     * @param queryResultModel
     */
    public void setQueryResultModel(AnnotationQueryResultModel queryResultModel) {
        this.queryResultModel = queryResultModel;
    }
    
    /**
     * Returns whether the given query form values are valid for querying (with any field having an associated value)
     * 
     * @param queryWhere Map&lt;ConceptDescriptor,List&lt;ConceptDescriptor&gt;&gt;
     * @return <code>true</code> when query values are OK for querying
     */
    public static boolean isValidForQuery(Map<ConceptDescriptor, List<ConceptDescriptor>> queryWhere) {
        // A map with fields but only null or empty value lists is rejected too; one non-empty list
        // anywhere is enough to return true.
        if (queryWhere == null || queryWhere.isEmpty()) {
            return false;
        }
        else {
            // Checks that at least one value has been selected for a query field
            for (List<ConceptDescriptor> queryFieldValueList : queryWhere.values()) {
                if (queryFieldValueList != null && !queryFieldValueList.isEmpty()) {
                    return true;
                }
            }
        }
        // No value found for any query field => not valid for querying
        return false;
    }
    
    /**
     * Custom deserialization is needed.
     */
    private void readObject(ObjectInputStream ois) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        try {
            // Find the header
            seek(ois, "s" + serialTagName);
            
            String serialTag = "e" + serialTagName;
            
            // The read order must match writeObject: form choices first, then the result model.
            // Reordering either side shifts every following value.
            formChoices = (Map<ConceptDescriptor, List<ConceptDescriptor>>) getNextObject(ois, serialTag);
            queryResultModel = (AnnotationQueryResultModel) getNextObject(ois, serialTag);
            
            // Find the end of the block
            seek(ois, serialTag);
        }
        catch(EOFException eof) {
            // A stream that ends before the start tag or the fields is reported as a missing tag,
            // not as an I/O error.
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(OptionalDataException eof) {
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch (EndTAGException e) {
        }
        catch(Exception t) {
            // Any other failure is only logged, so the object may come back half read, with fields
            // left null or at their defaults.
            LOGGER.error("An error occurred during the object read in " + serialTagName, t);
        }
    }
    
    /**
     * Custom serialization: the fields are written between start and end tags
     */
    private void writeObject(ObjectOutputStream oos) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Each field sits between an "s" tag and an "e" tag built from the class name, so the
        // reader can find this block and stop at its end.
        oos.writeObject(new TAG("s" + serialTagName));
        
        oos.writeObject(formChoices);
        oos.writeObject(queryResultModel);
        
        oos.writeObject(new TAG("e" + serialTagName));
    }
    
}
