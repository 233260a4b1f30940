package lorratec.util.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A box of space with faces parallel to the axes, between a lower and an upper bound.
 *
 * @param <P> the kind of the bound points
 */
public class Rectangle3D<P extends Point3D<P>> {

	private P lowerBound;

	private P upperBound;

	public Rectangle3D(P lowerBound, P upperBound) {
		this.lowerBound = lowerBound.copy();
		this.upperBound = upperBound.copy();
	}

	/**
	 * A copy of the other box.
	 */
	public Rectangle3D(Rectangle3D<P> other) {
		this(other.lowerBound, other.upperBound);
	}

	public P getLowerBound() {
		return lowerBound.copy();
	}

	public P getUpperBound() {
		return upperBound.copy();
	}

	/**
	 * Moves the lower bound down and the upper bound up by the amounts, in place.
	 */
	public void grow(double dx, double dy, double dz) {
		// Both bounds move by the same delta, so negative amounts shrink the box and can put the
		// upper bound below the lower.
		final P delta = lowerBound.newPoint(dx, dy, dz);
		lowerBound = lowerBound.minus(delta);
		upperBound = upperBound.plus(delta);
	}

	/**
	 * The common part of both boxes; its upper bound may lie below its lower bound when they do not
	 * overlap.
	 */
	public Rectangle3D<P> intersect(Rectangle3D<P> other) {
		final P lower = lowerBound.newPoint(Math.max(lowerBound.getX(), other.lowerBound.getX()),
				Math.max(lowerBound.getY(), other.lowerBound.getY()), Math.max(lowerBound.getZ(), other.lowerBound.getZ()));
		final P upper = lowerBound.newPoint(Math.min(upperBound.getX(), other.upperBound.getX()),
				Math.min(upperBound.getY(), other.upperBound.getY()), Math.min(upperBound.getZ(), other.upperBound.getZ()));
		return new Rectangle3D<P>(lower, upper);
	}

	/**
	 * True when the point lies inside the box or on its faces.
	 */
	public boolean contains(Point3D<?> point) {
		return point.isWithinBounds(lowerBound.getX(), upperBound.getX(), lowerBound.getY(), upperBound.getY(),
				lowerBound.getZ(), upperBound.getZ());
	}

	/**
	 * The eight corners of the box.
	 */
	private List<P> getCorners() {
		final List<P> corners = new ArrayList<P>(8);
		for (final double x : new double[] { lowerBound.getX(), upperBound.getX() }) {
			for (final double y : new double[] { lowerBound.getY(), upperBound.getY() }) {
				for (final double z : new double[] { lowerBound.getZ(), upperBound.getZ() }) {
					corners.add(lowerBound.newPoint(x, y, z));
				}
			}
		}
		return corners;
	}

	/**
	 * The two corners of the box farthest from the plane: first the one farthest on the side
	 * opposite to the normal, then the one farthest on the side of the normal. The planes parallel
	 * to the given one through these corners enclose the whole box.
	 */
	public List<P> computeFurtherBounds(Plane<P> plane) {
		P lowest = null;
		P highest = null;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (final P corner : getCorners()) {
			final double distance = plane.computeDistanceToPoint(corner);
			// Comparisons are strict, so among equally distant corners the first one found (x
			// outermost, z innermost) is kept.
			if (distance < min) {
				min = distance;
				lowest = corner;
			}
			if (distance > max) {
				max = distance;
				highest = corner;
			}
		}
		final List<P> result = new ArrayList<P>(2);
		result.add(lowest);
		result.add(highest);
		return result;
	}

	/**
	 * The points where the line enters and leaves the box, in the direction of the line; empty
	 * when the line misses the box.
	 */
	public List<P> computeIntersectionWithLine(Line3D<P> line) {
		final List<P> result = new ArrayList<P>(2);
		final P origin = line.getPoint1();
		final P direction = line.getDirection();
		final double[] o = origin.getArray();
		final double[] v = direction.getArray();
		final double[] lo = lowerBound.getArray();
		final double[] hi = upperBound.getArray();
		double tMin = Double.NEGATIVE_INFINITY;
		double tMax = Double.POSITIVE_INFINITY;
		// Slab method: each axis limits the line parameter t to the span between its two faces,
		// and the result is the overlap of the three spans.
		for (int i = 0; i < 3; i++) {
			// A direction parallel to the faces of this axis never crosses them. The line misses
			// unless its origin already lies between them.
			if (v[i] == 0) {
				if (o[i] < lo[i] || o[i] > hi[i]) {
					return result;
				}
			} else {
				final double t1 = (lo[i] - o[i]) / v[i];
				final double t2 = (hi[i] - o[i]) / v[i];
				// This is a line, not a ray, so tMin may be negative and the entry point may lie
				// before point1. With x in [0, 2], origin x = -1 and v = (1, 0, 0), t runs from 1
				// to 3.
				tMin = Math.max(tMin, Math.min(t1, t2));
				tMax = Math.min(tMax, Math.max(t1, t2));
			}
		}
		// tMin stays infinite only when the direction is zero on all three axes.
		if (tMin > tMax || Double.isInfinite(tMin)) {
			return result;
		}
		result.add(origin.plus(direction.multiply(tMin)));
		// Equal parameters mean the line only grazes an edge or a corner, and that point is added
		// once.
		if (tMax > tMin) {
			result.add(origin.plus(direction.multiply(tMax)));
		}
		return result;
	}

	@Override
	public String toString() {
		return "Rectangle3D[" + lowerBound + " - " + upperBound + "]";
	}
}
