package lorratec.util.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A rectangle of the plane z = 0 with sides parallel to the axes. The corners are kept ordered:
 * the bottom left corner has the smaller x and y, the top right corner the larger ones.
 *
 * @param <P> the kind of the corner points
 */
public class Rect2D<P extends Point3D<P>> {

	/** Tolerance on the border in {@link #computeIntersections(Line2D)}. */
	private static final double BORDER_EPSILON = 1.0E-9;

	private final P bottomLeft;

	private final P topRight;

	/**
	 * The rectangle spanned by two opposite corners, in any order.
	 */
	public Rect2D(P corner1, P corner2) {
		// Points are built through corner1 so they keep its kind, and z is set to 0. Corners (3,
		// 1) and (1, 4) give bottom left (1, 1) and top right (3, 4).
		this.bottomLeft = corner1.newPoint(Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()), 0);
		this.topRight = corner1.newPoint(Math.max(corner1.getX(), corner2.getX()), Math.max(corner1.getY(), corner2.getY()), 0);
	}

	public P getBottomLeft() {
		return bottomLeft;
	}

	public P getTopRight() {
		return topRight;
	}

	public double getWidth() {
		return topRight.getX() - bottomLeft.getX();
	}

	public double getHeight() {
		return topRight.getY() - bottomLeft.getY();
	}

	public P getCenter() {
		return bottomLeft.newPoint((bottomLeft.getX() + topRight.getX()) / 2, (bottomLeft.getY() + topRight.getY()) / 2, 0);
	}

	/**
	 * True when the point lies inside the rectangle or on its border.
	 */
	public boolean contains(Point3D<?> point) {
		return point.getX() >= bottomLeft.getX() && point.getX() <= topRight.getX() && point.getY() >= bottomLeft.getY()
				&& point.getY() <= topRight.getY();
	}

	/**
	 * The common part of the two rectangles; when they do not overlap, an empty rectangle at the
	 * nearest corner.
	 */
	public Rect2D<P> computeIntersection(Rect2D<P> other) {
		final double x1 = Math.max(bottomLeft.getX(), other.bottomLeft.getX());
		final double y1 = Math.max(bottomLeft.getY(), other.bottomLeft.getY());
		// Clamping to x1 and y1 keeps the size at 0 instead of negative when the rectangles do not
		// overlap. Spans [0, 2] and [5, 7] give x1 = 5 and x2 = max(5, 2) = 5.
		final double x2 = Math.max(x1, Math.min(topRight.getX(), other.topRight.getX()));
		final double y2 = Math.max(y1, Math.min(topRight.getY(), other.topRight.getY()));
		return new Rect2D<P>(bottomLeft.newPoint(x1, y1, 0), bottomLeft.newPoint(x2, y2, 0));
	}

	/**
	 * The points where the line crosses the border of the rectangle, ordered along the direction of
	 * the line: none when it passes by, one when it only touches a corner, two otherwise.
	 */
	public List<P> computeIntersections(Line2D<P> line) {
		final List<P> result = new ArrayList<P>(2);
		if (!line.isValid()) {
			return result;
		}
		final double a = line.getA();
		final double b = line.getB();
		final double d = line.getD();
		// The tolerance grows with the larger side and is never below 1.0E-9. A side of 1000
		// allows 1.0E-6.
		final double tolerance = BORDER_EPSILON * Math.max(1, Math.max(getWidth(), getHeight()));
		// vertical sides: x fixed
		if (b != 0) {
			for (final double x : new double[] { bottomLeft.getX(), topRight.getX() }) {
				addIfOnBorder(result, x, (d - a * x) / b, tolerance);
			}
		}
		// horizontal sides: y fixed
		if (a != 0) {
			for (final double y : new double[] { bottomLeft.getY(), topRight.getY() }) {
				addIfOnBorder(result, (d - b * y) / a, y, tolerance);
			}
		}
		// the direction of the line is (b, -a)
		result.sort(Comparator.comparingDouble(p -> b * p.getX() - a * p.getY()));
		return result;
	}

	private void addIfOnBorder(List<P> result, double x, double y, double tolerance) {
		if (x < bottomLeft.getX() - tolerance || x > topRight.getX() + tolerance || y < bottomLeft.getY() - tolerance
				|| y > topRight.getY() + tolerance) {
			return;
		}
		final P point = bottomLeft.newPoint(x, y, 0);
		for (final P existing : result) {
			// A line through a corner meets a vertical and a horizontal side at the same place.
			// The near duplicate is dropped so the corner counts once.
			if (existing.equalsApprox(point, tolerance)) {
				return;
			}
		}
		result.add(point);
	}

	@Override
	public String toString() {
		return "Rect2D[" + bottomLeft + " - " + topRight + "]";
	}
}
