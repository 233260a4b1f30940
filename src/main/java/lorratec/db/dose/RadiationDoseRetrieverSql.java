package lorratec.db.dose;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.UserIdentification;
import lorratec.db.dose.images.SeriesDoseFactory;
import lorratec.net.ConnectionInfo;
import lorratec.util.System_Out_Display;

/**
 * This class retrieves radiation dose data from the database.
 */
public class RadiationDoseRetrieverSql {

	private LorratecDatabaseInterface tmDbInterface = null;
	private List<Integer> selectedIds = null;

	/**
	 * Both constructors store the list as given. A null list makes every query method throw on
	 * isEmpty, and an empty list adds no elI filter, so the query covers every matching row in the
	 * tables.
	 */
	public RadiationDoseRetrieverSql(LorratecDatabaseInterface tmDbInterface, List<Integer> selectedIds) {
		setTmDbInterface(tmDbInterface);
		setSelectedIds(selectedIds);
	}
	/**
	 * Arrays.asList wraps the single id in a fixed-size list. A null id gives a one-element list
	 * holding null, which then fails on unboxing in the where-clause loop.
	 */
	public RadiationDoseRetrieverSql(LorratecDatabaseInterface tmDbInterface, Integer id) { this(tmDbInterface, Arrays.asList(id)); }

	/**
	 * Retrieve MPPS data, which contain exposure details about the whole irradiation exam, for the selected images.
	 * @param connectionInfo your connection information
	 * @param userIdentification your user identification
	 * @return a Object array of the data
	 */
	public Object[][] getMppsDoseData(ConnectionInfo connectionInfo, UserIdentification userIdentification){
		// DISTINCT with GROUP BY studyIUID gives one row per study. sum(MMel.zSize) adds up the
		// images of all selected series in that study. The other columns come from whichever row
		// the database picks within the group.
		String query = "SELECT DISTINCT P.name, date_format(MMel.acquisitionDate, \"%Y-%m-%d %H:%i:%s\"), P.sex, floor(period_diff(date_format(MMel.acquisitionDate, \"%Y%m\"), date_format(P.birthdate, \"%Y%m\"))/12) AS age, studyDescription, MMel.modality, MPPS.comments_on_radiation_dose, MPPS.image_area_dose_product, MPPS.distance_source_to_detector, MPPS.distance_source_to_entrance, MPPS.entrance_dose_in_mgy, MPPS.total_time_of_fluoroscopy, sum(MMel.zSize), MPPS.total_number_of_exposures, performingPhysician, MMel.room FROM patient P, doseMppsInformation MPPS, mmel LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) WHERE MPPS.archived = false AND P.patientI = MMel.patientI AND MMel.seriesIUID = MPPS.series_instance_uid"+getAdditionalWhereClause() +" GROUP BY MMel.studyIUID ORDER BY P.name ASC, MMel.acquisitionDate ASC";
		return getData(query, connectionInfo, userIdentification, "[READ MPPS]");
	}

	/**
	 * Retrieve data about the selected radiologic images, excluding dynamic modalities.
	 * @param connectionInfo your connection information
	 * @param userIdentification your user identification
	 * @return a Object array of the data
	 */
	public Object[][] getRxDoseData(ConnectionInfo connectionInfo, UserIdentification userIdentification){
		// The age is whole years from year-month differences only. For example, a birthdate of
		// 1980-07 and an acquisition in 2020-06 give period_diff 479, 479/12 is 39.9, and floor
		// gives 39. The day of the month is ignored.
		String query = "SELECT P.name, date_format(MMel.acquisitionDate, \"%Y-%m-%d %H:%i:%s\"), P.sex, floor(period_diff(date_format(MMel.acquisitionDate, \"%Y%m\"), date_format(P.birthdate, \"%Y%m\"))/12) AS age, DI.patient_weight, DI.patient_height, studyDescription, seriesDescription, MMel.modality, RX.kvp, RX.mas, MMel.zSize, RX.image_area_dose_product, RX.distance_source_to_patient, RX.relative_x_ray_exposure, RX.field_of_view_dimensions, DI.distance_source_to_detector, DI.distance_source_to_entrance, DI.entrance_dose_in_mgy, DI.exposed_area, performingPhysician, MMel.room FROM doseinformationrx RX, doseinformation DI, patient P, mmel LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) LEFT JOIN MM_seriesDescription ON (MMel.seriesDescI=MM_seriesDescription.seriesDescI) LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) WHERE RX.elI = MMel.elI AND RX.elI = DI.elI AND MMel.patientI = P.patientI" +getAdditionalWhereClause() + getRxWhereClauseInstance() +" ORDER BY P.name ASC, MMel.acquisitionDate ASC, MMel.modality ASC";
		// The label is prefixed to the access log entry so the log tells the three read kinds
		// apart.
		return getData(query, connectionInfo, userIdentification, "[READ RX]");
	}

	/**
	 * Retrieve data for the selected images of dynamic modalities.
	 * @param connectionInfo your connection information
	 * @param userIdentification your user identification
	 * @return a Object array of the data
	 */
	public Object[][] getDynamicDoseData(ConnectionInfo connectionInfo, UserIdentification userIdentification){
		// The column list differs from the rx query: it has intensifier_size but no exposure,
		// field of view, entrance or area columns. Callers must index the returned arrays by this
		// order.
		String query = "SELECT P.name, date_format(MMel.acquisitionDate, \"%Y-%m-%d %H:%i:%s\"), P.sex, floor(period_diff(date_format(MMel.acquisitionDate, \"%Y%m\"), date_format(P.birthdate, \"%Y%m\"))/12) AS age, DI.patient_weight, DI.patient_height, studyDescription, seriesDescription, MMel.modality, RX.kvp, RX.mas, MMel.zSize, RX.image_area_dose_product, RX.distance_source_to_patient, RX.intensifier_size, DI.distance_source_to_detector, performingPhysician, MMel.room FROM doseinformationrx RX, doseinformation DI, patient P, mmel LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) LEFT JOIN MM_seriesDescription ON (MMel.seriesDescI=MM_seriesDescription.seriesDescI) LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) WHERE RX.elI = MMel.elI AND RX.elI = DI.elI AND MMel.patientI = P.patientI" +getAdditionalWhereClause() + getDynamicWhereClauseInstance() +" ORDER BY P.name ASC, MMel.acquisitionDate ASC, MMel.modality ASC";
		return getData(query, connectionInfo, userIdentification, "[READ XA/RF]");
	}

	/**
	 * Retrieve global dose information for a certain elI from
	 * the doseinformation table.
	 * @param elI the elI to retrieve the dose information for
	 * @return a hashtable containing the results obtained
	 */
	public Map<String, Object> getGlobalDoseInformationFor(int elI) throws SQLException, NoDBconnectionException {
		try{
			// elI is an int, so concatenating it cannot inject text into the statement.
			String query =	"SELECT patient_weight, patient_height, distance_source_to_detector, distance_source_to_entrance, entrance_dose_in_mgy, exposed_area, total_time_of_fluoroscopy FROM doseinformation WHERE elI = " + elI;
			ResultSet rs =getTmDbInterface().executeQuery(query);
			// Only the first row is used. Further rows for the same elI are ignored.
			if(rs.next()){
				Map<String, Object> resultInRegistry = singleQueryToHash(rs, rs.getMetaData());
				return resultInRegistry;
			} else{
				System_Out_Display.addSaveMsg("SQLDoseRetriever.getGlobalDoseInformation: could not retrieve global information for elI '"+elI+"' - image probably topogram (type: localizer)");
			}
		} catch(SQLException sqle){
			System_Out_Display.addSaveError("SQLDoseRetriever.getGlobalInformationFor: SQLException has occurred with elI "+elI+": "+sqle.getMessage());
			throw sqle;
		} catch(NoDBconnectionException ndce){
			System_Out_Display.addSaveError("SQLDoseRetriever.getGlobalInformationFor: NoDBconnectionException has occurred with elI "+elI+": "+ndce.getMessage());
			throw ndce;
		}
		// A missing row gives an empty map rather than null, so callers can look up keys without a
		// null check.
		return new Hashtable<>();
	}

	/**
	 * Retrieve specific dose information for a certain elI from
	 * the doseinformationrx table.
	 * @param elI the elI to retrieve the dose information for
	 * @return an array list of Hashtables containing:
	 * 		   the results obtained
	 */
	public List<Map<String, Object>> getSpecificDoseInformationFor(int elI, String modalityGroup) throws SQLException, NoDBconnectionException {
		List<Map<String, Object>> result = new ArrayList<>();
		String query = null;
		// For CT the query stays null and is passed on as null. What that does depends on
		// executeQuery.
		if(!modalityGroup.equals("CT"))
			query = "SELECT sopInstanceUID, image_area_dose_product, distance_source_to_patient, relative_x_ray_exposure, field_of_view_dimensions, cassette_size, intensifier_size, kvp, mas, modality FROM doseinformationrx, mmel WHERE mmel.elI = doseinformationrx.elI AND doseinformationrx.elI = " + elI;
		// Query to hash
		try{
			result = queryToHashList(query);
		} catch(SQLException sqle) {
			System_Out_Display.addSaveError("SQLDoseRetriever.getSpecificDoseInformationFor: SQLException has occurred with elI "+elI+": "+sqle.getMessage());
			throw sqle;
		} catch(NoDBconnectionException ndce) {
			System_Out_Display.addSaveError("SQLDoseRetriever.getSpecificDoseInformationFor: NoDBconnectionException has occurred with elI "+elI+": "+ndce.getMessage());
			throw ndce;
		}
		return result;
	}


	/**
	 * Executes a database query and returns its rows as a list
	 * of hash tables, one per row, mapping column names to the
	 * non-null values.
	 * @param query the String representation of the query
	 * @return a list containing the results
	 */
	private List<Map<String, Object>> queryToHashList(String query) throws SQLException, NoDBconnectionException {
		// Column names map only to non-null values, so an absent key means SQL NULL.
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		// try to execute the query
		try {
			// get the result set
			ResultSet rs = getTmDbInterface().executeQuery(query);
			//Get the metadata about the query
			ResultSetMetaData rsmd = rs.getMetaData();
			//For each resultant row...
			while(rs.next()){

				Map<String, Object> hash = singleQueryToHash(rs, rsmd);
				//=====================================================================
				// ADDING THE HASHTABLE TO THE ARRAYLIST
				result.add(hash);
				//=====================================================================
			} // end while(rs.next())
			// release
			rs.close();
		} catch(SQLException sqle){
			System_Out_Display.addSaveError("SQLDoseRetriever.queryToHash: SQLException has occurred: "+sqle.getMessage());
			throw sqle;
		} catch (NoDBconnectionException ndce) {
			System_Out_Display.addSaveError("SQLDoseRetriever.queryToHash: no DB connection: "+ndce.getMessage());
			throw ndce;
		}
		return result;
	}
	/**
	 * The result is keyed by column name, so two columns with the same name keep only the last
	 * value.
	 */
	private static Hashtable<String, Object> singleQueryToHash(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		//For each of the columns in this result...
		for(int c = 1; c <= rsmd.getColumnCount(); c++){

			Object o = rs.getObject(c);
			if(o != null){
				// Get the value to insert
				hash.put(rsmd.getColumnName(c), o);
			} // end if(o != null)
		}
		return hash;
	}

	/**
	 * This method never throws. It returns null on failure and an empty array when there are no
	 * rows. Callers must tell these two cases apart.
	 */
	private Object[][] getData(String query, ConnectionInfo connectionInfo, UserIdentification userIdentification, String comment){
		Object[][] dataArray = null;
		try{
			// The result set is closed only on the success path. An exception before the close
			// leaves it open.
			ResultSet dataRS = getTmDbInterface().executeQuery(query);
			// Converting
			dataArray = convertResultSetToArray(dataRS);
			dataRS.close();

			// The access is logged only when at least one row was read. Logging happens after the
			// data is read, so a logging failure discards data that was already read and returns
			// null.
			if(dataArray.length > 0){
				// LOG IT
				getTmDbInterface().addAccessLog(
									userIdentification.toString(),
									connectionInfo.getOSUser(),
									connectionInfo.getKeyName(),
									connectionInfo.getMyProfileName(),
									(connectionInfo.getAddress() != null) ? connectionInfo.getAddress().toString() : null,
									-1,
									Calendar.getInstance(),
									"READ_DOSES",
									comment+" elIs " + getElIsAsCommaSeparatedList());
			}

		}catch(NoDBconnectionException ndbe){
			// On a missing connection dataArray is still null here, so the caller also gets null.
			System_Out_Display.addSaveError("SQLDoseRetriever.getData(" + query + ") - No DB connection: " + ndbe.getMessage());
		}catch(Exception e){
			System_Out_Display.addSaveError("SQLDoseRetriever.getData(" + query + ") - Error occurred during dose data retrieve from DB: " + e.getMessage());
			dataArray = null;
		}

		return dataArray;
	}

	/**
	 * Obtain the where clause depending on the selected images.
	 * @return the additional where clause, empty when no image is selected
	 */
	private String getAdditionalWhereClause(){
		// The result is empty or " AND (MMel.elI = 3 OR MMel.elI = 7)". The parentheses keep the
		// ORs from binding with the ANDs of the base query.
		String additionalWhereClause = "";
		if (!getSelectedIds().isEmpty()) {
			boolean first = true;
			for (int elI : getSelectedIds()) {
				if(first){
					additionalWhereClause += " AND (";
					first = false;
				} else {
					additionalWhereClause += " OR ";
				}
				additionalWhereClause += "MMel.elI = " + elI;
			}
			additionalWhereClause += ")";
		}
		return additionalWhereClause;
	}

	/**
	 * Obtain the selected ids as a comma-separated list in brackets.
	 */
	private String getElIsAsCommaSeparatedList(){

		// For ids 3 and 7 this gives "[3,7]". An empty list gives "[]".
		String elIsAsCommaSeparatedList = "[";
		if (!getSelectedIds().isEmpty()) {
			boolean first = true;
			for (int elI : getSelectedIds()) {
				if(first){
					first = false;
				} else {
					elIsAsCommaSeparatedList += ",";
				}
				elIsAsCommaSeparatedList += elI;

			}
		}
		elIsAsCommaSeparatedList += "]";
		return elIsAsCommaSeparatedList;
	}

	/**
	 * Obtain the where clause of the rx query.<br>
	 * <b>This where query excludes dynamic modalities.</b>
	 * @return the where clause of the rx query
	 */
	private String getRxWhereClauseInstance(){
		// Each dynamic modality adds its own <> test, so any of them is excluded. An empty name
		// list adds nothing and keeps all modalities.
		String rxWhereClause = "";
		for(String modalityName : SeriesDoseFactory.DYNAMIC_MODALITY_NAMES){
			rxWhereClause += " and MMel.modality <> '"+modalityName+"'";
		}
		return rxWhereClause;
	}
	/**
	 * Obtain the where clause of the dynamic query.<br>
	 * <b>This where query includes only dynamic modalities.</b>
	 * @return the where clause of the dynamic query
	 */
	private String getDynamicWhereClauseInstance(){
		String dynamicWhereClause = "";
		// The length guard matters because an empty "and ()" would be invalid SQL. The price is
		// that with no dynamic names this query filters on no modality at all.
		if(SeriesDoseFactory.DYNAMIC_MODALITY_NAMES.length > 0){
			dynamicWhereClause += " and (";
			boolean first = true;
			for(String modalityName : SeriesDoseFactory.DYNAMIC_MODALITY_NAMES){
				if(!first){
					dynamicWhereClause += " or ";
				} else {
					first = false;
				}
				dynamicWhereClause += "MMel.modality = '"+modalityName+"'";
			}
			dynamicWhereClause += ")";
		}
		return dynamicWhereClause;
	}

	private static Object[][] convertResultSetToArray(ResultSet rs) throws SQLException{
		ArrayList<Object[]> objects = new ArrayList<Object[]>();
		while(rs.next()){
			// The column count is read again for every row but is the same for the whole result.
			int maxColIndex = rs.getMetaData().getColumnCount();
			Object[] cObject = new Object[maxColIndex];
			for(int c = 0; c < maxColIndex; c++){
				Object obj = rs.getObject(c + 1);
				if(obj == null){
					cObject[c] = null;
				}else{
					// Values outside java.lang, such as dates or BigDecimal, are turned into
					// strings. Boxed numbers and strings are kept as they are.
					if(!obj.getClass().toString().startsWith("java.lang.")){
						cObject[c] = obj.toString();
					}else{
						cObject[c] = obj;
					}
				}
			}
			objects.add(cObject);
		}
		// No rows gives a zero-length array, never null.
		return objects.toArray(new Object[0][]);
	}

	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	// -------------------------- GETTERS AND SETTERS ------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	private void setTmDbInterface(LorratecDatabaseInterface tmDbInterface){ this.tmDbInterface = tmDbInterface; }

	private LorratecDatabaseInterface getTmDbInterface(){ return tmDbInterface; }

	private void setSelectedIds(List<Integer> selectedIds) {
		this.selectedIds = selectedIds;
	}
	private List<Integer> getSelectedIds() {
		return selectedIds;
	}

}
