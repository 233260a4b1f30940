/*
 * Mutable holder for a reslice output extent, an integer interpolation mode and a target image.
 * The setters store the given array and reference as they are, so later changes to the caller's
 * extent array show through the getter.
 */
package telvetro.vtk.interfaces.lorratec;

import telvetro.vtk.interfaces.vtkImageDataInterface;

public class VoxelDataSourceFusionVtkFiltersInterfaceParam {

	private int[] resliceOutputExtent;
	private int resliceInterpolationMode;
	private vtkImageDataInterface targetInput;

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

	public vtkImageDataInterface getTargetInput() {
		return targetInput;
	}

	public void setTargetInput(vtkImageDataInterface targetInput) 
	{
		this.targetInput = targetInput;
	}
	
	
}
