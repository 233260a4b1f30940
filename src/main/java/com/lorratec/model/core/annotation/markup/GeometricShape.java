package com.lorratec.model.core.annotation.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.lorratec.model.core.Point;

/**
 * The shape drawn for an annotation, as the list of its points in order.
 */
public class GeometricShape implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Point> points = new ArrayList<>();

	/**
	 * @return the points; the list is live
	 */
	public List<Point> getPoints() {
		return points;
	}

	public void setPoints(List<Point> points) {
		// The list is kept as given, not copied. Null gives an empty list, so getPoints never
		// returns null.
		this.points = points != null ? points : new ArrayList<>();
	}
}
