package lorratec.awt;

import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * To decide when to call a listener on keyboard entry, prevents calculations
 * from being too long and useless.
 *
 * For example, typing "Lorratec" should not trigger filtering at "T", "Te",
 * "Tel", etc.
 */
public class DelayedDocumentListener implements DocumentListener {

	private final Timer timer;

	public DelayedDocumentListener(ActionListener listener) {
		// Filtering runs only after 220 ms without further edits. Each keystroke restarts the
		// countdown, and because repeats are off the listener fires once per pause.
		timer = new Timer(220, listener);
		timer.setRepeats(false);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Plain text components do not fire these events
		onTextChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		onTextChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		onTextChanged();
	}

	private void onTextChanged() {
		if (timer.isRunning()) {
			// Word is modified, wait a few moments before applying the filtering 
			timer.restart();
		} else {
			// First modification to the text, allow filtering, but wait a few moments before the next one
			timer.start();
		}
	}
}
