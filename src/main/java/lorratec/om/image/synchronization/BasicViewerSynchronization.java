/*
 * Keeps one current point as a frozen reference plus an offset, so current = freezePoint +
 * adjustmentCoordinates. Freezing moves the current point into the reference and zeroes the
 * offset. Each update stores only the difference from the reference. Pixel and patient positions
 * share the same coordinates here, with no transform between them. All of the axis-related methods
 * do nothing or return null.
 */
package lorratec.om.image.synchronization;

import java.util.Map;

import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * Used to convert viewer coordinates (possibly for different studies) in the same coordinate system.
 */
public class BasicViewerSynchronization implements ImageSliceViewerSynchronization
{

    /**
     * Reference point set by freezeSynchronizationPoint; starts at the origin.
     */
    private PixelPosition3D freezePoint = new PixelPosition3D(0.0, 0.0, 0.0);
    /**
     * Offset from freezePoint that gives the current point; reset to zero on each freeze.
     */
    private PixelPosition3D adjustmentCoordinates = new PixelPosition3D(0.0, 0.0, 0.0);

    @Override
    public void adjustCoordinates(final Point3D dmm)
    {
        // Replaces the offset outright rather than adding to it.
        this.adjustmentCoordinates = new PixelPosition3D(dmm.getMatrix());
    }

    @Override
    public void freezeSynchronizationPoint()
    {
        // The current point must be taken before the offset is zeroed; otherwise the freeze would
        // lose the adjustment. After this call toPixelPosition returns the same point as before.
        this.freezePoint = this.toPixelPosition();
        this.adjustmentCoordinates = new PixelPosition3D(0.0, 0.0, 0.0);
    }

    @Override
    public Point3D getAdjustmentCoordinates()
    {
        // Returns a new object, so callers changing it do not move the stored offset.
        return new PixelPosition3D(this.adjustmentCoordinates.getMatrix());
    }

    @Override
    public PatientPosition3D getFreezePoint()
    {
        // Rewraps the pixel coordinates as a patient position with the same numbers.
        return new PatientPosition3D(this.freezePoint.getMatrix());
    }

    @Override
    public PixelPosition3D toPixelPosition()
    {
        return this.freezePoint.plus(this.adjustmentCoordinates);
    }

    @Override
    public PatientPosition3D toPatientPosition()
    {
        // Same sum as toPixelPosition, wrapped as a patient position.
        return new PatientPosition3D(this.freezePoint.plus(this.adjustmentCoordinates).getMatrix());
    }

    @Override
    public void updateFrom(final PixelPosition3D position)
    {
        // With freezePoint (10, 20, 5) and position (12, 20, 5), the offset becomes (2, 0, 0), so
        // toPixelPosition returns the given position.
        this.adjustmentCoordinates = position.minus(this.freezePoint);
    }

    @Override
    public void updateFrom(final PatientPosition3D position)
    {
        // Patient coordinates are taken as pixel coordinates unchanged before the difference is
        // taken.
        this.adjustmentCoordinates = new PixelPosition3D(position.getMatrix()).minus(this.freezePoint);
    }

    @Override
    public void updateFromPixelX(final int x)
    {
        // Changes one coordinate of the current point and keeps the other two; for example, from
        // (12, 20, 5) with x = 7 it moves to (7, 20, 5) and the offset becomes (-3, 0, 0).
        final PixelPosition3D currentPixelPosition = this.toPixelPosition();
        currentPixelPosition.setX(x);
        this.updateFrom(currentPixelPosition);
    }

    @Override
    public void updateFromPixelY(final int y)
    {
        final PixelPosition3D currentPixelPosition = this.toPixelPosition();
        currentPixelPosition.setY(y);
        this.updateFrom(currentPixelPosition);
    }

    @Override
    public void updateFromPixelZ(final int z)
    {
        final PixelPosition3D currentPixelPosition = this.toPixelPosition();
        currentPixelPosition.setZ(z);
        this.updateFrom(currentPixelPosition);
    }

    /**
     * Named-axis updates, freezes and resets are ignored by this class.
     */
    @Override
    public void adjustAxes(final String name,
                           final PatientAxes axesAdjustment)
    {
    }

    @Override
    public void adjustAllAxes(final Map<String, PatientAxes> axesAdjustment)
    {
    }

    @Override
    public void freezeAxes(final Map<String, PatientAxes> patientAxes)
    {
    }

    /**
     * No axes are tracked, so every axis getter returns null and callers must accept null.
     */
    @Override
    public PatientAxes getAdjustmentAxes(final String name)
    {
        return null;
    }

    @Override
    public Map<String, PatientAxes> getAllAdjustmentAxes()
    {
        return null;
    }

    @Override
    public PatientAxes getPatientAxes(final String name)
    {
        return null;
    }

    @Override
    public Map<String, PatientAxes> getAllPatientAxes()
    {
        return null;
    }

    @Override
    public void updateFrom(final String name,
                           final PatientAxes axes)
    {
    }

    @Override
    public void resetAxes()
    {
    }

    @Override
    public void copyPositionFrom(final ImageSliceViewerSynchronization synchronization)
    {
        // Any other implementation type is silently ignored and the position stays unchanged.
        if (synchronization instanceof BasicViewerSynchronization)
        {
            final BasicViewerSynchronization other = (BasicViewerSynchronization) synchronization;
            // Assigns the other instance's objects instead of copies, so both instances then refer
            // to the same position objects.
            this.freezePoint = other.freezePoint;
            this.adjustmentCoordinates = other.adjustmentCoordinates;
        }
    }

}
