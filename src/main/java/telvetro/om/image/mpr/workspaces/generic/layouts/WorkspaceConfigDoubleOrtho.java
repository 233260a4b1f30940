/*
 * Builds a nested layout. A container named LEFT in cell x 0 y 0 holds an axial slice and a
 * coronal slice stacked at y 0 and y 1, while a panel named Axial-R sits at x 1 and spans two
 * rows. The two stacked slices are passed to the container's own addPanel rather than the
 * layout's, so their coordinates are given to the container. The slices inside use the LIST axis
 * mode, each adding one other panel's name to show.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfigDoubleOrtho extends MprWorkspaceLayout
{
   public WorkspaceConfigDoubleOrtho (String lUniqueId,
                                      String lDisplayableName)
   {
      super (lUniqueId, lDisplayableName);

      //---------------------------------------------
      //-------------------- AXIAL ------------------
      //---------------------------------------------

      // GLOBAL CONTAINER

      MprWorkspaceLayoutContainerPanelParam      lContainerLayoutParam = null;

      // This container takes a name and a grid rectangle but no orientation, and it has weights of
      // 1, 1.
      lContainerLayoutParam = new MprWorkspaceLayoutContainerPanelParam ("LEFT",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1);          // height
      lContainerLayoutParam.setWeigth (1, 1);
      // The container is added to the layout first and is filled afterwards through
      // lContainerLayoutParam.addPanel.
      addPanel (lContainerLayoutParam);


      MprWorkspaceLayoutMprSliceParam      lSliceLayoutParam = null;

      // This panel is named Axial, not Axial-R, so it is separate from the right-hand axial panel.
      // It is the only slice in this file with no setColor call and with its orientation locked.
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial",
                                                           0,          // x
                                                           0,          // y
                                                           1,          // width
                                                           1,          // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setUnlockOrientation (false);
      // In LIST mode, axis display comes from the names added through addAxisDisplayView, here
      // just Coronal-R.
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
      lSliceLayoutParam.addAxisDisplayView ("Coronal-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      lContainerLayoutParam.addPanel (lSliceLayoutParam);


      //------------------------------------------------
      //------------------- CORONAL  -------------------
      //------------------------------------------------
      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Coronal-R",
                                                           0,              // x
                                                           1,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.CORONAL);
      lSliceLayoutParam.setWeigth (1, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
      // Axial-R names the right-hand panel added below, not the Axial slice that shares this
      // container.
      lSliceLayoutParam.addAxisDisplayView ("Axial-R");
      lSliceLayoutParam.setDisplayXyzPosition (false);
      lSliceLayoutParam.setListenAxeChange (true);
      lContainerLayoutParam.addPanel (lSliceLayoutParam);



      //--------------------------------------------
      //--- RIGHT   AXIAL --------------------------
      //--------------------------------------------


      lSliceLayoutParam = new MprWorkspaceLayoutMprSliceParam ("Axial-R",
                                                           1,              // x
                                                           0,              // y
                                                           1,              // width
                                                           1,              // height
                                                           MprConstants.MprViewOrientation.AXIAL);
      lSliceLayoutParam.setWeigth (2, 1);
      lSliceLayoutParam.setColor (getThemeColor ("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      lSliceLayoutParam.setUnlockOrientation (true);
      lSliceLayoutParam.setAxisDisplayMode (MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      lSliceLayoutParam.setDisplayXyzPosition (true);
      lSliceLayoutParam.setListenAxeChange (true);
      // The vertical span is 2, matching the two slices stacked at y 0 and y 1 inside LEFT.
      lSliceLayoutParam.setSpanY(2);
      addPanel (lSliceLayoutParam);

   }
}
