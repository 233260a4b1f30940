/*
 * Builds a two-by-two layout with axial, sagittal and coronal reference slices, plus a fourth
 * coronal panel named Coronal-MIP that is set up for a full MIP and chosen as the export target.
 * All panels are added with addPanel from the constructor through one reused parameter variable,
 * so each block must finish before the next reassigns it. The reference slices use the
 * ALL_VARIABLE axis mode and pair each other's names through setConstrainPlane. The fourth panel
 * keeps its orientation locked, ignores axis changes, hides most overlays, draws on the CT fusion
 * source and precomputes rotation.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode;

public class WorkspaceConfig4ViewObliqueFullMip extends MprWorkspaceLayout
{
   public WorkspaceConfig4ViewObliqueFullMip (String lUniqueId,
                                              String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------
      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      // The axial reference slice takes cell x 0 y 0.
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-R",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      // All three reference slices in this file use ALL_VARIABLE, where the other oblique layouts
      // use ALL.
      lSliceLayoutParam.setAxisDisplayMode (AxisDisplayMode.ALL_VARIABLE);
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Coronal-R");
      lSliceLayoutParam.setConstrainPlane ("Coronal-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //------------------------------------------------
      //------------------- SAGITTAL -------------------
      //------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Sagittal-R",
                                                           0,              // x
                                                           1,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.SAGITTAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (AxisDisplayMode.ALL_VARIABLE);
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Coronal-R");
      lSliceLayoutParam.setConstrainPlane ("Coronal-R", "Axial-R");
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
      lSliceLayoutParam.setAxisDisplayMode (AxisDisplayMode.ALL_VARIABLE);
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Axial-R");
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //---------------------------------------------------------------------------------------------
      //------------------- FullMIP oblique  ==> utilise en creation de capture -----------
      //---------------------------------------------------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Coronal-MIP",
                                                           1,              // x
                                                           1,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.CORONAL);
      // The fusion voxel source is fixed to CT for this panel only; none of the three reference
      // slices calls setFusionDataSource.
      lSliceLayoutParam.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.CT);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      // This is the only panel in the file with orientation locked, and with setListenAxeChange
      // false a few lines below.
      lSliceLayoutParam.setUnlockOrientation (false);
      lSliceLayoutParam.setAxisDisplayMode (AxisDisplayMode.NONE);
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Axial-R");
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (false);
      lSliceLayoutParam.setDisplayOrientation (false);
      lSliceLayoutParam.setDisplayMipParams (false);
      lSliceLayoutParam.setDisplayNbImages (false);
      lSliceLayoutParam.setDisplayRotationActor (false);
      lSliceLayoutParam.setDisplaySliceNavigator (false);
      lSliceLayoutParam.setDisplayXyzPosition (false);
      // setFullMIP, setBackgroundColorFromClut, setDisplayHorizontalRotationActor and
      // setPrecomputeRotation appear only in this block among the layouts in this document.
      lSliceLayoutParam.setFullMIP (true);
      lSliceLayoutParam.setBackgroundColorFromClut (true);
      lSliceLayoutParam.setDisplayHorizontalRotationActor (true);
      lSliceLayoutParam.setPrecomputeRotation (true);
      addPanel (lSliceLayoutParam);

      // The export target is read from lSliceLayoutParam while it still holds Coronal-MIP, so this
      // call has to follow that block.
      setTargetSliceForExport (lSliceLayoutParam.getName ());
   }
}
