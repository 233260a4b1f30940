/*
 * Stand-in for the Clipper polygon clipping library (Java port, de.lighti.clipper.Paths), which no
 * registry serves here: a list of polygons, the result of Clipper's operations.
 */
package de.lighti.clipper;

import java.util.ArrayList;

/**
 * A list of polygons.
 */
public class Paths extends ArrayList<Path> {

	private static final long serialVersionUID = 1L;

	public Paths() {
		super();
	}
}
