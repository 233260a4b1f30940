package lorratec.db.dose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import lorratec.db.NoDBconnectionException;
import lorratec.db.PreparedStatementEnhancedWrapper;
import lorratec.db.LorratecSQL;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmaa.MPPSDoseInformation;

/**
 * This class is in charge of saving MPPS radiation dose data
 * into the database.
 */
public class RadiationDoseStorerSql {

	/** Hold an instance of this singleton for each DB we connect to. */
	private static Hashtable<LorratecSQL, RadiationDoseStorerSql> instances = new Hashtable<LorratecSQL, RadiationDoseStorerSql>();

	private LorratecSQL tmDB;

	private RadiationDoseStorerSql(LorratecSQL tmDB){
		this.setTmDB(tmDB);
	}

	/**
	 * Obtain an instance of this class.
	 * @param tmDB The DB to which we write
	 */
	public static synchronized RadiationDoseStorerSql getInstance(LorratecSQL tmDB) {
		// The map is keyed by the LorratecSQL object, so the same DB object always gets the same
		// storer. synchronized keeps two callers from creating two instances.
		RadiationDoseStorerSql instance = instances.get(tmDB);
		if (instance == null) {
			instance = new RadiationDoseStorerSql(tmDB);
			instances.put(tmDB, instance);
		}
		return instance;
	}

	/**
	 * Insert the MPPS dose message into the database, one row per series instance UID.<br>
	 * Errors are logged and the transaction rolled back.
	 * @param mppsDoseMessage the message to be inserted into the database
	 */
	public void insertMPPSDose(MPPSDoseInformation mppsDoseMessage) throws SQLException{
		Connection conn = getTmDB().getConnection();
		PreparedStatement preparedStatement = null;
		try{
			// Columns 2 to 8 are bound once. Only the series UID changes per row. On a duplicate
			// key the existing dose values are kept and only archived is reset to false, which
			// brings the row back into the MPPS read query.
			String sqlStatement = "insert into doseMPPSInformation (series_instance_UID, distance_source_to_detector, image_area_dose_product, distance_source_to_entrance, entrance_dose_in_mgy, total_time_of_fluoroscopy, total_number_of_exposures, comments_on_radiation_dose) VALUES (?,?,?,?,?,?,?,?) ON DUPLICATE KEY update archived = false;";
			preparedStatement = conn.prepareStatement(sqlStatement);
			PreparedStatementEnhancedWrapper preparedStatementWrapped = new PreparedStatementEnhancedWrapper(preparedStatement);
			preparedStatementWrapped.setDouble(2, mppsDoseMessage.getDistanceSourceToDetector());
			preparedStatementWrapped.setFloat(3, mppsDoseMessage.getImageAreaDoseProduct());
			preparedStatementWrapped.setDouble(4, mppsDoseMessage.getDistanceSourceToEntrance());
			preparedStatementWrapped.setDouble(5, mppsDoseMessage.getEntranceDoseInmGy());
			preparedStatementWrapped.setShort(6, mppsDoseMessage.getTotalTimeOfFluoroscopy());
			preparedStatementWrapped.setInt(7, mppsDoseMessage.getTotalNumberOfExposures());
			preparedStatementWrapped.setString(8, mppsDoseMessage.getCommentsOnRadiationDose());

			// All series rows are committed together, so a failure on any UID rolls back the
			// earlier UIDs of the same message.
			getTmDB().startTransaction();
			// INSERT STATEMENT
			for(String seriesUID : mppsDoseMessage.getSeriesInstanceUIDs()){
				preparedStatementWrapped.setString(1, seriesUID);
				preparedStatementWrapped.execute();
			}
			getTmDB().commitTransaction();

		} catch(Exception e) {
			try{
				getTmDB().rollbackTransaction();
			} catch(NoDBconnectionException f) {
				System_Out_Display.addSaveError("RadiationDoseStorerSql.insertMPPSDose: impossible to rollback: "+f);
			}
			System_Out_Display.addSaveError(e, "RadiationDoseStorer.insertMPPSDose: an sql error has occurred: "+e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException g) {
					System_Out_Display.addSaveError("RadiationDoseStorerSql.insertMPPSDose: impossible to close statement: "+g);
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	// -------------------------- GETTERS AND SETTERS ------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	private void setTmDB(LorratecSQL tmDB){ this.tmDB = tmDB; }

	private LorratecSQL getTmDB(){ return tmDB; }

}
