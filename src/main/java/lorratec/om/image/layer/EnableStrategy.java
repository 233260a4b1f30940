/*
 * Contract for deciding whether a slice viewer is enabled and supplying its
 * USRegionCalibrationModule.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USRegionCalibrationModule;

public interface EnableStrategy
{
    public boolean isEnabled(ImageSliceViewer myImageSliceViewer);
    public USRegionCalibrationModule getUSRegionCalibrationModule();
}
