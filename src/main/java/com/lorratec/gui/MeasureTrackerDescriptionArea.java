package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.awt.EditableLabel;
import lorratec.util.LanguageCommon;

/**
 * Area that contains the measure tracker description.
 */
@SuppressWarnings("serial")
public class MeasureTrackerDescriptionArea extends JPanel {

    private MeasureTrackerWindow parent;
    private JPanel addButtonPanel;
    private EditableLabel editPanel;
    /**
     * When false, the add button stays hidden even while no description is set.
     */
    private boolean isEditable = true;

    /**
     * Constructor.
     *
     * @param parent the parent measure tracker window.
     */
    public MeasureTrackerDescriptionArea(MeasureTrackerWindow parent) {
	this.parent = parent;
	buildGUIStructure();
    }

    /**
     * Builds the GUI.
     */
    private void buildGUIStructure() {
	// A width of 0 lets the area shrink horizontally; 60 keeps room for the button or the label.
	setMinimumSize(new Dimension(0, 60));

	setLayout(new BorderLayout());
	setOpaque(false);

        // The 'Add description' button.
	JButton addButton = new JButton();
	addButton.setText(LanguageCommon.translate("Add description"));
	addButton.setMargin(new Insets(0, 0, 0, 0));
	addButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Edit mode is opened before the label is shown, so the user sees the editor rather than
		// an empty label.
		editPanel.setEditMode(true);
		addButtonPanel.setVisible(false);
		editPanel.setVisible(true);
	    }
	});

	addButtonPanel = new JPanel();
	addButtonPanel.setOpaque(false);
	addButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	addButtonPanel.add(addButton);
	add(addButtonPanel, BorderLayout.NORTH);

	// The description.
	ActionListener validateModificationListener = new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		String newValue = editPanel.getValue();
		MeasureTrackerClient.getInstance().setDescription(newValue);
		// The new value is stored on the client before the window is notified, so listeners read
		// the updated description.
		parent.notifyChange();
                
                // An empty validated value brings the add button back and hides the label.
                checkVisibility();
	    }
	};

	ActionListener cancelModificationListener = new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
                // Cancelling re-reads the stored description, so an empty one hides the editor
                // again.
                checkVisibility();
	    }
	};

	editPanel = new EditableLabel(LanguageCommon.translate("description"), "", validateModificationListener,
		cancelModificationListener);
	add(editPanel, BorderLayout.CENTER);

	checkVisibility();
    }

    /**
     * Updates the description information.
     */
    public void updateInformations() {
        editPanel.setValue(MeasureTrackerClient.getInstance().getDescription());
        
        checkVisibility();
    }

    /**
     * Check the visibility of the description, depending on its presence or not.
     */
    private void checkVisibility() {
        boolean availability = MeasureTrackerClient.getInstance().isMeasureTrackerLoaded();

	// With no measure tracker loaded the children are left as they are and the whole area is
	// hidden.
	if (availability) {
            String description = MeasureTrackerClient.getInstance().getDescription();
            // Null and empty both count as no description.
            boolean isDescriptionSet = description != null && !description.isEmpty();
            
            // If the description is set, don't show the add button.
            addButtonPanel.setVisible(!isDescriptionSet && isEditable);
            // If the description is not set, don't show the description panel.
            editPanel.setVisible(isDescriptionSet);
	}
	setVisible(availability);
    }
    
    /**
     * Set if the panel is editable or not.
     * 
     * @param isEditable true if the panel is editable.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        // The flag must be stored here because checkVisibility reads it; it only takes effect on
        // the next call to checkVisibility.
        editPanel.setEditable(isEditable);
    }
    
    /**
     * Set the font of the description.
     * 
     * @param font the font of the description label.
     */
    public void setResultFont(Font font) {
        editPanel.setLabelFont(font);
    }
    
    /**
     * Set the color of the description.
     * 
     * @param color the color of the description label.
     */
    public void setResultColor(Color color) {
        editPanel.setLabelColor(color);
    }

}
