/*
 * Contract for the object that holds a viewer's current point and exchanges it with other viewers.
 * It exposes the point as pixel or patient coordinates and moves it by full position or by single
 * pixel axis. A frozen reference point and an adjustment can be read and set, and named patient
 * axes can be stored per key. copyPositionFrom lets one viewer take over another viewer's
 * position.
 */
package lorratec.om.image.synchronization;

import java.util.Map;

import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * Allows to convert the current point from one frame of reference to another.
 */

public interface ImageSliceViewerSynchronization
{

    /**
     * Current point in pixel coordinates.
     */
    public PixelPosition3D toPixelPosition();

    public PatientPosition3D toPatientPosition();

    public void updateFrom(PixelPosition3D position);

    public void updateFrom(PatientPosition3D position);

    public void updateFromPixelX(int x);

    public void updateFromPixelY(int y);

    public void updateFromPixelZ(int z);

    public void adjustCoordinates(Point3D dmm);

    /**
     * Fixes the current point as the reference for later adjustments.
     */
    public void freezeSynchronizationPoint();

    public PatientPosition3D getFreezePoint();

    public Point3D getAdjustmentCoordinates();

    /**
     * Sets the axes stored under the given name.
     */
    public void updateFrom(String name,
                           PatientAxes axes);

    public void adjustAxes(String name,
                           PatientAxes axesAdjustment);

    public void adjustAllAxes(Map<String, PatientAxes> axesAdjustment);

    public void freezeAxes(Map<String, PatientAxes> patientAxes);

    public PatientAxes getAdjustmentAxes(String name);

    public Map<String, PatientAxes> getAllAdjustmentAxes();

    public PatientAxes getPatientAxes(String name);

    public Map<String, PatientAxes> getAllPatientAxes();

    /**
     * Clears all named axis data.
     */
    public void resetAxes();

    /**
     * @param imageSliceViewerSynchronization The other synchronization to copy
     */
    public void copyPositionFrom(ImageSliceViewerSynchronization imageSliceViewerSynchronization);

}
