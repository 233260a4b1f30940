/*
 * Chooses and applies hanging protocols (HPs) to the open viewers, and drives partial-view
 * composition on mammography image pairs. It is a singleton preset manager: the protocols it loads
 * from files are matched against documents through HangingProtocolService.isInScope, or through
 * the protocol sequences when a sequence is given or mammography sequences apply. Stepping forward
 * or back first moves through the composition's parts and only then asks
 * HangingProtocolSequenceService for the next or previous protocol, which goToHangingProtocol
 * applies. It also tracks the IDs of documents being processed and caches history protocols and
 * documents, clearing them when a tracked document is removed. The last partial-view error is kept
 * for display and reset before each new partial-view action.
 */
package lorratec.om.hangingprotocol.manager;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.awt.ViewerComparator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.MammoViewerIdentifier;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.om.image.mammo.partialView.PartialViewErrorType;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;

/**
 * Singleton preset manager; it is its own PresetIndexer, so presets are ordered by their HP index,
 * and it listens for documents being removed from the viewer manager.
 */
public final class HangingProtocolManager extends PresetManager implements ViewerManager.DmListener, PresetManager.PresetIndexer {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger HPDISPLAY_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_HPDISPLAY);
    
    /**
     * Built eagerly, so the constructor's registrations happen once, when the class is first
     * loaded.
     */
    private static final HangingProtocolManager INSTANCE = new HangingProtocolManager();

    /**
     * The list of document that are currently processed
     */
    private final List<String> docsInProcess = new ArrayList<String>();
    /**
     * Joined history documents as copies, captured by getProtocols and cleared whenever
     * removeDocInProcess removes something.
     */
    private List<DocMM> historyDocsOriginal = new ArrayList<DocMM>();
    /**
     * History-derived protocols captured by getProtocols; cleared together with
     * historyDocsOriginal.
     */
    private List<HangingProtocolData> historyProtocols = new ArrayList<HangingProtocolData>();
    /**
     * Last partial-view failure; NONE means no warning is shown (see isDisplayPartialWarning).
     */
    private PartialViewErrorType partialViewErrorType = PartialViewErrorType.NONE;

    public static HangingProtocolManager getInstance() {
        return INSTANCE;
    }

    private HangingProtocolManager() {
        // Registers itself with the preset machinery so that its presets can be loaded and indexed
        // through getIndex.
        registerPresetManager(this);
        // The viewer manager only notifies this instance about document removal on TMR-or-larger
        // installations; elsewhere removeDm is never called through this registration.
        if (thisLorratecApplication.isCurrentInstanceTMRorBigger()) {
            ViewerManager.addDmListener(this);
        }
    }

    @Override
    protected List<File> getPrioritaryPresetPaths() {
        List<File> paths = new ArrayList();
        final String property = thisLorratecApplication.getProperties("hangingProtocolCfgPath");
        final String path = property != null ? property.trim() : null;
        if (path != null && !path.isEmpty()) {
            paths.add(new File(path));
        }
        return paths;
    }

    /**
     * Both .xml and .thp files are accepted as hanging protocol presets.
     */
    public List<String> getExtension() {
        return Arrays.asList(".xml", ".thp");
    }

    public String getDirectory() {
        return "hangingProtocol";
    }

    /**
     * Public entry point that matches without a sequence, so each document gets the first protocol
     * found by the mammo sequence manager (when it applies) or by this manager's own presets.
     */
    public Map<HangingProtocolData, List<DocMM>> findFirstApplicableHangingProtocols(List docmms) {
        HPDISPLAY_LOGGER.debug(" Selection process -- not mammo --> try to apply the first applicable HP (standard behaviour) ");
        return findFirstApplicableHangingProtocols(docmms, null);
    }

    /**
     * The current version will get the first HP from the HP List.
     */
    private Map<HangingProtocolData, List<DocMM>> findFirstApplicableHangingProtocols(List docmms,
            final HangingProtocolSequenceData sequence) {
        return findApplicableHangingProtocols(docmms, sequence, true);
    }
    
    /**
     * Builds a map from protocol to the documents it applies to; null or empty input gives an
     * empty map. With onlyFirstHP, each document is filed under its first matching protocol only.
     * For example, doc A matching [P1, P2] and doc B matching [P2] give {P1:[A], P2:[B]}. Without
     * onlyFirstHP they give {P1:[A], P2:[A,B]}. The result is a HashMap, so its key order carries
     * no ranking.
     */
    private Map<HangingProtocolData, List<DocMM>> findApplicableHangingProtocols(List docmms,
        final HangingProtocolSequenceData sequence, final boolean onlyFirstHP) {
        final Map<HangingProtocolData, List<DocMM>> result = new HashMap<HangingProtocolData, List<DocMM>>();
        if (docmms != null && !docmms.isEmpty()) {
            for (Object docmm : docmms) {
                DocMM doc = (DocMM) docmm;
                final List<HangingProtocolData> hps;
                // Source of candidates: an explicit sequence wins; otherwise the mammo sequence
                // manager is used when mammo is enabled and a sequence is applicable; otherwise
                // every loaded preset whose criteria match the document.
                if (sequence != null) {
                    hps = sequence.findApplicableProtocols(doc);
                } else if (Capabilities.isMammo() && HangingProtocolSequenceService.getInstance().isSequenceApplicable()) {
                    hps = HangingProtocolSequenceManager.getInstance().findApplicableHangingProtocols((DocMM) docmm);
                } else {
                    hps = findApplicableHangingProtocols(doc);
                }
                HPDISPLAY_LOGGER.debug(" Selection process - Found all the applicable HPs {} for doc ID [ {} ] and doc name [ {} ] ", 
                        new Object [] {hps.toArray(), doc.getId(), doc.getName()});
                
                // Lazily creates the document list for each protocol, so a document matched by
                // several protocols appears in several lists.
                for (HangingProtocolData hp : hps) {
                    List<DocMM> docs = result.get(hp);
                    if (docs == null) {
                        docs = new ArrayList<DocMM>();
                        result.put(hp, docs);
                    }
                    docs.add(doc);
                    
                    // Stops after the first candidate, so the order returned by the chosen source
                    // decides which protocol wins.
                    if (onlyFirstHP) {
                        HPDISPLAY_LOGGER.info(" Using the first appliable HP -> HP name: [ {} ]  for doc ID [ {} ] and doc name [ {} ] ", 
                            new Object[]{hp.getName(), doc.getId(), doc.getName()});
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Retourne toutes les HP pouvant etre appliqué sur une liste de DocMM
     */
    public List<HangingProtocolData> getAllApplicableHangingProtocol(List<DocMM> docmms) {
        // A protocol is added once as soon as any one document is in its scope; the inner break
        // prevents duplicates when several documents match.
        final List<HangingProtocolData> hps = new ArrayList();

        for (Info info : getAllPreset()) {
            final HangingProtocolData hp = (HangingProtocolData) info;
            for (DocMM doc : docmms) {
                if (HangingProtocolService.isInScope(hp.getApplicationCriteria(), doc)) {
                    hps.add(hp);
                    break;
                }
            }
        }
        // Sorts ascending by HP index, so the result follows the configured protocol order rather
        // than preset load order.
        VectorUtilities.sort(hps, new Comparator<HangingProtocolData>() {
            public int compare(HangingProtocolData hp1, HangingProtocolData hp2) {
                return hp1.getIndex() - hp2.getIndex();
            }
        });
        return hps;
    }

    /**
     * Applies next HP to viewer. Order = 0 goes down the list, order = 1 goes up
     *
     * @param order
     */
    public void applyNextHangingProtocol(int order) {
        HangingProtocolComposition.getInstance().setNavigationDirection(order == 0 ? HangingProtocolSequenceService.Direction.INCREMENT : HangingProtocolSequenceService.Direction.DECREMENT);
        updateViewerWithHangingProtocol(null, order);
    }

    /**
     * Finds the last applied hanging protocol for the specified image window.
     *
     * @param iw image window
     * @return the last applied hanging protocol for the specified image window
     */
    public HangingProtocolData getLastAppliedHangingProtocol(final ImageSliceViewer iw) {
        // Returns null unless the viewer carries HangingProtocolParam and its original sequence is
        // still loaded; the protocol is then looked up by name inside that sequence.
        if (iw == null || iw.getImageWindowParam() == null) {
            return null;
        } else if (iw.getImageWindowParam() instanceof HangingProtocolParam) {
            final HangingProtocolParam param = (HangingProtocolParam) iw.getImageWindowParam();
            final String lastApplied = param.getOriginalHangingProtocolName();
            final HangingProtocolSequenceData sequence = (HangingProtocolSequenceData) HangingProtocolSequenceManager.getInstance().getPreset(param.getOriginalSequenceName());
            if (sequence != null) {
                return sequence.getPreset(lastApplied);
            }
        }
        return null;
    }

    /**
     * Only the first tracked document is used. Its viewers are returned, plus the viewers of its
     * first history document when the first viewer shows a dicomStudy. With no tracked documents,
     * an empty list is returned.
     */
    public List<Viewer> getViewerListInProcessing() {
        if (docsInProcess.isEmpty()) {
            return new ArrayList<Viewer>();
        }
        List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(docsInProcess.get(0), true);
        if (viewerListForDoc != null && !viewerListForDoc.isEmpty()) {
            Viewer viewer = viewerListForDoc.get(0);
            basicElHeader currentEm = viewer.getCurrentEm();
            if (currentEm instanceof dicomStudy) {
                dicomStudy study = (dicomStudy) currentEm;
                List<DocMM> historyDocs = getHistoryDocs(study.getDmRef());
                if (historyDocs != null && !historyDocs.isEmpty()) {
                    viewerListForDoc.addAll(ViewerManager.getViewerListForDoc(historyDocs.get(0).getId(), true));
                }
            }
        }
        return viewerListForDoc;
    }

    /**
     * A given protocol is routed through the sequence service, which calls back into
     * goToHangingProtocol. With null, the composition first tries to move one part in the
     * requested direction; only when it cannot (updateStep returns false) does navigation move on
     * to the next or previous protocol.
     */
    private void updateViewerWithHangingProtocol(final HangingProtocolData hangingProtocol, final int order) {
        if (hangingProtocol != null) {
            HangingProtocolSequenceService.getInstance().goToHp(hangingProtocol, new HangingProtocolSequenceService.HangingProtocolSequenceCallback() {
                public void execute(HangingProtocolData nextHp) {
                    goToHangingProtocol(nextHp);
                }
            });
        } else {
            resetPartialViewErrorType();
            HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
            if (composition.updateStep(order)) {
                composition.performOnViewers();
            } else {
                updateViewerWithHangingProtocol(order);
            }
        }
    }

    public void nextPart(ImageWindow iw) {
        updateStep(0, iw);
    }

    public void previousPart(ImageWindow iw) {
        updateStep(1, iw);
    }

    /**
     * @param iw could be null
     */
    private void updateStep(int order, ImageWindow iw) {
        resetPartialViewErrorType();
        List<ImageSlice> singleSlices = MammoViewerIdentifier.getInstance().getPairSlices();
        // An empty or null pair list means the layout does not hold a usable pair, which is
        // reported as a matrix-dimension error.
        if (singleSlices != null && !singleSlices.isEmpty()) {
            for (ImageSlice imageSlice : singleSlices) {
                // A single tomosynthesis study among the pair blocks partial view entirely; the
                // method returns with the error set and the composition untouched.
                if (DicomUtilities.isTomoContext(imageSlice.getDicomImage().getDicomStudy())) {
                    partialViewErrorType = PartialViewErrorType.NO_PARTIAL_VIEW_ON_TOMO_SERIES;
                    return;
                }
            }
            PartialView.PartType partType = HangingProtocolComposition.getInstance().getTypeOfView();
            // The first step from a whole view switches to manual parts with 10% overlap instead
            // of moving a step.
            if (partType == PartialView.PartType.WHOLE) {
                // Automatically switch to composition
                applyComposition(10, PartialView.PartType.MANUAL_PARTS);
            } else {
                HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
                if (order == 0) {
                    composition.setNextStep();
                } else {
                    composition.setPreviousStep();
                }
                composition.performOnViewers();
            }
        } else {
            partialViewErrorType = PartialViewErrorType.MATRIX_DIMENSION_NOT_COMPLIANT;
            ViewerManager.repaintAllViewers();
        }
    }

    /**
     * Forces the composition back to the whole view, and repaints through performOnViewers(true)
     * only when it was not already whole.
     */
    public void resetPartialView() {
        HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
        if (composition.getTypeOfView() != PartialView.PartType.WHOLE) {
            composition.setTypeOfView(PartialView.PartType.WHOLE);
            composition.performOnViewers(true);
        }
    }

    /**
     * Calls refresh on every image slice of the viewers returned by getViewerListInProcessing;
     * viewers that are not ImageSliceViewer are skipped.
     */
    private void refreshSlices() {
        List<Viewer> viewers = getViewerListInProcessing();
        if (viewers != null) {
            for (Viewer viewer : viewers) {
                if (viewer instanceof ImageSliceViewer) {
                    List<? extends ImageSlice> slices = ((ImageSliceViewer) viewer).getImageSlices();
                    if (slices != null) {
                        for (ImageSlice slice : slices) {
                            slice.refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Public composition request; it always uses the protocol-defined part layout.
     */
    public void applyComposition(int overlappingPercentage) {
        applyComposition(overlappingPercentage, PartialView.PartType.HP_PARTS);
    }
    
    private void applyComposition(int overlappingPercentage, PartialView.PartType partType) {
        HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
        // Partial view needs both images of the pair at the same size and resolution; otherwise
        // the composition is reset and the multi-vendor error is recorded.
        if (MammoViewerIdentifier.getInstance().areImagesWithSameSizesAndResolutions()) {
            List<ImageSlice> singleSlices = MammoViewerIdentifier.getInstance().getPairSlices();
            // Brings every slice of the pair back to 100% zoom, on both the displayed image
            // parameters and the window parameters, before the parts are computed, so the parts
            // are cut from the same scale.
            for (ImageSlice imageSlice : singleSlices) {
                imageSlice.getCurrentDisplayedImage().getParameters().setRecomputeForGlobalZoom(100);
                imageSlice.getImageSliceViewer().getImageWindowParam().setZoomFactor(100);
                imageSlice.setZoomFactor();
            }
            composition.setTypeOfView(partType);
            composition.setOverlappingPercentage(overlappingPercentage);
            // Parts are set up after the type and overlap are set, and the composition's own error
            // is copied afterwards, so it reflects this setup.
            composition.partialViewInitParts();
            partialViewErrorType = HangingProtocolComposition.getInstance().getErrorType();
        } else {
            composition.reset();
            LOGGER.info("Can not perform partial view on images with different sizes");
            partialViewErrorType = PartialViewErrorType.NO_PARTIAL_VIEW_ON_MULTI_VENDOR_IMAGES;
        }
        // Repaints in both branches so that the warning state and the new view appear together.
        ViewerManager.repaintAllViewers();
    }

    /**
     * Asks the sequence service for the neighbouring protocol (order 0 goes forward, anything else
     * goes back); the service calls goToHangingProtocol with the protocol it picks.
     */
    private void updateViewerWithHangingProtocol(final int order) {
        final HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
        hangingProtocolSequenceService.nextHp(order == 0 ? HangingProtocolSequenceService.Direction.INCREMENT : HangingProtocolSequenceService.Direction.DECREMENT, new HangingProtocolSequenceService.HangingProtocolSequenceCallback() {
            public void execute(HangingProtocolData nextHp) {
                goToHangingProtocol(nextHp);
            }
        });
    }

    /**
     * Applies a protocol chosen by the sequence service. The history documents of the current
     * protocol are mapped to their first element's document, so HangingProtocolService.perform
     * receives both the documents to update and the original list. After that, unused viewers are
     * hidden or closed, the previewer layout is recomputed and the composition is reapplied, in
     * that order, so the later steps see the new layout.
     */
    public void goToHangingProtocol(final HangingProtocolData nextHp) {
        HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
        List<DocMM> historyDocsForCurrentHp = hangingProtocolSequenceService.getHistoryDocsForCurrentHp();
        List<DocMM> docsToUpdate = new ArrayList<DocMM>();
        for (DocMM docMM : historyDocsForCurrentHp) {
            docsToUpdate.add(docMM.getFirstElement().getDmRef());
        }
        HangingProtocolService.perform(nextHp, hangingProtocolSequenceService.getCurrentStudy(), docsToUpdate, historyDocsForCurrentHp);
        hangingProtocolSequenceService.hideOrCloseUnusedViewers();
        PreviewFramesManager.getInstance().getCurrentPreviewer().recomputePreviewDisposition();
        HangingProtocolComposition.getInstance().performOnViewers(true);
    }

    /**
     * Goes back to the sequence's first protocol through the same callback path as forward and
     * backward navigation.
     */
    public void restoreToFirstHangingProtocol() {
        final HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
        hangingProtocolSequenceService.firstHp(new HangingProtocolSequenceService.HangingProtocolSequenceCallback() {
            public void execute(final HangingProtocolData nextHp) {
                goToHangingProtocol(nextHp);
            }
        });
    }

    /**
     * Closes the documents in each first viewer of the history windows linked to doc.
     */
    private void closeHistory(DocMM doc) {
        List<ImageSliceViewer> viewers = getFirstHistoryViewers(doc);
        for (Viewer viewer : viewers) {
            viewer.closeDocuments();
        }
    }

    /**
     * Convenience overload that takes the history documents from the open history viewers of doc.
     */
    private List<HangingProtocolData> getProtocols(final DocMM doc, final HangingProtocolData lastHP) {
        final List<DocMM> hist = getHistoryDocs(doc);
        return getProtocols(doc, lastHP, hist);
    }

    /**
     * Looks up lastHP's sequence and returns the protocols it allows for doc. When history
     * documents exist, protocols that the sequence allows for them and whose compare-with-history
     * value is zero or less are added without duplicates. The merged list is then re-sorted. As a
     * side effect, historyProtocols and historyDocsOriginal are replaced. With no history the
     * sequence's own order is returned and the caches are left alone.
     */
    private List<HangingProtocolData> getProtocols(final DocMM doc, final HangingProtocolData lastHP, List<DocMM> histDocs) {
        final Info preset = HangingProtocolSequenceManager.getInstance().getPreset(lastHP.getSequence());
        List<HangingProtocolData> protocols = ((HangingProtocolSequenceData) preset).findApplicableProtocols(doc);
        if (!histDocs.isEmpty()) {
            final List<HangingProtocolData> histProt = new ArrayList<HangingProtocolData>();
            for (DocMM docMM : histDocs) {
                List<HangingProtocolData> name = ((HangingProtocolSequenceData) preset).findApplicableProtocols(docMM);
                // Filters the list returned by the sequence in place, keeping only protocols whose
                // compare-with-history value is 0 or below.
                CollectionUtils.filter(name, new Predicate<HangingProtocolData>() {

                    public boolean evaluate(HangingProtocolData object) {
                        return object.getCompareWithHistory() <= 0;                        
                    }
                });
                VectorUtilities.addUniqueElements(histProt, name);
            }
            historyProtocols = histProt;
            historyDocsOriginal = getHistoryDocsOriginal(doc);
            VectorUtilities.addUniqueElements(protocols, histProt);
            // Sort preset.
            protocols = sortPresets(protocols);
        }
        return protocols;
    }

    /**
     * Brings every viewer last opened with a protocol to the front, but only when the last one is
     * an ImageWindow, which is then returned; otherwise null is returned and nothing is raised.
     */
    public ImageWindow getDefaultImageWindow() {
        List<Viewer> viewers = ViewerManager.getLastViewersOpenedWithHP();
        if (viewers == null) {
            return null;
        } else if (!viewers.isEmpty() && (viewers.get(viewers.size() - 1) instanceof ImageWindow)) {
            for (Viewer viewer : viewers) {
                viewer.toFront();
            }
            return (ImageWindow) viewers.get(viewers.size() - 1);
        }
        return null;
    }

    /**
     * Public entry point for applying a chosen protocol; the order of -1 is not used on this path
     * because the protocol is not null.
     */
    public void updateViewerWithHangingProtocol(final HangingProtocolData hp) {
        updateViewerWithHangingProtocol(hp, -1);
    }

    @Override
    protected Info createPreset() {
        return new HangingProtocolData();
    }

    /**
     * Tracks a document by ID only once, so repeated calls keep the list free of duplicates.
     */
    public void addDocInProcess(DocMM doc) {
        if (!docsInProcess.contains(doc.getId())) {
            docsInProcess.add(doc.getId());
        }
    }

    /**
     * Refuses to untrack a document while any of its image viewers still shows a protocol by name,
     * returning false. Otherwise the ID is removed and joined documents of a dicomStudy are
     * removed recursively under the same rule. If anything was removed at any level, the history
     * caches are cleared.
     */
    private boolean removeDocInProcess(DocMM doc) {
        List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(doc.getId(), true);
        for (Viewer viewer : viewerListForDoc) {
            if (viewer instanceof ImageSliceViewer) {
                ImageSliceViewer isv = (ImageSliceViewer) viewer;
                if (isv.getImageWindowParam() instanceof HangingProtocolParam && (((HangingProtocolParam) isv.getImageWindowParam())).getOriginalHangingProtocolName() != null) {
                    return false;
                }
            }
        }
        boolean removed = docsInProcess.remove(doc.getId());
        if (doc.getFirstElement() instanceof dicomStudy) {
            List<DocMM> joinedDocuments = ((dicomStudy) doc.getFirstElement()).getJoinedDocuments();
            if (joinedDocuments != null) {
                for (DocMM docMM : joinedDocuments) {
                    removed |= removeDocInProcess(docMM);
                }
            }
        }
        if (removed) {
            historyProtocols.clear();
            historyDocsOriginal.clear();
        }
        return removed;
    }

    /**
     * Returns the live tracking list, so callers see and can change later additions and removals.
     */
    public List<String> getDocsInProcess() {
        return docsInProcess;
    }

    /**
     * Maps each first history viewer to the document of the element it currently shows; no history
     * viewers gives an empty list.
     */
    public List<DocMM> getHistoryDocs(DocMM doc) {
        List<DocMM> result = new ArrayList<DocMM>();
        List<ImageSliceViewer> viewers = getFirstHistoryViewers(doc);
        for (ImageSliceViewer viewer : viewers) {
            result.add(viewer.getCurrentEm().getDmRef());
        }
        return result;
    }

    /**
     * Collects copies of every document joined to the studies shown in the history viewers,
     * keeping one copy per document ID.
     */
    private List<DocMM> getHistoryDocsOriginal(DocMM doc) {
        List<DocMM> result = new ArrayList<DocMM>();
        List<ImageSliceViewer> viewers = getFirstHistoryViewers(doc);
        for (ImageSliceViewer viewer : viewers) {
            basicElHeader currentEm = viewer.getCurrentEm();
            if (currentEm instanceof dicomStudy) {
                List<DocMM> joinedDocuments = ((dicomStudy) currentEm).getJoinedDocuments();
                if (joinedDocuments != null) {
                    for (DocMM docMM : joinedDocuments) {
                        DocMM newDocMM = new DocMM();
                        newDocMM.copyFrom(docMM);
                        VectorUtilities.addElementUnique(result, newDocMM, new Comparator<DocMM>() {

                            public int compare(DocMM o1, DocMM o2) {
                                return o1.getId().compareTo(o2.getId());
                            }
                        });
                    }                
                }
            }
        }
        return result;
    }

    /**
     * Only works when doc's first viewer is an ImageWindow; otherwise it returns an empty list.
     * The candidate viewers come from the window's propagation viewers when its selected TAD is 3,
     * or else from the image windows of the documents waiting with doc. The candidates are then
     * reduced to non-null viewers whose continuous viewer index is 0.
     */
    public List<ImageSliceViewer> getFirstHistoryViewers(DocMM doc) {
        Viewer firstViewer = ViewerManager.getFirstViewer(doc);
        if (firstViewer instanceof ImageWindow) {
            ImageWindow window = (ImageWindow) firstViewer;
            List<ImageSliceViewer> viewers = new ArrayList<ImageSliceViewer>();
            if (window.getSelectedTAD() == 3) {
                viewers = window.getViewersForPropagation(true, false);
            } else {
                List<String> ids = ViewerComparator.getDocIdsWaitingWith(doc);
                List<Viewer> docViewers = ViewerManager.getViewerListForDocs(ids, true);
                for (Viewer viewer : docViewers) {
                    if (viewer instanceof ImageWindow) {
                        ImageWindow iw = (ImageWindow) viewer;
                        viewers.add(iw);
                    }
                }
            }
            return VectorUtilities.collect(viewers, new Condition<ImageSliceViewer>() {

                public boolean test(ImageSliceViewer object) {
                    return object != null && object.getImageWindowParam().getContinuousViewerIndex() == 0;
                }
            });
        }
        return new ArrayList<ImageSliceViewer>();
    }

    /**
     * Returns the history viewers plus the document's own first viewer, or null as soon as any of
     * them has no first resolution available yet.
     */
    public List<ImageSliceViewer> getOpenHistoryWindows(ImageWindow iw) {
        DocMM docMM = iw.getDicomStudy().getDmRef();
        List<ImageSliceViewer> firstHistoryViewers = getInstance().getFirstHistoryViewers(docMM);
        firstHistoryViewers.add((ImageWindow) ViewerManager.getFirstViewer(docMM));
        if (IterableUtils.find(firstHistoryViewers, new Predicate<ImageSliceViewer>() {
            public boolean evaluate(ImageSliceViewer object) {
                return !object.getDicomStudy().isFirstResolutionAvailable();
            }
        }) != null) {
            return null;
        }
        return firstHistoryViewers;
    }

    /**
     * Nothing happens when a document is added; only removal is acted on.
     */
    public void addDm(dm d) {
    }

    /**
     * Untracks the removed document under the rules of removeDocInProcess.
     */
    public void removeDm(dm d) {
        removeDocInProcess(d);
    }

    /**
     * Resolves hpName inside the viewer's original sequence, falling back to the viewer's original
     * protocol name when hpName is null. It returns null without HangingProtocolParam or when the
     * sequence is not loaded.
     */
    public HangingProtocolData getHangingProtocol(ImageSliceViewer iw, String hpName) {
        if (iw.getImageWindowParam() instanceof HangingProtocolParam) {
            HangingProtocolParam param = (HangingProtocolParam) iw.getImageWindowParam();
            String sequence = param.getOriginalSequenceName();
            HangingProtocolSequenceData seq = (HangingProtocolSequenceData) HangingProtocolSequenceManager.getInstance().getPreset(sequence);
            if (seq != null) {
                return seq.getPreset(hpName != null ? hpName : param.getOriginalHangingProtocolName());
            }
        }
        return null;
    }

    /**
     * Preset names must be unique only when mammography is enabled.
     */
    @Override
    protected boolean isNameUnique() {
        return Capabilities.isMammo();
    }

    /**
     * Index used by the preset machinery to order protocols; the same value drives the sort in
     * getAllApplicableHangingProtocol.
     */
    public int getIndex(Info preset) {
        return ((HangingProtocolData) preset).getIndex();
    }

    public boolean isDisplayPartialWarning() {
        return partialViewErrorType != PartialViewErrorType.NONE;
    }

    public PartialViewErrorType getPartialViewErrorType() {
        return partialViewErrorType;
    }

    /**
     * Always synchronises image heights first, then either builds a composition with the given
     * overlap for HP_PARTS or MANUAL_PARTS, or marks the view as whole. Building a composition
     * always uses HP_PARTS, even when MANUAL_PARTS was requested.
     */
    public static void applyMammoFeatures(final PartialView.PartType partialViewPartType, final int partialViewOverlappingPercentage) {
        MammoImageHeightSynchronization.getInstance().performOnViewers();
        HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
        if (partialViewPartType == PartialView.PartType.HP_PARTS || partialViewPartType == PartialView.PartType.MANUAL_PARTS) {
            HangingProtocolManager.getInstance().applyComposition(partialViewOverlappingPercentage);
        } else {
            composition.setTypeOfView(PartialView.PartType.WHOLE);
        }
    }
    
    /**
     * Scans all loaded presets in stored order and keeps every protocol whose application criteria
     * match doc; the result is not sorted.
     */
    private List<HangingProtocolData> findApplicableHangingProtocols(DocMM doc) {
        List<HangingProtocolData> protocols = new ArrayList<HangingProtocolData>();
        for (Info info : allPreset) {
            HangingProtocolData hangingProtocolData = (HangingProtocolData) info;
            if (HangingProtocolService.isInScope(hangingProtocolData.getApplicationCriteria(), doc)) {
                protocols.add(hangingProtocolData);
            }
        }
        return protocols;
    }

    /**
     * Clears any warning and repaints every viewer so the cleared state shows at once.
     */
    public void resetPartialViewErrorType() {
        partialViewErrorType = PartialViewErrorType.NONE;
        ViewerManager.repaintAllViewers();
    }
}
