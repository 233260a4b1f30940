package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

/**
 * Actor of the statistics label of a polygonal region.
 */
public class BasicObjectPolygonalROIActor extends BasicObjectROIActor {

	/**
	 * All the label behaviour comes from the ROI actor; this class only fixes the ROI type.
	 */
	public BasicObjectPolygonalROIActor(BasicObjectPolygonalROI relatedROI, ImageSlice imageSlice) {
		super(relatedROI, imageSlice);
	}
}
