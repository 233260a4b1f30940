/*
 * Stand-in for java2word (word.w2004.Document2004), the Word document writer that no registry
 * serves here. Builds a WordprocessingML document (Word 2003 XML), which Word and LibreOffice
 * open, from paragraphs and line breaks.
 */
package word.w2004;

import java.util.ArrayList;
import java.util.List;

import word.api.interfaces.IDocument;
import word.api.interfaces.IElement;

/**
 * A Word 2003 XML document.
 */
public class Document2004 implements IDocument {

	/** Character encodings of the document. */
	public enum Encoding {
		ISO8859_1("ISO-8859-1");

		private final String value;

		Encoding(String value) {
			this.value = value;
		}

		/** @return the name used in the XML declaration */
		public String getValue() {
			return value;
		}
	}

	private Encoding encoding;

	private final List<IElement> elements = new ArrayList<>();

	@Override
	public IDocument encoding(Encoding encoding) {
		this.encoding = encoding;
		return this;
	}

	@Override
	public IDocument addEle(IElement element) {
		elements.add(element);
		return this;
	}

	/**
	 * With ISO-8859-1, characters outside Latin-1 are written as character references, so the
	 * text survives when the document is stored in that encoding.
	 */
	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding.getValue()).append("\" standalone=\"yes\"?>\n");
		sb.append("<?mso-application progid=\"Word.Document\"?>\n");
		sb.append("<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\" xml:space=\"preserve\">\n");
		sb.append("<w:body>\n");
		for (IElement element : elements) {
			sb.append(element.getContent()).append('\n');
		}
		sb.append("</w:body>\n</w:wordDocument>\n");
		StringBuilder latin1 = new StringBuilder(sb.length());
		sb.codePoints().forEach(cp -> {
			if (cp > 0xFF) {
				latin1.append("&#").append(cp).append(';');
			} else {
				latin1.append((char) cp);
			}
		});
		return latin1.toString();
	}
}
