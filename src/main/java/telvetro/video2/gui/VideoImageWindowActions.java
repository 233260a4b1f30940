/*
 * Builds the action set and menu bar for the video image window. The constructor registers every
 * action the window can trigger, through `addActions(VideoImageWindow)`.
 * `constructVideoImageWindowMenu` then creates the empty top-level menus and calls the window's
 * `updateMenus`. `updateVideoImageWindowMenus` fills or refills those menus by looking up
 * registered actions by name. Menus are found by their translated titles, so the creating and
 * refilling code must use the same `Language.translate` keys. Some actions and menu items depend
 * on application properties, capabilities or a read-only file system.
 */
package telvetro.video2.gui;

import javax.swing.JMenu;

import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.WindowMenu;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.ConfigureToolbarsAction;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmr.actions.ArrangeViewersAction;
import lorratec.entity.tmr.actions.ChangeDisplayOptionsAction;
import lorratec.entity.tmr.actions.ExitAllDocumentsAction;
import lorratec.entity.tmr.actions.FastLaunchAction;
import lorratec.entity.tmr.actions.HelpAction;
import lorratec.entity.tmr.actions.MaximizeAndRestoreAction;
import lorratec.entity.tmr.actions.ShowFilmerAction;
import lorratec.entity.tmr.tmr;
import lorratec.fullReport.gui.EnterFullReportAction;
import lorratec.fullReport.gui.ManageFullReportTemplatesAction;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.tmr.actions.DisplayMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplayNotesWindowAction;
import lorratec.om.hangingprotocol.action.ManageHangingProtocolSequenceAction;
import lorratec.om.image.ActionCancel;
import lorratec.om.image.ActionImageContrast;
import lorratec.om.image.ActionImageMagnifier;
import lorratec.om.image.ActionImageSelection;
import lorratec.om.image.ActionNull;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.group.ColorLookupPresetActionGroup;
import lorratec.om.image.action.slice.group.FilteringPresetActionGroup;
import lorratec.om.image.action.slice.impl.AddLayersFromAction;
import lorratec.om.image.action.slice.impl.AutoContrastAction;
import lorratec.om.image.action.slice.impl.AutoContrastWholeSeriesAction;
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
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.action.slice.impl.InitLayersAction;
import lorratec.om.image.action.slice.impl.InterpolateImagesAction;
import lorratec.om.image.action.slice.impl.InvertColorsAction;
import lorratec.om.image.action.slice.impl.MaximizeOnOneScreenAction;
import lorratec.om.image.action.slice.impl.ModifyShortcutsActions;
import lorratec.om.image.action.slice.impl.RecoverLastTool;
import lorratec.om.image.action.slice.impl.ReportAndExit;
import lorratec.om.image.action.slice.impl.RestoreAction;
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
import lorratec.om.image.action.slice.impl.mammo.NextCBPresetAction;
import lorratec.om.image.action.slice.impl.mammo.PerfectViewAction;
import lorratec.om.image.action.slice.impl.mammo.PreviousCBPresetAction;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.action.study.group.MoveToScreenActionGroup;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.action.window.group.mammo.SpecificHPActionGroup;
import lorratec.om.image.action.window.impl.AntiClockRotationAction;
import lorratec.om.image.action.window.impl.ChangeDemographicsAction;
import lorratec.om.image.action.window.impl.ClearSelectionAction;
import lorratec.om.image.action.window.impl.ClockRotationAction;
import lorratec.om.image.action.window.impl.CloneViewerButCBAction;
import lorratec.om.image.action.window.impl.ConvertToGrayAction;
import lorratec.om.image.action.window.impl.DeleteUnselectedAction;
import lorratec.om.image.action.window.impl.DicomPrintAction;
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
import lorratec.om.image.action.window.impl.InvertSelectionAction;
import lorratec.om.image.action.window.impl.NewViewerAction;
import lorratec.om.image.action.window.impl.OptimizeDisplayOnScreenAction;
import lorratec.om.image.action.window.impl.PageDownAction;
import lorratec.om.image.action.window.impl.PageUpAction;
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
import lorratec.om.image.action.window.impl.mammo.NextExamAction;
import lorratec.om.image.action.window.impl.mammo.NextFilteringAction;
import lorratec.om.image.action.window.impl.mammo.NextHPAction;
import lorratec.om.image.action.window.impl.mammo.NextPatientAction;
import lorratec.om.image.action.window.impl.mammo.NextStudyAction;
import lorratec.om.image.action.window.impl.mammo.PreviousExamAction;
import lorratec.om.image.action.window.impl.mammo.PreviousHPAction;
import lorratec.om.image.action.window.impl.mammo.PreviousPatientAction;
import lorratec.om.image.action.window.impl.mammo.PreviousStudyAction;
import lorratec.om.image.action.window.impl.mammo.RealSizeAllAction;
import lorratec.om.image.action.window.impl.mammo.SmallerMatrixAction;
import lorratec.om.image.freezeworkspace.FreezeWorkspaceAction;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.actions.ActionObjectAutoContrastArea;
import lorratec.om.image.previewer.PreviewFrameActions;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;

import telvetro.video2.actions.SaveVideoAsAction;
import telvetro.video2.actions.VideoFilmerAction;

/**
 * Action registry for a `VideoImageWindow`, filled once at construction; the static helpers below
 * build menus from the entries registered here.
 */
@SuppressWarnings("serial")
public class VideoImageWindowActions extends ImageWindowActions {

	/**
	 * The superclass is set up with the window first, then every action is added, so the list is
	 * complete once the constructor returns.
	 */
	public VideoImageWindowActions(VideoImageWindow viw) {
		super(viw);
		addActions(viw);
	}

	/**
	 * Registers the window's actions in a fixed order through the inherited `addAction` and
	 * `addActions`; this overload takes a window, while the inherited `addActions` used further
	 * down takes a collection of actions. Most actions are bound to `iw`. A few are created
	 * without it, either with no argument or with `null`, as the calls show.
	 */
	void addActions(final VideoImageWindow iw) {
		addAction(new FastLaunchAction(iw, this));
		addAction(new FileSaveAction(iw));
		addAction(new SaveLayersAction(iw));
		addAction(new SaveVideoAsAction(iw));
		addAction(new FileSaveAsAction(iw));
		addAction(new FileExportAsAction(iw));
		addAction(new RestoreAction(iw));
		addAction(new FileDeleteAction(iw));
		addAction(new ForwardAction(iw));
		addAction(new PrintPreviewAction(iw));
		addAction(new PrintAction(iw));
		addAction(new PrintAllAction(iw));
		addAction(new ChangeDemographicsAction(iw));
		addAction(new DicomPrintAction(iw));
		addAction(new PublishAction(iw));
		addAction(new StartReport(iw));
		addAction(new ExitAction(iw));
		addAction(new ExitAllAction(iw));
		// This action and `ArrangeViewersAction` below are built with no window argument, unlike
		// their neighbours.
		addAction(new ExitAllDocumentsAction());
		addAction(new ReportAndExit(iw));
		addAction(new NewViewerAction(iw));
		addAction(new FreezeViewerSyncAction(iw));
		// The previewer action is a nested type of `PreviewFramesManager` and is built with no
		// reference to this window.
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
		addAction(new SelectAllAction(iw));
		addAction(new SelectMarginsAction(iw));
		addAction(new DeleteUnselectedAction(iw));
		addAction(new ClearSelectionAction(iw));
		addAction(new InvertSelectionAction(iw));
		addAction(new ChangeDisplayOptionsAction(iw));
		addAction(new MaximizeAndRestoreAction(iw));
		// The toolbar provider calls `iw.getMainToolbar()` each time it is asked, so the action
		// reads the window's toolbar at call time rather than holding one fixed at registration.
		addAction(new ConfigureToolbarsAction(new ConfigureToolbarsAction.IToolbarProvider() {
			@Override
			public ActionsToolbar getToolbar() {
				return iw.getMainToolbar();
			}
		}));
		addAction(new EditCalibrationAction(iw));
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
		addAction(new VideoFilmerAction(iw));
		addAction(new ShowFilmerAction());
		addAction(new ToolsApplicationDomainToggle(iw));
		// The histogram action is registered only when the application property `prototype` is
		// true; it defaults to false when the property is absent.
		if (thisLorratecApplication.getBooleanProperty("prototype", false))
			addAction(new HistogramAction(iw));
		addAction(new ComparisonAction(iw));
		addAction(new SynchronizeWithBedPositionAction(iw));
		addAction(new ShowToolbarAndMenuAction(iw));
		addAction(new ShowToolbarInfoAndMenuAction(iw));
		addAction(new SilentCompareWithHistoryAction(iw));
		addAction(new CompareWithHistoryAction(iw));
		// Layer initialisation is registered once per category: OBJECTS and PLANES always, TEXTS
		// only when `Capabilities.isRT()` holds.
		addAction(new InitLayersAction(iw, StudyLayerList.LayerCategory.OBJECTS));
		addAction(new InitLayersAction(iw, StudyLayerList.LayerCategory.PLANES));
		if (Capabilities.isRT()) {
			addAction(new InitLayersAction(iw, StudyLayerList.LayerCategory.TEXTS));
		}
		addAction(new AddLayersFromAction(iw));
		addAction(new HelpAboutAction(iw));
		addAction(new ManageFullReportTemplatesAction(iw));
		// Mouse tool actions are added at this point in the sequence through the private helper
		// below, which passes this list as the `ActionList` target.
		addMouseActionsForVideoImageWindow(this, iw);
		// The four preview-frame scroll actions are constructed with `null` rather than with this
		// window.
		addAction(new PreviewFrameActions.ScrollRightAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollRightEndAction(null));
		addAction(new PreviewFrameActions.ScrollLeftAllScreensAction(null));
		addAction(new PreviewFrameActions.ScrollLeftEndAction(null));
		addAction(new EditDisplayAction(iw));

		addAction(new CloneViewerButCBAction(iw));
		// The string argument is passed to the shortcut action as a key; the popup configuration
		// action below gets a different key, `viewerPopupActions`.
		addAction(new ModifyShortcutsActions(iw,"viewerShortcuts"));
		addAction(new OptimizeDisplayOnScreenAction(iw));
		addAction(new MaximizeOnOneScreenAction(iw));
		addAction(new RecoverLastTool(iw));
		addAction(new UpAction(iw));
		addAction(new DownAction(iw));
		addAction(new PageUpAction(iw));
		addAction(new PageDownAction(iw));
		addAction(new HomeAction(iw));
		addAction(new EndAction(iw));
		// actions to change matrix page
		addAction(new SmallerMatrixAction(iw));
		addAction(new BiggerMatrixAction(iw));
		// actions to move the view to another screen
		MoveToScreenActionGroup moveToScreenActionGroup = new MoveToScreenActionGroup(iw);
		addAction(moveToScreenActionGroup);
		addActions(moveToScreenActionGroup.getActions());

		// The filtering and colour lookup preset groups follow the same pattern of registering the
		// group, then its member actions.
		FilteringPresetActionGroup group = new FilteringPresetActionGroup(iw);
		addAction(group);
		addActions(group.getActions());
		ColorLookupPresetActionGroup lookupPresetActionGroup = new ColorLookupPresetActionGroup(iw);
		addAction(lookupPresetActionGroup);
		addActions(lookupPresetActionGroup.getActions());

		// Receives this list as well as the window; no other action in this method besides
		// `FastLaunchAction` is given the list.
		addAction(new ConfigurePopupMenuAction(iw, this, "viewerPopupActions"));

		addAction(new PerfectViewAction(iw));
		addAction(new DefaultFusionControlPanel.FusionControlAction(iw));

		// The hanging-protocol group is registered like the other groups: the group first, then
		// its member actions.
		SpecificHPActionGroup hpActionsGroup = new SpecificHPActionGroup(iw);
		addAction(hpActionsGroup);
		addActions(hpActionsGroup.getActions());

		addAction(new FullScreenAction(iw));
		addAction(new StudyLayerObjects.VolumeStartAction(iw));
		
		addAction(new InterpolateImagesAction(iw)); 
		
		addAction(new CopySliceImageToClipboardAction(iw, null));
		
		addLabelActions(iw);
		
		addAction(new ChangeCurrentStudyAction(iw));
		
		addAction(new ManageHangingProtocolSequenceAction(iw));
		
		addAction(new StartStitchingAction(iw));
		
		// Actions come from the window's volume detection manager, so
		// `iw.getVolumeDetectionManager()` must already be usable while this constructor runs.
		addActions(iw.getVolumeDetectionManager().getActions());
		
		// Each of these three actions gets its own `DicomStudyViewerDocumentProvider` wrapping the
		// same window, plus the window itself.
		addAction(new DisplayNotesWindowAction(new DicomStudyViewerDocumentProvider(iw),iw));
		addAction(new DisplayMessagesWindowAction(new DicomStudyViewerDocumentProvider(iw),iw));
		addAction(new EnterFullReportAction(new DicomStudyViewerDocumentProvider(iw),iw));
		
		// The freeze action and its nested reset action are registered last. The Window menu later
		// refers to them as `FreezeWorkspace` and `FreezeWorkspaceReset`.
		addAction(new FreezeWorkspaceAction(iw));
		addAction(new FreezeWorkspaceAction.FreezeWorkspaceResetAction(iw));

	}

	/**
	 * Creates the top-level menus in display order, lets the window fill them, and drops the
	 * Options menu if it ends up without items. The menu titles here are the lookup keys used by
	 * `updateVideoImageWindowMenus`.
	 */
	static void constructVideoImageWindowMenu(final VideoImageWindow viw) {
		// The window's main menu bar is installed first. All later `add` calls go to this same bar
		// through `getMainMenuBar()`.
		viw.setJMenuBar(viw.getMainMenuBar());
		// Whether the menu bar shows is taken from the window's parameters; the menus are still
		// built when it is hidden.
		viw.getMainMenuBar().setVisible(viw.getImageWindowParam().getMenuDisplayed());
		// The current look and feel is allowed to adjust the bar before any menu is added to it.
		LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(viw, viw.getMainMenuBar());

		//File
		JMenu fileMenu = new JMenu(Language.translate("File"));
		viw.getMainMenuBar().add(fileMenu);
		//Display
		JMenu displayMenu = new JMenu(Language.translate("Display"));
		viw.getMainMenuBar().add(displayMenu);
		
		//Edit
		JMenu editMenu = new JMenu(Language.translate("Edit"));
		viw.getMainMenuBar().add(editMenu);
		
		//Tools
		JMenu toolsMenu = new JMenu(Language.translate("Tools"));
		viw.getMainMenuBar().add(toolsMenu);

		//Processing
		JMenu imageProcessingMenu = new JMenu(Language.translate("Image Processing"));
		viw.getMainMenuBar().add(imageProcessingMenu);
		
		//Window
		JMenu windowMenu = new WindowMenu(viw);
		// The Window menu is a `WindowMenu` bound to this window, not a plain `JMenu`; only its
		// title is set here.
		windowMenu.setText(Language.translate("Window"));
		viw.getMainMenuBar().add(windowMenu);		

		//Options
		JMenu optionsMenu = null;
		// On a read-only file system the Options menu is never created, so `optionsMenu` stays
		// null and the later lookup of "Options" finds nothing.
		if (!thisLorratecApplication.isReadOnlyFileSystem()) {
			optionsMenu = new JMenu(Language.translate("Options"));
			viw.getMainMenuBar().add(optionsMenu);
		}

		//Help
		JMenu help = new JMenu(Language.translate("Help"));
		viw.getMainMenuBar().add(help);
		

		// The menus are filled only here, after all of them exist. That is why the Options
		// emptiness check below must come after this call.
		viw.updateMenus();

		// With the check `<= 0`, an Options menu that `updateMenus` left with no items at all is
		// removed from the bar. Separators count as items in `getItemCount`.
		if (optionsMenu != null) {
			// If the Options menu ended up empty, remove it from the main menubar
			if (optionsMenu.getItemCount() <= 0) {
				viw.getMainMenuBar().remove(optionsMenu);
			}
		}

		// The Mac menu listener is attached after the bar's final set of menus is settled.
		LorratecSwingUtilities.addMacMenuListener(viw);
	}

	/**
	 * Rebuilds each menu that exists from named actions. Most menus are cleared first, so repeated
	 * calls do not duplicate their items. A menu that was never created, such as Options on a
	 * read-only file system, is skipped by its null check.
	 */
	static void updateVideoImageWindowMenus(final VideoImageWindow viw) {
		// Returns without change when the bar is missing or has no menus yet. This is the state
		// before `constructVideoImageWindowMenu` has added them.
		if ((viw.getMainMenuBar() == null) || (viw.getMainMenuBar().getMenuCount() == 0)) {
			return;
		}
		// The lookup uses the same translated title that was used to create the menu; a title
		// mismatch makes this return null and the menu is left untouched.
		JMenu fileMenu = viw.getMenu(Language.translate("File"));
		if (fileMenu != null) {
			fileMenu.removeAll();
			// Action names are separated by semicolons, with `-` entries placed between groups.
			// The names refer to actions registered in this list, including ones from other
			// classes such as `SaveVideoAs` and `Filmer`.
			String fileMenuActions = "SaveVideoAs;-;SaveLayers;FileExportAs;Restore;-;CopyImageToClipboard;Filmer;ShowFilmerAction;-;showNotesWindow;showMessagesWindow;StartReport;ExitAndReport;fullreport;ExitAllDocs;ExitAll;Exit";
			viw.getActions().addActionsToMenu(fileMenu, fileMenuActions);
		}

		JMenu displayMenu = viw.getMenu(Language.translate("Display"));
		if (displayMenu != null) {
			displayMenu.removeAll();
			// `RisInfo` is followed by its own separator, setting it apart from the display
			// toggles after it.
			viw.addActionMenuItemAndSeparator(displayMenu, "RisInfo");
			viw.addActionMenuItem(displayMenu, "ShowText");
			viw.addActionMenuItem(displayMenu, "ShowSelectedOnly");
			viw.addActionMenuItem(displayMenu, "ShowSaturation");
			viw.addActionMenuItem(displayMenu, "ShowMinMaxCB");
			viw.addActionMenuItem(displayMenu, "ShowFilter");
			viw.addActionMenuItem(displayMenu, "OnlineSUV");
			viw.addActionMenuItem(displayMenu, "ShowToolbar");
			viw.addActionMenuItem(displayMenu, "FullScreen");
			displayMenu.addSeparator();
		}
		
		JMenu editMenu = viw.getMenu(Language.translate("Edit"));
		if (editMenu != null) {
			editMenu.removeAll();
			// After clearing, a leading separator is added and `MENU_ITEMS` records the count,
			// which is 1. If `EditColorLookup` and `EditCBPresets` both produce items, the count
			// becomes 3 and a separator follows them. If neither does, the count stays 1 and no
			// second separator is added.
			editMenu.addSeparator();
			final int MENU_ITEMS = editMenu.getItemCount();
			viw.addActionMenuItem(editMenu, "EditColorLookup");
			viw.addActionMenuItem(editMenu, "EditCBPresets");
			if (editMenu.getItemCount() > MENU_ITEMS){
				editMenu.addSeparator();
			}
			viw.addActionMenuItem(editMenu,  "SelectAll");
			viw.addActionMenuItem(editMenu,  "SelectMargins");
			viw.addActionMenuItem(editMenu,  "ClearSelection");
			viw.addActionMenuItem(editMenu,  "InvertSelection");
			// The separator before `DeleteUnselected` is added only when that action is a valid
			// menu item, so no separator is left dangling when it is not.
			if (viw.isValidActionMenuItem("DeleteUnselected"))editMenu.addSeparator();
			
			viw.addActionMenuItem(editMenu, "DeleteUnselected");
			
		}

		JMenu toolsMenu = viw.getMenu(Language.translate("Tools"));
		if (toolsMenu != null) {
			toolsMenu.removeAll();
			// The tool items are grouped with separators, as follows: drawing shapes ending with
			// `ToolsLabelLeft`, then measurements, then the reference grid, then calibration, then
			// `ToolsBurn`.
			viw.addActionMenuItem(toolsMenu, "DrawContinuousLeft");
			viw.addActionMenuItem(toolsMenu, "DrawPolyLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsLineLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsInfiniteLineLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsSegmentLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsPerpendicularLineLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsHorizontalOrVerticalLineLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsRectangleLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsCircleLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsEllipseLeft");
			viw.addActionMenuItem(toolsMenu, "RightAngleLeft");
			viw.addActionMenuItem(toolsMenu, "ToolsPointerLeft");
			viw.addActionMenuItemAndSeparator(toolsMenu, "ToolsLabelLeft");
			viw.addActionMenuItem(toolsMenu, "DistanceMeasureLeft");
			viw.addActionMenuItem(toolsMenu, "AngleMeasureLeft");
			viw.addActionMenuItem(toolsMenu, "AngleBetweenLinesLeft");
			viw.addActionMenuItem(toolsMenu, "CobbAngleLeft");
			viw.addActionMenuItem(toolsMenu, "RatioBetweenExistingDistancesLeft");
			viw.addActionMenuItem(toolsMenu, "RatioBetweenDistancesLeft");
			viw.addActionMenuItem(toolsMenu, "SurfaceRatioLeft");
			viw.addActionMenuItem(toolsMenu, "HeightMeasureLeft");
			toolsMenu.addSeparator();
			viw.addActionMenuItem(toolsMenu, "ReferenceGridLeft");
			toolsMenu.addSeparator();
			viw.addActionMenuItem(toolsMenu, "CalibrationMeasureLeft");
			viw.addActionMenuItem(toolsMenu, "CalibrationCircleMeasureLeft");
			viw.addActionMenuItem(toolsMenu, "EditCalibration");
			toolsMenu.addSeparator();
			viw.addActionMenuItem(toolsMenu, "ToolsBurn");
		}

		JMenu imageProcessingMenu = viw.getMenu(Language.translate("Image Processing"));
		if (imageProcessingMenu != null) {
			imageProcessingMenu.removeAll();
			viw.addActionMenuItem(imageProcessingMenu, "InvertColors");
			viw.addActionMenuItem(imageProcessingMenu, "AutoContrast");
			viw.addActionMenuItem(imageProcessingMenu, "ConvertToGray");
			// The extra separator between the basic image operations and the interpolation and MPR
			// items appears only when `tmr.isTmrHE()` is true.
			if (tmr.isTmrHE()) {
				imageProcessingMenu.addSeparator();
			}
			viw.addActionMenuItem(imageProcessingMenu, "CoroSagitInterpol");
			viw.addActionMenuItem(imageProcessingMenu, "MPRFreeAngleLeft");
			viw.addActionMenuItemAndSeparator(imageProcessingMenu, "MPRFreeAngleReslicingLeft");
			viw.addActionMenuItem(imageProcessingMenu, "MPRMaxProjection");
			viw.addActionMenuItem(imageProcessingMenu, "MPRReslicing");
			viw.addActionMenuItem(imageProcessingMenu, "MPRRotation");
			viw.addActionMenuItem(imageProcessingMenu, "MPRRotationAxisLeft");
		}
		
		
		// A "Layers" menu is filled only if one with that translated title is present on the bar.
		JMenu layers = viw.getMenu(Language.translate("Layers"));
		if (layers != null) {
			layers.removeAll();
			// One item is added per `LayerCategory` constant, in enum order, using each constant's
			// `getActionName()` as the action to look up.
			for(StudyLayerList.LayerCategory lc : StudyLayerList.LayerCategory.values()) {
				viw.addActionMenuItem(layers, lc.getActionName());
			}
			layers.addSeparator();
			viw.addActionMenuItem(layers, "ManageLayers");
			viw.addActionMenuItem(layers, "AddLayersFrom");
		}

		// The Measures menu is looked up and passed straight to the two item calls, without the
		// null check used for the other menus.
		JMenu measurements = viw.getMenu(Language.translate("Measures"));
		viw.addActionMenuItem(measurements, "NewMeasurementsLayer");
		viw.addActionMenuItem(measurements, "ManageMeasurementsLayers");

		// The Window menu is not cleared first, so the freeze, browser and sharing items are
		// appended after what the `WindowMenu` already holds.
		JMenu windows = viw.getMenu(Language.translate("Window"));
		if (windows != null) {
			viw.addActionMenuItem(windows, "FreezeWorkspace");
			viw.addActionMenuItemAndSeparator(windows, "FreezeWorkspaceReset");
			viw.addActionMenuItem(windows, "DisplayMainBrowser");
			viw.addActionMenuItem(windows, "ShareThisViewer");
		}

		// When the Options menu was never created or was removed, this lookup is null and the
		// whole block is skipped.
		JMenu optionsMenu = viw.getMenu(Language.translate("Options"));
		if (optionsMenu != null) {
			optionsMenu.removeAll();
			viw.addActionMenuItem(optionsMenu, "ChangeDisplayOptions");
			viw.addActionMenuItem(optionsMenu, "EditDisplay");
			viw.addActionMenuItem(optionsMenu, "ConfigureToolbars");
			viw.addActionMenuItem(optionsMenu, "ConfigurePopupMenu");
			viw.addActionMenuItem(optionsMenu, "modifyshortcuts");
			viw.addActionMenuItem(optionsMenu, "ManageFullReportTemplates");
		}

		JMenu help = viw.getMenu(Language.translate("Help"));
		if (help != null) {
			help.removeAll();
			viw.addActionMenuItemAndSeparator(help, "DicomInfo");
			viw.addActionMenuItem(help, "HelpShortcuts");
			viw.addActionMenuItem(help, "HelpAbout");
			viw.addActionMenuItem(help, "HelpShortcutInternal");
			// After the fixed help items, `HelpAction` appends the online help entries to the same
			// menu.
			HelpAction.addOnlineHelpMenuItems(help);
		}

		// Separator cleanup runs once, over the whole bar, after every menu has been rebuilt. The
		// separators added above may sit next to items that were not added.
		LorratecSwingUtilities.removeUselessMenuSeparators(viw.getJMenuBar());
	}

	/**
	 * Adds mouse tool actions bound to the window, per mouse button side, into the given list.
	 */
	private static void addMouseActionsForVideoImageWindow(ActionList actions, VideoImageWindow iw) {
		// The loop covers the sides in the order LEFT, RIGHT, CENTER. Each side gets the
		// magnifier, the contrast tool when allowed, and the selection tool. That is 9 actions, or
		// 6 when direct video rendering is on.
		for(MouseToolsManager.ToolSides side : new MouseToolsManager.ToolSides[]{MouseToolsManager.ToolSides.LEFT, MouseToolsManager.ToolSides.RIGHT, MouseToolsManager.ToolSides.CENTER}) {
			actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageMagnifier(), side));
			// The property `directVideoRendering` defaults to false, so the contrast tool is added
			// unless the property is set to true.
			if (!thisLorratecApplication.getBooleanProperty("directVideoRendering", false)) {
				// the contrast tool is not offered with direct video rendering
				actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageContrast(), side));
			}
			actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionImageSelection(), side));
		}
		// Cancel is added only for the RIGHT side and the null tool only for CENTER, after the
		// per-side loop.
		actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionCancel(), MouseToolsManager.ToolSides.RIGHT));
		actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionNull(), MouseToolsManager.ToolSides.CENTER));
		// The auto-contrast area tool is created with no side argument. That brings the helper's
		// total to 12 actions, or 9 with direct video rendering.
		actions.addAction(ImageWindowMouseAction.createFromTool(iw, new ActionObjectAutoContrastArea()));
	}

}
