/*
 * Cut data exposing slice points excluded from the detected volume.
 */
package lorratec.om.image.volume;

import lorratec.util.geometry.floodfill.BooleanArrayImageSource;

public interface VolumeDetectionCutData {
    BooleanArrayImageSource getExcludedSlicePoints();
}
