/*
 * Mutable bean for one markup point: three coordinates and a PointType; GeometricShape keeps these
 * in order and TextMarkup uses one to place its label.
 */
package com.lorratec.model.core;

import java.io.Serializable;

import com.lorratec.model.core.enums.PointType;

/**
 * A point of an annotation markup, with the frame its coordinates are given in.
 */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * With the no-argument constructor the coordinates start at 0 and pointType at null; no unit
	 * or range is enforced.
	 */
	private double x;
	private double y;
	private double z;
	private PointType pointType;

	public Point() {
	}

	public Point(double x, double y, double z, PointType pointType) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.pointType = pointType;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public PointType getPointType() {
		return pointType;
	}

	public void setPointType(PointType pointType) {
		this.pointType = pointType;
	}
}
