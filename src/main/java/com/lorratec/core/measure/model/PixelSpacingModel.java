package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * Spacing between the pixel centres of an image, along the rows (x) and the columns (y), each with
 * its physical unit ("mm" for spatial images, other units for ultrasound regions). A spacing of -1
 * is not defined.
 */
public class PixelSpacingModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private double x;
	private double y;
	private String physicalUnitX;
	private String physicalUnitY;

	public PixelSpacingModel() {
		// A new model has no defined spacing: both are -1 and both units are null.
		this(-1, -1, null, null);
	}

	public PixelSpacingModel(double x, double y, String physicalUnitX, String physicalUnitY) {
		this.x = x;
		this.y = y;
		this.physicalUnitX = physicalUnitX;
		this.physicalUnitY = physicalUnitY;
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

	public String getPhysicalUnitX() {
		return physicalUnitX;
	}

	public void setPhysicalUnitX(String physicalUnitX) {
		this.physicalUnitX = physicalUnitX;
	}

	public String getPhysicalUnitY() {
		return physicalUnitY;
	}

	public void setPhysicalUnitY(String physicalUnitY) {
		this.physicalUnitY = physicalUnitY;
	}

	public PixelSpacingModel copy() {
		// All fields are numbers or immutable strings, so the copy shares nothing that can change.
		return new PixelSpacingModel(x, y, physicalUnitX, physicalUnitY);
	}
}
