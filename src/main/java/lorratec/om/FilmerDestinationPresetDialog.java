/*
 * Builds a form dialog that edits a preset in place. It shows a name field, a color chooser and
 * one FilmerActionPanel per existing action, followed by a blank trailing panel. When the trailing
 * panel fires its listener, it becomes a normal removable row and a new blank panel is appended.
 * Each panel sits in a wrapper row with a trash button. validateInput copies the name, the color
 * and the actions of every panel except the last into the preset, sets the site name when one is
 * configured, and hands the preset to addUniquePreset.
 */
package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractFormDialog;
import lorratec.awt.ImageIconManager;
import lorratec.awt.search.ColoredButton;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;

public class FilmerDestinationPresetDialog extends AbstractFormDialog {

    private static final Logger LOGGER = LoggerFactory.getInstance()
            .getDefaultLogger();

    private FilmerDestinationPreset preset;
    /**
     * The chosen color is kept here and written to the preset only in validateInput, so a
     * cancelled dialog leaves the preset's color as it was.
     */
    private Color                   color;
    private FilmerWindow            owner;

    private JTextField                     nameField;
    private ColoredButton                  colorCustomButton;
    /**
     * Kept in display order. The last entry is the blank trailing panel, whose trash button is
     * hidden, and validateInput depends on this by skipping it.
     */
    private ArrayList<FilmerActionPanel> actionPanels = new ArrayList<>();

    public FilmerDestinationPresetDialog(final FilmerDestinationPreset preset, final FilmerWindow owner) {
        super(owner, Language.translate("Preset"));
        this.owner = owner;
        this.preset = preset;
        buildGui();
    }

    private void buildGui() {
        buildMainPane();
        String labelText = String.format("<html><div WIDTH=%d>%s</div></html>", 500,
                Language.translate(
                        "Enter the name of the preset and choose the color. Then select the action(s) you want to associate to the preset."));
        addValue(new JLabel(labelText));
        addSeparator();
        addValue(buildInformationPanel());
        addSeparator();
        // Existing actions get their rows first, so the blank panel always ends up last.
        for (final FilmerDestinationAction action : preset.getActions()) {
            addNewPanel(action);
        }
        addNewEmptyPanel();
        pack();
    }

    private JPanel buildInformationPanel() {
        final JPanel informationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        informationPanel.add(new JLabel(Language.translate("Name")));
        nameField = new JTextField(15);
        nameField.setText(preset.getName());
        informationPanel.add(nameField);

        informationPanel.add(Box.createRigidArea(new Dimension(30, 0)));
        colorCustomButton = new ColoredButton(Language.translate("Choose color"));
        colorCustomButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                final Color newColor = JColorChooser.showDialog(
                        FilmerDestinationPresetDialog.this,
                        Language.translate("Choose preset color"),
                        color);
                if (newColor != null) {
                    setColor(newColor);
                }
            }
        });
        // Must come after colorCustomButton is created, because setColor paints that button. A
        // preset with no color passes null.
        setColor(preset.getColor());
        informationPanel.add(colorCustomButton);
        return informationPanel;
    }

    private void addNewPanel(final FilmerDestinationAction action) {
        final FilmerActionPanel actionPanel = new FilmerActionPanel(owner, action);
        addPanel(actionPanel);
    }

    private void addNewEmptyPanel() {
        // The previous blank panel becomes a real row. Its listener is removed so it no longer
        // spawns panels, and its trash button is shown. That button is the wrapper's last
        // component because it was added after the action panel.
        if (actionPanels.size() > 0) {
            final FilmerActionPanel lastActionPanel = actionPanels.get(actionPanels.size() - 1);
            lastActionPanel.removeActionListener();
            lastActionPanel.getParent().getComponent(
                    lastActionPanel.getParent().getComponentCount() - 1).setVisible(true);
        }
        final FilmerActionPanel actionPanel = new FilmerActionPanel(owner);
        // Fired by the blank panel. Each firing appends a further blank panel through this same
        // method.
        actionPanel.addActionListener(() -> {
            addNewEmptyPanel();
        });
        addPanel(actionPanel);
        // The new blank panel's trash button is hidden, so the trailing placeholder cannot be
        // removed.
        actionPanel.getParent().getComponent(actionPanel.getParent().getComponentCount() - 1).setVisible(false);
    }

    private void addPanel(final FilmerActionPanel actionPanel) {
        final BorderLayout layout = new BorderLayout();
        final JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        actionPanels.add(actionPanel);

        final JButton removeButton = new JButton(
                ImageIconManager.getInstance().retrieveDefaultIcon("trash_16.png"));

        removeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Drops the panel from the list so validateInput ignores it, removes its wrapper
                // row, and packs so the dialog shrinks to fit.
                actionPanels.remove(actionPanel);

                removeButton.removeActionListener(this);
                getMainPanel().remove(panel);
                pack();
            }
        });

        panel.add(actionPanel, BorderLayout.WEST);
        panel.add(removeButton, BorderLayout.EAST);

        addValue(panel);
        pack();
    }

    @Override
    protected boolean validateInput() throws Exception {
        if (nameField.getText()
                .isEmpty()) {
            // Focus moves to the empty field before the exception is thrown with a translated
            // message.
            nameField.requestFocus();
            throw new Exception(
                    Language.translate("The name cannot be empty"));
        }
        preset.setName(nameField.getText());
        preset.setColor(color);
        // Empties the preset's own list in place, so any holder of the list from getActions sees
        // it refilled.
        preset.clearActions();
        // Stops one short of the end to skip the blank panel. With two existing actions plus the
        // blank one, size is 3 and i runs over 0 and 1.
        for (int i = 0; i < actionPanels.size() - 1; i++) {
            preset.addAction(
                    actionPanels.get(i).getSelectedAction(),
                    actionPanels.get(i).getSelectedDestination());
        }

        // Now, add or modify the preset
        final FilmerDestinationPresetManager mgr = FilmerDestinationPresetManager
                .getPresetManager();

        if (StringUtils.isNotEmpty(thisLorratecApplication.getProperties("siteName"))) {
            preset.setSiteName(thisLorratecApplication.getProperties("siteName"));
        }

        // Called for both new and edited presets.
        mgr.addUniquePreset(preset);

        return true;
    }

    private void setColor(final Color color) {
        this.color = color;
        colorCustomButton.setColor(color);
    }
}
