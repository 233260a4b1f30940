/*
 * Holds the state of one media publication: its output parameters, the documents gathered for it,
 * the ids of elements still awaited, a transfer deadline and files to delete afterwards.
 * getPropertyValue exposes that state as IProperties: it reads the numeric code at the current
 * position of a path and hands the rest of the path to SessionPatient, VectorPropertiesAdapter or
 * CalendarPropertiesAdapter. For a transfer, callers first register ids with
 * addElementIdToTransfer. Each arrival then goes through treatTransferedELement or
 * removeElementToTransfer, which remove the id and push the deadline back. isTransferCompleted
 * turns true once no ids remain, and checkTransferTimeout is polled to fail the session when the
 * deadline passes first. onSessionEnded, onSessionFailed and onSessionCanceled all make the
 * progress model non-cancelable and delete the registered files.
 */
package lorratec.entity.tmpTool;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.ElBundle;
import lorratec.db.ElHeader;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmr.TMRManager;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Base class for sessions
 */
public class Session implements IProperties {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // Publication parameters
    private String mediaId;
    private String layoutName;
    private String mediaName;
    /**
     * Exposed as a decimal string through property code 500.
     */
    private int nbCopies;
    private boolean mailResult;
    private String publisherName;
    /**
     * Exposed as an Integer through code 600, unlike the string-valued counts.
     */
    private int queue;
    /**
     * Only read and written through its accessors here; property 529 reads the medical number from
     * the referring physician instead.
     */
    private String medicalNumber;

    // Anonymization stuff
    private AnonymousInfo anonymousInfo;

    // Audit info
    private MediaAuditInfo auditInfo;

    // Context parameters
    private String id;
    /**
     * Exposed through property code 528.
     */
    private String externalAccessCode;
    /**
     * Set when the session object is created and not reassigned in this class; it is exposed
     * through code 504.
     */
    private Calendar date = Calendar.getInstance(); 
    /**
     * Any IProperties can be stored, but property 529 casts it to Doctor, so it must be a Doctor
     * whenever that code is queried.
     */
    private IProperties referringPhysician;
    private String language;

    // Session elements
    private Vector<IExportable> documents = new Vector<IExportable>();
    /**
     * Ids still awaited; the transfer counts as complete exactly when this is empty.
     */
    private Vector<String> elementIdsToTransfer = new Vector<String>();
    /**
     * Absolute deadline for the next arrival; it stays null when the timeout is negative, which
     * disables checkTransferTimeout.
     */
    private Calendar transferTimeoutDate;
    /**
     * Timeout in seconds, re-applied after each arrival; -1 means no deadline.
     */
    private int transferTimeout = -1;
    /**
     * Deleted by cleanup when the session ends, fails or is canceled.
     */
    private Vector<File> cleanupFiles = new Vector<File>();

    // Publisher reference
    private tmpTool tool;

    // Session parameters
    private SessionProgressModel progressModel = new SessionProgressModel();
    /**
     * Defaults to true; only its accessors use it in this class.
     */
    private boolean startNewThread = true;
    /**
     * Per-session properties seeded from the application properties; addProperty writes into this
     * object.
     */
    private LorratecProperties properties;

    /**
     * Leaves id and all publication parameters unset, so getShortId needs a constructor that
     * assigns id before it is called.
     */
    public Session() {
        properties = new LorratecProperties(thisLorratecApplication.getProperties());
    }

    /**
     * The preferred constructor, which uses transferTimeout = -1 and myLanguage.
     */
    public Session(String mediaId, String layoutName, String mediaName, int nbCopies, AnonymousInfo anonymousInfo,
            MediaAuditInfo auditInfo) {
        // Passes no tool, the current user language and a timeout of -1, so this session never
        // gets a transfer deadline.
        this(null, mediaId, layoutName, mediaName, nbCopies, Language.getMyLanguage(), -1, anonymousInfo, auditInfo);
    }

    public Session(tmpTool tool, String mediaId, String layoutName, String mediaName, int nbCopies, String language,
            int transferTimeout, AnonymousInfo anonymousInfo, MediaAuditInfo auditInfo) {
        this();

        this.tool = tool;
        this.mediaId = mediaId;
        this.layoutName = layoutName;
        this.mediaName = mediaName;
        this.nbCopies = nbCopies;
        this.language = language;
        this.anonymousInfo = anonymousInfo;
        this.auditInfo = auditInfo;

        // A non-negative timeout starts the first deadline now; for example, 30 gives a deadline
        // 30 seconds after construction, and 0 gives a deadline of now.
        if (transferTimeout >= 0) {
            this.transferTimeoutDate = Calendar.getInstance();
            transferTimeoutDate.add(Calendar.SECOND, transferTimeout);
        }

        // Stored even when negative, so that later arrivals also skip re-arming the deadline.
        this.transferTimeout = transferTimeout;

        // create a unique id
        long idVal = 0;
        // If the unique number cannot be obtained, idVal stays 0 and the id becomes mediaId +
        // "_0"; the failure is only logged.
        try {
            idVal = thisLorratecApplication.getUniqueNumber();
        } catch (Throwable e) {
            LOGGER.error("Cannot get next creation number", e);
        }

        // Example: mediaId "CD1" and unique number 42 give the id "CD1_42".
        this.id = mediaId + "_" + idVal;

    }

    public int getNbCopies() {
        return nbCopies;
    }

    public IProperties getDoctor() {
        return referringPhysician;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getExternalAccessCode() {
        return externalAccessCode;
    }

    public void setExternalAccessCode(String externalAccessCode) {
        this.externalAccessCode = externalAccessCode;
    }

    /**
     * Returns the internal vector itself, so additions by callers change the session's document
     * list.
     */
    public Vector<IExportable> getDocuments() {
        return documents;
    }

    /**
     * For each document that is a dm, collects the id of its first element; other documents and
     * documents without a first element add nothing.
     */
    public Vector<String> getElementIds() {
        Vector<String> result = new Vector<String>();
        if (documents != null) {
            for (int i = 0; i < documents.size(); i++) {
                if (documents.elementAt(i) instanceof dm) {
                    basicElHeader bel = ((DocMM) documents.elementAt(i)).getFirstElement();
                    if (bel != null) {
                        result.addElement(bel.getId());
                    }
                }
            }
        }

        return result;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public String getName() {
        return mediaName;
    }

    public void setDoctor(IProperties doctor) {
        referringPhysician = doctor;
    }

    public void addDocument(IExportable document) {
        documents.addElement(document);
    }

    public void addElementIdToTransfer(String elementId) {
        elementIdsToTransfer.addElement(elementId);
    }

    /**
     * Returns the live pending list, not a snapshot.
     */
    public Vector<String> getElementIdToTransfer() {
        return elementIdsToTransfer;
    }

    public void addFileToCleanup(File file) {
        cleanupFiles.addElement(file);
    }

    /**
     * Tries to delete every registered file. The list is not cleared, so each later lifecycle
     * callback tries the same files again.
     */
    protected void cleanup() {
        for (int i = 0; i < cleanupFiles.size(); i++) {
            File file = cleanupFiles.elementAt(i);
            try{
                file.delete();
            }catch (Exception e) {
                LOGGER.info("Failed to delete " + file.getAbsolutePath() + " : " + e.getMessage());
            }
        }
    }

    /**
     * @see lorratec.util.properties.IProperties#getPropertyValue(int[], int)
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // propertyDescription is a path of codes and position is the index being resolved; once
        // the path is exhausted the session itself is the value. For example, {503, x} at position
        // 0 builds an adapter over the documents and resolves x at position 1.
        if (position >= propertyDescription.length) {
            return this;
        } else {
            switch (propertyDescription[position]) {
            case 100:
                return getId();
            case 101:
                return getName();
            case 106:

                // Code 106 resolves through the patient of the first element of the first
                // document; with no documents there is no patient.
                if (getDocuments().isEmpty()) {
                    return null;
                }

                try {
                    // A first document that is not a dm makes the cast fail, and code 106 then
                    // yields null.
                    dm doc = (dm)getDocuments().elementAt(0);
                    if (doc.getElementsVector().isEmpty()) {
                        return null;
                    }

                    Object o = doc.getElementsVector().elementAt(0);
                    // ElMM and ElBundle elements are treated alike: their patient is wrapped in a
                    // SessionPatient and the rest of the path is resolved from the next position.
                    if (o instanceof ElMM) {
                    	return new SessionPatient(((ElHeader)o).getPatient(), this)
                                    .getPropertyValue(propertyDescription, position + 1);
                    } else if (o instanceof ElBundle) {
                    	return new SessionPatient(((ElHeader)o).getPatient(), this)
                                    .getPropertyValue(propertyDescription, position + 1);
                    } else {
                        return null;
                    }
                } catch (ClassCastException e) {
                    return null;
                }

            case 124:
                // Code 124 joins the study lists of all patient adapters, in the adapters' name
                // order.
                Vector studies = new Vector();
                for (int i = 0; i < getPatientsAdapters().size(); ++i) {
                    // The cast holds because getPatientsAdapters only creates SessionPatient
                    // instances.
                    SessionPatient patient = (SessionPatient)getPatientsAdapters().elementAt(i);
                    studies.addAll(patient.getSessionStudies());
                }

                return new VectorPropertiesAdapter(studies).getPropertyValue(propertyDescription, position + 1);

            case 127:
                return getShortId();
            case 500:
                // Counts and sizes are returned as strings.
                return Integer.toString(getNbCopies());
            case 501:
                return getLayoutName();
            case 502:
                return Integer.toString(getDocuments().size());
            case 503:
                return new VectorPropertiesAdapter(getDocuments())
                                .getPropertyValue(propertyDescription, position + 1);
            case 504:
                return new CalendarPropertiesAdapter(date).getPropertyValue(propertyDescription, position + 1);
                
            case 507:
                // Code 507 collects the distinct values of study property 111 across all
                // documents. Using a Hashtable keyed by the value drops duplicates, and the
                // returned Enumeration follows the table's order, not document order. A document
                // whose code 124 is not a Vector, or which throws, is skipped silently.
                Hashtable modalities = new Hashtable();
                Enumeration<IExportable> enumeration = getDocuments().elements();

                while (enumeration.hasMoreElements()) {
                    try {
                        IProperties obj = enumeration.nextElement();
                        Vector studvector = (Vector)obj.getPropertyValue(new int[] { 124 }, 0);
                        Enumeration studiesEnum = studvector.elements();
                        while (studiesEnum.hasMoreElements()) {
                            IProperties study = (IProperties)studiesEnum.nextElement();
                            Object modality = study.getPropertyValue(new int[] { 111 }, 0);
                            modalities.put(modality, modality);
                        }
                    } catch (ClassCastException e) {
                    } catch (PropertiesException e) {
                    }

                }
                return modalities.elements();

            case 508:
                // Code 508 finds the earliest acquisition date over all studies of all documents.
                // Each study is cast to ElMM, and because the catch sits outside the inner loop, a
                // non-ElMM study ends the scan of that document's remaining studies. Ties keep the
                // date found first.
                Calendar firstDate = null;
                enumeration = getDocuments().elements();
                while (enumeration.hasMoreElements()) {
                    try {
                        IProperties obj = enumeration.nextElement();
                        Vector studvector = (Vector)obj.getPropertyValue(new int[] { 124 }, 0);
                        Enumeration studiesEnum = studvector.elements();
                        while (studiesEnum.hasMoreElements()) {
                             IProperties study = (IProperties)studiesEnum.nextElement();
                             if (study != null) {
                                 Calendar date = ((ElMM)study).getAcquisitionDate();
                                 if (date != null) {
                                     if ((firstDate == null) || firstDate.after(date)) {
                                         firstDate = date;
                                     }
                                 }
                             }
                        }
                    } catch (ClassCastException e) {
                    } catch (PropertiesException e) {
                    }
                }

                // No dated study gives null instead of an adapter.
                if (firstDate != null) {
                    return new CalendarPropertiesAdapter(firstDate).getPropertyValue(propertyDescription, position + 1);
                } else {
                    return null;
                }

            case 509:
                // Code 509 tracks the earliest and the latest acquisition dates in one pass.
                // lastDate is never null when firstDate is set, since both take the first date
                // found.
                firstDate = null;
                Calendar lastDate = null;

                enumeration = getDocuments().elements();
                while (enumeration.hasMoreElements()) {
                    try {
                        IProperties obj = enumeration.nextElement();
                        Vector studvector = (Vector)obj.getPropertyValue(new int[] { 124 }, 0);
                        Enumeration studiesEnum = studvector.elements();
                        while (studiesEnum.hasMoreElements()) {
                             IProperties study = (IProperties)studiesEnum.nextElement();
                             if (study != null) {
                                 Calendar date = ((ElMM)study).getAcquisitionDate();
                                 if (date != null) {
                                     if ((firstDate == null) || firstDate.after(date)) {
                                         firstDate = date;
                                     }
                                     if ((lastDate == null) || lastDate.before(date)) {
                                         lastDate = date;
                                     }
                                 }
                             }                             
                        }
                    } catch (ClassCastException e) {
                    } catch (PropertiesException e) {
                    }
                }

                if (firstDate == null) {
                    return null;
                }

                // The last date is returned only when it falls on a different calendar day from
                // the first. Studies at 09:00 and 17:00 on the same day give null, while studies
                // two days apart give an adapter over the later date.
                if ((firstDate.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR))
                 && (firstDate.get(Calendar.MONTH) == lastDate.get(Calendar.MONTH))
                 && (firstDate.get(Calendar.DATE) == lastDate.get(Calendar.DATE))) {                 
                    return null;
                } else {
                    return new CalendarPropertiesAdapter(lastDate).getPropertyValue(propertyDescription, position + 1);
                }

            case 510:
                // Hospital details for codes 510 to 521 are read from the application properties
                // on every call, not from this session's own properties.
                return thisLorratecApplication.getProperties("hospitalName");
            case 511:
                return thisLorratecApplication.getProperties("hospitalAddress1");
            case 512:
                return thisLorratecApplication.getProperties("hospitalAddress2");
            case 513:
                return thisLorratecApplication.getProperties("hospitalAddress3");
            case 514:
                return thisLorratecApplication.getProperties("hospitalDepartment");
            case 515:
                return thisLorratecApplication.getProperties("hospitalWebsite");
            case 516:
                return thisLorratecApplication.getProperties("hospitalEmail");
            case 517:
                return getMediaId();
            case 518:
                // Code 518 works like 507 but collects study property 130.
                modalities = new Hashtable();
                enumeration = getDocuments().elements();
                while (enumeration.hasMoreElements()) {
                    try {
                        IProperties obj = enumeration.nextElement();
                        Vector studvector = (Vector)obj.getPropertyValue(new int[] { 124 }, 0);
                        Enumeration studiesEnum = studvector.elements();
                        while (studiesEnum.hasMoreElements()) {
                            IProperties study = (IProperties)studiesEnum.nextElement();
                            Object modality = study.getPropertyValue(new int[] { 130 }, 0);
                            modalities.put(modality, modality);
                        }
                    } catch (ClassCastException e) {
                    } catch (PropertiesException e) {
                    }

                }
                return modalities.elements();
            case 520:
                return thisLorratecApplication.getProperties("hospitalInfo");
            case 521:
                return thisLorratecApplication.getProperties("hospitalPhone");

            case 527:
                return getPublisherName();
            case 528:
                return getExternalAccessCode();
            case 529:
                // Requires the physician to be a Doctor; any other IProperties throws
                // ClassCastException out of this method.
                return referringPhysician == null ? null : ((Doctor) referringPhysician).getMedicalNumber();                
            case 600:
                return getQueue();
            case 602:
                // Code 602 resolves the rest of the path on the referring physician, or gives null
                // when none is set.
                return referringPhysician == null ? null : referringPhysician
                                .getPropertyValue(propertyDescription, position + 1);
            case 604:
                return new VectorPropertiesAdapter(getPatientsAdapters()).getPropertyValue(propertyDescription,
                                position + 1);
            case 610:
                // Code 610 formats the audit info from the next position, and gives null when the
                // session has none.
                return auditInfo != null ? auditInfo.getFormattedPropertyValue(
                                propertyDescription, position + 1) : null;
            case 608:
            	// Code 608 uses the application "language" property, not this session's language
            	// field, and falls back to "ENG" when that property is blank or missing.
            	String burnedCdLanguage = thisLorratecApplication.getProperties("language");
                return StringUtils.isNotBlank(burnedCdLanguage) ? burnedCdLanguage : "ENG";
            default:
                // Any code not handled above fails rather than returning null.
                throw new PropertiesException(this, propertyDescription);
            }
        }
    }

    /**
     * Wraps each distinct patient from getPatients in a SessionPatient bound to this session, then
     * sorts by the string form of property 101. When either lookup throws, the comparison falls
     * back to the adapters' toString values. The list is rebuilt on every call.
     */
    public Vector<IProperties> getPatientsAdapters() {
        Vector<Patient> allPatients = getPatients();

        List<IProperties> adapters = VectorUtilities.collect(allPatients, new Operation<Patient, IProperties>() {

            @Override
            public IProperties perform(Patient object) {
                return new SessionPatient(object, Session.this);
            }
        });

        Vector<IProperties> sorted = VectorUtilities.sort(adapters, new Comparator<IProperties>() {

            @Override
            public int compare(IProperties object1, IProperties object2) {
                try {
                    Object name1 = object1.getPropertyValue(new int[] { 101 }, 0);
                    Object name2 = object2.getPropertyValue(new int[] { 101 }, 0);

                    return name1.toString().compareTo(name2.toString());
                } catch (PropertiesException e) {
                    return object1.toString().compareTo(object2.toString());
                }
            }
        });
        return sorted;
    }

    /**
     * Takes the patient of the first element of each document, casting every document to dm, so a
     * document of another type throws ClassCastException from here. Documents with no elements
     * give null, and those entries are removed before duplicates are dropped.
     */
    public Vector<Patient> getPatients() {
        Vector<IExportable> docs = getDocuments();

        Vector<Patient> allPatients = VectorUtilities.collect(docs, new Operation<IExportable, Patient>() {

            @Override
            public Patient perform(IExportable object) {
                dm doc = (dm)object;
                if (!doc.getElementsVector().isEmpty()) {
                    Patient patient = doc.getElementsVector().elementAt(0).getPatient();
                    return patient;
                } else {
                    return null;
                }
            }
        });
        VectorUtilities.removeIfNull(allPatients);
        // Two patients are duplicates when both the primary identifier and the name match ignoring
        // case; for example, "DOE^JOHN" with id "123" and "doe^john" with id "123" become one
        // entry. The comparator never returns a positive value, so it serves only as an equality
        // test.
        VectorUtilities.removeDoubleEntries(allPatients, new Comparator<Patient>() {

            @Override
            public int compare(Patient object1, Patient object2) {
                Patient patient1 = object1;
                Patient patient2 = object2;
                if (StringUtils.equalsIgnoreCase(patient1.getPrimaryIdentifierValue(),
                                patient2.getPrimaryIdentifierValue())
                                && StringUtils.equalsIgnoreCase(patient1.getName(), patient2.getName())) {
                    return 0;
                }
                return -1;
            }
        });
        return allPatients;
    }

    @Override
    public String getCategory() {
        return "session";
    }

    /**
     * Accounts for an awaited element without adding a document. An id that is not pending is
     * logged and reported as false, with no state change.
     */
    synchronized boolean removeElementToTransfer(String elId) throws PublisherException {
        if (!elementIdsToTransfer.contains(elId)) {
            LOGGER.error("Session.treatTransferredElement: invalid header " + elId + " for session " + this);
            return false;
        }

        try {

            elementIdsToTransfer.removeElement(elId);
            // Each accepted arrival pushes the deadline back to now plus the timeout, so the
            // timeout limits the gap between arrivals, not the whole transfer.
            if (transferTimeout >= 0) {
                transferTimeoutDate = Calendar.getInstance();
                transferTimeoutDate.add(Calendar.SECOND, transferTimeout);
            }

            if (!elementIdsToTransfer.isEmpty()) {
                LOGGER.info("Not yet transferred " + elementIdsToTransfer.size() + "/" + documents.size());
            } else {
                LOGGER.info("All elements transferred (" + documents.size() + ")");
            }

            return true;
        } catch (Throwable e) {
            // Any failure while updating is rethrown wrapped in a PublisherException.
            throw new PublisherException(e);
        }
    }

    /**
     * Turns an awaited element into a session document. An id that is not pending is rejected with
     * false. With a URL, the header takes that URL, the document is registered with TMRManager
     * only when its coded file is not already on disk, and the document is saved. Without a URL, a
     * copy is reset to its default URLs so that the change stays local to the session.
     */
    synchronized boolean treatTransferedELement(basicElHeader header, String url) throws PublisherException {
        if (!elementIdsToTransfer.contains(header.getId())) {
            LOGGER.error("Invalid header " + header.getId() + " for session " + this);
            return false;
        }

        try {
            dm doc = new dm(header,
                            thisLorratecApplication.getName());

            if (url != null) {
                header.setUrl(url);

                // Register the document only when its coded file is not already on disk
                if (!header.getDefaultCodedFile().exists()) {
                    TMRManager.addDocument(doc);
                }

                doc.saveToDisk(); // save changes
            } else {

                // copy the document so that
                doc = new dm(doc);
                // the modifications to the url get propagated only to the session
                doc.getFirstElement().setUrl(doc.getFirstElement().getDefaultUrl());
                doc.setUrl(doc.getDefaultUrl());
                doc.touch();
            }

            // The document is added and the id removed before the disk check below, so an
            // IOException from that check still leaves both changes in place.
            documents.addElement(doc);
            elementIdsToTransfer.removeElement(header.getId());

            if (transferTimeout >= 0) {
                transferTimeoutDate = Calendar.getInstance();
                transferTimeoutDate.add(Calendar.SECOND, transferTimeout);
            }

            if (!elementIdsToTransfer.isEmpty()) {
                LOGGER.info("Not yet transferred " + elementIdsToTransfer.size() + "/" + documents.size());
            } else {
                LOGGER.info("All elements transferred (" + documents.size() + ")");
            }

            // Runs last, after the document is recorded and the deadline is re-armed.
            doc.checkURLandFileOnDisk();
            return true;
        } catch (LorratecDBException e) {
            throw new PublisherException(e);
        } catch (IOException ioe) {
            // An IOException here is reported to the watchdog when it is enabled, or to the
            // emergency display otherwise, and is then rethrown wrapped.
            String error = "DocMM.checkURLandFileOnDisk(" + header.getId() + "): DISK FULL or invalid URL ?";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "document_open",
                                "invalid-url", error);
            } else {
                System_Out_Display.addEmergency(error);
            }
            throw new PublisherException(ioe);
        }
    }

    synchronized boolean isTransferCompleted() {
        return elementIdsToTransfer.isEmpty();
    }

    /** check the timeout and notify publisher of failure if it is passed */
    public void checkTransferTimeout() {
        // Fails only when ids are still pending and a deadline exists and has passed; a negative
        // timeout never sets a deadline. This method does not change the deadline or the pending
        // list.
        Calendar now = Calendar.getInstance();
        if (LOGGER.isDebugEnabled()) {
            // The logged "timeoutDate>now" flag is true when the deadline has already passed.
            LOGGER.debug("IsTransferCompleted = " + isTransferCompleted() + ", timeoutDate = "
                            + util_2.getStringFromCalendar(transferTimeoutDate, 0)
                            + ", timeoutDate>now = " + (transferTimeoutDate != null && transferTimeoutDate.before(now)));
        }
        if (!isTransferCompleted() && transferTimeoutDate != null && transferTimeoutDate.before(now)) {

            // The session's own failure handling, which includes cleanup, runs before the tool is
            // notified with the flag set to true.
            onSessionFailed("Transfer timeout");
            if (tool != null) {
                tool.onSessionFailed(this, true, "Transfer timeout");
            }

        }
    }

    /**
     * Empty in this class.
     */
    public synchronized void onSessionStarted() {
    }

    /**
     * The end, failure and cancel callbacks do the same work here, and the failure message is not
     * used.
     */
    public synchronized void onSessionEnded() {
        getProgressModel().setCancelable(false);
        cleanup();
    }

    public synchronized void onSessionFailed(String message) {
        getProgressModel().setCancelable(false);
        cleanup();
    }

    public synchronized void onSessionCanceled() {
        getProgressModel().setCancelable(false);
        cleanup();
    }

    /**
     * Logged at info level even though the method is named warn.
     */
    public synchronized void warn(String message) {
        LOGGER.info(message);
    }

    public synchronized void onStatusChanged(String newStatus) {
    }

    @Override
    public String toString() {
        String result = "Session '" + getId() + "'( name='" + getName() + "' " + "layout=" + getLayoutName()
                        + " doctor= " + getDoctor() + " )";
        return result;
    }

    public String getId() {
        return id;
    }

    /**
     * Keeps the last 16 characters; for example, "MEDIA_ABC_1234567890123" (23 characters) becomes
     * "BC_1234567890123".
     */
    public String getShortId() {
        int shortIdMaxLength = 16;
        
        if (id.length() <= shortIdMaxLength) {
            return id;
        }

        return id.substring(id.length() - shortIdMaxLength);
    }

    public String getLanguage() {
        return language;
    }

    public SessionProgressModel getProgressModel() {
        return progressModel;
    }

    public boolean isStartNewThread() {
        return startNewThread;
    }

    public void setStartNewThread(boolean startNewThread) {
        this.startNewThread = startNewThread;
    }

    public LorratecProperties getProperties() {
        return properties;
    }

    /**
     * Writes only to this session's properties, not to the application properties.
     */
    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Anonymizes each IAnonymisable document with getAnonymousInfo, which may build that info on
     * first use. A failure calls onSessionFailed but the loop goes on with the remaining
     * documents.
     */
    public void anonymize() {
        if (documents != null) {
            for (int i = 0; i < documents.size(); i++) {
                if ((documents.elementAt(i) != null) && (documents.elementAt(i) instanceof IAnonymisable)) {
                    IAnonymisable anonymisable = (IAnonymisable)documents.elementAt(i);
                    try {
                        anonymisable.anonymize(getAnonymousInfo());
                    } catch (IAnonymisable.AnonymizationFailedException e) {
                        onSessionFailed(e.getMessage());
                    }
                }
            }
        }
    }

    public boolean isMailResult() {
        return mailResult;
    }

    public void setMailResult(boolean mailResult) {
        this.mailResult = mailResult;
    }

    /**
     * The root objects for export are the sorted patient adapters.
     */
    public Vector<IProperties> getRootExportableObjects() {
        return getPatientsAdapters();
    }

    /**
     * Builds anonymization info only when anonymization is forced and none exists yet; the result
     * is cached in the field, so later calls reuse it. With no patients, a fixed placeholder name
     * and the remove-all flag are used. Otherwise the first patient and the exam index from
     * property 107 of the first document are used, keeping "<exam_index>" if that lookup fails.
     */
    public AnonymousInfo getAnonymousInfo() {
        if (isAnonymizationForced() && anonymousInfo == null) {
            if (getPatients().isEmpty()) {
                AnonymousInfo temp = new AnonymousInfo();
                temp.setPatientName("Ano^Nymous");
                temp.setRemoveAllNonAnonymousInfo(true);
                anonymousInfo = temp;
                LOGGER.info("Patient name anonymized to :'" + anonymousInfo.getPatientName() + "'");
            } else {
                Patient patient = getPatients().get(0);
                String examIndex = "<exam_index>";
                try {
                    examIndex = (String)getDocuments().get(0).getPropertyValue(new int[] { 107 }, 0);
                } catch (PropertiesException e) {
                    LOGGER.error("Problem while getting property value", e);
                }
                anonymousInfo = new AnonymousInfo(patient, examIndex);
                LOGGER.info("Patient name anonymized: '" + patient.getName() + "' to :'"
                                + anonymousInfo.getPatientName() + "'");
            }
        }
        return anonymousInfo;
    }

    /**
     * Forced when the application property "forceAnonymization" is defined and true. Otherwise it
     * follows the VIP status of the patient of the first element of the first document, but only
     * when that document is a dm whose first element is an ElMM. Any exception is logged and
     * treated as not forced.
     */
    private boolean isAnonymizationForced() {
        String key = "forceAnonymization";

        if (thisLorratecApplication.isPropertyDefined(key) && thisLorratecApplication.getBooleanProperty(key, false)) {
            return true;
        }

        try {
            if (documents == null || documents.isEmpty() || !(documents.firstElement() instanceof dm)) {
                return false;
            }

            dm doc = (dm)documents.get(0);
            if (doc.getNumberElements() <= 0 || !(doc.getFirstElement() instanceof ElMM)) {
                return false;
            }

            ElMM ds = (ElMM)doc.getFirstElement();
            if (ds.getPatient() == null) {
                return false;
            }

            return ds.getPatient().getVipStatus();
        } catch (Exception e) {
            LOGGER.error("Got an exception when trying to find if the published patient is VIP. (" + e + ")");
        }

        return false;
    }

    /**
     * Checking this may create and cache anonymization info as a side effect of getAnonymousInfo.
     */
    public boolean mustBeAnonymized() {
        return isAnonymizationForced() || (getAnonymousInfo() != null);
    }

    /**
     * Name of the publisher currently publishing this session.
     * 
     * @return The publisher name.
     */
    public String getPublisherName() {
        return publisherName;
    }

    /**
     * Sets the name of the publisher currently publishing this session.
     * 
     * @param publisherName The publisher name.
     */
    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

	public int getQueue() {
		return queue;
	}

	/**
	 * Read back through property code 600.
	 */
	public void setQueue(int queue) {
		this.queue = queue;
	}

	public MediaAuditInfo getAuditInfo() {
	    return auditInfo;
	}

    public String getMedicalNumber() {
        return medicalNumber;
    }

    /**
     * Only stored here; property 529 reads the number from the referring physician instead.
     */
    public void setMedicalNumber(String medicalNumber) {
        this.medicalNumber = medicalNumber;
    }

}
