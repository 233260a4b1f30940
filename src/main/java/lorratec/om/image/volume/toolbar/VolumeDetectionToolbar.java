/*
 * Builds and drives a Swing panel that lets the user run and tune volume detection on an image
 * slice viewer. The constructor subscribes to the volume detection manager and the viewer, builds
 * the panel and hides it. eventReceived tracks the manager's current VolumeDetection and moves its
 * own listener from the previous detection to the new one. updateToolbar, always run on the event
 * dispatch thread, copies that detection's state into the widgets and shows the panel only while
 * its controls are active. Sliders, checkboxes and the algorithm combo write back into the
 * detection, and most of them restart the computation once the user finishes an adjustment.
 */
package lorratec.om.image.volume.toolbar;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

import lorratec.awt.HistogramPanel;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TinyButton;
import lorratec.awt.TinyToggleButton;
import lorratec.awt.icon.RoundedIconEffectsFactoryDark;
import lorratec.awt.search.SearchGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ToolPanelItemBorder;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.events.CubicVoxelChangedEvent;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.enums.FloodFillAlgorithmType;
import lorratec.om.image.volume.event.VolumeDetectionAddedEvent;
import lorratec.om.image.volume.event.VolumeDetectionChangedEvent;
import lorratec.om.image.volume.event.VolumeDetectionProcessingEvent;
import lorratec.om.image.volume.event.VolumeDetectionRemovedEvent;
import lorratec.om.image.volume.event.VolumeDetectionSavedEvent;
import lorratec.om.image.volume.toolbar.action.ExpandVolumeAction;
import lorratec.om.image.volume.toolbar.action.ShrinkVolumeAction;
import lorratec.om.image.volume.toolbar.component.VolumeDetectionToolbarButton;
import lorratec.om.image.volume.toolbar.data.VolumeDetectionStartData;
import lorratec.om.image.volume.toolbar.menu.OptionsPopupMenu;
import lorratec.om.image.volume.toolbar.slider.MaximumThresholdSlider;
import lorratec.om.image.volume.toolbar.slider.MinimumThresholdSlider;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * A toolbar helping the user to use the volume calculation. 
 * 
 */
public class VolumeDetectionToolbar extends JPanel implements IEventListener {

    /**
     * Shared logger; used when the threshold values cannot be written to the configuration file.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Icon shown on the boundary button whenever the boundary is hidden; set from three separate
     * handlers.
     */
    private static final String HIDE_CIRCLE_ICON_NAME = "hide-circle_16.png";
    
    /**
     * Static, so every toolbar instance fires on the same producer; created lazily by
     * getEventProducer.
     */
    private static IEventProducer eventProducer;

    /**
     * Detection the toolbar mirrors and edits. Null until a VolumeDetectionAddedEvent arrives, and
     * cleared again on VolumeDetectionRemovedEvent.
     */
    private VolumeDetection volumeDetection = null;

    private final VolumeDetectionManager volumeDetectionManager;

    private final ImageSliceViewer imageSliceViewer;

    /**
     * Created in the constructor before buildToolbar runs, because buildToolbar wraps this action
     * in a button at the end of the advanced panel.
     */
    private final Action expandAction;

    private final Action shrinkAction;

    /**
     * updateToolbar copies the detection's flag into this box, and its listener copies user clicks
     * back; the two boxes below work the same way.
     */
    private JCheckBox checkbox3d = new JCheckBox(Language.translate("3d"));

    private JCheckBox checkboxRemoveHoles = new JCheckBox(Language.translate("Remove holes"));

    private JCheckBox checkboxDebug = new JCheckBox(Language.translate("Debug"));

    /**
     * Its model is replaced with the detection's progress model each time a detection is added.
     */
    private JProgressBar progressBar = new JProgressBar();

    private HistogramPanel histogramPanel = new HistogramPanel();

    /**
     * Percent slider: its value divided by 100 becomes the line value threshold, so 0..100 maps to
     * 0.0..1.0.
     */
    private JSlider thresholdSlider = new JSlider(0, 100);

    /**
     * Divided by 100 for the segment minimum threshold, so the range -50..50 maps to -0.5..0.5.
     */
    private JSlider minimumSlider = new JSlider(-50, 50);

    /**
     * Divided by 100 for the segment maximum threshold, so the range 50..150 maps to 0.5..1.5.
     */
    private JSlider maximumSlider = new JSlider(50, 150);

    /**
     * Passed to the detection unscaled; shown only for the SOBEL and COMBINED algorithms.
     */
    private JSlider sobelValueSlider = new JSlider(0, 100);

    private JLabel volumeLabel;

    /**
     * Seeded from the minVolumeThreshold property; its value is written back by the "Save
     * thresholds" button.
     */
    private JSlider minimumThresholdSlider;

    private JSlider maximumThresholdSlider;

    private JComboBox algoType = new JComboBox();

    /**
     * Holds the histogram and its three sliders; shown only for the HISTOGRAM and COMBINED
     * algorithms.
     */
    private JPanel histogramControlPanel;

    private AbstractButton enableBoundedCalculationButton;

    private AbstractButton viewCalculationBoundaryButton;
    
    // Tool panel
    private AbstractButton clearButton;

    private AbstractButton expandButton;

    private AbstractButton shrinkButton;

    private AbstractButton undoButton;

    private AbstractButton redoButton;

    private AbstractButton cutButton;

    private AbstractButton startButton;

    private AbstractButton cancelButton;

    private AbstractButton cutSliceButton;

    /**
     * Bound to the viewer's "DoNothingLeft" action and kept hidden once created.
     */
    private AbstractButton noActionButton;

    // bottom panel
    private JButton closeButton;

    /**
     * Uses the save action's button model, so its enabled state and clicks come from that action.
     */
    private JButton saveButton;

    // Params panel.
    private JPanel advancedPanel;

    /**
     * Toggles advancedPanel; added to the top panel only when the advanced-control property allows
     * it.
     */
    private AbstractButton advancedButton;

    private JPanel topPanel;

    private JPanel bottomPanel;

    private JPanel rightPanel;

    /**
     * Referenced inside its own action to place the options popup directly under it.
     */
    private AbstractButton optionButton;

    /**
     * Local on/off state of bounded calculation. It starts true to match the selected check icon,
     * and it is toggled separately from the current detection's own flag.
     */
    private boolean boundedCalculationEnabled = true;

    /**
     * Local boundary-shown state that picks the view button's icon; the bounded-calculation and
     * cut handlers force it to false.
     */
    private boolean calculationBoundaryDisplayed = true;

    /**
     * Cut mode flag, inverted by both the cut button and the start button.
     */
    private boolean cutVolumeEnabled = false;

    /**
     * Registers for events before building the widgets. The panel then stays hidden until
     * updateToolbar sees a detection with active controls.
     */
    public VolumeDetectionToolbar(final ImageSliceViewer imageSliceViewer) {
        this.imageSliceViewer = imageSliceViewer;
        // The manager must be available here, because the actions below and the event subscription
        // use it.
        this.volumeDetectionManager = imageSliceViewer.getVolumeDetectionManager();

        expandAction = new ExpandVolumeAction(volumeDetectionManager, imageSliceViewer);
        shrinkAction = new ShrinkVolumeAction(volumeDetectionManager, imageSliceViewer);

        // Events from both producers reach eventReceived, which filters them by type.
        volumeDetectionManager.getEventProducer().addEventListener(this);
        imageSliceViewer.getEventProducer().addEventListener(this);

        buildToolbar();

        setVisible(false);

    }

    /**
     * Lays out four subpanels with one GridBagLayout: top (column 0, row 0), bottom (row 1),
     * advanced (row 2) and the threshold panel (column 1, row 0). A single constraints object is
     * reused, which works because GridBagLayout.setConstraints stores a copy.
     */
    private void buildToolbar() {
        setBorder(new ToolPanelItemBorder());

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        //--- advanced panel
        advancedPanel = new JPanel();
        // Hidden until the ">>" toggle is selected.
        advancedPanel.setVisible(false);
        advancedPanel.setBorder(SearchGUI.getSearchPanelBorder());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weighty = 0.5;
        layout.setConstraints(advancedPanel, constraints);
        add(advancedPanel);

        //--- top panel
        topPanel = new JPanel();

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weighty = 0.5;
        layout.setConstraints(topPanel, constraints);
        add(topPanel);

        // Named action from the viewer's action set; the returned button shares that action's
        // button model.
        lorratec.awt.actions.Action action = imageSliceViewer.getActions().getAction("VolumeComputationStartLeft");
        startButton = addToolBarButton(topPanel, action, "+", "volume_16.png");
        startButton.setToolTipText(Language.translate("Calculate new volume"));
        // Starting a new volume inverts the cut flag and redraws the cut icon in its normal,
        // unhighlighted state, whatever the new flag value is.
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // reverse state.
                cutVolumeEnabled = !cutVolumeEnabled;

                // reset the cut button icon.
                ImageIcon icon = ImageIconManager.getInstance().retrieveDefaultIcon("cut_16.png");
                // Same rounded 28x28 rendering the cut button gets when first built.
                cutButton.setIcon(new RoundedIconEffectsFactoryDark(true).createNormalIcon(icon, new Dimension(28, 28)));
            }
        });

        //--- enable volume calculation button
        enableBoundedCalculationButton = new TinyButton(ImageIconManager.getInstance().retrieveDefaultIcon("check_16.png"));
        enableBoundedCalculationButton.setToolTipText(Language.translate("Calculation of the volume with boundary enabled"));
        // Starts selected, matching boundedCalculationEnabled = true and the check icon.
        enableBoundedCalculationButton.setSelected(true);
        enableBoundedCalculationButton.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
                // change the bounded calculation with current volume.
                if (volumeDetectionManager != null && volumeDetectionManager.getCurrentVolumeDetection() != null) {
                    volumeDetectionManager.getCurrentVolumeDetection().setCalculationInsideBoundaryEnabled(
                            !volumeDetectionManager.getCurrentVolumeDetection().isCalculationInsideBoundaryEnabled());
                }  
                // reverse state.
                boundedCalculationEnabled = !boundedCalculationEnabled; 
                // set status of other buttons.
                if (boundedCalculationEnabled) {
                    enableBoundedCalculationButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("check_16.png"));
                    enableBoundedCalculationButton.setToolTipText(Language.translate("Calculation of the volume with boundary enabled"));

                    // Re-enabling only re-enables the view button. The boundary stays hidden, with
                    // the hide icon, until the user toggles it back.
                    viewCalculationBoundaryButton.setEnabled(true);
                } else {
                    // Disabling forces the boundary hidden and locks the view button, so a
                    // boundary cannot be shown while it is not used.
                    enableBoundedCalculationButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("cancel_16.png"));
                    enableBoundedCalculationButton.setToolTipText(Language.translate("Calculation of the volume with boundary disabled"));

                    viewCalculationBoundaryButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(HIDE_CIRCLE_ICON_NAME));
                    viewCalculationBoundaryButton.setEnabled(false);

                    // hide the boundary.
                    calculationBoundaryDisplayed = false;

                    // update the display.
                    if (volumeDetectionManager != null && volumeDetectionManager.getCurrentVolumeDetection() != null) {
                        // Written explicitly as false rather than inverted, so the detection ends
                        // up hidden whatever its previous state was.
                        volumeDetectionManager.getCurrentVolumeDetection().setCalculationBoundaryDisplayed(calculationBoundaryDisplayed);
                        imageSliceViewer.repaint();
                    }
                }
           }
        });
        topPanel.add(enableBoundedCalculationButton);

        //--- view calculation boundary button
        viewCalculationBoundaryButton = new TinyButton(ImageIconManager.getInstance().retrieveDefaultIcon("display-circle_16.png"));
        viewCalculationBoundaryButton.setToolTipText(Language.translate("View the boundary of the volume calculation"));
        viewCalculationBoundaryButton.setSelected(true);
        viewCalculationBoundaryButton.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
                // switch the display of the boundary on the current volume.
                if (volumeDetectionManager != null && volumeDetectionManager.getCurrentVolumeDetection() != null) {
                    // Inverts the detection's display flag and repaints the viewer so the change
                    // shows immediately.
                    volumeDetectionManager.getCurrentVolumeDetection().setCalculationBoundaryDisplayed(
                            !volumeDetectionManager.getCurrentVolumeDetection().isCalculationBoundaryDisplayed());
                    imageSliceViewer.repaint();
                }  
                // reverse state
                calculationBoundaryDisplayed = !calculationBoundaryDisplayed; 
                // set status of other buttons.
                if (calculationBoundaryDisplayed) {
                    viewCalculationBoundaryButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("display-circle_16.png"));
                } else {
                    viewCalculationBoundaryButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(HIDE_CIRCLE_ICON_NAME));
                }
           }
        });
        topPanel.add(viewCalculationBoundaryButton);

        action = imageSliceViewer.getActions().getAction("VolumeComputationCutLeft");
        cutButton = addToolBarButton(topPanel, action, "Cut", "cut_16.png");
        cutButton.setToolTipText(Language.translate("Remove unnecessary area on the current slice"));
        cutButton.setIcon(new RoundedIconEffectsFactoryDark(true).createNormalIcon(
                ImageIconManager.getInstance().retrieveDefaultIcon("cut_16.png"), new Dimension(28, 28)));
        // Entering or leaving cut mode always hides the boundary, both on the detection and in the
        // local state. While cut mode is on, the cut icon uses the highlighted "over" rendering.
        cutButton.addActionListener(e -> {
            // hide the boundary on the current volume.
            if (volumeDetectionManager != null && volumeDetectionManager.getCurrentVolumeDetection() != null) {
                volumeDetectionManager.getCurrentVolumeDetection().setCalculationBoundaryDisplayed(false);
                imageSliceViewer.repaint();
            }
            // reverse the state.
            cutVolumeEnabled = !cutVolumeEnabled;
            ImageIcon icon = ImageIconManager.getInstance().retrieveDefaultIcon("cut_16.png");
            if (cutVolumeEnabled) {
                cutButton.setIcon(new RoundedIconEffectsFactoryDark(true)
                        .createNormalOverIcon(icon, new Dimension(28, 28)));
            } else {
                cutButton.setIcon(new RoundedIconEffectsFactoryDark(true)
                        .createNormalIcon(icon, new Dimension(28, 28)));
            }
            // escape out of boundary mode.
            viewCalculationBoundaryButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(HIDE_CIRCLE_ICON_NAME));
            calculationBoundaryDisplayed = false;
        });
        
        action = volumeDetectionManager.getCutWholeSliceAction();
        cutSliceButton = addToolBarButton(topPanel, action, "Cut Slice", "replicate-crop_16.png");
        cutSliceButton.setToolTipText(Language.translate("Remove the lower or upper slices from the volume computation"));

        // Undo and redo come from the manager's history, so their enabled state follows that
        // history.
        action = volumeDetectionManager.getHistory().getUndoAction();
        undoButton = addToolBarButton(topPanel, action, Language.translate("Undo"), "undo_16.png");
        undoButton.setToolTipText(Language.translate("Undo last action"));
        action = volumeDetectionManager.getHistory().getRedoAction();
        redoButton = addToolBarButton(topPanel, action, Language.translate("Redo"), "redo_16.png");
        redoButton.setToolTipText(Language.translate("Redo last undone action"));

        action = volumeDetectionManager.getClearAction();
        clearButton = addToolBarButton(topPanel, action, Language.translate("Clear"), "trash_16.png");
        clearButton.setToolTipText(Language.translate("Clear calculation"));

        // An anonymous AbstractAction, which selects the second addToolBarButton overload. The
        // popup is rebuilt on each click and shown at y = button height, just below the button.
        optionButton = addToolBarButton(topPanel, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                JPopupMenu popupMenu = new OptionsPopupMenu(volumeDetectionManager, imageSliceViewer);
                popupMenu.show(optionButton, 0, optionButton.getBounds().height);
            }
        }, Language.translate("options"), "volumeOptions.png");
        optionButton.setToolTipText(Language.translate("Options"));

        action = imageSliceViewer.getActions().getAction("DoNothingLeft");
        noActionButton = addToolBarButton(topPanel, action, "", "");
        noActionButton.setVisible(false);

        advancedButton = new TinyToggleButton(">>");
        advancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                advancedPanel.setVisible(advancedButton.isSelected());
                advancedButton.setText(advancedButton.isSelected() ? "<<" : ">>");
            }
        });

        advancedButton.setToolTipText(Language.translate("Advanced functions"));
        // The property defaults to false; without it the advanced button is never added, so
        // advancedPanel can never become visible.
        if (thisLorratecApplication.getBooleanProperty("volumeComputationAdvancedControlPermission", false)) {
            topPanel.add(advancedButton);
        }

        //--- bottom panel
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weighty = 0.5;
        layout.setConstraints(bottomPanel, constraints);
        add(bottomPanel);

        volumeLabel = new JLabel("");
        bottomPanel.add(volumeLabel);

        action = volumeDetectionManager.getSaveCurrentAction();
        // setModel swaps in the action's model, so the action controls this button's enabled state
        // and receives its clicks.
        saveButton = new JButton(action.getToolbarButtonName());
        saveButton.setFocusable(false);
        saveButton.setModel(action.getButtonModel());
        bottomPanel.add(saveButton);

        action = volumeDetectionManager.getCloseCurrentAction();
        closeButton = new JButton(action.getToolbarButtonName());
        closeButton.setFocusable(false);
        closeButton.setModel(action.getButtonModel());
        bottomPanel.add(closeButton);


        //cancel button
        bottomPanel.add(progressBar);
        action = volumeDetectionManager.getCancelProcessingAction();
        cancelButton = new JButton(action.getToolbarButtonName());
        cancelButton.setFocusable(false);
        cancelButton.setModel(action.getButtonModel());
        bottomPanel.add(cancelButton);

        JButton saveThreshold = new JButton("Save thresholds");
        saveThreshold.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Target file is <localCfgPath>/<globalName>.lorratec.cfg.
                File entityConfigFile = new File(thisLorratecApplication.getProperties("localCfgPath"), thisLorratecApplication.getProperties("globalName") + ".lorratec.cfg");

                try {

                    // first set the property
                    thisLorratecApplication.setProperty("minVolumeThreshold", String.valueOf(minimumThresholdSlider.getValue()));
                    thisLorratecApplication.setProperty("maxVolumeThreshold", String.valueOf(maximumThresholdSlider.getValue()));

                    // save property to file
                    thisLorratecApplication.saveThisParameter(entityConfigFile.getAbsolutePath(), "minVolumeThreshold", String.valueOf(minimumThresholdSlider.getValue()), "The value of the minimum threshold of the volume");
                    thisLorratecApplication.saveThisParameter(entityConfigFile.getAbsolutePath(), "maxVolumeThreshold", String.valueOf(maximumThresholdSlider.getValue()), "The value of the maximum threshold of the volume");

                } catch (IOException ex) {
                    LOGGER.error("Cannot save volume threshold properties to configuration file", ex);
                }
            }
        });
        bottomPanel.add(saveThreshold);

        //--intensity adjuster panel
        rightPanel = new JPanel();
        // Separate GridBag for the threshold panel: labels in column 0, sliders in column 1, min
        // on row 0 and max on row 1.
        GridBagLayout gridBagLayout = new GridBagLayout();
        rightPanel.setLayout(gridBagLayout);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weighty = 1;
        layout.setConstraints(rightPanel, constraints);
        add(rightPanel);

        JLabel minimumLabel = new JLabel(Language.translate("Min. threshold"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagLayout.setConstraints(minimumLabel, gridBagConstraints);

        JLabel maximumLabel = new JLabel(Language.translate("Max. threshold"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagLayout.setConstraints(maximumLabel, gridBagConstraints);

        // Default minimum threshold 0 when the property is absent; the maximum below defaults to
        // 75.
        minimumThresholdSlider = new MinimumThresholdSlider(volumeDetectionManager);
        minimumThresholdSlider.setValue(thisLorratecApplication.getIntProperty("minVolumeThreshold", 0));
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagLayout.setConstraints(minimumThresholdSlider, gridBagConstraints);

        maximumThresholdSlider = new MaximumThresholdSlider(volumeDetectionManager);
        maximumThresholdSlider.setValue(thisLorratecApplication.getIntProperty("maxVolumeThreshold", 75));
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagLayout.setConstraints(maximumThresholdSlider, gridBagConstraints);

        rightPanel.add(minimumLabel);
        rightPanel.add(minimumThresholdSlider);
        rightPanel.add(maximumLabel);
        rightPanel.add(maximumThresholdSlider);

        // These handlers write straight into volumeDetection; the panel is made visible only by
        // updateToolbar when a detection is tracked.
        checkbox3d.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = checkbox3d.isSelected();
                volumeDetection.set3d(selected);
            }
        });
        advancedPanel.add(checkbox3d);

        checkboxRemoveHoles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = checkboxRemoveHoles.isSelected();
                volumeDetection.setRemoveHoles(selected);
            }
        });
        advancedPanel.add(checkboxRemoveHoles);

        checkboxDebug.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = checkboxDebug.isSelected();
                volumeDetection.setDisplayDebugData(selected);
            }
        });
        advancedPanel.add(checkboxDebug);

        algoType.setModel(new VolumeDetection.FloodFillAlgoTypeComboBoxModel());
        algoType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reference comparison. The volume is reset and recomputed only when the choice
                // really differs, so updateToolbar echoing the current type through
                // setSelectedItem does not restart anything.
                if (algoType.getSelectedItem() != volumeDetection.getAlgorithmType()) {
                    volumeDetection.setAlgorithmType((FloodFillAlgorithmType) algoType.getSelectedItem());
                    volumeDetection.resetVolume();
                    // restart compute
                    volumeDetection.startCompute();
                }
            }
        });
        advancedPanel.add(algoType);

        // The value is pushed on every change. Reset and restart wait until getValueIsAdjusting is
        // false, i.e. until the drag ends, so a drag causes one recomputation.
        sobelValueSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                volumeDetection.setSobelValue(sobelValueSlider.getValue());
                if (!sobelValueSlider.getValueIsAdjusting()) {
                    volumeDetection.resetVolume();
                    // restart compute
                    volumeDetection.startCompute();

                }
            }
        });
        advancedPanel.add(sobelValueSlider);

        histogramControlPanel = buildHistogramToolbar();
        advancedPanel.add(histogramControlPanel);

        // Plain JButtons built from the expand and shrink Actions, so label and enabled state come
        // from the actions.
        expandButton = new JButton(expandAction);
        advancedPanel.add(expandButton);

        shrinkButton = new JButton(shrinkAction);
        advancedPanel.add(shrinkButton);

        // Syncs the widgets with the current state; at construction volumeDetection is still null,
        // so this hides the panel.
        updateToolbar();
    }

    /**
     * The button shares the action's ButtonModel. It is added to the container only when
     * action.isValid(), but is returned either way, so callers can still set tooltips on it. If no
     * icon is found for the given name, the text label is used instead.
     */
    private AbstractButton addToolBarButton(final JPanel container, final lorratec.awt.actions.Action action, final String text, final String icon) {
        final ButtonModel buttonModel = action.getButtonModel();
        final AbstractButton toolbarButton = new VolumeDetectionToolbarButton(buttonModel);
        if (action.isValid()) {
            if (icon != null) {
                ImageIcon imageIcon = ImageIconManager.getInstance().retrieveDefaultIcon(icon);
                if (imageIcon != null) {
                    toolbarButton.setIcon(imageIcon);
                } else {
                    toolbarButton.setText(text);
                }
            }
            container.add(toolbarButton);
        }
        return toolbarButton;
    }

    /**
     * Overload for plain Swing actions: the button is always added. The text is cleared when an
     * icon is found, so only the icon shows.
     */
    private AbstractButton addToolBarButton(final JPanel container, final AbstractAction action, final String text, final String icon) {
        VolumeDetectionToolbarButton toolbarButton = new VolumeDetectionToolbarButton(action);
        if (icon != null) {
            ImageIcon imageIcon = ImageIconManager.getInstance().retrieveDefaultIcon(icon);
            if (imageIcon != null) {
                toolbarButton.setIcon(imageIcon);
                toolbarButton.setText("");
            } else {
                toolbarButton.setText(text);
            }
        }
        container.add(toolbarButton);
        return toolbarButton;
    }

    /**
     * BorderLayout panel: histogram in the centre at 150x50, the vertical threshold slider east at
     * the same 50 px height, and the min and max sliders side by side to the south, 75 px wide
     * each.
     */
    private JPanel buildHistogramToolbar() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        Dimension histogramPanelSize = new Dimension(150, 50);

        // threshold
        thresholdSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Percent to fraction, e.g. 40 becomes 0.4. As with the other sliders,
                // recomputation waits for the drag to end.
                volumeDetection.setLineValueThreshold(thresholdSlider.getValue() / 100.0);
                if (!thresholdSlider.getValueIsAdjusting()) {
                    volumeDetection.resetVolume();
                    // restart compute
                    volumeDetection.startCompute();

                }
            }
        });
        thresholdSlider.setOrientation(JSlider.VERTICAL);
        thresholdSlider.setPreferredSize(new Dimension(thresholdSlider.getPreferredSize().width, histogramPanelSize.height));
        panel.add(thresholdSlider, BorderLayout.EAST);
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));
        panel.add(southPanel, BorderLayout.SOUTH);

        // min segment
        minimumSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // E.g. a value of -20 sets a segment minimum of -0.2.
                volumeDetection.setLineSegmentMinThreshold(minimumSlider.getValue() / 100.0);
                if (!minimumSlider.getValueIsAdjusting()) {
                    // recompute
                    volumeDetection.resetVolume();
                    // restart compute
                    volumeDetection.startCompute();

                }
            }
        });
        minimumSlider.setPreferredSize(new Dimension(histogramPanelSize.width / 2, minimumSlider.getPreferredSize().height));
        southPanel.add(minimumSlider);

        // max segment
        maximumSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // E.g. a value of 120 sets a segment maximum of 1.2.
                volumeDetection.setLineSegmentMaxThreshold(maximumSlider.getValue() / 100.0);
                if (!maximumSlider.getValueIsAdjusting()) {
                    // recompute
                    volumeDetection.resetVolume();
                    // restart compute
                    volumeDetection.startCompute();

                }
            }
        });
        maximumSlider.setPreferredSize(new Dimension(histogramPanelSize.width / 2, maximumSlider.getPreferredSize().height));
        southPanel.add(maximumSlider);

        histogramPanel.setMinimumSize(histogramPanelSize);
        histogramPanel.setPreferredSize(histogramPanelSize);
        histogramPanel.setMaxBorderRatio(0.5);
        histogramPanel.setMinBorderRatio(0.5);

        panel.add(histogramPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * @param event the Event
     * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
     */
    public void eventReceived(final Event event) {
        // On an add, drops the listener from the previous detection and adopts the manager's
        // current detection, not anything carried by the event. It then listens to it and binds
        // the progress bar to its progress model.
        if (event instanceof VolumeDetectionAddedEvent) {
            if (volumeDetection != null) {
                volumeDetection.getEventProducer().removeEventListener(this);
            }

            volumeDetection = volumeDetectionManager.getCurrentVolumeDetection();

            if (volumeDetection != null) {
                volumeDetection.getEventProducer().addEventListener(this);
                progressBar.setModel(volumeDetection.getProgressModel());
            }
            updateToolbar();
        }
        // Any removal clears the tracked detection, whichever detection the event refers to.
        if (event instanceof VolumeDetectionRemovedEvent) {
            if (volumeDetection != null) {
                volumeDetection.getEventProducer().removeEventListener(this);
            }

            volumeDetection = null;
            updateToolbar();
        }
        if (event instanceof VolumeDetectionChangedEvent) {
            // Reference check, so changes on other detections are ignored.
            if (volumeDetection == ((VolumeDetectionChangedEvent) event).getVolumeDetection()) {
                updateToolbar();
            }
        }
        if (event instanceof VolumeDetectionProcessingEvent) {
            // Refreshes only when the tracked detection is the event source.
            if (volumeDetection == event.getSource()) {
                updateToolbar();
            }
        }
        if (event instanceof CubicVoxelChangedEvent) {
            updateToolbar();
        }
        // A save is recorded as a "Tools" / "Volume computation" item on the shared static
        // producer.
        if (event instanceof VolumeDetectionSavedEvent) {
            getEventProducer().fireEvent(new RecordedItemEvent("Tools", "Volume computation"));
        }
    }

    /**
     * Updates the toolbar when a change occurs.
     */
    private void updateToolbar() {
        // Events can arrive off the dispatch thread, so the call reschedules itself there and
        // returns. The rerun reads the fields as they are at that later time.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateToolbar();
                }
            });
            return;
        }
        // The panel is shown only when a detection is tracked and reports active controls;
        // otherwise it is hidden, and only the action re-evaluation at the end still runs.
        if (volumeDetection != null && volumeDetection.areControlActives()) {
            setVisible(true);

            checkbox3d.setSelected(volumeDetection.is3D());
            checkboxRemoveHoles.setSelected(volumeDetection.isRemoveHoles());
            checkboxDebug.setSelected(volumeDetection.isDisplayDebugData());


            VolumeDetectionStartData startData = volumeDetection.getCurrentStartData();

            if (startData != null) {
                histogramPanel.setHistogramData(startData.getHistogramData());
            }
            histogramPanel.setValueThreshold(volumeDetection.getLineValueThreshold());
            histogramPanel.setMinimumThreshold(volumeDetection.getLineSegmentMinThreshold());
            histogramPanel.setMaximumThreshold(volumeDetection.getLineSegmentMaxThreshold());

            // Compares against the rounded percent, so a value that already matches is not set
            // again and does not fire the slider's reset-and-restart listener. E.g. a threshold of
            // 0.355 gives round(35.5) = 36.
            if (thresholdSlider.getValue() != Math.round(volumeDetection.getLineValueThreshold() * 100)) {
                thresholdSlider.setValue((int) Math.round(volumeDetection.getLineValueThreshold() * 100));
            }
            if (minimumSlider.getValue() != Math.round(volumeDetection.getLineSegmentMinThreshold() * 100)) {
                minimumSlider.setValue((int) Math.round(volumeDetection.getLineSegmentMinThreshold() * 100));
            }
            if (maximumSlider.getValue() != Math.round(volumeDetection.getLineSegmentMaxThreshold() * 100)) {
                maximumSlider.setValue((int) Math.round(volumeDetection.getLineSegmentMaxThreshold() * 100));
            }

            // update the volume information
            double volumeSize = volumeDetection.getVolumeSize();
            // The size is divided by 1000 and shown with 3 decimals, e.g. 12345 gives "12.345
            // cm3".
            if (volumeSize > 0) {
                volumeLabel.setText(Language.translate("Volume") + ": " + StringUtilities.formatNumber(volumeSize / 1000, 3) + " cm3");
            } else if (volumeDetection.getVolume() != null && volumeDetection.getVolume().getCount() > 0) {
                volumeLabel.setText(Language.translate("Volume too large"));
            } else {
                volumeLabel.setText("");
            }

            FloodFillAlgorithmType algorithmType = volumeDetection.getAlgorithmType();
            algoType.setSelectedItem(algorithmType);
            // COMBINED shows both the Sobel slider and the histogram controls.
            sobelValueSlider.setVisible(algorithmType == FloodFillAlgorithmType.SOBEL || algorithmType == FloodFillAlgorithmType.COMBINED);
            histogramControlPanel.setVisible(algorithmType == FloodFillAlgorithmType.HISTOGRAM || algorithmType == FloodFillAlgorithmType.COMBINED);

            sobelValueSlider.setValue((int) volumeDetection.getSobelValue());

            // While computing, only the progress bar and cancel button show; close, save and the
            // volume label are hidden until the computation ends.
            boolean isComputing = volumeDetection.isComputing();

            progressBar.setVisible(isComputing);

            cancelButton.setVisible(isComputing);
            closeButton.setVisible(!isComputing);
            if (saveButton != null) {
                saveButton.setVisible(!isComputing);
            }
            volumeLabel.setVisible(!isComputing);
        } else {
            setVisible(false);
        }

        // Runs in both branches, so action enablement follows every toolbar refresh.
        ImageSliceViewerActions actions = imageSliceViewer.getActions();
        if (actions != null) {
            actions.reevaluateEnabledActions();
        }
    }

    /**
     * Returns the eventProducer.
     *
     * @return IEventProducer
     */
    public static IEventProducer getEventProducer() {
        // Created on first call and then reused by all instances.
        if (eventProducer == null) {
            eventProducer = new DefaultEventProducer();
        }
        return eventProducer;
    }
}
