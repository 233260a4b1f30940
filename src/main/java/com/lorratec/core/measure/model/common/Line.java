/*
 * Holds one measure line as two point references, either of which may be null, and makes copies of
 * it.
 */
package com.lorratec.core.measure.model.common;

import java.io.Serializable;

import lorratec.util.geometry.Point3D;

/**
 * A line of a measure, given by two of its points.
 */
public class Line implements Serializable {
	private static final long serialVersionUID = 1L;

	private Point3D<?> firstPoint;
	private Point3D<?> secondPoint;

	public Line() {
	}

	public Line(Point3D<?> firstPoint, Point3D<?> secondPoint) {
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}

	public Point3D<?> getFirstPoint() {
		return firstPoint;
	}

	public void setFirstPoint(Point3D<?> firstPoint) {
		this.firstPoint = firstPoint;
	}

	public Point3D<?> getSecondPoint() {
		return secondPoint;
	}

	public void setSecondPoint(Point3D<?> secondPoint) {
		this.secondPoint = secondPoint;
	}

	/**
	 * Builds the copy from each point's own copy method instead of reusing the references; a null
	 * point stays null in the result.
	 */
	public Line copy() {
		return new Line(firstPoint != null ? firstPoint.copy() : null, secondPoint != null ? secondPoint.copy() : null);
	}
}
