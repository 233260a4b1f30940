/*
 * Reads and writes measure trackers (a tracker, its dated entries and each entry's lesions) and
 * keeps a per-user "last used" tracker for each patient, all through SQL strings sent to the
 * injected database store. Saving works top-down: each level first soft-deletes its current
 * children by stamping deleteDate, then upserts the children in the model, which clears deleteDate
 * again, so only the model's children stay live. Reads rebuild the same tree, with lesion measures
 * and thumbnails fetched through the optional services. Visibility rules (PUBLIC, PRIVATE,
 * management sentinel) filter the tracker lists, and batch lookups by docId can be forwarded to
 * remote servers.
 */
package com.lorratec.server;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.exception.ThumbnailManagerException;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadMultipleSumUpMeasureTrackerMessage;
import com.lorratec.model.LesionThumbnail;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerProtocol;
import com.lorratec.model.MeasureTrackerVisibilityMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.measure.tms.service.MeasureService;
import lorratec.service.MomoRMIImpl;
import lorratec.util.LorratecDBException;

/**
 * Stateless apart from the three collaborators, so every public method issues its own queries
 * against whatever store is currently set.
 */
public class MeasureTrackerDAO {

    /**
     * Shared logger for the measure tracker category; debug messages are built only when debug is
     * enabled, because some of them look up user instances.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /**
     * Upper bound on how many elIDs go into one IN (...) list in getMultipleSumUpMeasureTracker;
     * larger inputs are split into consecutive batches of this size.
     */
    private static final int MAX_NUMBER_OF_DOCID_BY_QUERY = 1000;

    /**
     * Sentinel passed in place of a real user UID to getSumUpMeasureTracker so that PRIVATE
     * trackers of every user are selected, not only the caller's.
     */
    private static final String USER_WITH_MGMT_PERMISSION = "USER_WITH_MGMT_PERMISSION";

    /**
     * Required store; setDatabase rejects null, so every method can use it without checking.
     */
    private LorratecDatabaseStoreInterface db;
    /**
     * Optional: when null, lesions are read without a measure and saving a lesion skips storing
     * its measure.
     */
    private MeasureService measureService;
    private MeasureTrackerThumbnailManager thumbnailManager;

    /**
     * Goes through setDatabase so the null check on the store also applies at construction; the
     * two services may be null.
     */
    public MeasureTrackerDAO(final LorratecDatabaseStoreInterface db, final MeasureService measureService, final MeasureTrackerThumbnailManager thumbnailManager) {
        setDatabase(db);
        this.measureService = measureService;
        this.thumbnailManager = thumbnailManager;
    }

    /**
     * Lets the store be swapped after construction; a null store throws IllegalArgumentException
     * and leaves the previous one in place.
     */
    public void setDatabase(final LorratecDatabaseStoreInterface db) {
        if (db == null) {
            throw new IllegalArgumentException("The provided LorratecDatabaseInterface cannot be null !");
        }
        this.db = db;
    }

    /**
     * Maps the current row of a MeasureTracker result set to a model without moving the cursor, so
     * callers must have called next() first. With satellite true it also loads every live entry
     * and, through that, every lesion, which costs one query per entry plus one measure and
     * thumbnail lookup per lesion. With satellite false only the tracker columns are filled.
     */
    private MeasureTrackerDataModel getMeasureTrackerFromResultSet(final ResultSet result, final boolean satellite,
                                                                   Patient patient) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        if (result == null) return null;
        final MeasureTrackerDataModel mtModel = new MeasureTrackerDataModel();
        // When the caller already holds the patient it is reused; otherwise the patient is loaded
        // from the row's patientI column.
        if (patient == null) {
            patient = getPatient(result.getInt("patientI"));
        }
        mtModel.setId(result.getString("measureTrackerId"));
        // Enum.valueOf throws when the stored protocol or tracker_mode text is null or not a
        // constant name, so such a row aborts the whole read.
        mtModel.setProtocol(MeasureTrackerProtocol.valueOf(result.getString("protocol")));
        mtModel.setDescription(result.getString("description"));
        mtModel.setBeginDate(util_2.getCalendarFromString(result.getString("beginDate"), 0));
        mtModel.setEndDate(util_2.getCalendarFromString(result.getString("endDate"), 0));
        mtModel.setPatient(patient);
        mtModel.setTrackerVisibilityMode(MeasureTrackerVisibilityMode.valueOf(result.getString("tracker_mode")));

        // Only resolve the user instance when a UID is stored
        String userInstanceUID = result.getString("userinstance_uid");
        // Stays null for rows without a stored UID, which saveMeasureTracker treats as an unknown
        // owner.
        UserInstance userInstance = null;
        if (userInstanceUID != null) {
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(result.getString("userinstance_uid"));
        }
        mtModel.setUserInstance(userInstance);

        // Entries are loaded only on request; list views built by getSumUpMeasureTracker pass
        // false and get modalities instead.
        if (satellite) {
            mtModel.setEntries(getMeasureEntryFromMeasureTrackerId(mtModel.getId()));
        }
        return mtModel;
    }

    /**
     * Returns the entries of one tracker whose deleteDate is still null, each with its live
     * lesions loaded, in the order the database returns them.
     */
    private List<MeasureTrackerEntry> getMeasureEntryFromMeasureTrackerId(final String measureTrackerId) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final String queryTrackerEntries = "SELECT * FROM MeasureTrackerEntry WHERE measureTrackerId = " + util_2.Quote(measureTrackerId) + " AND deleteDate is null";
        final ResultSet resultEntries = db.executeQuery(queryTrackerEntries);
        final List<MeasureTrackerEntry> results = new ArrayList<>();
        while (resultEntries.next()) {
            final MeasureTrackerEntry entry = new MeasureTrackerEntry();
            entry.setId(resultEntries.getString("trackerEntryId"));
            // isBaseline is stored as an integer; only the value 1 means baseline, so 0 or any
            // other number reads as false.
            entry.setBaseline(resultEntries.getInt("isBaseline") == 1);
            entry.setEntryDate(util_2.getCalendarFromString(resultEntries.getString("entryDate"), 0));
            entry.setLesions(getLesionFromMeasureEntry(entry.getId()));
            results.add(entry);
        }
        return results;
    }

    /**
     * Builds the live lesions of one entry, attaching each lesion's measure and thumbnail when the
     * matching service is present, then sorts the list by the lesion's own natural ordering.
     */
    private List<MeasureTrackerLesion> getLesionFromMeasureEntry(final String entryId) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final String queryTrackerLesions = "SELECT * FROM MeasureTrackerLesion WHERE trackerEntryId = " + util_2.Quote(entryId) + " AND deleteDate is null";
        final ResultSet resultLesions = db.executeQuery(queryTrackerLesions);
        final List<MeasureTrackerLesion> results = new ArrayList<>();
        while (resultLesions.next()) {
            // Measure and thumbnail stay null when their service is absent, and the lesion is
            // still built with them.
            MeasureDataModel measure = null;
            if (measureService != null) {
                measure = measureService.getMeasure(resultLesions.getString("measureId"));
            }
            LesionThumbnail thumb = null;
            if (thumbnailManager != null) {
                thumb = thumbnailManager.getThumbnail(resultLesions.getString("thumbnailUrl"));
            }

            final MeasureTrackerLesion lesion = new MeasureTrackerLesion(measure, thumb);
            lesion.setId(resultLesions.getString("lesionId"));
            lesion.setName(resultLesions.getString("name"));
            lesion.setPosition(resultLesions.getInt("position"));
            lesion.setTarget(resultLesions.getInt("isTarget") == 1);
            lesion.setModality(resultLesions.getString("modality"));
            results.add(lesion);
        }
        // An empty list is returned as is, so an entry without lesions yields an empty list rather
        // than null.
        if (!results.isEmpty()) {
            Collections.sort(results);
        }
        return results;
    }

    /**
     * Upserts one lesion under the given entry id, storing its thumbnail and measure through the
     * services first. Because the update branch also rewrites trackerEntryId and clears
     * deleteDate, saving an existing lesion id under another entry moves it there and revives it
     * if it was soft-deleted.
     */
    private void saveLesion(final MeasureTrackerLesion lesion, final String measureTrackerEntryId) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final int isTarget = lesion.isTarget() ? 1 : 0;
        // The thumbnail is handed over even when null; what the manager does with a null thumbnail
        // is up to it.
        if (thumbnailManager != null) {
            thumbnailManager.saveThumbnail(lesion.getThumbnail());
        }

        if (measureService != null) {
            measureService.saveMeasure(lesion.getMeasure(), db);
        }

        final StringBuilder query = new StringBuilder();
        // A new lesion gets a random UUID, written back into the model so later saves of the same
        // object hit the same row through ON DUPLICATE KEY.
        if (lesion.getId() == null) {
            lesion.setId(UUID.randomUUID().toString());
        }
        // MySQL-style upsert. A missing thumbnail or measure is stored as a single space rather
        // than NULL, while a missing modality is written as an unquoted SQL NULL; deleteDate is
        // always reset to null.
        query.append("INSERT INTO MeasureTrackerLesion(")
                .append("lesionId,")
                .append("trackerEntryId,")
                .append("name,")
                .append("thumbnailUrl,")
                .append("measureId,")
                .append("position,")
                .append("isTarget,")
                .append("deleteDate,")
                .append("modality")
                .append(") VALUES(")
                .append(util_2.Quote(lesion.getId())).append(",")
                .append(util_2.Quote(measureTrackerEntryId)).append(",")
                .append(util_2.Quote(lesion.getName())).append(",")
                .append(util_2.Quote(lesion.getThumbnail() == null ? " " : lesion.getThumbnail().getUrl())).append(",")
                .append(util_2.Quote(lesion.getMeasure() == null ? " " : lesion.getMeasure().getMeasureId())).append(",")
                .append(String.valueOf(lesion.getPosition())).append(",")
                .append(String.valueOf(isTarget)).append(",")
                .append("null,")
                .append(lesion.getModality() == null ? "NULL" : util_2.Quote(lesion.getModality()))
                .append(") ")
                .append("ON DUPLICATE KEY UPDATE ")
                .append("name = ").append(util_2.Quote(lesion.getName())).append(", ")
                .append("trackerEntryId = ").append(util_2.Quote(measureTrackerEntryId)).append(", ")
                .append("thumbnailUrl = ").append(util_2.Quote(lesion.getThumbnail() == null ? " " : lesion.getThumbnail().getUrl())).append(", ")
                .append("measureId = ").append(util_2.Quote(lesion.getMeasure() == null ? " " : lesion.getMeasure().getMeasureId())).append(", ")
                .append("position = ").append(String.valueOf(lesion.getPosition())).append(", ")
                .append("isTarget = ").append(String.valueOf(isTarget)).append(", ")
                .append("deleteDate = null").append(", ")
                .append("modality = ").append(lesion.getModality() == null ? "NULL" : util_2.Quote(lesion.getModality()));
        db.executeUpdate(query.toString());
    }

    /**
     * Upserts one entry under the given tracker and then rewrites its lesions. The update branch
     * leaves measureTrackerId unchanged, so an existing entry id keeps its original tracker.
     */
    private void saveMeasureTrackerEntry(final MeasureTrackerEntry entry, final String measureTrackerId) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final int isBaseLine = entry.isBaseline() ? 1 : 0;
        final StringBuilder query = new StringBuilder();
        // Generated ids are written back into the entry so saveLesion and later saves use the same
        // key.
        if (entry.getId() == null) {
            entry.setId(UUID.randomUUID().toString());
        }
        // Re-saving an existing entry updates its baseline flag and date and clears deleteDate,
        // which undoes the soft delete done by saveMeasureTracker just before.
        query.append("INSERT INTO MeasureTrackerEntry(")
                .append("trackerEntryId,")
                .append("measureTrackerId,")
                .append("isBaseline,")
                .append("entryDate,")
                .append("deleteDate")
                .append(") VALUES(")
                .append(util_2.Quote(entry.getId())).append(",")
                .append(util_2.Quote(measureTrackerId)).append(",")
                .append(String.valueOf(isBaseLine)).append(",")
                .append(util_2.Quote(util_2.getStringFromCalendar(entry.getEntryDate(), 0))).append(",")
                .append("null) ")
                .append("ON DUPLICATE KEY UPDATE ")
                .append("isBaseline = ").append(String.valueOf(isBaseLine)).append(", ")
                .append("entryDate = ").append(util_2.Quote(util_2.getStringFromCalendar(entry.getEntryDate(), 0))).append(", ")
                .append("deleteDate = null");

        db.executeUpdate(query.toString());

        // Marks every lesion of this entry deleted before re-saving; lesions still in the model
        // are revived by saveLesion, and those removed from the model stay deleted. Reversing the
        // two steps would delete the lesions just saved.
        final String deleteQuery = "UPDATE MeasureTrackerLesion SET deleteDate = NOW() WHERE trackerEntryId = " + util_2.Quote(entry.getId());

        db.executeUpdate(deleteQuery);

        // Each lesion is stored with this entry's id, which is now non-null even for a new entry.
        for (final MeasureTrackerLesion lesion : entry.getLesions()) {
            saveLesion(lesion, entry.getId());
        }
    }

    /**
     * Persists a whole tracker tree. It resolves the patient's database key, upserts the tracker
     * row, soft-deletes all its entries, re-saves the model's entries (each re-saving its lesions)
     * and finally touches the patient's last-modification date. If the patient cannot be resolved
     * nothing is written and the method returns silently.
     */
    public void saveMeasureTracker(final MeasureTrackerDataModel model) throws SQLException, NoDBconnectionException, ThumbnailManagerException, LorratecDBException {
        final StringBuilder query = new StringBuilder();
        // -1 comes from getPatientI when no stored patient matches the identifiers, name and birth
        // date.
        final int patientI = getPatientI(model.getPatient());
        if (patientI == -1) {
            return;
        }
        // The resolved key is written into the model's patient so the INSERT below and
        // updatePatientLastModifDate use it.
        model.getPatient().setPatientI(patientI);
        // A new tracker gets a random UUID, kept in the model so callers can refer to the saved
        // row.
        if (model.getId() == null) {
            model.setId(UUID.randomUUID().toString());
        }

        final String trackerID = model.getId();
        // Inside this method the literal text "NULL" marks "no user given"; the checks below
        // compare against it, and it is also the value quoted into the statement when no UID is
        // known.
        String userInstanceUID = model.getUserInstanceUID() == null ? "NULL" : model.getUserInstanceUID();
        // A tracker without a visibility mode is saved as PUBLIC unless the stored row supplies
        // one below.
        String trackerVisibilityMode = model.getTrackerVisibilityMode() == null ? MeasureTrackerVisibilityMode.PUBLIC.name() : model.getTrackerVisibilityMode().name();

        if (LOGGER.isDebugEnabled()) {
            String extraInfo;
            if (userInstanceUID.equals("NULL")) {
                extraInfo = "for an unknown user (probably a preMFUv3 tracker model)";
            } else {
                UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                extraInfo = "for user [uid: " + userInstanceUID + " / login: " + userInstance.getLogin() + ", (" + userInstance.getName() + ")]";
            }
            LOGGER.debug("Saving tracker '" + trackerID + "' " + extraInfo + " in mode '" + trackerVisibilityMode + "'");
        }

        // Get previous values of UserInstanceUID
        MeasureTrackerDataModel fullModel = getMeasureTracker(trackerID);
        // Merges with what is already stored, read regardless of its deleteDate. Example: the
        // model has no UID, and the stored row has UID "u1" in PRIVATE mode. Step A copies "u1",
        // so step B's condition is false and the model's mode (or the PUBLIC default) is written.
        // The stored mode is kept only when neither the model nor the stored row has a UID.
        if (fullModel != null) {
            // A. UserInstanceUID
            String userInstanceUIDFullModel = fullModel.getUserInstanceUID();
            // A UID given in the model always wins; only a missing one is filled from the stored
            // row.
            if (userInstanceUID.equals("NULL") && userInstanceUIDFullModel != null) {
                userInstanceUID = userInstanceUIDFullModel;
            }
            // B. TrackerVisibilityMode
            MeasureTrackerVisibilityMode trackerVisibilityModeFullModel = fullModel.getTrackerVisibilityMode();
            // Tested after step A, so this branch is reached only when the stored row also has no
            // UID.
            if (userInstanceUID.equals("NULL") && trackerVisibilityModeFullModel != null) {
                trackerVisibilityMode = trackerVisibilityModeFullModel.name();
            }
        }

        // On a new id all columns are inserted. On an existing id every column except patientI is
        // overwritten, so the tracker's patient is changed only by mergeMeasureTrackers.
        query.append("INSERT INTO MeasureTracker(")
                .append("measureTrackerId,")
                .append("patientI,")
                .append("protocol,")
                .append("beginDate,")
                .append("endDate,")
                .append("description,")
                .append("tracker_mode,")
                .append("userinstance_uid")
                .append(") VALUES(")
                .append(util_2.Quote(trackerID)).append(",")
                .append(util_2.Quote(model.getPatient().getPatientI())).append(",")
                .append(util_2.Quote(model.getProtocol().name())).append(",")
                .append(util_2.Quote(util_2.getStringFromCalendar(model.getBeginDate(), 0))).append(",")
                .append(util_2.Quote(util_2.getStringFromCalendar(model.getEndDate(), 0))).append(",")
                .append(util_2.Quote(model.getDescription())).append(",")
                .append(util_2.Quote(trackerVisibilityMode)).append(",")
                .append(util_2.Quote(userInstanceUID)).append(") ")
                .append("ON DUPLICATE KEY UPDATE ")
                .append("protocol = ").append(util_2.Quote(model.getProtocol().name())).append(", ")
                .append("beginDate = ").append(util_2.Quote(util_2.getStringFromCalendar(model.getBeginDate(), 0))).append(", ")
                .append("endDate = ").append(util_2.Quote(util_2.getStringFromCalendar(model.getEndDate(), 0))).append(", ")
                .append("description = ").append(util_2.Quote(model.getDescription())).append(", ")
                .append("tracker_mode = ").append(util_2.Quote(trackerVisibilityMode)).append(", ")
                .append("userinstance_uid = ").append(util_2.Quote(userInstanceUID));

        db.executeUpdate(query.toString());

        // Soft-deletes every entry of the tracker so that entries removed from the model stay
        // deleted once the loop below revives the remaining ones; must run before the loop.
        final String deleteQuery = "UPDATE MeasureTrackerEntry SET deleteDate = NOW() WHERE measureTrackerId = " + util_2.Quote(model.getId());
        db.executeUpdate(deleteQuery);

        // Each entry also rewrites its own lesions, so one save issues queries for every entry and
        // lesion in the model.
        for (final MeasureTrackerEntry entry : model.getEntries()) {
            saveMeasureTrackerEntry(entry, model.getId());
        }
        // Runs last, after all rows are written, on the patient whose key was set above.
        db.updatePatientLastModifDate(model.getPatient());
    }

    /**
     * Keeps one measuretracker_last_used row per user and patient pointing at the tracker the user
     * last worked on. A finished model that is the recorded one removes the row; a missing row is
     * created only for an unfinished model. A null model, an empty UID or an unresolvable patient
     * only logs and returns.
     */
    public void updateLastUsedMeasureTracker(final MeasureTrackerDataModel model, final String userInstanceUID) throws SQLException, NoDBconnectionException {
        if (model == null) {
            LOGGER.info("Model is null");
            return;
        }

        if (StringUtils.isEmpty(userInstanceUID)) {
            LOGGER.info("Update last used measure tracker (" + model.getDisplayName(false) + ") not possible UserInstanceUID not defined");
            return;
        }

        StringBuilder query = new StringBuilder();

        // Needed because the last-used table is keyed by user and tracker, and the patient is
        // reached only through the join on measuretracker.
        final int patientI = getPatientI(model.getPatient());
        if (patientI == -1) {
            LOGGER.warn("No patientI found for patient: " + model.getPatient());
            return;
        }

        // Selects the user's last-used row for any tracker of this patient; only the first
        // returned row is used.
        query.append("SELECT measuretracker_last_used.* FROM measuretracker_last_used INNER JOIN measuretracker ON measuretracker_last_used.measuretracker_id = measuretracker.measureTrackerId");
        query.append(" WHERE measuretracker.patientI = ").append(patientI);
        query.append(" AND measuretracker_last_used.userinstance_uid = ").append(util_2.Quote(userInstanceUID));

        ResultSet result = db.executeQuery(query.toString());

        // Columns are read by table-qualified label, matching the select list of the join above.
        if (result.next()) {
            int measureTrackerLastUsedId = result.getInt("measuretracker_last_used.id");
            String measureTrackerId = result.getString("measuretracker_last_used.measuretracker_id");

            // A row id of 0 or less is treated as no usable row and nothing is changed.
            if (measureTrackerLastUsedId > 0) {
                StringBuilder changeQuery = new StringBuilder();

                // Closing tracker of current user
                if (model.isFinished() && model.getId().equals(measureTrackerId)) {
                    if (LOGGER.isDebugEnabled()) {
                        UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                        LOGGER.debug("Deleting last used measure tracker of user [" + userInstance.getLogin() + " (" + userInstance.getName() + ")] with patient ID '" + patientI + "' because measure tracker ID '" + measureTrackerLastUsedId + "' has been closed");
                    }
                    // Closing the recorded tracker drops the user's last-used row for this
                    // patient, so getLastUsedMeasureTracker then returns null.
                    changeQuery.append("DELETE FROM measuretracker_last_used WHERE id = ").append(measureTrackerLastUsedId);
                } else {
                    // Update the fact that the last used tracker for current user for this patient has been updated
                    String newMeasureTrackerId = model.getId();
                    if (LOGGER.isDebugEnabled()) {
                        UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                        LOGGER.debug("Updating last used measure tracker of user [" + userInstance.getLogin() + " (" + userInstance.getName() + ")] with patient ID '" + patientI + "' to tracker ID '" + newMeasureTrackerId + "'");
                    }
                    // In every other case the existing row is repointed at this model's id, which
                    // keeps a single row per user and patient.
                    changeQuery.append("UPDATE measuretracker_last_used SET measuretracker_id = ").append(util_2.Quote(newMeasureTrackerId)).append(" WHERE id = ").append(measureTrackerLastUsedId);
                }

                db.executeUpdate(changeQuery.toString());
            }
        } else {
            // With no existing row, a finished tracker is not recorded; an open one gets a new
            // row.
            if (!model.isFinished()) {
                StringBuilder insertQuery = new StringBuilder();
                insertQuery.append("INSERT INTO measuretracker_last_used SET measuretracker_id = ").append(util_2.Quote(model.getId())).append(", userinstance_uid = ").append(util_2.Quote(userInstanceUID));
                db.executeUpdate(insertQuery.toString());
            }
        }
    }

    /**
     * Moves a tracker from the patient of model to the patient of modelTarget. Both patients must
     * resolve to a database key and have a name, otherwise nothing happens. Only measureTrackerId
     * and patientI are written, and all entries of the moved tracker are then soft-deleted without
     * being re-saved here.
     */
    public void mergeMeasureTrackers(final MeasureTrackerDataModel model, final MeasureTrackerDataModel modelTarget) throws SQLException, NoDBconnectionException, LorratecDBException {
        final StringBuilder query = new StringBuilder();
        // The source patient is resolved only to check it and for the debug message; the rows are
        // keyed by tracker id.
        final int oldPatientI = getPatientI(model.getPatient());
        String patientName = model.getPatient().getName();
        if (oldPatientI == -1 || patientName == null) {
            return;
        }
        final int patientI = getPatientI(modelTarget.getPatient());
        String patientNameTarget = modelTarget.getPatient().getName();
        if (patientI == -1 || patientNameTarget == null) {
            return;
        }
        // The model now holds the target's Patient object, and setPatientI below writes into that
        // shared object.
        model.setPatient(modelTarget.getPatient());
        model.getPatient().setPatientI(patientI);
        if (model.getId() == null) {
            model.setId(UUID.randomUUID().toString());
        }

        // For an existing id only patientI changes; for a new id the other columns take their
        // table defaults.
        query.append("INSERT INTO MeasureTracker(")
                .append("measureTrackerId,")
                .append("patientI")
                .append(") VALUES(")
                .append(util_2.Quote(model.getId())).append(",")
                .append(util_2.Quote(model.getPatient().getPatientI())).append(") ")
                .append("ON DUPLICATE KEY UPDATE ")
                .append("patientI = ").append(util_2.Quote(model.getPatient().getPatientI()));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("MeasureTrackerDAO : Merging MeasureTracker (" + model.getId() + ") from merged patient ('" + patientName + "' #" + oldPatientI + ") with MeasureTracker (" + modelTarget.getId() + ") from merged patient ('" + patientNameTarget + "' #" + patientI + ")");
        }

        // modelTarget contributes only its patient here; its own tracker row and entries are left
        // untouched.
        db.executeUpdate(query.toString());
        // Entries of the moved tracker are marked deleted; the tracker row itself stays live under
        // the new patient.
        final String deleteQuery = "UPDATE MeasureTrackerEntry SET deleteDate = NOW() WHERE measureTrackerId = " + util_2.Quote(model.getId());
        db.executeUpdate(deleteQuery);
        db.updatePatientLastModifDate(model.getPatient());
    }

    /**
     * Returns the fully loaded tracker with the latest begin date among those the user may see for
     * this patient, or null when none is visible. The list entries carry no entries, so the chosen
     * one is reloaded through getMeasureTracker.
     */
    public MeasureTrackerDataModel getLastMeasureTracker(String userInstanceUID, final Patient patient) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        List<MeasureTrackerDataModel> sumUpMeasureTracker = getSumUpMeasureTracker(patient, userInstanceUID);
        if (sumUpMeasureTracker != null && !sumUpMeasureTracker.isEmpty()) {
            // Strict after() keeps the earlier list element on equal begin dates, so for ties the
            // first row returned by the database wins.
            MeasureTrackerDataModel lastMeasureTrackerDataModel = sumUpMeasureTracker.get(0);
            for (MeasureTrackerDataModel measureTrackerDataModel : sumUpMeasureTracker) {
                if (measureTrackerDataModel.getBeginDate().after(lastMeasureTrackerDataModel.getBeginDate())) {
                    lastMeasureTrackerDataModel = measureTrackerDataModel;
                }
            }
            // The reload by id fills entries and lesions and re-reads the patient from the row
            // instead of using the given one.
            if (lastMeasureTrackerDataModel != null) {
                lastMeasureTrackerDataModel = getMeasureTracker(lastMeasureTrackerDataModel.getId());
            }
            return lastMeasureTrackerDataModel;
        }
        return null;
    }

    /**
     * Looks up the last-used tracker of each patient for one user. Patients without such a tracker
     * are absent from the map, and a null or empty set or UID only logs a warning and yields an
     * empty map.
     */
    public Map<Patient, MeasureTrackerDataModel> getMultipleLastUsedMeasureTracker(String userInstanceUID, Set<Patient> patients) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        Map<Patient, MeasureTrackerDataModel> resultMap = new HashMap<>();
        if (patients != null && !patients.isEmpty()) {
            if (userInstanceUID != null && !userInstanceUID.isEmpty()) {
                for (Patient patient : patients) {
                    // One join query per patient, plus the full entry and lesion loading for each
                    // hit.
                    MeasureTrackerDataModel mtModel = getLastUsedMeasureTracker(userInstanceUID, patient);
                    if (mtModel != null) {
                        resultMap.put(patient, mtModel);
                    }
                }
            } else {
                LOGGER.warn("Can't get last used measure tracker when userInstanceUID is null or empty");
            }
        } else {
            LOGGER.warn("Can't get last used measure tracker when patients is null or empty");
        }
        return resultMap;
    }

    /**
     * Returns the tracker recorded in measuretracker_last_used for this user and patient, fully
     * loaded with entries and lesions, or null when there is none. The row is matched regardless
     * of the tracker's deleteDate.
     */
    public MeasureTrackerDataModel getLastUsedMeasureTracker(String userInstanceUID, Patient patient) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        StringBuilder query = new StringBuilder();
        final int patientI = getPatientI(patient);
        query.append("SELECT measuretracker.* FROM measuretracker INNER JOIN measuretracker_last_used ON measuretracker.measureTrackerId = measuretracker_last_used.measuretracker_id");
        query.append(" WHERE measuretracker.patientI = ").append(patientI);
        // String.valueOf turns a null UID into the text "null" before quoting, so the query is
        // still built.
        query.append(" AND measuretracker_last_used.userinstance_uid = ").append(util_2.Quote(String.valueOf(userInstanceUID)));

        ResultSet result = db.executeQuery(query.toString());

        // Only the first matching row is mapped; updateLastUsedMeasureTracker keeps at most one
        // per user and patient.
        if (!result.next()) return null;

        // The given patient is passed in, so the builder does not load it from patientI.
        final MeasureTrackerDataModel mtModel = getMeasureTrackerFromResultSet(result, true, patient);
        mtModel.setPatient(patient);
        return mtModel;
    }


    /**
     * Loads one tracker by id with all its live entries and lesions, or null if no row has that
     * id. The tracker row is matched whatever its deleteDate, which lets saveMeasureTracker read
     * previous values even for a deleted tracker.
     */
    public MeasureTrackerDataModel getMeasureTracker(final String measureTrackerId) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM MeasureTracker WHERE measureTrackerId = ").append(util_2.Quote(measureTrackerId));
        final ResultSet result = db.executeQuery(query.toString());
        if (!result.next()) return null;

        // The patient is read from the row's patientI because none is supplied here.
        final MeasureTrackerDataModel mtModel = getMeasureTrackerFromResultSet(result, true, null);

        return mtModel;
    }

    /**
     * Lists the live trackers of every stored patient matching this patient under the configured
     * identification keys, filtered by visibility. Each model has its modalities set but no
     * entries, and all of them carry the given patient object even when the row belongs to another
     * matching patientI.
     */
    public List<MeasureTrackerDataModel> getSumUpMeasureTracker(final Patient patient, final String userInstanceUID) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        final List<MeasureTrackerDataModel> results = new ArrayList<>();
        final List<Integer> patientIs = getCorrespondingPatientIs(patient);
        // When no stored patient matches, no query is run and an empty list is returned.
        if (!patientIs.isEmpty()) {
            StringBuilder query = new StringBuilder("SELECT * FROM MeasureTracker WHERE ");

            // Sentinel: PUBLIC plus every PRIVATE tracker. A non-empty UID: PUBLIC plus PRIVATE
            // trackers owned by that UID. Null or empty: PUBLIC only. Rows in any other mode are
            // never returned.
            if (USER_WITH_MGMT_PERMISSION.equals(userInstanceUID)) {
                query.append("((tracker_mode = 'PUBLIC') || (tracker_mode = 'PRIVATE')) ");
            } else if (StringUtils.isNotEmpty(userInstanceUID)) {
                query.append("((tracker_mode = 'PUBLIC') || ((tracker_mode = 'PRIVATE') AND (userinstance_uid = ").append(util_2.Quote(userInstanceUID)).append("))) ");
            } else {
                query.append("(tracker_mode = 'PUBLIC') ");
            }
            // The matching patient keys are joined into the IN list; the list is never empty at
            // this point.
            query.append("AND patientI IN (" + StringUtils.join(patientIs, ",") + ") AND deleteDate IS NULL");

            final ResultSet result = db.executeQuery(query.toString());

            while (result.next()) {
                // satellite is false so entries are not loaded; modalities cost one extra query
                // per tracker.
                final MeasureTrackerDataModel mtModel = getMeasureTrackerFromResultSet(result, false, patient);
                mtModel.setModalities(getModalitysFromMeasureTracker(mtModel.getId()));

                mtModel.setPatient(patient);

                results.add(mtModel);
            }
        }

        return results;
    }

    /**
     * Return modality for a measuretracker.
     *
     * @param measureTrackerId
     * @return Set of modalities corresponding to the measuretracker.
     */
    private Set<String> getModalitysFromMeasureTracker(final String measureTrackerId) throws SQLException, NoDBconnectionException {
        // A null, empty or blank id yields an empty set without querying.
        final Set<String> resultSet = new HashSet<>();
        if (measureTrackerId != null && !measureTrackerId.isEmpty() && !measureTrackerId.isBlank()) {
            // Collects distinct modalities over every entry and lesion of the tracker; neither
            // table is filtered on deleteDate here, so soft-deleted lesions also contribute.
            String query = "SELECT DISTINCT measuretrackerlesion.modality FROM measuretrackerentry, measuretrackerlesion "
                    + "WHERE measuretrackerentry.measuretrackerId = " + util_2.Quote(measureTrackerId) + " "
                    + "AND measuretrackerlesion.trackerentryId = measuretrackerentry.trackerentryId";
            ResultSet result = db.executeQuery(query);
            while (result.next()) {
                resultSet.add(result.getString("measuretrackerlesion.modality"));
            }
        }
        return resultSet;
    }


    /**
     * This method is used to get the patient and matching {@link MeasureTrackerDataModel}s for given docIds.<br/>
     * If an exception is caught during a remote search, it is logged and the results gathered so far are kept.
     *
     * @param docIds                       The keys for the search.
     * @param forwardRemote                {@link Boolean} telling whether docIds unknown on this server are searched on the remote servers.
     * @param momoRMIImpl                  {@link MomoRMIImpl} used to forward the request on remote server (if authorized)
     * @param userInstanceUID              UID used to filter the selected data
     * @param userWithManagementPermission {@link Boolean} used to know if the search come from a user with the right to manage multiple OP without this right, the data set will show the
     *                                     following:<br/>
     *                                     <ul>
     *                                     <li>User will see all the PUBLIC protocols</li>
     *                                     <li>User will see all the PRIVATE protocols he has created</li>
     *                                     </ul>
     *                                     However, if the user has the right "Gestion multiples OP", it will see everything :
     *                                     <ul>
     *                                     <li>all the PUBLIC protocols</li>
     *                                     <li>all the "PRIVATE" protocols (whatever the own he is)</li>
     *                                     </ul>
     * @param fromExternalServer           {@link Boolean} allowing external server to query this server for {@link MeasureTrackerDataModel} using the docID of a measure on
     *                                     their own server; such docIds are used as they are, otherwise ".1" is appended to each of them.
     * @return A {@link Map} containing the search result or an empty {@link Map} if nothing has been found.
     */
    public Map<Patient, List<MeasureTrackerDataModel>> getMultipleSumUpMeasureTracker(final List<String> docIds, final boolean forwardRemote, final MomoRMIImpl momoRMIImpl,
                                                                                        String userInstanceUID, final boolean userWithManagementPermission, final boolean fromExternalServer) throws SQLException, NoDBconnectionException, ThumbnailManagerException {
        // Stays empty when docIds is null or empty; otherwise it is filled from local results and
        // then, if allowed, from remote answers.
        Map<Patient, List<MeasureTrackerDataModel>> resultList = new HashMap<>();
        if (docIds != null && !docIds.isEmpty()) {
            // patientI values already answered, so each patient's trackers are fetched at most
            // once; a patient is added only when trackers were found.
            Collection<Integer> patients = new HashSet<>();
            List<String> allElIds = new ArrayList<>();

            // If docID from external this step has already been done
            if (!fromExternalServer) {
                // Local docIds are turned into elIDs by appending ".1", e.g. "123" becomes
                // "123.1"; external callers already send elIDs.
                for (String docId : docIds) {
                    String allElId = docId + ".1";
                    allElIds.add(allElId);
                }
            } else {
                // The caller's list is used directly and is later copied, not changed, when
                // unknown ids are computed.
                allElIds = docIds;
            }
            List<String> knownElIds = new ArrayList<>();
            // Query the docIds in batches of MAX_NUMBER_OF_DOCID_BY_QUERY
            int nbMax = MAX_NUMBER_OF_DOCID_BY_QUERY;
            // Runs floor(size / 1000) + 1 times. For 2500 ids: floor(2.5) = 2, so batches cover
            // indexes 0-999, 1000-1999 and 2000-2499. For exactly 2000 ids the third pass finds no
            // id and leaves the loop through the break below.
            for (int i = 0; i <= Math.floor((float) allElIds.size() / nbMax); i++) {
                StringBuilder sb = new StringBuilder();
                int beginId = i * nbMax;
                sb.append("SELECT m.patientI, m.elID FROM mmel m ");
                sb.append("WHERE m.elID IN (");
                boolean isFirst = true;
                // The bound k < size keeps the last batch short instead of reading past the end.
                for (int k = beginId; k < (beginId + nbMax) && k < allElIds.size(); k++) {
                    if (!isFirst) {
                        sb.append(",");
                    }
                    sb.append(util_2.Quote(String.valueOf(allElIds.get(k))));
                    isFirst = false;
                }
                sb.append(")");
                // An empty batch would produce "IN ()"; leaving the loop before running it avoids
                // that query.
                if (isFirst) {
                    break;
                }
                ResultSet result = db.executeQuery(sb.toString());
                while (result.next()) {
                    final int patientI = result.getInt("patientI");
                    final String elId = result.getString("elID");
                    knownElIds.add(elId);
                    // A patient whose trackers were all filtered out is not recorded, so another
                    // matching elID of the same patient queries it again.
                    if (!patients.contains(patientI)) {
                        final Patient patient = getPatient(patientI);
                        // Users with management permissions see the trackers of all users
                        if (userWithManagementPermission) {
                            // The UID is replaced by the sentinel so getSumUpMeasureTracker
                            // selects PRIVATE trackers of all users.
                            userInstanceUID = USER_WITH_MGMT_PERMISSION;
                        }

                        // Get {@link MeasureTrackerDataModel}s
                        List<MeasureTrackerDataModel> queriedTrackers = getSumUpMeasureTracker(patient, userInstanceUID);

                        // Conssolidate previous results if needed
                        List<MeasureTrackerDataModel> trackers = resultList.get(patient);
                        // Appends to a list already stored for an equal Patient key; an empty
                        // query result becomes null and is not stored.
                        if ((trackers != null) && (queriedTrackers.size() > 0)) {
                            trackers.addAll(queriedTrackers);
                        } else {
                            trackers = (queriedTrackers.size() == 0) ? null : queriedTrackers;
                        }

                        // Save results
                        if (trackers != null) {
                            // Keyed by the Patient object, so merging later relies on Patient
                            // equality and hashing.
                            resultList.put(patient, trackers);
                            patients.add(patientI);
                        }
                    }
                }
            }

            // Every requested elID that the mmel query did not return, with duplicates in the
            // input kept.
            List<String> unknownElIds = new ArrayList<String>(allElIds);
            unknownElIds.removeAll(knownElIds);
            if (unknownElIds != null && !unknownElIds.isEmpty()) {
                LOGGER.debug("MeasureTrackerDAO : Some docIds (" + unknownElIds.size() + ") are unknown on this server.");
                // If the request may be forwarded to the remote servers
                if (forwardRemote) {
                    // Prepare the forwarded request
                    Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
                    // The unknown elIDs are sent with the remote-search flag set, and the
                    // recipient receives them as elIDs through its fromExternalServer path.
                    LoadMultipleSumUpMeasureTrackerMessage forwardMsg = new LoadMultipleSumUpMeasureTrackerMessage(unknownElIds, false, null, userWithManagementPermission, null, userInstanceUID);
                    forwardMsg.isForRemoteSearch(true);
                    // Servers are asked one after another; each answer is merged into the map
                    // before the next one.
                    for (RemoteServer remote : remoteServers) {
                        try {
                            LoadMultipleSumUpMeasureTrackerMessage answer = (LoadMultipleSumUpMeasureTrackerMessage) momoRMIImpl.getRemoteServerMomo(remote.getLorratecName()).sendMessage(forwardMsg);
                            LOGGER.debug("MeasureTrackerDAO : Performing remote query to get unknown docIds on server [" + remote.getLorratecName() + "].");
                            // Save results
                            resultList = consolidateMapSumUp(resultList, answer.getMeasureTrackerDataModels());
                        } catch (Exception e) {
                            // A failing server is logged and skipped, so the results from this
                            // server and from the other servers are still returned.
                            LOGGER.error("MeasureTrackerDAO : Error during the remote search for the sum up.", e);
                        }
                    }
                } else {
                    LOGGER.debug("MeasureTrackerDAO : Unable to search the unknown docIds on remote server because multiple OP aren't allowed.");
                }
            } else {
                LOGGER.debug("MeasureTrackerDAO : All the provided docIds are known by the server.");
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Merges remote results into toFill and returns it; a null toFill or an empty toAdd leaves it
     * unchanged. For a patient already holding a non-empty list the remote trackers are appended
     * to that same list object; otherwise the remote list replaces the entry.
     */
    private static Map<Patient, List<MeasureTrackerDataModel>> consolidateMapSumUp(Map<Patient, List<MeasureTrackerDataModel>> toFill, final Map<Patient, List<MeasureTrackerDataModel>> toAdd) {
        if (toFill != null && toAdd != null && !toAdd.isEmpty()) {
            LOGGER.debug("MeasureTrackerDAO : Consolidate result with remote inforation : " + toAdd.size() + " patient(s) found.");
            for (Patient p : toAdd.keySet()) {
                List<MeasureTrackerDataModel> trackers = toFill.get(p);
                // Patient keys match only when Patient equality says the remote and local objects
                // are equal; otherwise the remote patient becomes a separate key.
                if (trackers != null && !trackers.isEmpty()) {
                    trackers.addAll(toAdd.get(p));
                } else {
                    trackers = toAdd.get(p);
                }
                toFill.put(p, trackers);
            }
        }
        return toFill;
    }

    /**
     * Soft-deletes the tracker, its entries and their lesions by stamping deleteDate, but removes
     * its last-used rows outright, then touches the patient's modification date.
     */
    public void deleteMeasureTracker(final MeasureTrackerDataModel model) throws SQLException, NoDBconnectionException, LorratecDBException {
        String query = "UPDATE MeasureTracker SET deleteDate = NOW() WHERE measureTrackerId = " + util_2.Quote(model.getId());
        db.executeUpdate(query);

        query = "UPDATE MeasureTrackerEntry SET deleteDate = NOW() WHERE measureTrackerId = " + util_2.Quote(model.getId());
        db.executeUpdate(query);

        // The subquery does not filter on deleteDate, so it still finds the entries deleted just
        // above and covers every lesion of the tracker.
        query = "UPDATE MeasureTrackerLesion SET deleteDate = NOW() WHERE trackerEntryId IN (SELECT trackerEntryId FROM MeasureTrackerEntry WHERE measureTrackerId = " + util_2.Quote(model.getId()) + ")";
        db.executeUpdate(query);

        // remove tracker from last used measure trackers table
        query = "DELETE FROM measuretracker_last_used WHERE measuretracker_id = " + util_2.Quote(model.getId());
        db.executeUpdate(query);
        db.updatePatientLastModifDate(model.getPatient());
    }


    /**
     * Finds the database key of the first stored patient matching the identifiers, formatted name
     * and birth date, or -1 when none matches.
     */
    private int getPatientI(final Patient patient) throws NoDBconnectionException {

        try {
            // With several matches only the first one returned by the store is used.
            List<Patient> patients = db.findPatientIFromIdentifiers(patient.getPersonIdentifiers(), patient.getFormattedName(), patient.getBirthDate());
            if (patients == null || patients.isEmpty()) {
                return -1;
            }
            return patients.get(0).getPatientI();
        } catch (LorratecDBException e) {
            // Database errors become IllegalArgumentException carrying only the message, so
            // callers do not receive them as declared checked exceptions.
            throw new IllegalArgumentException(e.getMessage());
        }
    }


    /**
     * Returns the patientI of every stored patient that matches this patient on all configured
     * identification keys joined with AND. The LEFT JOIN yields one row per identifier, so the
     * same patientI can appear more than once; getSumUpMeasureTracker uses the list only inside an
     * IN clause.
     */
    private List<Integer> getCorrespondingPatientIs(final Patient patient) throws SQLException, NoDBconnectionException {
        if (patient == null) throw new IllegalArgumentException("The provided patient cannot be null");
        // Reads a comma-separated key list from configuration, defaulting to name, birth date and
        // local id, which produces "name=... AND birthDate='...' AND patientI in (...)".
        List<String> keys = thisLorratecApplication.getListProperty("identification.patient.key", ",",
                "patient.name,patient.birthdate.date,patient.id");
        if (keys == null || keys.isEmpty()) {
            throw new IllegalArgumentException("The property identification.patient.key must contains at least a criteria");
        }
        final List<Integer> results = new ArrayList<>();
        // The WHERE clause is completed below; with the property guaranteed non-empty, at least
        // one criterion is always appended.
        String query = "SELECT patientI FROM patient LEFT JOIN PersonIdentifier USING (patientI) WHERE ";
        boolean isFirstCriteria = true;
        for (String key : keys) {
            if (!isFirstCriteria) {
                query += " AND ";
            }
            // The local id matches on the local or temporary issuer OID, the other id on the
            // global issuer OID or namespace; any other key throws IllegalArgumentException.
            switch (key) {
                case "patient.name":
                    query += "name=" + util_2.Quote(patient.getName());
                    break;
                case "patient.birthdate.date":
                    query += "birthDate='" + util_2.getStringFromDateCalendar(patient.getBirthDate(), 0) + "'";
                    break;
                case "patient.id":
                    query += "patientI in (SELECT patientI FROM personidentifier where personidentifier.value="
                            + util_2.Quote(patient.getPrimaryIdentifierValue())
                            + " AND (personidentifier.issuerOid =" + util_2.Quote(IssuerManager.getInstance().getLocal().oid)
                            + " OR personidentifier.issuerOid =" + util_2.Quote(IssuerManager.getInstance().getTemp().oid)
                            + "))";
                    break;
                case "patient.otherpatientid":
                    query += "patientI in (SELECT patientI FROM personidentifier where personidentifier.value="
                            + util_2.Quote(patient.getGlobalPatientIdValue())
                            + " AND (personidentifier.issuerOid =" + util_2.Quote(IssuerManager.getInstance().getGlobal().oid)
                            + " OR personidentifier.issuerName =" + util_2.Quote(IssuerManager.getInstance().getGlobal().namespace)
                            + "))"; // can Global id come from our application, if so we should use org.dcm4che.media.IdentifierType
                    break;
                default:
                    throw new IllegalArgumentException("The element [" + key + "] is not support as patient identification key");
            }
            isFirstCriteria = false;
        }
        // Reads the first column by index, which is patientI in the select list above.
        final ResultSet rs = db.executeQuery(query);
        while (rs.next()) {
            results.add(rs.getInt(1));
        }
        return results;
    }


    /**
     * Loads a patient by its database key, turning any failure into an SQLException that keeps the
     * original cause.
     */
    public Patient getPatient(final int patientI) throws SQLException {
        try {
            return db.getPatient(patientI);
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
