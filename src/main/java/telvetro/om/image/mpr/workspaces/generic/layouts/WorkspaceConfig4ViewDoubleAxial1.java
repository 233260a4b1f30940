/*
 * Defines a flat four-view layout: axial, sagittal and coronal slice views plus an axial
 * maximum-intensity view. Each is added straight to the layout with addPanel, with no splits or
 * containers. The three slice views show ALL axes, and each constrains the other two views against
 * one another. The maximum-intensity view shows no axes and follows Axial-R as its default master
 * slice. getPropagationStrategy supplies the MprWindowMednucPropagationStrategy for windows that
 * use this layout.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import lorratec.om.image.MipMethod;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.propagationStrategy.MprWindowMednucPropagationStrategy;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfig4ViewDoubleAxial1 extends MprWorkspaceGeneric.MprWorkspaceLayout {

   public WorkspaceConfig4ViewDoubleAxial1(String id, String name) {
      super(id, name);
      // Every view in this layout calls setListenAxeChange(true).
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

      params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R", 0, 1, 1, 1, MprConstants.MprViewOrientation.SAGITTAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Axial-R", "Coronal-R");
      params.setConstrainPlane("Coronal-R", "Axial-R");
      params.setListenAxeChange(true);
      addPanel(params);
      
      params = new MprWorkspaceLayoutMprSliceParam("Coronal-R", 1, 0, 1, 1, MprConstants.MprViewOrientation.CORONAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Sagittal-R", "Axial-R");
      params.setConstrainPlane("Axial-R", "Sagittal-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);

      params = new MprWorkspaceLayoutMprSliceParam("Axial-MIP", 1, 1, 1, 1, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      params.setUnlockOrientation(true);
      // No other view here names Axial-MIP. It is linked to the rest only through its own default
      // master slice.
      params.setMipMethod(MipMethod.MIP_MAXIMUM);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      // This string must stay equal to the name given to the axial slice view above.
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
