package lorratec.util.geometry;

import java.util.List;

/**
 * Tells whether a polygon crosses itself.
 */
public final class PolygonIntersectionAlgorithm {

	private PolygonIntersectionAlgorithm() {
	}

	/**
	 * @param polygon the vertices of a closed polygon (the last one joins the first), in x and y
	 * @return true when two edges that are not neighbours touch or cross
	 */
	public static boolean hasIntersection(List<? extends Point3D<?>> polygon) {
		final int n = polygon.size();
		// With fewer than four vertices every pair of edges shares a vertex, so no two edges can
		// cross.
		if (n < 4) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			final Point3D<?> a1 = polygon.get(i);
			final Point3D<?> a2 = polygon.get((i + 1) % n);
			for (int j = i + 1; j < n; j++) {
				// edges that share a vertex are neighbours: the next one, and the closing one
				if (j == i + 1 || (i == 0 && j == n - 1)) {
					continue;
				}
				final Point3D<?> b1 = polygon.get(j);
				final Point3D<?> b2 = polygon.get((j + 1) % n);
				if (segmentsIntersect(a1, a2, b1, b2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The sign of the turn p -> q -> r: positive counter-clockwise, negative clockwise, 0 when
	 * aligned.
	 */
	private static double orientation(Point3D<?> p, Point3D<?> q, Point3D<?> r) {
		return (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
	}

	/**
	 * True when r, aligned with p and q, lies within their bounding box.
	 */
	private static boolean onSegment(Point3D<?> p, Point3D<?> q, Point3D<?> r) {
		return r.getX() >= Math.min(p.getX(), q.getX()) && r.getX() <= Math.max(p.getX(), q.getX())
				&& r.getY() >= Math.min(p.getY(), q.getY()) && r.getY() <= Math.max(p.getY(), q.getY());
	}

	private static boolean segmentsIntersect(Point3D<?> a1, Point3D<?> a2, Point3D<?> b1, Point3D<?> b2) {
		final double o1 = orientation(a1, a2, b1);
		final double o2 = orientation(a1, a2, b2);
		final double o3 = orientation(b1, b2, a1);
		final double o4 = orientation(b1, b2, a2);
		// Proper crossing: the ends of each segment lie strictly on opposite sides of the other's
		// line. A zero sign fails here and is handled by the touching cases below.
		if (Math.signum(o1) * Math.signum(o2) < 0 && Math.signum(o3) * Math.signum(o4) < 0) {
			return true;
		}
		// Touching cases: an end aligned with the other segment and inside its box. This counts
		// shared points and collinear overlaps as intersections.
		return (o1 == 0 && onSegment(a1, a2, b1)) || (o2 == 0 && onSegment(a1, a2, b2))
				|| (o3 == 0 && onSegment(b1, b2, a1)) || (o4 == 0 && onSegment(b1, b2, a2));
	}
}
