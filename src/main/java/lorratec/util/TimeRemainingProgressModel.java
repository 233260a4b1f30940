/*
 * Wraps a ProgressModel, forwarding range, value, cancel and stop calls to it unchanged, and
 * rewrites only getMessage to add a remaining-time text. Change events from the wrapped model are
 * fired again to this model's listeners, so views listening here refresh whenever the wrapped
 * model changes. The remaining time is kept in a field that a TaskDurationHelper callback writes.
 * computeMessage reads that field each time the message is asked for, and it shows a placeholder
 * until a positive value has arrived.
 */
package lorratec.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeRemainingProgressModel extends AbstractProgressModel
{
	protected TaskDurationHelper durationHelper;

    private final ProgressModel progressModel;

    /**
     * -1 means no estimate yet; computeMessage treats any value <= 0 the same way and shows the
     * placeholder instead of a duration.
     */
    protected long remainingTime = -1;
    private final boolean isHtmlMessage;
		
	/**
	 * Compute the remaining time of the objectProgress
	 * @param progressModel the ProgressBar
	 */
	public TimeRemainingProgressModel(final ProgressModel progressModel)
	{
		// Runs the two-argument constructor first with HTML messages on, so the wrapped model and
		// the relay listener are set up before the helper is created. Only this constructor
		// creates a durationHelper; a model built with the two-argument constructor alone keeps
		// remainingTime at -1 and always shows the placeholder.
		this(progressModel, true);		
		
		durationHelper = new TaskDurationHelper(progressModel,
			new TaskDurationHelper.TaskDurationHelperListner()
			{
				@Override
				public void updateRemainingTime(long remaningTime)
				{
					// Stores the helper's latest estimate; the next getMessage call picks it up,
					// since the message is computed on demand and not cached.
					TimeRemainingProgressModel.this.remainingTime = remaningTime;
				}
			});
	}

    public TimeRemainingProgressModel(final ProgressModel progressModel, boolean isHtmlMessage)
    {
        this.progressModel = progressModel;
        this.isHtmlMessage = isHtmlMessage;
        // Relays each change of the wrapped model to this model's own listeners.
        progressModel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                fireStateChanged();
            }
        });
    }

    @Override
    public void cancelAndWait()
    {
        progressModel.cancelAndWait();
    }

    @Override
    public int getExtent()
    {
        return progressModel.getExtent();
    }

    @Override
    public int getMaximum()
    {
        return progressModel.getMaximum();
    }

    private String computeMessage(final String message)
	{
        String ret;
		// No positive estimate yet, so no duration text can be formatted.
		if(remainingTime <= 0)
		{
            // In HTML mode a null message becomes an empty string before the translated
            // placeholder line is added.
            if(isHtmlMessage)
            {
                ret = "<html>" + (message != null ? message : "") + "<br>" +
                        Language.translate("Computing remaining time...")+"</html>";
            }
            else
            {
                // In plain mode the message gets trailing spaces in place of a duration.
                ret = message + "          ";
            }
		}
		else
        {
            // A positive estimate is turned into text by TaskDurationHelper.getLongDurationString.
            final String timeMsg = TaskDurationHelper.getLongDurationString(remainingTime);
            if(isHtmlMessage)
            {
                // The duration goes on its own line, and that line is kept from wrapping.
                ret = "<html>" + message +"<br><span style='white-space: nowrap'>"+timeMsg+"<span></html>";
            }
            else
            {
                ret = message + "(" + timeMsg + ")";
            }
        }
        return ret;
	}

    @Override
    public String getMessage()
    {
        // The wrapped message is decorated on each call. For example, "Export" in HTML mode with
        // no estimate gives "<html>Export<br>Computing remaining time...</html>", with the
        // placeholder translated.
        return computeMessage(progressModel.getMessage());
    }

    @Override
    public int getMinimum()
    {
        return progressModel.getMinimum();
    }

    @Override
    public int getValue()
    {
        return progressModel.getValue();
    }

    @Override
    public boolean getValueIsAdjusting()
    {
        return progressModel.getValueIsAdjusting();
    }

    @Override
    public boolean isCancelable()
    {
        return progressModel.isCancelable();
    }

    @Override
    public boolean isCanceled()
    {
        return progressModel.isCanceled();
    }

    @Override
    public boolean isStopped()
    {
        return progressModel.isStopped();
    }

    @Override
    public void setCancelable(boolean cancelable)
    {
        progressModel.setCancelable(cancelable);
    }

    @Override
    public void setCanceled(boolean canceled)
    {
        progressModel.setCanceled(canceled);
    }

    @Override
    public void setExtent(int newExtent)
    {
        progressModel.setExtent(newExtent);
    }

    @Override
    public void setMaximum(int newMaximum)
    {
        progressModel.setMaximum(newMaximum);
    }

    @Override
    public void setMessage(String message)
    {
        progressModel.setMessage(message);
    }

    @Override
    public void setMinimum(int newMinimum)
    {
        progressModel.setMinimum(newMinimum);
    }

    @Override
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
    {
        progressModel.setRangeProperties(value, extent, min, max, adjusting);
    }

    @Override
    public void setValue(int newValue)
    {
        progressModel.setValue(newValue);
    }

    @Override
    public void setValueIsAdjusting(boolean b)
    {
        progressModel.setValueIsAdjusting(b);
    }

    @Override
    public void stop()
    {
        progressModel.stop();
    }

}
