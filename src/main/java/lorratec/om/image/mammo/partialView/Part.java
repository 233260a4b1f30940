package lorratec.om.image.mammo.partialView;

import java.awt.Dimension;
import java.awt.Point;

/**
 * One part of a breast image shown on its own in a partial view: the top-left point of the part
 * in the image and its size.
 */
public class Part {

	private Point topLeftPoint;
	private Dimension dimension;

	/**
	 * The point and dimension are kept, not copied, so changing them outside changes the part.
	 */
	public Part(Point topLeftPoint, Dimension dimension) {
		this.topLeftPoint = topLeftPoint;
		this.dimension = dimension;
	}

	public Point getTopLeftPoint() {
		return topLeftPoint;
	}

	public void setTopLeftPoint(Point topLeftPoint) {
		this.topLeftPoint = topLeftPoint;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	@Override
	public String toString() {
		// Both fields must be non-null here.
		return "Part[" + topLeftPoint.x + "," + topLeftPoint.y + " " + dimension.width + "x" + dimension.height + "]";
	}
}
