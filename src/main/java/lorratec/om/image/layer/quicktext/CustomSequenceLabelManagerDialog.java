/*
 * Builds a modal dialog for managing custom sequence presets held by a shared preset manager. The
 * list shows the manager's list model, and clicking a preset copies its size factor, color, cursor
 * length and labels into the form fields. Save checks the two numeric fields, builds a preset from
 * the form and asks for a name through a SaveNewPreset dialog whose validation adds the preset to
 * the manager. Remove deletes the selected preset after a confirmation. OK and Cancel both dispose
 * the dialog, and a window listener announces the close through a static event producer shared by
 * every instance.
 */
package lorratec.om.image.layer.quicktext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractDialog;
import lorratec.awt.SaveNewPreset;
import lorratec.awt.search.ColoredButton;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.PresetManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 * This dialog displays the currently registered custom sequence generator preset and allows to add, remove elements.
 * 
 */

public class CustomSequenceLabelManagerDialog extends JDialog {

	// //////////////////////////////////////////////////////////////////////
	// ------------------------------------------
	// Attributes
	// ------------------------------------------
	// //////////////////////////////////////////////////////////////////////

	private static CustomSequenceGeneratorPresetManager presetManager = CustomSequenceGeneratorPresetManager
			.getPresetManager();

	/** the viewer */
	private Viewer thisViewer;

	/** the frame of the viewer */
	private JFrame parent;

	/** the action listener */
	private ButtonActionListener actionListener = new ButtonActionListener();

	/** The mouse listener */
	private MouseListener aMouseListener = new MouseListener();

	/** The model for the list of custom sequence presets */
	private ListModel listModel;

	/** the list of sequence presets */
	private JList presetsList;

	// the components
	private JTextField textSize = new JTextField();
	/**
	 * Checked means no custom color; setColor keeps it checked exactly when textColor is null.
	 */
	private JCheckBox colorDefaultButton = new JCheckBox(Language.translate("Default"));
	/**
	 * Shows the chosen color, which setColor passes in (null when the default is used).
	 */
	private ColoredButton colorCustomButton = new ColoredButton(Language.translate("Choose color"));
	private JTextField textCursor = new JTextField();
	/**
	 * Holds one label per line; getLabels splits on newlines and presetsListClick joins with them,
	 * so a loaded preset can be saved back unchanged.
	 */
	private JTextArea listLabels = new JTextArea(5, 20);
	// the buttons
	private JButton saveButton = new JButton(Language.translate("Save"));
	private JButton removeButton = new JButton(Language.translate("Remove"));
	/**
	 * OK stores nothing itself; like Cancel it only disposes the dialog, because Save already
	 * handed the preset to the manager.
	 */
	private JButton okButton = new JButton(Language.translate("OK"));
	private JButton cancelButton = new JButton(Language.translate("Cancel"));

	/** the color of the text */
	private Color textColor;

	/** the event producer **/
	private static IEventProducer eventProducer = new DefaultEventProducer();

	// //////////////////////////////////////////////////////////////////////
	// ------------------------------------------
	// Methods
	// ------------------------------------------
	// //////////////////////////////////////////////////////////////////////

	/** creates a new instance of CustomSequenceLabelManagerDialog */
	public CustomSequenceLabelManagerDialog(JFrame parent) {
		// The third argument makes the dialog modal, so setVisible blocks its caller until the
		// dialog is closed. The list model must be fetched before buildTheGui runs, because
		// buildTheGui wraps it in the JList.
		super(parent, Language.translate("Quick texts manager"), true);
		this.parent = parent;
		this.listModel = presetManager.getListModel();
		buildTheGui();
	}

	/**
	 * build the GUI
	 */
	private void buildTheGui() {

		// Mouse clicks on the list lead to presetsListClick, which loads the selected preset into
		// the form.
		this.presetsList = new JList(this.listModel);
		this.presetsList.addMouseListener(this.aMouseListener);

		// build the dialog
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel, "Center");
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// the central panel
		JPanel centralPanel = new JPanel();
		BorderLayout centralLayout = new BorderLayout();
		centralPanel.setLayout(centralLayout);
		centralLayout.setVgap(20);
		mainPanel.add("Center", centralPanel);
		// the list of presets
		this.presetsList.setCellRenderer(new PresetManager.PresetCellRenderer());
		JScrollPane scrollPresets = new JScrollPane(presetsList);
		centralPanel.add("Center", scrollPresets);
		// the fields
		// set the fields panel
		JPanel textsPanel = new JPanel();
		textsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagLayout textsLayout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(10, 10, 10, 10);
		textsPanel.setLayout(textsLayout);
		centralPanel.add("South", textsPanel);
		// factor size
		JLabel label = new JLabel(Language.translate("Factor size") + ": ");
		constraints.gridx = 0;
		constraints.gridy = 0;
		textsLayout.setConstraints(label, constraints);
		textsPanel.add(label);
		constraints.gridx = 1;
		constraints.gridy = 0;
		textsLayout.setConstraints(textSize, constraints);
		textsPanel.add(textSize);
		// color
		label = new JLabel(Language.translate("Color") + ": ");
		constraints.gridx = 0;
		constraints.gridy = 1;
		// The Color label spans rows 1 and 2 so that it sits beside both the Default checkbox and
		// the Choose color button. gridheight is set back to 1 right after, because the same
		// constraints object is reused for every later cell.
		constraints.gridheight = 2;
		textsLayout.setConstraints(label, constraints);
		textsPanel.add(label);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridheight = 1;
		textsLayout.setConstraints(colorDefaultButton, constraints);
		// Starting with Default checked matches textColor starting as null.
		colorDefaultButton.setSelected(true);
		colorDefaultButton.addActionListener(actionListener);
		textsPanel.add(colorDefaultButton);
		// custom color choice
		constraints.gridx = 1;
		constraints.gridy = 2;
		textsLayout.setConstraints(colorCustomButton, constraints);
		colorCustomButton.addActionListener(actionListener);
		textsPanel.add(colorCustomButton);
		// cursor
		label = new JLabel(Language.translate("Maximum cursor length: "));
		constraints.gridx = 0;
		constraints.gridy = 3;
		textsLayout.setConstraints(label, constraints);
		textsPanel.add(label);
		constraints.gridx = 1;
		constraints.gridy = 3;
		textsLayout.setConstraints(textCursor, constraints);
		textsPanel.add(textCursor);
		// list of labels
		label = new JLabel(Language.translate("Label(s)") + ": ");
		constraints.gridx = 0;
		constraints.gridy = 4;
		textsLayout.setConstraints(label, constraints);
		textsPanel.add(label);
		JScrollPane scrollLabels = new JScrollPane(listLabels);
		constraints.gridx = 1;
		constraints.gridy = 4;
		textsLayout.setConstraints(scrollLabels, constraints);
		textsPanel.add(scrollLabels);

		// the buttons panel
		JPanel buttonsPanel = new JPanel();
		// GridLayout(0, 1) gives a single column of rows with equal height. The ten glue fillers
		// added below take ten rows between Remove and OK, which pushes OK and Cancel to the
		// bottom.
		GridLayout buttonsLayout = new GridLayout(0, 1);
		buttonsLayout.setVgap(10);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
		buttonsPanel.setLayout(buttonsLayout);
		mainPanel.add("East", buttonsPanel);
		this.saveButton.addActionListener(this.actionListener);
		this.saveButton.setMinimumSize(new Dimension(70, 20));
		this.saveButton.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.saveButton);
		this.removeButton.addActionListener(this.actionListener);
		this.removeButton.setMinimumSize(new Dimension(70, 20));
		this.removeButton.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.removeButton);
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		this.okButton.addActionListener(this.actionListener);
		this.okButton.setMinimumSize(new Dimension(70, 20));
		this.okButton.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.okButton);
		this.cancelButton.addActionListener(this.actionListener);
		this.cancelButton.setMinimumSize(new Dimension(70, 20));
		this.cancelButton.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.cancelButton);

		// Both close paths fire CloseCustomLabelPresetDialogEvent through the static producer.
		addWindowListener(new WindowListener());

		// The dialog is packed first so that it has its final size before it is positioned against
		// the viewer or the owner.
		this.pack();
		AbstractDialog.positionRelativeToOwner(this, (this.thisViewer != null) ? this.thisViewer : this.getOwner());
	}

	/**
	 * Refresh GUI
	 */
	private void refreshGui() {
		// Clears the form back to its starting state; setColor(null) also checks Default again and
		// clears the color button.
		textSize.setText("");
		colorDefaultButton.setSelected(true);
		this.setColor(null);
		textCursor.setText("");
		listLabels.setText("");
	}

	/**
	 * Get the factor size
	 * 
	 * @return the factor value, or null when it was rejected
	 */
	private Double getFontFactorSize() {
		// An empty field gives 0. Text that Double.parseDouble rejects, or a negative number,
		// shows an error and gives null, which callers take as a rejection. For example, "" gives
		// 0.0, "1.5" gives 1.5, and "abc" or "-2" each give null after one error dialog.
		Double fontSize;
		if ((this.textSize.getText() == null) || (this.textSize.getText().isEmpty())) {
			fontSize = 0d;
		} else {
			try {
				fontSize = Double.parseDouble(this.textSize.getText());
			} catch (NumberFormatException e) {
				LorratecDialog.errorDialog(this, Language.translate("Format type error"),
						Language.translate("Please, provide a number for the size of the text"));
				fontSize = null;
			}
		}
		// The sign check runs only on a value that parsed; null from a parse failure is passed
		// through without a second dialog.
		if (fontSize != null && fontSize < 0) {
			LorratecDialog.errorDialog(this, Language.translate("Minimum value error"),
					Language.translate("Please, provide a number greater than 0"));
			fontSize = null;
		}
		return fontSize;
	}

	/**
	 * Get the cursor size
	 * 
	 * @return the cursor size
	 */
	private Integer getCursorSize() {
		// Works like getFontFactorSize but with integers and an upper cap. For example, "" gives
		// 0, "7" gives 7, "x" or "-1" give null after an error, and "15" shows an info dialog and
		// gives 10.
		Integer cursorSize;
		if ((this.textCursor.getText() == null) || (this.textCursor.getText().isEmpty())) {
			cursorSize = 0;
		} else {
			try {
				cursorSize = Integer.parseInt(this.textCursor.getText());
			} catch (NumberFormatException e) {
				LorratecDialog.errorDialog(this, Language.translate("Format type error"),
						Language.translate("Please, provide a number for the maximum size of the cursor"));
				cursorSize = null;
			}
		}
		if (cursorSize != null && cursorSize < 0) {
			LorratecDialog.errorDialog(this, Language.translate("Minimum value error"),
					Language.translate("Please, provide a number greater than 0"));
			cursorSize = null;
		}
		// Values above 10 are not rejected; they are clamped to 10 after an information dialog, so
		// the caller still saves.
		if (cursorSize != null && cursorSize > 10) {
			LorratecDialog.infoDialog(this, Language.translate("Maximum value"),
					Language.translate("The size is greater than the maximum: set automatically to 10"));
			cursorSize = 10;
		}
		return cursorSize;
	}

	/**
	 * Get the list of labels
	 * 
	 * @return the list of labels
	 */
	private List<String> getLabels() {
		// StringUtils.split uses the newline as a separator and drops empty tokens, so "a\n\nb\n"
		// gives [a, b]. Arrays.asList returns a fixed-size list backed by that array.
		return Arrays.asList(StringUtils.split(listLabels.getText(), "\n"));
	}

	/**
	 * The action listener for the buttons
	 */
	private class ButtonActionListener implements ActionListener {

		/**
		 * react to an action
		 * 
		 * @param event
		 *          the action associated to the event
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Dispatches by comparing the event source with each component by identity; any other
			// source is ignored.
			Object object = event.getSource();
			if (object == saveButton) {
				newButtonClicked();
			} else if (object == removeButton) {
				removeButtonClicked();
			} else if (object == cancelButton || object == okButton) {
				closeButtonClicked();
			} else if (object == colorCustomButton) {
				colorCustomButtonClicked();
			} else if (object == colorDefaultButton) {
				colorDefaultButtonClicked();
			}

		}
	}

	/**
	 * react when the new button is pressed Add the current preset
	 */
	private void newButtonClicked() {
		// a rejected size was already reported: nothing is saved
		final Double fontFactorSize = getFontFactorSize();
		// The failing getter has already shown its dialog. Returning here also skips the cursor
		// check, so one click shows at most one error.
		if (fontFactorSize == null) {
			return;
		}
		final Integer cursorSize = getCursorSize();
		if (cursorSize == null) {
			return;
		}
		// new preset
		final CustomSequenceGeneratorPreset preset = new CustomSequenceGeneratorPreset(fontFactorSize, textColor,
				cursorSize, getLabels(), "temp");

		// The preset built above carries the name "temp". After the base validation accepts the
		// entered name, validateInput rebuilds the preset with getText() as its name and adds it
		// to the manager, so nothing is stored unless the name dialog accepts the input.
		SaveNewPreset savePresetDialog = new SaveNewPreset(presetManager, Language.translate("Save a preset"),
				Language.translate("Enter the name of the new preset"), parent) {

			@Override
			protected boolean validateInput() throws Exception {
				if (!super.validateInput()) {
					return false;
				}

				CustomSequenceGeneratorPreset newPreset = new CustomSequenceGeneratorPreset(	preset.getFontFactor(), 
																																											preset.getFontColor(),
																																											preset.getCursorTruncatedTextLength(),
																																											preset.getTexts(), this.getText());
				// save the new preset
				presetManager.addNewPreset(newPreset);
				return true;
			}
		};
		savePresetDialog.setVisible(true);
		// After the name dialog returns, the form is cleared whether or not a preset was saved.
		this.refreshGui();
	}

	/**
	 * react when the remove button is pressed Remove the selected preset (if we confirm)
	 */
	private void removeButtonClicked() {
		// Confirmation is asked only when the application is interactive. A dialog result of 1
		// returns without removing anything; any other result, or a run that is not interactive,
		// passes the selected preset to destroyInfo.
		if (thisLorratecApplication.isUserInteractive()
				&& LorratecDialog.dialog(Language.translate("Remove a preset"),
						Language.translate("Are you sure that you want to remove this preset ?"),
						Language.translate("OK"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION) == 1) {
			return;
		}

		CustomSequenceGeneratorPreset selectedPreset = (CustomSequenceGeneratorPreset) this.presetsList.getSelectedValue();
		presetManager.destroyInfo(selectedPreset);
	}

	/**
	 * react when the close button is pressed Close the dialog
	 */
	private void closeButtonClicked() {
		// Disposing ends the dialog and triggers windowClosed in WindowListener.
		dispose();
	}

	/**
	 * Open color chooser if user wants a custom color
	 */
	private void colorCustomButtonClicked() {
		// Default is cleared before the chooser opens. If the chooser is cancelled it returns
		// null, textColor keeps its earlier value, and Default stays cleared.
		this.colorDefaultButton.setSelected(false);
		Color newColor = JColorChooser.showDialog(this,
																							Language.translate("Choose text color"), 
																							this.textColor);
		if (newColor != null) {
			this.setColor(newColor);
		}
	}

	/**
	 * Set color to null if default
	 */
	private void colorDefaultButtonClicked() {
		// Only checking the box resets the color; unchecking it leaves textColor as it is until a
		// color is chosen.
		if (this.colorDefaultButton.isSelected()) {
			this.setColor(null);
		}
	}

	/**
	 * the mouse listener for the list of custom sequence presets
	 */
	private class MouseListener extends MouseAdapter {

		/**
		 * Handle mouse click
		 * 
		 * @param event
		 *          The mouse event
		 */
		@Override
		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			// The listener is attached only to presetsList, and this check keeps it tied to that
			// list.
			if (object == presetsList) {
				presetsListClick();
			}
		}
	}

	/**
	 * Set the color chosen
	 */
	private void setColor(Color color) {
		// Keeps three things in step: null selects Default and any color clears it. The color
		// button shows the value, and Save reads textColor.
		textColor = color;
		colorDefaultButton.setSelected(color == null);
		colorCustomButton.setColor(color);
	}

	/**
	 * Manage the click on the list
	 */
	private void presetsListClick() {
		// With no selection, getSelectedValue returns null and the form is left untouched.
		CustomSequenceGeneratorPreset selectedPreset = (CustomSequenceGeneratorPreset) this.presetsList.getSelectedValue();
		// get the selected preset
		if (selectedPreset != null) {
			// set the values to the GUI
			textSize.setText(String.valueOf(selectedPreset.getFontSizeFactor()));
			setColor(selectedPreset.getFontColor());
			textCursor.setText(String.valueOf(selectedPreset.getCursorTruncatedTextLength()));
			// The labels are joined with newlines, the same separator getLabels splits on, so
			// loading and then saving keeps one label per line.
			listLabels.setText(String.join("\n", selectedPreset.getTexts()));
		}
	}

	/**
	 * The windows listener
	 */
	private class WindowListener extends WindowAdapter {

		@Override
		public void windowClosed(WindowEvent e) {
			// Reached when dispose ends the dialog, for example through OK or Cancel.
			getEventProducer().fireEvent(new CloseCustomLabelPresetDialogEvent(e.getWindow()));
		}

		@Override
		public void windowClosing(WindowEvent e) {
			// Reached when the user closes the dialog from its window frame.
			getEventProducer().fireEvent(new CloseCustomLabelPresetDialogEvent(e.getWindow()));
		}

	}

	/**
	 * Event fired when the user closes the dialog
	 */
	public static class CloseCustomLabelPresetDialogEvent extends Event<Window> {

		/**
		 * Constructor
		 * 
		 * @param window
		 *          the window that is closed
		 */
		public CloseCustomLabelPresetDialogEvent(Window window) {
			super(window);
		}
	}

	/**
	 * @return the eventProducer
	 */
	public static IEventProducer getEventProducer() {
		// The producer is static, so a listener registered here hears closes from every instance
		// of this dialog.
		return eventProducer;
	}

}
