package telvetro.vtk.interfaces.lorratec;

import telvetro.vtk.interfaces.vtkImageDataInterface;

/**
 * Output image of the voxel data source pipeline, seen through its interface (inline wrapper or
 * remote proxy), with the geometry read from it when it was produced.
 */
public class ImageDataInterfaceAndInformation {
	/**
	 * Every field stays null, or 0 for the time stamp, until its setter is called.
	 */
	private vtkImageDataInterface output;

	/**
	 * Set together with the arrays below; these fields are not updated if the output changes
	 * later.
	 */
	private long outputModificationTimeStamp;

	private double[] bounds;

	private double[] spacing;

	private int[] dimensions;

	private int[] wholeExtent;

	public vtkImageDataInterface getOutput() {
		return output;
	}

	public void setOutput(vtkImageDataInterface output) {
		this.output = output;
	}

	/**
	 * VTK modification time of the output when it was produced.
	 */
	public long getOutputModificationTimeStamp() {
		return outputModificationTimeStamp;
	}

	public void setOutputModificationTimeStamp(long outputModificationTimeStamp) {
		this.outputModificationTimeStamp = outputModificationTimeStamp;
	}

	/**
	 * @return VTK bounds {xmin, xmax, ymin, ymax, zmin, zmax}, null until the slices are imported
	 */
	public double[] getBounds() {
		return bounds;
	}

	public void setBounds(double[] bounds) {
		// Arrays are kept as given, not copied, so the caller and later getters share one
		// instance.
		this.bounds = bounds;
	}

	public double[] getSpacing() {
		return spacing;
	}

	public void setSpacing(double[] spacing) {
		this.spacing = spacing;
	}

	public int[] getDimensions() {
		return dimensions;
	}

	public void setDimensions(int[] dimensions) {
		this.dimensions = dimensions;
	}

	public int[] getWholeExtent() {
		return wholeExtent;
	}

	public void setWholeExtent(int[] wholeExtent) {
		this.wholeExtent = wholeExtent;
	}
}
