/*
 * Deletes a patient's duplicated dummy documents and keeps only the newest one. On a NEW command
 * carrying a DocMM, execute builds a TmRequest from the patient's configured identification keys
 * plus the dummy tag and an optional status tag. It then fetches the matching document headers as
 * the admin user and deletes all but the most recent. loadExtension sets the status tag,
 * getLorratecSQL opens the database connection on first use, and finish closes it so that a later
 * call opens a new one.
 */
package telvetro.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;

public class DeleteDummyDuplicate implements Extension {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final SimpleDateFormat BIRTHDATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Searched for inside criterion 20, wrapped in % wildcards, to select dummy documents.
     */
    public static final String PATIENT_ARRIVED_DUMMY_TAG = "[DUMMY]";

    private String index;

    /**
     * Upper-cased value set by loadExtension; when it is null or empty, no status criterion is
     * added.
     */
    private String specificStatus;

    /**
     * Created on first use by getLorratecSQL and cleared by finish.
     */
    private LorratecSQL lorratecSQL;

    @Override
    public Object execute(Object command) {
        // Each malformed command is logged and yields null: the command must be a couple whose
        // second member is a String[], and for NEW its first member must be a DocMM.
        if (!(command instanceof couple)) {
            LOGGER.error("Bad command format: class = " + command.getClass());
            return null;
        }

        if (!(((couple) command).getSecond() instanceof String[])) {
            Object second = ((couple) command).getSecond();
            LOGGER.error("Bad command format: second argument should be String[] type and is = "
                    + (second == null ? null : second.getClass()));
            return null;
        }

        String[] argument = (String[]) ((couple) command).getSecond();

        if (argument[0] == null) {
            LOGGER.error("Bad command format: second argument contains a null command");
            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DeleteDummyDuplicate.execute(" + argument[0] + ")");
        }

        // Any other command passes validation, touches no database and returns null.
        if (argument[0].compareTo("NEW") == 0) {
            // First element is the docMM.
            if (!(((couple) command).getFirst() instanceof DocMM)) {
                LOGGER.error("'NEW': bad command format: first argument should be DocMM type and is = "
                        + ((couple) command).getFirst().getClass());
                return null;
            }

            DocMM docmm = (DocMM) ((couple) command).getFirst();

            Patient patient = docmm.getUniquePatient();
            if (patient == null) {
                LOGGER.error("Unable to get the patient associated to this document");
                return null;
            }

            TmRequest request = new TmRequest();

            // Each configured key adds at most one criterion; an empty key list aborts the run
            // rather than querying on the tag alone.
            List<String> patientKeys = Patient.getSplitPatientKeyProperty();

            if (patientKeys == null || patientKeys.isEmpty()) {
                LOGGER.error("No patient identification key defined, abort execution of the query");
                return null;
            }
            for (String key : patientKeys) {
                int[] idElement = Correspondancies.getCompleteIDFromProperty(key.trim(), 106);

                if (idElement != null && idElement.length > 0) {
                    int position = 0;

                    // A leading 1 and then a leading 106 are skipped before the switch. For
                    // example, {1, 106, 100} ends at position 2 and selects case 100, {100}
                    // selects it directly, and {1} runs off the end and aborts.
                    if (idElement[position] == 1) {
                        position++;
                        if (position >= idElement.length) {
                            LOGGER.error("Invalid property [" + key
                                    + "] in variable identification.study.key, processing aborted");
                            return null;
                        }
                    }

                    if (idElement[position] == 106) {
                        position++;
                        if (position >= idElement.length) {
                            LOGGER.error("Invalid property [" + key
                                    + "] in variable identification.study.key, processing aborted");
                            return null;
                        }
                    }

                    // Unknown ids add no criterion, and sex and birth date are skipped when the
                    // patient has no value for them.
                    switch (idElement[position]) {
                    case 100:
                        request.addCriteria(2, false, null,
                                patient.getPrimaryIdentifierValue(), null);
                        break;
                    case 101:
                    case 202:
                        request.addCriteria(1, false, null, patient.getName(), null);
                        break;
                    case 174:
                    case 191:
                        if (patient.getSex() != null) {
                            request.addCriteria(41, false, null, patient.getSex().getDicomEquivalent(),
                                    null);
                        }
                        break;
                    case 181:
                        request.addCriteria(2, false, null, patient.getGlobalPatientIdValue(),
                                null);
                        break;
                    case 182:
                        request.addCriteria(63, false, null,
                                patient.getVipStatus() ? "1" : "0", null);
                        break;
                    case 200:
                        if (patient.getBirthDate() != null) {
                            request.addCriteria(3, false, null,
                                    BIRTHDATE_FORMATER.format(patient.getBirthDate().getTime()), null);
                        }
                        break;
                    default:
                        break;
                    }
                } else {
                    LOGGER.error(
                            "Invalid property [" + key + "] in variable identification.study.key, processing aborted");
                    return null;
                }
            }

            // Always added, so only documents whose criterion-20 value contains the dummy tag are
            // returned.
            request.addCriteria(20, false, null, "%" + PATIENT_ARRIVED_DUMMY_TAG + "%", null);

            if (StringUtils.isNotEmpty(specificStatus)) {
                // The status is wrapped in square brackets like the dummy tag, so a status of X
                // becomes the pattern %[X]%.
                request.addCriteria(20, false, null, "%[" + specificStatus + "]%", null);
            }

            try {
                // Fetch the dummy documents of this patient; all but the most
                // recent one are deleted
                Vector<DocMM> docs = getLorratecSQL().getDocHeaders(request,
                        UserIdentification.getAdminUserIdentification(), false);

                // With zero or one match nothing is duplicated, so nothing is deleted.
                if (docs != null && docs.size() > 1) {
                    // Sorted newest first by the first element's creation date: with dates t1 < t2
                    // < t3 the order is t3, t2, t1, so removing index 0 keeps t3 and deletes the
                    // other two.
                    List<DocMM> sortedListToDelete = docs.stream().sorted(
                            (DocMM o1, DocMM o2) -> o2.getFirstElement().getCreationDate().compareTo(o1.getFirstElement().getCreationDate()))
                            .collect(Collectors.toList());

                    sortedListToDelete.remove(0);
                    LOGGER.info("{} old dummy document(s) will be deleted because they are duplicated", sortedListToDelete.size());
                    // All selected documents are deleted by id in a single call, as the admin
                    // user.
                    getLorratecSQL().deleteDoc(new Vector<>(sortedListToDelete.stream().map(doc -> doc.getId()).collect(Collectors.toList())), UserIdentification.getAdminUserIdentification());
                }
            } catch (LorratecDBException | NoDBconnectionException | IllegalAccessException e) {
                // Database failures are only logged, and execute still returns null.
                LOGGER.error("A problem occurs during the execution of the DeleteDummyDuplicate extension", e);
            }
        }

        return null;
    }

    private LorratecSQL getLorratecSQL() {
        // The connection is built once and reused by later calls; if construction fails, the error
        // is logged and null may be returned.
        if (lorratecSQL == null) {
            try {
                lorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), this);
                lorratecSQL.init();
            } catch (Exception e) {
                LOGGER.error("Unable to initialiaze the database connection", e);
            }
        }

        return lorratecSQL;
    }

    @Override
    public boolean init(String args[]) {
        // Always returns false and sets nothing up.
        return false;
    }

    @Override
    public boolean loadExtension(Map<String, String> args) {

        // A null map or a missing status key throws rather than returning false.
        if (args != null && args.containsKey("status")) {
            specificStatus = args.get("status").trim().toUpperCase();
            return true;
        } else
            throw new IllegalArgumentException("DeleteDummyDuplicate: no status variable provided in argument");
    }

    @Override
    public boolean finish() {
        // Closing and clearing lets a later call reconnect through getLorratecSQL.
        if (lorratecSQL != null) {
            lorratecSQL.closeDataBaseConnection();
            lorratecSQL = null;
        }
        return false;
    }

    @Override
    public boolean setIndex(String index) {
        // Stored as given and handed back unchanged by getIndex.
        this.index = index;
        return true;
    }

    @Override
    public String getIndex() {
        return index;
    }
}
