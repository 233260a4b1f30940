/*
 * A two-dimensional screen position stored as a Point3D whose z is always 0. It is built from
 * mouse events, AWT points, arrays or ScreenPoints, and offers distance and rotation about the
 * origin.
 */
package telvetro.om.image.mpr.util;

import java.awt.Point;
import java.awt.event.MouseEvent;

import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class ScreenPosition2D extends Point3D<ScreenPosition2D> {

	public ScreenPosition2D(double x, double y) {
		super(x, y, 0);
	}

	/**
	 * Only the mouse event's pixel position is used.
	 */
	public ScreenPosition2D(MprImageWindowSlice slice, MouseEvent evt) {
		this(evt.getPoint().x, evt.getPoint().y);
	}

	public ScreenPosition2D(ScreenPosition2D point) {
		this(point.getX(), point.getY());
	}

	public ScreenPosition2D(Point point) {
		this(point.getX(), point.getY());
	}

	/**
	 * Reads the first two entries, so the array needs at least two.
	 */
	public ScreenPosition2D(double[] points) {
		this(points[0], points[1]);
	}

	public ScreenPosition2D(ScreenPoint screenPoint) {
		this(screenPoint.getX(), screenPoint.getY());
	}

	public double distance(ScreenPosition2D point) {
		return getPoint().distance(point.getPoint());
	}

	@Override
	public ScreenPosition2D newPoint(double x, double y, double z) {
		return new ScreenPosition2D(x, y);
	}

	public ScreenPosition2D rotateInRadians(double radians) {
		ScreenPosition2D result = null;
		// Rotates about (0,0); e.g. (1,0) by 90 degrees gives about (0,1).
		result = new ScreenPosition2D(this.getX() * Math.cos(radians) - this.getY() * Math.sin(radians), this.getX() * Math.sin(radians) + this.getY() * Math.cos(radians));
		return result;
	}

	public ScreenPosition2D rotateInDegrees(double degrees) {
		double inRadians = Math.PI * degrees / 180.;
		return rotateInRadians(inRadians);
	}

	@Override
	public String toString() {
		// Rounds each coordinate to a whole number, e.g. (2.6, 3.4) prints "[3,3,0]".
		return String.format("[%.0f,%.0f,%.0f]", getX(), getY(), getZ());
	}

}
