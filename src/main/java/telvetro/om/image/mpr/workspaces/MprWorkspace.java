package telvetro.om.image.mpr.workspaces;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.workspaces.generic.MprControlPanel;

/**
 * A layout of the MPR window: the slices it shows, its tool panel, its parameters and the axes
 * settings. The workspaces manager keeps one current workspace per MPR window.
 */
public interface MprWorkspace extends OrthoWindowLayout {

	/**
	 * Producer of the workspace events, such as WorkingPanelChangedEvent.
	 */
	public IEventProducer getEventProducer();

	/**
	 * Attaches the workspace to the window whose main panel it fills.
	 */
	public void setMprWindow(MprImageWindow mprWindow);

	/**
	 * Lays the workspace out in the window after it became the current one.
	 */
	public void show();

	/**
	 * Called when the workspace stops being the current one.
	 */
	public void hide();

	/**
	 * Ids under which this workspace can be asked for.
	 */
	public List<String> getIds();

	/**
	 * Together with the two accelerators below, this describes how the workspace is offered to the
	 * user. The interface sets no null rule for them.
	 */
	public Icon getIcon();

	public KeyStroke getDefaultSwitchAccelerator();

	public KeyStroke getDefaultOpenAccelerator();

	/**
	 * Actions of this workspace, added to the window's actions.
	 */
	public List<Action> getActions();

	/**
	 * Every MPR slice shown by the workspace.
	 */
	public List<? extends MprImageWindowSlice> getPanels();

	/**
	 * getPanels is typed with a wildcard, so callers cannot add to its list. This list is typed
	 * MprImageWindowSlice.
	 */
	public List<MprImageWindowSlice> getMprImageWindowSlices();

	/**
	 * The slice the tools (MIP, reconstruction) work on, or null.
	 */
	public MprImageWindowSlice getWorkingPanel();

	/**
	 * Id of the current slice, or null.
	 */
	public String getCurrentSliceId();

	public JComponent getImageSliceContainerPanel();

	public MprControlPanel getControlPanel();

	/**
	 * Both overloads return the controller that removePanelFromToolPanel(MprController) takes to
	 * remove the panel again.
	 */
	public MprControlPanel.MprController addPanelToToolPanel(JComponent panel);

	public MprControlPanel.MprController addPanelToToolPanel(JComponent panel, String title);

	public void removePanelFromToolPanel(JComponent panel);

	public void removePanelFromToolPanel(MprControlPanel.MprController controller);

	public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel);

	public void buildPopupMenu(JComponent menu, MprImageWindowSlice slice, MouseEvent me);

	/**
	 * Tells whether the slice is shown on the given corner of the workspace; null when the
	 * workspace does not know.
	 */
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner);

	public boolean isFilteringEnable();

	/**
	 * Unlike getParam, this takes the window, so the defaults can depend on the window they are
	 * built for.
	 */
	public MprImageWindowParam.MprWorkspaceParam getDefaultParam(MprImageWindow window);

	public MprImageWindowParam.MprWorkspaceParam getParam();

	public void setParam(MprImageWindowParam.MprWorkspaceParam workspaceParam);

	/**
	 * Builds the parameters of the workspace as they are now.
	 */
	public MprImageWindowParam.MprWorkspaceParam buildParam();

	/**
	 * Writes the workspace settings (MIP) into the window parameters to save.
	 */
	public void updateImageWindowParams(ImageWindowParam params);

	/**
	 * Three ways to read the workspace back from window parameters. The second also takes the
	 * study the parameters belong to.
	 */
	public void updateFromImageWindowParam(ImageWindowParam params);

	public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam params);

	public void updateCurrentFromImageWindowParam(ImageWindowParam params);

	/**
	 * Applies to this workspace a change of parameters made in another MPR window.
	 */
	public void propagateImageWindowParamChanged(MprImageWindowParam params, Event<?> event);

	public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow);

	public void initAxeListeners(IEventListener axesEventListener);

	public void onFirstDecompressionFinished();

	public void onFirstFusionDecompressionFinished();

	public void setLockAxes(boolean lockAxes);

	public void setShowAxes(boolean showAxes);

	public boolean isLockAxesSet();

	public boolean isShowAxesSet();

	public boolean isRotationAdjustmentActive();

	public void activateRotationAdjustment(boolean rotationAdjustmentMode);

	public boolean isMprSliceIdVisible();

	/**
	 * This is the setter paired with isMprSliceIdVisible. Implementations must override it with
	 * this exact spelling.
	 */
	public void setMprSliceIdVissible(boolean isVisible);

	public void cleanMemory();
}
