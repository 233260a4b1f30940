/*
 * Delegates every rendering call to the wrapped interface and adds behaviour only in
 * setDisplayedImages. That method compares the first new image's DicomImageAndParam with the one
 * recorded by updateSource. Callers record the image through updateSource before handing over the
 * new list, so that the next setDisplayedImages refreshes the displayed image instead of
 * rebuilding it.
 */
package lorratec.om.image;

import java.awt.Graphics;
import java.awt.Image;
import java.util.List;

/**
 * Wraps an ISRenderingInterface; when the first displayed image is the source set through
 * updateSource, the displayed image is updated instead of being replaced.
 */
public class DynamicRenderingInterface implements ISRenderingInterface {

	private final ISRenderingInterface renderingInterface;

	/**
	 * Last image passed to updateSource, and null until then. It is not cleared after use, so
	 * later lists starting with the same object keep taking the update path.
	 */
	private DicomImageAndParam imageForSourceUpdate;

	public DynamicRenderingInterface(final ISRenderingInterface renderingInterface) {
		this.renderingInterface = renderingInterface;
	}

	public void updateSource(final DicomImageAndParam image) {
		this.imageForSourceUpdate = image;
	}

	@Override
	public void setDisplayedImages(final List<DisplayedImage> newDicomImages) {
		// The comparison is by reference. For example, after updateSource(a), a list whose first
		// entry wraps a goes to updateDisplayedImage with only that entry, and the rest of the
		// list is not passed on. An empty list, or one starting with any other object, replaces
		// the displayed images.
		if (newDicomImages.isEmpty() || newDicomImages.get(0).getDicomImageAndParam() != this.imageForSourceUpdate)
			// change source
			this.renderingInterface.setDisplayedImages(newDicomImages);
		else
			// update source
			this.renderingInterface.updateDisplayedImage(newDicomImages.get(0));
	}

	@Override
	public ISRenderingInterface buildInterface(final ImageSlice parentImageSlice) {
		return this.renderingInterface.buildInterface(parentImageSlice);
	}

	@Override
	public boolean isDicomImageSupported(final dicomImage dicomImageToTest) {
		return this.renderingInterface.isDicomImageSupported(dicomImageToTest);
	}

	@Override
	public void removeInterface() {
		this.renderingInterface.removeInterface();
	}

	@Override
	public void updateContrastAndBrightness() {
		this.renderingInterface.updateContrastAndBrightness();
	}

	@Override
	public void updateZoom() {
		this.renderingInterface.updateZoom();
	}

	@Override
	public void updateTransparency() {
		this.renderingInterface.updateTransparency();
	}

	@Override
	public void paint(final Graphics g) {
		this.renderingInterface.paint(g);
	}

	@Override
	public void resetPrecomputedValue() {
		this.renderingInterface.resetPrecomputedValue();
	}

	@Override
	public void optimizeForNavigation() {
		this.renderingInterface.optimizeForNavigation();
	}

	@Override
	public void optimizeForMagnifier() {
		this.renderingInterface.optimizeForMagnifier();
	}

	@Override
	public void optimizeForTools() {
		this.renderingInterface.optimizeForTools();
	}

	@Override
	public boolean isSharpeningSupported() {
		return this.renderingInterface.isSharpeningSupported();
	}

	@Override
	public String getClassName() {
		return this.renderingInterface.getClassName();
	}

	@Override
	public boolean finish() {
		return this.renderingInterface.finish();
	}

	@Override
	public Image getRenderedImage() {
		return this.renderingInterface.getRenderedImage();
	}

	@Override
	public void forceRenderedImage(final Image image) {
		this.renderingInterface.forceRenderedImage(image);
	}

	@Override
	public void updateDisplayedImage(final DisplayedImage newDicomImage) {
		this.renderingInterface.updateDisplayedImage(newDicomImage);
	}

}
