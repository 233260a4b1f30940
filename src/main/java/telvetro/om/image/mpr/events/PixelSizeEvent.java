/*
 * Carries a new pixel size, given as a 3D spatial value, to listeners of DICOM image changes.
 */
package telvetro.om.image.mpr.events;

import lorratec.om.image.events.DicomImageChangedEvent;
import lorratec.util.geometry.SpacePosition3D;

public class PixelSizeEvent extends DicomImageChangedEvent {

    private final SpacePosition3D pixelSize;

    public PixelSizeEvent(Object source, SpacePosition3D pixelSize) {
        super(source);
        this.pixelSize = pixelSize;
    }

    public SpacePosition3D getPixelSize() {
        return pixelSize;
    }

}
