/*
 * Keeps a stored measure data model for each newly added tracker lesion, obtained through the
 * measure management model, so a later save can be checked against it. Events drive its state: an
 * add event stores a model, a remove event drops it, and a successful load clears everything. On a
 * finished, error-free save, isConsistent compares every current new lesion's measure with its
 * stored model, and the map is cleared only if all stored and current values match. If any pair
 * differs, the stored models are kept.
 */
package com.lorratec.client;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureDataModelFactory;
import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.SaveTrackerEvent;
import com.lorratec.event.TrackerLoadingEvent;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.MeasureTrackerLesion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Defines a utility class used to check that measure tracker edited data have not been modified in the measure
 * management clients.
 */
public class MeasureTrackerConsistencyChecker implements IEventListener {
    /**
     * The measure tracker default logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /**
     * The map used to store the lesions and their copy data model.
     */
    private Map<MeasureTrackerLesion, MeasureDataModel> lesionMeasureMap;

    /**
     * Creates a new MeasureTrackerConsistencyChecker object.
     */
    public MeasureTrackerConsistencyChecker() {
        super();

        // Lookups depend on MeasureTrackerLesion's equals and hashCode, since lesions are the map
        // keys.
        lesionMeasureMap = new HashMap<MeasureTrackerLesion, MeasureDataModel>();
    }

    /**
     * {@inheritDoc}
     * 
     * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
     */
    @Override
    public void eventReceived(Event<?> event) {
        // Event types other than these four leave the map untouched.
        if (event instanceof AddNewLesionEvent) {
            AddNewLesionEvent addNewLesionEvent = (AddNewLesionEvent) event;
            add(addNewLesionEvent.getMeasureTrackerLesion());
        } else if (event instanceof RemoveLesionEvent) {
            RemoveLesionEvent removeLesionEvent = (RemoveLesionEvent) event;
            // A removed lesion's stored model is dropped, so it no longer takes part in the
            // comparison.
            lesionMeasureMap.remove(removeLesionEvent.getMeasureTrackerLesion());
        } else if (event instanceof SaveTrackerEvent) {
            SaveTrackerEvent saveTrackerEvent = (SaveTrackerEvent) event;
            // Thanks to short-circuit evaluation, isConsistent runs only once a save has finished
            // without error. An inconsistent result keeps the stored models.
            if (saveTrackerEvent.isSaveProcessFinished() && !saveTrackerEvent.isThereAndError() && isConsistent()) {
                reset();
            }
        } else if (event instanceof TrackerLoadingEvent) {
            TrackerLoadingEvent trackerLoadingEvent = (TrackerLoadingEvent) event;
            if (trackerLoadingEvent.isLoadingFinished()) {
                // A loaded tracker starts a fresh comparison, but only when loading ended without
                // error.
                if (!trackerLoadingEvent.isInError()) {
                    reset();
                }
            }
        }
    }

    /**
     * Adds a measure tracker lesion object.
     * 
     * @param measureTrackerLesion
     *            The measure tracker lesion object to add.
     */
    private void add(MeasureTrackerLesion measureTrackerLesion) {
        if (measureTrackerLesion == null) {
            LOGGER.warn("No measure tracker lesion object to add");
        } else {
            MeasureDataModel measureDataModel = lesionMeasureMap.get(measureTrackerLesion);
            // The first stored model for a lesion wins, and a second add for the same lesion only
            // logs a warning.
            if (measureDataModel == null) {
                measureDataModel = measureTrackerLesion.getMeasure();
                // Each link in this chain may be null. A missing controller, model, complex object
                // or data model leaves the lesion unwatched, and nothing is logged.
                MeasureManagementController measureManagementController = MeasureManager.getInstance().getController();
                MeasureManagementModel measureManagementModel = measureManagementController != null ? measureManagementController
                        .getModel() : null;
                ComplexObject complexObject = measureManagementModel != null ? measureManagementModel
                        .getObjectFromMeasure(measureDataModel) : null;
                MeasureDataModel complexObjectDataModel = complexObject != null ? complexObject.getDataModel() : null;
                if (complexObjectDataModel != null) {
                    // The stored model comes from copyModel on the complex object's data model,
                    // not from the lesion's own measure.
                    measureDataModel = MeasureDataModelFactory.getInstance().copyModel(complexObjectDataModel);
                    lesionMeasureMap.put(measureTrackerLesion, measureDataModel);
                }
            } else {
                LOGGER.warn("A measure data model object is already linked to the passed measure tracker lesion object");
            }
        }
    }

    /**
     * Indicates whether the lesions related to their measure data model kept by the checker and their current state in
     * the measure manager correspond or not.
     * 
     * @return <b>true</b> if the lesions match the data model kept in the checker and false otherwise.
     */
    public boolean isConsistent() {
        // New lesions come from the client's current tracker model, not from the stored map.
        List<MeasureTrackerLesion> newLesions = MeasureTrackerClient.getInstance().getModel().getNewLesions();
        List<MeasureTrackerLesion> notWatchedNewLesions = new ArrayList<MeasureTrackerLesion>();
        List<MeasureTrackerLesion> notExistingWatchedLesions = new ArrayList<MeasureTrackerLesion>();
        Map<MeasureTrackerLesion, Boolean> isConsistentLesion = new HashMap<MeasureTrackerLesion, Boolean>();
        for (MeasureTrackerLesion newLesion : newLesions) {
            MeasureDataModel sourceMeasureDataModel = lesionMeasureMap.get(newLesion);
            if (sourceMeasureDataModel == null) {
                notWatchedNewLesions.add(newLesion);
            } else {
                // Each watched new lesion maps to whether its stored model has the same values as
                // its current measure.
                isConsistentLesion.put(newLesion, Boolean.valueOf(sourceMeasureDataModel.areValuesEquals(newLesion
                        .getMeasure())));
            }
        }
        // A watched lesion that no longer appears among the new lesions is only reported, never
        // counted as inconsistent.
        for (MeasureTrackerLesion watchedLesion : lesionMeasureMap.keySet()) {
            if (!isConsistentLesion.containsKey(watchedLesion)) {
                notExistingWatchedLesions.add(watchedLesion);
            }
        }
        if (!notWatchedNewLesions.isEmpty()) {
            LOGGER.warn("Some new lesions are not watched: " + notWatchedNewLesions);
        }
        if (!notExistingWatchedLesions.isEmpty()) {
            LOGGER.warn("Some watched lesions are not listed as new lesions in the measure tracker data model: "
                    + notExistingWatchedLesions);
        }
        // Example: results {A: true, B: false} log an error for B and return false. An empty map,
        // or no overlap between the two sets, returns true, so unwatched lesions only produce
        // warnings.
        boolean isConsistent = true;
        for (Map.Entry<MeasureTrackerLesion, Boolean> consistencyEntry : isConsistentLesion.entrySet()) {
            if (!consistencyEntry.getValue().booleanValue()) {
                LOGGER.error("Inconsistency found in lesion: " + consistencyEntry.getKey());
            }
            // The loop continues past the first mismatch so that every inconsistent lesion gets
            // logged.
            isConsistent &= consistencyEntry.getValue().booleanValue();
        }
        return isConsistent;
    }

    /**
     * Resets the checker state.
     */
    public void reset() {
        lesionMeasureMap.clear();
        LOGGER.debug("Measure tracker consistency checker reset");
    }
}
