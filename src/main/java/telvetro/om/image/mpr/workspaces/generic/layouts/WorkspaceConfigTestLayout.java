package telvetro.om.image.mpr.workspaces.generic.layouts;

import java.awt.Color;

import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * <p>MPR Workspace configuration for test purposes</p>
 */
public class WorkspaceConfigTestLayout extends MprWorkspaceLayout {
	
	/**
	 * This test layout uses a 3x3 grid: fixed A/C/S slices in column 0, reorientable slices in
	 * columns 1 and 2, and the export target at the bottom right.
	 */
	public WorkspaceConfigTestLayout(String id, String name) {
		super(id, name);
		MprWorkspaceLayoutMprSliceParam params;
		
		/* 
		 * Standard A/C/S slices.
		 */
		// MPR axial
		params = new MprWorkspaceLayoutMprSliceParam( "Axial",0,0,1,1,MprViewOrientation.AXIAL);
		params.setWeigth(1,1);
		// Fixed Color constants are used instead of getThemeColor, so these panels ignore the
		// theme settings.
		params.setColor(Color.CYAN);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);			
		addPanel(params);
		// MPR coronal
		params = new MprWorkspaceLayoutMprSliceParam( "Coronal",0,1,1,1,MprViewOrientation.CORONAL);
		params.setWeigth(1,1);
		params.setColor(Color.MAGENTA);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);					
		addPanel(params);
		// MPR sagittal
		params = new MprWorkspaceLayoutMprSliceParam( "Sagittal",0,2,1,1,MprViewOrientation.SAGITTAL);
		params.setWeigth(1,1);
		params.setColor(Color.ORANGE);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);					
		addPanel(params);
		
		/* 
		 * MPR slices with all axis active to allow non orthographic planes.
		 * constrains are used to force the constrained slice to be perpendicular to the master one
		 */
		// MPR axial-R
		params = new MprWorkspaceLayoutMprSliceParam( "Axial-R",1,0,1,1,MprViewOrientation.AXIAL);
		params.setWeigth(1,1);
		params.setColor(Color.RED);
		params.setUnlockOrientation(true);
		// ALL_VARIABLE is used on the three unlocked "-R" slices, while the fixed slices above use
		// ALL.
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);			
		// list planes that depends on this slice to constrain their orientation
		params.setConstrainPlane("Sagittal-R", "Coronal-R");		
		params.setConstrainPlane("Coronal-R", "Sagittal-R");
		addPanel(params);
		
		// MPR sagittal-R
		params = new MprWorkspaceLayoutMprSliceParam( "Sagittal-R",1,1,1,2,MprViewOrientation.SAGITTAL);
		params.setWeigth(1,1);
		params.setColor(Color.BLUE);
		params.setUnlockOrientation(true);		
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);	
		// list planes that depends on this slice to constrain their orientation
		params.setConstrainPlane("Axial-R", "Coronal-R");		
		params.setConstrainPlane("Coronal-R", "Axial-R");			
		addPanel(params);
		
		// MPR coronal-R
		params = new MprWorkspaceLayoutMprSliceParam( "Coronal-R",2,0,1,2,MprViewOrientation.CORONAL);
		// Horizontal weight 2 makes this 2-row coronal column wider than its neighbours.
		params.setWeigth(2,1);
		params.setColor(Color.YELLOW);
		params.setUnlockOrientation(true);
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);	
		// list planes that depends on this slice to constrain their orientation
		params.setConstrainPlane("Sagittal-R", "Axial-R");		
		params.setConstrainPlane("Axial-R", "Sagittal-R");						
		addPanel(params);
		

		/*
		 * Test export function with an oblique view
		 */
		// Export target slice
		params = new MprWorkspaceLayoutMprSliceParam( "Reconstruction",2,2,1,1,MprViewOrientation.AXIAL);
		params.setWeigth(1,1);
		params.setColor(Color.WHITE);
		// Allow reorientation
		params.setUnlockOrientation(true);
		// Don't display reconstruction axes
		params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);			
		// Do not show orientation cube
		params.setDisplayOrientation(false);
		// Do not display reconstruction actors
		params.setDisplayReconstructionActors(false);
		// Do not display slice navigator
		params.setDisplaySliceNavigator(false);
		// Do not display volume detection actor
		params.setDisplayVolumeDetection(false);
		// Do not display focus point actor
		params.setDisplayFocusPointTracker(false);
		// Display MIP parameters
		params.setDisplayMipParams(true);
		// Mark the panel as the export source before adding it; the export target is then set by
		// name just after addPanel.
		params.setUsedForExport(true);
		addPanel(params);
		
		// Set the export target slice
		setTargetSliceForExport(params.getName());
				
	}
}
