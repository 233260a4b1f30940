package lorratec.util.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Ramer-Douglas-Peucker simplification of a polyline: keeps the points that deviate from the
 * simplified path by more than a tolerance. The first and the last points are always kept.
 */
public final class DouglasPeuckerLineSimplifier {

	private DouglasPeuckerLineSimplifier() {
	}

	/**
	 * @param points the polyline (for a closed ring, the first point repeated at the end)
	 * @param tolerance the largest distance, in the units of the points, between a dropped point
	 *        and the simplified path
	 * @return a new list with the kept points, in their order
	 */
	public static <P extends Point3D<P>> List<P> simplify(List<P> points, double tolerance) {
		// Two points or fewer leave nothing to drop; the list is still copied, so the caller
		// always gets a new list.
		if (points.size() < 3) {
			return new ArrayList<P>(points);
		}
		// Points are flagged rather than collected as they are found, so the result keeps the
		// input order.
		final boolean[] keep = new boolean[points.size()];
		keep[0] = true;
		keep[points.size() - 1] = true;
		// an explicit stack of index ranges avoids deep recursion on long polylines
		final List<int[]> ranges = new ArrayList<int[]>();
		ranges.add(new int[] { 0, points.size() - 1 });
		while (!ranges.isEmpty()) {
			final int[] range = ranges.remove(ranges.size() - 1);
			final int first = range[0];
			final int last = range[1];
			// A range with no point between its ends has nothing to test.
			if (last - first < 2) {
				continue;
			}
			final LineSegment<P> segment = new LineSegment<P>(points.get(first), points.get(last));
			// Starting below any distance makes the first inner point the farthest so far. With
			// ties, the first one wins.
			double maxDistance = -1;
			int farthest = first;
			for (int i = first + 1; i < last; i++) {
				final P point = points.get(i);
				// The distance is to the chord as a segment, not to its infinite line, so points
				// beyond its ends are measured to the nearest end.
				final double distance = point.computeDistanceTo(segment.computeNearestPoint(point));
				if (distance > maxDistance) {
					maxDistance = distance;
					farthest = i;
				}
			}
			// A point exactly at the tolerance is dropped. Both halves share the kept point as an
			// end.
			if (maxDistance > tolerance) {
				keep[farthest] = true;
				ranges.add(new int[] { first, farthest });
				ranges.add(new int[] { farthest, last });
			}
		}
		final List<P> result = new ArrayList<P>();
		for (int i = 0; i < keep.length; i++) {
			if (keep[i]) {
				result.add(points.get(i));
			}
		}
		return result;
	}
}
