/*
 * Supplies an object's reference image points, excluding its center point.
 */
package lorratec.om.image.layer;

import java.util.List;

import lorratec.util.geometry.ImagePoint;

public interface IReferencePointsProvider {
    public List<ImagePoint> getReferenceImagePointsWithoutCenter();
}
