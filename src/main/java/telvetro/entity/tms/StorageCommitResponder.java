/*
 * Queues storage-commitment request files, recognised by the case-insensitive name prefix
 * STORAGE_COMMIT, and answers them from a background loop thread rather than in treatRequest. The
 * loop starts in the constructor. Each pass it checks every queued file old enough, removes those
 * answered or past the failure deadline, and then sleeps. The queue is a list guarded by its own
 * monitor and shared with an online-info table model. A "Check now" popup action notifies the
 * separate timeSynchro monitor to end the sleep early. The three timing values come from dynamic
 * application properties and are reread after they change.
 */
package telvetro.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.entity.tms.ServiceClassResponder;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.entity.tms.StorageCommitRspGenerator;
import lorratec.extension.Extension;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class StorageCommitResponder extends ServiceClassResponder implements Extension {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger SC_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STORAGE_COMMIT);


  /**
   * Static, so every instance shares it and init creates it only once.
   */
  private static Thread myThread = null;
  private String myIndex = null;
  /**
   * Started in the constructor, so each instance runs its own loop whether or not init is called.
   */
  private StorageCommitResponderLoop rspThread = new StorageCommitResponderLoop();
  private StorageCommitmentResponderOnlineInfoTableModel onlineInfoTableModel = new StorageCommitmentResponderOnlineInfoTableModel();
  /**
   * Request file paths awaiting an answer: added by treatRequest, removed only by the loop, with
   * all mutation done while holding this list's lock.
   */
  private final List<String> requests = new ArrayList<String>();
  /**
   * Monitor the loop sleeps on between passes; notifying it cuts the sleep short.
   */
  private final Object timeSynchro = new Object();

  public StorageCommitResponder() {
    rspThread.start();
  }

  protected boolean isInScope(String fileName) {
    File f = new File(fileName);
    return isStorageCommit(f);
  }

  /**
   * Tests only the last path component, e.g. "storage_commit_5.dcm" upper-cases to a match.
   */
  public static boolean isStorageCommit(File f) {
    String requestName = f.getName();
    String requestNameUp = requestName.toUpperCase();
    return requestNameUp.startsWith("STORAGE_COMMIT");
  }


  /**
   * Only queues the file; the response and onRequestFinished happen later in the loop.
   */
  protected void treatRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {

    synchronized (requests) {
      requests.add(fileName);
    }

    // The header is parsed and dumped only when debug logging is on.
    if (SC_LOGGER.isDebugEnabled()) {
      SC_LOGGER.debug("--------------------REQUEST--------------------------------------------------------");
      dicomFileManager dfm = new dicomFileManager(fileName);
      String [] s = dfm.getDicomHeader().toStrings();
      for (String value:s){
        SC_LOGGER.debug("dicomHeader dump: {}",value);
      }
      SC_LOGGER.debug("----------------------------------------------------------------------------");
    }

    // Lets the online-info table show the new row.
    onlineInfoTableModel.fireTableDataChanged();
  }

  public boolean setIndex(String index) {
    myIndex = index;
    return true;
  }

  public boolean loadExtension(Map<String, String> args) {
    // Stub
    return true;
  }

  public boolean init(String[] args) {
    if (myThread == null) {
      myThread = new Thread(this, "StorageCommitResponder");
    }
    if (!myThread.isAlive()) {
      myThread.start();
    }
    // Stub
    return true;
  }

  public boolean finish() {
    // Stub
    return true;
  }

  public Object execute(Object command) {
    // Stub
    return null;
  }

  public String getIndex() {
    return myIndex;
  }

  /**
   * Returns true without touching the queue, so a queued request keeps being processed.
   */
  protected boolean abortRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {
    return true;
  }

  private class StorageCommitResponderLoop extends Thread {

    /**
     * Defaults in milliseconds: 15 s minimum file age before the first check, 15 s between passes,
     * 60 s of file age before a failure answer is sent.
     */
    long wait = 15 * 1000;
    long retry = 15 * 1000;
    long failAfter = 60 * 1000;

    /**
     * Cleared by property-change listeners so the next pass rereads the durations.
     */
    private boolean propertiesLoaded = false;

    public StorageCommitResponderLoop() {
      OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new StorageCommitmentResponderOnlineInfo());

      ArrayList<String> propertiesToListen = new ArrayList<String>();
      propertiesToListen.add("storageCommitWaitBeforeTreatment");
      propertiesToListen.add("storageCommitRetryEvery");
      propertiesToListen.add("storageCommitFailAfter");

      PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertiesToListen);
      IEventListener eventListener = new IEventListener() {
        public void eventReceived(Event event) {
          propertiesLoaded = false;
        }
      };

      propertiesChangeListener.addEventListener(eventListener);
      thisLorratecApplication.registerDynamicProperty("storageCommitWaitBeforeTreatment");
      thisLorratecApplication.registerDynamicProperty("storageCommitRetryEvery");
      thisLorratecApplication.registerDynamicProperty("storageCommitFailAfter");
    }

    /**
     * If a property is missing or malformed, the error is logged. Values assigned before the
     * failing one are kept, later ones keep their previous value, and the flag is still set, so no
     * reread happens until the next change.
     */
    private void loadProperties() {
      if (propertiesLoaded)
        return;

      try {
        wait = thisLorratecApplication.getDurationProperty("storageCommitWaitBeforeTreatment");
        retry = thisLorratecApplication.getDurationProperty("storageCommitRetryEvery");
        failAfter = thisLorratecApplication.getDurationProperty("storageCommitFailAfter");
      } catch (LorratecProperties.PropertyNumberFormatException e) {
        LOGGER.error("Check variables storageCommitWaitBeforeTreatment, storageCommitRetryEvery and storageCommitFailAfter: " + e);
      } catch (LorratecProperties.NoSuchPropertyException e) {
        LOGGER.error("Check variables storageCommitWaitBeforeTreatment, storageCommitRetryEvery and storageCommitFailAfter: " + e);
      }

      propertiesLoaded = true;

      ArrayList<String> propertiesToListen = new ArrayList<String>();
      propertiesToListen.add("storageCommitWaitBeforeTreatment");
      propertiesToListen.add("storageCommitRetryEvery");
      propertiesToListen.add("storageCommitFailAfter");

      PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertiesToListen);
      IEventListener eventListener = new IEventListener() {
        public void eventReceived(Event event) {
          propertiesLoaded = false;
        }
      };

      propertiesChangeListener.addEventListener(eventListener);
      thisLorratecApplication.registerDynamicProperty("storageCommitWaitBeforeTreatment");
      thisLorratecApplication.registerDynamicProperty("storageCommitRetryEvery");
      thisLorratecApplication.registerDynamicProperty("storageCommitFailAfter");

    }

    public void run() {
      while (true) {
        try {
          synchronized (requests) {
            // Finished requests are collected and removed after the loop, since removing from the
            // list during the for-each would throw ConcurrentModificationException.
            List<String> toRemove = new ArrayList<String>();
            for (String fileName : requests) {

              // Called per request but does nothing after the first load until a change clears the
              // flag.
              loadProperties();

              long fileDate = new File(fileName).lastModified();

              // Age is measured from the file's last-modified time. Example: modified at T with
              // wait 15000, it is first checked on the first pass at or after T+15 s.
              if (Calendar.getInstance().getTimeInMillis() >= fileDate + wait) {
                SC_LOGGER.info("Check storage for " + fileName);
                boolean success;
                try {
                  success = new StorageCommitRspGenerator(fileName).generateResponse();
                } catch (Exception ex) {
                  SC_LOGGER.error("Failed to check storage for " + fileName, ex);
                  success = false;
                }
                if (success) {
                  SC_LOGGER.info("Storage SUCCESS for " + fileName + ": message was sent");
                  toRemove.add(fileName);
                  backupRequestFileName(fileName);
                  onRequestFinished(fileName);
                } else if (Calendar.getInstance().getTimeInMillis() >= fileDate + failAfter) {
                  SC_LOGGER.warn("Storage FAILED for " + fileName + ": sending message");
                  StorageCommitRspGenerator rspGenerator = new StorageCommitRspGenerator(fileName);
                  // This second generator is told to send the answer even though storage checks
                  // failed.
                  rspGenerator.setSendIfFailures(true);
                  try {
                    rspGenerator.generateResponse();
                  } catch (Exception ex) {
                    SC_LOGGER.error("Failed to send failure message for " + fileName, ex);
                  }
                  // Removed even if sending the failure answer threw, so it is not retried.
                  toRemove.add(fileName);
                  backupRequestFileName(fileName);
                  onRequestFinished(fileName);
                }
              } else {
                SC_LOGGER.info("Wait before first treatment of " + fileName);
              }

            }
            for (String fileName : toRemove) {
              requests.remove(fileName);
            }
            if (!toRemove.isEmpty()) {
              onlineInfoTableModel.fireTableDataChanged();
            }
          }
        } catch (Throwable e) {
          LOGGER.error("Failed to treat Storage Commit request", e);
        }
        try {
          synchronized (timeSynchro) {
            // Sleeps retry milliseconds, or less if "Check now" notifies while the loop is waiting
            // here.
            timeSynchro.wait(retry);
          }
        } catch (Throwable e) {
          LOGGER.error("Failure in Storage Commit process", e);
        }
      }
    }
  }

  
  /**
   * In dev mode, copies the request file into a BackupSorageCommit directory next to its parent directory.
   * @param fileName 
   */
  public void backupRequestFileName(String fileName) {

    // Dev mode only. The target is a sibling of the request's parent: "/data/in/sc/req" is copied
    // to "/data/in/BackupSorageCommit/req". The mkdir result is not checked, so an existing
    // directory is fine.
    if (thisLorratecApplication.isDevModeEnabled()) {
      File dir = new File(new File(fileName).getParentFile().getParent(), "BackupSorageCommit");
      dir.mkdir();

      try {
        FileUtilities.copyFile(fileName, new File(dir, new File(fileName).getName()).getPath());
      } catch (IOException e) {
        LOGGER.error("Failed to copy file", e);
      } catch (InterruptedException e) {
        LOGGER.error("Failed to copy file", e);
      }
    }
  }

  public class StorageCommitmentResponderOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

    public StorageCommitmentResponderOnlineInfo() {
    }

    /**
     * Path where info should be inserted.
     *
     * @return in the established format
     */
    public Vector getPath() {
      return VectorUtilities.newVector("Lorratec");
    }

    /**
     * Receives the name of the info in the format in the path
     *
     * @return String containing the name
     */
    public String getName() {
      return "DicomStorageCommitment";
    }

    /**
     * The model to really show the info (remember to create a model with generics)
     *
     * @return a child of AbstractTableModel
     * @see javax.swing.table.AbstractTableModel
     */
    public TableModel getTableModel() {
      // Returns the instance's shared model, which reads the live request queue.
      return onlineInfoTableModel;
    }

    /**
     * The order of the columns
     *
     * @return null or an int[] with n position for the column and n-as index the column
     */
    public int[] getColumnWidth() {
      return null;
    }

    /**
     * Selection is ignored; the single action wakes the loop for every queued request.
     */
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
      JPopupMenu menu = new JPopupMenu();

      menu.add(new StorageCommitResponderExecuteNowAction());

      return menu;
    }
  }

  public class StorageCommitmentResponderOnlineInfoTableModel extends AbstractTableModel {

    public StorageCommitmentResponderOnlineInfoTableModel() {
    }

    public int getColumnCount() {
      return 3;
    }

    public int getRowCount() {
      return requests.size();
    }

    /**
     * Rows follow the queue order. Columns are the file name, the last-modified time in the
     * default locale's date-time format, and the absolute path. Any other column gives "Error".
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
      String request = requests.get(rowIndex);
      File file = new File(request);

      switch (columnIndex) {
        case 0:
          return file.getName();
        case 1:
          return DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
        case 2:
          return file.getAbsolutePath();
      }
      return "Error";
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "Name";
        case 1:
          return "File Date";
        case 2:
          return "Path";
      }
      return "Error";
    }
  }

  public class StorageCommitResponderExecuteNowAction extends AbstractAction {

    public StorageCommitResponderExecuteNowAction() {
      super("Check now");
    }

    public void actionPerformed(ActionEvent e) {
      synchronized (timeSynchro) {
        // Wakes the loop so the next pass runs now. The minimum-age rule still applies, so files
        // younger than wait are not checked yet.
        timeSynchro.notify();
      }
    }
  }
}
