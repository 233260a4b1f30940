package telvetro.om.image.mpr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import lorratec.awt.AbstractFrame;
import lorratec.awt.JToolBarWrapper;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.WindowMenu;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmr.actions.HelpAction;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.AbstractButtonExtension;
import lorratec.extention.ExtensionManager;
import lorratec.extention.ViewerMenuExtension;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.actions.LoadMeasureManagementAction;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.notes.tmr.gui.messages.MessagesStatusBarIcon;
import lorratec.notes.tmr.gui.notes.NotesStatusBarIcon;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.ComparisonStatusBarComponent;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.MprTADStatusBarComponent;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.StatusBarIcon;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.displayedtexts.ReportStatusStatusBarIcon;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.previewer.PreviewFrameStatusBarIcon;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetWindowParam;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;
import telvetro.om.image.mpr.events.ImageWindowParamEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.export.MprExportManager;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

/**
 * Frame d'affichage des images et surcouches graphiques.
 */
public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV, IDownloadStrategyFactory, ViewerWithBookmarks, dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {

    private MprImageWindowParam mprImageWindowParam;
    private MprImageWindowActions actions;
    /*----------------------------------
     | Composants Swing
     ----------------------------------*/
    private JPanel imageSliceContainerPanel = new JPanel();
    private JPanel toolbarsPanel = new JPanel();
    private VoxelData currentVoxelData;
    private JMenuBar menuBar;

    /*----------------------------------
     | Menu
     ----------------------------------*/
    private void menuConstructor() {
        menuBar = new JMenuBar();
        if ((getImageWindowParam() != null) && (!getImageWindowParam().getMenuDisplayed())) {
            menuBar.setVisible(false);
        } else {
            LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(this, menuBar);
        }
        setJMenuBar(menuBar);
        javax.swing.JMenu fileMenu, displayMenu, editMenu, toolsMenu, layers, imageProcessingMenu;
        String fileMenuActions;
        String displayMenuActions;
        String editMenuActions;
        String toolsMenuActions;
        String imageProcessingMenuActions;
        String layersMenuActions;

		/*--------------------------------------
         | File menu
		 --------------------------------------*/
        fileMenu = new JMenu(Language.translate("File"));
        StringBuilder fileMenuActions2 = new StringBuilder(250);
        fileMenuActions2.append("Restore;-;Print;PrintPreview;-;CopyImageToClipboard;");
        fileMenuActions2.append("Filmer;ShowFilmerAction;");
        fileMenuActions2.append("DicomSend;DicomExport;AddLabel;RemoveLabel;-;");
        fileMenuActions2.append("showNotesWindow").append(";");
        fileMenuActions2.append("showMessagesWindow");
        fileMenuActions2.append(";StartReport;ExitAndReport;");
        fileMenuActions2.append("fullreport");
        fileMenuActions2.append(";ExitAllDocs;ExitAll;Exit");

        // Every menu is filled from a semicolon-separated list of action ids, where "-" marks a
        // separator; a menu is added to the bar only when addActionsToMenu reports that at least
        // one of its actions was added.
        fileMenuActions = fileMenuActions2.toString();
        if (actions.addActionsToMenu(fileMenu, fileMenuActions)) {
            menuBar.add(fileMenu);
        }

        /*--------------------------------------
         | Display menu
		 --------------------------------------*/
        displayMenu = new JMenu(Language.translate("Display"));
        StringBuilder displayMenuActions2 = new StringBuilder(550);
        displayMenuActions2.append("NewMprWindow;ShowLastPreviewer;");
        displayMenuActions2.append("ArrangeViewers;ExchangeViewersPosition;SetNbViewersPerScreen;changeMainViewGroup;");
        displayMenuActions2.append("ReferenceLinesEverywhere;");
        displayMenuActions2.append("-;Comparison;");
        displayMenuActions2.append("CompareWithHistory;");
        // The two zero-click and one-click comparison switches are offered only outside the GP
        // variant of the application.
        if (!tmr.isTmrGP()) {
            displayMenuActions2.append("ZeroClickCompareSwitch;");
            displayMenuActions2.append("OneClickCompareSwitch;");
        }
        displayMenuActions2.append("selectHistoryExam;selectHistorySerie;");
        displayMenuActions2.append("-;mprHistoryRecord;mprHistoryBack;-;");
        displayMenuActions2.append("DisplayMacro;-;");
        displayMenuActions2.append("DisplayOptions");

        displayMenuActions = displayMenuActions2.toString();
        if (actions.addActionsToMenu(displayMenu, displayMenuActions)) {
            menuBar.add(displayMenu);
        }

        /*--------------------------------------
         | Edit menu
		 --------------------------------------*/
        editMenu = new JMenu(Language.translate("Edit"));
        editMenuActions = "EditColorLookup;EditCBPresets";

        if (actions.addActionsToMenu(editMenu, editMenuActions)) {
            menuBar.add(editMenu);
        }

        /*--------------------------------------
         | Tools menu
		 --------------------------------------*/
        toolsMenu = new JMenu(Language.translate("Tools"));
        StringBuilder toolsMenuActions2 = new StringBuilder(750);
        toolsMenuActions2.append("DrawingGroup;TrackingDiagramActionsGroup;-;");
        toolsMenuActions2.append("DistanceMeasureLeft;saxGroup;AngleMeasureLeft;AngleBetweenLinesLeft;CobbAngleLeft;CobbAngleBetweenSlicesLeft;RatioBetweenExistingDistancesLeft;RatioBetweenDistancesLeft;HeightMeasureLeft;");
        toolsMenuActions2.append("HoundsFieldDensityLeft;ROIGroup;RTGroup;MeasureSphereSUVLeft;TAGTLeft;SUVGroup;-;ReferenceGridLeft;-;ToolsBurn;");
        toolsMenuActions2.append("LoadMeasureManagement").append(";");
        toolsMenuActions2.append("ShowHideMeasuresAction").append(";");
        // Measure tracker actions come from outside this class and are listed by id after the
        // fixed tools; each id is followed by ";", which leaves a trailing empty entry in the
        // list.
        List<Action> measureTrackerActions = MeasureTrackerClientUtilities.getViewerActions(this);
        for (Action measureTrackerAction : measureTrackerActions) {
            toolsMenuActions2.append(measureTrackerAction.getId()).append(";");
        }

        toolsMenuActions = toolsMenuActions2.toString();
        if (actions.addActionsToMenu(toolsMenu, toolsMenuActions)) {
            menuBar.add(toolsMenu);
        }

        /*--------------------------------------
         | Image processing menu
		 --------------------------------------*/
        imageProcessingMenu = new JMenu(Language.translate("Image Processing"));
        StringBuilder imageProcessingMenuActions2 = new StringBuilder(200);
        imageProcessingMenuActions2.append("MprInvertImageStack;-;InvertColors;AutoContrast;AutoContrastAreaLeft;");
        imageProcessingMenuActions2.append("SUVEditMinMax");
        imageProcessingMenuActions2.append(";Filtering;-;");
        imageProcessingMenuActions2.append("RotatingMip");
        imageProcessingMenuActions2.append(";-;CubicVoxels;AutoCubicVoxels");

        imageProcessingMenuActions = imageProcessingMenuActions2.toString();
        if (actions.addActionsToMenu(imageProcessingMenu, imageProcessingMenuActions)) {
            menuBar.add(imageProcessingMenu);
        }


        /*-------------------------------------
         | Layers menu
		 -------------------------------------*/
        layers = new JMenu(Language.translate("Layers"));

        StringBuilder layersMenuActions2 = new StringBuilder(150);
        // The Layers menu is added to the bar here before its content is known, and added again
        // below if any action was added, so it stays in the bar even when empty; keep this in mind
        // if the order of menus is changed.
        menuBar.add(layers);
        // One entry per layer category, in the order of LayerCategory.values(), followed by the
        // management entries.
        for (StudyLayerList.LayerCategory lc : StudyLayerList.LayerCategory.values()) {
            layersMenuActions2.append(lc.getActionName()).append(";");
        }
        layersMenuActions2.append("-;ManageLayers;AddLayersFrom");
        layersMenuActions = layersMenuActions2.toString();
        if (actions.addActionsToMenu(layers, layersMenuActions)) {
            menuBar.add(layers);
        }

        /*--------------------------------------
         | Window menu
		 --------------------------------------*/
        javax.swing.JMenu windowMenu = new WindowMenu(this);
        windowMenu.setText(Language.translate("Window"));
        menuBar.add(windowMenu);
        actions.addActionMenuItem(windowMenu, "FreezeWorkspace");
        actions.addActionMenuItemAndSeparator(windowMenu, "FreezeWorkspaceReset");
        actions.addActionMenuItem(windowMenu, "DisplayMainBrowser");
        actions.addActionMenuItem(windowMenu, "ShareThisViewer");
        actions.addActionMenuItem(windowMenu, "ViewerToFrontAction");
        actions.addActionMenuItem(windowMenu, "ViewerMinimizeAction");

        /*--------------------------------------
         | Plugins menu
		 --------------------------------------*/
        ActionList exts = new ActionList(AbstractButtonExtension.getActions(this));
        JMenu pluginsMenu = exts.addPlugins(this, "Plugins");
        if (pluginsMenu != null) {
            menuBar.add(pluginsMenu);
        }

        /*--------------------------------------
         | Option menu
		 --------------------------------------*/
        javax.swing.JMenu optionMenu = new JMenu(Language.translate("Options"));
        String optionMenuActions2 = "ChangeDisplayOptions;EditDisplay;ConfigureToolbars;ConfigurePopupMenu;modifyshortcuts;ManageFullReportTemplates;";
        optionMenuActions2 += "displaySliceIdAction";
        String optionMenuActions = optionMenuActions2;
        if (actions.addActionsToMenu(optionMenu, optionMenuActions)) {
            menuBar.add(optionMenu);
        }

        /*--------------------------------------
         | Help menu
		 --------------------------------------*/
        javax.swing.JMenu helpMenu = new JMenu(Language.translate("Help"));
        String helpMenuActions = "DicomInfo;HelpShortcuts;HelpAbout";
        boolean helpMenuItemsAdded = actions.addActionsToMenu(helpMenu, helpMenuActions);

        JMenu helpDesk = new JMenu(Language.translate("Help desk"));
        boolean sysInfoItemAdded = actions.addActionsToMenu(helpDesk, "SendSystemInformation");
        if (sysInfoItemAdded) {
            helpMenu.add(helpDesk);
        }
        if (helpMenuItemsAdded || sysInfoItemAdded) {
            menuBar.add(helpMenu);
        }
        // Online help items are appended after the bar has been built, so they reach the bar only
        // if the Help menu was added just above.
        HelpAction.addOnlineHelpMenuItems(helpMenu);

        /*--------------------------------------
         | Plugins
		 --------------------------------------*/
        List<String> extensionAlreadyAddedToMenu = new ArrayList<>();
        for (Extension extension : ExtensionManager.getExtensions()) {
            if (extension instanceof ViewerMenuExtension) {
                ViewerMenuExtension ext = (ViewerMenuExtension) extension;
                List<ViewerMenuExtension.ActionMenuItem> menuActions = ext.getMenuActions();
                for (ViewerMenuExtension.ActionMenuItem menuItem : menuActions) {
                    // The first element of the path, before any "/", names a top-level menu; it is
                    // translated before being compared with the menu titles, so extensions give
                    // the untranslated name. Only top-level menus are searched.
                    String[] menuPath = menuItem.getMenu().split("/");
                    JMenu menu = null;
                    for (int i = 0; i < menuBar.getMenuCount(); i++) {
                        JMenu m = menuBar.getMenu(i);
                        if (m.getText().equals(Language.translate(menuPath[0]))) {
                            menu = m;
                            break;
                        }
                    }
                    if (menu == null) {
                        LOGGER.error("Could not add extension menu item, menu not found: '{}'", menuItem.getMenu());
                    } else {
                        String menuList = menuItem.getActionId();
                        // The first extension item added to a given menu is preceded by a
                        // separator, so extension entries stand apart from the built-in ones;
                        // later items in the same menu join that group without another separator.
                        if (!extensionAlreadyAddedToMenu.contains(menu.getText())) {
                            extensionAlreadyAddedToMenu.add(menu.getText());
                            menuList = "-;" + menuList;
                        }
                        actions.addActionsToMenu(menu, menuList);
                    }
                }
            }
        }

        /*--------------------------------------
         | Remove useless menu separator
		 --------------------------------------*/
        LorratecSwingUtilities.removeUselessMenuSeparators(menuBar);

    }

    /*----------------------------------
     | Toolbar
     ----------------------------------*/
    private void toolbarConstructor() {
        mainToolbar = new MprImageWindowToolbar(this);
        toolbarsPanel.setLayout(new GridLayout(1, 0));
        getContentPane().add("West", toolbarsPanel);
        toolbarsPanel.add(new JToolBarWrapper(mainToolbar));

        // The per-window toolbar is hidden whenever the single shared toolbar is enabled, even if
        // the window parameters ask for the toolbar.
        toolbarsPanel.setVisible(getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance().isSingleToolbarEnable()); // Display only if single toolbar is disabled
    }

    /*----------------------------------
     | Composants graphiques
     ----------------------------------*/
    private void basicGraphicalConstructor() {
        // The parameters are applied before the layout is built; updateFromImageWindowParam works
        // on the workspace only when one exists, so it tolerates being called at this point.
        setGlobalWindowTitle();
        updateFromImageWindowParam();
        java.awt.BorderLayout bl = new BorderLayout(2, 2);
        getContentPane().setLayout(bl);
        // This second layout replaces the BorderLayout(2, 2) set just above, so the content pane
        // ends up with no gaps.
        getContentPane().setLayout(new BorderLayout(0, 0));

        imageSliceContainerPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                // Records that the slice container has been painted at least once before the
                // normal painting runs.
                isPainted = true;
                super.paint(g);
            }
        };
        imageSliceContainerPanel.setRequestFocusEnabled(true);
        imageSliceContainerPanel.setFocusable(true);
        getContentPane().add("Center", imageSliceContainerPanel);

        if (!thisLorratecApplication.isMacOsX()) {
            imageSliceContainerPanel.setBackground(Color.red);
        }
        buildStatusBar();
        getContentPane().add("South", infoPanel);
        // The status bar is shown only when the decorate option is YES; with no window parameters
        // it stays visible.
        if ((getImageWindowParam() != null) && !(getImageWindowParam().getDecorateOption() == DecorateOption.YES)) {
            infoPanel.setVisible(false);
        }
        setInfoLine(Language.translate("Image viewer is just opened"));

        // Closing the frame from the title bar does nothing by itself, so any closing has to go
        // through the window's own exit handling.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        AbstractFrame.setFrameIcon(this);

        // The glass pane covers the whole frame to show progress; it starts hidden.
        progressGlassPane = new ProgressGlassPane(this);
        progressGlassPane.setVisible(false);
        setGlassPane(progressGlassPane);
    }

    @Override
    protected void buildStatusBar() {
        super.buildStatusBar();

        GridBagConstraints c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        // On se positionne après le dernier élément.
        c.gridx = infoPanel.getComponentCount();
        c.insets = new Insets(1, 3, 1, 3);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.01;
        // The comparison component picks its own place from the constraints given to it; the TAD
        // variant is used when the property is absent.
        if ("TAD".equals(thisLorratecApplication.getProperties("comparison.infobar.type", "TAD"))) {
            new MprTADStatusBarComponent(this, getActions(), c);
        } else {
            new ComparisonStatusBarComponent(this, c);
        }

        AbstractButton history = buildSilentSearchForHistoryInfoButton();
        if (history != null) {
            c.gridx++;
            infoPanel.add(history, c);
        }

        c.gridx++;
        infoPanel.add(new NotesStatusBarIcon(this), c);

        c.gridx++;
        infoPanel.add(new MessagesStatusBarIcon(this), c);

        List<Action> mfuActions = MeasureTrackerClientUtilities.getViewerStatusActions(this);
        // A null or empty list of measure tracker status actions adds no icon.
        if (mfuActions != null && !mfuActions.isEmpty()) {
            for (Action act : mfuActions) {
                c.gridx++;
                infoPanel.add(new StatusBarIcon(this, act), c);
            }
        }

        // The measure management icon is shown only for studies whose statuses contain "[MEASR]".
        if (getDicomStudy().getStatuses().contains("[MEASR]")) {
            c.gridx++;
            infoPanel.add(new StatusBarIcon(this, new LoadMeasureManagementAction(this)), c);
        }

        c.gridx++;
        infoPanel.add(new ReportStatusStatusBarIcon(this), c);

        c.gridx++;
        infoPanel.add(new PreviewFrameStatusBarIcon(this), c);
    }

    @Override
    public boolean isDecompressionFinished() {
        // Decompression counts as finished only once the voxel data exists and its first import is
        // done, on top of the base condition; before voxel data is set this always returns false.
        return super.isDecompressionFinished() && (currentVoxelData != null && currentVoxelData.isFirstImportationFinished());
    }

    @Override
    public void changeNavigationDisplay(ImageSlice is, int diffInPixel, boolean absolute, boolean quality, boolean isAdjusting) {
        if (is instanceof MprImageWindowSlice) {
            MprImageWindowSlice slice = (MprImageWindowSlice) is;
            // Navigation mode follows isAdjusting, so a navigation still in progress and the final
            // one can be handled differently by the filter. Slices of other types are ignored.
            slice.getFilter().setNavigationMode(isAdjusting);
            slice.navigate(diffInPixel, absolute, quality, isAdjusting);
        }

    }

    @Override
    public ImageSliceViewerActions getActions() {
        return actions;
    }

    private List<? extends MprImageWindowSlice> getMprImageSlices() {
        List<? extends MprImageWindowSlice> ret;
        MprWorkspace workspace = getWorkspace();
        if (workspace != null) {
            // Without a workspace an empty list is returned, so callers can loop over slices
            // without a null check.
            ret = workspace.getPanels();
        } else {
            ret = new ArrayList<>();
        }
        return ret;
    }

    public List<VrtImageSlice> getVrtSlices() {
        List<VrtImageSlice> ret;
        MprWorkspace workspace = getWorkspace();
        // Only workspaces that implement WorkspaceWithVrt have VRT slices; every other case gives
        // an empty list.
        if (workspace != null && workspace instanceof WorkspaceWithVrt) {
            ret = ((WorkspaceWithVrt) workspace).getVrtSlices();
        } else {
            ret = new ArrayList<>(0);
        }
        return ret;
    }

    @Override
    public List<? extends ImageSlice> getImageSlices() {
        return getMprImageSlices();
    }


    public MprImageWindowParam getMprImageWindowParam() {
        // The parameters are built lazily on first access.
        if (mprImageWindowParam == null) {
            buildParam();
        }
        return mprImageWindowParam;
    }

    @Override
    public Collection<dicomImage> getSelectedDicomImages() {
        if (getLastClickedImageSlice() != null) {
            return VectorUtilities.newVector(getLastClickedImageSlice().getDicomImage());
        }
        // Returns null, not an empty collection, when no slice has been clicked; callers have to
        // check for it.
        return null;
    }

    @Override
    public void handleEndNavigationTool(ImageSlice is) {
    }

    @Override
    public Vector<dicomImage> getDicomImagesWithObjects() {
        // Images of every displayed image in every panel of the workspace, without duplicate
        // removal; empty when there is no workspace.
        Vector<dicomImage> result = new Vector<>();

        MprWorkspace workspace = getWorkspace();
        if (workspace == null){
            return result;
        }
        List<? extends MprImageWindowSlice> panels = workspace.getPanels();
        for (MprImageWindowSlice panel : panels) {
            List<DisplayedImage> displayedImages = panel.getDisplayedImages();
            for (DisplayedImage displayedImage : displayedImages) {
                dicomImage image = displayedImage.getDicomImage();
                if (image != null) {
                    result.addElement(image);
                }
            }
        }
        return result;
    }

    @Override
    protected void transitionBetweenTools() {
    }

    @Override
    public void incrementDisplayTextLevel() {
        super.incrementDisplayTextLevel();
        // Listeners are told that the window parameters changed after the text level has been
        // raised.
        getEventProducer().fireEvent(new ImageWindowParamEvent(this, 0));
    }

    // Applique les paramètres de la ImageWindowParam à la fenêtre d'affichage.
    @Override
    public void updateFromImageWindowParam() {
        // Récupération des paramètres
        ImageWindowParam iwp = getImageWindowParam();
        // Application
        updateFromImageWindowParam(iwp, true);
    }

    @Override
    public void updateFromImageWindowParam(ImageWindowParam iwp, boolean updateSlices) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        // These methods share one order: inner parameters first, then the contrast/brightness
        // preset, then the workspace if any, and finally the toggle actions are checked again, so
        // their state matches the parameters just applied.
        updateLastAppliedCBPreset(iwp.getCBPreset());
        if (getWorkspace() != null) {
            getWorkspace().updateFromImageWindowParam(iwp);
        }
        getActions().reevaluateToggleActions();
    }

    @Override
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        updateLastAppliedCBPreset(iwp.getCBPreset());
        if (getWorkspace() != null) {
            getWorkspace().updateFromImageWindowParam(ds, iwp);
        }
        getActions().reevaluateToggleActions();
    }

    @Override
    public void updateCurrentFromImageWindowParam(ImageWindowParam iwp) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        updateLastAppliedCBPreset(iwp.getCBPreset());
        // Only the "current" update applies orientations and reconstruction exports, which exist
        // only in user display presets.
        updateImageOrientation(iwp);
        updateExport(iwp);
        if (getWorkspace() != null) {
            getWorkspace().updateCurrentFromImageWindowParam(iwp);
        }
        getActions().reevaluateToggleActions();
    }

    public void updateImageOrientation(ImageWindowParam iwp) {
        if (iwp instanceof UserDisplayPresetWindowParam) {
            setImageOrientations(((UserDisplayPresetWindowParam) iwp).getImageOrientations());

            String imageFocusPoint = ((UserDisplayPresetWindowParam) iwp).getImageFocuPoint();
            if (imageFocusPoint != null) {
                // The focus point is parsed from its string form; each slice is rebuilt with its
                // own patient axes and takes its origin at the voxel position of that point, so
                // every slice passes through the same 3D point. This requires current voxel data
                // to be set.
                PatientPosition3D focusPoint = new PatientPosition3D(imageFocusPoint);
                setFocusPoint(focusPoint);
                for (MprImageWindowSlice slice : getMprImageSlices()) {
                    PatientAxes patientAxes = new PatientAxes(slice.getDicomImage().getPatientAxes().getData());
                    VoxelResliceAxes voxelResliceAxes = slice.buildResliceAxes(patientAxes.getData());
                    voxelResliceAxes.setOrigin(getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(focusPoint));
                    changeAxesOnSlice(voxelResliceAxes, slice);
                }
            }
        }
    }

    public void updateExport(ImageWindowParam iwp) {
        if (iwp instanceof UserDisplayPresetWindowParam && ((UserDisplayPresetWindowParam) iwp).hasReconstruction()) {
            UserDisplayPresetWindowParam udpwp = (UserDisplayPresetWindowParam) iwp;
            MprExportManager exportManager = getExportManager();
            if (exportManager.getCurrentExport() != null) {
                // Any running export is cancelled before the new one is started, so only one
                // export runs at a time.
                exportManager.getCurrentExport().cancel();
            }
            MprImageWindowSlice refPanel = getSliceFromMprId(udpwp.getReferencePanel());
            MprImageWindowSlice reconstructionPanel = getSliceFromMprId(udpwp.getReconstructionPanel());
            exportManager.startNewExport(new MprExport(refPanel, reconstructionPanel, udpwp));
            // Update panel if it is visible
            ((MprWorkspaceGeneric) getWorkspace()).updateSliceActors(refPanel, reconstructionPanel, true, true);
        }
    }

    @Override
    public boolean refresh(WindowSpy.RefreshInfo refreshInfo, int progress) {
        // Refreshing through this overload always passes true as the third argument.
        return refresh(refreshInfo, progress, true);
    }
}
