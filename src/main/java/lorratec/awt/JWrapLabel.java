package lorratec.awt;

import java.awt.FontMetrics;
import java.text.BreakIterator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** A subclass of JLabel that implements word-wrapping.
 * <p>Specify the dimensions using either a width in pixels,
 * or a width in characters.</p>
 */
public class JWrapLabel extends JLabel {

	private static final long serialVersionUID = -5219900200018605049L;
	/**
	 * These are plain static fields, not constants, yet each value is compared against widthType.
	 */
	private static int WIDTH_NONE = 0;
	private static int WIDTH_PIXELS = 1;
	private static int WIDTH_CHARS = 2;

	protected int widthType;
	protected int desiredWidth;
	/**
	 * Holds the text without the html and break tags added by wrapping.
	 */
	protected String originalText;

	public JWrapLabel() {
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = "";
	}

	public JWrapLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = "";
	}

	public JWrapLabel(Icon image) {
		super(image);
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = "";
	}

	public JWrapLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = text;
	}

	public JWrapLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = text;
	}

	public JWrapLabel(String text) {
		super(text);
		widthType = WIDTH_NONE;
		desiredWidth = 0;
		originalText = text;
	}

	public String getOriginalText() {
		return originalText;
	}

	@Override
	public void setText(String text) {
		// The label shows the wrapped form. With no width set, or with null text,
		// the text is passed to super.setText unwrapped.
		this.originalText = text;
		if (widthType == WIDTH_NONE || text == null) {
			super.setText(text);
		}
		determineWrapping();
	}

	/** Sets the desired width (supply a value in terms of pixels) */
	public void setDesiredPixelWidth(int pixels) {
		this.widthType = WIDTH_PIXELS;
		this.desiredWidth = pixels;
		determineWrapping();
	}

	/** Sets the desired width (supply a value in terms of characters
	 * based on current font */
	public void setDesiredCharWidth(int numChars) {
		this.widthType = WIDTH_CHARS;
		this.desiredWidth = numChars;
		determineWrapping();
	}

	/** This method determines where to place the &lt;br&gt; tags.
	 */
	protected void determineWrapping() {
		// With no width set yet, nothing is wrapped. A later width setter applies the stored text.
		if (widthType == WIDTH_NONE || originalText == null) {
			return;
		}

		FontMetrics fm = getFontMetrics(getFont());
		int desiredPixelWidth = 0;

		if (widthType == WIDTH_PIXELS) {
			desiredPixelWidth = desiredWidth;
		} else if (widthType == WIDTH_CHARS) {
			// We assume all width chars in the font are taken to be
			// the width of the letter X.
			desiredPixelWidth = fm.charWidth('X') * desiredWidth;
		} else {
			throw new IllegalStateException("JWrapLabel: invalid widthType!");
		}
		BreakIterator boundary = BreakIterator.getWordInstance();
		boundary.setText(originalText);
		StringBuffer trial = new StringBuffer();
		StringBuffer real = new StringBuffer("<html>");

		int start = boundary.first();
		for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
			String word = originalText.substring(start, end);
			trial.append(word);
			int trialWidth = SwingUtilities.computeStringWidth(fm, trial.toString());
			// A break goes in before the word that would overflow. That word then starts the new
			// trial line. A single word wider than the limit still stays on one line.
			if (trialWidth > desiredPixelWidth) {
				trial = new StringBuffer(word);
				real.append("<br>");
			}
			real.append(word);
		}
		real.append("</html>");
		super.setText(real.toString());
	}
}
