/*
 * Stand-in for the Clipper polygon clipping library (Java port, de.lighti.clipper.Path), which no
 * registry serves here: a polygon as a list of integer points, closed from the last point back to
 * the first.
 */
package de.lighti.clipper;

import java.util.ArrayList;

/**
 * A polygon (closed path) of integer points.
 */
public class Path extends ArrayList<Point.LongPoint> {

	private static final long serialVersionUID = 1L;

	public Path() {
		super();
	}

	public Path(int initialCapacity) {
		super(initialCapacity);
	}
}
