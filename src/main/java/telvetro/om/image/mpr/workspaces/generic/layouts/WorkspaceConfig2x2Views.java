/*
 * Lays out four slice panels in a 2x2 grid, with an axial view above a sagittal view at each x
 * position. It also overrides getPropagationStrategy to give windows of this layout a Mednuc
 * propagation strategy. Every panel is unlocked, draws all axes and follows axis changes.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.propagationStrategy.MprWindowMednucPropagationStrategy;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * 2x2 views workspace layout (two axial and two sagittal views)
 *
 */
public class WorkspaceConfig2x2Views extends MprWorkspaceLayout {

    /**
     * Constructor
     * @param id config id
     * @param name name
     */
    public WorkspaceConfig2x2Views(String id, String name) {
        super(id, name);

        // Axial view at x 0, y 0, with its position readout turned off.
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R_1", 0, 0, 1, 1,
                                                                                     MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.axialColor", MprWorkspaceLayout.DEFAULT_AXIAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        addPanel(params);

        // Sagittal view below it at x 0, y 1. There is no setDisplayXyzPosition call here, so both
        // sagittal panels keep the parameter class default for the position readout.
        params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R_1", 0, 1, 1, 1,
                                                     MprViewOrientation.SAGITTAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.sagittalColor", MprWorkspaceLayout.DEFAULT_SAGITTAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setListenAxeChange(true);
        addPanel(params);

        // Second axial view at x 1, y 0. The _1 and _2 suffixes keep the names of the two panels
        // of each orientation distinct.
        params = new MprWorkspaceLayoutMprSliceParam("Axial-R_2", 1, 0, 1, 1,
                                                     MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.axialColor", MprWorkspaceLayout.DEFAULT_AXIAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        addPanel(params);

        // Second sagittal view at x 1, y 1 completes the grid, set up like the first.
        params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R_2", 1, 1, 1, 1,
                                                     MprViewOrientation.SAGITTAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.sagittalColor", MprWorkspaceLayout.DEFAULT_SAGITTAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setListenAxeChange(true);
        addPanel(params);

    }

    /**
     * Builds a new MprWindowMednucPropagationStrategy for the given window on every call; no
     * instance is cached.
     */
    @Override
    public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow) {
        return new MprWindowMednucPropagationStrategy(mprWindow);
    }
}
