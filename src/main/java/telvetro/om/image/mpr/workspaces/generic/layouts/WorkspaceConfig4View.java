/*
 * Builds a fixed four-panel MPR layout by creating one slice-panel parameter object per view,
 * configuring it through its setters and registering it with addPanel. Three reference panels
 * (axial, sagittal and coronal) take theme colours with default fallbacks, unlocked orientation
 * and ALL_VARIABLE axis display. A fourth axial panel uses the reconstruction colour and shows no
 * axes. One local variable is reused, so each panel's setters must run before its own addPanel
 * call.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class WorkspaceConfig4View extends MprWorkspaceGeneric.MprWorkspaceLayout {

    public WorkspaceConfig4View(String id, String name) {
        super(id, name);
        
        MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam params;
        // The four panels use the leading integer pairs 0,0, 0,1, 1,0 and 1,1, all with trailing
        // 1,1 and weight 1,1, so no panel gets a larger share than another.
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1,
                MprConstants.MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        addPanel(params);

        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Sagital-R", 0, 1, 1, 1,
                MprConstants.MprViewOrientation.SAGITTAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        addPanel(params);

        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Coronal-R", 1, 0, 1, 1,
                MprConstants.MprViewOrientation.CORONAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR) );
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
        addPanel(params);
        
        // Unlike the three panels above, this one keeps the default orientation lock and uses the
        // reconstruction theme key, so it is styled apart from Axial-R although both are AXIAL.
        params = new MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam("Axial", 1, 1, 1, 1,
                MprConstants.MprViewOrientation.AXIAL);
        params.setWeigth(1, 1);
        params.setColor( getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR) );
        params.setAxisDisplayMode(MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        addPanel(params);

    }
    
}
