package lorratec.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import lorratec.awt.TipTextField;

/**
 * 
 * Classe réellement utilisée pour les dialogues standards avec utilisateur.
 *
 */
public class LorratecInputDialog extends LorratecDialog {

	/** {@link #defaultText}' field. */
	private String defaultText = null;

	/** Holds the user's input. */
	TipTextField inputText = new TipTextField();

	public void setTip(String tip) {
		inputText.setTip(tip);
	}

	/**
	 * Constructor of a dialog displaying a TextField.
	 * 
	 * @param title
	 *            Dialog's title.
	 * @param text
	 *            Dialog's text.
	 * @param frame
	 *            Owner.
	 * @param defaultText
	 *            Default text to pre-enter in TextField.
	 * @param modal
	 *            Whether the dialog is application modal.
	 */
	public LorratecInputDialog(String title, String text, Window frame, String defaultText, boolean modal) {
		super(title, text, frame, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		this.defaultText = defaultText;
	}

	/**
	 * Setter for {@link #defaultText}' field.
	 * 
	 * @param text
	 *            The new value.
	 */
	public void setDefaultText(String text) {
		defaultText = text;
	}

	/**
	 * Getter for the text of {@link #inputText}.
	 * 
	 * @return The requested value.
	 */
	public String getInputText() {
		if (inputText != null) {
			return inputText.getText();
		}
		return null;
	}

	/**
	 * Adds a text field to the central panel, which will enable enter key press to validate.
	 */
	@Override
	protected void buildTheGUI() {
		super.buildTheGUI();
		inputText.setEditable(true);
		inputText.addKeyListener(new MyKeyboardAdapter());
		if (defaultText != null)
			inputText.setText(defaultText);

		centralPanel.add("South", inputText);
	}

	@Override
	protected Component getDefaultFocusComponent() {
		return inputText;
	}

	/**
	 * Adapter for controlling keyboard entries.
	 */
	private class MyKeyboardAdapter extends KeyAdapter {
		/**
		 * Manages pression on enter, without modifiers, which validates the dialog.
		 * 
		 * @param e
		 *            Event.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
			// Only a plain Enter validates; with any modifier the key is left to the field.
			if (e.getModifiers() == 0 && e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Reports the default button as the result, as if it had been pressed.
				theResult = theDefaultButton;
				dispose();
			}
		}
	}

	/**
	 * Displays a modal input dialog and returns the entered text, or null when cancelled.
	 */
	public static String simpleDialog(String title, String text, String defaultvalue, Window parent) {
		return simpleDialog(title, text, defaultvalue, parent, false);
	}

	public static String simpleDialog(String title, String text, String defaultvalue, Window parent, boolean defaultTextIsTip) {
		// When the value is a tip it must not also be placed in the field as text.
		LorratecInputDialog dialog = new LorratecInputDialog(title, text, parent, defaultTextIsTip ? null : defaultvalue, true);
		dialog.setIcon(ICON_QUESTION);
		dialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
		if (defaultTextIsTip) {
			dialog.inputText.setTip(defaultvalue);
		} else {
			dialog.inputText.setSelectionStart(0);
			// The pre-filled text is selected so that typing replaces it.
			dialog.inputText.setSelectionEnd(defaultvalue == null ? 0 : defaultvalue.length());
		}
		if (defaultTextIsTip) {
			dialog.inputText.setPaintToolTipOnEmptyText(true);
			dialog.inputText.setTipDisplayed(true);
			dialog.inputText.repaint();
		}
		dialog.setVisible(true);
		// Result 1 is the second button, Cancel, so null is returned; Enter or OK returns the
		// field text.
		if (dialog.getResult() == 1) {
			return null;
		} else {
			return dialog.getInputText();
		}
	}

	public static void main(String args[]) {
		simpleDialog("Title", "Introduction text", "default value", null);
	}

}
