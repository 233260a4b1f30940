/*
 * Builds the full action set for an MPR image window: mouse tools, MPR-specific slice and volume
 * commands, print and DICOM export, comparison toggles, presets, extension-supplied buttons and
 * grouped menus. The constructor sets the toggle reevaluation delay, then creates a popup menu
 * holding a mouse configuration panel, then registers every action in one long ordered pass
 * through the inherited addAction, addActions, removeAction and getAction helpers. Order matters
 * inside that pass: default ROI mouse actions are replaced right after the shared mouse actions
 * are added, and regroupment menus near the end gather already-registered actions by id. The
 * nested base classes tie each action to its MprImageWindow, and the small nested print and export
 * actions gate themselves on application properties.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.ComparisonToggleAction;
import lorratec.awt.actions.ConfigureToolbarsAction;
import lorratec.awt.actions.RegroupmentActionGroup;
import lorratec.awt.actions.ToggleAction;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.awt.mouseconfiguration.MouseConfigurationGenericComponents;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.ArrangeViewersAction;
import lorratec.entity.tmr.actions.ChangeDisplayOptionsAction;
import lorratec.entity.tmr.actions.DisplayExternalLogToolAction;
import lorratec.entity.tmr.actions.ExitAllDocumentsAction;
import lorratec.entity.tmr.actions.ExportAllRTStructAction;
import lorratec.entity.tmr.actions.FastLaunchAction;
import lorratec.entity.tmr.actions.MaximizeAndRestoreAction;
import lorratec.entity.tmr.actions.OnlineInfoAction;
import lorratec.entity.tmr.actions.ShowFilmerAction;
import lorratec.entity.tmr.actions.ShowLogWindowAction;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.AbstractButtonExtension;
import lorratec.extention.ButtonExtension;
import lorratec.extention.ExtensionManager;
import lorratec.fullReport.gui.EnterFullReportAction;
import lorratec.fullReport.gui.ManageFullReportTemplatesAction;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.tmr.ShareThisViewerAction;
import lorratec.measure.tmr.actions.LoadMeasureManagementAction;
import lorratec.measure.tmr.actions.ShowHideMeasuresAction;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.actions.DisplayMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplayNotesWindowAction;
import lorratec.om.DicomSendDestinationAction;
import lorratec.om.hangingprotocol.action.ManageHangingProtocolSequenceAction;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.MouseActionGroup;
import lorratec.om.image.MouseActions;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.slice.group.CBPresetActionGroup;
import lorratec.om.image.action.slice.group.ColorLookupPresetActionGroup;
import lorratec.om.image.action.slice.group.FilteringPresetActionGroup;
import lorratec.om.image.action.slice.impl.AddLayersFromAction;
import lorratec.om.image.action.slice.impl.AutoContrastAction;
import lorratec.om.image.action.slice.impl.AutoCubicVoxelsAction;
import lorratec.om.image.action.slice.impl.ChooseFilteringKernelAction;
import lorratec.om.image.action.slice.impl.CompareWithHistoryAction;
import lorratec.om.image.action.slice.impl.ComparisonAction;
import lorratec.om.image.action.slice.impl.ConfigurePopupMenuAction;
import lorratec.om.image.action.slice.impl.CopySliceImageToClipboardAction;
import lorratec.om.image.action.slice.impl.DicomInfoAction;
import lorratec.om.image.action.slice.impl.DisplayMainBrowserAction;
import lorratec.om.image.action.slice.impl.DownAction;
import lorratec.om.image.action.slice.impl.EditCBPresetsAction;
import lorratec.om.image.action.slice.impl.EditColorLookupAction;
import lorratec.om.image.action.slice.impl.EditDisplayAction;
import lorratec.om.image.action.slice.impl.EditReferenceGridPreferencesAction;
import lorratec.om.image.action.slice.impl.ExchangeViewersPositionAction;
import lorratec.om.image.action.slice.impl.ExitAction;
import lorratec.om.image.action.slice.impl.ExitAllAction;
import lorratec.om.image.action.slice.impl.FreezeViewerSyncAction;
import lorratec.om.image.action.slice.impl.HelpAboutAction;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.action.slice.impl.InitLayersAction;
import lorratec.om.image.action.slice.impl.InvertColorsAction;
import lorratec.om.image.action.slice.impl.ManageDosesAction;
import lorratec.om.image.action.slice.impl.ManageLayersAction;
import lorratec.om.image.action.slice.impl.ManageObjectsAction;
import lorratec.om.image.action.slice.impl.ManagePlansAction;
import lorratec.om.image.action.slice.impl.MaximizeOnOneScreenAction;
import lorratec.om.image.action.slice.impl.ModifyShortcutsActions;
import lorratec.om.image.action.slice.impl.PromoteComparisonAlgorithmAction;
import lorratec.om.image.action.slice.impl.RecoverLastTool;
import lorratec.om.image.action.slice.impl.ReportAndExit;
import lorratec.om.image.action.slice.impl.RestoreAction;
import lorratec.om.image.action.slice.impl.SendDicomAction;
import lorratec.om.image.action.slice.impl.ShowMinMaxCB;
import lorratec.om.image.action.slice.impl.ShowReferenceGridAction;
import lorratec.om.image.action.slice.impl.ShowSaturation;
import lorratec.om.image.action.slice.impl.ShowSharedContrast;
import lorratec.om.image.action.slice.impl.ShowTextAction;
import lorratec.om.image.action.slice.impl.ShowToolbarAction;
import lorratec.om.image.action.slice.impl.ShowToolbarAndMenuAction;
import lorratec.om.image.action.slice.impl.ShowToolbarInfoAndMenuAction;
import lorratec.om.image.action.slice.impl.StartReport;
import lorratec.om.image.action.slice.impl.SynchronizeWithBedPositionAction;
import lorratec.om.image.action.slice.impl.ToolsDeleteAllAction;
import lorratec.om.image.action.slice.impl.UpAction;
import lorratec.om.image.action.slice.impl.ViewerMinimizeAction;
import lorratec.om.image.action.slice.impl.ViewerToFrontAction;
import lorratec.om.image.action.slice.impl.mammo.NextCBPresetAction;
import lorratec.om.image.action.slice.impl.mammo.PreviousCBPresetAction;
import lorratec.om.image.action.slice.impl.mammo.TADAllSlicesAction;
import lorratec.om.image.action.slice.impl.mammo.TADSharedViewersAction;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.action.study.group.MoveToScreenActionGroup;
import lorratec.om.image.action.window.impl.ComparisonManagerStatusAction;
import lorratec.om.image.action.window.impl.NegativeWinscribeReportAction;
import lorratec.om.image.action.window.impl.PositiveWinscribeReportAction;
import lorratec.om.image.action.window.impl.ReferenceLinesEverywhere;
import lorratec.om.image.action.window.impl.ShowSharedZoom;
import lorratec.om.image.freezeworkspace.FreezeWorkspaceAction;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.fusion.ChangeFusionTransparencyActionGroup;
import lorratec.om.image.layer.quicktext.CustomSequenceGeneratorAddPresetAction;
import lorratec.om.image.layer.quicktext.QuickLabelGeneratorAction;
import lorratec.om.image.layer.quicktext.QuickLabelGeneratorActionsGroup;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorCustom;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorSpecial;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorX;
import lorratec.om.image.layer.roi.ActionObjectMeasureMprCircleROI;
import lorratec.om.image.layer.roi.ActionObjectMeasureMprPolygonalROI;
import lorratec.om.image.layer.roi.ActionObjectMeasureMprRectangleROI;
import lorratec.om.image.layer.roi.ROISelectValueTypeActionsGroup;
import lorratec.om.image.layer.shortaxis.ShortAxisSelectValueTypeActionsGroup;
import lorratec.om.image.oneclickcompare.OneClickCompareSwitchAction;
import lorratec.om.image.previewer.PreviewFrameActions;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.suv.actions.SUVAddToMeasureMgtAction;
import lorratec.om.image.suv.actions.SUVApplyMinMaxAction;
import lorratec.om.image.suv.actions.SUVEditAction;
import lorratec.om.image.suv.actions.SUVShowMinMaxAction;
import lorratec.om.image.suv.actions.SUVTypeActionGroup;
import lorratec.om.image.trackingDiagram.TrackingDiagramActionsGroup;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetApplyActionGroup;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetSaveAction;
import lorratec.om.image.zeroclickcompare.ZeroClickCompareSwitchAction;
import lorratec.util.Language;

import telvetro.om.image.mpr.actions.CubicVoxelsAction;
import telvetro.om.image.mpr.actions.MprChangeNextPhaseAction;
import telvetro.om.image.mpr.actions.MprChangePreviousPhaseAction;
import telvetro.om.image.mpr.actions.MprCreateRTStructContinuousAction;
import telvetro.om.image.mpr.actions.MprCreateRTStructPolygonalAction;
import telvetro.om.image.mpr.actions.MprDisplaySliceIdAction;
import telvetro.om.image.mpr.actions.MprDisplaySliceToolbarAction;
import telvetro.om.image.mpr.actions.MprFilmerAction;
import telvetro.om.image.mpr.actions.MprInvertImageStackAction;
import telvetro.om.image.mpr.actions.MprLockAxesAction;
import telvetro.om.image.mpr.actions.MprMaximizeSliceAction;
import telvetro.om.image.mpr.actions.MprMipAllAction;
import telvetro.om.image.mpr.actions.MprPatientCoordinatesAction;
import telvetro.om.image.mpr.actions.MprRotatingMipAction;
import telvetro.om.image.mpr.actions.MprRotationModeAction;
import telvetro.om.image.mpr.actions.MprShowAxesAction;
import telvetro.om.image.mpr.actions.MprZoom100Action;
import telvetro.om.image.mpr.vrt.actions.VrtDisplayOnlyOverlaysAction;
import telvetro.om.image.mpr.vrt.actions.VrtFocusOnAllOverlaysAction;
import telvetro.om.image.mpr.vrt.actions.VrtFocusOnNextOverlayAction;
import telvetro.om.image.mpr.vrt.actions.VrtFocusOnPreviousOverlayAction;

/**
 * List of the differents actions for the reference viewer. <BR>
 */
public class MprImageWindowActions extends ImageSliceViewerActions
{
	/**
	 * Property key for the MPR shortcut set, passed both to ModifyShortcutsActions and to
	 * addCustomAccelerators, so shortcuts edited through that action and those loaded later use
	 * the same key.
	 */
	private final static String MPR_SHORTCUTS_PROPERTY_NAME = "mpr.shortcuts";
	/**
	 * Used by addActions to log extension actions that fail to register and to trace each
	 * ButtonExtension as it loads.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * The mouse configuration panel
	 */
	private MouseConfigurationGenericComponents panel;

	/**
	 *  Popup menu holding the mouse configuration panel
	 */
	private JPopupMenu newMenu ;
				
	/**
	 * Builds the action list for one MPR window; the panel and popup menu must exist before
	 * addActions runs because the mouse action groups receive the menu.
	 */
	public MprImageWindowActions (MprImageWindow referenceViewer)
	{
		// adjust toggle button reevaluation delay to 300 milliseconds
		setReevaluationTimerDelay(300);
		
		// Runs before addActions because each MouseActionGroup created there is handed newMenu;
		// reversing the two calls would give those groups a null menu.
		initMouseConfigurator(referenceViewer);

		addActions(referenceViewer);
	}

	/**
	 * Add the MouseConfigurator component
	 * @param mprImageWindow
	 */
	private void initMouseConfigurator(MprImageWindow mprImageWindow)
	{
		// Creation of JPopupMenu to have MouseListener inside the viewer
		// The goal is to have the shortcuts inside the viewer
		if (newMenu == null) 
		{
			// The null checks on both fields make this method a no-op on a second call, so the
			// menu and panel are built once per actions object.
			newMenu = new JPopupMenu();
		}
		
		// The panel receives the popup menu, and the menu then holds the panel, so shortcut
		// handling reaches the viewer through the menu's listeners as the comments above describe.
		if (panel == null) 
		{
			// so, the mouse bar wasn't builded
			panel = new MouseConfigurationGenericComponents(mprImageWindow, false, newMenu);

			// add the panel to get the shortcuts
			newMenu.add(panel);
		}
	}

	/**
	 * Registers every action for the window in a fixed order: shared mouse actions first, then MPR
	 * replacements, single commands, preset groups, extension actions and finally regroupment
	 * menus that refer back to earlier registrations by id.
	 */
	private void addActions(MprImageWindow imageWindow)
	{
		// Add all actions common for all viewer versions. Must be first to override the modified mouse action with ROI
		MouseActions.addMouseActions(this, imageWindow);
		
		// Mouse action groups
		MouseToolsManager.ToolSides[] sides = MouseToolsManager.ToolSides.values();
		// One MouseActionGroup is created for every ToolSides value, and all of them share the
		// single popup menu built in initMouseConfigurator.
		for (MouseToolsManager.ToolSides side : sides) 
		{
			addAction(new MouseActionGroup(imageWindow, side, newMenu));
		}
		
		// custom mouse actions
		removeAction(getAction("MeasureCircleROILeft"));
		// Each default ROI action registered by MouseActions is looked up by id, removed, then
		// replaced by an action built from the MPR-specific ROI tool; this only works because
		// MouseActions.addMouseActions has already run. The ROI regroupment near the end looks
		// these ids up again and sees whatever is registered under them after this swap.
		addAction(ImageWindowMouseAction.createFromTool(imageWindow, new ActionObjectMeasureMprCircleROI()));
		
		removeAction(getAction("MeasureRectangleROILeft"));
		addAction(ImageWindowMouseAction.createFromTool(imageWindow, new ActionObjectMeasureMprRectangleROI()));
		
		removeAction(getAction("MeasurePolyROILeft"));
		addAction(ImageWindowMouseAction.createFromTool(imageWindow, new ActionObjectMeasureMprPolygonalROI()));
		
		// fast launcher
		addAction(new FastLaunchAction(imageWindow,this));
		
		// invert slices
		addAction(new MprInvertImageStackAction(imageWindow));
		
		// Send to dicom
		addAction(new SendDicomAction(imageWindow));
				
		// Export to dicom
		addAction(new ExportDicomAction(imageWindow));

		// Delete all graphic elements
		addAction(new ToolsDeleteAllAction(imageWindow));
		
		// Get the last tool used
		addAction(new RecoverLastTool(imageWindow));
		
		// Print and preview print
		addAction(new PrintAction(imageWindow));
		addAction(new PrintPreviewAction(imageWindow));

		// Toolbars displays 
		addAction(new ShowToolbarAction(imageWindow));
		addAction(new ShowToolbarAndMenuAction(imageWindow));
		addAction(new ShowToolbarInfoAndMenuAction(imageWindow));

		// RT export
		addAction(new MprCreateRTStructContinuousAction(imageWindow));
		addAction(new MprCreateRTStructPolygonalAction(imageWindow));
		addAction(new ManageObjectsAction(imageWindow));
		addAction(new ManagePlansAction(imageWindow));
		addAction(new ManageDosesAction(imageWindow));
		
		// Layers
		addAction(new ManageLayersAction(imageWindow));
		
		// Arrange viewers
		addAction(new ArrangeViewersAction());
		
		// Default actions
		addAction(new ExchangeViewersPositionAction(imageWindow));
		
		addAction(new UpAction(imageWindow));
		addAction(new DownAction(imageWindow));
		
		addAction(new EditColorLookupAction(imageWindow));
		addAction(new EditCBPresetsAction(imageWindow));
		addAction(new NextCBPresetAction(imageWindow));
		addAction(new PreviousCBPresetAction(imageWindow));
		
		addAction(new StartReport(imageWindow));
		
		addAction(new ExitAction(imageWindow));
		addAction(new ExitAllAction(imageWindow));
		addAction(new ExitAllDocumentsAction());
		addAction(new ReportAndExit(imageWindow));
		addAction(new DisplayMainBrowserAction(imageWindow));
		addAction(new ShareThisViewerAction(imageWindow));
		addAction(new PreviewFramesManager.ShowLastPreviewerAction());
		
		addAction(new ShowSharedContrast(imageWindow));
		addAction(new ShowSharedZoom(imageWindow));
		addAction(new FreezeViewerSyncAction(imageWindow));
	
		addAction(new NegativeWinscribeReportAction(imageWindow));
		addAction(new PositiveWinscribeReportAction(imageWindow));
		addAction(new ExportAllRTStructAction(imageWindow));
		addAction(new CubicVoxelsAction(imageWindow));
		addAction(new MprFilmerAction(imageWindow));
		addAction(new ShowFilmerAction());
		
		addAction(new ReferenceLinesEverywhere(imageWindow));
		addAction(new RestoreAction(imageWindow));
		
		addAction(new UserDisplayPresetSaveAction(imageWindow));
		
		addAction(new ShowTextAction(imageWindow));
		addAction(new ShowReferenceGridAction(imageWindow));
		addAction(new EditReferenceGridPreferencesAction(imageWindow));
		addAction(new CompareWithHistoryAction(imageWindow));
		
		// The zero-click and one-click compare switches are registered only when tmr.isTmrGP() is
		// false.
		if (!tmr.isTmrGP())
		{
			addAction(new ZeroClickCompareSwitchAction(imageWindow));
			addAction(new OneClickCompareSwitchAction(imageWindow));
		}
		
		addAction(new InvertColorsAction(imageWindow));
		addAction(new AutoContrastAction(imageWindow));
		addAction(new ShowSaturation(imageWindow));
		addAction(new ShowMinMaxCB(imageWindow));
		addAction(new SUVShowMinMaxAction(imageWindow));
		addAction(new AutoCubicVoxelsAction(imageWindow));
		// The anonymous provider reads imageWindow.mainToolbar each time getToolbar is called, so
		// the configure action works on the toolbar the window holds at that moment rather than
		// one captured here.
		addAction(new ConfigureToolbarsAction(new ConfigureToolbarsAction.IToolbarProvider() {
				public ActionsToolbar getToolbar() {
					return imageWindow.mainToolbar;
				}}));

		addAction(new MprDisplaySliceToolbarAction(imageWindow));
		

		addAction(new MaximizeAndRestoreAction(imageWindow));
		addAction(new MprZoom100Action(imageWindow));
		
		addAction(new ChangeDisplayOptionsAction(imageWindow));
		
		// Shares the same property key that addCustomAccelerators reads back.
		addAction(new ModifyShortcutsActions(imageWindow,MPR_SHORTCUTS_PROPERTY_NAME));
		
		addAction(new EditDisplayAction(imageWindow));
		
		addAction(new MaximizeOnOneScreenAction(imageWindow));
		
		addAction(new MprShowAxesAction(imageWindow));
		addAction(new MprLockAxesAction(imageWindow));
		addAction(new MprRotationModeAction(imageWindow));
		addAction(new MprMaximizeSliceAction(imageWindow));
		addAction(new MprRotatingMipAction(imageWindow));
		addAction(new MprMipAllAction(imageWindow));
		
			// Vrt
			addAction(new VrtDisplayOnlyOverlaysAction(imageWindow));
			addAction(new VrtFocusOnAllOverlaysAction(imageWindow));
			addAction(new VrtFocusOnNextOverlayAction(imageWindow));
			addAction(new VrtFocusOnPreviousOverlayAction(imageWindow));
		
		addAction(new MprChangeNextPhaseAction(imageWindow));
		addAction(new MprChangePreviousPhaseAction(imageWindow));
		addAction(new MprPatientCoordinatesAction(imageWindow));
		
		// layers
		addAction(new InitLayersAction(imageWindow,StudyLayerList.LayerCategory.OBJECTS));
		addAction(new InitLayersAction(imageWindow,StudyLayerList.LayerCategory.PLANES));
		// The TEXTS layer initializer exists only when the RT capability is on; OBJECTS and PLANES
		// are always added.
		if (Capabilities.isRT())
		{
			addAction(new InitLayersAction(imageWindow,StudyLayerList.LayerCategory.TEXTS));
		}
		addAction(new AddLayersFromAction(imageWindow));
		
		addAction(new DicomInfoAction(imageWindow));

		addAction(new HelpAboutAction(imageWindow));
		
		addAction(new SilentCompareWithHistoryAction(imageWindow));
		
		addAction(new ManageFullReportTemplatesAction(imageWindow));

		// Pattern used for several groups below: the group itself is registered, then its member
		// actions are registered too through addActions, so both the group and each member sit in
		// this action list.
		MoveToScreenActionGroup moveToScreenActionGroup = new MoveToScreenActionGroup(imageWindow);
		addAction(moveToScreenActionGroup);
		addActions(moveToScreenActionGroup.getActions());
		
		addAction(new ConfigurePopupMenuAction(imageWindow, this, "viewerPopupActions"));
		
		addAction(new CopySliceImageToClipboardAction(imageWindow, null));
		
		CBPresetActionGroup presetActionGroup = new CBPresetActionGroup(imageWindow);
		addAction(presetActionGroup);
		addActions(presetActionGroup.getActions());
		
		FilteringPresetActionGroup filterings = new FilteringPresetActionGroup(imageWindow);
		addAction(filterings);
		addActions(filterings.getActions());
		
		ColorLookupPresetActionGroup lookupPresetActionGroup = new ColorLookupPresetActionGroup(imageWindow);
		addAction(lookupPresetActionGroup);
		addActions(lookupPresetActionGroup.getActions());
		
		addAction(new ChooseFilteringKernelAction(imageWindow));
		addAction(new ManageHangingProtocolSequenceAction(imageWindow));
		
		// Preview frame scroll action
		addAction(new PreviewFrameActions.ScrollRightAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollRightEndAction(null));
		addAction(new PreviewFrameActions.ScrollLeftAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollLeftEndAction(null));
		
		// Three TAD toggles are registered: all slices, shared viewers for this window (false),
		// and shared viewers across all viewers (true).
		ToggleAction tadAll = new TADAllSlicesAction(imageWindow, false);
		addAction(tadAll);
		
		ToggleAction tadShared = new TADSharedViewersAction(imageWindow, false);
		addAction(tadShared);
		
		ImageSliceViewerToggleAction tadSharedGlobal = new TADSharedViewersAction(imageWindow, true);
		addAction(tadSharedGlobal);
		
		// Only two of the three toggles go into the ToggleActionsGroup: tadAll plus whichever
		// shared variant matches the window's comparison setting. For example, when
		// isComparisonButtonActivateAllViewers() is true the pair is {tadAll, tadSharedGlobal},
		// and tadShared stays registered but outside the group.
		ToggleAction linked = (imageWindow.isComparisonButtonActivateAllViewers()) ? tadSharedGlobal : tadShared;
		
		ToggleAction[] tad = {tadAll, linked};
		
		new ToggleActionsGroup(tad);
		
		// Comparison
		addAction(new ComparisonToggleAction(imageWindow));
		addAction(new ComparisonAction(imageWindow));
		addAction(new PromoteComparisonAlgorithmAction(imageWindow));
		// The comparison manager status action is added only when the application runs in dev
		// mode.
		if (thisLorratecApplication.isDevModeEnabled())
			addAction(new ComparisonManagerStatusAction(imageWindow));
		addAction(new SynchronizeWithBedPositionAction(imageWindow));
		
		// Send to dicom
		DicomSendPresetManager dspm = DicomSendPresetManager.getPresetManager();
		// One DicomSendDestinationAction is registered per preset returned by the preset manager;
		// an empty preset list adds none, and the generic SendDicomAction registered earlier is
		// still present.
		Info[] ds = dspm.getPresetList();
		for(Info d : ds) {
			addAction(new DicomSendDestinationAction(imageWindow, null, d));
		}

		addLabelActions(imageWindow);
		
		// Volume detection actions
		addActions(imageWindow.getVolumeDetectionManager().getActions());
		
		// Notes window
		addAction(new DisplayNotesWindowAction(new DicomStudyViewerDocumentProvider(imageWindow), imageWindow));
		addAction(new DisplayMessagesWindowAction(new DicomStudyViewerDocumentProvider(imageWindow), imageWindow));
		addAction(new EnterFullReportAction(new DicomStudyViewerDocumentProvider(imageWindow), imageWindow));
		
		UserDisplayPresetApplyActionGroup displayButtonActionGroup = new UserDisplayPresetApplyActionGroup(imageWindow);
		addAction(displayButtonActionGroup);
		addActions(displayButtonActionGroup.getActions());

		addAction(new FreezeWorkspaceAction(imageWindow));
		addAction(new FreezeWorkspaceAction.FreezeWorkspaceResetAction(imageWindow));
	
		addAction(new SUVApplyMinMaxAction(imageWindow));
		
		addAction(new LoadMeasureManagementAction(imageWindow));
		addAction(new ShowHideMeasuresAction(imageWindow));
		
		addAction(new MprDisplaySliceIdAction(imageWindow));

		addAction(new ViewerToFrontAction());
		addAction(new ViewerMinimizeAction());
		
		addActions(MeasureTrackerClientUtilities.getViewerActions(imageWindow));
		
		// Each extension action is added inside its own try block catching Throwable, so one
		// failing action is logged with its class and the loop goes on to the rest.
		Vector<Action> exts = AbstractButtonExtension.getActions(imageWindow);
		
		for (int i = 0;i < exts.size(); i++)
		{
			Action action = exts.elementAt(i);
			
			try
			{
				addAction(action);
			}
			catch(Throwable t)
			{
				LOGGER.error("Exception in ImageWindow extension : " + action.getClass(),t);
			}
		}
		
		// Every ButtonExtension is asked for an action for this window; a null result is skipped.
		// Unlike the loop above, an exception thrown here is not caught.
		for (Extension extension : ExtensionManager.getExtensions())
		{
			if (extension instanceof ButtonExtension)
			{
				LOGGER.info("Loading extension action '" + extension + "'");
				Action action = ((ButtonExtension)extension).getAction(imageWindow);
				if (action != null)
				{
					addAction(action);
				}
			}
		}
		
		// The log window, online info and external log tool actions need a BorneGUI reference
		// frame, so they are added only when the application's reference frame is one.
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)
		{
			addAction(new ShowLogWindowAction((BorneGUI)thisLorratecApplication.getReferenceFrame()));
			addAction(new OnlineInfoAction((BorneGUI)thisLorratecApplication.getReferenceFrame()));
			addAction(new DisplayExternalLogToolAction((BorneGUI)thisLorratecApplication.getReferenceFrame()));
		}
		
		// Only the members of the fusion transparency group are registered, not the group itself.
		addActions(new ChangeFusionTransparencyActionGroup(imageWindow).getActions());
		
		ActionGroup selectSaxMode = new ShortAxisSelectValueTypeActionsGroup(imageWindow);
		addAction(selectSaxMode);
		addActions(selectSaxMode.getActions());
		
		// The anonymous subclass overrides isValid so the short-axis menu is offered only when
		// tmr.isTmrHE() is true; the group is registered first and then filled with the
		// ShortAxisLeft action by id plus the value-type selection group.
		RegroupmentActionGroup saxGroup = new RegroupmentActionGroup("saxGroup", 
				Language.translate("Short axis"), imageWindow)
		{
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean isValid() 
			{
				return tmr.isTmrHE();
			}
		};
		addAction(saxGroup);
		saxGroup.addActionById(this, "ShortAxisLeft");
		saxGroup.addAction(selectSaxMode);

		ActionGroup selectROIMode = new ROISelectValueTypeActionsGroup(imageWindow);
		addAction(selectROIMode);
		addActions(selectROIMode.getActions());
		
		// Gathers the three ROI ids, which after the earlier swap point at the MPR ROI actions,
		// together with the ROI value-type selection group.
		RegroupmentActionGroup roiGroup = new RegroupmentActionGroup("ROIGroup", "ROI", imageWindow);
		addAction(roiGroup);
		roiGroup.addActionById(this, "MeasureCircleROILeft");
		roiGroup.addActionById(this, "MeasureRectangleROILeft");
		roiGroup.addActionById(this, "MeasurePolyROILeft");
		roiGroup.addAction(selectROIMode);
		
		// The RT menu and its nested RTStruct submenu are built only with the RT capability. The
		// RTStruct group is not registered on its own; it is reachable only as a member of the RT
		// group.
		if (Capabilities.isRT())
		{
			RegroupmentActionGroup rtGroup = new RegroupmentActionGroup("RTGroup", "RT", imageWindow);
			addAction(rtGroup);
			rtGroup.addActionById(this, "ManageLayers");
			rtGroup.addActionById(this, "ManageObjects");
			rtGroup.addActionById(this, "ManageDoses");
			rtGroup.addActionById(this, "ManagePlans");
			rtGroup.addActionById(this, "DosePointerLeft");
			RegroupmentActionGroup rtStructGroup = new RegroupmentActionGroup("RTStructGroup", "RTStruct", imageWindow);
			rtStructGroup.addActionById(this, "CreateRTStructContinuousAction");
			rtStructGroup.addActionById(this, "CreateRTStructPolygonalAction");
			rtStructGroup.addActionById(this, "ExportRTSTRUCT");
			rtGroup.addAction(rtStructGroup);
		}
		
		// Two quick label generator groups are built, the first with true and the second with
		// false; both are registered with their members and later nested in the Quick text menu.
		ActionGroup generatorsGroupAuto = new QuickLabelGeneratorActionsGroup(imageWindow, true);
		addAction(generatorsGroupAuto);
		addActions(generatorsGroupAuto.getActions());

		ActionGroup generatorsGroupManual = new QuickLabelGeneratorActionsGroup(imageWindow, false);
		addAction(generatorsGroupManual);
		addActions(generatorsGroupManual.getActions());
		
		ActionGroup trackingGroup = new TrackingDiagramActionsGroup(imageWindow);
		addAction(trackingGroup);
		addActions(trackingGroup.getActions());

		// The Quick text menu is registered before it is filled, and the drawing tools menu below
		// refers to it by the id QuickLabelGroup, so this registration has to come first.
		RegroupmentActionGroup quickLabelGroup = new RegroupmentActionGroup("QuickLabelGroup", 
				Language.translate("Quick text"), imageWindow);
		addAction(quickLabelGroup);
		
		quickLabelGroup.addAction(generatorsGroupAuto);
		quickLabelGroup.addAction(generatorsGroupManual);
		quickLabelGroup.addAction(new QuickLabelGeneratorAction(imageWindow, new QuickLabelSequenceGeneratorX(), false));
		quickLabelGroup.addAction(new QuickLabelGeneratorAction(imageWindow, new QuickLabelSequenceGeneratorCustom(), false));
		quickLabelGroup.addAction(new CustomSequenceGeneratorAddPresetAction(imageWindow));
		// Special Generator
		boolean isSpecialMode = thisLorratecApplication.getBooleanProperty("isSpecialMode", false);
		if (isSpecialMode)
			quickLabelGroup.addAction(new QuickLabelGeneratorAction(imageWindow, new QuickLabelSequenceGeneratorSpecial(), false));
		
		addAction(trackingGroup);
		
		// The SUV edit action, SUV type group and add-to-measure action are registered
		// individually, then collected under the SUV 3D menu together with the
		// AddSUVToMeasureTracker id.
		Action suvEditAction = new SUVEditAction(imageWindow);
		addAction(suvEditAction);
		SUVTypeActionGroup suvTypeActionGroup = new SUVTypeActionGroup(imageWindow);
		addAction(suvTypeActionGroup);
		addActions(suvTypeActionGroup.getActions());

		
		Action addSuvToMstMgt = new SUVAddToMeasureMgtAction(imageWindow);
		addAction(addSuvToMstMgt);
		
		RegroupmentActionGroup suvGroup = new RegroupmentActionGroup("SUVGroup", "SUV 3D", imageWindow);
		addAction(suvGroup);
		suvGroup.addAction(suvEditAction);
		suvGroup.addAction(suvTypeActionGroup);
		suvGroup.addAction(addSuvToMstMgt);
		suvGroup.addActionById(this, "AddSUVToMeasureTracker");

		// Unlike most menus above, the drawing tools group is filled by id first and registered at
		// the end.
		RegroupmentActionGroup drawingTools = new RegroupmentActionGroup("DrawingGroup", 
				Language.translate("Drawing tools"), imageWindow);
		
		drawingTools.addActionById(this, "QuickLabelGroup");
		drawingTools.addActionById(this, "DrawContinuousLeft");
		drawingTools.addActionById(this, "DrawPolyLeft");
		drawingTools.addActionById(this, "ToolsLineLeft");
		drawingTools.addActionById(this, "ToolsInfiniteLineLeft");
		drawingTools.addActionById(this, "ToolsSegmentLeft");
		
		drawingTools.addActionById(this, "ToolsPerpendicularLineLeft");
		drawingTools.addActionById(this, "ToolsHorizontalOrVerticalLineLeft");
		
		drawingTools.addActionById(this, "ToolsRectangleLeft");
		drawingTools.addActionById(this, "ToolsCircleLeft");
		drawingTools.addActionById(this, "ToolsEllipseLeft");
		drawingTools.addActionById(this, "RightAngleLeft");
		drawingTools.addActionById(this, "ToolsPointerLeft");
		drawingTools.addActionById(this, "ToolsLabelLeft");
		addAction(drawingTools);
		
		// Collects the display preset save action and the preset apply group by id into one menu.
		RegroupmentActionGroup displayMacro = new RegroupmentActionGroup("DisplayMacro",
				Language.translate("Display macro"), imageWindow);
		displayMacro.addActionById(this, "DisplayPresetSaveAction");
		displayMacro.addActionById(this, "DisplayPresetApplyActionGroup");
		addAction(displayMacro);

		// Collects display toggles and reference grid settings by id; the ids come from actions
		// registered earlier in this method or by the shared mouse and extension actions.
		RegroupmentActionGroup displayOptions = new RegroupmentActionGroup("DisplayOptions",
				Language.translate("Display options"), imageWindow);
		displayOptions.addActionById(this, "ShowText");
		
		displayOptions.addActionById(this, "ShowSaturation");
		displayOptions.addActionById(this, "ShowMinMaxCB");
		displayOptions.addActionById(this, "ShowMinMaxSUV");
		displayOptions.addActionById(this, "ShowClut");
		
		displayOptions.addActionById(this, "ShowSharedContrast");
		displayOptions.addActionById(this, "ShowSharedZoom");
		displayOptions.addActionById(this, "LiveNavigationInComparison");
		
		displayOptions.addActionById(this, "ShowReferenceGrid");
		displayOptions.addActionById(this, "EditReferenceGridPreferences");
		displayOptions.addActionById(this, "ShowToolbar");
		addAction(displayOptions);

	}
	
	/**
	 * Common accessor for actions that belong to an MPR window; both nested base classes below
	 * implement it and return the window passed to their constructor.
	 */
	public interface IMprImageWindowAction
	{

		ImageSliceViewer getMprImageWindow();
		
	}

	/**
	 * Base for plain MPR window actions; the three-argument constructor uses the icon file
	 * action.gif, the four-argument one takes the icon explicitly.
	 */
	public static abstract class MprImageWindowAction extends Action implements IMprImageWindowAction
	{
		
		/**
		 * Protected, so subclasses may use the window directly as well as through
		 * getMprImageWindow.
		 */
		protected MprImageWindow imageWindow;

		public MprImageWindowAction(MprImageWindow imageWindow, String id, String name) 
		{
			super(id, name, "action.gif");

			this.imageWindow = imageWindow;
		}

		public MprImageWindowAction(MprImageWindow imageWindow, String id, String name, String iconFile) 
		{
			super(id, name, iconFile);

			this.imageWindow = imageWindow;
		}
		
		public MprImageWindow getMprImageWindow() {
			return imageWindow;
		}
		
	}
	
	/**
	 * Toggle counterpart of MprImageWindowAction with the same constructors and default icon.
	 */
	public static abstract class MprImageWindowToggleAction extends ToggleAction implements IMprImageWindowAction
	{
		
		/**
		 * Private here, unlike the plain action base, so subclasses reach the window only through
		 * getMprImageWindow.
		 */
		private MprImageWindow imageWindow;

		public MprImageWindowToggleAction(MprImageWindow imageWindow, String id, String name) 
		{
			super(id, name, "action.gif");

			this.imageWindow = imageWindow;
		}

		public MprImageWindowToggleAction(MprImageWindow imageWindow, String id, String name, String iconFile) 
		{
			super(id, name, iconFile);

			this.imageWindow = imageWindow;
		}
		
		public MprImageWindow getMprImageWindow() {
			return imageWindow;
		}
		
	}

	/**
	 * Loads user accelerators from the mpr.shortcuts property and applies them through the
	 * inherited overload taking that property's value.
	 */
	public void addCustomAccelerators()
	{
		addCustomAccelerators(thisLorratecApplication.getProperties(MPR_SHORTCUTS_PROPERTY_NAME));
	}
	
	/**
	 * Prints the MPR window; shown only when the printPermission property equals yes.
	 */
	static class PrintAction extends MprImageWindowAction
	{
		public PrintAction(MprImageWindow iw)
		{
			super(iw, "Print", Language.translate("Paper (Print on)"), "print_32.png");
			
			// Uses the platform menu shortcut key with P, for example Ctrl+P on Windows and
			// Command+P on macOS.
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent event) 
		{
			getMprImageWindow().print();
		}
		
		public boolean isValid()
		{
			// compareTo returning zero means the property value is exactly the string yes.
			return thisLorratecApplication.getProperties("printPermission").compareTo("yes") == 0;
		}

	}
	
	/**
	 * Opens the print preview of the MPR window.
	 */
	static class PrintPreviewAction extends MprImageWindowAction
	{
		public PrintPreviewAction(MprImageWindow iw)
		{
			super(iw, "PrintPreview", Language.translate("Paper (Preview)"), "print-preview_32.png");
		}

		public void actionPerformed(ActionEvent event) 
		{
			getMprImageWindow().printPreview();
		}
		
		public boolean isValid()
		{
			// Reads printPermission as a boolean with false as default, so preview is hidden when
			// the property is missing.
			return thisLorratecApplication.getBooleanProperty("printPermission", false);
		}

	}

	/**
	 * Starts the window's export-as flow to write the images as DICOM.
	 */
	private static class ExportDicomAction extends MprImageWindowAction {
		
		public ExportDicomAction(MprImageWindow iw) {
			super(iw, "DicomExport", Language.translate("Export in DICOM") + " ...", "exportdcm_32.png");
			
			// Bound to the E key with no modifier.
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
		}

		public void actionPerformed(ActionEvent event) 
		{
			getMprImageWindow().doFileExportAs();
		}
		
		public boolean isValid()
		{
			// Shown only when the exportPermission property equals yes exactly.
			return thisLorratecApplication.getProperties("exportPermission").compareTo("yes") == 0;
		}
		
		/**
		 * Validity and enabling are separate: the action can be shown yet stay disabled until the
		 * window reports that decompression has finished.
		 */
		public boolean isActionEnabled() {
      return getMprImageWindow().isDecompressionFinished();
    }
	}

	/**
	 * Asks the mouse configuration panel to refresh its tool selections after the viewer changed
	 * them; the panel always exists here since the constructor builds it.
	 */
	public void updateMouseConfigPossibilities() {
		panel.updateToolsSelectionsAfterChangesFromViewer();		
	}
}
