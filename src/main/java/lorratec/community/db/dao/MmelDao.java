/*
 * Runs SQL against the mmel table through a caller-supplied LorratecDatabaseInterface. It sets the
 * community status, adds or removes the [TMCOM] marker in the status text, rewrites examIndex with
 * a prefixed checksum, and selects element numbers for automatic reconciliation. Statements are
 * built as strings, with values passed through util_2.Quote. Each method catches SQLException and
 * NoDBconnectionException, logs them and returns 0 or the map built so far instead of throwing.
 * The site filters come from two properties: the manual sender site list read at class load, and a
 * receiver list parsed by getAutomaticReconciliationReceivers, which
 * getExternalElIdsForAutoReconciliation calls.
 */
package lorratec.community.db.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import lorratec.community.enums.CommunityStatus;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.util_2;
import lorratec.entity.tms.scheduledtasks.CommunityAutomaticReconciliationScheduledTask;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;

public final class MmelDao {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final MmelDao INSTANCE = new MmelDao();

    public static MmelDao getInstance() {
        return INSTANCE;
    }

    private MmelDao() {
    }

    /**
     * Read once at class initialization, so the value is fixed for the life of the class; it holds
     * comma-separated site names, and every later split ignores whitespace around the commas.
     */
    private static String manualSendersSiteNameList = thisLorratecApplication.getProperties("tm.community.manual.reconciliation.sender.sitename");

    public int updateCommunityStatus(final CommunityStatus communityStatus, final String elID, final LorratecDatabaseInterface dbAccess) {
        // Stores the enum's text form, not its name; the result is the executeUpdate row count,
        // and 0 comes back both when no row matches and when the update fails.
        final String sqlUpdate = "UPDATE mmel SET communitystatus = " + util_2.Quote(communityStatus.getStatus())//
            + " WHERE elID = " + util_2.Quote(elID) + ";";
        try {
            return dbAccess.executeUpdate(sqlUpdate);
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to update mmel", e);
        }
        return 0;
    }

    public int unmarkElementsAsTmCommunityInbox(final Collection<String> elIDs, final LorratecDatabaseInterface dbAccess) {
        // REPLACE removes every copy of the marker, so it also clears one that was appended more
        // than once; the LIKE condition keeps rows without the marker out of the count.
        final String sqlUpdate = "UPDATE mmel SET status = REPLACE(status,'[TMCOM]','')" //
            + " WHERE status LIKE '%[TMCOM]%'" //
            + " AND elID in (" + elIDs.stream().map(elID -> util_2.Quote(elID)).collect(Collectors.joining(",")) + ");";
        try {
            return dbAccess.executeUpdate(sqlUpdate);
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to update mmel", e);
        }
        return 0;
    }

    public int markElementsAsTmCommunityInbox(final Collection<String> elIDs, final LorratecDatabaseInterface dbAccess) {
        // The marker is appended with no check for one already present, so marking the same
        // element twice leaves two copies; rows whose status contains [DUMMY] are never marked.
        final String sqlUpdate = "UPDATE mmel SET status = CONCAT(status,'[TMCOM]')" //
            + " WHERE status NOT LIKE '%[DUMMY]%'" //
            + " AND elID in (" + elIDs.stream().map(elID -> util_2.Quote(elID)).collect(Collectors.joining(",")) + ");";
        try {
            return dbAccess.executeUpdate(sqlUpdate);
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to update mmel", e);
        }
        return 0;
    }



    /**
     * Parses the property as site:receiver pairs separated by semicolons, and each entry must
     * contain a colon or reading index 1 throws. Example: "A:X; B:Y" with manual list "B" gives
     * {A=X}. The key is stored untrimmed, while the manual check compares the trimmed site name.
     */
    public Map<String, String> getAutomaticReconciliationReceivers() {
        // find the specific automatic reconciliation receiver (site:site) from the properties
        String properties = thisLorratecApplication.getProperties("tm.community.automatic.reconciliation.specific.receiver");
        String[] receivers = null;
        if (StringUtils.isNotEmpty(properties)) {
            receivers = properties.split(";");
        }
        Map<String, String> retMap = new HashMap<>();
        if (receivers != null) {
            for (String receiver : receivers) {
                String[] siteNameAndReceiver = receiver.trim().split(":");
                // make sure the site is not also for manual reconciliation
                if (StringUtils.isNotEmpty(manualSendersSiteNameList)) {
                    List<String> manualList = Stream.of(manualSendersSiteNameList.split("\\s*,\\s*")).collect(Collectors.toList());
                    if (!manualList.contains(siteNameAndReceiver[0].trim())) {
                        retMap.put(siteNameAndReceiver[0], siteNameAndReceiver[1]);
                    }
                } else {
                    retMap.put(siteNameAndReceiver[0], siteNameAndReceiver[1]);
                }
            }
        }
        return retMap;
    }

    // select the list of elis to which the external user is granted access
    public MultiValueMap<Integer, Integer> getExternalElIdsForAutoReconciliation(final LorratecDatabaseInterface dbAccess) {
        // Every value goes under the single key KEY_OF_ALL_ELIS, so callers read one list of all
        // elI numbers.
        final MultiValueMap<Integer, Integer> map = new LinkedMultiValueMap<>();
        final int externalUserI = ElUserAccessDao.getInstance().getExternalUserI();
        // With no site filter configured, this stays as only the statement terminator.
        String whereCondition_autoReconciliation = ";";
        // make sure not to reconcile exams for sites in manual reconciliation
        if (StringUtils.isNotEmpty(manualSendersSiteNameList)) {
            List<String> manualList = Stream.of(manualSendersSiteNameList.split("\\s*,\\s*")).collect(Collectors.toList());
            whereCondition_autoReconciliation = " AND mmel.site NOT IN ('" + StringUtilities.concatenateStrings(manualList, "','") + "');";
        }
        // reconcile only from specific senders (if configured)
        Map<String, String> automaticReconciliationReceivers = this.getAutomaticReconciliationReceivers();
        // When receivers are configured, this replaces the manual-site exclusion with an inclusion
        // list. Exclusion still holds in effect, because getAutomaticReconciliationReceivers
        // already dropped manual sites. Example: receivers {A=X} selects only rows with site A.
        if (!automaticReconciliationReceivers.isEmpty()) {
            Iterable<String> autoReceiversList = new ArrayList<>(automaticReconciliationReceivers.keySet());
            whereCondition_autoReconciliation = " AND mmel.site IN ('" + StringUtilities.concatenateStrings(autoReceiversList, "','") + "');";
        }
        final String sqlSelect = "SELECT mmel.elId , mmel.elI, mmel.site FROM mmel INNER JOIN eluseraccess ON mmel.elI=eluseraccess.elI where userI = " //
            + util_2.Quote(externalUserI) + whereCondition_autoReconciliation;

        try (final ResultSet resultSet = dbAccess.executeQuery(sqlSelect)) {
            while (resultSet.next()) {
                // Only elI is read, although elId and site are also selected.
                final Integer elI = resultSet.getInt("elI");
                map.add(CommunityAutomaticReconciliationScheduledTask.KEY_OF_ALL_ELIS, elI);
            }
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to check if a patient is existed");
        }
        // On a query failure the map holds whatever rows were added before the error.
        return map;
    }

    public int updateExamIdToMarkItForCommunity(final LorratecDatabaseInterface dbAccess, final List<Integer> elIds) {
        // The new examIndex is the prefix followed by the hex CRC32 of site plus the current
        // examIndex, for example with the default "TMC-". Running it again on the same rows hashes
        // the already rewritten value.
        final String sqlUpdate = "UPDATE MMel SET examIndex = CONCAT('" + TemporaryPidDao.COMMUNITY_ID_PREFIX + "', HEX(CRC32(CONCAT(site, examIndex)))) " //
            + "WHERE elI in (" + LorratecSqlHelper.vectorToString(elIds) + ")";
        try {
            return dbAccess.executeUpdate(sqlUpdate);
        } catch (final SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while trying to update mmel", e);
        }
        return 0;
    }

}
