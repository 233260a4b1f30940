package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

/**
 * Actor of the statistics label of a rectangular region.
 */
public class BasicObjectRectangleROIActor extends BasicObjectROIActor {

	/**
	 * Adds nothing to BasicObjectROIActor; the type only ties the actor to a rectangle ROI.
	 */
	public BasicObjectRectangleROIActor(BasicObjectRectangleROI relatedROI, ImageSlice imageSlice) {
		super(relatedROI, imageSlice);
	}
}
