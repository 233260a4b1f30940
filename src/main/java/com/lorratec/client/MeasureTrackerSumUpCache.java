/*
 * Keeps, per patient, a summary list of measure trackers and the tracker last used, so browser
 * tables can show them without asking the server each time. A MailBoxSummaryEvent triggers a bulk
 * load: preFillCache moves off the Swing event thread, sends one
 * LoadMultipleSumUpMeasureTrackerMessage, retries once after restarting the socket, merges the
 * answer into the map and repaints the browser tables. Save, finish and delete events then patch
 * single entries, and a DO_SEARCH event empties the map. The readers return null for any patient
 * not yet in the map. All of this shares one synchronized map, written from the fill thread and
 * from the event handlers.
 */
package com.lorratec.client;

import com.lorratec.event.DeleteTrackerEvent;
import com.lorratec.event.FinishTrackerEvent;
import com.lorratec.event.SaveTrackerEvent;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadMultipleSumUpMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;

import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.awt.search.SearchGUI;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.MailBoxSummaryEvent;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.util.DateUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Listens for five event types: MailBoxSummaryEvent, SearchGUIEvent, FinishTrackerEvent,
 * SaveTrackerEvent and DeleteTrackerEvent; any other event is ignored.
 */
public class MeasureTrackerSumUpCache implements IEventListener {

    /** LOGGER ID */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /** LOGGER ID */
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    /**
     * Keyed by Patient in a HashMap, so lookups rely on Patient equality and hash code. The map is
     * written from the background fill thread and from event handlers, so it is a synchronized map.
     */
    private Map<Patient, CachedMeasureTrackerSumUpAndLastUsed> cache;

    /**
     * Becomes true only once the search GUI's producer is registered too; initListener is called
     * only from the constructor, so nothing retries a failed registration later.
     */
    private boolean isListenerInitialized;

    /**
     * True from the start of preFillCache until its finally block; when called on the event thread
     * it is set before the worker starts and again inside it.
     */
    private boolean isFilling = false;

    // ///////////////////////////
    // public methods
    // ///////////////////////////

    public MeasureTrackerSumUpCache() {
        super();
        // The wrapper makes each single call atomic, but iteration still needs a lock on the map,
        // which toString takes.
        cache = Collections.synchronizedMap(new HashMap<Patient, CachedMeasureTrackerSumUpAndLastUsed>());
        // Registration happens here, so the reference frame must already be a BorneGUI when this
        // cache is built, or no events ever arrive.
        initListener();
    }

    /**
     * Returns the entry's own list, not a copy, so the caller sees later updates and any change it
     * makes alters the cache; serverName plays no part in the lookup.
     */
    public List<MeasureTrackerDataModel> getListSumUpMeasureTracker(final Patient p, final String serverName) {
        if (p == null) throw new IllegalArgumentException("The provided patient cannot be null!");

        if (PERF_LOGGER.isDebugEnabled())
            PERF_LOGGER.debug("MeasureTrackerSumUpCache.getListSumUpMeasureTracker for patient [" + p + "]");

        CachedMeasureTrackerSumUpAndLastUsed list = cache.get(p);
        if (list != null)
            return list.getTrackers();
        else
            if (isFilling)
                return null;
            else {
                return null;
            }
    }

    /**
     * Null means either the patient is not cached or its entry has no last used tracker; the two
     * cases are not told apart.
     */
    public MeasureTrackerDataModel getLastUsedMeasureTracker(final Patient p) {
        if (p == null) throw new IllegalArgumentException("The provided patient cannot be null!");

        CachedMeasureTrackerSumUpAndLastUsed list = cache.get(p);
        if (list != null)
            return list.getLastUsedMeasureTracker();
        else
            return null;
    }

    // ///////////////////////////
    // other methods
    // ///////////////////////////
    /**
     * Load the sum up trackers and the last used measure tracker for multiple {@link Patient}
     * 
     * @param docIds
     */
    private void preFillCache(final List<String> docIds) {
        // A null or empty id list leaves isFilling untouched and starts no load.
        if (docIds == null || docIds.isEmpty()) return;
        // Set before the thread hand-off so readers see a fill in progress while the worker is
        // still starting.
        this.isFilling = true;

        // Never load on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            Thread myThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // On the worker thread isEventDispatchThread is false, so this recursive call
                    // takes the loading branch, while the caller on the event thread returns at
                    // once.
                    preFillCache(docIds);

                }
            });
            myThread.start();
        } else {
            // The start time only pairs the begin and end performance log lines of one fill.
            long id = System.currentTimeMillis();
            PERF_LOGGER.info("MeasureTrackerSumUpCache.preFillCache begin [" + id + "]");
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Pre-fill measure tracker sum up cache");
            try {
                // Whether the user may manage measure trackers is sent with the request, as
                // reported by MeasureTrackerClient.
                LoadMultipleSumUpMeasureTrackerMessage msg = new LoadMultipleSumUpMeasureTrackerMessage(docIds, true, null,
                        MeasureTrackerClient.getInstance().isManagementMeasureTrackerAllowed(),
                        null, null);

                Message answer = null;

                boolean retrySendMessage = false;

                // Only SocketException and RemoteException lead to the retry; any other exception
                // goes straight to the outer catch.
                try {
                    answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                } catch (SocketException | RemoteException e) {
                    // something went wrong during message sent the Browser Open Momo socket
                    retrySendMessage = true;
                }

                // One retry only: the socket is restarted and the message resent, and a second
                // failure falls into the outer catch, so this batch is dropped with the cache left
                // as it was.
                if (retrySendMessage) {
                    LOGGER.warn("Something went wrong while sending LoadMultipleSumUpMeasureTrackerMessage to the server. A new attempt is starting...");
                    // restart the socket
                    DMManager.getBrowserDMManager().restartMomo();
                    // Try to send again the message (if it fails again nothing will be done)
                    answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                }

                // A null answer or one of another type changes nothing, but the finally block
                // still clears the flag and repaints.
                if (answer instanceof LoadMultipleSumUpMeasureTrackerMessage) {
                    LoadMultipleSumUpMeasureTrackerMessage ans = (LoadMultipleSumUpMeasureTrackerMessage) answer;
                    final Map<Patient, List<MeasureTrackerDataModel>> results = ans.getMeasureTrackerDataModels();
                    final Map<Patient, MeasureTrackerDataModel> lastUsedResults = ans.getLastUsedMeasureTrackerDataModels();
                    if (results != null && !results.isEmpty()) {

                        // Results merge into existing entries instead of replacing them;
                        // addAllTrackers skips trackers already in the list by equals, so repeated
                        // fills add no duplicates.
                        for (Patient p : results.keySet()) {
                            List<MeasureTrackerDataModel> trackers = results.get(p);
                            CachedMeasureTrackerSumUpAndLastUsed cachedList = cache.get(p);
                            if (cachedList == null)
                                cachedList = new CachedMeasureTrackerSumUpAndLastUsed();

                            // A patient with a null or empty list still gets an entry, so the
                            // reader returns an empty list rather than null and the last used
                            // tracker stays as it was.
                            if (trackers != null && trackers.size() > 0) {

                                // Sorts the server's list in place by the trackers' natural order;
                                // only the incoming batch is sorted, and its new trackers are
                                // appended after those already cached.
                                Collections.sort(trackers);
                                cachedList.addAllTrackers(trackers);

                                // Set last used measure tracker (set to null if not exist for the pactient
                                if (lastUsedResults != null)
                                    cachedList.setLastUsedMeasureTracker(lastUsedResults.get(p));
                                else {

                                    // Find the last one
                                    int lastResult = results.get(p).size() - 1;
                                    // Example: three sorted trackers give lastResult 2, so the
                                    // third, the last in sort order, becomes the last used
                                    // tracker.
                                    if (lastResult >= 0)
                                        cachedList.setLastUsedMeasureTracker(results.get(p).get(lastResult));
                                    else
                                        cachedList.setLastUsedMeasureTracker(null);
                                }

                            }
                            // Puts the entry back even when it already existed, which registers
                            // the entries built above.
                            this.cache.put(p, cachedList);
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including the failed retry, is logged and swallowed, so the event
                // handler that called this never sees it.
                LOGGER.error("MeasureTrackerSumUpCache error during the prefil cache", e);
            } finally {
                // Runs on success and failure alike, so the flag is always cleared and the tables
                // repaint after each attempt.
                this.isFilling = false;
                if (thisLorratecApplication.getReferenceFrame() != null
                        && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)
                    ((BorneGUI) thisLorratecApplication.getReferenceFrame()).repaintBrowserTables();
                PERF_LOGGER.info("MeasureTrackerSumUpCache.preFillCache end [" + id + "]");
                // The dump calls toString, which locks the map while it iterates.
                PERF_LOGGER.trace("DUMP " + this);
            }
        }
    }

    private void clearCache() {
        cache.clear();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("MeasureTrackerSumUpCache clearing cache");
    }

    private void initListener() {
        // instanceof is false for a null frame, so nothing is registered if no reference frame
        // exists yet.
        if (!isListenerInitialized && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
            BorneGUI bg = (BorneGUI) thisLorratecApplication.getReferenceFrame();
            if (bg != null) {
                // The frame's producer is registered even when the search GUI is missing, but the
                // flag then stays false and the warning is logged.
                bg.getEventProducer().addEventListener(this);

                if (bg.getSearchGui() != null) {
                    bg.getSearchGui().getEventProducer().addEventListener(this);
                    isListenerInitialized = true;
                }

                if (isListenerInitialized) {
                    if (LOGGER.isTraceEnabled())
                        LOGGER.debug("MeasureTrackerSumUpCache listeners was initialized");
                } else
                    LOGGER.warn("MeasureTrackerSumUpCache listeners was NOT initialized");

            }
        }

    }

    /**
     * Creates an empty entry for an unknown patient, then lets addOrUpdateTracker merge the model
     * with a cached tracker of the same day and id, or append it.
     */
    private void addOrUpdateModel(final MeasureTrackerDataModel model) {
        if (model != null) {
            Patient p = model.getPatient();
            if (!cache.containsKey(p)) {
                cache.put(p, new CachedMeasureTrackerSumUpAndLastUsed());
            }
            CachedMeasureTrackerSumUpAndLastUsed trackers = cache.get(p);
            if (trackers != null) {
                trackers.addOrUpdateTracker(model);
            }
        }
    }

    /**
     * Clears the last used tracker only when it equals the given model; a different last used
     * tracker is kept.
     */
    private void removeModelAsLastUsed(final MeasureTrackerDataModel model) {
        if (model == null)
            return;
        Patient p = model.getPatient();
        if (!cache.containsKey(p))
            return;
        CachedMeasureTrackerSumUpAndLastUsed trackers = cache.get(p);
        if (trackers != null)
            if (model.equals(trackers.getLastUsedMeasureTracker()))
                trackers.setLastUsedMeasureTracker(null);
    }

    /**
     * Clears all cached data.
     */
    public void reset() {
        clearCache();
    }

    // ////////////////////////
    // LISTENER METHODS
    // ////////////////////////
    @Override
    public void eventReceived(final Event event) {
        // Each branch returns after handling its event, so one event updates the cache once.
        if (event instanceof MailBoxSummaryEvent) {

            MailBoxSummaryEvent evt = (MailBoxSummaryEvent) event;

            // Filling cache with the current list of patient
            preFillCache(evt.getDocIds());
            return;
        } else
            if (event instanceof SearchGUI.SearchGUIEvent) {
                SearchGUI.SearchGUIEvent sge = (SearchGUI.SearchGUIEvent) event;
                // Only DO_SEARCH empties the whole map; after that, lookups return null until a
                // later MailBoxSummaryEvent refills it.
                if (sge.getEventType() == SearchGUI.EventType.DO_SEARCH)
                    clearCache();
                return;
            } else
                if (event instanceof FinishTrackerEvent) {

                    final MeasureTrackerDataModel model = ((FinishTrackerEvent) event).getSource();
                    // The order matters: the finished model is first merged into the list, then
                    // stripped of its last used role if it held it.
                    addOrUpdateModel(model);
                    removeModelAsLastUsed(model);
                    return;
                } else
                    if (event instanceof SaveTrackerEvent) {

                        SaveTrackerEvent ste = (SaveTrackerEvent) event;

                        // Only a save that has finished without error updates the cache, and only
                        // a model not yet finished becomes the last used one.
                        if (ste.isSaveProcessFinished() && !ste.isThereAndError()) {
                            addOrUpdateModel(ste.getSource());
                            MeasureTrackerDataModel model = ste.getSource();
                            if (model != null && !model.isFinished()) {
                                setModelAsLastUsed(model);
                            }

                        }
                        return;
                    } else
                        if (event instanceof DeleteTrackerEvent) {
                            removeModels(((DeleteTrackerEvent) event).getSource());
                            return;
                        }
    }

    /**
     * Creates the patient's entry when needed but does not add the model to its list; the save
     * handler calls addOrUpdateModel just before this.
     */
    private void setModelAsLastUsed(final MeasureTrackerDataModel model) {
        if (model == null)
            return;
        Patient p = model.getPatient();
        if (!cache.containsKey(p)) {
            cache.put(p, new CachedMeasureTrackerSumUpAndLastUsed());
        }
        CachedMeasureTrackerSumUpAndLastUsed trackers = cache.get(p);
        if (trackers != null) {
            trackers.setLastUsedMeasureTracker(model);
        }
    }

    /**
     * Each model whose patient is cached is removed, and the reference browser re-runs
     * searchHeaders once per removed model; models of uncached patients are skipped with no
     * refresh.
     */
    private void removeModels(final List<MeasureTrackerDataModel> models) {
        if (models == null || models.isEmpty())
            return;
        else {

            for (MeasureTrackerDataModel model : models) {
                Patient p = model.getPatient();
                CachedMeasureTrackerSumUpAndLastUsed trackers = cache.get(p);
                if (trackers != null) {
                    trackers.deleteTracker(model);
                    BorneGUI borneGUI = (BorneGUI) ViewerManager.getReferenceBrowser();
                    borneGUI.searchHeaders();
                }
            }
        }
    }

    // ////////////////////////////////////////
    // PRIVATE CLASS
    // ////////////////////////////////////////

    private class CachedMeasureTrackerSumUpAndLastUsed {
        /**
         * Order is that of insertion: each fill appends its sorted batch, and single saves append
         * at the end.
         */
        private List<MeasureTrackerDataModel> trackerList;
        private MeasureTrackerDataModel lastUsedMeasureTracker;

        public CachedMeasureTrackerSumUpAndLastUsed() {
            super();
            this.trackerList = new ArrayList<MeasureTrackerDataModel>();
        }

        /**
         * Uses the no-argument constructor to create the list, then merges the given trackers
         * without duplicates.
         */
        public CachedMeasureTrackerSumUpAndLastUsed(final List<MeasureTrackerDataModel> trackers,
                final MeasureTrackerDataModel lastUsedMeasureTracker) {
            this();
            addAllTrackers(trackers);
            this.lastUsedMeasureTracker = lastUsedMeasureTracker;
        }

        public CachedMeasureTrackerSumUpAndLastUsed(final List<MeasureTrackerDataModel> trackers) {
            this(trackers, null);
        }

        public List<MeasureTrackerDataModel> getTrackers() {
            return this.trackerList;
        }

        /**
         * contains relies on MeasureTrackerDataModel.equals, so the merge cost grows with both
         * list sizes.
         */
        public void addAllTrackers(final List<MeasureTrackerDataModel> trackers) {
            if (trackers != null && !trackers.isEmpty()) {
                for (MeasureTrackerDataModel tracker : trackers) {
                    if (!this.trackerList.contains(tracker)) {
                        this.trackerList.add(tracker);
                    }
                }
            }
        }

        public MeasureTrackerDataModel getLastUsedMeasureTracker() {
            return this.lastUsedMeasureTracker;
        }

        public void setLastUsedMeasureTracker(final MeasureTrackerDataModel lastUsedMeasureTracker) {
            this.lastUsedMeasureTracker = lastUsedMeasureTracker;
        }

        /**
         * Matches a cached tracker with the same begin day and then the same id, where a cached
         * tracker with no id matches any incoming one that has an id; e.g. cached id null and
         * incoming id 42 on the same day updates the cached one, while a different day appends.
         */
        public void addOrUpdateTracker(final MeasureTrackerDataModel tracker) {
            if (!this.trackerList.isEmpty()) {
                for (MeasureTrackerDataModel model : this.trackerList) {
                    if (DateUtilities.isSameDay(model.getBeginDate(), tracker.getBeginDate())) {
                        // The == test also covers both ids being null or the same object before
                        // equals is called.
                        if ((model.getId() == null && tracker.getId() != null) || (model.getId() == tracker.getId())
                                || (model.getId().equals(tracker.getId()))) {
                            model.updateSumUp(tracker);
                            return;
                        }
                    }
                }
            }
            this.trackerList.add(tracker);

        }

        /**
         * Removal and the clearing of the last used tracker both use equals, and neither happens
         * when the list is already empty.
         */
        public void deleteTracker(final MeasureTrackerDataModel tracker) {
            if (!this.trackerList.isEmpty()) {
                this.trackerList.remove(tracker);

                if (this.lastUsedMeasureTracker != null && this.lastUsedMeasureTracker.equals(tracker))
                    this.lastUsedMeasureTracker = null;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (!this.trackerList.isEmpty()) {
                for (MeasureTrackerDataModel track : this.trackerList) {
                    sb.append("\t+ ").append(track.getId()).append("\n");
                }
            } else {
                sb.append("\t<empty>\n");
            }
            sb.append("last used: ");
            if (this.lastUsedMeasureTracker != null) {
                sb.append(this.lastUsedMeasureTracker.getId()).append("\n");
            } else {
                sb.append("\t<empty>\n");
            }
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The size is read before the lock is taken, so it can differ from the number of patients
        // listed below.
        sb.append("CachedMeasureTrackerSumUpAndLastUsed :: ").append(cache.size()).append(" patient(s). \n");
        // Iterating a synchronized map's key set needs a manual lock on the map, or concurrent
        // writers could break the loop.
        synchronized (cache) {
        for (Patient p : cache.keySet()) {
            // A null patient key prints no header line, but its trackers are still listed.
            if (p != null) {
                sb.append(p.getFormattedName()).append(" (hospId:").append(p.getPrimaryIdentifierValue()).append(", patientI:")
                        .append(p.getPatientI()).append(")\n");
            }
            List<MeasureTrackerDataModel> tracks = cache.get(p).getTrackers();
            if (!tracks.isEmpty()) {
                for (MeasureTrackerDataModel track : cache.get(p).getTrackers()) {
                    sb.append("\t+ ").append(track.getId()).append("\n");
                }
            } else {
                sb.append("\t<empty>\n");
            }
        }
        }
        return sb.toString();
    }
}
