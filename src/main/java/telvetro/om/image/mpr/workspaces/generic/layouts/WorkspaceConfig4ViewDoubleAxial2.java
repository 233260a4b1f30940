/*
 * Defines a flat four-view layout: axial, sagittal and coronal slice views plus an axial
 * maximum-intensity view, each added straight to the layout with addPanel. The three slice views
 * show ALL axes and constrain the other two views against each other. The maximum-intensity view
 * shows no axes and takes Axial-R as its default master slice. The settings and propagation
 * strategy match WorkspaceConfig4ViewDoubleAxial1; only the numeric position arguments of the
 * sagittal, coronal and maximum-intensity views differ.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import lorratec.om.image.MipMethod;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.propagationStrategy.MprWindowMednucPropagationStrategy;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfig4ViewDoubleAxial2 extends MprWorkspaceGeneric.MprWorkspaceLayout {

   public WorkspaceConfig4ViewDoubleAxial2(String id, String name) {
      super(id, name);
      MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Sagittal-R", "Coronal-R");
      params.setConstrainPlane("Coronal-R", "Sagittal-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);

      // Sagittal-R uses 1, 1 for its second and third arguments, where the other double-axial
      // layout uses 0, 1. Coronal-R and Axial-MIP are moved in the same way, so the four views
      // land in a different arrangement.
      params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R", 1, 1, 1, 1, MprConstants.MprViewOrientation.SAGITTAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Axial-R", "Coronal-R");
      params.setConstrainPlane("Coronal-R", "Axial-R");
      params.setListenAxeChange(true);
      addPanel(params);
      
      params = new MprWorkspaceLayoutMprSliceParam("Coronal-R", 0, 1, 1, 1, MprConstants.MprViewOrientation.CORONAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Sagittal-R", "Axial-R");
      params.setConstrainPlane("Axial-R", "Sagittal-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);

      params = new MprWorkspaceLayoutMprSliceParam("Axial-MIP", 1, 0, 1, 1, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      params.setUnlockOrientation(true);
      // Maximum intensity projection is the setting that separates this axial view from Axial-R.
      // It also drops axis display to NONE and follows Axial-R.
      params.setMipMethod(MipMethod.MIP_MAXIMUM);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      // Renaming the first axial view without updating this string breaks the link.
      params.setDefaultMasterSlice("Axial-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);
   }

   @Override
   public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow){
      return new MprWindowMednucPropagationStrategy(mprWindow);
   }
   
}
