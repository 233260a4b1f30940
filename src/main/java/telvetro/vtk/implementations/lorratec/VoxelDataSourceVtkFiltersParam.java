/*
 * Carries the volume description read by VoxelDataSourceVtkFilters: voxel counts along x, y and z,
 * bytes per voxel, bits stored and samples per pixel, which together set the buffer size and the
 * VTK scalar type. It also carries a volume id and optional fusion settings.
 */
package telvetro.vtk.implementations.lorratec;

public class VoxelDataSourceVtkFiltersParam {
    /**
     * Voxel counts per axis; the filters turn each into an extent from 0 to size minus 1.
     */
    private int xSize;
    private int ySize;
    private int zSize;
    /**
     * Defaults to 2 bytes per voxel, which the filters import as unsigned short.
     */
    private int dataSize = 2;
    private short bitsStored;
    private short samplesPerPixel;
    private String volumeId;
    /**
     * Null means no fusion stage is appended to the output chain.
     */
    private VoxelDataSourceFusionVtkFiltersParam fusionParams = null;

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

    public void setVolumeId(String volume_id) {
        this.volumeId = volume_id;
    }

    public VoxelDataSourceFusionVtkFiltersParam getFusionParams() {
        return fusionParams;
    }

    public void setFusionParams(VoxelDataSourceFusionVtkFiltersParam fusionParams) {
        this.fusionParams = fusionParams;
    }
}
