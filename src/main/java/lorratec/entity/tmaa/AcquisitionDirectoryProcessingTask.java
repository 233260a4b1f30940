package lorratec.entity.tmaa;

import java.util.TimerTask;

/**
* This class in only used to schedule the listener
*
*/
final class AcquisitionDirectoryProcessingTask extends TimerTask
{

    private final AcquisitionDirectoryListener associatedListener;
    private boolean restart = true;

    /**
     * Constructor
     * 
     * @param listener the listener whose files are processed
     */
    AcquisitionDirectoryProcessingTask(AcquisitionDirectoryListener listener)
    {
        associatedListener = listener;
    }

    /**
     * Restarts even when processFiles throws, unless the task was cancelled.
     */
    @Override
    public void run()
    {
        try
        {
            associatedListener.processFiles();
        }
        finally
        {
            if (restart)
            {
                // Re-schedule task
                associatedListener.start();
            }
        }
    }

    /**
     * Override the task's cancel method : disable rescheduling
     */
    @Override
    public boolean cancel()
    {
        restart = false;
        return super.cancel();
    }
}
