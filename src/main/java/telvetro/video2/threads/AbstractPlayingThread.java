package telvetro.video2.threads;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Image;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import lorratec.om.image.dicomImage;

import telvetro.video2.launchers.IPlayingThread;
import telvetro.video2.launchers.TMAbstractVideoController;

/**
 * Abstract base for video playing threads.
 */
public abstract class AbstractPlayingThread extends Thread implements IPlayingThread{

	/**
	 * The different possible outcomes when a video image is requested
	 */
	public enum DecodeResult {
		/**
		 * IMAGE_OK means a picture is available; the other values say why none is shown.
		 */
		IMAGE_OK,
		SKIP_DISPLAY,
		NO_DATA,
		END_OF_DATA,
		END_OF_SEQUENCE,
		BEYOND_END_OF_SEQUENCE,
		NOT_FOUND
	}
	
	// by experience for the main application we use BGR24 so we can directly display the images 
	// with the standard swing/awt panel...if more sophisticated graphics are to be envisaged this should be extended to RGB24...
	public static final IPixelFormat.Type USED_PIXELFORMAT_TYPE_BGR24 = IPixelFormat.Type.BGR24;
	
	/** the launcher (mainly used in subclasses for call back and such)*/
	protected TMAbstractVideoController controller = null; 	
	
	/**
	 * flag set to true if this player is currently playing
	 */
	protected boolean isPlayerRunning = false;
	
	/** the timestamp of the last node decoded in the last round*/
	protected long lastTimestamp = 0;
	/** the image currently displayed*/
	protected Image currentlyDisplayedImage;
	/** the last generated DICOM image*/
	protected dicomImage generatedDicomImage;
	
	/** set when the next image is requested */
	protected boolean isRequestingNextImage = false; 
	/** set when the previous image is requested */
	protected boolean isRequestingPreviousImage = false; 
	
	// the next are used back and forth when execution the Playing part...
	/**
	 * (tentative) speed ratio
	 * 1 = normal, 2 = 2* the normal speed, 0.5 = 1/2* the normal speed
	 */
	protected double speedRatio = 1;
	/**
	 * Is the player in silent mode? (no useless prints on console)
	 */
	protected boolean silentMode = false;	
	
	/** The monitor enabling notifying new images*/
	private Object newImageMonitor = new Object();
	
	/** Scheduled executor managing behavior of long awaiting play action*/
	protected ScheduledExecutorService timer; 
	
	/**
	 * Forced frame rate used by the player to decode and display frames.
	 * forcedFrameRate is not used when this member is Double.MIN_VALUE
	 */
	protected double forcedFrameRate = Double.MIN_VALUE;
	/**
	 * Frame rate actually used to decode and display frames.
	 */
	protected double usedFrameRate;
	
	/**
	 * Beginning of the playing sequence
	 */
	protected long sequenceStart = Long.MIN_VALUE;
	
	/**
	 * End of the playing sequence
	 */
	protected long sequenceEnd = Long.MAX_VALUE;
	
	
	
	/**
	 * Create a playing thread
	 * @param silentMode
	 */
	public AbstractPlayingThread(boolean silentMode){
		this.silentMode = silentMode;
		
		// generate thread with specific name
		ThreadFactory namedThreadFactory = new ThreadFactory()
		{
			@Override public Thread newThread(Runnable r)
			{
				return new Thread(r, "Video player");
			}
		};					
		timer = Executors.newSingleThreadScheduledExecutor(namedThreadFactory);	 
	}

	protected void setLauncher(TMAbstractVideoController player) {
		this.controller = player;
	}

	public TMAbstractVideoController getLauncher() {
		return controller;
	}
	
	public boolean isPlaying() {
		return isPlayerRunning;
	}
	
	
	public dicomImage getGeneratedDicomImage() {
		return generatedDicomImage;
	}

	
	public Image getCurrentlyDisplayedImage() {
		return currentlyDisplayedImage;
	}

	protected boolean isRequestingNextImage() {
		return isRequestingNextImage;
	}

	protected boolean isRequestingPreviousImage() {
		return isRequestingPreviousImage;
	}
	
	public double getSpeedRatio(){
		return speedRatio;
	}

	/**
	 * Method to be called to set currently displayed image from the outside,
	 * e.g. when the viewer is resized and is not running.
	 * Threads waiting on the new image monitor are notified.
	 *  
	 * @param anImage the new image set
	 */
	public void setCurrentlyDisplayedImage(Image anImage){
		// A null image is ignored, so waiters are woken only when a real image is set.
		if(anImage != null){
			this.currentlyDisplayedImage = anImage;
			synchronized(newImageMonitor){
				newImageMonitor.notifyAll();
			}
		}
	}

	
	public Object getNewImageMonitor() {
		return newImageMonitor;
	}
	
	@Override
	public void requestPause() {
		this.stopPlaying();
	}
	
	public abstract void stopPlaying();

	public abstract IVideoPicture getNextKeyPicture(int nbPicturesToSkip);
	public abstract IVideoPicture getNextPicture(int nbPicturesToSkip);
	
	/**
	 * @return the current frame rate in s-1
	 */
	public double getUsedFrameRate() {
		return usedFrameRate;
	}

	public abstract void setSequenceStart(long sequenceStart);
	public abstract void setSequenceEnd(long sequenceEnd);
	
	@Override
	public void setSpeedRatio(double speedRatio) {
		this.speedRatio = speedRatio;
	}
	/**
	 * Require the player to play at the required frame rate
	 * @param frameRate
	 */
	public void forceFrameRate(double frameRate) {
		// Takes effect at once on the used rate; the unforced marker is Double.MIN_VALUE, the
		// smallest positive double, not a negative number.
		forcedFrameRate  = frameRate;
		usedFrameRate = frameRate;
	}

	@Override
	public void kill() {
		// Playback is stopped and resources released before the caller blocks waiting for the
		// thread to end.
		this.stopPlaying();
		this.releaseResources();
		this.waitForTermination();
	}
	
	/**
	 * Called when the killer (GUI) thread must wait for the playing thread to be shutdown
	 */
	protected abstract void waitForTermination();
	
	/**
	 * Requests a seek
	 * @param requestSeek time to seek at
	 */
	public void requestSeek(long requestSeek) {
		// A plain seek is treated as not issued while paused.
		this.requestSeek(requestSeek, false);
	}
}
