/*
 * Holds integer codes for whether an identifier exists and string tags naming logged operations,
 * and caches the character used to split search subfields. The getter loads that character from
 * the application property "searchSubFieldOrCharacter" on first use, with a backslash as the
 * default; the setter can replace the cached value at any time.
 */
package lorratec.db;

import lorratec.generic.thisLorratecApplication;

public final class LorratecSqlConstants {
	public final static int ID_DOES_NOT_EXIST = 0;
	public final static int  ID_DOCID_EXIST= 1;
	public final static int ID_ELID_EXIST = 2;
	
	//	Log operations	//	
	public final static String LOG_OPERATION_READ = "READ";
	public final static String LOG_READ_DOSES= "READ_DOSES";
	
	public final static String LOG_OPERATION_FORWARD = "FORWARD";
	public final static String LOG_OPERATION_DELETE = "DELETE";
	public final static String LOG_OPERATION_DELETE_ALL_SERVERS = "DELETE_ALL_SERVERS";
	public final static String LOG_OPERATION_PATIENT_MODIF = "PATIENT_MODIF";
	public final static String LOG_OPERATION_NEW_TMP_MEDIUM = "NEW_TMP_MEDIUM";
	public final static String LOG_OPERATION_SERIES_UPDATE = "SERIES_UPDATE";
	
	public final static String LOG_OPERATION_REPORT_STATUS_DONE = "REPORT_STATUS_DONE";
	public final static String LOG_OPERATION_REPORT_STATUS_ASSIGN = "REPORT_STATUS_ASSIGN";
	public final static String LOG_OPERATION_REPORT_STATUS_TYPED = "REPORT_STATUS_TYPED";
	
	public final static String LOG_OPERATION_VIP_STATUS = "VIP_STATUS";
	public final static String LOG_OPERATION_ADD_NOTE = "NOTE_ADD";
	public final static String LOG_OPERATION_DELETE_NOTE = "NOTE_DELETE";
	
	// This property may be obtained by calling the getSearchSubFieldOrCharacter method.
	// When not set, it is read from the application properties.
	private static String searchSubFieldOrCharacter = null;
	
	public static void setSearchSubFieldOrCharacter(String searchSubFieldOrCharacter) {
		// Replaces the cached value; passing null makes the next getter call reread the
		// application property.
		LorratecSqlConstants.searchSubFieldOrCharacter = searchSubFieldOrCharacter;
	}
	
	public static String getSearchSubFieldOrCharacter() {
		// A null cache means nothing has been loaded yet; the Java literal "\\" is a single
		// backslash, returned when the property is absent.
		if(searchSubFieldOrCharacter == null)
			searchSubFieldOrCharacter = thisLorratecApplication.getProperties("searchSubFieldOrCharacter", "\\");
		
		return searchSubFieldOrCharacter;
	}
	
}
