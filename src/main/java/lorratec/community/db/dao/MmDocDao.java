/*
 * Sets mmdoc.lastModifDate to the current local time on every document joined through joinDocEl to
 * the element with the given elID. It first selects the docI values, then issues a single update
 * with an IN list. It returns the updated row count, or 0 when the element has no document (logged
 * at info level) or on error.
 */
package lorratec.community.db.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;

public final class MmDocDao {
	
	private static final Logger LOGGER 	= 	LoggerFactory.getInstance().getDefaultLogger();
	
	private static final MmDocDao INSTANCE = new MmDocDao();
	
	public static MmDocDao getInstance() {
		return INSTANCE;
	}
	private MmDocDao() {}
	
	public int updateLastModifDate(String elID, LorratecDatabaseInterface dbAccess){
		String sqlSelect = "SELECT docI FROM joinDocEl, MMel WHERE joinDocEl.elI=MMel.elI AND MMel.elID = " + util_2.Quote(elID);

		Collection<Integer> docIs = new ArrayList<>();

		try(ResultSet rs = dbAccess.executeQuery(sqlSelect)) {
			if(rs.next()) {
				do {
					docIs.add(rs.getInt("docI"));
				}while(rs.next());
			}
			int retValue = 0;
			if (!docIs.isEmpty()) {
				// Each docI is quoted in the IN list. The timestamp is written to whole seconds.
				String sqlUpdate = "UPDATE mmdoc SET lastModifDate = " + util_2.Quote(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
						+ " WHERE docI in (" + docIs.stream().map(s -> util_2.Quote(s)).collect(Collectors.joining(",")) + ");";
				retValue = dbAccess.executeUpdate(sqlUpdate);
			} else {
				LOGGER.info("elID [{}] is not present in the DB ", elID);
			};
			return retValue;
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to update mmDoc LastModifDate", e);
		}
		return 0;
	}
}
