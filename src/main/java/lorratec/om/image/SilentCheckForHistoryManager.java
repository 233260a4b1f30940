package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.QueryServer;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.previewer.PreviewerHistoryFilter;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * Provide an easy access to the information computed by {@link SilentCheckForHistory}. Indeed the async computation could be done several time
 * for the exactly same data.
 */
public final class SilentCheckForHistoryManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Entry value, used as a value instead of null to avoid recomputation every time.<br>
     * Used 34567 so no array will be equal to this value
     */
    private static int[] QUERY_RUNNING = new int[] { 34567 };

    public static enum HistoryAvailability {
        /**
         * No info available about available history yet
         */
        NO_INFO_YET,
        /**
         * There is no history for the given study
         */
        NO_HISTORY,
        /**
         * there is at least one study in the history
         */
        HISTORY_AVAILABLE
    }

    /**
     * Used to inform the listeners of this manager that there are changes in the history of studies
     */
    public static class HistoryAvailabilityEvent extends Event<SilentCheckForHistoryManager> {
        private String descriptor;

        public HistoryAvailabilityEvent(SilentCheckForHistoryManager source, String descriptor) {
            super(source);
            this.descriptor = descriptor;
        }

        public String getDescriptor() {
            return descriptor;
        }
    }

    /**
     * Keyed by the study descriptor. Each value holds one count per search level, the last level
     * being the one read for availability. A value may also be QUERY_RUNNING while the search
     * runs.
     */
    private Map<String, int[]> historyCountForEachStudy;

    /**
     * Keyed by the study descriptor, with one map per search level. It is filled together with
     * historyCountForEachStudy but is not written when QUERY_RUNNING is put, so it can be missing
     * while the count is present.
     */
    private Map<String, Map<String, List<DocMM>>[]> historyForEachStudy;

    public final static String ADD_HISTO_TO_PREV_FOR_MODALITIES = "previewer.history.autoAddIfModality";

    public final static String ADD_HISTO_TO_PREV_FOR_MODALITIES_DEFAULT_VALUE = "*";
    
    private static long CACHE_EXPIRATION_DELAY_MILLIS = 5 * 60 * 1000; // 5 min expiration delay

    /**
     * LinkedHashMap in insertion order that drops its oldest entry once more than maxSize are
     * stored. With maxSize 10, the eleventh put evicts the first key.
     */
    public static class CacheMap<K, V> extends LinkedHashMap<K, V> {

        private static final long serialVersionUID = 1L;
        private final int maxSize;

        public CacheMap(int size) {
            this.maxSize = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }


    /**
     * Stores the list of modalities whose history is automatically added to the previewer
     */
    private String listOfModalitiesToAutomaticallyAddToPreviewer;
    
    private int addHistoToPreviewerFromLevel = -1;
    
    private int histoPreviewerMaxLevel = -1;
    
    private boolean filterHistoryLevels = true;

    /**
     * Caches the result of QueryServer.getModalitiesInStudies per study. A null result is cached
     * too and re-queried only after expiry or eviction.
     */
    private Map<ElMM.StudyIdentifier, Set<String>> modalitiesInStudyForEachStudy;
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Create an expiring map
     */
    private SilentCheckForHistoryManager() {
        int maxCacheSize = 10;

        // cache size limited to 10 entries and expired every 5 minutes

        historyCountForEachStudy = Collections.synchronizedMap(new PassiveExpiringMap<>(CACHE_EXPIRATION_DELAY_MILLIS, new CacheMap<>(maxCacheSize)));
        historyForEachStudy = Collections.synchronizedMap(new PassiveExpiringMap<>(CACHE_EXPIRATION_DELAY_MILLIS, new CacheMap<>(maxCacheSize)));
        modalitiesInStudyForEachStudy = new PassiveExpiringMap<>(CACHE_EXPIRATION_DELAY_MILLIS, new CacheMap<>(maxCacheSize));
        listOfModalitiesToAutomaticallyAddToPreviewer = thisLorratecApplication
                .getProperties(ADD_HISTO_TO_PREV_FOR_MODALITIES, ADD_HISTO_TO_PREV_FOR_MODALITIES_DEFAULT_VALUE).toLowerCase();
        
        addHistoToPreviewerFromLevel =  thisLorratecApplication
                .getIntProperty("autoAddHistoryToPreviewerContentLevel", -1);

        // Re-reads both preferences whenever the application properties change, so later calls use
        // the new modality list and level without a restart.
        thisLorratecApplication.getProperties().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                listOfModalitiesToAutomaticallyAddToPreviewer = thisLorratecApplication
                        .getProperties(ADD_HISTO_TO_PREV_FOR_MODALITIES, ADD_HISTO_TO_PREV_FOR_MODALITIES_DEFAULT_VALUE).toLowerCase();
                addHistoToPreviewerFromLevel = thisLorratecApplication
                        .getIntProperty("autoAddHistoryToPreviewerContentLevel", -1);
            }
        });
    }

    /**
     * @return Event producer with a {@link SilentCheckForHistoryManager.HistoryAvailabilityEvent}
     */
    public IEventProducer getEventProducer() {
        return eventProducer;
    }


    private static SilentCheckForHistoryManager instance;

    /**
     * Lazy creation without synchronization. Concurrent first calls can build more than one
     * instance, each with its own caches and property listener.
     */
    public static SilentCheckForHistoryManager getInstance() {
        if (instance == null) {
            instance = new SilentCheckForHistoryManager();
        }
        return instance;
    }

    /**
     * This method fetches the number of studies with the same patient for each level (see {@link HistoryFinder#getPropertiesToSearchFor()});<br>
     * Smallest level is 0, e.g. same patient name, same patient birthdate<br>
     * A study may appear several times
     *
     * @param owner
     * @param docmm - any docMM with a dicom object
     * @param logTracer - action description used in the logs
     * @return an array with the number of studies for each level of search
     */
    public int[] getNumberOfStudiesForEachLevel(Frame owner, DocMM docmm, String logTracer) {
        if (thisLorratecApplication.getBooleanProperty("anonymMode", false)) {
            return null;
        }

        if (owner == null || docmm == null) {
            return null;
        }

        String studyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(docmm);
        if (studyDescriptor == null) {
            return null;
        }

        int[] answer;
        // Check and marker insertion happen under one lock, so only the first caller for a
        // descriptor sees null and runs the search. Later callers get QUERY_RUNNING back and
        // return null. With tmr.isTmrGP() no marker is put, and no search is started below either.
        synchronized (historyCountForEachStudy) {
            answer = historyCountForEachStudy.get(studyDescriptor);
            // if the answer is NULL then we put QUERY_RUNNING to avoid useless process
            if (answer == null && !tmr.isTmrGP()) {
                // next line is important - avoid to have the same query running multiple time
                historyCountForEachStudy.put(studyDescriptor, QUERY_RUNNING);
                LOGGER.info(
                        "historyCountForEachStudy(studyDescriptor:{}, elementIDs:{}) returned NULL ==> putting 'QUERY_RUNNING' for action [ {} ]",
                        studyDescriptor, (docmm == null ? null : docmm.getAllElementIDs()), logTracer);
            }
        }

        boolean isAnswerZero = false;
        if (answer != null) {
            isAnswerZero = Arrays.stream(answer).allMatch(count -> count == 0);
        }
        // Searches when nothing was cached. It also searches again when every cached level count
        // is 0 and the action name contains "Decompression", so an empty result is retried for
        // that action.
        if ((answer == null || isAnswerZero && logTracer.contains("Decompression")) && !tmr.isTmrGP()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("historyCountForEachStudy(studyDescriptor:{}) returned [{}] ==> create new SilentCheckForHistory for action [ {} ]",
                        studyDescriptor, answer, logTracer);
            }
            SilentCheckForHistory checkForHistory = new SilentCheckForHistory(owner, docmm);
            PreviewFrame pf = PreviewFramesManager.getInstance().getCurrentPreviewer();
            PreviewerHistoryFilter previewerHistoryFilter = pf == null ? new PreviewerHistoryFilter() : pf.getHistoryLimitationInTimeFilter();
            checkForHistory.setFilter(previewerHistoryFilter);
            checkForHistory.perform();
            answer = checkForHistory.getNumberOfStudiesForEachLevel();
            LOGGER.info("SilentCheckForHistory(studyDescriptor:{}) returned {} for action [ {} ]", studyDescriptor, answer, logTracer);
            // On a null result, QUERY_RUNNING stays in the cache until it expires, so
            // isThereHistoryAvailable keeps answering NO_INFO_YET for this descriptor.
            if (answer != null) {
                historyCountForEachStudy.put(studyDescriptor, answer);
                historyForEachStudy.put(studyDescriptor, checkForHistory.getDocumentsFound());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("SilentCheckForHistory({}). history(Count)ForEachStudy updated for action [ {} ]", studyDescriptor, logTracer);
                }
                getEventProducer().fireEvent(new HistoryAvailabilityEvent(this, studyDescriptor));
                // Wakes callers blocked in getHistoryOfDoc, which wait on this instance's monitor
                // for up to 10 seconds.
                synchronized (this) {
                    // wake up the threads waiting for the history in getHistoryOfDoc
                    notifyAll();
                }
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SilentCheckForHistory({}) returned NULL ???? for action [ {} ]", studyDescriptor, logTracer);
            }
        } else {
            LOGGER.info("History search answer: [{}], already cached for doc {} for action [ {} ]", answer, docmm, logTracer);
            DMManager.getBrowserDMManager().dumpQueues();
        }
        
        if (answer == QUERY_RUNNING) {
            return null;
        }
        String modality = docmm.getModalityOfFirstElement();
        List<DocMM> historicalDocuments = new Vector<>();
        if (modality != null && DicomUtilities.isModalityInList(listOfModalitiesToAutomaticallyAddToPreviewer, modality)) {
            // Documents are collected only when the last level has at least one study and at least
            // one previewer is open. Otherwise an empty list is still passed to rebuildPreviewer
            // below.
            if (answer != null && answer[answer.length - 1] > 0 && PreviewFramesManager.getInstance().getNumberOfPreviewersOpened() > 0) {
                Map<String, List<DocMM>>[] list = historyForEachStudy.get(studyDescriptor);
                if (list != null && list.length > 0) {
                    // Kept in a field and exposed by getNumberOfLevels. It stays -1 until a
                    // history with at least one level has been collected.
                    histoPreviewerMaxLevel = list.length;
                    Map<String, List<DocMM>> tempList;
                    // A preferred level between 1 and maxLevel-1 selects which keys to take, level
                    // n meaning index n-1. The documents themselves are always read from the last
                    // level's map. With 3 levels and a preference of 2, keys come from list[1] and
                    // documents from list[2].
                    if (filterHistoryLevels &&  addHistoToPreviewerFromLevel > 0  && addHistoToPreviewerFromLevel < histoPreviewerMaxLevel) {
                        tempList = list[addHistoToPreviewerFromLevel - 1];
                        LOGGER.debug("Filtering the history level {} to user's preference (autoAddHistoryToPreviewerContentLevel) level {}", histoPreviewerMaxLevel, addHistoToPreviewerFromLevel);
                    } else {
                        tempList = list[histoPreviewerMaxLevel - 1];
                        LOGGER.debug("Not filtering the history level {} to user's preference (autoAddHistoryToPreviewerContentLevel) level {}", histoPreviewerMaxLevel, addHistoToPreviewerFromLevel);
                    }
                    for (String key : tempList.keySet()) {
                        historicalDocuments.addAll(list[histoPreviewerMaxLevel - 1].get(key));
                    }
                }
                if (!historicalDocuments.isEmpty()) {
                    // Sorts by acquisition date, newest first, falling back to the creation date of
                    // an element that has none. Equal dates compare as equal, undated elements last.
                    historicalDocuments = VectorUtilities.sort(historicalDocuments, new Comparator<DocMM>() {

                        @Override
                        public int compare(DocMM object1, DocMM object2) {
                            basicElHeader bel1 = object1.getFirstElement();
                            basicElHeader bel2 = object2.getFirstElement();
                            Calendar date1 = bel1 instanceof ElMM ? ((ElMM) bel1).getAcquisitionDate() : null;
                            Calendar date2 = bel2 instanceof ElMM ? ((ElMM) bel2).getAcquisitionDate() : null;
                            // fall back on the creation date
                            if (date1 == null) {
                                date1 = bel1.getCreationDate();
                            }
                            if (date2 == null) {
                                date2 = bel2.getCreationDate();
                            }
                            if (date1 == null || date2 == null) {
                                return date1 == null ? (date2 == null ? 0 : 1) : -1;
                            }
                            // most recent first
                            return date2.compareTo(date1);
                        }
                    });
                }
            }
        }

        boolean seriesNoUrlhideThumb = thisLorratecApplication.getBooleanProperty("previewer.series.noUrl.hideThumb", true);
        if (seriesNoUrlhideThumb) {
            // By default, drops documents whose first element reports getNoMoreCodedVersion, so
            // they are never sent to the previewer.
            historicalDocuments = historicalDocuments.stream().filter(doc -> !(doc.getFirstElement()).getNoMoreCodedVersion())
                .collect(Collectors.toList());
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Disabling the filtering (previewer.series.noUrl.hideThumb) of series without url");
        }

        LOGGER.info("SilentCheckForHistory(studyDescriptor:{}) finished for action [ {} ]", studyDescriptor, logTracer);
        rebuildPreviewer(historicalDocuments, studyDescriptor + " + " + logTracer);
        return answer;
    }
    
    public int getNumberOfLevels() {
        return histoPreviewerMaxLevel;
    }

    public void setFilterHistoryLevels(boolean filterHistoryLevels) {
        this.filterHistoryLevels = filterHistoryLevels;
    }
    
    /**
     * Adds the given documents to the current previewer on the event dispatch thread
     * 
     * @param docs
     * @param studyDescriptorAndLogTracer
     */
    private void rebuildPreviewer(List<DocMM> docs, String studyDescriptorAndLogTracer) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                boolean isThereAtLeastANewDoc;
                isThereAtLeastANewDoc = PreviewFramesManager.getInstance().checkIfAtLeastOneDocIsNew(docs);

                PreviewFrame currentPreviewer = PreviewFramesManager.getInstance().getCurrentPreviewer();
                boolean historySearchInProgressStillDisplayed = false;
                if (currentPreviewer != null) {
                    historySearchInProgressStillDisplayed = currentPreviewer.isHistorySearchInProgressStillDisplayed();
                }
                if (historySearchInProgressStillDisplayed || isThereAtLeastANewDoc || studyDescriptorAndLogTracer.contains("Reload History")) {
                    LOGGER.info("add docs to previewer - doc.size:[{}] with studyDescriptor + action : [{}]", docs.size(), studyDescriptorAndLogTracer);
                    PreviewFramesManager.getInstance().addToCurrentPreviewer(docs, true);
                    List<PreviewFrame> previewers = PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames();
                    // Marks tabs on the last displayed previewer unless this is mammo with
                    // previewer.select.all left true.
                    if (!previewers.isEmpty() && (!thisLorratecApplication.getBooleanProperty("previewer.select.all", true) || !Capabilities.isMammo())) {
                        previewers.get(previewers.size() - 1).markSelectedTabs();
                    }
                } else 
                    LOGGER.info("no new docs to previewer - doc.size:[{}] with studyDescriptor + action : [{}]", docs.size(), studyDescriptorAndLogTracer);
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * This method fetches for the given docmm the history documents of each level
     *
     * @param owner
     * @param docmm
     * @return
     */
    public Map<String, List<DocMM>>[] getHistoryOfDoc(Frame owner, DocMM docmm) {

        String studyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(docmm);

        if (studyDescriptor == null) {
            return null;
        }
        // if there is no history information then wait up to 10 sec
        long currentTimeMillis = System.currentTimeMillis();
        // Blocks the calling thread up to about 10 seconds in total while the count is missing or
        // QUERY_RUNNING. Each notifyAll from a finished search re-checks the condition, so do not
        // call this on the event dispatch thread.
        while (isThereHistoryAvailable(docmm) == HistoryAvailability.NO_INFO_YET) {
            if (System.currentTimeMillis() - currentTimeMillis < 10000) // if we have wait more than 10 sec, stop waiting
            {
                synchronized (this) {
                    try {
                        // we wait for 10 sec
                        wait(10000);
                    } catch (InterruptedException e) {
                        LOGGER.error("Problem while waiting...", e);
                    }
                }
            } else {
                break;
            }
        }
        int[] count = historyCountForEachStudy.get(studyDescriptor);
        // After the wait, a still missing count triggers a synchronous search on this thread. A
        // count that is still QUERY_RUNNING is not null, so it does not, and the history map may
        // then be null.
        if (count == null) {
            // systematically relaunch
            SilentCheckForHistory checkForHistory = new SilentCheckForHistory(owner, docmm);
            checkForHistory.perform();
            count = checkForHistory.getNumberOfStudiesForEachLevel();
            if (count != null) {
                historyCountForEachStudy.put(studyDescriptor, count);
                historyForEachStudy.put(studyDescriptor, checkForHistory.getDocumentsFound());
            }
        }
        return historyForEachStudy.get(studyDescriptor);
    }

    /**
     * Tells if there is history for the given document<br>
     * This data is not accurate as information are updated only if the history information are computed!
     * It uses the studyDescriptor to detect the existence of history information
     *
     * @param docmm
     * @return
     */
    public HistoryAvailability isThereHistoryAvailable(DocMM docmm) {
        if (docmm == null) {
            return HistoryAvailability.NO_HISTORY;
        }

        String studyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(docmm);
        if (studyDescriptor == null) {
            return HistoryAvailability.NO_HISTORY;
        }

        int[] answer = historyCountForEachStudy.get(studyDescriptor);
        // Both a missing entry and the running marker count as "no info yet". The marker is
        // recognised by its single value here, not by reference.
        if (answer == null || answer.length == 1 && answer[0] == QUERY_RUNNING[0]) {
            return HistoryAvailability.NO_INFO_YET;
        }
        if (answer.length == 0) {
            return HistoryAvailability.NO_HISTORY;
        } else {
            // Only the last level's count decides availability.
            int nbStudies = answer[answer.length - 1];
            if (nbStudies > 0) {
                return HistoryAvailability.HISTORY_AVAILABLE;
            } else {
                return HistoryAvailability.NO_HISTORY;
            }
        }
    }

    /**
     * Get a summary of the number of studies in the history of the document for each level.
     *
     * @param docmm
     * @return NULL data is not correct
     */
    public String[] getSummaryForEachLevel(DocMM docmm) {
        if (docmm == null)
        {
            return null;
        }

        String studyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(docmm);
        if (studyDescriptor == null) {
            return null;
        }

        int[] numbers = historyCountForEachStudy.get(studyDescriptor);
        if (numbers == null || numbers == QUERY_RUNNING) {
            return null;
        }

        String[] summaries = new String[numbers.length];
        for (int level = 0; level < numbers.length; level++) {
            SearchCriteriaDefinition def = SearchCriteriaDictionary.getInstance()
                    .getCriteriaDefinition(HistoryFinder.getPropertiesToSearchFor()[level].getLastSearchFieldId());
            if (def != null && def.getText() != null) {
                summaries[level] = StringUtilities.formatMessage(Language.translate("{0} studies at level ''{1}''"), new Object[] { numbers[level], def.getText() });
            } else {
                summaries[level] = StringUtilities.formatMessage(Language.translate("{0} studies at level ''{1}''"), new Object[] { numbers[level], level });
            }
        }
        return summaries;
    }
    
    /**
     * Used in the histo presenter to enhance performances
     * @param element the currently examined {@link ElMM} element or only {@link dicomStudy} element
     * @return modalities in studies, empty list if no modality found
     */
    public List<String> getModalitiesInStudy(ElMM element) {
        Set<ElMM.StudyIdentifier> studyIds = new HashSet<>();
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(element);
        
        // Checks the identifier built just above, right after a constructor call.
        if (studyIdentifier == null) {
            // Could be a study
            if (element instanceof dicomStudy && !((dicomStudy) element).getJoinedDocuments().isEmpty()) {
                for (DocMM docMM : ((dicomStudy) element).getJoinedDocuments()) {
                    if (docMM.getFirstElement() instanceof ElMM) {
                        studyIds.add(new ElMM.StudyIdentifier(docMM));
                    }
                }
            } else {
                return new ArrayList<>();
            }
        } else {
            studyIds.add(studyIdentifier);
        }
        Set<String> modalities = new HashSet<>();
        for (ElMM.StudyIdentifier studyId : studyIds) {
            // One server query per study not yet cached. The results are merged into a set, so a
            // modality found in several studies is listed once, in no fixed order.
            Set<String> modalitiesInStudy = modalitiesInStudyForEachStudy.get(studyId);
            if (modalitiesInStudy == null) {
                modalitiesInStudy = QueryServer.getModalitiesInStudies(studyId);
                modalitiesInStudyForEachStudy.put(studyId, modalitiesInStudy);
            }
            if (modalitiesInStudy != null) {
                modalities.addAll(modalitiesInStudy);
            }
        }
        return new ArrayList<>(modalities);
    }
    
    /**
     * Remove the history of the given document
     * @param docMM
     */
    public void removeHistory(DocMM docMM) {
        String studyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(docMM);
        // replace only acts when the descriptor is already present. The stored null then reads
        // like a missing entry, so the next count request searches again.
        historyCountForEachStudy.replace(studyDescriptor, null);
    }


}
