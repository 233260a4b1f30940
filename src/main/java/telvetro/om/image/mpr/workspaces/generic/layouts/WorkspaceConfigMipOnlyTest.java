/*
 * Builds a layout holding a single axial panel named Axial-MIP, added through addPanel from the
 * constructor and switched to the volumetric rendering mode. The panel is placed at x 3 y 1 with
 * width 3 and height 1. No other panel, constraint or export target is set.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.RenderingMode;

public class WorkspaceConfigMipOnlyTest extends MprWorkspaceLayout
{
   public WorkspaceConfigMipOnlyTest (String lUniqueId,
                                      String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-MIP",
                                                           3,          // x
                                                           1,          // y
                                                           3,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      // Among the layouts in this document, only this one calls setRenderingMode, here with
      // VOLUMETRIC_RENDERER.
      lSliceLayoutParam.setRenderingMode(RenderingMode.VOLUMETRIC_RENDERER);
      addPanel (lSliceLayoutParam);


   }
}
