/*
 * Server-side facade for measure follow-up trackers, used as a lazily created singleton that
 * shares one MeasureService and one thumbnail manager across calls. Most methods build a throwaway
 * MeasureTrackerDAO over the caller's database handle, delegate to it, and return the result
 * stamped with this application's server name. Saves and merges also write an access-log entry,
 * and a failure there is logged but never aborts the operation. Deleting trackers reloads each
 * one, unlinks or deletes its measures, removes it, and then works out which element ids no longer
 * belong to any remaining tracker of the patient.
 */
package com.lorratec.server;

import com.lorratec.annotation.repository.converter.AnnotationResourceListConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.exception.MeasureTrackerException;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.MeasureTrackerDataModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ConnectionInfo;
import lorratec.service.MomoRMIImpl;
import lorratec.util.LorratecDBException;

/**
 * Server-side entry point for measure follow-up trackers. Each public call checks that the given
 * database is a LorratecDatabaseStoreInterface, builds a short-lived MeasureTrackerDAO on it, and
 * wraps failures in MeasureTrackerException.
 */
public class MeasureTrackerServer {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MeasureTrackerServer instance;

    /**
     * Shared by every DAO built here, and also used directly to save measures whose tracker label
     * is removed.
     */
    private MeasureService measure;

    /**
     * One thumbnail manager is handed to every DAO this server creates.
     */
    private MeasureTrackerThumbnailManager thumb;

    private MeasureTrackerServer() {
        this.measure = MeasureService.getInstance();
        this.thumb = new MeasureTrackerThumbnailManager();
    }

    /**
     * Lazily builds the single instance on the first call and returns that same object on every
     * later call.
     */
    public static MeasureTrackerServer getInstance() {
        if (instance == null) {
            instance = new MeasureTrackerServer();
        }

        return instance;
    }

    /**
     * Saves the tracker first, then logs the access, then saves the measures listed for removal.
     * Measures are unlinked only after the tracker save succeeded. The IllegalArgumentException is
     * thrown before the try block, so it is not wrapped, while DAO or measure-save failures become
     * MeasureTrackerException.
     */
    public void saveModel(MeasureTrackerDataModel model, LorratecDatabaseInterface db, ConnectionInfo connectedUser) throws MeasureTrackerException {
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
        try {
            LOGGER.info("Save measure tracker data model");
            dao.saveMeasureTracker(model);

            // ACCESS LOG
            try {
                // Anonymous calls, or calls without a resolved user instance, save normally but
                // leave no access-log entry.
                if (connectedUser != null && connectedUser.getUserInstance() != null) {
                    String msg = "MFU patient=" + model.getPatient().getFormattedName() + " & id=" + model.getId();
                    // The client address is sent as text, or as null when the connection carries
                    // none.
                    db.addAccessLog(connectedUser.getUserInstance().getLogin(), connectedUser.getOSUser(), connectedUser.getKeyName(), connectedUser.getMyProfileName(),
                                    connectedUser.getAddress() != null ? connectedUser.getAddress().toString() : null, -1, Calendar.getInstance(), "MFU_MODIFIED", msg);
                }
            } catch (Exception e) {
                LOGGER.error("Error while updating access log for measures follow up modification", e);
            }

            // Only reached if the save did not throw; a failure in the access log above does not
            // prevent it.
            removeMeasuresFromTracker(model);
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the saving of the measure tracker", e);
        }
    }

    /**
     * Delegates the merge of model into modelTarget and records one access-log entry naming both
     * patients and ids. Unlike saveModel, it does not unlink any measures listed for removal.
     */
    public void mergeModels(MeasureTrackerDataModel model, MeasureTrackerDataModel modelTarget, LorratecDatabaseInterface db, ConnectionInfo connectedUser) throws MeasureTrackerException {
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
        try {
            LOGGER.info("Merge (update) measure tracker data models");
            dao.mergeMeasureTrackers(model, modelTarget);

            // ACCESS LOG
            try {
                if (connectedUser != null && connectedUser.getUserInstance() != null) {
                    String msg = "MFU patientMerged=" + model.getPatient().getFormattedName() + " & id=" + model.getId() + " into MFU patientTarget=" + modelTarget.getPatient().getFormattedName() + " & id=" + modelTarget.getId();
                    db.addAccessLog(connectedUser.getUserInstance().getLogin(), connectedUser.getOSUser(), connectedUser.getKeyName(), connectedUser.getMyProfileName(),
                            connectedUser.getAddress() != null ? connectedUser.getAddress().toString() : null, -1, Calendar.getInstance(), "MFU_MODIFIED", msg);
                }
            } catch (Exception e) {
                LOGGER.error("Error while updating access log for measures follow up modification", e);
            }
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the saving of the measure tracker", e);
        }
    }

    public void updateLastUsedMeasureTracker(MeasureTrackerDataModel model, LorratecDatabaseInterface db, String userInstanceUID) throws MeasureTrackerException {
        // An empty or null user instance id ends the call silently, before the database type is
        // checked, so no error is raised in that case.
        if (StringUtils.isEmpty(userInstanceUID)) {
            LOGGER.info("Update last used measure tracker '" + model.getId() + "' not possible when UserInstanceUID is null of empty. The request probably comes from a preMFUv3 entity");
            return;
        }

        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
        try {
            dao.updateLastUsedMeasureTracker(model, userInstanceUID);
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the updating of the last used measure tracker", e);
        }
    }

    /**
     * Only measures already persisted (getIsSaved) are touched: their MEASURE_TRACKER label is
     * removed in place and they are saved in one batch. For example, three measures to remove of
     * which two are saved gives one saveMeasures call with two entries. An empty or null list, or
     * no saved measures, makes no save call at all.
     */
    private void removeMeasuresFromTracker(MeasureTrackerDataModel model) throws MeasureTrackerException {
        List<MeasureDataModel> listToSave = new ArrayList<MeasureDataModel>();
        if (model.getMeasuresToRemoved() != null && !model.getMeasuresToRemoved().isEmpty()) {
            for (MeasureDataModel msr : model.getMeasuresToRemoved()) {
                if (msr.getIsSaved()) {
                    msr.getLabels().remove(MeasureLabel.MEASURE_TRACKER);
                    listToSave.add(msr);
                }
            }
        }
        try {
            if (!listToSave.isEmpty()) {
                measure.saveMeasures(AnnotationResourceListConverter.getInstance().convert(listToSave));
            }
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the removal of measures from the measure tracker", e);
        }
    }

    /**
     * Strips the tracker label from every measure of the tracker and, when deleteMeasures is true,
     * marks each one deleted with "1". All of them are saved in a single batch before any element
     * status is examined.
     */
    private void removeAllMeasuresFromTracker(MeasureTrackerDataModel model, boolean deleteMeasures, LorratecDatabaseInterface db) throws MeasureTrackerException {
        try {
            List<MeasureDataModel> measures = model.getAllMeasures();

            if (measures != null && !measures.isEmpty()) {
                for (MeasureDataModel msr : measures) {
                    msr.getLabels().remove(MeasureLabel.MEASURE_TRACKER);
                    if (deleteMeasures) {
                        msr.setDeleted("1");
                    }
                }

                measure.saveMeasures(AnnotationResourceListConverter.getInstance().convert(measures));

                // if no measures remains linked to the document, we remove then the MEASR flag
                if (deleteMeasures && db != null && db instanceof LorratecDatabaseStoreInterface) {
                    List<String> elids = new ArrayList<String>();
                    for (MeasureDataModel msr : measures) {
                        for (SliceModel slice : msr.getSlices()) {
                            String elId = slice.getElId();
                            // The elids list makes sure each element is checked and possibly
                            // updated only once, even when several measures or slices share it.
                            if (!elids.contains(elId)) {
                                if (measure.getMeasuresFromElId(elId).isEmpty()){
                                    ((LorratecDatabaseStoreInterface)db).updateElmmStatus(elId, "[MEASR]", false);
                                }
                                elids.add(elId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the removal of all measures from the measure tracker", e);
        }
    }

    /**
     * The user instance is resolved only to enrich the log line. A null user instance id is passed
     * to the DAO unchanged.
     */
    public MeasureTrackerDataModel loadLastMeasureTracker(Patient patient, LorratecDatabaseInterface db, String userInstanceUID) throws MeasureTrackerException {
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
        try {
            String logExtraInfo = null;
            if (userInstanceUID != null) {
                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                logExtraInfo = ", for user [" + ui.getLogin() + " (" + ui.getName() + ")]";
            }

            LOGGER.info("Retrieve last working measure tracker data model from patient " + patient + (logExtraInfo != null ? logExtraInfo : ""));
            // A null result from the DAO passes through the server-name stamping untouched.
            return fillMeasureTrackerWithServerName(dao.getLastMeasureTracker(userInstanceUID, patient));
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the retrieve of the last working measure tracker", e);
        }
    }

    /**
     * Only the id of the given tracker is used; the returned model is a fresh, full load from the
     * database.
     */
    public MeasureTrackerDataModel loadSpecificMeasureTracker(MeasureTrackerDataModel tracker, LorratecDatabaseInterface db) throws MeasureTrackerException {
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);

        try {
            LOGGER.info("Retrieve full measure tracker data model for tracker id " + tracker.getId());
            return fillMeasureTrackerWithServerName(dao.getMeasureTracker(tracker.getId()));
        } catch (Exception e) {
            throw new MeasureTrackerException("Error during the retrieve of the specific measure tracker", e);
        }
    }

    public List<MeasureTrackerDataModel> loadSumUpMeasureTracker(Patient patient, LorratecDatabaseInterface db) throws MeasureTrackerException {
        // A null user instance id is passed, so the DAO receives no user filter value.
        return loadSumUpMeasureTracker(null, patient, db);
    }

    public List<MeasureTrackerDataModel> loadSumUpMeasureTracker(String userInstanceUID, Patient patient, LorratecDatabaseInterface db) throws MeasureTrackerException {
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
        // This catches Throwable, so errors as well as exceptions reach the caller as
        // MeasureTrackerException.
        try {
            LOGGER.info("Retrieve list of measure tracker data models sum up for patient " + patient);
            List<MeasureTrackerDataModel> trackers = dao.getSumUpMeasureTracker(patient, userInstanceUID);
            for (MeasureTrackerDataModel tracker : trackers) {
                fillMeasureTrackerWithServerName(tracker);
            }
            return trackers;
        } catch (Throwable e) {
            throw new MeasureTrackerException("Error during the retrieve of the list of measure tracker sum up", e);
        }
    }

    public Map<Patient, List<MeasureTrackerDataModel>> loadMultipleSumUpMeasureTracker(List<String> docIds, boolean isFromTMR, MomoRMIImpl momoRMIImpl, String userInstanceUID, boolean userWithManagementPermission, boolean fromServer) throws MeasureTrackerException {
        // The database handle comes from the RMI service object rather than from the caller.
        LorratecDatabaseInterface db = momoRMIImpl.getLorratecSQL();
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface) db, measure, thumb);
        try {
            // The user lookup and message building happen only when debug logging is on. The DAO
            // call below runs the same way either way.
            if (LOGGER.isDebugEnabled()) {
                String requestDetails;

                if (StringUtils.isNotEmpty(userInstanceUID)) {
                    UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                    requestDetails = "for user [uid: " + userInstanceUID + " / login: " + userInstance.getLogin() + ", (" + userInstance.getName() + ")]";
                } else {
                    requestDetails = "from a remote search for an originating user";
                }
                // A null docIds list is reported as size 0.
                LOGGER.debug("Looking up measure tracker sum up list for provided doc ids [size:" + (docIds != null ? docIds.size() : "0") + "] " + requestDetails + (userWithManagementPermission ? " with" : " without") + " management permission");
            }

            // The DAO's map is returned as is, without a per-tracker server-name pass.
            return dao.getMultipleSumUpMeasureTracker(docIds, isFromTMR, momoRMIImpl, userInstanceUID, userWithManagementPermission, fromServer);
        } catch (Throwable e) {
            throw new MeasureTrackerException("Error during the retrieve of the list of measure tracker sum up corresponding to the provided list of doc ids", e);
        }
    }

    public Map<Patient, MeasureTrackerDataModel> loadMultipleLastUsedMeasureTrackerForUserInstance(String userInstanceUID, Set<Patient> patients, MomoRMIImpl momoRMIImpl) throws MeasureTrackerException {
        LorratecDatabaseInterface db = momoRMIImpl.getLorratecSQL();
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface) db, measure, thumb);
        try {
            if (LOGGER.isDebugEnabled()) {
                String requestDetails;

                if (StringUtils.isNotEmpty(userInstanceUID)) {
                    UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(userInstanceUID);
                    requestDetails = "for user [uid: " + userInstanceUID + " / login: " + userInstance.getLogin() + ", (" + userInstance.getName() + ")]";
                } else {
                    requestDetails = "from a remote search";
                }
                LOGGER.debug("Retrieving the list of last used measure tracker " + requestDetails + " for #" + patients.size() + " patient(s)");
            }

            // Every tracker value in the returned map is stamped with the server name before it is
            // returned.
            Map<Patient, MeasureTrackerDataModel> trackers = dao.getMultipleLastUsedMeasureTracker(userInstanceUID, patients);
            for (MeasureTrackerDataModel tracker : trackers.values()) {
                fillMeasureTrackerWithServerName(tracker);
            }
            return trackers;
        } catch (Throwable e) {
            throw new MeasureTrackerException("Error during the retrieve of the list of last used measure tracker", e);
        }
    }

    /**
     * <B>Warning :</B> this method manipulate multiple models. A <B>transaction</B> should be used in order to ensure consistency of saved datas !
     * @return List of element ids where the document flags should be updated (<I>[MEASR]</I> removal)
     */
    public List<String> deleteMeasureTracker(List<MeasureTrackerDataModel> trackers, boolean deleteMeasures, LorratecDatabaseInterface db) throws MeasureTrackerException, LorratecDBException, NoDBconnectionException {
        // Per the method comment, each tracker is deleted in its own steps, so a failure partway
        // leaves earlier trackers already deleted. A null or empty list returns null rather than
        // an empty list.
        if (!(db instanceof LorratecDatabaseStoreInterface)) {
            throw new IllegalArgumentException("The provided db interface is not a LorratecDatabaseStoreInterface !");
        }

        if (trackers != null && !trackers.isEmpty()) {
            MeasureTrackerDAO dao = new MeasureTrackerDAO((LorratecDatabaseStoreInterface)db, measure, thumb);
            LOGGER.info("Deleting the provided list of measure trackers to remove [size:" + trackers.size() + "]");

            List<String> elIdsImpacted = new ArrayList<String>();
            // Taken from the first reloaded tracker that has a patient, and used alone for the
            // final check of linked elements.
            Patient relatedPatient = null;
            for (MeasureTrackerDataModel track : trackers) {
                try {
                    LOGGER.info("Deleting measure trackers with the id " + track.getId());
                    // Reloads the full model so that every measure and contained element id is
                    // known before anything is removed.
                    track = loadSpecificMeasureTracker(track, db);

                    if (track != null) {
                        if (relatedPatient == null && track.getPatient() != null) {
                            relatedPatient = track.getPatient();
                        }
                        // The element ids are captured before the measures are unlinked and the
                        // tracker is deleted.
                        List<String> tmpElIds = track.getContainedElIds();
                        removeAllMeasuresFromTracker(track, deleteMeasures, db);
                        dao.deleteMeasureTracker(track);

                        // Merges ids without duplicates, so an element shared by two deleted
                        // trackers appears once.
                        for (String elId : tmpElIds) {
                            if (!elIdsImpacted.contains(elId)) {
                                elIdsImpacted.add(elId);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error during the delete of the measure tracker with the id " + track.getId(), e);
                    // The first failure stops the loop and is rethrown, so later trackers in the
                    // list are not processed.
                    throw new MeasureTrackerException("Error during the delete of the measure tracker with the id " + track.getId(), e);
                }
            }

            // Keeps only the impacted elements that no remaining tracker of the patient still
            // contains.
            List<String> elIdsToUpdate = computeElIdsToRemoveFlags(relatedPatient, elIdsImpacted, db);
            return elIdsToUpdate;
        }

        return null;
    }

    /**
     * Loads every remaining tracker summary for the patient, fully reloads each one to gather its
     * element ids, and returns the input ids minus those still in use. For example, impacted [A,
     * B, C] with B still in a remaining tracker gives [A, C]. A null patient skips the gathering,
     * so all impacted ids are returned.
     */
    private List<String> computeElIdsToRemoveFlags(Patient patient, List<String> elIds, LorratecDatabaseInterface db) throws MeasureTrackerException {
        // retrieve all MFU that are possible for given patient
        List<MeasureTrackerDataModel> sumUps = loadSumUpMeasureTracker(patient, db);

        List<String> elIdsAlwaysLinked = new ArrayList<String>();
        if (sumUps != null && !sumUps.isEmpty() && patient != null) {
            // retrieve full measure tracker data models to collect all ElIds
            for (MeasureTrackerDataModel sumUp : sumUps) {
                MeasureTrackerDataModel tracker = loadSpecificMeasureTracker(sumUp, db);

                if (tracker != null) {
                    List<String> containedElIds = tracker.getContainedElIds();
                    if (containedElIds != null && !containedElIds.isEmpty()) {
                        // collect ElIds
                        for (String elId : containedElIds) {
                            if (!elIdsAlwaysLinked.contains(elId)) {
                                elIdsAlwaysLinked.add(elId);
                            }
                        }
                    }
                }
            }
        }

        // Works on a copy, so the caller's list is left unchanged by removeAll.
        List<String> finalElIdsList = new ArrayList<String>(elIds);
        finalElIdsList.removeAll(elIdsAlwaysLinked);
        return finalElIdsList;
    }

    /**
     * Sets this application's name as the server name on the model and returns the same object. A
     * null model is returned as null.
     */
    private static MeasureTrackerDataModel fillMeasureTrackerWithServerName(MeasureTrackerDataModel model) {
        if (model != null) {
            model.setServerName(thisLorratecApplication.getLorratecName());
        }
        return model;
    }
}
