package telvetro.video2.threads;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.utils.VideoUtils;

/**
 * This player never plays: run only logs and returns. It still gives frame count, duration and
 * snapshots of the displayed image.
 */
public class MJPEGPlayingThread extends AbstractPlayingThread {
	
	private long frameTimeInMicro = 333333L;
	private int numberOfFrames = 1;
	private int currentFrameIndex = 0;
	
	/** the monitor on which the caller will wait for its image to be generated and written
	 *  - specified by 'requestDicomImage'...*/
	private Object dicomImageMonitor; 
	
	private Object monitor = new Object(); 
	
	private int lastFrameIndex = 0;
	

	
	/** the file being played*/
	private File videoFile;
	
	/**
	 * Create a new MJPEG player, this will initialize itself
	 * @param mjpegDicomFile
	 * @param displayDimension
	 * @param tmAbstractLauncher
	 * @param silentMode
	 */
	public MJPEGPlayingThread(File mjpegDicomFile, Dimension displayDimension, 
			TMAbstractVideoController tmAbstractLauncher, boolean silentMode) {
		super(silentMode);
		
		this.videoFile = mjpegDicomFile;
			
		//We initialize MJPEGThread
		RandomAccessFile raf = null;
		try {
			raf = new SentinelRandomAccessFile(mjpegDicomFile, "r");
		} catch (FileNotFoundException e1) {
			System_Out_Display.addSaveError("MJPEGPlayingThread.initialize - file not found "+e1.getMessage());
		}

		
		// number of frames tag, used to compute the last frame index
		dicomTLV t = dicomHeader.findATLV(0x280008, raf);
		
		if(t != null){
			// Indices are zero-based, so the last index is the frame count minus one.
			lastFrameIndex = t.getInt() - 1;
		}else{
			lastFrameIndex = 16;
		}
		
		//Then We find the frame time (in ms)
		try {
			// The header value is in milliseconds and is stored in microseconds: 40 ms gives
			// 40000. A missing or unparsable tag uses the fallback.
			frameTimeInMicro = (long) ( Double.valueOf(dicomHeader
					.findATLV(0x181063, raf).getString()) * 1000);
		} catch (NumberFormatException | NullPointerException exc) {
			frameTimeInMicro = 33333;
		}

		// Then We find the number of frames (for NM)
		try {
			numberOfFrames = dicomHeader.findATLV(0x280008, raf).getInt();
		} catch (NumberFormatException | NullPointerException exc) {
			numberOfFrames = 1;
		}
		
		// need to init the controller
		this.controller = tmAbstractLauncher;
		
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {}
		}	
	}

	@Override 
	public long getCurrentImageTS() {
		// Time is derived from the frame index: frame 3 at 40000 µs per frame gives 120000.
		return currentFrameIndex * frameTimeInMicro;
	}
	
	@Override
	public dicomImage requestDicomImage(Object dicomImageMonitor) {
		this.dicomImageMonitor = dicomImageMonitor;
		
		// no ambiguity: MJPEG video never playing...
		if(this.isPlaying()){
			requestPause();
			return null;
		}else{
			makeDicomImage();
			return getGeneratedDicomImage();
		}
	}

	private void makeDicomImage() {
		// The caller's monitor is notified only when a displayed image exists to convert.
		if (currentlyDisplayedImage != null) {
			generatedDicomImage = ImageUtilities.createDicomImage(VideoUtils.toBufferedImage(currentlyDisplayedImage),
					null, ImageUtilities.SnapshotTarget.DICOM_IMAGE, false);
			synchronized (dicomImageMonitor) {
				dicomImageMonitor.notify();
			}
		}
	}
	
	@Override
	public void requestRestart() {
		synchronized( monitor){
			monitor.notify();
		}
	}
	@Override
	public void requestUnpause() {
		synchronized( monitor){
			monitor.notify();
		}
	}
	
	
	@Override
	public void requestNextImage() {
		//We switch the requestNext boolean field
		this.isRequestingNextImage = true; 
		
		//If the player is paused we notify the thread (to trigger image changing)
		if(! this.isPlayerRunning){
			synchronized( monitor){
				monitor.notify();
			}
		}	
	}

	@Override
	public void requestPrevImage() {
		// A previous-image request is only recorded while paused.
		if(! this.isPlayerRunning ){
			this.isRequestingPreviousImage = true;
			synchronized(this.monitor){
				monitor.notify();
			}
		}
	}

	
	@Override
	public void run() {
		System_Out_Display.addSaveError("Video: try playing with MJPEGPlayingThread which is not supported anymore for file: "+videoFile.getAbsolutePath());
		return;	
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public boolean allowRecordingAndExport() {
		return false;
	}

	/**
	 * Seeking is not supported with MJPEG
	 */
	@Override
	public void requestSeek(long requestSeek, boolean pausedRequest) {
		return ;
	}
	
	/**
	 * No overriding done with MJPEG
	 */
	@Override
	public long getNearestKeyImageTimeStampFor(long timestamp) {
		return timestamp;
	}

	@Override
	public int getCurrentDecodedKeyFramesCount() {
		return numberOfFrames;
	}

	@Override
	public long getDuration() {
		// A single frame counts as a still image with zero duration.
		if(numberOfFrames == 1){
			return 0;
		}else{
			// e.g. 10 frames at 40000 µs gives 400000 µs.
			return numberOfFrames*frameTimeInMicro;
		}
	}

	@Override
	public void stopPlaying() {
		//nothing
	}

	@Override
	public IVideoPicture getNextKeyPicture(int nbPicturesToSkip) {
		//nothing
		return null;
	}

	@Override
	public IVideoPicture getNextPicture(int nbPicturesToSkip) {
		//nothing
		return null;
	}

	@Override
	public void setSequenceStart(long sequenceStart) {
		this.sequenceStart = sequenceStart;
	}

	@Override
	public void setSequenceEnd(long sequenceEnd) {
		this.sequenceEnd = sequenceEnd;
	}

	@Override
	public void releaseResources() {
		// there is nothing besides the Reference to the image...
	}

	@Override
	protected void waitForTermination() {
		// there is nothing at the moment we could wait for...
	}

	@Override
	public boolean seekActive() {
		return false;
	}
	

	
}
