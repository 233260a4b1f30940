/*
 * Publishes generated web files to every FTP destination parsed from the webFtpDestination
 * property. The constructor parses the destinations and, when there is at least one, starts a
 * watchdog thread. It also subscribes to each destination's events, so a transfer timeout restarts
 * the entity. One publish method sends a ready list of files; the other prepares a per-session
 * folder under temp/publish, optionally zips it, sends it and removes it. Both methods count
 * successes per destination, share one failure emergency that the next success closes, and throw a
 * transient error only when no destination accepted the transfer.
 */
package telvetro.entity.tmpTool.webtool;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.FtpDestination;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.zip;

import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.BurnTransientException;
import telvetro.entity.tmpTool.cdtool.CdSession;

public class WebFtpPublicationStrategy implements IWebPublicationStrategy, IEventListener {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Receives one tab-separated line per sent file, giving its name, its size in bytes and the
     * seconds elapsed since that destination's transfer began.
     */
    private static final Logger TEST_STAT_WEB_FTP_PUBLICATION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STAT_WEB_FTP_PUBLICATION);

    /**
     * Stays an empty list when the property is missing or empty; both publish methods then send
     * nothing.
     */
    private List<FtpDestination> ftpDestinations = new ArrayList<>();

    /**
     * Created only when at least one destination was parsed; the publish methods call it only
     * after every destination failed, which needs a non-empty list.
     */
    private FtpWatchdogThread ftpWatchdogThread;

    /**
     * Empty means no FTP failure emergency is open. Otherwise it holds the date text from when the
     * first failure was raised and serves as the emergency id, so a later success can close
     * exactly that emergency. It is shared by both publish methods and by all destinations.
     */
    private String idFTPFailedEmergency = "";

    /**
     * Permettra de tracer l'avancement de la copie web
     */
    private final WebCopyDevice webCopyDevice;

    public WebFtpPublicationStrategy(WebCopyDevice webCopyDevice) {
        this.webCopyDevice = webCopyDevice;
        String ftpdest = thisLorratecApplication.getProperties("webFtpDestination");
        // A null or empty property leaves the list empty, so no watchdog thread is started and no
        // listener is registered.
        if (ftpdest != null && !ftpdest.isEmpty()) {
            ftpDestinations = FtpDestination.parse(ftpdest);
        }

        if(!ftpDestinations.isEmpty()) {
            ftpWatchdogThread = new FtpWatchdogThread(this);
            ftpWatchdogThread.start();
        }
        // Registering this instance lets eventReceived react to transfer timeouts raised by any
        // destination.
        for (FtpDestination ftpDestination : ftpDestinations) {
            ftpDestination.getEventProducer().addEventListener(this);
        }
    }

    @Override
    public File getDirectoryWhereFilesMustBeGenerated(IWebPublicationData session, String destinationSubdirectory) {
        // Builds temp/publish/<session folder>/<subdirectory>; the folder-based publish later
        // removes the whole session folder.
        return new File(getSessionTempDirectory(session), destinationSubdirectory);
    }

    private File getSessionTempDirectory(IWebPublicationData session) {
        // The folder name is the media id and session id joined by a dash and made file-name safe;
        // names over 75 characters are cut to their first 74, e.g. an 80-character name becomes 74
        // characters.
        String sessionDirectoryName = FileUtilities.convertStringToFileName(session.getMediaId() + "-" + session.getId());
        if (sessionDirectoryName.length() > 75) {
            sessionDirectoryName = sessionDirectoryName.substring(0, 74);
        }
        // Relative path, so it resolves against the process working directory.
        return new File(new File("temp", "publish"), sessionDirectoryName);
    }

    @Override
    public void publish(IWebPublicationData session, List<File> files) throws BurnException {
        // Collects login@host labels, used only in the failure and success messages.
        List<String> displayableDestinationList = new ArrayList<>();
        // With no destinations nothing is sent and the given files are left in place.
        if (!ftpDestinations.isEmpty()) {
            int successCount = 0;
            for (FtpDestination ftpDestination : ftpDestinations) {
                displayableDestinationList.add("'" + ftpDestination.getLogin() + "@" + ftpDestination.getHost() + "'");
                ProgressModel progressModel = new DefaultProgressModel();
                try {
                    // The timer starts once per destination, so each file's line shows the time
                    // since this destination's whole batch began, not that file's own transfer
                    // time.
                    long startTime = System.currentTimeMillis();
                    ftpDestination.sendFiles(files, null, progressModel);
                    for (File file : files) {
                        TEST_STAT_WEB_FTP_PUBLICATION_LOGGER.info("FTP. Files" + "\t" + file.getName() + "\t" + "size" + "\t" + file.length() + "\t" + "transfert time" + "\t" + ((System.currentTimeMillis() - startTime) / 1000d) + "\t" + "sec");
                    }
                    successCount++;
                    // A success while an emergency is open closes it under the id it was raised
                    // with, through the watchdog when enabled or the console display otherwise.
                    // For example, if the first destination fails and the second succeeds in the
                    // same call, the emergency opened for the first is closed at once.
                    if (!idFTPFailedEmergency.isEmpty()) {
                        String successMsg = "TMPToolWeb: correctly ftp to " + ftpDestination.getHost() + "," + ftpDestination.getLogin();
                        if (WatchdogManager.getInstance().isEnabled()) {
                            WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "publication_process_ftp", "ftp-error-" + idFTPFailedEmergency, successMsg);
                        } else {
                            System_Out_Display.removeEmergency(idFTPFailedEmergency, successMsg);
                        }
                        // Marque qu'il n'y a plus d'emergency.
                        idFTPFailedEmergency = "";
                    }
                } catch (IOException e) {
                    // A failure is only logged and the loop goes on with the next destination;
                    // only a failure while no emergency is open raises one, so repeated failures
                    // do not stack emergencies.
                    LOGGER.error("Problem while publishing", e);
                    // Si l'emergency n'a pas déjà été déclenchée...
                    if (idFTPFailedEmergency.isEmpty()) {
                        // Marque le moment ou l'emergency se déclenche

                        idFTPFailedEmergency = new java.util.Date().toString();
                        String failedMsg = "TMPToolWeb: failed to ftp to " + ftpDestination.getHost() + "," + ftpDestination.getLogin() + ":" + e;
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(failedMsg, e);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_process_ftp", "ftp-error-" + idFTPFailedEmergency,
                                    failedMsg, e);
                        } else {
                            System_Out_Display.addEmergency(idFTPFailedEmergency, e, failedMsg);
                        }
                    }
                } finally {
                    // Stops the progress model whether the transfer succeeded or failed.
                    progressModel.stop();
                }
            }
            // Every destination failed, so the watchdog thread is asked to check now and the
            // caller gets a transient error. The files are kept because the throw comes before the
            // cleanup loop.
            if (successCount == 0) {
                ftpWatchdogThread.checkNow();
                throw new BurnTransientException("Failed to ftp files '" + StringUtilities.concatenateStrings(files, ", ") + "' to " + StringUtilities.concatenateStrings(displayableDestinationList,
                        ","));
            }
            // The success line is logged only when every destination succeeded; a partial success
            // logs nothing here but still counts as published.
            if (successCount == ftpDestinations.size()) {
                LOGGER.info("FTP succeeded from '" + StringUtilities.concatenateStrings(files, ", ") + "' to " + StringUtilities.concatenateStrings(displayableDestinationList, ","));
            }
            // Reached after at least one success: sent files and directories are removed locally.
            // A failed directory delete is only logged, and a failed file delete is ignored.
            for (File file : files) {
                if (file.isDirectory()) {
                    try {
                        FileUtilities.deleteDir(file.getAbsolutePath(), true, false);
                    } catch (FileUtilities.DeleteDirException e) {
                        LOGGER.error("Problem while deleting the directory " + file.getAbsolutePath(), e);
                    }
                } else {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void publish(IWebPublicationData session, String destinationSubdirectory) throws BurnException {
        File directory = null;
        File sessionTempDirectory = null;
        File zipFile = null;
        // Stays empty unless the session is a CdSession; the user then decides the zip file name.
        String user = "";
        if (session instanceof CdSession) {
            CdSession cdSession = (CdSession) session;
            user = cdSession.getSession().getAuditInfo().getUser();
        }
        List<String> displayableDestinationList = new ArrayList<>();
        try {
            // Both paths are derived from the same session folder, so deleteEmptySubdirs can
            // compare them by path string.
            directory = getDirectoryWhereFilesMustBeGenerated(session, destinationSubdirectory);
            sessionTempDirectory = getSessionTempDirectory(session);
            // Marks the session folder for deletion at JVM exit as a fallback; the finally block
            // deletes it directly.
            sessionTempDirectory.deleteOnExit();

            // delete empty subdirectories in order to avoid empty folders in Web web
            deleteEmptySubdirs(directory, sessionTempDirectory);

            // remove O3 directory
            removeO3Directory(sessionTempDirectory);

            if (!ftpDestinations.isEmpty()) {
                // The webFtpZip property selects sending one zip file instead of the folder tree.
                if (isFtpZipNeeded()) {
                    // The zip name is key-id.zip. It gets the user and an underscore in front for
                    // exactly 'REPUBLISHING DA', or the user and a dash for users starting with
                    // 'delete_series_UPDATEEVENT'. For example, key K, id 7 and user 'REPUBLISHING
                    // DA' give the file-name-safe form of 'REPUBLISHING DA_K-7.zip'.
                    if (!user.isEmpty() && "REPUBLISHING DA".equals(user)) {
                        zipFile = new File(sessionTempDirectory, FileUtilities.convertStringToFileName(user + "_" + session.getSessionKey() + "-" + session.getId() + ".zip"));
                    } else if (user.startsWith("delete_series_UPDATEEVENT")) {
                        zipFile = new File(sessionTempDirectory, FileUtilities.convertStringToFileName(user + "-" + session.getSessionKey() + "-" + session.getId() + ".zip"));
                    } else {
                        zipFile = new File(sessionTempDirectory, FileUtilities.convertStringToFileName(session.getSessionKey() + "-" + session.getId() + ".zip"));
                    }
                    // The listing is taken before the zip exists, so it sees only the prepared
                    // content; exactly one entry is required, and that entry becomes the zip
                    // content.
                    String[] sessionTempDirFiles = sessionTempDirectory.list();
                    if (sessionTempDirFiles.length == 0) {
                        throw new BurnException("Impossible to find folder to zip in " + sessionTempDirectory);
                    }
                    if (sessionTempDirFiles.length != 1) {
                        throw new BurnException("More than one folder to zip found in " + sessionTempDirectory);
                    }
                    new zip(new File(sessionTempDirectory, sessionTempDirFiles[0]), zipFile, null);
                    zipFile.deleteOnExit();
                }

                int successCount = 0;
                for (FtpDestination ftpDestination : ftpDestinations) {
                    displayableDestinationList.add("'" + ftpDestination.getLogin() + "@" + ftpDestination.getHost() + "'");
                    final ProgressModel progressModel = new DefaultProgressModel();
                    try {
                        // Maps this transfer's progress onto the session's sub-progress, above the
                        // copy phase, as copyMax + copyMax * value / maximum. For example, copyMax
                        // 50 and a value of 30 out of 60 give 50 + 50 * 30 / 60 = 75.
                        progressModel.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                                session.getProgressModel().setSubProgressValue(webCopyDevice.getCopyMaxProgress() + webCopyDevice.getCopyMaxProgress() * progressModel.getValue() / progressModel.getMaximum());
                            }
                        });
                        // A zip is sent as a single file under its own name; otherwise the folder
                        // is sent with destinationSubdirectory as its target path.
                        if (zipFile != null) {
                            long startTime = System.currentTimeMillis();
                            ftpDestination.sendFiles(VectorUtilities.newVector(zipFile), VectorUtilities.newVector(zipFile.getName()), progressModel);
                            TEST_STAT_WEB_FTP_PUBLICATION_LOGGER.info("FTP. File" + "\t" + zipFile.getName() + "\t" + "size" + "\t" + zipFile.length() + "\t" + "transfert time" + "\t" + (
                                    (System.currentTimeMillis() -
                                            startTime) / 1000d) + "\t" + "sec");
                        } else {
                            ftpDestination.sendFiles(directory, new File(destinationSubdirectory), progressModel);
                        }
                        successCount++;
                        // Same close-on-success emergency rule as in the list-based publish.
                        if (!idFTPFailedEmergency.isEmpty()) {
                            String successMsg = "TMPToolWeb: correctly ftp to " + ftpDestination.getHost() + "," + ftpDestination.getLogin();
                            if (WatchdogManager.getInstance().isEnabled()) {
                                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "publication_process_ftp", "ftp-error-" + idFTPFailedEmergency, successMsg);
                            } else {
                                System_Out_Display.removeEmergency(idFTPFailedEmergency, successMsg);
                            }
                            // Marque qu'il n'y a plus d'emergency.
                            idFTPFailedEmergency = "";
                        }
                    } catch (IOException e) {
                        // A failure is logged and the loop goes on with the next destination; an
                        // emergency is raised only when none is open.
                        LOGGER.error("Problem while publishing", e);
                        // Si l'emergency n'a pas déjà été déclenchée...
                        if (idFTPFailedEmergency.isEmpty()) {
                            // Marque le moment ou l'emergency se déclenche

                            idFTPFailedEmergency = new java.util.Date().toString();
                            String failedMsg = "TMPToolWeb: failed to ftp to " + ftpDestination.getHost() + "," + ftpDestination.getLogin() + ":" + e;
                            if (WatchdogManager.getInstance().isEnabled()) {
                                LOGGER.error(failedMsg, e);
                                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_process_ftp", "ftp-error-" + idFTPFailedEmergency,
                                        failedMsg, e);
                            } else {
                                System_Out_Display.addEmergency(idFTPFailedEmergency, e, failedMsg);
                            }
                        }
                    } finally {
                        progressModel.stop();
                    }
                }
                // Every destination failed, so this triggers an immediate watchdog check and
                // throws a transient error; the finally block still removes the local files.
                if (successCount == 0) {
                    ftpWatchdogThread.checkNow();
                    throw new BurnTransientException("Failed to ftp directory from '" + directory + "' to " + StringUtilities.concatenateStrings(displayableDestinationList, ","));
                }
                if (successCount == ftpDestinations.size()) {
                    LOGGER.info("FTP succeeded from '" + directory + "' to " + StringUtilities.concatenateStrings(displayableDestinationList, ","));
                }
                // Cleanup after at least one success; a DeleteDirException from here is caught
                // below and turned into a BurnException.
                FileUtilities.deleteDir(sessionTempDirectory.getAbsolutePath(), true, false);
            }
        }
        catch (LorratecProperties.NoSuchPropertyException | FileUtilities.DeleteDirException | FileTemplateException e) {
            // Only the message is kept; the original exception is not passed on as a cause.
            throw new BurnException(e.getMessage());
        }
        finally {
            // Runs after success, after failure and when there are no destinations. Deletion of
            // the session folder, the subdirectory folder and the zip is attempted whenever they
            // were set, and each error is only logged so one failure does not skip the others.
            if (sessionTempDirectory != null) {
                try {
                    FileUtilities.deleteDir(sessionTempDirectory.getAbsolutePath(), true, false);
                } catch (FileUtilities.DeleteDirException e) {
                    LOGGER.error("Problem while deleting the directory " + sessionTempDirectory.getAbsolutePath(), e);
                }
            }
            if (directory != null) {
                try {
                    FileUtilities.deleteDir(directory.getAbsolutePath(), true, false);
                } catch (FileUtilities.DeleteDirException e) {
                    LOGGER.error("Problem while deleting the directory " + directory.getAbsolutePath(), e);
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.delete();
                } catch (Throwable e) {
                    LOGGER.error("Problem while deleting the zip file " + zipFile.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Walks the whole session folder and deletes every entry named DICOM-O3, ignoring case,
     * together with its content; errors are only logged and publication goes on.
     */
    private void removeO3Directory(File sessionTempDirectory) {
        try {
            Files.walk(sessionTempDirectory.toPath()).map(Path::toFile).filter(p -> "DICOM-O3".equalsIgnoreCase(p.getName())).forEach(f -> {
                try {
                    FileUtils.deleteDirectory(f);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Directory " + f.getAbsolutePath() + " was deleted from the files to publish");
                    }
                } catch (IOException e) {
                    LOGGER.error("Problem while deleting directory " + f.getAbsolutePath() + " before publication");
                }
            });
        } catch (IOException e) {
            LOGGER.error("Problem while cleaning directory " + sessionTempDirectory.getAbsolutePath() + " before publication");
        }
    }

    /**
     * Defaults to false when webFtpZip is not set.
     */
    private boolean isFtpZipNeeded() {
        return thisLorratecApplication.getBooleanProperty("webFtpZip", false);
    }

    /**
     * Returns the live list held by this strategy, not a copy.
     */
    public List<FtpDestination> getFtpDestinations() {
        return ftpDestinations;
    }

    @Override
    public void finish() {
        // The thread exists only when destinations were configured.
        if (ftpWatchdogThread != null) {
            ftpWatchdogThread.quit();
        }
    }

    public WebCopyDevice getWebCopyDevice() {
        return webCopyDevice;
    }

    @Override
    public void eventReceived(Event event) {
        // Other events are ignored. A transfer timeout is reported through the watchdog when
        // enabled, otherwise as a top-priority console emergency, and then the entity is
        // restarted.
        if (event instanceof FtpDestination.FtpTransferTimeoutEvent) {
            BasicEntity basicEntity = BasicEntity.getInstance();
            String errorMessage = "Transfer timeout for file " + ((FtpDestination.FtpTransferTimeoutEvent) event).getFile().getPath() + ", entity " + basicEntity.getName() + " will try to " +
                    "restart.";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(errorMessage);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_process", "transfert-timeout", errorMessage);
            } else {
                System_Out_Display.addEmergencyTopPriority(errorMessage);
            }
            // Flags the restart as not made by a user before triggering it.
            basicEntity.setActionMadeByUser(false);
            basicEntity.restart();
        }
    }

    /**
     * Delete directory if empty, then its empty parents up to (but not including) baseDirectory
     * @param directory directory to delete
     * @param baseDirectory directory where the deletion stops
     */
    private void deleteEmptySubdirs(File directory, File baseDirectory) {
        // Recursion ends at a null directory or base, or when the path string equals the base
        // path, so both must be built from the same base File.
        if(directory == null || baseDirectory == null) {
            return;
        }
        if(directory.getPath().equals(baseDirectory.getPath())) {
            return;
        }
        // A missing directory is skipped and its parent checked instead. For example, for
        // subdirectory a/b with only an empty a present, b is skipped, a is deleted and the walk
        // stops at the session folder.
        if(!directory.exists()) {
            deleteEmptySubdirs(directory.getParentFile(), baseDirectory);
        } else {
            String[] dirContent = directory.list();
            // A non-empty folder, or one whose listing fails, stops the walk, so no parent above
            // it is deleted.
            if(dirContent != null && dirContent.length==0) {
                directory.delete();
                deleteEmptySubdirs(directory.getParentFile(), baseDirectory);
            }
        }
    }
}
