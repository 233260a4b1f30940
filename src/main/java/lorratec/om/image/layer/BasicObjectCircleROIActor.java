package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

/**
 * Actor of the statistics label of a circular region.
 */
public class BasicObjectCircleROIActor extends BasicObjectROIActor {

	/**
	 * All the label behaviour comes from the ROI actor; this class only fixes the ROI type.
	 */
	public BasicObjectCircleROIActor(BasicObjectCircleROI relatedROI, ImageSlice imageSlice) {
		super(relatedROI, imageSlice);
	}
}
