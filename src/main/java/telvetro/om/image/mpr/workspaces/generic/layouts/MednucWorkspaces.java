/*
 * Defines the MedNuc family of MPR viewer layouts and hands them out as generic workspaces. The
 * abstract base layout turns axis display off and gives every window a MedNuc propagation
 * strategy. Its static factories each build one slice description for one orientation and one data
 * source (fusion, PT, CT, or a PT full MIP). Each concrete constructor places those slices on a
 * grid with addPanel, sometimes inside nested containers, and ties same-orientation slices
 * together by name with addLinkedSlices. A static initializer builds one instance of each layout
 * into a shared list when the class loads, and getWorkspaces wraps every entry in an
 * MprWorkspaceGeneric tagged with the group name.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.propagationStrategy.MprWindowMednucPropagationStrategy;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutContainerPanelParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam.AxisDisplayMode;

/**
 * Configuration for workspaces used for MEDNUC.
 *
 */
public class MednucWorkspaces {

	/**
	 * Group name that getWorkspaces sets on every wrapper it returns, so all layouts in this file
	 * appear under one group.
	 */
	public static final String GROUP_NAME = "MedNuc";

	/**
	 * Encapsulates the configuration parameters of the workspace.
	 *
	 */
	public static abstract class MednucWorkspace extends MprWorkspaceLayout {

		/**
		 * Subclass constructors call this first, so any axis, accelerator or panel settings they
		 * make come after axis display has been turned off by default.
		 */
		public MednucWorkspace(String name, String displayName) {
			super(name, displayName);
			setDisplayAxesByDefault(false);
		}
		
		/**
		 * Builds a new strategy bound to the given window on each call, so no two windows share a
		 * strategy instance through this layout.
		 */
		@Override
		public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow) {
			return new MprWindowMednucPropagationStrategy(mprWindow);
		}
		
		/**
		 * Arguments are grid column i, row j, and the span in columns and rows: in the big-axial
		 * layouts a slice at (0,0,1,2) sits beside slices at (1,0) and (1,1), so it covers both of
		 * their rows. The slice name is the key that addLinkedSlices uses, so it must stay equal
		 * to the strings passed there.
		 */
		static MprWorkspaceLayoutMprSliceParam createAxialFusionSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Axial-FUSION",
					i, j, width, height, MprConstants.MprViewOrientation.AXIAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION);
			slice.setWeigth(1, 1);
			// All axial factories read the same theme key with the same fallback, so every axial
			// view in a layout shares one outline colour.
			slice.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			// The fusion and PT factories turn on background colour from the CLUT; the CT
			// factories whose names end in "-R" do not call this setter.
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayXyzPosition(true);
			slice.setDisplayOrientation(false);
			// Every factory except the two MIP ones sets this to true, so only the MIP views are
			// kept out of axis-change updates.
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Same settings as the axial fusion slice, but it draws from the PT source and is
		 * registered under the name "Axial-PT".
		 */
		static MprWorkspaceLayoutMprSliceParam createAxialPtSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Axial-PT",
					i, j, width, height, MprConstants.MprViewOrientation.AXIAL);
			// PT source; the MIP factories use this source as well.
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayXyzPosition(true);
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * CT view registered as "Axial-R"; it takes the same grid arguments as the other factories
		 * but leaves background-from-CLUT unset.
		 */
		static MprWorkspaceLayoutMprSliceParam createAxialSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Axial-R",
					i, j, width, height, MprConstants.MprViewOrientation.AXIAL);
			// The CT source goes with the "-R" names, so any addLinkedSlices call that lists a
			// "-R" name ties a CT view to its PT and fusion counterparts.
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.CT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayXyzPosition(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Coronal counterpart of the axial fusion factory; the only differences are the name, the
		 * orientation and the coronal theme colour key.
		 */
		static MprWorkspaceLayoutMprSliceParam createCoronalFusionSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Coronal-FUSION",
					i, j, width, height, MprConstants.MprViewOrientation.CORONAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayXyzPosition(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Builds a coronal full MIP from PT data with most overlays hidden. Unlike the sagittal
		 * MIP, it also turns on the horizontal rotation actor and precomputed rotation.
		 */
		static MprWorkspaceLayoutMprSliceParam createCoronalMipSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Coronal-MIP",
					i, j, width, height, MprConstants.MprViewOrientation.CORONAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayXyzPosition(true);
			// A full MIP does not follow axis changes, so it stays fixed while the linked slices
			// move.
			slice.setListenAxeChange(false);
			slice.setDisplayOrientation(false);
			// Turning off the MIP parameters, image count, rotation actor and slice navigator
			// leaves only the position readout and the projection itself on screen.
			slice.setDisplayMipParams(false);
			slice.setDisplayNbImages(false);
			slice.setDisplayRotationActor(false);
			slice.setDisplaySliceNavigator(false);
			slice.setDisplayXyzPosition(true);
			// Full MIP mode is what separates this view from the plain PT coronal slice built by
			// createCoronalPtSlice.
			slice.setFullMIP(true);
			slice.setBackgroundColorFromClut(true);
			// Only the coronal MIP enables these two settings; the sagittal MIP factory sets
			// neither of them.
			slice.setDisplayHorizontalRotationActor(true);
			slice.setPrecomputeRotation(true);
			return slice;
		}
		
		/**
		 * Coronal PT view registered as "Coronal-PT", the name the three-coronal and MedNuc
		 * layouts link to.
		 */
		static MprWorkspaceLayoutMprSliceParam createCoronalPtSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Coronal-PT",
					i, j, width, height, MprConstants.MprViewOrientation.CORONAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayXyzPosition(true);
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Coronal CT view registered as "Coronal-R"; like the other "-R" factories it does not set
		 * background colour from the CLUT.
		 */
		static MprWorkspaceLayoutMprSliceParam createCoronalSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Coronal-R",
					i, j, width, height, MprConstants.MprViewOrientation.CORONAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.CT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayXyzPosition(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * None of the sagittal factories other than the MIP sets the XYZ position display, so
		 * these slices keep whatever the parameter object holds by default.
		 */
		static MprWorkspaceLayoutMprSliceParam createSagittalFusionSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Sagittal-FUSION",
					i, j, width, height, MprConstants.MprViewOrientation.SAGITTAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Sagittal full MIP built from PT data; it matches the coronal MIP except for orientation
		 * and colour, and it leaves out the horizontal rotation actor and precomputed rotation.
		 */
		static MprWorkspaceLayoutMprSliceParam createSagittalMipSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Sagittal-MIP",
					i, j, width, height, MprConstants.MprViewOrientation.SAGITTAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			// As with the coronal MIP, this slice ignores axis changes.
			slice.setListenAxeChange(false);
			slice.setDisplayOrientation(false);
			slice.setDisplayMipParams(false);
			slice.setDisplayNbImages(false);
			slice.setDisplayRotationActor(false);
			slice.setDisplaySliceNavigator(false);
			slice.setDisplayXyzPosition(true);
			slice.setFullMIP(true);
			slice.setBackgroundColorFromClut(true);
			return slice;
		}
		
		/**
		 * Sagittal PT view registered as "Sagittal-PT"; it is linked in the three-sagittal and
		 * MedNuc layouts.
		 */
		static MprWorkspaceLayoutMprSliceParam createSagittalPtSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Sagittal-PT",
					i, j, width, height, MprConstants.MprViewOrientation.SAGITTAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.PT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setBackgroundColorFromClut(true);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
		
		/**
		 * Sagittal CT view registered as "Sagittal-R"; it sets neither background from the CLUT
		 * nor the XYZ position display.
		 */
		static MprWorkspaceLayoutMprSliceParam createSagittalSlice(int i, int j, int width, int height) {
			MprWorkspaceLayoutMprSliceParam slice = new MprWorkspaceLayoutMprSliceParam("Sagittal-R",
					i, j, width, height, MprConstants.MprViewOrientation.SAGITTAL);
			slice.setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse.CT);
			slice.setWeigth(1, 1);
			slice.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
			slice.setUnlockOrientation(true);
			slice.setAxisDisplayMode(AxisDisplayMode.ALL);
			slice.setDisplayOrientation(false);
			slice.setListenAxeChange(true);
			return slice;
		}
	} 
	
	/**
	 * Layout with a single axial fusion slice.
	 *
	 */
	public static class WorkspaceConfigAxialFusion extends MednucWorkspace {
		public WorkspaceConfigAxialFusion(String name, String displayName) {
			super(name, displayName);
			// Delete switches to this layout and Ctrl+Delete opens it; the coronal and sagittal
			// single views use End and Page Down in the same way.
			setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK));
			
			// One slice at cell (0,0) with a span of one, so it is the only panel in the layout.
			MprWorkspaceLayoutMprSliceParam slice = createAxialFusionSlice(0, 0, 1, 1);
			addPanel(slice);
		}
	}
	
	/**
	 * Layout with a single coronal fusion slice.
	 *
	 */
	public static class WorkspaceConfigCoronalFusion extends MednucWorkspace {
		public WorkspaceConfigCoronalFusion(String name, String displayName) {
			super(name, displayName);
			// End switches to this layout and Ctrl+End opens it.
			setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
			setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK));
			
			MprWorkspaceLayoutMprSliceParam slice = createCoronalFusionSlice(0, 0, 1, 1);
			addPanel(slice);
		}
	}
	
	/**
	 * Layout with a single sagittal fusion slice.
	 *
	 */
	public static class WorkspaceConfigSagittalFusion extends MednucWorkspace {
		public WorkspaceConfigSagittalFusion(String name, String displayName) {
			super(name, displayName);
			// Page Down switches to this layout and Ctrl+Page Down opens it.
			setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0));
			setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_MASK));
			MprWorkspaceLayoutMprSliceParam slice = createSagittalFusionSlice(0, 0, 1, 1);
			addPanel(slice);
		}
	}
	
	/**
	 * Layout with 1 fusion slice and a full MIP beside it.
	 *
	 */
	public static class WorkspaceConfigCoroFusionMip extends MednucWorkspace {
		public WorkspaceConfigCoroFusionMip(String name, String displayName) {
			super(name, displayName);
			
			// Fusion slice in column 0 and the coronal full MIP in column 1 of the same row give
			// two side-by-side panels of equal factory weight.
			MprWorkspaceLayoutMprSliceParam slice = createCoronalFusionSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createCoronalMipSlice(1, 0, 1, 1);addPanel(slice);
			
		}
	}
	
	/**
	 * Layout with 1 fusion slice and a full MIP beside it.
	 *
	 */
	public static class WorkspaceConfigSagFusionMip extends MednucWorkspace {
		public WorkspaceConfigSagFusionMip(String name, String displayName) {
			super(name, displayName);
			
			MprWorkspaceLayoutMprSliceParam slice = createSagittalFusionSlice(0, 0, 1, 1);
			addPanel(slice);
			// The MIP beside the sagittal fusion comes from the coronal MIP factory, so this
			// layout shows a coronal full MIP.
			slice = createCoronalMipSlice(1, 0, 1, 1);addPanel(slice);
		}
	}
	
	/**
	 * Layout with 1 fusion slice and a full MIP beside it.
	 *
	 */
	public static class WorkspaceConfigAxialFusionMip extends MednucWorkspace {
		public WorkspaceConfigAxialFusionMip(String name, String displayName) {
			super(name, displayName);
			
			// Axial fusion on the left; the full MIP on the right is again the coronal one.
			MprWorkspaceLayoutMprSliceParam slice = createAxialFusionSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createCoronalMipSlice(1, 0, 1, 1);addPanel(slice);
		}
	}
	
	public static class WorkspaceConfig3AxialMip extends MednucWorkspace {
		public WorkspaceConfig3AxialMip(String name, String displayName) {
			super(name, displayName);
			
			// Two-by-two grid: PT top-left, CT top-right, fusion bottom-left and the coronal full
			// MIP bottom-right.
			MprWorkspaceLayoutMprSliceParam slice = createAxialPtSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createAxialSlice(1, 0, 1, 1);addPanel(slice);
			slice = createAxialFusionSlice(0,1,1,1);addPanel(slice);
			slice = createCoronalMipSlice(1, 1, 1, 1);addPanel(slice);
			
			// Links the three axial views by the names their factories assigned; the MIP is left
			// out and does not listen to axis changes either.
			addLinkedSlices("Axial-PT", "Axial-R", "Axial-FUSION");
		}
	}
	
	public static class WorkspaceConfig3CoroMip extends MednucWorkspace {
		public WorkspaceConfig3CoroMip(String name, String displayName) {
			super(name, displayName);
			
			MprWorkspaceLayoutMprSliceParam slice = createCoronalPtSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createCoronalSlice(1, 0, 1, 1);addPanel(slice);
			slice = createCoronalFusionSlice(0, 1, 1, 1);addPanel(slice);
			slice = createCoronalMipSlice(1, 1, 1, 1);addPanel(slice);
			
			// Same two-by-two arrangement as the axial version, with the three coronal views
			// linked and the MIP left unlinked.
			addLinkedSlices("Coronal-PT", "Coronal-R", "Coronal-FUSION");
		}
	}
	
	public static class WorkspaceConfig3SagMip extends MednucWorkspace {
		public WorkspaceConfig3SagMip(String name, String displayName) {
			super(name, displayName);
			
			MprWorkspaceLayoutMprSliceParam slice = createSagittalPtSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createSagittalSlice(1, 0, 1, 1);addPanel(slice);
			slice = createSagittalFusionSlice(0, 1, 1, 1);addPanel(slice);
			slice = createCoronalMipSlice(1, 1, 1, 1);addPanel(slice);
			
			// The sagittal PT, CT and fusion views are linked by name; the bottom-right MIP is
			// still the coronal one.
			addLinkedSlices("Sagittal-PT", "Sagittal-R", "Sagittal-FUSION");
		}
	}
	
	public static class WorkspaceConfig3FusionMip extends MednucWorkspace {
		public WorkspaceConfig3FusionMip(String name, String displayName) {
			super(name, displayName);
			
			// One fusion slice for each orientation plus the coronal MIP in a two-by-two grid. No
			// addLinkedSlices call is made, since the three views differ in orientation.
			MprWorkspaceLayoutMprSliceParam slice = createAxialFusionSlice(0, 0, 1, 1);
			addPanel(slice);
			slice = createCoronalFusionSlice(1, 0, 1, 1);addPanel(slice);
			slice = createSagittalFusionSlice(0, 1, 1, 1);addPanel(slice);
			slice = createCoronalMipSlice(1, 1, 1, 1);addPanel(slice);	
		}
	}

	
	public static class WorkspaceConfigPtAxial2FullMip extends MednucWorkspace{
		public WorkspaceConfigPtAxial2FullMip(String name, String displayName) {
			super(name, displayName);
			
			// Spanning two rows at column 0 puts this slice beside both MIPs stacked in column 1
			// at rows 0 and 1.
			MprWorkspaceLayoutMprSliceParam slice = createAxialPtSlice(0,0, 1, 2);
			// Horizontal weight 2, against the weight 1 the factories give the MIP column, weights
			// the PT axial column twice as much as the MIPs.
			slice.setWeightX(2);
			addPanel(slice);
			
			slice = createCoronalMipSlice(1,0,1,1);
			// The XYZ readout is switched off on the two smaller MIP views, so only the large
			// axial view shows the position.
			slice.setDisplayXyzPosition(false);
			addPanel(slice);
			slice = createSagittalMipSlice(1,1,1,1);
			slice.setDisplayXyzPosition(false);
			addPanel(slice);
		}
	}
	
	public static class WorkspaceConfigCtAxialSmallCorSag extends MednucWorkspace{
		public WorkspaceConfigCtAxialSmallCorSag(String name, String displayName) {
			super(name, displayName);
			
			// Same grid as the big PT axial layout, but every view is a fusion slice and there are
			// no MIPs.
			MprWorkspaceLayoutMprSliceParam slice = createAxialFusionSlice(0,0, 1, 2);
			slice.setWeightX(2);
			addPanel(slice);
			
			slice = createCoronalFusionSlice(1,0,1,1);
			slice.setDisplayXyzPosition(false);
			addPanel(slice);
			
			slice = createSagittalFusionSlice(1,1,1,1);
			slice.setDisplayXyzPosition(false);
			addPanel(slice);
		}
	}
	
	public static class WorkspaceConfigAxialPtCoroFusion extends MednucWorkspace {
		public WorkspaceConfigAxialPtCoroFusion(String name, String displayName) {
			super(name, displayName);
			
			// Two panels in one row: PT axial in column 0 and coronal fusion in column 1, both
			// with the factories' equal weights.
			MprWorkspaceLayoutMprSliceParam slice = createAxialPtSlice(0, 0, 1, 1);
			addPanel(slice);
			
			slice = createCoronalFusionSlice(1, 0, 1, 1);
			addPanel(slice);
		}
	}
	
	public static class WorkspaceConfigAxialPtCoroFusionMip extends MednucWorkspace {
		public WorkspaceConfigAxialPtCoroFusionMip(String name, String displayName) {
			super(name, displayName);
			
			MprWorkspaceLayoutMprSliceParam slice = createAxialPtSlice(0, 0, 1, 1);
			// With horizontal weights of 2, 1 and the MIP factory's 1 across columns 0, 1 and 2,
			// the PT axial column is weighted as much as the other two together.
			slice.setWeightX(2);
			addPanel(slice);
			
			slice = createCoronalFusionSlice(1, 0, 1, 1);
			// Sets the same weight the factory already gave, so the coronal fusion column keeps
			// weight 1.
			slice.setWeightX(1);
			addPanel(slice);
			
			// Column 2 puts the coronal full MIP to the right of the two other views in the same
			// row.
			slice = createCoronalMipSlice(2,0,1,1);
			addPanel(slice);
		}
	}
	
	/**
	 * Layout with sagittal and coronal rows and an axial column, each holding linked PT, CT and fusion slices.
	 *
	 */
	public static class WorkspaceConfigMednuc extends MednucWorkspace {
		public WorkspaceConfigMednuc(String name, String displayName) {
			super(name, displayName);
			
			// Container in column 0, row 0 of the outer grid. The slices added to it use their own
			// coordinates, which start again at (0,0) inside it.
			MprWorkspaceLayoutContainerPanelParam sagContainer = new MprWorkspaceLayoutContainerPanelParam("SAG", 0,
					0, 1, 1);
			// Horizontal weight 2, against the axial container's 1, weights the left-hand sagittal
			// and coronal rows twice as much as the axial column.
			sagContainer.setWeigth(2, 1);
			addPanel(sagContainer);

			// -------sagittal
			MprWorkspaceLayoutMprSliceParam slice = createSagittalPtSlice(0, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);

			slice = createSagittalSlice(1, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);
			
			slice = createSagittalFusionSlice(2, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);

			// -------coronal
			MprWorkspaceLayoutContainerPanelParam coroContainer = new MprWorkspaceLayoutContainerPanelParam("CORO", 0,
					1, 1, 1);
			coroContainer.setWeigth(2, 1);
			addPanel(coroContainer);

			// The coronal PT slice is the only one in this layout that keeps the factory's XYZ
			// readout on; every other slice turns it off.
			slice = createCoronalPtSlice(0, 0, 1, 1);
			coroContainer.addPanel(slice);
            
			slice = createCoronalSlice(1, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			coroContainer.addPanel(slice);
			
			slice = createCoronalFusionSlice(2, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			coroContainer.addPanel(slice);

			// -------axial
			MprWorkspaceLayoutContainerPanelParam axialContainer = new MprWorkspaceLayoutContainerPanelParam("AXIAL", 1,
					0, 1, 2);
			axialContainer.setWeigth(1, 1);
			addPanel(axialContainer);

			// In the axial container the three slices use rows 0, 1 and 2 of column 0, so they
			// stack vertically down the right-hand column.
			slice = createAxialPtSlice(0, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);

            
			slice = createAxialSlice(0, 1, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);

			slice = createAxialFusionSlice(0, 2, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);
            
		
			// Links each PT, CT and fusion triple by name across the containers. Each name occurs
			// once in the layout, so the names select exactly one slice each.
			addLinkedSlices("Axial-PT", "Axial-R", "Axial-FUSION");
			addLinkedSlices("Sagittal-PT", "Sagittal-R", "Sagittal-FUSION");
			addLinkedSlices("Coronal-PT", "Coronal-R", "Coronal-FUSION");
		}

	}
	
	/**
	 * Same layout as {@link WorkspaceConfigMednuc} with an extra column of coronal and sagittal full MIPs.
	 *
	 */
	public static class WorkspaceConfigMednucWithFullMip extends MednucWorkspace {
		public WorkspaceConfigMednucWithFullMip(String name, String displayName) {
			super(name, displayName);
			// F9 switches to this layout and Ctrl+F9 opens it.
			setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
			setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_MASK));

			// The sagittal, coronal and axial containers repeat the plain MedNuc layout exactly,
			// including the coronal PT slice that alone keeps its XYZ readout on.
			MprWorkspaceLayoutContainerPanelParam sagContainer = new MprWorkspaceLayoutContainerPanelParam("SAG", 0,
					0, 1, 1);
			sagContainer.setWeigth(2, 1);
			addPanel(sagContainer);

			// -------sagittal
			MprWorkspaceLayoutMprSliceParam slice = createSagittalPtSlice(0, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);

			slice = createSagittalSlice(1, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);
			
			slice = createSagittalFusionSlice(2, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			sagContainer.addPanel(slice);

			// -------coronal
			MprWorkspaceLayoutContainerPanelParam coroContainer = new MprWorkspaceLayoutContainerPanelParam("CORO", 0,
					1, 1, 1);
			coroContainer.setWeigth(2, 1);
			addPanel(coroContainer);

			slice = createCoronalPtSlice(0, 0, 1, 1);
			coroContainer.addPanel(slice);
            
			slice = createCoronalSlice(1, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			coroContainer.addPanel(slice);
			
			slice = createCoronalFusionSlice(2, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			coroContainer.addPanel(slice);
			
			// -------axial
			MprWorkspaceLayoutContainerPanelParam axialContainer = new MprWorkspaceLayoutContainerPanelParam("AXIAL",
					1, 0, 1, 2);
			axialContainer.setWeigth(1, 1);
			addPanel(axialContainer);

			slice = createAxialPtSlice(0, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);
            
			slice = createAxialSlice(0, 1, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);

			slice = createAxialFusionSlice(0, 2, 1, 1);
			slice.setDisplayXyzPosition(false);
			axialContainer.addPanel(slice);
            
			// MIP
			MprWorkspaceLayoutContainerPanelParam mipCoroSagContainer = new MprWorkspaceLayoutContainerPanelParam(
					"MIP", 2, 0, 1, 2);
			mipCoroSagContainer.setWeigth(1, 1);
			addPanel(mipCoroSagContainer);

			// The coronal MIP sits in row 0 and the sagittal MIP in row 1, both with the XYZ
			// readout hidden and neither linked to the other slices.
			slice = createCoronalMipSlice(0, 0, 1, 1);
			slice.setDisplayXyzPosition(false);
			mipCoroSagContainer.addPanel(slice);

	        slice = createSagittalMipSlice(0, 1, 1, 1);
	        slice.setDisplayXyzPosition(false);
	        mipCoroSagContainer.addPanel(slice);
		

			// Same three links as the plain MedNuc layout; the MIP container has none, since both
			// of its slices ignore axis changes.
			addLinkedSlices("Axial-PT", "Axial-R", "Axial-FUSION");
			addLinkedSlices("Sagittal-PT", "Sagittal-R", "Sagittal-FUSION");
			addLinkedSlices("Coronal-PT", "Coronal-R", "Coronal-FUSION");
		}
	}

	/** Create the workspace configurations. */
	private static final List<MednucWorkspace> workspaceConfigList = new ArrayList<MednucWorkspace>();

	static {
	    // Runs once when the class initializes. The order of these adds is the order getWorkspaces
	    // returns. Each display name is built from Language.translate results at that moment, so
	    // later calls to getWorkspaces reuse those strings.
	    workspaceConfigList.add(new WorkspaceConfigAxialFusionMip("MednucAxialFusionMip", Language.translate("Axial") + " + " + Language.translate("full MIP")));
	    workspaceConfigList.add(new WorkspaceConfigCoroFusionMip("MednucCoroFusionMip", Language.translate("Coronal") + " + " + Language.translate("full MIP")));
	    workspaceConfigList.add(new WorkspaceConfigSagFusionMip("MednucSagFusionMip", Language.translate("Sagittal") + " + " + Language.translate("full MIP")));
	    // Display names joined with " + " and a "3x " prefix, for example "3x " + the translation
	    // of "Axial" + " + " + the translation of "full MIP".
	    workspaceConfigList.add(new WorkspaceConfig3AxialMip("Mednuc3AxialMip", "3x " + Language.translate("Axial") + " + " + Language.translate("full MIP")));
		workspaceConfigList.add(new WorkspaceConfig3CoroMip("Mednuc3CoroMip", "3x " + Language.translate("Coronal") + " + " + Language.translate("full MIP")));
		workspaceConfigList.add(new WorkspaceConfig3SagMip("Mednuc3SagMip", "3x " + Language.translate("Sagittal") + " + " + Language.translate("full MIP")));
		workspaceConfigList.add(new WorkspaceConfig3FusionMip("Mednuc3FusionMip", Language.translate("3 views") + " + " + Language.translate("full MIP")));
		workspaceConfigList.add(new WorkspaceConfigPtAxial2FullMip("MednucAxialPt2Mip", Language.translate("Big PT Axial") + " + 2x " + Language.translate("full MIP")));
	    workspaceConfigList.add(new WorkspaceConfigCtAxialSmallCorSag("MednucCtAxialSmallCoroSag", Language.translate("3 views") + " " + Language.translate("big axial")));
	    workspaceConfigList.add(new WorkspaceConfigAxialPtCoroFusion("MednucAxialPtCoroFusion", Language.translate("PT axial") + " + " + Language.translate("Fusion coronal")));
	    workspaceConfigList.add(new WorkspaceConfigAxialPtCoroFusionMip("MednucAxialPtCoroFusionMip", Language.translate("PT axial") + " + " + Language.translate("Coronal") + " + " + Language.translate("full MIP")));
		// Internal name "Mednuc" for the nine-slice layout; it and the full-MIP variant are the
		// only entries with nested containers.
		workspaceConfigList.add(new WorkspaceConfigMednuc("Mednuc", Language.translate("MedNuc")));
		workspaceConfigList.add(new WorkspaceConfigMednucWithFullMip("MednucWithFullMIP", Language.translate("MedNuc full MIP")));
		// The last three entries are the single fusion views, the only ones besides
		// MednucWithFullMIP that set keyboard accelerators.
		workspaceConfigList.add(new WorkspaceConfigAxialFusion("MednucAxialFusion", Language.translate("Axial fusion")));
		workspaceConfigList.add(new WorkspaceConfigCoronalFusion("MednucCoronalFusion", Language.translate("Coronal fusion")));
		workspaceConfigList.add(new WorkspaceConfigSagittalFusion("MednucSagittalFusion", Language.translate("Sagittal fusion")));
	}

	/** 
	 * Workspace List creation.
	 * @return workspaces.
	 */
	public static List<MprWorkspace> getWorkspaces() {
	    // A new list is built on each call, so callers may change it without touching
	    // workspaceConfigList, but the same layout instances go into the new wrappers every time.
	    List<MprWorkspace> workspaces = new ArrayList<MprWorkspace>();
	    for (MednucWorkspace config : workspaceConfigList) {
	    	// Each layout is wrapped in a fresh generic workspace that gets the file's group name,
	    	// and the wrappers keep the order of the static list.
	    	MprWorkspaceGeneric workspace = new MprWorkspaceGeneric(config);
	    	workspace.setGroupName(GROUP_NAME);
	        workspaces.add(workspace);
	    }
	    return workspaces;
	}
}
