/*
 * Moves an MPR slice's focus point through the volume in response to joystick-style dragging and
 * to single-step up or down moves. Each candidate point is the slice's reslice-axes origin plus
 * steps along its navigation direction, scaled by pixel size, and navigate passes changed points
 * to the MPR image window. A press turns the filter's navigation mode on, and a release or loss of
 * current status turns it off.
 */
package telvetro.om.image.mpr.actors;

import java.awt.event.MouseEvent;

import lorratec.om.image.JoystickNavigationActor;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprNavigationActor extends JoystickNavigationActor
{
    /**
     * Last point sent to the window; it is reset to null on press and on setCurrent, so the first
     * navigate after either always goes through, while repeats of the same point are dropped.
     */
    private VoxelPosition3D lastFocusPoint;

    public MprNavigationActor()
    {
    }

    public void setCurrent(boolean isCurrent)
    {
        super.setCurrent(isCurrent);

        lastFocusPoint = null;
        if (!isCurrent)
        {
            if (imageSlice instanceof MprImageWindowSlice)
                ((MprImageWindowSlice) imageSlice).getFilter().setNavigationMode(false);
        }
    }

    public void navigate(Object newPosition)
    {
        VoxelPosition3D newFocusPoint = (VoxelPosition3D) newPosition;

        MprImageWindow mprImageWindow = (MprImageWindow) imageSlice.getImageSliceViewer();
        MprImageWindowSlice slice = (MprImageWindowSlice) imageSlice;
        VoxelResliceAxes voxelResliceAxes = slice.getVoxelResliceAxes().clone();
        voxelResliceAxes.setOrigin(newFocusPoint);

        // Only a changed point updates the window focus and raises onUserNavigated, so a drag that
        // stays on one position causes no extra updates.
        if (lastFocusPoint == null || !newFocusPoint.equals(lastFocusPoint))
        {
            lastFocusPoint = newFocusPoint;
            mprImageWindow.setAndAjustFocusPoint(newFocusPoint, true);
            String reason = "navigate VoxelPosition3D [" + newFocusPoint + "]";
            mprImageWindow.onUserNavigated(reason);
        }

    }

    protected Object getCurrentNavigationPosition()
    {
        MprImageWindowSlice slice = (MprImageWindowSlice) imageSlice;
        VoxelResliceAxes voxelResliceAxes = slice.getVoxelResliceAxes();
        VoxelPosition3D currentFocusPoint = voxelResliceAxes.getOrigin();
        return currentFocusPoint;
    }

    public Object getNextNavigationPosition()
    {
        // Negates the skip count, so a positive getImageCountToSkip moves in the same direction as
        // moveOneImageUp.
        return getNextNavigationPoint(-getImageCountToSkip());
    }

    /*
     * The sign of imageCountToSkip gives the moving direction along the slice navigation direction.
     */
    private Object getNextNavigationPoint(int imageCountToSkip)
    {
        MprImageWindow mprImageWindow = (MprImageWindow) imageSlice.getImageSliceViewer();
        MprImageWindowSlice slice = (MprImageWindowSlice) imageSlice;
        VoxelResliceAxes voxelResliceAxes = slice.getVoxelResliceAxes();
        VoxelPosition3D currentFocusPoint = voxelResliceAxes.getOrigin(); // mm coordinate

        VoxelPosition3D navigationDirection = slice.getNavigationDirection(); // coefficient direction not mm, it s acceptable

        // One image step is the navigation direction multiplied by the current pixel size and
        // divided by the slice data's pixel-size resize factor, so doubling that factor halves the
        // step; the count then multiplies the step, and a negative count moves the origin the
        // other way.
        VoxelPosition3D move = navigationDirection
                   .multiply(mprImageWindow.getCurrentVoxelData().getPixelSizeManager().getPixelSize()).divide(
                        slice.getFilter().getVoxelData().getPixelSizeResizeFactor());
        VoxelPosition3D newFocusPoint = currentFocusPoint.plus(move.multiply(imageCountToSkip));
        return newFocusPoint;
    }

    protected void onMousePressed(MouseEvent e)
    {
        // A consumed press, such as one on the maximize icon, skips the base handling and leaves
        // navigation mode off.
        if (e.isConsumed()) return;

        super.onMousePressed(e);

        lastFocusPoint = null;
        (((MprImageWindowSlice) imageSlice).getFilter()).setNavigationMode(true);
    }

    protected void onMouseReleased(MouseEvent e)
    {
        super.onMouseReleased(e);

        MprImageWindowSlice slice = (MprImageWindowSlice) imageSlice;
        VoxelResliceAxes voxelResliceAxes = slice.getVoxelResliceAxes();
        // Reapplies the current reslice axes with the flag false before navigation mode is
        // switched off.
        slice.setVoxelResliceAxes(voxelResliceAxes, false);
        slice.getFilter().setNavigationMode(false);
    }

    protected void moveOneImageDown()
    {
        navigate(getNextNavigationPoint(1));
    }

    protected void moveOneImageUp()
    {
        navigate(getNextNavigationPoint(-1));
    }
}
