/*
 * Builds a split-pane variant of the asymmetric layout: a DYNAMIC_HORIZONTAL split holds a
 * container of the three reference planes as its first side and two alternative axial panels, Main
 * and Reconstruction, as its second. Panels nest through the parameter objects, so the reference
 * planes go into the container and the axial panels go into the split, while only the split itself
 * is added to the layout. Main and Reconstruction share grid values and most display settings, and
 * each names the other in setVisible. Reconstruction is the one flagged for export, and its name
 * becomes the layout's export target.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class WorkspaceConfig4ViewAsymSplit extends MprWorkspaceGeneric.MprWorkspaceLayout {

    public WorkspaceConfig4ViewAsymSplit(String id, String name) {
        super(id, name);
        setDynamicOrientation(true);

        MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam mainSplit;
        mainSplit = new MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam("SPLIT", 0, 0, 1, 1);
        mainSplit.setSplitMode(MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam.SplitMode.DYNAMIC_HORIZONTAL);
        mainSplit.setDefaultSplitLocation(0.30f);
        // The split is registered with the layout before any children are attached to it; its
        // children reach the layout only through it.
        addPanel(mainSplit);
        
        // left
        MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam container = new MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam("OVERVIEW", 0, 0, 1, 1);
        container.setDynamicOrientation(true);
        // The container is attached as the split's first side, and it enables dynamic orientation
        // itself as well as the layout doing so.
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
        // Each reference panel here also turns on setListenAxeChange, on top of the settings used
        // by the non-split asymmetric layout.
        params.setListenAxeChange(true);
        // Reference panels are added to the container rather than the layout, so they appear on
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
        params.setConstrainPlane("Sagittal-R", "Axial-R");
        params.setConstrainPlane("Axial-R", "Sagittal-R");
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(true);
        container.addPanel(params);
        
        // right

        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params10a = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Main", 1, 0, 1, 3,
                MprConstants.MprViewOrientation.AXIAL);
        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params10b = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Reconstruction", 1, 0, 1, 3,
                MprConstants.MprViewOrientation.AXIAL);
        
        params10a.setWeigth(3, 1);
        params10a.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
        params10a.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params10a.setDisplayOrientation(true);
        params10a.setDisplaySliceNavigator(true);
        params10a.setDisplayVolumeDetection(true);
        params10a.setDisplayFocusPointTracker(true);
        params10a.setDisplayMipParams(true);
        params10a.setDefaultMasterSlice("Axial-R");
        // Both second-side panels switch off the rotation actor, and neither enables the
        // reconstruction actors that Main shows in the non-split asymmetric layout.
        params10a.setDisplayRotationActor(false);
        // Main is excluded from export and Reconstruction is included, so exactly one panel of the
        // pair is marked.
        params10a.setUsedForExport(false);
        // The second argument is the counterpart panel's name: Main is set visible naming
        // Reconstruction, and Reconstruction is set invisible naming Main, so both literals must
        // follow any rename.
        params10a.setVisible(true, "Reconstruction");
        // Both axial panels are attached to the split's second side, Main first and then
        // Reconstruction.
        mainSplit.addSecondPanelParams(params10a);
        
        params10b.setWeigth(3, 1);
        params10b.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
        params10b.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params10b.setDisplayOrientation(true);
        params10b.setDisplaySliceNavigator(true);
        params10b.setDisplayVolumeDetection(true);
        params10b.setDisplayFocusPointTracker(true);
        params10b.setDisplayMipParams(true);
        params10b.setDisplayRotationActor(false);
        params10b.setUsedForExport(true);
        // Only Reconstruction keeps its orientation and is unlocked, while Main instead takes
        // Axial-R as its default master slice.
        params10b.setKeepOrientation(true);
        params10b.setUnlockOrientation(true);
        params10b.setVisible(false, "Main");
        mainSplit.addSecondPanelParams(params10b);
        
        // Passing getName() rather than repeating the literal keeps the export target tied to the
        // Reconstruction panel's actual name.
        setTargetSliceForExport(params10b.getName());
    }
}
