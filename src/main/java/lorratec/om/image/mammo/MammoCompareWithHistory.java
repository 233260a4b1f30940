/*
 * Builds the earlier mammography, ultrasound and MR documents to open or compare beside the
 * current study by overriding the history steps of CompareWithHistory. getDocumentsToCompare
 * handles non-tomo mammo, US and MR studies itself. It keeps the current documents that the
 * hanging protocol allows to open, then appends the output of computeDocumentToAddToHistory. That
 * method groups earlier documents by index name, newest first, with tomo and current-study
 * documents excluded, and joins each group into one document. The number of earlier studies taken
 * is capped by historyLimit unless ignoreLimit is set, and all this limit state plus the collected
 * dates is static, shared by every instance until reset is called.
 */
package lorratec.om.image.mammo;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.param.utils.HangingProtocolParamUtils;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.hangingprotocol.utils.HangingProtocolFilter;
import lorratec.om.image.CompareWithHistory;
import lorratec.om.image.HistoryFinder;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.DicomUtilities;

/**
 * Initiates comparisons with previous studies.
 *
 * Some mammo specificities :
 *  - do not open tomo
 *  - documents are grouped by indexname
 *  - allow to open US and MR
 */
public class MammoCompareWithHistory extends CompareWithHistory {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Property holding comma-separated integers; the first one becomes the initial history limit.
     */
    private static final String LIMIT_HISTORY_MAMMO = "mammo.history.limit";
    private static final String DEFAULT_LIMIT_HISTORY_MAMMO = "1,3";
    /**
     * The property is parsed twice and kept only when it yields exactly two values; any other
     * count falls back to {1, 3}. In this class only the first entry is read, at start-up and by
     * reset.
     */
    private static int[] historyLimitsList = thisLorratecApplication.getIntListFromProperty(thisLorratecApplication.getProperties(LIMIT_HISTORY_MAMMO, DEFAULT_LIMIT_HISTORY_MAMMO)).length == 2
            ? thisLorratecApplication.getIntListFromProperty(thisLorratecApplication.getProperties(LIMIT_HISTORY_MAMMO, DEFAULT_LIMIT_HISTORY_MAMMO)) : new int[]{1,3};
    /**
     * Maximum number of distinct earlier studies taken into the history; zero or below disables
     * the cap.
     */
    private static int historyLimit = historyLimitsList[0];

    /**
     * Set during grouping when at least one earlier study was dropped because of the cap; cleared
     * at the start of each computeDocumentToAddToHistory call.
     */
    private static boolean historyLimited = false;
    /**
     * When true the cap is bypassed and the date set is kept across calls instead of being
     * replaced.
     */
    private static boolean ignoreLimit = false;
    /**
     * Acquisition days (yyyy-MM-dd) of the history documents, maintained by addDates and read back
     * by computeSortedDates.
     */
    private static Set<String> historyDates;

    public MammoCompareWithHistory(Frame owner, List<DocMM> docmms, boolean silent) {
        super(owner, docmms, silent);
    }

    /**
     * When the owner viewer was laid out by a hanging protocol preset that can still be found,
     * drives that preset directly and returns true. The first current document is taken out of the
     * caller's list. Then, depending on actionToPerform, the study is opened, the preset is
     * applied with the viewer's current study as reference, and/or the documents go to the
     * previewer. A viewer owner without such a preset yields false; a null or non-viewer owner
     * yields true with no action.
     */
    @Override
    protected boolean comparePreProcessing(List<DocMM> oldToNewDocuments){
        Frame owner = getOwner();
        if (owner != null && owner instanceof ImageSliceViewer) {
            ImageSliceViewer imageSliceViewer = (ImageSliceViewer) getOwner();
            if (imageSliceViewer != null && imageSliceViewer.getImageWindowParam() instanceof HangingProtocolParam) {
                HangingProtocolParam hpp = (HangingProtocolParam) imageSliceViewer.getImageWindowParam();
                HangingProtocolData hp = (HangingProtocolData) HangingProtocolManager.getInstance().getPreset(hpp.getOriginalHangingProtocolName());
                if (hp != null) {
                    oldToNewDocuments.remove(getDocmms().get(0));
                    if (actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.OPEN)
                        HangingProtocolService.openStudy(hp, oldToNewDocuments);
                    else if (actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.COMPARE || actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
                        HangingProtocolService.perform(hp, new ArrayList<>(), Collections.singletonList(imageSliceViewer.getDicomStudy().getDmRef()), oldToNewDocuments);
                    }
                    // PREVIEW_AND_COMPARE runs both the preset perform step above and this
                    // previewer step.
                    if (actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.ADD_TO_PREVIEWER || actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
                        PreviewFramesManager.getInstance().addToCurrentPreviewer(oldToNewDocuments, false);
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * If any document to show is a mammogram (MG), every document is preselected in the dialog and
     * the parent initialization is skipped; otherwise the parent decides.
     */
    @Override
    protected void initializeHistory(CompareDialog listDialog, List<DocMM> documentsToShow){
        for (DocMM docMM : documentsToShow) {
            if ("MG".equalsIgnoreCase(((IModality) docMM.getFirstElement()).getModality())) {
                listDialog.setSelectedDocMMs(documentsToShow);
                return;
            }
        }
        super.initializeHistory(listDialog, documentsToShow);
    }

    /**
     * Turns the selected earlier documents into one entry per index name: a group of several
     * documents becomes one joined document, and a lone document is returned as is. Both kinds get
     * the suffix (histoMammo) on their name. The grouping runs first because it sets
     * historyLimited, which the log lines below report.
     */
    @Override
    protected List<DocMM> computeDocumentToAddToHistory(List<DocMM> selectedDocMMs) {
        historyLimited = false;
        List<DocMM> results = new ArrayList<>();
        Map<String, List<DocMM>> docMMToJoinByIndexname = computeDocMMToJoinByIndexname(selectedDocMMs);
        // Dates restart only when the cap applies; with ignoreLimit the previous set keeps
        // growing.
        if (!ignoreLimit)
            setHistoryDates(new HashSet<>());
        for (Map.Entry<String, List<DocMM>> docMMEntry : docMMToJoinByIndexname.entrySet()) {
            List<DocMM> docMMs = docMMEntry.getValue();
            if (historyLimited) {
                LOGGER.info("MAMMOGRAPHY LIMIT HISTORY : Limited history due to mammo.history.limit (limit set at " + historyLimit + " number of documents available : " + docMMs.size() + ")");
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("MAMMOGRAPHY LIMIT HISTORY : \"More History\" button activated.");
            } else
                LOGGER.info("MAMMOGRAPHY LIMIT HISTORY : Unlimited history (IGNORED ?" + ignoreLimit + ") due to" + (historyLimit <= 0 ? "mammo.history.limit (limit <= 0)" : " studies size (limit set at " + historyLimit + " number of documents available : " + docMMs.size() + ")"));
            // Records this group's days, keeping at most historyLimit of them while the cap
            // applies.
            addDates(docMMs, historyLimit);
            if (docMMs.size() > 1) {
                // Joins the group with parameters built from the current hanging protocol; the
                // joined document then takes the group key as its index name.
                DocMM joinedDocMM = dm.createJoinedDoc(new Vector<>(docMMs), HangingProtocolParamUtils.createHPParam(getHangingProtocol()));
                joinedDocMM.getFirstElement().setIndexName(docMMEntry.getKey());
                // A missing exam type is filled with the most common non-null exam type in the
                // group, e.g. A, A, null gives A.
                if (joinedDocMM.getFirstElement().getExamType() == null) {
                    ((ElMM) joinedDocMM.getFirstElement())
                            .setExamType(CollectionsUtils.getMostCommonValueNotNull(docMMs, new CollectionsUtils.KeyExtractor<String, DocMM>() {
                                @Override
                                public String getKey(DocMM object1) {
                                    return object1 != null && object1.getFirstElement() != null ? object1.getFirstElement().getExamType() : null;
                                }
                            }));
                }
                results.add(joinedDocMM);
                joinedDocMM.setName(joinedDocMM.getName() + "(histoMammo)");
            } else {
                results.addAll(docMMs);
                docMMs.get(0).setName(docMMs.get(0).getName() + "(histoMammo)");
            }
        }
        return results;
    }

    /**
     * Adds each document's acquisition day, taken in the system time zone as yyyy-MM-dd so that
     * string order matches date order. A day is simply added when there is no cap, room remains,
     * ignoreLimit is set, or it is already present. Otherwise every stored day older than it is
     * removed and it is added once, and a day older than all stored ones is dropped. Example with
     * limit 3 and stored days A < B < C: a new day between B and C removes A and B, leaving two
     * entries.
     */
    private void addDates(List<DocMM> docs, int limit) {
        for (DocMM docMM : docs) {
            String date = LocalDateTime.ofInstant(((ElMM) docMM.getFirstElement()).getAcquisitionDate().toInstant(), ZoneId.systemDefault()).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (limit <= 0 || getHistoryDates().size() < limit || ignoreLimit || getHistoryDates().contains(date))
                getHistoryDates().add(date);
            else {
                Iterator<String> iterator = getHistoryDates().iterator();
                // The new day is gathered here and added after the loop, since adding to the set
                // while iterating it would break the iterator.
                Collection<String> toAdd = new HashSet<>();
                while (iterator.hasNext()) {
                    String historyDate = iterator.next();
                    if (StringUtils.compare(historyDate, date) < 0) {
                        iterator.remove();
                        toAdd.add(date);
                    }
                }
                getHistoryDates().addAll(toAdd);
            }
        }
    }

    /**
     * Groups the earlier documents by index name, newest first. It excludes every document of a
     * study selected in the reference browser, null or element-less documents, and tomosynthesis.
     * A document without an index name is dropped if MG and otherwise grouped under its modality.
     * With the cap active, only documents from the first historyLimit distinct study UIDs met in
     * that order are accepted.
     */
    private Map<String, List<DocMM>> computeDocMMToJoinByIndexname(List<DocMM> selectedDocMMs) {
        Map<String, List<DocMM>> docMMToJoinByIndexname = new HashMap<>();
        List<DocMM> docsCurrentStudy = new ArrayList<>();
        BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
        // Gathers all documents of each study selected in the reference browser; the contains
        // check only skips documents already gathered, so duplicates can remain until the distinct
        // step below.
        for (DocMM doc : bg.getSelectedDocMMs())
            if (!docsCurrentStudy.contains(doc))
                docsCurrentStudy.addAll(bg.getAllDocsFromSameStudyAs(doc));
        boolean enableHistoryLimitation = !isIgnoreLimit() && historyLimit > 0;
        // Orders by acquisition date, with ties broken by study UID so same-day documents of one
        // study stay together.
        Comparator<DocMM> comparator = Comparator
                .comparing((DocMM p) -> ((ElMM) p.getFirstElement()).getAcquisitionDate())
                .thenComparing(p -> ((ElMM) p.getFirstElement()).getStudyInstanceUID());
        docsCurrentStudy = docsCurrentStudy.stream().distinct().collect(Collectors.toList());
        // Sorts the caller's list in place; reversing the ascending order puts the newest
        // documents first, which decides which studies fit under the cap.
        selectedDocMMs.sort(comparator);
        Collections.reverse(selectedDocMMs);
        List<String> uids = new ArrayList<>();
        for (DocMM selectedDocMM : selectedDocMMs) {
            if (!docsCurrentStudy.contains(selectedDocMM) && (selectedDocMM != null && selectedDocMM.getFirstElement() != null) && !DicomUtilities.isTomoContext(selectedDocMM.getFirstElement())) {
                String indexname = selectedDocMM.getIndexname();
                if (indexname == null) {
                    if ("MG".equalsIgnoreCase(selectedDocMM.getModalityOfFirstElement()))
                        continue;
                    indexname = selectedDocMM.getModalityOfFirstElement();
                }
                // Example with historyLimit 1: the newest study's UID is stored, the first
                // document of a second study finds the list full, sets historyLimited and is
                // skipped, and from then on only documents of the stored study pass.
                if (enableHistoryLimitation) {
                    String studyInstanceUID = ((ElMM) selectedDocMM.getFirstElement()).getStudyInstanceUID();
                    if (historyLimited && !uids.contains(studyInstanceUID))
                        continue;
                    if (!uids.contains(studyInstanceUID))
                        if (uids.size() >= historyLimit) {
                            historyLimited = true;
                            continue;
                        } else
                            uids.add(studyInstanceUID);
                }
                if (docMMToJoinByIndexname.containsKey(indexname))
                    docMMToJoinByIndexname.get(indexname).add(selectedDocMM);
                else {
                    List<DocMM> docMMsToJoin = new ArrayList<>();
                    docMMsToJoin.add(selectedDocMM);
                    docMMToJoinByIndexname.put(indexname, docMMsToJoin);
                }
            }
        }
        return docMMToJoinByIndexname;
    }

    /**
     * Handles the study itself when its first document is non-tomo mammography, US or MR, and
     * leaves every other study to the parent. For the compare, open, add-to-previewer and
     * preview-and-compare actions, the list to compare becomes the current documents the hanging
     * protocol lets open automatically, followed by the history built from nonDeletedDocuments.
     * For any other action nothing is set here and the parent is not called.
     */
    @Override
    protected void getDocumentsToCompare(List<DocMM> documentsToShow, String errorMessage, List<DocMM> nonDeletedDocuments) {
        // documentsToShow must hold at least one document, since its first entry is read before
        // any check.
        basicElHeader firstElement = documentsToShow.get(0).getFirstElement();
        String modalityOfFirstElement = documentsToShow.get(0).getModalityOfFirstElement();
        if ((DicomUtilities.isMammoContext(firstElement) && !DicomUtilities.isTomoContext(firstElement)) ||
                "US".equalsIgnoreCase(modalityOfFirstElement) || "MR".equalsIgnoreCase(modalityOfFirstElement)) {
            if (!documentsToShow.isEmpty() || getDocmms().isEmpty()) {
                List<DocMM> selectedDocMMs = new ArrayList<>();
                for (DocMM docMM : nonDeletedDocuments) {
                    String modality = ((IModality) docMM.getFirstElement()).getModality();
                    if ("MG".equalsIgnoreCase(modality) || "US".equalsIgnoreCase(modality) || "MR".equalsIgnoreCase(modality)) {
                        selectedDocMMs.addAll(nonDeletedDocuments);
                        break;
                    }
                }
                if (actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.COMPARE || actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.OPEN
                        || actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.ADD_TO_PREVIEWER || actionToPerform == HistoryFinder.POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
                    List<DocMM> filteredDocMMs = getDocmms().stream().filter(doc -> HangingProtocolFilter.checkIfMayOpenAutomaticallySeries(getHangingProtocol().getDoNotOpenCriteria(), doc.getFirstElement())).collect(Collectors.toList());
                    setDocumentsToCompare(new ArrayList<>(filteredDocMMs));
                    getDocumentsToCompare().addAll(computeDocumentToAddToHistory(nonDeletedDocuments));
                }
            }
            return;
        }
        super.getDocumentsToCompare(documentsToShow, errorMessage, nonDeletedDocuments);
    }

    @Override
    public List<String> extractMultiModalitiesFromHangingProtocol() {
        List<String> results = new ArrayList<>();
        if (getHangingProtocol() != null && getHangingProtocol().getDoNotOpenCriteria() != null) {
            String doNotOpenCriteria = getHangingProtocol().getDoNotOpenCriteria().toString();
            if(doNotOpenCriteria.contains("MR"))
                results.add("MR");
            if (doNotOpenCriteria.contains("US"))
                results.add("US");
        }
        return results;
    }

    /**
     * Restores the cap from the first configured value and clears both flags; the collected dates
     * are left as they are.
     */
    public static void reset() {
        ignoreLimit = false;
        historyLimited = false;
        historyLimit = historyLimitsList[0];
    }

    public static void setIgnoreLimit(boolean ignoreLimit) {
        MammoCompareWithHistory.ignoreLimit = ignoreLimit;
    }

    public static boolean isIgnoreLimit() {
        return ignoreLimit;
    }

    public static void setHistoryLimited(boolean historyLimited) {
        MammoCompareWithHistory.historyLimited = historyLimited;
    }

    public static boolean isHistoryLimited() {
        return historyLimited;
    }

    public static void setHistoryDates(Set<String> historyDates) {
        MammoCompareWithHistory.historyDates = historyDates;
    }

    public static Set<String> getHistoryDates() {
        return historyDates;
    }
    
    /**
     * Returns the collected days newest first, the yyyy-MM-dd format making the string sort
     * chronological; it reads the shared set, so it reflects the last history computation.
     */
    public static List<String> computeSortedDates(){
        List<String> dates = new ArrayList<>(historyDates);
        Collections.sort(dates);
        Collections.reverse(dates);
        return dates;
    }
    
    public static int getHistoryLimit() {
        return historyLimit;
    }

    /**
     * Changes the cap used by later computations until reset puts back the configured value.
     */
    public static void setHistoryLimit(int historyLimit) {
        MammoCompareWithHistory.historyLimit = historyLimit;
    }

    public static int[] getHistoryLimitsList() {
        return historyLimitsList;
    }

    /**
     * Replacing the array does not change historyLimit until reset is called.
     */
    public static void setHistoryLimitsList(int[] historyLimitsList) {
        MammoCompareWithHistory.historyLimitsList = historyLimitsList;
    }

}
