/*
 * Runs a server search for other studies of the patient of the first given document, either on its
 * own thread or by a direct call to perform, then passes the matches to subclass hooks. perform
 * reads the fields of the current search level from the first element, builds a TmRequest and
 * starts a QueryServer with this object as listener. onQueryFinished or onQueryFailed then sets
 * the status field that perform reads after query() returns. After a finished query, perform
 * either calls compare or, for EXTEND_SEARCH and NARROW_SEARCH, moves the level and queries again.
 * The levels live in a static array shared by every instance.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.LorratecProgressMonitor;
import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.db.QueryServer;
import lorratec.db.TmRequest;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.previewer.PreviewerHistoryFilter;
import lorratec.util.CalendarUtilities;
import lorratec.util.Controler;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.RemoteSearchPermissionUtils;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesException;

public abstract class HistoryFinder extends Thread implements QueryServer.IQueryServerListener {
    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    
    /**
     * Status values are only compared for equality, so their numeric order carries no meaning;
     * status is written by perform and by both listener callbacks.
     */
    private static final int STATUS_NOT_RUNNING = 0;
    private static final int STATUS_QUERYING = 1;
    private static final int STATUS_FINISHED = 3;
    private static final int STATUS_MUST_LOOP_AGAIN = 2;
    private static final int STATUS_ERROR = 4;
    /**
     * Query timeout passed to QueryServer; the 60000 ms value below is used instead when the
     * boolean application property TMHome is true.
     */
    private static final long MAX_QUERY_TIME_IN_MSEC = 30000;
    private static final long MAX_QUERY_TIME__TMHOME_IN_MSEC = 60000;
    /**
     * One SearchDefinition per search level, indexed by currentSearchLevel; being static, a value
     * set by one instance is seen and kept by all later ones.
     */
    protected static SearchDefinition[] propertiesToSearchFor;
    
    Frame owner;
    List<DocMM> docmms;
    
    /**
     * Set only by setPropertiesToSearchFor on this instance; it bounds the level setters and
     * EXTEND_SEARCH, while startingSearchLevel is the floor for NARROW_SEARCH.
     */
    int numberOfSearchLevels;
    int currentSearchLevel;
    int startingSearchLevel;
    /**
     * When true, perform opens no progress monitor.
     */
    private boolean silentMode;
    private HangingProtocolData hangingProtocol;
    
    /**
     * Contains no ';', so it yields a single search level whose comma-separated fields are handled
     * by SearchDefinition.
     */
    private String DEFAULT_PROPERTIES_TO_SEARCH_FOR = "study.patient.name,study.modality,study.examType";
    protected POSSIBLE_ACTIONS actionToPerform = POSSIBLE_ACTIONS.COMPARE;
    
    /**
     * Values of the first element, captured on the first pass of the perform loop and kept on
     * later passes because each is filled only while still null.
     */
    private String myAccessionNumber;
    private String myPatientName;
    private String myModality;
    private String myStudyType;
    private String myStudyDate;
    private PersonIdentifiers myIdentifiers;
    
    private LorratecProgressMonitor progressMonitor;
    private int status = STATUS_NOT_RUNNING;
    
    private PreviewerHistoryFilter filter;
    
    /**
     * True when a level definition keys on the MPID; results are then filtered by person
     * identifiers, and fields whose property path ends in 4976 are left out of the request.
     */
    private boolean usedMPIDForHistorySearch = false;
    
    HistoryFinder(Frame owner, List<DocMM> docmms) {
        super("HistoryFinder Thread");
        this.owner = owner;
        this.docmms = docmms;
    }
    
    public static SearchDefinition[] getPropertiesToSearchFor() {
        return propertiesToSearchFor;
    }
    
    /**
     * Splits the string on ';', one SearchDefinition per level, so "a,b;a" gives two levels. A
     * blank string is ignored and leaves the previous levels in place. This must run on this
     * instance before setCurrentSearchLevel or setStartingSearchLevel, which reject every level
     * while numberOfSearchLevels is 0.
     */
    protected void setPropertiesToSearchFor(String propertiesAsString) {
        if (propertiesAsString.trim().isEmpty()) {
            return;
        }
        StringTokenizer st = new StringTokenizer(propertiesAsString, ";");
        numberOfSearchLevels = st.countTokens();
        propertiesToSearchFor = new SearchDefinition[numberOfSearchLevels];
        for (int i = 0; i < propertiesToSearchFor.length; i++) {
            String property = st.nextToken();
            propertiesToSearchFor[i] = new SearchDefinition(property);
        }
        this.usedMPIDForHistorySearch = usedMPIDAsKeyForHistory(propertiesAsString);
    }
    
    /**
     * Returns true as soon as any level's definition text contains study.patient.mpid, or contains
     * patientKey while Patient.usedMPIDKey() is true; blank input returns false.
     */
    public static boolean usedMPIDAsKeyForHistory(String propertiesAsString) {
        if (propertiesAsString.trim().isEmpty()) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(propertiesAsString, ";");
        int n = st.countTokens();
        for (int i = 0; i < n; i++) {
            String property = st.nextToken();
            String def = new SearchDefinition(property).toString();
            boolean patientKeyWithMPID = Patient.usedMPIDKey();
            if (def.contains("study.patient.mpid") || (def.contains("patientKey") && patientKeyWithMPID)) {
                return true;
            }
        }
        return false;
    }
    
    protected void setSilentMode(boolean trueOrFalse) {
        silentMode = trueOrFalse;
    }
    
    @Override
    public void run() {
        perform();
    }
    
    /**
     * Runs the query loop on the calling thread; all Swing work on the progress monitor goes
     * through invokeLater.
     */
    public void perform() {
        
        PERF_LOGGER.info("Start silent search for history for {}", DocMMHelper.getListOfDocIds(this.docmms));
        // With no documents there is nothing to search, so only the progress monitor, if any, is
        // disposed.
        if (this.docmms == null || this.docmms.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (progressMonitor != null) {
                        progressMonitor.dispose();
                    }
                }
            });
            return;
        }
        
        QueryServer queryEngine = null;
        
        try {
            // Levels are loaded from the default only when no instance has loaded any yet.
            if (propertiesToSearchFor == null) {
                setPropertiesToSearchFor(DEFAULT_PROPERTIES_TO_SEARCH_FOR);
            }
            
            // Repeats only after EXTEND_SEARCH or NARROW_SEARCH set STATUS_MUST_LOOP_AGAIN; any
            // other outcome ends the loop.
            while ((status == STATUS_MUST_LOOP_AGAIN) || status == STATUS_NOT_RUNNING) {
                if (!this.silentMode) {
                    Frame parent = owner;
                    // In mammo context the dialog gets no parent frame.
                    if (Capabilities.isMammo() && DicomUtilities.isMammoContext(this.docmms.get(0).getFirstElement())) {
                        parent = null;
                    }
                    progressMonitor = new LorratecProgressMonitor(parent, Language.translate("Query"));
                    progressMonitor.setNote(Language.translate("Querying the server for equivalent studies"));
                    progressMonitor.setLocationRelativeTo(null);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            progressMonitor.setVisible(true);
                        }
                    });
                    
                }
                // All search values come from the first element of the first document.
                DocMM firstDoc = docmms.get(0);
                ElMM elmm = (ElMM) firstDoc.getFirstElement();
                if (myAccessionNumber == null) {
                    myAccessionNumber = elmm.getExamIndex();
                }
                if (myPatientName == null && elmm.getPatient() != null) {
                    myPatientName = elmm.getPatient().getName();
                }
                if (myModality == null && (elmm instanceof IModality) && ((IModality) elmm).getModality() != null && !((IModality) elmm).getModality().isEmpty()) {
                    myModality = ((IModality) elmm).getModality();
                }
                if (myStudyType == null && (elmm instanceof El2D) && elmm.getExamType() != null && !elmm.getExamType().isEmpty()) {
                    myStudyType = elmm.getExamType();
                }
                if (myStudyDate == null && elmm.getAcquisitionDate() != null) {
                    myStudyDate = CalendarUtilities.getStringFromDateCalendar(elmm.getAcquisitionDate(), 0);
                }
                if (myIdentifiers == null && elmm.getPatient() != null && elmm.getPatient().getPersonIdentifiers() != null) {
                    myIdentifiers = elmm.getPatient().getPersonIdentifiers();
                }
                TmRequest request = createTmRequest(elmm);
                
                // With a filter, the request is rebuilt by applyHistoryFilter, which may add a
                // date criterion to it.
                if (this.filter != null) {
                    request = this.applyHistoryFilter(elmm);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("request = " + request);
                }
                // A null request, meaning no criteria had a value, skips the query; status is set
                // to ERROR, which ends the loop.
                if (request == null) {
                    status = STATUS_ERROR;
                } else {
                    status = STATUS_QUERYING;
                    // status is read right after query() returns, so the outcome depends on a
                    // listener callback having set it by then; if it is still STATUS_QUERYING, the
                    // loop ends without compare.
                    queryEngine = new QueryServer(request, this, RemoteSearchPermissionUtils.isAutoSearchForHistoryRemotePermissionAllowed());
                    queryEngine.setTimeOut(thisLorratecApplication.getBooleanProperty("TMHome", false) ? MAX_QUERY_TIME__TMHOME_IN_MSEC : MAX_QUERY_TIME_IN_MSEC);
                    queryEngine.query();

                    if (status == STATUS_FINISHED) {

                        // Each of these actions ends in compare with the same element, and status
                        // stays FINISHED, so the loop stops. CANCEL has no branch and also ends
                        // the loop.
                        if (this.actionToPerform == POSSIBLE_ACTIONS.COMPARE || this.actionToPerform == POSSIBLE_ACTIONS.OPEN || this.actionToPerform == POSSIBLE_ACTIONS.ADD_TO_PREVIEWER) {
                            compare(elmm);

                        } else if (this.actionToPerform == POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
                            compare(elmm);

                        } else if (this.actionToPerform == POSSIBLE_ACTIONS.EXTEND_SEARCH || this.actionToPerform == POSSIBLE_ACTIONS.NARROW_SEARCH) {
                            // The level moves by one within startingSearchLevel to
                            // numberOfSearchLevels - 1. With 3 levels and current level 2,
                            // EXTEND_SEARCH leaves it at 2 but still queries again. The loop
                            // repeats for as long as actionToPerform stays one of these two after
                            // a finished query.
                            if (this.actionToPerform == POSSIBLE_ACTIONS.EXTEND_SEARCH && this.currentSearchLevel < this.numberOfSearchLevels - 1) {
                                this.currentSearchLevel++;
                            }
                            if (this.actionToPerform == POSSIBLE_ACTIONS.NARROW_SEARCH && this.currentSearchLevel > this.startingSearchLevel) {
                                this.currentSearchLevel--;
                            }
                            status = STATUS_MUST_LOOP_AGAIN;
                        }
                    }
                }
            }
        } catch (final Throwable t) {
            // Any Throwable ends the search after logging; the finally block still removes this
            // listener, and the code below still disposes the monitor.
            LOGGER.error("Impossible to get the history from the server", t);
        } finally {
            if (queryEngine != null) {
                queryEngine.removeListener(this);
            }
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (progressMonitor != null) {
                    progressMonitor.dispose();
                }
            }
        });
    }
    
    /**
     * Builds a fresh request for elmm. While the filter is enabled and has a current acquisition
     * date, it adds field 4 with the historic date as yyyy-MM-dd, but only when that date is
     * before the current one, and records that date as the old limit date. The date goes in the
     * argument before the one createTmRequest uses for values. A filter without a current date is
     * switched off, and a switched-off filter is marked as fully loaded.
     */
    private TmRequest applyHistoryFilter(ElMM elmm) {
        TmRequest request = createTmRequest(elmm);

        if (this.filter.isEnabled()) {
            if (this.filter.getCurrentAcquisitionDate() == null) {
                this.filter.setEnabled(false);
                this.filter.setHistoryFullyLoaded(true);
            } else {
                if (request != null && this.filter.getCalculateHistoricAcquisitionDate().before(this.filter.getCurrentAcquisitionDate())) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    request.addCriteria(4, false, dateFormat.format(this.filter.getCalculateHistoricAcquisitionDate().getTime()), null, null);
                    this.filter.setOldLimitDate(this.filter.getCalculateHistoricAcquisitionDate());
                }
            }
        } else {
            this.filter.setHistoryFullyLoaded(true);
        }

        return request;
    }
    
    /**
     * Lists of zero or one documents give false without any comparison.
     */
    private boolean containsDifferentStudies(List<DocMM> joinedDocuments) {
        if (joinedDocuments.size() > 1) {
            DocMM firstDoc = joinedDocuments.get(0);
            return joinedDocuments.stream().allMatch(doc -> new ElMM.StudyIdentifier(doc).equals(firstDoc));
        } else {
            return false;
        }
    }

    /**
     * Filters the results, shows them in the browser and passes the rest to selectDocsToCompare.
     * It ends by setting status to FINISHED, or to ERROR when selectDocsToCompare returns false.
     */
    @Override
    public void onQueryFinished(List<DocMM> docmmsResultsOfQuery, String errorMessage) {

        PERF_LOGGER.info("Silent search for history DONE for {}. Result = {}, (error = {})", DocMMHelper.getListOfDocIds(this.docmms), DocMMHelper.getListOfDocIds(docmmsResultsOfQuery), errorMessage);
        // With the MPID key, a result is kept only when the person identifiers of its first
        // element match those captured in perform.
        if(this.usedMPIDForHistorySearch && docmmsResultsOfQuery != null) {
            docmmsResultsOfQuery.removeIf(d -> !PersonIdentifiers.identifiersMatch(d.getFirstElement().getPatient().getPersonIdentifiers(), this.myIdentifiers));
        }
        
        // The monitor is only hidden here; perform disposes it once the loop ends.
        if (progressMonitor != null) {
            progressMonitor.setVisible(false);
        }
        List<DocMM> docsSelectedInTheBrowser = new ArrayList<>();
        // Collects every document shown from the same studies as the browser selection, so that
        // these are not offered again, and registers each result with the browser as a remote
        // header.
        if (ViewerManager.getReferenceBrowser() instanceof BorneGUI && docmmsResultsOfQuery != null) {
            BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
            if (bg.getSelectedDocMMs() != null) {
                for (DocMM doc : bg.getSelectedDocMMs()) {
                    // A document already collected with its study is skipped, so each study is
                    // expanded once.
                    if (!docsSelectedInTheBrowser.contains(doc)) {
                        docsSelectedInTheBrowser.addAll(bg.getAllDocsShownInBrowserFromSameStudyAs(doc));
                    }
                }
                VectorUtilities.removeDoubleEntries(docsSelectedInTheBrowser);
            }
            for (DocMM doc : docmmsResultsOfQuery) {
                bg.addRemoteHeader(doc);
            }
        }
        // With hp.multipleExams.last, the exclusion list is narrowed by the hanging protocol
        // service before it is used below.
        if (thisLorratecApplication.getBooleanProperty("hp.multipleExams.last", false)) {
            docsSelectedInTheBrowser = HangingProtocolService.filterListAccordingToHpMultipleExamsLast(docsSelectedInTheBrowser);
        }
        List<DocMM> documentsToShow = new ArrayList<>();
        if (docmmsResultsOfQuery != null && !docmmsResultsOfQuery.isEmpty()) {
            for (DocMM aDocmmsSelected : docmmsResultsOfQuery) {
                DocMM doc = null;
                try {
                    doc = aDocmmsSelected;
                    // Results already shown in the browser are skipped, as are those whose first
                    // element status contains [DUMMY] in any letter case; a result that throws is
                    // logged and left out.
                    if (!docsSelectedInTheBrowser.contains(doc)) {
                        String status = doc.getFirstElement().getStatus();
                        if (StringUtils.isEmpty(status) || !status.toUpperCase().contains("[DUMMY]")) {
                            documentsToShow.add(doc);
                        }
                    }
                } catch (Throwable t) {
                    LOGGER.error("Impossible to extract parameters for " + doc, t);
                }
            }
        }
        // On false, the previewer is not told the search is finishing, and status becomes ERROR,
        // which ends the loop in perform.
        if (!selectDocsToCompare(documentsToShow, errorMessage)) {
            LOGGER.error("Impossible to check for unique patient/modality");
            this.status = STATUS_ERROR;
            return;
        }
        if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
            PreviewFramesManager.getInstance().getCurrentPreviewer().setSearchForHistoryFinishing();
        }
        this.status = STATUS_FINISHED;
        PERF_LOGGER.info("End silent search for history");
        LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ZIP).info("History search finished for docs {}", DocMMHelper.getListOfDocIds(this.docmms));
        DMManager.getBrowserDMManager().dumpQueues();
    }
    
    /**
     * Hides the monitor, notifies the previewer and sets status to ERROR. The error log and
     * browser info line are skipped when status was already ERROR, so a repeated failure is
     * reported once.
     */
    @Override
    public void onQueryFailed(String reason) {
        
        PERF_LOGGER.info("Silent search for history DONE for {}: query failed: {}", DocMMHelper.getListOfDocIds(this.docmms), reason);
        
        if (progressMonitor != null) {
            progressMonitor.setVisible(false);
        }

        if (this.status != STATUS_ERROR) {
            // The new Exception is logged only to record the stack trace of this call.
            LOGGER.error("reason = [" + reason + "], docMMs = [" + this.docmms + "]", new Exception("HistoryFinder query failed"));
            if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
                ((Controler) ViewerManager.getReferenceBrowser()).setInfoLine(Language.translate("Impossible to get the list of series to compare from the server"), 0);
            }
        }
        if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
            PreviewFramesManager.getInstance().getCurrentPreviewer().setSearchForHistoryFinishing();
        }
        status = STATUS_ERROR;
    }
    
    /**
     * Receives the filtered results and the query's error message; returning false marks the
     * search as failed.
     */
    protected abstract boolean selectDocsToCompare(List<DocMM> docs, String errorMessage);
    
    /**
     * Called by perform after a finished query for COMPARE, OPEN, ADD_TO_PREVIEWER or
     * PREVIEW_AND_COMPARE, with the first element of the first document.
     */
    protected abstract void compare(ElMM elmm);
    
    /**
     * Builds one criterion per field of the current level from the property values of elmm; empty
     * or missing values add nothing. Returns null when elmm is null or no criterion was added,
     * which perform treats as an error. A PropertiesException stops the field loop, and the
     * criteria collected so far are kept.
     */
    private TmRequest createTmRequest(ElMM elmm) {
        if (elmm == null) {
            return null;
        }
        TmRequest request = new TmRequest();
        SearchDefinition definition = null;
        try {
            definition = propertiesToSearchFor[currentSearchLevel];
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("currentSearcHLevel = " + currentSearchLevel + ": properties to search for = " + definition);
            }
            for (int i = 0; i < definition.getNumberOfFields(); i++) {
                Object valueObject = elmm.getPropertyValue(definition.getPropertyDefinition(i), 0);
                String value = null;
                if (valueObject != null) {
                    value = valueObject.toString();
                } else if (definition.getPropertyDefinition(i)[definition.getPropertyDefinition(i).length - 1] == 181) {
                    // no value for property 181: retry the same field with property 100 instead
                    int[] newProperties = definition.getPropertyDefinition(i);
                    newProperties[newProperties.length - 1] = 100;
                    definition.replacePropertyDefinition(i, newProperties);
                    // Stepping i back re-reads the same field. The new last value is 100, so each
                    // field is retried at most once, and the change is made on the definition held
                    // in the shared static array.
                    i--;
                    continue;
                }
                if (value != null && !value.isEmpty()) {
                    // Field 10 takes every modality of the study plus those from
                    // extractMultiModalitiesFromHangingProtocol, joined by backslashes, so [CT,
                    // MR] gives CT\MR. With no modalities, the property value is kept.
                    if (10 == definition.getSearchFieldId(i)) {
                        List<String> modalities = SilentCheckForHistoryManager.getInstance().getModalitiesInStudy(elmm);
                        modalities.addAll(this.extractMultiModalitiesFromHangingProtocol());
                        if (modalities != null && !modalities.isEmpty()) {
                            String newValue = "";
                            for (String modality : modalities) {
                                newValue = newValue + modality + "\\";
                            }
                            value = newValue.substring(0, newValue.length() - 1);
                        }
                    } else if (7 == definition.getSearchFieldId(i)) {
                        // Field 7 keeps only words longer than three characters, split on '_', ' '
                        // and '^', each wrapped in '*' and joined by backslashes, so CHEST_PA 2
                        // VIEWS gives *CHEST*\*VIEWS*.
                        StringTokenizer st = new StringTokenizer(value, "_ ^");
                        String newValue = "";
                        while (st.hasMoreTokens()) {
                            String val = st.nextToken();
                            if (val.length() > 3) {
                                newValue = newValue + "*" + val + "*\\";
                            }
                        }
                        // Drops the trailing backslash; with no word kept, the value is empty.
                        if (newValue.length() >= 2) {
                            newValue = newValue.substring(0, newValue.length() - 1);
                        }
                        value = newValue;
                        // In mammo context, the fixed body-part patterns and any configured custom
                        // values are appended as extra alternatives.
                        if (Capabilities.isMammo()) {
                            String mammoBodyPartExaminedCustomValues = DicomUtilities.getMammoBodyPartExaminedCustomValues();
                            value = value + "\\*MAMMO*\\*BREAST*" + (StringUtils.isNotBlank(mammoBodyPartExaminedCustomValues) ? "\\" + mammoBodyPartExaminedCustomValues : "");
                        }
                    }
                    if(!this.usedMPIDForHistorySearch || definition.getPropertyDefinition(i)[definition.getPropertyDefinition(i).length-1] != 4976) {
                        request.addCriteria(definition.getSearchFieldId(i), false, null, value, null);
                    }
                }
            }
        } catch (PropertiesException e) {
            LOGGER.error(definition == null ? "NULL" : definition.toString(), e);
        }
        
        request.setLimitNumberOfAnswers(false);
        
        if (request.getNumberOfCriteria() > 0) {
            return request;
        }
        return null;
    }
    
    /**
     * Uses the current search level.
     */
    String getDisplayableStringCorrespondingToTheRequest(basicElHeader bel) {
        return this.getDisplayableStringCorrespondingToTheRequest(bel, this.currentSearchLevel);
    }
    
    /**
     * Builds a readable text of the criteria of a level for bel: one " - title: value" line per
     * field, with a missing value shown as empty, then a last line naming the accession number to
     * exclude. Returns null for a null bel; on PropertiesException, returns the text built so far.
     */
    String getDisplayableStringCorrespondingToTheRequest(basicElHeader bel, int searchLevel) {
        if (bel == null) {
            return null;
        }
        String result = "";
        SearchDefinition definition = null;
        try {
            definition = propertiesToSearchFor[searchLevel];
            for (int i = 0; i < definition.getNumberOfFields(); i++) {
                String value = Objects.toString(bel.getPropertyValue(definition.getPropertyDefinition(i), 0), "");
                result = result + " - " + Language.translate(Correspondancies.getTitleFromProperty(definition.getPropertyDefinition(i))) + ": " + value + "\n";
            }
            result = result + " - " + StringUtilities.formatMessage(Language.translate("study ID other than {0}"), new String[]{myAccessionNumber});
        } catch (PropertiesException e) {
            LOGGER.error(definition == null ? "NULL" : definition.toString(), e);
        }
        return result;
    }
    
    /**
     * Out-of-range levels are ignored, and the previous value is kept.
     */
    public void setCurrentSearchLevel(int level) {
        if (level >= 0 && level < this.numberOfSearchLevels) {
            this.currentSearchLevel = level;
        }
    }
    
    public void setStartingSearchLevel(int level) {
        if (level >= 0 && level < this.numberOfSearchLevels) {
            this.startingSearchLevel = level;
        }
    }
    
    protected int getNumberOfSearchLevels() {
        return this.numberOfSearchLevels;
    }

    public void setHangingProtocol(HangingProtocolData hp) {
        hangingProtocol = hp;
    }
    
    /**
     * The base version contributes no modalities; createTmRequest adds whatever it returns to the
     * field 10 value. A new list is returned on each call.
     */
    public List<String> extractMultiModalitiesFromHangingProtocol() {
        return new ArrayList<String>();
    }
    
    public void setActionToPerform(POSSIBLE_ACTIONS actionToPerform) {
        this.actionToPerform = actionToPerform;
    }
    
    public enum POSSIBLE_ACTIONS {
        COMPARE,
        OPEN,
        NARROW_SEARCH,
        EXTEND_SEARCH,
        CANCEL,
        ADD_TO_PREVIEWER,
        PREVIEW_AND_COMPARE
    }
    
    public Frame getOwner() {
        return owner;
    }
    
    public List<DocMM> getDocmms() {
        return docmms;
    }
    
    public HangingProtocolData getHangingProtocol() {
        return hangingProtocol;
    }
    
    public PreviewerHistoryFilter getFilter() {
        return filter;
    }
    
    /**
     * When non-null, perform builds each request through applyHistoryFilter.
     */
    public void setFilter(PreviewerHistoryFilter filter) {
        this.filter = filter;
    }
    
}
