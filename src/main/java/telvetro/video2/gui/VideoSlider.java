/*
 * A Swing slider for video playback time that keeps a long timestamp, scaled down into the int
 * units a JSlider can hold. Over the track it paints white brackets for the model's subsequences,
 * a red line for an active recording and a green bar for the part of a streamed file already
 * downloaded. The constructor sets the scale, repaints on every model notification, installs one
 * mouse listener that drags subsequence bounds, and starts a thread that polls the file length
 * until the stream is nearly loaded. getXfor and findTargetTS convert between slider units and
 * pixels inside the left and right borders.
 */
package telvetro.video2.gui;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import org.slf4j.Logger;

import lorratec.om.image.dicomTLV;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.Subsequence;
import telvetro.video2.model.VideoRecordModel;

public class VideoSlider extends JSlider
{
    private final static Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);
	/**
	 * updateSliderEndBound recomputes the loaded extent from file sizes only on every 25th call,
	 * unless the buffering checker calls it.
	 */
	public static int SLIDER_LENGTH_UPDATE_IMAGE_COUNT_INTERVAL = 25;
	/**
	 * A drag never brings from and to closer than this, so a subsequence keeps at least this
	 * length.
	 */
	public final static int MINIMAL_DURATION = 1000 * 1000; //minimal length of a subsequence, in unscaled time units
	/**
	 * Pixel margins of the track; BORDER_RIGHT also sets the green bar height (10 - 6 = 4 pixels).
	 */
	private static int BORDER_RIGHT = 10;
	private static int BORDER_LEFT = 9;
	private final static int BOTTOM_INSETS = 5;
	private int TOP_INSETS = 17;
	/**
	 * A press within this many pixels of a bound starts dragging that bound.
	 */
	private static int SENSITIVE_AREA_WIDTH = 2;
	private int sliderSizeUpdateCounter = 0;
	private TMAbstractVideoController videoController;
	/**
	 * In slider units: the last position covered by the bytes downloaded so far.
	 */
	private int currentMaxSeek;
	/**
	 * Read by the buffering checker loop and by paintAvailableContent; once true, the green bar is
	 * hidden and the checker stops.
	 */
	private boolean streamLoadingComplete = false;
	/**
	 * True between a press on a bound and the release or exit that ends the drag.
	 */
	public boolean isMovingBound = false;
    // this is needed because JSlider represents time in integers, which is too small for long recordings
    protected long timeScalingFactor = 100000L;
    protected long longValue = 0;
    
	public VideoSlider(TMAbstractVideoController launcher, long min, long max, long value)
	{
		this.videoController = launcher;
        adjustScale(min, max, value);
		launcher.getVideoRecordModel().getEventProducer().addEventListener(new IEventListener()
		{
			@Override
			public void eventReceived(Event n)
			{
				update((VideoRecordModel.Notification)n);
			}
		});
		init();
		
	}

    protected void adjustScale(long min, long max, long value)
    {
        // Example: min 0, max 10,000,000 gives a factor of 100,000 and a slider range of 0 to 100;
        // a span under 100 gives a factor of zero, and the divisions below then throw
        // ArithmeticException.
        timeScalingFactor = (max - min) / 100;
        this.setMinimum((int)(min / timeScalingFactor));
        this.setMaximum((int)(max / timeScalingFactor));
        // The overridden setValue also stores longValue, rounded down to a multiple of the factor.
        this.setValue((int)(value / timeScalingFactor));
    }
	
	public boolean updateSliderEndBound(TMAbstractVideoController videoLauncher, boolean callingFromBufferingChecker)
	{
		try
		{
			// Post-increment, so the very first call (counter 0) always recomputes.
			if(sliderSizeUpdateCounter++ % VideoSlider.SLIDER_LENGTH_UPDATE_IMAGE_COUNT_INTERVAL == 0|| callingFromBufferingChecker)
			{
				// Reads a private header field whose string is parsed as the total file size.
				dicomTLV fileSizeField = videoLauncher.getImageWindow().getDcmHeader().getLorratecPrivateTLV(0x00310000);
				if (fileSizeField != null)
				{
					double totalSize = Long.valueOf(fileSizeField.getString()).longValue();
					double currentFileLength = videoLauncher.getVideoFile().length();
					int length = this.getModel().getMaximum() - this.getModel().getMinimum();
					// Example: range 0 to 100, 3 MB of a 12 MB file on disk gives ceil(100 * 0.25)
					// = 25.
					currentMaxSeek = this.getMinimum() + (int) Math.ceil(length * (currentFileLength / totalSize));
					// Loading counts as complete once 99% of the maximum is reachable.
					streamLoadingComplete = currentMaxSeek >= this.getMaximum() * 0.99;
				} else
				{
					// Without a size field there is nothing to measure, so loading is treated as
					// complete.
					streamLoadingComplete = true;
				}
			}
			else
			{
				// Other calls reuse the cached currentMaxSeek without reading the file.
				streamLoadingComplete = currentMaxSeek  >= this.getMaximum() * 0.99;
			}
			return true;
		}
		catch(RuntimeException e)
		{
			// A RuntimeException, for example from a header or file not yet available, returns
			// false, which also ends the checker loop.
			return false; //sometimes happen before streaming is started
		}
	}
	
	private void paintAvailableContent(Graphics g)
	{
		if (!streamLoadingComplete)
		{
            g.setColor(Color.GREEN);
			int xFrom = getXfor(this.getModel().getMinimum());
			int width = getXfor(currentMaxSeek) - xFrom;
			// The bar spans from the minimum to currentMaxSeek, drawn along the top edge.
			g.fillRect(xFrom, 0, width, BORDER_RIGHT - 6);
		}
	}
	
	private void initializeBufferingCheckerThread()
	{
		Thread bufferingChecker = new Thread("VideoSliderBufferingCheck")
		{
			@Override
			public void run()
			{
				// Each pass forces a recompute, repaints, then waits 200 ms; the loop ends when
				// loading completes or the update fails.
				while(!streamLoadingComplete && updateSliderEndBound(videoController, true))
				{
					repaint();
					try
					{
						Thread.sleep(200);
					} catch (InterruptedException e)
					{
						// An interrupt is only logged, and polling continues.
						VIDEO_LOGGER.error("", e);
					}
				}
			}			
		};
		bufferingChecker.start();
	}
	
	// unlike JSlider.setValue this method will adjust slider scaling factor if new value is beyond the current maximum
    public void setLongValue(long longValue)
    {
        int val = (int)(longValue / timeScalingFactor);
        if (val > this.getMaximum())
        {
            // The old minimum is converted back to unscaled time before a new factor is chosen,
            // with the new value as both maximum and value.
            adjustScale(this.getMinimum() * timeScalingFactor, longValue, longValue);
        }
        else
        {
            this.setValue(val);
            this.longValue = longValue;
        }
    }
	
    /**
     * Overridden to store the set value accurately
     * Scaling of value is a low-level implementation issue and covered by setLongValue()
     */
	@Override
    public void setValue(int n)
    {
        // Keeps longValue consistent when callers use the int setter directly.
        longValue = n * timeScalingFactor;
        super.setValue(n);
    }
    
	public long getLongValue()
	{
        return longValue;
	}

	private void init() 
	{
		// One instance serves both listener roles so press, drag and release share the same drag
		// state.
		SubsequenceBoundariesMotionListener boundariesListener = new SubsequenceBoundariesMotionListener();
		addMouseListener(boundariesListener);
		addMouseMotionListener(boundariesListener);
		initializeBufferingCheckerThread();
	}
	
	public void update(VideoRecordModel.Notification n)
	{
		validateAndRepaint();
	}
	
	private void validateAndRepaint() 
	{
		validate();
		repaint();
	}
	
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		// Painted after the standard slider so the marks lie on top, with the green bar drawn
		// last.
		for(Subsequence s : videoController.getVideoRecordModel().getSubsequences())
		{
			paintSubsequence(s, g);
		}
		paintRecordingSequence(g);
		paintAvailableContent(g);
	}

	protected void paintRecordingSequence(Graphics g)
	{
		// A recording start above zero marks an active recording; -1 clears it.
		if (videoController.getVideoRecordModel().getRecordingStart() > 0)
		{
			int xFrom = getXfor(videoController.getVideoRecordModel().getRecordingStart() / timeScalingFactor);
			int xTo = getXfor(this.getValue());
			// Painting cancels the recording when the current position lies before its start.
			if (xTo >= xFrom)
			{
				g.setColor(Color.RED);
				g.drawLine(xFrom, getHeight() - BOTTOM_INSETS, xTo, getHeight() - BOTTOM_INSETS);
				g.drawLine(xFrom, getHeight() - BOTTOM_INSETS - 1, xTo, getHeight() - BOTTOM_INSETS - 1);
			} else
			{ // current position is before the recording start: cancel recording
				videoController.getVideoRecordModel().setRecordingStart(-1);
			}
		}
	}

	protected void paintSubsequence(Subsequence s, Graphics g)
	{
		g.setColor(Color.WHITE);
		// Each subsequence is drawn as a bracket: two vertical lines at its ends and a doubled
		// line along the bottom.
		int xFrom = getXfor(s.getFrom() / timeScalingFactor);
		int xTo = getXfor(s.getTo() / timeScalingFactor);
		g.drawLine(xFrom, TOP_INSETS, xFrom, getHeight() - BOTTOM_INSETS);
		g.drawLine(xTo, TOP_INSETS, xTo, getHeight() - BOTTOM_INSETS);
		g.drawLine(xFrom, getHeight() - BOTTOM_INSETS, xTo, getHeight() - BOTTOM_INSETS);
		g.drawLine(xFrom, getHeight() - BOTTOM_INSETS - 1, xTo, getHeight() - BOTTOM_INSETS - 1);
	}
	
	private int getXfor(long ts)
	{
		// Values outside the range are clamped to the track ends.
		if (ts > this.getMaximum())
			return getWidth() - BORDER_RIGHT;
		if (ts < this.getMinimum())
			return BORDER_LEFT;
		long realWidth = getWidth() - (BORDER_LEFT + BORDER_RIGHT);
		long delta = ts - this.getMinimum();
		int realDuration = this.getMaximum() - this.getMinimum();
		// Example: width 219 (track 200), range 0 to 100, ts 25 gives 25 * 200 / 100 + 9 = 59.
		return new Long(delta * realWidth / realDuration).intValue() + BORDER_LEFT;
	}

    // returns the timestamp for the given x position, scaled up by timeScalingFactor
	private long findTargetTS(int x)
	{
		// Callers pass x with BORDER_LEFT already removed; the result is not clamped. Example: x
		// 50 on a 200-pixel track and range 0 to 100 gives 25 times the factor.
		int realWidth = getWidth() - (BORDER_LEFT + BORDER_RIGHT);
		int realDuration = this.getMaximum() - this.getMinimum();
		int delta = (int) ((long) x * realDuration / realWidth);
		return (delta + this.getMinimum()) * timeScalingFactor;
	}

    ///////////////////////
    ///////////////////////
    // LISTENER internals
    ///////////////////////
    ///////////////////////
    
	// "boundaries" move listener must be internal class here to associate with one slider object
	// For the same reason this class is independent from other components, so it can't be abstracted
	private class SubsequenceBoundariesMotionListener implements MouseListener, MouseMotionListener
	{
		private Subsequence targetSubsequence;
		private boolean isFromBound = true;

        private void terminateMotion(MouseEvent e)
        {
            // The model is told the drag is finished before the state is reset.
            videoController.getVideoRecordModel().finalizeBoundsMove(targetSubsequence);
            isMovingBound = false;
            targetSubsequence = null;
            isFromBound = true;
        }

		private void startMotion(MotionData d)
		{
			isMovingBound = true;
			targetSubsequence = d.seq;
			isFromBound = d.isFrom;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Swallows the click that follows a drag released outside the component.
			if(isMovingBound)
				e.consume(); //"inhibit click" in case we released out of component		
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			if (isMovingBound)
				e.consume();
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if (isMovingBound)
			{
				// Leaving the component ends the drag and commits the bound.
				terminateMotion(e);
				e.consume();
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!isMovingBound)
			{
				// A nearby bound takes priority; the subsequence popup only shows when none is hit
				// and the press is the popup trigger.
				MotionData data = findNearestBoundarie(e);
				if (data != null)
				{
					startMotion(data);
					e.consume();
				}
				else if(e.isPopupTrigger())
					showPopupMenuIfRequired(e);					
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (isMovingBound)
			{
				terminateMotion(e);
				e.consume();
			}
			else if(e.isPopupTrigger()) //handles the popup for a subsequence
				showPopupMenuIfRequired(e);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if(isMovingBound)
			{
				// Subtracting BORDER_LEFT makes x relative to the track, as findTargetTS expects.
				long targetTs = findTargetTS(e.getX() - BORDER_LEFT);
				// Positions inside another subsequence are refused; for example, with to at
				// 5,000,000, from can only move to values below 4,000,000.
				if(!isWithinAnotherSubsequence(targetTs, targetSubsequence ))
				{
					if(isFromBound)
					{
						if(targetTs + MINIMAL_DURATION < targetSubsequence.getTo())
							targetSubsequence.setFrom(targetTs);
					}
					else
					{
						if(targetSubsequence.getFrom() + MINIMAL_DURATION < targetTs)
							targetSubsequence.setTo(targetTs);
					}
				}
				e.consume();				
			}					
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if (isMovingBound)
				e.consume();
		}		
	}

	private MotionData findNearestBoundarie(MouseEvent e)
	{
		// TODO this is slow method, needs improvement probably with map of x to subsequence to be computed on change events
		int x = e.getX();
		// The first match in model order wins, and a from bound is tested before the to bound of
		// the same subsequence.
		for (Subsequence s: videoController.getVideoRecordModel().getSubsequences())
		{
			int candidate = getXfor(s.getFrom() / timeScalingFactor);
			if (Math.abs(candidate - x) <= SENSITIVE_AREA_WIDTH)
				return new MotionData(s, true);
			if (Math.abs(getXfor(s.getTo() / timeScalingFactor) - x) <= SENSITIVE_AREA_WIDTH)
				return new MotionData(s, false);
		}
		return null;
	}
	
    public boolean isWithinAnotherSubsequence(long targetTs, Subsequence targetSubsequence)
    {
    	for (Subsequence s: videoController.getVideoRecordModel().getSubsequences())
    	{
    		if(!s.equals(targetSubsequence))
    		{
	    		// Both ends count as inside.
	    		if(targetTs >= s.getFrom() && targetTs <= s.getTo())
	    			return true;
    		}
    	}
    	return false;
    }
    
	public void showPopupMenuIfRequired(MouseEvent e)
	{
		long targetTs = findTargetTS(e.getX() - BORDER_LEFT);
		// The menu is offered only when a subsequence covers the clicked time.
		final Subsequence s = videoController.getVideoRecordModel().findSubsequence(targetTs);
		if(s != null)
		{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Remove subsequence from selection");
			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					videoController.getVideoRecordModel().removeSubsequence(s);
				}				
			});
			popup.add(menuItem);	    		            
			popup.show(e.getComponent(), e.getX(), e.getY());
		}		
	}
	
	/**
	 * Pairs the hit subsequence with whether its from or its to bound was hit.
	 */
	private static class MotionData
	{
		public Subsequence seq;
		public boolean isFrom = true;
		
		public MotionData(Subsequence subsequence, boolean isFrom)
		{
			this.seq = subsequence;
			this.isFrom = isFrom;
		}		
	}

	public Frame getFrame()
	{
		Container reply = this.getParent();
		// Walks up the parent chain to the nearest Frame, giving null if there is none.
		while(reply != null && !(reply instanceof Frame))
		{
			reply = reply.getParent();
		}
		return reply instanceof Frame? (Frame) reply: null;
			
	}

	public long getMaxSequence()
	{
		// Returns the largest subsequence end, or getMinimum() when no end exceeds it.
		long reply = getMinimum();
		for(Subsequence s: videoController.getVideoRecordModel().getSubsequences())
		{
			if (s.getTo() > reply)
			reply = s.getTo();
		}
		return reply;
	}

	public int getCurrentMaxSeek()
	{
		// In slider units, as set by updateSliderEndBound.
		return currentMaxSeek;
	}

    public long getTimeScalingFactor()
    {
        return timeScalingFactor;
    }

}
