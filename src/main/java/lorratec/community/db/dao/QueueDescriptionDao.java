/*
 * Looks up rows of the queuedescription table in both directions, id to description and
 * description to id, through a caller-supplied database interface. Only the first matching row is
 * used. Errors are logged and never thrown.
 */
package lorratec.community.db.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;

public final class QueueDescriptionDao {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final QueueDescriptionDao INSTANCE = new QueueDescriptionDao();

    public static QueueDescriptionDao getInstance() {
        return INSTANCE;
    }

    private QueueDescriptionDao() {
    }
    
    /**
     * Returns null both when no row has this id and when the query fails; the int id is
     * concatenated into the SQL without quoting.
     */
    public String getQueuename(final int queueId, final LorratecDatabaseInterface dbAccess) {
        String result = null;

        final String sql = //
            "SELECT description" + //
                " FROM queuedescription" + //
                " WHERE id = " + queueId + ";";

        try (ResultSet resultSet = dbAccess.executeQuery(sql)) {
            if (resultSet.next()) {
                result = resultSet.getString("description");
            }
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to get queuename", e);
        }
        return result;
    }

    /**
     * Returns 0 when the name is missing or the query fails, so a caller cannot tell those cases
     * apart from a row whose id is 0.
     */
    public int getQueueIndex(final String queueName, final LorratecDatabaseInterface dbAccess) {
        int result = 0;

        final String sql = //
            "SELECT id" + //
                " FROM queuedescription" + //
                " WHERE description = " + util_2.Quote(queueName) + ";";

        try (ResultSet resultSet = dbAccess.executeQuery(sql)) {
            if (resultSet.next()) {
                result = resultSet.getInt("id");
            }
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to get queueID", e);
        }
        return result;
    }
}
