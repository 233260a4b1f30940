/*
 * Mutable holder for a volume id, its x, y and z sizes, a data size, bits stored, samples per
 * pixel and optional fusion settings. The getters return whatever was last set, with nothing
 * checked or derived.
 */
package telvetro.vtk.interfaces.lorratec;

public class VoxelDataSourceVtkFiltersInterfaceParam {

	private String volumeId;

	private int xSize;

	private int ySize;

	private int zSize;

	/**
	 * Starts at 2 unless setDataSize is called. The other numeric fields start at 0.
	 */
	private int dataSize = 2;

	private short bitsStored;

	private short samplesPerPixel;

	/**
	 * Stays null until setFusionParams is called, so any reader of getFusionParams must handle
	 * null.
	 */
	private VoxelDataSourceFusionVtkFiltersInterfaceParam fusionParams = null;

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

	public VoxelDataSourceFusionVtkFiltersInterfaceParam getFusionParams() {
		return fusionParams;
	}

	public void setFusionParams(
			VoxelDataSourceFusionVtkFiltersInterfaceParam fusionParams) {
		this.fusionParams = fusionParams;
	}
}
