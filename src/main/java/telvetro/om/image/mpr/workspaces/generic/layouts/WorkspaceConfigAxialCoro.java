/*
 * Builds a two-panel layout with an axial slice at x 0 and a coronal slice at x 1, both on row 0,
 * each added through addPanel from the constructor. Neither panel calls setConstrainPlane, and no
 * export target is set.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfigAxialCoro extends MprWorkspaceLayout
{
   public WorkspaceConfigAxialCoro (String lUniqueId,
                                              String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------
      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      // The axial panel takes x 0 y 0. It is the one panel here whose setDisplayXyzPosition flag
      // is true; the coronal panel sets it to false.
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-R",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      lSliceLayoutParam.setDisplayXyzPosition (true);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //------------------------------------------------
      //------------------- CORONAL  -------------------
      //------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Coronal-R",
                                                           1,              // x
                                                           0,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.CORONAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

   }
}
