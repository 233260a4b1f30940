package com.lorratec.annotation.repository.converter.model;

import com.lorratec.core.measure.model.VoxelSpacingModel;

import lorratec.util.geometry.Point3D;

/**
 * Makes the voxel spacing of a measure from the voxel size of a viewer.
 */
public final class VoxelSpacingModelConverter {

	private static final VoxelSpacingModelConverter INSTANCE = new VoxelSpacingModelConverter();

	private VoxelSpacingModelConverter() {
	}

	public static VoxelSpacingModelConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @param voxelSize the size of a voxel along x, y and z
	 * @return the spacing, or null for null
	 */
	public VoxelSpacingModel convert(Point3D<?> voxelSize) {
		// The components are copied in x, y, z order with no check, so zero or negative sizes pass
		// through unchanged.
		return voxelSize != null ? new VoxelSpacingModel(voxelSize.getX(), voxelSize.getY(), voxelSize.getZ()) : null;
	}
}
