/*
 * Singleton data access for the communitysendstatus table. It builds SQL strings from
 * util_2.Quote-escaped values, runs them on the caller's LorratecDatabaseInterface, and maps rows
 * to CommunitySendStatus through one shared reader. Errors are logged and turned into an empty
 * list, null or 0 instead of being thrown. Writes also push the status to MmelDao and refresh the
 * document's lastModifDate through MmDocDao.
 */
package lorratec.community.db.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.community.enums.CommunityStatus;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;

public final class CommunitySendStatusDao {
	
	private static final Logger LOGGER 	= 	LoggerFactory.getInstance().getDefaultLogger();
	
	private static final CommunitySendStatusDao INSTANCE = new CommunitySendStatusDao();
	
	public static CommunitySendStatusDao getInstance() {
		return INSTANCE;
	}
	private CommunitySendStatusDao() {}

	/**
	 * Returns every row unfiltered, or an empty list on error or when dbAccess is null.
	 */
	public List<CommunitySendStatus> getAll(LorratecDatabaseInterface dbAccess){
		List<CommunitySendStatus> results = new ArrayList<>();
		String sqlSelect = "SELECT * FROM communitysendstatus";

		try {
			results = getCommunitySendStatus(sqlSelect, dbAccess);
		} catch (NoDBconnectionException | SQLException  e) {
			LOGGER.error("Problem while trying to get all CommunitySendStatus", e);
		}
		return results;
	}
	
	/**
	 * Get data from communitysendstatus for a specific elID and optionally for a recipient
	 */
	public List<CommunitySendStatus> get(String elID, String recipient, LorratecDatabaseInterface dbAccess){
		List<CommunitySendStatus> results = new ArrayList<>();
		if(StringUtils.isBlank(elID)) {
			return results;
		}
		String sqlSelect = "SELECT * FROM communitysendstatus WHERE elID = " + util_2.Quote(elID);
		
		if(StringUtils.isNotBlank(recipient)) {
			sqlSelect += " AND recipient = " + util_2.Quote(recipient);
		}
		
		try {
			results = getCommunitySendStatus(sqlSelect, dbAccess);
		} catch (NoDBconnectionException | SQLException  e) {
			LOGGER.error("Problem while trying to get CommunitySendStatus for elID = '" + elID + "' and recipient = '" + recipient + "'", e);
		}
		return results;
	}
	
	/**
	 * Get result of communitysendstatus for a specific elID (and optionally for a recipient), having the most recent statusDate
	 */
	public CommunitySendStatus getMostRecent(String elID, String recipient, LorratecDatabaseInterface dbAccess){
		// Starting with an empty list lets the final isEmpty check return null when the query
		// throws.
		List<CommunitySendStatus> results = new ArrayList<>();
		if(StringUtils.isBlank(elID)) {
			return null;
		}
		String sqlSelect = "SELECT * FROM communitysendstatus WHERE elID = " + util_2.Quote(elID);
		
		if(StringUtils.isNotBlank(recipient)) {
			sqlSelect += " AND recipient = " + util_2.Quote(recipient);
		}

		sqlSelect += " ORDER BY statusDate DESC LIMIT 1";
		

		try {
			results = getCommunitySendStatus(sqlSelect, dbAccess);
		} catch (NoDBconnectionException | SQLException  e) {
			LOGGER.error("Problem while trying to get CommunitySendStatus for elID = '" + elID + "' and recipient = '" + recipient + "'", e);
		}
		
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Returns the inserted row count, or 0 on failure. When isCloudServer is true, only the insert
	 * runs, with no MMel or mmdoc side effects.
	 */
	public int create(CommunitySendStatus communitySendStatus, boolean isCloudServer, LorratecDatabaseInterface dbAccess){

		String sqlInsert = "INSERT INTO communitysendstatus (elID,sender,recipient,sendDate, status, statusDate) VALUES ("
				+ util_2.Quote(communitySendStatus.getElID()) + ","
				+ util_2.Quote(communitySendStatus.getSender()) + ","
				+ util_2.Quote(communitySendStatus.getRecipient()) + ","
				+ util_2.Quote(communitySendStatus.getSendDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))+ ","
				+ util_2.Quote(communitySendStatus.getStatus().getStatus())+ ","
				+ util_2.Quote(communitySendStatus.getStatusDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))) +
				");";

		try {
			int insertResult = dbAccess.executeUpdate(sqlInsert);
			if(!isCloudServer) {
				MmelDao.getInstance().updateCommunityStatus(communitySendStatus.getStatus(), communitySendStatus.getElID(), dbAccess);
				MmDocDao.getInstance().updateLastModifDate(communitySendStatus.getElID(), dbAccess);
			}
			return insertResult;
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to create CommunitySendStatus : " + communitySendStatus, e);
			return 0;
		} 
	}
	
	/**
	 * The row is identified by elID, sender, recipient and sendDate, and only status and
	 * statusDate are rewritten. Unlike create, this always updates the MMel status and the mmdoc
	 * date. Returns the update count, or 0 on failure.
	 */
	public int update(CommunitySendStatus communitySendStatus, LorratecDatabaseInterface dbAccess){

		String sqlUpdate = "UPDATE communitysendstatus SET "
				+ "status = " + util_2.Quote(communitySendStatus.getStatus().getStatus()) + ", "
				+ "statusDate = " + util_2.Quote(communitySendStatus.getStatusDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
				+ " WHERE elID = " + util_2.Quote(communitySendStatus.getElID())
				+ " AND sender = " + util_2.Quote(communitySendStatus.getSender())
				+ " AND recipient = " + util_2.Quote(communitySendStatus.getRecipient())
				+ " AND sendDate = " + util_2.Quote(communitySendStatus.getSendDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
				+ ";";

		try {
			int updateResult = dbAccess.executeUpdate(sqlUpdate);
			MmelDao.getInstance().updateCommunityStatus(communitySendStatus.getStatus(), communitySendStatus.getElID(), dbAccess);
			MmDocDao.getInstance().updateLastModifDate(communitySendStatus.getElID(), dbAccess);
			return updateResult;
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to update CommunitySendStatus", e);
			return 0;
		}
	}

	/**
	 * Shared row reader for every select here. A null dbAccess gives an empty list, and SQL or
	 * connection errors propagate to the public callers, which log them.
	 */
	private List<CommunitySendStatus> getCommunitySendStatus(String sqlSelect, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException{
		List<CommunitySendStatus> results = new ArrayList<>();
		if(dbAccess == null) {
			return results;
		}

		// Try-with-resources closes the result set even when mapping a row throws.
		try(ResultSet rs = dbAccess.executeQuery(sqlSelect)){
			//Iteration 1, if there is data
			if(rs.next()) {
				do {
					String elIDFromSelect = rs.getString("elID");
					String senderFromSelect = rs.getString("sender");
					String recipientFromSelect = rs.getString("recipient");
					Timestamp  sendDateFromSelect   = rs.getTimestamp("sendDate");
					// A NULL sendDate or statusDate column becomes a null LocalDateTime instead of
					// throwing.
					LocalDateTime sendDate = sendDateFromSelect != null ? sendDateFromSelect.toLocalDateTime() : null;
					// The stored status text is turned back into a CommunityStatus by
					// CommunityStatus.get.
					CommunityStatus  statusFromSelect   = CommunityStatus.get(rs.getString("status"));
					Timestamp  statusDateFromSelect   = rs.getTimestamp("statusDate");
					LocalDateTime statusDate = statusDateFromSelect != null ? statusDateFromSelect.toLocalDateTime() : null;
					results.add(new CommunitySendStatus(elIDFromSelect, senderFromSelect, recipientFromSelect, sendDate, statusFromSelect , statusDate));
				}while(rs.next());
			}

		}
		return results;

	}
}
