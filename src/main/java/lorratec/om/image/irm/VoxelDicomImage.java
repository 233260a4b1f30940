/*
 * Holds the images that share one 4D key together with the voxel data source built for them. It
 * also keeps a contrast and luminance value that starts at 0 and 0, and an optional map of phase
 * names that is set after construction.
 */
package lorratec.om.image.irm;

import java.util.List;
import java.util.Map;

import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.dicomImage;

import telvetro.om.image.mpr.VoxelDataSource;

public class VoxelDicomImage {

    private List<dicomImage> dicomImages;

    private ContrasteAndLuminance contrasteAndLuminance = new ContrasteAndLuminance(0.0f, 0.0f);

    private VoxelDataSource voxelData;

    private Map<String, String> phaseName;

    /**
     * The list is kept as given and returned as is by getDicomImages, so images added to it later
     * become part of this entry.
     */
    public VoxelDicomImage(List<dicomImage> dicomImages, VoxelDataSource data) {
        this.dicomImages = dicomImages;
        this.voxelData = data;
    }

    public List<dicomImage> getDicomImages() {
        return dicomImages;
    }

    public VoxelDataSource getVoxelData() {
        return voxelData;
    }

    public Map<String, String> getPhaseName() {
        return phaseName;
    }

    public void setPhaseName(Map<String, String> phaseName) {
        this.phaseName = phaseName;
    }

    public ContrasteAndLuminance getContrasteAndLuminance() {
        return contrasteAndLuminance;
    }

    public void setContrasteAndLuminance(ContrasteAndLuminance contrasteAndLuminance) {
        this.contrasteAndLuminance = contrasteAndLuminance;
    }
}
