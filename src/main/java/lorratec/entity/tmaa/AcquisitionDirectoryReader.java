/*
 * Scans an acquisition directory for incoming medical files and passes the readable DICOM ones to
 * a study handler. Each file's outcome is kept in a map keyed by File. processFiles drives one
 * pass: it scans the tree, drops map entries for files that have gone, keeps files not yet
 * completely processed whose writing has finished, lets each TMAA extension act, then loads the
 * rest as DICOM one by one. Failures are retried for a configured delay, then renamed with ".err"
 * and reported as unsupported. The same map feeds the progress counts, the exam lookup and the
 * online-info table.
 */
package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.tool.emf2sf.Emf2sf;
import org.slf4j.Logger;

import lorratec.entity.BasicEntity;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomFileManager;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * Instances are created within the package; each reader owns one directory and its file map.
 */
public final class AcquisitionDirectoryReader {
  /**
   * Callback for a pass: handleStudy receives each accepted DICOM file, and removeFile receives
   * each file whose map entry was dropped because the file left the directory.
   */
  public interface IMedicalStudyHandler {
    void handleStudy(MedicalFile medicalFile);
    void removeFile(File file);
  }

  /**
   * Separate log category that gets one line per handled incoming file, written by
   * logFileProcessed.
   */
  private static final Logger INCOMING_FILES_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_INCOMING_FILES);

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Holds one entry per file seen: an accepted file with its study, an error entry with retry
   * timing, or a study-less end-file entry. Files whose entry reports completely processed are
   * skipped by later passes.
   */
  private final Map<File, FileDbEntry> fileDataBase = new HashMap<>();

  private File acquisitionDirectory;

  /**
   * Set by stop(); the file loop checks it before each file and leaves the current pass early.
   */
  private boolean stop;

  /**
   * Milliseconds the last directory scan took; -1 until the first scan.
   */
  private long fileScanningDuration = -1;

  private boolean logIncomingFiles = true;

  /**
   * Names of ".err" files already renamed back once, so that after the first run a descriptor file
   * gets only one second attempt. Nothing in this class removes names from it.
   */
  private final Set<String> secondAttemptFiles = new HashSet<>();

  private final AcquisitionDirectoryFileFilter acquisitionDirectoryFileFilter = new AcquisitionDirectoryFileFilter();

  /**
   * Extensions taken as non-DICOM without opening the file; any other extension, "dcm" included,
   * triggers a DICOM header probe in getFileExtension.
   */
  private static final String[] common_extensions = new String[]{
    "xml", "jpg", "png", "jpeg", "tif", "tiff", "mp4", "mpeg", "vid", "dicomHeader", "mpg", "txt"
  };

  /**
   * Fails fast when the path is null or missing; the logIncomingFiles property defaults to true.
   * Registering the online info exposes the file map in the Lorratec/TMAA/Files table.
   */
  AcquisitionDirectoryReader(final String acquisitionDirectoryPath) {
    if (acquisitionDirectoryPath == null || !new File(acquisitionDirectoryPath).exists()) {
      throw new IllegalArgumentException("Illegal acquisition directory path: " + acquisitionDirectoryPath);
    }
    this.acquisitionDirectory = new File(acquisitionDirectoryPath);
    logIncomingFiles = thisLorratecApplication.getBooleanProperty("logIncomingFiles", logIncomingFiles);

    OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new AcquisitionDirectoryReader.AcquisitionDirectoryReaderOnlineInfo());
  }

  /**
   * Keeps files with a known extension other than "dcm". Files whose probe failed (null extension)
   * are left out, so they still go through DICOM loading and its retry and ".err" handling. E.g.
   * "a.xml" is kept, while "b" with a readable DICOM header and "c" without one are not.
   */
  private Vector<File> extractNonDicomFile(final Vector<File> files) {
    final Vector<File> nonDicom = new Vector<>();
    for (final File file : files) {
      final String ext = getFileExtension(file);
      if (ext != null && !ext.equalsIgnoreCase("dcm")) {
        nonDicom.add(file);
      }
    }
    return nonDicom;
  }

  private String getFileExtension(final File file) {
    final String fileName = file.getName();
    String ext;
    final int dot = fileName.lastIndexOf(".");
    // dot > 0 rejects names that start with a dot, and dot < length-1 rejects a trailing dot; both
    // give an empty extension. E.g. "Scan.JPG" gives "jpg", while ".hidden" and "x." give "".
    if (dot > 0 && dot < fileName.length() - 1) {
      ext = fileName.substring(dot + 1).toLowerCase();
    } else {
      ext = "";
    }
    // Names outside common_extensions are probed by reading the DICOM file meta information:
    // success returns "dcm" whatever the real extension, and an IOException returns null.
    if (Arrays.stream(common_extensions).noneMatch(e -> e.equalsIgnoreCase(ext))) {
      try (final DicomInputStream dis = new DicomInputStream(file)) {
        dis.readFileMetaInformation();
        dis.close();
        return "dcm";
      } catch (final IOException e) {
        return null;
      }
    }
    return ext;
  }

  /**
   * Runs one pass and returns true only when it ended because the progress model was cancelled;
   * stop() also ends the loop but returns false. isFirstRun makes every ".err" file get renamed
   * back for another try. Exceptions are logged, never rethrown, and the finally block always
   * reports unsupported files and resets progress to -1.
   */
  synchronized boolean processFiles(final ProgressModel progressModel, final IMedicalStudyHandler studyHandler, final boolean isFirstRun) {
    if (progressModel == null) {
      throw new IllegalArgumentException("Illegal controller: " + progressModel);
    }
    if (studyHandler == null) {
      throw new IllegalArgumentException("Illegal study handler: " + studyHandler);
    }
    boolean paused = false;

    List<String> unsupportedFileList = new ArrayList<>();

    try {
      exitIfDirectoryMissing();

      initializeProgressState(progressModel);

      Vector<File> allAvailableFiles = getAllFiles(progressModel);

      // Must run on the full scan, before filtering, so that entries for vanished files are
      // dropped and the handler is told about each one.
      cleanFileDataBase(allAvailableFiles, studyHandler);

      // Removes files whose entry is completely processed; files with no entry or an unfinished
      // entry stay.
      allAvailableFiles = filterNewFiles(allAvailableFiles);

      // drop files that are still temporary or being written
      VectorUtilities.removeIf(allAvailableFiles, new Condition<File>() {
        @Override
        public boolean test(final File file) {
          boolean ready = !file.getName().endsWith(".trans_tmp");
          ready &= FileUtilities.isFileWriteFinished(file);
          return !ready;
        }
      });

      // If an extension reports that it acted, the list returned here is a fresh rescan, so
      // remainingFiles reflects what that extension did.
      final Vector<File> remainingFiles = processExtensions(progressModel, studyHandler, allAvailableFiles);
      // Common non-DICOM files are found once here and skipped inside the loop, but they still
      // count in the total used for progress.
      final Vector<File> remainingFilesNoDicom = extractNonDicomFile(remainingFiles);
      if (progressModel.isCanceled()) {
        notifyProcessingAborted(progressModel);
        return true;
      }

      final int totalNumberOfFilesFound = remainingFiles.size();
      if (totalNumberOfFilesFound == 0) {
        notifyNoFilesToProcess(progressModel);
      } else {

        notifyProcessingStarted(progressModel, totalNumberOfFilesFound);

        int numberOfNewFilesFound = 0;
        int numberOfMedicalExaminationsFound = 0;
        final List<File> endFiles = new ArrayList<>();

        // Progress is posted for skipped indexes too, so the bar advances evenly over the whole
        // list.
        for (int i = 0; i < totalNumberOfFilesFound && !stop; i++) {
          if (progressModel.isCanceled()) {
            notifyProcessingAborted(progressModel);
            paused = true;
            break;
          }

          final File currentFile = remainingFiles.elementAt(i);

          //Try the ".err" files once.
          if (currentFile.getName().endsWith(".err") && (isFirstRun || (isDescriptorFile(currentFile) &&
            !secondAttemptFiles.contains(currentFile.getName())))) {
            secondAttemptFiles.add(currentFile.getName());
            final String oldFileName = currentFile.getName();
            final File renamed = new File(currentFile.getParent(), oldFileName.substring(0, oldFileName.length() - 4));
            currentFile.renameTo(renamed);
          }

          // Files already completed and common non-DICOM files skip everything below.
          if (isFileCompletelyProcessed(currentFile) || remainingFilesNoDicom.contains(currentFile)) {
            notifyNewFileProcessed(progressModel, totalNumberOfFilesFound, i);
            continue;
          }

          // Counts every file that reaches this point, end files included; it is the second number
          // in the final message.
          numberOfNewFilesFound++;
          dicomFile dicomFileToHandle = null;
          try {
            //case tmEnd files
            if (isEndFile(currentFile.getName())) {
              endFiles.add(currentFile);
              continue;
            }

            dicomFileToHandle = new dicomFile(currentFile.getAbsolutePath());
            dicomFileManager associatedDicomFileManager = dicomFileToHandle.getDicomFileManager();
            String sopClassInstanceUid = null;
            // Without a manager the UID stays null, which leads to the error branch for a missing
            // SOP class UID.
            if (associatedDicomFileManager != null) {
              sopClassInstanceUid = associatedDicomFileManager.getDicomHeader().getTLVString(524310);
            }
            boolean hasSopClassInstanceUid = sopClassInstanceUid != null && !sopClassInstanceUid.isEmpty();
            boolean isNotEnhanced = false;
            boolean isEnhancedSR = false;
            boolean toBeExtracted = false;
            // A file is accepted when it is valid and is either not enhanced, an enhanced SR, or
            // an enhanced multi-frame file that Emf2sf supports and the filter list allows to
            // extract.
            if (hasSopClassInstanceUid) {
              isNotEnhanced = !DicomUtilities.isDicomEnhanced(associatedDicomFileManager.getDicomHeader());
              isEnhancedSR = isEnhancedSR(associatedDicomFileManager, sopClassInstanceUid);
              toBeExtracted = isEnhancedMultiframeToBeExtracted(dicomFileToHandle, associatedDicomFileManager);
            } else {
              LOGGER.error("DICOM header has no SOP class instance UID in " + dicomFileToHandle.getOriginalFileName());
            }

            if (dicomFileToHandle.isValid() && (isNotEnhanced || isEnhancedSR || toBeExtracted)) {
              // Emf2sf writes the single-frame images into the source file's folder, and the
              // multi-frame original is then deleted.
              if (toBeExtracted) {
                final Emf2sf emf2sf = new Emf2sf();
                emf2sf.setOutputDirectory(currentFile.getParentFile());
                LOGGER.info("'" + currentFile.getName() + "' DICOM enhanced multi-frame file extraction");
                final int n = emf2sf.extract(currentFile);
                LOGGER.info(n + " single-frame DICOM images extracted");
                LOGGER.info("'" + currentFile.getName() + "' DICOM enhanced multi-frame file extracted to " + n + " single-frame DICOM images");
                currentFile.delete();
              }

              // The entry is stored before handleStudy, so the file already has its entry if the
              // handler throws; the catch below then logs the exception.
              numberOfMedicalExaminationsFound++;
              fileDataBase.put(currentFile, new FileDbEntry(dicomFileToHandle));
              logFileProcessed(currentFile, dicomFileToHandle);
              studyHandler.handleStudy(dicomFileToHandle);
            } else {
              FileDbEntry dbEntry = fileDataBase.get(currentFile);
              // First failure. With a SOP UID the file gets a retry entry and waits for later
              // passes. Without one it is renamed to ".err" at once, its retries end and it is
              // reported as unsupported; if that rename fails, the retry entry stays active.
              if (dbEntry == null) {
                // The retry window comes from dirReader.retryTimeoutDelay, which defaults to "10
                // min".
                dbEntry = new FileDbEntry(true, thisLorratecApplication.getDurationProperty("dirReader.retryTimeoutDelay", "10 min"));
                if (hasSopClassInstanceUid) {
                  LOGGER.info("Error while loading file '" + currentFile.getAbsolutePath() + "'. " + "Retry later (maybe the file is problematic, or "
                      + "maybe is being written or locked).");
                  fileDataBase.put(currentFile, dbEntry);
                } else {
                  File renamed;
                  if (!currentFile.getName().endsWith(".err")) {
                    renamed = new File(currentFile.getParent(), currentFile.getName() + ".err");
                    if (currentFile.renameTo(renamed)) {
                      dbEntry.endRetry();
                      unsupportedFileList.add(currentFile.getAbsolutePath());
                    }
                  }
                  fileDataBase.put(currentFile, dbEntry);
                }
              } else {
                // Later failures: once the file is no longer being transferred, retries end at
                // once; otherwise the entry's mustBeRetried decides whether to wait again.
                if (!FileUtilities.isBeingTransfered(currentFile)) {
                  dbEntry.endRetry();
                }
                if (dbEntry.mustBeRetried()) {
                  LOGGER.info("Error while loading file '" + currentFile.getAbsolutePath() + "'. " + "Retry later (maybe file is being written or locked). Retry " +
                    "time left: " + dbEntry.getRetryTimeLeft());
                  dbEntry.retry();
                } else {
                  // Out of retries: the file is renamed to ".err" and its entry moved to the new
                  // name. A file that already ends in ".err" is simply given up. Only a failed
                  // rename keeps the file off the unsupported list.
                  File newFile = currentFile;
                  boolean stopProcess = false;
                  File renamed;
                  if (!currentFile.getName().endsWith(".err")) {
                    renamed = new File(currentFile.getParent(), currentFile.getName() + ".err");
                    if (currentFile.renameTo(renamed)) {
                      newFile = renamed;
                      FileDbEntry entry = fileDataBase.remove(currentFile);
                      fileDataBase.put(newFile, entry);
                      stopProcess = true;
                    }
                  } else {
                    stopProcess = true;
                  }
                  if (stopProcess) {
                    unsupportedFileList.add(currentFile.getAbsolutePath());
                    LOGGER.info("Error while loading file '" + currentFile.getAbsolutePath() + "'. Will not retry anymore.");
                    logFileProcessed(newFile, null);
                  } else {
                    LOGGER.info("Error while loading file '" + currentFile.getAbsolutePath() + "'. Cannot rename it as .err. Will not retry anymore");
                  }
                  dbEntry.endRetry();
                  // After a successful rename this also keeps the entry under the old name. Since
                  // that file no longer exists, cleanFileDataBase drops it on the next pass unless
                  // its path lies under externalBundlePath.
                  fileDataBase.put(currentFile, dbEntry);
                }
              }
            }
          } catch (final Exception e) {
            // A failure on one file is logged and the loop goes on; the finally always releases
            // the DICOM manager loaded for that file.
            LOGGER.error("Error while reading file " + currentFile, e);
          } finally {
            if (dicomFileToHandle != null) {
              dicomFileToHandle.cleanDicomFileManager();
            }
          }
          notifyNewFileProcessed(progressModel, totalNumberOfFilesFound, i);
        }

        //once we have processed all files, and treated their descriptor
        //it is time to process tmEnd files
        processTmEndFiles(endFiles);

        notifyFileProcessingFinished(progressModel, numberOfMedicalExaminationsFound, numberOfNewFilesFound);
      }
    } catch (final Exception exception) {
      LOGGER.info("Error while checking acquisition directory", exception);
    } finally {
      // Unsupported files from this pass are reported together, joined with " ;". They go to the
      // watchdog task "acquisition_check" when the watchdog is enabled, otherwise to an emergency
      // message.
      if (!unsupportedFileList.isEmpty()) {
        String error = "Unsupported file(s) '" + StringUtilities.getListAsString(unsupportedFileList, " ;")
            + "' has/have been rejected by the Acquisition";

        if (WatchdogManager.getInstance().isEnabled()) {
          LOGGER.error(error);
          WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_check",
            "unsupported-file", error);
        } else {
          System_Out_Display.addEmergency(error);
        }
      }

      notifyFileProcessingTerminated(progressModel);
    }
    return paused;
  }

  /**
   * End file name structure: TM-&lt;iuid&gt;.tmEnd
   *
   * @param fileName        the name of the file to check against tmEnd conditions
   * @return                whether such a file have the name specified in the method
   */
  private static boolean isEndFile(final String fileName) {
    // Checks the name only, case-sensitively: "TM-x.tmEnd" matches, but "tm-x.tmEnd" and
    // "TM-x.tmend" don't.
    return fileName.startsWith("TM-") && fileName.endsWith(".tmEnd");
  }

  /**
   * Extracte the series instance iuid <b>IF AND ONLY IF</b> the passed file name correspond to end file. <br>
   * It doesn't return any result if the file pass in params doesn't correspond to an endFile. In addition the series instance iuid length and struture is not
   * checked
   *
   * @param fileName the name of the file which ends with {@see isEndFile}.
   * The accepted structure is <tt>TM-.+.tmEnd</tt>
   * @return the iuid between TM- and .tmEnd (naively and doesn't check other formatting and so doesn't check the iuid is valid even its size), otherwise <b>null<b/>
   */
  static String getSeriesIUIDFromEndFile(final String fileName) {
    // The name must be longer than the 9 characters of "TM-" plus ".tmEnd", so the id is never
    // empty. E.g. "TM-1.2.3.tmEnd" gives "1.2.3" and "TM-.tmEnd" gives null.
    return isEndFile(fileName) && fileName.length() > 9 ? fileName.substring(3, (fileName.length() - 6)) : null;
  }

  /**
   * Set the corresponding DataBase entry of a complete series.
   *
   * @param endFiles all files to process, which matches with ends file requirement
   */
  private void processTmEndFiles(final List<File> endFiles) {
    for (final File endFile : endFiles) {
      if (!isEndFile(endFile.getName())) {
        LOGGER.error("ADR.processTmEndFiles: file [" + endFile + "] doesn't correspond to a valid end file");
        continue;
      }
      // Each end file is handed to the filter list, logged without a study and recorded with an
      // entry that holds no study.
      FilterListManager.getUniqueInstance().addEndFile(endFile);
      logFileProcessed(endFile, null);
      fileDataBase.put(endFile, new FileDbEntry(null));
    }
  }

  /**
   * @param dicomFileToHandle         the Object representing the file to be handeled
   * @param associatedDicomFileManager dicomFileManager associated to the dicomFile
   * @return whether the enhanced Multiframe conditions are satisfied
   */
  private boolean isEnhancedMultiframeToBeExtracted(final dicomFile dicomFileToHandle, final dicomFileManager associatedDicomFileManager) {
    // A null manager argument falls back to the one the dicomFile provides.
    final dicomFileManager dfm = associatedDicomFileManager == null ? dicomFileToHandle.getDicomFileManager() : associatedDicomFileManager;
    return dicomFileToHandle.isValid() && DicomUtilities.isDicomEnhancedSupportedByEmf2sf(dfm.getDicomHeader()) && FilterListManager.getUniqueInstance().isEnhancedDicomExtractAllowed(
      dicomFileToHandle);
  }

  /**
   * @param dfm the DICOM object to be handled
   * @param sopClassInstanceUID the SOP Class UID of the current DICOM object
   * @return whether the DICOM object is an Enhanced SR
   */
  private boolean isEnhancedSR(final dicomFileManager dfm, final String sopClassInstanceUID) {
    // Requires both an enhanced header and an exact match of the SOP class UID with this constant;
    // any other enhanced file returns false.
    return DicomUtilities.isDicomEnhanced(dfm.getDicomHeader()) && sopClassInstanceUID.equals("1.2.840.10008.5.1.4.1.1.88.22");
  }

  private Vector<File> processExtensions(final ProgressModel progressModel, final IMedicalStudyHandler studyHandler, Vector<File> allAvailableFiles) {
    boolean suitableExtensionFound = false;
    for (final Extension extension : ExtensionManager.getExtension(TMAAExtension.class.getName())) {
      if (suitableExtensionFound) {
        break;
      }
      final TMAAExtension currentExtension = (TMAAExtension) extension;
      if (allAvailableFiles == null) {
        allAvailableFiles = getNewFiles(progressModel);
      }
      // When an extension reports that it acted, the list is discarded, so the next extension or
      // the final return gets a fresh rescan. With no registered extensions, the list passed in is
      // returned unchanged.
      boolean found = currentExtension.processFiles(allAvailableFiles, studyHandler, this);
      if (found) {
        allAvailableFiles = null;
      }
    }

    if (allAvailableFiles == null) {
      allAvailableFiles = getNewFiles(progressModel);
    }

    return allAvailableFiles;
  }

  /**
   * True when any registered TMAA extension claims the file as a descriptor; used to limit ".err"
   * retries after the first run.
   */
  private boolean isDescriptorFile(final File file) {
    for (final Extension extension : ExtensionManager.getExtension(TMAAExtension.class.getName())) {
      final TMAAExtension currentExtension = (TMAAExtension) extension;
      if (currentExtension.isDescriptorFile(file)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same scan, filter and readiness check as at the start of processFiles; used to rescan after an
   * extension has acted.
   */
  private Vector<File> getNewFiles(final ProgressModel progressModel) {
    final Vector<File> allFiles = getAllFiles(progressModel);
    final Vector<File> newFiles = filterNewFiles(allFiles);
    // drop files that are still temporary or being written
    VectorUtilities.removeIf(newFiles, new Condition<File>() {
      @Override
      public boolean test(final File file) {
        boolean ready = !file.getName().endsWith(".trans_tmp");
        ready &= FileUtilities.isFileWriteFinished(file);
        return !ready;
      }
    });
    return newFiles;
  }

  /**
   * Keeps scan order and passes files that have no entry or an unfinished one.
   */
  private Vector<File> filterNewFiles(final Vector<File> allFiles) {
    final Vector<File> result = new Vector<>();
    for (int i = 0; i < allFiles.size(); i++) {
      final File file = allFiles.elementAt(i);
      final FileDbEntry fileDbEntry = fileDataBase.get(file);
      if (fileDbEntry == null || !fileDbEntry.isFileCompletelyProcessed()) {
        result.add(file);
      }
    }
    return result;
  }

  private Vector<File> getAllFiles(final ProgressModel progressModel) {
    final Vector<File> allFiles = new Vector<>();
    // Lets the recursive scan stop early when the user cancels through the progress model;
    // setCancelable does nothing.
    final ICancelMonitor cancelMonitor = new ICancelMonitor() {
      @Override
      public boolean isCancelable() {
        return true;
      }

      @Override
      public boolean isCanceled() {
        return progressModel.isCanceled();
      }

      @Override
      public void setCancelable(final boolean cancelable) {
      }
    };
    // Times the scan alone; the result is exposed by getFileScanningDuration.
    final long startTime = Calendar.getInstance().getTimeInMillis();
    FileUtilities.findAllFiles(acquisitionDirectory, allFiles, cancelMonitor, false, acquisitionDirectoryFileFilter);
    final long endTime = Calendar.getInstance().getTimeInMillis();
    fileScanningDuration = endTime - startTime;
    return allFiles;
  }

  /**
   * @param file              the physical file to be logged
   * @param correspondingStudy set <tt>null</tt> to not log the study (in case a fail)
   */
  public void logFileProcessed(final File file, final MedicalFile correspondingStudy) {
    // Switched by the logIncomingFiles property. With a study, the line adds patient, modality,
    // accession number and acquisition date, plus series and study UIDs for a dicomFile. Any
    // throwable is caught, so logging cannot break processing.
    if (logIncomingFiles) {
      try {
        INCOMING_FILES_LOGGER.info(
          file + (correspondingStudy != null ? (" - " + correspondingStudy.getPatientName() + " - "
            + correspondingStudy.getModality() + " - " + correspondingStudy.getAccessionNumber() + " - "
            + correspondingStudy.getDicomAcquisitionDate() + " - "
            + ((correspondingStudy instanceof dicomFile) ? (((dicomFile) correspondingStudy).getSeriesInstanceUID() +
            " - " + ((dicomFile) correspondingStudy).getStudyInstanceUID()) : ""))
            : (" - No corresponding study associated")));
      } catch (Throwable t) {
        LOGGER.info("ERROR: ADR.logFileProcessed(" + file + ", " + correspondingStudy + "): " + t.toString());
      }
    }
  }

  /**
   * A file with no entry counts as not processed.
   */
  private boolean isFileCompletelyProcessed(final File currentFile) {
    final FileDbEntry fileDbEntry = fileDataBase.get(currentFile);
    return fileDbEntry != null && fileDbEntry.isFileCompletelyProcessed();
  }

  /**
   * Counts every entry, finished, failed and end-file ones included, not only files still being
   * worked on.
   */
  public synchronized int getNumberOfFilesInProgress() {
    return fileDataBase.size();
  }

  /**
   * Returns null both for unknown files and for entries holding no study, such as end files.
   */
  public synchronized MedicalFile getCorrespondingExamFile(final File file) {
    final FileDbEntry object = fileDataBase.get(file);
    if (object != null) {
      return object.getCorrespondingStudy();
    }
    return null;
  }

  private static void notifyProcessingAborted(final ProgressModel progressModel) {
    progressModel.setMessage("Aborted by user.");
  }

  /**
   * Earliest time in ms at which the next progress update may be posted; -1 lets the first one
   * through.
   */
  private long nextProgressTime = -1;

  private void notifyNewFileProcessed(final ProgressModel progressModel, final int totalNumberOfFiles, final int indexOfProcessedFiles) {
    final long timeInMillis = Calendar.getInstance().getTimeInMillis();
    // Posts at most one update per 100 ms. The value maps the index into 10..100: with 20 files,
    // index 5 gives 10 + 450/20 = 32 using integer division.
    if (nextProgressTime <= timeInMillis) {
      progressModel.setMessage("Processing file " + indexOfProcessedFiles + "/" + totalNumberOfFiles);
      progressModel.setValue(10 + (90 * indexOfProcessedFiles / totalNumberOfFiles));
      nextProgressTime = timeInMillis + 100;
    }
  }

  /**
   * The message shows accepted studies over new files, e.g. "Processed 3 / 5".
   */
  private static void notifyFileProcessingFinished(final ProgressModel progressModel, final int dicomFilesCount, final int newFilesCount) {
    progressModel.setMessage("Processed " + dicomFilesCount + " / " + newFilesCount + " new DICOM Files");
    progressModel.setValue(100);
  }

  private static void notifyFileProcessingTerminated(final ProgressModel progressModel) {
    // -1 marks the model idle; processFiles sets it in its finally block whatever the outcome.
    progressModel.setValue(-1);
  }

  private static void notifyProcessingStarted(final ProgressModel progressModel, final int fileCount) {
    progressModel.setMessage("Processing " + fileCount + " new DICOM files");
    progressModel.setValue(10);
  }

  private static void notifyNoFilesToProcess(final ProgressModel progressModel) {
    progressModel.setMessage("No files found");
    progressModel.setValue(100);
  }

  private static void initializeProgressState(final ProgressModel progressModel) {
    progressModel.setMessage("Refreshing file list");
    progressModel.setValue(0);
  }

  /**
   * Asks the entity to stop but returns normally, so the pass goes on to scan.
   */
  private void exitIfDirectoryMissing() {
    if (!acquisitionDirectory.exists()) {
      LOGGER.error("The acquisition directory [" + acquisitionDirectory + "] seems to be missing - Please check the 'dicomPath' property in the appropriate configuration file");
      BasicEntity.getInstance().stop();
    }
  }

  /**
   * <ol>
   * <li> Remove entries for files that have been deleted in the acquisition directory,
   * and notify the study handler for each removed file.
   * <ul>
   * <li> FOR EXTERNAL BUNDLE: don't remove files under the external bundle path
   * </ul>
   * </ol>
   */
  private void cleanFileDataBase(final List<File> allAvailableFiles, final IMedicalStudyHandler studyHandler) {
    // Used as a set of files allowed to keep their entries: those found by the scan plus, below,
    // those under externalBundlePath.
    final Map<File, Boolean> availables = new HashMap<>();
    for (final File file : allAvailableFiles) {
      availables.put(file, true);
    }

    // An empty property turns the exemption off. Paths are compared with "/" separators, so
    // backslash and slash forms match as substrings.
    final String externalBundlePath = thisLorratecApplication.getProperties("externalBundlePath", "");
    for (final Map.Entry<File, FileDbEntry> fileFileDbEntryEntry : fileDataBase.entrySet()) {
      if (fileFileDbEntryEntry != null
        && !externalBundlePath.isEmpty()
        && fileFileDbEntryEntry.getKey() != null
        && fileFileDbEntryEntry.getKey().getAbsolutePath().replace("\\", "/").contains(externalBundlePath.replace("\\", "/"))) {
        availables.put(fileFileDbEntryEntry.getKey(), true);
      }
    }

    try {
      // Removals are collected first because removing from the map while iterating its key set
      // would throw ConcurrentModificationException.
      final List<File> filesToDelete = new ArrayList<>();
      for (final File file : fileDataBase.keySet()) {
        if (!availables.containsKey(file)) {
          filesToDelete.add(file);
        }
      }
      for (final File file : filesToDelete) {
        fileDataBase.remove(file);
        // The handler is told about each file after its entry is gone.
        studyHandler.removeFile(file);
      }
    } catch (final Exception e) {
      LOGGER.error("Acquisition directory reader: error cleaning file database: ", e);
    }
  }

  /**
   * Only sets the flag. The running pass ends before its next file, and since nothing here clears
   * the flag, later passes skip the file loop.
   */
  public void stop() {
    stop = true;
  }

  public long getFileScanningDuration() {
    return fileScanningDuration;
  }

  /**
   * Drops the entries of every file associated with the study, so a later scan treats any that
   * remain as new.
   */
  public void removeFile(final MedicalFile file) {
    final int numberOfAssociatedFiles = file.getNumberOfAssociatedFiles();
    for (int i = 0; i < numberOfAssociatedFiles; i++) {
      final File associatedFile = file.getAssociatedFile(i);
      fileDataBase.remove(associatedFile);
    }
  }

  /**
   * Logs the file and records it with its study, as the main loop does for accepted DICOM files.
   */
  public void markAsProcessed(final File file, final MedicalFile medicalFile) {
    logFileProcessed(file, medicalFile);
    fileDataBase.put(file, new FileDbEntry(medicalFile));
  }

  /**
   * Online-info view of the file map, listed under Lorratec > TMAA as "Files".
   */
  public class AcquisitionDirectoryReaderOnlineInfo implements IOnlineInfo {
    @Override
    public Vector<String> getPath() {
      final Vector<String> path = new Vector<>();
      path.addElement("Lorratec");
      path.addElement("TMAA");
      return path;
    }

    @Override
    public String getName() {
      return "Files";
    }

    @Override
    public TableModel getTableModel() {
      final DefaultTableModel result = new DefaultTableModel(new String[]{
        "File",
        "Status",
        "Name (Id)"
      }, 0);

      // Adds one row per entry. Error entries show their remaining retry time or "Error
      // permanent"; others show "OK" with the patient name and id when a study is attached.
      for (final File file : fileDataBase.keySet()) {
        final FileDbEntry fileDbEntry = fileDataBase.get(file);
        if (fileDbEntry.isError()) {
          if (fileDbEntry.mustBeRetried()) {
            result.addRow(new Object[]{
              file.getAbsolutePath(), "Error ( Retry time left : " + (fileDbEntry.getRetryTimeLeft()) + ")"
              , ""
            });
          } else {
            result.addRow(new Object[]{
              file.getAbsolutePath(), "Error permanent"
              , ""
            });
          }
        } else {
          result.addRow(new Object[]{
            file.getAbsolutePath(), "OK", (fileDbEntry.getCorrespondingStudy() != null) ? ((fileDbEntry.getCorrespondingStudy().getPatientName()
            + " (" + fileDbEntry.getCorrespondingStudy().getPatientId() + ")")) : ("No MedicalFile associated")
          });
        }
      }
      return result;
    }

    @Override
    public int[] getColumnWidth() {
      // Widths in column order: File, Status, Name (Id).
      return new int[]{
        300, 30, 200
      };
    }
  }

  /**
   * Returns the live map itself, so changes made by callers affect later passes.
   */
  public Map<File, FileDbEntry> getFileDataBase() {
    return fileDataBase;
  }
}
