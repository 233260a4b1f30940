/*
 * Keeps the list of measures behind a measure table for one exam at a time, wrapping drawn objects
 * and restored data models into MeasureModel entries and driving a MeasureTableModel built over
 * itself. The constructor, update and addMeasures each register a measure only once by measure id
 * through loadedMeasureIds, with an extra equality check for volume measures. Viewer changes
 * arrive through update and updateOnDeletion, which end with a table refresh. checkModifications
 * and retrieveModifiedMeasuresMap scan the list for edited measures, limited to one element and
 * viewer dimension. A row filter shows only current-exam rows that are saved or not deleted, and
 * column layout is kept in two maps, one by enum and one by column index.
 */
package lorratec.measure.tmr.management.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.RowFilter;

import org.slf4j.Logger;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.model.ExamInfoModel;
import lorratec.om.image.layer.BasicObject;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;

public class MeasureManagementModel {

    /**
     * Only traceMeasureGeometricData writes to this logger, and only at trace level.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_MEASURE );

    /**
     * Table rows are addressed by their position in this list: the row filter reads an entry by
     * the row identifier, so reordering the list (addMeasures sorts it) changes which entry each
     * row shows.
     */
    private List<MeasureModel> measures = new ArrayList<MeasureModel>();

    private MeasureTableModel tableModel;
    /**
     * Filled in the constructor from columnsMap, so each ColumnModel appears in both maps under
     * its own index.
     */
    private Map<Integer,ColumnModel> columns = new HashMap<Integer,ColumnModel>();

    /**
     * Last SOP passed to updateMeasuresForSop, used there to tell a new SOP from a repeated one.
     */
    private String currentSop;

    private RowFilter<Object, Object> filter;
    
    private ExamInfoModel patientInfo;
    
    /**
     * Ids of measures already wrapped; removeMeasure and removeMeasures leave ids here, so update
     * and addMeasures will not add a measure with such an id again until dispose clears the list.
     */
    private List<String> loadedMeasureIds = new ArrayList<String>(); 
    
    private Map<ColumnsEnum,ColumnModel> columnsMap = new HashMap<ColumnsEnum,ColumnModel>();
    
	String MT_ICON = "mt_16.png";
	String MSR_3D_ICON = "mpr_16.png";
	String MSR_2D_ICON = "2d_16.png";
	String WARNING_ICON = "dialog-warning-orange_16.png";

    
    public MeasureManagementModel( 
            List<ComplexObject> complexObjects, 
            List<MeasureDataModel> measures,
            ExamInfoModel patientInfo )
    {
		// Set first, because the filter built below reads this field each time it runs.
		this.patientInfo = patientInfo;
		
		// wrap the given objects and mark their measures as loaded
        for ( ComplexObject measure : complexObjects ){
            // patientInfo must be non-null here whenever complexObjects is non-empty, since its
            // exam id is read for each object.
            MeasureModel tmpMeasureModel = new MeasureModel( measure, patientInfo.getExamUniqueIdentifier() );
            this.measures.add( tmpMeasureModel );
            // Recording the id now makes the following addMeasures call skip a restored model
            // carrying the same id.
            loadedMeasureIds.add( tmpMeasureModel.getMeasureDataModel().getMeasureId() );            
        }
        
        //add measure restored
        addMeasures( measures, patientInfo );
        
        //initialize columnsMap
        columnsMap.put( ColumnsEnum.VISIBLE, new ColumnModel( 0, 30, null, true, false ) );
        
        columnsMap.put( ColumnsEnum.COLOR, new ColumnModel( 1, 30, null , false, false ) );
        columnsMap.put( ColumnsEnum.NAME, new ColumnModel( 2, 130, Language.translate( "Name" ), true, false ) );
        columnsMap.put( ColumnsEnum.TYPE, new ColumnModel( 3, 100, Language.translate( "Type" ) ) );
        columnsMap.put( ColumnsEnum.VALUE, new ColumnModel( 4, 180, Language.translate( "Value" ) ) );
        columnsMap.put( ColumnsEnum.DESCRIPTION, new ColumnModel( 5, -1, Language.translate( "Description" ), true, false ) );
        columnsMap.put( ColumnsEnum.INFO, new ColumnModel( 6, 65, Language.translate( "Info" ), false, false ) );
        columnsMap.put( ColumnsEnum.EXAM_ID, new ColumnModel( 7, 0, null, false, true ) );
        // highLightMeasure and unSelectMeasures read each row's MeasureModel from this MEASURE
        // column through getValueAt; it and EXAM_ID get width 0 and no header.
        columnsMap.put( ColumnsEnum.MEASURE, new ColumnModel( 8, 0, null, false, true ) );
        
        //populate key:Integer, value:ColumnModel map
        for ( ColumnsEnum index : columnsMap.keySet() ){
        	// The indices 0 to 8 are distinct, so columns ends up with nine entries; a repeated
        	// index would overwrite the earlier column.
        	columns.put( columnsMap.get( index ).getIndex(), columnsMap.get( index ) );
        }
        
        //initialize model
        tableModel = new MeasureTableModel( this );
        
        filter = new RowFilter<Object, Object>() {
            @Override
            public boolean include( Entry<? extends Object, ? extends Object> entry )
            {
                // The row identifier is taken as an index into measures, e.g. identifier 3 reads
                // the fourth entry; an index past the end throws from ArrayList.get.
                MeasureModel measureModel = MeasureManagementModel.this.measures.get( ((Integer) entry.getIdentifier()).intValue() );
                if ( measureModel != null
                        && measureModel.getMeasureDataModel() != null
                        && measureModel.getUniqueExamId().equals( MeasureManagementModel.this.patientInfo.getExamUniqueIdentifier() ) ) {
                    // A row shows if its measure is saved or not deleted: a saved measure marked
                    // deleted still shows, an unsaved deleted one is hidden; rows of another exam
                    // are always hidden.
                    return measureModel.getMeasureDataModel().getIsSaved()
                            || !measureModel.getMeasureDataModel().isDeleted();
                }
                return false;
            }
        };      
    }

    /**
     * Linear scan using equals on the data models; returns the first match, or null when no entry
     * matches or the argument matches nothing.
     */
    public MeasureModel getRelatedMeasureModel( MeasureDataModel measureDataModel )
    {
        MeasureModel relatedMeasureModel = null;
        for ( MeasureModel measureModel : measures ) {
            if ( measureModel.getMeasureDataModel() != null
                    && measureModel.getMeasureDataModel().equals( measureDataModel ) ) {
                relatedMeasureModel = measureModel;
                break;
            }
        }
        return relatedMeasureModel;
    }

    public ComplexObject getObjectFromMeasure( MeasureDataModel measure )
    {
        MeasureModel relatedMeasureModel = getRelatedMeasureModel( measure );
        if ( relatedMeasureModel != null ) {
            return relatedMeasureModel.getComplexObject();
        }
        else {
            return null;
        }
    }

    /**
     * Every entry first loses its highlight, then entries whose data model equals the object's get
     * the new object, data model, highlight and exam id. If none matches, a new entry is added
     * unless its id is already loaded or, for a volume, an equal model is already attached through
     * an entry's object.
     */
    public void update( 
            ComplexObject object, 
            boolean highLight, 
            String uniqueExamId )
    {
    	// With no object or no data model nothing changes and the table is not refreshed.
    	if (object == null || object.getDataModel() == null){
    		return;
    	}
        boolean updated = false;
        for ( MeasureModel measureModel : measures ) {
            measureModel.setHighLighted( false );
            MeasureDataModel measureDataModel = measureModel.getMeasureDataModel();
            if ( measureDataModel != null
                    && measureDataModel.equals( object.getDataModel() ) ) {
            	measureModel.setComplexObject( object );
                measureModel.setMeasureDataModel( object.getDataModel() );
                measureModel.setHighLighted( highLight );
                measureModel.setUniqueExamId( uniqueExamId );
                updated = true;
            }
        }
        
        if ( !updated ) {
            String measureId = object.getDataModel().getMeasureId();
            // An id that is loaded but no longer matched by equals is not added again.
            if ( !loadedMeasureIds.contains( measureId ) ) {
            	
                boolean alreadyPresent = false;
                
                // For volumes the check goes through each entry's complex object rather than its
                // own data model.
                if ( object.getDataModel().getType() == MeasureType.VOLUME ) {
                    for ( MeasureModel measure : measures ) {
                        if ( measure != null 
                                && measure.getComplexObject() != null 
                                && measure.getComplexObject().getDataModel() != null
                                && object.getDataModel().equals( measure.getComplexObject().getDataModel() )
                                ) {
                        	
                            alreadyPresent = true;
                            
                        }
                    }
                }
                if ( !alreadyPresent ){
                    measures.add( new MeasureModel( object, highLight, uniqueExamId ) );
                    loadedMeasureIds.add( measureId );
                }               
            }
        }
        
        updateTable();
    }

    /**
     * Each entry whose data model equals the object's is updated: in error it is reset, flagged
     * and detached from its object; otherwise it is reattached and the object's data is copied
     * into the entry's existing data model. Every entry must have a non-null data model, since
     * equals is called on it.
     */
    public void updateOnDeletion( ComplexObject object )
    {
        for ( MeasureModel measure : measures ) {
            if ( measure.getMeasureDataModel().equals( object.getDataModel() ) ) {
                if ( object.getDataModel().isError() ) {
                	measure.resetModel();
                    measure.setError( true );
                    measure.setComplexObject( null );
                }
                else {
                	measure.setComplexObject( object );
                    // Copying into the existing instance keeps the entry's data model the same
                    // object, so anything holding it sees the new values.
                    measure.getMeasureDataModel().copy( object.getDataModel() );
                }
            }
        }
        updateTable();
    }

    /**
     * Returns true only when some checked measure has unsaved changes and an editable tracker
     * label. A measure is checked when it belongs to element elId, is not a 2D measure while is3D
     * is set, and its annotated slice is not in a local document. E.g. elId "E1" with is3D true
     * skips a 2D measure on E1.
     */
    public boolean checkModifications( String elId, boolean is3D )
    {
        boolean changed = false;
        boolean allDocumentAreLocal = true;

        // Selection is cleared before the scan, for the rows of the current exam.
        unSelectMeasures();
        
        BorneGUI borneGui = null;
        // When the reference frame is not a BorneGUI, no document counts as local, so every
        // measure passing the filters is checked.
        if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI){
        	borneGui = (BorneGUI) thisLorratecApplication.getReferenceFrame();
        }
        
        for ( MeasureModel measure : measures ) {
        	
            boolean checkMeasure = true;
            
            if (measure.getMeasureDataModel() == null){
                checkMeasure = false;
            }
            else {
            	//check if the measure belongs to the entry element
	            if (!elId.isEmpty() 
	                    && measure.getMeasureDataModel().getSlices().stream().noneMatch( s -> (elId.equals(s.getElId()))))
	            {
	                checkMeasure = false;
	            }
	            //don't check the 2D measures in the viewer 3D
	            if (!elId.isEmpty() 
	                    && is3D 
	                    && measure.getMeasureDataModel().getDimension().intValue() == 2)
	            {
	                checkMeasure = false;
	            }
            }
            
            if (checkMeasure && 
            		(borneGui == null || !borneGui.isLocalDocument( measure.getMeasureDataModel().getAnnotatedSliceModel().getElId() ))){
                allDocumentAreLocal = false;
            	
	            // Refreshes the entry from its own object, which also clears every highlight and
	            // refreshes the table on each pass; with no object attached update returns at
	            // once.
	            update( measure.getComplexObject(), false, measure.getUniqueExamId() );
	            // An unsaved change with a non-editable tracker label leaves the flag as it was;
	            // an unchanged or saved measure has its flag cleared.
	            if ( measure.hasChanged() && !measure.getMeasureDataModel().getIsSaved()) {
	            	if (measure.getMeasureDataModel().getMeasureLabel( MeasureLabel.MEASURE_TRACKER ).canEdit()){
	            		changed = true;
	            		measure.setHasChanged(true);
	            	}
	            }
	            else {
	            	measure.setHasChanged(false);
	            }
            }
        }
        
        //no modification to report when every checked measure belongs to a local document
        if (allDocumentAreLocal){
        	// Also returned when no entry passed the filters, e.g. for an empty list.
        	return false;
        }

		if ( changed ) {
            updateTable();
        }
        return changed;
    }
    
    /**
     * Collects the modified measures carrying the measure tracker label.
     * 
     * @return the data models of those measures
     */
    public List<MeasureDataModel> checkMeasureTrackerModifications(){
    	List<MeasureDataModel> measuresFromTracker = new ArrayList<MeasureDataModel>();
    	
        for ( MeasureModel measure : measures ) {
            // Reads the hasChanged flags left by checkModifications, with no element or dimension
            // filter.
            if ( measure.hasChanged() && measure.getMeasureDataModel().getLabels().contains( MeasureLabel.MEASURE_TRACKER ) ) {
            	measuresFromTracker.add( measure.getMeasureDataModel() );
            }
        }
    	
    	return measuresFromTracker;
    }
    
    /**
     * Matches by measure id rather than equals and marks every such entry deleted instead of
     * removing it; the row filter then hides it unless it is saved.
     */
    public void removeMeasureInError( MeasureDataModel measure ){
        for ( MeasureModel msr : measures ) {
            if ( msr.getMeasureDataModel().getMeasureId().equals( measure.getMeasureId() ) ) {
                msr.getMeasureDataModel().setDeleted( "1" );
            }
        }
        updateTable();
    }

    public void updateTable()
    {
        tableModel.fireTableDataChanged();
    }

    /**
     * Only the list changes: ids stay in loadedMeasureIds and the table is not refreshed, so
     * callers call updateTable themselves.
     */
    public void removeMeasures( List<MeasureModel> deletedMeasures )
    {
        measures.removeAll( deletedMeasures );
    }

    public void removeMeasure( MeasureModel deletedMeasure )
    {
        measures.remove( deletedMeasure );
    }

    /**
     * Every row's object is deselected; with obj set, the row whose object equals obj is
     * highlighted and rows with a different object are unhighlighted, while a row with no object
     * keeps its highlight. A null obj clears every highlight. Each row is reported as updated.
     */
    public void highLightMeasure( ComplexObject obj )
    {
        int rowCount = tableModel.getRowCount();
        for ( int i = 0; i < rowCount; i++ ) {
        	MeasureModel measure = (MeasureModel) tableModel.getValueAt( i, getIndexOfColumn( ColumnsEnum.MEASURE ) );
            if (measure.getComplexObject() != null ) {
                measure.getComplexObject().setSelected( false );
            }
            if ( obj != null ) {
                // For a row with no object this branch is taken but obj.equals(null) is false, so
                // its highlight is left untouched.
                if ( measure.getComplexObject() == null
                        || obj.equals( measure.getComplexObject() ) ) {
                    if ( obj.equals( measure.getComplexObject() ) ) {
                        measure.setHighLighted( true );
                    }
                }
                else {
                    measure.setHighLighted( false );
                }
            }
            else {
                measure.setHighLighted( false );
            }
            tableModel.fireTableRowsUpdated( i, i );
        }
    }

    /**
     * Only rows whose exam id equals the current exam's are deselected and recoloured; with no
     * patientInfo nothing happens.
     */
    public void unSelectMeasures()
    {
        int rowCount = tableModel.getRowCount();
        
        if (patientInfo == null) return;
            
        for (int i = 0; i < rowCount; i++) {
        	MeasureModel measure = (MeasureModel)tableModel.getValueAt(i, getIndexOfColumn(ColumnsEnum.MEASURE));
        	if ( measure.getUniqueExamId().equals( patientInfo.getExamUniqueIdentifier() )) {
        		if (measure.getComplexObject() != null){
        			measure.getComplexObject().setSelected( false );
        			measure.getComplexObject().updateColor();
        		}
        	}
        }
    }

    /**
     * A new non-null SOP is stored with the given patientInfo, every highlight is cleared and the
     * table refreshed. The same SOP with a non-null patientInfo only refreshes, keeping the stored
     * patientInfo; a null SOP does nothing.
     */
    public void updateMeasuresForSop( String sop, ExamInfoModel patientInfo )
    {
        if ( sop != null 
                && !sop.equals( currentSop ) ) {
            currentSop = sop;
            this.patientInfo = patientInfo;
            for ( MeasureModel measure : measures ) {
                measure.setHighLighted( false );
            }
            updateTable();
        }
        else if ( sop != null 
                && patientInfo != null ) {
            updateTable();
        }
    }

    /**
     * Throws NullPointerException for a column absent from columnsMap, as every column is after
     * dispose.
     */
    public int getIndexOfColumn(ColumnsEnum column){
    	return columnsMap.get( column ).getIndex();
    }
    
    /**
     * Indices come out in HashMap iteration order over the enum keys, not sorted by index.
     */
    public List<Integer> getColumnsToHide(){
    	List<Integer> columnsToHide = new ArrayList<Integer>();
    	
    	for (ColumnsEnum index : columnsMap.keySet()){
    	    if (columnsMap.get( index ).isHidden()) {
                columnsToHide.add( columnsMap.get( index ).getIndex() );
            }
        }
    	
    	return columnsToHide;
    }
    
    /**
     * Adds the measures that are not loaded yet and sorts the list by name.
     * 
     * @param measures the measures to add
     * @param patientInfo the exam the measures belong to
     */
    public void addMeasures( 
            List<MeasureDataModel> measures, 
            ExamInfoModel patientInfo )
    {
    	
    	// With either argument null nothing is added and the list is not sorted.
    	if ( measures == null
    	        || patientInfo == null )
        {
            return;
        }    	
    	
    	// Recreates lists set to null, e.g. after setMeasures(null).
    	if (loadedMeasureIds == null){
    		loadedMeasureIds = new ArrayList<String>();
    	}
    	
    	if (this.measures == null){
    		this.measures = new ArrayList<MeasureModel>();
    	}
    	
        for ( MeasureDataModel measure : measures ) {
        	
        	// Null models and already loaded ids are skipped.
        	if (measure != null && !loadedMeasureIds.contains( measure.getMeasureId() )) {
        		
        		boolean alreadyPresent = false;
                
                // Unlike update, volumes are compared with each entry's own data model.
                if ( measure.getType() == MeasureType.VOLUME ) {
                    for ( MeasureModel measureModel : this.measures ) {
                        if ( measureModel != null 
                                && measure.equals( measureModel.getMeasureDataModel() )
                                ) {
                        	
                            alreadyPresent = true;
                            
                        }
                    }
                }
                if ( !alreadyPresent ){                	
		            this.measures.add( new MeasureModel( measure, patientInfo.getExamUniqueIdentifier() ) );
		        // do not load it again
		            loadedMeasureIds.add( measure.getMeasureId() );   
                }
        	}        
        }
        
        // Sort measures list to have them in alphabetical order
        Collections.sort( this.measures, new Comparator<MeasureModel>() {            
            @Override
            public int compare( MeasureModel o1, MeasureModel o2 )
            {
                // Entries without a name sort to the end; two entries without a name compare as
                // equal.
                boolean noName1 = o1 == null || o1.getMeasureDataModel() == null || o1.getMeasureDataModel().getName() == null;
                boolean noName2 = o2 == null || o2.getMeasureDataModel() == null || o2.getMeasureDataModel().getName() == null;
                if (noName1 && noName2) return 0;
                // Sorting covers the whole list, constructor-wrapped objects included; names are
                // compared case-sensitively, so "b", null, "a" become "a", "b", null, and "Z"
                // comes before "a".
                if (o1 == null || o1.getMeasureDataModel() == null || o1.getMeasureDataModel().getName() == null) return 1;
                else if (o2 == null || o2.getMeasureDataModel() == null || o2.getMeasureDataModel().getName() == null) return -1;
                return o1.getMeasureDataModel().getName().compareTo( o2.getMeasureDataModel().getName() );
            }            
        });
    }

    /**
     * Same element and dimension filters as checkModifications, without its null or local-document
     * checks; reads the hasChanged flags and keys results by measure id, so a later entry with the
     * same id replaces an earlier one.
     */
    public Map<String, MeasureDataModel> retrieveModifiedMeasuresMap( String elId, boolean is3D )
    {
        Map<String, MeasureDataModel> mapMeasures = new HashMap<>();

        for ( MeasureModel measure : measures ) {
            //check if the measure belongs to the entry element
            boolean checkMeasure = true;
            
            if (!elId.isEmpty() 
                    && measure.getMeasureDataModel().getSlices().stream().noneMatch( s -> (elId.equals(s.getElId()))))
            {
                checkMeasure = false;
            }
            
            //don't check the 2D measures in the viewer 3D
            if (!elId.isEmpty() 
                    && is3D 
                    && measure.getMeasureDataModel().getDimension().intValue() == 2)
            {
                checkMeasure = false;
            }
            
        	if ( checkMeasure 
        	        && measure.hasChanged() ) {
                // Writes the entry's geometry to the trace log before the label check, so
                // non-editable measures are traced too.
                traceMeasureGeometricData( measure );
                if ( measure.getMeasureDataModel().getMeasureLabel(MeasureLabel.MEASURE_TRACKER).canEdit() ){
                    mapMeasures.put( measure.getMeasureDataModel().getMeasureId(), measure.getMeasureDataModel() );
                }
        	}
        }

        return mapMeasures;
    }
    
    /**
     * The deque is a stack: push adds at the front and descendingIterator walks back to front, so
     * each header prints outermost first, as "Modified measure [hash] > object class > basic
     * object class > Reference point class:". Each push is matched by a pop, so the depth returns
     * to its earlier level after each section.
     */
    private static void traceMeasureGeometricData(MeasureModel measure){
    	
        if (LOGGER.isTraceEnabled()){

            Deque<String> breadcrumb = new LinkedList<String>();
            
            breadcrumb.push("Modified measure [" + Integer.toHexString(measure.hashCode()) + "]");
            
            String logMsg = "\n";
            
            ComplexObject complexObject = measure.getComplexObject();
            if (complexObject != null) {
                
                breadcrumb.push(complexObject.getClass().getSimpleName());
                
                for (BasicObject basicObject : complexObject.getBasicObjects()) {
                    
                    List<ImagePoint> referenceImagePointList =  basicObject.getReferenceImagePoints();
                    if (!referenceImagePointList.isEmpty()){

                        breadcrumb.push(basicObject.getClass().getSimpleName());
                        breadcrumb.push("Reference " + referenceImagePointList.get(0).getClass().getSimpleName());
                        
                        // try-with-resources closes the stream made over the reversed breadcrumb
                        // once the header is joined.
                        try (Stream<String> reversedBreadcrumb = StreamSupport.stream(Spliterators.spliteratorUnknownSize(breadcrumb.descendingIterator(), Spliterator.ORDERED), false)){
                            logMsg += reversedBreadcrumb.collect(Collectors.joining(" > ")) + ":\n";
                        }

                        logMsg += referenceImagePointList.stream().map(p -> p.getArray()).map(p -> StringUtilities.format1DMatrix(p, null)).collect(Collectors.joining("\n")) + "\n";

                        breadcrumb.pop();
                        breadcrumb.pop();
                    }
                }
                
                // Removes the complex object's class name pushed before the loop.
                breadcrumb.pop();
            }
            
            MeasureDataModel measureDataModel = measure.getMeasureDataModel();
            if (measureDataModel != null) {
                breadcrumb.push(measureDataModel.getClass().getSimpleName() + " - " + measureDataModel.getMeasureValue(" / "));
                
                List<Point3D> pointList = measureDataModel.getPoints();
                if (!pointList.isEmpty()) {
                    breadcrumb.push(pointList.get(0).getClass().getSimpleName());
                    
                    try (Stream<String> reversedBreadcrumb = StreamSupport.stream(Spliterators.spliteratorUnknownSize(breadcrumb.descendingIterator(), Spliterator.ORDERED), false)){
                        logMsg += reversedBreadcrumb.collect(Collectors.joining(" > ")) + ":\n";
                    }
                    
                    logMsg += measureDataModel.getPoints().stream().map(p -> p.getArray()).map(p -> StringUtilities.format1DMatrix(p, null)).collect(Collectors.joining("\n")) + "\n";
                    
                    breadcrumb.pop();
                }
                
                // Pushed under the data model entry, so the axes header shows the model class and
                // its value.
                breadcrumb.push("Patient axes");
                
                try (Stream<String> reversedBreadcrumb = StreamSupport.stream(Spliterators.spliteratorUnknownSize(breadcrumb.descendingIterator(), Spliterator.ORDERED), false)){
                    logMsg += reversedBreadcrumb.collect(Collectors.joining(" > ")) + ":\n";
                }
                
                logMsg += StringUtilities.format2DMatrix(measureDataModel.getAxes(), null) + "\n";
                
                // The two pops remove "Patient axes" and the data model entry, leaving only the
                // root.
                breadcrumb.pop();
                breadcrumb.pop();
            }
            
            if (!logMsg.isEmpty()){
                LOGGER.trace(logMsg);
            }
        }
    }
    
    /**
     * The EXAM_ID column, index 7.
     */
    public int getDefaultSortedColumnIndex(){
    	return columnsMap.get( ColumnsEnum.EXAM_ID ).getIndex();
    }
    
    /**
     * Clears the collections and drops the table model, filter and patientInfo; later calls such
     * as updateTable or getIndexOfColumn then throw NullPointerException.
     */
    public void dispose(){
    	if (measures != null){
    		measures.clear();
    	}
    	if (columns != null){
    		columns.clear();
    	}		
    	if (columnsMap != null){
    		columnsMap.clear();
    	}
    	if (loadedMeasureIds != null){
    		loadedMeasureIds.clear();
    	}
        patientInfo = null;
        tableModel = null;
        filter = null;
    }

    public List<MeasureModel> getMeasures()
    {
        return measures;
    }

    /**
     * Replaces the list the row filter reads by index, so table rows then map onto the new list.
     */
    public void setMeasures( List<MeasureModel> measures )
    {
        this.measures = measures;
    }

    public MeasureTableModel getTableModel()
    {
        return tableModel;
    }

    public void setTableModel( MeasureTableModel tableModel )
    {
        this.tableModel = tableModel;
    }

    public RowFilter<Object, Object> getFilter()
    {
        return filter;
    }

    public void setFilter( RowFilter<Object, Object> filter )
    {
        this.filter = filter;
    }

    public String getCurrentSop()
    {
        return currentSop;
    }

    public void setCurrentSop( String currentSop )
    {
        this.currentSop = currentSop;
    }

    public ExamInfoModel getPatientInfo()
    {
        return patientInfo;
    }

    public void setPatientInfo( ExamInfoModel patientInfo )
    {
        this.patientInfo = patientInfo;
    }

    /**
     * Package-private access to the enum-keyed column map.
     */
    Map<ColumnsEnum,ColumnModel> getColumnsMap(){
    	return columnsMap;
    }
    
    public Map<Integer, ColumnModel> getColumns()
    {
        return columns;
    }

    public void setColumns( Map<Integer, ColumnModel> columns )
    {
        this.columns = columns;
    }
}
