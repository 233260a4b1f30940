package lorratec.util.geometry;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * The segment between two points.
 *
 * @param <P> the kind of the points of the segment
 */
public class LineSegment<P extends Point3D<P>> {

	private P point1;

	private P point2;

	public LineSegment(P point1, P point2) {
		this.point1 = point1;
		this.point2 = point2;
	}

	public P getPoint1() {
		return point1;
	}

	public P getPoint2() {
		return point2;
	}

	public void setPoint1(P point1) {
		this.point1 = point1;
	}

	public void setPoint2(P point2) {
		this.point2 = point2;
	}

	/**
	 * True when both ends exist and differ, so that the segment has a direction.
	 */
	public boolean isValid() {
		return point1 != null && point2 != null && !point1.equals(point2);
	}

	/**
	 * The line that carries the segment, directed from the first point to the second.
	 */
	public Line2D<P> getLine() {
		return new Line2D<P>(point1, point2);
	}

	public double getLength() {
		return point1.computeDistanceTo(point2);
	}

	public P getMiddlePoint() {
		return getPoint(0.5);
	}

	/**
	 * The point at the ratio of the way from the first point (0) to the second (1).
	 */
	public P getPoint(double ratio) {
		// Ratios outside 0..1 are not clamped and give points on the line beyond the ends.
		return point1.plus(point2.minus(point1).multiply(ratio));
	}

	/**
	 * The point at the distance from one end, towards the other end.
	 *
	 * @param distance the distance from the end
	 * @param fromSecondPoint true to measure from the second point, false from the first
	 * @return the point, or null when the segment has no length
	 */
	public P getPoint(double distance, boolean fromSecondPoint) {
		final double length = getLength();
		if (length == 0) {
			return null;
		}
		final P start = fromSecondPoint ? point2 : point1;
		final P end = fromSecondPoint ? point1 : point2;
		// distance / length turns the distance into a ratio: length 10 and distance 2.5 give 0.25
		// of the way. Negative or longer distances are not clamped and fall off the segment.
		return start.plus(end.minus(start).multiply(distance / length));
	}

	/**
	 * The point of the segment nearest to the given point.
	 */
	public P computeNearestPoint(P point) {
		final P direction = point2.minus(point1);
		final double length2 = direction.innerProduct(direction);
		// A zero-length segment has one point, which is nearest to everything; this check also
		// keeps the ratio below from dividing by zero.
		if (length2 == 0) {
			return point1.copy();
		}
		// The projection ratio is clamped to [0, 1], so a point beyond an end has that end as its
		// nearest point.
		final double ratio = Math.max(0, Math.min(1, point.minus(point1).innerProduct(direction) / length2));
		return getPoint(ratio);
	}

	/**
	 * The distance from the point to the nearest point of the segment.
	 */
	public double computeDistance(P point) {
		return point.computeDistanceTo(computeNearestPoint(point));
	}

	/**
	 * Draws the segment with the x and y of its points (screen coordinates).
	 */
	public void drawLine(Graphics g) {
		// z is ignored, and each coordinate is rounded before the cast to int.
		g.drawLine((int) Math.round(point1.getX()), (int) Math.round(point1.getY()), (int) Math.round(point2.getX()),
				(int) Math.round(point2.getY()));
	}

	/**
	 * The grid points of the segment, from the first point to the second: the coordinates are
	 * rounded to integers and the segment is walked along its longest axis one step at a time (3D
	 * digital differential analyser), so consecutive points are neighbours.
	 */
	public List<P> computeDiscretePoints() {
		// The ends are rounded first, so the step count is the integer span along the longest
		// axis. For example, (0,0,0) to (3,1,0) takes 3 steps and gives (0,0,0), (1,0,0), (2,1,0),
		// (3,1,0).
		final double x1 = Math.round(point1.getX());
		final double y1 = Math.round(point1.getY());
		final double z1 = Math.round(point1.getZ());
		final double dx = Math.round(point2.getX()) - x1;
		final double dy = Math.round(point2.getY()) - y1;
		final double dz = Math.round(point2.getZ()) - z1;
		final int steps = (int) Math.round(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))));
		final List<P> result = new ArrayList<P>(steps + 1);
		for (int i = 0; i <= steps; i++) {
			// steps is 0 when both ends round to the same grid point, and then a single point is
			// returned.
			final double ratio = steps == 0 ? 0 : (double) i / steps;
			final P point = point1.newPoint(Math.round(x1 + dx * ratio), Math.round(y1 + dy * ratio),
					Math.round(z1 + dz * ratio));
			// A point equal to the previous one is not added again.
			if (result.isEmpty() || !result.get(result.size() - 1).equals(point)) {
				result.add(point);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "LineSegment[" + point1 + " - " + point2 + "]";
	}
}
