package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * Size of a voxel of a series along the patient axes x, y and z, in millimetres.
 */
public class VoxelSpacingModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private double x;
	private double y;
	private double z;

	public VoxelSpacingModel() {
	}

	/**
	 * The no-argument constructor leaves all three spacings at 0.
	 */
	public VoxelSpacingModel(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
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

	/**
	 * Returns a new instance, so changing the copy leaves this spacing as it is.
	 */
	public VoxelSpacingModel copy() {
		return new VoxelSpacingModel(x, y, z);
	}
}
