/*
 * Contract that gives, for one image slice, an arrow extremity from a center point, a visibility
 * flag and a bounding box.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

public interface ArrowPositionProvider{
	
	public ImagePoint getArrowExtermity(ImageSlice imgSlice, ImagePoint basicObjectCenter);
	
	public boolean isVisible(ImageSlice imgSlice);
	
	public double [] getBoundingBox(ImageSlice imgSlice);
	

}
