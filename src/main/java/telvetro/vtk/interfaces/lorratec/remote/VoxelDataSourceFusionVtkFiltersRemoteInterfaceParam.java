/*
 * Serializable holder for the fusion part of a voxel data source request: the reslice output
 * extent, the interpolation mode and the identification of the target input image. It can cross
 * the remote boundary, and it only stores what it is given.
 */
package telvetro.vtk.interfaces.lorratec.remote;

import java.io.Serializable;

import telvetro.vtk.vtkObjectIdentification;

public class VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam implements Serializable {
	/**
	 * Stored as the passed array reference, with no copy or length check.
	 */
	private int[] resliceOutputExtent;
	private int resliceInterpolationMode;
	
	private vtkObjectIdentification targetInput;

	public int[] getResliceOutputExtent() {
		return resliceOutputExtent;
	}

	public void setResliceOutputExtent(int[] resliceOutputExtent) {
		this.resliceOutputExtent = resliceOutputExtent;
	}

	public int getResliceInterpolationMode() {
		return resliceInterpolationMode;
	}

	public void setResliceInterpolationMode(int resliceInterpolationMode) {
		this.resliceInterpolationMode = resliceInterpolationMode;
	}

	public vtkObjectIdentification getTargetInput() {
		return targetInput;
	}

	public void setTargetInput(vtkObjectIdentification targetInput) {
		this.targetInput = targetInput;
	}
}
