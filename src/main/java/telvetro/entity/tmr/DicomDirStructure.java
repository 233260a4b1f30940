/*
 * Reads a DICOMDIR file into a patient, study, series and image tree, and serves that tree to
 * Swing trees and to callers that need series, images, files or folders. Loading runs in a fixed
 * order. The constructor records the file's size and date, checks the header, optionally checks
 * the file-set and version fields, and then turns the flat record list into nested nodes. Each
 * PATIENT record takes the STUDY records that follow it, each STUDY takes its SERIES records, and
 * each SERIES takes its image-like records. A background thread then re-reads each series' first
 * file to refine its description, and it posts a DicomDirLoadFinished event per series on the
 * Swing thread so that every DicomDirTreeModel can repaint that node. cleanMemory sets the cancel
 * flag, which stops that background pass.
 */
package telvetro.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

public class DicomDirStructure extends DicomDirBrowserStructure implements ICancelMonitor {

    private static final Logger LOGGER =  LoggerFactory.getInstance().getDefaultLogger();

    protected static final String mediaStorageDirectoryStorageUid = "1.2.840.10008.1.3.10";

    /**
     * Highest version number accepted by the file-set version check in load; a directory that
     * declares a greater number is rejected.
     */
    private final static int CURRENT_DICOM_CD_VERSION = 1;

    /**
     * Size and modification time of the DICOMDIR, captured at construction and compared by
     * isSameDicomDir; the error constructor leaves the size at -1 and the time at 0.
     */
    private long myPathSize;
    private long myPathDate;

    /**
     * isCanceled is polled by the background description pass before each series; cleanMemory sets
     * it and each load resets it.
     */
    private boolean isCancelable;
    private boolean isCanceled;
    /**
     * Delivers DicomDirLoadFinished events from the background pass to every tree model created by
     * createTree.
     */
    private DefaultEventProducer eventProducer;

    /**
     * Captures the file statistics before loading so that a later isSameDicomDir call compares
     * against the state that was parsed. With throwException false, load reports problems by
     * putting InvalidDicomDirContents into myPatients instead of throwing.
     */
    protected DicomDirStructure(String path, Frame frame, boolean throwException) throws DicomDirBrowserStructure.DicomDirFileNotFound, InterruptedException, DicomDirBrowserStructure.DicomDirLoadingException {
        super(path);

        myPathSize = -1;
        isCancelable = true;
        isCanceled = false;
        eventProducer = new DefaultEventProducer();

        // File.length and File.lastModified return 0 for a missing file, so no exception is raised
        // here; load fails later instead.
        File f = new File(path);
        myPathSize = f.length();
        myPathDate = f.lastModified();


        load(path, frame, throwException);
        // Runs after load so that the root's children, already ordered by orderChildren, are then
        // reordered by case-insensitive patient name.
        sortPatient();

    }
    /**
     * Builds a structure that shows only an error message and parses no file. A
     * FileNotFoundException gives a translated "File not found" text with the path filled in; any
     * other Throwable contributes its own message.
     */
    public DicomDirStructure(String str, Throwable e) {
        super(str);

        myPathSize = -1;
        isCancelable = true;
        isCanceled = false;
        eventProducer = new DefaultEventProducer();

        String msg;
        if (e instanceof FileNotFoundException) {
            msg = StringUtilities.formatMessage(Language.translate("File not found: {0}"), new String[]{str});
        } else {
            msg = e.getMessage();
        }

        myPatients = new DicomDirBrowserStructure.InvalidDicomDirContents(msg);
    }

    /**
     * Opens the file, rejects it when the directory-record tag is absent, and applies the
     * stand-alone file-set checks when that property is set. It then fills the tree synchronously
     * through load(dicomHeader) and starts the description thread. Every rejection either throws
     * or returns early with InvalidDicomDirContents, depending on throwException.
     */
    protected void load(String path, Frame frame, boolean throwException) throws DicomDirBrowserStructure.DicomDirFileNotFound, DicomDirBrowserStructure.DicomDirLoadingException, InterruptedException {

        // Cleared first so that a cancel left over from an earlier use does not stop the new
        // background pass at once.
        isCanceled = false;

        dicomFileManager dfm = new dicomFileManager(path);
        dicomHeader dh = dfm.getDicomHeader();

        // The presence of this single tag is the only test for whether the file is a directory
        // rather than an ordinary DICOM file.
        dicomTLV t = dh.findATLV(266752);
        if (t == null) {

            LOGGER.error("DICOM file is not a DICOM DIR: {}", path);

            String msg = Language.translate("File is not a valid DICOMDIR");
            if (throwException)
                throw new DicomDirBrowserStructure.DicomDirFileNotFound(msg + " : " + path);
            else {
                myPatients = new DicomDirBrowserStructure.InvalidDicomDirContents(msg);
                return;
            }
        }

        // The property defaults to false, so the file-set ID and implementation version checks run
        // only when it is explicitly enabled.
        if (thisLorratecApplication.getBooleanProperty("demoStandAlone", false)) {

            dicomTLV fileSetIdTlv = dh.findATLV(266544);
            dicomTLV implVersionTlv = dh.findATLV(131091);

            if (fileSetIdTlv == null || implVersionTlv == null) {

                LOGGER.error("DICOM file is not a DICOM DIR, missing FileSetID or ImplementationVersionName: {}", path);

                String msg = Language.translate("File is not a Lorratec DICOMDIR");
                if (throwException) {
                    throw new DicomDirBrowserStructure.DicomDirFileNotFound(msg + " : " + path);
                } else {
                    myPatients = new DicomDirBrowserStructure.InvalidDicomDirContents(msg);
                    return;
                }
            } else {
                String fileSetId = fileSetIdTlv.getString();
                String implVersion = implVersionTlv.getString();

                // Both fields must start with their expected prefixes; failing either one gives
                // the same "not a ... DICOMDIR" rejection.
                if (!fileSetId.startsWith("LORRATEC_CD") || !implVersion.startsWith("OFFIS_DCMTK")) {

                    LOGGER.error("DICOM file is not generated by Lorratec: {}", path);

                    String msg = Language.translate("File is not a Lorratec DICOMDIR");
                    if (throwException) {
                        throw new DicomDirBrowserStructure.DicomDirFileNotFound(msg + " : " + path);
                    } else {
                        myPatients = new DicomDirBrowserStructure.InvalidDicomDirContents(msg);
                        return;
                    }
                } else {

                    // The version is read from what follows the file-set prefix, split on "_". For
                    // example, a remainder "2_A" gives tokens ["2","A"], v = 2, and since 2 > 1
                    // the directory is rejected as unsupported.
                    String lorratecVersionString = fileSetId.substring("LORRATEC_CD".length());
                    String[] tokens = StringUtilities.getTokens(lorratecVersionString, "_", false);
                    if (tokens.length >= 1) {
                        try {
                            int v = Integer.parseInt(tokens[0]);
                            if (v > CURRENT_DICOM_CD_VERSION) {

                                LOGGER.error("DICOM CD version not supported: {}", v);

                                String msg = Language.translate("The version of this DICOM CD is not supported by this version of the application.") + " " + Language.translate("Please download the latest version from www.lorratec.com/tmrgp");
                                if (throwException) {
                                    throw new DicomDirBrowserStructure.DicomDirLoadingException(msg);
                                } else {
                                    myPatients = new DicomDirBrowserStructure.InvalidDicomDirContents(msg);
                                    return;
                                }
                            }
                        } catch (NumberFormatException exc) {
                            LOGGER.error("DICOM CD version not found: {}", lorratecVersionString);
                        }
                    }
                }
            }
        }

        load(dh);

        // Description updates open image files and can be slow, so they run off the caller's
        // thread after the tree exists. Any Throwable is logged rather than thrown, so a failure
        // leaves the descriptions as they were parsed.
        Thread parseDicomFilesThread = new Thread("DicomDir: Parse Dicom Files") {
            public void run() {
                try {
                    updateSeriesDescription();
                } catch (Throwable throwable) {
                    DicomDirStructure.LOGGER.error("Failed to update Series Description", throwable);
                }
            }
        };
        parseDicomFilesThread.start();
    }

    /**
     * All three checks must match: the absolute path string, the byte length and the modification
     * time recorded at construction. A file rewritten in place with a new timestamp counts as
     * different.
     */
    public boolean isSameDicomDir(File newFile) {
        if (!newFile.getAbsolutePath().equals(myPath))
            return false;


        if (newFile.length() != myPathSize)
            return false;


        if (newFile.lastModified() != myPathDate)
            return false;

        return true;
    }

    /**
     * Replaces myPatients with fresh contents, so any earlier tree is discarded. The record vector
     * is copied so that the parsers, which remove elements as they consume them, leave the
     * header's own list intact.
     */
    protected void load(dicomHeader dh) throws DicomDirBrowserStructure.DicomDirLoadingException {

        myPatients = new DicomDirBrowserStructure.DicomDirContents();

        Vector records = (Vector) dicomHeader.getTlvValue(266784, dh);
        Vector recordsToParse = new Vector(records);
        parsePatientRecords(recordsToParse);

        myPatients.orderChildren();
    }

    /**
     * Expects the flat record list in depth-first order, for example PATIENT, STUDY, SERIES,
     * IMAGE, IMAGE, SERIES, IMAGE, PATIENT, and so on. Each nested parser consumes its records and
     * returns at the first record that belongs to a higher level. Any record that reaches this
     * loop and is not PATIENT aborts the whole load with DicomDirLoadingException.
     */
    void parsePatientRecords(Vector recordsToParse) throws DicomDirBrowserStructure.DicomDirLoadingException {
        while (!recordsToParse.isEmpty()) {
            Vector record = (Vector) recordsToParse.firstElement();
            recordsToParse.removeElementAt(0);

            String type = getRecordType(record);
            // Record type values are trimmed before comparison, so text padded with trailing
            // spaces still matches.
            if ("PATIENT".equals(type.trim())) {

                DicomDirPatient p = null;
                try {
                    p = createPatientFromRecord(record);
                    p.parent = myPatients;
                    myPatients.addChild(p);
                } catch (RuntimeException e) {
                    LOGGER.error("Unexpected error while reading patient: skipping", e);
                }

                // Called outside the try so that this patient's study records are always consumed
                // from the list, even when building the patient failed.
                parseStudyRecords(p, recordsToParse);

                p.orderChildren();

            } else {
                LOGGER.error("Record of unknown type: {}", type);
                throw new DicomDirBrowserStructure.DicomDirLoadingException("An error occurred while processing the DICOM DIR.\nSee error log for more details.");
            }

        }
    }

    /**
     * Peeks at the first record and removes it only when it is a STUDY. Any other type is left in
     * place for parsePatientRecords to handle.
     */
    private void parseStudyRecords(DicomDirPatient p, Vector recordsToParse) {

        while (!recordsToParse.isEmpty()) {
            Vector record = (Vector) recordsToParse.firstElement();
            String type = getRecordType(record);

            if ("STUDY".equals(type.trim())) {
                recordsToParse.removeElementAt(0);
                DicomDirStudy st = null;
                try {
                    st = createStudyFromRecord(record);
                    if (p != null) {
                        st.parent = p;
                        p.addChild(st);
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Unexpected error while reading study: skipping", e);
                }

                // Series records are consumed even if the study could not be built; with a null
                // study, the parsed series are not attached to any parent.
                parseSeriesRecords(st, recordsToParse);

                st.orderChildren();

            } else
                return;

        }
    }

    /**
     * Peeks at the first record and removes it only when it is a SERIES. The first non-series
     * record stops the loop and stays in the list for the study or patient parser.
     */
    private void parseSeriesRecords(DicomDirStudy st, Vector<Vector<dicomTLV>> recordsToParse) {

        while (!recordsToParse.isEmpty()) {

            Vector<dicomTLV> recordSeries = recordsToParse.firstElement();
            String type = getRecordType(recordSeries);

            if ("SERIES".equals(type.trim())) {
                recordsToParse.removeElementAt(0);
                // The record after the series record is read without removing it and its elements
                // are appended to the series record, so the series can also be read from fields of
                // that next record; that record is still parsed as an image afterwards. When no
                // record follows, nothing is appended.
                if (!recordsToParse.isEmpty()) {
                    Vector<dicomTLV> recordImages = recordsToParse.firstElement();

                    recordSeries.addAll(recordImages);
                }

                DicomDirSeries se = null;
                try {
                    se = createSeriesFromRecord(recordSeries);
                    if (st != null) {
                        se.parent = st;
                        st.addChild(se);
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Unexpected error while reading serie: skipping", e);
                }

                // Image records directly after this series are consumed here whether or not the
                // series was attached.
                createImagesFromRecord(se, recordsToParse);
                se.orderChildren();
            } else
                return;

        }
    }

    /**
     * Consumes records until the next PATIENT, STUDY or SERIES, which is left for the enclosing
     * parser. IMAGE, SR DOCUMENT, KEY OBJECT DOC and ENCAP DOC records become DicomDirImage
     * children. Every other consumed type is logged and dropped.
     */
    private void createImagesFromRecord(DicomDirSeries se, Vector recordsToParse) {
        while (!recordsToParse.isEmpty()) {
            Vector record = (Vector) recordsToParse.firstElement();
            String type = getRecordType(record);
            // This stop test compares the type without trimming, whereas the accepted-type tests
            // below trim it.
            if ("PATIENT".equals(type) || "STUDY".equals(type) || "SERIES".equals(type))
                return;

            recordsToParse.removeElementAt(0);

            if (("IMAGE".equals(type.trim()))
                    || ("SR DOCUMENT".equals(type.trim()))
                    || ("KEY OBJECT DOC".equals(type.trim()))
                    || ("ENCAP DOC".equals(type.trim()))
            ) {

                try {
                    DicomDirImage i = null;
                    // Passing a null file makes createImageFromRecord resolve the image path from
                    // the record's referenced-file field relative to the DICOMDIR's folder.
                    i = createImageFromRecord(record, null, type);
                    if (se != null) {
                        se.addChild(i);
                        i.parent = se;
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Unexpected error while reading image: skipping", e);
                }
            } else
                LOGGER.warn("Skipping DICOMDIR record of type {}", type);
        }
    }

    /**
     * Every record is expected to carry the type tag as a String; the parsers call trim on the
     * result directly.
     */
    private String getRecordType(Vector record) {
        return (String) dicomHeader.getTlvValue(267312, record);
    }

    /**
     * Fields keep their empty defaults when a tag is missing. Any failure is logged, and the
     * partly filled patient is still returned.
     */
    protected DicomDirPatient createPatientFromRecord(List<dicomTLV> record) {
        DicomDirPatient patient = new DicomDirPatient();

        try {
            String name = (String) dicomHeader.getTlvValue(1048592, (Vector) record);
            if (name != null)
                patient.name = name;

            // Identifiers replace the default empty PersonIdentifiers only when extraction returns
            // a value.
            PersonIdentifiers personIdentifiers = dicomHeader.extractPersonIdentifiersWithoutModification(record);
            if (personIdentifiers != null)
                patient.personIdentifiers = personIdentifiers;

            Object tlvValue = dicomHeader.getTlvValue(1048624, (Vector) record);
            // The birth date is kept only when the tag decodes to a Calendar, and it is stored as
            // a DICOM-format date string that toString later reformats for display.
            if (tlvValue instanceof Calendar) {
                String birthdate = DateUtilities.calendarToDicomDateFormat((Calendar) tlvValue);
                if (birthdate != null)
                    patient.birthdate = birthdate;
            }

            String gender = (String) dicomHeader.getTlvValue(1048640, (Vector) record);
            if (gender != null)
                patient.gender = gender;
        } catch (Throwable e) {
            LOGGER.error("Failed to create patient", e);
        }

        return patient;
    }

    /**
     * Description, ID and accession number default to empty strings. Date and time are assigned
     * directly and stay null when their tags are absent. Errors are logged and the study is
     * returned anyway.
     */
    protected DicomDirStudy createStudyFromRecord(List<dicomTLV> record) {

        DicomDirStudy study = new DicomDirStudy();

        try {
            String desc = (String) dicomHeader.getTlvValue(528432, (Vector) record);
            if (desc != null)
                study.description = desc;

            String id = (String) dicomHeader.getTlvValue(2097168, (Vector) record);
            if (id != null)
                study.id = id;

            String acc = (String) dicomHeader.getTlvValue(524368, (Vector) record);
            if (acc != null)
                study.accessionNumber = acc;

            study.date = (Calendar) dicomHeader.getTlvValue(524320, (Vector) record);

            study.time = (Calendar) dicomHeader.getTlvValue(524336, (Vector) record);

        } catch (Throwable e) {
            LOGGER.error("Failed to create study", e);
        }
        return study;
    }

    /**
     * Reads through the local getTlvValue. Because parseSeriesRecords appends the next record's
     * elements after the series' own, a tag present in both yields the series value, while a tag
     * missing from the series can be filled from the following image record.
     */
    protected DicomDirSeries createSeriesFromRecord(List<dicomTLV> record) {

        DicomDirSeries series = new DicomDirSeries();

        try {
            String id = (String) getTlvValue(2097166, record);
            if (id != null)
                series.id = id;

            String mod = (String) getTlvValue(524384, record);
            if (mod != null)
                series.modality = mod;

            Integer number = (Integer) getTlvValue(2097169, record);
            if (number != null)
                series.number = number.intValue();

            String description = (String) getTlvValue(528446, record);
            if (description != null)
                series.description = description;

            // When the first class UID tag is absent, a second tag is tried, and the result may
            // still be null.
            String classUid = (String) getTlvValue(267536, record);

            if (classUid == null)
                classUid = (String) getTlvValue(524310, record);

            series.classUid = classUid;
        } catch (Throwable e) {
            LOGGER.error("Failed to create Series", e);
        }
        return series;
    }

    /**
     * Linear scan that returns the decoded value of the first element with the tag, or null when
     * none matches, so earlier elements take precedence over later duplicates.
     */
    private Object getTlvValue(int tag, List<dicomTLV> tlvs) {

        for (dicomTLV tlv : tlvs) {
            if (tlv.getTag() == tag) {
                return tlv.getValueFromVR();
            }
        }

        return null;
    }

    /**
     * Builds an image node: the file path comes from the given file or from the record's
     * reference, and the instance number, first icon and instance UID are read from the record.
     * Any Throwable is logged and the partly filled image is returned; filePath then stays "".
     */
    protected DicomDirImage createImageFromRecord(List<dicomTLV> record, File file, String type) {

        DicomDirImage image = new DicomDirImage(type);

        try {
            if (file != null)
                image.filePath = file.getAbsolutePath();
            else {
                // The base folder is the directory that contains the DICOMDIR file; referenced
                // paths are resolved against it after their separators are converted for the
                // platform.
                String parentPath = new File(new File(myPath).getParent()).getAbsolutePath();
                String referencedFile = FileUtilities.convertAnyPathToFileSeparator((String) dicomHeader.getTlvValue(267520, (Vector) record));
                File candidate = new File(parentPath, referencedFile);
                // A reference is kept only when its normalized absolute path stays inside the base
                // folder. For example, base /cd with reference "../x" resolves to /x, is rejected
                // and logged, and filePath stays "".
                if (isInsideFolder(parentPath, candidate)) {
                    image.filePath = candidate.getAbsolutePath();
                } else {
                    LOGGER.error("Referenced file outside of DICOMDIR folder: {}", referencedFile);
                }
            }

            dicomTLV instanceNumber = dicomHeader.findTLVInVector(2097171, (Vector) record);

            // A missing or empty instance number gives 0. A value that is not decimal is parsed
            // again as hexadecimal; for example, "1A" fails as decimal and becomes 26. A value
            // that fails both parses throws NumberFormatException into the outer catch.
            try {
                if (instanceNumber != null && StringUtils.isNotEmpty(instanceNumber.getValueAsString())) {
                    image.instanceNumber = Integer.parseInt(instanceNumber.getValueAsString());
                } else {
                    image.instanceNumber = 0;
                }
            } catch (NumberFormatException e) {
                image.instanceNumber = Integer.parseInt(instanceNumber.getValueAsString(), 16);
            }
            // Only the first icon sequence item is decoded; further items are ignored.
            Vector icons = (Vector) dicomHeader.getTlvValue(8913408, (Vector) record);
            if (icons != null && !icons.isEmpty()) {
                image.imageSource = retrieveIcon((Vector) icons.elementAt(0));
            }

            // The UID is read from one tag, then from a second when the first is absent; null is
            // kept if neither is present.
            String instanceUid = (String) dicomHeader.getTlvValue(267537, (Vector) record);

            if (instanceUid == null) {
                instanceUid = (String) dicomHeader.getTlvValue(524312, (Vector) record);
            }

            image.instanceUid = instanceUid;
        } catch (Throwable e) {
            LOGGER.error("Failed to create Image", e);
        }
        return image;
    }

    /**
     * normalize removes "." and ".." segments before the comparison, and Path.startsWith matches
     * whole name elements, so /cd2/a is not inside /cd.
     */
    private static boolean isInsideFolder(String folder, File file) {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    /**
     * Builds an 8-bit image whose palette maps each index i to the grey level (i, i, i), with one
     * scanline of width bytes per row. A missing width or height fails on unboxing, and that
     * failure is caught and logged by createImageFromRecord.
     */
    private MemoryImageSource retrieveIcon(Vector iconData) {
        int width = (Integer) dicomHeader.getTlvValue(2621457, iconData);
        int height = (Integer) dicomHeader.getTlvValue(2621456, iconData);
        byte[] pixels = (byte[]) dicomHeader.getTlvValue(2145386512, iconData);
        byte[] map = new byte[256];
        for (int i = 0; i < 256; i++)
            map[i] = (byte) i;

        return new MemoryImageSource(width, height, new IndexColorModel(8, 256, map, map, map), pixels, 0, width);
    }

    /**
     * Walks every series in tree order and checks the cancel flag before each one, so cleanMemory
     * stops the pass at the next series. Each updated series is announced separately.
     */
    private void updateSeriesDescription() {
        for (int p = 0; p < myPatients.getChildCount(); p++) {
            DicomDirPatient patient = (DicomDirPatient) myPatients.getChild(p);
            for (int s = 0; s < patient.getChildCount(); s++) {
                DicomDirStudy study = (DicomDirStudy) patient.getChild(s);
                for (int se = 0; se < study.getChildCount(); se++) {
                    DicomDirSeries series = (DicomDirSeries) study.getChild(se);

                    if (isCanceled)
                        return;

                    series.updateDescription();

                    // Events are fired on the Swing event thread because the listeners update
                    // JTree models.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getEventProducer().fireEvent(new DicomDirLoadFinished(DicomDirStructure.this, series));
                        }
                    });

                }
            }
        }
    }

    /**
     * A series is included as soon as one of its images lies under the directory; the prefix test
     * compares whole path name elements, so a sibling folder whose name starts with the same text
     * does not match.
     */
    public Vector getSeriesOfDirectory(File dirToOpen) {

        Vector seriesList = new Vector();
        try {
            // The canonical path resolves "..", "." and symbolic links, so it is compared against
            // the stored absolute image paths in resolved form.
            String absolutePath = dirToOpen.getCanonicalPath();
            LOGGER.info("Searching series in {}", absolutePath);

            for (int p = 0; p < myPatients.getChildCount(); p++) {
                DicomDirPatient patient = (DicomDirPatient) myPatients.getChild(p);

                for (int s = 0; s < patient.getChildCount(); s++) {
                    DicomDirStudy study = (DicomDirStudy) patient.getChild(s);

                    for (int se = 0; se < study.getChildCount(); se++) {
                        DicomDirSeries series = (DicomDirSeries) study.getChild(se);

                        boolean found = false;
                        for (int im = 0; im < series.getChildCount() && !found; im++) {
                            DicomDirImage image = (DicomDirImage) series.getChild(im);
                            if (Paths.get(image.filePath).startsWith(Paths.get(absolutePath))) {
                                seriesList.addElement(series);
                                found = true;
                            }

                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to series. Invalid path: {}", dirToOpen , e);
        }
        return seriesList;
    }

    /**
     * Groups the existing image files of every series by their parent folder. A folder whose entry
     * count equals the number of its referenced files is returned as the folder path; otherwise
     * its individual file paths are returned. Missing files are left out.
     */
    protected Vector getAllDirectories() {
        Hashtable dirs = new Hashtable();

        for (int p = 0; p < myPatients.getChildCount(); p++) {
            DicomDirPatient patient = (DicomDirPatient) myPatients.getChild(p);

            for (int s = 0; s < patient.getChildCount(); s++) {
                DicomDirStudy study = (DicomDirStudy) patient.getChild(s);

                for (int se = 0; se < study.getChildCount(); se++) {
                    DicomDirSeries series = (DicomDirSeries) study.getChild(se);

                    boolean found = false;
                    for (int im = 0; im < series.getChildCount() && !found; im++) {
                        DicomDirImage image = (DicomDirImage) series.getChild(im);
                        File f = new File(image.filePath);
                        if (f.exists()) {
                            String dirCur = f.getParent();
                            Vector dir = (Vector) dirs.get(dirCur);
                            if (dir == null) {
                                dir = new Vector();
                                dirs.put(dirCur, dir);
                            }

                            dir.addElement(f.getAbsolutePath());
                        }
                    }

                }
            }
        }

        Vector result = new Vector();


        Enumeration keys = dirs.keys();
        while (keys.hasMoreElements()) {
            String dirCur = (String) keys.nextElement();
            File dir = new File(dirCur);
            List files = (Vector) dirs.get(dirCur);
            // For example, a folder listing 3 entries with 3 referenced files yields the folder
            // path, while 5 entries with 3 referenced files yield those 3 file paths. list() also
            // counts subfolders and unrelated files.
            if (dir.list().length == files.size())
                result.addElement(dirCur);
            else
                result.addAll(files);
        }

        return result;
    }

    /**
     * Patient node shown as a direct child of the root; its displayed ID depends on the primary
     * identifier's kind and issuer.
     */
    protected class DicomDirPatient extends DicomDirObject {

        protected String name;
        protected PersonIdentifiers personIdentifiers;
        protected String gender;
        protected String birthdate;


        protected DicomDirPatient() {
            name = "";
            personIdentifiers = new PersonIdentifiers();
            gender = "";
            birthdate = "";
        }

        /**
         * Concatenates the name, the identifier with its issuer, the birth date and the gender,
         * skipping empty parts, for example "DOE (123 issuer)(date)(M)". It falls back to the
         * translated "Unknown" when all of them are empty.
         */
        @Override
        public String toString() {
            String displayIdentifier = displayIdentifier(personIdentifiers, true);
            String s =
                    (!name.isEmpty() ? name + " " : "") +
                            (!StringUtils.isEmpty(displayIdentifier) ? "(" + displayIdentifier + ")" : displayIdentifier) +
                            (!birthdate.isEmpty() ? "(" + DateUtilities.stringToStandardDateFormat(birthdate) + ")" : "") +
                            (!gender.isEmpty() ? "(" + gender + ")" : "");
            if (s.isEmpty()) {
                s = Language.translate("Unknown");
            }
            return s;
        }

        /**
         * Returns "" when there is no primary identifier. Local and temporary identifiers show
         * their own value, an identifier with no issuer shows with the local issuer, and an
         * identifier with a foreign issuer is replaced by another identifier that has the local
         * issuer, if one exists. isDisplayIssuer adds the issuer text after the value.
         */
        private String displayIdentifier(PersonIdentifiers personIdentifiers, boolean isDisplayIssuer) {
            String id = "";
            if (personIdentifiers.getPrimaryIdentifier() != null) {
                if (personIdentifiers.getPrimaryIdentifier().isLocal()) {
                    id = isDisplayIssuer ? personIdentifiers.getPrimaryIdentifier().getValue() + " " + PersonIdentifiers.displayIssuer(personIdentifiers.getPrimaryIdentifier().getIssuerObject()) : personIdentifiers.getPrimaryIdentifier().getValue();//existing identifier with issuer
                    // set identifier without modification
                } else if (personIdentifiers.getPrimaryIdentifier().isTemporary()) {
                    // if temporary id that doesn't start with tmId, set issuer with Lorratec local issuer
                    if (!personIdentifiers.getPrimaryIdentifier().getValue().startsWith("TmId")) {
                        // This branch changes the stored identifier's issuer to local, so calling
                        // toString or getCompleteInfo modifies the patient's identifiers.
                        personIdentifiers.getPrimaryIdentifier().setIssuer(IssuerManager.getInstance().getLocal());
                        id = isDisplayIssuer ? personIdentifiers.getPrimaryIdentifier().getValue() + " " + PersonIdentifiers.displayIssuer(personIdentifiers.getPrimaryIdentifier().getIssuerObject()) : personIdentifiers.getPrimaryIdentifier().getValue();//existing identifier with modification
                    } else {
                        id = isDisplayIssuer ? personIdentifiers.getPrimaryIdentifier().getValue() + " " + PersonIdentifiers.displayIssuer(personIdentifiers.getPrimaryIdentifier().getIssuerObject()) : personIdentifiers.getPrimaryIdentifier().getValue();//existing identifier
                    }
                } else if (StringUtils.isEmpty(personIdentifiers.getPrimaryIdentifier().getIssuer()) && StringUtils.isEmpty(personIdentifiers.getPrimaryIdentifier().getIssuerUid())) {
                    // no issuer at all: shown as local, the issuer that the import gives it
                    id = isDisplayIssuer ? personIdentifiers.getPrimaryIdentifier().getValue() + " " + PersonIdentifiers.displayIssuer(IssuerManager.getInstance().getLocal()) : personIdentifiers.getPrimaryIdentifier().getValue();
                } else {
                    // An identifier with a foreign issuer is not shown itself; only an alternative
                    // identifier held under the local issuer is shown, otherwise the result is "".
                    PersonIdentifier otherPatientIdWithIssuer = personIdentifiers.findOtherPatientIdWithIssuer(IssuerManager.getInstance().getLocal());
                    if (otherPatientIdWithIssuer != null)
                        // set identifier without modification
                        id = isDisplayIssuer ? otherPatientIdWithIssuer.getValue() + " " + PersonIdentifiers.displayIssuer(otherPatientIdWithIssuer.getIssuerObject()) : otherPatientIdWithIssuer.getValue();//existing identifier with issuer
                    else
                        id = "";
                }
            }
            return id;
        }

        /**
         * Builds translated "label: value" lines joined by newlines. When the name is empty, the
         * first line present still begins with "\n".
         */
        protected String getCompleteInfo() {
            StringBuilder builder = new StringBuilder();
            if (!name.isEmpty()) {
                builder.append(Language.translate("Patient name")).append(": ").append(name);
            }
            if (personIdentifiers.getPrimaryIdentifier() != null && StringUtils.isNotEmpty(personIdentifiers.getPrimaryIdentifier().getValue())) {
                builder.append("\n");
                builder.append(Language.translate("Patient ID")).append(": ").append(displayIdentifier(personIdentifiers, false));
            }
            if (!birthdate.isEmpty()) {
                builder.append("\n");
                builder.append(Language.translate("Patient birth date")).append(": ").append(DateUtilities.stringToStandardDateFormat(birthdate));
            }
            if (!gender.isEmpty()) {
                builder.append("\n");
                builder.append(Language.translate("Patient Gender")).append(": ").append(gender);
            }
            if (StringUtils.isEmpty(builder.toString())) {
                builder.append(Language.translate("Unknown"));
            }
            return builder.toString();
        }

        /**
         * Patients and studies carry no number, so this returns a constant 0.
         */
        protected long getNumber() {
            return 0;
        }

        /**
         * Flattens the series of every study under this patient into one vector.
         */
        protected Vector getSeries() {
            Vector series = new Vector();

            for (int s = 0; s < getChildCount(); s++) {
                DicomDirStudy study = (DicomDirStudy) getChild(s);
                series.addAll(study.getSeries());
            }
            return series;
        }

        /**
         * The key is a vector holding the "PAT" marker, the name and the primary identifier value,
         * so two patients with the same name and ID give equal keys.
         */
        protected Object getPatientKey() {
            return VectorUtilities.toVector(new String[]{"PAT", name, personIdentifiers.getPrimaryValue()});
        }
    }

    /**
     * Study node; date and time may be null, while the text fields start out empty.
     */
    protected class DicomDirStudy extends DicomDirObject {
        protected Calendar date;
        Calendar time;
        String accessionNumber;
        String description;
        String id;

        protected DicomDirStudy() {
            date = null;
            time = null;
            accessionNumber = "";
            description = "";
            id = "";
        }

        @Override
        public String toString() {
            // For example, a date, a time and the description "Chest" give "<date> (<hh:mm>) -
            // Chest". The " - " separator appears only when something comes before the
            // description.
            String s = (date != null ? util_2.getStringFromDateCalendar(date, 0) + " " : "") + (time != null ? "(" + util_2.getStringHHMMFromCalendar(time, 0) + ")" : "");
            if (description != null && !description.isEmpty()) {
                if (!s.isEmpty())
                    s = s + " - ";

                s = s + description;
            }

            if (s.isEmpty()) {
                s = Language.translate("Unknown");
            }
            return s;
        }

        /**
         * Each present field adds a translated line; the final ID line has no trailing newline,
         * and "Unknown" is returned when all fields are empty.
         */
        protected String getCompleteInfo() {
            String info = "";
            if (date != null)
                info = info + Language.translate("Study date") + ": " + util_2.getStringFromDateCalendar(date, 0) + "\n";

            if (time != null)
                info = info + Language.translate("Study time") + ": " + util_2.getStringHHMMFromCalendar(time, 0) + "\n";

            if (!accessionNumber.isEmpty())
                info = info + Language.translate("Accession number") + ": " + accessionNumber + "\n";

            if (!description.isEmpty())
                info = info + Language.translate("Study description") + ": " + description + "\n";

            if (!id.isEmpty())
                info = info + Language.translate("Study ID") + ": " + id;

            if (info.isEmpty())
                info = Language.translate("Unknown");

            return info;
        }

        protected long getNumber() {
            return 0;
        }

        /**
         * Collects each child series; each series returns only itself from getSeries.
         */
        protected List getSeries() {
            List series = new Vector();

            for (int se = 0; se < getChildCount(); se++) {
                DicomDirSeries s = (DicomDirSeries) getChild(se);
                series.addAll(s.getSeries());
            }
            return series;
        }

        /**
         * The key holds only the "STU" marker and the study ID, so studies with equal IDs give
         * equal keys.
         */
        protected Object getStudyKey() {
            return VectorUtilities.toVector(new String[]{"STU", id});
        }
    }


    /**
     * Series node whose children are DicomDirImage entries in parse order. number -1 marks a
     * missing series number.
     */
    public class DicomDirSeries extends DicomDirObject {
        public String id;
        protected String modality = "";
        long number = -1;
        String description;
        String classUid;

        public DicomDirSeries() {
            description = "";
        }

        /**
         * Joins the modality, a positive number, the description and the image count with ", ",
         * for example "CT, 3, Chest, (12 images)". The singular "image" is used for counts of 0 or
         * 1.
         */
        @Override
        public String toString() {
            List<String> strings = new ArrayList();
            if (!modality.isEmpty())
                strings.add(modality);

            if (number > 0)
                strings.add("" + number);

            if (!description.isEmpty())
                strings.add(description);

            strings.add("(" + getChildCount() + (getChildCount() <= 1 ? " image)" : " images)"));
            return StringUtilities.concatenateStrings(strings, ", ");
        }

        /**
         * Runs on the background thread and replaces the description only with a non-empty value
         * read from the first child's file. It does nothing when the series is empty or that file
         * is missing.
         */
        public void updateDescription() {
            if (getChildCount() == 0)
                return;

            DicomDirImage child = (DicomDirImage) getChild(0);
            if (new File(child.filePath).exists()) {
                String seriesDescription = new dicomFileManager(child.filePath, false).getSeriesDescription();
                if (seriesDescription != null && !seriesDescription.isEmpty()) {
                    description = seriesDescription;
                }
            }
        }

        protected String getCompleteInfo() {
            String info = "";
            if (!description.isEmpty())
                info = info + Language.translate("Description") + ": " + description + "\n";

            if (!modality.isEmpty())
                info = info + Language.translate("Modality") + ": " + modality + "\n";

            if (number > 0)
                info = info + Language.translate("Series number") + ": " + number;

            if (info.isEmpty())
                info = Language.translate("Unknown");

            return info;
        }

        /**
         * Only a non-image modality series with two or more children can be expanded; any image
         * modality series is always a leaf.
         */
        protected boolean isLeaf() {
            return ((!DicomUtilities.isNonImageModality(modality)) || (children.isEmpty()) || children.size() == 1);
        }

        /**
         * Returns the image's icon source, or null when the index is out of range or the image had
         * no icon.
         */
        MemoryImageSource getImageSource(int imageNumber) {
            if ((imageNumber >= 0) && (imageNumber < getChildCount())) {
                DicomDirImage image = (DicomDirImage) getChild(imageNumber);
                return image.getImageSource();
            }
            return null;
        }

        protected long getNumber() {
            return number;
        }

        protected List getSeries() {
            return VectorUtilities.newVector(this);
        }


        /**
         * Counts the images that carry a decoded icon; this count bounds the index accepted by
         * getIcon.
         */
        public int getIconsCount() {
            int count = 0;
            for (int i = 0; i < getChildCount(); i++) {
                MemoryImageSource ims = getImageSource(i);
                if (ims != null) {
                    count++;
                }
            }
            return count;
        }


        /**
         * index is 1-based over images that have icons, because count is incremented before the
         * comparison. Index 1 gives the first icon, and 0 or a value above getIconsCount gives
         * null. The icon is scaled to 128 by 128.
         */
        public ImageIcon getIcon(Window displayer, int index) {
            int count = 0;
            for (int i = 0; i < getChildCount(); i++) {
                MemoryImageSource ims = getImageSource(i);
                if (ims != null) {
                    count++;
                    if (count == index) {
                        Image im = displayer.createImage(ims);
                        ImageIcon ic = new ImageIcon(im.getScaledInstance(128, 128, Image.SCALE_SMOOTH));

                        return ic;
                    }
                }
            }
            return null;
        }

        /**
         * The key holds the "SER" marker and the series ID.
         */
        protected Object getSeriesKey() {
            return VectorUtilities.toVector(new String[]{"SER", id});
        }
    }


    /**
     * Leaf node for one referenced instance file; filePath stays "" when the reference was
     * rejected or could not be read.
     */
    public class DicomDirImage extends DicomDirObject {
        protected String filePath;
        MemoryImageSource imageSource;
        int instanceNumber;
        String type;
        String instanceUid;

        public DicomDirImage(String type) {
            filePath = "";
            imageSource = null;
            instanceNumber = 0;
            this.type = type;
        }

        /**
         * Casts the parent to DicomDirSeries and shows its modality with the instance number, for
         * example "CT 12".
         */
        public String toString() {
            DicomDirSeries series = (DicomDirSeries) parent;
            return series.modality + " " + instanceNumber;
        }

        MemoryImageSource getImageSource() {
            return imageSource;
        }

        protected String getCompleteInfo() {
            return "";
        }

        protected long getNumber() {
            return instanceNumber;
        }

        protected boolean isLeaf() {
            return true;
        }

        protected Vector getSeries() {
            return null;
        }

        public String getInstanceUid() {
            return instanceUid;
        }

        /**
         * Appends the path when the file exists and returns false. A missing file is logged,
         * nothing is appended, and true is returned, so the result signals that a file is missing.
         */
        public boolean getFiles(Vector<String> result) {
            if (new File(filePath).exists()) {
                result.addElement(filePath);
            } else {
                LOGGER.error("Dicom file missing: {}", filePath);
                return true;
            }

            return false;
        }
    }

    /**
     * Matches images against the list by equals on the UID string; images without a UID are never
     * matched. Images keep tree order.
     */
    protected Vector getImagesOfInstanceUids(List instanceUids) {
        Vector imageList = new Vector();

        for (int p = 0; p < myPatients.getChildCount(); p++) {
            DicomDirPatient patient = (DicomDirPatient) myPatients.getChild(p);
            for (int s = 0; s < patient.getChildCount(); s++) {
                DicomDirStudy study = (DicomDirStudy) patient.getChild(s);
                for (int se = 0; se < study.getChildCount(); se++) {
                    DicomDirSeries series = (DicomDirSeries) study.getChild(se);


                    for (int im = 0; im < series.getChildCount(); im++) {
                        DicomDirImage image = (DicomDirImage) series.getChild(im);

                        if (image.getInstanceUid() != null) {
                            if (instanceUids.contains(image.getInstanceUid()))
                                imageList.addElement(image);
                        }
                    }
                }
            }
        }


        return imageList;
    }

    /**
     * Selected images are kept as they are, any other node contributes the series from its
     * getSeries, and null entries are skipped.
     */
    public Vector getSelectedSeriesOrImages(Vector selectedObjects) {
        Vector result = new Vector();

        for (int i = 0; i < selectedObjects.size(); i++) {
            DicomDirObject selected = (DicomDirObject) selectedObjects.elementAt(i);

            if (selected instanceof DicomDirImage)
                result.addElement(selected);
            else if (selected != null)
                result.addAll(selected.getSeries());
        }

        return result;
    }

    /**
     * Replaces the root's child list with a copy sorted by lower-cased name, so "alice" and "Bob"
     * sort as alice then Bob. It always returns true.
     */
    boolean sortPatient() {
        List toSort = myPatients.children;
        Vector sorted = VectorUtilities.sort(toSort,
                (object1, object2) -> ((DicomDirPatient) object1).name.toLowerCase().compareTo(((DicomDirPatient) object2).name.toLowerCase()));

        myPatients.children = sorted;
        return true;
    }

    /**
     * Setting isCanceled stops the background description pass at its next series check.
     */
    public void cleanMemory() {
        super.cleanMemory();
        isCanceled = true;

        eventProducer.cleanMemory();
    }

    public boolean isCancelable() {
        return isCancelable;
    }


    public boolean isCanceled() {
        return isCanceled;
    }


    public void setCancelable(boolean b) {
        isCancelable = b;
    }

    IEventProducer getEventProducer() {
        return eventProducer;
    }

    /**
     * Every tree gets its own model, and each model registers itself with the shared event
     * producer.
     */
    protected JTree createTree() {
        return new javax.swing.JTree(new DicomDirTreeModel());
    }

    class DicomDirTreeModel extends DicomDirBrowserStructure.DicomDirBrowserTreeModel implements IEventListener {

        public DicomDirTreeModel() {
            super();
            getEventProducer().addEventListener(this);
        }


        /**
         * Rebuilds the path from the root by following parent links from the updated series, for
         * example root, patient, study, series. Each listener is then told that this node changed
         * so that its new description is repainted.
         */
        public void eventReceived(Event event) {
            if (event instanceof DicomDirLoadFinished) {
                List<DicomDirObject> pathList = new ArrayList();
                pathList.add(((DicomDirLoadFinished) event).getSeries());
                while (pathList.get(0).parent != null) {
                    pathList.add(0, pathList.get(0).parent);
                }
                TreePath path = new TreePath(pathList.toArray());
                for (TreeModelListener listener : listeners) {
                    listener.treeNodesChanged(new TreeModelEvent(DicomDirStructure.this, path));
                }
            }
        }
    }

    /**
     * Carries the series whose description pass just finished; its source is the DicomDirStructure
     * that loaded it.
     */
    public static class DicomDirLoadFinished extends Event {
        private final DicomDirSeries series;

        public DicomDirLoadFinished(Object source, DicomDirSeries series) {
            super(source);
            this.series = series;
        }

        public DicomDirSeries getSeries() {
            return series;
        }
    }

}
