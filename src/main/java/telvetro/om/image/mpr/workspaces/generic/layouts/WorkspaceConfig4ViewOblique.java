/*
 * Builds a fixed four-panel layout from the constructor, after the superclass constructor has
 * taken the id and display name. Three orthogonal slices and a panel named Reconstruction are
 * placed on a two-by-two grid of cells: axial at x 0 y 0, coronal at x 1 y 0, sagittal at x 0 y 1,
 * and Reconstruction at x 1 y 1. One local parameter variable is reused, and each block creates,
 * configures and passes its object to addPanel before the next block overwrites it. The last panel
 * built is then named as the export target, so that block must stay last.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfig4ViewOblique extends MprWorkspaceLayout
{
   public WorkspaceConfig4ViewOblique (String lUniqueId,
                                       String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------
      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      // The name given here is the string that the sagittal and coronal panels pass to
      // setConstrainPlane, so it has to stay identical in those calls; the panel takes the single
      // cell at the grid origin.
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-R",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      // The colour is looked up by a theme key, with the class constant DEFAULT_AXIAL_COLOR passed
      // alongside the key as the second argument.
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      // The two calls pass the names of the other two orthogonal panels, once in each order; these
      // strings match the sagittal and coronal constructors below, so renaming either panel means
      // changing them here as well.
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
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      // The same pattern as the axial block, this time pairing Axial-R and Coronal-R in both
      // orders.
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
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      lSliceLayoutParam.setConstrainPlane ("Sagittal-R", "Axial-R");
      lSliceLayoutParam.setConstrainPlane ("Axial-R", "Sagittal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      addPanel (lSliceLayoutParam);

      //---------------------------------------------------------------------------------------------
      //------------------- 3D reconstruction oblique  ==> utilise en creation de capture -----------
      //---------------------------------------------------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Reconstruction",
                                                           1,              // x
                                                           1,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      lSliceLayoutParam.setDisplayOrientation (false);
      lSliceLayoutParam.setDisplayReconstructionActors (false);
      lSliceLayoutParam.setDisplaySliceNavigator (false);
      lSliceLayoutParam.setDisplayVolumeDetection (false);
      lSliceLayoutParam.setDisplayFocusPointTracker (false);
      lSliceLayoutParam.setDisplayMipParams (true);
      // Marks the panel itself for export, while setTargetSliceForExport at the end names it at
      // the layout level; both refer to this same Reconstruction object.
      lSliceLayoutParam.setUsedForExport (true);
      lSliceLayoutParam.setKeepOrientation (true);
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setSUVSphereDisplayed (false);
      lSliceLayoutParam.setDisplayRotationActor (false);
      addPanel (lSliceLayoutParam);

      // Slice utilise pour creation des captureReconstructed
      setTargetSliceForExport (lSliceLayoutParam.getName ());
   }
}
