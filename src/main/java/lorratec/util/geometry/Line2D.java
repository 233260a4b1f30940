package lorratec.util.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * An infinite line of the plane z = 0, as the equation a.x + b.y = d. The vector (b, -a) gives its
 * direction, so a line built from two points runs from the first to the second. A line with a = b
 * = 0 is not valid (for example a line built from two equal points).
 *
 * @param <P> the kind of the points of the line
 */
public class Line2D<P extends Point3D<P>> {

	private final double a;

	private final double b;

	private final double d;

	/** A point of the right kind, used to create the points that this line returns. */
	private final P prototype;

	/**
	 * The line through the two points, directed from the first to the second.
	 */
	public Line2D(P point1, P point2) {
		// The normal (a, b) is chosen so that (b, -a) = (x2 - x1, y2 - y1): from (0,0) to (2,0)
		// gives a = 0, b = 2, d = 0 and direction (2,0).
		this.a = point1.getY() - point2.getY();
		this.b = point2.getX() - point1.getX();
		this.d = a * point1.getX() + b * point1.getY();
		// The first point is kept only as a model for the kind of new points; its coordinates are
		// not used again.
		this.prototype = point1;
	}

	/**
	 * The line through the point, directed along the angle (in radians, from the x axis towards the
	 * y axis).
	 */
	public Line2D(P point, double slopeInRadians) {
		// a = -sin and b = cos make the direction (b, -a) = (cos, sin), the direction of the
		// angle.
		this(-Math.sin(slopeInRadians), Math.cos(slopeInRadians),
				-Math.sin(slopeInRadians) * point.getX() + Math.cos(slopeInRadians) * point.getY(), point);
	}

	/**
	 * The line a.x + b.y = d, with no point kind known: it can create points only from the points
	 * that are passed to it.
	 */
	public Line2D(double a, double b, double d) {
		this(a, b, d, null);
	}

	/**
	 * The line a.x + b.y = d, which creates its points as the prototype does.
	 */
	public Line2D(double a, double b, double d, P prototype) {
		this.a = a;
		this.b = b;
		this.d = d;
		this.prototype = prototype;
	}

	/**
	 * The line through the point along the direction vector.
	 */
	public static <P extends Point3D<P>> Line2D<P> newLineFromDirection(P point, Point3D<?> direction) {
		// Chosen so that (b, -a) equals the given direction vector.
		final double a = -direction.getY();
		final double b = direction.getX();
		return new Line2D<P>(a, b, a * point.getX() + b * point.getY(), point);
	}

	public double getA() {
		return a;
	}

	public double getB() {
		return b;
	}

	public double getD() {
		return d;
	}

	public boolean isValid() {
		return a != 0 || b != 0;
	}

	private P newPoint(double x, double y, P other) {
		// The model only gives the kind of point: every point made here has z = 0.
		final P model = prototype != null ? prototype : other;
		if (model == null) {
			throw new IllegalStateException("The line has no point to create points from");
		}
		return model.newPoint(x, y, 0);
	}

	/**
	 * The direction of the line as a vector of length 1.
	 */
	public P getDirection() {
		final double length = Math.hypot(a, b);
		return newPoint(b / length, -a / length, null);
	}

	/**
	 * The angle of the line from the x axis, in radians in ]-PI/2, PI/2]: the line has no
	 * direction here, so a horizontal line has slope 0 whichever way it runs.
	 */
	public double getSlopeInRadians() {
		// atan2 gives the angle of the direction (b, -a) in ]-PI, PI]; it is folded by PI.
		// Direction (-1,0) gives PI, folded to 0; direction (0,-1) gives -PI/2, folded to PI/2.
		double slope = Math.atan2(-a, b);
		if (slope > Math.PI / 2) {
			slope -= Math.PI;
		} else if (slope <= -Math.PI / 2) {
			slope += Math.PI;
		}
		return slope;
	}

	public double getSlopeInDegrees() {
		return Math.toDegrees(getSlopeInRadians());
	}

	/**
	 * The point of the line nearest to the given point.
	 */
	public P computeProjection(P point) {
		// Signed residual over the squared norm of (a, b); subtracting offset times (a, b) lands
		// on the line. For y = 3 (a = 0, b = 1, d = 3), the point (5,7) gives offset 4 and (5,3).
		final double offset = (a * point.getX() + b * point.getY() - d) / (a * a + b * b);
		return newPoint(point.getX() - offset * a, point.getY() - offset * b, point);
	}

	/**
	 * The distance from the point to the line, in the plane z = 0.
	 */
	public double computeDistanceTo(Point3D<?> point) {
		// Dividing by the norm of (a, b) gives the same distance for any scaling of the equation.
		return Math.abs(a * point.getX() + b * point.getY() - d) / Math.hypot(a, b);
	}

	/**
	 * True when the point lies on the line, up to {@link Point3D#EPSILON}.
	 */
	public boolean containsPoint(Point3D<?> point) {
		return computeDistanceTo(point) <= Point3D.EPSILON;
	}

	/**
	 * Two points of the line, one unit apart: the point nearest to the origin and the next one
	 * along the direction. Null when the line is not valid.
	 */
	public List<P> getTwoPoints() {
		if (!isValid()) {
			return null;
		}
		final double norm2 = a * a + b * b;
		// d times (a, b) over the squared norm is the foot of the perpendicular from the origin.
		final P first = newPoint(a * d / norm2, b * d / norm2, null);
		final List<P> result = new ArrayList<P>(2);
		result.add(first);
		result.add(first.plus(getDirection()));
		return result;
	}

	/**
	 * The two points of the line at the distance from the projection of the point: first the one
	 * along the direction, then the one against it.
	 */
	public List<P> getPointsAt(P point, double distance) {
		final P center = computeProjection(point);
		// A step of length distance along the line's direction; getPointsAt gives the point ahead
		// first, then the one behind.
		final P step = newPoint(b, -a, point).getNormalized().multiply(distance);
		final List<P> result = new ArrayList<P>(2);
		result.add(center.plus(step));
		result.add(center.minus(step));
		return result;
	}

	/**
	 * The line through the point perpendicular to this one, directed along (a, b).
	 */
	public Line2D<P> getOrthogonalLine(P point) {
		// The coefficients (-b, a) make the new direction (a, b), the normal of this line.
		return new Line2D<P>(-b, a, -b * point.getX() + a * point.getY(), prototype != null ? prototype : point);
	}

	/**
	 * The point where the two lines cross, or null when they are parallel (or one is not valid).
	 */
	public P computeIntersection(Line2D<P> other) {
		// Cramer's rule: a zero determinant means parallel lines, or a line with a = b = 0. The
		// test is exact, so nearly parallel lines give a point far away.
		final double determinant = a * other.b - b * other.a;
		if (determinant == 0) {
			return null;
		}
		final double x = (d * other.b - b * other.d) / determinant;
		final double y = (a * other.d - d * other.a) / determinant;
		// The point takes the kind of this line's prototype, else that of the other line's.
		return newPoint(x, y, other.prototype);
	}

	@Override
	public String toString() {
		return "Line2D[" + a + "x + " + b + "y = " + d + "]";
	}
}
