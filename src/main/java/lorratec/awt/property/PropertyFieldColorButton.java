package lorratec.awt.property;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import lorratec.util.Language;

/**
 * The Class PropertyFieldColorButton.
 */
public class PropertyFieldColorButton extends AbstractPropertyField {
	
	/** The j value. */
	protected JButton jValue = null;
	
	/** The current color. */
	protected Color currentColor = Color.YELLOW;
	
	/**
	 * Instantiates a new property field color button.
	 */
	public PropertyFieldColorButton() {
		jValue = new JButton();
		jValue.setBackground(currentColor);
		jValue.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog opens on the current color.
				Color chosenColor = JColorChooser.showDialog(jValue,
						Language.translate("Set the new object parameters") + " ... ",
						currentColor);
				// A cancelled chooser returns null: keep the current color
				if (chosenColor != null) {
					currentColor = chosenColor;
				}
				jValue.setBackground(currentColor);
			}

		});
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public Object getValue() {
		// setValue does nothing, so the value only changes through the chooser.
		return currentColor;
	}

	/**
	 * Sets the value.
	 *
	 * @param value the value
	 */
	@Override
	public void setValue(Object value) {
	}

	/**
	 * Gets the component.
	 *
	 * @param owner the owner
	 * @return the component
	 */
	@Override
	public JButton getComponent(Frame owner) {
		return jValue;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled enabled status
	 */
	@Override
	public void setEnabled(boolean enabled) {
		jValue.setEnabled(enabled);
	}

	/**
	 * Validate.
	 *
	 * @throws PropertyFieldValidationException the property field validation exception
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
	}

}
