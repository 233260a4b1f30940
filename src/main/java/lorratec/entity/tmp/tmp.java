/*
 * Main process class of the publisher. initialize runs the parent setup and then creates and
 * initializes the Scheduler. It next builds a TMPCManager on that same scheduler and, if an
 * execution interval is set, schedules the republishing task. Any failing step makes it return
 * false. cleanup shuts these parts down before the parent cleanup. Daily actions reach the
 * scheduler through getScheduler.
 */
package lorratec.entity.tmp;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import lorratec.awt.EntityGUI;
import lorratec.entity.tms.scheduledtasks.RepublishingScheduledTask;
import lorratec.entity.tms.tms;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/*
 * the main class for the TM-Publisher process
 */
public class tmp extends tms
{

  // the tmp scheduler
  private Scheduler scheduler = null;

  public tmp()
  {
    super("TM-Publisher", "TM-Publisher");
  }

  // the tmp cd manager
  private TMPCManager tmecManager = null;

  @Override
  protected boolean initialize(String[] args)
  {
    if (!super.initialize(args))
    {
      return false;
    }

    // Creates a scheduler in memory
    scheduler = new Scheduler();
    
    // The scheduler must be initialized before the manager, which is built on top of it.
    if (!scheduler.init())
    {
      return false;
    }

    // Creates and initializes tmecManager
    try
    {
      tmecManager = new TMPCManager(scheduler);
      tmecManager.init();
    }
    catch (Throwable e)
    {
      // Catching Throwable means even JVM errors thrown while starting the manager abort startup
      // with false.
      System_Out_Display.addSaveError(e, "tmp.startMoreThreads: error in starting TMPCManager: " + e.toString());
      return false;
    }

    // Launches the republishing scheduled task when an execution interval is set
    RepublishingScheduledTask task = RepublishingScheduledTask.getInstance();
    if (task.getExecutionInterval() > 0)
    {
      // A daemon timer does not keep the JVM alive once the other threads end.
      Timer timer = new Timer(true);
      // The task starts at once, and the interval is given in seconds, so 60 becomes 60000 ms
      // between runs.
      timer.scheduleAtFixedRate(task, 0, TimeUnit.SECONDS.toMillis(task.getExecutionInterval()));
    }
    
    return true;
  }

  @Override
  protected void cleanup()
  {
    // close everything
    if (tmecManager != null)
    {
      // These null checks are needed because initialize may have stopped before creating these
      // objects.
      tmecManager.finish();
    }

    ExtensionManager.terminateExtensions();

    if (scheduler != null)
    {
      scheduler.finish();
    }

    super.cleanup();
  }

  @Override
  protected void startTheGui()
  {
    if (thisLorratecApplication.isGraphical())
    {
      myGui = new EntityGUI(420, 150, 100, 100);
      checkVersion(myGui);
      myGui.displayGUI();
    }
  }

  public Scheduler getScheduler()
  {
    return scheduler;
  }

}
