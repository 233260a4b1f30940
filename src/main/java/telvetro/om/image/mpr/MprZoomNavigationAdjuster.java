package telvetro.om.image.mpr;

import lorratec.util.geometry.VoxelResliceAxes;

/**
 * Keeps the view looking the same to the user when the global reslice axes change; callers call
 * beforeChangeResliceAxes first and then afterChangeResliceAxes.
 */
public interface MprZoomNavigationAdjuster {

    /**
     * Puts some state that will allow to adjust the navigation after changing
     * the global reslice axes
     * 
     * @param previousGlobalResliceAxes
     *            the previous global reslice axes
     * @param isAdjusting
     *            true if we are adjusting the properties of the MPR, false if
     *            it is a final adjustment
     */
    void beforeChangeResliceAxes(VoxelResliceAxes previousGlobalResliceAxes, boolean isAdjusting);

    /**
     * Adjusts the navigation so that it looks to the user as before
     * 
     * @param isAdjusting
     *            true if we are adjusting the properties of the MPR, false if
     *            it is a final adjustment
     * @return true if the state has been adjusted, false otherwise
     */
    boolean afterChangeResliceAxes(boolean isAdjusting);
}
