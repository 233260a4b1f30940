/*
 * Uses the image's full bounds, from (0,0) to its width and height, as the outer shape, so the
 * result is the image area not covered by the given shape.
 */
package lorratec.om.image.layer;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import lorratec.om.image.ImageSlice;

public class ShapeInsideImage extends ShapeInsideShape {
	
	public ShapeInsideImage(ImageSlice image, Shape insideShape) {
		super(new Rectangle2D.Float(0, 0, image.getWidth(), image.getHeight()), insideShape);
	}
	
}
