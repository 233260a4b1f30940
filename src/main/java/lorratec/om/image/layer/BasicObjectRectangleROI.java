/*
 * Binds region statistics to one rectangle. The values are computed by the rectangle for a given
 * image, the region bounds are the rectangle's image rectangle, and the label actor is a rectangle
 * ROI actor.
 */
package lorratec.om.image.layer;

import java.awt.Rectangle;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;

/**
 * Statistics of the pixels inside a rectangle.
 */
public class BasicObjectRectangleROI extends BasicObjectROI {

	private final BasicObjectRectangle rectangle;

	public BasicObjectRectangleROI(BasicObjectRectangle rectangle, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.rectangle = rectangle;
	}

	public BasicObjectRectangle getRectangle() {
		return rectangle;
	}

	public void finishRectangleROI() {
		finishROI();
	}

	@Override
	protected ROIData compute(dicomImage di) {
		return rectangle.computeValues(di);
	}

	@Override
	protected Rectangle getRegionBounds() {
		return rectangle.getImageRectangle();
	}

	@Override
	public BasicObjectRectangleROIActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectRectangleROIActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The new ROI wraps a copy of the rectangle for the same overlay and slice, and it passes
		// through copyValues before being returned.
		return copyValues(new BasicObjectRectangleROI((BasicObjectRectangle) rectangle.getObjectCopy(objectOverlay, currentImageSlice), objectOverlay));
	}
}
