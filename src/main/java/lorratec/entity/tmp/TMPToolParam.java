package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.entity.tmpTool.TMPToolInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

/*
 * Describe a tmp tool
 */
public class TMPToolParam
{
  /**
   * Shared logger; used only when the watchdog is enabled and the tool is declared unreachable.
   */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public TMPToolParam() {
    super();
    
    // -1 means the down-time check is off; it stays -1 when the property is missing or not a
    // number.
    maxDownTime = -1;
    
    try
    {
      // nb of minutes during which there is a connection error
      // after this delay, emergency message must be issued
      maxDownTime = thisLorratecApplication.getIntProperty("maxTmpToolDownTime");
    }
    catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e)
    {
      // if maxDownTime has not been defined, or it does not have a correct value, then
      // it is considered as not used
      System_Out_Display.addSaveError(e);
    }
  }
  
  public String lorratecName = null;
  public TMPToolInterface toolInterface = null;
  /**
   * Public state fields are read and written directly by the owning code; only the down-time
   * fields below are guarded by synchronization.
   */
  public int state = 3;
  public String urlPathSource = null;
  public String urlPathDestination = null;
  public int nbErroneousConnections = 0;
  
  // note: this field belongs to the inner logic of TMPToolParam, and should not be
  // directly manipulated from the outside
  private int maxDownTime;
  /**
   * Ensures each outage raises one emergency and one matching clear, not one per failed
   * connection.
   */
  private boolean isEmergencyReported = false;
  
  /*
   * Each time a connection to this tool works fine, then there should not be any time left
   */
  public synchronized void onConnectionSucceeded() {
    // Resetting the deadline means the next failure starts a fresh down-time window.
    connectionTimeoutDate = null;
    
    // A clear is sent only if an emergency was raised, so a tool that never went down produces no
    // notification.
    if ( isEmergencyReported ) {
      String msg = "TMP can connect TMPTool again";
      if(WatchdogManager.getInstance().isEnabled()) {
        WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "publication_unavailable", lorratecName, msg);
      } else {
        System_Out_Display.removeEmergency("TMPToolDown," + lorratecName, msg);
      }
      isEmergencyReported = false;
    }
  }

  /**
   * Deadline after which a still-failing tool is reported; null while connections succeed or
   * before the first failure.
   */
  public Calendar connectionTimeoutDate = null;
  
  /*
   * Each time a connection to this tool does not work fine, then there should be some time left
   */
  public synchronized void onConnectionFailed() {
    // With maxDownTime of 0 or -1, failures never raise an emergency.
    if ( maxDownTime > 0 ) {
      if ( connectionTimeoutDate == null ) {
        // The first failure only arms the deadline. For example, a failure at 10:00 with
        // maxDownTime 15 means the first report comes from a failure after 10:15.
        connectionTimeoutDate = Calendar.getInstance();
        connectionTimeoutDate.add(Calendar.MINUTE, maxDownTime);
      } else if ( !isEmergencyReported && connectionTimeoutDate.before(Calendar.getInstance()) ) {
        String error = "TMP cannot connect TMPTool " + lorratecName;
        if(WatchdogManager.getInstance().isEnabled()) {
          LOGGER.error(error);
          WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_unavailable", lorratecName, error);
        } else {
          System_Out_Display.addEmergency("TMPToolDown," + lorratecName, error);
        }
        // Set after notifying so later failures in the same outage are silent until
        // onConnectionSucceeded clears it.
        isEmergencyReported = true;
      }
    }
  }
  
  public static final int MAX_NB_ERRONEOUS_CONNECTIONS = 2;
}
