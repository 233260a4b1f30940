/*
 * Stand-in for java2word (word.api.interfaces.IDocument), the Word document writer that no
 * registry serves here: a document built from elements, given as Word 2003 XML.
 */
package word.api.interfaces;

import word.w2004.Document2004;

/**
 * A Word document.
 */
public interface IDocument {

	/** Sets the character encoding named in the XML declaration. */
	IDocument encoding(Document2004.Encoding encoding);

	/** Appends an element to the body. */
	IDocument addEle(IElement element);

	/** @return the whole document as Word 2003 XML */
	String getContent();
}
