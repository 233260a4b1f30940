/*
 * Tracks a mammo hanging-protocol sequence for the open study. It loads the sequence preset named
 * by an application property and maps each protocol to the current-study and history docs it would
 * show. It steps through the protocols in either direction, fetching history docs through a
 * SwingWorker when a protocol compares with history. One shared instance holds all state:
 * reset(List) must run first to build the mappings and switch the service on, and nextHp or goToHp
 * then choose a protocol and report it through a callback. A per-doc cache of weak references to
 * viewers or DMManager commands lets displayViewerForDoc reuse viewers and lets
 * hideOrCloseUnusedViewers hide or close the ones the current protocol does not use.
 */
package lorratec.om.hangingprotocol.sequence;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.SwingWorker;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displaySlot.DisplaySlot;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.om.image.mammo.algorithms.MammoImageGap;
import lorratec.om.image.mammo.background.MammoBackgroundManager;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Archivable;
import lorratec.util.DicomUtilities;

/**
 * Service dedicated to retrieve and compute all required information linked to current HP sequence : currently opened viewers,
 * docs and hp mappings, ...
 */
public final class HangingProtocolSequenceService {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Application property key whose value names the sequence preset that resetSequence loads.
     */
    public static final String MAMMO_SEQUENCE_NAME = "mammo.sequence.name";

    /**
     * Eagerly created single instance; its constructor calls reset(), so the preset is loaded and
     * the service starts inactive as soon as the class initialises.
     */
    private static final HangingProtocolSequenceService INSTANCE = new HangingProtocolSequenceService();

    /**
     * Preset whose ordered protocol list drives navigation; it is reloaded from the named property
     * on each reset.
     */
    private HangingProtocolSequenceData sequence;

    /**
     * Protocol currently shown, or null when none is selected; it is changed only through
     * setCurrentHp, so event listeners are cleared on each change.
     */
    private HangingProtocolData         currentHp;

    private List<DocMM>                 docsFromCurrentStudy;

    /**
     * History docs accumulated across updateHistoryStudies calls; being a set, a doc loaded twice
     * is kept once. Null until the first history load.
     */
    private Set<DocMM>                 docsFromHistory;

    /**
     * Protocols mapped to the current-study docs they display, built by reset(List) with empty
     * lists removed, so a key that is present always has at least one doc.
     */
    private Map<HangingProtocolData, List<DocMM>> hpsToCurrentDocs;

    /**
     * Same mapping for history docs, holding only protocols whose compareWithHistory is not 0;
     * null until history is first loaded.
     */
    private Map<HangingProtocolData, List<DocMM>> hpsToHistoryDocs;

    /**
     * Per-doc cache whose weak reference points either to an ImageSliceViewer or to a
     * DMManagerCommand. Being weak, an entry does not keep its target alive, so readers must check
     * get() for null.
     */
    private final Map<DocMM, WeakReference<Object>> docsToViewers = new HashMap<DocMM, WeakReference<Object>>();

    /**
     * Set true only by activateSequenceIfApplicable and false only by reset(); several public
     * lookups return null or an empty result while it is false.
     */
    private boolean                     active;

    /**
     * Receives the protocol finally selected after navigation, which can be null when no protocol
     * qualifies.
     */
    public interface HangingProtocolSequenceCallback {
        void execute(HangingProtocolData startingHp);
    }

    /**
     * Step direction through the sequence list; both directions wrap around the ends of the list.
     */
    public static enum Direction {
        INCREMENT, DECREMENT;
    }

    public static HangingProtocolSequenceService getInstance() {
        return INSTANCE;
    }

    private HangingProtocolSequenceService() {
        reset();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Starts a session for the given current-study docs. The preset is reloaded first because
     * buildHpsToDocs reads it, and activation is checked last because it depends on the freshly
     * built mapping. Unlike reset(), this never sets active to false; it only switches the service
     * on when some protocol has docs.
     */
    public void reset(List<DocMM> docMMS) {
        resetSequence();
        setCurrentHp(null);
        this.docsFromCurrentStudy = docMMS;
        this.docsFromHistory = null;
        this.hpsToCurrentDocs = buildHpsToDocs(docMMS, false);
        this.hpsToHistoryDocs = null;
        this.docsToViewers.clear();
        HangingProtocolManager.getInstance().resetPartialViewErrorType();
        activateSequenceIfApplicable();
    }

    /**
     * Full teardown: clears all mappings and the viewer cache, hides the mammo background and
     * deactivates. The preset is still reloaded, so getFirstHangingProtocol keeps working
     * afterwards.
     */
    public void reset() {
        resetSequence();
        MammoBackgroundManager.getInstance().hide();
        setCurrentHp(null);
        this.docsFromCurrentStudy = null;
        this.docsFromHistory = null;
        this.hpsToCurrentDocs = null;
        this.hpsToHistoryDocs = null;
        this.docsToViewers.clear();
        setActive(false);
    }

    private void resetSequence() {
        // The named preset is cast to a sequence; a null result leaves sequence null, which
        // buildHpsToDocs and getHpsToAllDocs treat as an empty sequence.
        final String sequenceName = thisLorratecApplication.getProperties(MAMMO_SEQUENCE_NAME);
        sequence = (HangingProtocolSequenceData) HangingProtocolSequenceManager.getInstance().getPreset(sequenceName);
    }

    /**
     * Merges a batch of history docs into the set and into the per-protocol map. putAll replaces
     * lists rather than merging them: if protocol P already maps to [a] and this batch maps P to
     * [b], P ends up with [b] only. Protocols the batch does not match keep their earlier lists.
     */
    public void updateHistoryStudies(List<DocMM> historyStudies) {
        if (docsFromHistory == null) {
            docsFromHistory = new HashSet<DocMM>();
        }
        docsFromHistory.addAll(historyStudies);
        if (hpsToHistoryDocs == null) {
            hpsToHistoryDocs = new HashMap<HangingProtocolData, List<DocMM>>();
        }
        hpsToHistoryDocs.putAll(buildHpsToDocs(historyStudies, true));
    }

    /**
     * Because buildHpsToDocs drops empty lists, a present key means at least one history doc is
     * loaded for the protocol; navigation uses this to decide whether a history fetch is still
     * needed.
     */
    public boolean isHistoryInitializedForHangingProtocol(HangingProtocolData hangingProtocol) {
        return (hpsToHistoryDocs != null && !hpsToHistoryDocs.isEmpty() && hpsToHistoryDocs.containsKey(hangingProtocol));
    }

    public HangingProtocolData getCurrentHp() {
        return currentHp;
    }

    public List<DocMM> getCurrentStudy() {
        return docsFromCurrentStudy;
    }

    public Set<DocMM> getHistoryStudy() {
        return docsFromHistory;
    }

    /**
     * Current docs come first, then history docs in set order. docsFromCurrentStudy must be
     * non-null here, since ArrayList's copy constructor rejects null.
     */
    private List<DocMM> getAllDocs() {
        List<DocMM> allDocs = new ArrayList<DocMM>(docsFromCurrentStudy);
        if (docsFromHistory != null) {
            allDocs.addAll(docsFromHistory);
        }
        return allDocs;
    }

    /**
     * Clearing the current protocol makes nextHp start from index -1, so stepping forward lands on
     * the first eligible protocol at or after index 0.
     */
    public void firstHp(final HangingProtocolSequenceCallback callback) {
        setCurrentHp(null);
        nextHp(Direction.INCREMENT, callback);
    }

    /**
     * Jumps straight to the given protocol instead of searching the sequence. Display slots are
     * reset first, and partial view is reset only when the target has docs in either mapping.
     */
    public void goToHp(final HangingProtocolData hangingProtocol, final HangingProtocolSequenceCallback callback) {
        DisplaySlotManager.getInstance().reset();
        if (hpsToCurrentDocs.keySet().contains(hangingProtocol)
                || hpsToHistoryDocs != null && hpsToHistoryDocs.keySet().contains(hangingProtocol)) {
            resetPartialView();
        }
        setCurrentHp(hangingProtocol);
        // A protocol that compares with history but has no history mapping yet gets its history
        // fetched through a SwingWorker, and the callback then runs from finished(). Otherwise the
        // callback runs at once with the target.
        if (currentHp != null && currentHp.getCompareWithHistory() > 0 && !isHistoryInitializedForHangingProtocol(currentHp)) {
            final SwingWorker<List<DocMM>> swingWorker = new SwingWorker<List<DocMM>>() {

                @Override
                public List<DocMM> construct() {
                    // History is looked up for whichever protocol is current when construct runs,
                    // using the current-study docs as reference.
                    List<DocMM> history = HangingProtocolService.getHistory(currentHp, docsFromCurrentStudy,
                            thisLorratecApplication.getReferenceFrame());
                    return history;
                }

                @Override
                public void finished() {
                    // finished() reads currentHp, not the protocol requested here, so a change of
                    // protocol while the worker runs makes the callback below apply to the newer
                    // protocol.
                    List<DocMM> historyDocs = getValue();
                    if (historyDocs != null && !historyDocs.isEmpty()) {
                        updateHistoryStudies(historyDocs);
                    }
                    // The callback always runs, so the display follows the current protocol even
                    // when no history docs were found for it.
                    callback.execute(currentHp);
                }
            };
            swingWorker.start();
        } else {
            callback.execute(currentHp);
        }
    }

    /**
     * Steps to the next eligible protocol. When that protocol needs history that is not yet
     * loaded, it fetches the history and may keep stepping until it finds a protocol with docs.
     * The callback always receives the final selection.
     */
    public void nextHp(final Direction dir, final HangingProtocolSequenceCallback callback) {
        setCurrentHp(nextHp(dir));
        if (currentHp != null && currentHp.getCompareWithHistory() > 0 && !isHistoryInitializedForHangingProtocol(currentHp)) {
            final SwingWorker<List<DocMM>> swingWorker = new SwingWorker<List<DocMM>>() {

                @Override
                public List<DocMM> construct() {
                    List<DocMM> history = HangingProtocolService.getHistory(currentHp, docsFromCurrentStudy,
                            thisLorratecApplication.getReferenceFrame());
                    return history;
                }

                @Override
                public void finished() {
                    // Remembers where the search started so that the stepping loop below stops
                    // when it comes back to this protocol.
                    final HangingProtocolData startingHp = currentHp;
                    List<DocMM> historyDocs = getValue();
                    if (historyDocs != null && !historyDocs.isEmpty()) {
                        updateHistoryStudies(historyDocs);
                    }
                    // The protocol is abandoned if the fetch found nothing or if it still has no
                    // docs in either mapping. The history map needs no null check here: reaching
                    // the last test means historyDocs was non-empty, so updateHistoryStudies has
                    // already created the map.
                    if (historyDocs == null
                            || historyDocs.isEmpty()
                            || (!hpsToCurrentDocs.keySet().contains(currentHp) && !hpsToHistoryDocs.keySet().contains(currentHp))) {
                        setCurrentHp(nextHp(dir));
                        if (currentHp != null) {
                            do {
                                // Stop at a historic protocol that has history docs or at a
                                // non-historic one that has current docs. isHistoric is a separate
                                // flag from the compareWithHistory value that nextHp(Direction)
                                // tests.
                                if ((currentHp != null && currentHp.isHistoric() && hpsToHistoryDocs != null && hpsToHistoryDocs
                                        .keySet().contains(currentHp))
                                        || (currentHp != null && !currentHp.isHistoric() && hpsToCurrentDocs != null && hpsToCurrentDocs
                                                .keySet().contains(currentHp))) {
                                    break;
                                } else if (currentHp != null
                                        && currentHp.isHistoric()
                                        && (hpsToHistoryDocs == null || hpsToHistoryDocs.get(currentHp) == null || hpsToHistoryDocs
                                                .get(currentHp).isEmpty())) {
                                    // A historic protocol with no history docs gets its own fetch.
                                    // construct() is called directly here and reads currentHp, so
                                    // it looks up history for the protocol just reached rather
                                    // than the one the worker started with. If it finds docs, the
                                    // loop stops on this protocol.
                                    historyDocs = construct();
                                    if (historyDocs != null && !historyDocs.isEmpty()) {
                                        updateHistoryStudies(historyDocs);
                                        break;
                                    }
                                }
                                // Otherwise advance once more; the loop ends when it comes back
                                // around to startingHp, compared by identity.
                                setCurrentHp(nextHp(dir));
                            } while (currentHp != startingHp);
                        }
                    }
                    callback.execute(currentHp);
                }
            };
            swingWorker.start();
        } else {
            callback.execute(currentHp);
        }
    }

    /**
     * Returns the next protocol in dir that has current docs or compares with history, or null
     * when inactive or when none qualifies. The loop tries at most size entries, wrapping around,
     * and since it starts from the current index the current protocol is tried last. With 3
     * protocols and none selected, INCREMENT tries 0,1,2 and DECREMENT tries 2,1,0; from index 2,
     * INCREMENT tries 0,1,2.
     */
    private HangingProtocolData nextHp(Direction dir) {
        if (!active) {
            return null;
        }
        DisplaySlotManager.getInstance().reset();

        final List<HangingProtocolData> hpList = sequence.getSequence();

        int currentIndex;
        if (currentHp != null) {
            // A protocol that is not in the list gives -1 from indexOf, so the search then behaves
            // as if none were selected.
            currentIndex = hpList.indexOf(currentHp);
        } else {
            currentIndex = -1;
        }
        int newIndex = currentIndex;
        for (int counter = 0; counter < hpList.size(); counter++) {
            newIndex += (dir == Direction.INCREMENT) ? 1 : -1;
            if (newIndex <= -1) {
                newIndex = hpList.size() - 1;
            } else if (newIndex >= hpList.size()) {
                newIndex = 0;
            }
            final HangingProtocolData nextHp = hpList.get(newIndex);
            // A protocol that compares with history is accepted even with no docs yet; its history
            // is fetched afterwards by nextHp with a callback, which moves past it if nothing
            // turns up.
            if (nextHp.getCompareWithHistory() > 0 ||
                    (hpsToCurrentDocs != null && hpsToCurrentDocs.keySet().contains(nextHp))) {
                // resetPartialView tests the protocol that is still current at this point, which
                // is the one being left.
                resetPartialView();
                // Remove all DMManager commands when switching to a new HP
                resetDMManager();
                return nextHp;
            }
        }
        return null;
    }

    /**
     * Never returns null. When a list is found, it is the one held in the map, so changing it
     * changes the mapping.
     */
    public List<DocMM> getHistoryDocsForCurrentHp() {
        List<DocMM> result = null;
        if (currentHp != null && hpsToHistoryDocs != null) {
            result = hpsToHistoryDocs.get(currentHp);
        }
        if (result == null) {
            result = new ArrayList<DocMM>();
        }
        return result;
    }

    /**
     * Returns a fresh list with current docs before history docs, or an empty list while inactive.
     */
    public List<DocMM> getAllDocsForCurrentHp() {
        if (isActive()) {
            return getAllDocsForHp(currentHp);
        }
        return new ArrayList<DocMM>();
    }

    /**
     * Expects hpsToCurrentDocs to be built, as after reset(List); history docs are added only once
     * they are loaded.
     */
    private List<DocMM> getAllDocsForHp(HangingProtocolData hp) {
        List<DocMM> allDocs = new ArrayList<DocMM>();
        if (hpsToCurrentDocs.get(hp) != null) {
            allDocs.addAll(hpsToCurrentDocs.get(hp));
        }
        if (hpsToHistoryDocs != null && hpsToHistoryDocs.get(hp) != null) {
            allDocs.addAll(hpsToHistoryDocs.get(hp));
        }
        return allDocs;
    }

    public Map<HangingProtocolData, List<DocMM>> getHpsToCurrentDocs() {
        return hpsToCurrentDocs;
    }

    public Map<HangingProtocolData, List<DocMM>> getHpsToHistoryDocs() {
        return hpsToHistoryDocs;
    }

    /**
     * Gives every protocol of the sequence an entry, possibly an empty list, so the result is
     * empty only when there is no sequence or it has no protocols.
     */
    public Map<HangingProtocolData, List<DocMM>> getHpsToAllDocs() {
        Map<HangingProtocolData, List<DocMM>> hpsToAllDocs = new HashMap<HangingProtocolData, List<DocMM>>();
        if (sequence != null) {
            for (final HangingProtocolData hp : sequence.getSequence()) {
                List<DocMM> allDocs = getAllDocsForHp(hp);
                hpsToAllDocs.put(hp, allDocs);
            }
        }
        return hpsToAllDocs;
    }

    /**
     * Looks up the cache entry for a doc. On a miss for a joined document, it falls back to the
     * entry of any cached doc whose dicomStudy has an equal joined-documents collection, so one
     * viewer serves every part of a joined document. The first such match in map iteration order
     * wins, and the returned reference may already be cleared.
     */
    private WeakReference<Object> getViewerFromCache(DocMM docMM) {
        WeakReference<Object> weakReference = docsToViewers.get(docMM);
        if (weakReference == null && docMM != null && docMM.getFirstElement() != null
                && (docMM.getFirstElement() instanceof dicomStudy)
                && ((dicomStudy) docMM.getFirstElement()).isJoinedDocument()) {
            for (final DocMM cachedDocMM : docsToViewers.keySet()) {
                // Cached keys whose first element is not a dicomStudy are skipped.
                if (cachedDocMM != null
                        && cachedDocMM.getFirstElement() != null
                        && (cachedDocMM.getFirstElement() instanceof dicomStudy)
                        && ((dicomStudy) cachedDocMM.getFirstElement()).getJoinedDocuments() != null
                        && ((dicomStudy) docMM.getFirstElement()).getJoinedDocuments() != null
                        && ((dicomStudy) cachedDocMM.getFirstElement()).getJoinedDocuments().equals(
                                ((dicomStudy) docMM.getFirstElement()).getJoinedDocuments())) {
                    weakReference = docsToViewers.get(cachedDocMM);
                    break;
                }
            }
        }
        return weakReference;
    }

    /**
     * Removes the entry for a doc or, for a joined document, the entry of the first cached doc
     * with equal joined documents. A key is removed only when its value is non-null, and the
     * search stops at the first joined match even when that value is null.
     */
    public void removeViewerFromCache(DocMM docMM) {
        DocMM docMMToKeep = null;
        if (docsToViewers.get(docMM) != null) {
            docMMToKeep = docMM;
        }
        if (docMMToKeep == null && docMM != null && docMM.getFirstElement() != null
                && (docMM.getFirstElement() instanceof dicomStudy)
                && ((dicomStudy) docMM.getFirstElement()).isJoinedDocument()) {
            for (final DocMM cachedDocMM : docsToViewers.keySet()) {
                if (cachedDocMM != null
                        && cachedDocMM.getFirstElement() != null
                        && (cachedDocMM.getFirstElement() instanceof dicomStudy)
                        && ((dicomStudy) cachedDocMM.getFirstElement()).getJoinedDocuments() != null
                        && ((dicomStudy) docMM.getFirstElement()).getJoinedDocuments() != null
                        && ((dicomStudy) cachedDocMM.getFirstElement()).getJoinedDocuments().equals(
                                ((dicomStudy) docMM.getFirstElement()).getJoinedDocuments())) {
                    if (docsToViewers.get(cachedDocMM) != null) {
                        docMMToKeep = cachedDocMM;
                    }
                    break;
                }
            }
        }

        if (docMMToKeep != null) {
            docsToViewers.remove(docMMToKeep);
        }
    }

    /**
     * Caches a displayable viewer against its study's doc while active. US and MR viewers are
     * never cached, and neither are viewers whose HangingProtocolParam has a blank original
     * sequence name.
     */
    public void addViewerToCache(ImageSliceViewer viewer) {

        if (viewer != null && viewer.isDisplayable() && isActive()) {
            if (viewer.getDicomStudy() != null
                    && ("US".equals(viewer.getDicomStudy().getModality()) || "MR".equals(viewer.getDicomStudy().getModality()))) {
                return;
            }

            if (viewer.getImageWindowParam() instanceof HangingProtocolParam
                    && StringUtils.isBlank(((HangingProtocolParam) viewer.getImageWindowParam()).getOriginalSequenceName())) {
                return;
            }

            // Any viewer already cached for the same doc, or for a joined doc with the same parts,
            // is disposed before the new one is cached, so the old window does not stay open
            // alongside it.
            WeakReference<Object> weakReference = getViewerFromCache(viewer.getDicomStudy().getDmRef());
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof ImageSliceViewer) {
                ((Window) weakReference.get()).dispose();
            }
            // The entry is keyed by the viewer's own doc, even when the disposed viewer was found
            // through a joined match.
            weakReference = new WeakReference<Object>(viewer);
            docsToViewers.put(viewer.getDicomStudy().getDmRef(), weakReference);

            if (viewer.getDisplayedStudies() != null) {
                //Add the ImageSliceViewer in the mapping (DisplayedStudy, viewer) of the corresponding DisplaySlot
                DisplayedStudy displayedStudy = viewer.getDisplayedStudies().get(0);
                // Only the first displayed study is used to find the slot that receives the
                // viewer.
                DisplaySlotManager slotManager = DisplaySlotManager.getInstance();
                if (slotManager != null && slotManager.getSlotForStudy(displayedStudy) != null) {
                    DisplaySlot slot = slotManager.getSlotForStudy(displayedStudy);
                    if (slot != null) {
                        slot.addViewer(viewer);
                    }
                }
            }
        }
    }

    /**
     * Records a command for a doc only when nothing is cached for it yet, so a cached viewer or an
     * earlier command takes precedence. An existing entry counts even if its reference has been
     * cleared.
     */
    public void addCommandToCache(DMManagerCommand command, DocMM docMM) {
        if (command != null && isActive()) {
            WeakReference<Object> weakReference = getViewerFromCache(docMM);
            if (weakReference == null) {
                weakReference = new WeakReference<Object>(command);
                docsToViewers.put(docMM, weakReference);
            }
        }
    }

    /**
     * Returns the cached viewer only while active and only if it is still displayable; a disposed
     * or collected viewer yields null.
     */
    public ImageSliceViewer getViewer(DocMM docMM) {
        if (isActive()) {
            WeakReference<Object> weakReference = getViewerFromCache(docMM);
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof ImageSliceViewer
                    && ((Component) weakReference.get()).isDisplayable()) {
                LOGGER.info("M:HPSeqService.getViewer({}): found = {}", docMM.getId(), (weakReference != null));
                return (ImageSliceViewer) weakReference.get();
            }
        }
        return null;
    }

    /**
     * Same lookup as getViewer but for a cached DMManagerCommand; it returns null when the entry
     * holds a viewer.
     */
    public DMManagerCommand getCommand(DocMM docMM) {
        if (isActive()) {
            WeakReference<Object> weakReference = getViewerFromCache(docMM);
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof DMManagerCommand) {
                return (DMManagerCommand) weakReference.get();
            }
        }
        return null;
    }

    /**
     * Unlike getViewer, this works while inactive and does not test displayability; a cleared
     * reference gives false because instanceof is false for null.
     */
    public boolean isCacheContainingViewerForDoc(DocMM docMM) {
        WeakReference<Object> weakReference = getViewerFromCache(docMM);
        if (weakReference == null) {
            return false;
        } else {
            return weakReference.get() instanceof ImageSliceViewer;
        }
    }

    /**
     * Reuses the cached viewer for the study's doc instead of building a new one. It returns true
     * when a viewer was found and shown, false otherwise. The debug block only logs which
     * sequence, protocol and layout produced the param.
     */
    public boolean displayViewerForDoc(DisplayedStudy displayedStudy) {
        if (LOGGER.isDebugEnabled() && displayedStudy != null
                && displayedStudy.getImageWindowParam() instanceof HangingProtocolParam) {
            final HangingProtocolParam imageWindowParam = (HangingProtocolParam) displayedStudy.getImageWindowParam();
            if (imageWindowParam != null) {
                LOGGER.debug(
                        "For study {} the used sequence is [{}], the used hanging protocol is [{}] and the display used is [{}] for study [{}}]",
                        displayedStudy.getDicomStudy() != null ? displayedStudy.getDicomStudy().getId() : "null",
                        imageWindowParam.getOriginalSequenceName(), imageWindowParam.getOriginalHangingProtocolName(),
                        imageWindowParam.getOriginalDisplayLayoutName(), displayedStudy.getDicomStudy());
            }
        }

        boolean result = false;
        DocMM doc = displayedStudy.getDicomStudy().getDmRef();
        Object object = getViewer(doc);
        if (object instanceof ImageSliceViewer) {
            ImageSliceViewer viewer = (ImageSliceViewer) object;
            if (viewer != null) {
                // The new param goes into the viewer's first displayed study before
                // updateFromImageWindowParam applies it; inversion and zoom are then aligned with
                // that param.
                viewer.getDisplayedStudies().get(0).setImageWindowParam(displayedStudy.getImageWindowParam());
                viewer.updateFromImageWindowParam();
                invertClutIfNeeded(viewer);
                viewer.setVisible(true);
                // When the param gives no usable zoom, the first slice falls back to
                // setZoomFactor() with no argument.
                if (!zoomIfNeeded(viewer)) {
                    ((ImageSlice) viewer.getImageSlices().get(0)).setZoomFactor();
                }
                //Add the ImageSliceViewer in the mapping (DisplayedStudy, viewer) of the corresponding DisplaySlot
                DisplaySlot slot = DisplaySlotManager.getInstance().getSlotForStudy(displayedStudy);
                if (slot != null) {
                    slot.addViewer(viewer);
                }
                // Heights are synchronized only after the viewer is visible and registered in its
                // slot.
                MammoImageHeightSynchronization.getInstance().performOnViewers();
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets the colour inversion of the last-clicked slice to the param's flag in both directions.
     * A reused viewer that was inverted under an earlier protocol is therefore un-inverted when
     * the new param does not ask for inversion. Does nothing when no slice was clicked.
     */
    private void invertClutIfNeeded(ImageSliceViewer viewer) {
        if (viewer != null) {
            boolean colorInverted = false;

            if (viewer.getDisplayedStudies() != null
                    && viewer.getDisplayedStudies().get(0) != null
                    && viewer.getDisplayedStudies().get(0).getImageWindowParam() != null
                    && viewer.getDisplayedStudies().get(0).getImageWindowParam().isColorInverted()) {
                colorInverted = true;
            }
            ImageSlice slice = viewer.getLastClickedImageSlice();
            if (slice != null) {
                slice.getCurrentDisplayedImage().getParameters().setColorInverted(colorInverted);
            }
        }
    }

    /**
     * Applies the protocol's zoom and returns true, or returns false so the caller uses the
     * default zoom. It returns false when the param is missing, when its zoom factor is -1, when
     * the study is TOMO under a partial-view protocol, or when there is no last-clicked slice.
     */
    private boolean zoomIfNeeded(ImageSliceViewer viewer) {
        if (viewer != null && viewer.getDisplayedStudies() != null && viewer.getDisplayedStudies().get(0) != null
                && viewer.getDisplayedStudies().get(0).getImageWindowParam() != null) {
            if (viewer.getDisplayedStudies().get(0).getImageWindowParam().getZoomFactor() != -1) {
                //Don't automatically zoom on tomo images as they are displayed in partialView mode
                if (viewer.getDisplayedStudies().get(0).getDicomStudy() != null
                        && viewer.getDisplayedStudies().get(0).getDicomStudy().getMammoClassification() == MammoModality.TOMO) {
                    final HangingProtocolData currentHangingProtocol = getCurrentHp();
                    if (currentHangingProtocol != null && currentHangingProtocol.isPartialView()) {
                        return false;
                    }
                }
                ImageSlice slice = viewer.getLastClickedImageSlice();

                int zoomFactor = viewer.getDisplayedStudies().get(0).getImageWindowParam().getZoomFactor();

                if (slice != null) {
                    //Apply the HP zoom factor and give every image the matching zoomInside value
                    slice.setZoomFactor(zoomFactor);
                    // The global zoom is turned into a zoomInside value once and copied to every
                    // image of the first displayed study, so images other than the visible slice
                    // match it.
                    float zoom = slice.computeZoomInsideForGlobalZoom(zoomFactor);

                    for (final DicomImageAndParam dicomImageAndParam : viewer.getDisplayedStudies().get(0).getDicomImageAndParams()) {
                        dicomImageAndParam.getParameters().setZoomInside(zoom);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides cached windows whose docs the current protocol does not use, then force-finishes every
     * open viewer that the cache does not reference. Does nothing while inactive or with no
     * current protocol.
     */
    public void hideOrCloseUnusedViewers() {
        if (isActive() && getCurrentHp() != null) {
            // update the list of used docs
            List<DocMM> usedDocs = new ArrayList<DocMM>();
            if (hpsToCurrentDocs != null) {
                final List<DocMM> currentDocs = hpsToCurrentDocs.get(getCurrentHp());
                if (CollectionUtils.isNotEmpty(currentDocs)) {
                    usedDocs.addAll(currentDocs);
                }
            }
            if (hpsToHistoryDocs != null) {
                final List<DocMM> historyDocs = hpsToHistoryDocs.get(getCurrentHp());
                if (CollectionUtils.isNotEmpty(historyDocs)) {
                    usedDocs.addAll(historyDocs);
                }
            }

            //Hide or close all unused viewers
            for (final DocMM docMM : getAllDocs()) {
                // When the current protocol has no docs, nothing is hidden, although the closing
                // pass below still runs.
                if (!usedDocs.isEmpty()) {
                    WeakReference weakReference = getViewerFromCache(docMM);
                    if (weakReference != null  && weakReference.get() != null
                            && weakReference.get() instanceof Component && !usedDocs.contains(docMM)) {
                        // A joined document stays visible when a used doc has the same joined
                        // documents, since one viewer can stand for all of its parts.
                        boolean mustBeHidden = true;
                        for (final DocMM usedDoc : usedDocs) {
                            if (docMM != null && docMM.getFirstElement() != null
                                    && (docMM.getFirstElement() instanceof dicomStudy)
                                    && ((dicomStudy) docMM.getFirstElement()).isJoinedDocument() && usedDoc != null
                                    && usedDoc.getFirstElement() != null
                                    && (usedDoc.getFirstElement() instanceof dicomStudy)
                                    && ((dicomStudy) usedDoc.getFirstElement()).getJoinedDocuments() != null
                                    && ((dicomStudy) usedDoc.getFirstElement()).getJoinedDocuments().equals(
                                            ((dicomStudy) docMM.getFirstElement()).getJoinedDocuments())) {
                                mustBeHidden = false;
                                break;
                            }
                        }

                        if (mustBeHidden) {
                            ((Component) weakReference.get()).setVisible(false);
                        }
                    }
                }
            }

            // isViewerReferenced is false for viewers that are not ImageSliceViewers and for US or
            // MR ones, so all of those are force-finished too.
            for (final Viewer viewer : ViewerManager.getViewerList()) {
                if (!isViewerReferenced(viewer)) {
                    viewer.forceFinish();
                }
            }
        }
    }

    /**
     * Compares the viewer by identity against every live cache reference.
     */
    private boolean isViewerReferenced(Viewer viewer) {

        if (!(viewer instanceof ImageSliceViewer)) {
            return false;
        } else {
            ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
            if ((imageSliceViewer.getDicomStudy() != null
                    && ("US".equals(imageSliceViewer.getDicomStudy().getModality()) || "MR".equals(imageSliceViewer
                            .getDicomStudy().getModality())))) {
                return false;
            }
        }

        for (WeakReference weakReference : docsToViewers.values()) {
            if (weakReference.get() != null && weakReference.get() == viewer) {
                return true;
            }
        }

        return false;
    }

    /**
     * Partial view is reset only when a protocol is current; callers run this before currentHp
     * changes, so it acts on the protocol being left.
     */
    private void resetPartialView() {
        if (currentHp != null) {
            HangingProtocolManager.getInstance().resetPartialView();
        }
    }

    /**
     * Removes each cached command from the reference browser's DM manager; the cache entries
     * themselves are kept.
     */
    private void resetDMManager() {
        for (final DocMM docMM : docsToViewers.keySet()) {
            WeakReference<Object> reference = docsToViewers.get(docMM);
            Object object = reference != null ? reference.get() : null;
            if (object instanceof DMManagerCommand){
                ((BorneGUI) ViewerManager.getReferenceBrowser()).getDMManager().removeCommand((DMManagerCommand) object);
            }
        }
    }

    /**
     * Decides visibility from the viewer's param. While active, a hanging-protocol param with a
     * blank sequence name is visible. One from this sequence and the current protocol is visible
     * only when its doc, or a doc linked to it through joined documents, belongs to the current
     * protocol. Anything else, including a param that is not a HangingProtocolParam, is not
     * visible. While inactive, only viewers tied to a named sequence are hidden.
     */
    public boolean isViewerVisible(DicomStudyViewer viewer) {
        if (viewer == null) {
            return false;
        }

        boolean result = false;
        ImageWindowParam imageWindowParam = viewer.getImageWindowParam();
        if (isActive()) {
            if (imageWindowParam != null && imageWindowParam instanceof HangingProtocolParam) {
                final String originalSequenceName = ((HangingProtocolParam) imageWindowParam).getOriginalSequenceName();
                if (StringUtils.isBlank(originalSequenceName)) {
                    return true;
                }

                // With no current protocol selected, sequence viewers are not visible.
                if (sequence.getName().equals(originalSequenceName)
                        && getCurrentHp() != null
                        && getCurrentHp().getName().equals(
                                ((HangingProtocolParam) imageWindowParam).getOriginalHangingProtocolName())) {

                    for (final DocMM doc : getAllDocsForCurrentHp()) {
                        // The first branch matches the doc directly or through equal
                        // joined-document collections.
                        if (doc.equals(viewer.getDicomStudy().getDmRef())
                                || ((doc.getFirstElement() != null && doc.getFirstElement() instanceof dicomStudy
                                && ((dicomStudy) doc.getFirstElement()).getJoinedDocuments() != null && ((dicomStudy) viewer
                                        .getDicomStudy().getDmRef().getFirstElement()).getJoinedDocuments() != null) && ((dicomStudy) doc
                                .getFirstElement()).getJoinedDocuments().equals(
                                        ((dicomStudy) viewer.getDicomStudy().getDmRef().getFirstElement()).getJoinedDocuments()))) {
                            result = true;
                            break;
                        } else if (doc.getFirstElement() != null && (doc.getFirstElement() instanceof dicomStudy)
                                && ((dicomStudy) doc.getFirstElement()).getJoinedDocuments() == null
                                && ((dicomStudy) viewer.getDicomStudy().getDmRef().getFirstElement()).getJoinedDocuments() != null
                                && ((dicomStudy) viewer.getDicomStudy().getDmRef().getFirstElement()).getJoinedDocuments().contains(
                                        doc)) {
                            // This branch matches a doc without joined documents that appears
                            // among the viewer's joined documents.
                            result = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (imageWindowParam instanceof HangingProtocolParam) {
                result = StringUtils.isEmpty(((HangingProtocolParam) imageWindowParam).getOriginalSequenceName());
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Every protocol change, including a change to null, clears the EventGroupManager listeners.
     */
    private void setCurrentHp(HangingProtocolData hp) {
        this.currentHp = hp;
        EventGroupManager.getInstance().clearListeners();
    }

    /**
     * True when at least one protocol of the sequence has current or history docs. The early empty
     * check also returns before sequence is dereferenced below when it is null.
     */
    public boolean isSequenceApplicable() {
        final Map<HangingProtocolData, List<DocMM>> allDocs = getHpsToAllDocs();
        if (allDocs.isEmpty()) {
            return false;
        }
        for (final HangingProtocolData hp : sequence.getSequence()) {
            if (allDocs.get(hp) != null && !allDocs.get(hp).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each protocol to the docs it would show. A first pass creates an empty list for every
     * protocol the sequence finds applicable to any doc, skipping protocols with
     * compareWithHistory 0 for history lists. A second pass tests every doc against each of those
     * protocols, so a doc can join a protocol that another doc made applicable. A last pass drops
     * protocols left with no docs.
     */
    private Map<HangingProtocolData, List<DocMM>> buildHpsToDocs(Collection<DocMM> docmms, boolean historicList) {
        final Map<HangingProtocolData, List<DocMM>> result = new HashMap<HangingProtocolData, List<DocMM>>();
        if (docmms == null || docmms.isEmpty()) {
            return result;
        }

        if (sequence != null) {
            for (final DocMM docmm : docmms) {
                for (final HangingProtocolData hp : sequence.findApplicableProtocols(docmm)) {
                    if (historicList && hp.getCompareWithHistory() == 0) {
                        continue;
                    }
                    List<DocMM> docs = result.get(hp);
                    if (docs == null) {
                        docs = new ArrayList<DocMM>();
                        result.put(hp, docs);
                    }
                }
            }
        }

        for (final HangingProtocolData hp : result.keySet()) {
            for (final DocMM docmm : docmms) {

                basicElHeader header = docmm.getFirstElement();
                // Docs matching the protocol's do-not-open criteria are left out.
                if (hp.getDoNotOpenCriteria() != null && hp.getDoNotOpenCriteria().isToBeArchived(header)) {
                    continue;
                }

                // With no viewers configuration every doc counts as displayed; otherwise a doc
                // counts when the first check of any configured viewer accepts its header. Only
                // the first check of each viewer is consulted.
                boolean docmmEffectivelyDisplayed = (hp.getViewersConfiguration() == null);
                if (!docmmEffectivelyDisplayed) {
                    for (final lorratec.om.hangingprotocol.wrappedcomponent.Viewer viewer : hp.getViewersConfiguration()) {
                        if (!CollectionUtils.isEmpty(viewer.getChecks())) {
                            Archivable check = viewer.getChecks().get(0);
                            if (check != null && check.isToBeArchived(docmm.getFirstElement())) {
                                docmmEffectivelyDisplayed = true;
                                break;
                            }
                        }
                    }
                }
                if (docmmEffectivelyDisplayed) {
                    // PDFs are added before the dicomStudy cast and skip the modality filters
                    // below.
                    if (DicomUtilities.isPdf(header)) {
                        result.get(hp).add(docmm);
                        continue;
                    }
                    dicomStudy study = (dicomStudy) header;

                    // For history lists, only docs in a mammo or tomo context are kept.
                    if (historicList && (!historicList || !(docmm.getFirstElement() instanceof dicomStudy) || !DicomUtilities.isMammoContext(header))
                            && !DicomUtilities.isTomoContext(header)) {
                        continue;
                    }

                    //Skip US and MR studies when no Lorratec admin screen is present
                    if (hp.getViewersConfiguration() != null
                            && !ScreenUtilities.isLorratecAdminScreenPresent()
                            && ("US".equalsIgnoreCase(study.getModality()) || "MR".equalsIgnoreCase(study
                                    .getModality()))) {
                        continue;
                    }

                    result.get(hp).add(docmm);
                }
            }
        }

        // Remove empty HpData from the map and log it
        for (final HangingProtocolData hp : new HashSet<HangingProtocolData>(result.keySet())) {
            if (result.get(hp).isEmpty()) {
                result.remove(hp);
            }
        }
        logHpsToDocs(result, historicList);
        return result;
    }

    /**
     * Logs the mapping only at debug level.
     */
    private void logHpsToDocs(Map<HangingProtocolData, List<DocMM>> result, boolean history) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("HPs to" + (history ? "History " : " ") + " Docs : ");
            for (final HangingProtocolData hpd : result.keySet()) {
                LOGGER.debug("  " + hpd.getName());
                for (final DocMM doc : result.get(hpd)) {
                    LOGGER.debug("    " + doc.getName());
                }
            }
        }
    }

    /**
     * First protocol of the sequence regardless of its docs, or null when there is none.
     */
    public HangingProtocolData getFirstHangingProtocol() {
        if (sequence != null && sequence.getSequence() != null && !sequence.getSequence().isEmpty()) {
            return sequence.getSequence().get(0);
        }
        return null;
    }

    /**
     * True only when compareWithHistory equals exactly 1, whereas navigation treats any value
     * above 0 as comparing with history.
     */
    public boolean isFirstHangingProtocolHistoric() {
        if (sequence != null && sequence.getSequence() != null && !sequence.getSequence().isEmpty()) {
            return sequence.getSequence().get(0).getCompareWithHistory() == 1;
        }
        return false;
    }

    /**
     * Only ever switches the service on; it leaves the service unchanged when no protocol has
     * docs.
     */
    public void activateSequenceIfApplicable() {
        if (isSequenceApplicable()) {
            MammoBackgroundManager.getInstance().show();
            setActive(true);
        }
    }

    /**
     * Pushes the flag to the toolbar manager and resets MammoImageGap before storing it.
     */
    private void setActive(boolean active) {
        SingleToolbarManager.getInstance().setMammoFlag(active);
        MammoImageGap.reset();
        this.active = active;
    }

}
