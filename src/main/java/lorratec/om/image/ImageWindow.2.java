package lorratec.om.image;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang3.StringUtils;
import lorratec.awt.JToolBarWrapper;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.WindowMenu;
import lorratec.awt.actions.Action;
import lorratec.db.Patient;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmr.actions.HelpAction;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.om.dm;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/** Image viewer window. An application domain can be set, so that operations relate to a restricted set of
 * slices.<br> To modify the application domain : <code> myImageWindow.setApplicationDomain(...); </code>
 */
public class ImageWindow extends ImageSliceViewer implements Runnable,
        MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {

    protected ImageWindowSlice[] myImageSlices;
    private ImageWindowActions actions;
    private JMenuBar mainMenuBar = new JMenuBar();

    /** Initialises the internal menu system.
     */
    protected void menuConstructor() {

        setJMenuBar(mainMenuBar);
        // The bar is attached even when it is hidden, so menu lookups and rebuilds still work on a
        // window that does not show its menu.
        mainMenuBar.setVisible(getImageWindowParam().getMenuDisplayed());
        if (LookAndFeelManager.getInstance().getLookAndFeel() != null) {
            LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(this, mainMenuBar);
        }

        final JMenu fileMenu = new JMenu(Language.translate("File"));
        mainMenuBar.add(fileMenu);
        adaptMenuFontSize(fileMenu);

        final JMenu displayMenu = new JMenu(Language.translate("Display"));
        mainMenuBar.add(displayMenu);
        adaptMenuFontSize(displayMenu);

        final JMenu editMenu = new JMenu(Language.translate("Edit"));
        mainMenuBar.add(editMenu);
        adaptMenuFontSize(editMenu);

        final JMenu toolsMenu = new JMenu(Language.translate("Tools"));
        mainMenuBar.add(toolsMenu);
        adaptMenuFontSize(toolsMenu);

        final JMenu imageProcessingMenu = new JMenu(Language.translate("Image Processing"));
        mainMenuBar.add(imageProcessingMenu);
        adaptMenuFontSize(imageProcessingMenu);

        // The Layers menu is not created in lite or TMD mode, so updateMenus finds no "Layers"
        // menu there and adds no layer actions.
        if (!tmr.isTmrLite() && !thisLorratecApplication.isCurrentInstanceTMD()) {
            final JMenu layers = new JMenu(Language.translate("Layers"));
            mainMenuBar.add(layers);
            adaptMenuFontSize(layers);
        }

        final JMenu windowMenu = new WindowMenu(this);
        windowMenu.setText(Language.translate("Window"));
        mainMenuBar.add(windowMenu);
        adaptMenuFontSize(windowMenu);

        JMenu optionsMenu = null;
        // The Options menu is not created on a read-only file system, so updateMenus skips its
        // items as well.
        if (!thisLorratecApplication.isReadOnlyFileSystem()) {
            optionsMenu = new JMenu(Language.translate("Options"));
            mainMenuBar.add(optionsMenu);
            adaptMenuFontSize(optionsMenu);
        }

        final JMenu help = new JMenu(Language.translate("Help"));
        mainMenuBar.add(help);
        adaptMenuFontSize(help);
        // Menus are filled only after all top-level menus exist, because updateMenus looks each
        // one up by its title and skips any menu that is missing.
        updateMenus();

        // This must run after updateMenus. The Options menu is dropped when none of its actions
        // produced an item, so the bar never shows an empty menu.
        if ((optionsMenu != null) && (optionsMenu.getItemCount() <= 0)) {
            mainMenuBar.remove(optionsMenu);
        }
        LorratecSwingUtilities.addMacMenuListener(this);
    }

    /**
     * Reconstruct the menus of the current window frame.
     */
    @Override
    public void updateMenus() {
        // Calling this before menuConstructor has added any menu does nothing; it has no effect on
        // a bare menu bar.
        if (mainMenuBar == null || (mainMenuBar.getMenuCount() == 0)) {
            return;
        }
        JMenu fileMenu = getMenu("File");
        if (fileMenu != null) {
            fileMenu.removeAll();
            String fileMenuActions = "FileSave;-;SaveLayers;FileExportAs;Restore;-;Print;PrintAll;PrintPreview;DicomPrint;" + "-;CopyImageToClipboard;Filmer;ShowFilmerAction;Publish;DicomSend;ChangeDemographics;-;" + "AddLabel;RemoveLabel;-;showNotesWindow;showMessagesWindow;StartReport;ExitAndReport;" + "fullreport;ExitAllDocs;ExitAll;Exit";
            actions.addActionsToMenu(fileMenu, fileMenuActions);
        }
        JMenu displayMenu = getMenu("Display");
        if (displayMenu != null) {
            displayMenu.removeAll();
            addActionMenuItem(displayMenu, "NewViewer");
            addActionMenuItem(displayMenu, "NewOrthoViewer");
            addActionMenuItem(displayMenu, "NewOrthoViewerMenu");
            // Special dynamic viewers get no cine viewer entry.
            if (!getImageWindowParam().isSpecialDynamicViewerType()) {
                addActionMenuItem(displayMenu, "NewCineViewer");
            }

            addActionMenuItem(displayMenu, "CloneViewerButCB");
            addActionMenuItem(displayMenu, "ShowLastPreviewer");
            addActionMenuItem(displayMenu, "ArrangeViewers");
            addActionMenuItem(displayMenu, "ExchangeViewersPosition");
            addActionMenuItemAndSeparator(displayMenu, "SetNbViewersPerScreen");

            addActionMenuItemAndSeparator(displayMenu, "ReferenceLinesEverywhere");

            addActionMenuItemAndSeparator(displayMenu, "ChangeMatrix");
            addActionMenuItemAndSeparator(displayMenu, "DisplayMacro");
            addActionMenuItem(displayMenu, "RealSizeLeft");
            addActionMenuItem(displayMenu, "RecalibrateRealSize");
            addActionMenuItem(displayMenu, "Zoom100");
            displayMenu.addSeparator();
            addActionMenuItemAndSeparator(displayMenu, "RisInfo");
            addActionMenuItem(displayMenu, "Comparison");
            addActionMenuItem(displayMenu, "PromoteComparisonAlgorithmAction");
            addActionMenuItem(displayMenu, "FreezeOffset");
            addActionMenuItem(displayMenu, "CompareWithHistory");
            addActionMenuItem(displayMenu, "selectHistoryExam");
            addActionMenuItem(displayMenu, "selectHistorySerie");
            // The compare switches are left out in GP mode.
            if (!tmr.isTmrGP()) {
                addActionMenuItem(displayMenu, "ZeroClickCompareSwitch");
                addActionMenuItem(displayMenu, "OneClickCompareSwitch");
            }
            displayMenu.addSeparator();
            addActionMenuItem(displayMenu, "DisplayOptions");
            displayMenu.addSeparator();
            addActionMenuItem(displayMenu, "ShowReferenceGrid");
            addActionMenuItem(displayMenu, "EditReferenceGridPreferences");
        }

        JMenu editMenu = getMenu("Edit");
        if (editMenu != null) {
            editMenu.removeAll();

            JMenu subEditATDMenu = new JMenu(Language.translate("Tools Application Domain") + " ...");
            editMenu.add(subEditATDMenu);
            addActionMenuItem(subEditATDMenu, "TADSliceOnly");
            addActionMenuItem(subEditATDMenu, "TADSelectedOnly");
            addActionMenuItem(subEditATDMenu, "TADAllSlices");
            addActionMenuItem(subEditATDMenu, getComparisonButtonAction().getId());

            editMenu.addSeparator();
            // The item count is taken before the two colour actions are added. The following
            // separator is added only if at least one of them produced an item.
            int menuItems = editMenu.getItemCount();
            addActionMenuItem(editMenu, "EditColorLookup");
            addActionMenuItem(editMenu, "EditCBPresets");
            if (editMenu.getItemCount() > menuItems) {
                editMenu.addSeparator();
            }
            addActionMenuItem(editMenu, "SelectAll");
            addActionMenuItem(editMenu, "SelectMargins");
            addActionMenuItem(editMenu, "ClearSelection");
            addActionMenuItem(editMenu, "InvertSelection");

            // The separator is added only when DeleteUnselected will actually appear, so no
            // separator dangles at the end of the Edit menu.
            if (isValidActionMenuItem("DeleteUnselected")) {
                editMenu.addSeparator();
            }
            addActionMenuItem(editMenu, "DeleteUnselected");
        }

        JMenu toolsMenu = getMenu("Tools");
        if (toolsMenu != null) {
            toolsMenu.removeAll();
            addActionMenuItem(toolsMenu, "DrawingGroup");
            addActionMenuItemAndSeparator(toolsMenu, "TrackingDiagramActionsGroup");
            addActionMenuItem(toolsMenu, "DistanceMeasureLeft");
            addActionMenuItem(toolsMenu, "saxGroup");
            addActionMenuItem(toolsMenu, "AngleMeasureLeft");
            addActionMenuItem(toolsMenu, "AngleBetweenLinesLeft");
            addActionMenuItem(toolsMenu, "CobbAngleLeft");
            addActionMenuItem(toolsMenu, "CobbAngleBetweenSlicesLeft");
            addActionMenuItem(toolsMenu, "RatioBetweenExistingDistancesLeft");
            addActionMenuItem(toolsMenu, "RatioBetweenDistancesLeft");
            addActionMenuItem(toolsMenu, "SurfaceRatioLeft");
            addActionMenuItem(toolsMenu, "HeightMeasureLeft");
            addActionMenuItem(toolsMenu, "HoundsFieldDensityLeft");
            addActionMenuItem(toolsMenu, "ROIGroup");
            addActionMenuItem(toolsMenu, "RTGroup");
            addActionMenuItem(toolsMenu, "MeasureSphereSUVLeft");
            addActionMenuItem(toolsMenu, "ComplexMeasureGroup");
            addActionMenuItem(toolsMenu, "EchoGroup");
            addActionMenuItem(toolsMenu, "VolumeComputationStartLeft");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "ReferenceGridLeft");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "CalibrationGroup");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "ToolsBurn");
            addActionMenuItem(toolsMenu, "LoadMeasureManagement");
            addActionMenuItem(toolsMenu, "ShowHideMeasuresAction");
            // Measure tracker actions are appended after the fixed Tools items, in the order the
            // utility returns them.
            List<Action> measureTrackerActions = MeasureTrackerClientUtilities.getViewerActions(this);
            for (Action measureTrackerAction : measureTrackerActions) {
                addActionMenuItem(toolsMenu, measureTrackerAction.getId());
            }
        }

        JMenu imageProcessingMenu = getMenu("Image Processing");
        if (imageProcessingMenu != null) {
            imageProcessingMenu.removeAll();
            addActionMenuItem(imageProcessingMenu, "ClockRotation");
            addActionMenuItem(imageProcessingMenu, "AntiClockRotation");
            addActionMenuItem(imageProcessingMenu, "HorizFlip");
            // The separator follows the flip group only when VertFlip produced an item, which is
            // when the add returns non-null.
            if (addActionMenuItem(imageProcessingMenu, "VertFlip") != null) {
                imageProcessingMenu.addSeparator();
            }
            addActionMenuItem(imageProcessingMenu, "InvertImageStack");
            addActionMenuItem(imageProcessingMenu, "SwitchIndexLeft");
            imageProcessingMenu.addSeparator();

            addActionMenuItem(imageProcessingMenu, "InvertColors");
            addActionMenuItem(imageProcessingMenu, "AutoContrast");
            addActionMenuItem(imageProcessingMenu, "AutoContrastWholeSeries");
            addActionMenuItem(imageProcessingMenu, "AutoContrastAreaLeft");
            addActionMenuItem(imageProcessingMenu, "ConvertToGray");
            addActionMenuItem(imageProcessingMenu, "Filtering");
            if (tmr.isTmrHE()) {
                imageProcessingMenu.addSeparator();
            }
            addActionMenuItem(imageProcessingMenu, "CubicVoxels");
            addActionMenuItem(imageProcessingMenu, "AutoCubicVoxels");
            addActionMenuItem(imageProcessingMenu, "CoroSagitInterpol");
            addActionMenuItem(imageProcessingMenu, "MPRFreeAngleLeft");
            addActionMenuItemAndSeparator(imageProcessingMenu, "MPRFreeAngleReslicingLeft");

            addActionMenuItem(imageProcessingMenu, "MPRMaxProjection");
            addActionMenuItem(imageProcessingMenu, "MPRReslicing");
            addActionMenuItem(imageProcessingMenu, "MPRRotation");
            addActionMenuItem(imageProcessingMenu, "MPRRotationAxisLeft");
            // The histogram entry appears only when the "prototype" property is true; it defaults
            // to false.
            if (thisLorratecApplication.getBooleanProperty("prototype", false)) {
                addActionMenuItem(imageProcessingMenu, "Histogram");
            }
            imageProcessingMenu.addSeparator();
            addActionMenuItem(imageProcessingMenu, "StartStitching");
        }
        JMenu layers = getMenu("Layers");
        if (layers != null) {
            layers.removeAll();
            // One item is added per layer category, in the enum's declaration order.
            for (StudyLayerList.LayerCategory lc : StudyLayerList.LayerCategory.values()) {
                addActionMenuItem(layers, lc.getActionName());
            }
            layers.addSeparator();
            addActionMenuItem(layers, "ManageLayers");
            addActionMenuItem(layers, "AddLayersFrom");
        }
        JMenu measurements = getMenu("Measures");
        addActionMenuItem(measurements, "NewMeasurementsLayer");
        addActionMenuItem(measurements, "ManageMeasurementsLayers");
        JMenu windows = getMenu("Window");
        if (windows != null) {
            windows.removeAll();
            addActionMenuItem(windows, "FreezeWorkspace");
            addActionMenuItemAndSeparator(windows, "FreezeWorkspaceReset");
            addActionMenuItem(windows, "DisplayMainBrowser");

            addActionMenuItem(windows, "ShareThisViewer");
            addActionMenuItem(windows, "ViewerToFrontAction");
            addActionMenuItem(windows, "ViewerMinimizeAction");
        }
        JMenu optionsMenu = getMenu("Options");
        if (optionsMenu != null) {
            optionsMenu.removeAll();
            addActionMenuItem(optionsMenu, "ChangeDisplayOptions");
            addActionMenuItem(optionsMenu, "EditDisplay");
            addActionMenuItem(optionsMenu, "ConfigureToolbars");
            addActionMenuItem(optionsMenu, "ConfigurePopupMenu");
            addActionMenuItem(optionsMenu, "modifyshortcuts");
            addActionMenuItem(optionsMenu, "ManageFullReportTemplates");
        }
        JMenu helpMenu = getMenu("Help");
        if (helpMenu != null) {
            helpMenu.removeAll();
            addActionMenuItemAndSeparator(helpMenu, "DicomInfo");
            addActionMenuItem(helpMenu, "HelpShortcuts");
            addActionMenuItem(helpMenu, "HelpAbout");

            // Support desk items
            JMenu helpDesk = new JMenu(Language.translate("Help desk"));
            // The Help desk submenu is attached only if it received its item, so an empty submenu
            // is never shown.
            if (addActionMenuItem(helpDesk, "SendSystemInformation") != null) {
                helpMenu.add(helpDesk);
            }
            addActionMenuItem(helpMenu, "HelpShortcutInternal");
            HelpAction.addOnlineHelpMenuItems(helpMenu);
        }
        // Actions that are unavailable leave gaps, which can produce leading, trailing or doubled
        // separators. This pass removes them after every menu has been rebuilt.
        LorratecSwingUtilities.removeUselessMenuSeparators(this.getJMenuBar());
    }

    private JPanel toolbarsPanel = new JPanel();

    /** Initialises the internal toolbar system.
     */
    private void toolbarConstructor(ImageWindowParam iwp) {
        // create & configure the toolsbar
        mainToolbar = new MainToolbar(this);
        // A single row with any number of columns, so each added toolbar takes an equal share of
        // the width.
        toolbarsPanel.setLayout(new GridLayout(1, 0));
        getContentPane().add(getToolbarSide(), toolbarsPanel);
        toolbarsPanel.add(new JToolBarWrapper(mainToolbar));
        // Hidden when the single toolbar is enabled
        toolbarsPanel.setVisible(
                getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance()
                .isSingleToolbarEnable());
    }

    private class MyScrollBarAdjustmentListener implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // The adjusting flag is passed through, so the receiver can tell a drag in progress
            // from a final value.
            updateFirstValue(e.getValue(), e.getValueIsAdjusting());
        }
    }

    protected JScrollBar mainScrollBar;

    private class MyMouseInputListener extends MouseInputAdapter {

        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            setLastAbsoluteMousePosition(ImageWindow.this.getLocationOnScreen());
            getLastAbsoluteMousePosition().move(e.getX(), e.getY());
        }

        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            // A null position means the pointer is outside the window.
            setLastAbsoluteMousePosition(null);
        }
    }

    private void updateTheViewForParametersForScrollBar() {
        int total = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
        int numberOfFirstSlice = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
        // The arguments are value, extent, min and max. Min is 0 unless the first slice number is
        // negative, so the value always stays in range. Max is at least first plus total, so the
        // whole visible page fits. For example, a 2x3 matrix gives total 6; with first slice 10
        // and 12 displayable slices, max becomes 16.
        mainScrollBar.setValues(numberOfFirstSlice, total, Math.min(0, numberOfFirstSlice), Math.max(
                getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()),
                numberOfFirstSlice + total));
        mainScrollBar.setVisibleAmount(total);
        mainScrollBar.setBlockIncrement(total);
        // One unit step scrolls by one matrix row, and one block step scrolls by a full page of
        // slices.
        mainScrollBar.setUnitIncrement(getImageWindowParam().getMatrixDimension().width);
    }

    public static class NonFocusCheckBox extends JCheckBox {
        public NonFocusCheckBox(String t) {
            super(t);
        }

        /**
         * These controls are skipped by keyboard focus traversal.
         */
        public boolean isFocusTraversable() {
            return false;
        }
    }

    public static class NonFocusComboBox extends JComboBox {
        public NonFocusComboBox(ComboBoxModel aModel) {
            super(aModel);
        }

        public boolean isFocusTraversable() {
            return false;
        }
    }

    /** Cycles the tool application domain 0 -> 1 -> 2 -> 3 -> 0. */
    public void toggleApplicationDomain() {
        // Any value of 3 or more, and any unexpected value, wraps back to 0.
        int next;
        switch (toolApplicationDomain) {
            case 0:
                next = 1;
                break;
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            default:
                next = 0;
        }
        setApplicationDomain(next);
    }

    protected void transitionBetweenTools() {
        if (myImageSlices != null) {
            for (int i = 0; i < myImageSlices.length; i++) {
                if (myImageSlices[i] != null) {
                    dicomImage mySlice = myImageSlices[i].getDicomImage();
                    if (mySlice != null) {
                        // Labels are switched off on the shared parameters whenever any slice
                        // holds an image. Each such slice is then repainted so the change shows.
                        getImageWindowParam().setLabelsDisplayed(false);

                        myImageSlices[i].repaint();
                    }
                }
            }
        }
    }

    private void showToolbarAndMenu(boolean b) {
        // The layout is invalidated before the visibility changes and validated after, so the
        // content area is resized to match.
        invalidate();
        // The toolbar panel stays hidden while the single toolbar is enabled, even when b is true.
        toolbarsPanel.setVisible(b && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
        mainMenuBar.setVisible(b);
        validate();
    }

    public boolean doFileSave() {
        String path = thisLorratecApplication.getMyDocPath();
        // Without a document path nothing is saved; the user is shown an error and false is
        // returned.
        if (path == null) {
            LorratecDialog.dialog(Language.translate("Error"),
                    Language.translate("Impossible to save the document(s)") + "\n" + Language.translate(
                            "No local directory is specified"), Language.translate("OK"), null,
                    thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            return false;
        }
        return fileSaveInPath(path);
    }

    private static String lastExportPath;

    public boolean doFileSaveAs() {

        FileDialog saveAsFileChooser = new FileDialog(this);

        // The last export directory is static, so it is shared by all viewer windows for the rest
        // of the session.
        if (lastExportPath != null) {
            saveAsFileChooser.setDirectory(lastExportPath);
        }
        saveAsFileChooser.setMode(java.awt.FileDialog.SAVE);
        saveAsFileChooser.setFile("[" + Language.translate("Export path") + "]");
        saveAsFileChooser.setTitle(Language.translate("Select export path"));
        saveAsFileChooser.show();
        String directoryName = saveAsFileChooser.getDirectory();
        // The directory is remembered whenever the dialog returns one, even if no file name was
        // confirmed.
        if (directoryName != null) {
            lastExportPath = directoryName;
        }

        // Nothing is saved unless a file was chosen. Cancelling still returns true.
        if (saveAsFileChooser.getFile() != null) {
            return fileSaveInPath(directoryName);
        }
        return true;
    }

    public boolean fileSaveInPath(String path) {
        setInfoLine(Language.translate("Saving document"));
        dm theDm = (dm) getDicomStudy().getDmRef();

        // In GP mode no dialog is shown. The result stays NO_OPTION, so the document is saved
        // without changing its identifiers.
        int result = JOptionPane.NO_OPTION;
        if (!tmr.isTmrGP()) {
            result = LorratecDialog.dialog(Language.translate("Save document"),
                    Language.translate("Do you want to save this document ?"), Language.translate("Yes"),
                    Language.translate("No"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION);
        }
        // Cancel and any negative result abort the save; the info line is then cleared.
        if (result != JOptionPane.CANCEL_OPTION && result >= 0) {
            if (result == JOptionPane.YES_OPTION) {
                Patient patient = getDicomStudy().getPatient();
                // Identifiers are changed directly only when the patient name, primary identifier,
                // exam index and modality are all present.
                if (patient != null && patient.getName() != null && !patient.getName().isEmpty() && !StringUtils.isEmpty(
                        patient.getPrimaryIdentifierValue()) && getDicomStudy().getExamIndex() != null && getDicomStudy().getModality() != null) {
                    // if patient, name, patient primary id, exam index and modality have been filled
                    theDm.changeID(true);
                } else if (theDm.changeDemographic(this) == null) // otherwise the demographics are asked for
                {
                    // Otherwise the demographics dialog is shown, and the identifiers are changed
                    // only when it returns null.
                    theDm.changeID(true);
                }
                updateIcon(getDicomStudy());
                // New DICOM numbers and UIDs are generated under the study's existing study
                // instance UID.
                getDicomStudy().createDicomNumbersAndUids(getDicomStudy().getStudyInstanceUID());

                // Displayed object layers are exported only when the "linkPermission" property is
                // false; it defaults to false.
                if (!thisLorratecApplication.getBooleanProperty("linkPermission", false)) {
                    try {
                        getStudyLayers().exportDisplayedObjectLayers("", "");
                    } catch (IOException e) {
                    }
                }
                getDicomStudy().generateUserCreatedLinks(true);
            }
            // The consumer of command 6 reads these parameters by position: the document, the
            // target path, then two TRUE flags. Their order must not change.
            Vector param = new Vector();
            param.addElement(theDm);
            param.addElement(path);
            param.addElement(Boolean.TRUE);
            param.addElement(Boolean.TRUE);
            addACommand(6, param, 5);
            return true;
        }
        setInfoLine("");
        return true;
    }

    /**
     * Check if some objects are selected, and if not, ask the user as what he/she wants to do.
     * @return boolean true if all conditions are ok; false otherwise.
     */
    public boolean checkUserSelection() {
        return checkUserSelection(Language.translate("No slices are currently selected.") + "\n" + Language.translate(
                "Would you like to select them all now?"), getDicomImages());
    }
}
