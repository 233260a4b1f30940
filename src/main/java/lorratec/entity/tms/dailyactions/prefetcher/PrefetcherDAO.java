package lorratec.entity.tms.dailyactions.prefetcher;

import com.lorratec.core.config.model.objects.DicomEntityConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.entity.tms.dailyactions.common.SendingStatus;

/**
 * PrefetcherDAO enables to log into a database that SeriesFiles have been sent to a desired 
 * DICOM destination. It also enables to check for a given SeriesFile if it has already been 
 * sent.
 * 
 * It uses a LorratecDatabaseInterface to communicate with the database.
 * 
 *
 */
public class PrefetcherDAO
{
	/**
	 * Shared by every query in this class; renaming the table means changing this value only.
	 */
	public static final String PREFETCHER_LOGGING_TABLE_NAME	= "Prefetcher";
	
	private LorratecDatabaseInterface				databaseInterface;
	private PrefetcherDatabaseLogCleanupStrategy 	strategy;
	
	
	/**
	 * Constructor 
	 * 
	 * @param databaseInterface
	 * 			the LorratecDatabaseInterface
	 * @param cleanupStrategy
	 * 			the database log cleanup strategy to be used
	 */
	public PrefetcherDAO(LorratecDatabaseInterface 					databaseInterface, 
					     PrefetcherDatabaseLogCleanupStrategy 	cleanupStrategy)
	{
		this.databaseInterface 	= databaseInterface;
		setDatabaseCleanupStrategy(cleanupStrategy);
	}
	
	/**
	 * Set a new database cleanup strategy
	 * 
	 * @param strategy
	 * 			the cleanup strategy to set
	 */
	public void setDatabaseCleanupStrategy(PrefetcherDatabaseLogCleanupStrategy strategy)
	{
		this.strategy = strategy;
	}
	
	/**
	 * Check if existing necessary table in the Archive Database
	 * 
	 * @return true, if the used tables exists after a check through the database <strong>false</strong> otherwise
	 * @throws SQLException
	 * 			if a problem occur during the communication with the database
	 * @throws NoDBconnectionException 
	 * 			if the communication with the database cannot be done
	 */
	public boolean checkIfTablesExist() throws SQLException, NoDBconnectionException
	{
		ResultSet checkDBResult;
		
		// The LIKE pattern is double-quoted, which MySQL accepts; the method only reports whether
		// at least one matching table name is returned.
		checkDBResult = databaseInterface.executeQuery("SHOW TABLES LIKE \"" + PREFETCHER_LOGGING_TABLE_NAME + "\";");
		return checkDBResult.next();
	}
	
	/**
	 * Log into the database the status of an attempted prefetch
	 * (please insure that this table exists : call checkIfTablesExist())
	 * 
	 * @param seriesIUID
	 * 			the SeriesInstanceUID of the SeriesFile which was prefetched
	 * @param source
	 * 			the DicomEntityConfig where the SeriesFile was received 
	 * @param destination
	 * 			the DicomEntityConfig where the SeriesFile should be sent
	 * @param status
	 * 			the status code
	 * @throws SQLException
	 * 			if a problem occur in the database management
	 * @throws NoDBconnectionException
	 * 			if the communication with the database cannot be done
	 */
	public void logIntoDatabase(String				seriesIUID, 
								DicomEntityConfig 	source, 
								DicomEntityConfig 	destination,
								SendingStatus 		status) throws SQLException, NoDBconnectionException
	{
		StringBuilder query = new StringBuilder();

		query.append("INSERT INTO " 	).append(PREFETCHER_LOGGING_TABLE_NAME)		.append(" SET ");
		query.append("prefetcherDate=")	.append("NOW(),");
		// Text values go through escape() because they are concatenated into the SQL; a null
		// message from escape() ends up as the literal text 'null', not SQL NULL.
		query.append("seriesIUID=")		.append("'").append(escape(seriesIUID)).				append("',");
		query.append("AETitleArchive=")	.append("'").append(escape(source.getAETitle())).		append("',");
		query.append("AETitleDestination=").append("'").append(escape(destination.getAETitle())).append("',");
		// The code is written as a quoted string; the existence check compares it unquoted with
		// the numeric code, so the column must compare both forms equally.
		query.append("status=")			.append("'").append(status.getCode()).			append("',");
		query.append("error=")		    .append("'").append(escape(status.getMessage())).		append("'");
		query.append(";");

		databaseInterface.executeUpdate(query.toString());
	}
	
	/**
	 * 
	 * Check if we must sent the SerieFile (either it has already bee sent once (from this destination) during the requested time
	 * or not
	 * 
	 * @param seriesIUID
	 * 			the SeriesInstanceUID
	 * @param source
	 * 			the DicomEntityConfig where the SeriesFile was received 
	 * @param destination
	 * 			the DicomEntityConfig where the SeriesFile should be sent
	 * @return
	 * 		true if the SeriesFile have not been sent for the given period,
	 * 		<strong>false</strong> otherwise
	 * @throws SQLException
	 * 			if a problem occur in the database management 
	 * @throws NoDBconnectionException
	 * 			id the communication with the database cannot be done
	 */
	public boolean checkIfSeriesMustBeSent( String				seriesIUID, 
											DicomEntityConfig 	source,
											DicomEntityConfig 	destination ) throws SQLException, NoDBconnectionException
	{
		if(seriesIUID == null || source == null || destination == null)
			throw new IllegalArgumentException("The provided parameters cannot be null!");
		
		//If the destination DicomEntityConfig doesn't have the CacheDuration field, it is like we specified 0 and a request to the database is not necessary
		if(destination instanceof CachedDicomEntityConfig && ((CachedDicomEntityConfig)destination).getCacheDuration() != 0)
		{
			StringBuilder 				query = new StringBuilder();
			CachedDicomEntityConfig 	cachedDestination = (CachedDicomEntityConfig) destination;
			ResultSet 					result;
			
			query.append("SELECT COUNT(*) FROM " 	).append(PREFETCHER_LOGGING_TABLE_NAME).append(" WHERE");
			query.append(" seriesIUID='").			  append(escape(seriesIUID))			   .append("'");
			query.append(" AND status=").			  append(SendingStatus.STATUS_OK.getCode());
			query.append(" AND aetitleArchive='").	  append(escape(source.getAETitle()))	   .append("'");
			query.append(" AND aetitleDestination='").append(escape(destination.getAETitle())) .append("'");
			// With a duration of 3, rows logged within the last 3 days block the send; only
			// STATUS_OK rows count, so failed attempts are retried.
			query.append(" AND prefetcherDate > DATE_SUB(NOW(), INTERVAL ").append(cachedDestination.getCacheDuration()).append(" DAY);");

			result = databaseInterface.executeQuery(query.toString());

			// An empty result set is treated like a zero count, so the series is sent.
			if(result.first())
				return (result.getInt(1) == 0);
				
			return true;
		}
		
		return true;
	}
	
	/**
	 * Delete all entries in the Prefetcher table which are older than the number of days of the NbRetentionDays variable of the
	 * currently set database cleanup strategy
	 * 
	 * @return
	 * 		true if the deletion has been requested, false if there is no need to delete
	 * @throws SQLException
	 * 		if a problem occur during the deletion : <i>unable to delete</i>
	 * @throws NoDBconnectionException 
	 * 		if the communication with the database cannot be done
	 */
	public boolean cleanUpPrefetcherTable() throws SQLException, NoDBconnectionException
	{
		// A missing strategy or zero retention days disables cleanup; the caller is told through
		// the false return.
		if(strategy != null && strategy.getNbRetentionDays() != 0)
		{
			StringBuilder query = new StringBuilder();
			
			query.append("DELETE FROM " 			).append(PREFETCHER_LOGGING_TABLE_NAME).append(" WHERE");
			// Rows older than the retention period are removed; with 30 days, anything logged
			// before NOW() minus 30 days is deleted.
			query.append(" prefetcherDate < DATE_SUB(NOW(), INTERVAL ").append(strategy.getNbRetentionDays()).append(" DAY);");
			
			databaseInterface.executeUpdate(query.toString());	
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Escape a value to be put inside a single-quoted SQL string literal
	 * 
	 * @param value
	 * 			the value to escape, may be null
	 * @return
	 * 			the escaped value, or null if value is null
	 */
	private static String escape(String value)
	{
		if(value == null)
			return null;
		
		// Backslashes are doubled first so the backslashes added while quoting apostrophes are not
		// escaped again; O'Brien becomes O''Brien.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
