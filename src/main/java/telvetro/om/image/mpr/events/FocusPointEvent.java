/*
 * Carries a new focus point in voxel coordinates as a DICOM image change, together with an
 * adjusting flag for listeners.
 */
package telvetro.om.image.mpr.events;

import lorratec.awt.AdjustingEvent;
import lorratec.om.image.events.DicomImageChangedEvent;
import lorratec.util.geometry.VoxelPosition3D;

public class FocusPointEvent extends DicomImageChangedEvent implements AdjustingEvent {
    VoxelPosition3D origin;
    /**
     * The constructor always overwrites this default with its argument.
     */
    boolean isAdjusting = false;

    public FocusPointEvent(Object source, VoxelPosition3D position, boolean isAdjusting) {
        super(source);
        origin = position;
        this.isAdjusting = isAdjusting;
    }

    public VoxelPosition3D getFocusPoint() {
        return origin;
    }

    @Override
    public boolean isAdjusting() {
        return isAdjusting;
    }
}
