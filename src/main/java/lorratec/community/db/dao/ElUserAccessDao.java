/*
 * Singleton data access for eluseraccess rows: it inserts a plain access row, and it checks or
 * deletes the rows that link the external user to whole series. The external user is the first
 * user parameter entry whose tmAddress contains "external", ignoring case. Each given elID is
 * expanded to all elements of its series, and the element numbers are collected into a
 * deduplicated comma-separated list for an IN clause.
 */
package lorratec.community.db.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.util.LorratecDBException;

public final class ElUserAccessDao {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private static final ElUserAccessDao INSTANCE = new ElUserAccessDao();
	
	public static ElUserAccessDao getInstance() {
		return INSTANCE;
	}
	private ElUserAccessDao() {}
	
	/**
	 * insert in elUserAccess with state = 0 and ack = 0
	 * */
	public int insert(int elI, int userI, LorratecDatabaseInterface dbAccess) {
		String sqlUpdate = "INSERT INTO ElUserAccess(elI, userI, state, ack, nbAccess, lastAccessDate) VALUES (" + elI + ", " + userI + ", 0, 0, 0, null)";
		
		try {
			return dbAccess.executeUpdate(sqlUpdate);
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to insert elUSerAccess mmel", e);
		}
		return 0;
	}
	
	/**
	 * Deletes only when an external user exists (userI not -1) and at least one element number was
	 * found, otherwise it warns. Returns the deleted row count, or 0.
	 */
	public int removeExternalGroup(List<String> elIDs, LorratecDatabaseInterface dbAccess) {
		int userI = getExternalUserI();
		String elIsToManage = getElIsToManage(elIDs, dbAccess);
		if (userI > -1 && !elIsToManage.isEmpty()) {
			String sqlUpdate = "DELETE FROM eluseraccess WHERE elI in (" + elIsToManage + ") AND userI = " + userI + ";";
			
			try {
				return dbAccess.executeUpdate(sqlUpdate);
			} catch (SQLException | NoDBconnectionException e) {
				LOGGER.error("Problem while trying to remove external group", e);
			}
		} else {
			LOGGER.warn("External group seems inexistent");
		}
		return 0;
	}
	
	/**
	 * Two elIDs in one series whose elements are 4 and 7 give "4, 7". The HashSet removes
	 * duplicates but does not fix the order. An empty elIDs list yields "". A lookup error stops
	 * collection, and the numbers gathered so far are still returned.
	 */
	private String getElIsToManage(List<String> elIDs, LorratecDatabaseInterface dbAccess) {
		Collection<Integer> elIs = new HashSet<>();
		
		try {
			for (String elID : elIDs) {
				String serieInstanceUID =  ((LorratecSQL) dbAccess).getSeriesUIDFromElId(elID);
				List<ElMM> elmms = ((LorratecSQL) dbAccess).getElMMsFromSerieInstanceUID(serieInstanceUID);
				elIs.addAll(elmms.stream().map(elmm -> elmm.getI()).collect(Collectors.toSet()));
			}
			
		} catch(NoDBconnectionException | LorratecDBException e) {
			LOGGER.error("Problem while trying to get the list of eli to manage", e);
		}

		return elIs.stream().map(e -> String.valueOf(e)).collect(Collectors.joining(", "));
	}
	
	/**
	 * Returns -1 when no entry matches or when reading the parameters fails. The loop stops at the
	 * first match.
	 */
	public int getExternalUserI() {
		int userI = -1;
		try {
			for(Object param : Users.getUsersParams()){
				UserParam userParam = (UserParam) param;
				if(userParam != null && userParam.getTmAddress() != null && StringUtils.containsIgnoreCase(userParam.getTmAddress(), "external")) {
					userI = userParam.getUserI();
					break;
				}
			}	
		} catch (LorratecDBException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to remove external group", e);
		}
		
		return userI;
	}
	
	/**
	 * Uses the same guard as removeExternalGroup. Returns true when at least one matching row
	 * exists, and false on error or when the guard fails.
	 */
	public boolean hasExternalGroup(List<String> elIDs, LorratecDatabaseInterface dbAccess) {
		int userI = getExternalUserI();
		String elIsToManage = getElIsToManage(elIDs, dbAccess);
		if (userI > -1 && !elIsToManage.isEmpty()) {
			String sql = "SELECT * FROM eluseraccess WHERE elI in (" + elIsToManage + ") AND userI = " + userI + ";";
			
			try (ResultSet rs = dbAccess.executeQuery(sql)) {
				int rowCount = countRows(rs);
				return rowCount > 0;
			} catch (SQLException | NoDBconnectionException e) {
				LOGGER.error("Problem while trying to remove external group", e);
			}
		} else {
			LOGGER.warn("External group seems inexistent");
		}
		return false;
	}
	
	/**
	 * Counts the rows by stepping through the result set, which leaves it exhausted.
	 */
	private int countRows (ResultSet resultSet) throws SQLException {
		int count = 0;
        while (resultSet.next()) {
            count++;
        }
        return count;
    }

}
