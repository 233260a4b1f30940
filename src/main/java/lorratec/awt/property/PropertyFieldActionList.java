/*
 * Provides a property field whose value is the text of a text field holding an action property
 * string. When the owner frame is an ImageSliceViewer with non-null actions, a "..." button opens
 * a ToolbarConfigurationGui on the current text. On OK, that dialog's result replaces the text
 * with the generated property.
 */
package lorratec.awt.property;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToolbarConfigurationGui;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.ImageSliceViewerActions;

public class PropertyFieldActionList implements IPropertyField {
	public JTextField textField = new JTextField();
	public JButton button = new JButton("...");
	private Frame owner;

	@Override
	public JComponent getComponent(Frame owner) {
		// Kept as the parent for the configuration dialog that onActionsButton opens.
		this.owner = owner;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(textField, BorderLayout.CENTER);
		if (owner instanceof ImageSliceViewer) {
			ImageSliceViewerActions actions = ((ImageSliceViewer) owner).getActions();
			if (actions != null) {
				// The button and text field are shared fields, so each getComponent call puts them
				// in a new panel and registers one more listener on the button.
				panel.add(button, BorderLayout.EAST);
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onActionsButton(actions);
					}
				});
			}
		}
		return panel;
	}

	protected void onActionsButton(ActionList actions) {
		ToolbarConfigurationGui gui = new ToolbarConfigurationGui(owner, actions, textField.getText(), null, null, null,
				false);
		gui.setVisible(true);
		if (gui.isOk()) {
			this.textField.setText(actions.generateActionProperty(gui.getResult()));
		}
	}

	@Override
	public Object getValue() {
		return this.textField.getText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.textField.setEnabled(enabled);
		this.button.setEnabled(enabled);
	}

	@Override
	public void setValue(Object value) {
		// Values are cast to String, so any other type throws ClassCastException.
		this.textField.setText((String) value);
	}

	@Override
	public void validate() throws PropertyFieldValidationException {
	}

	@Override
	public Object getDefaultValue() {
		return "";
	}

	@Override
	public Boolean isChanged() {
		return null;
	}

}
