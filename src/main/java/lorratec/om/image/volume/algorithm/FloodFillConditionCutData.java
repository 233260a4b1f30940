package lorratec.om.image.volume.algorithm;

import java.util.List;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionCutData;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * Floodfill check condition that skips all points that lie in a cut slice point of the volume
 * detection.
 * 
 * @param <T>
 *            the image source type
 */
public class FloodFillConditionCutData<T> implements FloodFillCheckCondition<T> {

    private final VolumeDetection volumeDetection;


    public FloodFillConditionCutData(VolumeDetection volumeDetection) {
        this.volumeDetection = volumeDetection;
    }

    @Override
    public boolean checkPoint(ImageSource<T> imageSource, PixelPosition3D point) {
        List<VolumeDetectionCutData> cutDataList = volumeDetection.getCutDataList();
        for (VolumeDetectionCutData cutData : cutDataList) {
            // A point is rejected as soon as any cut excludes it; cuts without an excluded-slice
            // source are skipped.
            if (cutData.getExcludedSlicePoints() != null && cutData.getExcludedSlicePoints().getValue(point))
                return false;
        }
        return true;
    }

}
