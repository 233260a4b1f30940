package com.lorratec.model;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.TMSerialiser;
import lorratec.db.basicElHeader;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

/**
 * This is the model of an <b>annotation query result</b>.<br/>
 * It embeds as class members:
 * <ul>
 * <li>the query built from query values</li>
 * <li>a {@link #resultElementModelList} as {@link AnnotationQueryResultElementModel} instances</li>
 * <li>a map of annotation id to {@link AnnotationQueryResultElementModel}</li>
 * <li>a map of document id to the list of corresponding {@link AnnotationQueryResultElementModel}</li>
 * </ul>
 * 
 * <p>Each {@link AnnotationQueryResultElementModel} is a wrapped version of an annotation, including its corresponding study and series header (in the form of a {@link DocMM} instance)
 */
public class AnnotationQueryResultModel extends TMSerialiser implements TableModel {
    /** The Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);
    
    /** The serial version UID */
    private static final long serialVersionUID = 8834405748780377656L;
    
    /** The object tagName */
    private static final String serialTagName = AnnotationQueryResultModel.class.getName();
    
    /** The declared query */
    private Map<ConceptDescriptor,List<ConceptDescriptor>> queryWhere = new HashMap<ConceptDescriptor,List<ConceptDescriptor>>();
    
    /**
     * The models of items matching the query<br/>
     * May be sorted (see {@link #sortResult()} method)
     */
    private List<AnnotationQueryResultElementModel> resultElementModelList = new ArrayList<AnnotationQueryResultElementModel>();
    
    /** A map associated with the previous result list : annotation id to result element, easing the mapping with given measureDataModels */
    private Map<String,AnnotationQueryResultElementModel> resultElementModelMap = new HashMap<String,AnnotationQueryResultElementModel>();
    
    /**
     * Another map associated with the previous result list, this time indexing result elements
     * by the id of the document from which they have been extracted
     */
    private Map<String,List<AnnotationQueryResultElementModel>> resultElementModelListMap = new HashMap<String,List<AnnotationQueryResultElementModel>>();
    
    /**
     * Empty constructor
     */
    public AnnotationQueryResultModel() {
    }
    
    /**
     * Constructor with query
     * 
     * @param queryWhere
     */
    public AnnotationQueryResultModel(Map<ConceptDescriptor,List<ConceptDescriptor>> queryWhere) {
        // Only the query is set; the result list and both index maps keep their empty defaults.
        this();
        this.queryWhere = queryWhere;
    }
    
    /**
     * Constructor with embedded result model
     * 
     * @param queryWhere
     * @param resultElementModelList
     */
    public AnnotationQueryResultModel(Map<ConceptDescriptor,List<ConceptDescriptor>> queryWhere, List<AnnotationQueryResultElementModel> resultElementModelList) {
        // This constructor does not chain to this(), but the field initializers still run. The
        // list passed in is used as is and is not indexed until getResultDocIdStringVector or
        // findResultElementModel runs.
        this.queryWhere = queryWhere;
        this.resultElementModelList = resultElementModelList;
    }
    
    /**
     * Returns the declared query
     * 
     * @return Map&lt;ConceptDescriptor,List&lt;ConceptDescriptor&gt;&gt;
     */
    public Map<ConceptDescriptor, List<ConceptDescriptor>> getQueryWhere() {
        return queryWhere;
    }
    
    
    /**
     * Returns the list of annotation instance uris present in the given {@link AnnotationQueryResultElementModel} list
     * 
     * @param resultElementModelList List&lt;AnnotationQueryResultElementModel&gt;
     * 
     * @return the list of annotation instance uris present in the given {@link AnnotationQueryResultElementModel} list
     */
    public static List<String> getResultAnnotationUriList(List<AnnotationQueryResultElementModel> resultElementModelList) {
        List<String> resultAnnotationUriList = new ArrayList<String>();
        
        if (resultElementModelList == null) {
            return resultAnnotationUriList;
        } else {
            for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
                // Null or empty uris are skipped, so the returned list can be shorter than the
                // input. A null input gives an empty list, never null.
                if (resultElementModel.getAnnotationUri() != null && !resultElementModel.getAnnotationUri().isEmpty()) {
                    resultAnnotationUriList.add(resultElementModel.getAnnotationUri());
                }
            }
        }
        
        return resultAnnotationUriList;
    }
    
    /**
     * Returns the ids of documents related to the result elements, and indexes the result elements by document id
     * 
     * @return List&lt;String&gt;
     */
    public List<String> getResultDocIdStringVector() {
        // Each call appends to the per-document lists in resultElementModelListMap and never
        // clears them, so a second call adds every element to its list again.
        List<String> resultDocIds = new ArrayList<String>();
        
        for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
            if (resultElementModel != null) {
                String docId = getDocId(resultElementModel.getElId());
                
                if (!docId.isEmpty()) {
                    // List.contains makes this quadratic in the number of distinct documents, but
                    // it keeps the first-seen order of the ids.
                    if (!resultDocIds.contains(docId)) {
                        resultDocIds.add(docId);
                    }
                    
                    List<AnnotationQueryResultElementModel> resultElementModelList = resultElementModelListMap.get(docId);
                    if (resultElementModelList == null) {
                        resultElementModelList = new ArrayList<AnnotationQueryResultElementModel>();
                    }
                    
                    resultElementModelList.add(resultElementModel);
                    resultElementModelListMap.put(docId, resultElementModelList);
                }
            }
        }
        
        return resultDocIds;
    }
    
    /**
     * Returns the doc id of the given element id
     * 
     * @param elId
     * 
     * @return String
     */
    private static String getDocId(String elId) {
        if (elId == null) {
            return "";
        } else {
            return elId.substring(0,elId.lastIndexOf("."));
        }
    }
    
    /**
     * Helper: returns the {@link DocMM} related to the result row index
     * 
     * @param index
     * 
     * @return DocMM
     */
    public DocMM getDocMM(int index) {
        // An index outside the list throws from List.get; null comes back only when the list holds
        // a null entry.
        AnnotationQueryResultElementModel resultElementModel = resultElementModelList.get(index);
        
        if (resultElementModel == null) {
            return null;
        } else {
            return resultElementModel.getDocMM();
        }
    }
    
    /**
     * Helper: returns the {@link MeasureDataModel} related to the result row index
     * 
     * @param index
     * 
     * @return MeasureDataModel
     */
    public MeasureDataModel getMeasureDataModel(int index) {
        AnnotationQueryResultElementModel resultElementModel = resultElementModelList.get(index);
        
        if (resultElementModel == null) {
            return null;
        } else {
            return resultElementModel.getMeasureDataModel();
        }
    }
    
    /**
     * Helper: returns the annotation id related to the result row index
     * 
     * @param index
     * 
     * @return String
     */
    public String getAnnotationId(int index) {
        AnnotationQueryResultElementModel resultElementModel = resultElementModelList.get(index);
        
        if (resultElementModel == null) {
            return null;
        } else {
            return resultElementModel.getAnnotationId();
        }
    }
    
    /**
     * Helper: sets the given {@link MeasureDataModel} in the corresponding {@link AnnotationQueryResultElementModel} (matching the given measure id and thus the annotation id)
     * 
     * @param measureDataModel
     */
    public void setMeasureDataModel(MeasureDataModel measureDataModel) {
        // The measure id is used as the annotation id. A null measureDataModel throws, and a
        // measure with no matching annotation is ignored without notice.
        AnnotationQueryResultElementModel resultElementModel = findResultElementModel(measureDataModel.getMeasureId());
        
        if (resultElementModel != null) {
            resultElementModel.setMeasureDataModel(measureDataModel);
        }
    }
    
    /**
     * Returns a String summary of the result content (X annotations found for Y studies for Z patients)
     * 
     * @return String
     */
    public String getResultSummaryText() {
        // Distinct studies and patients are counted by id. Elements not yet filled from a DocMM
        // all share the empty id and count as one study and one patient.
        int resultCount = resultElementModelList.size();
        
        Map<String,Boolean> studyMap = new HashMap<String,Boolean>();
        Map<String,Boolean> patientMap = new HashMap<String,Boolean>();
        
        for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
            studyMap.put(resultElementModel.getStudyId(), true);
            patientMap.put(resultElementModel.getPatientId(), true);
        }
        
       return StringUtilities.formatMessage(Language.translate("{0} annotations found, for {1} studies, for {2} patients"), new Integer[] {resultCount, studyMap.size(), patientMap.size()});
    }
    
    /**
     * Fills the contained model with the given {@link DocMM} data
     * 
     * @param docMMVector the documents matching the result elements
     */
    public void fillWithDocMMData(Vector<DocMM> docMMVector) {
        // Do nothing if no document was given
        if (docMMVector == null
            || docMMVector.isEmpty()) {
            return;
        } else {
            for (DocMM docMM : docMMVector) {
                final basicElHeader elHeader = docMM.getFirstElement();
                if (elHeader != null && elHeader instanceof ElMM) {
                    // The document is looked up by its original id first, then by its own id,
                    // because either one may be the key built by getResultDocIdStringVector. That
                    // method must run before this one, or every lookup misses.
                    List<AnnotationQueryResultElementModel> resultElementModelList = resultElementModelListMap.get(docMM.getOriginalDocId());
                    
                    if (resultElementModelList == null) {
                        resultElementModelList = resultElementModelListMap.get(docMM.getId());
                        
                        if (resultElementModelList == null) {
                            // A document with no matching elements is logged and skipped; the
                            // other documents are still processed.
                            LOGGER.warn("Corresponding element list not found in the annotation query result model (searched doc id: '" + docMM.getId() + "', searched doc original id: '" + docMM.getOriginalDocId() + "'");
                            
                            continue;
                        }
                    }
                    
                    final ElMM elMM = (ElMM) elHeader;
                    
                    final Patient elMMPatient = elMM.getPatient();
                    
                    // For each result element model :
                    for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
                        // set the DocMM
                        resultElementModel.setDocMM(docMM);
                        
                        // Without a patient, the patient id and name keep their earlier values,
                        // which are empty strings by default.
                        if (elMMPatient != null) {
                            resultElementModel.setPatientId(elMMPatient.getPrimaryIdentifierValue());
                            resultElementModel.setPatientName(elMMPatient.getFormattedName());
                        }
                        
                        resultElementModel.setStudyId(elMM.getStudyInstanceUID());
                        resultElementModel.setStudyDescription(elMM.getStudyDescription());
                        resultElementModel.setSeriesModality(docMM.getModalityOfFirstElement());
                        resultElementModel.setSeriesDescription(elMM.getSeriesDescription());
                    }
                }
            }
        }
    }
    
    /**
     * Finds the {@link AnnotationQueryResultElementModel} instance (cached locally) for the given annotation id
     * 
     * @param annotationId
     * 
     * @return AnnotationQueryResultElementModel
     */
    private AnnotationQueryResultElementModel findResultElementModel(String annotationId) {
        // Do nothing if given annotationID is null or empty
        if (annotationId == null || annotationId.isEmpty()) {
            return null;
        } else {
            // Check for cached value
            AnnotationQueryResultElementModel foundResultElementModel = resultElementModelMap.get(annotationId);
            
            if (foundResultElementModel != null) {
                return foundResultElementModel;
            } else {
                // Find in list and cache values for future search
                for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
                    resultElementModelMap.put(resultElementModel.getAnnotationId(), resultElementModel);
                    
                    if (annotationId.equals(resultElementModel.getAnnotationId())) {
                        foundResultElementModel = resultElementModel;
                    }
                }
                
                return foundResultElementModel;
            }
        }
    }
    
    /**
     * Sorts the content of the result element model list
     */
    public void sortResult() {
        // This uses the compareTo order of the elements: patient, study, series ascending, then
        // creation text descending.
        Collections.sort(resultElementModelList);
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
            
            // This read order must match writeObject: query, list size, that many element blocks,
            // annotation map, document map.
            queryWhere = (Map<ConceptDescriptor,List<ConceptDescriptor>>) getNextObject(ois, serialTag);
            
            // Read the array size for elements list, and read it in case
            int resultElementModelListSize = (Integer) getNextObject(ois, serialTag);
            
            resultElementModelList = new ArrayList<AnnotationQueryResultElementModel>();
            
            if (resultElementModelListSize > 0) {
                for (int i=0 ; i<resultElementModelListSize ; i++) {
                    AnnotationQueryResultElementModel resultElementModel = new AnnotationQueryResultElementModel();
                    
                    // Each element reads its own tagged block in turn, so the count must match
                    // exactly the number of blocks writeOos wrote.
                    resultElementModel.readOos(ois);
                    
                    resultElementModelList.add(resultElementModel);
                }
            }
            
            // The maps are read as ordinary objects, so their element instances are separate from
            // the ones just read into the list; they are read to keep the stream in step, then
            // rebuilt from the list so that they index the same instances as the table rows.
            getNextObject(ois, serialTag);
            resultElementModelMap = new HashMap<String,AnnotationQueryResultElementModel>();
            
            Map<String,List<AnnotationQueryResultElementModel>> readListMap = (Map<String,List<AnnotationQueryResultElementModel>>) getNextObject(ois, serialTag);
            resultElementModelListMap = new HashMap<String,List<AnnotationQueryResultElementModel>>();
            if (readListMap != null && !readListMap.isEmpty()) {
                getResultDocIdStringVector();
            }
            
            // Find the end of the block
            seek(ois, serialTag);
        }
        catch(EOFException eof) {
            // Running out of stream while looking for the tag or a value is reported as a missing
            // tag.
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(OptionalDataException eof) {
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(EndTAGException e) {
        }
        catch(Exception t) {
            // Other failures are only logged, so the model may come back with a partial list.
            LOGGER.error("An error occurred during the object read in " + serialTagName, t);
        }
    }
    
    /**
     * Custom serialization: the result elements are written by their own custom methods
     */
    private void writeObject(ObjectOutputStream oos) throws java.io.IOException, java.lang.ClassNotFoundException {
        oos.writeObject(new TAG("s" + serialTagName));
        
        oos.writeObject(queryWhere);
        
        if (resultElementModelList == null || resultElementModelList.isEmpty()) {
            // A null list is written as size 0, so after a read it comes back as an empty list,
            // not null.
            oos.writeObject(0);
        } else {
            // Write down the list size, and sequentially write the list values (serializable but do custom calls)
            oos.writeObject(resultElementModelList.size());
            
            for (AnnotationQueryResultElementModel resultElementModel : resultElementModelList) {
                resultElementModel.writeOos(oos);
            }
        }
        
        // The elements also pass through default serialization inside these maps, and their empty
        // writeObject writes no field data there.
        oos.writeObject(resultElementModelMap);
        oos.writeObject(resultElementModelListMap);
        
        oos.writeObject(new TAG("e" + serialTagName));
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public int getRowCount() {
        return resultElementModelList.size();
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public int getColumnCount() {
        // This must match the six branches in getColumnName and getValueAt.
        return 6;
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == 0)
            return Language.translate("Patient");
        else if (columnIndex == 1)
            return Language.translate("Study");
        else if (columnIndex == 2)
            return Language.translate("Modality");
        else if (columnIndex == 3)
            return Language.translate("Description");
        else if (columnIndex == 4)
            return Language.translate("Type");
        else if (columnIndex == 5)
            return Language.translate("Created");
        
        return null;
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AnnotationQueryResultElementModel element = resultElementModelList.get(rowIndex);
        
        if (element == null) {
            return null;
        } else {
            if (columnIndex == 0) {
                // Before the DocMM data is filled in, this shows just " ()" because both fields
                // are empty.
                return element.getPatientName() + " (" + element.getPatientId() + ")";
            } else if (columnIndex == 1) {
                return element.getStudyDescription();
            } else if (columnIndex == 2) {
                return element.getSeriesModality();
            } else if (columnIndex == 3) {
                return element.getSeriesDescription();
            } else if (columnIndex == 4) {
                return element.getAnnotationMeaning();
            } else if (columnIndex == 5) {
                // An empty creation text is shown as a null cell rather than as an empty string.
                if (element.getAnnotationDT() != null && !element.getAnnotationDT().isEmpty()) {
                    return element.getAnnotationDT();
                } else {
                    return null;
                }
            }
        }
        
        // Column indexes outside 0 to 5 give null instead of throwing.
        return null;
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public void addTableModelListener(TableModelListener l) {
    }
    
    /**
     * Implements TableModel.
     */
    @Override
    public void removeTableModelListener(TableModelListener l) {
    }
    
}
