package lorratec.om.image.volume.algorithm;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.Condition;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * Provides a logical and combination of several checkConditions for the flood fill algorithm.
 * 
 * @param <T> type of the image source
 */
public class FloodFillCheckConditionCombined<T> implements FloodFillCheckCondition<T> {

    private List<FloodFillCheckCondition<T>> checkConditions = new ArrayList<FloodFillCheckCondition<T>>();


    @Override
    public boolean checkPoint(final ImageSource<T> imageSource, final PixelPosition3D point) {
        // All conditions must pass, so with no conditions added every point is accepted.
        return VectorUtilities.all(checkConditions, new Condition<FloodFillCheckCondition<T>>() {

            @Override
            public boolean test(FloodFillCheckCondition<T> object) {
                return object.checkPoint(imageSource, point);
            }
        });
    }

    /**
     * Appends a new check condition to the current list of conditions.
     * 
     * @param condition
     *            FloodFillCheckCondition<T>; the new condition to add
     */
    public void addCheckCondition(FloodFillCheckCondition<T> condition) {
        // Conditions are evaluated in the order they were added.
        checkConditions.add(condition);
    }
}
