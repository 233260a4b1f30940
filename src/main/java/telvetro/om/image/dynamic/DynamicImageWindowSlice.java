/*
 * Plays one DynamicImageSequence inside a DynamicImageWindow, listening to the sequence's play,
 * pause, image-changed, image-added and rate events. While a genuinely dynamic sequence plays, the
 * slice schedules a task on the window's shared Timer that advances the sequence once per display
 * interval on the Swing event thread. Each resulting image change goes through updateImage, which
 * swaps the rendered frame in place when the size matches. The owning viewer is cast to
 * DynamicImageWindow, so the slice works only inside one.
 */
package telvetro.om.image.dynamic;

import java.awt.EventQueue;
import java.util.List;
import java.util.TimerTask;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DynamicRenderingInterface;
import lorratec.om.image.ISRenderingInterface;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.layer.StudyLayerPlane;

public class DynamicImageWindowSlice extends ImageWindowSlice implements
		DynamicImageSequence.DynamicImageSequenceListener {

	private DynamicImageSequence images = null;
	/**
	 * Read by resetTask; a frame task is scheduled only while this is true.
	 */
	private boolean play = false;
	private TimerTask task;

	public DynamicImageWindowSlice(ImageWindow iw, DynamicImageSequence sequence) {
		super(iw);
		setSequence(sequence);
	}

	public void updateSequence(DynamicImageSequence sequence) {
		// The old sequence's task is cancelled and this slice stops listening to it before the new
		// sequence is attached.
		if (images != null) {
			stop();
			clean();
		}
		setSequence(sequence);
	}
	
	private void setSequence(DynamicImageSequence sequence) {
		images = sequence;
		images.addListener(this);
		// A sequence that is already playing starts playback when attached.
		if (images.isPlaying()) {
			play();
		}
	}
	
	public DynamicImageSequence getImageSequence() {
		return images;
	}

	private void play() {
		// Set even for an empty sequence, so that the first image added starts the playback.
		play = true;
		if (images.isEmpty()) { return; }
		resetTask();
	}

	private synchronized void resetTask() {
		if (task != null) {
			task.cancel();
		}
		
		// Only a genuinely dynamic, playing sequence with a positive display interval gets a timer
		// task; a non-positive interval leaves the slice without one.
		if (images.isGenuineDynamic() && play) {
			int displayRateInMillis = images.getDisplayRateInMillis();
			if (displayRateInMillis <= 0) {
				return;
			}
			task = new TimerTask() {
				@Override
				public void run() {
					// On the timer thread the task only re-posts itself to the event thread, so
					// nextImage always runs there.
					if (!EventQueue.isDispatchThread()) {
						EventQueue.invokeLater(this);
					} else if (images != null) {
						images.nextImage();
					}
				}
			};
			
			// The current image is shown at once, and the first tick follows with a delay of 0.
			DicomImageAndParam currentImage = images.getCurrentImage();
			if (currentImage != null) {
				setDisplayedImage(currentImage);
			}
	
			((DynamicImageWindow) getImageSliceViewer()).getTimer().scheduleAtFixedRate(task, 0, displayRateInMillis);
		} else {
			// Otherwise the current image is shown still, rewinding to time 0 when there is none.
			DicomImageAndParam currentImage = images.getCurrentImage();
			if (currentImage == null) {
				images.setAtTime(0);
				currentImage = images.getCurrentImage();
			}
			setDisplayedImage(currentImage);	
		}
	}
	
	private synchronized void stop() {
		play = false;
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	private void updateImage() { // only update if needed
		if (images == null) {
			return;
		}
		DicomImageAndParam image = images.getCurrentImage();
		if (image != null) {
			DisplayedImage displayedImage = getDisplayedImage((StudyLayerPlane)null);
			// When sizes match, the existing DisplayedImage is reused; a different size or no
			// displayed image falls through to a fresh setDisplayedImage.
			if (displayedImage != null
					&&  displayedImage.getDicomImage().getWidth() == image.getDicomImage()
							.getWidth()
					&& displayedImage.getDicomImage().getHeight() == image
							.getDicomImage().getHeight() ) {
				if (displayedImage.getDicomImage() != image.getDicomImage()) {
					List<DisplayedImage> currentlyDisplayedImages = getDisplayedImages();
					if (!currentlyDisplayedImages.isEmpty()){
					DisplayedImageParam currentParam = 
							currentlyDisplayedImages.get(0).getDicomImageAndParam().getParameters();
						// Contrast/luminance and zoom/offset still being adjusted on the shown
						// frame are copied onto the incoming one, so an adjustment in progress
						// carries across frames.
						if (currentParam.isContrasteAndLumincanceAdjusting()) {
							image.getParameters().setContrasteAndLuminance(
									currentParam.getContrasteAndLuminance(),
									currentParam.isContrasteAndLumincanceAdjusting());
						}
						if (currentParam.isZoomInsideAdjusting()) {
							image.getParameters().setOffset(
									currentParam.getOffset(), 
									currentParam.isOffsetAdjusting());
							image.getParameters().setZoomInside(
									currentParam.getZoomInside(),
									currentParam.isZoomInsideAdjusting()
									);
						}
					}
					// The rendering source is updated only when the shown image has no
					// post-processings.
					if (displayedImage.getParameters().getAllPostProcessings().isEmpty()) {
						getRenderingInterface().updateSource(image);
					}
					if (!currentlyDisplayedImages.isEmpty()){
						DisplayedImage currentlyDisplayedImage = currentlyDisplayedImages.get(0);
						currentlyDisplayedImage.setDicomImageAndParam(image);
						refreshDisplayedImages();
					}else{
						setDisplayedImage(image);
					}							
				}
			} else {
				setDisplayedImage(image);
			}
		}
	}

	@Override
	public void onImageAdded() {
		// An added image starts a task only if none exists, while onRateChanged restarts only a
		// running one.
		if (task == null) {
			resetTask();
		}
	}

	@Override
	public void onRateChanged() {
		if (task != null) {
			resetTask();
		}
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		clean();
		// Cleared under the same lock that resetTask and stop hold.
		synchronized (this) {
			task = null;
		}
	}
	
	private void clean() {
		if (task != null) {
			task.cancel();
		}
		images.removeListener(this);
	}
	
	@Override
	public void cleanMemory() {
		super.cleanMemory();
		images  = null;
	}

	@Override
	public int getCurrentImageNumber() {
		DynamicImageSequenceManager sequenceManager = getImageSliceViewer().getDicomStudy().getDynamicSequenceManager();
		int numberOfSequences = sequenceManager.getNumberOfSequences();
		for (int i = 0; i < numberOfSequences; i++) {
			// Sequences are matched by identity; -1 means the manager does not hold this slice's
			// sequence.
			if (images == sequenceManager.getSequence(i)) {
				return i;
			}
		}
		return -1;
	}

	protected void navigate(int diffInPixel, boolean absolute) {
		// Each call steps at most one image, whatever the distance; e.g. in relative mode,
		// original y 100, diff 15 and last drag y 110 give 5, so the next image.
		int delta  = 0;
		if (absolute) {
			delta = -diffInPixel;
		} else { 
			int currentPosY = diffInPixel + originalNavPosition.y;
			delta = currentPosY - lastDragPosition.y;
		}

		if (delta > 0 ) {
			images.nextImage();
		} else if(delta < 0) {
			images.previousImage();
		}
	}
	
	@Override
	public void onImageChanged() {
		updateImage();
	}

	@Override
	public void onPause() {
		stop();
	}

	@Override
	public void onPlay() {
		play();
	}
	
	@Override
	public ISRenderingInterface checkForInterface() {
		// Wraps the base interface so that getRenderingInterface can cast it to
		// DynamicRenderingInterface.
		return new DynamicRenderingInterface(super.checkForInterface());
	}
	
	@Override
	public DynamicRenderingInterface getRenderingInterface() {
		return (DynamicRenderingInterface) super.getRenderingInterface();
	}

}
