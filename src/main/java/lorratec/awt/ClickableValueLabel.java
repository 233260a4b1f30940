package lorratec.awt;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import lorratec.util.HTMLEncode;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 *
 * A clickable value placed inside a label that prints a value.
 */
public class ClickableValueLabel extends JLabel {

	/**
	 * originalText must stay without an initializer: one would run after super(value) and could
	 * overwrite what the overridden setText stored there.
	 */
	private static final long serialVersionUID = 1L;
	private static final String HTML_UNDERLINE_PREFIX = "<html><u>";
	private static final String HTML_UNDERLINE_SUFFIX = "</u></html>";

	private String originalText;
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	public ClickableValueLabel(String value) {
		super(value);
		initialize();
	}

	private void initialize() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Notify the listener of the click with the button used.
				eventProducer.fireEvent(new LabelMouseClickEvent(ClickableValueLabel.this, e.getButton()));
			}
		});
	}

	@Override
	public void setText(String text) {
		// Keeps the unwrapped text, because getText returns the HTML form while enabled and
		// setEnabled rebuilds the display from this value.
		originalText = text;
		if (isEnabled()) {
			// Only an enabled label is underlined; the value passes through HTMLEncode before the
			// tags are added.
			super.setText(getTextUnderlined(text));
		} else {
			super.setText(text);
		}
	}

	public String getOriginalText() {
		return originalText;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Reapplies the text so the underline follows the new state; a disabled label shows the
		// plain text.
		setText(originalText);
	}

	/**
	 * Return the <i>text</i> in an underlined html
	 * @param text
	 * @return String <i>text</i>
	 */
	private String getTextUnderlined(String text) {
		StringBuilder sb = new StringBuilder();
		sb.append(HTML_UNDERLINE_PREFIX);
		sb.append(HTMLEncode.encode(text));
		sb.append(HTML_UNDERLINE_SUFFIX);
		return sb.toString();
	}

	/**
	 * @return notify when the value of the label is clicked.
	 */
	public IEventProducer getLabelClickEventProducer() {
		return eventProducer;
	}

	/**
	 * Non-static inner class; the event source is the clicked label.
	 */
	public class LabelMouseClickEvent extends Event {
		private static final long serialVersionUID = 1L;
		private int mouseButton;

		public LabelMouseClickEvent(ClickableValueLabel label, int mouseButton) {
			super(label);
			this.mouseButton = mouseButton;
		}

		/**
		 *
		 * @return the clicked button, e.g. <code>MouseEvent.BUTTON1</code>, <code>MouseEvent.BUTTON3</code>
		 */
		public int getMouseButtonClicked() {
			return mouseButton;
		}
	}
}
