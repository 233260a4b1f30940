package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;

/**
 * Checker implement a mechanism for detecting a file change. A change is a
 * modification timestamp change.
 * <p/>
 * Listeners register to the checker for a specific filesystem object. Each time
 * a check is made against the object, and if a change is detected (if detection
 * is implemented) all listeners listening to notifications on this object are
 * called back.
 */
public class FileChangeNotifier implements Runnable
{
  
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  
  /**
   * Upper bound, in seconds, on the retry delay; doubling from 30 gives 60, 120, 240, 480, 960,
   * and stops once 960 (16 minutes) is reached.
   */
  private static final int MAX_TIME_TO_WAIT = 16*60;
  /**
   * First retry delay in seconds; it is doubled before the first sleep, so the first actual wait
   * is 60 seconds.
   */
  private static final int INITIAL_TIME_TO_WAIT = 30;
  
  /**
   * Return the SINGLETON object
   * 
   * @return the Notifier object
   */
  public static FileChangeNotifier getNotifier()
  {
    // Created eagerly in the static initializer, so this never returns null and all callers share
    // one listener list and one polling thread.
    return notifier;
  }

  /**
   * A listener that may be notified of file changes
   */
  public interface FileChangeListener
  {
    /**
     * Called when a change is detected on the previously registered file. The
     * call is made within the checker thread (in other words on the object
     * calling getNotifier(), shouldn't be on the interface thread.
     * 
     * @param mFile
     *          The file that just changed.
     * @return boolean
     *           true if everything went fine (this allow internal tests to be
     *           made to ensure there is no error during notify callback
     * @throws FileNotFoundException 
     */
    public boolean fileChanged(File mFile) throws FileNotFoundException;
  }

  // private static
  private static FileChangeNotifier notifier = new FileChangeNotifier();

  // instance variables
  private Thread thread = null; // Thread running, if any, taking care of
                                // getNotifier
  private Vector listeners = new Vector(); // Registered listeners, may be File
                                           // or
  // FolderChangeListener listener
  private int pollFrequency = 0; // Records the maximum time to sleep in second
                                 // before
  // checking the next file/folder

  /**
   * To differentiate listener either file or folder, create a base class ...
   * base class storing a calendar, to let calculate at which time the next
   * check should be done.
   */
  private abstract static class ListenerData
  {
    int pollFrequency; // Poll frequency for this data
    FileChangeListener listener; // Listener to notify
    Calendar nextVerificationDate; // Calendar set to the next date at which the

    // file/folder should be verified.
    public ListenerData(FileChangeListener listener, int pollFrequency)
    {
      this.pollFrequency = pollFrequency;
      this.listener = listener;
      incrementVerificationDate();
    }

    // called inially, and once a check has been made on a file/folder
    public void incrementVerificationDate()
    {
      // The next date is counted from now, not from the previous due date, so a slow check pushes
      // every later check back by its own duration.
      nextVerificationDate = Calendar.getInstance();
      nextVerificationDate.add(Calendar.SECOND, pollFrequency);
    }

    // Makes the check, and notify changes if needed.
    public abstract void check();
  }

  /**
   * private class handling file change events
   */
  private class FileChangeListenerData extends ListenerData
  {
    File file; // file being notified
    long lastModificationDate; // last modification timestamp before check

    public FileChangeListenerData(FileChangeListener listener,
        int pollFrequency, File file)
    {
      super(listener, pollFrequency);
      this.file = file;
      // The timestamp is captured at registration, so a change made before registering is never
      // reported; lastModified() gives 0 for a missing file.
      lastModificationDate = file.lastModified();
    }

    public void check()
    {
      // Any difference counts as a change, including the file disappearing (0) or its timestamp
      // moving backwards.
      long lastModif = file.lastModified();
      if (lastModificationDate != lastModif)
      {
        try
        {
          int nbTry = 0;
          boolean emergencySent = false;
          int timeToWait = INITIAL_TIME_TO_WAIT;
          // The id carries the millisecond time of this change, so each detected change raises and
          // later clears its own separate alert.
          String id = FileChangeNotifier.class.getSimpleName() + "."
              + Calendar.getInstance().getTimeInMillis();
          try
          {
            // A false return means the listener failed; it is retried with the same file until it
            // returns true or throws, and this thread is blocked all that time, so no other
            // listener is checked.
            while (!listener.fileChanged(file))
            {
              nbTry++;
              // The alert is raised once, on the fourth failed try, not on every failure after it.
              if (nbTry == 4)
              {
                String error = "Impossible to find Rimage production server log file !";
                if (WatchdogManager.getInstance().isEnabled())
                {
                  LOGGER.error(error);
                  WatchdogManagerHelper.notifyTaskFailed(
                      WatchdogManager.getInstance(),
                      "publication_check", "rimage-log-file-"
                          + id, error);
                }
                else
                {
                  System_Out_Display.addEmergency(id, error);
                }
                emergencySent = true;
              }
              // 960 is not below 960, so the delay stays at 960 seconds once reached.
              if (timeToWait < MAX_TIME_TO_WAIT)
              {
                timeToWait *= 2;
              }
              System_Out_Display
                  .addSaveError("Impossible to find Rimage production server log file ! => retry in "
                      + timeToWait + "sec");
              TimeUnit.SECONDS.sleep(timeToWait);
            }
          }
          catch (FileNotFoundException e)
          {
            // A FileNotFoundException on the very first call is ignored; after at least one failed
            // retry it is treated as recovery and the process is asked to exit with a restart
            // code.
            if (nbTry != 0)
            {
              if (emergencySent)
              {
                String msg = "It is now possible to find rimage production server log file !";
                if (WatchdogManager.getInstance().isEnabled())
                {
                  WatchdogManagerHelper.notifyTaskCompleted(
                      WatchdogManager.getInstance(),
                      "publication_check", "rimage-log-file-"
                          + id, msg);
                }
                else
                {
                  System_Out_Display.removeEmergency(id, msg);
                }
                // Leaves 60 seconds for the completion notice to be delivered before exiting.
                TimeUnit.SECONDS.sleep(60);
              }
              ExitDoor.exit(ExitCode.RESTART_TMPTOOLCD_AFTER_LOSING_NETWORK_CONNECTION.getExitCode(), FileChangeNotifier.class.getName(), null, "Request requested after lost networking recovery");
            }
          }
        }
        catch (Throwable e)
        {
          System_Out_Display.addSaveError(e,
              "Error in FileChangedListener.fileChanged");
        }
        // Updated even if the listener threw, so a failed notification is not repeated for the
        // same timestamp.
        lastModificationDate = lastModif;
      }
    }
  }

  /**
   * The constructor always throws, so folder entries can never reach the listener list.
   */
  private class FolderChangeListenerData extends ListenerData
  {
    File folder;

    public FolderChangeListenerData(FileChangeListener listener,
        int pollFrequency, File folder)
    {
      super(listener, pollFrequency);
      this.folder = folder;
      throw new IllegalArgumentException("Not yet implemented");
    }

    public void check()
    { // Should test if folder date changed, and listener if needed
      // It should also test files' sizes, and number, and notify if needed
    } 
  }

  /**
   * Polling loop; the thread ends itself when the list is empty, and a later registration starts a
   * new one.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        // Notice currentThread and sleep are static methods.
        Thread.currentThread().sleep(listeners.isEmpty() ? 0 : pollFrequency * 1000L);
      }
      catch (InterruptedException e)
      {
      }
      // The lock is held while listeners run, including any retry sleeps, so register and
      // unregister calls block until checks finish.
      synchronized (this)
      {
        if (!listeners.isEmpty())
        {
          Calendar now = Calendar.getInstance();
          for (int i = 0; i < listeners.size(); i++)
          {
            ListenerData data = (ListenerData) listeners.elementAt(i);
            // Strictly before, so an entry due at exactly this instant waits for the next pass.
            if (data.nextVerificationDate.before(now))
            {
              data.check();
              data.incrementVerificationDate();
            }
          }
        }
        else
        {
          // Cleared under the same lock that registration uses, so a registration either sees this
          // thread still running or starts a new one.
          thread = null;
          break;
        }
      }
    }
  }

  /**
   * Computes the minimum pollFrequency amont all listeners.
   */
  private void ComputeMinimumPollFrequency()
  {
    // With no entries the result stays Integer.MAX_VALUE.
    int result = Integer.MAX_VALUE;
    for (int i = 0; i < listeners.size(); i++)
    {
      ListenerData data = (ListenerData) listeners.elementAt(i);
      result = Math.min(result, data.pollFrequency);
    }
    // Read by the polling thread outside the lock.
    pollFrequency = result;
  }

  /**
   * Register a listener to listen after a particular file.
   * 
   * @param mFile
   *          File to listen
   * @param pollFrequency
   *          Value of seconds between checks
   * @param mListener
   *          Object listening to notifications
   */
  public synchronized void RegisterFileChangeListener (File mFile, int pollFrequency, FileChangeListener mListener)
  {
    // Duplicates are allowed; the same listener and file registered twice is checked and notified
    // twice.
    listeners.addElement (new FileChangeListenerData (mListener, pollFrequency, mFile));
    ComputeMinimumPollFrequency();
    if (thread == null)
    {
      // Only one polling thread runs at a time, guarded by this object's lock.
      thread = new Thread (this, "FileChangeNotifier");
      thread.start();
    }
  }

  /**
   * Unregister a listener to all files it may listen to.
   */
  public synchronized void UnregisterFileChangeListener(FileChangeListener listener)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      ListenerData data = (ListenerData) listeners.elementAt(i);
      // Matched by identity, not equals().
      if (data.listener == listener)
      {
        listeners.removeElementAt(i);
        // Steps back so the element shifted into slot i is not skipped.
        i--;
      }
    }
    // The minimum is recomputed only when the list becomes empty; otherwise the poll period keeps
    // the old minimum even if the removed entry set it.
    if (listeners.isEmpty()) ComputeMinimumPollFrequency();
  }

  /**
   * Unregister a listener from the given file.
   * 
   * @param file
   *          filter on file to listen to
   */
  public synchronized void UnregisterFileChangeListener(
      FileChangeListener listener, File file)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      if (listeners.elementAt(i) instanceof FileChangeListenerData)
      {
        FileChangeListenerData data = (FileChangeListenerData) listeners
            .elementAt(i);
        // The file is compared by identity, so only the same File object registered earlier
        // matches, not an equal path.
        if (data.listener == listener && data.file == file)
        {
          listeners.removeElementAt(i);
          i--;
        }
      }
    }
    if (listeners.isEmpty()) ComputeMinimumPollFrequency();
  }
}
