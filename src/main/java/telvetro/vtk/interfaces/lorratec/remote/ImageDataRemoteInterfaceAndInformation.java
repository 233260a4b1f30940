package telvetro.vtk.interfaces.lorratec.remote;

import java.io.Serializable;

import telvetro.vtk.vtkObjectIdentification;

/**
 * Output image of the voxel data source pipeline as it travels back from the VTK server: the
 * server-side identification of the image, with the geometry read from it when it was produced.
 */
public class ImageDataRemoteInterfaceAndInformation implements Serializable {
	/**
	 * Instances cross between client and VTK server by Java serialization; changing this makes
	 * each side reject the other's objects.
	 */
	private static final long serialVersionUID = 1L;

	private vtkObjectIdentification output;

	/**
	 * Set together with the arrays below; not updated if the server-side image changes later.
	 */
	private long outputModificationTimeStamp;

	private double[] bounds;

	private double[] spacing;

	private int[] dimensions;

	private int[] wholeExtent;

	public vtkObjectIdentification getOutput() {
		return output;
	}

	public void setOutput(vtkObjectIdentification output) {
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
		// Arrays are stored as given; serialization sends their contents, so the receiving side
		// works on its own copies.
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
