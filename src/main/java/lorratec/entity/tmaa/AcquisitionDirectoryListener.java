/*
 * Watches the acquisition directory on a daemon timer and hands each scan to an
 * AcquisitionDirectoryReader. start schedules one AcquisitionDirectoryProcessingTask after a delay
 * built from the configured gap and the last scanning duration. The task calls processFiles and
 * then calls start again, so each run schedules the next one. processFiles updates the
 * received-DICOM counter and timestamp, reports counts to the GUI or the log, and raises or clears
 * the too-many-files alarm. When the reader asks for a pause, the chain is cancelled and restarted
 * after the pause length.
 */
package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.EntityGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DateUtilities;
import lorratec.util.DefaultProgressModel;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;

/**
 * The AcquisitionDirectoryListener periodically looks for new arriving
 * DICOM's into the image folder.
 * 
 * It also detects when there is too much DICOM images in progress.
 */
public final class AcquisitionDirectoryListener implements
    IActiveSupportInformation {
  private static final Logger LOGGER = LoggerFactory.getInstance()
      .getDefaultLogger();

  private static final Logger PERF_LOGGER = LoggerFactory.getInstance()
      .getLogger(LoggerCategory.PERF_CORE);

  private static final int DEFAULT_PAUSE_LENGTH_IN_MINUTES = 20;
  private static AcquisitionDirectoryListener uniqueInstance = null;
  /**
   * Static and set by touch at the start of every processFiles call; getTimeOfLastDirectoryCheck
   * returns it, and it stays -1 until the first check runs.
   */
  private static long lastDirectoryCheckTouch = -1;

  private final AcquisitionDirectoryReader acquisitionDirectoryReader;
  private final ProgressModel progressModel;

  /**
   * The true flag makes this a daemon timer thread. Its single thread runs scheduled tasks one
   * after another, so scans never overlap.
   */
  private final Timer timer = new Timer("AcquisitionDirectoryListenerTimer",
      true);

  private TimerTask processingTask;
  private long timeToWaitInMilliseconds;
  /**
   * The value is in tens of seconds; the default of 10 becomes 10 * 1000 * 10 = 100000 ms a few
   * lines below.
   */
  private float gapBetweenCheckInTensOfSeconds;
  private int maxNumberOfDicomFiles;
  private boolean maxNumberOfDicomFilesReached = false;

  private static final Calendar lastSentFilter = null;
  private Calendar lastReceivedDicom = null;
  private long sentFilterCounter = 0;
  private long receivedDicomCounter = 0;
  /**
   * The reader receives true only on the very first scan; that scan also lowers the priority of
   * filter instances that were already pending.
   */
  private boolean firstRun = true;

  public static int INITIAL_TIME_TO_WAIT_IN_MILLIS = 5000;

  public static AcquisitionDirectoryListener getUniqueInstance() {
    if (uniqueInstance == null) {
      uniqueInstance = new AcquisitionDirectoryListener();
      // Initialize the default DICOM manager
      DMManagerProvider.getInstance().getDefaultDMManager();
    }
    return uniqueInstance;
  }

  private AcquisitionDirectoryListener() {
    acquisitionDirectoryReader = new AcquisitionDirectoryReader(
        thisLorratecApplication.getProperties("dicomPath")
            + File.separator);
    progressModel = new DefaultProgressModel();
    // A placeholder task, so stop and pause have something to cancel even before start has ever
    // run.
    processingTask = new NullProcessingTask();
    // With the default Integer.MAX_VALUE, the count can never exceed the limit, so the alarm is
    // never raised.
    maxNumberOfDicomFiles = thisLorratecApplication.getIntProperty(
        "maxNumberOfDicomFiles", Integer.MAX_VALUE);

    gapBetweenCheckInTensOfSeconds = thisLorratecApplication.getFloatProperty(
        "gapBetweenChecks", 10);
    timeToWaitInMilliseconds = (long) (10 * 1000 * gapBetweenCheckInTensOfSeconds);
    if (thisLorratecApplication.getProgressModelManager() != null) {
      thisLorratecApplication.getProgressModelManager().addProgressModel(
          "AcquisitionDirectoryListener", progressModel,
          "Acquisition Directory Listener", true);
    }
  }

  /**
   * Schedules the next check of the acquisition directory
   */
  public void start() {
    long timeToWait = timeToWaitInMilliseconds;
    final long fileScanningDuration = acquisitionDirectoryReader
        .getFileScanningDuration();
    if (fileScanningDuration >= 0) {
      // Scan time times ten, capped at 5 minutes, but never below the configured gap. With the
      // 100000 ms gap, a 2000 ms scan gives max(100000, 20000) = 100000 ms. A 40000 ms scan gives
      // max(100000, min(400000, 300000)) = 300000 ms.
      timeToWait = Math.max(timeToWait,
          Math.min(fileScanningDuration * 10, 5 * 60 * 1000));
    } else {
      // A negative duration sends the scan out after INITIAL_TIME_TO_WAIT_IN_MILLIS, which is 5000
      // ms by default.
      timeToWait = INITIAL_TIME_TO_WAIT_IN_MILLIS;
    }
    // No read access to outside -> serialized processing of the acquisitions
    // directory
    processingTask = new AcquisitionDirectoryProcessingTask(this);
    // A one-shot schedule; the task's run calls start again in its finally block, which keeps the
    // chain going.
    timer.schedule(processingTask, timeToWait);
  }

  /**
   * Stops the listening
   */
  public void stop() {
    acquisitionDirectoryReader.stop();
    // Holding the monitor waits out a scan that is running in processFiles. Cancelling the task
    // clears its restart flag, so its finally block does not reschedule. After timer.cancel the
    // timer accepts no new tasks.
    synchronized (this) {
      processingTask.cancel();
      timer.cancel();
    }
  }

  /**
   * Processes the files of the acquisition directory, updates the counters
   * and pauses the listening when the reader asks for it.
   */
  protected synchronized void processFiles() {
    try {
      touch();

      StudyHandler defaultFileHandler = new StudyHandler();
      PERF_LOGGER.info("Start analysis of DICOM files");
      // The returned flag tells whether the reader wants listening paused.
      boolean paused = acquisitionDirectoryReader.processFiles(progressModel,
          defaultFileHandler, firstRun);
      PERF_LOGGER.info("End analysis of DICOM files");

      int numberOfHandledFiles = defaultFileHandler
          .getNumberOfHandledStudies();
      // The counter goes up once per scan that handled at least one study, not once per study.
      if (numberOfHandledFiles != 0) {
        lastReceivedDicom = Calendar.getInstance();
        receivedDicomCounter++;
      }

      if (firstRun) {
        firstRun = false;
        // Runs only on the first scan; after that, firstRun stays false for the life of this
        // instance.
        setAllExistingFilterInstancesToLowPriority();
      }

      // Display infos to the user
      if ((thisLorratecApplication.getReferenceFrame() != null)
          && (thisLorratecApplication.getReferenceFrame() instanceof EntityGUI)) {
        ((EntityGUI) thisLorratecApplication.getReferenceFrame())
            .setBasicInfo("    DICOM files: " + numberOfHandledFiles
                + " new files / total = "
                + acquisitionDirectoryReader.getNumberOfFilesInProgress());
      } else {
        LOGGER.info("New files found: " + numberOfHandledFiles
            + " new files / "
            + acquisitionDirectoryReader.getNumberOfFilesInProgress());
      }

      checkMaxNumberOfDicomFiles();

      // Set task as complete (to reset it)
      if (WatchdogManager.getInstance().isEnabled()) {
        WatchdogManagerHelper.notifyTaskCompleted(
            WatchdogManager.getInstance(), "acquisition_check", null, null);
      }

      if (paused) {
        notifyControllerIfPaused(paused);
        // pause runs inside the task's own run. Cancelling that task first stops its finally block
        // from calling start, so the delayed restart is the only path back.
        pause();
      }
    } catch (Exception exception) {
      final String error = "Error while monitoring acquisition directory";
      if (WatchdogManager.getInstance().isEnabled()) {
        LOGGER.error(error, exception);
        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
            "acquisition_check", null, error, exception);
      } else {
        System_Out_Display.addEmergency(exception, error);
      }
    }
  }

  private void touch() {
    lastDirectoryCheckTouch = new Date().getTime();
  }

  private void pause() {
    processingTask.cancel();
    // Wait 20 minutes
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        AcquisitionDirectoryListener.this.start();
        cancel();
      }
    }, DEFAULT_PAUSE_LENGTH_IN_MINUTES * 60 * 1000);
  }

  private void notifyControllerIfPaused(boolean paused) {
    if (paused) {
      final Calendar nextTime = Calendar.getInstance();
      nextTime.add(Calendar.MINUTE, DEFAULT_PAUSE_LENGTH_IN_MINUTES);
      // The message shows the resume time the user can expect, namely now plus the same 20 minutes
      // used by pause.
      progressModel.setMessage("Paused until "
          + DateUtilities.calendarToStandardDateAndTimeFormat(nextTime));
    }
  }

  private void checkMaxNumberOfDicomFiles() {
    // The alarm is cleared only when the count drops strictly below the limit and it had been
    // raised. With a limit of 1000: 1001 raises it, 1000 leaves it as it is, and 999 clears it.
    if ((acquisitionDirectoryReader.getNumberOfFilesInProgress() < maxNumberOfDicomFiles)
        & maxNumberOfDicomFilesReached) {
      this.maxNumberOfDicomFilesReached = false;
      final String msg = "Number of DICOM images ("
          + acquisitionDirectoryReader.getNumberOfFilesInProgress()
          + ") below the limit(" + maxNumberOfDicomFiles + ")";
      if (WatchdogManager.getInstance().isEnabled()) {
        WatchdogManagerHelper.notifyTaskCompleted(
            WatchdogManager.getInstance(), "acquisition_files",
            "too-much-dicom", msg);
      } else {
        System_Out_Display.removeEmergency("TooMuchDicomFiles", msg);
      }
    }

    // The reached flag means the alarm is reported once per crossing, not on every scan while the
    // count stays above the limit.
    if ((acquisitionDirectoryReader.getNumberOfFilesInProgress() > maxNumberOfDicomFiles)
        && !maxNumberOfDicomFilesReached) {
      this.maxNumberOfDicomFilesReached = true;
      final String error = "Maximum Number of DICOM images ("
          + maxNumberOfDicomFiles + ") is reached : "
          + acquisitionDirectoryReader.getNumberOfFilesInProgress();
      if (WatchdogManager.getInstance().isEnabled()) {
        LOGGER.error(error);
        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
            "acquisition_files", "too-much-dicom", error);
      } else {
        System_Out_Display.addEmergency("TooMuchDicomFiles", error);
      }
    }
  }

  private void setAllExistingFilterInstancesToLowPriority() {
    // Every pending instance gets LOW priority, including those left over from before this run.
    final Vector<FilterInstance> pendingFilterInstances = FilterListManager
        .getUniqueInstance().getFilterInstances();
    for (FilterInstance instance : pendingFilterInstances) {
      instance.setPriority(FilterPriority.LOW);
    }
  }

  // --- Implementation of IActiveSupportInformation ---

  @Override
  public Calendar getCalendarForLastReceivedDicomImage() {
    return lastReceivedDicom;
  }

  @Override
  public Calendar getCalendarForLastSentDocument() {
    return lastSentFilter;
  }

  @Override
  public long getSentDocumentCounter() {
    return sentFilterCounter;
  }

  @Override
  public void resetSentDocumentCounter() {
    sentFilterCounter = 0;
  }

  @Override
  public long getReceivedDicomImageCounter() {
    // The counter counts scans that found new studies; resetReceivedDicomImageCounter sets it back
    // to zero.
    return receivedDicomCounter;
  }

  @Override
  public void resetReceivedDicomImageCounter() {
    receivedDicomCounter = 0;
  }

  @Override
  public AcquisitionDirectoryReader getAcquisitionDirectoryReader() {
    return acquisitionDirectoryReader;
  }

  @Override
  public long getTimeOfLastDirectoryCheck() {
    // The field is static, so this value is shared by the class rather than tied to this instance.
    return AcquisitionDirectoryListener.lastDirectoryCheckTouch;
  }
}
