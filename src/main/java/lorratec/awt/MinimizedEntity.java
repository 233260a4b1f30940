/*
 * Lazily creates the single minimize handler for the application and tracks whether its frame is
 * hidden. getInstance tries once. It does so only when the "minimizeToTray" property is set or the
 * TMR commander asks to start minimized or to show small EPR windows. It prefers the tray variant
 * and falls back to the restore-button window for TMR-or-bigger instances. Subclasses hide and
 * restore the frame through setMinimized and free their own UI in deactivate.
 */
package lorratec.awt;

import javax.swing.JFrame;

import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public abstract class MinimizedEntity
{
  /**
   * Stays null when minimizing is off, or when creation failed outside TMR.
   */
  private static MinimizedEntity instance = null;
  /**
   * Set before the attempt, so a disabled or failed creation is never retried and later calls
   * return the stored result, possibly null.
   */
  private static boolean created = false;
  private JFrame appFrame = null;
  private boolean minimized = false;

  public static MinimizedEntity getInstance()
  {
    synchronized( MinimizedEntity.class )
    {
      if( (instance == null) && !created )
      {
        created = true;
        if( thisLorratecApplication.getBooleanProperty("minimizeToTray", false) || TMRCommander.startMinimized() || TMRCommander.showSmallEPRWindows() )
        {
          JFrame frame = thisLorratecApplication.getReferenceFrame();
          try
          {
            // appFrame is assigned only after the constructor returns. setMinimized dereferences
            // it, so it works once getInstance has finished.
            instance = new MinimizeToTray(frame);
          }
          catch( Throwable e )
          {
            // In tmr and bigger, fall back to the restore button window
            if( thisLorratecApplication.isCurrentInstanceTMRorBigger() )
            {
              instance = new MinimizedEntityButton(frame);
            }
            else
            {
              // Outside TMR the failure is only logged, and no handler exists.
              System_Out_Display.addSaveError( e, "MinimizedEntity - error occurred while trying to minimize do tray: " + e.getMessage() );
            }
          }
          if( instance != null )
          {
            instance.appFrame = frame;
          }
        }
      }
    }
    return instance;
  }

  public void setMinimized( boolean val )
  {
    minimized = val;
    appFrame.setVisible(!val);
    if( !val )
    {
      // Clears only the ICONIFIED bit, so ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH and the
      // window comes back maximized.
      if( (appFrame.getExtendedState() & JFrame.ICONIFIED) != 0 )
      {
        appFrame.setExtendedState( appFrame.getExtendedState() & ~JFrame.ICONIFIED );
      }
      appFrame.toFront();
      appFrame.requestFocus();
    }
  }

  public boolean isMinimized()
  {
    return minimized;
  }

  protected JFrame getApplicationFrame()
  {
    return appFrame;
  }

  public void closeApplication()
  {
    // The handler's UI is released first. If the frame does not implement ITmrRestoreCompanion,
    // nothing further is closed.
    deactivate();
    if( appFrame instanceof ITmrRestoreCompanion )
    {
      ((ITmrRestoreCompanion)appFrame).closeApplication();
    }
  }

  protected void finalize() throws Throwable
  {
    deactivate();
    super.finalize();
  }

  public abstract void deactivate();

  public interface ITmrRestoreCompanion
  {
    void closeApplication();
  }
}
