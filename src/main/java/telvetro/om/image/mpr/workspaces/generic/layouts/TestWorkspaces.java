/*
 * Collects ten test layouts in a static list and hands them out as workspaces in the Test group.
 * The list is filled once, when the class loads, from three layouts nested here, the 2x2 layout
 * and six other layout classes. On each call, getWorkspaces wraps every stored layout in a new
 * MprWorkspaceGeneric, so the layout objects themselves are shared between calls. The nested
 * layouts build their panels through five private factory methods. These preset the data source,
 * overlays and MIP options of a coronal, sagittal or axial slice.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * Class containing the test workspace configs
 */
public class TestWorkspaces {

    /**
     * Group label that getWorkspaces sets on every wrapper it creates.
     */
    private static final String GROUP_NAME = "Test";

    /**
     * Full MIP only workspace layout
     *
     */
    public static class WorkspaceConfigFullMip extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigFullMip(String id, String name) {
            super(id, name);

            // A single coronal full MIP panel at x 0, y 0 spanning one cell, so it fills the
            // layout alone.
            MprWorkspaceLayoutMprSliceParam params = createCoronalMipSlice(0, 0, 1, 1);
            addPanel(params);


        }

    }

    /**
     * Coronal fusion + full MIP workspace layout
     *
     */
    public static class WorkspaceConfigCoroFullMip extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigCoroFullMip(String id, String name) {
            super(id, name);

            // Coronal fusion view goes at x 0, y 0.
            MprWorkspaceLayoutMprSliceParam params = createCoronalFusionSlice(0, 0, 1, 1);

            addPanel(params);
            // The variable is reassigned only after the first object went to addPanel. The new
            // object puts the PT coronal MIP beside the fusion view, at x 1, y 0.
            params = createCoronalFusionMipSlice(1, 0, 1, 1);

            addPanel(params);


        }

    }

    /**
     * Double full MIP workspace layout, with an axial fusion view
     *
     */
    public static class WorkspaceConfigDoubleFullMip extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigDoubleFullMip(String id, String name) {
            super(id, name);

            // Coronal MIP at x 0, y 0 spanning two cells in y, so it sits beside both of the other
            // panels.
            MprWorkspaceLayoutMprSliceParam params = createCoronalMipSlice(0, 0, 1, 2);
            // Set after the helper returns, so it replaces the x value from the helper's
            // setWeigth(1, 1) call with 2.
            params.setWeightX(2);
            addPanel(params);

            // Sagittal PT MIP at x 1, y 0, above the axial view. Its y weight is raised to 2 the
            // same way.
            params = createSagittalMipSlice(1, 0, 1, 1);
            params.setWeightY(2);
            addPanel(params);

            // Axial fusion view at x 1, y 1 completes the grid. One tall coronal MIP is at x 0,
            // with the sagittal MIP over the axial fusion at x 1.
            params = createAxialFusionSlice(1, 1, 1, 1);
            addPanel(params);
            // Layout-wide axes flag, set after all three panels are added. Of the three, only the
            // axial fusion panel uses axis display mode ALL.
            setDisplayAxesByDefault(true);
        }

    }
    
    
     


    /**
     * Filled once by the static block below, and the order of the adds is the order of the list
     * getWorkspaces returns. Each entry pairs a fixed id with a name passed through
     * LanguageCommon.translate at class load.
     */
    private static final List<MprWorkspaceLayout> workspaceConfigList = new ArrayList<>();


    static {
        // 4 asymmetric oblique views
        workspaceConfigList.add(new WorkspaceConfig4ViewAsym("4ViewsAsymOblique",
                                                             LanguageCommon.translate("4 Asymmetric Views (oblique)")));
        workspaceConfigList.add(new WorkspaceConfig4ViewAsymSplitTest("2x4ViewsAsymObliqueSplit",
                                                                      LanguageCommon.translate("2x4 Asymmetric Views (oblique)")));
        workspaceConfigList.add(new WorkspaceConfig4ViewOblique3D("4ViewsOblique3D",
                                                                  LanguageCommon.translate("3 Views (oblique) + 3D")));
        workspaceConfigList.add(new WorkspaceConfigMipTest("MipTests", LanguageCommon.translate("MIP tests")));
        workspaceConfigList.add(new WorkspaceConfigMipOnlyTest("MipOnlyTests", LanguageCommon.translate("MIP Only tests")));
        workspaceConfigList.add(new WorkspaceConfig4ViewObliqueFullMip("4ViewsObliqueFullMip",
                                                                        LanguageCommon.translate("3 Views (oblique) + full MIP")));
        // The three layouts nested in this class are registered here, in the order coronal plus
        // MIP, full MIP, double full MIP.
        workspaceConfigList.add(new WorkspaceConfigCoroFullMip("CoroFullMIP",
                                                               LanguageCommon.translate("Coronal + Full MIP")));
        workspaceConfigList.add(new WorkspaceConfigFullMip("FullMip",
                                                           LanguageCommon.translate("Full MIP (only)")));
        workspaceConfigList.add(new WorkspaceConfigDoubleFullMip("DoubleFullMip",
                                                                 LanguageCommon.translate("Double Full MIP (only)")));
        // The 2x2 layout, which brings its own propagation strategy, is listed under the id
        // TestFRB.
        workspaceConfigList.add(new WorkspaceConfig2x2Views("TestFRB", LanguageCommon.translate("Test FRB")));
    }

    /**
     * Access to workspace configs
     * @return a list of Configs, not null.
     */
    public static List<MprWorkspace> getWorkspaces() {
        // A new list and new wrappers are built on each call, so a caller can change the returned
        // list without affecting later calls. The layouts inside are the same objects every time.
        final List<MprWorkspace> workspaces = new ArrayList<>();

        for (MprWorkspaceLayout config : workspaceConfigList) {
            final MprWorkspaceGeneric workspace = new MprWorkspaceGeneric(config);
            workspace.setGroupName(GROUP_NAME);
            workspaces.add(workspace);
        }

        return workspaces;
    }

    /**
     * Coronal full MIP on CT voxels; the four ints pass straight through as x, y position and x, y
     * span. Axes, orientation, MIP parameters, image count, rotation actor, navigator and position
     * readout are all off, and axis changes are ignored. The background comes from the color
     * table, and only the horizontal rotation actor is on, with rotation precomputed.
     */
    private static MprWorkspaceLayoutMprSliceParam createCoronalMipSlice(int posX, int posY, int spanX, int spanY) {
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Coronal-MIP",
                                                                                     posX, posY, spanX, spanY,
                                                                                     MprViewOrientation.CORONAL);
        params.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.CT);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.coronalColor", MprWorkspaceLayout.DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(false);
        params.setDisplayOrientation(false);
        params.setDisplayMipParams(false);
        params.setDisplayNbImages(false);
        params.setDisplayRotationActor(false);
        params.setDisplaySliceNavigator(false);
        params.setDisplayXyzPosition(false);
        params.setFullMIP(true);
        params.setBackgroundColorFromClut(true);
        params.setDisplayHorizontalRotationActor(true);
        params.setPrecomputeRotation(true);
        return params;
    }

    /**
     * Sagittal full MIP built like the coronal one, but on PT voxels. It never calls the
     * horizontal rotation actor or precompute setters, so those keep the slice parameter defaults.
     */
    private static MprWorkspaceLayoutMprSliceParam createSagittalMipSlice(int posX, int posY, int spanX, int spanY) {
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Sagittal-MIP",
                                                                                     posX, posY, spanX, spanY,
                                                                                     MprViewOrientation.SAGITTAL);
        params.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.sagittalColor", MprWorkspaceLayout.DEFAULT_SAGITTAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.NONE);
        params.setListenAxeChange(false);
        params.setDisplayOrientation(false);
        params.setDisplayMipParams(false);
        params.setDisplayNbImages(false);
        params.setDisplayRotationActor(false);
        params.setDisplaySliceNavigator(false);
        params.setDisplayXyzPosition(false);
        params.setFullMIP(true);
        params.setBackgroundColorFromClut(true);
        return params;
    }

    /**
     * Axial slice on fused voxels with every axis drawn and position and orientation labels
     * hidden. It listens for axis changes, which both MIP helpers turn off.
     */
    private static MprWorkspaceLayoutMprSliceParam createAxialFusionSlice(int posX, int posY, int spanX, int spanY) {
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-FUSION",
                                                                                     posX, posY, spanX, spanY,
                                                                                     MprViewOrientation.AXIAL);
        params.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.axialColor", MprWorkspaceLayout.DEFAULT_AXIAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setBackgroundColorFromClut(true);
        params.setDisplayXyzPosition(false);
        params.setDisplayOrientation(false);
        params.setListenAxeChange(true);
        return params;
    }

    /**
     * Coronal counterpart of createAxialFusionSlice, with identical settings apart from name,
     * orientation and color.
     */
    private static MprWorkspaceLayoutMprSliceParam createCoronalFusionSlice(int posX, int posY, int spanX, int spanY) {
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Coronal-FUSION",
                                                                                     posX, posY, spanX, spanY,
                                                                                     MprViewOrientation.CORONAL);
        params.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.coronalColor", MprWorkspaceLayout.DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setBackgroundColorFromClut(true);
        params.setDisplayXyzPosition(false);
        params.setDisplayOrientation(false);
        params.setListenAxeChange(true);
        return params;
    }

    /**
     * PT coronal full MIP, set up like createCoronalMipSlice except for the data source and axis
     * display mode ALL instead of NONE. It reuses the panel name Coronal-MIP, but no layout in
     * this class uses both helpers together.
     */
    private static MprWorkspaceLayoutMprSliceParam createCoronalFusionMipSlice(int posX, int posY, int spanX, int spanY) {
        MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Coronal-MIP",
                                                                                     posX, posY, spanX, spanY,
                                                                                     MprViewOrientation.CORONAL);
        params.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
        params.setWeigth(1, 1);
        params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.coronalColor", MprWorkspaceLayout.DEFAULT_CORONAL_COLOR));
        params.setUnlockOrientation(true);
        params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
        params.setDisplayXyzPosition(false);
        params.setListenAxeChange(false);
        params.setDisplayOrientation(false);
        params.setDisplayMipParams(false);
        params.setDisplayNbImages(false);
        params.setDisplayRotationActor(false);
        params.setDisplaySliceNavigator(false);
        params.setDisplayXyzPosition(false);
        params.setFullMIP(true);
        params.setBackgroundColorFromClut(true);
        params.setDisplayHorizontalRotationActor(true);
        params.setPrecomputeRotation(true);
        return params;
    }
}
