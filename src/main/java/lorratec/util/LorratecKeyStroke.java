/*
 * Turns key strokes into display text and parses text back into key strokes, retrying with a few
 * localised spellings when the standard parser fails.
 */
package lorratec.util;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public final class LorratecKeyStroke {

	public LorratecKeyStroke() {
		super();
	}

	public static String toString(KeyStroke keystroke) {
		if (keystroke == null) {
			return null;
		}
		String result = "";

		// The modifier text joins modifiers with '+'; these become spaces and the words are
		// lower-cased, so in an English locale Ctrl+Shift with the A key gives "ctrl shift A".
		result = result + KeyEvent.getKeyModifiersText(keystroke.getModifiers()).toLowerCase().replace('+', ' ');
		if (result != null && !result.isEmpty()) {
			result = result + " ";
		}
		result = result + KeyEvent.getKeyText(keystroke.getKeyCode()).toUpperCase();

		return result.toString();
	}

	public static KeyStroke getKeyStroke(String text) {
		KeyStroke stroke = KeyStroke.getKeyStroke(text);
		// Only when the standard parser rejects the text are "maj" and the numpad phrases
		// rewritten, and one retry follows; the result can still be null.
		if (stroke == null) {
			text = text.replace("maj", "shift");
			int numpad = text.toUpperCase().indexOf("NUMPAD");
			if (numpad >= 0) {
				// Skips the six letters plus one separator, so "NumPad 5" becomes "NUMPAD5".
				text = text.substring(0, numpad) + "NUMPAD" + text.substring(numpad + 7);
			}
			numpad = text.toLowerCase().indexOf("pav\u00e9 num\u00e9rique");
			if (numpad >= 0) {
				// Skips fifteen characters, the French phrase plus one separator; the key part
				// is then upper-cased.
				text = text.substring(0, numpad) + "NUMPAD" + text.substring(numpad + 15);
				text = text.substring(0, numpad) + text.substring(numpad).toUpperCase();
			}

			stroke = KeyStroke.getKeyStroke(text);
		}
		return stroke;
	}

}
