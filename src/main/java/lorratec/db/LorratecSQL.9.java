package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecDBException;

public class LorratecSQL extends AbstractLorratecSQL
                        implements LorratecDatabaseStoreInterface {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // UPDATE elements - - - - >
    /**
     * Update the information on a series with the given seriesIUID or elID. For all other parameters, only the ones that are not null (or not -1) are updated, the others are left unchanged
     *
     * @param seriesIUID
     *            the seriesIUID of the series to update
     * @param elID
     *            the elID to update
     * @param patientI
     *            the patientI to set
     * @param acquisitionDate
     *            the new acquisition date (year, month and day)
     * @param seriesTime
     *            the new acquisition time (hour, minute and second)
     * @param newAccessionNumber
     *            the examIndex is type String to update
     * @param newExamOrientation
     *            the examOrientI to set
     * @param newExamType
     *            the examTypeI to set
     * @param newDescription
     *            the descriptionI to set
     * @param newStudyIUID
     *            the studyIUID to set
     * @param newRequestNumber
     *            the studyDemand number to set
     * @param newDicomStudyDescription
     *            the studyDescriptionI to set
     * @param newDicomSeriesDescription
     *            the seriesDescriptionI to set
     * @param newPerformingPhysician
     *            the perfPhysI to set
     * @param newOrderingPhysician
     *            the orderingPhysician to set
     * @param newMedicalNumber
     *            the medical number of the ordering physician to set
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */

    public void updateSeries(final String seriesIUID,
                             final String elID,
                             final int patientI,
                             final Calendar acquisitionDate,
                             final Calendar seriesTime,
                             final String newAccessionNumber,
                             final String newExamOrientation,
                             final String newExamType,
                             final String newDescription,
                             final String newStudyIUID,
                             final String newRequestNumber,
                             final String newDicomStudyDescription,
                             final String newDicomSeriesDescription,
                             final String newPerformingPhysician,
                             String newOrderingPhysician,
                             String newMedicalNumber
    ) throws NoDBconnectionException, LorratecDBException {
        if ((seriesIUID == null || seriesIUID.isEmpty()) && (elID == null || elID.isEmpty())) {
            throw new LorratecDBException("LorratecSQL.updateSeries: impossible to update because null seriesIUID and elId");
        }
        String sql = null;
        try {
            ResultSet rs;
            // seriesIUID wins over elID when both are given; the same choice is made for the WHERE
            // clauses below, though those test only for null, so an empty seriesIUID would select
            // on seriesIUID='' there.
            if (seriesIUID != null && !seriesIUID.isEmpty()) {
                sql = "SELECT acquisitionDate FROM MMel WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql = "SELECT acquisitionDate FROM MMel WHERE elId=" + util_2.Quote(elID) + ";";
            }
            rs = this.executeQuery(sql);

            Calendar actualDT = null;
            if (rs.next()) {
                actualDT = util_2.getCalendarFromString(rs.getString("acquisitionDate"), 0);
            } else {
                // An unknown series or element is logged and ignored rather than reported as an
                // error.
                LOGGER.info("LorratecSQL.updateSeries: seriesIUID [" + seriesIUID + "] / elId [" + elID + "] not found on the server ==> no update");
                return;
            }
            // A new timestamp is built only from the stored acquisitionDate, or from both given
            // parts when nothing is stored; with no stored value, a missing date or a missing time
            // aborts the update.
            if (actualDT == null && (acquisitionDate == null || seriesTime == null)) {
                LOGGER.error("LorratecSQL.updateSeries: impossible to update [" + seriesIUID + "]: impossible to get the acquisition Date while given seriesDate or Time is null");
                throw new LorratecDBException("LorratecSQL.updateSeries: impossible to update [" + seriesIUID + "]: impossible to get the acquisition Date while given seriesDate or Time is null");
            } else if (acquisitionDate != null) {
                // With no stored timestamp, the given date becomes the base and seriesTime, which
                // must be non-null here, supplies the clock fields.
                if (actualDT == null) {
                    // No stored date: both the given date and time are applied below
                    actualDT = (Calendar) acquisitionDate.clone();
                }
                actualDT.set(Calendar.YEAR, acquisitionDate.get(Calendar.YEAR));
                actualDT.set(Calendar.MONTH, acquisitionDate.get(Calendar.MONTH));
                actualDT.set(Calendar.DAY_OF_YEAR, acquisitionDate.get(Calendar.DAY_OF_YEAR));

            }
            // actualDT is non-null here whenever seriesTime is non-null: either it came from the
            // database or the branch above threw.
            if (seriesTime != null) {
                actualDT.set(Calendar.HOUR_OF_DAY, seriesTime.get(Calendar.HOUR_OF_DAY));
                actualDT.set(Calendar.MINUTE, seriesTime.get(Calendar.MINUTE));
                actualDT.set(Calendar.SECOND, seriesTime.get(Calendar.SECOND));
            }
            // Fields are appended as ", name=value", so the text begins "UPDATE MMel SET , ..."
            // and the comma after SET is removed further down.
            sql = "UPDATE MMel SET ";

            if (patientI != -1) {
                sql += ", patientI=" + patientI;
            }
            // The rebuilt timestamp is written only when the caller gave a date or a time;
            // otherwise acquisitionDate keeps its stored value.
            if (acquisitionDate != null || seriesTime != null) {
                sql += ", acquisitionDate='" + util_2.getStringFromCalendar(actualDT, 0) + "'";
            }
            if (newAccessionNumber != null) {
                sql += ", examIndex=" + util_2.trimAndQuote(newAccessionNumber);
            }
            if (newExamOrientation != null) {
                // A negative index from the lookup skips this field without failing the whole
                // update.
                int index = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ExamOrient", "examOrientI", "examOrientation", newExamOrientation);
                if (index >= 0) {
                    sql += ", examOrientI=" + index;
                }
            }
            if (newExamType != null) {
                int index = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ExamType", "examTypeI", "examType", newExamType);
                if (index >= 0) {
                    sql += ", examTypeI=" + index;
                }
            }
            if (newDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_description", "descriptionI", "description", newDescription);
                if (descrI >= 0) {
                    sql += ", descriptionI=" + descrI;
                }
            }
            if (newStudyIUID != null) {
                sql += ", studyIUID=" + util_2.Quote(newStudyIUID);
            }
            if (newRequestNumber != null) {
                sql += ", studyDemandNumber=" + util_2.Quote(newRequestNumber);
            }
            if (newDicomStudyDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_studyDescription", "studyDescI", "studyDescription", newDicomStudyDescription);
                if (descrI >= 0) {
                    sql += ", studyDescI=" + descrI;
                }
            }
            if (newDicomSeriesDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_seriesDescription", "seriesDescI", "seriesDescription", newDicomSeriesDescription);
                if (descrI >= 0) {
                    sql += ", seriesDescI=" + descrI;
                }
            }
            if (newPerformingPhysician != null) {
                int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", newPerformingPhysician);
                if (perfPhysI >= 0) {
                    sql += ", perfPhysI=" + perfPhysI;
                }
            }
            // When both name and medical number are given they resolve to a single ordPhysI; given
            // alone, each is looked up on its own column.
            if (newOrderingPhysician != null && newMedicalNumber != null) {
                int ordPhysI = LorratecSqlHelper.getFieldForOrderingPhysician(this, newOrderingPhysician, newMedicalNumber);
                if (ordPhysI >= 0) {
                    sql += ", ordPhysI=" + ordPhysI;
                }
            } else {
                if (newOrderingPhysician != null) {
                    int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_OrdPhys", "ordPhysI", "orderingPhysician", newOrderingPhysician);
                    if (ordPhysI >= 0) {
                        sql += ", ordPhysI=" + ordPhysI;
                    }
                }
                // If name and number are both given, the branch above is used, so this block never
                // appends ordPhysI twice.
                if (newMedicalNumber != null) {
                    int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_OrdPhys", "ordPhysI", "medicalNumber", newMedicalNumber);
                    if (ordPhysI >= 0) {
                        sql += ", ordPhysI=" + ordPhysI;
                    }
                }
            }
            // Each clause is appended with a leading ", ", so the text never ends in ", " and this
            // trim does not fire; the empty-update check and the comma fix below handle the real
            // cases.
            if (sql.endsWith(", ")) {
                sql = sql.substring(0, sql.length() - 2);
            }
            // Only "UPDATE MMel SET " means no field was added, for example all values null,
            // patientI -1 and every lookup index negative; the series is then left untouched and
            // linked docs are not re-dated.
            if (sql.endsWith("SET ")) {
                // We didn't manage to update anything
                return;
            } else if (sql.startsWith("UPDATE MMel SET ,")) {
                // Each field is appended with a leading ", ", so remove the comma that directly follows SET
                sql = "UPDATE MMel SET" + sql.substring(17);
            }
            // If seriesIUID is null, we will use the elID
            if (seriesIUID != null) {
                sql += " WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql += " WHERE elId=" + util_2.Quote(elID) + ";";
            }
            // Execute the updateSeries
            executeUpdate(sql);
            // Update the linked doc(s)
            sql = "SELECT docI FROM joinDocEl,MMel WHERE joinDocEl.elI=MMel.elI and ";
            if (seriesIUID != null) {
                sql += "seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql += "elId=" + util_2.Quote(elID) + ";";
            }
            rs = this.executeQuery(sql);
            // docI values are joined into a comma list, for example "12,15", for the IN clause; an
            // empty list skips the update, because "IN ()" is not valid SQL.
            String docIs = "";
            while (rs.next()) {
                docIs += (docIs.isEmpty() ? "" : ",") + rs.getString("docI");
            }
            if (!docIs.isEmpty()) {
                sql = "UPDATE MMdoc SET lastModifDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "' WHERE docI IN (" + docIs + ");";
                executeUpdate(sql);
            }
            // Updates the SearchEngine if extension is available
            try {
                // Search engine failures are logged and swallowed so that the database change
                // already written is kept.
                SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                if (extension != null) {
                    List<String> listofElIds = new ArrayList<>();
                    // Every element of the series is reindexed; with only elID, the single elId
                    // given is passed on.
                    if (seriesIUID != null) {
                        rs = this.executeQuery("SELECT elId FROM MMel WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";");
                        while (rs.next()) {
                            listofElIds.add(rs.getString("elId"));
                        }
                    } else {
                        listofElIds.add(elID);
                    }
                    extension.updateDocs(listofElIds, this);
                }
            } catch (Exception e) {
                LOGGER.error("Impossible to update the series in the SearchEngine", e);
            }
        } catch (NoDBconnectionException ndbc) {
            throw ndbc;
        } catch (Throwable t) {
            throw new LorratecDBException("LorratecSQL.updateSeries (sql = [" + sql + "]: " + t.getMessage(), t);
        }
    }
    // <= - - - - UPDATE elements



    @Override
    public int getNextLabelIdCounter() throws NoDBconnectionException, LorratecDBException {
        int nextLabelId = -1;
        boolean transactionFinished = false;
        try {
            startTransaction();
            {
                // FOR UPDATE locks the counter row until commit, so concurrent callers never get
                // the same value.
                ResultSet rs = this.executeQuery("SELECT nextLabelId FROM InternalCounter FOR UPDATE;");
                // The InternalCounter table must hold a row; without one getInt fails and the
                // catch below returns -1.
                rs.next();
                nextLabelId = rs.getInt("nextLabelId");
            }
            // The value read is returned and the stored counter moves to the next value, for
            // example read 41, return 41, store 42.
            executeUpdate("UPDATE InternalCounter SET nextLabelId=" + (nextLabelId + 1) + ";");
            commitTransaction();
            transactionFinished = true;
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getNextLabelIdCounter : " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.getNextLabelIdCounter: Unable to get the internal counters value", true);
            return -1;
        } finally {
            // Any exit before commit, including the -1 return and rethrows, rolls the transaction
            // back and releases the lock.
            if (transactionFinished == false) {
                rollbackTransactionNoThrow();
            }
        }
        return nextLabelId;
    }

    /**
     * @param seriesIUID the seriesIUID of the series
     * @param contentCRC the CRC of the content to match
     * @return the docId corresponding to the given seriesIUID containing numberOfImages, else null (which means that we need to create a new doc)
     * @throws lorratec.util.LorratecDBException
     */
    public String checkIfDocExistsInDB(String seriesIUID, int numberOfImages, long contentCRC, int compressionType, int compressionVersion) throws NoDBconnectionException, LorratecDBException {
        if (seriesIUID == null || seriesIUID.isEmpty()) {
            LOGGER.info("LorratecSQL.checkIfDocExistsInDB: null seriesIUID ==> new docId");
            return null;
        }
        // Zero or negative image counts never match and are treated as needing a new doc.
        if (numberOfImages <= 0) {
            LOGGER.error("LorratecSQL.checkIfDocExistsInDB: numberOfImages must be >=0 (is currently " + numberOfImages + ")");
            return null;
        }
        try {
            String sql = "SELECT docId, contentCRC FROM MMel, JoinDocEl, MMdoc WHERE MMel.elI=JoinDocEl.elI AND JoinDocEl.docI=MMdoc.docI AND seriesIUID=" + util_2.Quote(seriesIUID) + " AND zSize=" + numberOfImages
                    + " AND compressionType=" + compressionType + " AND compressionVersion=" + compressionVersion + ";";
            ResultSet rs = this.executeQuery(sql);
            try {
                Vector<String> docId = new Vector<>();
                Vector<Long> contentCRCs = new Vector<>();
                // Rows with a CRC go to the front and rows without one to the back, so every CRC
                // match is tried before a CRC-less doc is considered.
                while (rs.next()) {
                    long s = rs.getLong("contentCRC");
                    if (s != 0) {
                        docId.insertElementAt(rs.getString("docId"), 0);
                        contentCRCs.insertElementAt(s, 0);
                    } else {
                        docId.addElement(rs.getString("docId"));
                        contentCRCs.addElement(s);
                    }
                }

                if (docId.isEmpty()) {
                    return null;
                }
                for (int i = 0; i < contentCRCs.size(); i++) {
                    long crc = contentCRCs.elementAt(i);
                    // Reaching a zero CRC means no CRC matched; the CRC-less doc is reused only
                    // when overwriteOldDocWithoutContentCRC is true.
                    if (crc == 0) {
                        if (thisLorratecApplication.getBooleanProperty("overwriteOldDocWithoutContentCRC", false)) {
                            return docId.elementAt(i);
                        } else {
                            return null;
                        }
                    } else if (crc == contentCRC) {
                        return docId.elementAt(i);
                    }
                }
                return null;
            } finally {
                if (rs != null) {
                    // Closing the statement also closes this result set.
                    rs.getStatement().close();
                }
            }

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.checkIfDocExistsInDB : " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.checkIfDocExistsInDB: Unable to get the internal counters value", true);
        }
        return null;
    }

    /**
     * This methods checks whether the docId and elements of this doc exist in DB.
     *
     * @param id the docId to look for
     * @return 0 (if not found), 1 (if docId found), 2 (if an elId starting with the docId found), 3 (if both)
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    int findIDinDB(final String id) throws NoDBconnectionException, LorratecDBException {
        int result = 0;
        ResultSet rs = null;
        try {
            //check docID
            rs = executeQuery("SELECT docId FROM MMdoc WHERE docID=" + util_2.Quote(id) + ";");
            if (rs.next()) {
                // Bit 1 is set when the docId exists and bit 2 when some elId has the form
                // "<id>.<something>", so 3 means both.
                result |= 1;
            }
            //check elID
            rs = executeQuery("SELECT elId FROM MMel WHERE elId like " + util_2.Quote(id + ".%") + ";");
            if (rs.next()) {
                result |= 2;
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findIDinDB(" + id + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.findIDinDB: unable to check for [" + id + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    public int findElIDinDB(final String elID) throws NoDBconnectionException, LorratecDBException {
        int result = 0;
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT elId FROM MMel WHERE elID=" + util_2.Quote(elID) + ";");
            if (rs.next()) {
                // 2 is used for a found elId, matching bit 2 of findIDinDB.
                result = 2;
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findIDinDB(" + elID + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.findElIDinDB: unable to check for [" + elID + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    public String getDocIdFromOriginalDocId(final String originalDocId) throws NoDBconnectionException, LorratecDBException {
        // An empty string, not null, is returned when no doc has this originalDocId or the lookup
        // fails without throwing.
        String result = "";
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT docId FROM MMdoc WHERE originalDocId=" + util_2.Quote(originalDocId) + ";");
            if (rs.next()) {
                // Only the first matching row is used if several docs share the originalDocId.
                result = rs.getString(1);
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getDocIdFromOriginalDocId(" + originalDocId + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.getDocIdFromOriginalDocId: unable to check for [" + originalDocId + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }


}
