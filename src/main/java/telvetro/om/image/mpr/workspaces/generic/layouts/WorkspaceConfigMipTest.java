/*
 * Builds a five-panel MPR layout in two containers stacked in a grid. The top row holds three
 * reorientable axial, sagittal and coronal slices that name each other as constraint planes, and
 * the bottom row holds two axial panels slaved to the top axial slice, the second using volumetric
 * rendering. All the work happens in the constructor: for each panel it creates a slice parameter
 * object, configures it and adds it to its container. Panels refer to each other only by name
 * strings, so renaming a panel means updating every setConstrainPlane and setMasterSlice call that
 * uses that name.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * <p>MPR Workspace configuration with layout for displaying multiple MIP views</p>
 */
public class WorkspaceConfigMipTest extends MprWorkspaceLayout {
	
	/**
	 * <h1>Workspace configuration constructor</h1>
	 * <p>When implementing this constructor, be sure to call the super() constructor.</p>
	 * <p>This constructor implements a 5-panel layout in two containers</p>
	 * 
	 * @param id The ID of this layout (used to store settings)
	 * @param name	The name of this layout (displayed to the user)
	 */
	public WorkspaceConfigMipTest(String id, String name) {
		super(id, name);
		MprWorkspaceLayoutMprSliceParam params;
		MprWorkspaceLayoutContainerPanelParam container;
		
		// First TOP container
		container = new MprWorkspaceLayoutContainerPanelParam("TOP",0,0,1,1);
		// The top container's weights are (1,1), while the bottom container's are (1,2), so the
		// bottom container gets twice the top's value in the second weight.
		container.setWeigth(1,1);
		addPanel(container);
			// Axial-R
			params = new MprWorkspaceLayoutMprSliceParam( "Axial-R",0,0,2,1,MprViewOrientation.AXIAL);
			params.setWeigth(1,1);
			// The bottom axial panels use this same theme key and default, so their colour matches
			// this one.
			params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			params.setUnlockOrientation(true);
			params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);			
			// Each call pairs the other two top-row slices; these strings must match the panel
			// names given to the constructors exactly.
			params.setConstrainPlane("Sagittal-R", "Coronal-R");
			params.setConstrainPlane("Coronal-R", "Sagittal-R");
			params.setDisplayXyzPosition(false);
			params.setListenAxeChange(true);
			container.addPanel(params);

			// Sagittal-R
			params = new MprWorkspaceLayoutMprSliceParam( "Sagittal-R",2,0,2,1,MprViewOrientation.SAGITTAL);
			// The top-row grid columns run 0-1 for Axial-R, 2-3 for Sagittal-R and 4-5 for
			// Coronal-R, each panel two columns wide.
			params.setWeigth(1,1);
			params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
			params.setUnlockOrientation(true);		
			params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);	
			params.setConstrainPlane("Axial-R", "Coronal-R");
			params.setConstrainPlane("Coronal-R", "Axial-R");
			params.setListenAxeChange(true);
			container.addPanel(params);

			// Coronal-R
			params = new MprWorkspaceLayoutMprSliceParam( "Coronal-R",4,0,2,1,MprViewOrientation.CORONAL);
			params.setWeigth(1,1);
			params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
			params.setUnlockOrientation(true);
			params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);	
			params.setConstrainPlane("Sagittal-R", "Axial-R");
			params.setConstrainPlane("Axial-R", "Sagittal-R");
			params.setDisplayXyzPosition(false);
			params.setListenAxeChange(true);
			container.addPanel(params);
			
		// Main BOTTOM container
		container = new MprWorkspaceLayoutContainerPanelParam("Main",0,1,1,1);
		// Weight 2 against the top container's 1 in the second position.
		container.setWeigth(1,2);
		addPanel(container);
			// Axial-MIP-1
			params = new MprWorkspaceLayoutMprSliceParam( "Axial-MIP-1",0,1,3,1,MprViewOrientation.AXIAL);
			// Columns 0 and 3 with width 3 each cover columns 0-5, the same six columns as the top
			// row.
			params.setWeigth(1,1);
			params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			// Unlike the top row's ALL, no axes are drawn on the MIP panels.
			params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
			params.setDisplayXyzPosition(false);
			params.setListenAxeChange(true);
			// The master is referred to by the name of the top-row axial panel.
			params.setMasterSlice("Axial-R");
			container.addPanel(params);
			
			// Axial-MIP-2
			params = new MprWorkspaceLayoutMprSliceParam( "Axial-MIP-2",3,1,3,1,MprViewOrientation.AXIAL);
			params.setWeigth(1,1);
			params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
			params.setDisplayXyzPosition(false);
			params.setListenAxeChange(true);
			params.setMasterSlice("Axial-R");
			// Apart from its name and grid column, this is the only setting that differs from
			// Axial-MIP-1.
			params.setRenderingMode(MprWorkspaceLayoutMprSliceParam.RenderingMode.VOLUMETRIC_RENDERER);
			container.addPanel(params);
	}
	
	
}
