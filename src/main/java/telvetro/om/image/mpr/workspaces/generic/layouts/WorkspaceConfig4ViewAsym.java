/*
 * Builds an asymmetric four-panel MPR layout with dynamic orientation enabled: three reference
 * planes (axial, coronal and sagittal) and one larger axial panel named Main that carries the
 * viewing tools. Each reference panel constrains the other two by name and can be selected as
 * main, and Main takes Axial-R as its default master slice. Panels refer to each other only by
 * name strings, so renaming one means updating every setConstrainPlane and setDefaultMasterSlice
 * argument that uses it.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class WorkspaceConfig4ViewAsym extends MprWorkspaceGeneric.MprWorkspaceLayout {

    public WorkspaceConfig4ViewAsym(String id, String name) {
        super(id, name);
        setDynamicOrientation(true);

        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params;
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1,
                MprConstants.MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setDisplaySelectAsMain(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        // The axial panel names both other reference planes, once in each argument order; the
        // sagittal and coronal panels below repeat the pattern for their own two partners.
        params.setConstrainPlane("Sagittal-R", "Coronal-R");
        params.setConstrainPlane("Coronal-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        addPanel(params);

        // Sagittal-R takes the leading pair 0,2 and Coronal-R takes 0,1, so the order of these
        // integers differs from the addPanel order.
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Sagittal-R", 0, 2, 1, 1,
                MprConstants.MprViewOrientation.SAGITTAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setDisplaySelectAsMain(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        params.setConstrainPlane("Axial-R", "Coronal-R");
        params.setConstrainPlane("Coronal-R", "Axial-R");
        params.setDisplayXyzPosition(false);
        addPanel(params);

        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Coronal-R", 0, 1, 1, 1,
                MprConstants.MprViewOrientation.CORONAL);
        params.setWeigth(1, 1);
        params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setDisplaySelectAsMain(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        params.setConstrainPlane("Sagittal-R", "Axial-R");
        params.setConstrainPlane("Axial-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        addPanel(params);

        // Main's trailing 1,3 matches the three reference panels that share leading 0, and its
        // weight 3,1 triples the first weight of each 1,1 reference panel.
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Main", 1, 0, 1, 3,
                MprConstants.MprViewOrientation.AXIAL);
        params.setWeigth(3, 1);
        params.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params.setDisplayOrientation(true);
        params.setDisplayReconstructionActors(true);
        params.setDisplaySliceNavigator(true);
        params.setDisplayVolumeDetection(true);
        params.setDisplayFocusPointTracker(true);
        params.setDisplayMipParams(true);
        // This string must equal the name of an added panel; here it is the axial reference panel.
        params.setDefaultMasterSlice("Axial-R");
        addPanel(params);
    }
}
