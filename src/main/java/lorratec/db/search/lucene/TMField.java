/*
 * Maps each searchable attribute to a Lucene field name, one or more search-model type codes, a
 * default query-parser operator, and the database columns or SQL expression that supply its value.
 * The database side is used by getSQLExpression and getDbNamesForQuery to build select lists. The
 * Lucene side is used by the add, update and get methods to write and read a Document under
 * indexName. Strings become TextFields, booleans become 1/0 IntFields, and dates become LongFields
 * holding seconds since the epoch. Fields flagged exactSearch also get a second TextField named
 * with the "_ES" suffix, and the static lookups find constants by type code or by index name.
 */
package lorratec.db.search.lucene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser.Operator;

import lorratec.db.search.lucene.IndexBuilder.IndexException;

public enum TMField {
	/**
	 * Several constants carry type 0, so getFieldFromType(0) gathers all of them, for example
	 * EL_I, DOC_ID, ORIGINAL_DOC_ID and REPORT_STATUS.
	 */
	EL_I("elI", 0, Operator.OR, "mmel.elI", false),
	EL_ID("elId", 57, Operator.OR, "mmel.elId", false),
	DOC_ID("docId", 0, Operator.OR, "mmdoc.docId", false),
	ORIGINAL_DOC_ID("originalDocId", 0, Operator.OR, "mmdoc.originalDocId", false),
	ACQUISITION_DATE("acquisitionDate", 4, Operator.OR, "mmel.acquisitionDate", false),
	CREATION_DATE("creationDate", 33, Operator.OR, "mmel.creationDate", false),
	STATUS("status", 20, Operator.OR, "mmel.status", false),
	EXAM_INDEX("examIndex", 5, Operator.OR, "mmel.examIndex", false),
	MANUFACTURER_MODEL("manufacturerModel", 22, Operator.OR, "mmel.manufacturerModel", true),
	MODALITY("modality", 10, Operator.OR, "mmel.modality", false),
	/**
	 * Besides spaces, colons in the column value are also turned into '|' before the value reaches
	 * the index.
	 */
	PATHOLOGY("pathology", 35, Operator.OR, "REPLACE(REPLACE(mmel.pathology,' ','_'),':','|')", false),  // Remplacement des espace par des underscore
	SITE("site", 48, Operator.OR, "mmel.site", true),
	REPORT_DOCTOR("reportDoctor", 17, Operator.OR, "mmel.reportDoctor", true),
	STUDY_DEMAND_NUMBER("studyDemandNumber", 47, Operator.OR, "mmel.studyDemandNumber", false),
	ROOM("room", 45, Operator.OR, "mmel.room", true),
	STUDY_IUID("studyIUID", 23, Operator.OR, "mmel.studyIUID", false),
	DICOM_STUDY_ID("studyId", 60, Operator.OR, "mmel.dicomStudyId", false),
	SERIES_IUID("seriesIUID", 25, Operator.OR, "mmel.seriesIUID", false),
	STUDY_TYPE("studyType", 0, Operator.OR, "mmel.studyType", true),
	TECHNICIAN("technician", 49, Operator.OR, "mmel.technician", true),
	REPORT_STATUS("reportStatus", 0, Operator.OR, "mmel.reportStatus", false),
	REPORT_DATE("reportDate", 19, Operator.OR, "mmel.reportDate", false),
	LAST_MODIF_DATE("lastModifDate", 39, Operator.OR, "mmdoc.lastModifDate", false),
	DESCRIPTION("description", 6, Operator.OR, "mm_description.description", false),
	ORDERING_PHYSICIAN("orderingPhysician", 12, Operator.OR, "mm_ordphys.orderingPhysician", true),
	PERFORMING_PHYSICIAN("performingPhysician", 21, Operator.OR, "mm_perfphys.performingPhysician", true),
	REPORT_COMMENT("reportComment", 18, Operator.OR, "mm_reportcomment.reportComment", false),
	EXAM_ORIENTATION("examOrientation", 8, Operator.OR, "mm_examorient.examOrientation", true),
	EXAM_TYPE("examType", 7, Operator.OR, "mm_examtype.examType", true),
	SERIES_DESCRIPTION("seriesDescription", 26, Operator.OR, "MM_seriesDescription.seriesDescription", false),
	STUDY_DESCRIPTION("studyDescription", 24, Operator.OR, "MM_studyDescription.studyDescription", false),
	LABELS("labels", 34, Operator.OR, "labelId", false), 
	PATIENT_I("patientI", 0, Operator.OR, "patient.patientI", false),
	/**
	 * PATIENT_NAME is the only constant whose default operator is AND, so a multi-word name query
	 * needs every term. The '^' separators are replaced by spaces so that each name part becomes
	 * its own term.
	 */
	PATIENT_NAME("patientName", 1, Operator.AND, "REPLACE(patient.name,'^',' ')", false),
	PATIENT_OTHER_ID("patientOtherID", 40, Operator.OR, "patient.otherPatientID", false),
	PATIENT_BIRTHDATE("patientBirthdate", 3, Operator.OR, "patient.birthdate", false),
	PATIENT_BIRTHPLACE("patientBirthplace", 64, Operator.OR, "patient.birthplace", false),
	/**
	 * PATIENT_ID and PATIENT_ID_NS share the index name "pid". getFieldFromIndexName("pid")
	 * returns PATIENT_ID because it is declared first in values().
	 */
	PATIENT_ID("pid", 2, Operator.OR, "CONCAT(personIdentifier.issuerOid,\"§§\",personIdentifier.value)", false),
	PATIENT_ID_NS("pid", 0, Operator.OR, "CONCAT(personIdentifier.issuerName,\"§§\",personIdentifier.value)", false),
	PATIENT_SEX("patientSex", 41, Operator.OR, "patient.sex", false),
	/**
	 * The seven db names pair by position with the seven type codes, so getDbName(1) and
	 * getSearchModelType(1) give "mm_message.content" and 54. getSQLExpression joins all seven
	 * names with commas.
	 */
	MESSAGES("messages",
			new Integer[] { 0,54, 0, 52, 55, 0, 53 },
			Operator.OR,
			new String[] { "mm_message.messageUId", "mm_message.content", "mm_message.closedStatus",
							"mm_messagerecipient.recipientUid", "mm_messagerecipient.readStatus", "mm_messagerecipient.archivedStatus",
                            "mm_message.userUid" }, false ),
	NOTES("notes",
			new Integer[] { 0,0,0 },
			Operator.OR,
			new String[] { "mm_note.noteUid", "mm_note.content", "mm_note.userUid" }, false ),
    /**
     * This is the only constant built with the six-argument constructor. "userAccess" serves as
     * the SQL alias, and getSQLExpression returns "GROUP_CONCAT(CONCAT(userI,'|',nbAccess)) AS
     * userAccess".
     */
    USER_ACCESS("userAccess", -1, Operator.OR, "userAccess", "GROUP_CONCAT(CONCAT(userI,'|',nbAccess))", false)
	;
	
	
	public static final String LUCENE_EMPTY_VALUE = "[{!EMPTY!}]";
	/**
	 * Appended to indexName for the duplicate field of exactSearch constants, so "site" also gets
	 * "site_ES".
	 */
	public static final String EXACT_SEARCH_SUFFIX = "_ES";
	
	private String indexName;
	private List<String> dbNames;
	private List<Integer> searchModelTypes;
	private Operator defaultOp;
	/**
	 * Stays null unless the six-argument constructor sets it. When it is set, dbNames holds
	 * exactly one name, which is used as the alias.
	 */
	private String dbExpression;
	private boolean exactSearch;
	
	/**
	 * Wraps the single column name and the single type code in one-element lists, so only index 0
	 * is valid for them.
	 */
	private TMField(String indexName, int searchModelType, Operator defaultOp, String dbName, boolean exactSearch) {
		this.indexName = indexName;
		this.dbNames = Arrays.asList(dbName);
		this.searchModelTypes = Arrays.asList(searchModelType);
		this.defaultOp = defaultOp;
		this.dbExpression = null;
		this.exactSearch = exactSearch;
	}

	private TMField(String indexName, int searchModelType, Operator defaultOp, String dbName, String dbExpression, boolean exactSearch) {
		this(indexName, searchModelType, defaultOp, dbName, exactSearch);
		this.dbExpression = dbExpression;
	}

	/**
	 * dbExpression keeps its default null here. The two arrays are indexed separately, and both
	 * MESSAGES and NOTES pass arrays of equal length.
	 */
	private TMField(String indexName, Integer[] searchModelTypes, Operator defaultOp, String[] dbNames, boolean exactSearch) {
		this.indexName = indexName;
		this.searchModelTypes = Arrays.asList(searchModelTypes);
		this.defaultOp = defaultOp;
		this.dbNames = Arrays.asList(dbNames);
		this.exactSearch = exactSearch;
	}

	/**
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}
	
	/**
	 * An index past the list size throws IndexOutOfBoundsException; single-column constants accept
	 * only 0.
	 */
	public Integer getSearchModelType( int index) {
		return searchModelTypes.get( index);
	}

	/**
	 * @return the operator
	 */
	public Operator getDefaultOperator() {
		return defaultOp;
	}

	public Integer getSearchModelType() {
		return getSearchModelType( 0);
	}

	public List<Integer> getSearchModelTypes() {
		return searchModelTypes;
	}
	
	public String getDbName( int index) {
		return dbNames.get( index);
	}
	
	public String getDbName() {
		return getDbName( 0);
	}

	public String getDbExpression() {
		return dbExpression;
	}
	
	public String getSQLExpression() throws IndexException {

		// With the shown constructors, a set dbExpression always comes with a one-element dbNames
		// list, so this check does not fire for the declared constants.
		if( dbExpression != null && (dbNames == null || dbNames.size() != 1)) {
			throw new IndexException( "If the field contains a sql expression, the number of db name must be 1");
		}
		
		String expr = "";
		if( dbExpression != null) {
			expr += dbExpression +" AS "+ dbNames.get( 0);
		} else {
			String sep = "";
			// Joined with a bare comma; NOTES gives
			// "mm_note.noteUid,mm_note.content,mm_note.userUid".
			for( String dbName : dbNames) {
				expr += sep +dbName;
				sep = ",";
			}
		}
		return expr;
	}

	/**
	 * Unlike getSQLExpression, this uses ", " as the separator and ignores dbExpression, so
	 * USER_ACCESS yields just "userAccess".
	 */
	public String getDbNamesForQuery() {
		String result = "";
		String sep = "";
		for( String dbName : dbNames) {
			result += sep +dbName;
			sep = ", ";
		}
		return result;
	}
	
	public boolean useExactSearch() {
		return this.exactSearch;
	}
	
	public String getStringValue( Document doc) {
		return doc.get( getIndexName());
	}

	public Integer getIntValue( Document doc) {
		try {
			String value = doc.get( getIndexName());
			// A missing field gives a null value, which makes parseInt throw. That exception, like
			// a non-numeric value, is swallowed and the method returns null.
			int result = Integer.parseInt( value);
			return result;
		} catch( Exception e) {
		}
		
		return null;
	}	

	public Boolean getBooleanValue( Document doc) {
		try {
			String value = doc.get( getIndexName());
			// "TRUE" and "1" give true, and "0" gives false. A missing field throws on toLowerCase
			// and ends in null.
			boolean result = "true".equals( value.toLowerCase()) || "1".equals( value);
			return result;
		} catch( Exception e) {
		}
		
		return null;
	}	

	public Date getDateValue( Document doc) {
		try {
			String value = doc.get( getIndexName());
			// Stored values are seconds, so they are scaled back to milliseconds; a stored 90
			// becomes a Date at 90000 ms.
			long result = Long.parseLong( value)*1000;
			return new Date( result);
		} catch( Exception e) {
		}
		
		return null;
	}
	
	public void addStringValue( String value, Document doc) {
		addStringValue( value, doc, Store.NO);
	}
	
	public void addStringValue( String value, Document doc, Store store) {
		if( value != null) {
			// A null value adds nothing. The exact-search copy gets the same text and the same
			// Store flag.
			doc.add( new TextField( getIndexName(), value, store));
			if( this.exactSearch) {
				doc.add( new TextField( getIndexName() + EXACT_SEARCH_SUFFIX, value, store));
			}
		}
	}	

	public void addIntValue( Integer value, Document doc) {
		addIntValue( value, doc, Store.NO);
	}

	public void addIntValue( Integer value, Document doc, Store store) {
		if( value != null) {
			doc.add( new IntField( getIndexName(), value, store));
		}
	}
	
	public void addBooleanValue( Boolean value, Document doc) {
		addBooleanValue( value, doc, Store.NO);
	}
	
	public void addBooleanValue( Boolean value, Document doc, Store store) {
		// true is indexed as 1 and false as 0, which matches getBooleanValue accepting "1".
		addIntValue( ( value?1:0), doc, store);
	}

	public void addDateValue( Date value, Document doc) {
		addDateValue( value, doc, Store.NO);
	}

	public void addDateValue( Date value, Document doc, Store store) {
		if( value != null) {
			// Integer division drops the sub-second part: 1999 ms is stored as 1, and getDateValue
			// then returns 1000 ms.
			doc.add( new LongField( getIndexName(), value.getTime()/1000, store));
		}
	}	
	
	public void addDateValue( Calendar value, Document doc) {
		addDateValue( value, doc, Store.NO);
	}

	public void addDateValue( Calendar value, Document doc, Store store) {
		if( value != null) {
			addDateValue( value.getTime(), doc, store);
		}
	}		

	public void updateStringValue( String value, Document doc) {
		// The Store flag is read from the existing field before updateStringValue removes it, so
		// an update keeps the stored setting. An absent field yields Store.NO.
		updateStringValue( value, doc, isStore( doc));
	}
	
	public void updateStringValue( String value, Document doc, Store store) {
		// Removing first prevents a second field with the same name; the exact-search copy is
		// cleared the same way below.
		removeField( doc);
		if( this.exactSearch) {
			doc.removeField( getIndexName() + EXACT_SEARCH_SUFFIX);
		}
		if( value != null) {
			doc.add( new TextField( getIndexName(), value, store));
			if( this.exactSearch) {
				doc.add( new TextField( getIndexName() + EXACT_SEARCH_SUFFIX, value, store));
			}
		}
	}	

	public void updateIntValue( Integer value, Document doc) {
		updateIntValue( value, doc, isStore( doc));
	}

	public void updateIntValue( Integer value, Document doc, Store store) {
		removeField( doc);
		if( value != null) {
			doc.add( new IntField( getIndexName(), value, store));
		}
	}
	
	public void updateBooleanValue( Boolean value, Document doc) {
		updateBooleanValue( value, doc, isStore( doc));
	}
	
	public void updateBooleanValue( Boolean value, Document doc, Store store) {
		updateIntValue( ( value?1:0), doc, store);
	}

	public void updateDateValue( Date value, Document doc) {
		updateDateValue( value, doc, isStore( doc));
	}

	public void updateDateValue( Date value, Document doc, Store store) {
		// A null Date leaves the field removed, which matches the Calendar overload's null branch.
		removeField( doc);
		if( value != null) {
			doc.add( new LongField( getIndexName(), value.getTime()/1000, store));
		}
	}	

	public void updateDateValue( Calendar value, Document doc) {
		updateDateValue( value, doc, isStore( doc));
	}

	public void updateDateValue( Calendar value, Document doc, Store store) {
		if( value != null) {
			updateDateValue( value.getTime(), doc, store);
		} else {
			removeField( doc);
		}
	}	
	
	public void removeField( Document doc) {
		doc.removeField( getIndexName());
	}
	
	public Store isStore( Document doc) {
		IndexableField iField = doc.getField( getIndexName());
		// Returns Store.YES only when the field exists and its type is stored; otherwise it
		// returns Store.NO.
		return doc.getField( getIndexName())!=null?(iField.fieldType().stored()?Store.YES:Store.NO):Store.NO;
	}
	
	/**
	 * Retourne la liste des fields ayant le type searchModelType spécifié
	 * @param type
	 */
	public static List<TMField> getFieldFromType( int type) {
		List<TMField> result = new ArrayList<TMField>();
		for( TMField field: TMField.values()) {
			// A constant is added once per matching position, so getFieldFromType(0) lists
			// MESSAGES three times, once for each 0 in its type array.
			for( int searchModelType : field.getSearchModelTypes()) {
				if( searchModelType == type) {
					result.add( field);
				}
			}
		}
		return result;
	}
	
	public static TMField getFieldFromIndexName( String indexName) {
		// Strips the suffix so that "site_ES" resolves to SITE. The strip always removes the last
		// three characters once the suffix appears anywhere in the name.
		if( indexName.contains( EXACT_SEARCH_SUFFIX)) {
			indexName = indexName.substring( 0, indexName.length()-EXACT_SEARCH_SUFFIX.length());
		}
		
		for( TMField field: TMField.values()) {
			if( field.getIndexName().equals( indexName)) {
				return field;
			}
		}
		// Reached for names that match no constant, so callers get null rather than an exception.
		return null;
	}
}
