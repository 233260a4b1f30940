/*
 * Serializable holder for the parameters that describe a voxel volume sent to the remote filters:
 * dimensions along x, y and z, data size, bits stored, samples per pixel and a volume identifier.
 * The fusion parameters are optional. The setters store values unchecked, so any validation is up
 * to the producer of these objects.
 */
package telvetro.vtk.interfaces.lorratec.remote;

import java.io.Serializable;

public class VoxelDataSourceVtkFiltersRemoteInterfaceParam implements Serializable {
	/**
	 * Voxel counts along each axis, zero until set.
	 */
	private int xSize, ySize, zSize;

	/**
	 * Starts at 2 when no setter is called, so an unset object still carries a nonzero data size.
	 */
	private int dataSize = 2;
	private short bitsStored;
	private short samplesPerPixel;
	
	private String volumeId;
	/**
	 * Stays null unless fusion is requested, and readers must accept null as meaning no fusion.
	 */
	private VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam fusionParams = null;

	public int getxSize() {
		return xSize;
	}

	public int getySize() {
		return ySize;
	}

	public int getzSize() {
		return zSize;
	}

	
	public int getDataSize() {
		return dataSize;
	}

	public short getBitsStored() {
		return bitsStored;
	}

	public short getSamplesPerPixel() {
		return samplesPerPixel;
	}

	public void setxSize(int xSize) {
		this.xSize = xSize;
	}

	public void setySize(int ySize) {
		this.ySize = ySize;
	}

	public void setzSize(int zSize) {
		this.zSize = zSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void setBitsStored(short bitsStored) {
		this.bitsStored = bitsStored;
	}

	public void setSamplesPerPixel(short samplesPerPixel) {
		this.samplesPerPixel = samplesPerPixel;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam getFusionParams() {
		return fusionParams;
	}

	public void setFusionParams(VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam fusionParams) {
		this.fusionParams = fusionParams;
	}

}
