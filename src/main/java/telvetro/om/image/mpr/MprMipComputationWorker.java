/*
 * Runs the slice filter's pixel computation on a low-priority SwingWorker thread and passes the
 * result to a listener when it finishes. start stores the filter, listener, cancel monitor,
 * progress model and a fallback raster, then launches the worker. construct records its own thread
 * so that cancel and waitFinished can interrupt it and join it. Changes to the progress model are
 * forwarded as MipProgressEvents.
 */
package telvetro.om.image.mpr;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.SwingWorker;
import lorratec.om.image.PixelRaster;
import lorratec.util.ICancelMonitor;
import lorratec.util.System_Out_Display;

import telvetro.om.image.mpr.events.MipProgressEvent;

public class MprMipComputationWorker extends SwingWorker<PixelRaster>
{
  private Thread thread = null;
  private boolean isCanceled = false;
  private MprImageWindowSliceFilter filter;
  private MprImageWindowSliceFilter.IImageDataListener listener;
  private BoundedRangeModel progressModel;
  private ICancelMonitor cancelMonitor;
  private PixelRaster pixelRaster;

  @Override
  public PixelRaster construct()
  {
    // Recorded so that cancel and waitFinished can target this thread; it is cleared in the
    // finally block.
    thread = Thread.currentThread();

    // A cancel that arrives before the computation starts yields a null result.
    if (isCanceled)
      return null;

    try
    {
      thread.setPriority(Thread.MIN_PRIORITY);
      ICancelMonitor myCancelMonitor = new ICancelMonitor()
      {
        @Override
        public boolean isCancelable()
        {
          return true;
        }

        @Override
        public boolean isCanceled()
        {
          // Thread.interrupted also clears the interrupt flag; the external monitor can report
          // cancellation as well.
          return Thread.interrupted() || (cancelMonitor != null && cancelMonitor.isCanceled());
        }

        @Override
        public void setCancelable(boolean cancelable)
        {
          // not used here
        }
      };
      // When no model is given, a 0 to 100 range is used.
      if (progressModel == null)
        progressModel = new DefaultBoundedRangeModel(0, 0, 0, 100);
      // Each value change is sent as an event carrying the minimum, maximum and value.
      progressModel.addChangeListener(new ChangeListener()
      {
        @Override
        public void stateChanged(ChangeEvent e)
        {
          filter.getEventProducer().fireEvent(new MipProgressEvent(filter, progressModel.getMinimum(), progressModel.getMaximum(), progressModel.getValue()));
        }
      });
      PixelRaster imagePixelData = filter.getImagePixelData(myCancelMonitor, progressModel);

      synchronized (this)
      {
        // Wakes any thread waiting on this worker's monitor.
        notifyAll();
      }

      return imagePixelData;
    }
    finally
    {
      synchronized (this)
      {
        thread = null;
      }
    }
  }

  public void cancel()
  {
    Thread thread = this.thread;

    // Called from the worker thread itself it returns at once, because joining its own thread
    // would never end.
    if (Thread.currentThread() == this.thread)
      return;

    // Sets the flag, interrupts the worker, then blocks until its thread ends.
    isCanceled = true;
    interrupt();

    waitFinished();
  }

  public void waitFinished()
  {
    Thread thread = this.thread;

    if (Thread.currentThread() == this.thread)
      return;

    // A null thread means the computation has not started or has already ended, so there is
    // nothing to join.
    if (this.thread != null)
    {
      try
      {
        this.thread.join();
      }
      catch (InterruptedException e)
      {
        System_Out_Display.addSaveError(e);
      }
      catch (NullPointerException npe)
      {
        // the worker thread may have been reset in the meantime
      }
    }
  }

  @Override
  public void finished()
  {
    super.finished();

    // A null result, for example after a cancel, falls back to the raster given at start when
    // there is one.
    if (getValue() == null && pixelRaster != null)
      listener.onImageDataAvailable(pixelRaster, 2, 2);
    else
      listener.onImageDataAvailable(getValue(), 2, 2);
  }

  public void start(MprImageWindowSliceFilter filter, MprImageWindowSliceFilter.IImageDataListener listener, ICancelMonitor cancelMonitor, BoundedRangeModel progressModel,
      PixelRaster pixelRaster)
  {
    this.filter = filter;
    this.listener = listener;
    this.progressModel = progressModel;
    this.cancelMonitor = cancelMonitor;
    this.pixelRaster = pixelRaster;
    isCanceled = false;

    super.start();
  }
}
