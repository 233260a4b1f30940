package lorratec.util.geometry;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * A point in the screen (component) coordinates of a viewer, in pixels; z is 0.
 */
public class ScreenPoint extends Point3D<ScreenPoint> {

	public ScreenPoint(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public ScreenPoint(double x, double y) {
		this(x, y, 0);
	}

	public ScreenPoint(Point2D point) {
		this(point.getX(), point.getY());
	}

	/**
	 * The position of the mouse in the component of the event.
	 */
	public ScreenPoint(MouseEvent event) {
		// The coordinates are relative to the source component of the event, in whole pixels.
		this(event.getX(), event.getY());
	}

	@Override
	public ScreenPoint newPoint(double x, double y, double z) {
		// Lets generic geometry build results of the ScreenPoint kind.
		return new ScreenPoint(x, y, z);
	}
}
