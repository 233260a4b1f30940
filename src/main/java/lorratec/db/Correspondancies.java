package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.identifier.Issuer;
import lorratec.entity.tmr.MultipleActionsCellManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.CorrespondanciesCommon;
import lorratec.util.Language;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.properties.PropertiesException;

/*
 * Class Correspondancies This class hold all the correspondancies between a String and an Integer. All the static methods of this class can be run from
 * any project.
 */
public class Correspondancies extends CorrespondanciesCommon {

    /**
     * Shared logger, used by the array loader for malformed input and for its debug dump of each
     * hard-coded table, and by the database loaders when an argument is missing.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Element type names by id, paired with the reverse map below; initialize creates each map
     * only once and refills its contents on every run from the hard-coded list 0, 2, 4 and 7.
     */
    private static Map<Integer, String> mElementTypeFromI = null;
    private static Map<String, Integer> mIFromElementType = null;

    /**
     * Compression type pair, filled from ids 0 to 3 by initialize; the getters return or look up
     * these exact strings, case included.
     */
    private static Map<Integer, String> mCompressionTypeFromI = null;
    private static Map<String, Integer> mIFromCompressionType = null;

    /**
     * Compression version pair, ids 0 to 7; a description must match the stored text exactly, so
     * "jpeg" is not found where "JPEG" is stored.
     */
    private static Map<Integer, String> mCompressionVersionFromI = null;
    private static Map<String, Integer> mIFromCompressionVersion = null;

    /**
     * Skill level pair for TMR; the id-to-name map also feeds getListOfSkillLevelTMR, which orders
     * it by id.
     */
    private static Map<String, Integer> mIFromSkillLevelTMR = null;
    private static Map<Integer, String> mSkillLevelTMRFromI = null;

    /**
     * Skill level pair for TMA, ids 0 to 3; only the id-to-name map is read by the list getter.
     */
    private static Map<String, Integer> mIFromSkillLevelTMA = null;
    private static Map<Integer, String> mSkillLevelTMAFromI = null;

    /**
     * Skill level pair for administration, with the same three entries as the TMR pair but kept in
     * separate maps.
     */
    private static Map<String, Integer> mIFromSkillLevelAdmin = null;
    private static Map<Integer, String> mSkillLevelAdminFromI = null;

    /**
     * Element states have only an id-to-name map; initialize passes null for the reverse map, so
     * no name-to-id lookup exists for them.
     */
    private static Map<Integer, String> mStateFromI = null;

    /**
     * Patient status pair, ids 0 and 1; getIFromPatientStatus throws on any other text.
     */
    private static Map<Integer, String> mPatientStatusFromI = null;
    private static Map<String, Integer> mIFromPatientStatus = null;

    /**
     * Correspondancies with TMPublisher.
     */
    private static Map<String, Integer> mIFromExportMedia = null;
    /**
     * Export media by id; created by initialize only in the publisher instance, otherwise lazily
     * by setExportMedia, and null until one of them runs.
     */
    private static Map<Integer, String> mExportMediaFromI = null;
    /**
     * Queue state ids by description; only the database load fills this map, since setQueueState
     * writes the id-to-description direction alone.
     */
    private static Map<String, Integer> mIFromQueueState = null;
    /**
     * Queue state descriptions by id; getNbQueueStates reports the size of this map.
     */
    private static Map<Integer, String> mQueueStateFromI = null;
    /**
     * Publishing language descriptions keyed by their string id, as read from the id and
     * description columns of the PublishingLanguage table.
     */
    private static Map<String, String> mPublishingLanguageFromString = null;

    /**
     * States for the static initialization of the class.
     */
    private static final int NOT_BORN = 0;
    private static final int INITIALIZING = 1;
    private static final int RUNNING = 2;
    /**
     * Moves from NOT_BORN to INITIALIZING to RUNNING inside initialize; RUNNING is set even when a
     * database read failed. Any value other than RUNNING lets initialize fill the tables.
     */
    private static int state = NOT_BORN;

    /**
     * Element status codes.
     */
    public static final String ELEMENT_STATUS_NOT_ARCHIVABLE = "[NARCH]";
    public static final String ELEMENT_STATUS_TO_BE_ARCHIVED = "[TBARC]";
    public static final String ELEMENT_STATUS_ARCHIVING = "[ARCHG]";
    public static final String ELEMENT_STATUS_ARCHIVED = "[ARCHD]";
    public static final String ELEMENT_STATUS_TMP_PRINTED = "[TMPPT]";
    public static final String ELEMENT_STATUS_TMP_ERROR = "[TMPER]";
    public static final String ELEMENT_STATUS_TMP_NO_MEDIUM_PRINTED = "[TMPNO]";
    /**
     * Unlike the other status codes, this one is plain text without square brackets, so code that
     * matches on the bracket form will not match it.
     */
    public static final String ELEMENT_STATUS_TMP_PARTLY_PRINTED = "PartlyPrinted";

    /**
     * Standalone two-way map between lowercase names and int keys; add and getKey both lowercase
     * the name, so lookups ignore case, unlike the static tables of the outer class.
     */
    static class SingleIntegerCorrespondancy {
        private Map<Integer, String> mValueFromI = new Hashtable<Integer, String>();
        private Map<String, Integer> mIFromValue = new Hashtable<String, Integer>();
        /**
         * Only used to build the text of getKey's exception.
         */
        String className = "SingleIntegerCorrespondancy";

        public SingleIntegerCorrespondancy() {
        }

        /**
         * Both directions use the lowercased name, so "JPEG" and "jpeg" share one entry. Re-adding
         * an existing key with a new name replaces the key's name but leaves the old name still
         * mapped to that key.
         */
        public void add(String name, int key) {
            name = name.toLowerCase();
            mValueFromI.put(key, name);
            mIFromValue.put(name, key);
        }

        /**
         * Returns null for a key that was never added or after clear.
         */
        public String getName(int key) {
            return mValueFromI.get(key);
        }

        /**
         * The stored int is narrowed to byte, so keys from -128 to 127 come back unchanged and
         * larger ones wrap, e.g. 200 returns -56. An unknown name throws IllegalArgumentException
         * quoting the caller's spelling; a null name throws NullPointerException from toLowerCase.
         */
        public byte getKey(String name) throws IllegalArgumentException {
            Integer i = mIFromValue.get(name.toLowerCase());
            if (i == null) {
                throw new IllegalArgumentException(
                        "lorratec.db.Correspondancies." + className + ": Erroneous name : [" + name + "]");
            }
            return i.byteValue();
        }

        public void clear() {
            mValueFromI.clear();
            mIFromValue.clear();
        }

        /**
         * Empty means nothing was added since construction or since the last clear.
         */
        private boolean isEmpty() {
            return mValueFromI == null || mValueFromI.isEmpty();
        }

        /**
         * Returns the lowercased names in the map's iteration order, not sorted by key; an empty
         * instance gives a zero-length array, never null.
         */
        public String[] getValueList() {
            if (isEmpty()) {
                return new String[0];
            }

            String[] result = new String[mIFromValue.size()];
            int i = 0;
            for (String key : mIFromValue.keySet()) {
                result[i++] = key;
            }
            return result;
        }
    };

    /**
     * Should be called at the start of an application to set up the correspondancies.
     */
    public static void initialize(LorratecDatabaseStoreInterface sql, boolean reload) throws LorratecDBException {

        // A caller that arrives while another call is filling the maps polls every 100 ms until
        // the state leaves INITIALIZING; an interruption during the sleep is swallowed and the
        // wait goes on.
        while (state == INITIALIZING) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignored
            }
        }

        // If the Correspondancies class is already initialized, return.
        if (state == RUNNING && (!reload)) {
            return;
        }

        // Setting INITIALIZING before touching any map makes later callers wait in the loop above
        // instead of reading half-filled tables.
        state = INITIALIZING;
        // Boolean to know if an error occured during reading correspondancies.
        boolean error = false;
        // Build error message if needed.
        String errorMsg = "";

        // Maps are created only when null, so a reload keeps the same map objects and the loaders
        // clear and refill them in place.
        if (mElementTypeFromI == null) {
            mElementTypeFromI = new Hashtable<Integer, String>();
        }
        if (mIFromElementType == null) {
            mIFromElementType = new Hashtable<String, Integer>();
        }

        if (mCompressionTypeFromI == null) {
            mCompressionTypeFromI = new Hashtable<Integer, String>();
        }
        if (mIFromCompressionType == null) {
            mIFromCompressionType = new Hashtable<String, Integer>();
        }

        if (mCompressionVersionFromI == null) {
            mCompressionVersionFromI = new Hashtable<Integer, String>();
        }
        if (mIFromCompressionVersion == null) {
            mIFromCompressionVersion = new Hashtable<String, Integer>();
        }

        if (mIFromSkillLevelTMR == null) {
            mIFromSkillLevelTMR = new Hashtable<String, Integer>();
        }
        if (mSkillLevelTMRFromI == null) {
            mSkillLevelTMRFromI = new Hashtable<Integer, String>();
        }

        if (mIFromSkillLevelTMA == null) {
            mIFromSkillLevelTMA = new Hashtable<String, Integer>();
        }
        if (mSkillLevelTMAFromI == null) {
            mSkillLevelTMAFromI = new Hashtable<Integer, String>();
        }

        if (mIFromSkillLevelAdmin == null) {
            mIFromSkillLevelAdmin = new Hashtable<String, Integer>();
        }
        if (mSkillLevelAdminFromI == null) {
            mSkillLevelAdminFromI = new Hashtable<Integer, String>();
        }

        if (mStateFromI == null) {
            mStateFromI = new Hashtable<Integer, String>();
        }

        if (mPatientStatusFromI == null) {
            mPatientStatusFromI = new Hashtable<Integer, String>();
        }
        if (mIFromPatientStatus == null) {
            mIFromPatientStatus = new Hashtable<String, Integer>();
        }

        // The publisher-only maps are created only in that application. Elsewhere they stay null
        // unless a setter creates them, so their getters return null or throw LorratecDBException.
        if (thisLorratecApplication.isCurrentInstanceTMPublisher()) {
            if (mIFromExportMedia == null) {
                mIFromExportMedia = new Hashtable<String, Integer>();
            }
            if (mIFromQueueState == null) {
                mIFromQueueState = new Hashtable<String, Integer>();
            }
            if (mExportMediaFromI == null) {
                mExportMediaFromI = new Hashtable<Integer, String>();
            }
            if (mQueueStateFromI == null) {
                mQueueStateFromI = new Hashtable<Integer, String>();
            }
            if (mPublishingLanguageFromString == null) {
                mPublishingLanguageFromString = new Hashtable<String, String>();
            }
        }

        // Fill in correspondancies from the hard coded lists.
        storeCorrespondancyTable("ElementType", mElementTypeFromI, mIFromElementType, new Object[] { Integer.valueOf(0), "2D image", Integer.valueOf(2), "Text", Integer.valueOf(4), "Objects",
                Integer.valueOf(7), "Bundle" });

        // Used to get the name and the id of the compression type associated to an image (Dicom or other).
        storeCorrespondancyTable("CompressionType", mCompressionTypeFromI, mIFromCompressionType, new Object[] { Integer.valueOf(0), "Unknown", Integer.valueOf(1), "None", Integer.valueOf(2), "Lossless",
                Integer.valueOf(3), "Lossy" });

        // Hashtables containing the correspondancies between the name and the id of the compression version for an image (Dicom or other).
        storeCorrespondancyTable("CompressionVersion", mCompressionVersionFromI, mIFromCompressionVersion, new Object[] { Integer.valueOf(0), "Unknown", Integer.valueOf(1), "None", Integer.valueOf(2),
                "Zip 6.0", Integer.valueOf(3), "MRlossy 1.0", Integer.valueOf(4), "LLMRzip 1.0", Integer.valueOf(5), "JPEG", Integer.valueOf(6), "JPEG 2000", Integer.valueOf(7), "NativeJpegBaseline" });

        // Hashtables containing the correspondancies between the name and the id of the Skill Level for TMR.
        storeCorrespondancyTable("SkillLevelTMR", mSkillLevelTMRFromI, mIFromSkillLevelTMR, new Object[] { Integer.valueOf(0), "None", Integer.valueOf(1), "Normal", Integer.valueOf(2), "Admin" });

        // Hashtables containing the correspondancies between the name and the id of the Skill Level for TMA.
        storeCorrespondancyTable("SkillLevelTMA", mSkillLevelTMAFromI, mIFromSkillLevelTMA,
                new Object[] { Integer.valueOf(0), "None", Integer.valueOf(1), "TMAAC only", Integer.valueOf(2), "Assisted", Integer.valueOf(3), "Full" });

        // Hashtables containing the correspondancies between the name and the id of the Skill Level Admin for users.
        storeCorrespondancyTable("skillLevelAdmin", mSkillLevelAdminFromI, mIFromSkillLevelAdmin, new Object[] { Integer.valueOf(0), "None", Integer.valueOf(1), "Normal", Integer.valueOf(2), "Admin" });

        // Hashtables containing the correspondancies between the id and the name for the element state (State = Unread,
        // Read, ...).
        storeCorrespondancyTable("ElementState", mStateFromI, null, new Object[] { Integer.valueOf(0), "Unread", Integer.valueOf(1), "Read", Integer.valueOf(2), "Modifications" });

        // The same for the patient status.
        storeCorrespondancyTable("PatientStatusType", mPatientStatusFromI, mIFromPatientStatus, new Object[] { Integer.valueOf(0), "Not synchronized", Integer.valueOf(1), "Synchronized" });

        // Read correspondancies in the database.
        // Queue state and export medium description.
        if (thisLorratecApplication.isCurrentInstanceTMPublisher() && sql != null) {
            // Database tables are read only in the publisher instance and only with a non-null
            // store. Each loader returns null on success or the exception message plus a newline,
            // so every failing table adds one line to errorMsg while the remaining tables are
            // still read.
            String s = storeCorrespondancyTable(mExportMediaFromI, mIFromExportMedia, sql, "QueueDescription");
            if (s != null) {
                error = true;
                errorMsg += s;
            }
            s = storeCorrespondancyTable(mQueueStateFromI, mIFromQueueState, sql, "QueueState");
            if (s != null) {
                error = true;
                errorMsg += s;
            }
            // PublishingLanguage keeps string ids, so it goes through the String/String loader and
            // fills only the id-to-description map.
            s = storeCorrespondancyTableString(mPublishingLanguageFromString, null, sql, "PublishingLanguage");
            if (s != null) {
                error = true;
                errorMsg += s;
            }
        }

        // RUNNING is set before the error check, so after a failed database read the class still
        // counts as initialized: a later call without reload returns at once, and the tables that
        // did load stay readable.
        state = RUNNING;
        if (error) {
            // Thrown only after every table has been attempted, carrying one message line per
            // failed table.
            throw new LorratecDBException("lorratec.db.Correspondancies.initialize: Error in reading correspondancies from the database :\n" + errorMsg);
        }
    } // initialize

    /**
     * Store correspondancies from a String/Integer structure.
     *
     * @param title
     *            Title of the table (for traces).
     * @param stringFromInt
     *            Table to be filled with correspondancies in the form stringFromInt[key] = correspondancy value.
     * @param intFromString
     *            Table to be filled with correspondancies in the form intFromString[correspondancy value] = key.
     * @param objects
     *            Must be a list of Integers/Strings in structured as follow : {Integer1, String1, Integer2, String2, ...}
     */
    private static boolean storeCorrespondancyTable(String title, Map<Integer, String> stringFromInt, Map<String, Integer> intFromString, Object[] objects) {
        // A null or odd-length array is rejected before either map is cleared, so the previous
        // contents survive; initialize ignores the boolean result.
        if (objects == null || (objects.length % 2 != 0)) {
            LOGGER.error("Object must be not null and have an even length");
            return false;
        }

        // Either map may be null, as with ElementState; only the maps that are given are cleared
        // and filled.
        if (null != stringFromInt) {
            stringFromInt.clear();
        }
        if (null != intFromString) {
            intFromString.clear();
        }

        Integer integer;
        String string;

        // Walks the array two entries at a time, e.g. {0, "Unknown", 1, "None"} puts 0 to
        // "Unknown" and 1 to "None" in stringFromInt and the reverse in intFromString. A wrong
        // type stops with false and leaves the pairs already stored before it.
        for (int i = 0; i < objects.length; i = i + 2) {
            if (!(objects[i] instanceof Integer)) {
                LOGGER.error("Object at pos " + i + " must be an Integer (" + objects + ")");
                return false;
            }
            integer = (Integer) objects[i];
            if (!(objects[i + 1] instanceof String)) {
                LOGGER.error("Object at pos " + (i + 1) + " must be a String (" + objects + ")");
                return false;
            }
            string = (String) objects[i + 1];
            if (stringFromInt != null) {
                stringFromInt.put(integer, string);
            }
            if (intFromString != null) {
                intFromString.put(string, integer);
            }
        }

        // Builds text such as "Correspondancy table (CompressionType):0 = Unknown, 1 = None" and
        // drops the trailing ", " with substring; it is only built when debug logging is enabled
        // and is written through LOGGER.info.
        if (LOGGER.isDebugEnabled()) {
            String s = "Correspondancy table (" + title + "):";
            for (int i = 0; i < objects.length; i += 2) {
                s += objects[i] + " = " + objects[i + 1] + ", ";
            }
            LOGGER.info(s.substring(0, s.length() - 2));
        }
        return true;
    } // storeCorrespondancyTable

    /**
     * Read correspondancies from the database.
     *
     * @param stringFromInt
     *            Map stringFromInt[keyword id] = correspondancy value as a String.
     * @param intFromString
     *            Map intFromString[correspondancy value] = id in the database.
     * @param tSQL
     *            LorratecSQL object for reading the table containing the correspondancies.
     * @param tableName
     *            Name of the table containing the correspondancies.
     * @return A String with the error message. If success, null.
     */
    private static String storeCorrespondancyTable(Map<Integer, String> stringFromInt, Map<String, Integer> intFromString, LorratecDatabaseStoreInterface tSQL, String tableName) {
        // A missing store or table name returns null, the success value, so initialize does not
        // count it as an error and only the log line records it.
        if (tSQL == null || tableName == null || tableName.isEmpty()) {
            LOGGER.error("LorratecSQL and tableName must contain a value");
            return null;
        }

        // Maps are cleared before the query runs, so a failed query leaves them empty or partly
        // filled rather than holding the old values.
        if (null != stringFromInt) {
            stringFromInt.clear();
        }
        if (null != intFromString) {
            intFromString.clear();
        }

        try {
            // Reads every row of the table; each row must have an id column readable as an int and
            // a description column.
            ResultSet rs = tSQL.executeQuery("SELECT * FROM " + tableName);
            // Rows go in one at a time, so a repeated description keeps the id of the last such
            // row and a repeated id keeps the last description.
            while (rs.next()) {
                if (intFromString != null) {
                    intFromString.put(rs.getString("description"), rs.getInt("id"));
                }
                if (stringFromInt != null) {
                    stringFromInt.put(rs.getInt("id"), rs.getString("description"));
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing column or a failed query, becomes the returned
            // message with a trailing newline so that initialize can join several of them.
            return e.getMessage() + "\n";
        }
        return null;
    }

    /*
     * Read String/String correspondancies from the database. Returns the error message, or null on success.
     */
    private static String storeCorrespondancyTableString(Map<String, String> stringFromIndex, Map<String, String> indexFromString, LorratecDatabaseStoreInterface tSQL, String tableName) {
        // Same missing-argument rule as the Integer loader: null is returned and initialize sees
        // no error.
        if (tSQL == null || tableName == null || tableName.isEmpty()) {
            LOGGER.error("LorratecSQL and tableName must contain a value");
            return null;
        }

        if (null != stringFromIndex) {
            stringFromIndex.clear();
        }
        if (null != indexFromString) {
            indexFromString.clear();
        }

        try {
            // Ids are read with getString here, so a table whose ids are not numeric can still be
            // loaded.
            ResultSet rs = tSQL.executeQuery("SELECT * FROM " + tableName);
            while (rs.next()) {
                if (indexFromString != null) {
                    indexFromString.put(rs.getString("description"), rs.getString("id"));
                }
                if (stringFromIndex != null) {
                    stringFromIndex.put(rs.getString("id"), rs.getString("description"));
                }
            }
        } catch (Exception e) {
            // On failure the maps keep whatever rows were stored before the exception.
            return e.getMessage() + "\n";
        }
        return null;
    }

    /**
     * Get the Element type description as a String from its numeric id.
     */
    public static String getElementTypeFromI(int i) {
        // Returns null both before initialize and for an id missing from the table, e.g. 1, which
        // the hard-coded element types 0, 2, 4 and 7 skip.
        if (mElementTypeFromI == null) {
            return null;
        }
        return mElementTypeFromI.get(Integer.valueOf(i));
    }

    /**
     * Get the Element Type numeric id from its description.
     */
    public static byte getIFromElementType(String description) throws IllegalArgumentException, LorratecDBException {
        // The lookup is exact and case-sensitive; a null description throws NullPointerException,
        // because Hashtable does not accept null keys.
        if (mIFromElementType == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromElementType: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromElementType.get(description);
        if (i == null) {
            throw new IllegalArgumentException("Itelemis.db.Correspondancies.getIFromElementType: nvalid ElementType description : [" + description + "]");
        }
        // Narrowed to byte; every hard-coded element type id fits without wrapping.
        return i.byteValue();
    }

    /**
     * Get the Patient Status numeric id from its description.
     */
    public static byte getIFromPatientStatus(String description) throws IllegalArgumentException, LorratecDBException {
        // A null map means initialize has not run yet, which is reported as LorratecDBException
        // rather than as a bad argument.
        if (mIFromPatientStatus == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromPatientStatus: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromPatientStatus.get(description);
        if (i == null) {
            throw new IllegalArgumentException("Itelemis.db.Correspondancies.getIFromPatientStatus: invalid PatientStatus description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the CompressionType description as a String from its numeric id.
     */
    public static String getCompressionTypeFromI(int i) {
        // Hard-coded ids 0 to 3 are known; any other id, or a call before initialize, gives null.
        if (mCompressionTypeFromI == null) {
            return null;
        }
        return mCompressionTypeFromI.get(Integer.valueOf(i));
    }

    /**
     * Get the CompressionType numeric id from its String description.
     */
    public static byte getIFromCompressionType(String description) throws IllegalArgumentException, LorratecDBException {
        // E.g. "Lossless" gives 2; "lossless" throws IllegalArgumentException because the match
        // keeps case.
        if (mIFromCompressionType == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromCompressionType: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromCompressionType.get(description);
        if (i == null) {
            throw new IllegalArgumentException("lorratec.db.Correspondancies.getIFromCompressionType: Erroneous CompressionType description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the compression version for an image from its numeric id.
     */
    public static String getCompressionVersionFromI(int i) {
        // Ids 0 to 7 are known; any other id gives null.
        if (mCompressionVersionFromI == null) {
            return null;
        }
        return mCompressionVersionFromI.get(Integer.valueOf(i));
    }

    /**
     * Get the numerical id of a Compression version from its String description.
     */
    public static byte getIFromCompressionVersion(String description) throws IllegalArgumentException, LorratecDBException {
        // E.g. "JPEG 2000" gives 6; the text must match the hard-coded entry exactly, spaces
        // included.
        if (mIFromCompressionVersion == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromCompressionVersion: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromCompressionVersion.get(description);
        if (i == null) {
            throw new IllegalArgumentException("lorratec.db.Correspondancies.getIFromCompressionVersion: Erroneous CompressionVersion description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the SkillLevels list for TMR in the right order.
     */
    public static List<String> getListOfSkillLevelTMR() {
        // Gives the names in ascending id order: None, Normal, Admin. Before initialize the map is
        // null and getListOfHashTable fails with NullPointerException.
        return getListOfHashTable(mSkillLevelTMRFromI);
    }

    /**
     * Get the SkillLevels list for TMA in the right order.
     */
    public static List<String> getListOfSkillLevelTMA() {
        // Gives None, TMAAC only, Assisted, Full, in id order 0 to 3.
        return getListOfHashTable(mSkillLevelTMAFromI);
    }

    /**
     * Get the SkillLevels list for Administration in the right order.
     */
    public static List<String> getListOfSkillLevelAdmin() {
        // Same null-map rule as the other two list getters.
        return getListOfHashTable(mSkillLevelAdminFromI);
    }

    /**
     * Copies the keys into an int array and sorts it, so the result follows id order whatever
     * order the Hashtable iterates in; e.g. keys {2, 0, 1} sort to [0, 1, 2] and give None,
     * Normal, Admin.
     */
    private static List<String> getListOfHashTable(Map<Integer, String> inputHash) {
        List<String> list = new ArrayList<String>();

        // Make a sorted table of the ints.
        int[] indexes = new int[inputHash.size()];
        int i = 0;
        for (Integer key : inputHash.keySet()) {
            indexes[i++] = key;
        }
        Arrays.sort(indexes);

        for (i = 0; i < indexes.length; i++) {
            list.add(inputHash.get(indexes[i]));
        }
        return list;
    }

    /**
     * Get the numerical id of a Skill Level Admin from its String description.
     */
    public static byte getIFromSkillLevelAdmin(String description) throws IllegalArgumentException, LorratecDBException {
        // The administration map has ids 0 to 2; any other text throws IllegalArgumentException.
        if (mIFromSkillLevelAdmin == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromSkillLevelAdmin: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromSkillLevelAdmin.get(description);
        if (i == null) {
            throw new IllegalArgumentException("lorratec.db.Correspondancies.getIFromSkillLevelAdmin: Erroneous Skill Level Admin description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the element state description from its numeric id.
     */
    public static String getStateFromI(int i) {
        // Element states have only this id-to-name direction; ids 0 to 2 are known.
        if (mStateFromI == null) {
            return null;
        }
        return mStateFromI.get(Integer.valueOf(i));
    }

    /**
     * Get the export medium numeric id from its description.
     */
    public static byte getIFromExportMedia(String description) throws IllegalArgumentException, LorratecDBException {
        // Null unless the publisher instance ran initialize or setExportMedia was called, in which
        // case LorratecDBException is thrown.
        if (mIFromExportMedia == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromExportMedia: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromExportMedia.get(description);
        if (i == null) {
            throw new IllegalArgumentException("lorratec.db.Correspondancies.getIFromExportMedia: Erroneous Export Media description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the export media description as a String from its numeric id.
     */
    public static String getExportMediaFromI(int i) {
        // Returns null when the map was never created, as well as for an unknown id.
        if (mExportMediaFromI == null) {
            return null;
        }
        return mExportMediaFromI.get(Integer.valueOf(i));
    }

    /**
     * Set a list of export media.
     */
    public static void setExportMedia(List<String> exportMedia) {
        // Ids are the list positions, so ["CD", "Printer"] gives 0 to "CD" and 1 to "Printer" in
        // both directions. Existing entries are not cleared: a shorter list overwrites only the
        // first positions, and a name replaced at a position keeps its old name-to-id entry.
        if (exportMedia == null) {
            return;
        }
        if (mExportMediaFromI == null) {
            mExportMediaFromI = new Hashtable<Integer, String>(exportMedia.size());
        }
        if (mIFromExportMedia == null) {
            mIFromExportMedia = new Hashtable<String, Integer>(exportMedia.size());
        }
        for (int i = 0; i < exportMedia.size(); i++) {
            mExportMediaFromI.put(i, exportMedia.get(i));
            mIFromExportMedia.put(exportMedia.get(i), i);
        }
    }

    /**
     * Get a publishing language from its id.
     */
    public static String getPublishingLanguageFromId(String id) {
        // Keys are the string ids from the PublishingLanguage table, or the first element of each
        // couple given to setPublishingLanguages.
        if (mPublishingLanguageFromString == null) {
            return null;
        }
        return mPublishingLanguageFromString.get(id);
    }

    /**
     * Get the publishing languages.
     */
    public static List getPublishingLanguages() {
        // Returns a new Vector of couple(id, description) in Hashtable iteration order; it is
        // empty, never null, when no languages are loaded.
        List result = new Vector();
        if (mPublishingLanguageFromString == null) {
            return result;
        }
        for (String key : mPublishingLanguageFromString.keySet()) {
            result.add(new couple(key, mPublishingLanguageFromString.get(key)));
        }
        return result;
    }

    /**
     * Set the publishing languages.
     */
    public static void setPublishingLanguages(List languages) {

        // Replaces the whole map; each element must be a couple whose first and second values are
        // Strings, or a ClassCastException is thrown. A null list throws NullPointerException
        // after the map has already been cleared.
        couple language = null;
        if (mPublishingLanguageFromString == null) {
            mPublishingLanguageFromString = new Hashtable();
        } else {
            mPublishingLanguageFromString.clear();
        }

        for (Object language1 : languages) {
            language = (couple) language1;
            mPublishingLanguageFromString.put((String) language.getFirst(), (String) language.getSecond());
        }
    }

    /**
     * Get the publish queue state id from its String description.
     */
    public static byte getIFromQueueState(String description) throws IllegalArgumentException, LorratecDBException {
        // Filled only by the database load in the publisher instance; setQueueState does not fill
        // this direction.
        if (mIFromQueueState == null) {
            throw new LorratecDBException("lorratec.db.Correspondancies.getIFromQueueState: Correspondancies class not correctly initialized");
        }
        Integer i = mIFromQueueState.get(description);
        if (i == null) {
            throw new IllegalArgumentException("lorratec.db.Correspondancies.getIFromQueueState: Erroneous Queue State description : [" + description + "]");
        }
        return i.byteValue();
    }

    /**
     * Get the Queue State description as a String from its numeric id.
     */
    public static String getQueueStateFromI(int i) {
        // Returns null when no queue states were loaded or set, and for an unknown id.
        if (mQueueStateFromI == null) {
            return null;
        }
        return mQueueStateFromI.get(Integer.valueOf(i));
    }

    /**
     * Set the Queue State description and id from a list.
     */
    public static void setQueueState(List<String> queueState) {
        // As in setExportMedia, ids are list positions and the map is not cleared; only the
        // id-to-description direction is written, so getIFromQueueState still depends on the
        // database load.
        if (queueState == null) {
            return;
        }
        if (mQueueStateFromI == null) {
            mQueueStateFromI = new Hashtable<Integer, String>(queueState.size());
        }
        for (int i = 0; i < queueState.size(); i++) {
            mQueueStateFromI.put(i, queueState.get(i));
        }
    }

    /**
     * Get the number of queue states in the current application.
     */
    public static int getNbQueueStates() {
        // Counts the distinct ids currently stored, so after two setQueueState calls with lists of
        // 5 and 3 entries it still reports 5.
        if (mQueueStateFromI == null) {
            return 0;
        }
        return mQueueStateFromI.size();
    }

    /**
     * Get the Title (e.g. "Patient's name") corresponding to the specified property.
     */
    public static String getTitleFromProperty(int[] propertyDescription) throws PropertiesException {

        // Same lookup with no issuer passed down to the patient columns.
        return (getTitleFromProperty(propertyDescription, null));
    } // getTitleFromProperty

    /**
     * Get the Title (e.g. "Patient's name") corresponding to the specified property.
     */
    public static String getTitleFromProperty(int[] propertyDescription, Issuer issuer) throws PropertiesException {
        // propertyDescription is read as a path: element 0 picks the table family (1, 2 or 106),
        // element 1 the column, and some columns read further elements. E.g. {1, 114, 401} gives
        // the translated "Study size" followed by the translated "kBytes" in parentheses. An empty
        // array throws PropertiesException and a null array throws NullPointerException.
        int position = 0;

        if (position >= propertyDescription.length) {
            throw new PropertiesException("Correspondancies.getTitle", propertyDescription);
        }

        // Start with a table.
        if (propertyDescription[position] == 1) {
            // Family 1 needs a column code after it; a path holding only 1 throws.
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("CorrespondanciesCommon.getTitle", propertyDescription);
            }

            // Find the corresponding column name.
            switch (propertyDescription[position]) {
                case 100:
                    return Language.translate("ID");

                case 101:
                    return Language.translate("Name");

                case 102:
                    return Language.translate("Creation date");

                case 103:
                    return Language.translate("Description");

                case 104:
                    return Language.translate("Element type");

                case 105:
                    return Language.translate("Acquisition date");

                case 106:
                    // Column 106 hands the rest of the path, from position + 1, to Patient
                    // together with the issuer for the patient sub-field title.
                    return Patient.getTitleFromProperty(propertyDescription, position + 1, issuer);

                case 107:
                    return Language.translate("Study ID");

                case 108:
                    return Language.translate("Ordering physician");

                case 109:
                    return Language.translate("Performing physician");

                case 110:
                    return Language.translate("Compression");

                case 111:
                    return Language.translate("Modality");

                case 112:
                    return Language.translate("Study type");

                case 113:
                    return Language.translate("Study orientation");

                case 114:
                    // Column 114 needs a third element that picks the unit; a missing or unknown
                    // unit throws PropertiesException.
                    if (position + 1 < propertyDescription.length) {
                        switch (propertyDescription[position + 1]) {
                            case 400:
                                return Language.translate("Images size");
                            case 406:
                                return Language.translate("Study size") + "(" + Language.translate("bytes") + ")";
                            case 401:
                                return Language.translate("Study size") + "(" + Language.translate("kBytes") + ")";
                            case 402:
                                return Language.translate("Study size") + "(" + Language.translate("MBytes") + ")";
                            default:
                                throw new PropertiesException("getTitle", propertyDescription);
                        }
                    } else {
                        throw new PropertiesException("Correspondancies.getTitle", propertyDescription);
                    }

                case 116:
                    return Language.translate("Recipients");

                case 117:
                    return Language.translate("State");

                case 118:
                    return Language.translate("S/L");

                case 119:
                    return Language.translate("Last exam");

                case 120:
                    return Language.translate("Element type");

                case 121:
                    return Language.translate("URL");

                case 123:
                    return Language.translate("#");

                case 139:
                    return Language.translate("Backup url");

                case 141:
                    return Language.translate("Manufacturer model name");

                case 142:
                    return Language.translate("Study Instance Unique Identifier");

                case 143:
                    return Language.translate("Study description");

                case 144:
                    return Language.translate("Series Instance Unique Identifier");

                case 145:
                    return Language.translate("Series description");

                case 146:
                    return Language.translate("Image type");

                case 147:
                    return Language.translate("Report");

                case 148:
                    return Language.translate("Doctor");

                case 149:
                    return Language.translate("Comment");

                case 150:
                    return Language.translate("Report date");

                case 151:
                    return Language.translate("Status");

                case 152:
                    return Language.translate("Status");

                case 153:
                    return Language.translate("Reference frame");

                case 154:
                    return Language.translate("Linked");

                case 159:
                    return Language.translate("Publishing");

                case 163:
                    return Language.translate("Photometric interpretation");

                case 164:
                    return Language.translate("Study date");

                case 167:
                    return Language.translate("Incidence");

                case 172:
                    return Language.translate("Modalities in study");

                case 175:
                    return Language.translate("Room");

                case 176:
                    return Language.translate("Request number");

                case 177:
                    return Language.translate("Site");

                case 178:
                    return Language.translate("Technician");

                case 179:
                    return Language.translate("Filter name");

                case 180:
                    return Language.translate("DICOM H.");

                case 183:
                    return Language.translate("Notes");

                case 184:
                    return "# " + Language.translate("Notes");

                case 185:
                    return Language.translate("Last note date");

                case 198:
                    return Language.translate("DICOM Study ID");

                case 403:
                    return Language.translate("x size");

                case 404:
                    return Language.translate("y size");

                case 1100:
                    return Language.translate("Bits stored");

                case 1101:
                    return Language.translate("Series number");

                case 999:
                    // Column 999 returns the MultipleActionsCellManager column name as it is,
                    // without translation.
                    return MultipleActionsCellManager.COLUMN_NAME;

                default:
                    // Any column code not listed here throws rather than returning null.
                    throw new PropertiesException("Correspondancies.getTitle", propertyDescription);
            }
        }

        // Start with a table.
        if (propertyDescription[position] == 2) {
            // Family 2 follows the same rule: a column code must follow the family code.
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("Correspondancies.getTitle", propertyDescription);
            }

            // Find the corresponding column name.
            switch (propertyDescription[position]) {
                case 100:
                    return Language.translate("ID");

                case 101:
                    return Language.translate("Medium name");

                case 600:
                    return Language.translate("Queue");

                case 601:
                    return Language.translate("#copies");

                case 602:
                    if (position + 1 < propertyDescription.length) {
                        // Column 602 with further elements asks Doctor for a sub-field title; on
                        // its own it gives the general referring physician title.
                        return Doctor.getTitleFromProperty(propertyDescription, position + 1);
                    } else {
                        return Language.translate("Referring physician");
                    }

                // Columns 603 and 605 share the same State title.
                case 603:
                case 605:
                    return Language.translate("State");

                default:
                    throw new PropertiesException("Correspondancies.getTitle", propertyDescription);
            }
        }

        // Start with a patient sub structure.
        if (propertyDescription[position] == 106) {
            // A path starting with 106 goes straight to Patient, using the overload without an
            // issuer, even when one was given.
            return Patient.getTitleFromProperty(propertyDescription, position + 1);
        }
        // Any other leading code returns null instead of throwing, so callers must handle a null
        // title.
        return null;
    } // getTitleFromProperty

    /**
     * Get the max length (e.g. "xxxxxxxxxxxxxx") associated with the specified descriptor.
     */
    public static Object getPropertyCalibrationValue(int[] propertyDescription) throws PropertiesException {
        // Follows the same path rules as getTitleFromProperty but returns a fixed sample value per
        // column as an Object. The column sets differ: 139, 153, 163, 403, 404, 1100, 1101 and 999
        // have titles but no sample here, so they throw PropertiesException.
        int position = 0;

        if (position >= propertyDescription.length) {
            throw new PropertiesException("Correspondancies.getPropertyCalibrationValue", propertyDescription);
        }

        // Start with a table.
        if (propertyDescription[position] == 1) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("Correspondancies.getPropertyCalibrationValue", propertyDescription);
            }

            // Find the corresponding column name.
            switch (propertyDescription[position]) {
                case 100:
                    return "nameOfTMAA.hospital.com.iiiii.i";
                case 101:
                    return "name of the document";
                case 102:
                    return "2001-01-01 00-00-00";
                case 103:
                    return "description blabla";
                case 104:
                    return "2D image   ";
                case 105:
                    return "2001-01-01 00-00-00";
                case 106:
                    return Patient.getPropertyCalibrationValue(propertyDescription, position + 1);
                case 107:
                    return "1234567890123";
                case 108:
                    return "NameOfDoctor Firstname";
                case 109:
                    return "NameOfDoctor Firstname";
                case 110:
                    return "Lossy TM-Wavelet compression";
                case 111:
                // Columns 111 and 172 share one sample value.
                case 172:
                    return "MR ";
                case 112:
                    return "Thoraxxxxxx ";
                case 113:
                    return "profil  ";
                case 114:
                    // The unit element after 114 picks a sample, e.g. {1, 114, 402} gives "123"; a
                    // missing or unknown unit throws.
                    if (position + 1 < propertyDescription.length) {
                        switch (propertyDescription[position + 1]) {
                            case 406:
                                return "1234567";
                            case 400:
                                return "100 images 512x512";
                            case 401:
                                return "12345";
                            case 402:
                                return "123";
                            default:
                                throw new PropertiesException("Correspondancies", propertyDescription);
                        }
                    } else {
                        throw new PropertiesException("Correspondancies", propertyDescription);
                    }
                case 116:
                    return "NameOfDoctor Firstname";
                case 117:
                    return "0";
                case 118:
                    return "L";
                case 119:
                    return "2001-01-01 00-00-00";
                case 120:
                    return "CT 250 images";
                case 121:
                    return "C:/program files/lorratec/lorratec/entity";
                case 123:
                    return "1234";
                case 141:
                    return "model name";
                case 142:
                    return "2.16.840.1.113662.5.1535380050.2.24034.1.1076965612";
                case 143:
                    return "description blabla";
                case 144:
                    return "2.16.840.1.113662.5.1535380050.2.24034.1.1076965612";
                case 145:
                    return "description blabla";
                case 146:
                    return "DERIVED/PRIMARY/KEY_IMAGE";
                case 147:
                    return "Report done";
                case 148:
                    return "DOCTEUR";
                case 149:
                    return "This is a small comment";
                case 150:
                    return "21/03/2003 14:51:21";
                case 151:
                    return "RD DOCTEUR";
                case 152:
                    return "[XXXXX]";
                case 154:
                    return "  *  ";
                case 159:
                    return "RRR";
                case 164:
                    return "2001-01-01 00-00-00";
                case 167:
                    return "RMLO";
                case 175:
                    return "abcdefgghh ";
                case 176:
                    return "123456";
                case 177:
                    return "lakeside";
                case 178:
                    return "Martin";
                case 179:
                    return "121. CT original";
                case 180:
                    // The DICOM header calibration reuses the study size values.
                    if (position + 1 < propertyDescription.length) {
                        // Unlike column 114, unit 400 is not accepted here and throws.
                        switch (propertyDescription[position + 1]) {
                            case 401:
                                return "12345";
                            case 402:
                                return "123";
                            case 406:
                                return "1234567";
                            default:
                                throw new PropertiesException("Correspondancies", propertyDescription);
                        }
                    } else {
                        throw new PropertiesException("Correspondancies", propertyDescription);
                    }
                case 183:
                    return "XXXX";
                case 184:
                    return "99";
                case 185:
                    return "2001-01-01 00-00-00";
                case 198:
                    return "2016051815121761";
                default:
                    throw new PropertiesException("Correspondancies.getPropertyCalibrationValue", propertyDescription);
            }
        }

        // Start with a table.
        if (propertyDescription[position] == 2) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("Correspondancies.getPropertyCalibrationValue", propertyDescription);
            }

            // Find the corresponding column name.
            switch (propertyDescription[position]) {
                // Family 2 samples; each code needs a column element after the family code, like
                // the titles.
                case 100:
                    return "12345";
                case 101:
                    return "NameOfPatient FirstName";
                case 600:
                    return "Printer";
                case 601:
                    return "#Copies";

                case 602:
                    if (position + 1 < propertyDescription.length) {
                        // With further elements the sample comes from Doctor; on its own column
                        // 602 gives a fixed text.
                        return Doctor.getPropertyCalibrationValue(propertyDescription, position + 1);
                    } else {
                        return "Referring Physician";
                    }
                case 603:
                    // The only sample passed through Language.translate, so its text changes with
                    // the current language.
                    return Language.translate("Printing");

                case 605:
                    return "@ Wed 20:00 / Protocols";

                default:
                    throw new PropertiesException("Correspondancies.getPropertyCalibrationValue", propertyDescription);
            }
        }

        // Unlike getTitleFromProperty, a leading 106 is not handled here, so it also falls through
        // to null along with any other unknown family code.
        return null;
    } // getPropertyCalibrationValue

}
