/*
 * Models the stored header of one element of a document: its coded bytes, file URL and backup URL,
 * recipients and their read state, a bracketed status string, report workflow data, notes and
 * messages, and DICOM-related attributes. Persistence runs through writeToOOS and fillFromOIS,
 * which must write and read the same fields in the same order between the sBEH and eBEH tags;
 * createFromOIS reads the element type first and picks the concrete class to fill. saveCoded
 * places the coded version in an em directory as <id>.tme, either by writing the in-memory blob,
 * copying an existing file or generating it. Numeric property codes passed to getPropertyValue,
 * getFormattedPropertyValue and getPropertyType drive the browser cells, several of which are
 * built by the nested CellInfo classes. Static helpers merge and split status strings and group
 * documents by study.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.community.enums.CommunityStatus;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DefaultComplexCellInfo;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.notes.INote;
import lorratec.notes.MessagesPermission;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.dicomStudy;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.util.Condition;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Header for a single element coded on the disk
 */
public abstract class basicElHeader
        extends basicHeader
        implements ElHeader {
    /**
     * Shared logger, used by the disk checks in checkURLandFileOnDisk and isLocalOrCache when
     * storage is full or a cached file has the wrong length.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Fixed serial version so the Java serialization hooks writeObject and readObject keep
     * accepting streams written before the class changed.
     */
    static final long serialVersionUID = 87654321L;
    /**
     * Set once by the constructor and never changed; property 104 shows it through
     * Language.translate, so it doubles as the display name of the element kind.
     */
    private final String elementType;

    /**
     * Stored in the stream as a string made by util_2.getStringFromCalendar with format 0;
     * copyFrom clones the source Calendar so the two headers never share it.
     */
    private Calendar mCreationDate = null;
    /**
     * Null until getRecipients or addRecipient first needs it, then a Vector; each entry holds a
     * user address and a read-state byte used by thisElementReadState.
     */
    private List<ElUserAccess> mRecipients = null;
    /**
     * The whole coded version of the element, ready to be stored
     */
    private byte[] mBlob = null;
    /**
     * Size of "mBlob" after being coded
     */
    private long mFinalBlobSize = -1;
    /**
     * Pointer on the docMM containing the element
     */
    private DocMM mReferenceDoc = null;
    /**
     * Set through setInstantiated and reset to false by finish, together with the DocMM reference.
     */
    private boolean mInstantiated = false;

    /**
     * Specifies that no more version different from the original version (DICOM or others)
     * will be generated for this element.
     */
    private boolean mNoMoreCodedVersion = false;
    /**
     * Backup url for the coded element; for a SERVER backup it looks like
     * "SERVER:"+ServerName+":"+DocumentIdentifier
     */
    private String mUrlBackup = null;

    /**
     * Status represents the status of the element in TMS (published on medium, archived
     * on medium, multi frames, etc.)
     * possible values include:
     * [MPHASE] : multiphase exam
     * [MEASR]  : document with measures
     */
    private String mStatus = null;

    /* Possible values for the report status */
    public static final int REPORT_UNKNOWN = 0;
    /**
     * Report codes are stored as plain ints; getReportDisplayableValue and getReportStatusString
     * have no dedicated text for REPORT_UNKNOWN or REPORT_CANCELLED_VIEW_ONLY, so both land in
     * their default branches.
     */
    public static final int REPORT_NONE = 1;
    public static final int REPORT_TO_BE_DONE = 2;
    public static final int REPORT_BUSY = 3;
    public static final int REPORT_DONE = 4;
    public static final int REPORT_TYPED = 5;
    public static final int REPORT_DRAFT = 6; // Report saved but not yet done
    public static final int REPORT_SENT_TO_TYPIST = 7;
    /** Report cancelled, but document can still be viewed **/
    public static final int REPORT_CANCELLED_VIEW_ONLY = 8;

    /**
     * Starts at REPORT_NONE; writeToOOS writes it only for streaming methods 1 and 2 and writes 0
     * otherwise, so a reader of such a stream gets REPORT_UNKNOWN.
     */
    private int reportStatus = REPORT_NONE;
    /**
     * The report doctor, comment and date are copied by reference in copyFrom and written as whole
     * objects only for streaming methods 1 and 2; other methods write null, an empty string and
     * null in their slots.
     */
    private ReportDoctor reportDoctor = null;
    private String reportComment = null;
    private Calendar reportDate = null;
    
    /**
     * Written as its status string and rebuilt with CommunityStatus.get on reading; a null status
     * is written as null and read back as null.
     */
    private CommunityStatus communityStatus;


    /**
     * Created lazily by getLabels; neither writeToOOS nor copyFrom in this class touches it, so
     * labels do not travel with a copy or a stream written here.
     */
    protected LabelList labels;

    /**
     * Deduplicated by note id in addNote; add, remove and set lock on this list object, and
     * fillFromOIS swaps in a fresh list before reading notes back.
     */
    private List<Note> notes = new ArrayList<>();

    /**
     * Same rules as the note list: duplicates by id are refused, and readers get an unmodifiable
     * view from getNoteMessages.
     */
    private List<NoteMessage> noteMessages = new ArrayList<>();

    private PathologyInformation pathology = null;

    /**
     * Carried as a long, written and read as a Long, and exposed raw as property 161 and formatted
     * as "CRC: value".
     */
    private long contentCRC = 0;
    /**
     * Written as its string value and rebuilt with PhotometricInterpretation.fromString;
     * DicomUtilities also consults the element for the video label of property 104.
     */
    private PhotometricInterpretation photometricInterpretation = null;

    /**
     * toStringBEH masks this value with asterisks when VIP data may not be shown.
     */
    private String filterName = null;

    /**
     * Exposed as property 198 and shown as Unknown when null.
     */
    private String dicomStudyId;


    /**
     * Written as its getValue() string and rebuilt with MammoModality.get on reading.
     */
    private MammoModality mammoClassification;

    /**
     * Written and read as a plain string; exposed as property 167.
     */
    private String indexName;

    /**
     * Shown as property 177; the formatted value prints a translated Unknown when null.
     */
    private String site = null;

    /**
     * Shown as property 178; the formatted value prints a translated Unknown when null.
     */
    private String technician = null;

    /**
     * -1 means unknown: incDicomHeaderSize starts counting from the first increment in that case,
     * and the formatted property 180 prints Unknown instead of a size.
     */
    private long dicomHeaderSize = -1;


    // constructor
    /**
     * @param elementType String
     */
    public basicElHeader(String elementType) {
        // The type is fixed for the life of the object; copyFrom does not change it, so a copy
        // keeps the type given to its own constructor.
        this.elementType = elementType;
    }

    // copy
    /**
     * @param bel basicElHeader
     */
    public void copyFrom(basicElHeader bel) {
        // Copies the base fields first, then every field this class carries; recipients, notes and
        // messages are appended to what this object already holds rather than replacing it, so
        // copying into a fresh object gives an exact list copy.
        super.copyFrom(bel);
        setFinalBlobSize(bel.getFinalBlobSize());
        if (bel.getCreationDate() != null) {
            // bel.getCreationDate() should never be null, but there are cases...
            setCreationDate((Calendar) bel.getCreationDate().clone());
        }

        // The blob goes through util_2.cloneByteArray rather than being assigned, and the backup
        // URL string is shared.
        setByteArray(util_2.cloneByteArray(bel.getByteArray()));
        setBackupURL(bel.getBackupURL());

        int numberOfRecipients = -1;    // stays -1 when the source has no recipient list
        if (bel.getRecipients() != null)
            numberOfRecipients = bel.getRecipients().size();
        for (int i = 0; i < numberOfRecipients; i++) {
            // Each recipient is copied with ElUserAccess.copy before being appended, so read-state
            // changes on the copy do not reach the source header.
            ElUserAccess eua = ElUserAccess.copy(bel.getRecipients().get(i));
            addRecipient(eua);
        }
        setNoMoreCodedVersion(bel.getNoMoreCodedVersion());
        setStatus(bel.getStatus());
        // These four report fields are assigned by reference: the Calendar reportDate is shared
        // with bel, unlike the creation date, which is cloned above.
        this.reportStatus = bel.reportStatus;
        this.reportComment = bel.reportComment;
        this.reportDoctor = bel.reportDoctor;
        this.reportDate = bel.reportDate;
        setContentCRC(bel.getContentCRC());
        setPhotometricInterpretation(bel.getPhotometricInterpretation());
        setPathology(bel.getPathology());
        setSite(bel.getSite());
        setTechnician(bel.getTechnician());
        setFilterName(bel.getFilterName());
        setDicomStudyId(bel.getDicomStudyId());
        setIndexName(bel.getIndexName());
        setMammoClassification(bel.getMammoClassification());
        setDicomHeaderSize(bel.getDicomHeaderSize());
        setCommunityStatus(bel.getCommunityStatus());
        // Notes and messages are cloned one by one; addNote and addNoteMessage skip ids already
        // present, and a CloneNotSupportedException is logged and ends the copying of whatever
        // notes and messages remain.
        try {
            for (Note note : bel.getNotes()) {
                this.addNote(note.clone());
            }
            for (NoteMessage note : bel.getNoteMessages()) {
                this.addNoteMessage(note.clone());
            }
        } catch (CloneNotSupportedException e) {
            System_Out_Display.addSaveError(e);
        }
    }

    /**
     * @return String
     */
    public final String getElementType() {
        return this.elementType;
    }

    /**
     * isCorrect.
     *
     * @return true if it is correct
     */
    @Override
    public boolean isCorrect() {
        // The && binds tighter than ||, so the element passes when the base check holds and it is
        // either a header without a blob or a content element; a header still holding a blob
        // fails.
        boolean correct = super.isCorrect();
        correct = correct && (isHeader() && mBlob == null || isContent());
        return correct;
    }

    // get the coded version for the Element
    /**
     * @return byte []
     */
    public byte[] getByteArray() {
        return mBlob;
    }

    // put the coded version for the Element
    /**
     * @param byteArray byte []
     */
    public void setByteArray(
            byte[] byteArray) {
        // Keeps the caller's array itself; saveCoded later writes exactly these bytes when the
        // blob is present and generation is not forced.
        mBlob = byteArray;
    }

    /**
     * With the blob gone, the next saveCoded skips the direct write and falls back to copying the
     * URL file or generating a new coded version.
     */
    public void clearByteArray() {
        mBlob = null;
    }

    /**
     * Specifies that no more version different from the original version (DICOM or others)
     * will be generated for this element.
     *
     * @param noMoreCodedVersion boolean
     */
    public void setNoMoreCodedVersion(boolean noMoreCodedVersion) {
        this.mNoMoreCodedVersion = noMoreCodedVersion;
    }

    /**
     * If no more version different from the original version (DICOM or others)
     * will be generated for this element.
     *
     * @return noMoreCodedVersion boolean
     */
    public boolean getNoMoreCodedVersion() {
        return this.mNoMoreCodedVersion;
    }

    //  delete the  byteArray  on disk
    /**
     * @return boolean
     */
    public boolean deleteByteArrayOnDisk() {
        // Returns true when the URL resolves to no file, since there is nothing to delete. A
        // read-only file makes FileRO throw, which lands in the catch; every failure is logged
        // with the element id and URL and returns false, and the URL itself is left unchanged in
        // all cases.
        FileRO f = null;
        try {
            f = StorageUtilities.getFileFromUrl(this.getUrl());
            if (f == null)
                return true;
            FileRO.throwIOExceptionIfReadOnly(f, this.getUrl());
            if(!f.delete()){
                System_Out_Display.addSaveError("basicElHeader.deletebyteArrayOnDisk: element [" + this.getId() +
                        "] : url = [" + this.getUrl() + "] : File.delete returned false");
                f = null;
                return false ;
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError("basicElHeader.deletebyteArrayOnDisk: element [" + this.getId() +
                    "] : url = [" + this.getUrl() + "] : " + e.toString());
            f = null;
            return false;
        }
        f = null;
        return true;
    }

    // get the finalBlobSize
    /**
     * @return long
     */
    @Override
    public long getFinalBlobSize() {
        return mFinalBlobSize;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getDicomStudyId() {
        return dicomStudyId;
    }

    public MammoModality getMammoClassification() {
        return mammoClassification;
    }

    // put the filterName
    /**
     * @param filterName String
     */
    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setDicomStudyId(String dicomStudyId) {
        this.dicomStudyId = dicomStudyId;
    }

    public void setMammoClassification(MammoModality mammoClassification) {
        this.mammoClassification = mammoClassification;
    }
    
    public String getSite() {
        return this.site;
    }

    /**
     * Site is opened as string.
     * Site which hold the modality
     *
     * @param site the site to set
     */
    public void setSite(String site) {
        this.site = site;
    }

    public String getTechnician() {
        return this.technician;
    }

    /**
     * technician is opened as string.
     * technician which hold the modality
     *
     * @param technician the technician to set
     */
    public void setTechnician(String technician) {
        this.technician = technician;
    }

    /**
     * @return long
     */
    @Override
    public long getDicomHeaderSize() {
        return dicomHeaderSize;
    }

    /**
     * @param dicomHeaderSize long
     */
    public void setDicomHeaderSize(long dicomHeaderSize) {
        this.dicomHeaderSize = dicomHeaderSize;
    }

    /**
     * @param dicomHeaderSizeIncrement long
     */
    public void incDicomHeaderSize(long dicomHeaderSizeIncrement) {
        // Example: from -1, an increment of 300 gives 300 rather than 299; a further increment of
        // 200 then gives 500.
        if (dicomHeaderSize == -1) {
            dicomHeaderSize = dicomHeaderSizeIncrement;
        } else
            dicomHeaderSize += dicomHeaderSizeIncrement;
    }

    /**
     * @param reportValue int
     * @return String
     */
    public static String getReportDisplayableValue(int reportValue) {
        // Maps a report code to fixed English text without translation; codes without a case, such
        // as 8, come back as "Unknown (8)".
        switch (reportValue) {
            case REPORT_NONE:
                return "None";
            case REPORT_TO_BE_DONE:
                return "Assigned";
            case REPORT_BUSY:
                return "Busy";
            case REPORT_DONE:
                return "Done";
            case REPORT_TYPED:
                return "Typed";
            case REPORT_DRAFT:
                return "Draft";
            case REPORT_SENT_TO_TYPIST:
                return "Sent to typist";
            default:
                return "Unknown (" + reportValue + ")";
        }
    }

    /**
     * put the finalBlobSize
     *
     * @param finalBlobSize long
     */
    public void setFinalBlobSize(long finalBlobSize) {
        mFinalBlobSize = finalBlobSize;
    }

    /**
     * put the status
     *
     * @param status String
     */
    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * Appends the token only when the current status does not already contain it, through the
     * static addStatus.
     */
    public void addStatus(String newStatus) {
        this.mStatus = addStatus(this.mStatus, newStatus);
    }

    /**
     * Strips every copy of the given token text from the current status through the static
     * removeStatus.
     */
    public void removeStatus(String statusToRemove) {
        this.mStatus = removeStatus(this.mStatus, statusToRemove);
    }

    /**
     * @param status1   String
     * @param newStatus String
     * @return String
     */
    private static String addStatus(
            String status1,
            String newStatus) {
        // Null inputs pass the other side through, and a token already present as a substring is
        // not added twice. Example: "[A]" plus "[B]" gives "[A][B]", and adding "[B]" again leaves
        // "[A][B]".
        if (newStatus == null)
            return status1;
        if (status1 == null)
            return newStatus;
        if (status1.contains(newStatus))
            return status1;
        return status1 + newStatus;
    }

    // get the status
    /**
     * @return String
     */
    public String getStatus() {
        return mStatus;
    }

    public boolean isMultiPhaseDocument() {
        // A plain substring test, so the token may sit anywhere among the other bracketed
        // statuses.
        if (mStatus == null || mStatus.isEmpty())
            return false;
        return mStatus.contains("[MPHASE]");
    }

    public boolean hasMeasureOnDocument() {
        if (mStatus == null || mStatus.isEmpty())
            return false;
        return mStatus.contains("[MEASR]");
    }

    /**
     * @param status String
     */
    public void setArchivingStatus(String status) {
        this.mStatus = setArchivingStatus(this.mStatus, status);
    }

    /**
     * @param originalStatus String
     * @param status         String
     * @return String
     */
    public static String setArchivingStatus(String originalStatus, String status) {
        // The old archiving token is removed and the merged one appended at the end. Example:
        // original "[TMPNO]" and status "[ARCHD]": no old token, so s stays "[TMPNO]", the merge
        // returns "[ARCHD]", giving "[TMPNO][ARCHD]". With both inputs null the result is the text
        // "null", which updateStatus filters out.
        String origAS = getArchivingStatus(originalStatus);
        String s = (origAS == null) ? originalStatus : StringUtilities.replace(originalStatus, origAS, "");
        return (s != null ? s : "") + getBiggestArchivingStatus(origAS, status);
    }

    /**
     * @param newStatus String
     */
    public void setPublishingStatus(String newStatus) {
        this.mStatus = setPublishingStatus(this.mStatus, newStatus);
    }

    /**
     * @param originalStatus String
     * @param newStatus      String
     * @return String
     */
    public static String setPublishingStatus(String originalStatus, String newStatus) {
        // Null inputs return the other side untouched. The old publishing token is removed first;
        // getPublishingStatus never returns null, so ops is always set, and when the original has
        // no token the default "[TMPNO]" is absent and result keeps the original text.
        String result = null;
        if (originalStatus == null)
            return newStatus;
        if (newStatus == null)
            return originalStatus;
        String ops = getPublishingStatus(originalStatus);
        if (ops != null)
            result = StringUtilities.replace(originalStatus, ops, "");
        else
            result = originalStatus;
        // Priority is [TMPPT] over [TMPER] over [TMPNO], taking either side. Example: original
        // "[NARCH][TMPER]" with new "[TMPPT]" leaves "[NARCH]" and appends "[TMPPT]"; original
        // "[NARCH]" with new "[TMPER]" gives "[NARCH][TMPER]".
        if (ops.equals("[TMPPT]") || newStatus.equals("[TMPPT]"))
            return result + "[TMPPT]";
        else if (ops.equals("[TMPER]") || newStatus.equals("[TMPER]"))
            return result + "[TMPER]";
        else
            return result + "[TMPNO]";
    }

    /**
     * @return String
     */
    public String getArchivingStatus() {
        return getArchivingStatus(this.mStatus);
    }

    /**
     * @param status String
     * @return String
     */
    public static String getArchivingStatus(String status) {
        // Checks run in the order ARCHD, ARCHG, NARCH, TBARC and the first hit wins, so
        // "[NARCH][ARCHD]" reports "[ARCHD]"; a status without any of these, or null, gives null.
        if (status != null) {
            if (status.contains("[ARCHD]"))
                return "[ARCHD]";
            else if (status.contains("[ARCHG]"))
                return "[ARCHG]";
            else if (status.contains("[NARCH]"))
                return "[NARCH]";
            else if (status.contains("[TBARC]"))
                return "[TBARC]";
        }
        return null;
    }

    /**
     * @return String
     */
    String getPublishingStatus() {
        return getPublishingStatus(mStatus);
    }

    /**
     * @param status String
     * @return String
     */
    public static String getPublishingStatus(String status) {
        // [TMPER] is tested before [TMPPT], so a status carrying both reports the error; with
        // neither, or null, the result is "[TMPNO]", never null.
        if (status != null) {
            if (status.contains("[TMPER]"))
                return "[TMPER]";
            else if (status.contains("[TMPPT]"))
                return "[TMPPT]";
        }
        return "[TMPNO]";
    }

    /**
     * @param s1 String
     * @param s2 String
     * @return String
     */
    public static String updateStatus(String s1, String s2) {
        // Merges two full status strings: the archiving and publishing tokens of each are
        // extracted and combined, the other tokens of s2 are appended to those of s1, and the
        // merged archiving and publishing tokens are added last.
        String as1 = getArchivingStatus(s1);
        String as2 = getArchivingStatus(s2);
        String ps1 = getPublishingStatus(s1);
        String ps2 = getPublishingStatus(s2);

        String as = setArchivingStatus(as1, as2);
        String ps = setPublishingStatus(ps1, ps2);

        // Both inputs are stripped of their archiving and publishing tokens so only the free
        // tokens remain. Example: s1 "[TMPNO][NARCH][A]" and s2 "[TMPPT][B]" leave "[A]" and
        // "[B]"; the merged tokens are "[NARCH]" and "[TMPPT]", giving "[A][B][NARCH][TMPPT]".
        String st1 = s1 == null ? "" : s1;
        if (as1 != null)
            st1 = StringUtilities.replace(st1, as1, "");
        if (ps1 != null)
            st1 = StringUtilities.replace(st1, ps1, "");

        String st2 = s2 == null ? "" : s2;
        if (as2 != null)
            st2 = StringUtilities.replace(st2, as2, "");
        if (ps2 != null)
            st2 = StringUtilities.replace(st2, ps2, "");

        List<String> statuses2 = getStatuses(st2);
        for (String aStatuses2 : statuses2) {
            st1 = addStatus(st1, aStatuses2);
        }
        // The text "null" appears when setArchivingStatus was given two nulls and appends a null;
        // it is filtered here so it never enters the status.
        if (as != null && !"null".equals(as))
            st1 = addStatus(st1, as);
        if (ps != null && !"null".equals(ps))
            st1 = addStatus(st1, ps);

        // A token "[X]" cancels any "[!X]" in the same status: the negative entry is blanked in
        // the list, and only then is the list turned back into a string, so the result is
        // unchanged when nothing is cancelled.
        List<String> statuses = getStatuses(st1);
        boolean changing = false;
        for (int i = 0; i < statuses.size(); i++) {
            String stat = statuses.get(i);
            if (stat != null && stat.startsWith("[") && stat.endsWith("]")) {
                String negativeStat = "[!" + stat.substring(1, stat.length() - 1) + "]";
                int posOfNegStat = statuses.indexOf(negativeStat);
                if (posOfNegStat != -1) {
                    statuses.set(posOfNegStat, "");
                    changing = true;
                }

            }
        }
        if (changing) {
            st1 = VectorUtilities.toString(statuses, "");
        }
        return st1;
    }

    /**
     * @param s1              String
     * @param statusToRemove  String
     * @return String
     */
    public static String removeStatus(String s1, String statusToRemove) {
        // Uses StringUtilities.replace with an empty replacement, so the token text is stripped
        // wherever it occurs in s1.
        return StringUtilities.replace(s1, statusToRemove, "");
    }

    // get the creation date
    /**
     * @return Calendar
     */
    public Calendar getCreationDate() {
        return mCreationDate;
    }

    // put the creation date
    /**
     * @param creationDate Calendar
     */
    public void setCreationDate(Calendar creationDate) {
        mCreationDate = creationDate;
    }

    /**
     * put the URL
     *
     * @param url String
     */
    public void setBackupURL(String url) {
        mUrlBackup = url;
    }

    // get the Backup URL
    /**
     * @return String
     */
    public String getBackupURL() {
        return mUrlBackup;
    }

    /**
     * get recipients for the current Element
     *
     * @return mRecipients recipients vector
     */
    public List<ElUserAccess> getRecipients() {
        // Never returns null: the first call creates an empty Vector and keeps it in the field, so
        // callers may add to the returned list directly.
        if (mRecipients == null)
            mRecipients = new Vector<>();
        return mRecipients;
    }

    /**
     * set recipients
     *
     * @param recipients recipients vector
     */
    public void setRecipients(
            List<ElUserAccess> recipients) {
        // Stores the caller's list itself, so later changes made through either reference are seen
        // by both.
        mRecipients = recipients;
    }

    /**
     * adds a recipient
     *
     * @param recipient {@link ElUserAccess} possessed by the user
     * <p/>
     */
    public void addRecipient(ElUserAccess recipient) {
        if (mRecipients == null)
            mRecipients = new Vector<>();
        mRecipients.add(recipient);
    }

    /**
     * adds a recipient if not already is existing
     *
     * @param user {@link String} equal to the  recipient {@link ElUserAccess}UserTmAddress
     * <p/>
     */
    public void addRecipient(String user) {
        // Adds a recipient by address unless one already matches. Example: an existing entry
        // "user1" without a server part and a new address "user1@srvA" match by the part before
        // '@'; the old entry is replaced in place by the full address rather than duplicated.
        List<ElUserAccess> recipients = getRecipients();
        ElUserAccess eua = new ElUserAccess();
        eua.setUserTmAddress(user);
        if (recipients == null)
            addRecipient(eua);
        for (int i = 0; i < recipients.size(); i++) {
            ElUserAccess e = recipients.get(i);
            // Addresses are compared ignoring case, so "User1@SrvA" and "user1@srva" count as the
            // same recipient and nothing is added.
            if (StringUtils.equalsIgnoreCase(e.getUserTmAddress(), user))
                return;
            if (e.getUserTmAddress() != null &&
                    !e.getUserTmAddress().contains("@")) { // existing recipient stored without server part
                // An incoming address without '@' cannot be matched against a server-less entry by
                // prefix, so only the exact comparison above applies to it.
                int index = user.indexOf('@');
                if (index == -1)
                    continue;
                if (e.getUserTmAddress().equalsIgnoreCase(user.substring(0, index))) {
                    // The replacement keeps the recipient's position in the list, but the new
                    // entry starts from a fresh ElUserAccess, so the old entry's read state is not
                    // carried over.
                    recipients.set(i, eua);
                    return;
                }
            }
        }

        addRecipient(eua);
    }

    // set the docMM containing this element
    /**
     * @param doc DocMM
     */
    public void setDmRef(DocMM doc) {
        // Set while the element belongs to a DocMM; finish clears it, and property 171 uses its id
        // before falling back to the element id.
        mReferenceDoc = doc;
    }

    // get the docMM containing this element
    /**
     * @return doc DocMM
     */
    @Override
    public DocMM getDmRef() {
        return mReferenceDoc;
    }

    // instanciation status
    /**
     * @return boolean
     */
    public boolean isInstantiated() {
        return mInstantiated;
    }

    // set the instantiation status
    /**
     * @param pInstantiated boolean
     */
    @Override
    public void setInstantiated(boolean pInstantiated) {
        mInstantiated = pInstantiated;
    }

    /**
     * @return String
     */
    public String getReportComment() {
        return reportComment;
    }

    /**
     * @param reportComment String
     */
    public void setReportComment(String reportComment) {
        this.reportComment = reportComment;
    }

    /**
     * @return Calendar
     */
    public Calendar getReportDate() {
        return reportDate;
    }

    /**
     * @param reportDate Calendar
     */
    public void setReportDate(Calendar reportDate) {
        this.reportDate = reportDate;
    }

    /**
     * @return ReportDoctor
     */
    public ReportDoctor getReportDoctor() {
        return reportDoctor;
    }

    /**
     * @param reportDoctor ReportDoctor
     */
    public void setReportDoctor(ReportDoctor reportDoctor) {
        this.reportDoctor = reportDoctor;
    }

    /**
     * @return int
     */
    public int getReportStatus() {
        return reportStatus;
    }

    /**
     * @param reportStatus int
     */
    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }

    public CommunityStatus getCommunityStatus() {
        return communityStatus;
    }

    public void setCommunityStatus(CommunityStatus communityStatus) {
        this.communityStatus = communityStatus;
    }

    //  FUNCTIONS TO ALLOW BACKWARD COMPATIBILITY WHEN READING AN EXISTING OBJECT USING A... FORMER EXISTING VERSION
    //  INSTEAD OF THE CURRENT ONE!
    //
    // retrieves the version tag
    /**
     * @param file File
     * @return String
     */
    public static String getOldVersionName(
            File file) {
        // Reads only the leading version tag of a gzip-compressed Java-serialized file; any
        // failure is logged and returns null.
        InputStream in = null;
        GZIPInputStream gzipIn = null;
        ObjectInputStream ois = null;
        String thisVersion = null;
        try {
            in = new SentinelFileInputStream(file);
            gzipIn = new GZIPInputStream(in);
            ois = new ObjectInputStream(gzipIn);

            // The first object in such a file is expected to be the version string; a different
            // type fails the cast and takes the error path.
            thisVersion = (String) ois.readObject();

            try {
                ois.close();
            } catch (Exception ignored) {
            }
            try {
                gzipIn.close();
            } catch (Exception ignored) {
            }
            try {
                in.close();
            } catch (Exception ignored) {
            }

            return thisVersion;
        } catch (Exception e) {
            // Each close sits in its own try so that a stream still null, because the failure came
            // before it was opened, or a failing close does not prevent closing the others.
            try {
                ois.close();
            } catch (Exception ignored) {
            }
            try {
                gzipIn.close();
            } catch (Exception ignored) {
            }
            try {
                in.close();
            } catch (Exception ignored) {
            }

            System_Out_Display.addSaveError
                    ("em.getVersionName(): error in em.getVersionName(): " + e.toString());
            return null;
        }
    }

    // constructs a new Element (of right type) from an input stream
    /**
     * @param ois        ObjectInputStream
     * @param headerPath String
     * @param streamingMethod int
     * @return caller descendant of this
     */
    public static basicElHeader createFromOIS(
            ObjectInputStream ois,
            String headerPath,
            int streamingMethod) {
        // The first object in the stream names the element type; a read failure or a null type is
        // logged and yields null instead of an exception.
        String elType;
        try {
            elType = (String) ois.readObject();
        } catch (Exception e) {
            System_Out_Display.addSaveError
                    ("basicElHeader.createFromOIS: " + e.toString());
            return null;
        }
        if (elType == null) {
            System_Out_Display.addSaveError
                    ("basicElHeader.createFromOIS: null element type for this element");
            return null;
        }

        basicElHeader newElement;
        try {
            // Dispatch is on the prefix of the type string, checked in this order; the full string
            // is passed to the new element's fillFromOIS as its version argument.
            if (elType.startsWith("El2D")) {
                newElement = new dicomStudy();
                newElement.fillFromOIS(ois, elType, headerPath, streamingMethod);
            } else if (elType.startsWith("ElText")) {
                // The text element class is loaded by name through reflection, so it needs a
                // public no-argument constructor; a missing class or failed instantiation is
                // caught below and gives null.
                newElement = (basicElHeader) Class.forName("lorratec.om.text.resume").newInstance();
                newElement.fillFromOIS(ois, elType, headerPath, streamingMethod);
            } else if (elType.startsWith("ElObjects")) {
                newElement = new ElObjects();
                newElement.fillFromOIS(ois, elType, headerPath, streamingMethod);
            } else if (elType.startsWith("ElBundle")) {
                newElement = new ElBundle();
                newElement.fillFromOIS(ois, elType, headerPath, streamingMethod);
            } else {
                System_Out_Display.addSaveError
                        ("basicElHeader.createFromOIS: invalid element type [" +
                                elType + "]");
                return null;
            }

            // The URL is resolved only after filling, because setUrl builds candidate paths from
            // getId().
            newElement.setUrl(headerPath,streamingMethod);
            return newElement;
        } catch (Exception e) {
            System_Out_Display.addSaveError
                    ("basicElHeader.createFromOIS: " + e.toString());
            return null;
        }
    }

    /**
     * Set the URL of the element
     *
     * @param headerPath String
     * @param streamingMethod int
     */
    public void setUrl(String headerPath, int streamingMethod) {
        // Only streaming method 0 with a header path searches the disk. For header path "/hdr" and
        // id "E1" it tries /hdr/em/E1.tme, /hdr/../em/E1.tme, /hdr/em/E1 and /hdr/../em/E1 in that
        // order, and sets the URL to null when none exists; otherwise the URL is left as it was.
        if (headerPath != null && streamingMethod == 0) {
            String url = headerPath + File.separator + "em" + File.separator + this.getId() + ".tme";
            File f = new File(url);
            if (!f.exists()) {
                url = headerPath + File.separator + ".." + File.separator + "em" + File.separator + this.getId() + ".tme";
                f = new File(url);
                if (!f.exists()) {
                    url = headerPath + File.separator + "em" + File.separator + this.getId();
                    f = new File(url);
                    if (!f.exists()) {
                        url = headerPath + File.separator + ".." + File.separator + "em" + File.separator + this.getId();
                        f = new File(url);
                        if (!f.exists()) {
                            url = null;
                        }
                    }
                }
            }
            f = null;
            this.setUrl(url);
        }
    }

    /**
     * fill an Element from an input stream
     *
     * @param ois          ObjectInputStream
     * @param version      String
     * @param headerPath   String
     * @param streamingMethod int
     * @throws Exception
     */
    public void fillFromOIS(
            ObjectInputStream ois,
            String version,
            String headerPath,
            int streamingMethod) throws Exception{
        // Integer.valueOf throws NumberFormatException for a non-numeric version, which reaches
        // the caller.
        int versionInt = Integer.valueOf(version);
        if (versionInt == 4 | versionInt == 5) {
            try {
                Object obj = null;
                // Versions 4 and 5 use the tagged layout: the reader moves to the sBEH start tag,
                // lets the base class read its part, then reads this class's fields until eBEH.
                this.seek(ois, "sBEH");
                super.fillFromOIS(ois, version, streamingMethod);
                String tag = "eBEH";
                // Fields must be read in exactly the order writeToOOS writes them; every
                // getNextObject call takes the next slot, and adding a field means adding it at
                // the same place on both sides.
                obj = this.getNextObject(ois, tag);
                setFinalBlobSize(((Long)obj).longValue());
                obj = this.getNextObject(ois, tag);
                setCreationDate(util_2.getCalendarFromString((String)obj,0));
                int numberOfRecipients;
                obj = this.getNextObject(ois, tag);
                numberOfRecipients = ((Integer)obj).intValue();
                // The recipient count comes from the stream and each ElUserAccess then reads
                // itself, so a wrong count would shift every later field.
                for (int i = 0; i < numberOfRecipients; i++) {
                    ElUserAccess eua = new ElUserAccess();
                    eua.createFromOIS(ois, version, streamingMethod);
                    addRecipient(eua);
                }
                obj = this.getNextObject(ois, tag);
                setNoMoreCodedVersion(((Boolean)obj).booleanValue());
                setBackupURL((String) this.getNextObject(ois, tag));
                setStatus((String) this.getNextObject(ois, tag));
                this.reportStatus = ((Integer) this.getNextObject(ois, tag)).intValue();
                this.reportDoctor = (ReportDoctor) this.getNextObject(ois, tag);
                this.reportComment = (String) this.getNextObject(ois, tag);
                this.reportDate = (Calendar) this.getNextObject(ois, tag);
                this.contentCRC = ((Long) this.getNextObject(ois, tag)).longValue();
                this.photometricInterpretation = PhotometricInterpretation.fromString
                        ((String) this.getNextObject(ois, tag));
                this.setPathology((PathologyInformation) this.getNextObject(ois, tag));
                this.setSite((String) this.getNextObject(ois, tag));
                this.setTechnician((String) this.getNextObject(ois, tag));
                this.setFilterName((String) this.getNextObject(ois, tag));
                this.setDicomHeaderSize(((Long) this.getNextObject(ois, tag)).longValue());
                int numberOfNotes = ((Integer) this.getNextObject(ois, tag)).intValue();
                // A fresh list replaces the notes before reading, so notes already held are
                // discarded rather than merged.
                this.notes = new ArrayList<>();
                for (int i = 0; i < numberOfNotes; i++) {
                    Note note = new Note();
                    note.readObject(ois);
                    this.addNote(note);
                }
                int numberOfNoteMessages = ((Integer) this.getNextObject(ois, tag)).intValue();
                this.noteMessages = new ArrayList<>();
                for (int i = 0; i < numberOfNoteMessages; i++) {
                    NoteMessage noteMessage = new NoteMessage();
                    noteMessage.readObject(ois);
                    this.addNoteMessage(noteMessage);
                }
                this.setDicomStudyId((String)this.getNextObject(ois, tag));
                this.setIndexName((String)this.getNextObject(ois, tag));
                this.setMammoClassification(MammoModality.get((String)this.getNextObject(ois, tag)));
                String communityStatus = (String) this.getNextObject(ois, tag);
                this.setCommunityStatus(communityStatus == null ? null : CommunityStatus.get(communityStatus));
                // Skips to the eBEH end tag so that any extra fields written by a newer layout are
                // passed over and the stream is left just after this block.
                this.seek(ois, "eBEH");
            }
            catch (EOFException | OptionalDataException e1) {
                // Running out of stream or hitting primitive data inside the block is reported as
                // a ClassNotFoundException naming the BEH tag.
                throw new ClassNotFoundException("TAG [" + "BEH" + "] not found in input stream");
            } catch (TMSerialiser.EndTAGException e) {
            }
        }
        else if ((versionInt > 0 && versionInt <= 3)) {
            // Versions 1 to 3 use the untagged layout: after the base fields come the final size,
            // the creation date and the recipients, read in sequence.
            super.fillFromOIS(ois, version, streamingMethod);

            setFinalBlobSize(((Long) ois.readObject()).longValue());
            setCreationDate(util_2.getCalendarFromString((String) ois.readObject(), 0));
            int numberOfRecipients = 0;
            numberOfRecipients = ((Integer) ois.readObject()).intValue();
            for (int i = 0; i < numberOfRecipients; i++) {
                ElUserAccess eua = new ElUserAccess();
                eua.createFromOIS(ois, version, streamingMethod);
                addRecipient(eua);
            }
            // The no-more-coded-version flag exists only from version 2; version 1 leaves it at
            // its current value.
            if (versionInt >= 2)
                setNoMoreCodedVersion(((Boolean) ois.readObject()).booleanValue());
        }else
            throw new Exception("basicElHeader.fillFromOIS: invalid version [" + version + "]");
    }

    /**
     * writeToOOS.
     *
     * @param oos oos
     * @param streamingMethod streamingMethod
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
        // The block is enclosed in sBEH and eBEH tags so fillFromOIS can locate it and skip
        // anything it does not read.
        oos.writeObject(new TMSerialiser.TAG("sBEH"));
        super.writeToOOS(oos, streamingMethod);
        oos.writeObject(new Long(this.getFinalBlobSize()));
        oos.writeObject(util_2.getStringFromCalendar(this.getCreationDate(), 0));

        // getRecipients never returns null, so the count and the entries are always written, an
        // empty list giving a count of 0.
        if (this.getRecipients() != null) {
            oos.writeObject(this.getRecipients().size());
            for (int i = 0; i < this.getRecipients().size(); i++) {
                this.getRecipients().get(i).writeToOOS(oos, streamingMethod);
            }
        } else
            oos.writeObject(0);
        oos.writeObject(this.getNoMoreCodedVersion());
        oos.writeObject(this.getBackupURL());
        oos.writeObject(this.getStatus());
        // Streaming methods 1 and 2 carry the report data; any other method writes placeholders of
        // the same shape so that the reader's slot count stays aligned.
        if(streamingMethod == 2 || streamingMethod == 1) {
            oos.writeObject(this.reportStatus);
            oos.writeObject(this.reportDoctor);
            oos.writeObject(this.reportComment);
            oos.writeObject(this.reportDate);
        } else {
            oos.writeObject(Integer.valueOf(0));
            oos.writeObject(null);
            oos.writeObject("");
            oos.writeObject(null);
        }
        oos.writeObject(new Long(this.getContentCRC()));
        oos.writeObject(this.photometricInterpretation == null ? null : photometricInterpretation.getValue());
        // The pathology object is written only for methods 1 and 2; other methods write null in
        // its slot.
        if (streamingMethod != 2 && streamingMethod != 1) {
            oos.writeObject(null);
        } else {
            oos.writeObject(this.getPathology());
        }
        oos.writeObject(this.getSite());
        oos.writeObject(this.getTechnician());
        oos.writeObject(this.getFilterName());
        oos.writeObject(new Long(this.getDicomHeaderSize()));
        // Notes and messages are written as a count followed by each item's own writeObject,
        // matching the count-then-items reads in fillFromOIS.
        oos.writeObject(this.getNotes().size());
        for (Note note : this.getNotes()) {
            note.writeObject(oos);
        }
        oos.writeObject(this.getNoteMessages().size());
        for (NoteMessage noteMessage : this.getNoteMessages()) {
            noteMessage.writeObject(oos);
        }
        oos.writeObject(this.getDicomStudyId());
        oos.writeObject(this.getIndexName());
        oos.writeObject(this.getMammoClassification() == null ? null : this.getMammoClassification().getValue());
        oos.writeObject(this.getCommunityStatus() == null ? null : this.getCommunityStatus().getStatus());
        // Closing tag that fillFromOIS seeks to after reading its fields.
        oos.writeObject(new TMSerialiser.TAG("eBEH"));
    }

    /**
     * @param oos ObjectOutputStream
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Java serialization hook: always uses streaming method 1, so report data and pathology
        // are included, and any failure is rethrown as an IOException carrying the original
        // message.
        try {
            writeToOOS(oos, 1);
        } catch (Throwable e) {
            throw new IOException("basicElHeader.writeObject: " + e.toString());
        }
    }

    /**
     * @param ois ObjectInputStream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Java serialization hook: reads an element type string, then fills with no header path
        // and streaming method 1, so no disk search for the URL takes place; a null type leaves
        // the object unfilled.
        String elType = null;
        try {
            elType = (String) ois.readObject();
            if (elType != null)
                this.fillFromOIS(ois, elType, null, 1);
        } catch (Exception e) {
            throw new IOException("basicElHeader.readObject: " + e.toString());
        }
    }

    // load coded element
    /**
     * @return false
     */
    public boolean loadCoded() {
        // The base version loads nothing and reports false.
        return false;
    }

    // get the default coded file name
    /**
     * @return File
     */
    public File getDefaultCodedFile() {
        // Wraps getDefaultUrl, the cache location built from the localHeaderPath property.
        return new File(getDefaultUrl());
    }

    // get the default coded file name
    /**
     * @return String
     */
    public String getDefaultUrl() {
        // Example: with localHeaderPath "/cache" and id "E1", the result is /cache/em/E1.tme.
        return thisLorratecApplication.getProperties("localHeaderPath") +
                File.separator + "em" + File.separator +  getId() + ".tme";
    }

    /**
     * @param id String
     * @return String
     */
    public static String getDefaultUrl(String id) {
        // Same path rule as the instance method, for an id without a header object.
        return thisLorratecApplication.getProperties("localHeaderPath") +
                File.separator + "em" + File.separator + id + ".tme";
    }

    // save coded element in "tme" format
    /**
     * @param emPath String
     * @param forceGenerateCodedVersion boolean
     * @return boolean
     * @throws IOException
     */
    public boolean saveCoded(String
                                      emPath,
                             boolean forceGenerateCodedVersion)
            throws IOException {
        // The target is always <emPath>/<id>.tme.
        String nameExport = new StringBuffer(emPath).append(File.separator).append(this.getId()).append(".tme").toString();
        File f = new File(emPath);
        // Creates emPath and its parents when missing.
        if (!f.exists())
            f.mkdirs();
        // first case : this element has already been edited
        if (mBlob != null && !forceGenerateCodedVersion) {
            // First case: an in-memory blob is written as is unless regeneration is forced, and
            // the URL moves to the new file only after the write and close succeed.
            SafeFileOutputStream out = null;
            try {
                out = new SafeFileOutputStream(nameExport);
                out.write(mBlob);
                out.close();
                // This branch returns before the final-size step below, so a blob written here
                // does not update the final size.
                this.setUrl(nameExport);
                return true;
            } catch (Exception e) {
                try {
                    // out is still null when SafeFileOutputStream could not be opened; the close
                    // is wrapped so that case is ignored.
                    out.close();
                } catch (Exception ignored) {
                }
                System_Out_Display.addSaveError
                        ("basicElHeader.saveCoded: Error in dicomStudy.saveCoded " + e.toString());
                return false;
            }
        }

        // second case : this element is already associated to a file
        else {
            // Second case: with no blob, or regeneration forced, an existing file at the current
            // URL is copied to the target unless regeneration is forced.
            if (this.getUrl() != null)
                f = StorageUtilities.getFileFromUrl(this.getUrl());
            if (this.getUrl() != null && f.exists() && !forceGenerateCodedVersion) {
                // we need to copy the element
                // cross controls the exportFile and the previousFile
                File exportFile = new File(nameExport);
                File urlFile = new File(StorageUtilities.getFileNameFromUrl(this.getUrl()));
                boolean areFileEquals = false;
                try {
                    // Comparing canonical paths keeps a file from being copied onto itself; if
                    // canonicalization fails the flag stays false and the copy is attempted.
                    areFileEquals = urlFile.getCanonicalPath().equals(exportFile.getCanonicalPath());
                } catch (IOException ignored) {
                }


                if (!areFileEquals) {
                    try {
                        // A failed copy is only logged; the URL is still switched to the target
                        // path below, and the method goes on to return true.
                        FileUtilities.copyFile(this.getUrl(), nameExport);
                    } catch (Exception e) {
                        System_Out_Display.addSaveError
                                ("basicElHeader.saveCoded: impossible to copy from [" + this.getUrl() + "] to [" +
                                         nameExport + "]: " + e.toString());
                    }

                    this.setUrl(nameExport);
                }
            }

            // last case : the element has to be created
            else {
                // Third case: generation runs at minimum thread priority, and the previous
                // priority is restored on both the success and the false outcome.
                int previousPriority = thisLorratecApplication.setThreadPriority(Thread.MIN_PRIORITY);
                // The URL points at the target path before generation starts, so the element
                // already names its new location while its coded version is being built.
                this.setUrl(nameExport);
                if (!this.generateCodedVersion()) {
                    thisLorratecApplication.setThreadPriority(previousPriority);
                    return false;
                }
                thisLorratecApplication.setThreadPriority(previousPriority);
            }
        }
        try {
            // record the stored file length when the final size is still unknown
            if (this.getFinalBlobSize() == -1) {
                // Only a final size still at -1 is replaced by the file's length, so a known size
                // survives a copy or a regeneration.
                f = StorageUtilities.getFileFromUrl(this.getUrl());
                this.setFinalBlobSize(f.length());
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError
                    ("basicElHeader.saveCoded: impossible to get file length: " + e.toString());
        }
        return true;
    }

    /**
     * Touches the file indicated by this name (i.e. the url).
     */
    public void touch() {
        // Updates the timestamp of the file behind the URL; a null URL does nothing and I/O errors
        // are ignored.
        if (this.getUrl() != null) {
            File urlFile = new File(StorageUtilities.getFileNameFromUrl(this.getUrl()));
            try {
                FileUtilities.touch(urlFile);
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * generateCodedVersion.
     *
     * @return false
     */
    public boolean generateCodedVersion() throws IOException {
       // The base version generates nothing and returns false, so saveCoded reports failure when
       // it needs a new coded version for this class.
       return false;
    }

    /**
     * Detaches the element from its document and marks it not instantiated.
     */
    public void finish() {
        // reset the dmRef
        setDmRef(null);
        setInstantiated(false);
    }


    /**
     * Kills the viewers that were opened on this element.
     *
     * @return boolean
     */
    public synchronized boolean killChildren() {
        // Synchronized on this header, so only one viewer-closing call runs per element at a time;
        // the result is whatever ViewerManager reports for this id.
        return ViewerManager.closeViewersForId(getId());
    }

    // duplicate an Element, instantiating the child according to the element type
    /**
     * @param inputBEL basicElHeader
     * @return basicElHeader
     */
    public static basicElHeader copy(basicElHeader inputBEL) {
        // Chooses the concrete copy by runtime type, in the order El2D, ElObjects, ElBundle; an
        // El2D becomes a dicomStudy. Any other type, or null input, is logged and gives null.
        if (inputBEL instanceof El2D) {
            dicomStudy dicomStudy1 = new dicomStudy();
            dicomStudy1.copyFrom(inputBEL);
            return dicomStudy1;
        }
        if (inputBEL instanceof ElObjects) {
            ElObjects elObjects = new ElObjects();
            elObjects.copyFrom(inputBEL);
            return elObjects;
        }
        if (inputBEL instanceof ElBundle) {
            ElBundle elBundle = new ElBundle();
            elBundle.copyFrom(inputBEL);
            return elBundle;
        }
        System_Out_Display.addSaveError("basicElHeader.copy: invalid element type [" + inputBEL + "]");
        return null;
    }

    /**
     * spaceNeeded.
     * size of the stored file, in kilobytes
     *
     * @return int
     */
    public int spaceNeeded() {
        // Size in units of 1000 bytes, truncated: a 2,500,999-byte file gives 2500; no resolvable
        // file gives 0.
        File f = StorageUtilities.getFileFromUrl(this.getUrl());
        int sn;
        if (f != null)
            sn = (int) (f.length() / 1000.0);
        else
            sn = 0;
        f = null;
        return sn;
    }

    /**
     * toStringBEH.
     *
     * @param canDisplayVipData canDisplayVipData
     * @return String
     */
    public String toStringBEH(boolean canDisplayVipData) {
        // Builds a one-line debug description on top of the base toStringBH; canDisplayVipData
        // decides whether the report comment and filter name are shown or masked.
        String s =
                toStringBH(canDisplayVipData)
                        + ", creation date=[" + util_2.getStringFromCalendar(this.getCreationDate(), 0) + "]";

        s += ", urlBackup=[" + this.getBackupURL() + "]";

        // Shows the blob length when a blob is held, otherwise the recorded final size, which may
        // be -1.
        if (this.getByteArray() != null)
            s += ", blob size=" + this.getByteArray().length;
        else
            s += ", blob=null, codedVersion size = " + mFinalBlobSize;

        if (mRecipients != null) {
            s += ", recipients=(";
            for (ElUserAccess mRecipient : mRecipients) {
                s += "(" + mRecipient.toString() + ")";
            }
            s += ")";
        } else
            s += ", no recipients";

        if (mStatus != null)
            s += ", status=[" + mStatus + "]";

        s += ", crc = " + contentCRC +
                ", photomInt=[" + photometricInterpretation +
                "], noMoreCodedVersion=" + mNoMoreCodedVersion;
        // The report comment is cut to its first 10 characters plus "...", so "Follow-up in six
        // months" shows as "Follow-up ..."; without VIP permission it becomes asterisks.
        s += ", report = [" + reportStatus + ", date:" +
                DateUtilities.calendarToStandardDateAndTimeFormat(reportDate) +
                ", doctor:" + reportDoctor + ", comment:[" +
                (canDisplayVipData ? (reportComment == null ? "null" :
                        (reportComment.substring(0, Math.min(reportComment.length(), 10)) + "...")) : "********") + "]";
        if (dicomHeaderSize >= 0)
            s += ", dicomHeaderSize = " + dicomHeaderSize;
        if (getSite() != null) {
            s += ", site=[" + getSite() + "]";
        }

        if (getTechnician() != null) {
            s += ", technician=[" + getTechnician() + "]";
        }
        
        if (getFilterName() != null) {
            s += ", filterName=[" + (canDisplayVipData ? getFilterName() : "********") + "]";
        }
        if (getDicomStudyId() != null) {
            s += ", dicomStudyId=[" + getDicomStudyId() + "]";
        }
        if (getMammoClassification() != null) {
            s += ", mammoClassification=[" + getMammoClassification() + "]";
        }

        if (getCommunityStatus() != null) {
            s += ", communityStatus=[" + getCommunityStatus().getStatus() + "]";
        }

        return s;
    }

    /**
     * Tells, for a given lorratec element,
     * if the element has been loaded/read at least once
     * return 1 if yes, 0 if no, and -1 if the element does not contain recipient information
     *
     * @param bel {@link basicElHeader} to be tested
     * @return int 1=> yes, 0=> no, -1=> no recipient information in the element
     */
    public static int thisElementReadState(basicElHeader bel) {
        // Returns the current user's read state for the element. Besides answering, it writes
        // state 1 into every recipient when the element has a URL or when the profile has no
        // address.
        int j;
        if (bel.getRecipients() == null) {
            return -1;
        }
        // Any non-null URL counts as read: every recipient is set to 1 and 1 is returned without
        // looking at who the user is.
        if (bel.getUrl() != null) {
            for (j = 0; j < bel.getRecipients().size(); j++) {
                bel.getRecipients().get(j).setState((byte) 1);
            }
            return 1;
        }
        //ok, this element is not locally available but from the server
        String userAddress1 = thisLorratecApplication.getProfile().getAddress();
        if (userAddress1 != null) {
            //note that userAddress1 and userAddress2 can be of a different type
            //  normalize both
            String userAddress2 = null;
            if (ClientSessionManager.getCurrentSession() != null) {
                UserInstance userInstance = ClientSessionManager.getCurrentSession().getUserInstance();
                if (userInstance != null)
                    userAddress2 = UserParam.normalizeUserLoginName(UserParam.getUserNameOfLogin(userInstance.getGroupLogin()),
                            ClientSessionManager.getCurrentSession().getServerLogin());
                else {
                    userAddress2 = UserParam.normalizeUserLoginName(UserParam.getUserNameOfLogin(userAddress1),
                            ClientSessionManager.getCurrentSession().getServerLogin());
                }
            }
            // A recipient matches when its address equals the profile address or the session's
            // normalized login, ignoring case; its stored state is returned, and no match gives
            // -1.
            for (j = 0; j < bel.getRecipients().size(); j++) {
                String eltUserAddress = bel.getRecipients().get(j).getUserTmAddress();
                if (eltUserAddress.equalsIgnoreCase(userAddress1) ||
                        (userAddress2 != null && userAddress2.equalsIgnoreCase(eltUserAddress))) {
                    return bel.getRecipients().get(j).getState();
                }
            }
            return -1;
        } else {
            // Without a profile address there is no user to match, so every recipient is marked
            // read and 1 is returned.
            for (j = 0; j < bel.getRecipients().size(); j++) {
                bel.getRecipients().get(j).setState((byte) 1);
            }
        }

        return 1;

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // propertyDescription is a path of codes and position the current step; codes with
        // sub-options read the next entry, and codes not handled here fall to the base class at
        // the end.
        if (position >= propertyDescription.length)
            throw new PropertiesException("basicElHeader", propertyDescription);
        switch (propertyDescription[position]) {
            case 104: // element type
                return Language.translate(getElementType());
            case 102: // creation date
                // The date adapter continues the path at position + 1, which chooses the form of
                // the date value.
                return new CalendarPropertiesAdapter(
                                this.getCreationDate(),
                                Language.getLocalDateFormat()
                ).getPropertyValue(
                        propertyDescription,
                        position + 1
                );
            case 152: // element status
                return mStatus;
            case 116: { // recipients
                // Joins recipient addresses with commas and no spaces, for example "u1@s1,u2@s2";
                // an empty list gives an empty string.
                String recipients = "";
                if (this.getRecipients() != null) {
                    for (int j = 0; j < this.getRecipients().size(); j++) {
                        if (!recipients.isEmpty())
                            recipients += "," + this.getRecipients().get(j).getUserTmAddress();
                        else
                            recipients += this.getRecipients().get(j).getUserTmAddress();
                    }
                }
                return recipients;
            }
            case 117: // read state
                return new ReadStateCellInfo(this);
            case 118: // location cell
            case 162: { // location code
                // Location code rules: no URL means B when coded versions have stopped and a
                // backup URL exists, N when they have stopped without one, RS when the container
                // server differs from the session server, and S otherwise. With a URL the code is
                // M, C, L or X.
                String result = null;

                if (this.getUrl() == null || this.getUrl().isEmpty()) {
                    if (getNoMoreCodedVersion()) {
                        if (this.getBackupURL() != null && !this.getBackupURL().isEmpty())
                            result = "B";
                        else
                            result = "N";
                    } else {
                        ClientSession sess = ClientSessionManager.getCurrentSession();
                        if (getContainerTms() != null && sess != null && !getContainerTms().equals(sess.getServerLogin()))
                            result = "RS";
                        else
                            result = "S";
                    }
                } else {
                    // Mobile devices are checked before the cache path, so a mobile document is M
                    // even if its file lies under the cache directory.
                    if (MobileDeviceManager.getInstance().isDocumentMobile(this)) {
                        result = "M";
                    } else {
                        File fileLocalHeaderPath = new File(thisLorratecApplication.getProperties("localHeaderPath"));
                        File urlFile = new File(this.getUrl());
                        try {
                            // A file under the canonical localHeaderPath counts as a cache copy,
                            // C, except in stand-alone mode where it is local, L; a
                            // canonicalization failure gives X.
                            if (urlFile.getCanonicalPath().startsWith(fileLocalHeaderPath.getCanonicalPath()) && !tmr.isStandAlone())
                                result = "C"; // cache local
                            else
                                result = "L";
                        } catch (IOException ignored) {
                            result = "X";
                        }
                    }
                }
                // Code 162 returns the raw letter, while 118 wraps it in a cell that adds an icon
                // and a tooltip.
                if (propertyDescription[position] == 162)
                    return result;
                else
                    return new ElementLocationCellInfo(result);
            }
            case 114: // element size
                if (position + 1 < propertyDescription.length) {
                    switch (propertyDescription[position + 1]) {
                        case 401: {
                            // Sizes round to the nearest unit: 3,145,728 bytes give 3072 kB with
                            // 401 and 3 MB with 402; an unknown size of -1 rounds to 0.
                            int value = Math.round(this.getFinalBlobSize() / 1024f);
                            return new DefaultComplexCellInfo("" + value, value + " " + Language.translate("kBytes"), SwingConstants.RIGHT);
                        }
                        case 402: {
                            int value = Math.round(this.getFinalBlobSize() / (1024f * 1024f));
                            return new DefaultComplexCellInfo("" + value, value + " " + Language.translate("MBytes"), SwingConstants.RIGHT);
                        }
                        case 406: {
                            int value = (int) this.getFinalBlobSize();
                            return new DefaultComplexCellInfo("" + value, value + " " + Language.translate("bytes"), SwingConstants.RIGHT);
                        }
                        default:
                            throw new PropertiesException("basicElHeader", propertyDescription);
                    }
                } else
                    throw new PropertiesException("basicElHeader", propertyDescription);
            case 171: // document id
                // Prefers the owning document's id; otherwise the element id is cut before its
                // last ".1", so "D123.1" gives "D123", and an id without ".1" is returned whole.
                if (this.getDmRef() != null)
                    return this.getDmRef().getId();
                if (mId != null)
                    return StringUtils.substringBeforeLast(mId, ".1");
                return null;

            case 179:
                return this.getFilterName();
            case 198:
                return this.getDicomStudyId();
            case 199:
                return this.getMammoClassification();

            case 147: // report status text
                return this.getReportStatusString(this.reportStatus);
            case 151: // report status cell
                return new ReportStatusCellInfo(this);
            case 148:
                return this.reportDoctor;
            case 161:
                return this.contentCRC;
            case 163:
                return this.photometricInterpretation;
            case 149: // report comment
                // The raw comment is paired with a copy wrapped at 50 characters.
                return new DefaultComplexCellInfo(this.reportComment, StringUtilities.wrapString(this.reportComment, 50));
            case 150: // report date
                if (this.reportDate != null)
                    return new CalendarPropertiesAdapter(
                                    this.reportDate,
                                    Language.getLocalDateFormat()
                    ).getPropertyValue(
                            propertyDescription,
                            position + 1
                    );
                return null;
            case 167:
                return this.getIndexName();
            case 177:
                return getSite();
            case 178:
                return getTechnician();
            case 180: // dicom header size
                if (position + 1 < propertyDescription.length) {
                    switch (propertyDescription[position + 1]) {
                        case 401:
                            int value1 = Math.round(this.getDicomHeaderSize() / 1024f);
                            return new DefaultComplexCellInfo("" + value1, value1 + " " + Language.translate("kBytes"), SwingConstants.RIGHT);
                        case 402:
                            int value2 = Math.round(this.getDicomHeaderSize() / (1024f * 1024f));
                            return new DefaultComplexCellInfo("" + value2, value2 + " " + Language.translate("MBytes"), SwingConstants.RIGHT);
                        case 406:
                            int value3 = (int) this.getDicomHeaderSize();
                            return new DefaultComplexCellInfo("" + value3, value3 + " " + Language.translate("bytes"), SwingConstants.RIGHT);
                        default:
                            throw new PropertiesException("basicElHeader", propertyDescription);
                    }
                } else
                    throw new PropertiesException("basicElHeader", propertyDescription);
            case 183:
                return null;
            case 184: // number of notes and messages
                return getNotes().size() + getNoteMessages().size();
            case 185: { // date of the latest note or message
                // Scans notes and messages together and keeps the latest creation date; with none,
                // the property is null.
                List<INote> notes = new ArrayList<>(getNotes());
                notes.addAll(getNoteMessages());
                Calendar lastDate = null;
                for (INote note: notes) {
                    if (lastDate == null || note.getCreationDate().after(lastDate))
                        lastDate = note.getCreationDate();
                }
                if (lastDate == null)
                    return null;
                else
                    return new CalendarPropertiesAdapter(lastDate).getPropertyValue(propertyDescription, position + 1);
            }
            case 186:
                return new VectorPropertiesAdapter<>(getNotes()).getPropertyValue(propertyDescription, position + 1);
            case 187:
                return new VectorPropertiesAdapter<>(getNoteMessages()).getPropertyValue(propertyDescription, position + 1);
            case 188: // message threads
            case 190: { // message threads visible to the current user
                // Code 188 gives all message threads and 190 only those the current user may see;
                // each thread is wrapped in its own adapter so the path can continue into it.
                List<List<NoteMessage>> noteMessageThreads = getNoteMessageThreads();
                if (propertyDescription[position] == 190) {
                    noteMessageThreads = MessagesPermission.filterNoteMessageThreadsForCurrentUser(noteMessageThreads);
                }
                return new VectorPropertiesAdapter<>(VectorUtilities.collect(
                                noteMessageThreads,
                                new Operation<List<NoteMessage>, VectorPropertiesAdapter<NoteMessage>>() {
                                    @Override
                                    public VectorPropertiesAdapter<NoteMessage> perform(List<NoteMessage> object) {
                                        return new VectorPropertiesAdapter<>(object);
                                    }
                                }
                        )
                ).getPropertyValue(propertyDescription, position + 1);
            }
            case 189:
                // Unlike 186 and 187, this adapter is returned directly, without continuing along
                // the path.
                return new VectorPropertiesAdapter<>(MessagesPermission.filterNoteMessagesForCurrentUser(getNoteMessages()));
            case 139: // backup url
                return mUrlBackup;
            case 159: // publishing status
                return new PublishingStatusCellInfo(getPublishingStatus());
            case 800:
                return getCommunityStatus();
        }
        // Codes not handled above, including unknown ones, are resolved by the base header.
        return super.getPropertyValue(propertyDescription, position);
    }

    /**
     * {@inheritDoc}.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // The text counterpart of getPropertyValue for the same codes, with translated labels
        // added; unhandled codes also fall to the base class.
        if (position >= propertyDescription.length)
            throw new PropertiesException("basicElHeader", propertyDescription);
        switch (propertyDescription[position]) {
            case 104: // element type
                // Video elements get a "/ Video" suffix after the translated type.
                if (DicomUtilities.isVideoPhotometricInterpretation(this))
                    return Language.translate(getElementType()) + "/ " + Language.translate("Video");
                return Language.translate(getElementType());
            case 102: // creation date
                if (this.getCreationDate() != null)
                    return Language.translate("Creation") + ":" + util_2.getStringFromCalendar(this.getCreationDate(), propertyDescription, position + 1);
                return Language.translate("Creation date unknown");
            case 114: // element size
                if (position + 1 < propertyDescription.length)
                    switch (propertyDescription[position + 1]) {
                        case 401:
                            return Math.round(this.getFinalBlobSize() / 1024f) + " " + Language.translate("kBytes");
                        case 402:
                            return Math.round(this.getFinalBlobSize() / (1024f * 1024f)) + " " + Language.translate("MBytes");
                        case 406:
                            return (int) this.getFinalBlobSize() + " " + Language.translate("bytes");
                        default:
                            throw new PropertiesException("basicElHeader", propertyDescription);
                    }
                else
                    throw new PropertiesException("basicElHeader", propertyDescription);
            case 116: { // recipients
                String recipients = "";
                if (this.getRecipients() != null) {
                    for (int j = 0; j < this.getRecipients().size(); j++) {
                        if (!recipients.isEmpty())
                            recipients += "," + this.getRecipients().get(j).getUserTmAddress();
                        else
                            recipients += this.getRecipients().get(j).getUserTmAddress();
                    }
                }
                return recipients;
            }
            case 117: // read state
                // A URL outside localHeaderPath reads as state 1 without touching the recipients;
                // otherwise thisElementReadState decides and may mark the recipients read.
                if (this.getUrl() != null && !this.getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath"))) {
                    return Correspondancies.getStateFromI(1);
                } else {
                    return Correspondancies.getStateFromI(thisElementReadState(this));
                }
            case 118: { // location
                if (this.getUrl() != null) {
                    // Uses a plain string-prefix test instead of the canonical path comparison
                    // used for code 118 in getPropertyValue, and has only three labels.
                    if (this.getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath"))) {
                        return Language.translate("Server (locally cached)");
                    } else {
                        return Language.translate("Local");
                    }
                } else {
                    return Language.translate("Server");
                }
            }
            case 132: // container server
                return this.getContainerTms();
            case 147:
                return this.getReportStatusString(this.reportStatus);
            case 148:
                return Language.translate("Report doctor") + ": " + (reportDoctor != null ? reportDoctor.toString() : "");
            case 149:
                return Language.translate("Report comment") + ": " + (this.reportComment != null ? reportComment : "");
            case 150:
                return Language.translate("Report date") + ": " + (this.reportDate != null ?
                        util_2.getStringFromCalendar(
                                this.getReportDate(), propertyDescription, position + 1) : "");
            case 152:
                return mStatus;
            case 159: { // publishing status
                // getPublishingStatus always yields one of three tokens, and any token other than
                // [TMPER] and [TMPPT] falls into the last message.
                String s = this.getPublishingStatus();
                if (s == null)
                    return "";
                else if (s.equals("[TMPER]"))
                    return Language.translate("Error with published medium");
                else if (s.equals("[TMPPT]"))
                    return Language.translate("Medium published");
                else
                    return Language.translate("No medium published for this document");
            }
            case 168:
                return Language.translate("Pathology");
            case 161:
                return Language.translate("CRC") + ": " + this.getContentCRC();
            case 163:
                return (photometricInterpretation != null) ? photometricInterpretation.getValue() : null;
            case 177:
                return Language.translate("site") + ": " + (this.getSite()==null ? Language.translate("Unknown") : this.getSite());
            case 178:
                return Language.translate("technician") + ": " + (this.getTechnician()==null ? Language.translate("Unknown") : this.getTechnician());
            case 179:
                return Language.translate("Filter name") + ": " + (this.getFilterName()==null ? Language.translate("Unknown") : this.getFilterName());
            case 180: // dicom header size
                if (position + 1 < propertyDescription.length)
                    switch (propertyDescription[position + 1]) {
                        case 401:
                            // A dicom header size of -1 prints Unknown rather than a rounded
                            // negative value.
                            return Language.translate("dicom header size") + ": " +
                                    (this.getDicomHeaderSize() == -1 ? Language.translate("Unknown") :
                                            Math.round(this.getDicomHeaderSize() / 1024f) + " " + Language.translate("kBytes"));
                        case 402:
                            return Language.translate("dicom header size") + ": " +
                                    (this.getDicomHeaderSize() == -1 ? Language.translate("Unknown") :
                                            Math.round(this.getDicomHeaderSize() / (1024f * 1024f)) + " " + Language.translate("MBytes"));
                        case 406:
                            return Language.translate("dicom header size") + ": " +
                                    (this.getDicomHeaderSize() == -1 ? Language.translate("Unknown") :
                                            (int) this.getDicomHeaderSize() + " " + Language.translate("bytes"));
                        default:
                            throw new PropertiesException("basicElHeader", propertyDescription);
                    }
                else
                    throw new PropertiesException("basicElHeader", propertyDescription);
            case 198:
                return Language.translate("DICOM Study ID") + ": " + (this.getDicomStudyId()==null? Language.translate("Unknown") : this.getDicomStudyId());
            case 199:
                return Language.translate("Mammo classification") + ": " + (this.getMammoClassification()==null? Language.translate("Unknown") : this.getMammoClassification().getValue());
            case 800: {
                return getCommunityStatus() != null ? getCommunityStatus().getStatus() : "";
            }
        }
        // Codes not listed here, including those getPropertyValue handles such as 184 to 190, are
        // formatted by the base header.
        return super.getFormattedPropertyValue(propertyDescription, position);
    }

    /**
     * @param status int
     * @return String
     */
    public static String getReportStatusString(int status) {
        // The default branch covers REPORT_NONE, REPORT_UNKNOWN, REPORT_CANCELLED_VIEW_ONLY and
        // any unlisted code, all shown as "No report done".
        switch (status) {
            case REPORT_TO_BE_DONE:
                return Language.translate("Assigned for reporting");
            case REPORT_BUSY:
                return Language.translate("Report currently being done");
            case REPORT_DONE:
                return Language.translate("Report done");
            case REPORT_TYPED:
                return Language.translate("Report typed");
            case REPORT_DRAFT:
                return Language.translate("Report in draft");
            case REPORT_SENT_TO_TYPIST:
                return Language.translate("Report sent to typist");
            default:
                return Language.translate("No report done");
        }
    }



    /**
     * Table cell for the report status: colour, icon, doctor name and a multi-line tooltip chosen
     * by the report state, plus a letter-prefixed text returned by toString.
     */
    public static final class ReportStatusCellInfo extends DefaultComplexCellInfo {

        private static final Color ASSIGN_TO_COLOR = new Color(240, 135, 0);
        private static final Color PROTOCOLED_COLOR = new Color(6, 158, 10);
        private static final Color IN_PROGRESS_COLOR = new Color(210, 6, 35);
        private static final Color SIGN_COLOR = Color.lightGray;
        private static final Color SENT_TO_TYPIST_COLOR = Color.YELLOW;
        private static final Color SAVED_COLOR = Color.PINK;
        private static ImageIcon reportAssignedIcon = null;
        private static ImageIcon reportBusyIcon = null;
        private static ImageIcon reportDoneIcon = null;
        private static ImageIcon reportTypedIcon = null;
        private static ImageIcon reportDoneIconWithComment = null;
        private static ImageIcon reportTypedIconWithComment = null;
        /**
         * Static flag guarding the one-time icon loading done by init on first construction; the
         * icons are then shared by every cell.
         */
        private static boolean initialized = false;

        /**
         * init.
         */
        private void init() {
            // Loads the report icons once; later calls return at once because initialized is set.
            if (initialized)
                return;
            reportAssignedIcon = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportAssign.gif");
            reportBusyIcon = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportBusy.gif");
            reportDoneIcon = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportDone.gif");
            reportTypedIcon = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportTyped.gif");
            reportDoneIconWithComment = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportDoneWithComment.gif");
            reportTypedIconWithComment = ImageIconManager.getInstance().retrieveDefaultIcon("logoReportTypedWithComment.gif");
            initialized = true;
        }


        /**
         * Letter prefix plus doctor name: A assigned, B busy, draft or sent to typist, D done, E
         * typed, so text ordering groups the cells in that order.
         */
        private String sortText;

        /**
         * @param header basicElHeader
         */
        public ReportStatusCellInfo(basicElHeader header) {
            super();
            init();
            String comment = header.getReportComment();
            comment = StringUtilities.wrapString(comment, 50);
            PathologyInformation pathology = header.getPathology();

            // Each state sets colour, icon, doctor name, tooltip and sort text; the doctor name
            // stays unset when no doctor is assigned.
            switch (header.getReportStatus()) {
                case REPORT_TO_BE_DONE:
                    foregroundColor = ASSIGN_TO_COLOR;
                    icon = reportAssignedIcon;
                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    // Every state falls back to "Unknown date" when no report date is set.
                    String date = header.getReportDate() != null ? header.getReportDate().getTime().toLocaleString() : Language.translate("Unknown date");
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report assigned to {0}") + "\n" +
                                            Language.translate("date") + ": {1}\n" +
                                            Language.translate("Comment") + " : \n{2}",
                            new String[]{text, date, comment}
                    );
                    // The comment is always shown for an assigned report, even when empty, because
                    // {2} is part of the fixed template.
                    sortText = "A " + text;
                    break;
                case REPORT_BUSY:
                    foregroundColor = IN_PROGRESS_COLOR;
                    icon = reportBusyIcon;
                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    date = header.getReportDate() != null ? header.getReportDate().getTime().toLocaleString() : Language.translate("Unknown date");
                    // Busy, draft and sent-to-typist tooltips add the comment line only when the
                    // wrapped comment has non-blank text.
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report started by {0}") + "\n" +
                                            Language.translate("date") + ": {1}" +
                                            ((comment == null || comment.trim().isEmpty()) ? "" :
                                                    "\n" + Language.translate("Comment") + " : \n{2}"),
                            new String[]{text, date, comment}
                    );
                    sortText = "B " + text;
                    break;
                case REPORT_DONE:
                    foregroundColor = PROTOCOLED_COLOR;
                    if (comment != null && comment.isEmpty()) {
                        icon = reportDoneIcon;
                    } else {
                        icon = reportDoneIconWithComment;
                    }
                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    if (header.getReportDate() != null) {
                        date = header.getReportDate().getTime().toLocaleString();
                    } else {
                        date = Language.translate("Unknown date");
                    }
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report done by {0}") + "\n" +
                                            Language.translate("date") + ": {1}\n" +
                                            Language.translate("Comment") + " : \n{2}",
                            new String[]{text, date, comment}
                    );
                    // Done and typed reports also list the pathology's displayed name when it is
                    // set and not empty.
                    if (pathology != null && !pathology.isEmpty()) {
                        tooltip += "\n" + Language.translate("Pathology") + " : " + pathology.getDisplayedName();
                    }
                    sortText = "D " + text;
                    break;
                case REPORT_TYPED:
                    foregroundColor = SIGN_COLOR;
                    if (comment != null && comment.isEmpty()) {
                        icon = reportTypedIcon;
                    } else {
                        icon = reportTypedIconWithComment;
                    }

                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    if (header.getReportDate() != null) {
                        date = header.getReportDate().getTime().toLocaleString();
                    } else {
                        date = Language.translate("Unknown date");
                    }
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report done by {0}") + " & " +
                                            Language.translate("typed") + "\n" +
                                            Language.translate("date") + ": {1}\n" +
                                            Language.translate("Comment") + " : \n{2}",
                            new String[]{text, date, comment}
                    );
                    if (pathology != null && !pathology.isEmpty()) {
                        tooltip += "\n" + Language.translate("Pathology") + " : " + pathology.getDisplayedName();
                    }
                    sortText = "E " + text;
                    break;
                case REPORT_DRAFT:
                    foregroundColor = SAVED_COLOR;
                    icon = reportBusyIcon;
                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    date = header.getReportDate() != null ? header.getReportDate().getTime().toLocaleString() : Language.translate("Unknown date");
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report in draft by {0}") + "\n" +
                                            Language.translate("date") + ": {1}" +
                                            ((comment == null || comment.trim().isEmpty()) ? "" :
                                                    "\n" + Language.translate("Comment") + " : \n{2}"),
                            new String[]{text, date, comment}
                    );
                    // Drafts share the B prefix with busy and sent-to-typist reports, so these
                    // three sort together.
                    sortText = "B " + text;
                    break;
                case REPORT_SENT_TO_TYPIST:
                    foregroundColor = SENT_TO_TYPIST_COLOR;
                    icon = reportBusyIcon;
                    if (header.getReportDoctor() != null)
                        text = header.getReportDoctor().getName();
                    date = header.getReportDate() != null ? header.getReportDate().getTime().toLocaleString() : Language.translate("Unknown date");
                    tooltip = StringUtilities.formatMessage(
                                    Language.translate("Report sent to typist by {0}") + "\n" +
                                            Language.translate("date") + ": {1}" +
                                            ((comment == null || comment.trim().isEmpty()) ? "" :
                                                    "\n" + Language.translate("Comment") + " : \n{2}"),
                            new String[]{text, date, comment}
                    );
                    sortText = "B " + text;
                    break;
                default:
                    // Unknown states get no colour, icon or tooltip here, and an empty sort text
                    // that places them first.
                    sortText = "";
            }
        }

        /**
         * @return String
         */
        @Override
        public String toString() {
            // Returns the sort text, not the displayed text.
            return sortText;
        }
        
        /**
         * addPopupMenu.
         *
         * @param menu {@link javax.swing.JPopupMenu}
         * @param browser BorneGUI
         * @return boolean
         */
        @Override
        public boolean addPopupMenu(
                JPopupMenu menu,
                BorneGUI browser) {
            // Adds report actions after the base menu items, only in the HE variant, with
            // report-assign permission and an open session, and only when every selected document
            // is a network document.
            boolean result = super.addPopupMenu(menu, browser);
            if (tmr.isTmrHE() && thisLorratecApplication.hasReportAssignPermission() && ClientSessionManager.getCurrentSession()!=null) {
                List<DocMM> selectedDocMMs = browser.getSelectedDocMMs();
                if (browser.getIfTheyAllAreNetworkDocs(selectedDocMMs))
                {
                    ActionList actions = browser.getActions();
                    if (menu.getComponentCount() > 0)
                        menu.addSeparator();
                    actions.addActionMenuItem(menu, "reportassign");
                    // The reset, start, done and typed actions also need the reportPermission
                    // property, which is off by default.
                    if (thisLorratecApplication.getBooleanProperty("reportPermission", false))
                    {
                        actions.addActionMenuItem(menu, "reportreset");
                        actions.addActionMenuItem(menu, "reportstart");
                        actions.addActionMenuItem(menu, "reportdone");
                        actions.addActionMenuItem(menu, "reporttyped");
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Table cell showing the read state as Unread, Read or Modified, centred; toString returns the
     * number for sorting.
     */
    public static final class ReadStateCellInfo extends DefaultComplexCellInfo {
        int state;

        /**
         * @param header basicElHeader
         */
        public ReadStateCellInfo(basicElHeader header) {
            super();
            // Same rule as property 117: a URL outside the cache directory counts as read,
            // otherwise the recipients decide.
            if (header.getUrl() != null && !header.getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath"))) {
                this.state = 1;
            } else {
                this.state = basicElHeader.thisElementReadState(header);
            }

            // States 0, 1 and 2 have labels; -1, for no match or no recipient data, and any other
            // value show "?".
            switch (this.state) {
                case 0:
                    this.text = Language.translate("Unread");
                    break;
                case 1:
                    this.text = Language.translate("Read");
                    break;
                case 2:
                    this.text = Language.translate("Modified");
                    break;
                default:
                    this.text = "?";
            }
            this.allignment = SwingConstants.CENTER;
        }

        /**
         * @return String
         */
        @Override
        public String toString() {
            return "" + this.state;
        }
    }

    /**
     * Table cell turning a location letter from getPropertyValue into an icon and a tooltip;
     * toString returns the letter.
     */
    public static final class ElementLocationCellInfo
            extends DefaultComplexCellInfo {
        String state;
        private static ImageIcon iconL = null;
        private static ImageIcon iconMobile = null;
        private static ImageIcon iconSC = null;
        private static ImageIcon iconS = null;
        private static ImageIcon iconRS = null;
        private static ImageIcon iconNMCV = null;
        private static ImageIcon iconB = null;
        private static boolean initialized = false;
    
        /**
         * init.
         */
        private void init() {
            if (initialized)
                return;
            iconL = ImageIconManager.getInstance().retrieveDefaultIcon("document-local_16.png");
            iconMobile = ImageIconManager.getInstance().retrieveDefaultIcon("usb_16.png");
            iconSC = ImageIconManager.getInstance().retrieveDefaultIcon("document-server_16.png");
            // Server and cached-server documents use the same image and differ only by their
            // tooltip.
            iconS = ImageIconManager.getInstance().retrieveDefaultIcon("document-server_16.png");
            iconRS = ImageIconManager.getInstance().retrieveDefaultIcon("document-remote_16.png");
            iconNMCV = ImageIconManager.getInstance().retrieveDefaultIcon("document-no-exist_16.png");
            iconB = ImageIconManager.getInstance().retrieveDefaultIcon("dialog-info_16.png");
            initialized = true;
        }

        /**
         * @param state String
         */
        public ElementLocationCellInfo(String state) {
            super();
            init();
            this.state = state;
            this.allignment = SwingConstants.CENTER;
            // Codes N and X, and any other letter, take the default branch, whose tooltip reads as
            // a server document no longer available.
            switch (state) {
                case "L":
                    this.icon = iconL;
                    this.tooltip = Language.translate("Local document");
                    break;

                case "M":
                    this.icon = iconMobile;
                    this.tooltip = Language.translate("Mobile document");
                    break;

                case "C":
                    this.icon = iconSC;
                    this.tooltip = Language.translate("Server cached document");
                    break;

                case "S":
                    this.icon = iconS;
                    this.tooltip = Language.translate("Server document");
                    break;

                case "RS":
                    this.icon = iconRS;
                    this.tooltip = Language.translate("Remote Server document");
                    break;

                case "B":
                    this.icon = iconB;
                    this.tooltip = Language.translate("Archived document");
                    break;

                default:
                    this.icon = iconNMCV;
                    this.tooltip = Language.translate("Server document but not available anymore");
            }
        }

        /**
         * @return String
         */
        @Override
        public String toString() {
            return (this.state != null ? this.state : "");
        }
    }

    /**
     * PublishingStatusCellInfo.
     *
     */
    public static final class PublishingStatusCellInfo
            extends DefaultComplexCellInfo {
        /**
         * The publishing token shown by this cell; one of [TMPER], [TMPPT] or PartlyPrinted gets
         * its own icon.
         */
        String state;
        private static ImageIcon iconError = null;
        private static ImageIcon iconPrinted = null;
        private static ImageIcon iconPartlyPrinted = null;
        /**
         * Declared final and null, so the no-medium states carry a tooltip but no icon.
         */
        private static final ImageIcon iconNoMedium = null;
        private static boolean initialized = false;

        /**
         * init.
         */
        private void init() {
            if (initialized)
                return;
            iconError = ImageIconManager.getInstance().retrieveDefaultIcon("envelope_KO.gif");
            iconPrinted = ImageIconManager.getInstance().retrieveDefaultIcon("envelope_OK.gif");
            iconPartlyPrinted = ImageIconManager.getInstance().retrieveDefaultIcon("envelope_partly.gif");
            initialized = true;
        }

        /**
         * getState.
         *
         * @return String
         */
        public String getState() {
            return this.state;
        }

        /**
         * PublishingStatusCellInfo.
         *
         * @param state {@link String}
         */
        public PublishingStatusCellInfo(String state) {
            super();
            init();
            this.state = state;
            this.allignment = SwingConstants.CENTER;
            if (state == null) {
                this.icon = iconNoMedium;
                this.tooltip = Language.translate("No medium published for this document");
            } else if (state.equals("[TMPER]")) {
                this.icon = iconError;
                this.tooltip = Language.translate("Error with published medium");
            } else if (state.equals("[TMPPT]")) {
                this.icon = iconPrinted;
                this.tooltip = Language.translate("Medium published");
            } else if (state.equals("PartlyPrinted")) {
                this.icon = iconPartlyPrinted;
                this.tooltip = Language.translate("Study partly published");
            } else {
                this.icon = iconNoMedium;
                this.tooltip = Language.translate("No medium published for this document");
            }
        }

        /**
         * @return String
         */
        @Override
        public String toString() {
            return (this.state != null ? this.state : "");
        }
        
        /**
         * addPopupMenu.
         *
         * @param menu {@link javax.swing.JPopupMenu}
         * @param browser BorneGUI
         * @return boolean
         */
        @Override
        public boolean addPopupMenu(
                JPopupMenu menu,
                BorneGUI browser) {
            boolean result = super.addPopupMenu(menu, browser);
            // Adds the new-medium action only in the HE variant with the TMPCPermission property,
            // and only when every selected document is a network document and the selection is not
            // empty.
            if (tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("TMPCPermission", false)) {
                List<DocMM> selectedDocMMs = browser.getSelectedDocMMs();
                List<DocMM> networkDocs = browser.getNetworkDocuments(selectedDocMMs);
                if (networkDocs != null && !networkDocs.isEmpty() && networkDocs.size() == selectedDocMMs.size()) {
                    ActionList actions = browser.getActions();
                    if (menu.getComponentCount() > 0)
                        menu.addSeparator();
                    actions.addActionMenuItem(menu, "newmedium");
                    result = true;
                }
            }
            return result;
        }

    }

    /**
     * classifyAccordingToStudy.
     *
     * @param docMMs docMMs
     * @return List<List<basicElHeader>>
     */
    public static List<List<basicElHeader>> classifyAccordingToStudy(Collection<DocMM> docMMs) {
        // Groups documents by study as classifyDocsAccordingToStudy does, then flattens each group
        // into the elements of its documents, group order unchanged.
        List<List<DocMM>> vectorOfVector = classifyDocsAccordingToStudy(docMMs);
        List<List<basicElHeader>> result = VectorUtilities.transform(
                vectorOfVector,
                new Operation<List<DocMM>, List<basicElHeader>>() {
                    @Override
                    public List<basicElHeader> perform(List<DocMM> object) {
                        List<basicElHeader> vectorOfElts = new Vector<>();
                        for (DocMM doc: object)
                            vectorOfElts.addAll(doc.getElementsVector());
                        return vectorOfElts;
                    }
                }
        );
        return result;
    }
    /**
     * classifyDocsAccordingToStudy.
     *
     * @param docMMs docMMs
     * @return List<List<DocMM>>
     */
    public static List<List<DocMM>> classifyDocsAccordingToStudy(Collection<DocMM> docMMs) {
        // Groups by the study key of each document's first element. Documents whose first element
        // is not an ElMM, or whose key is null, are left out; a document whose key cannot be built
        // becomes a group of its own.
        Map<String, List<DocMM>> classify = new HashMap<>();
        List<List<DocMM>> result = new Vector<>();
        if (docMMs == null) return result;
        for (DocMM doc : docMMs) {
            basicElHeader bel = doc.getFirstElement();
            if (bel instanceof ElMM) {
                try {
                    String studyid = ((ElMM)bel).getStudyDiscriminatorKey();
                    if (studyid != null) {
                        List<DocMM> value = classify.get(studyid);
                        if (value == null) {
                            value = new Vector<>();
                            classify.put(studyid, value);
                        }
                        value.add(doc);
                    }
                } catch (RuntimeException e) {
                    // Documents that failed key building are added to the result first, so they
                    // come before every keyed group.
                    System_Out_Display.addSaveMsg("basicElHeader.classifyAccordingToStudy: unable to create key for bel " + bel.getName() + ": " + e);
                    List<DocMM> elem = new Vector<>();
                    elem.add(doc);
                    result.add(elem);
                }
            }
        }
        // Keyed groups follow in HashMap order, which is not defined, so callers cannot rely on
        // the order of studies.
        Set<Map.Entry<String, List<DocMM>>> values = classify.entrySet();
        for (Map.Entry<String, List<DocMM>> entry : values) {
            result.add(entry.getValue());
        }

        return result;
    }
    
    /**
     * isSameStudy.
     *
     * @param bel2 {@link basicElHeader}
     * @return boolean
     */
    public boolean isSameStudy(basicElHeader bel2) {
        // Identity counts as the same study; otherwise both must be ElMM elements whose study
        // identifiers match, and any other pair is different.
        if(bel2 == null)
            return false;
        if(this == bel2)
            return true;
        if (this instanceof ElMM && bel2 instanceof ElMM) {
            ElMM el1 = (ElMM)this;
            ElMM el2 = (ElMM)bel2;
            return el1.getStudyIdentifier().isSameStudy(el2.getStudyIdentifier());
        }
        return false;
    }
    
    /**
     * Returns the type of the value of the given property.
     */
    public static Class getPropertyType(int[] propertyDescription, int position)
            throws PropertiesException {
        // Gives the value class for the first code of the path; codes not listed, among them 171,
        // 177, 178 and 800, are answered by basicHeader.
        if (position >= propertyDescription.length)
            throw new PropertiesException("basicElHeader.getPropertyType", propertyDescription);
        switch (propertyDescription[position]) {
            case 104:
            case 152:
            case 116:
            case 168:
            case 149:
                return String.class;

            case 139:
                return String.class;
            case 151:
                return ReportStatusCellInfo.class;
            case 147:
                return String.class;
            case 118:
                return ElementLocationCellInfo.class;
            case 148:
                return ReportDoctor.class;

            case 150:
            case 102:
            case 185:
                return CalendarPropertiesAdapter.class;

            case 117:
                return ReadStateCellInfo.class;

            case 114:
                return DefaultComplexCellInfo.class;
            case 159:
                return PublishingStatusCellInfo.class;

            case 183:
                return Object.class;

            case 184:
                return String.class;

            default:
                return basicHeader.getPropertyType(propertyDescription, position);
        }
    }

    /**
     * @param status1 String
     * @param status2 String
     * @return String
     */
    public static String getBiggestArchivingStatus(String status1, String status2) {
        // A null or empty side yields the other side unchanged, so merging "[ARCHD]" with null
        // gives "[ARCHD]".
        if(status1 == null || status1.isEmpty())
            return (status2);
        if(status2 == null ||status2.isEmpty())
            return (status1);
        if (status1 == "[NARCH]") {
            return status2;
        } else if (status1 == "[TBARC]") {
            if (status2 != "[NARCH]")
                return status2;
            else
                return status1;
        } else if (status1 == "[ARCHG]") {
            if (status2 == "[ARCHD]")
                return status2;
            else
                return status1;
        } else {
            return status1;
        }

    }

    /**
     *
     * @return List<String>
     */
    public List<String> getStatuses() {
        // Splits the current status into its bracketed tokens through the static getStatuses.
        return getStatuses(mStatus);
    }

    /**
     * Return the different levels of status.
     * The status values are composed by several levels like
     * "[TMPNO][NARCH]" and there are different possible values for each level
     * - [ARCHD] - [ARCHG]  - [NARCH] - [TBARC] for archiving status
     * - [TMPPT] - [TMPER]  - [TMPNO] for publishing status
     *
     * @param status String
     * @return List<String>
     */
    public static List<String> getStatuses(String status) {
        // Collects each "[...]" segment in order and ignores text between them; an opening bracket
        // without a closing one ends the scan. Example: "[TMPNO][NARCH]x[A" gives "[TMPNO]" and
        // "[NARCH]".
        List<String> result = new Vector<>();
        if (status != null) {
            int j;
            for (int i = status.indexOf("["); i != -1; i = status.indexOf("[", j)) {
                j = status.indexOf("]", i);
                if (j < 0)
                    return result;
                result.add(status.substring(i, j + 1));
            }
        }
        return result;
    }

    /**
     * Checks url and /or file on disk
     *
     * @return 1 if document is fully available
     * @throws IOException
     */
    public int checkURLandFileOnDisk() throws IOException {
        // Returns 1 only when the file exists and its length equals a positive recorded final
        // size; 0 when there is no file, when the size is unknown, or on a mismatch while storage
        // still has room.
        File f = StorageUtilities.getFileFromUrl(this.getUrl());
        if (f == null)
            return 0;
        // A URL whose file is missing is logged and thrown as an IOException.
        if(!f.exists()) {
            System_Out_Display.addSaveError
                    ("basicElHeader.checkURLandFileOnDisk: wrong size for element on disk (" + f.length() +
                             " instead of " + this.getFinalBlobSize() + " [" + this.getId() + "] : DISK FULL?");
            throw new IOException("basicElHeader.checkURLandFileOnDisk: wrong size for element on disk (" + f.length() +
                    " instead of " + this.getFinalBlobSize() + " [" + this.getId() + "] : DISK FULL ?");
        }
        // A length mismatch is always logged, but it turns into an IOException only when storage
        // refuses new documents or the buffer disk is full.
        if (this.getFinalBlobSize() > 0 && f.length() != this.getFinalBlobSize()) {
            System_Out_Display.addSaveError
                    ("basicElHeader.checkURLandFileOnDisk: wrong size for element on disk (" + f.length() +
                             " instead of " + this.getFinalBlobSize() + " [" + this.getId() + "] : bad file/URL ?");
            if (Storage.isFull_RefuseNewDocs() || Storage.isBufferDiskFull()) {
                LOGGER.error("checkURLandFileOnDisk(): system is full ==> refuses any incoming image");
                throw new IOException("basicElHeader.checkURLandFileOnDisk: wrong size for element on disk (" + f.length() +
                        " instead of " + this.getFinalBlobSize() + " [" + this.getId() + "] : DISK FULL ?");
            }
        } else if (this.getFinalBlobSize() > 0) {
            return 1;
        }

        return 0;
    }

    // get the contentCRC
    /**
     * @return long
     */
    public long getContentCRC() {
        return contentCRC;
    }

    // put the contentCRC
    /**
     * @param contentCRC long
     */
    public void setContentCRC(long contentCRC) {
        this.contentCRC = contentCRC;
    }

    // get PhotometricInterpretation
    /**
     * @return PhotometricInterpretation
     *
     */
    @Override
    public PhotometricInterpretation getPhotometricInterpretation() {
        return photometricInterpretation;
    }

    // put the PhotometricInterpretation
    /**
     * @param photometricInterpretation PhotometricInterpretation
     *
     */
    public void setPhotometricInterpretation(PhotometricInterpretation photometricInterpretation) {
        this.photometricInterpretation = photometricInterpretation;
    }

    /**
     * @return boolean
     */
    public boolean isLocalOrCache() {
        // Decides whether the coded version is available on disk, fixing the URL along the way: a
        // dead URL is cleared, the default cache path is tried, and a file whose length differs
        // from the final size is dropped.
        boolean local = true;
        File f = null;
        if (this.getUrl() != null) {
            f = StorageUtilities.getFileFromUrl(this.getUrl());
            // A URL whose file cannot be resolved or no longer exists is cleared before the
            // fallback is tried.
            if (f == null || !f.exists()) {
                this.setUrl(null);
            }
        }
        // Falls back to the default cache file and adopts its canonical path as the URL when it
        // exists.
        if (this.getUrl() == null) {
            f = new File(this.getDefaultUrl());
            if (f.exists()) {
                try {
                    this.setUrl(f.getCanonicalPath());
                } catch (IOException ioe) {
                    System_Out_Display.addSaveError( "basicElHeader.isLocalOrCache: impossible to get the canonical path for [" +
                            thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" +
                            File.separator + this.getId() + ".tme] : " + ioe.toString());
                    local = false;
                }
            }
            else {
                local = false;
            }
        }
        // A final size still at -1 never equals a file length, so a file is kept only when its
        // recorded size matches; on a mismatch the URL is cleared and the method answers false.
        if (local && f != null && f.exists() && getFinalBlobSize() != f.length()) {
            setUrl(null);
            local = false;
            String error = "basicElHeader.isLocalOrCache: file is corrupted and will be discarded: " + f.getAbsolutePath() + ". Expected length= " + getFinalBlobSize() + " - size on disk=" + f.length();
            // The mismatch is reported to the watchdog as a failed document_check task when the
            // watchdog is enabled, and otherwise shown as an emergency message.
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"document_check", "check-local-" + f.getAbsolutePath(), error);
            } else {
                System_Out_Display.addEmergency(error);
            }
        }
        return local;
    }

    /**
     * @return boolean
     */
    public boolean isLocal() {
        // A URL outside localHeaderPath is local, and so is any URL in stand-alone mode; without a
        // URL the element is local only when it has no container server.
        if (this.getUrl() != null && !this.getUrl().isEmpty())
            return !this.getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath")) || tmr.isStandAlone();
        else
            return getContainerTms() == null; // element comes from server, if container TMS is null => local
    }

    /**
     * Returns the labels applied by the user on this element.
     */
    public LabelList getLabels() {
        // Never returns null: an empty LabelList is created on first use and kept.
        if (labels == null)
            labels = new LabelList();
        return labels;
    }

    public void setLabels(LabelList labelsForThisElement) {
        this.labels = labelsForThisElement;
    }

    public List<Note> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        // Returns a read-only view of the live list, not a snapshot, so later additions show
        // through it.
        return Collections.unmodifiableList(notes);
    }

    public void addNote(Note note) {
        // Locks on the list object itself; a note whose id matches one already held (the
        // comparator gives 0 only for equal ids) is not added.
        synchronized (notes) {
            if (!VectorUtilities.contains(notes, note, new Comparator<Note>() {
                @Override
                public int compare(Note o1, Note o2) {
                    return o1.getId().equals(o2.getId()) ? 0 : -1;
                }
            })) {
                notes.add(note);
            }
        }
    }

    public void removeNote(final Note note) {
        synchronized (notes) {
            // Removes every note whose id equals that of the given note, so a different object
            // with the same id is removed as well.
            VectorUtilities.removeIf(notes, new Condition<Note>() {
                @Override
                public boolean test(Note object) {
                    return object.getId().equals(note.getId());
                }
            });
        }
    }

    public void setNotes(List<Note> notes) {
        // Replaces the contents inside the existing list under its lock, rather than swapping the
        // field.
        synchronized (this.notes) {
            this.notes.clear();
            this.notes.addAll(notes);
        }
    }

    public List<NoteMessage> getNoteMessages() {
        synchronized (noteMessages) {
            // The lock is held only while the view is created; the returned view stays live
            // afterwards.
            return Collections.unmodifiableList(noteMessages);
        }
    }

    public List<List<NoteMessage>> getNoteMessageThreads() {
        synchronized (noteMessages) {
            // Threads are built from the message view while the lock is held, so no add or remove
            // runs during the sort.
            List<NoteMessage> msgs = getNoteMessages();
            return NoteMessage.sortNoteMessageThreads(msgs);
        }
    }

    public void addNoteMessage(NoteMessage noteMessage) {
        synchronized (noteMessages) {
            if (!VectorUtilities.contains(noteMessages, noteMessage, new Comparator<NoteMessage>() {
                @Override
                public int compare(NoteMessage o1, NoteMessage o2) {
                    return o1.getId().equals(o2.getId()) ? 0 : -1;
                }
            })) {
                noteMessages.add(noteMessage);
            }
        }
    }

    public void removeNoteMessage(final NoteMessage message) {
        synchronized (noteMessages) {
            VectorUtilities.removeIf(noteMessages, new Condition<NoteMessage>() {
                @Override
                public boolean test(NoteMessage object) {
                    return object.getId().equals(message.getId());
                }
            });
        }
    }

    /**
     * Clears and refills the existing list under its lock, keeping the same list object that
     * getNoteMessages views wrap.
     */
    public void setNoteMessages(Collection<NoteMessage> noteMessages) {
        synchronized (this.noteMessages) {
            this.noteMessages.clear();
            this.noteMessages.addAll(noteMessages);
        }
    }

    public PathologyInformation getPathology() {
        return pathology;
    }

    public void setPathology(PathologyInformation pathology) {
        this.pathology = pathology;
    }

    public static String getServerFromBackupUrl(String url) {
        if (url == null || !url.startsWith("SERVER:"))
            return null;
        int index = url.indexOf(":", 8);
        if (index == -1)
            return null;
        String server = url.substring(7, url.indexOf(":", 8));
        return server;
    }

    public static String getDocIdFromBackupUrl(String url) {
        int index = -1;
        if (url == null || !url.startsWith("SERVER:"))
            return null;
        // Returns everything after the second colon, so "SERVER:pacs1:DOC42" gives "DOC42", and a
        // URL without that colon gives null.
        index = url.indexOf(":", 8);
        if (index == -1)
            return null;
        if (url.length() <= index)
            return null;
        return url.substring(index + 1, url.length());
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }
    
}
