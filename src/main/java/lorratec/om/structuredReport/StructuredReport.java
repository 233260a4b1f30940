/*
 * Holds the header attributes of a DICOM structured report and its content tree, filled from a
 * dicomHeader. createFromHeader picks the concrete class from the document type derived from the
 * SOP Class UID, then calls loadFromHeader. That method first runs loadPartiallyFromHeader, which
 * sets the class UID, type, instance UID, evidence list and predecessor list, then reads the
 * remaining attributes, flags and observers, and ends with the document tree. Getters only return
 * what the last load stored, and getReferencedUids flattens the evidence hierarchy into
 * ReferencedUid rows.
 */
package lorratec.om.structuredReport;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.model.DSRCodingSchemeIdentificationList;
import lorratec.om.structuredReport.model.DSRDocumentTree;
import lorratec.om.structuredReport.model.DSRSopInstanceReferenceList;
import lorratec.om.structuredReport.model.DSRVerifyingObservers;
import lorratec.om.structuredReport.types.DicomPersonName;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.properties.IPropertyObject;

public class StructuredReport implements IFunctionProperties {

    /**
     * One row per referenced instance, carrying the UIDs of the study and series that contain it;
     * built only by getReferencedUids, and its fields cannot be reassigned after construction.
     */
    public static class ReferencedUid implements IFunctionProperties {
        private final String studyUid;
        private final String seriesUid;
        private final String instanceUid;
        private final String sopClassUid;
        private final String sopClassUidName;

        public ReferencedUid(String studyUid, String seriesUid, String instanceUid, String sopClassUid, String sopClassUidName) {
            this.studyUid = studyUid;
            this.seriesUid = seriesUid;
            this.instanceUid = instanceUid;
            this.sopClassUid = sopClassUid;
            this.sopClassUidName = sopClassUidName;
        }

        public String getCategory() {
            return "ReferencedUid";
        }

        public String getInstanceUid() {
            return instanceUid;
        }

        public String getSeriesUid() {
            return seriesUid;
        }

        public String getSopClassUid() {
            return sopClassUid;
        }

        public String getStudyUid() {
            return studyUid;
        }

        public String getSopClassUidName() {
            return sopClassUidName;
        }
    }

    /**
     * Created in the constructor and filled by documentTree.read as the last step of
     * loadFromHeader.
     */
    private DSRDocumentTree documentTree;
    private String SOPClassUID; // (0008,0016)

    private String SOPInstanceUID; // (0008,0018)
    private String specificCharacterSet; // (0008,0005)
    private String instanceCreationDate; // (0008,0012)
    private String instanceCreationTime; // (0008,0013)
    private String instanceCreatorUID; // (0008,0014)
    private DSRCodingSchemeIdentificationList codingSchemeIdentification;

    private String studyInstanceUID; // (0020,000D)
    private String studyDate; // (0008,0020)
    private String studyTime; // (0008,0030)
    private String referringPhysiciansName; // (0008,0090)
    private String performingPhysiciansName; // (0008,1050)
    private String studyID; // (0020,0010)
    private String accessionNumber; // (0008,0050)
    private String studyDescription; // (0008,1030)
    private String seriesDescription; // (0008,103E)

    private String patientsName; // (0010,0010)
    private String patientID; // (0010,0020)
    private String patientsBirthDate; // (0010,0030)
    private String patientsSex; // (0010,0040)

    private String manufacturer; // (0008,0070)
    private String modality; // (0008,0060)
    private String seriesInstanceUID; // (0020,000E)
    private String seriesNumber; // (0020,0011)
    private String instanceNumber; // (0020,0013)
    /**
     * Integer code from Types.completionFlags; set only when the document type is not 6, otherwise
     * it stays 0.
     */
    private int completionFlag; // (0040,A491)
    private String completionFlagDescription; // (0040,A492)
    /**
     * Integer code from Types.documentVerifications; like completionFlag it stays 0 for document
     * type 6.
     */
    private int verificationFlag; // (0040,A493)
    private String contentDate; // (0008,0023)
    private String contentTime; // (0008,0033)
    /**
     * Read from the header only for document types other than 6.
     */
    private DSRVerifyingObservers verifyingObservers = new DSRVerifyingObservers();

    /**
     * Each reference list gets a constructor argument that is the decimal form of the hex value in
     * its trailing comment.
     */
    private DSRSopInstanceReferenceList predecessorDocuments =
            new DSRSopInstanceReferenceList(4236128); // 0x0040A360

    private DSRSopInstanceReferenceList identicalDocuments =
            new DSRSopInstanceReferenceList(4236581); // 0x0040A525

    private DSRSopInstanceReferenceList currentRequestedProcedureEvidence =
            new DSRSopInstanceReferenceList(4236149); // 0x0040A375

    /**
     * Code from Types.documentTypes for SOPClassUID; both load methods compare it with 6 to skip
     * the attributes that a key object note does not read.
     */
    private int documentType;

    /**
     * Kept so getHeader can hand back the source; null until a load method runs.
     */
    private dicomHeader header;

    /**
     * Protected so instances come from createFromHeader or a subclass such as KeyObjectNotes; the
     * reference lists and observers are already built by their field initialisers.
     */
    protected StructuredReport() {
        documentTree = new DSRDocumentTree();
        codingSchemeIdentification = new DSRCodingSchemeIdentificationList();
    }

    /**
     * Reads only what identifies the document and its evidence; returns false and logs the class
     * UID when Types.documentTypes rejects the derived type, leaving the instance UID and the
     * lists unread.
     */
    public boolean loadPartiallyFromHeader(dicomHeader header) {
        // Stored before validation, so getHeader returns this header even when the type check
        // fails.
        this.header = header;
        SOPClassUID = header.getTLVString(524310);

        // check if this is a valid SR document type
        documentType = Types.documentTypes.getType(SOPClassUID);
        if ( !Types.documentTypes.isValid(documentType)) {
            System_Out_Display.addSaveMsg("Invalid SR SOPClassUid:" + SOPClassUID);
            return false;
        }
        SOPInstanceUID = header.getTLVString(524312);
        // Evidence is read for every accepted type, key object notes included.
        currentRequestedProcedureEvidence.read(header);
        // type 6 is the key object note
        if (documentType != 6) {
            predecessorDocuments.read(header);
        }
        return true;

    }

    /**
     * Full load; returns false only when documentTree.read fails. It relies on
     * loadPartiallyFromHeader having set documentType, which the checks below and the tree read
     * use.
     */
    public boolean loadFromHeader(dicomHeader header) {
        loadPartiallyFromHeader(header);
        specificCharacterSet = header.getTLVString(524293);
        instanceCreationDate = header.getTLVString(524306);
        instanceCreationTime = header.getTLVString(524307);
        instanceCreatorUID = header.getTLVString(524308);
        codingSchemeIdentification.read(header);
        studyInstanceUID = header.getTLVString(2097165);
        studyDate = header.getTLVString(524320);
        studyTime = header.getTLVString(524336);
        referringPhysiciansName = header.getTLVString(524432);
        performingPhysiciansName = header.getTLVString(528464);
        studyID = header.getTLVString(2097168);
        accessionNumber = header.getTLVString(524368);
        studyDescription = header.getTLVString(528432);
        seriesDescription = header.getTLVString(528446);
        patientsName = header.getTLVString(1048592);
        patientID = header.getTLVString(1048608);
        patientsBirthDate = header.getTLVString(1048624);
        patientsSex = header.getTLVString(1048640);

        manufacturer = header.getTLVString(524400);
        modality = header.getTLVString(524384);
        seriesInstanceUID = header.getTLVString(2097166);
        seriesNumber = header.getTLVString(2097169);
        instanceNumber = header.getTLVString(2097171);
        contentDate = header.getTLVString(524323);
        contentTime = header.getTLVString(524339);
        // For document type 6 the completion, verification and observer attributes are not read,
        // so those fields keep their defaults.
        if (documentType != 6) {
            String completionFlagString = header.getTLVString(4236433);
            // Flag strings become integer codes here; getCompletionFlagName and
            // getVerificationFlagName turn the codes back into names.
            completionFlag = Types.completionFlags.getType(completionFlagString);
            completionFlagDescription = header.getTLVString(4236434);
            String verificationFlagString = header.getTLVString(4236435);
            verifyingObservers.read(header, 4235379); // (0040,A073)
            verificationFlag = Types.documentVerifications.getType(verificationFlagString);
        }
        identicalDocuments.read(header);
        // Read last because it needs documentType; a failure here makes createFromHeader return
        // null.
        if ( !documentTree.read(header, documentType)) {
            return false;
        }
        return true;
    }

    public DSRDocumentTree getDocumentTree() {
        return documentTree;
    }

    public DSRSopInstanceReferenceList getIdenticalDocuments() {
        return identicalDocuments;
    }

    public String getInstanceCreationDate() {
        return instanceCreationDate;
    }

    public String getInstanceCreationTime() {
        return instanceCreationTime;
    }

    public String getInstanceCreatorUID() {
        return instanceCreatorUID;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModality() {
        return modality;
    }

    public String getPatientID() {
        return patientID;
    }

    public String getPatientsBirthDate() {
        return patientsBirthDate;
    }

    /**
     * Wraps the raw name string in a new DicomPersonName on every call.
     */
    public DicomPersonName getPatientsName() {
        return new DicomPersonName(patientsName);
    }

    public String getPatientsSex() {
        return patientsSex;
    }

    public DSRSopInstanceReferenceList getPredecessorDocuments() {
        return predecessorDocuments;
    }

    public String getReferringPhysiciansName() {
        return referringPhysiciansName;
    }

    public String getPerformingPhysiciansName() {
        return performingPhysiciansName;
    }

    public String getSeriesDescription() {
        return seriesDescription;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public String getStudyID() {
        return studyID;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public int getVerificationFlag() {
        return verificationFlag;
    }

    /**
     * Name derived from the stored code; for a type 6 document that code is the default 0.
     */
    public String getVerificationFlagName() {
        return Types.documentVerifications.getName(getVerificationFlag());
    }

    /**
     * The report serves as its own property object.
     */
    public IPropertyObject getPropertiesObject() {
        return this;
    }

    /**
     * @see lorratec.util.properties.IFunctionProperties#getCategory()
     */
    public String getCategory() {
        return "SR";
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public DSRCodingSchemeIdentificationList getCodingSchemeIdentification() {
        return codingSchemeIdentification;
    }

    public int getCompletionFlag() {
        return completionFlag;
    }

    public String getCompletionFlagName() {
        return Types.completionFlags.getName(getCompletionFlag());
    }

    public String getCompletionFlagDescription() {
        return completionFlagDescription;
    }

    public String getContentDate() {
        return contentDate;
    }

    public String getContentTime() {
        return contentTime;
    }

    /**
     * Formatted through Types.formatDicomDate on each call; getContentDate gives the raw value.
     */
    public String getFormatedContentDate() {
        return Types.formatDicomDate(contentDate);
    }

    public String getFormatedContentTime() {
        return Types.formatDicomTime(contentTime);
    }

    public DSRSopInstanceReferenceList getCurrentRequestedProcedureEvidence() {
        return currentRequestedProcedureEvidence;
    }

    public String getDocumentTypeName() {
        return Types.documentTypes.getName(documentType);
    }

    public int getDocumentType() {
        return documentType;
    }

    /**
     * Returns the vector held by the observers object without copying it here.
     */
    public Vector getVerifyingObservers() {
        return verifyingObservers.getObservers();
    }

    /**
     * Walks the evidence list from studies to series to instances and adds one ReferencedUid per
     * instance, copying the enclosing study and series UIDs onto each. For example, one study with
     * two series holding 3 and 1 instances yields 4 rows. An empty study list gives an empty
     * vector.
     */
    public Vector getReferencedUids() {
        Vector result = new Vector();
        // Goes through the getter, so an overriding subclass supplies the list walked here.
        DSRSopInstanceReferenceList currentRequestedProcedureEvidence = getCurrentRequestedProcedureEvidence();
        Vector studyList = currentRequestedProcedureEvidence.getStudyList();
        for (int i = 0; i < studyList.size(); i++) {
            DSRSopInstanceReferenceList.StudyStruct study = (DSRSopInstanceReferenceList.StudyStruct) studyList.elementAt(i);
            Vector seriesList = study.getSeriesList();
            for (int j = 0; j < seriesList.size(); j++) {
                DSRSopInstanceReferenceList.SeriesStruct series = (DSRSopInstanceReferenceList.SeriesStruct) seriesList.elementAt(j);
                Vector instanceList = series.getInstanceList();
                for (int k = 0; k < instanceList.size(); k++) {
                    DSRSopInstanceReferenceList.InstanceStruct element = (DSRSopInstanceReferenceList.InstanceStruct) instanceList.elementAt(k);
                    result.addElement(new ReferencedUid(study.getStudyUID(), series.getSeriesUID(), element.getInstanceUid(), element
                            .getSopClassUid(), element.getSopClassUidName()));
                }
            }
        }
        return result;
    }

    /**
     * Reads the SOP Class UID before loading to choose KeyObjectNotes for type 6 or the base class
     * otherwise, then loads fully. Returns null when loadFromHeader reports failure, so callers
     * must check the result.
     */
    public static StructuredReport createFromHeader(dicomHeader header) {
        StructuredReport sr;
        String SOPClassUID = header.getTLVString(524310);
        // type 6 is the key object note
        if (6 == Types.documentTypes.getType(SOPClassUID)) {
            sr = new KeyObjectNotes();
        } else {
            sr = new StructuredReport();
        }
        if (sr.loadFromHeader(header)) {
            return sr;
        } else {
            return null;
        }
    }

    public dicomHeader getHeader() {
        return header;
    }
}
