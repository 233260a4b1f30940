package telvetro.vtk.implementations.lorratec;

import vtk.vtkImageData;

/**
 * Simple class to hold the parameters used by the VoxelDataSourceFusionVtkFilters<br>
 *
 */
public class VoxelDataSourceFusionVtkFiltersParam {

	/**
	 * Six values, ordered xmin, xmax, ymin, ymax, zmin, zmax. It is stored without copying, so the
	 * caller's array is shared.
	 */
	private int[] resliceOutputExtent;
	/**
	 * Passed directly to vtkImageReslice.SetInterpolationMode.
	 */
	private int resliceInterpolationMode;
	/**
	 * Image the fused output is resized and re-spaced to match.
	 */
	private vtkImageData targetInput;


	/**
	 * @return the resliceOutputExtent
	 */
	public int[] getResliceOutputExtent(){
		return resliceOutputExtent;
	}

	/**
	 * @param resliceOutputExtent the resliceOutputExtent to set
	 */
	public void setResliceOutputExtent(final int[] resliceOutputExtent){
		this.resliceOutputExtent = resliceOutputExtent;
	}

	/**
	 * @return the resliceInterpolationMode
	 */
	public int getResliceInterpolationMode(){
		return resliceInterpolationMode;
	}

	/**
	 * @param resliceInterpolationMode the resliceInterpolationMode to set
	 */
	public void setResliceInterpolationMode(final int resliceInterpolationMode){
		this.resliceInterpolationMode = resliceInterpolationMode;
	}

	/**
	 * @return the targetInput
	 */
	public vtkImageData getTargetInput(){
		return targetInput;
	}

	/**
	 * @param targetInput the targetInput to set
	 */
	public void setTargetInput(final vtkImageData targetInput){
		this.targetInput = targetInput;
	}


}
