/*
 * Holds the fusion coregistration offset along X, Y and Z, plus whether the mouse is the active
 * input for moving it. Every mutator changes the offsets or flag first and then fires an event
 * through its own producer, so listeners always read the updated values. Offsets are stored in
 * pixel-spacing units, and the pixel getters and setter convert using the first image of the
 * source viewer. Z has no pixel conversion.
 */
package lorratec.om.image.layer.fusion;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

public class FusionCorregistrationModel {

	public static final int OFFSET_INCREMENT = 1;
	public static final int FAST_MULTIPLICATOR = 10;

	/**
	 * Owned by each instance, so listeners are never shared between models.
	 */
	private IEventProducer eventProducer;

	private double offsetX = 0;
	private double offsetY = 0;
	private double offsetZ = 0;

	private boolean isUsingMouse;

	private ImageSliceViewer sourceViewer;

	public FusionCorregistrationModel(ImageSliceViewer source) {

		eventProducer = new DefaultEventProducer();
		sourceViewer = source;
	}

	/**
	 * Copies offsets, mouse flag and viewer but creates a fresh producer, so listeners registered
	 * on the original are not carried over. A null model yields zero offsets and a null viewer.
	 */
	public FusionCorregistrationModel(FusionCorregistrationModel model) {

		eventProducer = new DefaultEventProducer();
		if (model != null) {
			offsetX = model.offsetX;
			offsetY = model.offsetY;
			offsetZ = model.offsetZ;
			isUsingMouse = model.isUsingMouse;
			sourceViewer = model.sourceViewer;
		}
	}

	public void addFusionCorregistrationListener(IEventListener listener) {

		eventProducer.addEventListener(listener);
	}

	public void resetOffsets() {

		offsetX = 0;
		offsetY = 0;
		offsetZ = 0;
		eventProducer.fireEvent(new FusionCorregistrationResetEvent(this));
	}

	public void incrementX() {

		offsetX += 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void incrementFastX() {

		offsetX += FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void incrementY() {

		offsetY += 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void incrementFastY() {

		offsetY += FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void incrementZ() {

		offsetZ += 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void incrementFastZ() {

		offsetZ += FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementX() {

		offsetX -= 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementFastX() {

		offsetX -= FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementY() {

		offsetY -= 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementFastY() {

		offsetY -= FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementZ() {

		offsetZ -= 1;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public void decrementFastZ() {

		offsetZ -= FAST_MULTIPLICATOR;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public double getOffsetX() {

		return offsetX;
	}

	/**
	 * Divides the offset by the first image's X spacing and truncates toward zero, e.g. offset 1.3
	 * with spacing 0.5 gives 2.6, returned as 2; -2.6 becomes -2. Without a viewer the spacing
	 * falls back to 1.
	 */
	public int getOffsetXinPixels() {

		return (int) (offsetX / (sourceViewer != null ? sourceViewer.getDicomImages().get(0).getPixelSpacingX() : 1.0f));
	}

	public double getOffsetY() {

		return offsetY;
	}

	public int getOffsetYinPixels() {

		return (int) (offsetY / (sourceViewer != null ? sourceViewer.getDicomImages().get(0).getPixelSpacingY() : 1.0f));
	}

	public double getOffsetZ() {

		return offsetZ;
	}

	public void setUsingMouse(boolean isUsingMouse) {

		// Fires only on an actual change, so setting the same value twice produces a single event.
		if (isUsingMouse != this.isUsingMouse) {
			this.isUsingMouse = isUsingMouse;
			eventProducer.fireEvent(new FusionCorregistrationMouseActivationEvent(this, isUsingMouse));
		}
	}

	public boolean isUsingMouse() {

		return isUsingMouse;
	}

	/**
	 * Needs a non-null source viewer with at least one image, since the spacing is read directly.
	 * For example, 3 pixels at X spacing 0.8 stores an X offset of 2.4.
	 */
	public void setOffsetInPixels(int offsetXInPixel, int offsetYinPixel) {
		final float pixelSpacingX = sourceViewer.getDicomImages().get(0).getPixelSpacingX();
		final float pixelSpacingY = sourceViewer.getDicomImages().get(0).getPixelSpacingY();

		offsetX = offsetXInPixel * pixelSpacingX;
		offsetY = offsetYinPixel * pixelSpacingY;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	/**
	 * Replaces all three offsets and fires a single change event, unlike the step methods that
	 * fire one event per step.
	 */
	public void setOffset(double offsetX, double offsetY, double offsetZ) {

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
		eventProducer.fireEvent(new FusionCorregistrationChangeEvent(this));
	}

	public ImageSliceViewer getViewerSource() {

		return sourceViewer;
	}

}
