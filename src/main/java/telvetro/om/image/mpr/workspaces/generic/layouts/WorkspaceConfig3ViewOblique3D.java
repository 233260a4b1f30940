/*
 * Arranges axial, sagittal and coronal slice panels and one volume rendering panel in a 2x2 grid.
 * Each slice panel registers plane constraints against the other two by panel name, so the three
 * names form a closed set. Renaming one panel means editing the setConstrainPlane strings in the
 * other two. The axial and coronal panels hide the position readout, while the sagittal panel
 * leaves it at its default.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam;

/**
 * Three oblique views + 3D workspace layout
 *
 */
public class WorkspaceConfig3ViewOblique3D extends MprWorkspaceLayout {

    /**
     * Constructor
     * @param id config id
     * @param name name
     */
    public WorkspaceConfig3ViewOblique3D(String id, String name) {
        super(id, name);

        // Axial view at x 0, y 0.
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R",
                                                                                     0, 0, 1, 1,
                                                                                     MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.axialColor", MprWorkspaceLayout.DEFAULT_AXIAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        // Constraint pairs are given in both orders, Sagittal-R with Coronal-R and Coronal-R with
        // Sagittal-R. The other two slice panels follow the same pattern with their own partners.
        params.setConstrainPlane("Sagittal-R", "Coronal-R");
        params.setConstrainPlane("Coronal-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        addPanel(params);


        // Sagittal view at x 0, y 1, below the axial one; its constraints name Axial-R and
        // Coronal-R.
        params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R",
                                                     0, 1, 1, 1,
                                                     MprViewOrientation.SAGITTAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.sagittalColor", MprWorkspaceLayout.DEFAULT_SAGITTAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setConstrainPlane("Axial-R", "Coronal-R");
        params.setConstrainPlane("Coronal-R", "Axial-R");
        params.setListenAxeChange(true);
        addPanel(params);


        // Coronal view at x 1, y 0; its constraints name Sagittal-R and Axial-R.
        params = new MprWorkspaceLayoutMprSliceParam("Coronal-R",
                                                     1, 0, 1, 1,
                                                     MprViewOrientation.CORONAL);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.coronalColor", MprWorkspaceLayout.DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setConstrainPlane("Sagittal-R", "Axial-R");
        params.setConstrainPlane("Axial-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        addPanel(params);

        // The VRT panel fills the remaining cell at x 1, y 1 and takes part in no plane
        // constraint.
        MprWorkspaceLayoutVrtSliceParam vrtParams = new MprWorkspaceLayoutVrtSliceParam("VRT",
                                                                                         1, 1, 1, 1);
        vrtParams.setWeigth(1, 1);
        vrtParams.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.3D", MprWorkspaceLayout.DEFAULT_3D_COLOR));

        addPanel(vrtParams);
    }

}
