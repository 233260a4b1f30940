package lorratec.util.geometry;

/**
 * An infinite line of space through two points, directed from the first to the second.
 *
 * @param <P> the kind of the points
 */
public class Line3D<P extends Point3D<P>> {

	private final P point1;

	private final P point2;

	public Line3D(P point1, P point2) {
		this.point1 = point1;
		this.point2 = point2;
	}

	public P getPoint1() {
		return point1;
	}

	public P getPoint2() {
		return point2;
	}

	/**
	 * The vector from the first point to the second.
	 */
	public P getDirection() {
		return point2.minus(point1);
	}

	/**
	 * True when the point lies on the line, up to {@link Point3D#EPSILON} times the length of the
	 * direction.
	 */
	public boolean containsPoint(P point) {
		final P direction = getDirection();
		final double length = direction.getLength();
		// Two equal points give a zero direction and no line, so the test falls back to closeness
		// to the first point and avoids dividing by zero.
		if (length == 0) {
			return point.equalsApprox(point1);
		}
		// |(p - p1) x d| / |d| is the distance to the line: p = (0,3,0), p1 = 0, d = (2,0,0) give
		// 6 / 2 = 3.
		final double distance = point.minus(point1).crossProduct(direction).getLength() / length;
		// The tolerance grows with the length of the direction but never drops below EPSILON.
		return distance <= Point3D.EPSILON * Math.max(1, length);
	}
}
