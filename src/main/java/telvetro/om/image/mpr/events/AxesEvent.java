/*
 * Carries a new set of voxel reslice axes as a DICOM image change. A flag, fixed at construction,
 * tells listeners whether the change is marked as adjusting.
 */
package telvetro.om.image.mpr.events;

import lorratec.awt.AdjustingEvent;
import lorratec.om.image.events.DicomImageChangedEvent;
import lorratec.util.geometry.VoxelResliceAxes;

public class AxesEvent extends DicomImageChangedEvent implements AdjustingEvent {

    private final VoxelResliceAxes axes;
    private final boolean isAdjusting;

    public AxesEvent(Object source, VoxelResliceAxes axes, boolean isAdjusting) {
        super(source);
        this.axes = axes;
        this.isAdjusting = isAdjusting;
    }

    public VoxelResliceAxes getAxes() {
        return axes;
    }

    @Override
    public boolean isAdjusting() {
        return isAdjusting;
    }

}
