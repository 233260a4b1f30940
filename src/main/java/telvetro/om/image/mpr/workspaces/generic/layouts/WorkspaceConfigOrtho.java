package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * <p>MPR Workspace configuration with layout for displaying multiple orthographic views</p>
 */
public class WorkspaceConfigOrtho extends MprWorkspaceLayout {
	
	/**
	 * <h1>Workspace configuration constructor</h1>
	 * <p>When implementing this constructor, be sure to call the super() constructor.</p>
	 * <p>This constructor implements a 3-panel layout</p>
	 * 
	 * @param id The ID of this layout (used to store settings)
	 * @param name	The name of this layout (displayed to the user)
	 */
	public WorkspaceConfigOrtho(String id, String name) {
		super(id, name);
		MprWorkspaceLayoutMprSliceParam params;
		
		// Axial-R
		params = new MprWorkspaceLayoutMprSliceParam( "Axial-R",0,0,1,1,MprViewOrientation.AXIAL);
		params.setWeigth(1,1);
		params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
		// Orientation stays locked in this layout, and no axes are drawn, so the views remain
		// strictly orthogonal.
		params.setUnlockOrientation(false);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);			
		// Constraint targets are named "Sagittal-R" and "Coronal-R", but the sagittal panel in
		// this layout is registered as "Sagittal", so a lookup by that name would not match it.
		params.setConstrainPlane("Sagittal-R", "Coronal-R");
		params.setConstrainPlane("Coronal-R", "Sagittal-R");
		params.setDisplayXyzPosition(false);
		params.setListenAxeChange(true);
		addPanel(params);

		// Coronal-R
		params = new MprWorkspaceLayoutMprSliceParam( "Coronal-R",1,0,1,1,MprViewOrientation.CORONAL);
		params.setWeigth(1,1);
		params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
		params.setUnlockOrientation(false);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);	
		params.setConstrainPlane("Sagittal-R", "Axial-R");
		params.setConstrainPlane("Axial-R", "Sagittal-R");
		params.setDisplayXyzPosition(false);
		params.setListenAxeChange(true);
		addPanel(params);
		
		// Sagittal
		params = new MprWorkspaceLayoutMprSliceParam( "Sagittal",2,0,1,1,MprViewOrientation.SAGITTAL);
		params.setWeigth(1,1);
		params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
		params.setUnlockOrientation(false);		
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);	
		params.setConstrainPlane("Axial-R", "Coronal-R");
		// Unlike the other two panels, this one does not call setDisplayXyzPosition(false), so it
		// keeps whatever the default is.
		params.setConstrainPlane("Sagittal-R", "Axial-R");
		params.setListenAxeChange(true);
		addPanel(params);
			
	}
	
	
}
