package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

/**
 * EditableLabel<br>
 * A label able to switch between display and editing mode.<br>
 */
public class EditableLabel extends JPanel {

	private String fieldName; // Name of the edited field (report purpose)
	private JPanel editPanel;
	private JTextField editTextField;
	private JPanel resultPanel;
	private JLabel resultLabel;
	private JButton editButton;
	private JButton validateButton;
	private JButton cancelButton;
	private ActionListener validationListener;
	private ActionListener cancelListener;
	private String value;

	private boolean isEditing = false;
	private boolean isEditable = true;

	public EditableLabel(String fieldName, String value, ActionListener validateListener, ActionListener cancelListener) {
		this.fieldName = fieldName;
		this.value = value;
		this.validationListener = validateListener;
		this.cancelListener = cancelListener;
		builGUI();
	}

	/**
	 * Build the GUI.<br>
	 */
	private void builGUI() {
		setLayout(new BorderLayout());
		// Fixed height of 18 pixels with a zero width hint, so the width is left to the parent
		// layout.
		setPreferredSize(new Dimension(0, 18));
		setOpaque(false);
		{ // Edit panel: hosts the text field and the two buttons
			editPanel = new JPanel();
			// Both panels are added to the same BorderLayout; only one is visible at a time, as
			// set by checkVisibility.
			add(editPanel, BorderLayout.CENTER);
			editPanel.setLayout(new GridBagLayout());
			editPanel.setOpaque(false);

			// Mouse events over the edit panel and its children are re-dispatched on this
			// component, so listeners added to the EditableLabel still see them.
			editPanel.addMouseListener(new LabelForwardMousAdapter());

			editTextField = new JTextField();
			editTextField.setText(value);
			editTextField.addMouseListener(new LabelForwardMousAdapter());

			// Keyboard listener (ENTER and ESCAPE hot keys)
			editTextField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						validateCurrentModifications();
					} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						cancelCurrentModifications();
					}
				}
			});

			GBC gbc = new GBC(0, 0).setAnchor(GBC.LINE_START).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL);
			editPanel.add(editTextField, gbc);

			cancelButton = new EditableLabelButton(new CancelEditionLabelAction());
			// The caller's cancel listener is also attached to the button directly, so a click
			// notifies it once here and once more from cancelCurrentModifications.
			cancelButton.addActionListener(cancelListener);
			cancelButton.addMouseListener(new LabelForwardMousAdapter());
			gbc = new GBC(2, 0).setAnchor(GBC.CENTER).setWeight(0, 0).setInsets(0, 0, 0, 0);
			editPanel.add(cancelButton, gbc);

			validateButton = new EditableLabelButton(new ValidateEditionLabelAction());
			// The caller's validation listener is notified once, by validateCurrentModifications.
			validateButton.addMouseListener(new LabelForwardMousAdapter());
			// Grid column 1 puts the validate button between the text field (column 0) and the
			// cancel button (column 2), whatever the order of adding.
			gbc = new GBC(1, 0).setAnchor(GBC.CENTER).setWeight(0, 0).setInsets(0, 2, 0, 2);
			editPanel.add(validateButton, gbc);
		}

		{ // Result panel: hosts the label and the editing button
			resultPanel = new JPanel();
			add(resultPanel, BorderLayout.SOUTH);
			resultPanel.setLayout(new GridBagLayout());
			resultPanel.setOpaque(false);

			// The edit button is shown while the mouse is over the result panel, its label or the
			// button itself, and hidden when it leaves.
			resultPanel.addMouseListener(new EditMouseAdapter());

			resultLabel = new JLabel();
			resultLabel.setText(value);
			resultLabel.addMouseListener(new EditMouseAdapter());

			GBC gbc = new GBC(0, 0).setAnchor(GBC.FIRST_LINE_START).setWeight(0, 0);
			resultPanel.add(resultLabel, gbc);

			// Button activating the edition mode, only shown on mouse hover
			editButton = new EditableLabelButton(new EditLabelAction());
			editButton.addMouseListener(new EditMouseAdapter());
			editButton.setVisible(false);
			gbc = new GBC(1, 0).setAnchor(GBC.FIRST_LINE_START).setWeight(0, 0).setInsets(0, 5, 0, 5);
			resultPanel.add(editButton, gbc);

			// Horizontal filler
			gbc = new GBC(2, 0).setWeight(1.0, 0.0);
			// The only component with horizontal weight, so it takes the extra width and keeps the
			// label and button on the left.
			resultPanel.add(Box.createRigidArea(new Dimension(5, 0)), gbc);
		}

		checkVisibility();
	} // buildGUI

	/**
	 * Check which panel must be display in order to match the current mode.<br>
	 */
	private void checkVisibility() {
		// The hover button is always hidden on a mode switch; it shows again on the next
		// mouseEntered.
		editButton.setVisible(false);

		resultPanel.setVisible(isEditing == false);
		editPanel.setVisible(isEditing == true);
		if (isEditing) {
			// Focus goes to the text field so ENTER and ESCAPE are handled without a click first.
			editTextField.requestFocus();
		}
	}

	/*
	 * Getters / Setters
	 */

	/**
	 * @return The current displayed/edited value.
	 */
	public String getValue() {
		// Reads the text field, not the stored value, so it returns in-progress edits, with
		// surrounding whitespace removed.
		return editTextField.getText().trim();
	}

	/**
	 * Set the new value, updating both text fields.<br>
	 */
	public void setValue(String value) {
		this.value = value;
		resultLabel.setText(value);
		editTextField.setText(value);
	}

	/**
	 * Set the edition mode and switches the appearance of the component.
	 * 
	 * @param isEditing True if the component is switched to edition mode, False otherwise.
	 */
	public void setEditMode(boolean isEditing) {
		this.isEditing = isEditing;
		checkVisibility();
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public boolean isEditing() {
		return isEditing;
	}

	public void setLabelFont(Font font) {
		resultLabel.setFont(font);
	}

	public void setLabelColor(Color color) {
		resultLabel.setForeground(color);
	}

	/**
	 * Reject the current modification (if any) and switches to the previous value.<br>
	 * If a cancel listener have been registered it is notified by this method.<br>
	 */
	public void cancelCurrentModifications() {
		// Does nothing outside editing mode, so a second cancel does not notify the listener
		// again.
		if (isEditing) {
			isEditing = false;

			// We reset the input field to its previous
			// content before cancelling
			String oldValue = value;
			// Restores both widgets from the last validated value, dropping whatever was typed.
			editTextField.setText(oldValue);
			resultLabel.setText(oldValue);

			// We hide the edition panel and display
			// the result panel
			checkVisibility();

			// Notify the cancellation without an event
			if (cancelListener != null) {
				// The listener receives a null event and must not dereference it.
				cancelListener.actionPerformed(null);
			}
		}
	}

	/**
	 * Validate the current modification and display it into the label.<br>
	 * If a validation listener have been registered it is notified by this method.<br>
	 */
	public void validateCurrentModifications() {
		// We validate the change and update the result label
		isEditing = false;
		String newValue = editTextField.getText();
		resultLabel.setText(newValue);
		value = newValue;

		// We hide the edition panel and display
		// the result panel
		checkVisibility();

		// Validation listener
		if (validationListener != null) {
			// The listener receives a null event; it can read the new text through getValue.
			validationListener.actionPerformed(null);
		}
	}

	/***************************
	 * Inner classes
	 ***************************/
	// -------------------------------------------------------
	// The action performed when user clicks the edit button
	// to switch to the edition mode
	private class EditLabelAction extends Action {
		public EditLabelAction() {
			super("EditLabel", Language.translate("Edit") + " " + fieldName,
					"mt_edit.png");
		}

		/**
		 * Switch the component into Editing mode.<br>
		 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Enters editing mode without checking isEditable; only the hover and double-click
			// paths honour that flag.
			isEditing = true;
			checkVisibility();
		}
	}

	// -------------------------------------------------------
	// The action performed when the user click on the cancel
	// button
	private class CancelEditionLabelAction extends Action {
		public CancelEditionLabelAction() {
			super("CancelEditionLabel", Language.translate("Cancel"),
					"mt_cancel.png");
		}

		/**
		 * Restore the original value and quit the edition mode.<br>
		 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			cancelCurrentModifications();
		}
	}

	// -------------------------------------------------------
	// The action performed when the user click on the validate button
	private class ValidateEditionLabelAction extends Action {
		public ValidateEditionLabelAction() {
			super("ValidateEditionLabel", Language.translate("Validate"), "mt_edit.png");
		}

		/**
		 * Validate the modification of the field.<br>
		 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			validateCurrentModifications();
		}
	}

	// ------------------------------------------------------
	// Button: this button supports only the addition of an icon
	// on a JComponent design.
	// This class is tailored for the EditableLabel component.
	private static class EditableLabelButton extends JButton {
		private Action action;

		public EditableLabelButton(Action act) {
			if (act == null)
				throw new IllegalArgumentException("The provided action cannot be null!");

			action = act;
			setAction(action);
			buildGUI();
		}

		private void buildGUI() {
				setOpaque(false);
				setBorderPainted(false);
			setFocusPainted(false);
			// Assumes the action icon is an ImageIcon; any other Icon type throws
			// ClassCastException. Scaled to 14x14 to fit the 18-pixel row.
			setIcon(new ImageIcon(((ImageIcon) action.getIcon()).getImage().getScaledInstance(14, 14, Image.SCALE_SMOOTH)));
			setToolTipText(action.getName());
			setContentAreaFilled(false);
			setIconTextGap(0);
			setPreferredSize(new Dimension(14, 14));
			// The text that setAction copies from the action is removed, leaving only the icon;
			// the name stays as the tooltip.
			setText(null);
			setBorder(null);
		}
	} // EditableLabelButton

	// -------------------------------------------------
	// Mouse Adapter: dispatch the mouse action of the
	// entire panel component on the super level.
	private class LabelForwardMousAdapter extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			dispatchEvent(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			dispatchEvent(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			dispatchEvent(e);
		}
	} // LabelForwardMousAdapter

	// -------------------------------------------------
	// Mouse Adapter: enable and disable the button
	// according to the mouse focus. Double-clic on the label
	// trigger the edition mode.
	private class EditMouseAdapter extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			// The edit button appears on hover only while the label is editable.
			editButton.setVisible(isEditable);
			dispatchEvent(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			editButton.setVisible(false);
			dispatchEvent(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// No editing allowed if the component is locked in display
			// mode
			if ((e.getClickCount() == 2) && (isEditable)) {
				isEditing = true;
				checkVisibility();
			}
			// Every click is forwarded on, including the double click that started editing.
			dispatchEvent(e);
		}
	} // EditMouseAdapter

} // EditableLabel
