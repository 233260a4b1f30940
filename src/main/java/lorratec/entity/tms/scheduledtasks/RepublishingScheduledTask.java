package lorratec.entity.tms.scheduledtasks;

import com.lorratec.core.config.model.objects.DicomEntityConfig;
import com.lorratec.core.xml.JaxbUtils;
import com.lorratec.core.xml.XmlException;
import com.lorratec.core.xml.request.Actions;
import com.lorratec.core.xml.request.RepublishActionType;
import com.lorratec.core.xml.request.Series;
import com.lorratec.core.xml.request.TmRequest;
import com.lorratec.core.xml.request.TmRequestHelper;
import com.lorratec.log.factory.LoggerFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.community.db.dao.QueueDescriptionDao;
import lorratec.db.Correspondancies;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;
import lorratec.dicom.qr.QrDcmtkProvider;
import lorratec.dicom.qr.QueryRetrieveKey;
import lorratec.dicom.qr.QueryRetrieveLevel;
import lorratec.dicom.qr.QueryRetrieveProviderException;
import lorratec.dicom.qr.QueryRetrieveResult;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmp.TMPCManager;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.scheduledtasks.jaxb.republish.DailyAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FtpDestination;

/**
 * Singleton timer task that polls an FTP server for republish requests and queues a new medium for
 * each request. run() does nothing until a configuration has been loaded, and the last run's
 * status and times can be read back through the getters.
 */
public final class RepublishingScheduledTask extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Built eagerly, so the configuration file is read once when the class loads. Calling
     * loadConfiguration() again re-reads it.
     */
    private static final RepublishingScheduledTask INSTANCE = new RepublishingScheduledTask();

    // The format value of a DICOM republish action
    private static final String ACTION_FORMAT_DICOM = "dicom";

    // The default suffix used when the layout is not defined in the republishing.task.xml file, but used to retrieve the real layout
    private static final String DEFAULT_DICOM_LAYOUT_SUFFIX = "DicomArchive";

    // Layouts ending with this suffix are used as is for a DICOM republication
    private static final String DEFAULT_DICOM_JPEG_LAYOUT_SUFFIX = "DicomJpeg";

    // The layout suffix when we must republish jpeg and dicom and when the layout is suffixed by AndDicom
    private static final String DICOM_INITIALLY_PRESENT_LAYOUT_SUFFIX = "AndDicom";

    // The user who will republish the media
    public static final String REPUBLISHING_USER = "REPUBLISHING DA";

    // This is the ftp host information which contains the request
    private String ftpHost;

    // This is the ftp login information which contains the request
    private String ftpLogin;

    // This is the ftp password information which contains the request
    private String ftpPassword;

    // The layout suffix used for a DICOM republication
    private String dicomLayoutSuffix;


    // The boolean to check one time if the the qr is active
    private boolean isQREnabled;

    // The DicomEntityConfig of the dicom source for DICOM QR if QR is activated

    private DicomEntityConfig dicomSource;

    // The DicomEntityConfig of the dicom destination for DICOM QR if QR is activated

    private DicomEntityConfig dicomDestination;

    // The lorratec Application Entity title used for initiating the dicom QR
    private String lorratecAET;

    // The provider for DICOM Query/Retrieve
    private QrDcmtkProvider dicomQR;

    // The full path/name for the republishing.task.xml
    private String filename;

    // The schedule task execution interval
    private long executionInterval;

    // The parameters of the republishing.task.xml
    private DailyAction republishParameters;

    // The date and the time of the last execution time of the scheduled task
    private LocalDateTime lastExecutionStartTime;

    // The date and the time of the last end execution of the scheduled task
    private LocalDateTime lastExecutionEndTime;

    // The status of the last execution of the scheduled task
    private ScheduledTaskStatus lastStatus;

    // The boolean used to check if the configuration file is read correctly
    private boolean configurationLoaded;

    public static RepublishingScheduledTask getInstance() {
        return INSTANCE;
    }

    private RepublishingScheduledTask() {
        // Read the configuration file
        loadConfiguration();
    }

    /**
     * Re-reads the configuration. A missing, unreadable or invalid file leaves configurationLoaded
     * false, so run() skips its work. Fields set by an earlier load, such as the FTP or QR
     * settings, are not cleared.
     */
    public void loadConfiguration() {
        try {
            applyConfiguration(decodeConfigurationFile());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Value in configuration file not correct, scheduled task will not be started", e);
            configurationLoaded = false;
        }
    }

    /**
     * Returns null when the file does not exist or cannot be unmarshalled. applyConfiguration
     * treats both cases the same way.
     */
    private DailyAction decodeConfigurationFile() {
        DailyAction republishDA = null;
        try {
            String configPath = thisLorratecApplication.getProperties("localScheduledTasksPath");
            filename = configPath + "/republishing.task.xml";
            if (Files.exists(Paths.get(filename))) {
                republishDA = JaxbUtils.unmarshall(DailyAction.class, filename);
            }
        } catch (JAXBException e) {
            LOGGER.error("Not able to unmarshall republishing.task.xml file", e);
            configurationLoaded = false;
        }
        return republishDA;
    }

    /**
     * Read each parameters in the republishing.task.xml file and set them
     */
    private void applyConfiguration(DailyAction republishing) {
        republishParameters = republishing;
        if (republishing == null) {
            LOGGER.warn("Configuration file not correct or not present, scheduled task will not be started");
            configurationLoaded = false;
        } else {
            DailyAction.Republishing actionUpdate = republishing.getRepublishing();
            if (actionUpdate != null) {
                String ftpCredentials = actionUpdate.getFtpCredentials();
                // Checking for a comma only avoids an obviously malformed value.
                // retrieveFtpInformation still throws IllegalArgumentException unless there are
                // exactly three parts, and loadConfiguration catches that exception.
                if (!StringUtils.isBlank(ftpCredentials) && ftpCredentials.contains(",")) {
                    retrieveFtpInformation(ftpCredentials);

                    String dicomLayout = actionUpdate.getDicomLayoutSuffix();
                    // Only a missing element falls back to the default. An empty element is kept
                    // as an empty suffix, which endsWith matches for every layout.
                    if (dicomLayout == null) { // No dicom layout defined, use the default suffix
                        dicomLayoutSuffix = DEFAULT_DICOM_LAYOUT_SUFFIX;
                        LOGGER.warn("Dicom layout has been defined with an empty value, default suffix will be used");
                    } else {
                        dicomLayoutSuffix = dicomLayout;
                    }

                    DailyAction.Republishing.Lorratec lorratec = actionUpdate.getLorratec();
                    if (lorratec != null) {
                        // This must be set before the QR provider is built below, because the
                        // provider is created with lorratecAET. Without a lorratec section it stays
                        // null.
                        lorratecAET = lorratec.getAet();
                    }

                    DailyAction.Republishing.ExternalQr externalQr = actionUpdate.getExternalQr();
                    // The DICOM QR is enabled as soon as the external QR section is present
                    if (externalQr != null) {
                        DailyAction.Republishing.ExternalQr.RepubDicomSource repubDicomSource = externalQr.getRepubDicomSource();
                        if (repubDicomSource != null) {
                            dicomSource = new DicomEntityConfig(
                                    repubDicomSource.getAet(),
                                    repubDicomSource.getIp(),
                                    repubDicomSource.getPort());
                        }

                        DailyAction.Republishing.ExternalQr.RepubDicomDestination repubDicomDestination = externalQr.getRepubDicomDestination();
                        if (repubDicomDestination != null) {
                            dicomDestination = new DicomEntityConfig(repubDicomDestination.getAet());
                        }

                        // QR is enabled even when the source or destination element is absent. In
                        // that case dicomRetrieve fails on the null DicomEntityConfig.
                        dicomQR = new QrDcmtkProvider(lorratecAET);
                        isQREnabled = true;
                    }

                    // Runs after the FTP checks, so the interval is only decoded for an otherwise
                    // valid configuration. A null hour value throws a NullPointerException here.
                    decodeExecutionInterval(republishing.getHour());
                    configurationLoaded = true;
                } else {
                    LOGGER.error("Value of ftpCredentials is not correct, scheduled task will not be started");
                    configurationLoaded = false;
                }
            } else {
                LOGGER.error("Undefined republishing section in configuration file, scheduled task will not be started");
                configurationLoaded = false;
            }
        }
    }

    @Override
    public void run() {
        // Execute this method only if the republishing.task.xml file is correct
        if (configurationLoaded) {
            lastExecutionStartTime = LocalDateTime.now();

            FtpDestination ftpClient = new FtpDestination(ftpHost, ftpLogin, ftpPassword);
            LorratecDatabaseInterface mLorratecSQL = DailyActionManager.getLorratecSQL();
            // If the connection test fails, no files are read and the run is recorded as FAIL.
            if (ftpClient.testDestination()) {
                try {
                    Map<String, InputStream> filesContent = ftpClient.retrieveFiles();
                    for (Map.Entry<String, InputStream> entry : filesContent.entrySet()) {
                        String fileName = entry.getKey();
                        // Files renamed to .err by an earlier run stay on the server and are
                        // skipped every time.
                        if (fileName.endsWith(".err")) {
                            LOGGER.warn("The file : {} is in error, skip", fileName);
                            continue;
                        }
                        treatFileContent(ftpClient, mLorratecSQL, entry);
                    }
                    // SUCCESS means every file was handled without an exception escaping.
                    // Individual actions that return false do not change the status.
                    lastStatus = ScheduledTaskStatus.SUCCESS;
                } catch (Exception e) {
                    LOGGER.error("A problem occurs during the checking of the FTP", e);
                    lastStatus = ScheduledTaskStatus.FAIL;
                }
            } else {
                LOGGER.error("Unable to connect to ftp server {}", ftpHost);
                lastStatus = ScheduledTaskStatus.FAIL;
            }
            // The end time is set only when configurationLoaded is true, so a skipped run leaves
            // both timestamps unchanged.
            lastExecutionEndTime = LocalDateTime.now();
        }
    }

    /**
     * Read the content of a xml republish request and start the republishing is the content is correct.
     * If not, we are renaming the file, adding at the end ".err"
     *
     * @param ftpClient       the ftpClient who have retrieve the files
     * @param mLorratecSQL     the database connection
     * @param entry           the entry of the current file
     */
    private void treatFileContent(FtpDestination ftpClient, LorratecDatabaseInterface mLorratecSQL, Map.Entry<String, InputStream> entry) {
        String fileName = entry.getKey();
        try {
            TmRequest tmr = TmRequestHelper.readFromStream(entry.getValue());
            Actions actions = tmr.getActions();
            List<Object> actionsList = actions.getDummyActionOrRespublishAction(); // Get the list of actions contained by the actions element
            int succeeded = 0;
            int failed = 0;
            for (Object action : actionsList) { // Read each action inside the action
                if (action instanceof RepublishActionType) { // Something must be republished
                    RepublishActionType republishAction = (RepublishActionType) action;
                    // The request header datim is passed as the requestTime stored with each
                    // republished medium.
                    boolean result = processAction(republishAction, tmr.getHeader().getDatim(), mLorratecSQL);
                    if (result) { // The action has been correctly inserted in the Database
                        succeeded++;
                    } else {
                        failed++;
                    }
                }
            }
            // The file is deleted once every action of the request succeeded. When none succeeded
            // it stays on the server so it is retried on the next run; when only some did, it is
            // renamed to ".err", so that the failed actions are kept and the others are not
            // republished again.
            if (succeeded > 0 && failed == 0) {
                ftpClient.deleteFile(fileName);
            } else if (succeeded > 0) {
                ftpClient.renameFile(fileName, fileName + ".err");
            }
        } catch (XmlException exception) {
            LOGGER.error(exception.getMessage(), exception);
            ftpClient.renameFile(fileName, fileName + ".err");
        }
    }


    /**
     * Create a new medium for the series of the study to republish, using the layout of the action,
     * and record it in the database.
     * An action without series is considered as processed without republishing anything.
     *
     * @param action      the republication action to process
     * @param requestTime the time of the request, stored with the republished media
     * @param lorratecSQL  the database connection
     * @return true if the action has been inserted in the republication queue, false otherwise
     */
    private boolean processAction(RepublishActionType action, String requestTime, LorratecDatabaseInterface lorratecSQL) {
        try {
            String layoutName = action.getLayout();
            String studyUID = action.getStudy().getUid();
            String patientName = action.getStudy().getPatient().getPatientName();
            List<Series.Serie> series = action.getStudy().getSeries().getSerie();
            if (series == null || series.isEmpty()) {
                LOGGER.info("Republishing scheduledTask for study [{}] contains 0 series using the layout [{}]", studyUID, layoutName);
                // Returning true lets the caller delete the request file even though nothing is
                // queued.
                return true;
            }
            LOGGER.info("Republishing scheduledTask for study {} using the layout [{}] and containing the series : {}", studyUID, layoutName, series);

            Collection<String> seriesUIDs = new ArrayList<>();
            for (Series.Serie serie : series) {
                // Prefix match on elID: a series UID "X" matches elIDs such as "X.1". Only the
                // first row returned is used.
                String sqlCommand = "SELECT elID, url, urlBackup, seriesIUID, studyIUID FROM mmel WHERE elID like " + util_2.Quote(serie.getUid() + "%");
                ResultSet results = lorratecSQL.executeQuery(sqlCommand);
                if (results.next()) {
                    String url = results.getString("url");
                    String urlBackup = results.getString("urlBackup");
                    // A series with no url and no backup url is retrieved over DICOM QR but is not
                    // added to the medium. Its images are only fetched in this run.
                    if(isQREnabled && StringUtils.isBlank(url) && StringUtils.isBlank(urlBackup)){
                        // We are going to retrieve the series from the DICOM source
                        String seriesIUID = results.getString("seriesIUID");
                        String studyIUID = results.getString("studyIUID");
                        dicomRetrieve(studyIUID, seriesIUID);
                    }else{
                    String elId = results.getString("elID");
                    seriesUIDs.add(elId);
                }
                } else {
                    // A series not found in mmel is still added, using the assumed elID form
                    // "<uid>.1".
                    seriesUIDs.add(serie.getUid() + ".1");
                }
            }

            MediaAuditInfo auditInfo = new MediaAuditInfo();
            auditInfo.setUserEntity("");
            auditInfo.setUser(REPUBLISHING_USER);
            auditInfo.setUserIp("");
            auditInfo.setOsUser("");
            MediaInCreationInfo mediaInCreation = new MediaInCreationInfo(auditInfo);
            Vector<Vector<String>> elVector = new Vector<>();
            elVector.add(new Vector(seriesUIDs));
            mediaInCreation.setElIdsForEachMedium(elVector);
            String queuename = QueueDescriptionDao.getInstance().getQueuename(action.getPublicationQueue(), lorratecSQL);
            // When no queue name is found for the action's publication queue, "Web" is used.
            queuename = StringUtils.isBlank(queuename) ? "Web" : queuename;
            mediaInCreation.setQueueName(queuename);
            mediaInCreation.setMediaName(patientName);
            mediaInCreation.setLanguage("ENG");
            mediaInCreation.setNbCopies(1);

            // Remove the DICOM layout suffix to retrieve the base layout
            if (layoutName.endsWith(dicomLayoutSuffix)) {
                // Example: with suffix "DicomArchive", "StdDicomArchive" becomes "Std". The base
                // layout is what gets stored in RepublishMedia.
                layoutName = layoutName.substring(0, layoutName.lastIndexOf(dicomLayoutSuffix));
            }
            if (action.getFormat().equalsIgnoreCase(ACTION_FORMAT_DICOM)) {
                // Layouts ending in DicomJpeg are already DICOM layouts and are used unchanged.
                if (layoutName.endsWith(DEFAULT_DICOM_JPEG_LAYOUT_SUFFIX)) {
                    mediaInCreation.setLayoutName(layoutName);
                } else {
                    if (dicomLayoutSuffix == null) {
                        throw new IllegalArgumentException("Cannot republish DICOM: no layout has been defined for the study [" + studyUID + "]");
                    }
                    if (layoutName.endsWith(DICOM_INITIALLY_PRESENT_LAYOUT_SUFFIX)) {
                        // Example: "StdAndDicom" becomes "Std", which is then published with
                        // layout "StdDicomArchive" under the default suffix.
                        layoutName = StringUtils.substringBetween(layoutName, "", DICOM_INITIALLY_PRESENT_LAYOUT_SUFFIX);
                    }
                    mediaInCreation.setLayoutName(layoutName + dicomLayoutSuffix);
                }
            } else {
                mediaInCreation.setLayoutName(layoutName);
            }

            TMPCManager tmpcm = TMPCManager.getInstance();
            List<Integer> media = tmpcm.newMedia(mediaInCreation);
            // Only the first created medium is used, which matches the single element list built
            // above.
            int mediaI = media.get(0);
            tmpcm.moveToTopOfQueue(mediaI, Correspondancies.getIFromExportMedia(queuename));

            String sqlCommand = "INSERT INTO RepublishMedia(requestTime,studyUID,patientName,layoutName,mediaI) VALUES "
                    + "(" + util_2.Quote(requestTime) + "," + util_2.Quote(studyUID) + "," + util_2.Quote(patientName) + "," + util_2.Quote(layoutName) + "," + mediaI + ");";
            lorratecSQL.executeUpdate(sqlCommand);
            // obtains the last idendity value
            ResultSet rs = lorratecSQL.executeQuery("SELECT LAST_INSERT_ID();");
            int repMediaI = -1;
            if (rs.next()) {
                repMediaI = rs.getInt(1);
            } // rs.next
            if (repMediaI == -1) {
                throw new Exception("Error while inserting record in RepublishMedia for studyUID " + studyUID);
            } // if( repMediaI == -1 )

            String sqlInsert = "INSERT INTO RepublishMediaSeries(repMediaI,elID) VALUES ";
            boolean first = true;
            // When every series was sent to DICOM retrieve, no RepublishMediaSeries rows are
            // written, but the medium and its record still exist.
            if (!seriesUIDs.isEmpty()) {
                for (String serieUID : seriesUIDs) {
                    if (!first)
                        sqlInsert += ",";
                    first = false;
                    sqlInsert += "(" + repMediaI + "," + util_2.Quote(serieUID) + ")";
                } // for
                sqlInsert += ";";
                lorratecSQL.executeUpdate(sqlInsert);
            } // if
            return true;
        } catch (Exception e) {
            LOGGER.error("An error occurs during the republication", e);
            return false;
        }
    }

    /**
     * Execute a DICOM Retrieve using the Dicom CMOVE command to retrieve the serie content from the configured
     * DICOM source to the configured DICOM destination
     *
     * @param studyIUID  the UID of the study to retrieve
     * @param seriesIUID the UID of the series to retrieve
     */
    private void dicomRetrieve(String studyIUID, String seriesIUID) {
        LOGGER.info("Republishing ScheduledTask: performing DICOM Retrieve for seriesIUID[{}] & studyIUID[{}] from [{}] to [{}]",
                seriesIUID, studyIUID, dicomSource.getAETitle(), dicomDestination.getAETitle());
        try{
            List<QueryRetrieveKey> elementKeys = new ArrayList<>();
            // The keys identify the series to move: study UID tag (0020,000D) and series UID tag
            // (0020,000E).
            elementKeys.add(new QueryRetrieveKey(0x0020000D, studyIUID)); // Study Instance UID
            elementKeys.add(new QueryRetrieveKey(0x0020000E, seriesIUID)); // Series Instance UID

            QueryRetrieveResult retrieveResult = dicomQR.executeRetrieveCommand(dicomSource.getAETitle(), dicomDestination.getAETitle(), dicomSource.getIp(), Integer.toString(dicomSource.getPort()), QueryRetrieveLevel.SERIES, elementKeys, null, -1);
            LOGGER.info("Republishing ScheduledTask: DICOM Retrieve has finished with return code : {} ({}::{})", retrieveResult.getNativeReturnCode(),
                    retrieveResult.getNativeReturnCode(), retrieveResult.getNativeErrorMessage());
        } catch (QueryRetrieveProviderException e) {
            LOGGER.error("Error during the DICOM Retrieve of the seriesIUID [" + seriesIUID + "]", e);
        }
    }


    /**
     * From the value of the ftp credentials in the republishing.task.xml file, we are decoding the content and saving it
     *
     * @param ftpCredentials the ftpCredentials of the republishing.task.xml file
     * @throws IllegalArgumentException if the value is not made of exactly three comma separated parts
     */
    private void retrieveFtpInformation(String ftpCredentials) throws IllegalArgumentException {
        // split drops trailing empty strings, so "host,login," gives two parts and is rejected. A
        // password that contains a comma also fails the three-part check.
        List<String> ftpInformation = Arrays.asList(ftpCredentials.split(","));
        if (ftpInformation.size() == 3) {
            ftpHost = ftpInformation.get(0);
            ftpLogin = ftpInformation.get(1);
            ftpPassword = ftpInformation.get(2);
        } else {
            throw new IllegalArgumentException("Error while retrieving the ftp credentials. <ftp_crendentials> value may not be correct");
        }
    }


    /**
     * Decode the execution interval in the republishing.task.xml file, to get it in second
     *
     * @param executionInterval the value of the <hour> tag, in hh:mm or hh:mm:ss format
     */
    private void decodeExecutionInterval(String executionInterval) {
        List<String> executionIntervalInformation = Arrays.asList(executionInterval.split(":"));
        // Either hours and minutes, or hours, minutes and seconds are accepted
        if (executionIntervalInformation.size() == 2) {
            this.executionInterval = TimeUnit.HOURS.toSeconds(Long.parseLong(executionIntervalInformation.get(0))) + TimeUnit.MINUTES.toSeconds(Long.parseLong(executionIntervalInformation.get(1)));
        } else if (executionIntervalInformation.size() == 3) {
            this.executionInterval = TimeUnit.HOURS.toSeconds(Long.parseLong(executionIntervalInformation.get(0))) + TimeUnit.MINUTES.toSeconds(Long.parseLong(executionIntervalInformation.get(1))) + Long.parseLong(executionIntervalInformation.get(2));
        } else {
            this.executionInterval = 60;
            LOGGER.warn("Error while retrieving the execution interval credentials. The default interval of 60 second will be applied.");
        }
    }


    public long getExecutionInterval() {
        return executionInterval;
    }

    public String getFilename() {
        return filename;
    }

    public DailyAction getRepublishParameters() {
        return republishParameters;
    }

    public LocalDateTime getLastExecutionStartTime() {
        return lastExecutionStartTime;
    }

    public LocalDateTime getLastExecutionEndTime() {
        return lastExecutionEndTime;
    }

    public ScheduledTaskStatus getLastStatus() {
        return lastStatus;
    }
}
