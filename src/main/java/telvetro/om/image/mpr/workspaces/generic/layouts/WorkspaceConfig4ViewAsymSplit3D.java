/*
 * Builds the split layout variant with a VRT panel: a DYNAMIC_HORIZONTAL split carries the
 * container of three reference planes on its first side and the VRT panel on its second. Only the
 * split is added to the layout directly. The reference planes are set up as in the two-dimensional
 * split layout, each constraining the other two by name and listening for axis changes. An axial
 * panel named Reconstruction is configured with export and orientation settings, and its name is
 * set as the layout's export target.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class WorkspaceConfig4ViewAsymSplit3D extends MprWorkspaceGeneric.MprWorkspaceLayout {

    public WorkspaceConfig4ViewAsymSplit3D(String id, String name) {
        super(id, name);
        setDynamicOrientation(true);

        MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam mainSplit;
        mainSplit = new MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam("SPLIT", 0, 0, 1, 1);
        mainSplit.setSplitMode(MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam.SplitMode.DYNAMIC_HORIZONTAL);
        mainSplit.setDefaultSplitLocation(0.30f);
        // The split goes to the layout first; the container and the VRT panel reach the layout
        // only as the split's children.
        addPanel(mainSplit);
        
        // left
        MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam container = new MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam("OVERVIEW", 0, 0, 1, 1);
        container.setDynamicOrientation(true);
        mainSplit.addFirstPanelParams(container);
        
        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params;
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1,
                MprConstants.MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setDisplaySelectAsMain(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        params.setConstrainPlane("Sagittal-R", "Coronal-R");
        params.setConstrainPlane("Coronal-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        // As in the other split layout, the reference panels go into the container, so they sit on
        // the first side of the split.
        container.addPanel(params);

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
        params.setListenAxeChange(true);
        container.addPanel(params);

        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Coronal-R", 0, 1, 1, 1,
                MprConstants.MprViewOrientation.CORONAL);
        params.setWeigth(1, 1);
        params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setDisplaySelectAsMain(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        // Each reference panel constrains the other two in both argument orders, so the name
        // literals must match the panel names exactly.
        params.setConstrainPlane("Sagittal-R", "Axial-R");
        params.setConstrainPlane("Axial-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        container.addPanel(params);
        
        // right

        new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Main", 1, 0, 1, 3,
                MprConstants.MprViewOrientation.AXIAL);
        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params10b = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Reconstruction", 1, 0, 1, 3,
                MprConstants.MprViewOrientation.AXIAL);
        
        // The VRT panel takes the same integers 1,0,1,3 and weight 3,1 used by the axial panels of
        // the other asymmetric layouts, and it uses its own theme key with DEFAULT_3D_COLOR as
        // fallback.
        MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam vrtParams = new MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam("VRT", 1, 0, 1, 3);
        vrtParams.setWeigth(3, 1);
        vrtParams.setColor(getThemeColor("Lorratec.MPR.3D", DEFAULT_3D_COLOR));
        // VRT is the panel attached to the split's second side.
        mainSplit.addSecondPanelParams(vrtParams);
        
        params10b.setWeigth(3, 1);
        params10b.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
        params10b.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params10b.setDisplayOrientation(true);
        params10b.setDisplaySliceNavigator(true);
        params10b.setDisplayVolumeDetection(true);
        params10b.setDisplayFocusPointTracker(true);
        params10b.setDisplayMipParams(true);
        params10b.setDisplayRotationActor(false);
        // Reconstruction is marked for export and keeps its orientation; unlike its counterpart in
        // the two-dimensional split layout, it does not call setUnlockOrientation.
        params10b.setUsedForExport(true);
        params10b.setKeepOrientation(true);
        // The second argument names the counterpart panel Main, while this panel is set invisible.
        params10b.setVisible(false, "Main");
        
        // Passing getName() keeps the export target tied to this panel's name, Reconstruction,
        // instead of a repeated literal.
        setTargetSliceForExport(params10b.getName());
    }
}
