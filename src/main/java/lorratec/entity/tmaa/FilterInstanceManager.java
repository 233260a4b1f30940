/*
 * Gathers acquired medical files for one filter into a FilterInstance, decides when that instance
 * is ready, then turns it into one or more documents that a DMManager sends before the source
 * files are deleted, moved, copied or kept. Files arrive through addStudy under a shared mutex,
 * while FilterInstance status events, addEndFile and onTimer all call updateStatus, which puts a
 * READY instance that has recipients on the shared FilterInstanceProcessingQueue. A worker then
 * calls processFilterInstance, which runs handleFile: createTheDocument, createEmStepByStep and
 * finishDocument, in that order, for each document. Its boolean result asks for another pass,
 * delayed through setDoNotProcessBefore.
 */
package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.IIconProvider;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmr.DMManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.BundleStudy;
import lorratec.om.MedicalFile;
import lorratec.om.dm;
import lorratec.om.image.CompressionCoherencyChecker;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.ImageNotSuitableForCompressionException;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationSliceCtx;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.ThumbManager;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomStudy;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.Condition;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.DiskFullException;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;
import lorratec.worklist.WorklistStorer;

import telvetro.entity.tmaa.extension.enums.ExtraProperties;

/**
 * Instances are Serializable. After reading, readObject rebuilds the transient mutex, and
 * thumbManager stays null until createEmStepByStep builds a new one for the next document.
 */
public class FilterInstanceManager implements Serializable {

    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * finishDocument writes one line here per document the DMManager accepted, giving the time,
     * the document ID, the slice count when known, and the name.
     */
    private static final Logger DOC_SENT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DOC_SENT);

    private static final long serialVersionUID = 8876182461672286118L;

    /**
     * Filled on first use by getFilterInstanceProcessingQueue with the unique queue instance, so
     * updateStatus always adds to the same shared queue.
     */
    private FilterInstanceProcessingQueue fipq;

    /**
     * processFilterInstance compares the retry counter to this value with ==, so the watchdog or
     * emergency alert fires once, on the fifth retried pass, and not on later ones.
     */
    private static final int MAX_RETRIES_BETWEEN_PROCESSINGS_BEFORE_EMERGENCY = 5;
    /**
     * 2 * 60 * 1000 = 120000 ms, that is two minutes, added to the current time to build the
     * not-before time of a retried instance.
     */
    private static final int RETRY_TIME = 2 * 60 *1000;
    /**
     * Incremented by processFilterInstance each time it asks for a retry with a delay; only the
     * equality test against the emergency limit reads it.
     */
    private int numberOfRetriesBetweenProcessing;

    /**
     * Never null once the constructor has run, because setFilterInstance rejects null and also
     * links the instance back to this manager.
     */
    private FilterInstance filterInstance;
    /**
     * The document being built in the current handleFile iteration. createTheDocument replaces it
     * for each document, createEmStepByStep and finishDocument work on it, and the finally block
     * of handleFile sets it back to null.
     */
    private dm referenceDocument;
    /**
     * Set by every addStudy call, even when the study is refused, so each arriving file restarts
     * the filter timeout measured by checkFilterTimeout.
     */
    private long lastFileAddedTimeStampInMs;
    /**
     * Built by createReceiversList for the element in progress, checked for emptiness in
     * createEmStepByStep, and cleared to null by finishDocument.
     */
    private List<ElUserAccess> recipients;
    /**
     * Copied from the presentation context once an element is built; finishFiles exports a series
     * update only while this is true.
     */
    private boolean worklistModifiedImages;
    /**
     * Created by createEmStepByStep only when the filter can export thumbnails; it is erased on
     * failure or when the filter decides not to export them.
     */
    private transient ThumbManager thumbManager;
    /**
     * Transient: it is recreated in readObject after deserialisation.
     */
    private transient Object mutex = new Object();
    /**
     * Worklist objects reported by onNewWkObject wait here. Both writers and the snapshot in
     * findAWorklist lock the list itself, so taking a copy and clearing it happen as one step with
     * respect to new arrivals.
     */
    private final List<WkObject> wkObjectsToAnalyse = new Vector<>();
    /**
     * The default true is replaced in the constructor by the worklistLink property, which defaults
     * to false; isWorkListCheck also requires the filter's own worklist flag.
     */
    private boolean isWorklistLink = true;
    /**
     * Starts lossless. checkCompression or the recompression fallbacks in createEmStepByStep may
     * replace it, and the replacement then applies to every later document of this manager.
     */
    private CompressionDefinition compression = CompressionDefinition.createCompressionDefinitionLossless();
    /**
     * ID of the last document that reached the finishing step in handleFile, kept even if sending
     * it then failed.
     */
    private String generatedDocId;
    /**
     * Copy of the addresses put in recipientsStillToDeliver by createReceiversList, exposed
     * through getRecipientsOfThisDocument.
     */
    private List<String> recipientsOfThisDocument;
    /**
     * Empty until createEmStepByStep builds an element; then it holds that element's series
     * instance UID.
     */
    private String seriesIUID = "";
    /**
     * Properties merged from the .extra files of the associated studies, loaded once per element
     * and read again by createReceiversList for extra recipients.
     */
    private Properties extraProperties;

    /**
     * The listener is attached before setFilterInstance so that any remote status, status or
     * send-forced change of the new instance re-runs updateStatus on this manager. The slice limit
     * is copied only when positive, and the filter's recipients are copied one by one.
     */
    public FilterInstanceManager(Filter associatedFilter) {
        FilterInstance thisFilterInstance = new FilterInstance();
        thisFilterInstance.setFilter(associatedFilter);
        thisFilterInstance.addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof FilterInstance.FilterInstanceRemoteStatusChanged || event instanceof FilterInstance.FilterInstanceStatusChanged || event instanceof FilterInstance.FilterInstanceSendForcedChanged) {
                    FilterInstanceManager.this.updateStatus();
                }
            }
        });
        setFilterInstance(thisFilterInstance);

        // A slice count of zero or less leaves the instance's maximum number of examinations as
        // FilterInstance sets it.
        if (associatedFilter.getNumberOfSlice() > 0) {
            this.filterInstance.setMaxNumberOfExaminations(associatedFilter.getNumberOfSlice());
        }
        this.filterInstance.setPriority(associatedFilter.getPriority());

        for (int i = 0; i < associatedFilter.getRecipients().size(); i++) {
            this.filterInstance.addRecipient(associatedFilter.getRecipients().elementAt(i));
        }

        // Read on each construction from the application properties; a missing property gives
        // false and so disables every worklist lookup of this manager.
        isWorklistLink = thisLorratecApplication.getBooleanProperty("worklistLink", false);
    }

    public FilterInstance getFilterInstance() {
        return filterInstance;
    }

    /**
     * The back link set by setManager lets the FilterInstance reach the manager that owns it;
     * replacing the instance does not move the event listener added in the constructor.
     */
    public void setFilterInstance(FilterInstance newFilterInstance) {
        if (newFilterInstance == null) {
            throw new IllegalArgumentException("FilterInstance cannot be null");
        }
        this.filterInstance = newFilterInstance;
        this.filterInstance.setManager(this);
    }

    /**
     * Reads are taken under the same mutex as addStudy and removeStudy, so a count or an index is
     * never read while a study is being associated or removed.
     */
    public int getNumberOfAssociatedExamFiles() {
        synchronized (mutex) {
            return filterInstance.getNumberOfAssociatedStudies();
        }
    }

    public MedicalFile getExamFile(int index) {
        synchronized (mutex) {
            return filterInstance.getStudy(index);
        }
    }

    /**
     * The timestamp is updated before the admission test, so a refused file still delays the
     * timeout. The worklist check runs before associateNewStudy because it only acts while no
     * study is associated yet; updateStatus may then enqueue the instance.
     */
    public void addStudy(MedicalFile study) {
        synchronized (mutex) {
            this.lastFileAddedTimeStampInMs = System.currentTimeMillis();
            if (additionalFileAllowed()) {
                checkWorkListIfNecessary(study);
                checkCompression(study);
                filterInstance.associateNewStudy(study);
                updateStatus();
            }
        }
    }

    /**
     * Runs outside the mutex. Once an end file is associated, additionalFileAllowed refuses new
     * studies and a NO_SYNCHRONIZATION instance becomes ready on the next updateStatus.
     */
    public void addEndFile(File endFile) {
        filterInstance.associateEndFile(endFile);
        updateStatus();
    }

    /**
     * Acts only when the current compression forbids colour. The compression is kept for a
     * dicomFile with a readable header whose stored photo value starts with MONOCHROME, or whose
     * transfer syntax is JPEG baseline while the compression version equals the NativeJpegBaseline
     * code. In every other case, including a non-DICOM study, it switches to lossless zip for the
     * whole manager.
     */
    private void checkCompression(MedicalFile study) {
        if (compression != null && !compression.isColorAllowed()) {
            boolean compressionOK = false;
            if (study instanceof dicomFile) {
                dicomFile dicom = (dicomFile) study;
                if (dicom.getDicomFileManager() != null && dicom.getDicomFileManager().getDicomHeader() != null) {
                    // The header value is cast to String and may be null; null simply fails the
                    // MONOCHROME test below.
                    String photo = (String) dicom.getDicomFileManager().getDicomHeader().getTlvValue(0x280004);
                    String transferSyntax = dicom.getDicomFileManager().getDicomHeader().getTransfertSyntax();
                    try {
                        if (transferSyntax != null && DicomUtilities.isJPEGBaseline(transferSyntax)) {
                            // Correspondancies may throw while mapping the version name; the catch
                            // below logs it and leaves compressionOK false, so the JPEG path alone
                            // cannot keep the compression.
                            if (compression.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("NativeJpegBaseline")) {
                                compressionOK = true;
                            }
                        }
                    } catch (IllegalArgumentException | LorratecDBException e) {
                        LOGGER.warn("Could not read CompressionVersion", e);
                    }
                    // Tested independently of the JPEG branch, so a monochrome image keeps the
                    // colour-less compression whatever its transfer syntax.
                    if (photo != null && photo.startsWith("MONOCHROME")) {
                        compressionOK = true;
                    }
                }
            }
            if (!compressionOK) {
                LOGGER.warn("No compression will be applied for [" + filterInstance + "]. Image is not monochrome or is a Jpeg Native with a wrong compression method.");
                // The replacement is stored in the field, not only used for this study, so later
                // studies and documents of this manager also get lossless zip.
                setCompression(CompressionDefinition.createLosslessZip());
            }
        }
    }

    /**
     * Setting CANCEL once the last study is gone lets updateStatus take its cancel branch, which
     * finishes the remaining files with the filter's delete policy.
     */
    public void removeStudy(MedicalFile study) {
        synchronized (mutex) {
            filterInstance.removeStudy(study);
            if (filterInstance.getNumberOfAssociatedStudies() == 0) {
                filterInstance.setStatus(FilterInstanceStatus.CANCEL);
            }
        }
    }

    public String getSpecific() {
        return filterInstance.getSpecific();
    }

    /**
     * Returns true when the caller should process the instance again and false when it is finished
     * or must not be retried. The thread priority is lowered to 2 for the pass and restored to
     * NORM_PRIORITY in the finally block, whatever the outcome.
     */
    public boolean processFilterInstance() {
        try {
            LOGGER.info("[" + Thread.currentThread().getName() + "] Starting filter instance processing thread :" + getFilterInstance());
            Thread.currentThread().setPriority(2);
            // A DELETE command only finishes the files
            if ("DELETE".equals(filterInstance.getFilter().command.toUpperCase())) {
                onFilterHandled();
                // Only a DELETED result marks the remote status DELETED; a MOVED, COPIED, KEPT or
                // WAITING_FOR_SYNCHRO result leaves the remote status as it was, and no retry is
                // requested either way.
                if (finishFiles(false, "DELETE") == DicomFilesStatus.DELETED) {
                    filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.DELETED);
                }
                return false;
            } else { // Otherwise, it is a SEND
                // Try and handle the document...
                boolean fileHandled = handleFile();
                if (fileHandled) {
                    // Set status of handled files to sent
                    onFilterHandled();
                    filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.SENT);
                    filterInstance.setStatus(FilterInstanceStatus.SENT);
                    // No need for another pass
                    return false;
                } else {
                    // -1 stands for no retry; only the PERMANENT_ERROR branch leaves it at -1, the
                    // two other branches set two minutes.
                    int retryDelay = -1;
                    if (filterInstance.getStatus().equals(FilterInstanceStatus.TRANSIENT_ERROR)) {
                        // Transient error, set retry time
                        retryDelay = RETRY_TIME;
                        filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.TRANSIENT_ERROR);
                        // Going back to IN_PROGRESS keeps updateStatus from enqueuing the instance
                        // again and keeps additionalFileAllowed refusing new files until the
                        // retry.
                        filterInstance.setStatus(FilterInstanceStatus.IN_PROGRESS);
                    } else if (filterInstance.getStatus().equals(FilterInstanceStatus.PERMANENT_ERROR)) {
                        // Permanent error, rename all files to indicate they're in error
                        filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.PERMANENT_ERROR);
                        // Rename the files to indicate problem
                        for (MedicalFile s : filterInstance.getAssociatedExaminations()) {
                            for (int i = 0; i < s.getNumberOfAssociatedFiles(); i++) {
                                File file = s.getAssociatedFile(i);
                                // Files already ending in .err are skipped, so a repeated failure
                                // does not add a second suffix; for example scan.dcm becomes
                                // scan.dcm.err and the study records the new file in place of the
                                // old one.
                                if (!file.getName().endsWith(".err")) {
                                    File newFile = new File(file.getPath() + ".err");
                                    file.renameTo(newFile);
                                    s.renameAssociatedFile(newFile, file);
                                }
                            }
                        }
                    } else {
                        // Error, but not transient or permanent: report as permanent and retry
                        retryDelay = RETRY_TIME;
                        filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.PERMANENT_ERROR);
                        filterInstance.setStatus(FilterInstanceStatus.IN_PROGRESS);
                    }
                    if (retryDelay <= 0) {
                        // Retry not requested
                        return false;
                    }

                    numberOfRetriesBetweenProcessing++;
                    // With a limit of 5, the alert is raised on the fifth retried pass; the
                    // watchdog is used when enabled, otherwise a top-priority emergency message.
                    if (numberOfRetriesBetweenProcessing == MAX_RETRIES_BETWEEN_PROCESSINGS_BEFORE_EMERGENCY) {
                        // Trigger something for the user...
                        String error = "Filter manager: failed to treat filter " + filterInstance.getFilterName() + ": retries = " + numberOfRetriesBetweenProcessing;
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "process-filter-instance", error);
                        } else {
                            System_Out_Display.addEmergencyTopPriority(error);
                        }
                    }
                    // Update retry time
                    Calendar retryTime = Calendar.getInstance();
                    retryTime.add(Calendar.MILLISECOND, retryDelay);
                    getFilterInstance().setDoNotProcessBefore(retryTime);
                    // Retry
                    return true;
                }
            }
        } catch (Throwable exception) {
            // Any Throwable asks for a retry, but unlike the error branches above it sets no
            // not-before time and does not count toward the emergency limit.
            LOGGER.error("Error while processing FilterInstance [" + filterInstance + "]", exception);
            return true;
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Both the application-wide worklistLink property and the filter's own worklist flag must be
     * on.
     */
    private boolean isWorkListCheck() {
        return isWorklistLink && getFilterInstance().getFilter().isWorklistCheck();
    }

    /**
     * Refuses a new study when any associated study is multiframe, when processing has started
     * (IN_PROGRESS), when the maximum number of examinations is reached or when an end file is
     * present. For example, a single multiframe study closes the instance to every later file.
     */
    private boolean additionalFileAllowed() {
        List<MedicalFile> associatedExaminations = filterInstance.getAssociatedExaminations();
        if (VectorUtilities.atLeastOne(associatedExaminations, new Condition<MedicalFile>() {
            @Override
            public boolean test(MedicalFile mf) {
                return mf.isMultiFrame();
            }
        })) {
            return false;
        }
        if (filterInstance.getStatus().equals(FilterInstanceStatus.IN_PROGRESS)) {
            return false;
        }
        if (filterInstance.isMaxNumberOfExaminationReached()) {
            return false;
        }
        if (filterInstance.isEndFilePresent()) {
            return false;
        }
        return true;
    }

    /**
     * Only the first study triggers a full worklist search (partialList false); later studies rely
     * on updateWorklist for a partial search.
     */
    private void checkWorkListIfNecessary(MedicalFile study) {
        if (isWorkListCheck() && filterInstance.getNumberOfAssociatedStudies() == 0) {
            findAWorklist(study, false);
        }
    }

    /**
     * Takes a copy of the buffered worklist objects and clears the buffer, then lets the provider
     * match the study against the filter and that list. The buffered objects are consumed even
     * when nothing matches; if no provider exists, the buffer is left untouched. A match merges
     * the patient identifiers into the study and is stored on the instance.
     */
    private void findAWorklist(MedicalFile referenceStudy, boolean partialList) {
        if (isWorkListCheck()) {
            WorklistProvider wkm = WorklistProvider.getProvider();
            if (wkm != null) {
                List<WkObject> list;
                synchronized (wkObjectsToAnalyse) {
                    list = new Vector<>(wkObjectsToAnalyse);
                    wkObjectsToAnalyse.clear();
                }

                WkObject wko = wkm.compareAndMatch(referenceStudy, filterInstance.getFilter(), list, partialList);
                if (wko != null) {
                    LOGGER.info("After wkm.compareAndMatch for " + referenceStudy + ": worklist found =" + wko);
                    mergeIdentifiers(referenceStudy, wko);
                    filterInstance.setWkObject(wko);
                }
            }
        }
    }

    /**
     * Merge patient's personIdentifiers of the medical file with patient's personIdentifiers contains in the worklist
     *
     * @param referenceStudy
     * @param wkObject
     */
    private void mergeIdentifiers(MedicalFile referenceStudy, WkObject wkObject) {
        LOGGER.debug("Merge patient's identifiers of medical file with patient's identifiers contains in the worklist ");
        // The worklist identifiers are passed first and the study's own second, and the merged
        // result replaces the study's identifiers.
        referenceStudy.setPersonIdentifiers(PersonIdentifiers.mergeWithWkObjectPersonIdentifiers(wkObject.getPersonIdentifiers(), referenceStudy.getPersonIdentifiers()));
    }

    /**
     * A CANCEL status finishes the files and returns before any other check. A WAIT instance may
     * be marked READY, or WAITING_FOR_RECIPIENTS when it has no recipients yet. The general case
     * then enqueues an instance only once, because it switches the status to IN_PROGRESS before
     * adding it, and detaches this manager from its filter.
     */
    private void updateStatus() {
        if (filterInstance.getStatus().equals(FilterInstanceStatus.CANCEL)) {
            LOGGER.info("CANCELING filter instance: " + filterInstance.getSpecific());
            finishFiles(false, filterInstance.getFilter().getDeletePolicy());
            return;
        }
        // special cases
        if (filterInstance.getStatus().equals(FilterInstanceStatus.WAIT)) {
            boolean ready = false;
            // 1- status = READY
            FilterInstanceSynchronizationStatus syncStatus = filterInstance.getWaitingStatus();
            if (syncStatus == FilterInstanceSynchronizationStatus.READY) {
                ready = true;
            }
            // 2- no_sync
            else if (syncStatus == FilterInstanceSynchronizationStatus.NO_SYNCHRONIZATION
                    && (filterInstance.isMaxNumberOfExaminationReached() || checkFilterTimeout() || filterInstance.isEndFilePresent())) {
                ready = true;
            }
            // without a recipient it waits for one, which tmaac may still add (not to a READY instance)
            if (ready) {
                filterInstance.setRemoteStatus(filterInstance.hasAPrioriRecipients() ? FilterInstanceRemoteStatus.READY : FilterInstanceRemoteStatus.WAITING_FOR_RECIPIENTS);
            }
        }
        // general case
        if (filterInstance.getRemoteStatus() == FilterInstanceRemoteStatus.READY && filterInstance.hasAPrioriRecipients()
                && filterInstance.getStatus() != FilterInstanceStatus.IN_PROGRESS
                && filterInstance.getStatus() != FilterInstanceStatus.GO
                && filterInstance.getStatus() != FilterInstanceStatus.SENT) {
            filterInstance.setStatus(FilterInstanceStatus.IN_PROGRESS);
            getFilterInstanceProcessingQueue().add(filterInstance);
            filterInstance.getFilter().removeFilterManager(this);
        }
    }

    /**
     * Not synchronised; the value is the unique queue instance, so the result is the same queue
     * whichever caller fills the field first.
     */
    private FilterInstanceProcessingQueue getFilterInstanceProcessingQueue() {
        if (fipq == null) {
            fipq = FilterInstanceProcessingQueue.getUniqueInstance();
        }
        return fipq;
    }

    /**
     * A later, partial match attempt on the first study, made only while no worklist object is
     * attached and files exist, and only when objects are buffered or this application is not the
     * worklist storer.
     */
    private void updateWorklist() {
        if (isWorkListCheck() // isworklistLinked
                && filterInstance.getWkObject() == null // still no worklist
                && filterInstance.getNumberOfAssociatedStudies() > 0 // some files
                && (!wkObjectsToAnalyse.isEmpty() || !WorklistStorer.isThisApplicationStorer())) {
            findAWorklist(filterInstance.getStudy(0), true);
            if (filterInstance.getWkObject() != null) {
                LOGGER.info("FilterManager.timeout(" + filterInstance.getSpecific() + "): a posteriori association succeeded");
            }
        }
    }

    // ============================================================
    // handling of filter
    // ============================================================
    private boolean handleFile() {
        if (filterInstance.getNumberOfAssociatedStudies() == 0) {
            return true;
        }
        boolean result = false;

        filterInstance.setSpecific(WorklistProvider.supressAccent(filterInstance.getSpecific()));
        List<dm> docs = new ArrayList<>();

        try {
            // Prepare multiframe document(s) if it is one:
            int maxNbSlices = filterInstance.getFilter().getNumberOfSlice();
            int nbDocs = 1;
            int nbSlices = 1;

            MedicalFile medicalFile = filterInstance.getAssociatedExaminations().get(0);

            // Example: 250 frames with a limit of 100 give ceil(2.5) = 3 documents.
            if (maxNbSlices > 0) {
                if (medicalFile.isMultiFrame() && medicalFile instanceof dicomFile) {
                    // Check that NUMBER_OF_IMAGES is not equal to 1.
                    // If it is the case, it is considered that a filter manager contains a single dicom file.
                    // So we should not allow a multiframe file.
                    if (maxNbSlices == 1) {
                        LOGGER.error("Filter " + filterInstance.getFilterName() + " specifies a NUMBER_OF_IMAGES=1. \nThe dicom document "
                                + filterInstance + " is a multiframe --> NUMBER_OF_IMAGES=1 will be ignored, so that the multiframe is not split into documents with only one image."
                                + "\nIf the only purpose of NUMBER_OF_IMAGES was to put only one multiframe file per document in the previous releases, please remove this parameter now."
                                + "\nNUMBER_OF_IMAGES=1 will be ignored for all multiframe files.");
                    } else {
                        dicomFile df = (dicomFile) medicalFile;
                        // The multiframe is split into documents of at most maxNbSlices frames.
                        nbSlices = df.getDicomFileManager().getNumberOfInternalFrames();
                        nbDocs = (int) Math.ceil(((float) nbSlices) / maxNbSlices);
                    }
                }
            } else if (medicalFile != null && medicalFile instanceof BundleStudy) {
                // For Bundle files, we create as many documents as files.
                nbDocs = filterInstance.getAssociatedExaminationsFiles().size();
            }

            // Documents already sent before a failure stay sent; result then ends false, which
            // marks the whole instance as failed.
            for (int i = 0; i < nbDocs; i++) {
                boolean documentCreationSuccessful = createTheDocument();
                if (documentCreationSuccessful) {
                    docs.add(referenceDocument);
                    // With several documents, document i covers frames i * max to min((i + 1) *
                    // max - 1, frames - 1); with 250 frames and max 100, i = 2 gives 200 to 249. A
                    // single document passes -1 and -1 for the whole file.
                    boolean emCreationSuccessful = createEmStepByStep(nbDocs > 1 ? i * maxNbSlices : -1, nbDocs > 1 ? Math.min((i + 1) * maxNbSlices - 1, nbSlices - 1) : -1, i);
                    if (emCreationSuccessful) {
                        int handlingRetryNumber = 0;
                        // A limit of 1 runs finishDocument at most once; the loop form only
                        // matters if this limit is raised.
                        final int maxHandlingRetryNumber = 1; // 0 retry
                        boolean documentFinishedSuccessfully = false;
                        generatedDocId = referenceDocument.getId();
                        // ARCHIVING
                        if ("[TBARC]".equals(referenceDocument.getFirstElement().getArchivingStatus())
                                && thisLorratecApplication.getBooleanProperty("dicomCopyToArchive", false)) {
                            referenceDocument.setArchivingStatus("[ARCHG]");
                        }
                        // finishing doc
                        while (!documentFinishedSuccessfully && handlingRetryNumber < maxHandlingRetryNumber) {
                            documentFinishedSuccessfully = finishDocument();
                            handlingRetryNumber++;
                        }
                        if (documentFinishedSuccessfully) {
                            result = true;
                        } else {
                            LOGGER.error("Error finishing document [" + filterInstance + "]");
                            result = false;
                            break;
                        }
                    } else {
                        LOGGER.error("FilterInstanceManager.handleFile - Error creating em [" + filterInstance + "]");
                        result = false;
                        break;
                    }
                } else {
                    LOGGER.error("Error creating document [" + filterInstance + "]");
                    result = false;
                    break;
                }
            }
            if (result) {
                // Copy the dicom files for archive when the document is to be archived
                String archivingStatus = referenceDocument.getFirstElement().getArchivingStatus();
                boolean dicomCopyForArchive = ("[TBARC]".equals(archivingStatus) || "[ARCHG]".equals(archivingStatus))
                        && thisLorratecApplication.getBooleanProperty("dicomCopyToArchive", false);
                finishFiles(dicomCopyForArchive, filterInstance.getFilter().getDeletePolicy());
                result = true;
            }
        } catch (Exception exception) {
            LOGGER.error("Error handling [" + filterInstance + "]", exception);
            result = false;
        } finally {
            // Each document built in this pass is deleted locally on failure, or when both
            // optimizeWithTMS and keepLocalCopyOfDoc are no; killChildren runs for every document,
            // and thumbnails are erased only on failure. Errors during this cleanup are logged and
            // do not change the result.
            try {
                for (dm doc : docs) {
                    if (!result || ("no".equals(thisLorratecApplication.getProperties("optimizeWithTMS")) && "no".equals(thisLorratecApplication.getProperties("keepLocalCopyOfDoc")))) {
                        doc.deleteDocument();
                    }
                    doc.killChildren();
                    if (!result && thumbManager != null) {
                        thumbManager.eraseEveryFiles();
                    }
                }
                referenceDocument = null;
            } catch (Throwable e) {
                LOGGER.error("Error cleaning document [" + filterInstance + "]", e);
            }
        }

        return result;
    }

    /**
     * Runs on a single-thread executor so that createEmStepByStep can give up after the maximum
     * transfer duration. It asks the default DMManager for the calling thread's ID, passed in as
     * threadIdForDmManager, to build the ID through DocumentIdMaker. Exceptions other than a
     * socket timeout reach the caller as an ExecutionException.
     */
    class DocIdGetterRunnable implements Callable<String> {

        private FilterInstance filterInstance;
        private long crc;
        private PresentationDocumentCtx pdc;
        private String unifiedSeriesIUID;
        private CompressionDefinition compression;
        private int numberOfImages;
        private String threadIdForDmManager;

        DocIdGetterRunnable(FilterInstance filterInstance, long crc, PresentationDocumentCtx pdc, String unifiedSeriesIUID, CompressionDefinition compression, int numberOfImages,
                String threadIdForDmManager) {
            this.filterInstance = filterInstance;
            this.crc = crc;
            this.pdc = pdc;
            this.unifiedSeriesIUID = unifiedSeriesIUID;
            this.compression = compression;
            this.numberOfImages = numberOfImages;
            this.threadIdForDmManager = threadIdForDmManager;
        }

        @Override
        public String call() throws Exception {
            String docId = null;
            try {
                DMManager thisDMM = DMManagerProvider.getInstance().getDefaultDMManager(threadIdForDmManager);
                docId = new DocumentIdMaker(filterInstance, thisDMM, crc, pdc, unifiedSeriesIUID, compression, numberOfImages).getDocumentId();

            } catch (SocketTimeoutException e) {
                // On a socket timeout the failure is reported through the watchdog or as an
                // emergency, then one further attempt is made on the secondary DMManager, if any;
                // otherwise null is returned.
                String error = "Timeout while creating document ID: retry";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error, e);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "document_creation", null, error, e);
                } else {
                    System_Out_Display.addEmergency(e, error);
                }

                // This manager is looked up with the executor thread's own ID, unlike the first
                // attempt, which uses the ID of the thread that created the task.
                DMManager thisDMM = DMManagerProvider.getInstance().getSecondaryDMManager(Long.toString(Thread.currentThread().getId()));
                if (thisDMM != null) {
                    docId = new DocumentIdMaker(filterInstance, thisDMM, crc, pdc, unifiedSeriesIUID, compression, numberOfImages).getDocumentId();
                }
            }
            return docId;
        }
    }

    /**
     * Returns the maximum wait for the document ID in milliseconds: the maxConnectionDuration
     * property, read with 10 min as its default, or 600000 ms when reading or parsing fails. The
     * log message computes 600000 / 60000 = 10 minutes.
     */
    private long getTransferDuration() {
        long timeout = 10 * 60 * 1000;
        try {
            timeout = thisLorratecApplication.getDurationProperty("maxConnectionDuration", "10 min");
        } catch (Throwable t) {
            LOGGER.error("Impossible to parse the duration contained in property 'maxConnectionDuration': ["
                    + thisLorratecApplication.getProperties("maxConnectionDuration") + "]. Using default " + (10 * 60 * 1000 / (60 * 1000)) + " min");
        }
        return timeout;
    }

    /**
     * Requires createTheDocument to have run, since it sets the ID, creator and elements of
     * referenceDocument. It copies the filter settings into the presentation contexts, obtains a
     * document ID within the time limit, builds a DICOM element or a bundle, then attaches
     * recipients, issuer, thumbnails, date and description. A missing ID or a full disk sets
     * TRANSIENT_ERROR, most other failures PERMANENT_ERROR through onEmCreationFailed.
     */
    boolean createEmStepByStep(int firstSliceInMultiFrame, int lastSliceInMultiFrame, int studyToProcessIndex) throws Error {

        PresentationDocumentCtx pdc = new PresentationDocumentCtx();

        pdc.setExaminationOrientation(filterInstance.getFilter().getExamOrientationDicom());
        pdc.setExaminationType(filterInstance.getFilter().getExamTypeDicom());
        pdc.setExamIndexDicom(filterInstance.getFilter().getExamIndexDicom());
        pdc.setDescriptionImageRange(filterInstance.getFilter().descriptionImageRange);
        pdc.setModalityDicom(filterInstance.getFilter().getModalityDicom());
        pdc.setPerformingPhysicianDicom(filterInstance.getFilter().getPerformingPhysDicom());
        pdc.setRoomDicom(filterInstance.getFilter().getRoomDicom());
        pdc.setSiteDicom(filterInstance.getFilter().getSiteDicom(), filterInstance.getFilter().getConditionalSiteDefinitions());
        pdc.setTechnicianDicom(filterInstance.getFilter().getTechnicianDicom());
        pdc.setStudyRequestNumberDicom(filterInstance.getFilter().getStudyRequestNumberDicom());
        pdc.setOrderingPhysicianDicom(filterInstance.getFilter().getOrderPhysDicom());
        pdc.setDescriptionDicom(filterInstance.getFilter().getDescriptionDicom(), filterInstance.getFilter().getConditionalDescription());
        pdc.setPreviewAutoContrast(filterInstance.getFilter().previewAutoContrast);
        pdc.setArchivableObject(filterInstance.getFilter().toBeArchived);
        pdc.setVipPatientChecker(filterInstance.getFilter().vipChecker);
        pdc.setDoseStoreDicomHeader(filterInstance.getFilter().isDoseStoreDicomHeader());
        pdc.setConditionalShiftAndSlope(filterInstance.getFilter().getConditionalShiftAndSlope());
        pdc.setConditionalLabel(filterInstance.getFilter().getConditionalLabel());
        pdc.setCreateSerieUID(filterInstance.getFilter().isCreateSeriesUID());
        pdc.setDeleteWorklist(filterInstance.getFilter().isDeleteWorklist());
        pdc.setOverwriteImageStudyIUIDWithWorklist(filterInstance.getFilter().isOverwriteImageStudyIUIDWithWorklist());
        pdc.setAllowEnhancedDicomExtract(filterInstance.getFilter().isAllowEnhancedDicomExtract());
        pdc.setForcedIssuer(filterInstance.getFilter().getForcedIssuer());
        // Date and hour grouping are copied only when their group index is positive; otherwise the
        // context keeps its own defaults.
        if (filterInstance.getFilter().dateGroup > 0) {
            pdc.setDateGroup(filterInstance.getFilter().dateGroup);
            pdc.setDateSGroup(filterInstance.getFilter().dateSGroup);
        }
        if (filterInstance.getFilter().hourGroup > 0) {
            pdc.setHourGroup(filterInstance.getFilter().hourGroup);
            pdc.setHourSGroup(filterInstance.getFilter().hourSGroup);
        }
        pdc.setSortByLocation(filterInstance.getFilter().sortByLocation);
        // A new ThumbManager is created for each document, tied to the current referenceDocument,
        // replacing the one used by the previous document.
        if (filterInstance.getFilter().couldExportThumbnails()) {
            pdc.setPresentationThumbCtx(new PresentationThumbCtx(filterInstance.getFilter().getThumbCtx()));
            pdc.getPresentationThumbCtx().cleanGenerationMemory();
            thumbManager = new ThumbManager(pdc, referenceDocument);
            thumbManager.createTheEnvironment(thisLorratecApplication.getProperties("thumbPath"));
        }

        if (filterInstance.getFilter().getPreviewSelection() != null) {
            pdc.setPreviewSelection(filterInstance.getFilter().getPreviewSelection());
            pdc.setPreviewMaxSize(filterInstance.getFilter().previewMaxSize);
            pdc.setPreviewQuality(filterInstance.getFilter().previewQuality);
        }
        // Both bounds are -1 when the multiframe is not split, and the contexts then treat the
        // file as a whole.
        pdc.setFirstSliceInMultiFrame(firstSliceInMultiFrame);
        pdc.setLastSliceInMultiFrame(lastSliceInMultiFrame);

        PresentationSliceCtx psc = new PresentationSliceCtx();

        psc.setDownsample(filterInstance.getFilter().getDownsample());
        psc.setCenterAndWidth(filterInstance.getFilter().specifiedWindow);
        psc.setCenterWindow(filterInstance.getFilter().centerWindow);
        psc.setWidthWindow(filterInstance.getFilter().widthWindow);
        psc.setSlopeAndShift(filterInstance.getFilter().specifiedSlopeAndShift);
        psc.setSlope(filterInstance.getFilter().slopeWindow);
        psc.setShift(filterInstance.getFilter().shiftWindow);
        psc.setConvertTo8Bits(filterInstance.getFilter().convertTo8Bits);
        psc.setOptimizeContrast(filterInstance.getFilter().isOptimizeContrast());
        psc.setAutoContrastDown(filterInstance.getFilter().getAutoContrastDown());
        psc.setAutoContrastUp(filterInstance.getFilter().getAutoContrastUp());
        psc.setUnifySlopeValue(filterInstance.getFilter().isUnifySlope());
        psc.setSupressPrivateTags(filterInstance.getFilter().isSupressPrivateTags());
        psc.setForceNativeJpegToRaw(filterInstance.getFilter().isForceNativeJpegToRaw());

        // Get document ID
        String docId = null;

        // Transmit starts now
        DocumentCrcMaker crcMaker = null;
        // When the filter asks for a new series UID, one is derived from a fresh study UID and
        // used both for the CRC lookup and for the element itself.
        String unifiedSeriesIUID = filterInstance.getUnifiedSeriesIUID();
        String newSeriesInstanceUID = null;
        // Apply a new seriesInstanceUID if the filter contains the CREATE_SERIE_UID command
        if (pdc.getCreateSerieUID()) {
            newSeriesInstanceUID = DicomUtilities.getNewSeriesInstanceUID(DicomUtilities.getNewStudyInstanceUID());
            unifiedSeriesIUID = newSeriesInstanceUID;
        }

        // The document ID is requested in a separate thread, so that the request can be abandoned
        // once the maximum transfer duration has elapsed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Holds the submitted task so a timeout can cancel it with an interrupt.
        Future<String> future = null;
        try {
            if (unifiedSeriesIUID != null) {
                crcMaker = new DocumentCrcMaker(filterInstance, pdc, firstSliceInMultiFrame);
            }

            // A CRC of 0 is used when no unified series UID exists and so no CRC maker was
            // created.
            long crc = crcMaker != null ? crcMaker.getDocumentCRC() : 0;

            // For single frame, we count the number of single files, for multiframe it is
            // the number of frames.
            int numberOfImages = filterInstance.getNumberOfAssociatedImages();
            // Example: frames 100 to 199 give 199 - 100 + 1 = 100 images; with -1 bounds the count
            // of associated images is kept.
            if (lastSliceInMultiFrame >= 0 && firstSliceInMultiFrame >= 0) {
                numberOfImages = lastSliceInMultiFrame - firstSliceInMultiFrame + 1;
            }
            DocIdGetterRunnable runnable = new DocIdGetterRunnable(
                    filterInstance,
                    crc,
                    pdc,
                    unifiedSeriesIUID,
                    compression,
                    numberOfImages,
                    Long.toString(Thread.currentThread().getId()));

            future = executor.submit(runnable);
            // Blocks for at most the transfer duration; an interruption, a failure inside the task
            // or a timeout all leave docId null, and shutdownNow in the finally block stops the
            // executor in every case.
            docId = future.get(getTransferDuration(), TimeUnit.MILLISECONDS);

        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("Error creating document ID: " + e.getMessage(), e);
        } catch (TimeoutException e) {
            // Abandon the document ID request
            LOGGER.error(e.getMessage(), e);

            if (future != null) {
                future.cancel(true);
            }
        } finally {
            executor.shutdownNow();
        }

        // have you any docId yet?
        if (docId == null) {
            // The transient status makes processFilterInstance retry in two minutes. When any
            // associated file has disappeared, the acquisition date is set to the current time and
            // an error is logged.
            filterInstance.setStatus(FilterInstanceStatus.TRANSIENT_ERROR);
            if (!checkAllFilesPresent()) {
                filterInstance.setAcquisitionDate(util_2.getStringFromCalendar(Calendar.getInstance(), 0));
                LOGGER.error("Some images missing ==> new status = PERMANENT_ERROR (" + filterInstance + ")");
            }
            return false;
        }

        // The document id is known; now create the element:
        // case 1: dicom files, read and compressed
        // case 2: bundle
        referenceDocument.setId(docId);
        ElMM res = null;
        // DICOM reading and compression is used only when the maximum is reached and every
        // associated file is DICOM; otherwise the study at studyToProcessIndex is handled as a
        // bundle.
        if (filterInstance.isMaxNumberOfExaminationReached() && filterInstance.areAllAssociatedExamFilesDicom()) {
            try {
                // Read the dicom file, decompress, extract medical data, compress.
                // ============================================================
                try {
                    res = new ReadDicomAndCompress().readDicomAndCompress(
                            referenceDocument,
                            filterInstance.getAssociatedExaminations(),
                            docId + ".1",
                            compression,
                            psc,
                            pdc,
                            filterInstance.getWkObject() /* perhaps null */,
                            true,
                            null,
                            firstSliceInMultiFrame,
                            lastSliceInMultiFrame,
                            newSeriesInstanceUID);

                    // Check if compressed file size is in coherence with the compression rate (CR)
                    if (!checkForCompressedSizeCoherency(res, compression, filterInstance.getAssociatedExaminations())) {
                        CompressionDefinition newCompression;
                        // Try to recompress with a basic compression method
                        if (compression.isLossy()) {
                            newCompression = CompressionDefinition.createCompressionDefinitionLossyBasic();
                        } else {
                            newCompression = CompressionDefinition.createLosslessZip();
                        }
                        LOGGER.info("Recompressing document with " + newCompression);
                        res = new ReadDicomAndCompress().readDicomAndCompress(
                                referenceDocument,
                                filterInstance.getAssociatedExaminations(),
                                docId + ".1",
                                newCompression,
                                psc,
                                pdc,
                                filterInstance.getWkObject() /* perhaps null */,
                                true,
                                null,
                                firstSliceInMultiFrame,
                                lastSliceInMultiFrame,
                                newSeriesInstanceUID);
                        compression = newCompression;
                    }
                } catch (ImageNotSuitableForCompressionException e) {
                    // Try to recompress with ZIP compression
                    final CompressionDefinition newCompression = CompressionDefinition.createLosslessZip();
                    LOGGER.info("Recompressing document with " + newCompression, e);
                    res = new ReadDicomAndCompress().readDicomAndCompress(
                            referenceDocument,
                            filterInstance.getAssociatedExaminations(),
                            docId + ".1",
                            newCompression,
                            psc,
                            pdc,
                            filterInstance.getWkObject() /* perhaps null */,
                            true,
                            null,
                            firstSliceInMultiFrame,
                            lastSliceInMultiFrame,
                            newSeriesInstanceUID);
                    compression = newCompression;
                    res.setDescription(res.getDescription() + " [NoDct]");
                }

                // Fixed thumbnail must be done before binding the file to elmm
                if (pdc.getPresentationThumbCtx() != null && !pdc.getPresentationThumbCtx().isStructureOnly()) {
                    pdc.getPresentationThumbCtx().getThumbManager().createFixedThumbIfNeeded();
                }

                // The filter's fixed preview file gives an icon only to an element that has none
                // after compression.
                if (res instanceof IIconProvider) {
                    IIconProvider iIconProvider = (IIconProvider) res;
                    if (iIconProvider.getIcon() == null) {
                        iIconProvider.setIcon(ImageUtilities.createLorratecElementIconObject(filterInstance.getFilter().getPreviewFixedFile()));
                    }
                }
            } catch (DiskFullException | FileLockInterruptionException dfe) {
                // Disk full or lock problem...
                LOGGER.error(dfe.getMessage(), dfe);
                filterInstance.setStatus(FilterInstanceStatus.TRANSIENT_ERROR);
                return false;
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
                onEmCreationFailed(res);
                return false;
            }
        } else {
            // Document i is built from study i, so in bundle mode each associated file becomes its
            // own document.
            if (filterInstance.getStudy(studyToProcessIndex) != null && filterInstance.getStudy(studyToProcessIndex) instanceof BundleStudy) {
                res = createBundle(pdc, docId, studyToProcessIndex);
            } else if (filterInstance.getNumberOfAssociatedStudies() > 1 && filterInstance.getStudy(studyToProcessIndex) != null
                    && !(filterInstance.getStudy(studyToProcessIndex) instanceof BundleStudy)) {
                // Only logged; res stays null, so the block below calls onEmCreationFailed and
                // marks a permanent error.
                LOGGER.error("ERROR - Please change bundle filter. Add NUMBER_OF_IMAGES\t1. Thank you.");
            }
        }
        if (res != null && res.isCompressionOk()) {

            // The filter name stored on the element is the analyse number, a dash and the filter
            // name, for example 12 - CT.
            res.setFilterName(filterInstance.getFilter().getAnalyseNumber() + " - " + filterInstance.getFilterName());

            worklistModifiedImages = pdc.isWorklistModifiedImages();
            // Set CRC
            res.setContentCRC(crcMaker != null ? crcMaker.getDocumentCRC() : 0L);

            // Take first element
            dicomFile df = null;
            if (filterInstance.getAssociatedExaminations() != null && filterInstance.getAssociatedExaminations().get(0) instanceof dicomFile) {
                df = (dicomFile) filterInstance.getAssociatedExaminations().get(0);
            }
            // Successfully loaded .extra files are deleted by loadExtraProperties, so a later
            // document in the same handleFile pass no longer finds them.
            this.extraProperties = loadExtraProperties(filterInstance.getAssociatedExaminations());
            // get extra-comment
            String comment = loadExtraComments(extraProperties);
            // A non-empty COMMENT entry from the .extra files replaces the element's description.
            if (StringUtils.isNotEmpty(comment)) {
                res.setDescription(comment);
            }
            // create a receivers list
            createReceiversList(res, df);

            // An element without any recipient after conversion and duplicate removal is a
            // permanent error, reported through the watchdog or as an emergency.
            if (this.recipients.isEmpty()) {
                String error = "FilterInstanceManager.createEmStepByStep: NO RECEIVER!! ==> new status = PERMANENT_ERROR (" + filterInstance + ")";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);

                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_proccess", "no-receiver-" + filterInstance.getFilterName(), error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
                onEmCreationFailed(res);
                return false;
            }
            setSeriesIUID(res.getSeriesInstanceUID());
            res.setRecipients(this.recipients);

            // The element takes the document name, which createTheDocument set from the instance's
            // specific value; an empty string is used when none exists.
            String referenceDocumentName = (referenceDocument != null && referenceDocument.getName() != null) ? referenceDocument.getName() : "";
            res.setName(referenceDocumentName);
            // Copy the signatures
            try {
                // The creator and a clone of its signature are copied from the document; if
                // copying fails the element is finished and false is returned without changing the
                // instance status.
                res.setCreator(referenceDocument.getCreator());
                res.setCreatorSignature(util_2.cloneByteArray(referenceDocument.getCreatorSignature()));
            } catch (Exception exception) {
                LOGGER.error(exception.getMessage(), exception);
                res.finish();
                res = null;
                return false;
            }
            // change the issuer (in patientIds)
            changeIssuer(res, pdc, df);

            referenceDocument.addElement(res);

            // Finish thumbnails
            if (thumbManager != null) {
                if (filterInstance.getFilter().mustExportThumbnails((res instanceof dicomStudy ? (dicomStudy) res : null), df)) {
                    thumbManager.createTheStructure();
                } else {
                    thumbManager.eraseEveryFiles();
                }
            }

            // Now get the acquisition time
            String timeDescription = pdc.getTimeDescription() == null ? DateUtilities.calendarToDicomDateFormat(Calendar.getInstance()) : pdc.getTimeDescription();
            if (DateUtilities.isValidDate(timeDescription)) {
                filterInstance.setAcquisitionDate(timeDescription);
            }

            String description = res.getDescription();
            referenceDocument.setDescription(description == null ? "" : description);

            return true;

        } else {
            onEmCreationFailed(res);
            return false;
        }
    }

    /**
     * If the filterManager contains the property FORCED_ISSUER, overwrite the issuer (in PatientIds) of the ElMm
     *
     * @param res
     * @param pdc
     * @param df
     */
    public void changeIssuer(ElMM res, PresentationDocumentCtx pdc, dicomFile df) {
        if (res != null && StringUtils.isNotEmpty(pdc.getForcedIssuer()) && df != null) {
            String issuerValue = pdc.getForcedIssuer();
            IssuerManager issuerManager = IssuerManager.getInstance();
            Issuer toFind = new Issuer(issuerValue, issuerValue, issuerValue);
            Issuer issuer = issuerManager.findIssuer(toFind);
            PersonIdentifier original = df.getOriginalPersonIdentifier();
            if (issuer != null) {
                changeIssuer(res, issuer, original);

            } else if (LOGGER.isDebugEnabled()) {
                // Issuer unknown
                LOGGER.debug("The forced issuer [{}] is not known", issuerValue);
            }

        }

    }

    /**
     * Change the issuer of the new element with issuer in parameter
     *
     * @param res the new elmm where issuer must be changed
     * @param issuer the new issuer
     * @param original
     */
    public void changeIssuer(ElMM res, Issuer issuer, PersonIdentifier original) {
        if (original == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Impossible to change the issuer, because the dicom field for the patientId is empty ");
            }// we cannot do anything
            return;
        }
        Issuer issuerOriginal = original.getIssuerObject();
        PersonIdentifiers personIdentifiers = res.getPatient().getPersonIdentifiers();
        PersonIdentifier primary = personIdentifiers.getPrimaryIdentifier();
        if (StringUtils.isEmpty(issuerOriginal.oid) && StringUtils.isEmpty(issuerOriginal.namespace)) {/* no oid in the identifier/ we only compare the identifier */
            if (original.getValue().equals(primary.getValue())) {
                primary.setIssuer(issuer);
                if (!Issuer.compare(IssuerManager.getInstance().getLocal(), issuer)) {
                    primary.setType(IdType.SECONDARY);
                }
            } else {
                LOGGER.debug("The patient identifier {} has not been kept since a local identifier has already been defined ", original.getValue());
            }
        } else if (IssuerManager.getInstance().findIssuer(issuerOriginal) == null) {/* original issuer is unknown: replace it by the new one */
            if (personIdentifiers.getIdentifierFromIssuer(issuer) != null) {
                LOGGER.debug("An identifier with the issuer {} is already present", issuer);
            } else {
                personIdentifiers.removeOtherIdentifiersByIssuer(issuerOriginal);
                PersonIdentifier newPid = original.clone();
                newPid.setIssuer(issuer);
                personIdentifiers.addOtherPatientId(newPid);
            }
        } else {
            // the original issuer is known
            LOGGER.debug("Impossible to replace a known issuer {}", issuerOriginal);
        }

    }

    /**
     * Builds an ElBundle with ID docId plus .1 from the bundle study at the given index. The
     * worklist object, if any, modifies the study first, so every value read afterwards reflects
     * the worklist. Empty study and series UIDs are generated, the series UID from the study UID.
     * The file is encoded by the bundle's compressor, and a failed encoding returns null, which
     * the caller treats as a permanent error.
     */
    private ElMM createBundle(PresentationDocumentCtx pdc, String docId, int studyToProcessIndex) {
        ElBundle bundle = new ElBundle();
        bundle.setCreationDate(Calendar.getInstance());
        bundle.setId(docId + ".1");

        BundleStudy bundleExam = (BundleStudy) filterInstance.getStudy(studyToProcessIndex);
        if (filterInstance.getWkObject() != null) {
            filterInstance.getWkObject().modifyMedicalFile(bundleExam, pdc.getOverwriteImageStudyIUIDWithWorklist());
        }
        String description = bundleExam == null ? null : pdc.getDescription(bundleExam.getDescription());
        String seriesDescription = bundleExam == null ? null : bundleExam.getSeriesDescription();
        String accessionNumber = bundleExam == null ? null : bundleExam.getAccessionNumber();
        String modality = bundleExam == null ? null : pdc.getModality(bundleExam.getModality());
        String studyIUID = bundleExam == null ? null : bundleExam.getStudyIUID();
        String seriesIUID = bundleExam == null ? null : bundleExam.getSeriesIUID();
        String studyType = bundleExam == null ? null : pdc.getExaminationType(bundleExam.getStudyType());

        String manufacturer = bundleExam == null ? null : bundleExam.getManufacturer();
        String examOrientation = pdc.getExaminationOrientation("");

        Calendar acquisitionDate = bundleExam == null ? null : bundleExam.getAcquisitionDateAndTime();

        // The acquisition date falls back to the study date, then to the series date, and finally
        // to the current time when setting it below.
        if (acquisitionDate == null) {
            acquisitionDate = bundleExam == null ? null : bundleExam.getStudyDateAndTime();
            if (acquisitionDate == null) {
                acquisitionDate = bundleExam == null ? null : bundleExam.getSeriesDateAndTime();
            }
        }

        String performingPhysician = bundleExam == null ? null : pdc.getPerformingPhysician(bundleExam.getPerfPhys());
        String orderingPhysician = bundleExam == null ? null : pdc.getOrderingPhysician(bundleExam.getReferringPhysician());

        String patientName = bundleExam == null ? null : bundleExam.getPatientName();
        PersonIdentifiers patientIds = bundleExam == null ? null : bundleExam.getPersonIdentifiers();
        Calendar patientBirthDate = bundleExam == null ? null : bundleExam.getPatientBirthDateAndTime();
        String patientBirthPlace = bundleExam == null ? null : bundleExam.getPatientBirthPlace();
        Person.PersonSex patientSex = bundleExam == null ? null : bundleExam.getPatientSex();
        boolean patientVipStatus = bundleExam != null && bundleExam.getPatientVipStatus();

        Vector allRecipients = new Vector();
        // The recipients of the bundle are the ones still to deliver for the reference document
        for (int i = 0; referenceDocument.recipientsStillToDeliver != null && i < referenceDocument.recipientsStillToDeliver.size(); i++) {
            ElUserAccess eua = new ElUserAccess();
            eua.setUserTmAddress(referenceDocument.recipientsStillToDeliver.elementAt(i));
            allRecipients.addElement(eua);
        }

        File bundleFile = bundleExam == null ? null : bundleExam.getBundledFile();
        long originalFileSize = bundleFile == null ? 0 : bundleFile.length();
        String absolutePath = bundleFile == null ? "" : bundleFile.getAbsolutePath();

        // Every trailing .err suffix is removed from the stored original name, for example
        // a.zip.err.err becomes a.zip.
        while (absolutePath.endsWith(".err")) {
            absolutePath = absolutePath.substring(0, absolutePath.length() - 4);
        }

        bundle.setDescription(description == null ? "" : description);
        bundle.setSeriesDescription(seriesDescription == null ? "" : seriesDescription);
        bundle.setExamIndex(accessionNumber == null ? "" : accessionNumber);

        bundle.setModality(modality == null ? "" : modality);
        bundle.setStudyInstanceUID(studyIUID == null ? "" : studyIUID);
        if (bundle.getStudyInstanceUID() == null || bundle.getStudyInstanceUID().isEmpty()) {
            bundle.setStudyInstanceUID(DicomUtilities.getNewStudyInstanceUID());
        }
        bundle.setSeriesInstanceUID(seriesIUID == null ? "" : seriesIUID);
        if (bundle.getSeriesInstanceUID() == null || bundle.getSeriesInstanceUID().isEmpty()) {
            bundle.setSeriesInstanceUID(DicomUtilities.getNewSeriesInstanceUID(bundle.getStudyInstanceUID()));
        }
        bundle.setExamIndex(bundleExam == null ? null : bundleExam.getAccessionNumber());
        bundle.setManufacturerModelName(manufacturer == null ? "" : manufacturer);
        bundle.setAcquisitionDate(acquisitionDate == null ? Calendar.getInstance() : acquisitionDate);
        Patient bundlePatient = new Patient(patientName, patientIds, patientBirthDate, patientBirthPlace, patientSex, patientVipStatus);
        bundle.setPatient(bundlePatient);
        bundle.setArchivingStatus(pdc.isToBeArchived(null, null));
        bundle.setRecipients(allRecipients);
        bundle.setCompressionType((byte) compression.getCompressionType());
        bundle.setCompressionVersion((byte) compression.getCompressionVersion());
        bundle.setOriginalFileSize(originalFileSize);
        bundle.setOriginalFileName(absolutePath);
        bundle.setOriginalFullPathFile(bundleFile);

        // A parent directory named ROOM_xxx gives the room
        File parentPath = bundleFile.getParentFile();
        String parentDirName = parentPath == null ? null : parentPath.getName();
        // The prefix test ignores case and needs at least one character after it, so a parent
        // folder ROOM_3 gives room 3 while a folder named only ROOM_ sets nothing.
        if (parentDirName != null && parentDirName.toUpperCase().startsWith("ROOM_") && parentDirName.length() > 5) {
            bundle.setRoom(parentDirName.substring(5));
        }
        bundle.setExamType(studyType == null ? "" : studyType);
        bundle.setExamOrientation(examOrientation);

        bundle.setIcon(ImageUtilities.createLorratecElementIconObject(filterInstance.getFilter().getPreviewFixedFile()));
        bundle.setLabels(pdc.getConditionalLabel(bundle, null));
        File secondaryBundleFile = null;
        // A second associated file, when present, is passed to the compressor as the secondary
        // file.
        if (bundleExam.getNumberOfAssociatedFiles() > 1) {
            secondaryBundleFile = bundleExam.getAssociatedFile(1);
        }

        bundle.setPerformingPhysician(new Doctor(performingPhysician, null, null));
        bundle.setOrderingPhysician(new Doctor(orderingPhysician, null, null));
        bundle.setManufacturerModelName(bundleExam.getManufacturerModelName());
        bundle.setTechnician(bundleExam.getTechnician());
        try {
            // A false result from the encoder returns null; an IOException is only logged, and the
            // bundle is still returned.
            if (!bundle.getCompressor().generateCodedVersion(12, bundleFile, secondaryBundleFile)) {
                return null;
            }
        } catch (IOException exception) {
            LOGGER.error("Error while encoding bundle file", exception);
        }

        if (pdc.getPresentationThumbCtx() != null && !pdc.getPresentationThumbCtx().isStructureOnly()) {
            pdc.getPresentationThumbCtx().getThumbManager().createFixedThumbIfNeeded();
        }
        bundle.setSite(pdc.getSite(""));
        return bundle;
    }

    /**
     * Check if compressed file size is in coherence with the compression rate (CR)
     *
     * @param res
     * @param compression
     * @param originalFiles
     * @return true if compression rate is acceptable, false otherwise.
     */
    private boolean checkForCompressedSizeCoherency(ElMM res, CompressionDefinition compression, List<? extends MedicalFile> originalFiles) {

        // The sizes of all original files are summed before the check, for example files of 4 MB
        // and 6 MB give 10 MB to compare against the compressed element.
        long originalFilesSize = 0;
        for (MedicalFile medicalFile : originalFiles) {
            originalFilesSize += medicalFile.getFileSizeInBytes();
        }

        return CompressionCoherencyChecker.getInstance().checkIfCRWithinRange(res, compression, originalFilesSize, true);

    }

    /**
     * Removes the element's data on disk when there is one, erases the thumbnails and marks a
     * permanent error, which stops processFilterInstance from retrying.
     */
    private void onEmCreationFailed(ElMM res) {
        if (res != null) {
            res.deleteByteArrayOnDisk();
        }
        if (thumbManager != null) {
            thumbManager.eraseEveryFiles();
        }
        filterInstance.setStatus(FilterInstanceStatus.PERMANENT_ERROR);
    }

    /**
     * Returns false as soon as one associated file of any study is missing from disk, and true
     * when every file exists, including when there are no studies.
     */
    private boolean checkAllFilesPresent() {
        boolean result = true;
        for (int i = 0; i < filterInstance.getNumberOfAssociatedStudies(); i++) {
            MedicalFile study = filterInstance.getStudy(i);
            for (int j = 0; j < study.getNumberOfAssociatedFiles(); j++) {
                File f = study.getAssociatedFile(j);
                if (!f.exists()) {
                    result = false;
                    break;
                }
            }
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Every registered filter synchronisation extension is told the instance was handled; for
     * DELETE this happens before the files are finished, for SEND only after the documents were
     * sent.
     */
    private void onFilterHandled() {
        // Notify All Files Handled
        List<Extension> extentions = ExtensionManager.getExtensions(
                FilterInstance.IFilterSynchronisationExtention.class.getName(),
                FilterInstance.IFilterSynchronisationExtention.class);
        for (Extension extention : extentions) {
            FilterInstance.IFilterSynchronisationExtention ext = (FilterInstance.IFilterSynchronisationExtention) extention;
            ext.onHandled(filterInstance);
        }
    }

    /**
     * Creates a fresh document for each iteration of handleFile and sets its creator to the
     * application profile login; if that fails, the document is finished and cleared and false is
     * returned. The instance is told to expect no more files before the name is taken from its
     * specific value.
     */
    boolean createTheDocument() {
        // Get the document
        referenceDocument = new dm();
        // Set the creator
        try {
            referenceDocument.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage(), exception);
            referenceDocument.finish();
            referenceDocument = null;
            return false;
        }
        referenceDocument.setLastModifDate(Calendar.getInstance());

        // We signal no more examination files
        filterInstance.dontExpectMoreExamFiles();
        // The name is set once no more examination files are expected
        referenceDocument.setName(filterInstance.getSpecific());
        return true;
    }

    /**
     * Create a receivers list for the document (dm) and for each elements (em and/or bundle)
     *
     * @param ds
     * @param df
     */
    private void createReceiversList(ElMM ds, dicomFile df) {

        // Adding of the referring physicians of the worklist
        if (filterInstance.getWkObject() != null && thisLorratecApplication.getBooleanProperty("fillTMRecipientsFromWorklistRefPhysician", false)) {
            List<String> ref = filterInstance.getWkObject().getReferringPhysicians();
            if (ref != null) {
                for (String aRef : ref) {
                    String phys = aRef;
                    if (filterInstance.isLegalRecipient(phys)) {
                        filterInstance.addRecipient(phys);
                    }
                }
            }
        }

        // add the conditional recipients of the filter
        filterInstance.addConditionalRecipients(ds, df);
        // look in the filter to find the recipient (the filter modifies the recipients according to the filter parameters)
        recipients = new Vector<ElUserAccess>();
        if (filterInstance.getRecipients() != null) {
            for (String recipient : filterInstance.getRecipients()) {
                addRecipient(recipient);
            }
        }
        // add the optional recipients that are contained in the medicalFile
        if (filterInstance.getAssociatedExaminations() != null && filterInstance.getAssociatedExaminations().get(0) != null
                && filterInstance.getAssociatedExaminations().get(0).getOptionalRecipients() != null) {
            for (String recipient : filterInstance.getAssociatedExaminations().get(0).getOptionalRecipients()) {
                addRecipient(recipient);
            }
        }
        // add the recipients that come from the extra file
        List<String> extraRecipients = loadExtraRecipients(this.extraProperties);
        if (extraRecipients != null) {
            for (String recipient : extraRecipients) {
                addRecipient(recipient);
            }
        }

        // remove duplicates
        removeDuplicateRecipients();

        // The document's delivery list is replaced, not extended, so it holds only the recipients
        // of the element just built.
        referenceDocument.recipientsStillToDeliver = new Vector<>();
        for (ElUserAccess recipient : this.recipients) {
            referenceDocument.recipientsStillToDeliver.addElement(recipient.getUserTmAddress());
        }
        this.recipientsOfThisDocument = new Vector<>(referenceDocument.recipientsStillToDeliver);
    }

    /**
     * Entries starting with ? are skipped. The converted value may list several comma-separated
     * addresses, each giving one recipient, for example two entries joined by a comma give two
     * recipients; a blank conversion adds nothing.
     */
    private void addRecipient(String recipient) {
        if (!recipient.startsWith("?")) {
            String conv = getMatchingRecipient(recipient);
            if (StringUtils.isNotBlank(conv)) {
                String[] convReceivers = StringUtilities.getTokens(conv, ",", false);
                for (String convReceiver : convReceivers) {
                    ElUserAccess elUserAccess = new ElUserAccess();
                    elUserAccess.setUserTmAddress(convReceiver);
                    this.recipients.add(elUserAccess);
                }
            }
        }
    }

    /**
     * get the list of recipient from the extra properties
     *
     * @param properties the properties coming from the extra file
     * @return a list of recipients
     */
    private List<String> loadExtraRecipients(Properties properties) {
        List<String> recipients = new ArrayList<>();
        if (properties != null && !properties.isEmpty()) {
            final String property = properties.getProperty(ExtraProperties.RECIPIENTS.name());
            if (StringUtils.isNotBlank(property)) {
                recipients.addAll(Stream.of(property.split(",")).collect(Collectors.toList()));
            }
        }
        return recipients;
    }

    /**
     * @param properties the properties coming from the extra file
     * @return the extra comment, or null
     */
    private String loadExtraComments(Properties properties) {
        // Returns the COMMENT entry, or null when there are no properties or the entry is missing.
        String comment = null;
        if (properties != null && !properties.isEmpty()) {
            comment = properties.getProperty(ExtraProperties.COMMENT.name());
        }
        return comment;
    }

    /**
     * Get the extra properties from the ".extra" files found in the external bundle path
     *
     * @return extras properties
     */
    private Properties loadExtraProperties(List<MedicalFile> associatedStudies) {
        Properties properties = new Properties();
        for (MedicalFile associatedStudy : associatedStudies) {
            final String extraFilePath = thisLorratecApplication.getProperties("externalBundlePath") + File.separator + associatedStudy.getAssociatedFile(0).getName() + ".extra";
            final File extraFile = new File(extraFilePath);
            if (extraFile.exists()) {
                boolean loadSuccessful = false;
                try (InputStream is = new FileInputStream(extraFile)) {
                    properties.load(is);
                    loadSuccessful = true;
                } catch (IOException e) {
                    LOGGER.error("Problem while trying to load extra properties", e);
                }
                if (loadSuccessful) {
                    // A file that could not be read is kept, in order to read it next time
                    FileUtils.deleteQuietly(extraFile);
                }
            } else if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("the extra file (path:{}) containing the properties of the dicom is not found ", extraFilePath);
            }
        }
        return properties;
    }

    public List<String> getRecipientsOfThisDocument() {
        return this.recipientsOfThisDocument;
    }

    /**
     * Match in the correspondance lists
     *
     * @param recipientToMatch
     * @return
     */
    private String getMatchingRecipient(String recipientToMatch) {
        String result = null;
        if (filterInstance.getFilter().convertReceiverName != null) {
            if (filterInstance.getFilter().getConvertReceiverNameList() != null) {
                String defaultRecipient = filterInstance.getFilter().getDefaultReceiverName();

                result = filterInstance.getFilter().getConvertReceiverNameList().getProperty(recipientToMatch);

                if (result != null && !result.isEmpty()) {
                    return result;
                } else {
                    if (isValidTMAddress(recipientToMatch)) {
                        LOGGER.info("FilterInstanceManager.getMatchingRecipient for [" + filterInstance.getSpecific() + "]: recipient [" + recipientToMatch
                                + "] has no corrspondancy in the convertReceiverList ==> using it as such");
                        result = recipientToMatch;
                    } else {
                        LOGGER.info("FilterInstanceManager.getMatchingRecipient for [" + filterInstance.getSpecific() + "]: recipient [" + recipientToMatch
                                + "] has no corrspondancy in the convertReceiverList ==> using default [" + defaultRecipient);
                        result = defaultRecipient;
                    }
                }
                return result;
            }
        }
        return recipientToMatch;
    }

    public static boolean isValidTMAddress(String address) {
        // The @ search starts at index 1, so an @ in first position is not found and the address
        // is refused. A dot must then appear at least two positions after the @, for example with
        // @ at index 2 a dot is needed at index 4 or later.
        int at = address.indexOf('@', 1); // TM address CANNOT start with '@'
        if (at > 0 && address.indexOf('.', at + 2) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares trimmed addresses and keeps the first occurrence. Each inner scan runs from the end
     * down to the current position, so removing an item never shifts an item still to be checked.
     * An exception, such as a null address, is logged and leaves the list partly cleaned.
     */
    private void removeDuplicateRecipients() {
        if (this.recipients.size() < 2) {
            return;
        }

        try {
            for (int number = 0; number < this.recipients.size() - 1; number++) {
                String current = this.recipients.get(number).getUserTmAddress().trim();

                for (int inter = this.recipients.size() - 1; inter > number; inter--) {
                    String comp = this.recipients.get(inter).getUserTmAddress();

                    if (current.compareTo(comp.trim()) == 0) {
                        this.recipients.remove(inter);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * This method is called where all documents objects have been created. It is responsible for sending the document
     * to the Lorratec server
     *
     * @return
     */
    private boolean finishDocument() {
        try {
            // The default DMManager is looked up with the current thread's ID; recipients are
            // cleared before the check, so they are null after this call even when no manager
            // exists.
            DMManager thisDMM = DMManagerProvider.getInstance().getDefaultDMManager(Long.toString(Thread.currentThread().getId()));
            this.recipients = null;
            if (thisDMM == null) {
                return false;
            }
            // The document is set to state 1 and the manager registered as reference before
            // sending; a refused send returns false and skips linking, logging and the local copy.
            referenceDocument.setState(1);
            thisLorratecApplication.setReferenceControlable(thisDMM);
            PERF_LOGGER.info("Start send to TMS: " + filterInstance);
            if (!thisDMM.send(referenceDocument)) {
                return false;
            }
            PERF_LOGGER.info("End send to TMS: " + filterInstance);
            try {
                LOGGER.info("[" + Thread.currentThread().getName() + "] FIM.finishDocument: document " + referenceDocument.getId() + ", seriesIUID: "
                        + filterInstance.getSeriesIUID() + ", studyIUID: " + filterInstance.getStudyIUID() + " [" + referenceDocument.getName() + "] sent to server ["
                        + thisDMM.getMomo().getClientSession().getServerLogin() + " / " + thisDMM.getMomo().getClientSession().getServerName() + "]  --> sessionIdentifier "
                        + thisDMM.getMomo().getClientSession().getSessionIdentifier());
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
            // Link (only finished)
            ElementsLinker.link(referenceDocument, thisDMM);

            // Log the sent document
            String msg = util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": SENT - ID="
                    + referenceDocument.getId() + " - ";
            basicElHeader bel = referenceDocument.getFirstElement();
            if (bel instanceof DicomOriginated) {
                msg = msg + ((DicomOriginated) bel).getNbSlices() + " images - ";
            }
            msg = msg + referenceDocument.getName();
            DOC_SENT_LOGGER.info(msg);

            // Keep ?
            if (thisLorratecApplication.getProperties("keepLocalCopyOfDoc").compareTo("yes") == 0) {
                LOGGER.info("save header in TMAA");
                referenceDocument.saveToDisk();
            }

            // optimizeWithTMS and keepLocal simultaneously is not allowed !
            if (thisLorratecApplication.getProperties("optimizeWithTMS").compareTo("yes") == 0
                    && thisLorratecApplication.getProperties("keepLocalCopyOfDoc").compareTo("yes") == 0) {
                LOGGER.error("optimizeWithTMS == yes & keepLocalCopy == yes : NOT IMPLEMENTED !");
            }

            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * A forced send counts as timed out at once. The filter timeout is in minutes, for example 1.5
     * gives 90000 ms measured from the last addStudy; a zero or negative timeout never expires.
     */
    private boolean checkFilterTimeout() {
        if (filterInstance.isSendForced()) {
            return true;
        }
        float timeout = filterInstance.getFilter().timeOut;
        if (timeout > 0) {
            // time out in minutes
            float timeoutms = timeout * (60 * 1000);
            // last added file
            long elapsed = new Date().getTime() - this.lastFileAddedTimeStampInMs;
            return elapsed >= timeoutms;
        }
        return false;
    }

    /**
     * The delete policy is read as substrings: SYNCHRO waits until no other filter uses a study,
     * KEEP stops deletion, and MOVE, or an archive copy, copies the files to
     * storeDicomAfterSendPath. A FINISH_ERROR returns at once, skipping the emergency report and
     * the series export; an emergency copy is reported once after all studies.
     */
    private DicomFilesStatus finishFiles(boolean dicomCopyArchive, String deletePolicy) {
        DicomFilesStatus result = null;
        boolean mustSynchronise = deletePolicy.contains("SYNCHRO");
        // Example: a policy MOVE SYNCHRO gives delete true, copy true and synchronisation, so the
        // result is MOVED once every study is free.
        boolean delete = !deletePolicy.contains("KEEP"); // default: DELETE
        // use dicomCopy for archive switch or: finish filter has MOVE specifier
        boolean copy = dicomCopyArchive || deletePolicy.contains("MOVE"); // default: NO

        String storeAfterSend = null;
        String emergencyAfterSend = null;
        if (copy) {
            storeAfterSend = thisLorratecApplication.getProperties("storeDicomAfterSendPath");
            emergencyAfterSend = thisLorratecApplication.getProperties("emergencyDicomAfterSendPath");
        }
        // Delete files
        boolean synchronised = false;
        boolean emergencyEncountered = false;
        for (int i = 0; i < filterInstance.getNumberOfAssociatedStudies(); i++) {
            MedicalFile study = filterInstance.getStudy(i);
            // Synchronise
            if (mustSynchronise) {
                synchronised = false;
                if (study != null) {
                    // After this notification a study's files are handled only when it has no
                    // associated filter left; otherwise the result becomes WAITING_FOR_SYNCHRO.
                    study.notifyNewFilterDissociated();
                    if (study.getNumberOfAssociatedFilters() == 0) {
                        synchronised = true;
                    }
                }
                if (!synchronised) {
                    result = DicomFilesStatus.WAITING_FOR_SYNCHRO;
                }
            }
            // action
            if (study != null && (!mustSynchronise || (mustSynchronise && synchronised))) {
                // Delete DICOM files associated to the current study, and observe the behaviour
                DicomFilesStatus errorStatus = study.deleteOrMoveAssociatedFiles(copy, delete, storeAfterSend, emergencyAfterSend);

                // Delete the end file if any
                filterInstance.deleteEndFile();
                if (errorStatus == DicomFilesStatus.FINISH_ERROR) {
                    return errorStatus; // immediate return
                }
                if (errorStatus == DicomFilesStatus.EMERGENCY_MET_BUT_OK) {
                    emergencyEncountered = true;
                }
                // Remove file from the MedicalFile list
                AcquisitionDirectoryListener.getUniqueInstance().getAcquisitionDirectoryReader().removeFile(study);
            }
        }

        if (emergencyEncountered) {
            String error = "FilterManager.finishDICOMFiles: impossible to send DICOM images to directory [" + storeAfterSend + "]. Images transfered to emergency directory ["
                    + emergencyAfterSend + "]";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_files", "emergency-directory-" + emergencyAfterSend, error);

            } else {
                System_Out_Display.addEmergency(error);
            }
        }

        // Export the update of the series of the first ElMM
        if (filterInstance.getWkObject() != null && dicomCopyArchive == true) {
            if (referenceDocument != null && worklistModifiedImages) {
                for (Object element : referenceDocument.getElementsVector()) {
                    basicElHeader bel = (basicElHeader) element;
                    if (bel instanceof ElMM) {
                        ElMM elmm = (ElMM) bel;
                        SeriesUpdateObject suo = new SeriesUpdateObject();
                        suo.setType(1);
                        suo.setSeriesIUID(elmm.getSeriesInstanceUID());
                        suo.setSeriesDateTime(elmm.getAcquisitionDate());
                        suo.setNewPatient(elmm.getPatient());
                        suo.setNewExamIndex(elmm.getExamIndex());
                        suo.setNewRequestNumber(elmm.getRequestNumber());
                        suo.export();
                        break;
                    }
                }
            }
        }

        // An unsynchronised result stays WAITING_FOR_SYNCHRO; otherwise delete and copy map to
        // MOVED, COPIED, DELETED or KEPT, for example KEEP together with MOVE gives COPIED.
        if (result == null) {
            if (delete && copy) {
                result = DicomFilesStatus.MOVED;
            } else if (!delete && copy) {
                result = DicomFilesStatus.COPIED;
            } else if (delete && !copy) {
                result = DicomFilesStatus.DELETED;
            } else if (!delete && !copy) {
                result = DicomFilesStatus.KEPT;
            }
        }

        return result;
    }

    /**
     * The object only waits in the buffer; it is used by the next findAWorklist call, from
     * addStudy or updateWorklist.
     */
    public void onNewWkObject(WkObject object) {
        synchronized (wkObjectsToAnalyse) {
            wkObjectsToAnalyse.add(object);
        }
    }

    /**
     * The worklist is checked before the status, so a match found on this tick is attached before
     * the instance can be queued.
     */
    public void onTimer() {
        updateWorklist();
        updateStatus();
    }

    /**
     * Also called by checkCompression; the value is used for every document built afterwards.
     */
    public void setCompression(CompressionDefinition compressionDefinition) {
        this.compression = compressionDefinition;
    }

    public CompressionDefinition getCompression() {
        return this.compression;
    }

    /**
     * Runs outside the mutex and does nothing when no instance is set.
     */
    public void removeFile(File file) {
        if (filterInstance != null) {
            filterInstance.removeFile(file);
        }
    }

    public String getGeneratedDocId() {
        return generatedDocId;
    }

    public String getSeriesIUID() {
        return this.seriesIUID;
    }

    private void setSeriesIUID(String seriesInstanceUID) {
        this.seriesIUID = seriesInstanceUID;

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run when a Serializable object is read back, so without this
        // assignment the mutex would be null and every synchronized block would throw.
        mutex = new Object();
    }

}
