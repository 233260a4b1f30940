/*
 * Holds one processing rule read from a tab-separated definition file, and decides which incoming
 * medical files it accepts and how they are grouped and compressed. The file constructor reads the
 * file line by line and hands each keyword to a setter, which validates the line with
 * checkValidity and fills fields. completeFilterLoading then replaces the unset sentinel values
 * with defaults and rewrites the compression rules for 16-bit images. At run time, isInScope tests
 * a file against the name, size and DICOM tag rules, and getCorrespondingManager groups accepted
 * files into FilterInstanceManager objects keyed by a specific string built from chosen tags.
 * getCompression picks the first matching conditional compression, and conditional settings are
 * kept as Archivable tests evaluated per file or image.
 */
package lorratec.entity.tmaa;

import com.lorratec.core.string.HexStringUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.Correspondancies;
import lorratec.db.ElMM;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmaa.checkcondition.SiteCheckCondition;
import lorratec.entity.tmaa.filter.DicomProperty;
import lorratec.entity.tmaa.filter.FilterBinaryPropertyParser;
import lorratec.entity.tmaa.filter.FilterNameParser;
import lorratec.entity.tmaa.filter.FilterSpecificParser;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.BundleStudy;
import lorratec.om.MedicalFile;
import lorratec.om.image.DicomFieldTranslator;
import lorratec.om.image.DicomGroupSubgroup;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.Archivable;
import lorratec.util.ArrayUtilities;
import lorratec.util.ExprEval;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.StringMultiTokenizer;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.triple;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

public class Filter
        implements Serializable {

    private static final long serialVersionUID = -7612428137955113597L;
    private static final Logger LOGGER =
            LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Name used when the definition file has no NAME line; writeObject also writes it in place of
     * a null name.
     */
    private static final String DEFAULT_FILTER_NAME = "Unknown filter";
    /**
     * Tests gathered from the CHECK or NOT_IF tail of PRIORITY lines. hasConditionalPriority
     * reports whether it is non-null, and because it is transient it is not kept by serialization.
     */
    transient Archivable priorityCheck; // CONDITIONAL priority
    // parameters
    private boolean optimizeContrast;
    /**
     * Set by ONLY_IF_NOT_INSERTED_BEFORE yes. isAlreadyInserted then rejects any file already
     * associated with at least one filter.
     */
    private boolean insertOnlyIfNotInsertedBefore;
    // indicate if the TMAA should check the remaining filters (true by default)
    private boolean checkRemaingFilters = true;
    /**
     * Set only by CREATE_SERIEUID yes and reported by isCreateSeriesUID.
     */
    private boolean createSerieUID;
    /**
     * Null until a DELETE_AFTER line is read, and completeFilterLoading falls back to
     * DELETE_SYNCHRO. setDeletePolicy rewrites DELETE, MOVE and KEEP into synchro forms before
     * storing them.
     */
    private String deletePolicy;
    private String defaultReceiverName;
    /**
     * Live managers, one per group of files being collected. getCorrespondingManager appends to
     * it, removeFilterManager prunes it and onNewWkObject walks it. Being transient, it is empty
     * in a deserialized filter.
     */
    private final transient Vector<FilterInstanceManager>
            associatedFilterManagers =
            new Vector<>();        /// filters instances
    /**
     * Matching modes, stored as the first element of each dicomProperties couple; a bare DICOM
     * line uses DICOM_STARTS_WITH.
     */
    public static final int DICOM_STARTS_WITH = 0;
    public static final int DICOM_CONTAINS = 1;
    private static final int DICOM_EXACT = 2;
    public static final int DICOM_CONTAINS_NOT = 3;
    /**
     * Couples of (mode Integer, DicomProperty) from the DICOM* lines. areDicomPropertiesInScope
     * requires every couple to pass, and a non-empty vector makes the filter DICOM-only.
     */
    private final Vector<couple> dicomProperties = new Vector<>();
    /**
     * Changed only when the global worklistLink property is true; setWorklistCheck returns early
     * otherwise.
     */
    private boolean worklistCheck;
    private boolean worklistCheckPass;
    /**
     * Property list parsed from the WORKLIST_CHECK content. It stays null unless worklistCheck is
     * on; when the check is on and the given content is rejected, DEFAULT_WORKLIST_CHECK_CONTENT
     * is parsed instead.
     */
    private Vector<int[]> worklistCheckContent;
    /**
     * Comma-separated list used for WORKLIST_CHECK yes, for CHECK or CHECKPASS followed by yes,
     * and as a fallback when the given list fails validation.
     */
    private static final String DEFAULT_WORKLIST_CHECK_CONTENT =
            "dicomFile.modality,dicomFile.patient.name,dicomFile.patient.id,dicomFile.examIndex,dicomFile.acquisitionDate";
    private boolean mppsCheck;
    private boolean supressPrivateTags;
    /**
     * The -1 value marks "not given", which lets setDownsample detect a repeated line.
     * completeFilterLoading then turns it into 1.
     */
    private int downsample = -1; // 1 by default
    /**
     * Couples of (CompressionDefinition, Archivable) from COMPRESSION CHECK and NOT_IF lines,
     * tried in insertion order by getCompression. Lines that parse to an equal definition share
     * one Archivable, so their tests are combined.
     */
    private Vector<couple> conditionalCompressionDefinitions =
            new Vector<>();
    /**
     * Unconditional compression, returned by getCompression when no conditional entry matches.
     * Each COMPRESSION line without CHECK or NOT_IF replaces it.
     */
    private CompressionDefinition compression = new CompressionDefinition(); //DEFAULT
    /**
     * From FILENAME. It is a substring that must appear, ignoring case, in the original name of a
     * DICOM file or in the path of a bundle. Null disables the check.
     */
    private String filename; // the file name portion
    /**
     * Bounds in kilobytes from FILESIZE MIN and MAX. The value -1 means no bound, and also lets
     * setFileSize detect a second MIN or MAX line.
     */
    private int fileSizeMin = -1;
    private int fileSizeMax = -1;
    /**
     * Set from the two optional numbers of OPTIMIZE_CONTRAST, down first and then up. The value -1
     * means not given and is checked in completeFilterLoading.
     */
    private int autoContrastUp = -1;
    private int autoContrastDown = -1;
    /**
     * Filled by ACCESSION_NUMBER lines, one translator per line. Several lines are allowed but
     * produce a warning.
     */
    private Vector<DicomFieldTranslator> examIndexDicom =
            new Vector<>();
    private Vector<DicomFieldTranslator> descriptionDicom =
            new Vector<>();
    /**
     * Couples of (Vector of DicomFieldTranslator, Archivable) from DESCRIPTION CHECK and NOT_IF
     * lines. Equal translator lists share one Archivable.
     */
    private Vector<couple> conditionalDescriptionDefinitions =
            new Vector<>();
    /**
     * One entry per conditional SITE line. Unlike descriptions, equal site lists are not merged.
     */
    private List<SiteCheckCondition> conditionalSiteDefinitions =
            new ArrayList<>();
    private Vector<DicomFieldTranslator> orderPhysDicom =
            new Vector<>();
    private Vector<DicomFieldTranslator> performingPhysDicom =
            new Vector<>();
    private Vector<DicomFieldTranslator> room =
            new Vector<>();
    /**
     * Unconditional SITE translators, one per SITE line without CHECK or NOT_IF.
     */
    private List<DicomFieldTranslator> site =
            new Vector<>();
    /**
     * Filled by TECHNICIAN lines. When none is given, completeFilterLoading adds a translator for
     * tag 0x08,0x1070.
     */
    private Vector<DicomFieldTranslator> technician =
            new Vector<>();
    private Vector<DicomFieldTranslator> studyRequestNumber =
            new Vector<>();
    private Vector<DicomFieldTranslator> modalityDicom =
            new Vector<>();
    private Vector<DicomFieldTranslator> examTypeDicom =
            new Vector<>();
    private Vector<DicomFieldTranslator> examOrientationDicom =
            new Vector<>();
    private boolean deleteWorklist;
    /**
     * Raw COMPRESSION lines in reading order, each appended before it is parsed.
     * check16bppCompressionParams uses them to clear everything and replay the lines around an
     * extra criterion.
     */
    private List<String> originalCompressionDefinitions =
            new ArrayList<>();
    /**
     * True unless a DOSE_STORE_DICOM_HEADER line says no; an invalid line keeps the current value.
     */
    private boolean doseStoreDicomHeader = true;
    private boolean allowEnhancedDicomExtract;

    /**
     * Ordering requested by SORT_BY_LOCATION; it is only stored here and shown in the table model.
     */
    public enum SortByLocation {
        DO_NOT_SORT,
        INCREASING,
        DECREASING;
    }

    /**
     * Starts as DO_NOT_SORT. SORT_BY_LOCATION yes and decreasing both give DECREASING, while no
     * leaves the value unchanged.
     */
    SortByLocation sortByLocation = SortByLocation.DO_NOT_SORT;
    /**
     * Tests from TO_BE_ARCHIVED lines, accumulated in one Archivable. It is reset to null when
     * adding a test fails.
     */
    transient Archivable toBeArchived;
    /**
     * Tests from IS_VIP lines, gathered the same way as toBeArchived.
     */
    transient Archivable vipChecker;
    boolean descriptionImageRange;
    /**
     * COMMAND value, DELETE or CREATE. It is null until read and then defaulted to CREATE by
     * completeFilterLoading.
     */
    String command;
    /**
     * Window width and center, -1 until given. Only WIDTH_WINDOW sets specifiedWindow.
     */
    int widthWindow = -1;
    int centerWindow = -1;
    boolean specifiedWindow;
    /**
     * The sentinels -1000.0f and -1000 mean "not given", and completeFilterLoading turns them into
     * slope 1.0 and shift 0. specifiedSlopeAndShift records that either line was present.
     */
    float slopeWindow = -1000.0f;
    int shiftWindow = -1000;
    boolean specifiedSlopeAndShift;
    private boolean unifySlope;
    /**
     * Fixed image count from NUMBER_OF_IMAGES n. It stays -1 when the PARSE form is used; that
     * form fills the group, subgroup and offset below and sets parseNumberOfSlices instead.
     */
    private int numberOfSlice = -1;
    int numberOfSlicesDicomGroup;
    int numberOfSlicesDicomSubgroup;
    int numberOfSlicesParsingOffset;
    boolean parseNumberOfSlices;
    /**
     * Unconditional receiver names, each stripped of forbidden characters by purgeReceiver. The
     * constructor creates the vector empty, and addNewReceiver recreates it if it is null.
     */
    private Vector<String> receivers;
    /**
     * Group, subgroup and offset of RECEIVER PARSE. They are decoded with Integer.decode, so both
     * 0x-prefixed and decimal values are accepted.
     */
    int receiversDicomGroup;
    int receiverDicomSubGroup;
    int receiversParsingOffset;
    boolean parseReceivers;
    /**
     * An empty value makes getReferringPhysicianSeparator fall back to defaultReceiverSeparator.
     * Both separators are written by writeObject.
     */
    private String receiverSeparator = "";
    private String defaultReceiverSeparator = " ";
    /**
     * Couples of (purged receiver name, Archivable) from RECEIVER CHECK and NOT_IF lines.
     * getConditionalReceiversList exposes only the names.
     */
    transient Vector conditionalReceivers = new Vector();
    /**
     * Group and subgroup of the DATE and HOUR tags, -1 until given. When only one of the two pairs
     * is given, completeFilterLoading derives the other with a subgroup offset of 16.
     */
    int dateGroup = -1;
    int dateSGroup = -1;
    int hourGroup = -1;
    int hourSGroup = -1;
    private int accessionNumberGroup = -1;
    private int accessionNumberSGroup = -1;

    boolean convertTo8Bits;
    /**
     * Whether native JPEG DICOM images must be converted to raw images; null when not set in the filter.
     */
    Boolean forceNativeJpegToRaw;

    /**
     * ANALYSE is required, but -1 after loading only causes an error log; the filter is still
     * built.
     */
    private int analyseNumber = -1;
    /**
     * The value -1000.0f means unset; completeFilterLoading defaults it to 2.0f.
     */
    float timeOut = -1000.0f;
    String convertReceiverName;
    /**
     * Properties loaded from the CONVERT_RECEIVER_NAME file, with spaces removed from every value.
     * Null if the file could not be loaded.
     */
    private LorratecProperties convertReceiverNameList;
    /**
     * From NUMBER_MATCHED_WORKLIST; -1 until read, then defaulted to 3.
     */
    private int numberOfWorklistElement = -1;
    /**
     * Tests from THUMB_EXPORT lines. If thumbCtx is still null at the end of loading,
     * completeFilterLoading logs an error.
     */
    private transient Archivable thumbnailExport;
    /**
     * Thumbnail settings, created on first use by any THUMB_* setter through
     * createPresentationThumbCtx.
     */
    private PresentationThumbCtx thumbCtx;
    // preview options.
    int previewQuality = 45; // 0 = low ; 100 = high
    int previewMaxSize = 128; // maximum size in pixels
    boolean previewAutoContrast = true; // by default, contrast optimization
    // 'selection' can be FIRST, MIDDLE, END,
    // or FILE to use a fixed file for the preview
    private String previewSelection;
    /**
     * Path given after PREVIEW FILE. getPreviewFixedFile returns it only while the file exists.
     */
    private String previewFixedFile;
    private String filterName = DEFAULT_FILTER_NAME;
    /**
     * Holds the SPECIFIC tags. Their values form the grouping key built by buildSpecific and
     * extended by updateSpecificOfFilterInstance.
     */
    private final FilterSpecificParser specificParser = new FilterSpecificParser();
    /**
     * DicomProperty lists from EXIST lines. A file is rejected if any forbidden tag has a value,
     * or if any mandatory tag is empty or absent.
     */
    private final Vector forbiddenDicomFields = new Vector();
    private final Vector mandatoryDicomFields = new Vector();
    /**
     * Transient, so conditional window settings and conditional labels are not kept across
     * serialization.
     */
    private final transient ConditionalShiftAndSlope conditionalShiftAndSlope =
            new ConditionalShiftAndSlope();
    private final transient ConditionalLabel conditionalLabel =
            new ConditionalLabel();
    private FilterPriority priority = FilterPriority.MEDIUM;
    // the default priority of new filters
    private boolean forceNewDocId;
    /**
     * OID of the forced issuer. The global force.issuer.on.local property fills it with the local
     * issuer before any line is read, and a FORCE_ISSUER line then overrides it.
     */
    private String forcedIssuer;

    /**
     * Path given to the file constructor. It is null for filters built with the no-argument
     * constructor and for deserialized filters.
     */
    private transient String filterFileName;

    /**
     * Per-filter override of the "overwriteImageStudyIUIDWithWorklist" property: whether the study instance UID
     * of the images is overwritten by the one provided by the worklist. Null when not set in the filter.
     */
    private Boolean overwriteImageStudyIUIDWithWorklist;


    /**
     * Creates a new Filter object with an empty receiver list.
     */
    public Filter() {
        // Starts non-null, so buildTableModel and getRecipients can iterate it directly in a
        // freshly built filter.
        receivers = new Vector<>();
    }

    /**
     * Creates a new Filter object from the filter specification file named "filename"
     *
     * @param filename the filter specification file
     * @throws FilterException if the file cannot be read
     */
    public Filter(String filename) throws FilterException {
        // this() runs first so that receivers exists before any RECEIVER line is parsed.
        // filterFileName is assigned only after loadFromDisk returns, so it stays null if loading
        // throws.
        this();
        loadFromDisk(filename);
        filterFileName = filename;
    }

    /**
     * Readable description of the filter.
     *
     * @return the description
     */
    public String toString() {
        StringBuilder st;

        // A filter that stops later filters (CHECK_REMAINING_FILTERS no) is labelled EXCLUSIVE.
        if (isCheckRemainingFilters()) {
            st = new StringBuilder("FILTER \"");
        }
        else {
            st = new StringBuilder("EXCLUSIVE FILTER \"");
        }

        // #specifics is the number of SPECIFIC tags, counted through getGroup.
        st.append(getFilterName()).append("\". #specifics = ")
                .append(getGroup().size()).append("\n");

        // Any failure while rendering the compression is logged, and the rest of the description
        // is still built.
        try {
            st.append("                    ").append(compression)
                    .append("\n");
        }
        catch (Throwable ignore) {
            LOGGER.error(ignore.getMessage(), ignore);
        }

        // Conditional compressions are only flagged here, not listed.
        if ((conditionalCompressionDefinitions != null) &&
                !conditionalCompressionDefinitions.isEmpty()) {
            st.append("                     CONDITIONAL COMPRESSION TYPES defined\n");
        }

        // nosg, nossg and nosp are the group, subgroup and offset of NUMBER_OF_IMAGES PARSE.
        // #Slices is -1 when that form is used.
        st.append("                    #Slices = ").append(numberOfSlice)
                .append(" (nosg,nossg,nosp = ")
                .append(numberOfSlicesDicomGroup).append(",")
                .append(numberOfSlicesDicomSubgroup).append(",")
                .append(numberOfSlicesParsingOffset).append(")\n");

        if (receivers != null) {
            st.append("                    Receivers = ");

            for (int i = 0; i < receivers.size(); i++) {
                st.append("\"").append(receivers.elementAt(i)).append("\",");
            }
        }
        else {
            st.append("Receivers field is null");
        }

        // rg, rsg and rp are the group, subgroup and offset of RECEIVER PARSE.
        st.append(" (rg,rsg,rp = ").append(receiversDicomGroup).append(",")
                .append(receiverDicomSubGroup).append(",")
                .append(receiversParsingOffset).append(")");

        if (toBeArchived != null) {
            st.append("\n                    ").append(toBeArchived.toString());
        }

        return st.toString();
    }

    /**
     * Returns the waiting filter manager whose specific matches the one of medicalFile. If none matches (and always
     * for multiframe files), a new filter manager is created with the compression matching medicalFile.
     *
     * @param medicalFile the incoming medical file
     * @return the filter manager, or null if medicalFile is not in the scope of this filter
     */
    public FilterInstanceManager getCorrespondingManager(MedicalFile medicalFile) {
        // Stays null for files that are out of scope, and no manager is created for them.
        FilterInstanceManager result = null;

        if (isInScope(medicalFile)) {
            String specific = buildSpecific(medicalFile);

            // Existing managers are looked up only for single-frame files. A multiframe file skips
            // the loop and gets a fresh manager.
            if (!medicalFile.isMultiFrame()) {
                // in the case of multiframe, we never reuse an existing manager.
                for (int i = 0; i < associatedFilterManagers.size(); i++) {
                    final FilterInstanceManager existingFilterManager =
                            associatedFilterManagers.elementAt(i);
                    final FilterInstance filterInstance = existingFilterManager
                            .getFilterInstance();
                    // A manager can be reused when its instance is still waiting, was opened for
                    // the same specific string and has not reached its examination limit. The loop
                    // does not stop at the first hit, so the last qualifying manager in the vector
                    // is returned.
                    if (filterInstance.getStatus().equals(
                            FilterInstanceStatus.WAIT) &&
                            filterInstance.getOriginalSpecific().equals(specific) &&
                            !filterInstance.isMaxNumberOfExaminationReached()) {

                        result = existingFilterManager;
                    }
                }
            }

            // The new manager is registered before its specific and compression are set. Its
            // compression comes from this first file, so a conditional compression chosen here
            // applies to the whole group.
            if (result == null) {
                final FilterInstanceManager newFilterManager =
                        new FilterInstanceManager(this);
                associatedFilterManagers.addElement(newFilterManager);
                newFilterManager.getFilterInstance().setSpecific(specific);
                newFilterManager.setCompression(getCompression(medicalFile));
                result = newFilterManager;

                LOGGER.info("FilterInstance created: " +
                        newFilterManager.getFilterInstance().getSpecific() +
                        ", " + newFilterManager.getCompression());

                // The list manager's timer is started each time a manager is created.
                FilterListManager.getUniqueInstance().startTimer();
            }
        }

        return result;
    }

    /**
     * Returns a string built from the SPECIFIC dicom fields of medicalFile, or from its patient name, patient id,
     * modality and series date when there are none.
     *
     * @param medicalFile the medical file
     * @return the specific, or null if medicalFile is null
     */
    public String buildSpecific(MedicalFile medicalFile) {
        if (medicalFile == null) {
            return null;
        }

        // Starts empty so that the fallback below can tell whether any SPECIFIC tag was read.
        String result = "";

        if (medicalFile instanceof dicomFile) {
            final dicomFile dicomFileToHandle = (dicomFile)medicalFile;

            // Each tag value is followed by one space; with SPECIFIC tags holding DOE and 123 the
            // result is "DOE 123 ". Because of that space, a DICOM file with at least one SPECIFIC
            // tag does not reach the fallback, even when the tag values are empty.
            for (int i = 0; i < specificParser.getNumberOfDicomFields(); i++) {
                final dicomTLV tlv =
                        dicomFileToHandle.getDicomFileManager().findATLV(
                                specificParser.getDicomField(i).getGroup(),
                                specificParser.getDicomField(i).getSubGroup());
                result = result + tlv.getString();
                // more readable
                result = result + " ";
            }
        }

        // Reached for non-DICOM files such as bundles, or when no SPECIFIC tag is configured.
        // Patient name, id, modality and series date are then joined with spaces.
        if (result.isEmpty()) {
            //For Jpeg or Bundle or ... etc, patient fiels
            result = result + medicalFile.getPatientName() + " " +
                    medicalFile.getPatientId() + " " +
                    medicalFile.getModality() + " " +
                    medicalFile.getDicomSeriesDate();
        }

        return result;
    }

    /**
     * returns wether or not medicalFile would be accepted by the filter
     *
     * @param medicalFile the medical file
     * @return true if accepted
     */
    boolean isInScope(MedicalFile medicalFile) {
        // The already-inserted test runs first. The file must then pass either the DICOM path or
        // the bundle path, so a file of neither type is out of scope.
        return !isAlreadyInserted(medicalFile) &&
                (isDicomFileAndInScope(medicalFile) ||
                        isBundleAndInScope(medicalFile));
    }

    private boolean isBundleAndInScope(MedicalFile medicalFile) {
        // A bundle has no DICOM header, so any EXIST or DICOM* rule makes the filter refuse
        // bundles outright.
        return (medicalFile instanceof BundleStudy) && !isDicomOnlyFiler() &&
                hasAppropriateFileName((BundleStudy)medicalFile);
    }

    /**
     * True when the insertOnlyIfNotInsertedBefore flag is set and the medical file is already associated to at
     * least one filter.
     *
     * @param medicalFile the medical file
     * @return true if the medical file must be ignored
     */
    private boolean isAlreadyInserted(MedicalFile medicalFile) {
        // Both conditions are needed; without the flag, files already associated with other
        // filters are still accepted.
        return insertOnlyIfNotInsertedBefore &&
                (medicalFile.getNumberOfAssociatedFilters() > 0);
    }

    private boolean isDicomFileAndInScope(MedicalFile medicalFile) {
        // The checks run in this order and stop at the first failure: forbidden tags, mandatory
        // tags, DICOM* rules, file name, then size bounds.
        return (medicalFile instanceof dicomFile) &&
                !containsForbiddenDicomFields((dicomFile)medicalFile) &&
                containsMandatoryDicomFields((dicomFile)medicalFile) &&
                areDicomPropertiesInScope((dicomFile)medicalFile) &&
                hasAppropriateFileName((dicomFile)medicalFile) &&
                !isFileSizeOutOfBounds((dicomFile)medicalFile);
    }

    /**
     * Checks if the current filter deals only with dicom File
     *
     * @return true if the filter has dicom specific criteria
     */
    public boolean isDicomOnlyFiler() {
        // True as soon as one EXIST or DICOM* line has been read.
        return !forbiddenDicomFields.isEmpty() ||
                !mandatoryDicomFields.isEmpty() ||
                !dicomProperties.isEmpty();
    }

    private boolean containsForbiddenDicomFields(dicomFile dicomFileToTest) {
        boolean result = false;

        // Any forbidden tag present with a non-zero length rejects the file; an empty forbidden
        // tag is tolerated.
        for (int i = 0; i < forbiddenDicomFields.size(); i++) {
            final DicomProperty current =
                    (DicomProperty)forbiddenDicomFields.elementAt(i);
            if (dicomFileToTest.getDicomFileManager().findATLV(
                    current.getDicomTags()).getLength() != 0) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean containsMandatoryDicomFields(dicomFile dicomFileToTest) {
        boolean result = true;

        // Any mandatory tag with zero length, whether absent or empty, rejects the file.
        for (int i = 0; i < mandatoryDicomFields.size(); i++) {
            final DicomProperty current =
                    (DicomProperty)mandatoryDicomFields.elementAt(i);
            final dicomTLV tlv = dicomFileToTest.getDicomFileManager().findATLV(
                    current.getDicomTags());

            if (tlv.getLength() == 0) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Each DICOM* couple is evaluated on its own, and all of them must pass. STARTS_WITH, CONTAINS
     * and EXACT succeed if any listed value matches, while CONTAINS_NOT succeeds only if none of
     * the values occurs. Example: DICOM_CONTAINS on 0x0008 0x0060 with values CT and MR passes for
     * a tag value of MR, and DICOM_CONTAINS_NOT with the same values fails for it.
     */
    private boolean areDicomPropertiesInScope(dicomFile dicomFileToHandle) {
        for (int i = 0; i < dicomProperties.size(); i++) {
            final couple dicomCouple = dicomProperties.elementAt(i);
            final int mode = ((Integer)dicomCouple.getFirst()).intValue();
            // compute the specific logic for each group. In this case, each group can fail on its own
            boolean res = false;

            // The result starts false for the any-match modes and true for CONTAINS_NOT; an
            // unknown mode starts false.
            switch (mode) {
                case Filter.DICOM_CONTAINS: // OU
                case Filter.DICOM_STARTS_WITH: // OU
                case Filter.DICOM_EXACT: // OU
                    res = false;
                    break;
                case Filter.DICOM_CONTAINS_NOT: // ET
                    res = true;
                    break;
            }

            final DicomProperty currentDicomProperty =
                    (DicomProperty)dicomCouple.getSecond();
            final dicomTLV t =
                    dicomFileToHandle.getDicomFileManager().findATLV(
                            currentDicomProperty.getDicomTags());

            // When the tag is absent, the initial value decides: the any-match modes fail and
            // CONTAINS_NOT passes.
            if (t.getLength() == 0) {
                // tag absent: res keeps its initial value
            }
            else {
                final String[] value = currentDicomProperty.getValues();
                final String thisValue = t.getValueAsString();

                // Every value is tested, with no early exit. The |= steps only move the result
                // toward success, and the &= step only moves it toward failure.
                for (String aValue : value) {
                    switch (mode) {
                        // Comparisons are case-sensitive and use the text returned by
                        // getValueAsString.
                        case Filter.DICOM_CONTAINS: // OU

                            if (thisValue.contains(aValue)) {
                                res |= true;
                            }
                            break;
                        case Filter.DICOM_CONTAINS_NOT: // ET

                            if (thisValue.contains(aValue)) {
                                res &= false;
                            }
                            break;
                        case Filter.DICOM_STARTS_WITH: // OU

                            if (thisValue.startsWith(aValue)) {
                                res |= true;
                            }
                            break;
                        case Filter.DICOM_EXACT: // OU

                            if (thisValue.equals(aValue)) {
                                res |= true;
                            }
                            break;
                    }
                }
            }

            // return result if it is already false, to avoid useless computation
            if (!res) {
                // The first failing rule ends the check.
                return false;
            }
        }

        // all seems to be ok .
        return true;
    }

    private boolean hasAppropriateFileName(dicomFile dicomFileToHandle) {
        final String originalFileName =
                dicomFileToHandle.getOriginalFileName();

        // Case-insensitive substring test; for example, FILENAME abc accepts an original name of
        // IMG_ABC_01.dcm. A missing original name also passes.
        return (filename == null) || (originalFileName == null) ||
                (originalFileName.toLowerCase().indexOf(
                        filename.toLowerCase()) >= 0);
        // ignores file name if not set
    }

    /**
     * A bundle is judged by its first associated file when it has one, otherwise by its bundled
     * file. With neither, the name check passes.
     */
    private boolean hasAppropriateFileName(BundleStudy bundleExamination) {
        File bundledFile = null;

        if (bundleExamination != null) {
            if ((bundleExamination.getOtherAssociatedFiles() != null) &&
                    !bundleExamination.getOtherAssociatedFiles().isEmpty()) {
                bundledFile =
                        (File)bundleExamination.getOtherAssociatedFiles()
                                .get(0);
            }

            if (bundledFile == null) {
                bundledFile = bundleExamination.getBundledFile();
            }
        }

        // Uses the absolute path, so the FILENAME substring can match a directory name as well as
        // the file name.
        return (filename == null) || (bundledFile == null) ||
                (bundledFile.getAbsolutePath().toLowerCase().indexOf(
                        filename.toLowerCase()) >= 0);
        // ignores file name if not set
    }

    private boolean isFileSizeOutOfBounds(dicomFile dicomFileToHandle) {
        // Each bound applies only when it is not -1. Example: FILESIZE MIN 100 rejects a 50 KB
        // file, and FILESIZE MAX 2000 rejects a 2500 KB file.
        return ((getFileSizeMin() != -1) &&
                (getFileSizeMin() > dicomFileToHandle.getFileSizeInKBytes())) ||
                ((getFileSizeMax() != -1) &&
                        (getFileSizeMax() < dicomFileToHandle.getFileSizeInKBytes()));
    }

    /**
     * Appends to the specific of filterInstance the SPECIFIC fields of its first study. For patient name, patient id,
     * accession number and study date, the worklist value is used, and only when it differs from the image value.
     *
     * @param filterInstance the filter instance to update
     */
    public void updateSpecificOfFilterInstance(FilterInstance filterInstance) {
        // Nothing is changed for a null instance or for one that has no studies yet.
        if (filterInstance == null) {
            return;
        }

        if (filterInstance.getNumberOfAssociatedStudies() == 0) {
            return;
        }

        final MedicalFile referenceExamFile =
                filterInstance.getStudy(0);
        // The added part sits between [[ and ]] after the existing specific string. When no value
        // is kept, it is just [[]].
        String specific = filterInstance.getSpecific() + "[[";

        // Only a DICOM first study contributes values; other types leave the brackets empty.
        if (referenceExamFile instanceof dicomFile) {
            final dicomFile referenceDicomFile = (dicomFile)referenceExamFile;
            final dicomFileManager dfm = referenceDicomFile.getDicomFileManager();

            for (int i = 0; i < specificParser.getNumberOfDicomFields(); i++) {
                final int dicomGroup = specificParser.getDicomField(i)
                        .getGroup();
                final int dicomSubGroup = specificParser.getDicomField(i)
                        .getSubGroup();
                String value;

                // For the patient name, patient id, accession number and study date tags, the
                // worklist value replaces the image value. It is dropped when it equals the
                // instance's own value after trimming and lower-casing. Example: specific "DOE 123
                // " with worklist name "Doe J" and instance name "DOE" gives "DOE 123 [[Doe J ]]".
                if ((dicomGroup == 0x0010) && (dicomSubGroup == 0x0010)) {
                    value = filterInstance.getWkObject().getPatientName();
                    if (value.trim().toLowerCase().equals(
                            filterInstance.getPatientName().trim()
                                    .toLowerCase())) {
                        value = null; // same as the image value: ignored
                    }
                }
                else if ((dicomGroup == 0x0010) && (dicomSubGroup == 0x0020)) {
                    value = filterInstance.getWkObject().getPatientId();
                    if (value.trim().toLowerCase().equals(
                            filterInstance.getPatientId().trim().toLowerCase())) {
                        value = null;
                    }
                }
                else if ((dicomGroup == 0x0008) && (dicomSubGroup == 0x0050)) {
                    value = filterInstance.getWkObject().getAccessionNumber();
                    if (value.trim().toLowerCase().equals(
                            filterInstance.getAccessionNumber().trim()
                                    .toLowerCase())) {
                        value = null;
                    }
                }
                else if ((dicomGroup == 0x0008) &&
                        ((dicomSubGroup >= 0x20) && (dicomSubGroup <= 0x23))) {
                    // Subgroups 0x20 to 0x23 of group 0x0008 are all compared with the instance
                    // study date, converted by util_2.getDicomStringFromDateCalendar.
                    value = filterInstance.getWkObject().getDicomStudyDate();
                    if (value.trim().toLowerCase().equals(
                            util_2.getDicomStringFromDateCalendar(
                                    filterInstance.getStudyDate(), 0).trim().toLowerCase())) {
                        value = null;
                    }
                }
                else {
                    // Any other SPECIFIC tag is read from the first study's header, and is
                    // appended even when empty.
                    value = dfm.findATLV(dicomGroup, dicomSubGroup)
                            .getString();
                }

                if (value != null) {
                    // Each kept value is followed by a space, as in buildSpecific.
                    specific = specific + value + " "; // more readable
                }
            }

        }

        specific += "]]";
        filterInstance.setSpecific(specific);
    }

    /**
     * Loads filter parameters from file filenameToLoad.
     *
     * @param filenameToLoad the filter specification file
     * @throws FilterException if the file cannot be opened or read
     */

    private void loadFromDisk(String filenameToLoad) throws FilterException {
        // Reads the whole file before completing the filter. Each line is trimmed, cut at # and
        // dispatched by keyword prefix.
        LOGGER.info("FILTER.LOAD [" + filenameToLoad + "]");

        BufferedReader inFileSpec = null;

        try {

            try {
                // 128-character read buffer.
                inFileSpec =
                        new BufferedReader(new FileReader(filenameToLoad), 128);
            }
            catch (FileNotFoundException e) {
                LOGGER.error("impossible to open '" + filenameToLoad + "': " +
                        e.toString());
                throw new FilterException("Cannot read filter definition file",
                        e);
            }

            try {
                // Runs before any line is read, so a FORCE_ISSUER line in the file overrides the
                // local issuer; setForcedIssuer then logs that the property appears twice.
                if (thisLorratecApplication.getBooleanProperty(
                        "force.issuer.on.local", false)) {
                    setForcedIssuerOnLocal();
                }

                // The loop ends when ready() reports nothing left; the null test below covers a
                // readLine that returns nothing.
                while (inFileSpec.ready()) {
                    // Reading parameters
                    String n = inFileSpec.readLine();
                    // Blank lines are skipped before the comment is cut.
                    if (n == null || n.isEmpty() || n.trim().isEmpty()) {
                        continue;
                    }

                    // cuts out comments
                    int rem = n.indexOf("#");
                    // Everything from the first # is dropped, so "ANALYSE\t3 # note" becomes
                    // "ANALYSE\t3"; a # inside a value is cut too.
                    if (rem != -1) {
                        n = n.substring(0, rem);
                    }

                    n = n.trim();

                    // Dispatch is by prefix, and the first matching branch wins. A keyword that
                    // begins another keyword must therefore be tested after it:
                    // COMPRESSION_QUALITY before COMPRESSION, DICOM_CONTAINS_NOT before
                    // DICOM_CONTAINS, and both plus DICOM_EXACT before DICOM,
                    // DESCRIPTION_IMAGE_RANGE before DESCRIPTION. Reordering these branches sends
                    // lines to the wrong setter.
                    if (n.startsWith("FILENAME")) {
                        setFilename(n);
                    }
                    else if (n.startsWith("NUMBER_MATCHED_WORKLIST")) {
                        setNumberMatchedWorklist(n);
                    }
                    else if (n.startsWith("DOWNSAMPLE")) {
                        setDownsample(n);
                    }
                    else if (n.startsWith("TIMEOUT")) {
                        setTimeOut(n);
                    }
                    else if (n.startsWith("CONVERT_RECEIVER_NAME")) {
                        setConvertReceiverName(n);
                    }
                    else if (n.startsWith("WIDTH_WINDOW")) {
                        setWidthWindow(n);
                    }
                    else if (n.startsWith("CENTER_WINDOW")) {
                        setCenterWindow(n);
                    }
                    else if (n.startsWith("SLOPE_WINDOW")) {
                        setSlopeWindow(n);
                    }
                    else if (n.startsWith("SHIFT_WINDOW")) {
                        setShiftWindow(n);
                    }
                    else if (n.startsWith("COMPRESSION_QUALITY")) {
                        setCompressionQuality(n);
                    }
                    else if (n.startsWith("ANALYSE")) {
                        setAnalyse(n);
                    }
                    else if (n.startsWith("EXIST")) {
                        setExist(n);
                    }
                    else if (n.startsWith("NAME")) {
                        // NAME is parsed by FilterNameParser. Log messages from lines read before
                        // it show the default name.
                        final FilterNameParser nameParser =
                                new FilterNameParser();
                        nameParser.parseFilterLine(n);
                        filterName = nameParser.getFilterName();
                    }
                    else if (n.startsWith("DEFAULT_RECEIVER_NAME")) {
                        setDefaultReceiverName(n);
                    }
                    else if (n.startsWith("WORKLIST_CHECK")) {
                        setWorklistCheck(n);
                    }
                    else if (n.startsWith("MPPS_CHECK")) {
                        setMPPSCheck(n);
                    }
                    else if (n.startsWith("DATE")) {
                        setDate(n);
                    }
                    else if (n.startsWith("HOUR")) {
                        setHour(n);
                    }
                    else if (n.startsWith("ACCESSION_NUMBER")) {
                        setAccessionNumber(n);
                    }
                    else if (n.startsWith("REVERSE")) {
                        // REVERSE is accepted and ignored with a warning.
                        LOGGER.warn(
                                "parameter REVERSE is now deprecated and useless");
                    }
                    else if (n.startsWith("DICOM_CONTAINS_NOT")) {
                        setDicomContainsNot(n);
                    }
                    else if (n.startsWith("DICOM_CONTAINS")) {
                        setDicomContains(n);
                    }
                    else if (n.startsWith("DICOM_EXACT")) {
                        setDicomExact(n);
                    }
                    else if (n.startsWith("DICOM")) {
                        setDicom(n);
                    }
                    else if (n.startsWith("RECEIVER")) {
                        addNewReceiver(n);
                    }
                    else if (n.startsWith("SPECIFIC")) {
                        // SPECIFIC lines accumulate in specificParser, which defines the grouping
                        // key.
                        specificParser.parseFilterLine(n);
                    }
                    else if (n.startsWith("NUMBER_OF_IMAGES")) {
                        setNumberOfImages(n);
                    }
                    else if (n.startsWith("COMPRESSION")) {
                        setCompression(n);
                    }
                    else if (n.startsWith("FORCE8BITS")) {
                        setForce8Bits(n);
                    }
                    else if (n.startsWith("MULTIRESOLUTION")) {
                        setMultiResolution(n);
                    }
                    else if (n.startsWith("COMMAND")) {
                        setCommand(n);
                    }
                    else if (n.startsWith("ONLY_IF_NOT_INSERTED_BEFORE")) {
                        setOnlyIfNotInsertedBefore(n);
                    }
                    else if (n.startsWith("DELETE_AFTER")) {
                        setDeletePolicy(n);
                    }
                    else if (n.startsWith("OPTIMIZE_CONTRAST")) {
                        setOptimizeContrast(n);
                    }
                    else if (n.startsWith("CREATE_SERIEUID")) {
                        setCreateSerieUID(n);
                    }
                    else if (n.startsWith("THUMB_EXPORT")) {
                        setThumbExport(n);
                    }
                    else if (n.startsWith("THUMB_IMAGE_FORMAT")) {
                        setThumbImageFormat(n);
                    }
                    else if (n.startsWith("THUMB_IMAGE_MAX_SIZE")) {
                        setThumbImageMaxSize(n);
                    }
                    else if (n.startsWith("THUMB_IMAGE_PERC_SIZE")) {
                        setThumbImagePercSize(n);
                    }
                    else if (n.startsWith("THUMB_STRUCT_FORMAT")) {
                        setThumbStructFormat(n);
                    }
                    else if (n.startsWith("THUMB_STRUCT_ONLY")) {
                        setThumbStructureOnly(n);
                    }
                    else if (n.startsWith("THUMB_SELECTION")) {
                        setThumbSelection(n);
                    }
                    else if (n.startsWith("THUMB_FIXED_FILE")) {
                        setThumbFixedFile(n);
                    }
                    else if (n.startsWith("THUMB_STATE_FILE")) {
                        setThumbStateFile(n);
                    }
                    else if (n.startsWith("PREVIEW")) {
                        setPreview(n);
                    }
                    else if (n.startsWith("SORT_BY_LOCATION")) {
                        setSortByLocation(n);
                    }
                    else if (n.startsWith("MODALITY")) {
                        setModality(n);
                    }
                    else if (n.startsWith("DESCRIPTION_IMAGE_RANGE")) {
                        setDescriptionImageRange(n);
                    }
                    else if (n.startsWith("DESCRIPTION")) {
                        setDescription(n);
                    }
                    else if (n.startsWith("ORDERING_PHYSICIAN")) {
                        setOrderingPhysician(n);
                    }
                    else if (n.startsWith("EXAM_ORIENTATION")) {
                        setExaminationOrientation(n);
                    }
                    else if (n.startsWith("EXAM_TYPE")) {
                        setExaminationType(n);
                    }
                    else if (n.startsWith("PERFORMING_PHYSICIAN")) {
                        setPerformingPhysician(n);
                    }
                    else if (n.startsWith("UNIFY_SLOPE")) {
                        setUnifySlope(n);
                    }
                    else if (n.startsWith("ROOM")) {
                        setRoom(n);
                    }
                    else if (n.startsWith("SITE")) {
                        setSite(n);
                    }
                    else if (n.startsWith("TECHNICIAN")) {
                        setTechnician(n);
                    }
                    else if (n.startsWith("STUDY_REQUEST_NUMBER")) {
                        setStudyRequestNumber(n);
                    }
                    else if (n.startsWith("PRIORITY")) {
                        setPriority(n);
                    }
                    else if (n.startsWith("SUPPRESS_PRIVATE_TAGS")) {
                        setSupressPrivateTags(n);
                    }
                    else if (n.startsWith("TO_BE_ARCHIVED")) {
                        addToBeArchived(n);
                    }
                    else if (n.startsWith("IS_VIP")) {
                        setVipChecker(n);
                    }
                    else if (n.startsWith("SHIFT_AND_SLOPE_WINDOW")) {
                        // SHIFT_AND_SLOPE_WINDOW and LABEL throw IllegalArgumentException on a bad
                        // line. The generic catch below turns that into the end of reading.
                        conditionalShiftAndSlope.addNewWindowShiftAndSlope(n);
                    }
                    else if (n.startsWith("LABEL")) {
                        conditionalLabel.addNewLabel(n);
                    }
                    else if (n.startsWith("CHECK_REMAINING_FILTERS")) {
                        setCheckRemainingFilters(n);
                    }
                    else if (n.startsWith("FILESIZE")) {
                        setFileSize(n);
                    }
                    else if (n.startsWith("FORCE_NEW_DOCID")) {
                        // FORCE_NEW_DOCID and OVERWRITE_STUDYIUID use FilterBinaryPropertyParser
                        // and store its value directly. The latter overrides the global
                        // overwriteImageStudyIUIDWithWorklist property.
                        final FilterBinaryPropertyParser parser =
                                new FilterBinaryPropertyParser(
                                        "FORCE_NEW_DOCID");
                        parser.parseFilterLine(n);
                        forceNewDocId = parser.getValue();
                    }
                    else if (n.startsWith("OVERWRITE_STUDYIUID")) {
                        final FilterBinaryPropertyParser parser =
                                new FilterBinaryPropertyParser(
                                        "OVERWRITE_STUDYIUID");
                        parser.parseFilterLine(n);
                        overwriteImageStudyIUIDWithWorklist = parser.getValue();
                    }
                    else if (n.startsWith("DELETE_WORKLIST")) {
                        setDeleteWorklist(n);
                    }
                    else if (n.startsWith("DOSE_STORE_DICOM_HEADER")) {
                        setDoseStoreDicomHeader(n);
                    }
                    else if (n.startsWith("ALLOW_ENHANCED_DICOM_EXTRACT")) {
                        setAllowEnhancedDicomExtract(n);
                    }
                    else if (n.startsWith("FORCE_DCMJPEG_TO_RAW")) {
                        setForceNativeJpegToRaw(n);
                    }
                    else if (n.startsWith("FORCE_ISSUER")) {
                        setForcedIssuer(n);
                    }
                    else if (!n.isEmpty() && !n.startsWith("rem")) {
                        LOGGER.error(
                                "Filter(" + getFilterName() + "): parameter [" +
                                        n + "] unknown");
                    }

                }
            }
            catch (IOException e) {
                // A read failure aborts the load with FilterException, so completeFilterLoading is
                // not reached.
                LOGGER.error("impossible to read '" + filenameToLoad + "': " +
                        e.toString());
                throw new FilterException("Cannot read filter definition file",
                        e);
            }
            catch (Exception e) {
                // Any other exception thrown by a setter, such as a NumberFormatException from a
                // malformed number, stops reading the remaining lines. It is only logged, and the
                // filter is then completed with whatever was read so far.
                LOGGER.error("Filter.loadFromDisk(" + filenameToLoad + "): " +
                        e.toString());
            }
        }
        finally {
            try {
                // If opening failed, inFileSpec is null and close throws. That is logged here
                // while the FilterException from the open step still propagates.
                inFileSpec.close();
            }
            catch (Exception e) {
                LOGGER.error(
                        "Filter.loadFromDisk: exception in closing file: " +
                                e.toString());
            }
        }

        // Defaults are applied only after the whole file is read, because several setters detect
        // repeated lines by checking the unset sentinels that this call replaces.
        completeFilterLoading();
    }

    private void setThumbFixedFile(String n) {
        // Validation errors are only logged. The value after THUMB_FIXED_FILE is still stored, and
        // the thumbnail context is created if needed.
        final String error = checkValidity(n, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"THUMB_FIXED_FILE"})});

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        if (st.hasMoreTokens()) {
            final String value = st.nextToken().trim();
            if (thumbCtx == null) {
                createPresentationThumbCtx();
            }
            thumbCtx.setFixedThumbImage(value);
        }
    }

    /**
     * Passes the THUMB_STATE_FILE line to the thumbnail context, creating the context if needed.
     *
     * @param thumbStateFile the THUMB_STATE_FILE line
     */
    private void setThumbStateFile(String thumbStateFile) {
        final String error = checkValidity(thumbStateFile, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"THUMB_STATE_FILE"})});

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        if (getThumbCtx() == null) {
            createPresentationThumbCtx();
        }

        // Unlike the other THUMB_* setters, this one hands the whole line, keyword included, to
        // the context.
        getThumbCtx().setThumbStateFile(thumbStateFile);
    }

    /**
     * Works in a fixed order: sentinel defaults first, then the compression, technician,
     * thumbnail, preview and SPECIFIC checks, then DATE and HOUR inference. The 16-bit compression
     * rewrite comes last because it needs the compression and conditional lists to be complete.
     */
    private void completeFilterLoading() {
        // initializations ------------------------
        if (analyseNumber == -1) {
            // ANALYSE has no default; a missing line is only reported.
            LOGGER.error("Filter: PROPERTY [ANALYSE] MUST BE PRESENT");
        }

        // The defaults below replace the sentinels: timeout 2.0, command CREATE, delete policy
        // DELETE_SYNCHRO, downsample 1, slope 1.0, shift 0 and three worklist elements.
        if (timeOut == -1000.0f) {
            timeOut = 2.0f;
        }

        if (command == null) {
            command = "CREATE";
        }

        if (deletePolicy == null) {
            deletePolicy = "DELETE_SYNCHRO";
        }

        compression.checkValidityAndCompleteIfNeeded();

        if (downsample == -1) {
            downsample = 1;
        }

        if (slopeWindow == -1000.0f) {
            slopeWindow = 1.0f;
        }

        if (shiftWindow == -1000) {
            shiftWindow = 0;
        }

        if (numberOfWorklistElement == -1) {
            numberOfWorklistElement = 3;
        }

        // contrast completion
        if (optimizeContrast && ((autoContrastDown == -1) ||
                (autoContrastUp == -1))) {
            // When OPTIMIZE_CONTRAST is on without both bounds, the global autoContrastUp and
            // autoContrastDown properties must be integers other than -1. A non-numeric property
            // makes Integer.valueOf throw, and so does an explicit -1 through the thrown
            // Exception; both end in the catch below. If the globals are valid, the filter bounds
            // stay -1.
            try {
                if ((Integer.valueOf(
                        thisLorratecApplication.getProperties("autoContrastUp"))
                        .intValue() == -1) ||
                        (Integer.valueOf(
                        thisLorratecApplication.getProperties(
                        "autoContrastDown")).intValue() == -1)) {
                    throw new Exception();
                }
            }
            catch (Throwable t) {
                LOGGER.error(
                        "OPTIMIZE_CONTRAST must be associated with up and down values because the global TMAA variables 'autoContrastUp' and 'autoContrastDown' are not defined");
                // Both bounds are forced to 1, whatever a partial OPTIMIZE_CONTRAST line gave.
                autoContrastDown = 1;
                autoContrastUp = 1;
            }
        }

        if ((technician == null) || technician.isEmpty()) {
            // Without any TECHNICIAN line, a translator for tag 0x08,0x1070 is added through the
            // normal parser.
            setTechnician("TECHNICIAN\t0x08\t0x1070");
        }

        if (thumbnailExport != null && thumbCtx == null) {
            // THUMB_EXPORT without any THUMB_* formatting line leaves thumbCtx null; this is
            // reported but not corrected.
            LOGGER.error("THUMB_EXPORT not corrected defined for filter (" + getFilterName() +
                    "). Probably missing THUMB_IMAGE_FORMAT, THUMB_IMAGE_MAX_SIZE etc. " +
                    "This could potentially crash the image compression !!!");

        }

        if (previewSelection == null && previewFixedFile == null) {
            // With no PREVIEW line at all, the missing preview is only logged.
            LOGGER.info("PREVIEW: no preview configured in this filter! There will be now preview images in TMR!");
        }

        if (specificParser.getNumberOfDicomFields() == 0 &&
                filename == null) {
            // Without SPECIFIC or FILENAME there is no grouping key beyond the patient fallback
            // and no name restriction; this is only logged.
            LOGGER.error("FILTER ERROR - Please specify at least one SPECIFIC or FILENAME field!");
        }

        if (dateGroup != -1 && dateSGroup != -1 && (hourGroup == -1 || hourSGroup == -1)) {
            // A lone DATE pair implies HOUR in the same group with a subgroup 16 higher; DATE
            // 0x0008 0x0020 gives HOUR 0x0008 0x0030.
            hourGroup = dateGroup;
            hourSGroup = dateSGroup + 4 * 4;
            LOGGER.warn("FILTER WARNING - DATE instruction without HOUR --> HOUR instruction inferred from the DATE.");

        }

        if (hourGroup != -1 && hourSGroup != -1 && (dateGroup == -1 || dateSGroup == -1)) {
            // The reverse case: HOUR 0x0008 0x0030 alone gives DATE 0x0008 0x0020.
            dateGroup = hourGroup;
            dateSGroup = hourSGroup - 4 * 4;
            LOGGER.warn("FILTER WARNING - HOUR instruction without DATE --> DATE instruction inferred from the HOUR.");

        }

        // Runs last so that it sees the final compression and conditional lists.
        check16bppCompressionParams();
    }

    /**
     * Rewrites the compression definitions so that images with 16 bits stored (0x0028,0x0101) are not compressed
     * with multiresolution or JPEG.
     */
    private void check16bppCompressionParams() {
        // The global filters.compression.updateParamsFor16bpp property, true by default, switches
        // this rewrite off.
        if (!thisLorratecApplication.getBooleanProperty("filters.compression.updateParamsFor16bpp", true)) {
            return;
        }
        try {
            // Case one: unconditional multiresolution. It is kept for 16-bit images only when
            // compression.allowMultires16bpp is true.
            if (compression.getCompressionType() ==
                    Correspondancies.getIFromCompressionType("Lossless") &&
                    compression.getCompressionVersion() ==
                            Correspondancies.getIFromCompressionVersion(
                                    "LLMRzip 1.0") &&
                    !thisLorratecApplication.getBooleanProperty("compression.allowMultires16bpp", false)) {
                // multiresolution only for images with at most 15 bits stored
                if (conditionalCompressionDefinitions.isEmpty()) {
                    // The current definition and the raw lines are cleared, so the two lines below
                    // are parsed as a fresh definition. The CHECK line adds a conditional
                    // multiresolution entry for bits stored <= 15. "COMPRESSION\tno" falls into
                    // the default branch of parseCompressionString and becomes the unconditional
                    // Lossless Zip 6.0 fallback.
                    compression = new CompressionDefinition();
                    originalCompressionDefinitions.clear();
                    setCompression("COMPRESSION\tCHECK\tMULTIRESOLUTION\t(dicomFile.dicomHeader.0x0028.0x0101,<=15)");
                    setCompression("COMPRESSION\tno");
                    LOGGER.info("Changing unconditional MULTIRESOLUTION compression into \n" +
                            "\t\tCOMPRESSION\tCHECK\tMULTIRESOLUTION\t(dicomFile.dicomHeader.0x0028.0x0101,<=15)\n" +
                            "\t\tCOMPRESSION\tno");
                }
            }
            else if (compression.getCompressionType() == Correspondancies.getIFromCompressionType("Lossy") &&
                    compression.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG") &&
                    conditionalCompressionDefinitions.isEmpty()) {
                // Case two: unconditional JPEG with no conditional entry, rebuilt the same way but
                // keeping the quality. Quality 80 gives "JPEG 80". An unset -1 gives "JPEG -1",
                // which parseCompressionString reads back as quality -1 because a token remains
                // beyond the condition.
                int compressionQuality = compression.getSingleCompressionQuality(); // may be -1
                compression = new CompressionDefinition();
                originalCompressionDefinitions.clear();
                setCompression("COMPRESSION\tCHECK\tJPEG " + compressionQuality + "\t(dicomFile.dicomHeader.0x0028.0x0101,<=15)");
                setCompression("COMPRESSION\tno");
                LOGGER.info("Changing unconditional JPEG compression into \n" +
                        "\t\tCOMPRESSION\tCHECK\tJPEG " + compressionQuality + "\t(dicomFile.dicomHeader.0x0028.0x0101,<=15)\n" +
                        "\t\tCOMPRESSION\tno");
            }
            else if (compression.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless") &&
                    compression.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("Zip 6.0")) {
                // A 16 bits criterion is only prepended when there is a single conditional JPEG definition
                // which does not already test the bits stored
                boolean conditionalJpeg = false;
                // Case three: the default Zip 6.0 fallback with conditional entries. A NOT_IF rule
                // for 16 bits stored is put in front only when there is a single conditional
                // entry, that entry is JPEG, and its criterion does not already mention the bits
                // stored tag.
                int compressionQuality=-1;
                boolean tooComplex=false;

                boolean compressionAlreadyIncludesBitsStored=false;
                if (conditionalCompressionDefinitions.size() > 1) {
                    // More than one conditional entry counts as too complex, and the definitions
                    // are left untouched.
                    tooComplex=true;
                }
                else {
                    for (couple condCompDef: conditionalCompressionDefinitions) {
                        if (((CompressionDefinition)condCompDef.getFirst()).getCompressionVersion() ==
                                Correspondancies.getIFromCompressionVersion("JPEG")) {
                            conditionalJpeg=true;
                            if (compressionQuality!=-1 && compressionQuality!=((CompressionDefinition)condCompDef.getFirst()).getSingleCompressionQuality()) {
                                tooComplex=true;
                                break;
                            }
                            // The quality of the JPEG entry is kept for the rebuilt NOT_IF line.
                            compressionQuality=((CompressionDefinition)condCompDef.getFirst()).getSingleCompressionQuality();
                        }
                        if (condCompDef.getSecond()!=null && condCompDef.getSecond() instanceof Archivable) {
                            // The criterion is recognised by its text: the lower-cased form must
                            // contain dicomheader, 28 and 101.
                            String criterion=condCompDef.getSecond().toString().toLowerCase();
                            if (criterion.contains("dicomheader") && criterion.contains("28") && criterion.contains("101")) {
                                compressionAlreadyIncludesBitsStored=true;
                            }
                        }
                    }
                }
                if (!tooComplex && conditionalJpeg && !compressionAlreadyIncludesBitsStored) {
                    // The raw lines are copied before clearing, because each setCompression call
                    // below appends to originalCompressionDefinitions again.
                    List<String> originalConditional=new ArrayList<>(originalCompressionDefinitions);
                    compression = new CompressionDefinition();
                    conditionalCompressionDefinitions.clear();
                    originalCompressionDefinitions.clear();
                    // The NOT_IF line is parsed first and creates the JPEG conditional entry.
                    // Replaying the original CHECK JPEG line then finds an equal definition and
                    // adds its test to the same Archivable, so both tests guard one entry.
                    setCompression("COMPRESSION\tNOT_IF\tJPEG " + compressionQuality+
                            "\t(dicomFile.dicomHeader.0x0028.0x0101,=16)");

                    // The unconditional lines are replayed too, which rebuilds the fallback
                    // compression.
                    for (String originalCond: originalConditional) {
                        setCompression(originalCond);
                    }
                    LOGGER.info("Adding a first compression criterion to prevent 16 bpp images to be compressed: " +
                            "COMPRESSION\tNOT_IF\tJPEG " + compressionQuality+
                            "\t(dicomFile.dicomHeader.0x0028.0x0101,=16)");
                }
            }
        }
        catch (LorratecDBException e) {
            LOGGER.error("Impossible to check the compression validity: " + e);
        }
    }

    private void setNumberOfImages(String n) {
        // A second NUMBER_OF_IMAGES line is reported but still parsed, overwriting the first.
        if ((numberOfSlice != -1) || parseNumberOfSlices) {
            LOGGER.error(
                    "Filter: PROPERTY [NUMBER_OF_IMAGES] MAY ONLY APPEAR ONCE");
        }

        // Two accepted forms: NUMBER_OF_IMAGES n, or NUMBER_OF_IMAGES PARSE group subgroup offset.
        // An error is logged only when both forms fail.
        final String error1 =
                checkValidity(n, 5, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"NUMBER_OF_IMAGES"}), //
                        new triple("MATCH", 1, new String[] {"PARSE"}),
                        new triple("TYPE", 2, "Hexa"), //
                        new triple("TYPE", 3, "Hexa"), //
                        new triple("TYPE", 4, "Integer")});
        final String error2 = checkValidity(n, 2, "\t", new Object[]{ //
                        new triple("MATCH", 0, new String[]{"NUMBER_OF_IMAGES"}), //
                        new triple("TYPE", 1, "Integer") //
                });
        if (error1 != null && error2 != null) {
            LOGGER.error("Filter: " + error1);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // The branch depends on the tokenizer's count: 2 reads a fixed number, and 4 expects PARSE
        // followed by three values. Any other count leaves both settings unchanged.
        if (st.countTokens() == 2) {
            numberOfSlice = Integer.parseInt(st.nextToken().trim());
        }
        else if (st.countTokens() == 4) {
            parseNumberOfSlices = true;

            final String value = st.nextToken();

            if (!value.startsWith("PARSE")) {
                parseNumberOfSlices = false;
                LOGGER.error(
                        "Filter.setNumberOfImages: Parse keyword not found");

                return;
            }

            // Integer.decode accepts 0x-prefixed hexadecimal, so 0x0020 gives 32.
            numberOfSlicesDicomGroup = Integer.decode(st.nextToken())
                    .intValue();
            numberOfSlicesDicomSubgroup = Integer.decode(st.nextToken())
                    .intValue();
            numberOfSlicesParsingOffset = Integer.decode(st.nextToken())
                    .intValue();
        }
    }

    /**
     * The four DICOM* setters differ only in the mode stored with the parsed property. A bare
     * DICOM line matches by prefix, and validation errors are logged while the property is added
     * regardless.
     */
    private void setDicom(String n) {
        final String error = checkValidity(n, 4, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"DICOM"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") //
                });
        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        dicomProperties.addElement(
                new couple<>(Filter.DICOM_STARTS_WITH, parseDicomProperty(n)));
    }

    private void setDicomContains(String n) {
        final String error = checkValidity(n, 4, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"DICOM_CONTAINS"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") //
                });
        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        dicomProperties.addElement(
                new couple<>(Filter.DICOM_CONTAINS, parseDicomProperty(n)));
    }

    private void setDicomContainsNot(String n) {
        final String error = checkValidity(n, 4, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"DICOM_CONTAINS_NOT"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        dicomProperties.addElement(
                new couple<>(Filter.DICOM_CONTAINS_NOT, parseDicomProperty(n)));
    }

    private void setDicomExact(String n) {
        final String error = checkValidity(n, 4, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"DICOM_EXACT"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        dicomProperties.addElement(
                new couple<>(Filter.DICOM_EXACT, parseDicomProperty(n)));
    }

    /**
     * Line layout: keyword, group, subgroup, optional further group/subgroup pairs, then the
     * values to compare. Example: DICOM_EXACT\t0x0008\t0x0060\tMR\tUS has five tokens and one tag
     * pair; it has two values if neither MR nor US is taken as hexadecimal.
     */
    private DicomProperty parseDicomProperty(String filterLine) {
        final StringTokenizer st = new StringTokenizer(filterLine, "\t");
        int number = st.countTokens();

        if (number < 4) {
            LOGGER.error("error in coded dicomProperty " + filterLine);
        }

        // Only the DICOM prefix is checked; a wrong keyword is logged, not rejected.
        if (!st.nextToken().startsWith("DICOM")) {
            LOGGER.error(
                    "Error in coded dicomProperty : Not DICOM keyWord " +
                            filterLine);
        }

        List<String> dicomTags = new ArrayList<>();
        dicomTags.add(st.nextToken());
        dicomTags.add(st.nextToken());
        List<String> fields =  VectorUtilities.StringTokenizerToList(st);
        int posInFields = 0;

        // Further tokens are taken as tag parts while HexStringUtils.isHex accepts them. The first
        // token it rejects starts the values.
        while(posInFields < fields.size() &&  HexStringUtils.isHex(fields.get(posInFields))) {
           dicomTags.add(fields.get(posInFields++));
        }

        // Tags must come in group/subgroup pairs; an odd count returns null.
        if (dicomTags.size() % 2 == 1) {
            LOGGER.error(
                    "odd number of Hexa values for groups - subgroup in [" +
                            filterLine + "]");
            return null;
        }

        List<DicomGroupSubgroup> groupsSubGroups = new ArrayList<>();
        for (int i = 0; i < dicomTags.size(); i += 2) {
            groupsSubGroups.add(new DicomGroupSubgroup(dicomTags.get(i), dicomTags.get(i+1)));
        }

        // The number of values is the token count minus 3 (keyword, first group, first subgroup)
        // minus the extra tag tokens. DICOM\t0x10\t0x10\t0x20\t0x20\tX has six tokens and two
        // extra tag tokens, so it has one value, X.
        String[] associatedValues = new String[number - 3 - posInFields];
        for (int i = 0; i < associatedValues.length; i++) {
            associatedValues[i] = fields.get(posInFields + i);
        }

        return new DicomProperty(groupsSubGroups, associatedValues);
    }

    private void setCompression(String n) {
        // The warning depends only on the current compression type. The line is recorded and
        // parsed either way.
        if (compression.getCompressionType() != 0) {
            LOGGER.error(
                    "Filter: PROPERTY [COMPRESSION] MAY ONLY APPEAR ONCE");
        }

        try {
            // The raw line is recorded before parsing, so check16bppCompressionParams replays it
            // even if parsing fails.
            originalCompressionDefinitions.add(n);
            final CompressionDefinition thisCompression = parseCompressionString(n, conditionalCompressionDefinitions, getFilterName());
            // A conditional line returns null and goes into conditionalCompressionDefinitions
            // instead, leaving the unconditional compression unchanged.
            if (thisCompression!=null) {
                compression=thisCompression;
            }
        }
        catch (Exception e) {
            // Unknown compression names and malformed numbers end up here and are only logged.
            LOGGER.error("Filter.setCompression: internal error :" +
                            e.toString());
        }
    }

    /**
     * Get a compression definition.
     *
     * @param stringToParse the string to parse
     * @param conditionalCompressionDefinitions : receives the definition when it is conditional; may be null
     *                                          otherwise.
     * @param errorContext  context used in the log messages
     * @return the compression definition if any, or null if the definition type is conditional.
     * @throws LorratecDBException when a compression type or version cannot be resolved
     * @throws Exception          when conditionalCompressionDefinitions is null for a conditional definition
     */

    public static CompressionDefinition parseCompressionString(String stringToParse, Vector<couple> conditionalCompressionDefinitions, String errorContext) throws LorratecDBException, Exception {
        // Tabs and spaces both separate tokens, so "COMPRESSION\tJPEG 90" yields COMPRESSION, JPEG
        // and 90.
        final StringMultiTokenizer st = new StringMultiTokenizer(stringToParse,
                "\t", " ");

        // Skips the keyword; the next token is either the compression name or CHECK/NOT_IF.
        st.nextToken();
        String value = st.nextToken().trim().toLowerCase();
        final CompressionDefinition thisCompression =
                new CompressionDefinition();

        // Null for an unconditional line, true for CHECK and false for NOT_IF; the compression
        // name follows the CHECK or NOT_IF token.
        Boolean conditional = null;

        if (value.startsWith("check") || value.startsWith("not_if")) {
            conditional = value.startsWith("check");
            value = st.nextToken().trim().toLowerCase();
        }

        // Names are compared lower-cased. yes and mrlossy give Lossy MRlossy 1.0, while jpeg,
        // jpeg2000 and multiresolution have their own branches. Anything else, including no, gives
        // Lossless Zip 6.0.
        switch (value) {
            case "yes":
            case "mrlossy 1.0":
            case "mrlossy":
                thisCompression.setCompressionType(
                        Correspondancies.getIFromCompressionType("Lossy"));
                thisCompression.setCompressionVersion(
                        Correspondancies.getIFromCompressionVersion(
                                "MRlossy 1.0"));
                break;
            case "jpeg":
                thisCompression.setCompressionType(
                        Correspondancies.getIFromCompressionType("Lossy"));
                thisCompression.setCompressionVersion(
                        Correspondancies.getIFromCompressionVersion("JPEG"));

                // A quality is read only if tokens remain beyond the condition. Unconditional JPEG
                // 90 reads 90, while CHECK JPEG (cond) reads none because the one remaining token
                // is the condition.
                if (st.countRemainingTokens() > ((conditional != null) ? 1 : 0)) {
                    thisCompression.setSingleCompressionQuality(
                            Integer.parseInt(st.nextToken().trim()));
                }

                break;
            case "jpeg2000":

                // jpeg2000 needs a sub-type: lossless, quality with comma-separated PSNR values,
                // or ratio with comma-separated ratios. For example, "ratio 10,20" gives the
                // ratios 10 and 20. Any other sub-type is logged and sets neither type nor
                // version.
                final String type = st.nextToken().trim().toLowerCase();

                switch (type) {
                    case "lossless":
                        thisCompression.setCompressionType(
                                Correspondancies.getIFromCompressionType(
                                        "Lossless"));
                        thisCompression.setCompressionVersion(
                                Correspondancies.getIFromCompressionVersion(
                                        "JPEG 2000"));
                        break;
                    case "quality":
                        thisCompression.setCompressionType(
                                Correspondancies.getIFromCompressionType(
                                        "Lossy"));
                        thisCompression.setCompressionVersion(
                                Correspondancies.getIFromCompressionVersion(
                                        "JPEG 2000"));

                        if (st.hasMoreTokens()) {
                            thisCompression.setCompressionPSNRs(
                                    ArrayUtilities.toFloatArray(
                                            st.nextToken().trim(), ","));
                        }

                        break;
                    case "ratio":
                        thisCompression.setCompressionType(
                                Correspondancies.getIFromCompressionType(
                                        "Lossy"));
                        thisCompression.setCompressionVersion(
                                Correspondancies.getIFromCompressionVersion(
                                        "JPEG 2000"));

                        if (st.hasMoreTokens()) {
                            thisCompression.setCompressionRatios(
                                    ArrayUtilities.toFloatArray(
                                            st.nextToken().trim(), ","));
                        }

                        break;
                    default:
                        LOGGER.error("Filter [" + errorContext + "]: unimplemented JPEG2000 type [" + type + "]");
                        break;
                }

                break;
            case "multiresolution":
                thisCompression.setCompressionType(
                        Correspondancies.getIFromCompressionType("Lossless"));
                thisCompression.setCompressionVersion(
                        Correspondancies.getIFromCompressionVersion(
                                "LLMRzip 1.0"));
                break;
            // This default branch is also how "no" becomes lossless compression.
            default:
                 thisCompression.setCompressionType(
                        Correspondancies.getIFromCompressionType("Lossless"));
                 thisCompression.setCompressionVersion(
                         Correspondancies.getIFromCompressionVersion(
                                 "Zip 6.0"));
                break;
        }

        // For CHECK and NOT_IF, the next single token is the condition, so the condition itself
        // cannot contain a tab or a space.
        if (conditional != null) {
            // it's a condition, new compression definition to put in conditionnal part

            final String condition = st.nextToken();
            boolean found = false;

            // An existing entry with an equal definition receives the new test instead of a second
            // entry. For example, two CHECK JPEG 80 lines with different conditions share one
            // Archivable.
            for (int i = 0; i < conditionalCompressionDefinitions.size(); i++) {
                final couple c =
                        conditionalCompressionDefinitions.elementAt(i);
                final CompressionDefinition compr =
                        (CompressionDefinition) c.getFirst();

                if (thisCompression.equals(compr)) {
                    ((Archivable) c.getSecond()).addTest(
                            (conditional.booleanValue()
                                    ? "CHECK\t"
                                    : "NOT_IF\t") + condition);
                    found = true;

                    break;
                }
            }

            // Otherwise a new entry is appended, which keeps file order for getCompression.
            if (!found) {
                final Archivable arch = new Archivable();
                arch.addTest((conditional.booleanValue()
                        ? "CHECK\t"
                        : "NOT_IF\t") + condition);
                conditionalCompressionDefinitions.addElement(
                        new couple<>(thisCompression, arch));
            }
        }
        else {
            // Only unconditional lines return a definition.
            return thisCompression;
        }
        return null;
    }

    private void setCompressionQuality(String n) {
        // The warning checks the current quality, which an earlier COMPRESSION JPEG n line may
        // already have set.
        if (compression.getSingleCompressionQuality() != -1) {
            LOGGER.error("Filter: PROPERTY [COMPRESSION_QUALITY] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {
                                "COMPRESSION_QUALITY"}), //
                        new triple("TYPE", 1, "Integer") });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        try {

            // JPEG 2000 uses PSNRs or ratios, so a single quality is refused. This check depends
            // on the COMPRESSION line appearing earlier in the file.
            if (compression.getCompressionVersion() ==
                    Correspondancies.getIFromCompressionVersion("JPEG 2000")) {
                LOGGER.error(
                        "Filter: compressionQuality parameter not compatible with JPEG 2000 compression");

                return;
            }

            final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
            st.nextToken();
            // A non-null text returned by setSingleCompressionQuality is logged as a warning.
            String warning = compression.setSingleCompressionQuality(Integer.parseInt(st.nextToken().trim()));
            if (warning != null) {
                LOGGER.warn(warning);
            }
        }
        catch (Throwable e) {
            LOGGER.error("ERROR: Filter " + getFilterName() +
                    ": bad compression quality [" + n + "]", e);
        }
    }

    private void setMultiResolution(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"MULTIRESOLUTION"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        String value = st.nextToken().trim();

        try {

            // The same JPEG 2000 restriction as for COMPRESSION_QUALITY.
            if (compression.getCompressionVersion() ==
                    Correspondancies.getIFromCompressionVersion("JPEG 2000")) {
                LOGGER.error(
                        "Filter: MULTIRESOLUTION flag not compatible with JPEG 2000 encoding");

                return;
            }

            // Only a lossless compression set earlier in the file is switched to LLMRzip 1.0. The
            // value no, or a lossy compression, leaves it unchanged.
            if (("yes").equalsIgnoreCase(value) && compression.getCompressionType() ==
                    Correspondancies.getIFromCompressionType("Lossless")) {
                compression.setCompressionVersion(
                        Correspondancies.getIFromCompressionVersion(
                                "LLMRzip 1.0"));
            }
        }
        catch (Exception e) {
            LOGGER.error("Filter.setMultiResolution: internal error :" +
                            e.toString());
        }
    }

    private void addNewReceiver(final String n) {
        // Four accepted forms: RECEIVER PARSE group subgroup offset, RECEIVER name [name ...],
        // RECEIVER CHECK name condition, and RECEIVER NOT_IF name condition. The line is dropped
        // only when all four validations fail.
        final String error1 =
                checkValidity(n, 5, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"RECEIVER"}), //
                        new triple("MATCH", 1, new String[] {"PARSE"}), //
                        new triple("TYPE", 2, "Hexa"), //
                        new triple("TYPE", 3, "Hexa"), //
                        new triple("TYPE", 4, "Integer") //
                });

        final String error2 = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"RECEIVER"}), //
                });

        final String error3 = checkValidity(n, 4, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"RECEIVER"}), //
                        new triple("MATCH", 1, new String[] {"CHECK"}),//
                });

        final String error4 = checkValidity(n, 4, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"RECEIVER"}), //
                        new triple("MATCH", 1, new String[] {"NOT_IF"}),//
                });

        if (error1 != null && error2 != null && error3 != null && error4 != null) {

            LOGGER.error("Filter: " + error1);

            LOGGER.error("Or filter: " + error2);
            LOGGER.error("Or filter: " + error3);
            LOGGER.error("Or filter: " + error4);

            return;
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim();

        try {

            // PARSE takes the receivers from a DICOM tag instead of fixed names.
            if (value.startsWith("PARSE")) {

                if (parseReceivers) {
                    LOGGER.error(
                            "Filter: PROPERTY [RECEIVER PARSE] MAY ONLY APPEAR ONCE");
                }

                parseReceivers = true;

                // With fewer than three tokens left, parseReceivers stays true and the previous
                // group, subgroup and offset are kept.
                if (st.countRemainingTokens() < 3) {
                    LOGGER.error("RECEIVER " + "PARSE" +
                            " needs 3 arguments: " + "[GROUP] " + " [SGROUP] " +
                            " [OFFSET]");

                    return;
                }

                receiversDicomGroup = Integer.decode(st.nextToken())
                        .intValue();
                receiverDicomSubGroup = Integer.decode(st.nextToken())
                        .intValue();
                receiversParsingOffset = Integer.decode(st.nextToken())
                        .intValue();
                return;
            }
            else if (value.startsWith("CHECK") || value.startsWith("NOT_IF")) {
                // Conditional receiver: the next token is the name and the one after it is the
                // condition. Tests for a name already listed are appended to that name's
                // Archivable.
                final String recip = st.nextToken().trim();
                final String condition = st.nextToken();

                boolean found = false;

                for (int i = 0; i < conditionalReceivers.size(); i++) {
                    final couple c = (couple)conditionalReceivers.elementAt(i);
                    final String rec = (String)c.getFirst();

                    if (rec.equals(recip)) {
                        ((Archivable)c.getSecond()).addTest(
                                value + "\t" + condition);
                        found = true;

                        break;
                    }
                }

                if (!found) {
                    final Archivable arch = new Archivable();
                    arch.addTest(value + "\t" + condition);
                    conditionalReceivers.addElement(
                            new couple<>(purgeReceiver(recip), arch));
                }
            }
            else {

                // A plain line may list several receivers separated by tabs; each is purged and
                // appended.
                if (receivers == null) {
                    receivers = new Vector<>();
                }

                receivers.addElement(purgeReceiver(value));

                while (st.hasMoreTokens()) {
                    receivers.addElement(purgeReceiver(st.nextToken()));
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("Fiter : RECEIVER: [" + n + "] : " + e.toString());
        }

        // Keeps receivers non-null even after a failed line.
        if (receivers == null) {
            receivers = new Vector<>();
        }
    }

    /**
     * Remove forbidden characters from the receiver name.
     * @param receiver the receiver name
     * @return  the purged receiver. If the original receiver is null, the null receiver is returned. If there was nothing to purge, the receiver is returned.
     */
    private String purgeReceiver(final String receiver) {
        if (receiver == null) {
            return null;
        }
        // Removes each of the characters | & " ' # ? ! { } ( ) $ * ^ [ ] ~, and logs the original
        // and the result when anything changed.
        String result = StringUtilities.removeGivenCharacters(receiver, "|&\"'#?!{}()$*^[]~");
        if (!receiver.equals(result)) {
            LOGGER.error("Filter [" + getFilterName() + "]: receiver [" + receiver + "] contains invalid characters: transformed into [" + result + "]");
        }
        return result;
    }

    private void setDefaultReceiverName(String n) {
        if (defaultReceiverName != null) {
            LOGGER.error(
                    "Filter: PROPERTY [DEFAULT_RECEIVER_NAME] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t", new Object[] {
                        new triple("MATCH", 0, new String[] {"DEFAULT_RECEIVER_NAME"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        // The name is stored untrimmed, and a repeated line overwrites the earlier one.
        defaultReceiverName = st.nextToken();
    }

    private void setExist(String n) {
        final String error = checkValidity(n, 4, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"EXIST"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa"), //
                        new triple("MATCH", 3, new String[] {"yes", "no"})
                        //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String g = st.nextToken();
        final String sg = st.nextToken();

        // yes makes the tag mandatory; any other value, including an invalid one, makes it
        // forbidden.
        if (("yes").equals(st.nextToken().trim().toLowerCase())) {
            mandatoryDicomFields.addElement(
                    new DicomProperty(g, sg, new String[0]));
        }
        else {
            forbiddenDicomFields.addElement(
                    new DicomProperty(g, sg, new String[0]));
        }
    }

    /**
     * Returns the compression ratios for thze current medical file among list of possibilities set in the conditional
     * compression. Returns default compression ratio if medicalFile is null or no possibility match the criteria.
     *
     * @param medicalFile the medical file
     * @return a copy of the matching compression definition
     */
    public CompressionDefinition getCompression(MedicalFile medicalFile) {
        // Conditional entries are tried in insertion order, and the first whose Archivable accepts
        // the file wins. A null file or an empty list gives the unconditional compression. Both
        // paths return the value through CompressionDefinition.copy.
        if ((conditionalCompressionDefinitions != null) &&
                !conditionalCompressionDefinitions.isEmpty() &&
                (medicalFile != null)) {

            for (int i = 0; i < conditionalCompressionDefinitions.size();
                    i++) {
                final couple posibility =
                        conditionalCompressionDefinitions.elementAt(i);
                final CompressionDefinition compressionDef =
                        (CompressionDefinition)posibility.getFirst();

                if (((Archivable)posibility.getSecond()).isToBeArchived(
                        medicalFile)) {
                    return CompressionDefinition.copy(compressionDef);
                }
            }
        }

        return CompressionDefinition.copy(compression);
    }

    /**
     * Synchronized on this filter. The given manager is removed, then every remaining manager
     * whose instance is sameAs the given manager's instance.
     */
    public synchronized void removeFilterManager(
            FilterInstanceManager filterManagerToRemove) {
        associatedFilterManagers.removeElement(filterManagerToRemove);

        // Iterating backwards keeps the indices still to visit valid while elements are removed.
        for (int i = associatedFilterManagers.size() - 1; i >= 0; i--) {
            if (associatedFilterManagers.elementAt(i).getFilterInstance()
                    .sameAs(
                            filterManagerToRemove
                                    .getFilterInstance())) {
                associatedFilterManagers.removeElementAt(i);
            }
        }
    }

    private void setAnalyse(String n) {
        // Repeated ANALYSE lines are reported and the last value wins. A non-integer value throws,
        // which ends reading in loadFromDisk.
        if (analyseNumber != -1) {
            LOGGER.error("Filter: PROPERTY [ANALYSE] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"ANALYSE"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t", true);
        st.nextToken();
        analyseNumber = Integer.parseInt(st.nextToken().trim());
    }

    private void setDownsample(String n) {
        // The -1 sentinel shows whether DOWNSAMPLE was already read.
        if (downsample != -1) {
            LOGGER.error("Filter: PROPERTY [DOWNSAMPLE] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"DOWNSAMPLE"}), //
                        new triple("TYPE", 1, "Integer"), //
                        new triple("RANGE", 2, new int[] {2, 2}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        downsample = Integer.parseInt(st.nextToken().trim());
    }

    private void setTimeOut(String n) {
        if (timeOut != -1000.0f) {
            LOGGER.error("Filter: PROPERTY [TIMEOUT] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] {//
                        new triple("MATCH", 0, new String[] {"TIMEOUT"}),//
                        new triple("TYPE", 1, "Float") //
                });
        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t", true);
        st.nextToken();

        // A value that is not a number throws here, which ends reading in loadFromDisk.
        timeOut = (new Float(st.nextToken().trim())).floatValue();
    }

    private void setDate(String n) {
        if (dateGroup != -1) {
            LOGGER.error("Filter: PROPERTY [DATE] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 3, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"DATE"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        // Integer.decode accepts 0x0008 as well as 8.
        dateGroup = Integer.decode(st.nextToken().trim()).intValue();
        dateSGroup = Integer.decode(st.nextToken().trim()).intValue();
    }

    private void setHour(String n) {
        if (hourGroup != -1) {
            LOGGER.error("Filter: PROPERTY [TIME] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"HOUR"}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        hourGroup = Integer.decode(st.nextToken().trim()).intValue();
        hourSGroup = Integer.decode(st.nextToken().trim()).intValue();
    }

    private void setAccessionNumber(String n) {
        // A second ACCESSION_NUMBER line is allowed; its translator is appended after the first.
        if (!examIndexDicom.isEmpty()) {
            LOGGER.warn(
                    "Filter: PROPERTY [ACCESSION_NUMBER] SHOULD ONLY APPEAR ONCE. Concatenating several fields to create the accession number is not recommanded.");
        }
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n, "ACCESSION_NUMBER");
        if (dft != null) {
            examIndexDicom.addElement(dft);
        }
    }

    private void addToBeArchived(String n) {
        final String error1 = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"TO_BE_ARCHIVED"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        final String error2 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"TO_BE_ARCHIVED"}), //
                        new triple("MATCH", 1, new String[] {"CHECK"})
                });

        final String error3 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"TO_BE_ARCHIVED"}), //
                        new triple("MATCH", 1, new String[] {"NOT_IF"})
                });

        // Three forms are accepted: yes/no, CHECK condition and NOT_IF condition. Errors are
        // logged only when none of them validates, and the line is processed anyway.
        if ((error1 != null) && (error2 != null) && (error3 != null)) {
            if (error1 != null) {
                LOGGER.error("Filter: " + error1);
            }

            if (error2 != null) {
                LOGGER.error("Filter: " + error2);
            }

            if (error3 != null) {
                LOGGER.error("Filter: " + error3);
            }
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // All TO_BE_ARCHIVED lines add tests to a single Archivable.
        if (toBeArchived == null) {
            toBeArchived = new Archivable();
        }

        try {
            // The remaining tokens go to addTest. A failure discards every test gathered so far by
            // setting toBeArchived to null.
            toBeArchived.addTest(st.nextTokens());
        }
        catch (Throwable t) {
            LOGGER.error("Filter: TO_BE_ARCHIVED [ " + n + "]: " + t.toString());
            toBeArchived = null;
        }
    }

    private void setSlopeWindow(String n) {
        if (slopeWindow != -1000.0f) {
            LOGGER.error(
                    "Filter: PROPERTY [SLOPE_WINDOW] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"SLOPE_WINDOW"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        slopeWindow = (new Float(st.nextToken().trim())).floatValue();
        // Marks the slope as given explicitly, as setShiftWindow does for the shift.
        specifiedSlopeAndShift = true;
    }

    private void setShiftWindow(String n) {
        if (shiftWindow != -1000) {
            LOGGER.error(
                    "Filter: PROPERTY [SHIFT_WINDOW] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"SHIFT_WINDOW"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        shiftWindow = Integer.parseInt(st.nextToken().trim());
        specifiedSlopeAndShift = true;
    }

    private void setWidthWindow(String n) {
        if (widthWindow != -1) {
            LOGGER.error(
                    "Filter: PROPERTY [WIDTH_WINDOW] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"WIDTH_WINDOW"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        widthWindow = Integer.parseInt(st.nextToken().trim());
        // Only the width marks the window as specified; CENTER_WINDOW alone does not.
        specifiedWindow = true;
    }

    private void setCenterWindow(String n) {
        if (centerWindow != -1) {
            LOGGER.error(
                    "Filter: PROPERTY [CENTER_WINDOW] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"CENTER_WINDOW"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        centerWindow = Integer.parseInt(st.nextToken().trim());
    }

    private void setOnlyIfNotInsertedBefore(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"ONLY_IF_NOT_INSERTED_BEFORE"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        final String value = st.nextToken().trim().toUpperCase();

        // Any value other than yes, compared without case, leaves the flag unchanged.
        if (value.compareTo("YES") == 0) {
            insertOnlyIfNotInsertedBefore = true;
        }
    }

    private void setCheckRemainingFilters(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"CHECK_REMAINING_FILTERS"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        final String value = st.nextToken().trim().toUpperCase();
        // Any value other than yes, an invalid one included, sets false, which makes the filter
        // exclusive.
        checkRemaingFilters = value.compareTo("YES") == 0;
    }

    private void setDescriptionImageRange(String n) {
        final String error = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"DESCRIPTION_IMAGE_RANGE"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        final String value = st.nextToken().trim().toUpperCase();
        // Any value other than yes sets false.
        descriptionImageRange = value.compareTo("YES") == 0;
    }

    private void setCommand(String n) {
        if (command != null) {
            LOGGER.error("Filter: PROPERTY [COMMAND] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"COMMAND"}), //
                        new triple("MATCH", 1, new String[] {"DELETE", "CREATE"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        // Stored as written; the DELETE or CREATE restriction is only enforced by the logged
        // validation.
        command = st.nextToken().trim();
    }

    private void setDeletePolicy(String n) {
        if (deletePolicy != null) {
            LOGGER.error(
                    "Filter: PROPERTY [DELETE_AFTER] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"DELETE_AFTER"}), //
                        new triple("MATCH", 1, new String[] {"DELETE",
                                "DELETE_SYNCHRO", "MOVE", "MOVE_SYNCHRO",
                                "KEEP"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        String value = st.nextToken().trim().toUpperCase();
        // DELETE and MOVE become their synchro forms and KEEP becomes DELETE_SYNCHRO, each with a
        // deprecation warning. Other values are stored upper-cased as given.
        switch (value) {
            case "DELETE":

                // We put Synchro by default
                value = "DELETE_SYNCHRO";
                LOGGER.warn(
                        "deletion policy DELETE is now deprecated and replaced by DELETE_SYNCHRO");

                break;
            case "MOVE":

                // We also put Synchro by default
                value = "MOVE_SYNCHRO";
                LOGGER.warn(
                        "deletion policy MOVE is now deprecated and replaced by MOVE_SYNCHRO");

                break;
            case "KEEP":

                // KEEP is replaced by DELETE_SYNCHRO; MOVE_SYNCHRO keeps the original files
                value = "DELETE_SYNCHRO";
                LOGGER.warn(
                        "deletion policy KEEP is now deprecated and replaced by DELETE_SYNCHRO, use MOVE_SYNCHRO in the case of keeping original files");

                break;
            default:
                break;
        }

        deletePolicy = value;
    }

    private void setForce8Bits(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] {//
                        new triple("MATCH", 0, new String[] {"FORCE8BITS"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        final String value = st.nextToken().trim().toUpperCase();

        // Only yes sets the flag; it is never cleared by a later line.
        if (value.compareTo("YES") == 0) {
            convertTo8Bits = true;
        }
    }

    private void setOptimizeContrast(String n) {
        final String error = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"OPTIMIZE_CONTRAST"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}), //
                        new triple("TYPE", 2, "Integer"), //
                        new triple("RANGE", 2, new int[] {0, 999}), //
                        new triple("TYPE", 3, "Integer"), //
                        new triple("RANGE", 3, new int[] {0, 999}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        String value = st.nextToken().trim().toUpperCase();

        // yes turns optimisation on. The optional third and fourth tokens give the down bound and
        // then the up bound, so OPTIMIZE_CONTRAST\tyes\t5\t995 sets down 5 and up 995.
        if (value.compareTo("YES") == 0) {
            optimizeContrast = true;
        }

        if (st.hasMoreTokens()) {
            autoContrastDown = Integer.parseInt(st.nextToken().trim());
        }

        if (st.hasMoreTokens()) {
            autoContrastUp = Integer.parseInt(st.nextToken().trim());
        }
    }

    private void setForceNativeJpegToRaw(String conditionLine) {
        // An invalid line stores false rather than null, so a bad FORCE_DCMJPEG_TO_RAW counts as
        // explicitly set.
        forceNativeJpegToRaw = checkYesNoCondition(conditionLine, "FORCE_DCMJPEG_TO_RAW", false);
    }

    private void setForcedIssuer(String conditionLine) {

        if (forcedIssuer != null) {
            LOGGER.error(
                    "Filter: PROPERTY [FORCE_ISSUER] MAY ONLY APPEAR ONCE");
        }

        String error = checkValidity(conditionLine, 1, "\t", new Object[] {
                        new triple("MATCH", 0, new String[] {"FORCE_ISSUER"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(conditionLine, "\t");
        st.nextToken();
        // The issuer is the trimmed token after the keyword.
        forcedIssuer = st.nextToken().trim();
    }

    private void setForcedIssuerOnLocal() {
        // Used when force.issuer.on.local is true. No issuer is forced if IssuerManager has no
        // instance.
        if (IssuerManager.getInstance() != null) {
            forcedIssuer = IssuerManager.getInstance().getLocal().oid;
        }
    }

    public Boolean isForceNativeJpegToRaw() {
        return forceNativeJpegToRaw;
    }

    public int getNumberOfAssociatedManagers() {
        return associatedFilterManagers.size();
    }

    public FilterInstanceManager getAssociatedFilterManager(int index) {
        return associatedFilterManagers.elementAt(index);
    }

    private void setWorklistCheck(String n) {
        // Without the global worklistLink property, every WORKLIST_CHECK line is ignored.
        if (!thisLorratecApplication.getBooleanProperty("worklistLink", false)) {
            return;
        }

        // Forms: WORKLIST_CHECK yes|no, or WORKLIST_CHECK CHECK|CHECKPASS content.
        final String error1 = checkValidity(n, 2, "\t",
                new Object[] {//
                        new triple("MATCH", 0, new String[] {"WORKLIST_CHECK"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        final String error2 =
                checkValidity(n, 3, "\t",
                        new Object[] {//
                            new triple("MATCH", 0, new String[] {"WORKLIST_CHECK"}), //
                            new triple("MATCH", 1,
                                    new String[] {"CHECK", "CHECKPASS"}) //
                        });

        if (error1 != null && error2 != null) {
            LOGGER.error("Filter: " + error1);
            LOGGER.error("Filter: " + error2);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toUpperCase();

        // yes, CHECK and CHECKPASS turn the check on, and CHECKPASS also sets worklistCheckPass.
        // no leaves both flags as they were.
        if (("YES").equals(value) || ("CHECK").equals(value) ||
                ("CHECKPASS").equals(value)) {
            worklistCheck = true;

            if (("CHECKPASS").equals(value)) {
                worklistCheckPass = true;
            }
        }

        try {
            String content;
            // For CHECK and CHECKPASS, the third token is the content. no turns the check off
            // again, yes selects the default list, and anything else is taken as a comma-separated
            // property list.
            if (("CHECK").equals(value) || ("CHECKPASS").equals(value)) {
                content = st.nextToken().trim();
                if (StringUtils.isNotBlank(content) &&
                        ("no").equalsIgnoreCase(content)) {
                    worklistCheck = false;
                }
                else if (StringUtils.isNotBlank(content) &&
                        ("yes").equalsIgnoreCase(content)) {
                    content = DEFAULT_WORKLIST_CHECK_CONTENT;
                }
            }
            else {
                content = DEFAULT_WORKLIST_CHECK_CONTENT;
            }

            if (worklistCheck) {
                try {
                    // The content is validated against both MedicalFile and WorklistProvider
                    // property names before it is parsed. A rejected list leaves
                    // worklistCheckContent null.
                    MedicalFile.checkPropertiesValididy(content);
                    WorklistProvider.checkPropertiesValididy(content);
                    worklistCheckContent = PropertiesObjects.getPropertiesFromList(content, 3);
                }
                catch (Throwable t) {
                    LOGGER.error("Filter(" + filterName + " / " + filename + "): invalid WORKLIST_CHECK argument:" + t);
                    worklistCheckContent = null;
                }


            }
        }
        catch (Throwable e) {
            //not always exists
            worklistCheckContent = null;
        }

        // When the check is on but no content was parsed, for example because no token followed
        // CHECK, the default list is used as a last resort.
        if ((worklistCheckContent == null) && worklistCheck) {
            LOGGER.error(
                    "Filter: incorrect value " + n + "]");
            worklistCheckContent = PropertiesObjects.getPropertiesFromList(DEFAULT_WORKLIST_CHECK_CONTENT, 3);

        }

    }

    private void setMPPSCheck(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"MPPS_CHECK"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toUpperCase();

        if (value.compareTo("YES") == 0) {
            mppsCheck = true;
        }
    }

    private void setNumberMatchedWorklist(String n) {
        if (numberOfWorklistElement != -1) {
            LOGGER.error(
                    "Filter: PROPERTY [NUMBER_MATCHED_WORKLIST] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"NUMBER_MATCHED_WORKLIST"}), //
                        new triple("TYPE", 1, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        numberOfWorklistElement = Integer.parseInt(st.nextToken().trim());
    }

    private void setConvertReceiverName(String n) {
        if (convertReceiverName != null) {
            LOGGER.error(
                    "Filter: PROPERTY [CONVERT_RECEIVER_NAME] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"CONVERT_RECEIVER_NAME"}), //
                        new triple("TYPE", 1, "Filename") //
                });

        // Filename validation requires the file to exist or the value to be empty, but the value
        // is used either way.
        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        convertReceiverName = st.nextToken().trim();

        if (convertReceiverName != null) {
            loadConvertReceiverName();
        }
    }

    private void loadConvertReceiverName() {
        // Loaded relative to the global localBasePath property, with = as the key/value separator.
        final LorratecProperties properties = ConfigurationFile.loadConfigurationFile(thisLorratecApplication.getProperties("localBasePath"), convertReceiverName, "=");

        if (properties != null) {
            // Remove space from properties
            for (String propName: properties.getPropertyNames()) {
                String value = properties.getProperty(propName);
                if (value.contains(" ")) {
                    properties.setProperty(propName, value.replace(" ", ""));
                }
            }
            convertReceiverNameList = properties;
        }
        else {
            LOGGER.error(
                    "impossible to load property file for " +
                            convertReceiverName);
        }
    }

    private void setFilename(String n) {
        if (filename != null) {
            LOGGER.error("Filter: PROPERTY [FILENAME] MAY ONLY APPEAR ONCE");
        }

        final String error = checkValidity(n, 2, "\t", new Object[] {//
                        new triple("MATCH", 0, new String[] {"FILENAME"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();
        filename = st.nextToken().trim();
    }

    private void setFileSize(String n) {
        final String error = checkValidity(n, 3, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"FILESIZE"}), //
                        new triple("MATCH", 1, new String[] {"MIN", "MAX"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        String minMax = st.nextToken().trim().toLowerCase();

        // MIN and MAX are matched ignoring case. Each may be given once, and a non-integer size is
        // logged without stopping the load.
        if (("min").equals(minMax)) {
            if (getFileSizeMin() == -1) {
                try {
                    setFileSizeMin(Integer.parseInt(st.nextToken()));
                }
                catch (Throwable t) {
                    LOGGER.error("Filter: [" + n +
                            "]: file size is not an integer");
                }
            }
            else {
                LOGGER.error(
                        "Filter: PROPERTY [FILESIZE MIN] MAY ONLY APPEAR ONCE");
            }
        }
        else if (("max").equals(minMax)) {
            if (getFileSizeMax() == -1) {
                try {
                    setFileSizeMax(Integer.parseInt(st.nextToken()));
                }
                catch (Throwable t) {
                    LOGGER.error("Filter: [" + n +
                            "]: file size is not an integer");
                }
            }
            else {
                LOGGER.error(
                        "Filter: PROPERTY [FILESIZE MMAX] MAY ONLY APPEAR ONCE");
            }
        }
    }

    public String getReferringPhysicianSeparator() {
        // A null or empty receiverSeparator falls back to defaultReceiverSeparator, which is a
        // single space unless a deserialized value replaced it.
        if ((receiverSeparator != null) && !receiverSeparator.isEmpty()) {
            return receiverSeparator;
        }

        return defaultReceiverSeparator;
    }

    public String getDefaultReceiverName() {
        return defaultReceiverName;
    }

    private int getNumberElementWorklist() {
        return numberOfWorklistElement;
    }

    private void setVipChecker(String n) {
        final String error1 = checkValidity(n, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"IS_VIP"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        final String error2 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"IS_VIP"}), //
                        new triple("MATCH", 1, new String[] {"CHECK"}) });

        final String error3 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"IS_VIP"}), //
                        new triple("MATCH", 1, new String[] {"NOT_IF"}) });

        // Errors are logged only when none of the yes/no, CHECK and NOT_IF forms validates.
        if ((error1 != null) && (error2 != null) && (error3 != null)) {
            if (error1 != null) {
                LOGGER.error("Filter IS_VIP : " + error1);
            }

            if (error2 != null) {
                LOGGER.error("Filter IS_VIP : " + error2);
            }

            if (error3 != null) {
                LOGGER.error("Filter IS_VIP : " + error3);
            }
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // All IS_VIP lines add tests to one Archivable, and a failure discards it.
        if (st.hasMoreTokens()) {
            try {
                final String value = st.nextTokens().trim();

                if (vipChecker == null) {
                    vipChecker = new Archivable();
                }

                vipChecker.addTest(value);
            }
            catch (Throwable t) {
                LOGGER.error("Filter : IS_VIP [ " + n + "]: " + t.toString());
                vipChecker = null;
            }
        }
    }

    private void setThumbExport(String n) {
        final String error1 = checkValidity(n, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"THUMB_EXPORT"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        final String error2 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_EXPORT"}), //
                        new triple("MATCH", 1, new String[] {"CHECK"}) });

        final String error3 = checkValidity(n, 3, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_EXPORT"}), //
                        new triple("MATCH", 1, new String[] {"NOT_IF"}) });

        if ((error1 != null) && (error2 != null) && (error3 != null)) {
            if (error1 != null) {
                LOGGER.error("Filter: " + error1);
            }

            if (error2 != null) {
                LOGGER.error("Filter: " + error2);
            }
            if (error3 != null) {
                LOGGER.error("Filter: " + error3);
            }

        }


        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // Accumulates into thumbnailExport the same way as IS_VIP.
        if (st.hasMoreTokens()) {
            try {
                final String value = st.nextTokens().trim();

                if (thumbnailExport == null) {
                    thumbnailExport = new Archivable();
                }

                thumbnailExport.addTest(value);
            }
            catch (Throwable t) {
                LOGGER.error("Filter : THUMB_EXPORT [ " + n + "]: " +
                        t.toString());
                thumbnailExport = null;
            }
        }
    }

    private void createPresentationThumbCtx() {
        thumbCtx = new PresentationThumbCtx();
    }

    private void setThumbImageFormat(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {"THUMB_IMAGE_FORMAT"}),
                        new triple("MATCH", 1, new String[] {"JPG", "J1", "GIF", "BMP"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {

            // Upper-cased before being stored in the thumbnail context.
            final String value = st.nextToken().trim().toUpperCase();
            if (thumbCtx == null) {
                createPresentationThumbCtx();

            }

            thumbCtx.setImageFormat(value);
        }
    }

    private void setThumbImageMaxSize(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_IMAGE_MAX_SIZE"}), //
                        new triple("TYPE", 1, "Integer"), //
                        new triple("TYPE", 2, "Integer") //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {

            if (thumbCtx == null) {
                createPresentationThumbCtx();

            }
            // One number gives a square box: THUMB_IMAGE_MAX_SIZE\t200 gives 200x200, while
            // \t200\t150 gives 200x150.
            final int value1 = Integer.valueOf(st.nextToken().trim());
            int value2 = value1;
            if (st.hasMoreTokens()) {
                value2 = Integer.valueOf(st.nextToken().trim());
            }

            final Dimension d = new Dimension(value1, value2);
            thumbCtx.setMaximalDimension(d);
        }
    }

    private void setThumbImagePercSize(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_IMAGE_PERC_SIZE"}), //
                        new triple("TYPE", 1, "Integer"), //
                        new triple("RANGE", 1, new int[] {0, 100}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {

            if (thumbCtx == null) {
                createPresentationThumbCtx();
            }

            final int value1 = Integer.valueOf(st.nextToken().trim());
            // Percentage of the image size, validated to lie between 0 and 100.
            thumbCtx.setMaximalPercentageOfTheImageSize(value1);
        }
    }

    private void setThumbStructFormat(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] {//
                        new triple("MATCH", 0, new String[] {"THUMB_STRUCT_FORMAT"}), //
                        new triple("MATCH", 1, new String[] {
                                "HTML", "HL7", "XML", "TXT", "TEMPLATE", "IAN",
                                "HPR"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {

            final String value = st.nextToken().trim().toUpperCase();
            if (thumbCtx == null) {
                createPresentationThumbCtx();

            }
            thumbCtx.setStructureFormat(value);

        }

        // The tokens after the format are template file names, all passed together as one vector.
        if (st.hasMoreTokens()) {
            final Vector filenames = new Vector();

            while (st.hasMoreTokens()) {
                final String thisFilename = st.nextToken().trim();
                filenames.addElement(thisFilename);
            }

            thumbCtx.setTemplateFilename(filenames);
        }
    }

    private void setThumbStructureOnly(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_STRUCT_ONLY"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toUpperCase();

        if (value.compareTo("YES") == 0) {
            if (thumbCtx == null) {
                createPresentationThumbCtx();
            }
            thumbCtx.setStructureOnly(true);
        }
    }

    private void setThumbSelection(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"THUMB_SELECTION"}), //
                        new triple("MATCH", 1, new String[] {"FIRST", "MIDDLE",
                                "END", "ALL", "MAXIMUM"}), //
                        new triple("TYPE", 2, "Integer") });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");

        st.nextToken();
        if (st.hasMoreTokens()) {

            final String value = st.nextToken().trim().toUpperCase();
            if (thumbCtx == null) {
                createPresentationThumbCtx();

            }
            thumbCtx.setImageSelection(value);

        }
        // An optional number after the selection sets the maximum number of images.
        if (st.hasMoreTokens()) {
            final int value1 = Integer.valueOf(st.nextToken().trim());

            thumbCtx.setMaximumNumberOfImages(value1);
        }
    }

    public int getPreviewQuality() {
        return previewQuality;
    }

    public int getPreviewMaxSize() {
        return previewMaxSize;
    }

    public String getPreviewSelection() {
        return previewSelection;
    }

    private void setPreview(String n) {
        // The once-only warning relies on previewSelection staying null until the first PREVIEW
        // line.
        if (previewSelection != null) {
            LOGGER.error("Filter: PROPERTY [PREVIEW] MAY ONLY APPEAR ONCE");
        }

        // preview must accept space as separator
        final Vector sep = new Vector();
        sep.addElement(" ");
        sep.addElement("\t");

        // - FIRST, MIDDLE, END -> image selection, then max size, quality and optional NO_AUTO_CONTRAST
        // - FILE -> fixed preview file
        final String error = checkValidity(n, 4, sep, new Object[] { //
                        new triple("MATCH", 0, new String[] {"PREVIEW"}), //
                        new triple("MATCH", 1, new String[] {"FIRST", "MIDDLE",
                                "END"}), //
                        new triple("TYPE", 2, "Integer"), //
                        new triple("TYPE", 3, "Integer"), //
                        new triple("RANGE", 3, new int[] {0, 99}),
                        new triple("MATCH", 4, new String[] {"NO_AUTO_CONTRAST"}) });

        final String error2 = checkValidity(n, 3, sep, new Object[] { //
                        new triple("MATCH", 0, new String[] {"PREVIEW"}), //
                        new triple("MATCH", 1, new String[] {"FILE"}) });

        if (error != null && error2 != null) {
            LOGGER.error("Filter: " + error);
            LOGGER.error("Or Filter: " + error2);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, sep);
        st.nextToken();

        if (st.hasMoreTokens()) {
            // FILE takes the next token as a fixed preview path and turns auto contrast off.
            // FIRST, MIDDLE or END are stored as given.
            previewSelection = st.nextToken();
            if (("FILE").equals(previewSelection)) {
                previewFixedFile = st.nextToken().trim();
                previewAutoContrast = false; // then don't optimize contrast
            }
        }

        // Max size comes first, then quality, and a bad number is logged while the default is
        // kept. PREVIEW MIDDLE 256 80 gives 256 pixels at quality 80.
        if (st.hasMoreTokens()) {
            try {
                previewMaxSize = Integer.valueOf(st.nextToken());
            }
            catch (Exception e) {
                LOGGER.error("bad 'max size' value for [" + n + "]");
            }
        }

        if (st.hasMoreTokens()) {
            try {
                previewQuality = Integer.valueOf(st.nextToken());
            }
            catch (Exception e) {
                LOGGER.error("bad 'quality' value for [" + n + "]");
            }
        }

        // A trailing NO_AUTO_CONTRAST, in any case, turns off contrast optimisation of the
        // preview.
        if (st.hasMoreTokens()) {
            try {
                final String val = st.nextToken().trim().toLowerCase();
                if (val != null) {
                    if (val.compareTo("no_auto_contrast") == 0) {
                        previewAutoContrast = false;
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error("bad 'quality' value for [" + n + "]");
            }
        }
    }

    /**
     * getter.
     *
     * @return the fixed preview file, or null if not set or not existing
     */
    public File getPreviewFixedFile() {
        if (previewFixedFile != null) {
            final File fixedFile = new File(previewFixedFile);

            // Existence is checked on every call, so a file created later is picked up.
            if (fixedFile.exists()) {
                return fixedFile;
            }
        }

        return null;
    }

    private void setSortByLocation(String n) {
        final String error = checkValidity(n, 2, "\t", new Object[] { //
                        new triple("MATCH", 0, new String[] {"SORT_BY_LOCATION"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no",
                                "increasing", "decreasing"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {
            final String value = st.nextToken();

            // yes and decreasing both give DECREASING; no and other values keep the current
            // setting.
            if (("yes").equals(value.toLowerCase())) {
                sortByLocation = Filter.SortByLocation.DECREASING;
            }
            else if (("decreasing").equals(value.toLowerCase())) {
                sortByLocation = Filter.SortByLocation.DECREASING;
            }
            else if (("increasing").equals(value.toLowerCase())) {
                sortByLocation = Filter.SortByLocation.INCREASING;
            }
        }
    }

    private void setModality(String n) {
        // Each MODALITY line appends one translator, and a null result from decodeBeforeAfterParse
        // is skipped; the other translator setters below follow the same pattern.
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n, "MODALITY");
        if (dft != null) {
            modalityDicom.addElement(dft);
        }
    }


    private void setDescription(String n) {
        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // Beware: this method currently check just for one token to check the conditional cases.
        // In the unconditional cases, the second token is supposed to be the group.
        final String value = st.nextToken().trim().toLowerCase();
        try {
            if (value.startsWith("check") || value.startsWith("not_if")) {
                Boolean conditional = value.startsWith("check");
                // Skip the keyword and the CHECK / NOT_IF token
                int i = n.indexOf("\t");
                if (i >= 0) {
                    i = n.indexOf("\t", i + 1);
                }
                String newValue = n.substring(i + 1, n.length());

                // Extract condition part
                i = newValue.lastIndexOf("\t");
                String condition = newValue.substring(i + 1);

                // Extract description part
                newValue = newValue.substring(0, i);
                Vector<DicomFieldTranslator> descriptions = extractNonConditionalDescription(newValue);

                // Add or get a conditional definition in the conditional list
                couple foundDef = null;
                // A list equal element by element to an existing one (Vector.equals) reuses its
                // Archivable, so several conditions can select the same description.
                for (couple def:conditionalDescriptionDefinitions) {
                    if (def.getFirst() != null && def.getFirst().equals(descriptions)) {
                        foundDef = def;
                        break;
                    }
                }
                Archivable arch;
                if (foundDef != null) {
                    arch = (Archivable)foundDef.getSecond();
                }
                else {
                    arch = new Archivable();
                    conditionalDescriptionDefinitions.addElement(new couple<>(descriptions, arch));
                }

                // Add the condition part
                arch.addTest((conditional.booleanValue() ? "CHECK\t" : "NOT_IF\t") + condition);
                return;


            }

            // remove the DESCRIPTION keyword but keep and validate the remaining
            int i = n.indexOf("\t"); // KeyWord DESCRIPTION
            // The unconditional form may describe several translators in one line, and all of them
            // are appended.
            Vector<DicomFieldTranslator> descriptions = extractNonConditionalDescription(n.substring(i + 1));
            descriptionDicom.addAll(descriptions);
        }
        catch (Throwable t) {
            LOGGER.error("Impossible to load DESCRIPTION instruction [" + n + "]", t);
        }
    }

    private Vector<DicomFieldTranslator> extractNonConditionalDescription(String n) {
        Vector<DicomFieldTranslator> result = new Vector<>();
        // Splits on single tabs, so consecutive tabs produce empty fields that count as before or
        // after values.
        String fields[] = n.split("\t");
        // each description: GROUP\tSGROUP[\tGROUP\tSGROUP...][\tbefore][\tafter][\tpostPro][\tyes]
        int fieldIndex = 0;

        // Each pass builds one translator: a group and subgroup, further hex tag tokens, then up
        // to four fields (before, after, post-processing, parse flag). The fields that remain
        // start the next translator, which must again begin with a hex group.
        while (fieldIndex < fields.length) {

            // Construct a DicomFieldTranslator
            List<String> dicomTags = new ArrayList<>();
            String before = null;
            String after = null;
            String postPro = null;
            boolean parse = false;

            // the description must start by a group code
            if (!HexStringUtils.isHex(fields[fieldIndex])) {
                LOGGER.error("Filter: Must start with a dicom group expressed as an hexadecimal value. Got:'" +fields[fieldIndex] + "'");
                // Any malformed part makes the whole result null rather than a partial list.
                return null;
            }
            dicomTags.add(fields[fieldIndex++]);

            // then a sub-group
            if (!HexStringUtils.isHex(fields[fieldIndex])) {
                LOGGER.error("Filter: Invalid dicom sub-groug, must be an hexadecimal value. Got:'" +fields[fieldIndex] + "'");
                return null;
            }
            dicomTags.add(fields[fieldIndex++]);

            // optional further group / sub-group pairs
            while (fieldIndex < fields.length && HexStringUtils.isHex(fields[fieldIndex])) {
                dicomTags.add(fields[fieldIndex++]);
            }

            // Tags come in pairs, so three hex tokens in a row leave a dangling group and fail.
            if (dicomTags.size() % 2 == 1) {
                LOGGER.error("Filter: odd number of Hexa values for groups - subgroup in [" + n + "]");
                return null;
            }

            List<DicomGroupSubgroup> groupsSubGroups = new ArrayList<>();
            for (int i = 0; i < dicomTags.size(); i += 2) {
                groupsSubGroups.add(new DicomGroupSubgroup(dicomTags.get(i), dicomTags.get(i + 1)));
            }

            // optional before, after, post-processing and parse flag
            if (fieldIndex < fields.length) { before = fields[fieldIndex++]; }
            if (fieldIndex < fields.length) { after = fields[fieldIndex++]; }
            if (fieldIndex < fields.length) { postPro = fields[fieldIndex++]; }
            // The fourth optional field is consumed even when it is not yes, so the next
            // translator starts after it.
            if (fieldIndex < fields.length && ("yes").equalsIgnoreCase(fields[fieldIndex++].trim())) { parse = true; }

            result.add( new DicomFieldTranslator(groupsSubGroups, before, after, postPro, parse));

        }
        return result;
    }

    private void setOrderingPhysician(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "ORDERING_PHYSICIAN");
        if (dft != null) {
            orderPhysDicom.addElement(dft);
        }
    }

    private void setUnifySlope(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"UNIFY_SLOPE"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {
            final String value = st.nextToken().trim().toLowerCase();

            if (value.compareTo("yes") == 0) {
                unifySlope = true;
            }
        }
    }

    private void setPerformingPhysician(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "PERFORMING_PHYSICIAN");
        if (dft != null) {
            performingPhysDicom.addElement(dft);
        }
    }

    private void setRoom(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n, "ROOM");
        if (dft != null) {
            room.addElement(dft);
        }
    }


    private void setSite(String n) {
        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toLowerCase();
        try {
            // Conditional SITE lines are cut the same way as conditional DESCRIPTION lines.
            if (value.startsWith("check") || value.startsWith("not_if")) {
                Boolean conditional = value.startsWith("check");
                // Skip the keyword and the CHECK / NOT_IF token
                int i = n.indexOf("\t");
                if (i >= 0) {
                    i = n.indexOf("\t", i + 1);
                }
                String newValue = n.substring(i + 1, n.length());

                // Extract condition part
                i = newValue.lastIndexOf("\t");
                String condition = newValue.substring(i + 1);

                // Extract site part
                newValue = newValue.substring(0, i);
                Vector<DicomFieldTranslator> sites = extractNonConditionalDescription(newValue);

                // Add the condition part
                Archivable arch = new Archivable();
                arch.addTest((conditional.booleanValue() ? "CHECK\t" : "NOT_IF\t") + condition);
                conditionalSiteDefinitions.add(new SiteCheckCondition(sites, arch));
                return;
            }

            // The unconditional form takes a single translator per line through
            // decodeBeforeAfterParse.
            final DicomFieldTranslator dft = decodeBeforeAfterParse(n, "SITE");
            if (dft != null) {
                site.add(dft);
            }
        }
        catch (Throwable t) {
            LOGGER.error("Impossible to load SITE instruction [" + n + "]", t);
        }
    }

    private void setTechnician(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "TECHNICIAN");
        if (dft != null) {
            technician.addElement(dft);
        }
    }

    private void setStudyRequestNumber(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "STUDY_REQUEST_NUMBER");
        if (dft != null) {
            studyRequestNumber.addElement(dft);
        }
    }

    /**
     * Gets a DicomFieldTranslator from a string with the syntax:
     * KEYWORD GROUP SGROUP [GROUP SGROUP ...] [BEFORE] [AFTER] [POSTPRO] [yes]
     *
     * @param n            the instruction to parse
     * @param variableName for the log messages
     * @return created DicomFieldTranslator if successful, otherwise null
     */
    private DicomFieldTranslator decodeBeforeAfterParse(String n,
                                                        String variableName) {
        // Keyword, group and subgroup are required. A validation error is logged, but decoding
        // still goes on.
        final String error = checkValidity(n, 3, "\t",
                new Object[] {
                        new triple("MATCH", 0, new String[] {variableName}), //
                        new triple("TYPE", 1, "Hexa"), //
                        new triple("TYPE", 2, "Hexa") });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        // A group and a subgroup must follow the keyword; otherwise null is returned and the
        // caller adds nothing.
        if (st.countTokens() >= 2) {
            List<String> dicomTags = new ArrayList<>();
            dicomTags.add(st.nextToken());
            dicomTags.add(st.nextToken());
            List<String> fields = VectorUtilities.StringTokenizerToList(st);
            int posInFields = 0;

            // Tags are collected as in parseDicomProperty. The remaining fields are, in order,
            // before text, after text, post-processing and a parse flag.
            while(posInFields < fields.size() && HexStringUtils.isHex(fields.get(posInFields))) {
                dicomTags.add(fields.get(posInFields++));
            }

            if (dicomTags.size() % 2 == 1) {
                LOGGER.error(
                        "Filter: odd number of Hexa values for groups - subgroup in [" + n + "]");
                return null;
            }

            List<DicomGroupSubgroup> groupsSubGroups = new ArrayList<>();
            for (int i = 0; i < dicomTags.size(); i += 2) {
                groupsSubGroups.add(new DicomGroupSubgroup(dicomTags.get(i), dicomTags.get(i+1)));
            }

            String before = null;
            String after = null;
            String postPro = null;
            boolean parse = false;
            if (posInFields < fields.size()) {
                before = fields.get(posInFields++);
            }
            if (posInFields < fields.size()) {
                after = fields.get(posInFields++);
            }
            if (posInFields < fields.size()) {
                postPro = fields.get(posInFields++);
            }
            // The parse flag is on only when a fourth field equals yes, ignoring case and
            // surrounding spaces; ROOM\t0x0008\t0x1010\t[\t]\tp\tyes gives before [, after ],
            // post-processing p, and parse on.
            if (posInFields < fields.size() && fields.get(posInFields).trim().toLowerCase().compareTo("yes") == 0) {
                parse = true;

            }
            return new DicomFieldTranslator(groupsSubGroups, before, after, postPro, parse);

        }
        else {
            return null;
        }
    }

    private void setExaminationType(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "EXAM_TYPE");
        if (dft != null) {
            examTypeDicom.addElement(dft);
        }
    }

    private void setExaminationOrientation(String n) {
        final DicomFieldTranslator dft = decodeBeforeAfterParse(n,
                "EXAM_ORIENTATION");
        if (dft != null) {
            examOrientationDicom.addElement(dft);
        }

    }

    private void setPriority(String n) {
        // Forms: PRIORITY level, or PRIORITY level CHECK|NOT_IF condition. Errors are logged only
        // when none of them validates.
        final String error1 = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"PRIORITY"}), //
                        new triple("MATCH", 1, new String[] {"LOW", "MEDIUM",
                                "HIGH"}) });

        final String error2 = checkValidity(n, 4, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"PRIORITY"}), //
                        new triple("MATCH", 1, new String[] {"LOW", "MEDIUM",
                                "HIGH"}), new triple("MATCH", 2,
                        new String[] {"CHECK"}) });

        final String error3 = checkValidity(n, 4, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"PRIORITY"}), //
                        new triple("MATCH", 1, new String[] {"LOW", "MEDIUM",
                                "HIGH"}), new triple("MATCH", 2,
                        new String[] {"NOT_IF"}) });

        if ((error1 != null) && (error2 != null) && (error3 != null)) {
            if (error1 != null) {
                LOGGER.error("Filter: " + error1);
            }
            if (error2 != null) {
                LOGGER.error("Filter: " + error2);
            }
            if (error3 != null) {
                LOGGER.error("Filter: " + error3);
            }
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String tempPriority = st.nextToken().trim();

        // Matched by prefix as LOW, MEDIUM or HIGH; other values keep the previous priority.
        if (tempPriority.startsWith("MEDIUM")) {
            priority = FilterPriority.MEDIUM;
        }
        else if (tempPriority.startsWith("LOW")) {
            priority = FilterPriority.LOW;
        }
        else if (tempPriority.startsWith("HIGH")) {
            priority = FilterPriority.HIGH;
        }

        // A trailing condition is added to the shared priorityCheck. The level itself is set
        // without condition, and the last line wins.
        if (st.hasMoreTokens()) {
            if (priorityCheck == null) {
                priorityCheck = new Archivable();
            }
            try {
                priorityCheck.addTest(st.nextTokens());
            }
            catch (Throwable t) {
                LOGGER.error("Filter: PRIORITY [ " + n + "]: " + t.toString());
                priorityCheck = null;
            }
        }
    }

    public boolean hasConditionalPriority() {
        return priorityCheck != null;
    }

    private void setSupressPrivateTags(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"SUPPRESS_PRIVATE_TAGS"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {
            final String value = st.nextToken().trim().toLowerCase();

            // Only yes sets the flag; other values leave it false.
            if (value.compareTo("yes") == 0) {
                supressPrivateTags = true;
            }
        }
    }

    /**
     * Checks the validity of a filter instruction. Use triples objects to specify test for each parameter. Always test
     * the number of argument first.
     *
     * @param string          the String to parse
     * @param minNbParams     Minimum number of tokens, the instruction keyword included
     * @param separators      Separator between tokens (typically \t)
     * @param instructions    list of tests, as triples (test, token index, argument):
     *                        <p/>
     *                        TYPE : checks the type of the token; argument is Integer, Hexa, Filename or Float
     *                        MATCH : checks that the token equals (ignoring case) one of the given strings
     *                        RANGE : checks that the token is an integer within the two given bounds
     *                        <p/>
     * @return null if the test has been successful or a error message instead.
     */
    private static String checkValidity(String string, int minNbParams,
                                        String separators, Object[] instructions) {
        // Wraps the single separator in a vector for the general form.
        final Vector sep = new Vector();
        sep.addElement(separators);

        return checkValidity(string, minNbParams, sep, instructions);
    }

    /**
     * Same as the previous method, with a list of separators.
     *
     * @param string          the String to parse
     * @param minNbParams     Minimum number of tokens
     * @param separators      the separators
     * @param instructions    list of tests
     * @return null if the test has been successful or a error message instead.
     */
    private static String checkValidity(String string, int minNbParams,
                                        Vector separators, Object[] instructions) {

        /* minNbParams less or equal to the number of parameters. */
        final StringMultiTokenizer st = new StringMultiTokenizer(string, separators);

        // The token count is checked first; too few tokens returns an error before any instruction
        // is tested.
        if (st.countTokens() < minNbParams) {
            return ("FILTER ERROR (" + string + "): too few parameters");
        }

        /* parse string into parameters */
        final String[] stringItems = new String[st.countTokens()];

        int i;
        // Tokens are trimmed before they are tested.
        for (i = 0; i < stringItems.length; i++) {
            final String token = st.nextToken();

            if (token != null) {
                stringItems[i] = token.trim();
            }
        }

        triple instruction = null;

        /* Test each parameter individually. */
        for (i = 0; i < instructions.length; i++) {
            try {
                // Instructions run in the order given, and the first failure returns its message.
                // An index beyond the token count is skipped, which is how optional parameters are
                // expressed.
                instruction = (triple)instructions[i];

                final int itemIndex = ((Integer)instruction.getSecond())
                        .intValue();

                if (itemIndex >= stringItems.length) {
                    continue;
                }

                // TYPE tests: Integer through Integer.valueOf, Hexa with or without 0x through
                // Long.valueOf in base 16 (0x0028 passes, 0xZZ fails), Filename must exist or be
                // empty, and Float through new Float.
                if (("TYPE").equalsIgnoreCase((String)instruction.getFirst())) {
                    if (("Integer").equalsIgnoreCase((String)instruction
                            .getThird())) {
                        try {
                            Integer.valueOf(stringItems[itemIndex]);
                        }
                        catch (Throwable t) {
                            return ("FILTER ERROR (" + string + "): " +
                                    "NOT AN INTEGER (" +
                                    stringItems[itemIndex] + ")");
                        }
                    }
                    else if (("Hexa").equalsIgnoreCase((String)instruction
                            .getThird())) {
                        try {
                            if (stringItems[itemIndex].startsWith("0x")) {
                                Long.valueOf(
                                        stringItems[itemIndex].substring(2),
                                        16);
                            }
                            else {
                                Long.valueOf(stringItems[itemIndex], 16);
                            }
                        }
                        catch (Throwable t) {
                            return ("FILTER ERROR (" + string + "): " +
                                    "NOT AN HEXADECIMAL (" +
                                    stringItems[itemIndex] + ")");
                        }
                    }
                    else if (("Filename").equalsIgnoreCase((String)instruction
                            .getThird())) {
                        try {
                            final File f = new File(stringItems[itemIndex]);

                            if (!f.exists()) {

                                // Also allow empty string.
                                if (!stringItems[itemIndex].isEmpty()) {
                                    return (
                                            "FILTER ERROR (" + string + "): " +
                                                    "NOT A FILE NAME (" +
                                                    stringItems[itemIndex] +
                                                    ")");
                                }
                            }
                        }
                        catch (Throwable t) {
                            return ("FILTER ERROR (" + string + "): " +
                                    "NOT A FILE NAME (" +
                                    stringItems[itemIndex] + ")");
                        }
                    }
                    else if (("Float").equalsIgnoreCase((String)instruction
                            .getThird())) {
                        try {
                            new Float(stringItems[itemIndex]);
                        }
                        catch (Throwable t) {
                            return ("FILTER ERROR (" + string + "): " +
                                    "NOT AN FLOAT (" +
                                    stringItems[itemIndex] + ")");
                        }
                    }
                    else {
                        return ("FILTER INSTRUCTION ERROR (" + instruction +
                                "): INVALID TYPE TEST");
                    }
                }
                else if (("MATCH").equalsIgnoreCase((String)instruction
                        .getFirst())) {
                    final String[] matches = (String[])instruction.getThird();

                    boolean oneMatchFound = false;

                    // MATCH ignores case, so yes, YES and Yes all pass.
                    for (int j = 0; (j < matches.length) && !oneMatchFound; j++) {
                        if (matches[j].equalsIgnoreCase(stringItems[itemIndex])) {
                            oneMatchFound = true;
                        }
                    }

                    if (!oneMatchFound) {
                        return ("FILTER ERROR (" + string + "): " +
                                "INVALID VALUE FOR (" +
                                stringItems[itemIndex] + ")");
                    }
                }
                else if (("RANGE").equalsIgnoreCase((String)instruction
                        .getFirst())) {
                    // RANGE bounds are inclusive: with {0, 100}, 100 passes and 101 is above the
                    // threshold.
                    final int[] range = (int[])instruction.getThird();

                    if (range.length != 2) {
                        return ("FILTER INSTRUCTION ERROR (" + instruction +
                                "): " + "RANGE MUST CONTAIN TWO INTEGERS");
                    }

                    int j;

                    try {
                        j = Integer.parseInt(stringItems[itemIndex]);

                        if (j < range[0]) {
                            return (
                                    "FILTER ERROR (" + string + "): " +
                                            "VALUE (" +
                                            stringItems[itemIndex] + ") " +
                                            "IS BELOW THE THRESHOLD " +
                                            range[0]);
                        }

                        if (j > range[1]) {
                            return (
                                    "FILTER ERROR (" + string + "): " +
                                            "VALUE (" +
                                            stringItems[itemIndex] + ") " +
                                            "IS ABOVE THE THRESHOLD " +
                                            range[1]);
                        }
                    }
                    catch (Throwable t) {
                        LOGGER.error(
                                "string = [" + string + "], " +
                                        "instruction = [" + instruction + "]",
                                t);
                        return ("FILTER ERROR (" + string + "): " +
                                "INVALID VALUE");
                    }
                }
            }
            catch (Throwable t) {
                // A malformed instruction, such as an argument of the wrong type, is logged and
                // reported as an instruction error.
                LOGGER.error("instruction = [" + instruction + "]", t);

                return ("FILTER INSTRUCTION ERROR (" + string + ")");
            }
        }

        /* No problem detected. */
        return null;
    }

    boolean couldExportThumbnails() {

        if (thumbnailExport == null) {
            return false;
        }

        // An unconditional export that evaluates false with no study or file means export cannot
        // happen. A conditional one may still match some file, so true is returned.
        if (!thumbnailExport.isConditionalTest() &&
                !thumbnailExport.isToBeArchived(null, null)) {
            return false;
        }

        return true;
    }

    boolean mustExportThumbnails(dicomStudy ds, dicomFile df) {
        if (thumbnailExport == null) {
            return false;
        }

        // Evaluated against the study and the file. Without a THUMB_EXPORT line, nothing is
        // exported.
        return thumbnailExport.isToBeArchived(ds, null, df);
    }

    public boolean mustExportThumbnails(final MedicalFile file) {
        if (thumbnailExport == null) {
            return false;
        }

        return thumbnailExport.isToBeArchived(file);
    }

    /**
     * @return the worklistCheckContent
     */
    public List<int[]> getWorklistCheckContent() {
        return worklistCheckContent;
    }

    /**
     * Manage "conditional" shift and slope parameters.
     */
    public class ConditionalShiftAndSlope
    {
        /**
         * contains the list of defined couple (shift, slope) with a condition.
         */
        private final Vector elements = new Vector();

        /**
         * add a (shift, slope) couple.
         *
         * @param n eg. SHIFT_AND_SLOPE_WINDOW shift slope CHECK condition, or SHIFT_AND_SLOPE_WINDOW shift slope yes|no
         */
        public void addNewWindowShiftAndSlope(String n)
        {
            // Accepted forms: SHIFT_AND_SLOPE_WINDOW shift slope CHECK condition, or shift slope
            // yes|no. If both fail, the line is rejected with IllegalArgumentException, which ends
            // reading in loadFromDisk.
            final String error1 = checkValidity(n, 5, "\t", //
                    new Object[] {
                            new triple("MATCH", 0, new String[] {"SHIFT_AND_SLOPE_WINDOW"}), //
                            new triple("MATCH", 3, new String[] {"CHECK"}), // - conditional
                    }
            );

            final String error2 = checkValidity(n, 4, "\t", //
                    new Object[] {
                            new triple("MATCH", 0, new String[] {"SHIFT_AND_SLOPE_WINDOW"}), //
                            new triple("MATCH", 3, new String[] {"yes", "no"}),
                    }
            );

            if (error1 != null && error2 != null) {
                LOGGER.error("Filter: " + error1);
                LOGGER.error("Filter: " + error2);
                throw new IllegalArgumentException(n + ":" + error1 + "," + error2);
            }

            final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
            st.nextToken();
            try {
                // Shift and slope are kept as text and evaluated per image in getShiftAndSlope.
                String shift = st.nextToken();
                String slope = st.nextToken();
                String value = st.nextToken();
                String condition = st.nextToken();
                Archivable arch = new Archivable();
                arch.addTest(value + "\t" + condition);
                elements.addElement(new ShiftAndSlopeElement(shift, slope, arch));
            }
            catch (Exception e) {
                LOGGER.error("Fiter : SHIFT_AND_SLOPE_WINDOW: [" + n + "] : " + e.toString());
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * @param study for context
         * @param image for context
         * @return the first (shift, slope) couple whose condition is checked. Otherwise null is returned (and no shift nor slope
         *         should be applied).
         */
        public couple getShiftAndSlope(ElMM study, dicomImage image)
        {
            try {
                for (int i = 0; i < elements.size(); i++) {
                    final ShiftAndSlopeElement element = (ShiftAndSlopeElement)elements.elementAt(i);
                    // The first element whose condition accepts the study and image wins.
                    if (element.condition.isToBeArchived(study, image)) {
                        // Shift and slope are templates in which study and image are available by
                        // name, and the empty key also refers to the image. The filled text is
                        // then evaluated as an expression.
                        PropertiesObjects context = new PropertiesObjects();
                        context.put("study", study);
                        context.put("image", image);
                        context.put("", image);
                        final FileTemplate ft = new FileTemplate(context);
                        try {
                            final String shiftString = ft.generateFromString(element.shift);
                            final String slopeString = ft.generateFromString(element.slope);
                            final ExprEval eval = new ExprEval();
                            // The shift is cast to int, dropping any fraction, so 12.7 becomes 12;
                            // the slope stays a float. A template or number error returns null,
                            // meaning no shift or slope is applied.
                            return new couple<>((int)eval.evaluate(shiftString), new Float(eval.evaluate(slopeString)));
                        }
                        catch (FileTemplateException | NumberFormatException e) {
                            LOGGER.error(getFilterName(), e);
                            return null;
                        }
                    }
                }
            }
            catch (Throwable e) {
                LOGGER.error(getFilterName(), e);
            }
            return null;
        }

        public void completeTableModel(final DefaultTableModel model)
        {
            for (int i = 0; i < elements.size(); i++) {
                final ShiftAndSlopeElement element = (ShiftAndSlopeElement)elements.elementAt(i);
                model.addRow(new String[] {"Conditional shift and slope", element.shift + "," + element.slope + "," + element.condition.toString()});
            }
        }

        /**
         * Plain holder pairing the shift and slope texts with their condition.
         */
        public class ShiftAndSlopeElement
        {
            public String shift;
            public String slope;
            public Archivable condition;

            ShiftAndSlopeElement(String shift, String slope, Archivable condition)
            {
                this.shift = shift;
                this.slope = slope;
                this.condition = condition;
            }
        }
    }


    /**
     * Manage conditional labels.
     * The labels are defined with the following syntax:
     * LABEL label, LABEL label CHECK condition or LABEL label NOT_IF condition
     */
    public class ConditionalLabel
    {
        /**
         * Contains the list of labels with conditions.
         */
        private final List <ConditionalLabelElement> elements = new ArrayList<>();

        /**
         * Add a label
         *
         * @param n the LABEL line
         */
        public void addNewLabel(String n)
        {
            Vector separators = new Vector();
            separators.add("\t");
            // Three forms are checked. Only when none validates is the line rejected with
            // IllegalArgumentException, which ends reading in loadFromDisk.
            final String error1 = checkValidity(n, 4, "\t", //
                    new Object[] {
                            new triple("MATCH", 0, new String[] {"LABEL"}), //
                            new triple("MATCH", 2, new String[] {"CHECK"}), // - conditional
                    }
            );

            final String error2 = checkValidity(n, 2, separators, //
                    new Object[] {
                        new triple("MATCH", 0, new String[] {"LABEL"}), //

                    }
            );

            final String error3 = checkValidity(n, 4, "\t", //
                    new Object[] {
                            new triple("MATCH", 0, new String[] {"LABEL"}), //
                            new triple("MATCH", 1, new String[] {"NOT_IF"}), // - conditional
                    }
            );

            if (error1 != null && error2 != null && error3 != null) {
                if (error1 != null) {
                    LOGGER.error("Filter: " + error1);
                }
                if (error2 != null) {
                    LOGGER.error("Filter: " + error2);
                }
                if (error3 != null) {
                    LOGGER.error("Filter: " + error3);
                }
                throw new IllegalArgumentException(n + ":" + error1 + "," + error2);
            }

            final StringMultiTokenizer st = new StringMultiTokenizer(n, separators);
            st.nextToken(); // The LABEL keyword is removed.
            try {
                // We must separate the case where we have LABEL label to any string, LABEL label CHECK cond, and LABEL label NOT_IF cond
                final String name = st.nextToken();
                final Archivable arch = new Archivable();
                // A condition, when present, is the two tokens after the name, as in
                // LABEL\turgent\tCHECK\t(cond). A bare LABEL name gets the test yes.
                if (st.hasMoreTokens()) {
                    final String value = st.nextToken();
                    final String condition = st.nextToken();
                    arch.addTest(value + "\t" + condition);
                }
                else {
                    arch.addTest("yes");
                }
                elements.add(new ConditionalLabelElement(name, arch));
            }
            catch (Exception e) {
                LOGGER.error("Fiter : LABEL: [" + n + "] : " + e.toString());
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Returns the labels matching with the study and the image.
         * @param study for context
         * @param image for context
         * @return the labels
         */
        public Collection<String> getLabels(ElMM study, dicomImage image)
        {
            Collection<String> labels = new ArrayList<>();
            try {
                // Every label whose condition accepts the study and image is returned, not only
                // the first. An evaluation error stops the scan, and the labels found so far are
                // returned.
                for (ConditionalLabelElement elt: elements) {
                    if (elt.condition.isToBeArchived(study, image)) {
                        labels.add(elt.name);
                    }
                }

            }
            catch (Throwable e) {
                LOGGER.error("Label " + getFilterName(), e);
            }
            return labels;
        }

        public void completeTableModel(final DefaultTableModel model)
        {
            for (ConditionalLabelElement elt: elements) {
                model.addRow(new String[] {"Label", elt.name + "," + elt.condition.toString()});
            }
        }

        /**
         * Plain holder pairing a label with its condition.
         */
        public class ConditionalLabelElement
        {
            public String name;
            public Archivable condition;

            ConditionalLabelElement(String name, Archivable condition)
            {
                this.name = name;
                this.condition = condition;
            }
        }
    }

    //
    // Accessors.
    //

    Vector getConditionalReceiversList() {
        // Only the receiver names are copied; their conditions stay inside this filter.
        final Vector result = new Vector();

        for (int i = 0; i < conditionalReceivers.size(); i++) {
            final couple c = (couple)conditionalReceivers.elementAt(i);
            result.addElement(c.getFirst());
        }

        return result;
    }

    public int getAnalyseNumber() {
        return analyseNumber;
    }

    public int getAutoContrastDown() {
        return autoContrastDown;
    }

    public int getAutoContrastUp() {
        return autoContrastUp;
    }

    private int getCenterWindow() {
        return centerWindow;
    }


    /**
     * getter.
     *
     * @return the conditional window shift and slope definitions.
     */
    public ConditionalShiftAndSlope getConditionalShiftAndSlope() {
        return conditionalShiftAndSlope;
    }

    public ConditionalLabel getConditionalLabel() {
        return conditionalLabel;
    }

    private String getConvertReceiverName() {
        return convertReceiverName;
    }

    public LorratecProperties getConvertReceiverNameList() {
        return convertReceiverNameList;
    }

    public boolean isConvertTo8Bits() {
        return convertTo8Bits;
    }

    public String getDeletePolicy() {
        return deletePolicy;
    }

    public Vector<DicomFieldTranslator> getDescriptionDicom() {
        return descriptionDicom;
    }

    /**
     * @return the conditional description
     */
    public Vector<couple> getConditionalDescription() {
        return conditionalDescriptionDefinitions;
    }

    public int getDownsample() {
        return downsample;
    }

    /**
     * getter.
     *
     * @return the accession number dicom fields.
     */
    public Vector<DicomFieldTranslator> getExamIndexDicom() {
        return examIndexDicom;
    }

    /**
     * @return the examOrientationDicom
     */
    public Vector<DicomFieldTranslator> getExamOrientationDicom() {
        return examOrientationDicom;
    }

    /**
     * @return the examTypeDicom
     */
    public Vector<DicomFieldTranslator> getExamTypeDicom() {
        return examTypeDicom;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isInsertOnlyIfNotInsertedBefore() {
        return insertOnlyIfNotInsertedBefore;
    }

    /**
     * @return the checkRemaingFilters
     */
    public boolean isCheckRemainingFilters() {
        return checkRemaingFilters;
    }

    public Vector<DicomFieldTranslator> getModalityDicom() {
        return modalityDicom;
    }

    public boolean isMppsCheck() {
        return mppsCheck;
    }

    public boolean isCreateSeriesUID() {
        return createSerieUID;
    }

    public String getFilterName() {
        return filterName;
    }

    public int getNumberOfSlice() {
        return numberOfSlice;
    }

    public boolean isOptimizeContrast() {
        return optimizeContrast;
    }

    public Vector<DicomFieldTranslator> getOrderPhysDicom() {
        return orderPhysDicom;
    }

    public Vector<DicomFieldTranslator> getPerformingPhysDicom() {
        return performingPhysDicom;
    }

    public Vector<DicomFieldTranslator> getRoomDicom() {
        return room;
    }

    /**
     * @return the site
     */
    public List<DicomFieldTranslator> getSiteDicom() {
        return site;
    }

    public Vector<DicomFieldTranslator> getTechnicianDicom() {
        return technician;
    }

    public Vector<DicomFieldTranslator> getStudyRequestNumberDicom() {
        return studyRequestNumber;
    }

    /**
     * Get the preview contrast flag.
     *
     * @return the preview contrast flag
     */
    public boolean isPreviewAutoContrast() {
        return previewAutoContrast;
    }

    /**
     * Get the filter priority.
     *
     * @return the filter priority
     */
    public FilterPriority getPriority() {
        return priority;
    }

    public Vector<String> getRecipients() {
        return receivers;
    }

    public int getShiftWindow() {
        return shiftWindow;
    }

    public float getSlopeWindow() {
        return slopeWindow;
    }

    public boolean isSupressPrivateTags() {
        return supressPrivateTags;
    }

    public float getTimeOut() {
        return timeOut;
    }

    /**
     * @return the toBeArchived
     */
    private Archivable getToBeArchived() {
        return toBeArchived;
    }

    public boolean isUnifySlope() {
        return unifySlope;
    }

    private int getWidthWindow() {
        return widthWindow;
    }

    public boolean isWorklistCheck() {
        return worklistCheck;
    }

    public boolean isWorklistCheckPass() {
        return worklistCheckPass;
    }

    public Vector<couple> getDicomProperty() {
        return dicomProperties;
    }

    /**
     * Get the groups of the SPECIFIC dicom fields, as hexadecimal strings.
     *
     * @return the groups
     */

    private Vector getGroup() {
        // Groups are returned as hex strings without 0x, so 0x0010 gives "10". toString uses only
        // the count.
        final Vector result = new Vector();

        for (int i = 0; i < specificParser.getNumberOfDicomFields(); i++) {
            result.addElement(Integer.toHexString(specificParser.getDicomField(i)
                    .getGroup()));
        }

        return result;
    }

    private int getHourGroup() {
        return hourGroup;
    }

    private int getHourSGroup() {
        return hourSGroup;
    }

    public Archivable getThumbnailExport() {
        return thumbnailExport;
    }

    private void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    private void setFileSizeMin(int fileSizeMin) {
        this.fileSizeMin = fileSizeMin;
    }

    public int getFileSizeMin() {
        return fileSizeMin;
    }

    public boolean isForbiddenDicomField(dicomTLV forbiddenField) {
        return isInDicomPropertyVector(forbiddenField, forbiddenDicomFields);
    }

    public boolean isMandatoryDicomField(dicomTLV mandatoryField) {
        return isInDicomPropertyVector(mandatoryField, mandatoryDicomFields);
    }

    private boolean isInDicomPropertyVector(dicomTLV fieldToFind,
                                            Vector dicomPropertyVect) {
        boolean result = false;
        for (int i = 0; i < dicomPropertyVect.size(); i++) {
            final DicomProperty current =
                    (DicomProperty)dicomPropertyVect.elementAt(i);

            // Matches on group and subgroup only; the property's values are ignored.
            if ((current.getGroup() == fieldToFind.getGroup()) &&
                    (current.getSubGroup() == fieldToFind.getSubGroup())) {
                result = true;
                break;
            }

        }

        return result;
    }

    DefaultTableModel buildTableModel() {
        // Read-only two-column model of label and value, both as text.
        final DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] {"Name", "value"},0);

        model.addRow(new String[] {"Name", getFilterName()});
        model.addRow(new String[] {"File Name", getFilename()});
        model.addRow(new String[] {"Analyse Number",
                                   "" + getAnalyseNumber()});
        model.addRow(new String[] {"Timeout", "" + getTimeOut()});
        model.addRow(new String[] {"Downsample", "" + getDownsample()});
        model.addRow(new String[] {"Number Matched Woklist",
                "" + getNumberElementWorklist()});
        model.addRow(new String[] {"Convert Receiver Name",
                "" + getConvertReceiverName()});
        model.addRow(new String[] {"Window width", "" + getWidthWindow()});
        model.addRow(new String[] {"Window center", "" + getCenterWindow()});
        model.addRow(new String[] {"Window slope", "" + getSlopeWindow()});
        model.addRow(new String[] {"Window shift", "" + getShiftWindow()});
        getConditionalShiftAndSlope().completeTableModel(model);
        getConditionalLabel().completeTableModel(model);

        model.addRow(new String[] {"Default receiver name",
                "" + getDefaultReceiverName()});
        model.addRow(new String[] {"Worklist check",
                "" + isWorklistCheck()});
        model.addRow(new String[] {"Date",
                formatDicomField(dateGroup, dateSGroup)});
        model.addRow(new String[] {"Hour",
                formatDicomField(getHourGroup(), getHourSGroup())});
        model.addRow(new String[] {"To be archived",
                "" + getToBeArchived()});
        model.addRow(new String[] {"Accession number",
                "" + formatDicomField(accessionNumberGroup, accessionNumberSGroup)});


        // DICOM* rules are listed with a mode name. CONTAINS_NOT has no name here and shows its
        // code, 3.
        for (int i = 0; i < getDicomProperty().size(); i++) {
            final couple c = getDicomProperty().elementAt(i);
            final int first = ((Integer)c.getFirst()).intValue();
            String s = null;

            switch (first) {
                case DICOM_CONTAINS:
                    s = "contains";
                    break;
                case DICOM_STARTS_WITH:
                    s = "starts with";
                    break;
                case DICOM_EXACT:
                    s = "exact";
                    break;
                default:
                    s = c.getFirst().toString();
                    break;
            }

            final DicomProperty prop = (DicomProperty)c.getSecond();

            String val = s + "," + prop.toString() + ": [";

            for (int j = 0; j < prop.getNumberOfValues(); j++) {
                val = val + prop.getValue(j) + ",";
            }

            val = val + "]";
            model.addRow(new String[] {"Criteria " + i, val});
        }

        for (int i = 0; i < receivers.size(); i++) {
            model.addRow(new String[] {"Receiver " + i,
                                       "" + receivers.elementAt(i)});
        }

        // Conditional receivers are shown as whole couples, name and test together.
        for (int i = 0; i < conditionalReceivers.size(); i++) {
            model.addRow(new String[] {"Receiver (cond)" + i,
                                       "" + conditionalReceivers.elementAt(i)});
        }

        String specific = "";
        for (int i=0; i<specificParser.getNumberOfDicomFields(); i++) {
            // SPECIFIC tags are shown as [0xg,0xs] pairs.
            specific +="["+formatDicomField(specificParser.getDicomField(i).getGroup(), specificParser.getDicomField(i).getSubGroup())+"] ";
        }
        model.addRow(new String[] { "Specific", specific });

        model.addRow(new String[] {"Number of images",
                "" + getNumberOfSlice()});
        model.addRow(new String[] {"Number of images",

                   numberOfSlicesDicomGroup + "," +
                   numberOfSlicesDicomSubgroup + "," +
                   numberOfSlicesParsingOffset});
        model.addRow(new String[] {"Compression", "" + compression});
        model.addRow(new String[] {"Conditional compression", "" + conditionalCompressionDefinitions});
        model.addRow(new String[] {"Command", "" + command});
        model.addRow(new String[] {"Only if not inserted before",
                "" + isInsertOnlyIfNotInsertedBefore()});
        model.addRow(new String[] {"Check remaining filters",
                "" + (isCheckRemainingFilters() ? "yes" : "no")});
        model.addRow(new String[] {"Delete after", "" + deletePolicy});
        model.addRow(new String[] {"Optimize contrast",
                "" + optimizeContrast});

        model.addRow(new String[] {"Thumb export", "" + thumbnailExport});
        model.addRow(new String[] {"Thumb image", "" + thumbCtx});
        model.addRow(new String[] {"Preview selection",
                "" + previewSelection});
        model.addRow(new String[] {"Preview quality", "" + previewQuality});
        model.addRow(new String[] {"Preview autocontrast",
                "" + previewAutoContrast});
        model.addRow(new String[] {"Preview max size", "" + previewMaxSize});
        model.addRow(new String[] {"Sort by location",
                "" + sortByLocation});

        addDicomFieldTranslatorRows(model, "Modality dicom", modalityDicom);
        addDicomFieldTranslatorRows(model, "Description dicom", descriptionDicom);
        addDicomFieldTranslatorRows(model, "Description dicom (conditional)", conditionalDescriptionDefinitions);
        addDicomFieldTranslatorRows(model, "Ordering dicom", orderPhysDicom);
        addDicomFieldTranslatorRows(model, "Performing dicom", performingPhysDicom);
        addDicomFieldTranslatorRows(model, "Room dicom", room);
        addDicomFieldTranslatorRows(model, "Site dicom", site);
        addDicomFieldTranslatorRows(model, "Technician dicom", technician);
        addDicomFieldTranslatorRows(model, "study request number", studyRequestNumber);
        addDicomFieldTranslatorRows(model, "Exam orientation dicom", examOrientationDicom);
        model.addRow(new String[] {"Unify Slope", "" + unifySlope});
        model.addRow(new String[] {"Priority",
                getPriority() + (hasConditionalPriority()
                                 ? " [conditional]"
                                 : "")});
        model.addRow(new String[] {"Suppress private tags",
                "" + supressPrivateTags});
        model.addRow(new String[] {"Force 8bits",
                (convertTo8Bits ? "yes" : "no")});
        // Shows only the bounds that are set: min 100 and max 2000 give "[100, 2000]", and min
        // only gives "[100, ".
        model.addRow(new String[] {"File size",
                ((getFileSizeMin() != -1) ? "[" + getFileSizeMin() : "") +
                ", " +
                ((getFileSizeMax() != -1) ? getFileSizeMax() + "]" : "")});
        model.addRow(new String[] {"Store dicom header dose information ", doseStoreDicomHeader ? "yes" : "no"});
        model.addRow(new String[] {"Allow enhanced dicom extract", allowEnhancedDicomExtract ? "yes" : "no"});
        model.addRow(new String[] {"Force dicom Jpeg Native to Raw conversion",
                                   forceNativeJpegToRaw != null ?
                                   forceNativeJpegToRaw.booleanValue() ? "yes" : "no" :
                                   "not set"});
        return model;
    }

    private String formatDicomField(int group, int sgroup) {
        // -1 in either part means unset and shows as "null". Otherwise there is no zero padding,
        // so group 8 and subgroup 0x20 give "0x8,0x20".
        if (group == -1 || sgroup == -1) {
            return "null";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("0x").append(Integer.toHexString(group));
            sb.append(",");
            sb.append("0x").append(Integer.toHexString(sgroup));
            return sb.toString();
        }

    }

    /**
     * Add a row for every existing DicomFiedTranslator in "data"
     * @param model the table model where to add the rows
     * @param description the description to add
     * @param data the list of DicomFieldTranslator
     */
    private void addDicomFieldTranslatorRows(DefaultTableModel model, String description, List data) {
        for (int i=0; i< data.size(); i++) {
            model.addRow(new String[]{description + " " + i, "" + data.get(i)});
        }
    }


    private void setCreateSerieUID(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"CREATE_SERIEUID"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toUpperCase();

        if (value.compareTo("YES") == 0) {
            createSerieUID = true;
        }
    }


    /**
     * Writes only the name, the worklist check flag and the two receiver separators, and
     * readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream outputStream)
        throws IOException {
        if (outputStream != null) {

            // Avoid null filter name problem

            final String nameToWrite = (getFilterName() != null) ? getFilterName() : Filter.DEFAULT_FILTER_NAME;

            outputStream.writeObject(nameToWrite);

            outputStream.writeObject(worklistCheck);
            outputStream.writeObject(receiverSeparator);
            outputStream.writeObject(defaultReceiverSeparator);
        }
    }


    /**
     * Restores the four values written by writeObject. Neither the constructor nor the field
     * initializers run on deserialization, so every other field keeps its JVM default of null, 0
     * or false.
     */
    private void readObject(ObjectInputStream inputStream)
        throws IOException, ClassNotFoundException {
        if (inputStream != null) {
            filterName = (String)inputStream.readObject();
            worklistCheck  = (Boolean)inputStream.readObject();
            receiverSeparator  = (String)inputStream.readObject();
            defaultReceiverSeparator  = (String)inputStream.readObject();
        }
    }

    public boolean isForceNewDocId() {
        return forceNewDocId;
    }


    /**
     * Notify of the arrival of a fresh WkObject to Filter.
     *
     * @param object the new worklist object
     */

    public void onNewWkObject(WkObject object) {
        // Worklist objects are forwarded only when WORKLIST_CHECK is on, and only to managers
        // whose instance is still waiting.
        if (isWorklistCheck()) {
            for (int i = 0; i < associatedFilterManagers.size(); i++) {
                final FilterInstanceManager filterManager = associatedFilterManagers
                        .elementAt(i);
                // only the waiting instances are notified
                if (filterManager.getFilterInstance().getStatus().equals(
                        FilterInstanceStatus.WAIT)) {
                    filterManager.onNewWkObject(object);
                }
            }
        }
    }

    private void setDeleteWorklist( String n)
    {
        final String error = checkValidity(n, 2, "\t", new Object[] {
                        new triple("MATCH", 0, new String[] {"DELETE_WORKLIST"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) //
                });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        if (st.hasMoreTokens()) {

            // yes counts only when the global suppressWorklistAfterFirstExam property is true;
            // otherwise the line is read but ignored.
            final boolean flagSuppressWorklist = thisLorratecApplication.getBooleanProperty("suppressWorklistAfterFirstExam", false);
            if ( flagSuppressWorklist) {
                final String value = st.nextToken().trim().toLowerCase();
                if (("yes").equals(value)) {
                    deleteWorklist = true;
                }

            }
        }

    }

    /**
     * Is the "delete worklist" flag set ? It is *NOT* set by default.
     *
     * @return boolean
     */
    public boolean isDeleteWorklist() {
        return deleteWorklist;
    }

    public String getFilterFileName() {
        return filterFileName;
    }

    public PresentationThumbCtx getThumbCtx() {
        return thumbCtx;
    }

    private void setDoseStoreDicomHeader(String filterConditionLine) {
        // An invalid line keeps the current value, which is true unless an earlier line changed
        // it.
        doseStoreDicomHeader=checkYesNoCondition(filterConditionLine, "DOSE_STORE_DICOM_HEADER", doseStoreDicomHeader);
    }

    public boolean isDoseStoreDicomHeader() {
        return doseStoreDicomHeader;
    }

    private void setAllowEnhancedDicomExtract(String n) {
        final String error = checkValidity(n, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {"ALLOW_ENHANCED_DICOM_EXTRACT"}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });

        if (error != null) {
            LOGGER.error("Filter: " + error);
        }

        final StringMultiTokenizer st = new StringMultiTokenizer(n, "\t");
        st.nextToken();

        final String value = st.nextToken().trim().toUpperCase();

        // Only yes sets the flag; other values leave it false.
        if (value.compareTo("YES") == 0) {
            allowEnhancedDicomExtract = true;
        }
    }

    public boolean isAllowEnhancedDicomExtract() {
        return allowEnhancedDicomExtract;
    }

    /**
     * Checks a line in the form FLAG yes|no where "yes" means true, and returns true or false
     *
     * @param condition     the line to check
     * @param conditionName the expected flag name
     * @param defaultValue  the value returned when the line is not valid
     * @return the yes|no value or default if the condition is not valid
     */
    private boolean checkYesNoCondition(String condition, String conditionName, boolean defaultValue) {
        final String error = checkValidity(condition, 2, "\t",
                new Object[] { //
                        new triple("MATCH", 0, new String[] {conditionName}), //
                        new triple("MATCH", 1, new String[] {"yes", "no"}) });
        // A validation failure returns defaultValue. Otherwise yes, in any case, gives true, and
        // any other value gives false.
        if (error != null) {
            LOGGER.error("Filter: " + error);
            return defaultValue;
        }
        final StringMultiTokenizer st = new StringMultiTokenizer(condition, "\t");
        st.nextToken();
        final String value = st.nextToken().trim();
        return ("YES").equalsIgnoreCase(value);
    }


    public boolean isOverwriteImageStudyIUIDWithWorklist() {
        // A value set by OVERWRITE_STUDYIUID wins; otherwise the global property decides, and it
        // is false by default.
        if (overwriteImageStudyIUIDWithWorklist!=null) {
            return overwriteImageStudyIUIDWithWorklist.booleanValue();
        }
        return thisLorratecApplication.getBooleanProperty("overwriteImageStudyIUIDWithWorklist", false);
    }

    /**
     * @return the conditionalSiteDefinitions
     */
    public List<SiteCheckCondition> getConditionalSiteDefinitions() {
        return conditionalSiteDefinitions;
    }

    public String getForcedIssuer() {
        return forcedIssuer;
    }
}
