package lorratec.awt;

import javax.swing.JLabel;

public class LabelUnderlined extends JLabel {

	protected LabelUnderlined(String text) {
		this();
		setText(text);
	}

	public LabelUnderlined() {
		super();
	}

	// on transforme le texte avec du formatage html
	// pour le souligner.
	@Override
	public void setText(String text) {
		super.setText(transformText(text));
	}

	private String transformText(String text) {
		StringBuffer buf = new StringBuffer();
		buf.append("<html><u>");
		// The text is not escaped. A null text gives the literal word null inside the underline
		// tags.
		buf.append(text);
		buf.append("</u></html>");
		return buf.toString();
	}

}
