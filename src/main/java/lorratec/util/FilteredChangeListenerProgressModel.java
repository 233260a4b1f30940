package lorratec.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class filters the updates made on a given source progress model. Change
 * notifications of the source are coalesced and forwarded at most once per
 * delay, except when the source is stopped, where they are forwarded at once.
 * All other calls are delegated to the source, returned by getProgressModel().
 * 
 */
public class FilteredChangeListenerProgressModel extends AbstractProgressModel
{
  private Timer changeListenerTimer;

  private final ProgressModel progressModel;

  /**
   * Constructor
   * 
   * @param progressModel
   *          the source
   */
  public FilteredChangeListenerProgressModel(ProgressModel progressModel)
  {
    // By default the source is forwarded at most once per 200 ms.
    this(progressModel, 200);
  }

  /**
   * Constructor
   * 
   * @param progressModel
   *          the source
   * @param delay
   *          the time delay in milliseconds between firing state change
   */
  public FilteredChangeListenerProgressModel(ProgressModel progressModel,
      int delay)
  {
    this.progressModel = progressModel;
    this.changeListenerTimer = new Timer(delay, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Skipped once stopped, because the stop notification was already forwarded directly.
        if (!progressModel.isStopped())
        {
          fireStateChanged();
        }
      }
    });
    // Single-shot: the first source change starts the timer, later changes are absorbed until it
    // fires, so at most one forward happens per delay.
    this.changeListenerTimer.setRepeats(false);
    this.changeListenerTimer.setCoalesce(true);
    progressModel.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // The stop change is forwarded at once, on the source's firing thread, not on the Swing
        // event thread.
        if (progressModel.isStopped())
        {
          FilteredChangeListenerProgressModel.this.fireStateChanged();
        }
        else if (!changeListenerTimer.isRunning())
        {
          changeListenerTimer.start();
        }
      }
    });
  }

  // progress model methods
  public void cancelAndWait()
  {
    progressModel.cancelAndWait();
  }

  public int getExtent()
  {
    return progressModel.getExtent();
  }

  public int getMaximum()
  {
    return progressModel.getMaximum();
  }

  public String getMessage()
  {
    return progressModel.getMessage();
  }

  public int getMinimum()
  {
    return progressModel.getMinimum();
  }

  public int getValue()
  {
    return progressModel.getValue();
  }

  public boolean getValueIsAdjusting()
  {
    return progressModel.getValueIsAdjusting();
  }

  public boolean isCancelable()
  {
    return progressModel.isCancelable();
  }

  public boolean isCanceled()
  {
    return progressModel.isCanceled();
  }

  public boolean isStopped()
  {
    return progressModel.isStopped();
  }

  public void setCancelable(boolean cancelable)
  {
    progressModel.setCancelable(cancelable);
  }

  public void setCanceled(boolean canceled)
  {
    progressModel.setCanceled(canceled);
  }

  public void setExtent(int newExtent)
  {
    progressModel.setExtent(newExtent);
  }

  public void setMaximum(int newMaximum)
  {
    progressModel.setMaximum(newMaximum);
  }

  public void setMessage(String message)
  {
    progressModel.setMessage(message);
  }

  public void setMinimum(int newMinimum)
  {
    progressModel.setMinimum(newMinimum);
  }

  public void setRangeProperties(int value, int extent, int min, int max,
      boolean adjusting)
  {
    progressModel.setRangeProperties(value, extent, min, max, adjusting);
  }

  public void setValue(int newValue)
  {
    progressModel.setValue(newValue);
  }

  public void setValueIsAdjusting(boolean b)
  {
    progressModel.setValueIsAdjusting(b);
  }

  /* 
   * Implements the stop method of ProgressModel<br>
   * Just do progressModel.stop() => then the source model listener will dispertch isStopped to listener and rethrow
   * a stateChanged on this Model.
   */
  @Override
  public void stop()
  {
    // Not forwarded here; the source's change listener sees isStopped() and forwards the change at
    // once.
    progressModel.stop();  
  }

  /**
   * @return the progressModel
   */
  public ProgressModel getProgressModel()
  {
    return progressModel;
  }
}
