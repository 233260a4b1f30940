package lorratec.util.geometry;

import java.util.List;

/**
 * A plane of space, as the equation a.x + b.y + c.z = d, where (a, b, c) is its normal.
 *
 * @param <P> the kind of the points
 */
public class Plane<P extends Point3D<P>> {

	private final P normal;

	private final double d;

	/**
	 * The plane through the point, orthogonal to the normal.
	 */
	public Plane(P normal, P point) {
		// The normal is copied, so later changes to the caller's point do not move the plane.
		this.normal = normal.copy();
		// d = n . p. With n = (0,0,2) and p = (1,1,3), d = 6, the plane 2z = 6.
		this.d = normal.innerProduct(point);
	}

	/**
	 * The plane through three points; its normal is (p2 - p1) x (p3 - p1).
	 */
	public Plane(P point1, P point2, P point3) {
		// Collinear points give a zero normal, and the distance and projection then divide by
		// zero.
		this(point2.minus(point1).crossProduct(point3.minus(point1)), point1);
	}

	/**
	 * The plane through the first three points of the list.
	 */
	public Plane(List<P> points) {
		// Points after the third are ignored, and fewer than three throw.
		this(points.get(0), points.get(1), points.get(2));
	}

	public double getA() {
		return normal.getX();
	}

	public double getB() {
		return normal.getY();
	}

	public double getC() {
		return normal.getZ();
	}

	public double getD() {
		return d;
	}

	/**
	 * The normal of the plane, with length 1.
	 */
	public P getOrthogonalDirection() {
		return normal.getNormalized();
	}

	/**
	 * The signed distance from the plane to the point, positive on the side the normal points to.
	 */
	public double computeDistanceToPoint(P point) {
		return (normal.innerProduct(point) - d) / normal.getLength();
	}

	/**
	 * The orthogonal projection of the point on the plane.
	 */
	public P computeProjection(P point) {
		// The squared length is used because the normal is multiplied back in. With n = (0,0,2), d
		// = 6 and point (0,0,5), offset = 4 / 4 = 1 and the projection is (0,0,3).
		final double offset = (normal.innerProduct(point) - d) / normal.innerProduct(normal);
		return point.minus(normal.multiply(offset));
	}

	/**
	 * The point where the line crosses the plane, or null when the line is parallel to it.
	 */
	public P computeIntersectionWithLine(Line3D<P> line) {
		final P direction = line.getDirection();
		final double denominator = normal.innerProduct(direction);
		// The test is for exactly zero, so a nearly parallel line gives a very distant point.
		if (denominator == 0) {
			return null;
		}
		// t counts in direction lengths from point1 and may lie outside [0, 1].
		final double t = (d - normal.innerProduct(line.getPoint1())) / denominator;
		return line.getPoint1().plus(direction.multiply(t));
	}

	@Override
	public String toString() {
		return "Plane[" + getA() + "x + " + getB() + "y + " + getC() + "z = " + d + "]";
	}
}
