/*
 * Stand-in for the Clipper polygon clipping library (Java port, de.lighti.clipper.DefaultClipper),
 * which no registry serves here. The polygon simplification the project calls, done with
 * java.awt.geom.Area: the polygon is filled with the even-odd rule (Clipper's default for
 * simplifyPolygon) and the outline of that region is returned as simple polygons, vertices rounded
 * to integers, without repeated or collinear vertices.
 */
package de.lighti.clipper;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * Polygon operations.
 */
public class DefaultClipper {

	private DefaultClipper() {
	}

	/**
	 * Removes self-intersections: a polygon that crosses itself becomes the simple polygons that
	 * bound the same region (even-odd rule); holes come back as polygons of their own.
	 *
	 * @param poly the polygon, closed from its last point back to the first
	 * @return the simple polygons, empty when the polygon encloses no area
	 */
	public static Paths simplifyPolygon(Path poly) {
		Paths result = new Paths();
		if (poly.size() < 3) {
			return result;
		}
		Path2D.Double shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		// Coordinates go through doubles here, so past 2^53 they lose precision, unlike Clipper,
		// which works on integers throughout.
		shape.moveTo(poly.get(0).getX(), poly.get(0).getY());
		for (int i = 1; i < poly.size(); i++) {
			shape.lineTo(poly.get(i).getX(), poly.get(i).getY());
		}
		shape.closePath();

		double[] coords = new double[6];
		Path current = null;
		for (PathIterator it = new Area(shape).getPathIterator(null); !it.isDone(); it.next()) {
			int segment = it.currentSegment(coords);
			if (segment == PathIterator.SEG_MOVETO) {
				addCleaned(result, current);
				current = new Path();
			}
			if (segment == PathIterator.SEG_CLOSE) {
				addCleaned(result, current);
				current = null;
			} else if (current != null) {
				// an area built from straight edges yields only straight segments: the end point is the last pair
				int last = segment == PathIterator.SEG_QUADTO ? 2 : segment == PathIterator.SEG_CUBICTO ? 4 : 0;
				current.add(new Point.LongPoint(Math.round(coords[last]), Math.round(coords[last + 1])));
			}
		}
		addCleaned(result, current);
		return result;
	}

	/** Adds the polygon without repeated and collinear vertices, if at least a triangle is left. */
	private static void addCleaned(Paths result, Path path) {
		if (path == null) {
			return;
		}
		boolean changed = true;
		while (changed && path.size() >= 3) {
			changed = false;
			for (int i = 0; i < path.size() && path.size() >= 3; i++) {
				Point.LongPoint prev = path.get((i + path.size() - 1) % path.size());
				Point.LongPoint p = path.get(i);
				Point.LongPoint next = path.get((i + 1) % path.size());
				long cross = (p.getX() - prev.getX()) * (next.getY() - p.getY()) - (p.getY() - prev.getY()) * (next.getX() - p.getX());
				if (p.equals(prev) || cross == 0) {
					path.remove(i);
					changed = true;
					i--;
				}
			}
		}
		if (path.size() >= 3) {
			result.add(path);
		}
	}
}
