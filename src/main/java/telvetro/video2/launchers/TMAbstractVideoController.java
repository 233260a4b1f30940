package telvetro.video2.launchers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.model.VideoRecordModel;
import telvetro.video2.threads.MJPEGPlayingThread;
import telvetro.video2.threads.PlayingThread;
import telvetro.video2.utils.VideoPlayingTools;
import telvetro.video2.utils.VideoUtils;

/**
 * Base class of the video controllers, which open a video and drive its
 * playing thread.
 */
public abstract class TMAbstractVideoController {
	
	/**
	 * Dedicated video logger
	 */
	private static final Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);

	/**
	 * 
	 * The {@link Event} class that is fired when a new image has been set
	 */
	public class UpdateEvent extends Event<TMAbstractVideoController> {

		private static final long serialVersionUID = 1L;
		
		public UpdateEvent() {
			super(TMAbstractVideoController.this);
		}
	};
	
	public class ControlEvent extends Event<TMAbstractVideoController> {

		private static final long serialVersionUID = 1L;
		
		public ControlEvent() {
			super(TMAbstractVideoController.this);
		}
	};
	
	protected IContainer container = null;
	protected IStreamCoder videoCoder = null;// the video coder of the current
												// container
	protected int videoStreamId = -1;// the video stream id of the current
										// container
	protected File src;// the video source file
	private VideoRecordModel videoRecordModel;
	protected IVideoResampler resampler = null;
	private Dimension maxVideoSize;// the max display size (for multiscreen
									// layout for example)
	
	/**
	 * this value is set in
	 * {@link TMAbstractVideoController#findVideoStream(String)}, it is the
	 * default display aspect ratio (dar), i.e. 4:3 or 16:9.
	 */
	private IRational displayAspectRatio;
	
	/**
	 * This attribute is usually the absolute path (or id) to the dicom file.
	 */
	protected String containerIdentifier;
	/**
	 * the dicom header of the "dicom mpeg2 file", can be null in the case of
	 * other extensions, i.e. AVI, MPG, MPEG, etc
	 */
	private dicomHeader dh;
	private boolean silentMode = false;
	private boolean isReady = false;
	private IPlayingThread playingThread = null;
	private DefaultEventProducer eventProducer;
	private VideoImageWindow imageWindow;
	private IVideoPicture currentImage;
	protected double forcedFrameRate = Double.MIN_VALUE;
	protected boolean loopModeActive = false;
	protected boolean subSequenceModeActive = false;
	protected long sequenceStart = Long.MIN_VALUE;
	protected long sequenceEnd = Long.MAX_VALUE;
	protected boolean endOfDataReached = false;

	/**
	 * Constructor.
	 */
	protected TMAbstractVideoController(final File file, final Dimension maxVideoSize, final dicomHeader dh, final boolean silentMode) {
		this.src = file;
		this.silentMode = silentMode;
		this.eventProducer = new DefaultEventProducer();
		this.maxVideoSize = maxVideoSize;
		this.containerIdentifier = file.getAbsolutePath();
		this.dh = dh;
		setVideoRecordModel(new VideoRecordModel());		
	}
	
	public File getSrc() {
		return this.src;
	}

	/**
	 * Sets up this {@link TMAbstractVideoController} to be able to return
	 * images and frames.
	 */
	public void setup() throws DataFormatException, TryTranscodingException {
		// The container has to be opened first, because init reads its streams. A controller
		// without a container (the MJPEG one) leaves it null, and then play() takes the MJPEG path
		// instead.
		this.openContainer();
		// init the controller
		if (this.container != null) {
			this.init(containerIdentifier);
		}
	}
	
	/**
	 * This method is defined here to be overriden in subclasses.
	 * @throws TryTranscodingException 
	 */
	protected abstract void openContainer() throws TryTranscodingException;
	
	public void doFileCloseOperations() {
	}
	
	public void jumpToTimeMicro(final long time) {
		// Clearing the flag stops a later unpause() from restarting the video and throwing away
		// this seek.
		endOfDataReached = false;
		getPlayingThread().requestSeek(time);
	}
	
	public dicomImage getDicomImage() {
		// Each call gets its own monitor. When the playing thread cannot return an image at once,
		// this call waits until that monitor is notified and then reads the generated image. If
		// the wait is interrupted, it still reads whatever image was generated.
		final Object dicomImageMonitor = new Object();
		dicomImage img = getPlayingThread().requestDicomImage(dicomImageMonitor);
		if (img == null) {
			try {
				synchronized(dicomImageMonitor) {
					dicomImageMonitor.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			img = getPlayingThread().getGeneratedDicomImage();
		}
		return img;
	}
	
	public BufferedImage getBufferedImage() {
		BufferedImage bi = null;
		if (currentImage != null) {
			// A converter is built on every call, sized to the current picture. The result is null
			// when no image has been set yet or when the conversion rejects the picture.
			IConverter converter = ConverterFactory.createConverter("XUGGLER-BGR-24", currentImage.getPixelType(),
					currentImage.getWidth(), currentImage.getHeight());
			try {
				bi = converter.toImage(currentImage);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return bi;
	}
	
	/**
	 * Opens this {@link TMAbstractVideoController} from a {@link String}
	 * indentifier.
	 * 
	 * @throws DataFormatException
	 */
	private void init(final String containerName) throws DataFormatException {
		// display video information
		GetContainerInfo.printInfo(container, containerName);
		containerIdentifier = containerName;
		// call a method to find the STREAM that is video.
		findVideoStream(containerName);
		convertIfNeeded();// converts to BGR24 if necessary
		// This flag is set only after the video stream has been found and any resampler built.
		// Until then, the width and height getters return -1.
		isReady = true;
	}
	
	/**
	 * Returns true if this {@link TMAbstractVideoController} is playing (the
	 * passed {@link PlayingThread} is playing).
	 * 
	 * @return true if this {@link TMAbstractVideoController} is playing
	 * @see {@link PlayingThread}
	 */
	public boolean isPlaying() {
		return getPlayingThread().isPlaying();
	}

	/**
	 * Pauses this {@link TMAbstractVideoController}, fire an
	 * {@link ControlEvent}.
	 */
	public void pause() {
		getPlayingThread().requestPause();
		this.eventProducer.fireEvent(new ControlEvent());
	}
    
	/**
	 * Returns the duration in microseconds. If it is a video made with
	 * Lorratec2's recorder, this duration will be read in the file's header.
	 * 
	 * @return
	 */
    public long getDuration() {
        long duration = VideoPlayingTools.getDurationFromHeader(imageWindow);
        // no value in the header: use the container's duration, or else the
        // playing thread's one
        if (duration <= 0) {
            if (container != null) {
                duration = container.getDuration();
            } else if (playingThread != null) {
                duration = playingThread.getDuration();
            }
        }
        return duration;
    }


	public long getFullFileDuration() {
        // implemented in the same way as {@link getDuration()}, subclasses may override it
	    return getDuration();
	}
	
	/**
	 * Returns the startTime in microseconds.
	 * 
	 * @return
	 */
	public long getStartTime() {
		// This needs play() to have created the playing thread first.
		return this.playingThread.getStartTime();
	}

	/**
	 * Returns the endTime in microseconds, i.e. the start time plus the
	 * duration.
	 * 
	 * @return
	 */
	public long getEndTime() {
		return this.getStartTime() + this.playingThread.getDuration();
	}

	/**
	 * Unpauses this {@link TMAbstractVideoController}, fire a
	 * {@link ControlEvent}.
	 */
	public void unpause() {
		// Once the end of data has been reached, unpausing starts again from the start of the
		// sub-sequence or of the video, instead of resuming at the last frame.
		if (this.endOfDataReached) {
			this.endOfDataReached = false;
			this.restart();
		}
		getPlayingThread().requestUnpause();
		this.eventProducer.fireEvent(new ControlEvent());
	}

	/**
	 * Restarts this {@link TMAbstractVideoController}.
	 */
	public void restart() {
		if (subSequenceModeActive) {
			getPlayingThread().requestSeek(sequenceStart, true);
		} else {
			getPlayingThread().requestSeek(getPlayingThread().getStartTime(), true);
		}
	}

	/**
	 * Starts playing this {@link TMAbstractVideoController}.
	 */
	public void play() {
		// With no container, the file is first checked for a DICOM photo, to decide whether it can
		// be played as it is or must be extracted first.
		if (container == null) {
			boolean isValidDicomFile = true;
			RandomAccessFile raf = null;
			try {
				raf = new SentinelRandomAccessFile(this.src, "r");
				if (dicomHeader.getPhoto(raf) == null) {
					isValidDicomFile = false;
				}
			} catch (FileNotFoundException e) {
				VIDEO_LOGGER.error("file not found: " + e.getMessage());
				isValidDicomFile = false;
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e) {
					// the file was only opened to check if it's a valid Dicom file
				}
			}

			// Both branches start the same kind of thread. The other branch first swaps src for
			// the file returned by PlayerFactory.extract, and keeps the old src if extraction
			// throws.
			if (isValidDicomFile) {
				this.setPlayingThread(new MJPEGPlayingThread(this.src, this.maxVideoSize, this, this.silentMode));
				// The sequence bounds are pushed only after the thread has been set, because
				// updateThreadSequence does nothing while the thread is null.
				updateThreadSequence(this.subSequenceModeActive);
				getPlayingThread().start();
			} else {
				try {
					this.src = PlayerFactory.extract(this.src);
				} catch (IOException e) {
					VIDEO_LOGGER.error("Play() - I/O exception: " + e.getMessage());
				}
				this.setPlayingThread(new MJPEGPlayingThread(this.src, this.maxVideoSize, this, this.silentMode));
				updateThreadSequence(this.subSequenceModeActive);
				getPlayingThread().start();
			}
		} else {
			PlayingThread pthread = new PlayingThread(container, containerIdentifier, videoStreamId, videoCoder,
					resampler, this, this.silentMode);
			// Double.MIN_VALUE marks "no forced rate", so only a rate set through
			// frameRateAdjusted is forwarded.
			if (this.forcedFrameRate > Double.MIN_VALUE) {
				pthread.forceFrameRate(this.forcedFrameRate);
			}
			this.setPlayingThread(pthread);
			updateThreadSequence(this.subSequenceModeActive);
			pthread.start();
		}
	}

	/**
	 * Reads the streams of the container to find the video stream, opens its
	 * {@link IStreamCoder} for decoding and adapts the maximum video size to
	 * the size of the video.
	 */
	private void findVideoStream(final String filename) throws DataFormatException {
		// go through the containers streams looking for a video stream
		int numStreams = container.getNumStreams(); // number of streams in the
												// container
		videoCoder = null; // video stream coder (not default)
		IStreamCoder coder = null; // stream coder (default)
		for (int i = 0; i < numStreams; i++) {
			IStream stream = container.getStream(i); // get a stream form the
													// container
			coder = stream.getStreamCoder(); // get this stream's coder
			// Only the first video stream is used; any later ones are ignored.
			if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
				// we've found the video stream
				videoStreamId = i;
				videoCoder = coder;
				// decode with the "mpeg" decoding codec
				videoCoder.setCodec(ICodec.findDecodingCodecByName("mpeg"));
				try {
					// If this fails, the aspect ratio stays unset and falls back to the storage
					// ratio further down.
					displayAspectRatio = VideoUtils.getDisplayAspectRatio(filename, i);
				} catch (Exception e) {
					VIDEO_LOGGER.error("Impossible to extract the display aspect ratio from the file " + filename
							+ ": " + e);
				}
				break;
			}
		}
		// if we did not go find a correct video stream
		if (videoStreamId == -1) {
			throw new DataFormatException("could not find video stream in container: " + filename + " format: "
					+ container.getContainerFormat().getInputFormatLongName() + " ("
					+ container.getContainerFormat().getInputFormatShortName() + ")");
		}
		// try to open the video stream for decoding
		if (videoCoder.open() < 0) {
			throw new RuntimeException("could not open video decoder for container: " + filename);
		}

		// A factor of 1 keeps the native size when the video fits.
		double factor = 1;
		// video size
		int storageWidth = videoCoder.getWidth();
		int storageHeight = videoCoder.getHeight();
		IRational storageAspectRatio = IRational.make(storageWidth, storageHeight);

		if (displayAspectRatio == null) {
			displayAspectRatio = storageAspectRatio;
		}

		VIDEO_LOGGER.info("Video: size " + storageWidth + "x" + storageHeight + " (a/r: " + storageAspectRatio
				+ "), pixel aspect ratio: " + displayAspectRatio.divide(storageAspectRatio) + " (dar: "
				+ displayAspectRatio + "), pixel type " + videoCoder.getPixelType() + ", frame rate "
				+ videoCoder.getFrameRate());

		// maxVideoSize is changed in place, so the caller's Dimension ends up holding the scaled
		// video size. For example, a 1920x1080 video with a 960x720 maximum is only too wide: the
		// factor is 0.5 and the size becomes 960x540. A video smaller than the maximum shrinks the
		// maximum down to the video size.
		if (maxVideoSize != null) {
			// adapt to the maximum video size specified if any
			boolean isTooHeight = storageHeight > maxVideoSize.height;
			boolean isTooWidth = storageWidth > maxVideoSize.width;
			double h_factor = -1;
			double w_factor = -1;
			if (isTooHeight) {
				h_factor = new Double(maxVideoSize.height) / new Double(storageHeight);
				factor = h_factor;
			}
			if (isTooWidth) {
				w_factor = new Double(maxVideoSize.width) / new Double(storageWidth);
				// When both sides are too large, the smaller factor wins so that both dimensions
				// fit.
				if (factor > 0) {
					if (w_factor < factor) {
						factor = w_factor;
					}
				} else {
					factor = w_factor;
				}
			}
			double newWidth = storageWidth * factor;
			double newHeight = storageHeight * factor;
			maxVideoSize.setSize(newWidth, newHeight);
		}
	}

	/**
	 * For further image manipulation in the SEC it is important to have a
	 * standard pixel type in BGR24 to convert the image to {@link BufferedImage
	 * }
	 * 
	 */
	private void convertIfNeeded() {
		// A resampler is built only when the pixel format differs from BGR24. Otherwise it stays
		// null and is passed to the playing thread as it is.
		if (videoCoder.getPixelType() != PlayingThread.USED_PIXELFORMAT_TYPE_BGR24) {
			// the videoCoder pixel format does not match the converted picture
			// pixel format; we must convert it
			resampler = IVideoResampler.make(640, 480, PlayingThread.USED_PIXELFORMAT_TYPE_BGR24,
					videoCoder.getWidth(), videoCoder.getHeight(), videoCoder.getPixelType());

			if (resampler == null) {
				throw new RuntimeException("could not create color space resampler for: " + containerIdentifier);
			}
		}
	}

	/**
	 * Returns the width.
	 * 
	 * @return the width
	 */
	public int getVideoWidth() {
		if (isReady) {
			return videoCoder.getWidth();
		}
		return -1;
	}

	/**
	 * Returns the height.
	 * 
	 * @return the height
	 */
	public int getVideoHeight() {
		if (isReady) {
			// height computed from the width and the display aspect ratio
			return (videoCoder.getWidth() * displayAspectRatio.getDenominator() / displayAspectRatio.getNumerator());
		}

		return -1;
	}


	/**
	 * Stops the playing thread, closes the container and deletes the video
	 * file if it is a temporary one.
	 */
	public void terminate() {
		if (VIDEO_LOGGER.isDebugEnabled()) {
			VIDEO_LOGGER.debug("Terminating video");
		}
		// The thread is killed before the container it reads from is closed.
		if (playingThread != null) {
			playingThread.kill();
			playingThread = null;
		}
		if (container != null) {
			container.close();
		}
		try {
			if (getVideoFile() != null) {
				String tmpDir = System.getProperty("java.io.tempdir") != null ? System.getProperty("java.io.tempdir") : "";
				// a temporary video file of the cache, or a file of the
				// temporary directory that is not a .tme file, is deleted
				if ((VideoUtils.isTempVideoFile(this.getVideoFile()) && this.isFileInCache(this.getVideoFile()))
						|| (!tmpDir.isEmpty() && !this.getVideoFile().getAbsolutePath().isEmpty() &&this.getVideoFile().getAbsolutePath().startsWith(tmpDir) && !this.getVideoFile().getName().endsWith(".tme"))) {
					getVideoFile().delete();
				}
				// otherwise we just remove the reference to the file
				else {
					// After this, getVideoFile() returns null.
					this.src = null;
				}
			}
		} catch (Exception e) {
			VIDEO_LOGGER.error("Error", e);
		}
		if (VIDEO_LOGGER.isDebugEnabled()) {
			VIDEO_LOGGER.debug("Video playing terminated");
		}
	}
	
	/**
	 * check if the file is a cached temp file
	 * @param f The file to check
	 * @return True if the file is in the Cache directory; false otherwise.
	 */
	private boolean isFileInCache(final File f) {
		String cacheDirectory = thisLorratecApplication.getProperties("localHeaderPath");
		if (!StringUtils.isEmpty(cacheDirectory)) {
			try {
				// The trailing separator stops a sibling directory with the same prefix from
				// matching, for example "cache2" when the cache is "cache".
				String cache = new File(cacheDirectory).getCanonicalPath() + File.separator;
				return f.getCanonicalPath().startsWith(cache);
			} catch (IOException e) {
				VIDEO_LOGGER.error("Impossible to check if the file {} is in the cache {}", f, cacheDirectory, e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the new image and the monitor lock.
	 */
	public Object getNewImageMonitor() {
		return getPlayingThread().getNewImageMonitor();
	}

	/**
	 * Calls the next image to {@link PlayingThread}.
	 */
	public void nextImage() {
		getPlayingThread().requestNextImage();
	}

	/**
	 * Calls the previous image to {@link PlayingThread}.
	 */
	public void previousImage() {
		getPlayingThread().requestPrevImage();
	}

	/**
	 * Returns the dicom header
	 * 
	 * @return the dicom header
	 */
	public dicomHeader getDicomHeader() {
		return this.dh;
	}

	/**
	 * Returns the preview of the video
	 * 
	 * @return {@link dicomImage} the dicom image of the video
	 */
	public dicomImage getPreview() {
		return this.getDicomImage();
	}

	/**
	 * Returns the eventProducer
	 * 
	 * @return eventProducer
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * @param eventProducer
	 *            the eventProducer to set
	 */
	public void setEventProducer(final DefaultEventProducer eventProducer) {
		this.eventProducer = eventProducer;
	}

	/**
	 * @param image
	 */
	public void setImage(final IVideoPicture image) {
		currentImage = image;
		this.eventProducer.fireEvent(new UpdateEvent());
	}
	
	/**
	 * Only used at high level
	 */
	public IVideoPicture getCurrentImage() {
		return currentImage;
	}

	/**
	 * Returns the current Relative TS.
	 * 
	 * @return
	 */
	public long getCurrentRelativeImageTS() {
		// This needs a non-null container and an existing playing thread.
		return getPlayingThread().getCurrentImageTS() - container.getStartTime();
	}

	/**
	 * Returns the current image TS.
	 * 
	 * @return the current image TS
	 */
	public long getCurrentImageTS() {
		// Returns 0 when no playing thread exists yet.
		long ts = 0;
		IPlayingThread pthread = getPlayingThread();
		if (pthread != null) {
			ts = pthread.getCurrentImageTS();
		}
		return ts;
	}
	
	/**
	 * @param playingThread
	 *            the playingThread to set
	 */
	private void setPlayingThread(final IPlayingThread playingThread) {
		this.playingThread = playingThread;
	}

	/**
	 * @return the playingThread
	 */
	public IPlayingThread getPlayingThread() {
		return playingThread;
	}

	/**
	 * change speedRatio
	 */
	public void changeSpeedRatio(final double ratio) {
		getPlayingThread().setSpeedRatio(ratio);
	}

	/**
	 * Close the video.
	 */
	public void close() {
		getPlayingThread().stopPlaying();
	}

	/**
	 * Returns the video source file
	 */
	public File getVideoFile() {
		return src;
	}

	/**
	 * Sets the {@link VideoRecordModel} of the video.
	 * @param videoRecordModel
	 *            the vrm to set
	 */
	private void setVideoRecordModel(final VideoRecordModel videoRecordModel) {
		this.videoRecordModel = videoRecordModel;
	}

	/**
	 * Returns the {@link VideoRecordModel} of this controller
	 * 
	 * @return vrm
	 */
	public VideoRecordModel getVideoRecordModel() {
		return videoRecordModel;
	}
	
	/**
	 * Return the screen where the video is displayed. It has to be set by a
	 * call to {@link TMAbstractVideoController#setImageWindow(VideoImageWindow)}.
	 * 
	 * @return the screen
	 */
	public VideoImageWindow getImageWindow() {
		return imageWindow;
	}

	/**
	 * Sets the {@link VideoImageWindow} of the {@link TMAbstractVideoController}
	 * 
	 * @param imageWindow
	 */
	public void setImageWindow(VideoImageWindow imageWindow) {
		this.imageWindow = imageWindow;
	}
	
	/**
	 * set the java.awt.Image video preview. NOT YET IMPLEMENTED !
	 * 
	 * @param javaImage
	 */
	public void setImage(final Image javaImage) {
		throw new RuntimeException("TmAbstractVideoController.setImage now only works with Xuggle images (IVideoPicture)");									
	}
	
	/**
	 * Returns a preview of the first image of this controller.
	 * 
	 * @return
	 */
	public BufferedImage getPreviewImage() {
		BufferedImage image = null;
		if (container != null) {
			// A throwaway thread reads a single picture; its resources are released in the finally
			// block whatever happens.
			PlayingThread pthread = new PlayingThread(container, containerIdentifier, videoStreamId, videoCoder,
					resampler, this, this.silentMode);
			try {
				IVideoPicture vpict = pthread.getNextPicture(2);
				if (vpict != null) {
					IConverter converter = ConverterFactory.createConverter("XUGGLER-BGR-24", vpict.getPixelType(),
							vpict.getWidth(), vpict.getHeight());
					try {
						image = converter.toImage(vpict);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			} finally {
				pthread.releaseResources();
			}
		}
		return image;
	}

	/**
	 * Reacts to frame rate adjusting
	 * 
	 * @param frameRate
	 */
	public void frameRateAdjusted(final double frameRate) {
		this.forcedFrameRate = frameRate;
		// The rate is stored so that a thread created later by play() also gets it.
		if (playingThread != null) {
			playingThread.forceFrameRate(frameRate);
		}
	}

	public void noData() {
		restart();
	}

	/**
	 * Called when the end of data has been reached: restarts the video in loop
	 * mode, pauses it otherwise.
	 */
	public void endOfData() {
		if (loopModeActive) {
			restart();
		} else {
			endOfDataReached = true;
			pause();
		}
	}
	
	public void setLoopModeActive(final boolean loopModeActive) {
		this.loopModeActive = loopModeActive;
	}
	
	public void setSubSequenceModeActive(final boolean subSequenceModeActive) {
		this.subSequenceModeActive = subSequenceModeActive;
		updateThreadSequence(subSequenceModeActive);
	}
	
	protected void updateThreadSequence(final boolean subSequenceModeActive) {
		if (playingThread != null) {
			long start;
			long end;
			if (subSequenceModeActive) {
				start = sequenceStart;
				end = sequenceEnd;
			} else {
				// With sub-sequence mode off, the full range is used, which means no bounds.
				start = Long.MIN_VALUE;
				end = Long.MAX_VALUE;
			}
			playingThread.setSequenceStart(start);
			playingThread.setSequenceEnd(end);
		}
	}
	
	public void setSequence(final long from, final long to) {
		this.sequenceStart = from;
		this.sequenceEnd = to;
		updateThreadSequence(subSequenceModeActive);
	}
	
	public boolean isSubSequenceModeActive() {
		return subSequenceModeActive;
	}
	
	public void endOfSequenceReached(final boolean beyondEndOfSequence) {
		if (loopModeActive) {
			restart();
		} else if (beyondEndOfSequence) {
			restart();
		} else {
			endOfDataReached = true;
			pause();
		}
	}

	/**
	 * Re-opens the {@link IContainer} as closed during file manipulation
	 * (resaving, for instance).
	 * 
	 * @throws DataFormatException
	 * @return The {@link IContainer} just reopened
	 * @throws TryTranscodingException 
	 */
	public IContainer reopenContainer() throws DataFormatException, TryTranscodingException {
		// setup() runs container opening and the stream lookup again.
		if ((container != null) && container.isOpened()) {
			container.close();
		}
		this.setup();
		return container;
	}

	public IStreamCoder getCoder() {
		return videoCoder;
	}
	
	public IRational getDisplayAspectRatio() {
		return displayAspectRatio;
	}
}
