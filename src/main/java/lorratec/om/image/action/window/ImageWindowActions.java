/*
 * Builds the complete set of actions for an ImageWindow viewer on top of the slice-viewer actions
 * set up by the superclass constructor. The constructor first builds a popup menu holding a
 * mouse-configuration panel. It then runs addActions, which hands plain actions, action groups and
 * the members of those groups to the inherited addAction and addActions methods. Later in
 * addActions, RegroupmentActionGroups are built from id strings of actions added earlier, so the
 * order of calls matters. After addActions returns, the constructor adds one action per DICOM send
 * preset and one per printer and print-layout pair. Several actions are only added when a runtime
 * flag, property, capability or product mode allows it.
 */
package lorratec.om.image.action.window;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.RegroupmentActionGroup;
import lorratec.awt.actions.ToggleAction;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.awt.mouseconfiguration.MouseConfigurationGenericComponents;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.ArrangeViewersAction;
import lorratec.entity.tmr.actions.ChangeDisplayOptionsAction;
import lorratec.entity.tmr.actions.CreateRTStructContinuousAction;
import lorratec.entity.tmr.actions.CreateRTStructPolygonalAction;
import lorratec.entity.tmr.actions.DisplayExternalLogToolAction;
import lorratec.entity.tmr.actions.ExitAllDocumentsAction;
import lorratec.entity.tmr.actions.ExportAllRTStructAction;
import lorratec.entity.tmr.actions.FastLaunchAction;
import lorratec.entity.tmr.actions.MaximizeAndRestoreAction;
import lorratec.entity.tmr.actions.OnlineInfoAction;
import lorratec.entity.tmr.actions.SendSystemInfoToHelpDeskAction;
import lorratec.entity.tmr.actions.ShowFilmerAction;
import lorratec.entity.tmr.actions.ShowLogWindowAction;
import lorratec.entity.tmr.tmr;
import lorratec.extention.AbstractButtonExtension;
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
import lorratec.om.image.ImageWindow;
import lorratec.om.image.Info;
import lorratec.om.image.MouseActionGroup;
import lorratec.om.image.MouseActions;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.VideocastActions;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.slice.group.CBPresetActionGroup;
import lorratec.om.image.action.slice.group.ColorLookupPresetActionGroup;
import lorratec.om.image.action.slice.group.FilteringPresetActionGroup;
import lorratec.om.image.action.slice.impl.AddLayersFromAction;
import lorratec.om.image.action.slice.impl.AutoContrastAction;
import lorratec.om.image.action.slice.impl.AutoContrastWholeSeriesAction;
import lorratec.om.image.action.slice.impl.AutoCubicVoxelsAction;
import lorratec.om.image.action.slice.impl.ChangeCurrentStudyAction;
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
import lorratec.om.image.action.slice.impl.FullScreenAction;
import lorratec.om.image.action.slice.impl.HelpAboutAction;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.slice.impl.InterpolateImagesAction;
import lorratec.om.image.action.slice.impl.InvertColorsAction;
import lorratec.om.image.action.slice.impl.ManageDVHAction;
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
import lorratec.om.image.action.slice.impl.ShowClutAction;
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
import lorratec.om.image.action.slice.impl.mammo.PerfectViewAction;
import lorratec.om.image.action.slice.impl.mammo.PreviousCBPresetAction;
import lorratec.om.image.action.slice.impl.mammo.TADAllSlicesAction;
import lorratec.om.image.action.slice.impl.mammo.TADSelectedOnlyAction;
import lorratec.om.image.action.slice.impl.mammo.TADSharedViewersAction;
import lorratec.om.image.action.slice.impl.mammo.TADSliceOnlyAction;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.action.study.group.MoveToScreenActionGroup;
import lorratec.om.image.action.window.group.MatrixActionGroup;
import lorratec.om.image.action.window.group.NewOrthoViewerActionGroup;
import lorratec.om.image.action.window.group.mammo.SpecificHPActionGroup;
import lorratec.om.image.action.window.impl.AntiClockRotationAction;
import lorratec.om.image.action.window.impl.ChangeDemographicsAction;
import lorratec.om.image.action.window.impl.ClearSelectionAction;
import lorratec.om.image.action.window.impl.ClockRotationAction;
import lorratec.om.image.action.window.impl.CloneViewerButCBAction;
import lorratec.om.image.action.window.impl.ComparisonManagerStatusAction;
import lorratec.om.image.action.window.impl.ConvertToGrayAction;
import lorratec.om.image.action.window.impl.CubicVoxelsAction;
import lorratec.om.image.action.window.impl.DeleteUnselectedAction;
import lorratec.om.image.action.window.impl.DicomPrintAction;
import lorratec.om.image.action.window.impl.DicomPrintPredefinedAction;
import lorratec.om.image.action.window.impl.DisplayOnlineSUVAction;
import lorratec.om.image.action.window.impl.EditCalibrationAction;
import lorratec.om.image.action.window.impl.EndAction;
import lorratec.om.image.action.window.impl.FileDeleteAction;
import lorratec.om.image.action.window.impl.FileExportAsAction;
import lorratec.om.image.action.window.impl.FileSaveAction;
import lorratec.om.image.action.window.impl.FileSaveAsAction;
import lorratec.om.image.action.window.impl.ForwardAction;
import lorratec.om.image.action.window.impl.HistogramAction;
import lorratec.om.image.action.window.impl.HomeAction;
import lorratec.om.image.action.window.impl.HorizFlipAction;
import lorratec.om.image.action.window.impl.InvertImageStackAction;
import lorratec.om.image.action.window.impl.InvertSelectionAction;
import lorratec.om.image.action.window.impl.NegativeWinscribeReportAction;
import lorratec.om.image.action.window.impl.NewCineViewerAction;
import lorratec.om.image.action.window.impl.NewOrthoViewerDefaultAction;
import lorratec.om.image.action.window.impl.NewViewerAction;
import lorratec.om.image.action.window.impl.OptimizeDisplayOnScreenAction;
import lorratec.om.image.action.window.impl.PageDownAction;
import lorratec.om.image.action.window.impl.PageUpAction;
import lorratec.om.image.action.window.impl.PositiveWinscribeReportAction;
import lorratec.om.image.action.window.impl.PrintAction;
import lorratec.om.image.action.window.impl.PrintAllAction;
import lorratec.om.image.action.window.impl.PrintPreviewAction;
import lorratec.om.image.action.window.impl.PublishAction;
import lorratec.om.image.action.window.impl.RecalibrateRealSizeAction;
import lorratec.om.image.action.window.impl.ReferenceLinesEverywhere;
import lorratec.om.image.action.window.impl.RisInfoAction;
import lorratec.om.image.action.window.impl.SaveLayersAction;
import lorratec.om.image.action.window.impl.SelectAllAction;
import lorratec.om.image.action.window.impl.SelectMarginsAction;
import lorratec.om.image.action.window.impl.ShowContinuousDisplay;
import lorratec.om.image.action.window.impl.ShowFilter;
import lorratec.om.image.action.window.impl.ShowSelectedOnly;
import lorratec.om.image.action.window.impl.ShowSharedZoom;
import lorratec.om.image.action.window.impl.StartStitchingAction;
import lorratec.om.image.action.window.impl.ToolsApplicationDomainToggle;
import lorratec.om.image.action.window.impl.ToolsBurnAction;
import lorratec.om.image.action.window.impl.VertFlipAction;
import lorratec.om.image.action.window.impl.Zoom100Action;
import lorratec.om.image.action.window.impl.mammo.BiggerMatrixAction;
import lorratec.om.image.action.window.impl.mammo.ClosePartAction;
import lorratec.om.image.action.window.impl.mammo.NextExamAction;
import lorratec.om.image.action.window.impl.mammo.NextFilteringAction;
import lorratec.om.image.action.window.impl.mammo.NextHPAction;
import lorratec.om.image.action.window.impl.mammo.NextPartAction;
import lorratec.om.image.action.window.impl.mammo.NextPatientAction;
import lorratec.om.image.action.window.impl.mammo.NextStudyAction;
import lorratec.om.image.action.window.impl.mammo.PreviousExamAction;
import lorratec.om.image.action.window.impl.mammo.PreviousHPAction;
import lorratec.om.image.action.window.impl.mammo.PreviousPartAction;
import lorratec.om.image.action.window.impl.mammo.PreviousPatientAction;
import lorratec.om.image.action.window.impl.mammo.PreviousStudyAction;
import lorratec.om.image.action.window.impl.mammo.RealSizeAllAction;
import lorratec.om.image.action.window.impl.mammo.SmallerMatrixAction;
import lorratec.om.image.action.window.impl.mammo.SwapMammoImagesAction;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.action.FilmerAction;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;
import lorratec.om.image.freezeworkspace.FreezeWorkspaceAction;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.fusion.ChangeFusionTransparencyActionGroup;
import lorratec.om.image.layer.quicktext.CustomSequenceGeneratorAddPresetAction;
import lorratec.om.image.layer.quicktext.QuickLabelGeneratorAction;
import lorratec.om.image.layer.quicktext.QuickLabelGeneratorActionsGroup;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorCustom;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorSpecial;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceGeneratorX;
import lorratec.om.image.layer.roi.ROISelectValueTypeActionsGroup;
import lorratec.om.image.layer.shortaxis.ShortAxisSelectValueTypeActionsGroup;
import lorratec.om.image.oneclickcompare.OneClickCompareSwitchAction;
import lorratec.om.image.previewer.PreviewFrameActions;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.suv.actions.SUVShowMinMaxAction;
import lorratec.om.image.trackingDiagram.TrackingDiagramActionsGroup;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetApplyActionGroup;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetSaveAction;
import lorratec.om.image.zeroclickcompare.ZeroClickCompareSwitchAction;
import lorratec.util.Language;

/**
 * Extends the slice-viewer action set with window-level actions such as file, print, navigation,
 * layout, comparison, measure groups and extension actions, all bound to one ImageWindow.
 */
public class ImageWindowActions extends ImageSliceViewerActions {

	/**
	 * Used only in addActions, to log a failure when adding an action supplied by an extension.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Assigned once inside addActions during construction and exposed through
	 * getMatrixActionGroup; its member actions are also passed to addActions.
	 */
	private MatrixActionGroup matrixActionGroup;
	/**
	 * Assigned once inside addActions during construction and exposed through
	 * getPresetActionGroup; like the matrix group, both the group and its member actions are
	 * passed on.
	 */
	private CBPresetActionGroup presetActionGroup;

	/** Panel used to construct the mouse configuration dialog. */
	private JPanel panel;
	/** Menu used to construct the mouse configuration dialog . */
	private JPopupMenu newMenu;

	public ImageWindowActions(ImageWindow referenceViewer) {
		super(referenceViewer);

		// Must run before addActions, because addActions passes newMenu to every MouseActionGroup;
		// if the order were swapped, those groups would receive a null menu.
		initMouseConfigurator(referenceViewer);

		addActions(referenceViewer);

		// Adds one DicomSendDestinationAction per preset returned by the send preset manager, each
		// built with a null second argument; an empty preset list adds none.
		DicomSendPresetManager dspm = DicomSendPresetManager.getPresetManager();

		Info[] ds = dspm.getPresetList();
		for (Info d : ds) {
			this.addAction(new DicomSendDestinationAction(referenceViewer, null, d));
		}

		// Both lists are read once up front so that the nested loops below can pair every printer
		// with every layout.
		List<Info> printers = DicomPrinterPresetManager.getPresetManager().getAllPreset();
		List<Info> printLayouts = DicomPrintLayoutPresetManager.getPresetManager().getAllPreset();

		// Adds one DicomPrintPredefinedAction per printer and layout combination, for example 2
		// printers and 3 layouts give 6 actions; if either list is empty, none are added.
		for (Info printerEntry : printers) {
			// The cast assumes every printer preset entry is a DicomPrinterInfo; any other Info
			// subtype would throw ClassCastException and abort construction.
			DicomPrinterInfo printer = (DicomPrinterInfo) printerEntry;
			for (Info printLayout : printLayouts) {
				// Same assumption for layouts: each entry must be a DicomPrintLayoutInfo, or the
				// cast throws.
				DicomPrintLayoutInfo layout = (DicomPrintLayoutInfo) printLayout;

				addAction(new DicomPrintPredefinedAction(referenceViewer, printer, layout));
			}
		}
	}

	/**
	 * initializing popup menu for mouse configuration
	 */
	private void initMouseConfigurator(final ImageWindow imageWindow) {
		// Each field is only created when it is still null, so a repeated call keeps the existing
		// menu and panel instead of nesting a second panel.
		if (newMenu == null)
			newMenu = new JPopupMenu();
		if (panel == null) {
			// The panel is given the menu it is then added to, so the panel and the popup refer to
			// each other; newMenu must exist before this line, which the check above ensures.
			panel = new MouseConfigurationGenericComponents(imageWindow, false, newMenu);
			newMenu.add(panel);
		}
	}

	/**
	 * @return the matrixActionGroup
	 */
	public MatrixActionGroup getMatrixActionGroup() {
		// Non-null once the constructor has finished, since addActions assigns it unconditionally.
		return matrixActionGroup;
	}

	/**
	 * @return the presetAction 
	 */
	public CBPresetActionGroup getPresetActionGroup() {
		// Like the matrix group, assigned unconditionally in addActions, so it is non-null after
		// construction.
		return presetActionGroup;
	}

	/**
	 * Add specific actions for ImageWindow
	 */
	private void addActions(ImageWindow iw) {

		addAction(new LoadMeasureManagementAction(iw));
		addAction(new ShowHideMeasuresAction(iw));

		// FastLaunchAction is the only action here that receives this action set as well as the
		// window.
		addAction(new FastLaunchAction(iw, this));

		addAction(new FileSaveAction(iw));

		addAction(new SaveLayersAction(iw));

		addAction(new FileSaveAsAction(iw));

		addAction(new FileExportAsAction(iw));
		addAction(new SendDicomAction(iw));

		addAction(new RestoreAction(iw));

		addAction(new UserDisplayPresetSaveAction(iw));

		addAction(new FileDeleteAction(iw));

		addAction(new ForwardAction(iw));

		addAction(new PrintPreviewAction(iw));
		addAction(new PrintAction(iw));

		addAction(new PrintAllAction(iw));

		addAction(new ChangeDemographicsAction(iw));

		// ShowFilmerAction, ExitAllDocumentsAction and ArrangeViewersAction take no window and are
		// not tied to this viewer.
		addAction(new ShowFilmerAction());
		addAction(new DicomPrintAction(iw));

		addAction(new PublishAction(iw));

		addAction(new StartReport(iw));
		addAction(new ExitAction(iw));
		addAction(new ExitAllAction(iw));
		addAction(new ExitAllDocumentsAction());
		addAction(new ReportAndExit(iw));

		addAction(new NewViewerAction(iw));
		addAction(new FreezeViewerSyncAction(iw));
		addAction(new NegativeWinscribeReportAction(iw));
		addAction(new PositiveWinscribeReportAction(iw));
		addAction(new NewOrthoViewerDefaultAction(iw));
		// The ortho-viewer group is added itself and then each of its member actions is added
		// individually; the same group-then-members pattern repeats below for the matrix, screen,
		// preset, filtering, lookup, hanging-protocol, display-preset and ROI groups.
		NewOrthoViewerActionGroup newOrthoViewerActionGroup = new NewOrthoViewerActionGroup(iw);
		addAction(newOrthoViewerActionGroup);
		addActions(newOrthoViewerActionGroup.getActions());
		addAction(new NewCineViewerAction(iw));
		addAction(new PreviewFramesManager.ShowLastPreviewerAction());
		addAction(new PreviousExamAction(iw));
		addAction(new NextExamAction(iw));
		addAction(new PreviousStudyAction(iw));
		addAction(new NextStudyAction(iw));
		addAction(new PreviousPatientAction(iw));
		addAction(new NextPatientAction(iw));

		addAction(new DicomInfoAction(iw));
		addAction(new RecalibrateRealSizeAction(iw));
		addAction(new Zoom100Action(iw));
		addAction(new RealSizeAllAction(iw));

		addAction(new RisInfoAction(iw));
		addAction(new DisplayMainBrowserAction(iw));
		addAction(new ShareThisViewerAction(iw));

		addAction(new ArrangeViewersAction());
		addAction(new ExchangeViewersPositionAction(iw));

		addAction(new EditColorLookupAction(iw));
		addAction(new ChooseFilteringKernelAction(iw));
		addAction(new NextFilteringAction(iw));
		addAction(new EditCBPresetsAction(iw));

		addAction(new NextCBPresetAction(iw));
		addAction(new PreviousCBPresetAction(iw));
		addAction(new NextHPAction(iw));
		addAction(new PreviousHPAction(iw));
		addAction(new SwapMammoImagesAction(iw));
		addAction(new NextPartAction(iw));
		addAction(new PreviousPartAction(iw));
		addAction(new ClosePartAction(iw));
		addAction(new SelectAllAction(iw));
		addAction(new SelectMarginsAction(iw));
		addAction(new DeleteUnselectedAction(iw));
		addAction(new ClearSelectionAction(iw));
		addAction(new InvertSelectionAction(iw));
		addAction(new ChangeDisplayOptionsAction(iw));

		addAction(new MaximizeAndRestoreAction(iw));

		addAction(new ToolsDeleteAllAction(iw));
		addAction(new ToolsBurnAction(iw));

		addAction(new ClockRotationAction(iw));
		addAction(new AntiClockRotationAction(iw));
		addAction(new HorizFlipAction(iw));
		addAction(new VertFlipAction(iw));
		addAction(new InvertColorsAction(iw));
		addAction(new AutoContrastAction(iw));
		addAction(new AutoContrastWholeSeriesAction(iw));
		addAction(new ConvertToGrayAction(iw));

		addAction(new ShowTextAction(iw));
		addAction(new ShowFilter(iw));
		addAction(new ShowSaturation(iw));
		addAction(new ShowMinMaxCB(iw));
		addAction(new SUVShowMinMaxAction(iw));
		addAction(new ShowContinuousDisplay(iw));
		addAction(new ShowSelectedOnly(iw));
		addAction(new ShowSharedContrast(iw));
		addAction(new ShowSharedZoom(iw));
		addAction(new ShowTextAction(iw));

		addAction(new ShowClutAction(iw));
		addAction(new ShowReferenceGridAction(iw));
		addAction(new EditReferenceGridPreferencesAction(iw));
		addAction(new ShowToolbarAction(iw));
		addAction(new ReferenceLinesEverywhere(iw));

		addAction(new FilmerAction(iw));
		addAction(new ToolsApplicationDomainToggle(iw));

		addAction(new ExportAllRTStructAction(iw));

		// HistogramAction is only present when the boolean application property "prototype" is
		// true; it defaults to false when the property is absent.
		if (thisLorratecApplication.getBooleanProperty("prototype", false))
			addAction(new HistogramAction(iw));

		addAction(new ComparisonAction(iw));
		addAction(new PromoteComparisonAlgorithmAction(iw));
		// ComparisonManagerStatusAction is only added when the application runs in dev mode.
		if (thisLorratecApplication.isDevModeEnabled())
			addAction(new ComparisonManagerStatusAction(iw));
		addAction(new SynchronizeWithBedPositionAction(iw));
		addAction(new ShowToolbarAndMenuAction(iw));
		addAction(new ShowToolbarInfoAndMenuAction(iw));
		addAction(new SilentCompareWithHistoryAction(iw));
		addAction(new CompareWithHistoryAction(iw));

		addAction(new CreateRTStructContinuousAction(iw));
		addAction(new CreateRTStructPolygonalAction(iw));
		addAction(new ManageObjectsAction(iw));
		addAction(new ManageDVHAction(iw));
		addAction(new ManageDosesAction(iw));
		addAction(new ManageLayersAction(iw));
		addAction(new AddLayersFromAction(iw));

		addAction(new ManagePlansAction(iw));

		addAction(new HelpAboutAction(iw));

		addAction(new ManageFullReportTemplatesAction(iw));

		addAction(new SendSystemInfoToHelpDeskAction(iw));
		addAction(new FreezeWorkspaceAction(iw));
		addAction(new FreezeWorkspaceAction.FreezeWorkspaceResetAction(iw));

		// Mouse actions are added at this point in the sequence; the ROI, RT, measure and drawing
		// groups built further down name actions by id strings that end in Left, and those groups
		// are assembled only after this call.
		MouseActions.addMouseActions(this, iw);

		// One MouseActionGroup is created for every ToolSides value, and all of them share the
		// single newMenu prepared by initMouseConfigurator.
		MouseToolsManager.ToolSides[] sides = MouseToolsManager.ToolSides.values();
		for (MouseToolsManager.ToolSides side : sides)
			addAction(new MouseActionGroup(iw, side, newMenu));

		// Seven TAD toggle actions are added: four with a false flag and three with a true flag.
		// Only four of them end up in the toggle group below.
		ImageSliceViewerToggleAction tadAll, tadSlice, tadSel, tadShared, tadSharedGlobal;

		tadAll = new TADAllSlicesAction(iw, false);
		addAction(tadAll);
		tadShared = new TADSharedViewersAction(iw, false);
		addAction(tadShared);
		tadSlice = new TADSliceOnlyAction(iw, false);
		addAction(tadSlice);
		tadSel = new TADSelectedOnlyAction(iw, false);
		addAction(tadSel);
		addAction(new TADSliceOnlyAction(iw, true));
		addAction(new TADAllSlicesAction(iw, true));
		tadSharedGlobal = new TADSharedViewersAction(iw, true);
		addAction(tadSharedGlobal);

		ToggleAction tad[];
		ToggleAction linked;

		// Chooses which shared-viewers variant joins the toggle group: the one built with true
		// when the window reports that the comparison button activates all viewers, otherwise the
		// one built with false.
		if (iw.isComparisonButtonActivateAllViewers())
			linked = tadSharedGlobal;
		else
			linked = tadShared;

		// The group always holds slice-only, selected-only and all-slices (all built with false)
		// plus the linked shared variant chosen above; the true-flag slice-only and all-slices
		// actions are added to the action set but are not part of this group.
		tad = new ToggleAction[] { tadSlice, tadSel, tadAll, linked };

		// The new ToggleActionsGroup is not stored anywhere, so whatever it does to the four
		// toggles has to happen inside its constructor.
		new ToggleActionsGroup(tad);

		addAction(new InvertImageStackAction(iw));
		addAction(new CubicVoxelsAction(iw));
		addAction(new AutoCubicVoxelsAction(iw));
		addAction(new DisplayOnlineSUVAction(iw));

		// The preview-frame scroll actions are built with a null argument rather than the window,
		// so they are not bound to this viewer.
		addAction(new PreviewFrameActions.ScrollRightAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollRightEndAction(null));

		addAction(new PreviewFrameActions.ScrollLeftAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollLeftEndAction(null));
		addAction(new EditDisplayAction(iw));
		addAction(new CloneViewerButCBAction(iw));
		// The string passed here names the shortcut set being edited; the popup configuration
		// action further down gets its own string, "viewerPopupActions".
		addAction(new ModifyShortcutsActions(iw, "viewerShortcuts"));
		addAction(new OptimizeDisplayOnScreenAction(iw));
		addAction(new MaximizeOnOneScreenAction(iw));
		addAction(new RecoverLastTool(iw));

		addAction(new UpAction(iw));
		addAction(new DownAction(iw));
		addAction(new PageUpAction(iw));
		addAction(new PageDownAction(iw));
		addAction(new HomeAction(iw));
		addAction(new EndAction(iw));

		addAction(new SmallerMatrixAction(iw));
		addAction(new BiggerMatrixAction(iw));

		addAction(new ViewerToFrontAction());
		addAction(new ViewerMinimizeAction());
		// The field is assigned here, before its actions are added, so getMatrixActionGroup
		// returns this same instance.
		matrixActionGroup = new MatrixActionGroup(iw);
		addAction(matrixActionGroup);

		addActions(matrixActionGroup.getActions());
		MoveToScreenActionGroup moveToScreenActionGroup = new MoveToScreenActionGroup(iw);
		addAction(moveToScreenActionGroup);
		addActions(moveToScreenActionGroup.getActions());

		// Assigned here as well, which is what getPresetActionGroup returns after construction.
		presetActionGroup = new CBPresetActionGroup(iw);
		addAction(presetActionGroup);

		addActions(presetActionGroup.getActions());

		FilteringPresetActionGroup group = new FilteringPresetActionGroup(iw);
		addAction(group);
		addActions(group.getActions());

		ColorLookupPresetActionGroup lookupPresetActionGroup = new ColorLookupPresetActionGroup(iw);
		addAction(lookupPresetActionGroup);
		addActions(lookupPresetActionGroup.getActions());

		addAction(new ConfigurePopupMenuAction(iw, this, "viewerPopupActions"));
		addAction(new PerfectViewAction(iw));
		addAction(new DefaultFusionControlPanel.FusionControlAction(iw));
		SpecificHPActionGroup hpActionsGroup = new SpecificHPActionGroup(iw);
		addAction(hpActionsGroup);
		addActions(hpActionsGroup.getActions());
		addAction(new FullScreenAction(iw));
		addAction(new InterpolateImagesAction(iw));
		// The clipboard copy action receives null as its second argument.
		addAction(new CopySliceImageToClipboardAction(iw, null));
		addLabelActions(iw);
		addAction(new ChangeCurrentStudyAction(iw));
		addAction(new ManageHangingProtocolSequenceAction(iw));

		addAction(new VideocastActions.StartVideocastAction(iw));
		addAction(new VideocastActions.StopVideocastAction(iw));
		addAction(new VideocastActions.PublishVideocastAction(iw));

		addAction(new StartStitchingAction(iw));

		if (iw != null) {
			// The volume detection manager of the window supplies its own list of actions, which
			// are added as they are.
			addActions(iw.getVolumeDetectionManager().getActions());
		}
		// For notes window
		addAction(new DisplayNotesWindowAction(new DicomStudyViewerDocumentProvider(iw), iw));
		addAction(new DisplayMessagesWindowAction(new DicomStudyViewerDocumentProvider(iw), iw));
		addAction(new EnterFullReportAction(new DicomStudyViewerDocumentProvider(iw), iw));

		UserDisplayPresetApplyActionGroup displayButtonActionGroup = new UserDisplayPresetApplyActionGroup(iw);
		addAction(displayButtonActionGroup);
		addActions(displayButtonActionGroup.getActions());

		// The zero-click and one-click comparison switches are left out when tmr.isTmrGP() is
		// true.
		if (!tmr.isTmrGP()) {
			addAction(new ZeroClickCompareSwitchAction(iw));
			addAction(new OneClickCompareSwitchAction(iw));
		}

		ActionGroup selectROIMode = new ROISelectValueTypeActionsGroup(iw);
		addAction(selectROIMode);
		addActions(selectROIMode.getActions());

		// Builds the ROI group from three actions named by id, which are added before this point,
		// and then nests the ROI value-type group so that it appears inside the ROI regroupment as
		// well as on its own.
		RegroupmentActionGroup roiGroup = new RegroupmentActionGroup("ROIGroup", "ROI", iw);
		addAction(roiGroup);

		roiGroup.addActionById(this, "MeasureCircleROILeft");
		roiGroup.addActionById(this, "MeasureRectangleROILeft");
		roiGroup.addActionById(this, "MeasurePolyROILeft");
		roiGroup.addAction(selectROIMode);

		// The RT group and its nested RTStruct group are only built when the RT capability is
		// present; otherwise none of the ids below are grouped.
		if (Capabilities.isRT()) {
			RegroupmentActionGroup rtGroup = new RegroupmentActionGroup("RTGroup", "RT", iw);
			addAction(rtGroup);

			rtGroup.addActionById(this, "ManageLayers");
			rtGroup.addActionById(this, "ManageObjects");
			rtGroup.addActionById(this, "ManageDVH");
			rtGroup.addActionById(this, "ManageDoses");
			rtGroup.addActionById(this, "ManagePlans");
			rtGroup.addActionById(this, "DosePointerLeft");

			// rtStructGroup is never passed to addAction directly; it only becomes reachable by
			// being nested inside rtGroup.
			RegroupmentActionGroup rtStructGroup = new RegroupmentActionGroup("RTStructGroup", "RTStruct", iw);
			// The two create ids match the RT struct actions added earlier in this method, and
			// ExportRTSTRUCT is looked up the same way by its id string.
			rtStructGroup.addActionById(this, "CreateRTStructContinuousAction");
			rtStructGroup.addActionById(this, "CreateRTStructPolygonalAction");
			rtStructGroup.addActionById(this, "ExportRTSTRUCT");
			rtGroup.addAction(rtStructGroup);
		}

		addAction(new StudyLayerObjects.VolumeStartAction(iw));

		// Unlike the ROI and RT groups, whose labels are fixed strings, this title and the group
		// titles below are passed through Language.translate.
		RegroupmentActionGroup complexMeasureGroup = new RegroupmentActionGroup("ComplexMeasureGroup", Language.translate("Complex measures"), iw);
		addAction(complexMeasureGroup);

		// The complex-measure entries are all named by id; the last one, VolumeStart, is the id
		// under which the volume start action is placed in this group.
		complexMeasureGroup.addActionById(this, "GoniometryV1Left");
		complexMeasureGroup.addActionById(this, "GoniometryV2Left");
		complexMeasureGroup.addActionById(this, "CoxometryLeft");
		complexMeasureGroup.addActionById(this, "CoxometryFalseProfileLeft");
		complexMeasureGroup.addActionById(this, "TAGTLeft");
		complexMeasureGroup.addActionById(this, "TelosDistanceLeft");
		complexMeasureGroup.addActionById(this, "TransischialLineLeft");
		complexMeasureGroup.addActionById(this, "HilgenreinerLineLeft");
		complexMeasureGroup.addActionById(this, "HipCongenitalLuxationLeft");
		complexMeasureGroup.addActionById(this, "FemoralHeadHeightLeft");
		complexMeasureGroup.addActionById(this, "SDNRLeft");
		complexMeasureGroup.addActionById(this, "FootAnglesLeft");
		complexMeasureGroup.addActionById(this, "VolumeStart");

		addAction(new StudyLayerObjects.VolumeStartAction(iw));

		// Groups the four ultrasound measure tools by id under a translated title.
		RegroupmentActionGroup echoGroup = new RegroupmentActionGroup("EchoGroup", Language.translate("Ultrasound measures"), iw);
		addAction(echoGroup);

		echoGroup.addActionById(this, "EchoMeasure1Left");
		echoGroup.addActionById(this, "EchoMeasure2aLeft");
		echoGroup.addActionById(this, "EchoMeasure2bLeft");
		echoGroup.addActionById(this, "EchoMeasure3Left");

		// EditCalibrationAction is added before the calibration group is built, because the group
		// then names it by the id EditCalibration.
		addAction(new EditCalibrationAction(iw));

		RegroupmentActionGroup calibrationGroup = new RegroupmentActionGroup("CalibrationGroup", Language.translate("Calibration"), iw);
		addAction(calibrationGroup);

		calibrationGroup.addActionById(this, "CalibrationMeasureLeft");
		calibrationGroup.addActionById(this, "CalibrationCircleMeasureLeft");
		calibrationGroup.addActionById(this, "EditCalibration");

		// The short-axis value-type group is added with its members and is later nested into
		// saxGroup, in the same way as the ROI value-type group.
		ActionGroup selectSaxMode = new ShortAxisSelectValueTypeActionsGroup(iw);
		addAction(selectSaxMode);
		addActions(selectSaxMode.getActions());

		// An anonymous subclass overrides isValid so that this group counts as valid only when
		// tmr.isTmrHE() is true; the serialVersionUID is needed because the superclass hierarchy
		// is Serializable.
		RegroupmentActionGroup saxGroup = new RegroupmentActionGroup("saxGroup", Language.translate("Short axis"), iw) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isValid() {
				return tmr.isTmrHE();
			}
		};
		addAction(saxGroup);

		saxGroup.addActionById(this, "ShortAxisLeft");
		saxGroup.addAction(selectSaxMode);

		// here will add special actions coming from extensions
		List<Action> exts = AbstractButtonExtension.getActions(iw);
		// A null extension list is skipped. Each extension action is added inside its own try
		// block, so an exception or Error from one action is logged with its class and the loop
		// goes on with the next action instead of aborting the constructor.
		if (exts != null) {
			for (Action action : exts) {
				try {
					addAction(action);
				} catch (Throwable t) {
					LOGGER.error("Exception in ImageWindow extension : " + action.getClass(), t);
				}
			}
		}

		// The measure tracker utility supplies viewer actions, which are added here as a list.
		addActions(MeasureTrackerClientUtilities.getViewerActions(iw));

		// Two quick-label generator groups are created, one with true and one with false; only
		// their member actions are added at this point, and the groups themselves are nested into
		// quickLabelGroup below rather than added directly.
		ActionGroup generatorsGroupAuto = new QuickLabelGeneratorActionsGroup(iw, true);
		addActions(generatorsGroupAuto.getActions());

		ActionGroup generatorsGroupManual = new QuickLabelGeneratorActionsGroup(iw, false);
		addActions(generatorsGroupManual.getActions());

		ActionGroup trackingGroup = new TrackingDiagramActionsGroup(iw);
		addAction(trackingGroup);

		addActions(trackingGroup.getActions());

		RegroupmentActionGroup quickLabelGroup = new RegroupmentActionGroup("QuickLabelGroup", Language.translate("Quick text"), iw);
		addAction(quickLabelGroup);

		quickLabelGroup.addAction(generatorsGroupAuto);
		quickLabelGroup.addAction(generatorsGroupManual);

		quickLabelGroup.addAction(new QuickLabelGeneratorAction(iw, new QuickLabelSequenceGeneratorX()));
		quickLabelGroup.addAction(new QuickLabelGeneratorAction(iw, new QuickLabelSequenceGeneratorCustom()));
		quickLabelGroup.addAction(new CustomSequenceGeneratorAddPresetAction(iw));
		// The special sequence generator is only offered when the boolean property "isSpecialMode"
		// is true; it defaults to false.
		if (thisLorratecApplication.getBooleanProperty("isSpecialMode", false)) {
			quickLabelGroup.addAction(new QuickLabelGeneratorAction(iw, new QuickLabelSequenceGeneratorSpecial()));
		}
		// Runs after every member has been put into quickLabelGroup, so the X, custom, preset and
		// optional special generator actions are all included in what is added here.
		addActions(quickLabelGroup.getActions());

		addAction(trackingGroup);

		// Unlike the earlier groups, drawingTools is filled before it is passed to addAction. Its
		// first id, QuickLabelGroup, is the same string used as the first constructor argument of
		// quickLabelGroup above.
		RegroupmentActionGroup drawingTools = new RegroupmentActionGroup("DrawingGroup", Language.translate("Drawing tools"), iw);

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

		// Groups the display-preset save action and the display-preset apply group under one
		// translated heading, both referred to by id.
		RegroupmentActionGroup displayMacro = new RegroupmentActionGroup("DisplayMacro", Language.translate("Display macro"), iw);

		displayMacro.addActionById(this, "DisplayPresetSaveAction");
		displayMacro.addActionById(this, "DisplayPresetApplyActionGroup");

		addAction(displayMacro);

		// Collects the display toggles by id under a translated heading; each id is looked up by
		// its string, so renaming the id of an action would drop it from this group.
		RegroupmentActionGroup displayOptions = new RegroupmentActionGroup("DisplayOptions", Language.translate("Display options"), iw);

		displayOptions.addActionById(this, "ShowText");
		displayOptions.addActionById(this, "ShowSelectedOnly");
		displayOptions.addActionById(this, "ShowSaturation");
		displayOptions.addActionById(this, "ShowMinMaxCB");
		displayOptions.addActionById(this, "ShowMinMaxSUV");
		displayOptions.addActionById(this, "ShowFilter");
		displayOptions.addActionById(this, "ShowClut");

		displayOptions.addActionById(this, "ShowSharedContrast");
		displayOptions.addActionById(this, "ShowSharedZoom");
		displayOptions.addActionById(this, "InterpolateImages");
		displayOptions.addActionById(this, "OnlineSUV");
		displayOptions.addActionById(this, "ShowToolbar");
		displayOptions.addActionById(this, "FullScreen");

		addAction(displayOptions);

		// The log-window, online-info and external-log-tool actions are only added when the
		// application's reference frame is a BorneGUI, and the instanceof check makes the three
		// casts that follow valid.
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			addAction(new ShowLogWindowAction((BorneGUI) thisLorratecApplication.getReferenceFrame()));
			addAction(new OnlineInfoAction((BorneGUI) thisLorratecApplication.getReferenceFrame()));
			addAction(new DisplayExternalLogToolAction((BorneGUI) thisLorratecApplication.getReferenceFrame()));
		}

		// Only the member actions of the fusion transparency group are added here; the group
		// object itself is not passed to addAction.
		addActions(new ChangeFusionTransparencyActionGroup(iw).getActions());
	}
}
