package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;

/**
 * This class is used to lock a file within a virtual machine (not read/write
 * locks care).
 */
public class FileLock
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Class to keep the relation between thread and file.
   */
  private static class Lock
  {
    private Thread thread;
    private File fileLocked;
    private boolean isNotified;

    /**
     * Creates a lock that will then used to be put in the allLocks Hashtable.
     * Save the current thread and the file Locked.
     * 
     * @param thread
     * @param fileToLock
     */
    public Lock(Thread thread, File fileToLock)
    {
      this.thread = thread;
      this.fileLocked = fileToLock;
    }

    /**
     * Notify the lock, update the notifier status of the lock.
     */
    public synchronized void doNotify()
    {
      isNotified = true;
      notify();
    }

    /**
     * Returns true if lock notified
     * 
     * @return
     */
    public boolean isNotified()
    {
      return isNotified;
    }

    /**
     * @return Thread thread has locked on the file.
     */
    public Thread getThread()
    {
      return thread;
    }

    /**
     * @return File file locked by the thread.
     */
    public File getFileLocked()
    {
      return fileLocked;
    }

    public String toString()
    {
      return fileLocked + " - Thread" + thread
          + (isNotified ? " already notified" : " not notified yet");
    }
  }

  /**
   * Singleton : Current running instance of the FileLock manager.
   */
  private static FileLock runningInstance = null;

  /**
   * All locks hastable containing all current locks, keys are files
   */
  Hashtable allLocks = new Hashtable();

  /**
   * Vector containing all threads that wait for locking (used when unlocking
   * file) contains only Lock instance (but accepted in a vector.
   */
  Vector threadsWaitingForLock = new Vector();

  /**
   * Sets the time out for locking a file maximum seconds to waits before
   * displays an error message
   */
  private int errorTimeout = 600;

  /**
   * @return FileLock instance.
   */
  public static synchronized FileLock getInstance()
  {
    // Created lazily; the method is synchronized, so two first callers cannot create two
    // instances.
    if (runningInstance == null)
    {
      runningInstance = new FileLock();
    }
    return runningInstance;
  }

  /**
   * Sets the time out for locking a file maximum seconds to wait before displays
   * an error message
   */
  public void setMaxTimeOut(int maxTimeOutInSeconds)
  {
    // -1 and 0 are accepted; any value of 0 or less makes lockFile skip waiting altogether.
    if (maxTimeOutInSeconds < -1)
    {
      throw new IllegalArgumentException("timeout not valid ("
          + maxTimeOutInSeconds + ")");
    }
    this.errorTimeout = maxTimeOutInSeconds;
  }

  /**
   * Locks a file, remembers that the given file is locked by this thread
   * (Thread.currentThread()) if file already locked, waits for the file to be
   * unlock by the thread that locks it.
   * 
   * @param fileToLock
   *          File locked.
   * @return true once the lock is obtained.
   * @throws IllegalArgumentException
   *           when file is null throws an IllegalArgumenException
   * @throws InterruptedException
   */
  public boolean lockFile(File fileToLock) throws InterruptedException,
      IllegalArgumentException
  {
    if (fileToLock == null)
    {
      throw new IllegalArgumentException("File to lock may not be NULL");
    }
    File canonicalFile = null;
    try
    {
      // Keys are canonical paths, so different spellings of the same file share one lock.
      canonicalFile = new File(fileToLock.getCanonicalPath());
    }
    catch (Throwable t)
    {
      throw new IllegalArgumentException(
          "Impossible to get the canonical path for file [" + fileToLock + "]");
    }
    Lock lock = new Lock(Thread.currentThread(), canonicalFile);
    if (LOGGER.isDebugEnabled()) System_Out_Display
        .addSaveMsg("FileLock: requesting lock on (" + lock + ")");
    boolean mustWait = false;
    // The request's monitor is held from the busy check until wait(), so an unlock that finds this
    // request cannot call doNotify() before the wait starts and be lost.
    synchronized (lock)
    {
      synchronized (allLocks)
      {
        mustWait = allLocks.get(canonicalFile) != null;
        // Queued while allLocks is held, so an unlock cannot come between the busy check and the
        // queueing and miss this request.
        if (mustWait)
        {
          synchronized (threadsWaitingForLock)
          {
            threadsWaitingForLock.addElement(lock);
          }
        }
      }
      if (mustWait)
      {
        if (LOGGER.isDebugEnabled()) System_Out_Display
            .addSaveMsg("FileLock:  lock (" + lock + ") must wait");
        // With a timeout of 0 or less there is no wait at all, and a busy file is taken at once.
        if (errorTimeout > 0)
        {
          // A single wait; once the timeout expires without notification, the thread goes on and
          // takes the lock anyway.
          lock.wait(errorTimeout * 1000);
          if (!lock.isNotified())
          {
            String error = "FileLock.lockFile: Maximum wait time reached :"
                + errorTimeout + " seconds on file " + fileToLock;
            if (WatchdogManager.getInstance().isEnabled())
            {
              LOGGER.error(error);
              WatchdogManagerHelper.notifyTaskFailed(
                  WatchdogManager.getInstance(),
                  "system_check", "lock-file-"
                      + fileToLock.getAbsolutePath(), error);
            }
            else
            {
              System_Out_Display.addEmergency(error);
            }
          }
        }
        // Reached after the timeout, or at once when the timeout is 0 or less; in both cases the
        // lock is taken even though the owner never released it.
        if (!lock.isNotified())
        {
          System_Out_Display
              .addSaveError("In this version, don't wait forever. Release the lock");
        }
        synchronized (threadsWaitingForLock)
        {
          threadsWaitingForLock.removeElement(lock);
        }
      }
    }
    synchronized (allLocks)
    {
      if (LOGGER.isDebugEnabled()) System_Out_Display
          .addSaveMsg("FileLock: locked obtained on (" + lock + ")");
      // Overwrites any current owner, so after a timeout two threads may both believe they hold
      // the file.
      allLocks.put(canonicalFile, lock);
    }
    return true;
  }

  /**
   * Unlock the given file, enables every threads that may wait for this file to
   * be unlocked.
   * 
   * @param fileToUnlock
   *          File to unlock
   * @throws IllegalArgumentException
   *           when file is null or its canonical path can't be obtained
   */
  public void unlockFile(File fileToUnlock) throws IllegalArgumentException
  {
    if (fileToUnlock == null)
    {
      throw new IllegalArgumentException("File to unlock may not be NULL");
    }
    File canonicalFile = null;
    try
    {
      canonicalFile = new File(fileToUnlock.getCanonicalPath());
    }
    catch (Throwable t)
    {
      throw new IllegalArgumentException(
          "Impossible to get the canonical path for file [" + fileToUnlock
              + "]");
    }
    synchronized (allLocks)
    {
      Lock lock = (Lock) allLocks.get(canonicalFile);
      if (lock == null)
      {
        System_Out_Display.addSaveError(new Exception(),
            "No lock found for the file [" + fileToUnlock + "]");
      }
      // Removal happens even if no lock was found, and it does not check that the caller is the
      // thread that locked the file.
      allLocks.remove(canonicalFile);
      if (LOGGER.isDebugEnabled()) System_Out_Display
          .addSaveMsg("FileLock: locked removed on (" + lock + ")");
      Lock threadWaitingForLocking = null;
      synchronized (threadsWaitingForLock)
      {
        // Only the first waiter for this file, in request order, is woken; the others stay queued
        // for later unlocks.
        for (int i = 0; i < threadsWaitingForLock.size(); i++)
        {
          Lock l = (Lock) threadsWaitingForLock.elementAt(i);
          if (l.getFileLocked().equals(canonicalFile))
          {
            threadWaitingForLocking = l;
            threadsWaitingForLock.removeElementAt(i);
            break;
          }
        }
      }
      if (threadWaitingForLocking != null)
      {
        if (LOGGER.isDebugEnabled()) System_Out_Display
            .addSaveMsg("FileLock: after removing (" + lock
                + "), waking up (" + threadWaitingForLocking + ")");
        // The woken waiter is recorded as owner here, so a new request made before it runs again
        // finds the file busy.
        allLocks.put(canonicalFile, threadWaitingForLocking);
        threadWaitingForLocking.doNotify();
      }
    }
  }

  /**
   * Returns the object status => all files locked and all threads waiting for a
   * lock.
   */
  public String dump()
  {
    // Each section is taken under its own lock separately, so the two parts may not match a single
    // moment.
    String result = "FILES:";
    synchronized (allLocks)
    {
      Enumeration files = allLocks.keys();
      while (files.hasMoreElements())
      {
        result += "[" + allLocks.get(files.nextElement()) + "]";
      }
    }
    result += ", THREADS WAITING:";
    synchronized (threadsWaitingForLock)
    {
      for (int i = 0; i < threadsWaitingForLock.size(); i++)
      {
        result += "[" + threadsWaitingForLock.elementAt(i) + "]";
      }
    }
    return result;
  }
}
