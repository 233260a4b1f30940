package lorratec.om.image.volume.algorithm;

import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * Flood fill condition that accepts a point if the point has a boolean value from a boolean image
 * source that is equal to the specified value.
 */
public class FloodFillCheckConditionBooleanValue implements FloodFillCheckCondition<Boolean> {

    private final Boolean value;


    public FloodFillCheckConditionBooleanValue(Boolean value) {
        this.value = value;
    }

    @Override
    public boolean checkPoint(ImageSource<Boolean> imageSource, PixelPosition3D point) {
        // This compares Boolean references rather than values, so it relies on the image source
        // returning the canonical Boolean instances.
        return imageSource.getValue(point) == value;
    }

}
