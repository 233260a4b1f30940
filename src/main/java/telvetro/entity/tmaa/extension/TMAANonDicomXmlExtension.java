/*
 * Reads XML descriptor files found in an acquisition folder and turns the files they list into
 * DICOM objects or study bundles. processFiles picks out descriptors by the configured prefix and
 * suffix and checks that the listed files are present. getDescriptorInfo then parses each
 * descriptor into a DescriptorInfo holding worklist data, patient identifiers, recipients and file
 * paths. processData sends the files down one path: DICOM files are moved and rewritten, images
 * become a DICOM series, a single text file becomes a structured report, and other data is handed
 * to the study handler or converted when it is PDF. Each path reports results through
 * markAsProcessed and deletes consumed files, and audit records are sent through the session of
 * dmManager when "audit.enabled" is set. performLoadingOperations must succeed before any scan,
 * because the descriptor matching and temporary file naming read the prefix and suffix fields it
 * sets.
 */
package telvetro.entity.tmaa.extension;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.audit.model.atna.StudyInstanceDetails;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.enums.StandardModality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.db.Person;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.dicom.Text2DicomSrConverter;
import lorratec.entity.tmaa.AcquisitionDirectoryReader;
import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmaa.FileDbEntry;
import lorratec.entity.tmaa.TMAAExtension;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.GetUserIdFromLoginMessage;
import lorratec.net.ClientSession;
import lorratec.net.Message;
import lorratec.om.BundleStudy;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.dicomFile;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.XmlUtilities;
import lorratec.worklist.ReportMessage;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;

import telvetro.entity.tmaa.extension.descriptor.DescriptorInfo;
import telvetro.entity.tmaa.extension.enums.BundleType;
import telvetro.entity.tmaa.extension.enums.ExtraProperties;

/**
 * Extension plugged into the acquisition reader; the reader passes each directory listing to
 * processFiles and receives per-file results back through markAsProcessed.
 */
public class TMAANonDicomXmlExtension extends TMAAExtension {

    /**
     * Shared by the static helpers processSerie and manageExtraProperties as well as by the
     * instance methods.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Extensions are wrapped in colons so that isImageFile matches whole extensions only: ":tif:"
     * is found, while a file ending ".if" gives ":if:", which is not.
     */
    private static final String            SUPPORTED_IMAGE_TYPES              = ":jpg:bmp:gif:tif:png:jpeg:";
    /**
     * Relative to the process working directory; converted DICOM files are written here first and
     * then moved next to their source files.
     */
    private static final String            WORKDIR                            = "./temp/nondicom.xml";
    private static final String            UPLOADER_SOURCE_IDENTIFIER         = "Uploader";
    private static final String            CAPTURE_SOURCE_IDENTIFIER          = "Capture";

    /**
     * Stored in lower case by performLoadingOperations so that isDescriptorFile can compare it
     * against lower-cased file names; stays null until loading succeeds.
     */
    private String descriptorFilePrefix;
    /**
     * Also lower case; getPrefixFilename cuts this many characters off a file name to build
     * temporary names.
     */
    private String descriptorFileSuffix;

    /**
     * Session holder used by auditBundle for the server name and address, and by getUserId to
     * resolve a login into a user id.
     */
    private DMManager                      dmManager;

    /**
     * Creates the working directory and fetches the DMManager; mkdirs simply returns false when
     * the folder already exists.
     */
    public TMAANonDicomXmlExtension() {
        // we create the temporary directory if it does not exists
        new File(WORKDIR).mkdirs();
        // The manager is requested under the id of the thread that builds the extension, so every
        // later call from any thread uses that same manager.
        dmManager = DMManagerProvider.getInstance().getDefaultDMManager(Long.toString(Thread.currentThread().getId()));
    }

    /**
     * Loading fails unless the parent loads and both "descriptor.prefix" and "descriptor.suffix"
     * are given; a false result leaves the prefix and suffix fields null.
     */
    @Override
    protected boolean performLoadingOperations(Map<String, String> args) {
        if (!super.performLoadingOperations(args)) {
            return false;
        }

        if (args == null) {
            LOGGER.info("TMAANonDicomXmlExtension: missing required 'descriptor.prefix' and 'descriptor.suffix' extension argument!");
            return false;
        }
        // StringUtils.lowerCase returns null for a null input, so a missing key reaches the null
        // checks below rather than failing here.
        this.descriptorFilePrefix = StringUtils.lowerCase(args.get("descriptor.prefix"));
        this.descriptorFileSuffix = StringUtils.lowerCase(args.get("descriptor.suffix"));

        if (descriptorFilePrefix == null) {
            LOGGER.info("TMAANonDicomXmlExtension: missing 'descriptor.prefix' extension argument!");
            return false;
        }

        if (descriptorFileSuffix == null) {
            LOGGER.info("TMAANonDicomXmlExtension: missing 'descriptor.suffix' extension argument!");
            return false;
        }

        return true;
    }

    /**
     * Returns true once at least one descriptor reached processData; files that are not
     * descriptors only drive the ".err" recovery in the else branch.
     */
    @Override
    public boolean processFiles(List<File> allAvailableFiles, AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler,
                                AcquisitionDirectoryReader readerToNotify) {
        // Turned true only after processData returns without throwing for some descriptor.
        boolean sthFound = false;
        for (File availableFile : allAvailableFiles) {
            String fileNameD = availableFile.getName();
            // Every trailing ".err" is stripped before the descriptor test, so
            // "bundle1.xml.err.err" is tested as "bundle1.xml"; getDescriptorInfo still reads the
            // file under its real name.
            while (fileNameD.endsWith(".err"))
                fileNameD = fileNameD.substring(0, fileNameD.length() - 4);
            try {
                if (isDescriptorFile(new File(availableFile.getParent(), fileNameD))) {
                    DescriptorInfo descriptor = getDescriptorInfo(availableFile);
                    // A null descriptor means parsing failed with an XML or I/O error; an empty
                    // file list means no usable "file" entry survived the folder check in
                    // getDescriptorInfo.
                    if (descriptor == null || descriptor.getFiles() == null || descriptor.getFiles().isEmpty()) {
                        LOGGER.error("Descriptor <" + availableFile.getAbsolutePath() + "> does not specify any file!");
                        continue;
                    }

                    // we verify if all files are present
                    if (!descriptor.isOuterFiles()) {
                        // Each file in the listing is compared, with its ".err" endings removed,
                        // against every path the descriptor names, ignoring case; the outer loop
                        // ends early once all are found, e.g. 2 of 2 listed files seen.
                        int numFound = 0;
                        for (File file : allAvailableFiles) {
                            for (int j = 0; j < descriptor.getFiles().size(); j++) {
                                String fileName = file.getPath();
                                while (fileName.endsWith(".err"))
                                    fileName = fileName.substring(0, fileName.length() - 4);
                                if (fileName.equalsIgnoreCase(descriptor.getFiles().get(j).getPath())) {
                                    numFound++;

                                    // Cleaning the .err
                                    if (file.getName().endsWith(".err")) {
                                        // Renames the file back to the path the descriptor names;
                                        // the boolean result of renameTo is not checked.
                                        file.renameTo(new File(fileName));
                                    }

                                    // we have found a suitable match: break
                                    break;
                                }
                            }
                            // we have found all associated files: exit the loop.
                            if (numFound == descriptor.getFiles().size())
                                break;
                        }

                        // A shortfall is only logged here; execution still continues to
                        // processData below with the same descriptor.
                        if (numFound != descriptor.getFiles().size()) {
                            LOGGER.info("File [" + availableFile.getName() + "]: some dependencies missing.");
                        }
                    } else {
                        // Outer files live under the "externalBundlePath" folder rather than in
                        // this listing, so they are checked on disk; the descriptor is skipped
                        // only when none of them exists.
                        if (!checkAtLeastOneAssociatedOuterFileIsPresent(descriptor)) {
                            continue;
                        }
                    }

                    // Any exception thrown from here on is caught below, so sthFound stays
                    // unchanged for this descriptor.
                    processData(studyHandler, readerToNotify, availableFile, descriptor);
                    sthFound = true;
                } else {
                    // For a listed file such as "/in/scan.pdf", this looks for "/in/scan.xml.err",
                    // a descriptor left in error, by replacing the last extension of the file's
                    // name.
                    File descriptorFileInError = new File(availableFile.getParent() + File.separator + FilenameUtils.getBaseName(availableFile.getAbsolutePath()) + ".xml.err");
                    if (descriptorFileInError.exists()) {
                        // replace removes every ".err" in the absolute path, not only the last
                        // one; the database entries are only reset when the rename succeeds.
                        if (descriptorFileInError.renameTo(new File(descriptorFileInError.getAbsolutePath().replace(".err", "")))) {
                            // The file database is looked up with the old ".err" file, and retry
                            // plus setError are applied to that entry and, when present, to the
                            // ".dicomHeader" entry of the same base name.
                            FileDbEntry xmlDbEntry = readerToNotify.getFileDataBase().get(descriptorFileInError);
                            xmlDbEntry.retry();
                            xmlDbEntry.setError(true);

                            String parentDirectory = Paths.get(availableFile.getAbsolutePath()).getParent().toString();
                            File dicomHeader = new File(parentDirectory + "\\" + FilenameUtils.getBaseName(availableFile.getAbsolutePath()) + ".dicomHeader");
                            if (dicomHeader.exists()) {
                                FileDbEntry dicomHeaderDbEntry = readerToNotify.getFileDataBase().get(dicomHeader);
                                dicomHeaderDbEntry.retry();
                                dicomHeaderDbEntry.setError(true);
                            }
                        }
                    } else {
                        // When the matching descriptor exists without the error ending, this
                        // listed file itself gets its ".err" removed so the descriptor check can
                        // later find it.
                        File descriptorFile = new File(availableFile.getParent() + File.separator + FilenameUtils.getBaseName(availableFile.getAbsolutePath()) + ".xml");
                        if (descriptorFile.exists()) {
                            availableFile.renameTo(new File(availableFile.getAbsolutePath().replace(".err", "")));
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("TMAANonDicomXmlExtension.processFile(" + availableFile + "): impossible to read file", e);
            }
        }

        return sthFound;
    }

    /**
     * Selects the data to process depending of the marker-file information and/or file types
     *
     * @param studyHandler
     * @param readerToNotify
     * @param availableFile  the marker
     * @param descriptor
     * @throws IOException
     * @throws CloneNotSupportedException
     */
    private void processData(AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler, AcquisitionDirectoryReader readerToNotify, File availableFile,
                             DescriptorInfo descriptor) throws IOException, CloneNotSupportedException {
        /** Step 1: if some file are DICOM conform, they are directly handled */
        if (processDicomFiles(descriptor, availableFile)) {
            // processDicomFiles returns true only when every listed file was DICOM compliant and
            // the descriptor has been deleted, so nothing else is left to handle.
            return;
        }
        /** -- At this point, we left files that are DICOM non-conform [i.e JPG/JPEG, TXT] -- **/
        /** Step 2: If all files are images */
        if (isImageFilesOnly(descriptor.getFiles())) {
            // Images go through the dcmtk or pure Java conversion in processSerie, and the audit
            // uses the bundle SOP class because the result is DICOM.
            processImageSerie(descriptor, availableFile, readerToNotify);
            auditNonDicomBundle(descriptor, true);
        }
        /** Step 3: If all files are text reports */
        else if (descriptor.getWkObject().isReport() && isTextFileOnly(descriptor.getFiles())) {
            // Needs both a "report" tag in the descriptor, which sets isReport, and only ".txt"
            // files; only the first text file is converted.
            processTextSerie(availableFile, descriptor, readerToNotify);
            auditNonDicomBundle(descriptor, true);
        }
        /** Step 4: If all files are data */
        else if (isDataFilesOnly(descriptor.getFiles())) {
            // true lets processSerie delete the descriptor when the bundle turns out to hold PDFs;
            // the audit passes false, so the study UID is replaced by the accession number for
            // that record.
            processBundles(descriptor, availableFile, studyHandler, readerToNotify, true);
            auditNonDicomBundle(descriptor, false);
        }
        /**
         * Step 5: A mix of Images and Data
         * We here separate images and data and process them separately
         */
        else {
            // Listed files missing from disk are left out of both groups; each existing file is
            // classed as IMAGE by extension and everything else as DATA.
            Map<BundleType, List<File>> map = new HashMap<>();
            for (File file : descriptor.getFiles()) {
                if (file.exists()) {
                    if (isImageFile(file)) {
                        if (!map.containsKey(BundleType.IMAGE))
                            map.put(BundleType.IMAGE, new ArrayList<File>());
                        map.get(BundleType.IMAGE).add(file);
                    } else {
                        if (!map.containsKey(BundleType.DATA))
                            map.put(BundleType.DATA, new ArrayList<File>());
                        map.get(BundleType.DATA).add(file);
                    }
                }
            }

            // The subsets below are passed through setFiles on this copy, so those calls are not
            // made on descriptor itself.
            DescriptorInfo workingCopy = (DescriptorInfo) descriptor.clone();

            // Process data
            List<File> dataFiles = map.get(BundleType.DATA);

            if (dataFiles != null && !dataFiles.isEmpty()) {
                // Example: a.pdf, b.doc and c.jpg give DATA = [a.pdf, b.doc] and IMAGE = [c.jpg];
                // a.pdf is processed first with false so the descriptor survives for the next
                // calls, then [b.doc], then [c.jpg]. PDFs are taken from all descriptor files by a
                // ".pdf" substring in the name.
                List<File> pdfFiles = descriptor.getFiles().stream().filter(file -> file.getName().toLowerCase().contains(".pdf")).collect(Collectors.toList());
                workingCopy.setFiles(pdfFiles);
                processBundles(workingCopy, availableFile, studyHandler, readerToNotify, false);
                dataFiles.removeAll(pdfFiles);
                workingCopy.setFiles(dataFiles);
                processBundles(workingCopy, availableFile, studyHandler, readerToNotify, true);
            }

            // Process images, if any
            List<File> imageFiles = map.get(BundleType.IMAGE);

            if (imageFiles != null && !imageFiles.isEmpty()) {
                // generate serie
                workingCopy.setFiles(imageFiles);
                // processImageSerie passes true for deleting the descriptor, so this last call in
                // the mixed case removes it.
                processImageSerie(workingCopy, availableFile, readerToNotify);
            }
        }
    }

    /**
     * Sends one audit record for a whole non-DICOM bundle; bundleToDicom selects between the fixed
     * bundle SOP class string and "N/A" with substitute UIDs.
     */
    private void auditNonDicomBundle(DescriptorInfo descriptor, boolean bundleToDicom) {
        // Auditing is off unless the application property is set, since the default is false.
        if (!thisLorratecApplication.getBooleanProperty("audit.enabled", false)) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start to audit the bundle for the xml {}", descriptor);
        }
        // The UIDs are saved first so that the finally block can restore them even when
        // auditBundle throws.
        String studyUID = descriptor.getWkObject().getStudyUID();
        String seriesUID = descriptor.getWkObject().getSeriesUID();
        try {

            String bundleSopClass = "1.2.840.10008.5.1.4.1.1.77.1.4";
            if (!bundleToDicom) {
                // For bundles kept as non-DICOM data, the study UID is overwritten with the
                // accession number and the series UID with the comma-joined file names, e.g.
                // "a.pdf,b.doc"; the original values are put back once the audit is done.
                descriptor.getWkObject().setStudyUID(descriptor.getWkObject().getAccessionNumber());
                descriptor.getWkObject().setSeriesUID(descriptor.getFiles().stream().map(File::getName).collect(Collectors.joining(",")));
                bundleSopClass = "N/A";
            }
            auditBundle(AuditorEventType.AUDIT_BUNDLE_ACQUIRED, descriptor, bundleSopClass);
        } catch (Exception e) {
            LOGGER.error("Impossible to audit the storage of the document", e);
        } finally {
            descriptor.getWkObject().setStudyUID(studyUID);
            descriptor.getWkObject().setSeriesUID(seriesUID);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("End to audit the bundle for the xml {}", descriptor);
        }
    }

    // processDicomFiles put the files at the right path
    private boolean processDicomFiles(DescriptorInfo descriptor, File descriptorFile) throws IOException {
        boolean result = false;
        List<File> filesInBundle = descriptor.getFiles();
        // isDicomCompliant is evaluated per file; for an empty file list nothing is moved and the
        // list stays empty.
        List<File> dicomFiles = filesInBundle.stream().filter(file -> DicomUtilities.isDicomCompliant(file)).collect(Collectors.toList());
        String dicomPath = findDicomPath(descriptorFile.getAbsolutePath());
        for(File dicomFile : dicomFiles) {
            // The target keeps the original file name but always sits in the descriptor's own
            // folder, even for outer files kept elsewhere.
            File target = new File(dicomPath, File.separator + FilenameUtils.getName(dicomFile.getAbsolutePath()));
            moveAndModify(dicomFile, target, descriptor.getWkObject(), descriptor.getUserLogin());
            // The ".extra" file is named after the original path of the DICOM file, which matches
            // the target only when the file already sat in the descriptor's folder.
            manageExtraProperties(descriptor, dicomFile);
        }
        // removeAll is applied to the list returned by getFiles, so the check below sees only the
        // files that were not DICOM compliant.
        filesInBundle.removeAll(dicomFiles);
        if (filesInBundle.isEmpty()) {
            FileUtils.deleteQuietly(descriptorFile);
            result = true;
        }

        // Runs whatever the result, once per DICOM file moved; with no DICOM files the loop in
        // auditDicomBundle sends nothing.
        auditDicomBundle(descriptor, dicomFiles);

        return result;
    }

    /**
     * Sends one audit record per DICOM file, using the patient and UIDs read from that file's own
     * header.
     */
    private void auditDicomBundle(DescriptorInfo descriptor, List<File> files) {

        if (!thisLorratecApplication.getBooleanProperty("audit.enabled", false)) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start to audit the dicom for the xml {}", descriptor);
        }

        try {
            for (File file : files) {
                // Each file is opened at its original path; the loop stops at the first
                // RemoteException or AuditException, and the worklist object keeps the header
                // values written into it.
                dicomFile dicomFile1 = new dicomFile(file.getAbsolutePath());
                descriptor.getWkObject().setPatientId(dicomFile1.getPatientId());
                descriptor.getWkObject().setPatientName(dicomFile1.getPatientName());
                descriptor.getWkObject().setStudyUID(dicomFile1.getStudyInstanceUID());
                descriptor.getWkObject().setSeriesUID(dicomFile1.getSeriesInstanceUID());
                auditBundle(AuditorEventType.AUDIT_DICOM_ACQUIRED, descriptor, "1.2.840.10008.5.1.4.1.1.77.1.4");
            }
        } catch (RemoteException | AuditException e) {
            LOGGER.error("Impossible to audit the Dicom bundle acquisition", e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("End to audit the DICOMS for the xml {}", descriptor);
        }
    }

    /**
     * Builds and sends a single audit event: the source is this application, the user and client
     * come from the descriptor with "Unknown" as fallback, the destination is the current server
     * session, and the patient and UIDs come from the worklist.
     */
    private void auditBundle(AuditorEventType eventType, DescriptorInfo descriptor, String bundleSopClass) throws AuditException, RemoteException {
        ClientSession clientSession = dmManager.getOpenMomo().getClientSession();

        String userLogin = StringUtils.isNotEmpty(descriptor.getUserLogin()) ? descriptor.getUserLogin() : "Unknown";
        // The raw login is passed even when empty; getUserId turns any lookup failure into
        // "Unknown".
        String userId = getUserId(descriptor.getUserLogin());

        String sourceIp = StringUtils.isNotEmpty(descriptor.getSourceIp()) ? descriptor.getSourceIp() : "Unknown";
        String sourceName = StringUtils.isNotEmpty(descriptor.getSourceName()) ? descriptor.getSourceName() : "Unknown";

        WkObject wkObject = descriptor.getWkObject();

        // The study details carry the accession number, the SOP class chosen by the caller and a
        // fixed count of 1.
        StudyInstanceDetails studyDetails = new StudyInstanceDetails(descriptor.getWkObject().getAccessionNumber(), bundleSopClass, 1);

        AuditorBuilder auditorBuilder = AuditorBuilder.create().withAuditorEventType(eventType)
                .withAuditSource(thisLorratecApplication.getLorratecName(), AuditSourceTypeEnum.APPLICATION_SERVER)
                .withApplicationSource(sourceName, sourceIp, userLogin)
                .withUserSource(userId, userLogin, sourceIp)
                .withServerDestination(clientSession.getServerName(), clientSession.getServerAddress())
                .withPatientInformation(wkObject.getPatientId(), wkObject.getPatientName())
                .withStudyInstance(StringUtils.trim(descriptor.getWkObject().getStudyUID()), studyDetails)
                .withSerieInstance(StringUtils.trim(descriptor.getWkObject().getSeriesUID()), "N/A");

        Auditor.audit(auditorBuilder);
    }

    /**
     * Asks the server for the user id belonging to a login by sending a message through the open
     * session, and reads it from the first element of the reply.
     */
    private String getUserId(String userLogin) {
        String userId;

        try {
            Message message = new GetUserIdFromLoginMessage(userLogin, true);
            Message returnMessage = dmManager.getOpenMomo().sendMessage(message);
            userId = (String) returnMessage.get(0);

            // A null reply value and any exception, including a failed send or a failed cast, both
            // give "Unknown", so auditing never fails on the user lookup.
            if (userId == null) {
                userId = "Unknown";
            }

        } catch (Exception e) {
            userId = "Unknown";
        }
        return userId;

    }

    /**
     * Returns the descriptor's folder without a trailing separator, e.g. "/in/a/bundle.xml" gives
     * "/in/a".
     */
    private static String findDicomPath(String descriptorFile) {
        return FilenameUtils.getFullPathNoEndSeparator(descriptorFile);
    }

    /**
     * Moves the file to "<target>.part", rewrites its header from the worklist, then renames it to
     * the target; the final name only appears after the rewrite, and if modifyDicom throws the
     * ".part" file is left behind.
     */
    private void moveAndModify(File dicomFile, File target, WkObjectExtended worklist, String userLogin) throws IOException {
        File tempTarget = new File(target.getParent(), target.getName() + ".part");
        Files.move(Paths.get(dicomFile.getAbsolutePath()), tempTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DicomtoDicomDcmtk.getInstance().modifyDicom(worklist, tempTarget, userLogin, true, false);
        Files.move(tempTarget.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void processImageSerie(DescriptorInfo descriptor, File availableFile, AcquisitionDirectoryReader readerToNotify) {
        // The temporary root is the descriptor name minus its suffix, e.g. "bundle_7.xml" with
        // suffix ".xml" gives "./temp/nondicom.xml/bundle_7".
        String rootFileName = WORKDIR + File.separator + getPrefixFilename(availableFile);
        processSerie(descriptor, availableFile, readerToNotify, rootFileName, NonDicomType.IMAGE, true);
    }

    /**
     * @param descriptorFile
     * @param descriptor
     * @param readerToNotify
     * @throws IOException
     */
    private void processTextSerie(File descriptorFile,
                                  DescriptorInfo descriptor,
                                  AcquisitionDirectoryReader readerToNotify) throws IOException {
        ReportMessage reportMessage = new ReportMessage();
        reportMessage.setWorklist(descriptor.getWkObject());
        // The whole first file is read as lines and joined with the platform line separator, so
        // line endings in the report follow the running system.
        reportMessage.setReport(String.join(System.lineSeparator(), Files.readAllLines(descriptor.getFiles().get(0).toPath())));
        reportMessage.setResultStatus(descriptor.getWkObject().getReportStatus());
        reportMessage.setMessageDate(Calendar.getInstance());

        // A missing report date or time in the descriptor falls back to the moment of processing.
        if (descriptor.getWkObject().getReportDateTime() != null)
            reportMessage.setReportDateTime(descriptor.getWkObject().getReportDateTime());
        else {
            LOGGER.warn("Report has not date/time using current one");
            reportMessage.setReportDateTime(Calendar.getInstance());
        }

        reportMessage.setManufacturer(descriptor.getWkObject().getManufacturerModel());
        reportMessage.setSite(descriptor.getWkObject().getSite());

        if (descriptor.getFiles().size() > 1) {
            LOGGER.warn("Only one text report can be present in the bundle.  The first one will be processed but no the others");
        }

        File fileToConvert = descriptor.getFiles().get(0);

        // getPrefixFilename removes as many characters as the descriptor suffix has, so "note.txt"
        // with suffix ".xml" gives "note" and the temporary name "note.dcm".
        String convertedFileTempName = WORKDIR + File.separator + getPrefixFilename(fileToConvert) + ".dcm";
        File outputFile = Text2DicomSrConverter.writeDicomSR(reportMessage, convertedFileTempName);
        // The SR file ends up in the text file's folder under the name the converter gave it.
        File newDicomPath = new File(descriptor.getFiles().get(0).getParent(), outputFile.getName());
        FileUtilities.moveFile(outputFile, newDicomPath);

        // Only the text file is reported to the reader here; the first text file and the
        // descriptor are then deleted while any further text files stay on disk.
        readerToNotify.markAsProcessed(descriptor.getFiles().get(0), new dicomFile(newDicomPath));
        descriptor.getFiles().get(0).delete();
        descriptorFile.delete();
    }

    /**
     * Logs each missing outer file and returns true if at least one exists, e.g. 1 of 3 present
     * gives true.
     */
    private boolean checkAtLeastOneAssociatedOuterFileIsPresent(DescriptorInfo descriptor) {
        int existingFiles = 0;
        for (final File file : descriptor.getFiles()) {
            if (!file.exists()) {
                LOGGER.error("File [" + descriptor.getDescriptorFile().getAbsolutePath() + "] : some dependencies missing.");
                continue;
            }
            existingFiles++;
        }
        return existingFiles > 0;
    }

    /**
     * generic way to handle a series of files
     * - check if we get dicom conformity
     * - create the destination file accordingly
     * - notify the database
     * - clean tempory files
     *
     * @param descriptor            the descriptor
     * @param descriptorFile        the decriptor file name
     * @param rootDicomFilePathName alternate path to store DCMTK/temporarily dicom files
     * @param readerToNotify        the notification for the database
     * @param type                  type of serie (image, pdf)
     */
    static void processSerie(DescriptorInfo descriptor, File descriptorFile,
                             AcquisitionDirectoryReader readerToNotify, String rootDicomFilePathName,
                             NonDicomType type, boolean deleteDescriptorFile) {
        // Create DICOM file from the JPEG images and worklist info
        List<File> dicomFiles = new ArrayList<>();

        // An empty login is passed to the converters when no current user is set.
        String login = (thisLorratecApplication.getCurrentUserInstance() == null ? "" : thisLorratecApplication.getCurrentUserInstance().getLogin());

        switch (type) {
            case IMAGE: {
                // dcmtk is only tried when every file ends in ".jpg" or ".jpeg"; a single ".png"
                // in the list sends the whole series to the pure Java converter.
                boolean extensionsSuitsDcmtk = true;
                // First: determine if can use dcmtk

                for (File f : descriptor.getFiles()) {
                    String fname = f.getName().toLowerCase();
                    if (!(fname.endsWith(".jpg") || fname.endsWith(".jpeg"))) {
                        extensionsSuitsDcmtk = false;
                        break;
                    }
                }
                boolean conversionDone = false;

                if (thisLorratecApplication.getBooleanProperty("dicom.conversion.jpeg2dicom.useDcmtk", true) && extensionsSuitsDcmtk) {
                    try {
                        dicomFiles = ImageToDicomDcmtk.getInstance().file2dicom(descriptor.getFiles(), rootDicomFilePathName, descriptor.getWkObject(), login);
                        conversionDone = true;
                    } catch (Exception e) {
                        // The failure is logged and conversionDone stays false, so the pure Java
                        // converter below is tried for the same files.
                        LOGGER.error("Impossible to convert JPEG to DICOM via dcmtk: will retry in pure Java", e);
                    }
                }

                if (!conversionDone) {
                    List<ExportedFileInfo> exportedFileInfos = ImageToDicom.jpeg2dicom(descriptor.getFiles(), rootDicomFilePathName, descriptor.getWkObject());
                    // A null result leaves dicomFiles empty, which the count check below turns
                    // into a RuntimeException.
                    if (exportedFileInfos != null) {
                        dicomFiles = new ArrayList<>();
                        for (ExportedFileInfo fileInfo : exportedFileInfos) {
                            dicomFiles.add(fileInfo.getExportedFile());
                        }
                    }
                }
            }
            break;
            case PDF:
                // PDFs only go through dcmtk here, with no pure Java fallback.
                dicomFiles = PdfToDicomDcmtk.getInstance().file2dicom(descriptor.getFiles(), rootDicomFilePathName, descriptor.getWkObject(), login);
                break;
        }

        // The k-th converted file is paired with the k-th source file below, so the counts must
        // match; a type that matches neither case leaves the list empty and fails here unless the
        // descriptor lists no files.
        if (dicomFiles.size() != descriptor.getFiles().size()) {
            throw new RuntimeException("The number of generated dicom files (" + dicomFiles.size()
                                           + ") <> the number of image files (" + descriptor.getFiles().size() + ") for descriptor: "
                                           + descriptorFile.getAbsolutePath());
        }

        // to be processed individually
        for (int k = 0; k < dicomFiles.size(); k++) {
            File dicomPath = dicomFiles.get(k);
            File newDicomPath;
            // Outer files are placed in the descriptor's folder, others next to their own source
            // file.
            if (descriptor.isOuterFiles()) {
                newDicomPath = new File(findDicomPath(descriptorFile.getAbsolutePath()), dicomPath.getName());
            } else {
                newDicomPath = new File(descriptor.getFiles().get(k).getParent(), dicomPath.getName());
            }

            FileUtilities.moveFile(dicomPath, newDicomPath);
            // This path is in the source folder; for outer files it differs from newDicomPath, so
            // the ".extra" file is not written beside the moved DICOM file.
            File externalBundlePath = new File(descriptor.getFiles().get(k).getParent(), dicomPath.getName());
            manageExtraProperties(descriptor, externalBundlePath);

            dicomFile dicomFile = new dicomFile(newDicomPath);
            // The reader gets the source file mapped to its DICOM result.
            readerToNotify.markAsProcessed(descriptor.getFiles().get(k), dicomFile);

            // The first file must update the xml descriptor
            if (k == 0)
                readerToNotify.markAsProcessed(descriptorFile, dicomFile);
        }

        // clean files locally referenced and the xml descriptor
        for (int i = 0; i < descriptor.getFiles().size(); i++) {
            // Source files are deleted only after every conversion has been moved and reported; a
            // failure earlier leaves them in place.
            descriptor.getFiles().get(i).delete();
        }
        if (deleteDescriptorFile) {
            descriptorFile.delete();
        }
    }

    /**
     * Writes "<dicomFile>.extra" as a Java properties file holding the comma-joined recipients and
     * the comment, only when the descriptor has recipients or a non-blank comment.
     */
    private static void manageExtraProperties(DescriptorInfo descriptor, File dicomFile) {
        if (descriptor != null && ((descriptor.getRecipients() != null && !descriptor.getRecipients().isEmpty()) || StringUtils.isNotBlank(descriptor.getComment()))) {

            String recipients = descriptor.getRecipients()
                .stream()
                .collect(Collectors.joining(","));

            Properties properties = new Properties();

            // The output file is created, or emptied if it exists, as soon as the outer condition
            // holds, even if no property ends up being stored.
            try (final OutputStream output = new FileOutputStream(dicomFile + ".extra")) {

                // e.g. recipients ["ward1", "ward2"] give RECIPIENTS=ward1,ward2.
                if (StringUtils.isNotBlank(recipients)) {
                    properties.setProperty(ExtraProperties.RECIPIENTS.name(), recipients);
                }
                if (StringUtils.isNotBlank(descriptor.getComment())) {
                    properties.setProperty(ExtraProperties.COMMENT.name(), descriptor.getComment());
                }

                if (!properties.isEmpty()) {
                    properties.store(output, null);
                }
            } catch (IOException io) {
                // Write errors are logged and swallowed so that the caller carries on with the
                // bundle.
                LOGGER.error("Problem while trying to manage extra properties", io);
            }
        }
    }

    /**
     * generic way to handle to send data to the database
     *
     * @param descriptor      the descriptor
     * @param descriptorFile  the decriptor file name
     * @param studyHandler    data for the study management part
     * @param readerToNotify  the notification for the database
     * @param deleteXmlFile
     */
    protected void processBundles(DescriptorInfo descriptor, File descriptorFile, AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler,
								  AcquisitionDirectoryReader readerToNotify, boolean deleteXmlFile) {

        // Temporary root for PDF conversion, built from the descriptor name the same way as in
        // processImageSerie.
        String rootFileName = WORKDIR + File.separator + getPrefixFilename(descriptorFile);

        List<File> pdfFiles = descriptor.getFiles().stream()
            .filter(x -> x.getName().toLowerCase().contains(".pdf"))
            .collect(Collectors.toList());

        // When any name contains ".pdf" and "store.dicompdf.enable" is true, the default, the
        // entire file list, non-PDF files included, goes through the PDF conversion and the method
        // returns.
        if (pdfFiles != null && !pdfFiles.isEmpty()) {
            boolean storeDicomPdf = thisLorratecApplication.getBooleanProperty("store.dicompdf.enable", true);
            if (storeDicomPdf) {
                // deleteXmlFile only matters on this path; the bundle path below never deletes the
                // descriptor itself.
                processSerie(descriptor, descriptorFile, readerToNotify, rootFileName, NonDicomType.PDF, deleteXmlFile);
                return;
            }
        }

        // Reached only when no PDF is present or DICOM PDF storage is off; the files then stay
        // non-DICOM.
        auditNonDicomBundle(descriptor, false);

        // to be processed individually
        for (int i = 0; i < descriptor.getFiles().size(); i++) {
            // Each file becomes its own BundleStudy carrying the descriptor file as an associated
            // file and the optional recipients.
            BundleStudy bundle = new BundleStudy(descriptor.getFiles().get(i));
            bundle.addOtherAssociatedFile(descriptor.getDescriptorFile());
            bundle.addOptionalRecipients(descriptor.getRecipients());
            fillBundle(bundle, descriptor.getWkObject());

            // we must check if the wkobject contains report information
            bundle.setReport(descriptor.getWkObject().isReport());

            // The study handler receives the bundle before the ".extra" file is written and before
            // the reader is notified.
            studyHandler.handleStudy(bundle);
            manageExtraProperties(descriptor, descriptor.getFiles().get(i));

            // and notify the database
            readerToNotify.markAsProcessed(descriptor.getFiles().get(i), bundle);
            // Like processSerie, the descriptor file is reported with the first bundle only.
            if (i == 0)
                readerToNotify.markAsProcessed(descriptorFile, bundle);
        }
    }

    /**
     * Feed the study's fields
     *
     * @param bundle   target study
     * @param wkObject source WorkList object
     */
    protected static void fillBundle(BundleStudy bundle, WkObject wkObject) {
        // Worklist values that fail the bundle's isLegal checks leave the bundle's own values
        // untouched.
        if (bundle.isLegalAccessionNumber(wkObject.getAccessionNumber()))
            bundle.setAccessionNumber(wkObject.getAccessionNumber());
        bundle.setDescription(wkObject.getDescription());
        bundle.setSeriesDescription(wkObject.getSeriesDescription());
        // Only the first referring physician is copied, and only when it is not null.
        if (wkObject.getReferringPhysicians() != null && !wkObject.getReferringPhysicians().isEmpty() && wkObject.getReferringPhysicians().get(0) != null)
            bundle.setReferringPhysician(wkObject.getReferringPhysicians().get(0));
        if (bundle.isLegalModality(wkObject.getModality()))
            bundle.setModality(wkObject.getModality());
        // The birth date is checked twice, first with isLegalDate and then with
        // isLegalPatientBirthDate; either passing check sets it.
        if (bundle.isLegalDate(wkObject.getPatientBirthdate()))
            bundle.setPatientBirthDate(wkObject.getPatientBirthdate());
        bundle.setPatientSex(wkObject.getPatientSex());
        bundle.setPatientVipStatus(wkObject.getVipStatus());
        bundle.setPersonIdentifiers(wkObject.getPersonIdentifiers());
        if (bundle.isLegalPatientName(wkObject.getPatientName()))
            bundle.setPatientName(wkObject.getPatientName());
        if (bundle.isLegalPatientBirthDate(wkObject.getPatientBirthdate()))
            bundle.setPatientBirthDate(wkObject.getPatientBirthdate());
        if (bundle.isLegalPatientBirthPlace(wkObject.getPatientBirthPlace()))
            bundle.setPatientBirthPlace(wkObject.getPatientBirthPlace());
        if (bundle.isLegalStudyDateAndTime(wkObject.getStudyDateAndTime())) {
            bundle.setStudyDateAndTime(wkObject.getStudyDateAndTime());
        }

        if (wkObject.getStudyUID() != null && !wkObject.getStudyUID().isEmpty())
            bundle.setStudyIUID(wkObject.getStudyUID());

        // An explicit series UID wins; otherwise, when a study UID exists, a new series UID is
        // generated from it.
        if (wkObject.getSeriesUID() != null && !wkObject.getSeriesUID().isEmpty())
            bundle.setSeriesIUID(wkObject.getSeriesUID());
        else if (wkObject.getStudyUID() != null && !wkObject.getStudyUID().isEmpty())
            bundle.setSeriesIUID(DicomUtilities.getNewSeriesInstanceUID(wkObject.getStudyUID()));

        if (wkObject.getExamType() != null && !wkObject.getExamType().isEmpty())
            bundle.setStudyType(wkObject.getExamType());

        // Technician and manufacturer model exist only on the extended worklist type, which
        // getDescriptorInfo always creates.
        if (wkObject instanceof WkObjectExtended) {
            WkObjectExtended wkObjectExtended = (WkObjectExtended) wkObject;
            if (wkObjectExtended.getTechnician() != null && !wkObjectExtended.getTechnician().isEmpty())
                bundle.setTechnician(wkObjectExtended.getTechnician());

            if (wkObjectExtended.getManufacturerModel() != null && !wkObjectExtended.getManufacturerModel().isEmpty())
                bundle.setManufacturerModelName(wkObjectExtended.getManufacturerModel());
        }
    }

    /**
     * The text after the last dot is looked up in SUPPORTED_IMAGE_TYPES, ignoring case:
     * "photo.JPG" gives ":jpg:" and matches, a name without a dot such as "README" is used whole,
     * and "scan." gives "::", which never matches.
     */
    public static
    boolean isImageFile(File file) {
        if (file == null) {
            return false;
        }

        String ext;
        String fileName = file.getName();
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            ext = fileName;
        } else
            ext = fileName.substring(index + 1);
        ext = ":" + ext + ":";

        return SUPPORTED_IMAGE_TYPES.contains(ext.toLowerCase());
    }

    /** Util function to evaluate the files types for the serie **/
    /**
     * If all files are images
     */
    private boolean isImageFilesOnly(List<File> files) {
        // An empty or null list gives false here and in the two checks below, so processData sends
        // such a bundle to its mixed branch.
        if (files == null || files.isEmpty())
            return false;
        boolean result = true;
        // &= keeps testing after the first non-image, but the result is false as soon as any file
        // fails.
        for (File file : files)
            result &= isImageFile(file);
        return result;
    }

    /**
     * If all files are data
     */
    private boolean isDataFilesOnly(List<File> files) {
        if (files == null || files.isEmpty())
            return false;
        boolean result = true;
        // Also true for files without an extension, because those never match the image list.
        for (File file : files)
            result &= !isImageFile(file);
        return result;
    }

    /**
     * If all files are text reports
     */
    private boolean isTextFileOnly(List<File> files) {
        if (files == null || files.isEmpty())
            return false;
        boolean result = true;
        // Only the extension "txt" in any case counts; "report.TXT" matches and "report.text" does
        // not.
        for (File file : files)
            result &= "txt".equalsIgnoreCase(FilenameUtils.getExtension(file.getAbsolutePath()));
        return result;
    }

    /**
     * Parses the descriptor into a DescriptorInfo with a fresh extended worklist; XML and I/O
     * errors give null, while RuntimeExceptions for a missing "info" node or patient name reach
     * the catch in processFiles.
     */
    private DescriptorInfo getDescriptorInfo(File descriptorFile) {

        try {
            DescriptorInfo info = new DescriptorInfo();
            info.setDescriptorFile(descriptorFile);
            info.setWkObject(new WkObjectExtended());

            Document root = XmlUtilities.loadDOMFromFile(descriptorFile, false);
            NodeList rootChildren = root.getChildNodes();
            NodeList children = null;
            // Only the first top-level node named "info", in any case, is read; all other
            // top-level content is ignored.
            for (int i = 0; i < rootChildren.getLength(); i++) {
                Node node = rootChildren.item(i);
                if ("info".equalsIgnoreCase(node.getNodeName())) {
                    children = node.getChildNodes();
                    break;
                }
            }

            if (children == null) {
                throw new RuntimeException("Missing 'info' root node in XML descriptor '" + descriptorFile.getAbsolutePath() + "'!");
            }

            // we read all the tags and feed the object
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);

                if (child != null) {
                    String childName = child.getNodeName();
                    // Tags are matched in lower case, so "StudyDate" and "studydate" are handled
                    // alike; the order of tags only matters where one reads values set by another.
                    switch (childName.toLowerCase()) {
                        case "patient":
                            // analyse the patient node
                            String firstname = null;
                            String lastname = null;
                            String name = null;
                            NodeList patientChildren = child.getChildNodes();
                            for (int k = 0; k < patientChildren.getLength(); k++) {
                                Node patientChild = patientChildren.item(k);
                                if (patientChild != null) {
                                    String patientChildName = patientChild.getNodeName();
                                    switch (patientChildName.toLowerCase()) {
                                        case "ids":
                                            // The existing local identifier is kept aside; if the
                                            // new "ids" set has no local identifier with a value,
                                            // that old one is set back as primary.
                                            PersonIdentifier localId = null;
                                            if (info.getWkObject().getPersonIdentifiers() != null) {
                                                localId = info.getWkObject().getPersonIdentifiers().getLocalIdentifier();
                                            }
                                            info.getWkObject().setPersonIdentifiers(getIdentifiers(patientChild));
                                            if (localId != null) {
                                                PersonIdentifiers personIdentifiers = info.getWkObject().getPersonIdentifiers();
                                                if (personIdentifiers.getLocalIdentifier() != null && !StringUtils.isEmpty(personIdentifiers.getLocalIdentifier().getValue())) {
                                                    break;
                                                }
                                                info.getWkObject().getPersonIdentifiers().setPrimaryIdentifier(localId);
                                            }
                                            break;
                                        case "id":
                                            // A single "id" is only used when no local identifier
                                            // is set yet; without an issuer it gets the local
                                            // issuer, and a local or temporary id becomes primary
                                            // while any other is added as a secondary id.
                                            if (info.getWkObject().getPersonIdentifiers().getLocalIdentifier() == null) {
                                                PersonIdentifier identifier = getIdentifier(patientChild);
                                                if (!identifier.hasIssuer()) {
                                                    identifier.setIssuer(IssuerManager.getInstance().getLocal());
                                                }
                                                if (identifier.isLocal() || identifier.isTemporary()) {
                                                    info.getWkObject().getPersonIdentifiers().setPrimaryIdentifier(identifier);
                                                } else {
                                                    info.getWkObject().getPersonIdentifiers().addOtherPatientId(identifier);
                                                }
                                            }
                                            break;
                                        case "otherpatientid":
                                            // Added with the global issuer and type SECONDARY only
                                            // while no global identifier exists.
                                            if (info.getWkObject().getPersonIdentifiers().getGlobalIdentifier() == null) {
                                                PersonIdentifier global = new PersonIdentifier(IdType.SECONDARY,
                                                                                               getNodeValue(patientChild), IssuerManager.getInstance().getGlobal());
                                                info.getWkObject().getPersonIdentifiers().addOtherPatientId(global);
                                            }
                                            break;
                                        case "firstname":
                                            firstname = getNodeValue(patientChild);
                                            break;
                                        case "lastname":
                                            lastname = getNodeValue(patientChild);
                                            break;
                                        case "birthdate":
                                            info.getWkObject().setPatientBirthdate(getNodeValue(patientChild));
                                            break;
                                        case "name":
                                            name = getNodeValue(patientChild);
                                            break;
                                        case "sex":
                                            info.getWkObject().setPatientSex(
                                                getNodeValue(patientChild) == null ? null
                                                                                   : Person.PersonSex
                                                                                       .getSexFromDicomEquivalent(getNodeValue(patientChild)));
                                            break;
                                        case "birthplace":
                                            info.getWkObject().setPatientBirthPlace(getNodeValue(patientChild));
                                            break;
                                    }
                                }
                            }
                            // A full "name" wins over the parts; otherwise lastName "Doe" and
                            // firstName "Jane" give "Doe^Jane". With neither, the whole descriptor
                            // is rejected.
                            if ((firstname != null && lastname != null) || name != null) {
                                if (name != null) {
                                    info.getWkObject().setPatientName(name);
                                } else {
                                    info.getWkObject().setPatientName(lastname + "^" + firstname);
                                }
                                // Without a local identifier after the patient node, a temporary
                                // id built from the worklist patient becomes the primary
                                // identifier.
                                if (info.getWkObject().getPersonIdentifiers().getLocalIdentifier() == null) {
                                    PersonIdentifier identifier = new PersonIdentifier(
                                        IssuerManager.createTemporaryId(info.getWkObject().getpatient()));
                                    info.getWkObject().getPersonIdentifiers().setPrimaryIdentifier(identifier);
                                }
                            } else {
                                throw new RuntimeException("File [" + descriptorFile + "]: Missing patient's first [firstName], last names [lastName] and full name [name] in the XML description file!");
                            }
                            break;
                        /* End of Patient */
                        case "accessionnumber":
                            info.getWkObject().setAccessionNumber(getNodeValue(child));
                            break;
                        case "studydate":
                            info.getWkObject().setStudyDateAndTime(getNodeValue(child));
                            break;
                        case "seriesdescription":
                            info.getWkObject().setSeriesDescription(getNodeValue(child));
                            break;
                        case "description":
                            info.getWkObject().setDescription(getNodeValue(child));
                            break;
                        case "modality":
                            info.getWkObject().setModality(getNodeValue(child));
                            break;
                        case "study_iuid":
                            info.getWkObject().setStudyUID(getNodeValue(child));
                            break;
                        case "series_iuid":
                            info.getWkObject().setSeriesUID(getNodeValue(child));
                            break;
                        case "study_type":
                            info.getWkObject().setExamType(getNodeValue(child));
                            break;
                        case "ordering_physician":
                            // The ordering physician becomes the single entry of the referring
                            // physician list that fillBundle later reads.
                            List<String> refPhys = new ArrayList<>();
                            refPhys.add(getNodeValue(child));
                            info.getWkObject().setReferringPhysicians(refPhys);
                            break;
                        case "performing_physician":
                            info.getWkObject().setPerformingPhysician(getNodeValue(child));
                            break;

                        case "technician":
                            info.getWkObject().setTechnician(getNodeValue(child));
                            break;
                        case "manufacturer_model_name":
                            info.getWkObject().setManufacturerModel(getNodeValue(child));
                            break;
                        case "comment":
                            info.setComment(getNodeValue(child));
                            break;
                        case "user":
                            info.setUserLogin(getNodeValue(child));
                        case "recipients":
                            NodeList recipientsChildren = child.getChildNodes();
                            for (int k = 0; k < recipientsChildren.getLength(); k++) {
                                Node recipientChild = recipientsChildren.item(k);
                                if ("recipient".equalsIgnoreCase(recipientChild.getNodeName())) {
                                    info.getRecipients().add(getNodeValue(recipientChild));
                                }
                            }
                            break;
                        case "files":
                        case "outerfiles":
                            // The tag name decides where paths are resolved: "outerfiles" uses the
                            // "externalBundlePath" property, "files" the descriptor's own folder.
                            info.setOuterFiles("outerfiles".equalsIgnoreCase(childName));
                            List<File> files = new ArrayList<>();
                            NodeList filesChildren = child.getChildNodes();

                            String bundlePath = (info.isOuterFiles() ? thisLorratecApplication.getProperties("externalBundlePath") : descriptorFile.getParent());
                            // Canonicalised so isInsideFolder compares real paths; a missing
                            // property gives an empty path, which resolves to the working
                            // directory.
                            File bundleFolder = new File(bundlePath == null ? "" : bundlePath).getCanonicalFile();
                            for (int k = 0; k < filesChildren.getLength(); k++) {
                                Node fileChild = filesChildren.item(k);
                                String fileChildName = fileChild.getNodeName();
                                switch (fileChildName.toLowerCase()) {
                                    case "file":
                                    case "outerfile":
                                        String path = getNodeValue(fileChild);
                                        if (path != null) {
                                            File f = new File(path);
                                            // Relative paths are resolved against the bundle
                                            // folder; absolute ones are kept as given and still
                                            // have to pass the folder check.
                                            if (!f.isAbsolute()) {
                                                f = new File(bundlePath, path).getCanonicalFile();
                                            }
                                            // Example: with bundle folder "/in", the entry
                                            // "../etc/x" resolves to "/etc/x" and is logged and
                                            // skipped; the remaining entries are still read.
                                            if (!isInsideFolder(f, bundleFolder)) {
                                                LOGGER.error("File [" + descriptorFile + "]: referenced file <" + path + "> is outside of the bundle folder <" + bundleFolder + ">, ignored.");
                                                break;
                                            }
                                            files.add(f);
                                        }
                                        break;
                                }
                            }
                            // Replaces any earlier list, so if both "files" and "outerfiles"
                            // appear the later tag wins, including the outer-files flag.
                            info.setFiles(files);
                            break;
                        case "source":
                            NodeList sourceChildren = child.getChildNodes();
                            for (int k = 0; k < sourceChildren.getLength(); k++) {
                                Node sourceChild = sourceChildren.item(k);
                                if (sourceChild != null) {
                                    switch (sourceChild.getNodeName().toLowerCase()) {
                                        case "name":
                                            info.setSourceName(getNodeValue(sourceChild));
                                            break;
                                        case "ip":
                                            info.setSourceIp(getNodeValue(sourceChild));
                                            break;
                                    }
                                }
                            }
                            break;
                        case "report":
                            // A "report" tag forces the SR modality, overriding any "modality"
                            // tag, whatever their order.
                            info.getWkObject().setReport(true);
                            info.getWkObject().setModality(StandardModality.SR.getAcronym());
                            sourceChildren = child.getChildNodes();
                            for (int k = 0; k < sourceChildren.getLength(); k++) {
                                Node sourceChild = sourceChildren.item(k);
                                if (sourceChild != null) {
                                    switch (sourceChild.getNodeName().toLowerCase()) {
                                        case "status":
                                            info.getWkObject().setReportStatus(getNodeValue(sourceChild));
                                            break;
                                        case "datetime":
                                            // The report date text is converted by DateUtilities;
                                            // its format is the one that utility accepts.
                                            info.getWkObject().setReportDateTime(
                                                DateUtilities.convertExternalStringDateTime(getNodeValue(sourceChild)));
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            // unknown tags are ignored
                    }
                }
            }

            // Runs after all tags are read, so a non-blank user login overrides any "technician"
            // tag regardless of tag order.
            if (StringUtils.isNotBlank(info.getUserLogin())) {
                info.getWkObject().setTechnician(info.getUserLogin());
            }

            // verifier qu'il y a des UID
            String newStudyUID = DicomUtilities.getNewStudyInstanceUID();
            // The new series UID is derived from the newly generated study UID, so a descriptor
            // giving only "study_iuid" receives a series UID not derived from that study UID.
            String newSerieUID = DicomUtilities.getNewSeriesInstanceUID(newStudyUID);

            if (StringUtils.isBlank(info.getWkObject().getStudyUID()))
                info.getWkObject().setStudyUID(newStudyUID);
            if (StringUtils.isBlank(info.getWkObject().getSeriesUID()))
                info.getWkObject().setSeriesUID(newSerieUID);

            return info;
        } catch (XmlUtilities.XMLParsingException | IOException e) {
            LOGGER.error("Problem while getting descriptor information of the bundle", e);
        }
        return null;
    }

    @Override
    protected boolean isDescriptorFile(File file) {
        // e.g. with prefix "bundle" and suffix ".xml", "Bundle_12.XML" matches and
        // "bundle_12.xml.bak" does not.
        String path = file.getName().toLowerCase();
        // String.startsWith() is case sensitive: we therefore compare in lower case
        return path.startsWith(descriptorFilePrefix) && path.endsWith(descriptorFileSuffix);
    }

    /**
     * The separator is added so that "/in/ab/x" counts as inside "/in/ab" but "/in/abc/x" does
     * not; the folder itself is not inside itself.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Removes as many characters as the suffix has, whatever the name ends with; for descriptors
     * the suffix match in isDescriptorFile guarantees the name is long enough.
     */
    private String getPrefixFilename(File triggerFile) {
        String name = triggerFile.getName();
        return name.substring(0, name.length() - descriptorFileSuffix.length());
    }

    /**
     * Returns the value of the first child only, so "<modality>CT</modality>" gives "CT" and
     * "<modality/>" gives null; an element that starts with a nested element gives null.
     */
    private String getNodeValue(Node node) {
        if (!node.hasChildNodes())
            return null;
        return node.getFirstChild().getNodeValue();
    }

    /**
     * Builds a new identifier set from the "id" children of an "ids" node; whitespace text between
     * elements is skipped silently and any other tag is logged.
     */
    private PersonIdentifiers getIdentifiers(Node node) {
        PersonIdentifiers personIdentifiers = new PersonIdentifiers();
        // An empty "ids" node gives an empty identifier set.
        if (!node.hasChildNodes())
            return personIdentifiers;

        NodeList idsChildren = node.getChildNodes();

        for (int i = 0; i < idsChildren.getLength(); i++) {
            Node idChild = idsChildren.item(i);
            if ("id".equalsIgnoreCase(idChild.getNodeName())) {
                PersonIdentifier identifier = getIdentifier(idChild);
                if (identifier != null)
                    completePersonIdentifiers(identifier, personIdentifiers);
            } else if (!"#text".equals(idChild.getNodeName())) {
                LOGGER.error("unknown tag {}", idChild.getNodeName());
            }
        }
        return personIdentifiers;
    }

    /**
     * Identifiers without a valid issuer are dropped; the first local one becomes primary and
     * later local ones are dropped, while non-local ones are added as SECONDARY.
     */
    private void completePersonIdentifiers(PersonIdentifier identifier, PersonIdentifiers personIdentifiers) {
        if (!identifier.hasValidIssuer())
            ; // no set
        else if (identifier.isLocal() && personIdentifiers.getLocalIdentifier() == null)
            personIdentifiers.setPrimaryIdentifier(identifier);
        else if (!identifier.isLocal()) {
            identifier.setType(IdType.SECONDARY);
            personIdentifiers.addOtherPatientId(identifier);
        }
    }

    /**
     * Reads the "issuer" and "issuer_uid" attributes, then the value from a "value" child, or
     * failing that from the node's first child text, e.g. '<id issuer="X">123</id>'.
     */
    private PersonIdentifier getIdentifier(Node node) {
        PersonIdentifier personIdentifier = new PersonIdentifier();
        NamedNodeMap nodeMap = node.getAttributes();
        for (int i = 0; i < nodeMap.getLength(); i++) {
            if ("issuer".equalsIgnoreCase(nodeMap.item(i).getNodeName())) {
                String namespace = nodeMap.item(i).getFirstChild().getNodeValue();
                // The marker "(TM-INTERNAL)" in the attribute is rewritten with angle brackets
                // before the issuer is stored; the same is done for the issuer UID below.
                if (namespace.contains("(TM-INTERNAL)")) {
                    namespace = namespace.replace("(TM-INTERNAL)", "<TM-INTERNAL>");
                }
                personIdentifier.setIssuer(namespace);
            }
            if ("issuer_uid".equalsIgnoreCase(nodeMap.item(i).getNodeName())) {
                String oid = nodeMap.item(i).getFirstChild().getNodeValue();
                if (oid.contains("(TM-INTERNAL)")) {
                    oid = oid.replace("(TM-INTERNAL)", "<TM-INTERNAL>");
                }
                personIdentifier.setIssuerUid(oid);
            }
        }

        String identifierValue = null;
        NodeList value = node.getChildNodes();

        for (int i = 0; i < value.getLength(); i++) {
            // The "value" child name is compared case-sensitively, unlike the other tag names in
            // this class.
            if ("value".equals(value.item(i).getNodeName())) {
                identifierValue = value.item(i).getFirstChild().getNodeValue();
                break;
            }
        }

        if ((identifierValue == null) && StringUtils.isEmpty(personIdentifier.getValue()) && StringUtils
            .isNotEmpty(value.item(0).getNodeValue()))
            identifierValue = value.item(0).getNodeValue();

        if (identifierValue != null) {
            // clean some codes
            identifierValue = StringUtils.remove(identifierValue, "\n");
            identifierValue = StringUtils.trim(identifierValue);
            personIdentifier.setValue(identifierValue);
            return personIdentifier;
        }
        return null;
    }
}
