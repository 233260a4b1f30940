/*
 * Builds and runs an MPR workspace from a tree of layout nodes: MPR slices, VRT views, grid
 * containers and split panes. createWorkspacePanel turns the node tree into a Swing component tree
 * under one top-level grid container. MprWorkspaceConfig derives one runtime slice param per MPR
 * or VRT leaf from the same tree, and params are matched to slices by MPR id. initWorkspace
 * decorates the created slices in a fixed order: build components, add trackers, texts and
 * orientation links to MPR slices, focus VRT slices, then link slave slices to their masters. The
 * layout container classes carry maximize and landscape/portrait changes down the component tree.
 * The export methods swap a hidden export slice into the layout, re-slice it from the working
 * panel, and restore it when the export ends or is cancelled.
 */
package telvetro.om.image.mpr.workspaces.generic;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.GBC;
import lorratec.awt.IActionProvider;
import lorratec.awt.ImageIconManager;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MipMethod;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.SliceActorList;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displayedtexts.DisplayedPhaseName;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.sliceParam;
import lorratec.om.image.volume.VolumeDetectionActor;
import lorratec.util.ColorUtils;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.displayedtexts.DisplayedTextMprSliceTiming;
import telvetro.om.image.displayedtexts.DisplayedTextMprWindowTiming;
import telvetro.om.image.displayedtexts.DisplayedTextSliceID;
import telvetro.om.image.displayedtexts.DisplayedTextXYZMpr;
import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.MprImageWindowSliceFilterParam;
import telvetro.om.image.mpr.MprImageWindowSliceParam;
import telvetro.om.image.mpr.actors.ColorIndicatorActor;
import telvetro.om.image.mpr.actors.ConstrainedSliceTrackerActor;
import telvetro.om.image.mpr.actors.DisplayedTextFusionImageBounds;
import telvetro.om.image.mpr.actors.DisplayedTextFusionImageSizeAndOffset;
import telvetro.om.image.mpr.actors.DisplayedTextFusionVoxelDataInfo;
import telvetro.om.image.mpr.actors.DisplayedTextFusionVoxelFocusPoint;
import telvetro.om.image.mpr.actors.DisplayedTextImageBounds;
import telvetro.om.image.mpr.actors.DisplayedTextImageSizeAndOffset;
import telvetro.om.image.mpr.actors.DisplayedTextMipParams;
import telvetro.om.image.mpr.actors.DisplayedTextPatientAxes;
import telvetro.om.image.mpr.actors.DisplayedTextPixelFocusPoint;
import telvetro.om.image.mpr.actors.DisplayedTextVoxelDataInfo;
import telvetro.om.image.mpr.actors.DisplayedTextVoxelFocusPoint;
import telvetro.om.image.mpr.actors.DisplayedTextVoxelResliceAxes;
import telvetro.om.image.mpr.actors.FocusPointTracker;
import telvetro.om.image.mpr.actors.FullMipFocusPointTracker;
import telvetro.om.image.mpr.actors.Mpr4DNavigationActor;
import telvetro.om.image.mpr.actors.MprHorizontalRotationActor;
import telvetro.om.image.mpr.actors.MprMaximizeSliceActor;
import telvetro.om.image.mpr.actors.MprOrientationActor;
import telvetro.om.image.mpr.actors.NavigationPanelSliceSelectorWithOrientation;
import telvetro.om.image.mpr.actors.OrientationWindow;
import telvetro.om.image.mpr.actors.SliceRotationActor;
import telvetro.om.image.mpr.actors.SliceTrackerActor;
import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.WorkingPanelChangedEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.export.MprExportCurvedActor;
import telvetro.om.image.mpr.export.MprExportCurvedMarksActor;
import telvetro.om.image.mpr.export.MprExportParallelActor;
import telvetro.om.image.mpr.export.MprExportRadialActor;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import telvetro.om.image.mpr.vrt.VrtClut;
import telvetro.om.image.mpr.vrt.VrtClutManager;
import telvetro.om.image.mpr.vrt.VrtClutRenderingParameters;
import telvetro.om.image.mpr.vrt.VrtController;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.vrt.VrtImageSliceParam;
import telvetro.om.image.mpr.workspaces.BasicMprWorkspace;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewOblique;

/**
 * Keeps the created slices in creation order in mprSlices and vrtSlices, and several methods rely
 * on that order as an index. It also listens to its own config, so a change to the axis settings
 * reaches every tracker through eventReceived.
 */
public class MprWorkspaceGeneric extends BasicMprWorkspace implements IWorkspaceWithMaximizableSlices, WorkspaceWithVrt, IEventListener {

	/**
	 * Implemented by the container components that createWorkspacePanel builds for CONTAINER and
	 * SPLIT nodes, so maximize and orientation calls can recurse through nested panels; leaf
	 * slices don't implement it and are shown or hidden by their parent instead.
	 */
	private static interface MprLayoutComponent {
		/** Handle device orientation */
		void setLayoutOrientation(boolean horizontal);

		/** Maximize a slice. If slice is null, then we put back to normal */
		boolean maximizeSlice(WorkspaceMaximizableComponent slice);
	}

	/** JPanel holding our components */
	private static class MprLayoutContainer extends JPanel implements MprLayoutComponent{
		private static final long serialVersionUID = 1L;

		/**
		 * Layout node of this container; its child nodes are looked up by component name when the
		 * orientation flips. When it is null, the orientation block below runs regardless of any
		 * dynamic-orientation flag.
		 */
		private MprWorkspaceLayoutContainerPanelParam param;
		public MprLayoutContainer(MprWorkspaceLayoutContainerPanelParam param) {
			this.param = param;
		}

		/** Handle the maximization of one component */
		@Override
		public boolean maximizeSlice(WorkspaceMaximizableComponent slice) {
			// Returns whether the slice was found in this subtree. With null, every child is made
			// visible again, nested containers restore themselves recursively, and the result is
			// true. Otherwise a direct leaf stays visible only if it is the slice, and a nested
			// container is hidden unless it reports finding the slice. Example: children A, B and
			// a container C holding D; maximizing D hides A and B, keeps C shown, hides everything
			// in C except D, and returns true.
			boolean ret = false;
			if(slice==null) {
				for (int i=0; i<this.getComponentCount(); i++) {
					Component component = this.getComponent(i);
					component.setVisible(true);
					if(component instanceof MprLayoutComponent) {
						// Put back our normal sizes
						((MprLayoutComponent)component).maximizeSlice(slice);
					}
				}
				ret = true;
			} else {
					for (int i=0; i<this.getComponentCount(); i++) {
						Component component = this.getComponent(i);
						if(component instanceof MprLayoutComponent) {
							boolean found = ((MprLayoutComponent)component).maximizeSlice(slice);
							if(!found) {
								// Force hiding of this component
								component.setVisible(false);
							}
							ret |= found;
						} else {
							// A leaf matches only by identity with the requested slice, so a slice
							// nested deeper is found through its own container, not here.
							boolean found = (component == slice);
							component.setVisible(found);
							ret |= found;
						}
					}
			}
			return ret;
		}

		@Override
		public void setLayoutOrientation(boolean horizontal) {
			// Propagate to sub components, if any
			for (int i=0; i<this.getComponentCount(); i++) {
				Component component = this.getComponent(i);
				if(component instanceof MprLayoutComponent) {
					((MprLayoutComponent)component).setLayoutOrientation(horizontal);
				}
			}
			// Children are repositioned only when this container's node enables dynamic
			// orientation; sub-containers were already told above, so each level decides for
			// itself.
			if(param == null || param.isDynamicOrientationSet()) {
				// Analyze container config
				GridBagLayout layout = null;
				// The grid constraints live either directly in a GridBagLayout (nested containers)
				// or in the GridBagLayout wrapped by the top-level panel's manager; with any other
				// layout nothing is repositioned.
				if(this.getLayout() instanceof GridBagLayout) {
					layout = (GridBagLayout) this.getLayout();
				} else if(this.getLayout() instanceof MprWorkspaceLayoutManager2) {
					// This is the top level component, which has a more elaborated LayoutManager
					MprWorkspaceLayoutManager2 layout2 = (MprWorkspaceLayoutManager2) this.getLayout();
					if(layout2.getLayoutManager() instanceof GridBagLayout) {
						layout = (GridBagLayout) layout2.getLayoutManager();
					}
				}

				// Handle child components
				if(layout !=null) {
					for (int i=0; i<this.getComponentCount(); i++) {
						Component component = this.getComponent(i);
						GridBagConstraints constraints = layout.getConstraints(component);
						// Components are matched to their nodes by name, which is why
						// createWorkspacePanel names every slice, container and split pane after
						// its node. This local param shadows the field of the same name, which is
						// reached through this.param.
						MprWorkspaceLayoutPanelParam param = null;
						if(component.getName()!=null) {
							param = this.param.getParamByName(component.getName());
						}
						if(param != null) {
							// Landscape uses the configured cell as is; portrait transposes it by
							// swapping x with y for position, weight and span. Example: posX 1,
							// posY 0, spanX 2, spanY 1 becomes gridx 0, gridy 1, gridwidth 1,
							// gridheight 2, so a panel two columns wide becomes two rows tall.
							if(horizontal) {
								constraints.gridx = param.posX;
								constraints.gridy = param.posY;
								constraints.weightx = param.weightX;
								constraints.weighty = param.weightY;
								constraints.gridheight = param.spanY;
								constraints.gridwidth = param.spanX;
							
							} else {
								constraints.gridx = param.posY;
								constraints.gridy = param.posX;
								constraints.weightx = param.weightY;
								constraints.weighty = param.weightX;
								constraints.gridheight = param.spanX;
								constraints.gridwidth = param.spanY;
							}
							// GridBagLayout.getConstraints returns a copy, so the edited
							// constraints take effect only once they are set back here.
							layout.setConstraints(component, constraints);
						}
						this.revalidate();
					}
				}
			}
		}
	}

	/** JSplitPane holding our components */
	private static class MprLayoutSplitContainer extends JSplitPane implements MprLayoutComponent{

		/**
		 * Split node of this pane; it gives the split mode and the default divider share used when
		 * the orientation switches.
		 */
		private MprWorkspaceLayoutSplitPanelParam param;

		public MprLayoutSplitContainer(MprWorkspaceLayoutSplitPanelParam param) {
			this.param = param;
		}

		/** Handle the maximization of one component.
		 * The divider location is saved with setLastDividerLocation() before maximizing, and restored when
		 * putting back to normal.
		 * @return true if the component is maximized
		 */
		@Override
		public boolean maximizeSlice(WorkspaceMaximizableComponent slice){
			// Returns whether the slice lies under either side. Both sides are always visited, so
			// every non-matching branch gets hidden. The divider position is saved before
			// maximizing and put back when restoring with null. If neither side holds the slice,
			// the whole split pane is hidden, which lets its parent hand the space to the sibling
			// that holds it.
			boolean ret = false;
			// leftComponent and rightComponent are the JSplitPane protected fields, the same
			// children that getLeftComponent and getRightComponent return.
			Component component = this.leftComponent;
			if(slice!=null) {
				// Save divider only when we are maximizing a component. No need otherwise.
				this.setLastDividerLocation(this.getDividerLocation());
			}
			boolean found = maximizeComponentRecursively(component, slice);
			ret |= found;
			component = this.rightComponent;
			ret |= maximizeComponentRecursively(component, slice);
			if(slice == null) {
				this.setDividerLocation(this.getLastDividerLocation());
			} else {
				if(!ret) {
					this.setVisible(false);
					this.doLayout();
				}
			}
			return ret;
		}

		/**
		 * Applies maximize or restore to one side. With null, the side is shown, restored
		 * recursively and counted as found. Otherwise a nested container is hidden when it lacks
		 * the slice, and a leaf is visible only if it is the slice itself.
		 */
		private boolean maximizeComponentRecursively(Component component, WorkspaceMaximizableComponent slice) {
			boolean found;
			if(slice==null) {
				component.setVisible(true);
				if(component instanceof MprLayoutComponent) {
					((MprLayoutComponent)component).maximizeSlice(slice);
				}
				found = true;
			} else {
				if(component instanceof MprLayoutComponent) {
					found = ((MprLayoutComponent)component).maximizeSlice(slice);
					if(!found) {
						component.setVisible(false);
						this.doLayout();
					}
				} else {
					found = (component == slice);
					component.setVisible(found);
				}
			}
			return found;
		}

		/** Handle device orientation */
		@Override
		public void setLayoutOrientation(boolean horizontal) {
			// Handle child components
			Component leftComponent = this.getLeftComponent();
			if(leftComponent!=null && leftComponent instanceof MprLayoutComponent) {
				((MprLayoutComponent)leftComponent).setLayoutOrientation(horizontal);
			}
			Component rightComponent = this.getRightComponent();
			if(rightComponent!=null && rightComponent instanceof MprLayoutComponent) {
				((MprLayoutComponent)rightComponent).setLayoutOrientation(horizontal);
			}

			// Handle our own orientation
			if(param.getSplitMode()==MprWorkspaceLayoutSplitPanelParam.SplitMode.DYNAMIC_HORIZONTAL) {
				// Vertical panel => Horizontal display
				if(horizontal) {
					this.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				} else {
					this.setOrientation(JSplitPane.VERTICAL_SPLIT);
				}
				// The float default widens to the double overload of setDividerLocation, which
				// JSplitPane treats as a proportion of its current size, so the default 0.5 puts
				// the divider half way.
				this.setDividerLocation(param.getDefaultSplitLocation());
			} else if(param.getSplitMode()==MprWorkspaceLayoutSplitPanelParam.SplitMode.DYNAMIC_VERTICAL) {
				// Horizontal panel => Vertical display
				if(!horizontal) {
					this.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				} else {
					this.setOrientation(JSplitPane.VERTICAL_SPLIT);
				}
				this.setDividerLocation(param.getDefaultSplitLocation());
			}
		}
	}

	/**
	 * Static description of one workspace: identity, icon, keyboard shortcuts, the tree of panel
	 * nodes under a top-level container, default axis display, export target and groups of slices
	 * with linked orientation. MprWorkspaceConfig reads it to derive slice params, and the
	 * workspace reads it to build components.
	 */
	public static class MprWorkspaceLayout {
		public final static Color DEFAULT_AXIAL_COLOR = Color.GREEN;
		public final static Color DEFAULT_SAGITTAL_COLOR = Color.BLUE;
		public final static Color DEFAULT_CORONAL_COLOR = Color.YELLOW;
		public final static Color DEFAULT_NATIVE_COLOR = Color.GRAY;
		public final static Color DEFAULT_RECONSTRUCTION_COLOR = Color.WHITE;
		public final static Color DEFAULT_3D_COLOR = Color.ORANGE;

		/**
		 * UIManager keys that getThemeColor looks up; the DEFAULT_*_COLOR constants above are the
		 * matching fallbacks.
		 */
		public final static String RECONSTRUCTION_THEME_COLOR = "Lorratec.MPR.reconstructionColor";
		public final static String CORONAL_THEME_COLOR = "Lorratec.MPR.coronalColor";
		public final static String SAGITTAL_THEME_COLOR = "Lorratec.MPR.sagittalColor";
		public final static String AXIAL_THEME_COLOR = "Lorratec.MPR.axialColor";
		public final static String NATIVE_THEME_COLOR = "Lorratec.MPR.nativeColor";

		/**
		 * Panel names shared by layouts. They become slice MPR ids, so they are also the keys for
		 * linked slices, master slices, constrain planes and the export target. The -R suffix is
		 * what getRelatedMprSliceParam and setParam strip to pair a reconstruction slice with its
		 * primary.
		 */
		public final static String CORONAL_FUSION_SLICE = "Coronal-FUSION";
		public final static String SAGITTAL_FUSION_SLICE = "Sagittal-FUSION";
		public final static String AXIAL_FUSION_SLICE = "Axial-FUSION";
		public final static String CORONAL_PT_SLICE = "Coronal-PT";
		public final static String SAGITTAL_PT_SLICE = "Sagittal-PT";
		public final static String AXIAL_PT_SLICE = "Axial-PT";
		public final static String MAIN_SLICE = "Main";
		public final static String RECONSTRUCTION_SLICE = "Reconstruction";
		public final static String VRT_SLICE = "VRT";
		public final static String CORONAL_R_SLICE = "Coronal-R";
		public final static String SAGITTAL_R_SLICE = "Sagittal-R";
		public final static String AXIAL_R_SLICE = "Axial-R";
		public final static String NATIVE_R_SLICE = "Native-R";
		public final static String CORONAL_FULL_MIP = "Coronal-MIP";
		public final static String SAGITTAL_FULL_MIP = "Sagittal-MIP";

		static final boolean DEFAULT_DISPLAY_AXES_BY_DEFAULT = true;
		static final boolean DEFAULT_DISPLAY_AXIS_LOCKER = false;
		protected String id;
		protected String name;
		protected String iconFilename = DEFAULT_ICON_FILENAME;
		/**
		 * Name of the slice that receives exports. When null, buildToolPanel disables
		 * reconstruction and getSliceForExport falls back to the working panel.
		 */
		protected String targetSliceForExport;

		protected MprWorkspaceLayoutContainerPanelParam panelLayoutParams = new MprWorkspaceLayoutContainerPanelParam();

		protected KeyStroke defaultSwitchAccelerator;
		protected KeyStroke defaultOpenAccelerator;

		boolean displayAxesByDefault = DEFAULT_DISPLAY_AXES_BY_DEFAULT;
		boolean displayAxisLocker = DEFAULT_DISPLAY_AXIS_LOCKER;
		/**
		 * Each inner set names slices that initLinkedSlice puts under one shared orientation
		 * keeper.
		 */
		Set<Set<String>> linkedSlices = new HashSet<>();

		public MprWorkspaceLayout(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		/**
		 * Builds an independent layout from another one through copyFrom; see there for how deep
		 * the copy goes.
		 */
		public MprWorkspaceLayout(MprWorkspaceLayout workspaceLayoutConfig) {
			super();
			copyFrom(workspaceLayoutConfig);
		}

		public String getName() {
			return name;
		}
		public List<MprWorkspaceLayoutPanelParam> getMprWorkspaceLayoutParams() {
			return panelLayoutParams.getPanelParams();
		}

		public String getId() {
			return id;
		}

		public String getIconFilename() {
			return iconFilename;
		}

		public void setIconFilename(String iconFilename) {
			this.iconFilename = iconFilename;
		}

		public void setDefaultSwitchAccelerator(KeyStroke keystroke) {
			this.defaultSwitchAccelerator = keystroke;
		}
		
		public KeyStroke getDefaultSwitchKeyStroke() {
			return this.defaultSwitchAccelerator;
		}

		public void setDefaultOpenAccelerator(KeyStroke keystroke) {
			this.defaultOpenAccelerator = keystroke;
		}
		
		public KeyStroke getDefaultOpenKeyStroke() {
			return this.defaultOpenAccelerator;
		}

		public void addPanel(MprWorkspaceLayoutPanelParam viewParam) {
			this.panelLayoutParams.addPanel(viewParam);
		}
		
		public Set<Set<String>> getLinkedSlices() {
			return linkedSlices;
		}

		/**
		 * Duplicate names collapse in the set. A call without names adds an empty group, which
		 * initLinkedSlice later drops because no slice resolves.
		 */
		public void addLinkedSlices(String... slices) {
			Set<String> sliceSet = new HashSet<>();
			for (String mprId : slices) {
				sliceSet.add(mprId);
			}
			this.linkedSlices.add(sliceSet);
		}

		/**
		 * Each top-level panel node is cloned, so the copy's top-level list can change apart from
		 * the source. Container and split clones copy only one level, so deeper child nodes stay
		 * shared between the two layouts.
		 */
		protected void copyFrom(MprWorkspaceLayout param) {
			this.id = param.id;
			this.name = param.name;
			this.iconFilename = param.iconFilename;
			this.displayAxesByDefault = param.displayAxesByDefault;
			this.displayAxisLocker = param.displayAxisLocker;
			this.targetSliceForExport = param.targetSliceForExport;
			this.defaultSwitchAccelerator = param.defaultSwitchAccelerator;
			this.defaultOpenAccelerator = param.defaultOpenAccelerator;
			this.panelLayoutParams.getPanelParams().clear();
			for (MprWorkspaceLayoutPanelParam p : param.panelLayoutParams.getPanelParams()) {
				this.panelLayoutParams.addPanel(p.clone());
			}
		}

		public String getTargetSliceForExport() {
			return targetSliceForExport;
		}

		protected void setTargetSliceForExport(String targetSliceForExport) {
			this.targetSliceForExport = targetSliceForExport;
		}

		/** Search a color in the current theme. Use default color as a fallback. */
		public static Color getThemeColor(String propertyName, Color defaultColor) {
			// UIManager returns null when the key is absent from the current look-and-feel
			// defaults or holds no Color. That is the only case where the default is used and a
			// warning is logged.
			Color color = UIManager.getColor(propertyName);
			if(color==null) {
				color = defaultColor;
				LOGGER.warn("Could not get theme color: '" + propertyName + "', using default: " + defaultColor);
			}
			return color;
		}

		public MprWorkspaceLayoutContainerPanelParam getContainerPanelParam() {
			return panelLayoutParams;
		}

		public void setDynamicOrientation(boolean dynamicOrientation) {
			panelLayoutParams.setDynamicOrientation(dynamicOrientation);
		}
		
		public boolean isDisplayAxesByDefault() {
			return displayAxesByDefault;
		}
		public void setDisplayAxesByDefault(boolean displayAxesByDefault) {
			this.displayAxesByDefault = displayAxesByDefault;
		}

		/**
		 * Each call builds a new strategy for the given window; the workspace's
		 * getPropagationStrategy delegates here.
		 */
		public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow) {
			return new MprWindowPropagationStrategy(mprWindow);
		}

		public boolean isDisplayAxisLocker() {
			return displayAxisLocker;
		}
	}

	/**
	 * Base of the layout tree nodes. posX/posY, the spans and the weights are GridBagLayout cells
	 * and weights used by buildWorkspace and createWorkspacePanel, and MprLayoutContainer
	 * transposes them for portrait. name doubles as component name and slice MPR id, which is how
	 * nodes, components and slice params are matched.
	 */
	public static abstract class MprWorkspaceLayoutPanelParam{
		public enum PanelType{
			MPR, VRT, CONTAINER, SPLIT
		}

		static final Color DEFAULT_COLOR = Color.WHITE;

		/**
		 * Set by each subclass constructor. copyFrom does not copy it, so subclass copy
		 * constructors assign it themselves.
		 */
		PanelType panelType;
		// Name is used to match the filter param name
		String name;
		// Layout parameters
		int posX, posY;
		int spanX = 1, spanY = 1;
		int weightX = 1, weightY = 1;
		
		/**
		 * Drawn as this slice's own color indicator and as the color of the tracker lines that
		 * other slices draw for it.
		 */
		Color color = DEFAULT_COLOR;

		int displayGroup;

		/**
		 * A node with visible false still gets its component created but gets no cell. switchPanel
		 * swaps it with the slice named by substituteName and flips both flags, so the pair can be
		 * swapped back the same way.
		 */
		boolean visible = true;
		String substituteName; // if visible == false, substituteName is the slice replacing that current slice

		protected MprWorkspaceLayoutPanelParam() {
			super();
		}
		
		/** Constructor with the name, the position and the span of the panel. */
		public MprWorkspaceLayoutPanelParam(String name, int posX, int posY, int spanX, int spanY) {
			super();
			this.name = name;
			this.posX = posX;
			this.posY = posY;
			this.spanX = spanX;
			this.spanY = spanY;
		}
		public MprWorkspaceLayoutPanelParam(MprWorkspaceLayoutPanelParam p) {
			copyFrom(p);
		}
		/** Create a shallow copy of the  MprWorkspaceLayoutPanelParam, using the copy constructor. */
		public abstract MprWorkspaceLayoutPanelParam clone();
		public Color getColor() {
			return color;
		}
		public void setColor(Color color) {
			this.color = color;
		}

		public void setWeigth(int weightX, int weightY) {
			this.weightX = weightX;
			this.weightY = weightY;
		}

		public String getName() {
			return name;
		}

		public int getPosX() {
			return posX;
		}

		public int getPosY() {
			return posY;
		}

		public int getSpanX() {
			return spanX;
		}

		public int getSpanY() {
			return spanY;
		}

		public void setSpanY(int spanY) {
			this.spanY = spanY;
		}

		public int getWeightX() {
			return weightX;
		}

		public void setWeightX(int weightX) {
			this.weightX = weightX;
		}

		public int getWeightY() {
			return weightY;
		}

		public void setWeightY(int weightY) {
			this.weightY = weightY;
		}

		public PanelType getPanelType() {
			return panelType;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setVisible(boolean visible, String substituteName) {
			this.substituteName = substituteName;
			this.setVisible(visible);
		}

		public boolean isVisible() {
			return visible;
		}

		public String getSubstituteName() {
			return substituteName;
		}

		/** Copy some of the attributes of parameter p.  Child classes can provide their own copyFrom to do more. */
		public void copyFrom(MprWorkspaceLayoutPanelParam p) {
			this.name = p.name;
			this.posX = p.posX;
			this.posY = p.posY;
			this.spanX = p.spanX;
			this.spanY = p.spanY;
			this.weightX = p.weightX;
			this.weightY = p.weightY;
			this.color = p.color;
			this.displayGroup = p.displayGroup;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getPanelType());
			sb.append(" ");
			sb.append(this.name);
			sb.append(" (");
			sb.append(this.color);
			sb.append(", ");
			sb.append(this.posX);
			sb.append(", ");
			sb.append(this.posY);
			sb.append(")");

			return sb.toString();
		}

		/** Find a MprWorkspaceLayoutPanelParam by name.  Containers are recursively scanned */
		public MprWorkspaceLayoutPanelParam getParamByName(String name) {
			MprWorkspaceLayoutPanelParam ret = null;
			if(name.equals(getName())) {
				ret = this;
			}
			return ret;
		}

		/** Return the (flat) collection of the panel param of this MprWorkspaceLayoutPanelParam.  Containers are recursively scanned */
		public Collection<MprWorkspaceLayoutPanelParam> getAllParams( MprWorkspaceLayoutPanelParam.PanelType panelTypeFilter) {
			List<MprWorkspaceLayoutPanelParam> ret = new ArrayList<>(1);
			if(panelTypeFilter == null || panelTypeFilter == panelType) {
				ret.add(this);
			}
			return ret;
		}
	}

	/**
	 * Grid node whose children are laid out in a GridBagLayout. dynamicOrientation lets
	 * MprLayoutContainer transpose the children when the window switches between landscape and
	 * portrait.
	 */
	public static class MprWorkspaceLayoutContainerPanelParam extends MprWorkspaceLayoutPanelParam{
		static final boolean DEFAULT_DYNAMIC_ORIENTATION = false;

		List<MprWorkspaceLayoutPanelParam> panelParams = new ArrayList<>();
		boolean dynamicOrientation = DEFAULT_DYNAMIC_ORIENTATION;

		/** Protected constructor with no args */
		protected MprWorkspaceLayoutContainerPanelParam() {
			// The no-argument form has no name and no cell. MprWorkspaceLayout uses it as the root
			// that holds the top-level nodes.
			this.panelType = PanelType.CONTAINER;
		}
		
		public MprWorkspaceLayoutContainerPanelParam(String name, int posX, int posY, int spanX, int spanY) {
			super(name, posX, posY, spanX, spanY);
			this.panelType = PanelType.CONTAINER;
		}
		public MprWorkspaceLayoutContainerPanelParam(MprWorkspaceLayoutContainerPanelParam p) {
			this.panelType = PanelType.CONTAINER;
			copyFrom(p);
		}
		@Override
		public MprWorkspaceLayoutPanelParam clone() {
			return new MprWorkspaceLayoutContainerPanelParam(this);
		}
		
		public void copyFrom(MprWorkspaceLayoutContainerPanelParam p) {
			super.copyFrom(p);
			// Copies the child list into a new list of the same child objects, so adding a child
			// to the copy leaves the source list unchanged, while edits to a shared child show in
			// both.
			this.panelParams = new ArrayList<MprWorkspaceLayoutPanelParam>(p.panelParams);
		}
		public List<MprWorkspaceLayoutPanelParam> getPanelParams() {
			return panelParams;
		}
		public void addPanel(MprWorkspaceLayoutPanelParam param) {
			this.panelParams.add(param);
		}
		public void addPanels(List<MprWorkspaceLayoutPanelParam> params) {
			this.panelParams.addAll(params);
		}
		@Override
		public MprWorkspaceLayoutPanelParam getParamByName(String name) {
			// Checks this container first, then each child in order. Nested containers recurse, so
			// the first match in depth-first order is returned.
			MprWorkspaceLayoutPanelParam ret = super.getParamByName(name);
			if(ret==null) {
				for (MprWorkspaceLayoutPanelParam param : panelParams) {
					ret = param.getParamByName(name);
					if(ret !=null) {
						break;
					}
				}
			}
			return ret;
		}

		/** Return the (flat) collection of the panel param, filtered by paneltype,  of this MprWorkspaceLayoutPanelParam.  Containers are recursively scanned */
		@Override
		public Collection<MprWorkspaceLayoutPanelParam> getAllParams( MprWorkspaceLayoutPanelParam.PanelType panelTypeFilter) {
			Collection<MprWorkspaceLayoutPanelParam> ret = super.getAllParams(panelTypeFilter);
			for (MprWorkspaceLayoutPanelParam param : panelParams) {
				ret.addAll(param.getAllParams(panelTypeFilter));
			}
			return ret;
		}
		public boolean isDynamicOrientationSet() {
			return dynamicOrientation;
		}
		public void setDynamicOrientation(boolean dynamicOrientation) {
			this.dynamicOrientation = dynamicOrientation;
		}

	}

	/**
	 * Leaf node for a VRT view. initSliceParams turns it into a VrtImageSliceParam and
	 * createWorkspacePanel into a VrtImageSlice; both carry the node name as MPR id.
	 */
	public static class MprWorkspaceLayoutVrtSliceParam extends MprWorkspaceLayoutPanelParam{
		public MprWorkspaceLayoutVrtSliceParam(MprWorkspaceLayoutVrtSliceParam p) {
			super(p);
			this.panelType = PanelType.VRT;
		}
		public MprWorkspaceLayoutVrtSliceParam(String name, int posX, int posY, int spanX, int spanY) {
			super(name, posX, posY, spanX, spanY);
			this.panelType = PanelType.VRT;
		}
		@Override
		public MprWorkspaceLayoutPanelParam clone() {
			return new MprWorkspaceLayoutVrtSliceParam(this);
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getPanelType());
			sb.append(" ");
			sb.append(this.name);
			sb.append(" (");
			sb.append(this.color);
			sb.append(", ");
			sb.append(this.posX);
			sb.append(", ");
			sb.append(this.posY);
			sb.append(")");

			return sb.toString();
		}
	}

	/**
	 * Leaf node for an MPR slice. Its default orientation picks the slice param builder in
	 * initSliceParams, and its flags decide which actors and texts initMprSlices and
	 * addSliceTrackerActors attach to the slice.
	 */
	public static class MprWorkspaceLayoutMprSliceParam extends MprWorkspaceLayoutPanelParam{
		public static enum AxisDisplayMode{
			NONE, ALL, ALL_FIX, ALL_VARIABLE, LIST
		}
		public static enum RenderingMode {
			FILTERS,
			VOLUMETRIC_RENDERER
		}

		static final Color DEFAULT_MIP_LINE_COLOR = Color.YELLOW;
		static final boolean DEFAULT_DISPLAY_SLICE_NAVIGATOR = true;
		static final boolean DEFAULT_DISPLAY_RECONSTRUCTION_ACTORS = true;
		static final boolean DEFAULT_DISPLAY_ORIENTATION = true;
		static final boolean DEFAULT_DISPLAY_NB_IMAGES = true;
		static final boolean DEFAULT_DISPLAY_TEXT_INDEX = false;
		static final boolean DEFAULT_DISPLAY_PHASE_NAME = true;
		static final boolean DEFAULT_DISPLAY_VOLUME_DETECTION = true;
		static final boolean DEFAULT_UNLOCK_ORIENTATION = false;
		static final boolean DEFAULT_DISPLAY_FOCUS_POINT_TRACKER = true;
		static final AxisDisplayMode DEFAULT_AXIS_DISPLAY_MODE = AxisDisplayMode.ALL;
		static final boolean DEFAULT_DISPLAY_ROTATION_ACTOR = true;
		static final boolean DEFAULT_LOCK_AXIS = true;
		static final boolean DEFAULT_DISPLAY_MIP_PARAMS = true;
		static final boolean DEFAULT_USED_FOR_EXPORT = false;
		static final boolean DEFAULT_DISPLAY_SELECT_AS_MAIN = false;
		static final String DEFAULT_MAIN_VIEW_NAME = "Main";
		static final boolean DEFAULT_KEEP_ORIENTATION = false;
		static final boolean DEFAULT_DISPLAY_XYZ_POSITION = true;
		static final RenderingMode DEFAULT_RENDERING_MODE = RenderingMode.FILTERS;
		static final boolean DEFAULT_DISPLAY_MAXIMIZE_ACTOR = true;
		static final boolean DEFAULT_DISPLAY_SUV_SPHERE = true;
		static final MprImageWindowSlice.FusionVoxelDataSourceToUse DEFAULT_FUSION_DATA_SOURCE = MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION;
		static final boolean DEFAULT_FULL_MIP = false;
		static final boolean DEFAULT_DISPLAY_HORIZONTAL_ROTATION_ACTOR = false;
		static final boolean DEFAULT_BACKGROUND_COLOR_FROM_CLUT = false;
		static final boolean DEFAULT_PRECOMPUTE_ROTATION = false;
		static final MipMethod DEFAULT_MIP_METHOD = MipMethod.MIP_NONE;
		/**
		 * A negative MIP size means the filter keeps its own size: initMprSlices,
		 * onFirstDecompressionFinished and getDefaultParam apply the size only when it is above
		 * zero.
		 */
		static final float DEFAULT_MIP_SIZE = -1f;

		MprConstants.MprViewOrientation defaultView;
		Color mipLineColor = DEFAULT_MIP_LINE_COLOR;
		boolean displaySliceNavigator = DEFAULT_DISPLAY_SLICE_NAVIGATOR;
		boolean displayReconstructionActors = DEFAULT_DISPLAY_RECONSTRUCTION_ACTORS;
		boolean displayOrientation = DEFAULT_DISPLAY_ORIENTATION;
		boolean displayNbImages = DEFAULT_DISPLAY_NB_IMAGES;
		boolean displayTextIndex = DEFAULT_DISPLAY_TEXT_INDEX;
		boolean displayPhaseName = DEFAULT_DISPLAY_PHASE_NAME;
		boolean displayVolumeDetection = DEFAULT_DISPLAY_VOLUME_DETECTION;
		boolean unlockOrientation = DEFAULT_UNLOCK_ORIENTATION;
		boolean displayFocusPointTracker = DEFAULT_DISPLAY_FOCUS_POINT_TRACKER;
		AxisDisplayMode axisDisplayMode = DEFAULT_AXIS_DISPLAY_MODE;
		boolean displayRotationActor = DEFAULT_DISPLAY_ROTATION_ACTOR;
		/**
		 * Used only in LIST axis display mode: names of the slices whose tracker lines this view
		 * draws.
		 */
		List<String> displayAxisViewList = new ArrayList<>();
		/**
		 * Maps a tracked slice's name to the name of the view that constrains its tracker; see
		 * setConstrainPlane.
		 */
		Map<String, String> constrainPlane = new HashMap<>();
		boolean lockAxis = DEFAULT_LOCK_AXIS;
		boolean displayMipParams = DEFAULT_DISPLAY_MIP_PARAMS;
		boolean usedForExport = DEFAULT_USED_FOR_EXPORT;
		boolean displaySelectAsMain = DEFAULT_DISPLAY_SELECT_AS_MAIN;
		String mainView = DEFAULT_MAIN_VIEW_NAME ;
		String defaultMasterSlice;
		/**
		 * Set only by setMasterSlice; initSlaveSlices links such slices to their master at
		 * startup.
		 */
		boolean linkToMasterSliceAtStart;
		boolean keepOrientation = DEFAULT_KEEP_ORIENTATION;
		boolean displayXyzPosition = DEFAULT_DISPLAY_XYZ_POSITION;
		boolean listenAxeChange;
		RenderingMode renderingMode = DEFAULT_RENDERING_MODE;
		boolean displayMaximizeActor = DEFAULT_DISPLAY_MAXIMIZE_ACTOR;
		boolean displaySUVSphere = DEFAULT_DISPLAY_SUV_SPHERE;
		boolean fullMIP = DEFAULT_FULL_MIP;
		boolean displayHorizontalRotationActor = DEFAULT_DISPLAY_HORIZONTAL_ROTATION_ACTOR;
		boolean backgroundColorFromClut = DEFAULT_BACKGROUND_COLOR_FROM_CLUT;
		boolean precomputeRotation = DEFAULT_PRECOMPUTE_ROTATION;
		MipMethod mipMethod = DEFAULT_MIP_METHOD;
		float mipSize = DEFAULT_MIP_SIZE;
		MprImageWindowSlice.FusionVoxelDataSourceToUse fusionDataSource = DEFAULT_FUSION_DATA_SOURCE;

		public MprWorkspaceLayoutMprSliceParam(String name, int posX, int posY, int spanX, int spanY, MprConstants.MprViewOrientation defaultView) {
			super(name, posX, posY, spanX, spanY);
			this.panelType = PanelType.MPR;
			this.defaultView = defaultView;
		}

		public MprWorkspaceLayoutMprSliceParam(MprWorkspaceLayoutMprSliceParam p) {
			this.panelType = PanelType.MPR;
			copyFrom(p);
		}

		/**
		 * The list and the map are copied into new containers, so the copy's axis list and
		 * constrain planes can change apart from the source.
		 */
		public void copyFrom(MprWorkspaceLayoutMprSliceParam p) {
			super.copyFrom(p);
			this.defaultView = p.defaultView;
			this.mipLineColor = p.mipLineColor;
			this.axisDisplayMode = p.axisDisplayMode;
			this.unlockOrientation = p.unlockOrientation;
			this.displayRotationActor = p.displayRotationActor;
			this.displayAxisViewList = new ArrayList<>(p.displayAxisViewList);
			this.displayNbImages = p.displayNbImages;
			this.displayTextIndex = p.displayTextIndex;
			this.displayOrientation = p.displayOrientation;
			this.displayReconstructionActors = p.displayReconstructionActors;
			this.displaySliceNavigator = p.displaySliceNavigator;
			this.displayVolumeDetection = p.displayVolumeDetection;
			this.constrainPlane= new HashMap<>(p.constrainPlane);
			this.lockAxis = p.lockAxis;
			this.displayMipParams = p.displayMipParams;
			this.usedForExport = p.usedForExport;
			this.listenAxeChange= p.listenAxeChange;
			this.defaultMasterSlice = p.defaultMasterSlice;
			this.renderingMode = p.renderingMode;
			this.displaySUVSphere = p.displaySUVSphere;
			this.fusionDataSource = p.fusionDataSource;
			this.mipMethod = p.mipMethod;
			this.mipSize = p.mipSize;
			this.fullMIP = p.fullMIP;
			this.precomputeRotation = p.precomputeRotation;
			this.displayHorizontalRotationActor = p.displayHorizontalRotationActor;
			this.backgroundColorFromClut = p.backgroundColorFromClut;
		}



		@Override
		public MprWorkspaceLayoutPanelParam clone() {
			return new MprWorkspaceLayoutMprSliceParam(this);
		}

		public MprConstants.MprViewOrientation getDefaultView() {
			return defaultView;
		}
		public void setDisplaySliceNavigator(boolean displaySliceNavigator) {
			this.displaySliceNavigator = displaySliceNavigator;
		}

		public boolean displayReconstructionActors() {
			return displayReconstructionActors ;
		}

		public boolean displaySliceNavigator() {
			return displaySliceNavigator;
		}

		public boolean displayOrientation() {
			return displayOrientation;
		}

		public boolean displayNbImages() {
			return displayNbImages;
		}

		public boolean displayTextIndex() {
			return displayTextIndex;
		}

		public boolean displayPhaseName() {
			return displayPhaseName;
		}

		public boolean displayVolumeDetection() {
			return displayVolumeDetection;
		}

		public void setDisplayReconstructionActors(boolean displayReconstructionActors) {
			this.displayReconstructionActors = displayReconstructionActors;
		}

		public void setDisplayOrientation(boolean displayOrientation) {
			this.displayOrientation = displayOrientation;
		}

		public void setDisplayNbImages(boolean displayNbImages) {
			this.displayNbImages = displayNbImages;
		}

		public void setDisplayTextIndex(boolean displayTextIndex) {
			this.displayTextIndex = displayTextIndex;
		}

		public void setDisplayVolumeDetection(boolean displayVolumeDetection) {
			this.displayVolumeDetection = displayVolumeDetection;
		}

		public boolean unlockOrientation() {
			return unlockOrientation ;
		}

		public void setUnlockOrientation(boolean unlockOrientation) {
			this.unlockOrientation = unlockOrientation;
		}
		
		public void addAxisDisplayView(String sliceName) {
			this.displayAxisViewList.add(sliceName);
		}

		public AxisDisplayMode getAxisDisplayMode() {
			return axisDisplayMode;
		}

		public void setAxisDisplayMode(AxisDisplayMode axisDisplayMode) {
			this.axisDisplayMode = axisDisplayMode;
		}

		public boolean isUsedForExport() {
			return usedForExport;
		}

		public void setUsedForExport(boolean usedForExport) {
			this.usedForExport = usedForExport;
		}

		/**
		 * @param displaySliceConfig the view which wants to display the axis
		 * @param axisSliceConfig the view containing the axis to be displayed
		 */
		public static boolean displayAxis( MprWorkspaceLayoutMprSliceParam displaySliceConfig, MprWorkspaceLayoutMprSliceParam axisSliceConfig) {
			// Decides whether the view described by displaySliceConfig draws the tracker line of
			// axisSliceConfig. ALL always draws; ALL_FIX draws only slices whose orientation is
			// locked, ALL_VARIABLE only unlocked ones; LIST draws the slices named in the list;
			// NONE never draws. Example: ALL_FIX against a slice with unlockOrientation true gives
			// false.
			return(
					displaySliceConfig.getAxisDisplayMode()==AxisDisplayMode.ALL ||
					(displaySliceConfig.getAxisDisplayMode()==AxisDisplayMode.ALL_FIX && axisSliceConfig.unlockOrientation == false) ||
					(displaySliceConfig.getAxisDisplayMode()==AxisDisplayMode.ALL_VARIABLE && axisSliceConfig.unlockOrientation == true) ||
					(displaySliceConfig.getAxisDisplayMode()==AxisDisplayMode.LIST && displaySliceConfig.displayAxisViewList.contains(axisSliceConfig.getName()))
					);
		}

		/**
		 * Keyed by the tracked slice's name. addSliceTrackerActors then builds a
		 * ConstrainedSliceTrackerActor for that slice, constrained to the named view, instead of a
		 * plain tracker.
		 */
		public void setConstrainPlane(String orientationAxisViewName, String constrainViewName) {
			this.constrainPlane.put(orientationAxisViewName, constrainViewName);
		}

		protected String getConstrainPlane(String orientationAxisViewName) {
			return constrainPlane.get(orientationAxisViewName);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getPanelType());
			sb.append(" ");
			sb.append(this.name);
			sb.append(" (");
			sb.append(this.defaultView);
			sb.append(", ");
			sb.append(ColorUtils.getColorNameFromColor(this.color));
			sb.append(", ");
			sb.append(this.posX);
			sb.append(", ");
			sb.append(this.posY);
			sb.append(")");

			return sb.toString();
		}

		public void setDisplayFocusPointTracker(boolean displayFocusPointTracker) {
			this.displayFocusPointTracker = displayFocusPointTracker;
		}

		public boolean displayFocusPointTracker() {
			return displayFocusPointTracker;
		}

		public void setLockAxis(boolean lockAxis) {
			this.lockAxis = lockAxis;
		}

		public boolean isLockAxisSet() {
			return this.lockAxis;
		}

		public void setDisplayMipParams(boolean displayMipParams) {
			this.displayMipParams  = displayMipParams ;
		}

		public boolean displayMipParams() {
			return displayMipParams;
		}

		public void setDisplaySelectAsMain(boolean displaySelectAsMain) {
			this.displaySelectAsMain = displaySelectAsMain;
		}

		public boolean displaySelectAsMain() {
			return displaySelectAsMain;
		}

		public void setMainView(String mainView) {
			this.mainView = mainView;
		}

		public String getMainView() {
			return mainView;
		}

		public String getDefaultMasterSlice() {
			return defaultMasterSlice;
		}

		public void setDefaultMasterSlice(String defaultMasterSlice) {
			this.defaultMasterSlice = defaultMasterSlice;
		}

		public boolean keepOrientation() {
			return keepOrientation;
		}

		public void setKeepOrientation(boolean keepOrientation) {
			this.keepOrientation = keepOrientation;
		}

		public void setDisplayXyzPosition(boolean displayXyzPosition) {
			this.displayXyzPosition = displayXyzPosition;
		}

		public boolean displayXyzPosition() {
			return displayXyzPosition;
		}

		public boolean isListenAxeChange() {
			return listenAxeChange;
		}

		public void setListenAxeChange(boolean listenAxeChange) {
			this.listenAxeChange = listenAxeChange;
		}

		public void setRenderingMode(RenderingMode renderingMode) {
			this.renderingMode = renderingMode;
		}

		public RenderingMode getRenderingMode() {
			return renderingMode;
		}

		public boolean displayMaximizeActor() {
			return displayMaximizeActor ;
		}

		/**
		 * Unlike setDefaultMasterSlice, this also sets the flag that makes initSlaveSlices link
		 * the slice to the master at startup.
		 */
		public void setMasterSlice(String masterSliceName) {
			this.defaultMasterSlice = masterSliceName;
			this.linkToMasterSliceAtStart = true;
		}

		public boolean linkToMasterSliceAtStart() {
			return this.linkToMasterSliceAtStart;
		}

		public void setDisplayRotationActor(boolean displayRotationActor) {
			this.displayRotationActor = displayRotationActor;
		}

		public boolean displayRotationActor() {
			return displayRotationActor;
		}

		public void setSUVSphereDisplayed(boolean displaySphereSUV) {
			this.displaySUVSphere = displaySphereSUV;
		}

		public boolean isSUVSphereDisplayed() {
			return this.displaySUVSphere;
		}

		public MprImageWindowSlice.FusionVoxelDataSourceToUse getFusionDataSource() {
			return fusionDataSource;
		}

		public void setFusionDataSource(MprImageWindowSlice.FusionVoxelDataSourceToUse fusionDataSource) {
			this.fusionDataSource = fusionDataSource;
		}

		public boolean isBackgroundColorFromClut() {
			return backgroundColorFromClut;
		}

		public void setBackgroundColorFromClut(boolean backgroundColorFromClut) {
			this.backgroundColorFromClut = backgroundColorFromClut;
		}

		public boolean isPrecomputeRotationSet() {
			return precomputeRotation;
		}

		public void setPrecomputeRotation(boolean precomputeRotation) {
			this.precomputeRotation = precomputeRotation;
		}

		public void setDisplayHorizontalRotationActor(boolean displayHorizontalRotationActor) {
			this.displayHorizontalRotationActor = displayHorizontalRotationActor;
		}

		public boolean isFullMIPActive() {
			return fullMIP;
		}

		public void setFullMIP(boolean fullMIP) {
			this.fullMIP = fullMIP;
		}

		public MipMethod getMipMethod() {
			return mipMethod;
		}

		public void setMipMethod(MipMethod mipMethod) {
			this.mipMethod = mipMethod;
		}

		public float getMipSize() {
			return mipSize;
		}

		public void setMipSize(float mipSize) {
			this.mipSize = mipSize;
		}
	}

	/**
	 * Runtime parameters of a workspace: the layout it came from, plus one slice param per MPR or
	 * VRT panel, matched to slices by MPR id. initSliceParams and addSliceParam register
	 * panelsEventListener on the MPR slice params, which re-fires their events on this config's
	 * own producer.
	 */
	public static class MprWorkspaceConfig extends MprImageWindowParam.MprWorkspaceParam {

		protected MprWorkspaceLayout workspaceLayoutConfig;

		protected List<MprImageWindowSliceParam> mprSliceParams = new ArrayList<>();
		protected List<VrtImageSliceParam> vrtSliceParams= new ArrayList<>();

		/**
		 * May be null. Then initSliceParams builds slice params without window data, skips the
		 * stack-inversion rotation and sets no VRT CLUT.
		 */
		protected MprImageWindow window;

		public MprWorkspaceConfig() {
			this(null, null);
		}

		public MprWorkspaceConfig(MprWorkspaceLayout workspaceLayout) {
			this(workspaceLayout, null);
		}
		
		public MprWorkspaceConfig(MprWorkspaceLayout workspaceLayout, MprImageWindow window) {
			this.window = window;
			this.workspaceLayoutConfig = workspaceLayout;
			initSliceParams();
		}
		/**
		 * Field initializers have already created empty lists, which copyFrom fills with copies.
		 * The copied slice params are added directly, without the event forwarding that
		 * addSliceParam installs.
		 */
		public  MprWorkspaceConfig(MprWorkspaceConfig param) {
			copyFrom(param);
		}

		protected void copyFrom(MprWorkspaceConfig param) {
			this.window = param.window;
			this.lockAxes = param.lockAxes;
			this.showAxes = param.showAxes;

			// The layout is copied through MprWorkspaceLayout's copy constructor, so the panel
			// tree is cloned at its top level.
			this.workspaceLayoutConfig = new MprWorkspaceLayout(param.workspaceLayoutConfig);
			for (MprImageWindowSliceParam p : param.mprSliceParams) {
				MprImageWindowSliceParam newParam = new MprImageWindowSliceParam();
				p.copyTo(newParam);
				this.mprSliceParams.add(newParam);
			}
			for (VrtImageSliceParam p : param.vrtSliceParams) {
				VrtImageSliceParam newParam = new VrtImageSliceParam();
				p.copyTo(newParam);
				this.vrtSliceParams.add(newParam);
			}
		}

		/**
		 * Reads the axis show and lock defaults from the application properties (true when unset).
		 * Then it walks every layout node parent-first and appends one slice param per MPR or VRT
		 * leaf, in that order. panelsEventListener is already set when the constructor calls this,
		 * because field initializers run before the constructor body.
		 */
		public void initSliceParams() {
			this.showAxes = thisLorratecApplication.getBooleanProperty("mpr.showAxes", true);
			this.lockAxes = thisLorratecApplication.getBooleanProperty("mpr.lockAxes", true);

			// Slice parameter
			if(workspaceLayoutConfig != null) {
				// Loop over Mpr slices
				for (MprWorkspaceLayoutPanelParam params : getAllWorkspaceLayoutParams(null)) {
						if(params.getPanelType() == MprWorkspaceLayoutPanelParam.PanelType.MPR) {
							MprWorkspaceLayoutMprSliceParam mprSliceParam = (MprWorkspaceLayoutMprSliceParam)params;
							MprImageWindowSliceParam sliceParam = null;
						switch (mprSliceParam.getDefaultView()) {
						case AXIAL :
							sliceParam = MprImageWindowSliceParam.buildAxialPanelParam(this.window);
							break;
						case NATIVE :
							sliceParam = MprImageWindowSliceParam.buildNativePanelParam(this.window);
							break;
						case CORONAL :
							sliceParam = MprImageWindowSliceParam.buildCoronalPanelParam(this.window);
							// A full MIP on a coronal or sagittal view uses the Y pixel spacing
							// policy; initMprSlices and onFirstFusionDecompressionFinished set the
							// same policy again on the live filters.
							if(mprSliceParam.isFullMIPActive()) {
								sliceParam.getFilterParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
							}
							break;
						case SAGITTAL :
							sliceParam = MprImageWindowSliceParam.buildSagittalPanelParam(this.window);
							if(mprSliceParam.isFullMIPActive()) {
								sliceParam.getFilterParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
							}
							break;
						default :
							// Default is null : No Axe for Obliques view 
						}
						
						// For coronal and sagittal views of a volume whose patient orientation
						// reports an inverted stack, the reslice axes are turned 180 degrees about
						// their own X axis, and storeInitialValue is then called on the filter
						// param. Each object in the chain is checked first, so a missing window,
						// volume or orientation just skips the rotation.
						if((mprSliceParam.getDefaultView() == MprConstants.MprViewOrientation.CORONAL || mprSliceParam.getDefaultView() == MprConstants.MprViewOrientation.SAGITTAL) && this.window != null && window.getCurrentVoxelData() != null && window.getCurrentVoxelData().getPatientOrientation() != null && window.getCurrentVoxelData().getPatientOrientation().isImageStackInverted()) {
							VoxelResliceAxes voxelResliceAxes = sliceParam.getFilterParam().getVoxelResliceAxes();
							sliceParam.getFilterParam().setVoxelResliceAxes(voxelResliceAxes.rotateInDegrees(voxelResliceAxes.getXAxe(), 180.0));
							sliceParam.getFilterParam().storeInitialValue();
						}
						// Obliques and other views hit the default case with a null sliceParam,
						// and get no slice param here.
						if(sliceParam !=null) {
							// Each slice param takes the node name as MPR id, which
							// getMprSliceParam and setParam later use to pair params with slices.
							sliceParam.getFilterParam().setKeepPatientOrientation(mprSliceParam.keepOrientation());
							sliceParam.getEventProducer().addEventListener(new WeakEventListener(panelsEventListener));
							// The MPR Id is given by the name of the Panel Configuration
							sliceParam.setMprId(mprSliceParam.getName());
							this.mprSliceParams.add(sliceParam);
						}
					} else if(params.getPanelType() == MprWorkspaceLayoutPanelParam.PanelType.VRT) {
						MprWorkspaceLayoutVrtSliceParam mprSliceParam = (MprWorkspaceLayoutVrtSliceParam)params;
						VrtImageSliceParam sliceParam = new VrtImageSliceParam();
						if (this.window != null) {
							ImageWindowParam imageWindowParam = this.window.getImageWindowParam();
							// The CLUT is looked up by the name held in the window param. An
							// unknown name falls back to the manager's default CLUT with a warning
							// and no rendering parameters. A known name also gets its rendering
							// parameters parsed from the window param's parameter string.
							VrtClut vrtClut = VrtClutManager.getInstance().getClut(imageWindowParam.getVrtClutName());
							if (vrtClut == null) {
								vrtClut = VrtClutManager.getInstance().getDefaultClut();
								VRT_LOGGER.warn(
										"Cannot find VRT CLUT '" + imageWindowParam.getVrtClutName() + "', using default '" + vrtClut.getName() + "'");
								sliceParam.setVrtClut(vrtClut);
							} else {
								sliceParam.setVrtClut(vrtClut);

								String vrtClutStringParameters = imageWindowParam.getVrtClutParameters();
								VrtClutRenderingParameters clutParams = new VrtClutRenderingParameters(vrtClut, vrtClutStringParameters);
								sliceParam.setClutRenderingParemeters(clutParams);
								if (VRT_LOGGER.isTraceEnabled()) {
									VRT_LOGGER.trace("Setting VRT CLUT '" + vrtClut.getName() + "' with parameters " + clutParams);
								}
							}
						}
						sliceParam.setMprId(mprSliceParam.getName());
						this.vrtSliceParams.add(sliceParam);
					}
				}
			}
		}

		public List<MprWorkspaceLayoutPanelParam> getWorkspaceLayoutParams() {
			return workspaceLayoutConfig.getMprWorkspaceLayoutParams();
		}

		/**
		 * Flattens every top-level node with getAllParams, so the result keeps the tree's
		 * depth-first, parent-first order and includes nested nodes; a null type keeps all nodes.
		 */
		public List<MprWorkspaceLayoutPanelParam> getAllWorkspaceLayoutParams(MprWorkspaceLayoutPanelParam.PanelType panelType) {
			List<MprWorkspaceLayoutPanelParam> ret = new ArrayList<>();
			for (MprWorkspaceLayoutPanelParam param : workspaceLayoutConfig.getMprWorkspaceLayoutParams()) {
				ret.addAll(param.getAllParams(panelType));
			}
			return ret;
		}

		/**
		 * Forwards every event from a registered slice param unchanged, so listeners on the config
		 * hear slice-level changes without registering on each slice param.
		 */
		public IEventListener panelsEventListener = new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				MprWorkspaceConfig.this.getEventProducer().fireEvent(event);
			}
		};

		/**
		 * Copies the two axis flags and replaces the target's slice param lists with fresh copies;
		 * the target's layout and window are left as they were.
		 */
		public void copyTo(MprWorkspaceConfig param) {
			param.setLockAxes(lockAxes);
			param.setShowAxes(showAxes);

			param.mprSliceParams.clear();
			for (MprImageWindowSliceParam p : mprSliceParams) {
				MprImageWindowSliceParam newParam = new MprImageWindowSliceParam();
				p.copyTo(newParam);
				param.mprSliceParams.add(newParam);
			}
			param.vrtSliceParams.clear();
			for (VrtImageSliceParam p : vrtSliceParams) {
				VrtImageSliceParam newParam = new VrtImageSliceParam();
				p.copyTo(newParam);
				param.vrtSliceParams.add(newParam);
			}
		}

		@Override
		public MprImageWindowParam.MprWorkspaceParam copy() {
			// The new config has neither layout nor window, so its constructor adds no slice
			// params, and its lists come only from copyTo.
			MprWorkspaceConfig param = new MprWorkspaceConfig();
			copyTo(param);
			return param;
		}

		@Override
		public DefaultEventProducer getEventProducer() {
			return this.eventProducer;
		}

		public List<MprImageWindowSliceParam> getMprSliceParams() {
			return mprSliceParams;
		}

		public List<VrtImageSliceParam> getVrtSliceParams() {
			return vrtSliceParams;
		}

		/**
		 * Matching ignores case. A null or empty id gives null, as does an id with no param. Every
		 * stored param is expected to have a non-null MPR id.
		 */
		public MprImageWindowSliceParam getMprSliceParam(String mprId) {
			MprImageWindowSliceParam mprParam = null;
			if(mprId != null && !mprId.isEmpty()) {
				for (MprImageWindowSliceParam param : mprSliceParams) {
					if(param.getMprId().equalsIgnoreCase(mprId)) {
						mprParam = param;
						break;
					}
				}
			}
			return mprParam;
		}

		public VrtImageSliceParam getVrtSliceParam(String mprId) {
			VrtImageSliceParam vrtParam = null;
			if(mprId != null && !mprId.isEmpty()) {
				for (VrtImageSliceParam param : vrtSliceParams) {
					if(param.getMprId().equalsIgnoreCase(mprId)) {
						vrtParam = param;
						break;
					}
				}
			}
			return vrtParam;
		}

		/**
		 * Pairs a reconstruction id with its primary by removing every "-R" from both sides before
		 * a case-insensitive compare, so "Axial-R" matches a param "Axial" or "axial-r". The first
		 * match in list order wins, and null or empty ids give null.
		 */
		public MprImageWindowSliceParam getRelatedMprSliceParam(String mprId) {
			if(mprId != null && !mprId.isEmpty()) {
				// The pattern holds no regular-expression metacharacters, so replaceAll here
				// removes the same text as the plain replace used below.
				String mprPrimaryId = mprId.replaceAll("-R", "");
				for (MprImageWindowSliceParam param : mprSliceParams) {
					if(param.getMprId().replace("-R", "").equalsIgnoreCase(mprPrimaryId)) {
						return param;
					}
				}
			}
			return null;
		}

		/**
		 * Unlike the copy paths, this also forwards the param's events through
		 * panelsEventListener; buildParam adds its freshly built params this way.
		 */
		public void addSliceParam(MprImageWindowSliceParam param) {
			this.mprSliceParams.add(param);
			param.getEventProducer().addEventListener(new WeakEventListener(panelsEventListener));
		}

		public MprWorkspaceLayout getWorkspaceLayoutConfig() {
			return workspaceLayoutConfig;
		}

		public String getIconFilename() {
			return this.workspaceLayoutConfig.getIconFilename();
		}

		public String getId() {
			return workspaceLayoutConfig.getId();
		}

		public String getName() {
			return workspaceLayoutConfig.getName();
		}

		public String getTargetSliceForExport() {
			return workspaceLayoutConfig.getTargetSliceForExport();
		}

		public MprWorkspaceLayoutPanelParam getWorkspaceLayoutParamByName(String name) {
			MprWorkspaceLayoutPanelParam ret = null;
			// A blank name returns null without searching, which also keeps getParamByName from
			// being called with a null name.
			if(StringUtils.isNotBlank(name)) {
				ret = workspaceLayoutConfig.panelLayoutParams.getParamByName(name);
			}
			return ret;
		}

		public MprWorkspaceLayoutContainerPanelParam getContainerParam() {
			return workspaceLayoutConfig.getContainerPanelParam();
		}

		@Override
		public void setShowAxes(boolean showAxes) {
			// Acts only on a real change. The new value is saved as the user's default only when
			// the layout shows axes by default. Then an AxisParameterChangedEvent is fired, which
			// the workspace's eventReceived answers with updateAxes.
			if(this.showAxes != showAxes) {
				this.showAxes = showAxes;
				if(workspaceLayoutConfig != null && workspaceLayoutConfig.isDisplayAxesByDefault()) {
					thisLorratecApplication.setBooleanProperty("mpr.showAxes", showAxes);
					thisLorratecApplication.saveThisUserParameter(null, "mpr.showAxes");
				}
				this.eventProducer.fireEvent(new AxisParameterChangedEvent(this));
			}
		}
	}

	/**
	 * Node for a two-sided split pane. Each side holds a list of candidate panels, and
	 * createWorkspacePanel places the last visible one of each list.
	 */
	public static class MprWorkspaceLayoutSplitPanelParam extends MprWorkspaceLayoutPanelParam {
		public enum SplitMode {
			HORIZONTAL, // Split mode
			VERTICAL,
			DYNAMIC_HORIZONTAL, // Dynamic modes:  horizontally split only when displaying horizontally.
			DYNAMIC_VERTICAL
		}

		/**
		 * Share of the pane given to the first side, applied as a proportion by
		 * setDividerLocation.
		 */
		static final float DEFAULT_SPLIT_LOCATION = 0.5f;

		SplitMode splitMode = SplitMode.HORIZONTAL;
		float defaultSplitLocation = DEFAULT_SPLIT_LOCATION;
		List<MprWorkspaceLayoutPanelParam> firstPanelParams = new ArrayList<>();
		List<MprWorkspaceLayoutPanelParam> secondPanelParams = new ArrayList<>();

		public MprWorkspaceLayoutSplitPanelParam(String name, int posX, int posY, int spanX, int spanY) {
			super(name, posX, posY, spanX, spanY);
			this.panelType = PanelType.SPLIT;
		}

		public MprWorkspaceLayoutSplitPanelParam(MprWorkspaceLayoutSplitPanelParam p) {
			this.panelType = PanelType.SPLIT;
			copyFrom(p);
		}

		@Override
		public MprWorkspaceLayoutPanelParam clone() {
			return new MprWorkspaceLayoutSplitPanelParam(this);
		}

		public void copyFrom(MprWorkspaceLayoutSplitPanelParam p) {
			super.copyFrom(p);
			this.splitMode = p.splitMode;
			// The copy and the source share the same side lists, so adding a panel to a side of
			// either one shows up in both.
			this.firstPanelParams = p.firstPanelParams;
			this.secondPanelParams = p.secondPanelParams;
		}

		@Override
		public MprWorkspaceLayoutPanelParam getParamByName(String name) {
			// Searches this node, then the first side, then the second side, each in list order
			// and recursing into nested nodes.
			MprWorkspaceLayoutPanelParam ret = super.getParamByName(name);
			if(ret==null) {
				for (MprWorkspaceLayoutPanelParam param : getFirstPanelParams()) {
					ret = param.getParamByName(name);
					if(ret !=null) {
						break;
					}
				}
			}
			if(ret==null) {
				for (MprWorkspaceLayoutPanelParam param : getSecondPanelParams()) {
					ret = param.getParamByName(name);
					if(ret !=null) {
						break;
					}
				}
			}
			return ret;
		}

		/** Return the (flat) collection of the panel param, filtered by PanelType,  of this MprWorkspaceLayoutPanelParam.  Containers are recursively scanned */
		@Override
		public Collection<MprWorkspaceLayoutPanelParam> getAllParams( MprWorkspaceLayoutPanelParam.PanelType panelTypeFilter) {
			Collection<MprWorkspaceLayoutPanelParam> ret = super.getAllParams(panelTypeFilter);
			// Both side lists are optional here; a null list adds nothing instead of failing.
			if(this.firstPanelParams != null) {
				for (MprWorkspaceLayoutPanelParam panelParam: getFirstPanelParams()) {
					ret.addAll(panelParam.getAllParams(panelTypeFilter));
				}
			}
			if(this.secondPanelParams != null) {
				for (MprWorkspaceLayoutPanelParam panelParam: getSecondPanelParams()) {
					ret.addAll(panelParam.getAllParams(panelTypeFilter));
				}
			}
			return ret;
		}
		
		public SplitMode getSplitMode() {
			return splitMode;
		}
		public void setSplitMode(SplitMode splitMode) {
			this.splitMode = splitMode;
		}

		public float getDefaultSplitLocation() {
			return defaultSplitLocation;
		}
		public void setDefaultSplitLocation(float defaultSplitLocation) {
			this.defaultSplitLocation = defaultSplitLocation;
		}

		public List<MprWorkspaceLayoutPanelParam> getFirstPanelParams() {
			return firstPanelParams;
		}

		/**
		 * Returns the first visible panel of the first side, or null when none is visible.
		 */
		public MprWorkspaceLayoutPanelParam getFirstVisiblePanelParam() {
			for (MprWorkspaceLayoutPanelParam firstPanelParam : firstPanelParams) {
				if(firstPanelParam.isVisible()) {
					return firstPanelParam;
				}
			}
			return null;
		}

		public void addFirstPanelParams(MprWorkspaceLayoutPanelParam firstPanelParam) {
			this.firstPanelParams.add(firstPanelParam);
		}

		public List<MprWorkspaceLayoutPanelParam> getSecondPanelParams() {
			return secondPanelParams;
		}

		public MprWorkspaceLayoutPanelParam getSecondVisiblePanelParam() {
			for (MprWorkspaceLayoutPanelParam secondPanelParam : secondPanelParams) {
				if(secondPanelParam.isVisible()) {
					return secondPanelParam;
				}
			}
			return null;
		}

		public void addSecondPanelParams(MprWorkspaceLayoutPanelParam secondPanelParam) {
			this.secondPanelParams.add(secondPanelParam);
		}
	}

	protected static final String DEFAULT_ICON_FILENAME = "mpr_32.png";

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
	private static final Logger VRT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, MprLoggerSubCategory.VRT);

	protected MprWorkspaceLayout workspaceLayout;
	protected MprWorkspaceConfig param;
	protected List<MprImageWindowSlice> mprSlices = new ArrayList<>();
	protected List<VrtImageSlice> vrtSlices = new ArrayList<>();
	/**
	 * Read once per workspace from the "mpr.displayController" property (false when unset). When
	 * true, an OrientationWindow with one controller per MPR slice is built, and rotation actors
	 * and constrained trackers are tied to those controllers.
	 */
	private boolean displayController = thisLorratecApplication.getBooleanProperty("mpr.displayController",false);
	
	/**
	 * Tracker actors drawn on each slice, filled by addSliceTrackerActors; setParam, buildParam,
	 * updateSliceActors and updateAxes read it.
	 */
	Map<MprImageWindowSlice, List<SliceTrackerActor>> sliceTrackerActorMap = new HashMap<>();
	/**
	 * Per slice, focus point trackers keyed by their manager's name, such as "main" or "export";
	 * updateSliceActors toggles the "export" ones.
	 */
	Map<MprImageWindowSlice, Map<String, FocusPointTracker>> focusPointTrackerMap = new HashMap<>();
	/**
	 * Groups of slices sharing an orientation; getOrientationKeeper returns the first group it
	 * finds that contains a slice.
	 */
	Set<MprSliceOrientationKeeper> orientationKeeperSet = new HashSet<>();
	private Map<ImageSlice, Boolean> workspaceDisplayRefLinesEverywhere = new HashMap<ImageSlice, Boolean>();
	private Map<ImageSlice, Boolean> workspaceRemoveAllRefLines = new HashMap<ImageSlice, Boolean>();
	private MprLayoutContainer mainPanel;
	/**
	 * Slices named as main view by some slice's select-as-main option. They take priority in
	 * getWorkingPanel, and initSlaveSlices links each to its master.
	 */
	Set<MprImageWindowSlice> mainPanels = new HashSet<>();
	List<OrientationWindow.OrientationController> controllerList;
	/**
	 * Last applied orientation. It is null until the first resize, so the first call to
	 * setLayoutOrientation always applies.
	 */
	Boolean horizontalLayout;
	OrientationWindow orientationWindow;
	
	MprWorkspaceGenericPositionComputer positionComputer;
	/**
	 * Set once the first VRT panel has created the shared VrtController.
	 */
	boolean vrtEnabled;

	public MprWorkspaceGeneric(String id, String name) {
		this(buildDefaultLayoutConfiguration(id, name));
	}

	/**
	 * The config is built without a window, so its slice params lack window-dependent settings
	 * until getDefaultParam builds one with the window. The workspace listens to its own config,
	 * so axis changes trigger updateAxes.
	 */
	public MprWorkspaceGeneric(MprWorkspaceLayout layoutConfiguration) {
		this.workspaceLayout = layoutConfiguration;
		positionComputer = new MprWorkspaceGenericPositionComputer(this);
		this.param = new MprWorkspaceConfig(layoutConfiguration);
		this.param.addEventListener(this);
		this.vrtEnabled = false;
	}

	@Override
	public void setMprWindow(MprImageWindow mprWindow) {
		// Setting the same window again does nothing, so components and listeners are not built
		// twice for one window.
		if(this.mprWindow!= mprWindow) {
			super.setMprWindow(mprWindow);
			initWorkspace();
			// Resizing or showing the window re-evaluates landscape against portrait through
			// onMprWindowResized.
			mprWindow.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					onMprWindowResized();
				}

				@Override
				public void componentShown(ComponentEvent e) {
					onMprWindowResized();
				}
			});
			mprWindow.setWorkspaceId(getId());
		}
	}

	/**
	 * Order matters: buildWorkspace creates the slices, and initMprSlices decorates them and fills
	 * mainPanels through addNavigationSelectionActor. initSlaveSlices then needs both the slices
	 * and mainPanels. Without a window nothing is built.
	 */
	protected void initWorkspace() {
		if(mprWindow!=null) {
			buildWorkspace();
			initMprSlices();
			initVrtSlices();
			initSlaveSlices();
		}
	}

	public void initMprSlices() {
		for (MprImageWindowSlice slice : mprSlices) {
			// A slice whose name has no MPR layout node is left as created.
			MprWorkspaceLayoutPanelParam panelConfig = getWorkspacePanelLayoutParams(slice);
			if(panelConfig!=null && panelConfig.getPanelType() == MprWorkspaceLayoutPanelParam.PanelType.MPR) {
				MprWorkspaceLayoutMprSliceParam mprSliceConfig = (MprWorkspaceLayoutMprSliceParam) panelConfig;
				MprImageWindowSliceFilter filter = slice.getFilter();
				List<SliceTrackerActor> sliceTrackerList = new ArrayList<>();
				//Init the reconstruction Panel Fusion parameters
				slice.setFusionVoxelDataSourceToUse(mprSliceConfig.getFusionDataSource());
				// Full-MIP slices get a single red tracker on the "main" manager and the Y spacing
				// policy. Other slices get a visible blue "main" tracker and a hidden white
				// "export" tracker, which updateSliceActors shows or hides during exports.
				if (mprSliceConfig.displayFocusPointTracker()) {
					if (mprSliceConfig.isFullMIPActive()) {
						addFullMipFocusPointTracker(slice, mprWindow.getFocusPointManager("main"), Color.RED, true);
						if (filter != null) {
							filter.getParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
						}
					} else {
						addFocusPointTracker(slice, mprWindow.getFocusPointManager("main"), Color.BLUE, true);
						addFocusPointTracker(slice, mprWindow.getFocusPointManager("export"), Color.WHITE, false);
					}
				}
				if (mprSliceConfig.displayMipParams() && slice.getDisplayedTextList() != null) {
					slice.getDisplayedTextList().addText(new DisplayedTextMipParams(slice, DisplayedTextList.Corner.BOTTOMRIGHT, 150f));
				}
				addSliceTrackerActors(slice, mprSliceConfig, sliceTrackerList);
				addNavigationSelectionActor(slice, mprSliceConfig);
				// A configured master is linked through the slice's orientation keeper, which is
				// created here if needed. An unknown master name is logged, and the keeper then
				// stays without a master.
				if(mprSliceConfig.getDefaultMasterSlice() != null) {
					MprSliceOrientationKeeper orientationKeeper = getOrientationKeeper(slice, true);
					MprImageWindowSlice masterSlice = getMprImageWindowSlice(mprSliceConfig.getDefaultMasterSlice());
					if(masterSlice !=null) {
						orientationKeeper.setMasterSlice(masterSlice);
					} else {
						LOGGER.error("MprWorkspaceGeneric.initMprSlices: cannot find default master slice ' " + mprSliceConfig.getDefaultMasterSlice() + "' for slice '" + mprSliceConfig.getName() + "'");
					}
				}
				// The horizontal rotation actor works on the node's fusion data source;
				// onFirstDecompressionFinished and onFirstFusionDecompressionFinished may start
				// its precomputation.
				if (mprSliceConfig.displayHorizontalRotationActor) {
					slice.getActorsList().addImageSliceActor(new MprHorizontalRotationActor(mprSliceConfig.getFusionDataSource()));
				}
				slice.getActorsList().addImageSliceActor(new Mpr4DNavigationActor());
				addReconstructionActors(slice, mprSliceConfig);
				if(mprSliceConfig.displaySliceNavigator()) {
					// The navigation actor comes from getNavigationActor in the base class and is
					// added to each slice whose node asks for it.
					slice.getActorsList().addImageSliceActor(getNavigationActor());
				}
				if(slice.getDisplayedTextList() !=null) {
					if(mprSliceConfig.displayOrientation()) {
						slice.getDisplayedTextList().addText(new MprOrientationActor(slice, DisplayedTextList.Corner.BOTTOMLEFT, 0f));
					}
					if(mprSliceConfig.displayPhaseName()) {
						slice.getDisplayedTextList().addText(new DisplayedPhaseName(slice, DisplayedTextList.Corner.BOTTOMLEFT, 95f));
					}
					if (mprSliceConfig.displayXyzPosition()) {
						slice.getDisplayedTextList().addText(new DisplayedTextXYZMpr(slice, DisplayedTextList.Corner.BOTTOMLEFT, 0f));
					}
					// Development mode adds diagnostic texts about reslice axes, patient axes,
					// focus points, volume data and image bounds to the top-left corner.
					if(thisLorratecApplication.isDevModeEnabled()) {
						slice.getDisplayedTextList().addText(new DisplayedTextVoxelResliceAxes(slice, DisplayedTextList.Corner.TOPLEFT, 120f));
						slice.getDisplayedTextList().addText(new DisplayedTextPatientAxes(slice, DisplayedTextList.Corner.TOPLEFT, 125f));
						slice.getDisplayedTextList().addText(new DisplayedTextPixelFocusPoint(slice, DisplayedTextList.Corner.TOPLEFT, 127f));
						slice.getDisplayedTextList().addText(new DisplayedTextVoxelFocusPoint(slice, DisplayedTextList.Corner.TOPLEFT, 130f));
						slice.getDisplayedTextList().addText(new DisplayedTextFusionVoxelFocusPoint(slice, DisplayedTextList.Corner.TOPLEFT, 135f));
						slice.getDisplayedTextList().addText(new DisplayedTextVoxelDataInfo(slice, DisplayedTextList.Corner.TOPLEFT, 140f));
						slice.getDisplayedTextList().addText(new DisplayedTextFusionVoxelDataInfo(slice, DisplayedTextList.Corner.TOPLEFT, 145f));
						slice.getDisplayedTextList().addText(new DisplayedTextImageBounds(slice, DisplayedTextList.Corner.TOPLEFT, 150f));
						slice.getDisplayedTextList().addText(new DisplayedTextFusionImageBounds(slice, DisplayedTextList.Corner.TOPLEFT, 155f));
						slice.getDisplayedTextList().addText(new DisplayedTextImageSizeAndOffset(slice, DisplayedTextList.Corner.TOPLEFT, 160f));
						slice.getDisplayedTextList().addText(new DisplayedTextFusionImageSizeAndOffset(slice, DisplayedTextList.Corner.TOPLEFT, 165f));
					}
					slice.getDisplayedTextList().addText(new DisplayedTextMprWindowTiming(slice, DisplayedTextList.Corner.BOTTOMLEFT, 110f));
					slice.getDisplayedTextList().addText(new DisplayedTextMprSliceTiming(slice, DisplayedTextList.Corner.BOTTOMLEFT, 100f));
					slice.getDisplayedTextList().addText(new DisplayedTextSliceID(slice, DisplayedTextList.Corner.BOTTOMRIGHT, 99f));
				}
				slice.setRequestFocusEnabled (true);
				// Make sure we have the focus (if there are more than 1 slice, the last one gets it, other don't )
				slice.requestFocus ();
				if(mprSliceConfig.displayVolumeDetection()) {
					slice.getActorsList().addImageSliceActor(new VolumeDetectionActor());
				}
				if(mprSliceConfig.displayMaximizeActor()) {
					slice.getActorsList().addImageSliceActor(new MprMaximizeSliceActor());
				}
				// The SUV sphere display follows the node flag, while the background-from-CLUT
				// option is only switched on here, never off.
				slice.setSUVSphereDisplayed(mprSliceConfig.isSUVSphereDisplayed());
				
				// Background Color from Clut
				if(mprSliceConfig.isBackgroundColorFromClut()) {
					slice.setUseClutColorAsBackground(true);
				}
				// The MIP method is always written, even MIP_NONE, but the size only when the node
				// sets a positive value, so the default -1 keeps the filter's size.
				if(filter != null) {
					//Update MIP Parameters
					filter.getParam().getMipParams().setMipMethod(mprSliceConfig.getMipMethod());
					float mipSize = mprSliceConfig.getMipSize();
					if(mipSize > 0f) {
						filter.getParam().getMipParams().setMipSize(mipSize);
					}
					if(mprSliceConfig.isFullMIPActive()) {
						filter.getParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
					}
				}
			}
		}
		// Link all Linked Slice
		initLinkedSlice();
	}
	
	/**
	 * Creates one orientation keeper per group of linked names from the layout. Names are resolved
	 * as MPR ids; unknown names are skipped, and a group in which no slice resolves is dropped.
	 */
	protected void initLinkedSlice() {
		// Create set of MprSliceOrientationKeeper
		Set<Set<String>> linkedSlices = this.param.getWorkspaceLayoutConfig().getLinkedSlices();
		for (Set<String> linkedSliceSet : linkedSlices) {
			MprSliceOrientationKeeper orientationKeeper = new MprSliceOrientationKeeper();
			for (String mprId : linkedSliceSet) {
				MprImageWindowSlice slice = getSliceByName(mprId);
				if (slice != null) {
					orientationKeeper.addSlice(slice);
				}
			}

			// Add the new orientation keeper
			if(!orientationKeeper.getLinkedSlices().isEmpty()) {
				this.orientationKeeperSet.add(orientationKeeper);
			}
		}
	}

	/**
	 * Makes every VRT slice focusable and requests focus for each in turn.
	 */
	public void initVrtSlices() {
		for (VrtImageSlice slice : vrtSlices) {
			slice.setRequestFocusEnabled (true);
			// Make sure we have the focus (if there are more than 1 slice, the last one gets it, other don't )
			slice.requestFocus ();
		}
	}

	/**
	 * First links every main panel to the master named in its own node, then every MPR node marked
	 * by setMasterSlice. getOrientationKeeper creates the slice's keeper if none exists, so a
	 * found master is always attached; a missing master name is only logged.
	 */
	protected void initSlaveSlices() {
		for (MprImageWindowSlice mainSlice : mainPanels) {
			MprWorkspaceLayoutMprSliceParam sliceConfig = getWorkspacePanelLayoutParams(mainSlice);
			String masterSliceName = sliceConfig.getDefaultMasterSlice();
			MprImageWindowSlice masterSlice = getSliceByName(masterSliceName);
			if(masterSlice !=null) {
				MprSliceOrientationKeeper orientationKeeper = getOrientationKeeper(mainSlice, true);
				orientationKeeper.setMasterSlice(masterSlice);
			} else {
				LOGGER.error("MprWorkspaceGeneric.initSlaveSlices: cannot find default master slice ' " + masterSliceName + "' for slice '" + sliceConfig.getName() + "'");
			}
		}
		for (MprWorkspaceLayoutPanelParam panelConfig : param.getAllWorkspaceLayoutParams(MprWorkspaceLayoutPanelParam.PanelType.MPR)) {
			MprWorkspaceLayoutMprSliceParam sliceConfig = (MprWorkspaceLayoutMprSliceParam) panelConfig;
			if (sliceConfig.linkToMasterSliceAtStart()) {
				MprImageWindowSlice slice = getMprImageWindowSlice(sliceConfig.getName());
				String masterSliceName = sliceConfig.getDefaultMasterSlice();
				MprImageWindowSlice masterSlice = getSliceByName(masterSliceName);
				if(masterSlice !=null) {
					MprSliceOrientationKeeper orientationKeeper = getOrientationKeeper(slice, true);
					orientationKeeper.setMasterSlice(masterSlice);
				} else {
					LOGGER.error("MprWorkspaceGeneric.initSlaveSlices: cannot find default master slice ' " + masterSliceName + "' for slice '" + sliceConfig.getName() + "'");
				}		
			}
		}
	}

	/**
	 * The four export actors share the window's export manager and its "export" focus point
	 * manager.
	 */
	protected void addReconstructionActors(MprImageWindowSlice slice, MprWorkspaceLayoutMprSliceParam sliceConfig) {
		if (sliceConfig.displayReconstructionActors()) {
			slice.getActorsList().addImageSliceActor(new MprExportParallelActor(getMprWindow().getExportManager(), mprWindow.getFocusPointManager("export")));
			slice.getActorsList().addImageSliceActor(new MprExportRadialActor(getMprWindow().getExportManager(), mprWindow.getFocusPointManager("export"), true));
			slice.getActorsList().addImageSliceActor(new MprExportCurvedActor(getMprWindow().getExportManager(), mprWindow.getFocusPointManager("export")));
			slice.getActorsList().addImageSliceActor(new MprExportCurvedMarksActor(getMprWindow().getExportManager(), mprWindow.getFocusPointManager("export")));
		}
	}

	/**
	 * For the given slice, adds a color indicator for itself and, for every other MPR slice that
	 * displayAxis selects, a tracker line in that slice's color. The trackers are recorded in
	 * sliceTrackerList and sliceTrackerActorMap and linked to the slice's rotation actor;
	 * constrained trackers on this slice are then linked to each other.
	 */
	protected void addSliceTrackerActors(MprImageWindowSlice slice, MprWorkspaceLayoutMprSliceParam sliceConfig, List<SliceTrackerActor> sliceTrackerList) {
		boolean foundSomeSliceTrackers = false;
		List<ConstrainedSliceTrackerActor> actorsToBeLinked = new ArrayList<>();
		SliceRotationActor rotationActor = null;
		
		if (sliceConfig.displayRotationActor()) {
			rotationActor = new SliceRotationActor(slice, Color.RED);
			slice.getActorsList().addImageSliceActor(rotationActor);
		}
		
		// Each view orientation maps to a rotation axis of the OrientationWindow: axial to Z,
		// coronal to Y and sagittal to X. Other views pass a null axis.
		if(displayController) {
			MprConstants.MprViewOrientation orientation = sliceConfig.getDefaultView();
			OrientationWindow.Axis rotationAxis = null;
			switch (orientation) {
				case AXIAL:
					rotationAxis = OrientationWindow.Axis.Z_AXIS;
					break;
				case CORONAL :
					rotationAxis = OrientationWindow.Axis.Y_AXIS;
					break;
				case SAGITTAL : 
					rotationAxis = OrientationWindow.Axis.X_AXIS;
					break;
				default:
					break;
			}
			OrientationWindow.OrientationController oc = orientationWindow.getOrientationController(slice.getMprId());
				oc.setRotationController(rotationActor, rotationAxis);
				controllerList.add(oc);
		}
		

			int j = 0;
			for (MprImageWindowSlice intersectingSlice : mprSlices) {
					MprWorkspaceLayoutMprSliceParam intersectingSliceViewConfig = getWorkspacePanelLayoutParams(intersectingSlice);
				// A slice never tracks itself and shows a color indicator in its own color
				// instead. An other slice without an MPR node adds the same indicator in this
				// slice's color.
				if ((slice == intersectingSlice) || (intersectingSliceViewConfig == null)) {
						slice.getActorsList().addImageSliceActor(new ColorIndicatorActor(sliceConfig.getColor()));
				} else {

							if (MprWorkspaceLayoutMprSliceParam.displayAxis(sliceConfig, intersectingSliceViewConfig)) {

					SliceTrackerActor sliceTrackerActor = null;
					String constrainPlaneName = sliceConfig.getConstrainPlane(intersectingSliceViewConfig.getName());
					// With a constrain plane configured for the tracked slice, the tracker is
					// constrained to that other view. It shows the layout's lock indicator, takes
					// the config's rotation lock, and the tracked slice becomes this slice's next
					// constrain plane. An unknown plane name is logged and no tracker is added.
					if (constrainPlaneName != null) {
						MprImageWindowSlice constrainPlane = getMprImageWindowSlice(constrainPlaneName);
						if (constrainPlane != null) {
							sliceTrackerActor = new ConstrainedSliceTrackerActor(intersectingSlice, constrainPlane, intersectingSliceViewConfig.getColor(), intersectingSliceViewConfig.getColor());
							sliceTrackerActor.setVisible(param.isShowAxesSet());
							((ConstrainedSliceTrackerActor)sliceTrackerActor).setLockIndicatorDisplayed(param.getWorkspaceLayoutConfig().isDisplayAxisLocker());
							((ConstrainedSliceTrackerActor)sliceTrackerActor).setRotationLock(param.isLockAxesSet());
							if(displayController) {
								((ConstrainedSliceTrackerActor)sliceTrackerActor).setController(controllerList.get(j));
							}						
							actorsToBeLinked.add((ConstrainedSliceTrackerActor) sliceTrackerActor);
							slice.setNextConstrainPlan(intersectingSlice);
						} else {
							LOGGER.error("MprWorkspaceGeneric.setMprWindow: cannot find constrain plane '" + constrainPlaneName + "' for view '" + sliceConfig.getName() + "'");
						}
					} else {
						// A plain tracker follows the export focus point manager. A tracker of the
						// export slice is hidden and not draggable, so the export plane only
						// appears when updateSliceActors activates it.
						sliceTrackerActor = new SliceTrackerActor(intersectingSlice, intersectingSlice.getMprImageWindow().getFocusPointManager("export"), null, intersectingSliceViewConfig.getColor(), intersectingSliceViewConfig.getColor());
						sliceTrackerActor.setVisible(param.isShowAxesSet());
						if(intersectingSliceViewConfig.isUsedForExport()) {
							sliceTrackerActor.setDraggable(false);
							sliceTrackerActor.setVisible(false);
						}
					}
					if (sliceTrackerActor != null) {
						// A locked orientation in the tracked slice's node makes its line
						// non-draggable, whatever kind of tracker it is.
						if(!intersectingSliceViewConfig.unlockOrientation()) {
							sliceTrackerActor.setDraggable(false);
						}
						sliceTrackerActor.setLineWidth(1);
						slice.getActorsList().addImageSliceActor(sliceTrackerActor);
						sliceTrackerList.add(sliceTrackerActor);
						if(rotationActor != null) {
							rotationActor.addLinkedSlice(sliceTrackerActor);
						}
						foundSomeSliceTrackers = true;
					}
				}
			}
			j++;
		}
		this.sliceTrackerActorMap.put(slice, sliceTrackerList);

		// Each constrained tracker is linked to every other one on this slice, so three actors
		// give six links. Its rotation lock is reset to this slice's own lockAxis, replacing the
		// config value set when it was built.
		for (ConstrainedSliceTrackerActor actor1 : actorsToBeLinked) {
			actor1.setRotationLock(sliceConfig.isLockAxisSet());
			for (ConstrainedSliceTrackerActor actor2 : actorsToBeLinked) {
				if (actor1 != actor2) {
					actor1.addLinkActor(actor2);
				}
			}
		}

		// The hide-axes control is only ever enabled here, never disabled, so one slice with
		// trackers is enough to turn it on.
		if (foundSomeSliceTrackers) {
			controlPanel.setHideAxesEnabled(foundSomeSliceTrackers);
		}
	}

	/**
	 * Returns null when the slice's id has no layout node or the node is not an MPR node.
	 */
	public MprWorkspaceLayoutMprSliceParam getWorkspacePanelLayoutParams(MprImageWindowSlice slice) {
		MprWorkspaceLayoutMprSliceParam params = null;
		MprWorkspaceLayoutPanelParam panelParams = getWorkspacePanelParamByName(slice.getMprId() );
		if(panelParams instanceof MprWorkspaceLayoutMprSliceParam) {
			params = (MprWorkspaceLayoutMprSliceParam) panelParams;
		}
		return params;
	}

	/**
	 * Replaces the window's main panel content: tool panel on top, slice grid in the centre. Each
	 * top-level node becomes a component placed on its grid cell with BOTH fill and 1-pixel
	 * insets. Top-level nodes are added whatever their visible flag; only nested containers and
	 * split panes skip invisible children.
	 */
	protected void buildWorkspace() {
		JPanel container = mprWindow.getMainPanel();
		container.setLayout(new BorderLayout());

		controlPanel = buildToolPanel();
		container.add("North", controlPanel);
		mainPanel = new MprLayoutContainer(param.getContainerParam());
		mainPanel.setBackground(Color.BLACK);
		mainPanel.setOpaque(true);
		// We create a manager that will handle components and orientation at the same time
		mainPanel.setLayout(new MprWorkspaceLayoutManager2(new GridBagLayout()));
		container.add("Center", mainPanel);
		
		// The orientation window exists only when the controller property is on; later code checks
		// displayController before touching it or controllerList.
		orientationWindow = displayController ? new OrientationWindow(mprWindow.getTitle()) : null;
		if(displayController) {
			controllerList = new ArrayList<>();
		}
		for (MprWorkspaceLayoutPanelParam viewConfig : param.getWorkspaceLayoutParams()) {
			JComponent panel = createWorkspacePanel(viewConfig, orientationWindow);
			if(panel!=null) {
					GBC gbc = new GBC(viewConfig.getPosX(), viewConfig.getPosY())
							.setSpan(viewConfig.getSpanX(), viewConfig.getSpanY())
							.setWeight(viewConfig.getWeightX(), viewConfig.getWeightY())
							.setFill(GridBagConstraints.BOTH)
							.setInsets(1, 1, 1, 1);
					mainPanel.add(panel, gbc);
			}
		}

		if(displayController) {
			// Hides the orientation window when the viewer finishes.
			mprWindow.addWindowFinishListener(new PreviewDispositionUpdater.WindowFinishListener() {
				@Override
				public void onWindowFinish(Viewer window) {
					orientationWindow.setVisible(false);
				}
			});
		}
	}

	/**
	 * Builds the component for one layout node and recurses into containers and split panes. Every
	 * MPR or VRT slice it creates is registered in mprSlices or vrtSlices in depth-first order,
	 * which later code uses as slice order.
	 */
	public JComponent createWorkspacePanel(MprWorkspaceLayoutPanelParam panelConfig, OrientationWindow orientationWindow) {
		JComponent panel=null;

		switch (panelConfig.getPanelType()) {
			case MPR:{
				MprWorkspaceLayoutMprSliceParam mprViewConfig = (MprWorkspaceLayoutMprSliceParam) panelConfig;
				// Export slices use the "export" focus point manager and the export zoom adjuster,
				// all others "main". The component name is set to the node name so
				// MprLayoutContainer can find its node again.
				MprImageWindowSlice mprSlice = new MprImageWindowSlice(mprWindow, panelConfig.getName(), mprWindow.getFocusPointManager(mprViewConfig.isUsedForExport() ? "export" : "main"));
				mprSlice.setName(mprViewConfig.getName());
				mprSlice.setDefaultOrientation(mprViewConfig.getDefaultView());
				mprSlice.setZoomNavigationAdjuster(mprViewConfig.isUsedForExport() ? new GenericMprZoomNavigationAdjusterForExport(mprSlice) : new GenericMprZoomNavigationAdjuster(mprSlice));

				if(displayController) {
					OrientationWindow.OrientationController oc = orientationWindow.addController(panelConfig.getName(), mprSlice);
					oc.setAxis(new VoxelPosition3D(1.0, 0.0, 0.0), new VoxelPosition3D(0.0, 1.0, 0.0), new VoxelPosition3D(0.0, 0.0, 1.0));
					controllerList.add(oc);
				}
				this.mprSlices.add(mprSlice);
				panel = mprSlice;
				break;
			}
			case VRT:{
				VrtImageSlice vrtSlice = new VrtImageSlice(mprWindow, this, panelConfig.getName());
				vrtSlice.setName(panelConfig.getName());
				this.vrtSlices.add(vrtSlice);
				panel = vrtSlice;
				// Only the first VRT panel creates a VrtController. It listens to config events
				// and gets a "3D" tab in the tool panel, and later VRT panels share it.
				if(!vrtEnabled) {
					VrtController vrtController = new VrtController(mprWindow, this);
					this.getParam().getEventProducer().addEventListener( vrtController);
					controlPanel.addController(vrtController,"3D");
					vrtEnabled = true;
				}
				break;
			}
			case CONTAINER:{
				MprWorkspaceLayoutContainerPanelParam containerConfig = (MprWorkspaceLayoutContainerPanelParam) panelConfig;
				JPanel containerPanel = new MprLayoutContainer(containerConfig);

				containerPanel.setLayout(new GridBagLayout());
				containerPanel.setName(panelConfig.getName());
				for (MprWorkspaceLayoutPanelParam config : containerConfig.getPanelParams()) {
					Component subPanel = createWorkspacePanel(config, orientationWindow);
					// Invisible children are still created, so their slices exist for switchPanel,
					// but they get no cell until swapped in.
					if(subPanel !=null) {
						if(config.isVisible()) {
						GBC gbc = new GBC(config.getPosX(), config.getPosY())
								.setSpan(config.getSpanX(), config.getSpanY())
								.setWeight(config.getWeightX(), config.getWeightY())
								.setFill(GridBagConstraints.BOTH)
								.setInsets(1, 1, 1, 1);
						containerPanel.add(subPanel, gbc);
						}
					}
				}
				panel = containerPanel;
				break;
			}
			case SPLIT:{
				MprWorkspaceLayoutSplitPanelParam splitConfig = (MprWorkspaceLayoutSplitPanelParam) panelConfig;
				JSplitPane splitPane = new MprLayoutSplitContainer(splitConfig);
				// Remove F8 and F6 from split pane
				InputMap inputMap = SwingUtilities.getUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				if(inputMap!=null) {
					inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
					inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
				}

				splitPane.setName(splitConfig.getName());
				switch (splitConfig.getSplitMode()) {
				case HORIZONTAL:
					splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
					break;
				case VERTICAL:
					splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
					break;
				default:
					break;
				}
				// Make split pane not focusable to avoid F6/F8 events
				splitPane.setFocusable(false);
				splitPane.setFocusTraversalKeysEnabled(false);

				// Try to save the divider's location independently from panel size
				LorratecSwingUtilities.saveSplitPaneDividerLocationInPreferences(splitPane, MprWorkspace.class, getId()+ "-" + splitConfig.getName(), splitConfig.getDefaultSplitLocation());
				
				// Each candidate is built, but only visible ones are placed. If several are
				// visible, the last one wins, because each set replaces the previous side
				// component.
				for (MprWorkspaceLayoutPanelParam param : splitConfig.getFirstPanelParams()) {
					JComponent subPanel = createWorkspacePanel(param, orientationWindow);
					if(param.isVisible()){
						splitPane.setLeftComponent(subPanel);
					}
				}
				for (MprWorkspaceLayoutPanelParam param : splitConfig.getSecondPanelParams()) {
					JComponent subPanel = createWorkspacePanel(param, orientationWindow);
					if(param.isVisible()) {
						splitPane.setRightComponent(subPanel);
					}
				}
				panel = splitPane;
				break;
			}
		}

		return panel;
	}

	/**
	 * When the slice offers select-as-main, the named main view becomes a main panel with its own
	 * orientation keeper, and this slice gets a selector actor bound to that keeper. An unknown
	 * main view name is logged and nothing is added.
	 */
	protected void addNavigationSelectionActor(MprImageWindowSlice slice, MprWorkspaceLayoutMprSliceParam sliceConfig) {
		if (sliceConfig.displaySelectAsMain()) {
			String mainViewName = sliceConfig.getMainView();
			MprImageWindowSlice mainSlice = getMprImageWindowSlice(mainViewName);
			if (mainSlice != null) {
				mainPanels.add(mainSlice);
				MprSliceOrientationKeeper orientationKeeper = getOrientationKeeper(mainSlice, true);
				NavigationPanelSliceSelectorWithOrientation actor = new NavigationPanelSliceSelectorWithOrientation(mainSlice,false, orientationKeeper);
				slice.getActorsList().addImageSliceActor(actor);
			} else {
				LOGGER.error("MprWorkspaceGeneric.setMprWindow: cannot find main view '" + mainViewName + "' for view '" + sliceConfig.getName() + "'");
			}
		}
	}

	/**
	 * Returns the first keeper containing the slice. With create true, a new single-slice keeper
	 * is registered when none contains it; otherwise the result is null.
	 */
	public MprSliceOrientationKeeper getOrientationKeeper(MprImageWindowSlice slice, boolean create){
		for (MprSliceOrientationKeeper orientationKeeper : orientationKeeperSet) {
			if (orientationKeeper.getLinkedSlices().contains(slice)) {
				return orientationKeeper;
			}
		}
		if(create) {
			MprSliceOrientationKeeper orientationKeeper = new MprSliceOrientationKeeper();
			orientationKeeper.addSlice(slice);
			orientationKeeperSet.add(orientationKeeper);
			return orientationKeeper;
		}
		return null;
	}

	@Override
	protected void setCurrentSlice(MprImageWindowSlice currentSlice) {
		// The event carries getWorkingPanel, which is this slice only if it is a main panel or
		// there are no main panels.
		this.currentSlice = currentSlice;
		getEventProducer().fireEvent(new WorkingPanelChangedEvent(this, getWorkingPanel()));
	}

	/**
	 * Adds the tracker as an actor and records it under its manager's name. A second tracker for
	 * the same manager on the same slice replaces the map entry but stays among the actors.
	 */
	private void addFocusPointTracker(MprImageWindowSlice slice, MprFocusPointManager fpm, Color color, boolean visible) {
		FocusPointTracker focusPointTracker = new FocusPointTracker(fpm,color);
		focusPointTracker.setAllowTilt(true);
		focusPointTracker.setVisible(visible);
		slice.getActorsList().addImageSliceActor(focusPointTracker);
		Map<String, FocusPointTracker> focusPointTrackers = focusPointTrackerMap.get(slice);
		if (focusPointTrackers == null) {
			focusPointTrackers = new HashMap<>();
			focusPointTrackerMap.put(slice, focusPointTrackers);
		}
		focusPointTrackers.put(fpm.getName(),focusPointTracker);
	}

	/**
	 * Same as addFocusPointTracker but with a FullMipFocusPointTracker, used for full-MIP slices.
	 */
	private void addFullMipFocusPointTracker(MprImageWindowSlice slice, MprFocusPointManager fpm, Color color, boolean visible) {
		FocusPointTracker focusPointTracker = new FullMipFocusPointTracker(fpm,color);
		focusPointTracker.setAllowTilt(true);
		focusPointTracker.setVisible(visible);
		slice.getActorsList().addImageSliceActor(focusPointTracker);
		Map<String, FocusPointTracker> focusPointTrackers = focusPointTrackerMap.get(slice);
		if (focusPointTrackers == null) {
			focusPointTrackers = new HashMap<>();
			focusPointTrackerMap.put(slice, focusPointTrackers);
		}
		focusPointTrackers.put(fpm.getName(),focusPointTracker);
	}


	/**
	 * Matches on each slice's layout node name, so slices without an MPR node are never found;
	 * getSliceByName compares MPR ids instead.
	 */
	protected MprImageWindowSlice getMprImageWindowSlice(String viewName) {
		MprImageWindowSlice ret = null;
		for (MprImageWindowSlice slice : mprSlices) {
			MprWorkspaceLayoutMprSliceParam config = getWorkspacePanelLayoutParams(slice);
			if(config!=null && config.getName().equals(viewName)) {
				ret = slice;
				break;
			}
		}
		return ret;
	}

	@Override
	public List<MprImageWindowSlice> getMprImageWindowSlices() {
		// Returns a new list, so callers can iterate while the workspace clears its own list, as
		// cleanMemory does.
		List<MprImageWindowSlice> slices = new ArrayList<>();
		slices.addAll(this.mprSlices);
		return slices;
	}

	@Override
	public List<VrtImageSlice> getVrtSlices(){
		List<VrtImageSlice> slices = new ArrayList<>();
		slices.addAll(this.vrtSlices);
		return slices;
	}


	@Override
	public void show() {
		// Forces a relayout of the main panel so the grid built in buildWorkspace gets sized; hide
		// does nothing.
		JPanel container = mprWindow.getMainPanel();
		container.invalidate();
		container.validate();
	}

	private MprControlPanel buildToolPanel() {
		// Reconstruction controls are enabled only when the layout names an export target slice.
		// The toolbar starts closed when the window param asks to hide it.
		boolean reconstructionEnabled = param.getTargetSliceForExport() !=null;
		controlPanel = new MprControlPanel(mprWindow, this, reconstructionEnabled);
		controlPanel.setOpen(!mprWindow.getImageWindowParam().isMprHideToolbar());
		return controlPanel;
	}

	@Override
	public void hide() {
	}

	@Override
	public String getName() {
		return param.getName();
	}

	@Override
	public String getIconFileName() {
		return param.getIconFilename();
	}

	@Override
	public List<String> getIds() {
		List<String> result = new ArrayList<String>();
		result.add(getId());
		return result;
	}

	/**
	 * Runs once the volume is ready. It stores the window's reference-line flags per slice,
	 * reapplies the layout's MIP settings and starts rotation precomputation for CT-sourced
	 * slices. Then slices and VRT views initialize, and finally the last-clicked slice is chosen:
	 * the first main panel, or else the first created slice.
	 */
	@Override
	public void onFirstDecompressionFinished(){
		for (MprImageWindowSlice slice : mprSlices) {
			MprWorkspaceLayoutMprSliceParam mprSliceConfig = getWorkspacePanelLayoutParams(slice);
			MprImageWindowSliceFilter filter = slice.getFilter();
			setDisplayRefLinesEverywhere(slice, mprWindow.getDisplayRefLinesEverywhere());
			setRemoveAllRefLines(slice, mprWindow.isRemoveAllRefLines());
			if(filter != null) {
				// Update MIP Parameters
				filter.getParam().getMipParams().setMipMethod(mprSliceConfig.getMipMethod());
				if(mprSliceConfig.getMipSize() > 0f) {
					filter.getParam().getMipParams().setMipSize(mprSliceConfig.getMipSize());
				}
				if(mprSliceConfig.isFullMIPActive()) {
					filter.getParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
				}
			}
			// Precomputation here needs the CT source; onFirstFusionDecompressionFinished starts
			// it for any source.
			if (mprSliceConfig.isPrecomputeRotationSet() && slice.getFusionVoxelDataSourceToUse() == MprImageWindowSlice.FusionVoxelDataSourceToUse.CT) {
				for (ISliceActor actor : slice.getActorsList().getActors()) {
					if (actor instanceof MprHorizontalRotationActor) {
						((MprHorizontalRotationActor) actor).startPrecomputation();
					}
				}
			}
		}

		for (MprImageWindowSlice slice : mprSlices) {
			slice.onFirstDecompressionFinished();
		}
		for (VrtImageSlice slice : vrtSlices) {
			slice.initRenderingPipeline();
		}
		controlPanel.initializeParameters();
		if(!mainPanels.isEmpty()) {
			// mainPanels is a HashSet, so this is whichever main panel the set yields first.
			mprWindow.setLastClickedImageSlice( mainPanels.iterator().next() );
		} else if(!mprSlices.isEmpty()) {
			mprWindow.setLastClickedImageSlice( mprSlices.get(0));
		}
	}

	@Override
	public void cleanMemory() {
		// Removes the tool panel from the window, releases every slice's memory and empties both
		// lists. The loops run over copies from the getters, so clearing the lists afterwards
		// doesn't disturb them.
		if(controlPanel!=null) {
			mprWindow.getMainPanel().remove(controlPanel);
			controlPanel.clearMemory();
		}
		for (MprImageWindowSlice slice : this.getMprImageWindowSlices()) {
			slice.cleanMemory();
		}
		for (VrtImageSlice slice : this.getVrtSlices()) {
			slice.cleanMemory();
		}
		mprSlices.clear();
		vrtSlices.clear();
		this.currentSlice = null;
	}

	@Override
	public MprImageWindowParam.MprWorkspaceParam getDefaultParam( MprImageWindow window) {
		// A fresh config built with the window gets the window-dependent slice params (stack
		// inversion, VRT CLUT). Axes are shown only when both the layout default and the saved
		// property allow it.
		MprWorkspaceConfig params = new MprWorkspaceConfig(workspaceLayout, window);
		params.setShowAxes( params.getWorkspaceLayoutConfig().isDisplayAxesByDefault() && params.isShowAxesSet() );
		dicomImage firstImage;
		// Slice info comes from the first slice's image, or, before any slice exists, from the
		// image at position 0 of the window's current volume.
		if (this.mprSlices != null && !this.mprSlices.isEmpty()) {
			firstImage = this.mprSlices.get(0).getDicomImage();
		} else {
			firstImage = this.getMprWindow().getCurrentVoxelData().getDicomImageDisplayedAtPosition(0);
		}
		sliceParam sliceParam = firstImage.getSliceParam();

		int i = 0;
		for (MprImageWindowSlice slice : mprSlices) {
			// Slices and params are paired by list position.
			MprImageWindowSliceParam curSliceParam = params.getMprSliceParams().get(i);
			slice.copySliceParamInfo(sliceParam, curSliceParam);
			// MIP settings start from the window param. The node overrides the method unless it is
			// MIP_NONE, and the size when it is positive. Full MIP forces whole-body, and full MIP
			// on a CT source also forces MIP_MAXIMUM.
			curSliceParam.getFilterParam().getMipParams().updateFromImageWindowParam(window.getImageWindowParam());
			MprWorkspaceLayoutMprSliceParam mprSliceConfig = getWorkspacePanelLayoutParams(slice);
			if(mprSliceConfig.getMipMethod() != MipMethod.MIP_NONE) {
				curSliceParam.getFilterParam().getMipParams().setMipMethod(mprSliceConfig.getMipMethod());
			}
			if(mprSliceConfig.getMipSize() > 0f) {
				curSliceParam.getFilterParam().getMipParams().setMipSize(mprSliceConfig.getMipSize());
			}
			if(mprSliceConfig.isFullMIPActive()) {
				curSliceParam.getFilterParam().getMipParams().setWholeBody(true);
			}
			if(mprSliceConfig.isFullMIPActive() && mprSliceConfig.getFusionDataSource() == MprImageWindowSlice.FusionVoxelDataSourceToUse.CT) {
				curSliceParam.getFilterParam().getMipParams().setWholeBody(true);
				curSliceParam.getFilterParam().getMipParams().setMipMethod(MipMethod.MIP_MAXIMUM);
			}
			i++;
		}
		i = 0;
		for (VrtImageSlice slice : vrtSlices) {
			VrtImageSliceParam curSliceParam = params.getVrtSliceParams().get(i);
			i++;
		}

		return params;
	}

	/** Return the default workspace layout configuration. */
	protected static MprWorkspaceLayout buildDefaultLayoutConfiguration(String id, String name) {
		MprWorkspaceLayout params = new WorkspaceConfig4ViewOblique(id, name);

		return params;
	}


	@Override
	public void setParam(MprImageWindowParam.MprWorkspaceParam workspaceParam) {
		// Only this workspace's own config class is accepted; any other param class throws.
		if (!(workspaceParam instanceof MprWorkspaceConfig)) {
			throw new IllegalArgumentException("Trying to set a wrong parameter class in MprWorkspaceGeneric:" + workspaceParam.getClass());
		}
		MprWorkspaceConfig config = (MprWorkspaceConfig) workspaceParam;
		// The given config is copied into the workspace's own config, so later changes to the
		// argument don't reach the slices.
		config.copyTo(param);
		for (MprImageWindowSlice slice : mprSlices) {
			// Params are matched by exact id first, then by the id with "-R" removed, and finally
			// by reusing the first param.
			MprImageWindowSliceParam p = param.getMprSliceParam(slice.getMprId());
			if(p==null && param.getMprSliceParams() != null && !param.getMprSliceParams().isEmpty()) {
				p = param.getRelatedMprSliceParam(slice.getMprId());
				if(p != null) {
					// Special case if this slice is a reconstruction slice
					if(slice.getMprId().contains("-R") && !p.getMprId().contains("-R")) {
						VoxelResliceAxes vra = p.getFilterParam().getVoxelResliceAxes();
						if(vra != null) {
							// We copy the X Y Z translation from the slice
							vra.setElement(0, 3, slice.getVoxelResliceAxes().getTx());
							vra.setElement(1, 3, slice.getVoxelResliceAxes().getTy());
							vra.setElement(2, 3, slice.getVoxelResliceAxes().getTz());
						}
					}
				} else {
					// If p == null, it means that the param doesn't exist for this slice
					// In this case we reuse the first slice param and fill it with this slice's filter params
					p = param.getMprSliceParams().get(0);
					// The first param object itself is overwritten and renamed, so after this it
					// answers to this slice's id instead of its former one.
					p.getFilterParam().copyParams(slice.getSliceParam().getFilterParam());
					// Update Mpr Id name accordingly
					p.setMprId(slice.getMprId());
				}
			}
			slice.setSliceParam(p);
		}
		for (VrtImageSlice slice : vrtSlices) {
			VrtImageSliceParam p = param.getVrtSliceParam(slice.getMprId());
			if(p!=null) {
				slice.setParam(p);
			}
		}
		// The rotation lock of constrained trackers is the slice's node flag combined with the
		// global lock. Slices set to the volumetric renderer switch their filter's MIP params to
		// volumetric rendering.
		for (MprImageWindowSlice slice : mprSlices) {
			MprWorkspaceLayoutMprSliceParam layoutParam = getWorkspacePanelLayoutParams(slice);
			for (SliceTrackerActor actor : this.sliceTrackerActorMap.get(slice)) {
				if(actor instanceof ConstrainedSliceTrackerActor) {
					((ConstrainedSliceTrackerActor)actor).setRotationLock(layoutParam.isLockAxisSet() && param.isLockAxesSet());
				}
			}
			if(layoutParam != null && layoutParam.getRenderingMode() == MprWorkspaceLayoutMprSliceParam.RenderingMode.VOLUMETRIC_RENDERER) {
				slice.getFilter().getParam().getMipParams().setUseVolumetricRendering(true);
			}
		}
	}

	@Override
	public MprImageWindowParam.MprWorkspaceParam getParam() {
		return param;
	}

	public MprImageWindow getMprWindow() {
		return mprWindow;
	}

	@Override
	public List<Action> getActions() {
		// Collects the actions of every MPR slice in slice order; VRT slices contribute none here.
		List<Action> actions = new ArrayList<>();
		for (IActionProvider panel : getPanels()) {
			actions.addAll(panel.getActions());
		}
		return actions;
	}

	@Override
	public List<? extends MprImageWindowSlice> getPanels() {
		return mprSlices;
	}

	/**
	 * Returns the slice's index in creation order, or -1 when it is not one of this workspace's
	 * MPR slices.
	 */
	public int getPanelPosition(MprImageWindowSlice slice){
		int j = 0;
		for (MprImageWindowSlice s : getPanels()) {
			if (slice == s) {
				return j;
			}
			j++;
		}
		return -1;
	}

	@Override
	public MprImageWindowParam.MprWorkspaceParam buildParam() {
		// Starts from a copy of the current config, then replaces the MPR params with ones built
		// from the live slices, added through addSliceParam so their events are forwarded.
		MprWorkspaceConfig par = new MprWorkspaceConfig(param);
		par.getMprSliceParams().clear();
		for (MprImageWindowSlice panel : mprSlices) {
			par.addSliceParam(panel.buildParam());
			MprWorkspaceLayoutMprSliceParam layoutParam = getWorkspacePanelLayoutParams(panel);
			// As a side effect, the node's lockAxis takes the rotation lock of the slice's first
			// constrained tracker, so the layout keeps the lock chosen on screen.
			List<SliceTrackerActor> list = sliceTrackerActorMap.get(panel);
			if(list!=null && !list.isEmpty()) {
				for (SliceTrackerActor actor : list) {
					if(actor instanceof ConstrainedSliceTrackerActor) {
						layoutParam.setLockAxis(((ConstrainedSliceTrackerActor)actor).isRotationLockSet());
						break;
					}
				}
			}
		}
		for (VrtImageSlice panel : vrtSlices) {
			par.addSliceParam(panel.buildParam());
		}
		return par;
	}

	@Override
	public void buildPopupMenu(JComponent menu, MprImageWindowSlice slice, MouseEvent me) {
	}

	/** The working panel is the current slice if it is a main panel, otherwise a main panel,
	 * otherwise the current slice, and as a last resort the first slice. */
	@Override
	public MprImageWindowSlice getWorkingPanel() {
		MprImageWindowSlice workingPanel;
		// Example: with mainPanels {Axial} and current slice Coronal, the result is Axial. With no
		// main panels and no current slice, it is the first slice, or null when there are no
		// slices.
		if (this.currentSlice != null && this.mainPanels.contains(this.currentSlice))
			workingPanel = this.currentSlice;
		else if (!this.mainPanels.isEmpty())
			workingPanel = this.mainPanels.iterator().next();
		else
			workingPanel = this.currentSlice;
		if (workingPanel == null && !this.mprSlices.isEmpty())
			workingPanel = this.mprSlices.get(0);
		return workingPanel;
	}

	@Override
	public String getId() {
		return param.getId();
	}
	/**
	 * Calculate whether a slice is located on the specified corner of the workspace.
	 */
	@Override
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner) {
		
		boolean onCorner = false;
		
		// Get the layout for this workspace as a container.
		MprWorkspaceLayoutContainerPanelParam mainContainer = new MprWorkspaceLayoutContainerPanelParam("main", 0, 0, 1, 1);
		// The top-level nodes are wrapped in a temporary container named "main", so the position
		// computer can scan the whole tree from one root.
		mainContainer.addPanels(param.getWorkspaceLayoutParams());
		
		// Calculate the extreme positions.
		int minX = positionComputer.getMinXPosition(mainContainer);
		int minY = positionComputer.getMinYPosition(mainContainer);
		int maxX = positionComputer.getMaxXPosition(mainContainer);
		int maxYlast = positionComputer.getYPositionOfLastColumn(mainContainer);
		int maxYfirst = positionComputer.getYPositionOfFirstColumn(mainContainer);
		
		// Get the layout for this slice.
		MprWorkspaceLayoutPanelParam sliceParam = param.getWorkspaceLayoutParamByName(slice.getName());
		// The slice is found by its component name, which createWorkspacePanel set to its node
		// name.
		int posX = positionComputer.getComponentXPosition(mainContainer, sliceParam);
		int posY = positionComputer.getComponentYPosition(mainContainer, sliceParam);
		
		// Calculate whether the slice is on the corner specified.
		if (sliceParam != null ) {
			// TOPLEFT needs the minimum column and row. TOPRIGHT needs the last column at or past
			// maxX and the row at minY. BOTTOMLEFT needs the minimum column and a last row
			// reaching the first column's last row. BOTTOMRIGHT needs the last column at maxX and
			// a last row reaching the last column's. Example: posX 1, spanX 1, maxX 1, posY 0,
			// minY 0 is TOPRIGHT. A slice with no node is on no corner.
			switch (corner) {
				case TOPLEFT:
					onCorner  = ((posX <= minX) && (posY <= minY));
					break;
				case TOPRIGHT:
					onCorner  = (((posX + sliceParam.getSpanX() - 1 >= maxX) || (posX >= maxX)) && (posY == minY));
					break;
				case BOTTOMLEFT:
					onCorner  = ((posX <= minX) && (posY + sliceParam.getSpanY() - 1 >= maxYfirst));
					break;
				case BOTTOMRIGHT:
					onCorner  = ((posX + sliceParam.getSpanX() - 1 >= maxX) && ((posY + sliceParam.getSpanY() - 1 >=  maxYlast) || (sliceParam.getSpanY() - 1 >=  maxYlast)));
					break;
			}
		}
		return onCorner;
	}


	@Override
	public MprControlPanel.MprController addPanelToToolPanel(JComponent panel) {
		// Adds an unnamed controller; the overload below also gives it a tab name.
		GenericMprController controller = new GenericMprController(panel, "");
		controlPanel.addController(controller);
		controlPanel.revalidate();
		return controller;

	}


	@Override
	public MprControlPanel.MprController addPanelToToolPanel(JComponent panel, String name) {
		// Tab names are cut to their first four characters, so "Export" becomes "Expo"; shorter
		// names are kept and null is passed as is.
		if (name != null) {
			name = name.substring(0, Math.min(4, name.length()));
		}

		GenericMprController controller = new GenericMprController(panel, name);
		controlPanel.addController(controller, name);
		controlPanel.revalidate();
		return controller;
	}

	@Override
	public void removePanelFromToolPanel(JComponent panel) {
		// The parent is repainted so the area the removed panel occupied is redrawn.
		controlPanel.remove(panel);
		controlPanel.revalidate();
		controlPanel.getParent().repaint();
	}

	@Override
	public void removePanelFromToolPanel(MprControlPanel.MprController controller) {
		if (controller!=null) {
			controlPanel.removeController(controller);
			controlPanel.revalidate();
			controlPanel.getParent().repaint();
		}
	}

	@Override
	public void propagateImageWindowParamChanged(MprImageWindowParam params,
			Event<?> event) {
		// Only MIP events are propagated, and only to the working panel's MIP params.
		if (event instanceof MipEvent)
			getWorkingPanel().getMipParams().copyParams( ((MipEvent) event).getParams() );
	}

	@Override
	public boolean isValid(DisplayedStudyList displayedStudies) {
		return true;
	}

	@Override
	public boolean isAvailableFromBrowser() {
		return true;
	}

	@Override
	public boolean isSliceMaximizable(WorkspaceMaximizableComponent slice) {
		return true;
	}

	@Override
	public boolean maximizeSlice(WorkspaceMaximizableComponent slice) {
		// A null slice restores the full layout. The result is always true, even when no component
		// matched.
		this.mainPanel.maximizeSlice(slice);
		this.mainPanel.doLayout();
		return true;
	}

	@Override
	public JComponent getImageSliceContainerPanel() {
		return mainPanel;
	}

	public MprImageWindowSlice getSliceByName(String name) {
		// Compares MPR ids exactly and case-sensitively, unlike the config's case-insensitive
		// param lookup; a blank name gives null.
		if(StringUtils.isNotBlank(name)) {
			for (MprImageWindowSlice slice : mprSlices) {
				if(name.equals(slice.getMprId())) {
					return slice;
				}
			}
		}
		return null;
	}

	public MprWorkspaceLayoutPanelParam getWorkspacePanelParamByName(String sliceName) {
		return param.getWorkspaceLayoutParamByName(sliceName);
	}

	public MprImageWindowSlice getSliceForExport() {
		// A named target that matches no slice gives null rather than the working panel.
		String targetSliceForExport = param.getTargetSliceForExport();
		MprImageWindowSlice slice;
		if(StringUtils.isNotBlank(targetSliceForExport)) {
			slice = getSliceByName(targetSliceForExport);
		} else {
			slice = getWorkingPanel();
		}
		return slice;
	}

	public Map<MprImageWindowSlice, List<SliceTrackerActor>> getSliceTrackerActorMap() {
		// Returns the workspace's own map, so changes by callers affect it.
		return sliceTrackerActorMap;
	}

	public Map<MprImageWindowSlice, Map<String, FocusPointTracker>> getFocusPointTrackerMap() {
		return focusPointTrackerMap;
	}

	/**
	 * Starts a parallel export. The source is the working panel or its master; the export target
	 * becomes the working panel, is swapped into view if hidden, and takes the source's reslice
	 * axes. Export actors are activated with the export focus point hidden, and the end event
	 * restores the export slice through cancelMprExport.
	 */
	public MprExport createNewParallelMprExport() {
		MprImageWindowSlice sourceSlice = getReconstructionSourcePanel();
		MprImageWindowSlice exportSlice = getSliceForExport();

		changeWorkingPanel(exportSlice);

		switchPanel(exportSlice);

		MprImageWindow viewer = (MprImageWindow) exportSlice.getImageSliceViewer();
		exportSlice.setVoxelResliceAxes(sourceSlice.getVoxelResliceAxes());
		// The export runs along the source slice's Z axis.
		MprExport mprExport = new MprExport(sourceSlice, exportSlice, sourceSlice.getVoxelResliceAxes().getZAxe());

		if (sourceSlice != null)
			mprExport.getParameters().adjustParam(sourceSlice);

		// By default, starts with the main focus point manager
		exportSlice.setFocusPointManager(viewer.getFocusPointManager());

		// activate true routes main focus changes to the export manager; hideFocusPoint true hides
		// the export focus point trackers, since this export starts on the main focus point
		// manager.
		updateSliceActors(sourceSlice, exportSlice, true, true);
		exportSlice.getFilter().getParam().setKeepPatientOrientation(true);

		mprExport.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				if (event instanceof MprExportEndEvent) {
					restoreReconstructionSliceOldReslices();
				}
			}
		});
		return mprExport;
	}

	
	// Replace the single main panel by the given slice, then notify the working panel change
	private void changeWorkingPanel(MprImageWindowSlice exportSlice) {
		// The swap happens only when there is exactly one main panel; with none or several,
		// mainPanels stays as is and only the event is fired. Example: mainPanels {Axial} with
		// export slice Export becomes {Export}.
		if (this.mainPanels.size() == 1) {
			MprImageWindowSlice originalWorkingPanel = getWorkingPanel();
			this.mainPanels.remove(originalWorkingPanel);
			this.mainPanels.add(exportSlice);
		}
		getEventProducer().fireEvent(new WorkingPanelChangedEvent(this, getWorkingPanel()));
	}

	public MprExport createNewRadialMprExport() {

		MprImageWindowSlice sourceSlice = getReconstructionSourcePanel();
		// This local param is a freshly built copy of the config and shadows the field.
		MprWorkspaceConfig param = (MprWorkspaceConfig) buildParam();
		MprWorkspaceLayoutMprSliceParam sliceParam = (MprWorkspaceLayoutMprSliceParam) getWorkspacePanelParamByName(sourceSlice.getMprId());
		// Search for the next slice (after the source one, export slice excluded) whose axis is displayed on the source slice, otherwise take the first slice
		MprImageWindowSlice intersectingSlice = null;
		int sourceSlicePosition= getPanelPosition(sourceSlice);
		if (sourceSlicePosition!=-1 && sourceSlicePosition < getPanels().size()-1) {
			for (int j=sourceSlicePosition + 1; j<getPanels().size(); j++) {
				MprImageWindowSlice panel = getPanels().get(j);
				// Discard export panel
				if(!panel.getMprId().equals(param.getTargetSliceForExport())) {
					MprWorkspaceLayoutMprSliceParam intersectingSliceParam = (MprWorkspaceLayoutMprSliceParam) param.getAllWorkspaceLayoutParams(MprWorkspaceLayoutPanelParam.PanelType.MPR).get(j);
					if(MprWorkspaceLayoutMprSliceParam.displayAxis(sliceParam, intersectingSliceParam)) {
						intersectingSlice = panel;
						break;
					}
				}
			}
		}
		// Falls back to the first panel when the source is last, unknown, or no later panel's axis
		// is shown on it.
		if (intersectingSlice==null)
			intersectingSlice = getPanels().get(0);
		VoxelResliceAxes newResliceAxes = new VoxelResliceAxes();
		VoxelResliceAxes resliceAxes = sourceSlice.getVoxelResliceAxes();
		VoxelResliceAxes intersectingResliceAxes = intersectingSlice.getVoxelResliceAxes();

		// The intersection line's direction, given in space coordinates, becomes a voxel-space
		// vector by mapping it and the origin through the source slice and subtracting the two.
		// That vector is the new X axis, the inverted source Z is Y, and their cross product gives
		// Z, so the export plane contains the source Z axis and turns around it along the
		// intersection line.
		Line2D<SpacePosition2D> intersection = resliceAxes.computeIntersection(intersectingResliceAxes);

		SpacePosition3D intersection3D = new SpacePosition3D(intersection.getDirection());

		VoxelPosition3D voxelOrigin = sourceSlice.computeVoxelPosition(new SpacePosition3D(0.0, 0.0, 0.0));
		VoxelPosition3D voxelXAxe = sourceSlice.computeVoxelPosition(intersection3D);
		voxelXAxe = voxelXAxe.minus(voxelOrigin);
		newResliceAxes.setXAxe(voxelXAxe.getNormalized());
		newResliceAxes.setYAxe(resliceAxes.getZAxe().getNormalized().invert());
		VoxelPosition3D voxelZAxe = voxelXAxe.crossProduct(resliceAxes.getZAxe()).getNormalized();
		newResliceAxes.setZAxe(voxelZAxe);
		// Take the slice for export
		MprImageWindowSlice exportSlice = getSliceForExport();
		// Change working panel accordingly
		changeWorkingPanel(exportSlice);

		switchPanel(exportSlice);

		MprFocusPointManager exportFPM = mprWindow.getFocusPointManager("export");
		// The export origin is the voxel under the centre of the source slice, for example (400,
		// 300) on an 800 by 600 slice with integer halving; the export focus point is moved there
		// first.
		ScreenPosition2D center = new ScreenPosition2D(sourceSlice.getWidth() / 2, sourceSlice.getHeight() / 2);
		exportFPM.setFocusPoint(sourceSlice.computeVoxelPosition(center));
		newResliceAxes.setOrigin(exportFPM.getFocusPoint());

		MprImageWindow viewer = (MprImageWindow) exportSlice.getImageSliceViewer();
		exportSlice.setVoxelResliceAxes(newResliceAxes);

		// Constrain export plane to slide along on source plane
		viewer.getFocusPointManager("export").setConstrainSlice(sourceSlice);

		MprExport mprExport = new MprExport(sourceSlice, exportSlice, resliceAxes.getZAxe());

		if (sourceSlice != null) mprExport.getParameters().adjustParam(sourceSlice);

		// By default, starts with the export focus point manager
		exportSlice.setFocusPointManager(viewer.getFocusPointManager("export"));

		// Unlike the parallel export, the export focus point trackers stay visible, because this
		// export runs on the export focus point manager.
		updateSliceActors(sourceSlice, exportSlice, true, false);
		exportSlice.getFilter().getParam().setKeepPatientOrientation(true);

		mprExport.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				if (event instanceof MprExportEndEvent) {
					restoreReconstructionSliceOldReslices();
				}
			}
		});
		return mprExport;

	}


	/**
	 * Does nothing without an export slice or a running export. Otherwise it unconstrains the
	 * export focus point and puts back the export slice's reslice axes and focus point from the
	 * window's default param. It then deactivates the export actors, hiding the export focus
	 * trackers, and, when the export slice stands in for another slice, swaps that slice back.
	 */
	public void cancelMprExport() {
		MprImageWindowSlice exportSlice = getSliceForExport();
		if (exportSlice==null)
			return;
		MprImageWindow viewer = (MprImageWindow) exportSlice.getImageSliceViewer();
		if (viewer!=null && viewer.getExportManager().getCurrentExport()!=null) {
			// Unconstrain export plane
			viewer.getFocusPointManager("export").setConstrainSlice(null);

			// Restore the original VoxelResliceAxes of the exportSlice from the default window param
			MprImageWindowParam viewerParam = viewer.getDefaultWindowParam();
			// The default window param is expected to hold an MprWorkspaceConfig with a param for
			// the export slice's id.
			MprWorkspaceConfig param = (MprWorkspaceConfig) viewerParam.getWorkspaceParam();
			MprImageWindowSliceParam mprParam = param.getMprSliceParam(exportSlice.getMprId());
			VoxelResliceAxes voxelResliceAxes = mprParam.getFilterParam().getVoxelResliceAxes();
			exportSlice.setVoxelResliceAxes(voxelResliceAxes);

			exportSlice.setFocusPoint(viewerParam.getFocusPoint(), false);
			exportSlice.refresh();

			MprImageWindowSlice sourceSlice = getReconstructionSourcePanel();
			updateSliceActors(sourceSlice, exportSlice, false, true);
			MprWorkspaceLayoutMprSliceParam exportParam = (MprWorkspaceLayoutMprSliceParam) getWorkspacePanelParamByName(exportSlice.getMprId());
			// After switchPanel swapped the export slice in, its node names the displaced slice,
			// which is switched back the same way.
			String substituteName = exportParam.getSubstituteName();
			if(substituteName!=null) {
				MprImageWindowSlice substituteSlice = getSliceByName(substituteName);
				changeWorkingPanel(substituteSlice);
				switchPanel(substituteSlice);
			}

		}

	}

	/**
	 * Acts only when the slice is hidden and names a substitute on screen. The hidden slice takes
	 * the substitute's MIP settings, the substitute is marked hidden with this slice as its own
	 * substitute, and the slice replaces it in the same parent, reusing its grid constraints.
	 * Example: hidden Export with substitute Coronal takes Coronal's cell; a later switchPanel on
	 * Coronal reverses it.
	 */
	protected void switchPanel(MprImageWindowSlice slice) {
		MprWorkspaceLayoutMprSliceParam sliceParam = (MprWorkspaceLayoutMprSliceParam) getWorkspacePanelParamByName(slice.getMprId());
		if(!sliceParam.isVisible() && sliceParam.getSubstituteName() !=null) {
			String substituteMprId = sliceParam.getSubstituteName();
			// This local currentSlice is the substitute on screen and shadows the field of the
			// same name.
			MprImageWindowSlice currentSlice = getSliceByName(substituteMprId);
			MprWorkspaceLayoutMprSliceParam substitueSliceParam = (MprWorkspaceLayoutMprSliceParam) getWorkspacePanelParamByName(currentSlice.getMprId());

			sliceParam.setMipMethod(substitueSliceParam.getMipMethod());
			sliceParam.setMipSize(substitueSliceParam.getMipSize());
			sliceParam.setFullMIP(substitueSliceParam.isFullMIPActive());
			slice.getFilter().getParam().getMipParams().copyParams(currentSlice.getFilter().getParam().getMipParams());

			substitueSliceParam.setVisible(false, slice.getMprId());
			Container container = currentSlice.getParent();
			// In a grid container the slice takes the constraints of the panel it replaces;
			// otherwise it is placed by the container's default handling.
			Object constraints = null;
			if(container.getLayout() instanceof GridBagLayout) {
				constraints = ((GridBagLayout) container.getLayout()).getConstraints(currentSlice);
			}
			container.remove(currentSlice);
			container.add(slice, constraints);
			sliceParam.setVisible(true);
		}
	}

	public MprImageWindowSlice getReconstructionSourcePanel() {
		// Without a keeper the working panel is the source; with one, its master slice is used
		// instead.
		MprImageWindowSlice slice = getWorkingPanel();
		MprSliceOrientationKeeper keeper = getOrientationKeeper(slice, false);
		if(keeper!=null) {
			slice = keeper.getMasterSlice();
		}
		return slice;
	}

	public void restoreReconstructionSliceOldReslices() {
		cancelMprExport();
	}

	/**
	 * Switches every slice's trackers between normal and export mode for the given source and
	 * export slices, and sets the visibility of the "export" focus point trackers from
	 * hideFocusPoint.
	 */
	public void updateSliceActors(MprImageWindowSlice currentSlice, MprImageWindowSlice exportSlice, boolean activate, boolean hideFocusPoint) {
		Map<MprImageWindowSlice, Map<String, FocusPointTracker>> map = getFocusPointTrackerMap();
		MprImageWindow viewer = exportSlice.getMprImageWindow();

		// While active, the main focus point manager drives the export one as its slave; null
		// unlinks them.
		viewer.getFocusPointManager("main").setSlave(activate ? viewer.getFocusPointManager("export") : null);

		for (MprImageWindowSlice slice : getPanels()) {
			List<SliceTrackerActor> trackers = getSliceTrackerActorMap().get(slice);
			for (SliceTrackerActor tracker : trackers) {
				// While active, trackers of the source slice also move the export slice.
				if (currentSlice!= null && tracker.getImageToTrack() == currentSlice) {
					tracker.setSlaveSlice(activate ? exportSlice : null);
				}
				// Trackers of the export slice show only while active.
				if (currentSlice!= null && tracker.getImageToTrack() == exportSlice) {
					tracker.setVisible(activate);
				}
				// Disallow the modification of the slice orientation
				MprWorkspaceLayoutPanelParam trackedConfig = getWorkspacePanelParamByName(tracker.getImageToTrack().getMprId());
				boolean orientationLocked = trackedConfig instanceof MprWorkspaceLayoutMprSliceParam && !((MprWorkspaceLayoutMprSliceParam) trackedConfig).unlockOrientation();
				// Dragging needs an unlocked tracked slice and one of these: the tracker is on the
				// source slice, it doesn't track the export slice, or no export is active.
				// Example: during an export, an export-slice tracker on a slice other than the
				// source is fixed.
				tracker.setDraggable(!orientationLocked && (slice == currentSlice || tracker.getImageToTrack() != exportSlice || !activate));
			}
			// Only the "export" focus tracker is toggled. Exceptions are caught inside the loop
			// and logged, so one failing slice doesn't stop the others.
			try{
				Map<String, FocusPointTracker> sliceTrackers = map.get(slice);
				if (sliceTrackers != null) {
					FocusPointTracker focusPointTracker = sliceTrackers.get("export");
					if (focusPointTracker != null) {
						focusPointTracker.setVisible(!hideFocusPoint);
					}
				}
			}catch(Exception e){
				LOGGER.error("fail to updateSliceActors : {}",e);
			}
		}
	}

	@Override
	public boolean isReconstructionEnabledOnWorkingPanel() {
		// Uses currentSlice, not the working panel. The result is false with no current slice, no
		// MPR node, or an export slice.
		boolean reconstructionEnabled = false;
		if(currentSlice!=null) {
			MprWorkspaceLayoutMprSliceParam params = getWorkspacePanelLayoutParams(currentSlice);
			if(params != null) {
				reconstructionEnabled = !params.isUsedForExport();
			}
		}
		return reconstructionEnabled;
	}

	@Override
	public void initAxeListeners(IEventListener axesEventListener) {
		// Walks the layout tree of workspaceLayout and registers the listener on every MPR slice
		// whose node asks for axis changes; containers and splits are searched recursively, and a
		// null listener or node adds nothing.
		for (MprWorkspaceLayoutPanelParam param : workspaceLayout.getMprWorkspaceLayoutParams()) {
			initAxeListeners(axesEventListener , param);
		}
	}

	private void initAxeListeners(IEventListener axesEventListener, MprWorkspaceLayoutPanelParam param) {
		if(axesEventListener != null && param != null) {
				switch (param.getPanelType()) {
				case MPR:
					MprWorkspaceLayoutMprSliceParam mprSliceParam = (MprWorkspaceLayoutMprSliceParam)param;
					if(mprSliceParam.isListenAxeChange()) {
						MprImageWindowSlice panel = getMprImageWindowSlice(mprSliceParam.getName());
						if(panel!=null) {
							panel.getEventProducer().addEventListener(axesEventListener);
						}
					}
					break;
				case CONTAINER:
					MprWorkspaceLayoutContainerPanelParam containerParam = (MprWorkspaceLayoutContainerPanelParam)param;
					for (MprWorkspaceLayoutPanelParam p : containerParam.getPanelParams()) {
						initAxeListeners(axesEventListener, p);
					}
					break;
				case SPLIT:
					MprWorkspaceLayoutSplitPanelParam split = (MprWorkspaceLayoutSplitPanelParam)param;
					for (MprWorkspaceLayoutPanelParam p : split.getFirstPanelParams()) {
						initAxeListeners(axesEventListener, p);
					}
					for (MprWorkspaceLayoutPanelParam p : split.getSecondPanelParams()) {
						initAxeListeners(axesEventListener, p);
					}
					break;
				default:
					break;
				}
		}
	}
	
	@Override
	public boolean isLockAxesSet() {
		return param.isLockAxesSet();
	}
	
	@Override
	public boolean isShowAxesSet() {
		return param.isShowAxesSet();
	}

	@Override
	public void eventReceived(Event<?> event) {
		// Only axis parameter events matter; setShowAxes and activateRotationAdjustment fire them.
		if(event instanceof MprImageWindowParam.MprWorkspaceParam.AxisParameterChangedEvent) {
			updateAxes();
		}
	}
	
	/**
	 * Applies the global lock to constrained trackers. A tracker is shown only when axes are shown
	 * and neither its slice nor the tracked slice is the export target; with no export target,
	 * equals(null) is false and only the show flag counts.
	 */
	private void updateAxes() {
		for (MprImageWindowSlice slice : sliceTrackerActorMap.keySet()) {
			List<SliceTrackerActor> trackerList = sliceTrackerActorMap.get(slice);
			for (SliceTrackerActor tracker : trackerList) {
				if(tracker instanceof ConstrainedSliceTrackerActor) {
					((ConstrainedSliceTrackerActor)tracker).setRotationLock(param.isLockAxesSet(), false);
				}
				tracker.setVisible(param.isShowAxesSet() && !slice.getMprId().equals(workspaceLayout.targetSliceForExport) && !tracker.getImageToTrack().getMprId().equals(workspaceLayout.targetSliceForExport));
			}
			slice.refresh();
		}
	}
	
	@Override
	public void setLockAxes(boolean lockAxes) {
		param.setLockAxes(lockAxes);
	}
	
	@Override
	public void setShowAxes(boolean showAxes) {
		param.setShowAxes(showAxes);
	}	


	@Override
	public void activateRotationAdjustment(boolean rotationAdjustmentMode) {
		// Toggles every rotation actor, then fires an axis event through the config's producer,
		// the event that eventReceived answers with updateAxes.
		rotationAdjustmentModeActive = rotationAdjustmentMode;
		for (MprImageWindowSlice slice : this.mprSlices) {
			SliceActorList actorList = slice.getActorsList();
			for (ISliceActor actor : actorList.getActors()) {
				if (actor instanceof SliceRotationActor) {
					((SliceRotationActor)actor).setActive(rotationAdjustmentMode);
				}
			}
		}
		param.eventProducer.fireEvent(param.new AxisParameterChangedEvent(param));
	}

	public void onMprWindowResized() {
		// Hidden windows and widths of 100 pixels or less are ignored. Landscape means height over
		// width below 1: 1920 by 1080 gives 0.5625 and a horizontal layout, while 800 by 1200
		// gives 1.5 and a vertical one.
		if(!mprWindow.isVisible() ) {
			return;
		}
		Dimension size = mprWindow.getSize();
		if(size.getWidth()>100) {
			// Compute screen ratio
			boolean horizontal = ((size.getHeight()/size.getWidth())<1);
			setLayoutOrientation(horizontal);
		}
	}

	private void setLayoutOrientation(boolean horizontal) {
		// The first call always applies because horizontalLayout starts null. Later calls apply
		// only on a change, so two landscape resizes in a row relayout once.
		if(horizontalLayout == null || horizontal != horizontalLayout) {
			this.mainPanel.setLayoutOrientation(horizontal);
			horizontalLayout = horizontal;
		}
	}
	
	@Override
	public Icon getIcon() {
		return ImageIconManager.getInstance().retrieveIconFromName(getIconFileName());
	}

	@Override
	public void onFirstFusionDecompressionFinished() {
		super.onFirstFusionDecompressionFinished();
		// For full-MIP slices, picks the filter that matches the fusion source (the main filter
		// for CT, the fusion filter for PT and FUSION) and forces whole-body maximum MIP with Y
		// pixel spacing. Rotation precomputation starts for any slice that asks for it, whatever
		// its source.
		for (MprImageWindowSlice slice : this.mprSlices) {
			MprWorkspaceLayoutMprSliceParam sliceConfig = getWorkspacePanelLayoutParams(slice);
			if(sliceConfig.isFullMIPActive()) {
				MprImageWindowSliceFilter filter;
				switch (sliceConfig.getFusionDataSource()) {
				case CT:
					filter = slice.getFilter();
					break;
				case PT:
				case FUSION:
					filter = slice.getFusionFilter();
					break;
				default:
					filter = slice.getFilter();
					break;
				}
				if(filter!=null) {
					filter.getParam().getMipParams().setWholeBody(true);
					filter.getParam().getMipParams().setMipMethod(MipMethod.MIP_MAXIMUM);
					filter.getParam().setPixelSpacingPolicy(MprImageWindowSliceFilterParam.PixelSpacingComputation.Y);
				}
			}
			
			if (sliceConfig.isPrecomputeRotationSet()) {
				for (ISliceActor actor : slice.getActorsList().getActors()) {
					if (actor instanceof MprHorizontalRotationActor) {
						((MprHorizontalRotationActor) actor).startPrecomputation();
					}
				}
			}
		}
	}

	@Override
	public KeyStroke getDefaultSwitchAccelerator() {
		return workspaceLayout.getDefaultSwitchKeyStroke();
	}

	@Override
	public KeyStroke getDefaultOpenAccelerator() {
		return workspaceLayout.getDefaultOpenKeyStroke();
	}

	@Override
	public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow) {
		// Delegates to the layout, whose method builds a new MprWindowPropagationStrategy unless a
		// layout subclass overrides it.
		return workspaceLayout.getPropagationStrategy(mprWindow);
	}

	public MprWorkspaceGeneric createNewWorkspace() {
		// The new workspace shares this layout object rather than a copy and takes the group name;
		// it has no window until setMprWindow.
		MprWorkspaceGeneric workspace = new MprWorkspaceGeneric(workspaceLayout);
		workspace.groupName = this.groupName;
		return workspace;
	}
	
	public void updateCurrentSlice() {
		setCurrentSlice(getWorkingPanel());
	}
	
	@Override
	public String toString() {
		// Shows "-" when the layout has no name.
		return "MprWorkspaceGeneric - layout: " + (workspaceLayout.name != null ? workspaceLayout.name : "-");
	}

	public MprWorkspaceLayout getWorkspaceLayout() {
		return this.workspaceLayout;
	}

	@Override
	public List<VrtImageSlice> getActiveVrtSlices() {
		return vrtSlices;
	}
	
	/**
	 * Per-slice flags, filled in onFirstDecompressionFinished; the getters below return false for
	 * slices never set.
	 */
	public void setDisplayRefLinesEverywhere(ImageSlice is, boolean value) {
		this.workspaceDisplayRefLinesEverywhere.put(is, new Boolean(value));
	}
	
	public void setRemoveAllRefLines(ImageSlice is, boolean value) {
		this.workspaceRemoveAllRefLines.put(is, new Boolean(value));
	}
	
	public boolean getDisplayRefLinesEverywhere(ImageSlice is) {
		Boolean workspaceDisplayRefLinesEverywhereObj = this.workspaceDisplayRefLinesEverywhere.get(is);
		if (workspaceDisplayRefLinesEverywhereObj != null) {
			return workspaceDisplayRefLinesEverywhereObj.booleanValue();
		} else {
			return false;
		}
	}
	
	public boolean getRemoveAllRefLines(ImageSlice is) {
		Boolean workspaceRemoveAllRefLinesObj = this.workspaceRemoveAllRefLines.get(is);
		if (workspaceRemoveAllRefLinesObj != null) {
			return workspaceRemoveAllRefLinesObj.booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Layout ids for which containsNative reports true.
	 */
	private static final String[] MPR_LAYOUTS_TO_ENABLE_SMALL_STUDY = {"Native", "4ViewsNative"};

	@Override
	public boolean containsNative() {
		// Matching against the workspace id is exact and case-sensitive.
		return Stream.of(MPR_LAYOUTS_TO_ENABLE_SMALL_STUDY).anyMatch(x->x.equals(getId()));
	}

}
