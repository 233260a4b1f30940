/*
 * Holds one VTK volume together with the voxel data it renders, a VrtClut and per-element
 * rendering parameters. The one-argument setVrtClut derives fresh parameters from the table, while
 * the two-argument form stores the caller's. getClutElements and getClutRenderingParameters read
 * those parameters, so one of the setters must run before them.
 */
package telvetro.om.image.mpr.vrt;

import java.util.Set;

import telvetro.om.image.mpr.VoxelData;
import telvetro.vtk.implementations.vtkImageDataImpl;

import vtk.vtkImageData;
import vtk.vtkVolume;

class DataVolumeObject
{
	vtkVolume vtkVolume;

	VrtClutRenderingParameters renderingParameters;
	VrtClut vrtClut;
	VoxelData voxelData;

	/**
	 * Creates an empty vtkVolume; vrtClut and renderingParameters stay null until set.
	 */
	public DataVolumeObject(VoxelData voxelData)
	{
		this.vtkVolume = new vtkVolume();
		this.voxelData = voxelData;
	}
	public DataVolumeObject(vtkVolume vtkVolume, VoxelData voxelData)
	{
		this.vtkVolume = vtkVolume;
		this.voxelData = voxelData;
	}
	vtkVolume getVtkVolume()
	{
		return vtkVolume;
	}
	void setVtkVolume(vtkVolume vtkVolume)
	{
		this.vtkVolume = vtkVolume;
	}

	VrtClutElementRenderingParameters getClutRenderingParameters(VrtClut.VrtClutElement clutElement)
	{
		// Looks the element up in the current parameters, so it depends on a prior setVrtClut or
		// setRenderingParameters.
		return renderingParameters.get(clutElement);
	}
	public VrtClut getVrtClut()
	{
		return vrtClut;
	}
	public void setVrtClut(VrtClut vrtClut, VrtClutRenderingParameters renderingParameters)
	{
		this.vrtClut = vrtClut;
		this.renderingParameters = renderingParameters;
	}
	public void setVrtClut(VrtClut vrtClut)
	{
		this.vrtClut = vrtClut;
		// New parameters are built from the given table, replacing any earlier ones.
		this.renderingParameters = new VrtClutRenderingParameters(vrtClut);
	}

	public Set<VrtClut.VrtClutElement> getClutElements()
	{
		return renderingParameters.getClutElements();
	}
	public VrtClutRenderingParameters getRenderingParameters()
	{
		return renderingParameters;
	}
	public void setRenderingParameters(VrtClutRenderingParameters renderingParameters)
	{
		this.renderingParameters = renderingParameters;
	}
	public VoxelData getVoxelData()
	{
		return voxelData;
	}
	void setVoxelData(VoxelData voxelData)
	{
		this.voxelData = voxelData;
	}

	public vtkImageData getVtkImageData()
	{
		// The voxel data's output must be a vtkImageDataImpl, or the cast throws a
		// ClassCastException; getObject supplies the VTK object returned.
		vtkImageDataImpl vtkImageData = (vtkImageDataImpl) getVoxelData().getOutput();
		return vtkImageData.getObject();
	}
}
