/*
 * Builds a layout with three orthogonal slice panels in a single row above a wide 3D panel, each
 * registered through addPanel from the constructor. The slices sit at x 0, 1 and 2 on row 0. The
 * VRT panel starts at x 0 on row 1 with width 3, so it covers the whole row beneath them. The
 * slices are configured as in the plain oblique four-view layout and name each other through
 * setConstrainPlane. The 3D panel uses a separate parameter type, and no export target is set.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam;

public class WorkspaceConfig4ViewOblique3D extends MprWorkspaceLayout
{
   public WorkspaceConfig4ViewOblique3D (String lUniqueId,
                                         String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------
      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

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
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Coronal-R");
      lSliceLayoutParam.setConstrainPlane ("Coronal-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //------------------------------------------------
      //------------------- SAGITTAL -------------------
      //------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Sagittal-R",
                                                           1,              // x
                                                           0,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.SAGITTAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      // Axial-R and Coronal-R are the exact names given to the other two slice constructors in
      // this file; a rename there must be repeated here.
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Coronal-R");
      lSliceLayoutParam.setConstrainPlane ("Coronal-R", "Axial-R");
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //------------------------------------------------
      //------------------- CORONAL  -------------------
      //------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Coronal-R",
                                                           2,              // x
                                                           0,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.CORONAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Axial-R");
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //---------------------------------------------------------------------------------------------
      //------------------- VRT ---------------------------------------------------------------------
      //---------------------------------------------------------------------------------------------
      MprWorkspaceLayoutVrtSliceParam      l3DSliceLayoutParam = null;

      // Starting at x 0 with width 3, the panel covers columns 0, 1 and 2 on row 1, directly under
      // all three slices.
      l3DSliceLayoutParam = new MprWorkspaceLayoutVrtSliceParam ("VRT",
                                                        0,              // x
                                                        1,              // y
                                                        3,              // width
                                                        1);              // height
      // The second weight value is 2 here, against 1 on every slice panel; this is the only place
      // in this layout where the weights differ.
      l3DSliceLayoutParam.setWeigth (1, 2);
      l3DSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.3D", DEFAULT_3D_COLOR));
      addPanel (l3DSliceLayoutParam);
   }
}
