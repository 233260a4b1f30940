/*
 * Stand-in for java2word (word.api.interfaces.IElement), the Word document writer that no registry
 * serves here: an element of a document, which gives its WordprocessingML markup.
 */
package word.api.interfaces;

/**
 * An element of a Word document.
 */
public interface IElement {

	/** @return the WordprocessingML (Word 2003 XML) markup of the element */
	String getContent();
}
