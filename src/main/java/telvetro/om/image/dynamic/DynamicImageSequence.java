/*
 * Holds one playable image sequence: its frames, the delay in milliseconds between frames, the
 * current frame index and a playing flag. init derives the frame count and delay from a DICOM
 * header, and later calls return early while the delay is positive. addImage raises the count when
 * more frames arrive than were announced. nextImage, previousImage and setAtTime move the index
 * around a loop of numberOfImages frames and notify the registered listeners. A loop lasts
 * numberOfImages times the delay, and setDurationInMillis works backwards from that to a new
 * delay.
 */
package telvetro.om.image.dynamic;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.dicomHeader;
import telvetro.om.image.dynamic.DynamicImageSequenceManager.DynamicImageType;

public class DynamicImageSequence {
	
	static final String ROTATING_MIP_DURATION_PROPERTY = "rotatingMipDuration";
	/**
	 * Loop length in milliseconds for a rotating MIP, used when the application property is
	 * absent; init divides it among the frames.
	 */
	static final int DEFAULT_ROTATING_MIP_DURATION = 8000;
	
	public interface DynamicImageSequenceListener {
		public void onImageAdded();
		public void onRateChanged();
		public void onImageChanged();
		public void onPlay();
		public void onPause();
	}
	
	private final List<DicomImageAndParam> images = new ArrayList<DicomImageAndParam>();
	/**
	 * The -1 start value lets the guard at the top of init pass on the first call.
	 */
	private int displayRateInMillis = -1; // in ms
	/**
	 * Keeps the delay init derived, so computeInitialDurationInMillis still reports that duration
	 * after setDurationInMillis has changed the delay.
	 */
	private int displayInitialRateInMillis;
	private int numberOfImages = -1;
	private int currentIndex = -1;
	private boolean playing = false;
	private boolean genuineDynamic = false;
	private List<DynamicImageSequenceListener> listeners = new ArrayList<DynamicImageSequenceListener>();
	
	public void init(dicomHeader header, int nbImagesDefault) {
		// init leaves the delay positive, so once it has run, headers passed in later leave the
		// settings unchanged.
		if (displayRateInMillis > 0) return;
		
		DynamicImageType imageType = DynamicImageSequenceManager.getImageType(header);
		
		if (imageType == DynamicImageType.MR_GE_SIEMENS) {
			// Use "siemens special value
			Float res;
			Integer nbImages = (Integer)header.getTlvValue(1577104); // (0018,1090) Cardiac Number of Images
			if (nbImages != null) {
				numberOfImages = nbImages;
				if (nbImages > 1) genuineDynamic = true;
				else {
					// Temporal positions are read only when the cardiac image count is one or
					// less.
					nbImages = (Integer)header.getTlvValue(2097413); // (0020,0105) Number of Temporal Positions
					if (nbImages != null) {
						numberOfImages = nbImages;
						if (numberOfImages > 1) genuineDynamic = true;
					}
				}
			}
			
			res = (Float)header.getTlvValue(2097424); // (0020,0110) Temporal Resolution
			if (res != null) {
				// Example: a value of 40000 gives round(40000 / 1000) = 40 ms per frame.
				displayRateInMillis = Math.round(res / 1000.f); // Warning, this one is given in nb of ms
			}
		} else if (imageType == DynamicImageType.US || imageType == DynamicImageType.XA || imageType == DynamicImageType.SC_MF) {
			Integer nbFrames;
			nbFrames = (Integer)header.getTlvValue(2621448); // (0028,0008) Number of Frames
			if (nbFrames != null) numberOfImages = nbFrames;
			
			Integer rate = (Integer)header.getTlvValue(532804); // (0008,2144) Recommended Display Frame Rate
			if (rate != null) {
				// Example: 25 frames per second gives round(1000 / 25) = 40 ms between frames.
				displayRateInMillis = Math.round(1000.f/rate);
			} else {
				rate = (Integer)header.getTlvValue(1572928); // (0018,0040) Cine Rate
				if (rate != null) {
					displayRateInMillis = Math.round(1000.f/rate);
				} else {
					Float frameTime = (Float)header.getTlvValue(1577059); // (0018,1063) Frame Time
					if (frameTime != null) {
						displayRateInMillis = Math.round(frameTime);
					}
				}
			}
			
			// Multi-frame images count as dynamic only when both a frame count and a delay were
			// found.
			if (numberOfImages > 0 && displayRateInMillis > 0) genuineDynamic = true;
		} else if (imageType == DynamicImageType.MR_OTHER) {
			if (header.findATLV(1577096) != null) { // (0018,1088) Heart Rate
				genuineDynamic = true;
			}
		} else if (imageType == DynamicImageType.ROTATING_MIP) {
			genuineDynamic = true;
			numberOfImages = nbImagesDefault;
			// Example: 8000 ms over 40 slices gives 200 ms per frame; nbImagesDefault must be
			// non-zero here, because integer division by zero throws.
			displayRateInMillis = thisLorratecApplication.getIntProperty(ROTATING_MIP_DURATION_PROPERTY, DEFAULT_ROTATING_MIP_DURATION) / numberOfImages;
		}
		// Falls back to the caller's slice count when the header gave no frame count.
		if (numberOfImages < 0 && nbImagesDefault > 0) {
			numberOfImages = nbImagesDefault;
		}
		// Defaults to 50 ms when no tag gave a usable delay, and this also stops later init calls
		// from running again.
		if (displayRateInMillis <= 0) displayRateInMillis = 50;
		displayInitialRateInMillis = displayRateInMillis;
	}
	
	protected void addListener(DynamicImageSequenceListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	protected void removeListener(DynamicImageSequenceListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public List<DicomImageAndParam> getImages() {
		return images;
	}

	public DicomImageAndParam getImage(int index) {
		if (index >= 0 && index < images.size()) {
			return images.get(index);
		}
		return null;
	}
	
	public void addImage(DicomImageAndParam image) {
		images.add(image);
		// The count can grow past the announced value but never shrinks below the number of images
		// held.
		if (numberOfImages < images.size()) numberOfImages = images.size();
		
		for (DynamicImageSequenceListener listener : listeners) {
			listener.onImageAdded();
		}
	}

	public boolean isEmpty() {
		return images.isEmpty();
	}

	/**
	 * @return The rate (the duration in ms between 2 images of sequence)
	 */
	public int getDisplayRateInMillis() {
		return displayRateInMillis;
	}
	public int getDisplayInitialRateInMillis() {
		return displayInitialRateInMillis;
	}

	public int getNumberOfImages() {
		return numberOfImages;
	}

	public int getDurationInMillis() {
		return numberOfImages*displayRateInMillis;
	}
	public int computeInitialDurationInMillis() {
		return numberOfImages*displayInitialRateInMillis;
	}

	/**
	 * Sets the duration of a loop of this sequence.
	 */
	public void setDurationInMillis(int duration) {
		int oldRate = displayRateInMillis;
		// Example: 4000 ms over 40 images gives a delay of 100 ms; listeners hear about it only if
		// the rounded delay changed.
		displayRateInMillis = Math.round((float)duration/(float)numberOfImages);
		if (displayRateInMillis != oldRate) {
			for (DynamicImageSequenceListener listener : listeners) {
				listener.onRateChanged();
			}
		}
	}
	
	public void nextImage() {
		// Wraps to the first frame after the last one; while the index is still -1, the first call
		// moves it to 0.
		if (currentIndex + 1 >= numberOfImages) {
			currentIndex = 0;
		} else {
			currentIndex++;
		}
		for (DynamicImageSequenceListener listener : listeners) {
			listener.onImageChanged();
		}
	}

	public synchronized void previousImage() {
		if (currentIndex - 1 < 0) {
			currentIndex = numberOfImages - 1;
		} else {
			currentIndex--;
		}
		for (DynamicImageSequenceListener listener : listeners) {
			listener.onImageChanged();
		}
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	public DicomImageAndParam getCurrentImage() {
		return getImage(currentIndex);
	}
	

	/**
	 * Displays the image corresponding to a time since beginning
	 * @param millis The time (in ms) since beginning
	 */
	public void setAtTime(long millis) {
		int oldIndex = currentIndex;
		// Example: 1030 ms at 100 ms per frame rounds to index 10, which with 8 images wraps to 2.
		currentIndex = Math.round((float)millis / displayRateInMillis);
		if (numberOfImages > 0) currentIndex %= numberOfImages;
		if (oldIndex != currentIndex) {
			for (DynamicImageSequenceListener listener : listeners) {
				listener.onImageChanged();
			}
		}
	}
	
	public long getElapsedTime() {
		return (long)currentIndex*displayRateInMillis;
	}
	
	public long getRemainingDuration() {
		return (numberOfImages - currentIndex)*displayRateInMillis;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public void setPlaying(boolean playing) {
		boolean wasPlaying = this.playing;
		this.playing = playing;
		
		// Listeners are called only when the state really changes, so setting the same value twice
		// fires no event.
		if (wasPlaying != playing) {
			for (DynamicImageSequenceListener listener : listeners) {
				if (playing) {
					listener.onPlay();
				} else {
					listener.onPause();
				}
			}
		}
	}

	public boolean isGenuineDynamic() {
		return genuineDynamic;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}
}
