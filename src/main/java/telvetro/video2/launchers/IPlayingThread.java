package telvetro.video2.launchers;

import java.awt.Image;

import lorratec.om.image.dicomImage;

/**
 * Contract for a video playback thread: seeking, pausing, stepping frames, speed and sequence
 * bounds, plus access to the images it produces.
 */
public interface IPlayingThread {

	public void requestSeek(long tsTarget);
	/**
	 * When the flag is true the call may return before the seek completes; check seekActive() to
	 * know when it has.
	 */
	public void requestSeek(long tsTarget, boolean dontWaitForTheSeekToFinish);
	
	/**
	 * Returns a dicomImage from the given Key
	 * 
	 * @param key
	 *            Key to access particular dicomImage object
	 * 
	 * @return Generated dicomImage object
	 */
	public dicomImage requestDicomImage(Object key);

	public dicomImage getGeneratedDicomImage();

	public Image getCurrentlyDisplayedImage();

	public boolean isPlaying();

	void requestPause();

	void requestRestart();

	void start();

	/**
	 * Ends playback; releaseResources() and kill() are separate calls for freeing files and ending
	 * the thread.
	 */
	void stopPlaying();

	/**
	 * WARNING : calling obj.wait() on the result of this method is probably a bad idea. If yes, the behavior should
	 * be specified.
	 */
	public Object getNewImageMonitor();
	
	/**
	 * Asks the thread to play the next image. 
	 * Pausing method
	 */
	public void requestNextImage();
	
	/**
	 * Asks the thread to play the prev image.
	 * Pausing method
	 */
	public void requestPrevImage();
	
	/**
	 * Timestamps here share the time base of requestSeek, getStartTime and
	 * getNearestKeyImageTimeStampFor.
	 */
	public long getCurrentImageTS();

	/**
	 * Ratio scales playback speed relative to the stream's own rate.
	 */
	public void setSpeedRatio(double ratio);
	
	/**
	 * @return the starttime offset in the original video
	 */
	public long getStartTime();

	/**
	 * @return the duration (in second.nanoseconds)
	 */
	public long getDuration();

	/**
	 * Unpauses the playing thread.
	 * Pausing method
	 */
	public void requestUnpause();
	
	public boolean allowRecordingAndExport();
	
	/**
	 * Given a timestamp, looks for the nearest key image of the library, the absolute time is returned
	 * @param timeStamp
	 * @return the nearest key image time, not guaranteed to be < timeStamp, -1 if there's no key image before the timestamp.
	 */
	public long getNearestKeyImageTimeStampFor(long timeStamp);
	
	/**
	 * @return the number of key frames decoded so far
	 */
	public int getCurrentDecodedKeyFramesCount();
	
	/**
	 * Overrides the frame rate read from the stream.
	 */
	public void forceFrameRate(double newFrameRate);

	public void setSequenceStart(long sequenceStart);

	public void setSequenceEnd(long sequenceEnd);

	/**
	 * Closes any open files and releases the resources held by the thread.
	 */
	void releaseResources();
	
	/**
	 * Kills the thread.
	 */
	void kill();

	/**
	 * Returns if the thread is in seek state
	 * @return true if in seek, false otherwise
	 */
	public boolean seekActive();
	
};
