/*
 * A background thread, started by its own constructor, that every ten minutes runs a garbage
 * collection and checks whether a periodic restart is due. The timing is kept in static fields, so
 * every instance shares it. The first check records the start time and reads the gap, and later
 * checks restart the tool once the gap has passed. Setting status to STOP ends the loop when the
 * current sleep ends.
 */
package lorratec.entity.tmpTool;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Date;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class tmpToolManager extends Thread
{
  static private final Logger LOGGER 
      = LoggerFactory.getInstance().getDefaultLogger();
  
  static final int STOP   = 1 ;
  static final int NORMAL = 2 ; 
  static int status = tmpToolManager.NORMAL ;
  /**
   * For example, gapBetweenReboot "24" gives 86,400,000 ms and "1.5" gives 5,400,000 ms; the
   * float-to-int cast clamps to Integer.MAX_VALUE, about 596 hours.
   */
  static int rebootGap = 3600000 ; // in milliseconds, recomputed from gapBetweenReboot (hours)
  static boolean     checkReboot                 = false ;
  static long        lastReboot                  = -1    ;
  static long dateT = 0;

  private tmpTool 	     tool;

  /** Constructor. */
  protected tmpToolManager( tmpTool tool )
  {
    super("tmpToolManager");
    System_Out_Display.addMsg("TMPToolMAnager started");
    dateT = new Date().getTime();

    this.tool = tool;
    // The thread starts as soon as it is constructed; calling start again would throw
    // IllegalThreadStateException.
    start();
  }

  public void run()
  {
    while
      (status
    != STOP)          // Main manager loop :
    {
      checkMaximumSize();
      System.gc();        // Garbage collection
      checkReboot();       // Reboots if the periodic reboot is due
      if (LOGGER.isDebugEnabled())
      {
	System_Out_Display.addMsg("Verifying memory ... " );
      }
      try
      {
        // Wait ten minutes before the next check
	sleep(600000);
      }
      catch	(Exception e){
	// An interrupted or failed sleep is logged and the loop goes on, so only status ends the
	// thread.
	System_Out_Display.addSaveError("TMSManager.run: error in sleeping TMSManager : " + e.toString() );
      }
            
    }
  }

  private void checkReboot()
  {
    boolean rebootPeriodically = 
      thisLorratecApplication.getBooleanProperty("rebootPeriodically",
                                                true);
    // If periodic reboots are off at the first check, nothing is set up; turning them on later
    // sets things up at the next check.
    if   ((lastReboot == -1)  && rebootPeriodically )
    {
      // parseFloat throws on a missing or non-numeric value, and nothing in this method catches
      // it.
      float gapHours = Float.parseFloat(thisLorratecApplication.getProperties("gapBetweenReboot"));
      rebootGap = (int)(3600000.0f * gapHours);
      checkReboot = true;
      // Time is counted from this first check, and with the ten-minute sleep the restart can come
      // up to ten minutes after lastReboot plus rebootGap.
      lastReboot = new Date().getTime();
    }
    else // Already initialised: reboot once the gap has elapsed
    if (checkReboot  && rebootPeriodically)
    {
      long now = new Date().getTime();
      if (now > lastReboot+rebootGap)
      {
        LOGGER.info("----- Reboot periodically -----");
        reboot();
      }
    }
  }
  
  private void reboot()
  {
    tool.setRestartAfterExiting( true );
    tool.closeApplication();
  }
  
  /***************************************************************
   **************************** PRIVATE **************************
   ***************************************************************/
  
  // Intentionally empty
  private synchronized void checkMaximumSize()
  {
  }
}
