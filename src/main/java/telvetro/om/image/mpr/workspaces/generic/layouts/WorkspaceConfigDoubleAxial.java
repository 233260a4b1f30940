/*
 * Builds two axial panels side by side. A plain slice named Axial-R sits at x 0, and a panel named
 * Axial-MIP at x 1 uses the maximum MIP method. The second panel names the first as its default
 * master slice by string, so both blocks depend on that shared name. Both panels use axis display
 * mode NONE.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import lorratec.om.image.MipMethod;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfigDoubleAxial extends MprWorkspaceLayout
{
   public WorkspaceConfigDoubleAxial (String lUniqueId,
                                      String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------
      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      // The name Axial-R is the string that the MIP panel below passes to setDefaultMasterSlice,
      // so the two must stay equal.
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-R",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      lSliceLayoutParam.setDisplayXyzPosition (true);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);


      //---------------------------------------------
      //-------------------- AXIAL MIP ------------------
      //---------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-MIP",
                                                           1,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      // MIP_MAXIMUM comes from the MipMethod type in another package; the Axial-R panel never
      // calls setMipMethod.
      lSliceLayoutParam.setMipMethod(MipMethod.MIP_MAXIMUM);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      // This must match the first panel's name exactly; that panel is added to the layout before
      // this one.
      lSliceLayoutParam.setDefaultMasterSlice ("Axial-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);


   }
}
