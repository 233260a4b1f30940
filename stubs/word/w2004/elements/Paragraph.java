/*
 * Stand-in for java2word (word.w2004.elements.Paragraph), the Word document writer that no registry
 * serves here: a paragraph of plain text in WordprocessingML.
 */
package word.w2004.elements;

import word.api.interfaces.IElement;

/**
 * A paragraph of text, made with {@code Paragraph.with(text).create()}.
 */
public class Paragraph implements IElement {

	private final String text;

	private Paragraph(String text) {
		this.text = text;
	}

	/** @param text the text of the paragraph */
	public static Paragraph with(String text) {
		return new Paragraph(text);
	}

	/** @return the finished paragraph */
	public Paragraph create() {
		return this;
	}

	/** Text with XML special characters escaped, tabs as Word tabs, characters XML cannot hold left out. */
	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder("<w:p><w:r><w:t>");
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\t':
				sb.append("</w:t><w:tab/><w:t>");
				break;
			default:
				if (c >= 0x20 || c == '\n') {
					sb.append(c);
				}
			}
		}
		return sb.append("</w:t></w:r></w:p>").toString();
	}
}
