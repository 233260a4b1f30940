/*
 * Builds a two-sided layout as a tree of panel params rather than a flat list. A horizontal root
 * split holds two vertical splits. Each vertical split puts a container of axial, sagittal and
 * coronal slice views first and one larger axial view second. The two sides are separate copies:
 * views on one side carry the suffix R1 and point at Main1, views on the other carry R2 and point
 * at Main2. Views refer to each other only through these name strings, so every reference must
 * match a name given in some constructor.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutSplitPanelParam.SplitMode;

public class WorkspaceConfig4ViewAsymSplitTest extends MprWorkspaceGeneric.MprWorkspaceLayout {

   /**
    * The inherited constructor runs first, and then the tree is built from the top down. Each
    * split, container and slice param is configured before it is attached to its parent, while
    * mainSplit is registered with addPanel before any children are added to it.
    */
   public WorkspaceConfig4ViewAsymSplitTest(String id, String name) {
      super(id, name);
      setDynamicOrientation(true);
      // Only this root split goes through the layout's own addPanel. Every other param reaches the
      // layout by being nested under it with addFirstPanelParams, addSecondPanelParams or a
      // container's addPanel.
      MprWorkspaceLayoutSplitPanelParam mainSplit = new MprWorkspaceLayoutSplitPanelParam("SPLIT-MAIN", 0, 0, 1, 1);
      mainSplit.setSplitMode(SplitMode.DYNAMIC_HORIZONTAL);
      addPanel(mainSplit);
      MprWorkspaceLayoutSplitPanelParam split1 = new MprWorkspaceLayoutSplitPanelParam("SPLIT1", 0, 0, 1, 1);
      split1.setSplitMode(SplitMode.DYNAMIC_VERTICAL);
      // split2 passes the same 0.3f, so both sides start from matching split values.
      split1.setDefaultSplitLocation(0.3f);
      mainSplit.addFirstPanelParams(split1);
      MprWorkspaceLayoutContainerPanelParam container = new MprWorkspaceLayoutContainerPanelParam("OVERVIEW1", 0, 0, 1, 1);
      // Dynamic orientation is switched on for both overview containers and for the layout itself.
      container.setDynamicOrientation(true);
      split1.addFirstPanelParams(container);
      
      // The three overview views on this side follow one pattern. Axis display is LIST, naming the
      // other two views of the group. For each of those two views, a setConstrainPlane call pairs
      // it with the remaining one. For Axial-R1 that gives Sagittal-R1 paired with Coronal-R1, and
      // Coronal-R1 paired with Sagittal-R1.
      MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R1", 0, 0, 1, 1, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      params.setUnlockOrientation(true);
      params.setDisplaySelectAsMain(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
      params.addAxisDisplayView("Sagittal-R1");
      params.addAxisDisplayView("Coronal-R1");
      params.setConstrainPlane("Sagittal-R1", "Coronal-R1");
      params.setConstrainPlane("Coronal-R1", "Sagittal-R1");
      params.setDisplayXyzPosition(false);
      // Main1 is the view attached below as split1's second part, so each overview view names the
      // main view of its own side.
      params.setMainView("Main1");
      container.addPanel(params);

      // Sagittal-R1 passes 2 as its second constructor argument and Coronal-R1 passes 1. In the R2
      // group these values are swapped: Sagittal-R2 passes 1 and Coronal-R2 passes 2.
      params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R1", 2, 0, 1, 1, MprConstants.MprViewOrientation.SAGITTAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      params.setUnlockOrientation(true);
      params.setDisplaySelectAsMain(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
      params.addAxisDisplayView("Axial-R1");
      params.addAxisDisplayView("Coronal-R1");
      params.setConstrainPlane("Axial-R1", "Coronal-R1");
      params.setConstrainPlane("Coronal-R1", "Axial-R1");
      params.setDisplayXyzPosition(false);
      params.setMainView("Main1");
      container.addPanel(params);
      
      params = new MprWorkspaceLayoutMprSliceParam("Coronal-R1", 1, 0, 1, 1, MprConstants.MprViewOrientation.CORONAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      params.setUnlockOrientation(true);
      params.setDisplaySelectAsMain(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
      params.addAxisDisplayView("Sagittal-R1");
      params.addAxisDisplayView("Axial-R1");
      params.setConstrainPlane("Sagittal-R1", "Axial-R1");
      params.setConstrainPlane("Axial-R1", "Sagittal-R1");
      params.setDisplayXyzPosition(false);
      params.setMainView("Main1");
      container.addPanel(params);

      // On this side, Main1 is the only view with axis display NONE, weight 3 by 1 and a last
      // numeric constructor argument of 3. It sets no axis list or constraint planes. It also
      // turns on several display flags that the overview views leave alone.
      params = new MprWorkspaceLayoutMprSliceParam("Main1", 1, 0, 1, 3, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(3, 1);
      params.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
      params.setDisplayOrientation(true);
      params.setDisplayReconstructionActors(true);
      params.setDisplaySliceNavigator(true);
      params.setDisplayVolumeDetection(true);
      params.setDisplayFocusPointTracker(false);
      params.setDisplayMipParams(true);
      // This must match the name given to the axial overview view above; renaming Axial-R1 without
      // changing this string breaks the link.
      params.setDefaultMasterSlice("Axial-R1");
      split1.addSecondPanelParams(params);

      // The second side repeats the first with the suffix 2. Its split mode and default location
      // are set exactly as for split1, so changing one side alone makes the halves differ.
      MprWorkspaceLayoutSplitPanelParam split2 = new MprWorkspaceLayoutSplitPanelParam("SPLIT2", 0, 0, 1, 1);
      split2.setSplitMode(SplitMode.DYNAMIC_VERTICAL);
      split2.setDefaultSplitLocation(0.3f);
      mainSplit.addSecondPanelParams(split2);
      MprWorkspaceLayoutContainerPanelParam container2 = new MprWorkspaceLayoutContainerPanelParam("OVERVIEW2", 0, 0, 1, 1);
      container2.setDynamicOrientation(true);
      split2.addFirstPanelParams(container2);
      
      // Views in this group reference only R2 names and Main2, never an R1 name, so neither side's
      // views point into the other side.
      params = new MprWorkspaceLayoutMprSliceParam("Axial-R2", 0, 0, 1, 1, MprConstants.MprViewOrientation.AXIAL);
       params.setWeigth(1, 1);
       params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
       params.setUnlockOrientation(true);
       params.setDisplaySelectAsMain(true);
       params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
       params.addAxisDisplayView("Sagittal-R2");
       params.addAxisDisplayView("Coronal-R2");
       params.setConstrainPlane("Sagittal-R2", "Coronal-R2");
       params.setConstrainPlane("Coronal-R2", "Sagittal-R2");
       params.setDisplayXyzPosition(false);
       params.setMainView("Main2");
       container2.addPanel(params);

       params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R2", 1, 0, 1, 1, MprConstants.MprViewOrientation.SAGITTAL);
       params.setWeigth(1, 1);
       params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
       params.setUnlockOrientation(true);
       params.setDisplaySelectAsMain(true);
       params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
       params.addAxisDisplayView("Axial-R2");
       params.addAxisDisplayView("Coronal-R2");
       params.setConstrainPlane("Axial-R2", "Coronal-R2");
       params.setConstrainPlane("Coronal-R2", "Axial-R2");
       params.setDisplayXyzPosition(false);
       params.setMainView("Main2");
       container2.addPanel(params);
       
       params = new MprWorkspaceLayoutMprSliceParam("Coronal-R2", 2, 0, 1, 1, MprConstants.MprViewOrientation.CORONAL);
       params.setWeigth(1, 1);
       params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
       params.setUnlockOrientation(true);
       params.setDisplaySelectAsMain(true);
       params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL_VARIABLE);
       params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.LIST);
       params.addAxisDisplayView("Sagittal-R2");
       params.addAxisDisplayView("Axial-R2");
       params.setConstrainPlane("Sagittal-R2", "Axial-R2");
       params.setConstrainPlane("Axial-R2", "Sagittal-R2");
       params.setDisplayXyzPosition(false);
       params.setMainView("Main2");
       container2.addPanel(params);

       params = new MprWorkspaceLayoutMprSliceParam("Main2", 1, 0, 1, 3, MprConstants.MprViewOrientation.AXIAL);
       params.setWeigth(3, 1);
       params.setColor(getThemeColor("Lorratec.MPR.reconstructionColor", DEFAULT_RECONSTRUCTION_COLOR));
       params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
       params.setDisplayOrientation(true);
       params.setDisplayReconstructionActors(true);
       params.setDisplaySliceNavigator(true);
       params.setDisplayVolumeDetection(true);
       params.setDisplayFocusPointTracker(false);
       params.setDisplayMipParams(true);
       // This ties Main2 to Axial-R2 on its own side, not to Axial-R1.
       params.setDefaultMasterSlice("Axial-R2");
       params.setMainView("Main2");
       split2.addSecondPanelParams(params);

   }
   
}
