package lorratec.util.geometry;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * A circle of the plane of its center, given by its center and a point of its rim (the "radius"
 * point). Distances are measured in x and y only.
 *
 * @param <P> the kind of the points
 */
public class Circle<P extends Point3D<P>> {

	/**
	 * The center and the rim point are held as given, so changing either point outside changes the
	 * circle.
	 */
	private P center;

	private P radius;

	/**
	 * @param center the center
	 * @param radius a point on the rim
	 */
	public Circle(P center, P radius) {
		this.center = center;
		this.radius = radius;
	}

	/**
	 * The center itself (not a copy).
	 */
	public P getCenter() {
		return center;
	}

	public void setCenter(P center) {
		this.center = center;
	}

	/**
	 * The point on the rim itself (not a copy).
	 */
	public P getRadius() {
		return radius;
	}

	public void setRadius(P radius) {
		this.radius = radius;
	}

	/**
	 * The circle as a geometric shape; the circle is its own shape.
	 */
	public Circle<P> getCircle() {
		// Lets code that asks any shape for its circle use a Circle directly.
		return this;
	}

	/**
	 * Distances ignore z: two points one above the other are at distance 0.
	 */
	private static double distance2D(Point3D<?> p1, Point3D<?> p2) {
		return Math.hypot(p1.getX() - p2.getX(), p1.getY() - p2.getY());
	}

	/**
	 * The length of the radius.
	 */
	public double computeRadius() {
		return distance2D(center, radius);
	}

	/**
	 * True when both points exist and the radius is not zero.
	 */
	public boolean isValid() {
		// A circle whose rim point is its center has radius 0 and is not valid.
		return center != null && radius != null && computeRadius() > 0;
	}

	/**
	 * True when the point lies inside the circle or on its rim.
	 */
	public boolean isPointInCircleSurface(P point) {
		// The test includes the rim: a point at exactly the radius counts as inside.
		return distance2D(center, point) <= computeRadius();
	}

	/**
	 * True when the point lies at most the tolerance away from the rim, on either side.
	 */
	public boolean isPointAroundCircle(P point, double tolerance) {
		return isPointAroundCircle(point, tolerance, tolerance);
	}

	/**
	 * True when the point lies in the band around the rim that reaches the inside tolerance into
	 * the circle and the outside tolerance out of it.
	 */
	public boolean isPointAroundCircle(P point, double insideTolerance, double outsideTolerance) {
		// For radius 10, inside tolerance 1 and outside tolerance 2, distances from 9 to 12 match.
		final double distance = distance2D(center, point);
		final double r = computeRadius();
		return distance >= r - insideTolerance && distance <= r + outsideTolerance;
	}

	/**
	 * The point of the rim nearest to the given point; the center itself gives the radius point.
	 */
	public P getNearestPoint(P point) {
		final double distance = distance2D(center, point);
		// Every point of the rim is equally near the center, so the radius point is returned, as a
		// copy.
		if (distance == 0) {
			return radius.copy();
		}
		// Scales the center-to-point vector to the radius: center (0,0), radius 5 and point (6,8)
		// give distance 10, factor 0.5 and (3,4). The result takes the z of the center.
		final double factor = computeRadius() / distance;
		return center.newPoint(center.getX() + (point.getX() - center.getX()) * factor,
				center.getY() + (point.getY() - center.getY()) * factor, center.getZ());
	}

	/**
	 * The points where the line cuts the rim (0, 1 or 2), ordered along the direction of the line.
	 */
	public List<P> getIntersectionPoints(Line2D<P> line) {
		final List<P> result = new ArrayList<P>(2);
		if (!line.isValid()) {
			return result;
		}
		// The projection of the center is the middle of the chord; its distance to the center
		// decides whether the line cuts the rim.
		final P foot = line.computeProjection(center);
		final double h = distance2D(center, foot);
		final double r = computeRadius();
		if (h > r) {
			return result;
		}
		// Half the chord length, by Pythagoras. Center (0,0), radius 5, the line y = 3: h = 3,
		// half = 4, giving (-4,3) and (4,3).
		final double half = Math.sqrt(r * r - h * h);
		final double length = Math.hypot(line.getA(), line.getB());
		// Unit vector along the line's direction (b, -a), so the first point added comes first
		// along the line.
		final double ux = line.getB() / length;
		final double uy = -line.getA() / length;
		result.add(center.newPoint(foot.getX() - ux * half, foot.getY() - uy * half, center.getZ()));
		// A tangent line (half = 0) touches at one point, added only once.
		if (half > 0) {
			result.add(center.newPoint(foot.getX() + ux * half, foot.getY() + uy * half, center.getZ()));
		}
		return result;
	}

	/**
	 * The points where the segment cuts the rim, from its first point towards its second.
	 */
	public List<P> getIntersectionPoints(LineSegment<P> segment) {
		final List<P> result = new ArrayList<P>(2);
		if (!segment.isValid()) {
			return result;
		}
		final double length = segment.getLength();
		// A point of the line is on the segment when its two distances to the ends add up to the
		// length; the allowance grows with the length but never goes below 1.0E-9. The line's
		// order of points is kept.
		for (final P point : getIntersectionPoints(segment.getLine())) {
			final double fromFirst = distance2D(segment.getPoint1(), point);
			final double fromSecond = distance2D(segment.getPoint2(), point);
			if (Math.abs(fromFirst + fromSecond - length) <= 1.0E-9 * Math.max(1, length)) {
				result.add(point);
			}
		}
		return result;
	}

	/**
	 * Draws the rim with the x and y of the points (screen coordinates).
	 */
	public void drawCircle(Graphics g) {
		final double r = computeRadius();
		// drawOval takes the top-left corner and the size of the bounding box; each value is
		// rounded to a pixel.
		g.drawOval((int) Math.round(center.getX() - r), (int) Math.round(center.getY() - r), (int) Math.round(2 * r),
				(int) Math.round(2 * r));
	}

	@Override
	public String toString() {
		return "Circle[" + center + ", " + radius + "]";
	}
}
