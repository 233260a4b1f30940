/*
 * Turns database rows into Lucene documents, either as a full rebuild over the whole elI range or
 * as an update of selected elIs. The flow is: rebuildIndexes or updateIndexesFromElIs sets mode
 * and gets an IndexWriter from IndexManager, then calls buildIndexes. buildIndexes picks a range
 * pass, a single pass or partitioned passes. Each pass goes through sub_buildIndexes, which builds
 * side maps and the main query, runs the query (in elI windows when a range is given) and hands
 * each result set to writeIndexes. The indexWriter and mode fields are shared state, and they must
 * be set before writeIndexes runs. LIMIT_SIZE is static, and every constructor overwrites it.
 */
package lorratec.db.search.lucene;

import com.google.common.collect.Lists;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.slf4j.Logger;

import lorratec.db.AbstractLorratecSQL;
import lorratec.db.StudyIdentifierDAO;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class IndexBuilder {
  /**
   * Checked exception used for indexing failures; sub_buildIndexes wraps every failure it catches
   * in one of these after marking the manager not ready.
   */
  public static class IndexException extends Exception {
    public IndexException(String message) {
      super(message);
    }

    public IndexException(String message, Throwable e) {
      super(message, e);
    }
  }

  /**
   * FULL adds every document to indexes opened for writing; UPDATE replaces existing documents
   * that match on DOC_ID.
   */
  public static enum Mode {
    FULL,
    UPDATE
  }

  /**
   * Width of each elI window queried by sub_buildIndexes. Because it is static, every instance
   * shares it, and each constructor replaces it with the "LuceneIndexingRange" property.
   */
  private static int LIMIT_SIZE = 10000;

  private AbstractLorratecSQL tmSQL;
  private IndexManager indexManager;
  /**
   * Non-null only while an update or rebuild is running; writeIndexes throws if it is null.
   */
  private IndexWriter indexWriter;
  /**
   * Fields that get Field.Store.YES from storeYesOrNo; filled once in the constructor.
   */
  private List<TMField> listOfFieldsForStudyIdentification;
  private static final Logger LUCENE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);
  /**
   * Set by the public entry point before buildIndexes runs; writeIndexes reads it for every row to
   * choose add or update.
   */
  private Mode mode;

  public IndexBuilder(AbstractLorratecSQL tmSQL) throws IOException {
    this.tmSQL = tmSQL;

    try {
      // A failure here is logged only, and construction carries on without the list.
      listOfFieldsForStudyIdentification = StudyIdentifierLuceneDAO.getListOfLuceneFields();
    } catch (StudyIdentifierDAO.InvalidParameterException e) {
      LUCENE_LOGGER.error("Impossible to get the list of Lucene fields", e);
    }
    // The fallback is the current static value, so once one instance has read the property, that
    // value becomes the default for later instances.
    LIMIT_SIZE = thisLorratecApplication.getIntProperty("LuceneIndexingRange", LIMIT_SIZE);

    indexManager = IndexManager.getInstance();
  }

  /**
   * Acts only when the manager has a "lastUpdate" property and there is something to index;
   * otherwise it returns without touching the index. Any exception is logged and swallowed, and
   * indexWriter is cleared on both the success and failure paths.
   */
  public void updateIndexesFromElIs(Collection<Integer> elIs, List<Integer> minMax, boolean storeDate) {
    if (indexManager.getProperty("lastUpdate") != null) {
      mode = Mode.UPDATE;

      // Nothing to do when elIs is null or empty and no range is given.
      if ((elIs != null && !elIs.isEmpty()) || minMax != null) {
        if (LUCENE_LOGGER.isDebugEnabled()) {
          // Guarded by the debug check, so this info line appears only with debug logging on.
          LUCENE_LOGGER.info("rebuilding indexes for " + minMax + " - " + elIs);
        }

        try {
          indexWriter = indexManager.startIndexUpdate();
          buildIndexes(elIs, minMax);
          // storeDate is passed on to the index manager when the update ends.
          indexManager.endIndexUpdate(storeDate);
          indexWriter = null;

        } catch (Exception e) {
          LUCENE_LOGGER.error("Error in Lucene index update", e);
          // Cleared so that a later writeIndexes call cannot reach this writer.
          indexWriter = null;
        }
      }
    }
  }

  /**
   * Full rebuild over the elI range from getMinMax, bracketed by start and end timestamps stored
   * through IndexManager. Build errors are logged, not thrown, so the end timestamp and
   * setInitialized are reached even after a failed build.
   */
  public void rebuildIndexes() {
    LUCENE_LOGGER.info("Lucene Index builder: START INDEXATION ---------------------------");

    try {
      IndexManager
          .getInstance()
          .setFullIndexCreationStartDate(Calendar.getInstance());
    } catch (IOException e) {
      LUCENE_LOGGER.error("Impossible to write the start creation time stamp:" + e);
    }

    try {
      mode = Mode.FULL;
      List<Integer> minMax = getMinMax();
      // getMinMax returns null only when its query threw.
      if (minMax == null)
        throw new IndexException("Lucene Index builder: Impossible to get the elI range");
      indexWriter = indexManager.openIndexesForWriting();
      // Null elIs means the main query is limited only by the range windows.
      buildIndexes(null, minMax);
      indexManager.closeIndexesAfterWriting();
      indexWriter = null;

    } catch (Exception e) {
      LUCENE_LOGGER.error("Error in Lucene index building", e);

    } finally {
      // Runs on both success and failure, so no writer state from this rebuild is left in the
      // manager.
      indexManager.resetIndexWriter();
    }

    try {
      IndexManager
          .getInstance()
          .setFullIndexCreationEndDate(Calendar.getInstance());
    } catch (IOException e) {
      LUCENE_LOGGER.error("Impossible to write the end creation time stamp:" + e);
    }

    LUCENE_LOGGER.info("Lucene Index builder: INDEXATION FINISHED ------------------------");
    indexManager.setInitialized();
  }

  /**
   * Returns a two-element list of the lowest and highest elI in MMel, or null if anything throws.
   * On an empty table the aggregates are SQL NULL and getInt turns them into 0, giving [0, 0].
   */
  protected List<Integer> getMinMax() {
    ResultSet rs = null;

    try {
      rs = tmSQL.executeQuery("SELECT MIN(elI) AS 'min', MAX(elI) AS 'max' FROM MMel");

      int minElI = 0, maxElI = 0;
      if (rs.next()) {
        minElI = rs.getInt("min");
        maxElI = rs.getInt("max");
      }

      List<Integer> minMax = new ArrayList<>();
      minMax.add(minElI);
      minMax.add(maxElI);

      return minMax;

    } catch (Throwable t) {
      LUCENE_LOGGER.error("", t);

    } finally {
      closeResultSet(rs);
    }

    return null;
  }

  /**
   * Precedence matters here. A two-element range wins and is passed with elIs, so both filters
   * apply in one query. Otherwise, a list shorter than the per-operation maximum goes in one pass,
   * and a longer list is split. For example, a maximum of 1000 and 2500 elIs gives three passes of
   * 1000, 1000 and 500. A list of exactly the maximum size still goes through partitioning, as a
   * single step. With null elIs and no valid range, nothing runs.
   */
  private void buildIndexes(Collection<Integer> elIs, List<Integer> minMax) throws SQLException, LorratecDBException, IndexException, IOException, IndexManager.IndexManagerException {
    if (minMax != null && minMax.size() == 2) {
      sub_buildIndexes(elIs, minMax);
    } else if (elIs != null && elIs.size() < IndexManager.getInstance().getMaxNumberOfElIInOneOperation()) {
      sub_buildIndexes(elIs, minMax);
    } else if (elIs != null) {
      List<List<Integer>> partitions = Lists.partition(new ArrayList<>(elIs), IndexManager.getInstance().getMaxNumberOfElIInOneOperation());

      int i = 0;
      for (List<Integer> sub_elIs : partitions) {
        LUCENE_LOGGER.info("Lucene Index Builder: building indexes step " + (++i) + "/" + partitions.size());
        sub_buildIndexes(sub_elIs, minMax);
      }
    }
  }

  /**
   * Side maps are built once per call and reused for every window. Any Throwable, including this
   * method's own IndexExceptions, is reported, marks the manager not ready, and is rethrown
   * wrapped in a new IndexException.
   */
  private void sub_buildIndexes(Collection<Integer> elIs, List<Integer> minMax) throws IndexException, IOException {
    ResultSet mainRs = null;

    try {
      // Build message, note, label and patient id maps
      Map<Integer, List<String>> messageMap = new MessageMapBuilder(tmSQL).build(elIs, minMax);
      Map<Integer, List<String>> noteMap = new NoteMapBuilder(tmSQL).build(elIs, minMax);
      Map<Integer, String> labelMap = new LabelMapBuilder(tmSQL).build(elIs, minMax);
      Map<Integer, String> pidMap = new PidMapBuilder(tmSQL).build(elIs, minMax);

      // Query the db and write indexes
      String sqlQuery = buildMainQuery(elIs, minMax);

      // Raises the session's GROUP_CONCAT result limit to 65536 before the main query runs.
      tmSQL.executeUpdate("SET SESSION group_concat_max_len = 65536;");
      // The "$0" placeholder exists only when buildMainQuery received a non-null range, so a range
      // means windowed queries.
      if (sqlQuery.contains("$0")) {
        // Worked example with min 1, max 25000 and LIMIT_SIZE 10000. The steps are 1, 10001 and
        // 20001, and the windows are 1..10000, 10001..20000 and 20001..25001, because the upper
        // bound is capped at max+1. The progress total is max/LIMIT_SIZE+1, which is 3 here; it
        // ignores min, so a large min makes the total larger than the real count.
        for (int step = minMax.get(0); step <= minMax.get(1); step += LIMIT_SIZE) {
          LUCENE_LOGGER.info("Lucene Index builder: Execute main query (" + (((step - minMax.get(0)) / LIMIT_SIZE) + 1) + " / " + ((minMax.get(1) / LIMIT_SIZE) + 1) + ")");
          // Placeholders are replaced in a copy, so every iteration starts from the unchanged
          // template.
          String sql = StringUtilities.replace(sqlQuery, "$0", "" + step);
          sql = StringUtilities.replace(sql, "$1", "" + Math.min(step + LIMIT_SIZE - 1, (minMax.get(1) + 1)));

          mainRs = tmSQL.executeQuery(sql);
          if (mainRs == null)
            throw new IndexBuilder.IndexException("Lucene Index builder: Impossible to query the database");

          try {
            LUCENE_LOGGER.info("Lucene Index builder: Write indexes (Iteration " + (((step - minMax.get(0)) / LIMIT_SIZE) + 1) + " / " + ((minMax.get(1) / LIMIT_SIZE) + 1) + ")");
            writeIndexes(mainRs, messageMap, noteMap, labelMap, pidMap);
          } catch (SQLException e) {
            throw new IndexBuilder.IndexException("Lucene Index builder: Impossible to get the result of the SQL [" + sqlQuery + "]: ", e);
          }

          // Closes each window's result set and statement before the next query; the finally block
          // may close it again, which closeResultSet tolerates.
          closeResultSet(mainRs);
        }
      } else {
        mainRs = tmSQL.executeQuery(sqlQuery);
        if (mainRs == null)
          throw new IndexBuilder.IndexException("Lucene Index builder: Impossible to query the database");

        try {
          LUCENE_LOGGER.info("Lucene Index builder: Write indexes");
          writeIndexes(mainRs, messageMap, noteMap, labelMap, pidMap);
        } catch (SQLException e) {
          throw new IndexBuilder.IndexException("Lucene Index builder: Impossible to get the result of the SQL [" + sqlQuery + "]: ", e);
        }
        closeResultSet(mainRs);
      }
    } catch (Throwable e) {
      // Reached for failures anywhere in this method, including the map builders and the query.
      String error = "Error in Lucene index building - Indexing aborded";

      // With the watchdog enabled, the failure is logged and reported as task "lucene_indexing";
      // otherwise it goes only to the emergency display.
      if (WatchdogManager.getInstance().isEnabled()) {
        LUCENE_LOGGER.error(error, e);
        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing", null, error, e);
      } else
        System_Out_Display.addEmergency(e, error);

      // Marked not ready before rethrowing, so callers see the index as unusable after an aborted
      // pass.
      IndexManager.getInstance().setNotReady();
      throw new IndexException("Error in Lucene index building - Indexing aborded", e);
    } finally {
      closeResultSet(mainRs);
    }
  }

  /**
   * Closes the owning statement before the result set; a null argument is ignored, and every error
   * is swallowed.
   */
  protected void closeResultSet(ResultSet rs) {
    try {
      if (rs != null) {
        if (rs.getStatement() != null)
          rs.getStatement().close();
        rs.close();
        rs = null;
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Writes one Lucene document per row of the result set, adding the messages, notes,
   * labels and patient ids found for its elI.
   */
  protected void writeIndexes(ResultSet rs, Map<Integer, List<String>> messageMap, Map<Integer, List<String>> noteMap, Map<Integer, String> labelMap, Map<Integer, String> pidMap) throws SQLException, IOException, IndexException {
    // Requires an entry point to have opened a writer first.
    if (indexWriter == null) {
      throw new IndexException("Index writer not initialized");
    }

    // Counts rows written, for the debug progress line and the final total.
    int i = 0;
    while (rs.next()) {
      Document doc = new Document();

      // Each map is keyed by the row's EL_I column. A missing key adds nothing, and messages and
      // notes add one unstored TextField per entry, making them multi-valued.
      List<String> messages = messageMap.get(rs.getInt(TMField.EL_I.getDbName()));
      if (messages != null) {
        for (String message : messages) {
          doc.add(new TextField(TMField.MESSAGES.getIndexName(), message, Field.Store.NO));
        }
      }

      List<String> notes = noteMap.get(rs.getInt(TMField.EL_I.getDbName()));
      if (notes != null) {
        for (String note : notes) {
          doc.add(new TextField(TMField.NOTES.getIndexName(), note, Field.Store.NO));
        }
      }

      String label = labelMap.get(rs.getInt(TMField.EL_I.getDbName()));
      if (label != null) {
        doc.add(new TextField(TMField.LABELS.getIndexName(), label, Field.Store.NO));
      }

      String pids = pidMap.get(rs.getInt(TMField.EL_I.getDbName()));
      if (pids != null) {
        // The patient id is the only map field stored in the document.
        doc.add(new TextField(TMField.PATIENT_ID.getIndexName(), pids, Field.Store.YES));
      }

      // Row columns are added after the map fields; PATIENT_ID can therefore receive a second
      // value from the row itself.
      resultSetToDoc(rs, doc);

      // Mode decides between a plain append and a replace by DOC_ID.
      if (mode == Mode.FULL) {
        addDocument(doc);
      } else {
        updateDocument(doc);
      }

      i++;
      if (LUCENE_LOGGER.isDebugEnabled()) {
        // With debug on, progress is logged every 20000 documents.
        if (i % 20000 == 0)
          LUCENE_LOGGER.debug("DOC INDEXED : " + i);
      }
    }

    LUCENE_LOGGER.info("Lucene Index Builder: " + i + " documents indexed");
  }

  protected void addDocument(Document doc) throws IOException {
    indexWriter.addDocument(doc);
  }

  /**
   * Replaces every indexed document whose DOC_ID term equals this document's DOC_ID value, then
   * adds this one. It relies on resultSetToDoc having added DOC_ID.
   */
  protected void updateDocument(Document doc) throws IOException {
    String fieldName = TMField.DOC_ID.getIndexName();
    String fieldValue = doc.get(fieldName);

    Term term = new Term(fieldName, fieldValue);
    indexWriter.updateDocument(term, doc);
  }

  /**
   * Builds the main SQL query requesting all the necessary data.
   */
  protected String buildMainQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexException {
    QueryBuilder query = new QueryBuilder();

    query
        .append("SELECT")
        .append(TMField.EL_I)
        .append(TMField.EL_ID)
        .append(TMField.DOC_ID)
        .append(TMField.ORIGINAL_DOC_ID)
        .append(TMField.LAST_MODIF_DATE)
        .append(TMField.USER_ACCESS)
        .append(TMField.ACQUISITION_DATE)
        .append(TMField.CREATION_DATE)
        .append(TMField.STATUS)
        .append(TMField.EXAM_INDEX)
        .append(TMField.MANUFACTURER_MODEL)
        .append(TMField.MODALITY)
        .append(TMField.PATHOLOGY)
        .append(TMField.REPORT_DATE)
        .append(TMField.SITE)
        .append(TMField.REPORT_DOCTOR)
        .append(TMField.STUDY_DEMAND_NUMBER)
        .append(TMField.ROOM)
        .append(TMField.STUDY_IUID)
        .append(TMField.DICOM_STUDY_ID)
        .append(TMField.SERIES_IUID)
        .append(TMField.TECHNICIAN)
        .append(TMField.REPORT_STATUS)
        .append(TMField.PATIENT_I)
        .append(TMField.PATIENT_NAME)
        .append(TMField.PATIENT_ID)
        .append(TMField.PATIENT_ID_NS)
        .append(TMField.PATIENT_BIRTHDATE)
        .append(TMField.PATIENT_BIRTHPLACE)
        .append(TMField.PATIENT_SEX)
        .append(TMField.DESCRIPTION)
        .append(TMField.PERFORMING_PHYSICIAN)
        .append(TMField.ORDERING_PHYSICIAN)
        .append(TMField.EXAM_ORIENTATION)
        .append(TMField.EXAM_TYPE)
        .append(TMField.SERIES_DESCRIPTION)
        .append(TMField.STUDY_DESCRIPTION)
        .append(TMField.REPORT_COMMENT)

        .append("FROM")
        .append("\tMMdoc,")
        .append("\tjoinDocEl,")
        .append("\tElUserAccess,")
        .append("\tPatient,")
        .append("\tMMel FORCE INDEX(PRIMARY)")
        .append("   LEFT JOIN PersonIdentifier USING(patientI)")
        .append("\tLEFT JOIN MM_description ON MMel.descriptionI=MM_description.descriptionI")
        .append("\tLEFT JOIN MM_PerfPhys ON MMel.perfPhysI=MM_PerfPhys.perfPhysI")
        .append("\tLEFT JOIN MM_OrdPhys ON MMel.ordPhysI=MM_OrdPhys.ordPhysI")
        .append("\tLEFT JOIN MM_ExamOrient ON MMel.examOrientI=MM_ExamOrient.examOrientI")
        .append("\tLEFT JOIN MM_examtype ON MMel.examTypeI=MM_examtype.examTypeI")
        .append("\tLEFT JOIN MM_seriesDescription ON MMel.seriesDescI=MM_seriesDescription.seriesDescI")
        .append("\tLEFT JOIN MM_studyDescription ON MMel.studyDescI=MM_studyDescription.studyDescI")
        .append("\tLEFT JOIN MM_ReportComment ON MMel.repComI=MM_ReportComment.repComI ")

        .append("WHERE");
    // The $0 and $1 placeholders are filled per window by sub_buildIndexes.
    if (minMax != null) {
      query.append("  MMel.elI BETWEEN $0 AND $1 AND");
    }

    query.append("\tMMdoc.docI = JoinDocEl.docI AND")
        .append("\tJoinDocEl.elI=MMel.elI AND")
        .append("\tMMel.elI=ElUserAccess.elI AND")
        .append("\tMMel.patientI=Patient.patientI ");

    // The range and the IN list can both apply when buildIndexes passes both.
    if (listOfElIs != null)
      query.append("AND mmel.elI in (" + StringUtils.join(listOfElIs, ",") + ")");

    query.append("GROUP BY")
        .append("\tmmel.elI ORDER BY NULL;");

    return query.toString();
  }

  /**
   * Copy result set fields to doc fields (NO Messages)
   */
  protected void resultSetToDoc(ResultSet rs, Document doc) throws SQLException {
    addIntField(TMField.EL_I, rs, doc, Field.Store.YES);
    addStringField(TMField.EL_ID, rs, doc);
    addStringField(TMField.DOC_ID, rs, doc, Field.Store.YES);
    addStringField(TMField.ORIGINAL_DOC_ID, rs, doc);
    addDateTimeField(TMField.LAST_MODIF_DATE, rs, doc, Field.Store.YES);
    addStringField(TMField.USER_ACCESS, rs, doc, Field.Store.YES);

    addDateTimeField(TMField.ACQUISITION_DATE, rs, doc, storeYesOrNo(TMField.ACQUISITION_DATE));
    addDateTimeField(TMField.REPORT_DATE, rs, doc, storeYesOrNo(TMField.REPORT_DATE));
    addDateTimeField(TMField.CREATION_DATE, rs, doc, storeYesOrNo(TMField.CREATION_DATE));

    addStringField(TMField.STATUS, rs, doc, storeYesOrNo(TMField.STATUS));
    // EXAM_INDEX is the only field with noEmptyValue set, so a null or empty value is indexed as a
    // marker string rather than as nothing.
    addStringField(TMField.EXAM_INDEX, rs, doc, storeYesOrNo(TMField.EXAM_INDEX), true);
    addStringField(TMField.MANUFACTURER_MODEL, rs, doc, storeYesOrNo(TMField.MANUFACTURER_MODEL));
    addStringField(TMField.MODALITY, rs, doc, storeYesOrNo(TMField.MODALITY));
    addStringField(TMField.PATHOLOGY, rs, doc, storeYesOrNo(TMField.PATHOLOGY));
    addStringField(TMField.SITE, rs, doc, storeYesOrNo(TMField.SITE));
    addStringField(TMField.REPORT_DOCTOR, rs, doc, storeYesOrNo(TMField.REPORT_DOCTOR));
    addStringField(TMField.STUDY_DEMAND_NUMBER, rs, doc, storeYesOrNo(TMField.STUDY_DEMAND_NUMBER));
    addStringField(TMField.ROOM, rs, doc, storeYesOrNo(TMField.ROOM));
    addStringField(TMField.STUDY_IUID, rs, doc, storeYesOrNo(TMField.STUDY_IUID));
    addStringField(TMField.DICOM_STUDY_ID, rs, doc, storeYesOrNo(TMField.DICOM_STUDY_ID));
    addStringField(TMField.SERIES_IUID, rs, doc, storeYesOrNo(TMField.SERIES_IUID));
    addStringField(TMField.TECHNICIAN, rs, doc, storeYesOrNo(TMField.TECHNICIAN));
    addIntField(TMField.REPORT_STATUS, rs, doc, storeYesOrNo(TMField.REPORT_STATUS));

    addStringField(TMField.PATIENT_I, rs, doc, Field.Store.YES);
    addStringField(TMField.PATIENT_NAME, rs, doc, storeYesOrNo(TMField.PATIENT_NAME));
    addStringField(TMField.PATIENT_BIRTHPLACE, rs, doc, storeYesOrNo(TMField.PATIENT_BIRTHPLACE));
    addStringField(TMField.PATIENT_ID, rs, doc, storeYesOrNo(TMField.PATIENT_ID));
    addDateField(TMField.PATIENT_BIRTHDATE, rs, doc, storeYesOrNo(TMField.PATIENT_BIRTHDATE));
    addStringField(TMField.PATIENT_SEX, rs, doc, storeYesOrNo(TMField.PATIENT_SEX));

    addStringField(TMField.DESCRIPTION, rs, doc, storeYesOrNo(TMField.DESCRIPTION));
    addStringField(TMField.PERFORMING_PHYSICIAN, rs, doc, storeYesOrNo(TMField.PERFORMING_PHYSICIAN));
    addStringField(TMField.ORDERING_PHYSICIAN, rs, doc, storeYesOrNo(TMField.ORDERING_PHYSICIAN));
    addStringField(TMField.EXAM_ORIENTATION, rs, doc, storeYesOrNo(TMField.EXAM_ORIENTATION));
    addStringField(TMField.EXAM_TYPE, rs, doc, storeYesOrNo(TMField.EXAM_TYPE));
    addStringField(TMField.SERIES_DESCRIPTION, rs, doc, storeYesOrNo(TMField.SERIES_DESCRIPTION));
    addStringField(TMField.STUDY_DESCRIPTION, rs, doc, storeYesOrNo(TMField.STUDY_DESCRIPTION));

    addStringField(TMField.REPORT_COMMENT, rs, doc, storeYesOrNo(TMField.REPORT_COMMENT));
  }

  /**
   * Compares enum constants by identity in a linear scan of the study-identification list.
   */
  private Field.Store storeYesOrNo(TMField field) {
    for (TMField studyField : listOfFieldsForStudyIdentification) {
      if (studyField == field)
        return Field.Store.YES;
    }

    return Field.Store.NO;
  }

  /**
   * Joins with commas, so [3, 7] gives "3,7" and an empty iterable gives an empty string.
   */
  protected String buildEliList(Iterable<Integer> elIs) {
    String elIList = "";
    String sep = "";
    for (Integer elI : elIs) {
      elIList += sep + elI;
      sep = ",";
    }
    return elIList;
  }

  protected void addStringField(TMField field, ResultSet rs, Document doc) throws SQLException {
    addStringField(field, rs, doc, Field.Store.NO);
  }

  protected void addStringField(TMField field, ResultSet rs, Document doc, Field.Store store) throws SQLException {
    addStringField(field, rs, doc, store, false);
  }

  protected void addStringField(TMField field, ResultSet rs, Document doc, Field.Store store, boolean noEmptyValue) throws SQLException {
    String value = rs.getString(field.getDbName());

    // The marker stands in for a null or empty value, so such rows are still indexed under a fixed
    // term.
    if (noEmptyValue && (value == null || value.isEmpty()))
      value = "[{!EMPTY!}]";

    field.addStringValue(value, doc, store);
  }

  protected void addIntField(TMField field, ResultSet rs, Document doc) throws SQLException {
    addIntField(field, rs, doc, Field.Store.NO);
  }

  protected void addIntField(TMField field, ResultSet rs, Document doc, Field.Store store) {
    Integer value = null;
    try {
      // ResultSet.getInt returns 0 for SQL NULL, so value stays null only when the read itself
      // throws.
      value = rs.getInt(field.getDbName());
    } catch (Exception e) {
    }

    field.addIntValue(value, doc, store);
  }

  protected void addDateField(TMField field, ResultSet rs, Document doc) throws SQLException {
    addDateField(field, rs, doc, Field.Store.NO);
  }

  /**
   * A null or unparsable column leaves value null, because the exception is discarded. A fresh
   * SimpleDateFormat per call parses in the default time zone, and DateFormat.parse ignores text
   * after the matched pattern.
   */
  protected void addDateField(TMField field, ResultSet rs, Document doc, Field.Store store) {
    Date value = null;
    try {
      value = new SimpleDateFormat("yyyy-MM-dd").parse(rs.getString(field.getDbName()));
    } catch (Exception e) {
    }

    field.addDateValue(value, doc, store);
  }

  protected void addDateTimeField(TMField field, ResultSet rs, Document doc) throws SQLException {
    addDateTimeField(field, rs, doc, Field.Store.NO);
  }

  /**
   * Same rules as addDateField, but the value must include a time of day to parse; a bare date
   * leaves value null.
   */
  protected void addDateTimeField(TMField field, ResultSet rs, Document doc, Field.Store store) {
    Date value = null;
    try {
      value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rs.getString(field.getDbName()));
    } catch (Exception e) {
    }

    field.addDateValue(value, doc, store);
  }
}
