package lorratec.sun;

import java.awt.print.Pageable;
import java.io.InputStream;
import java.io.Reader;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.attribute.DocAttributeSet;

/**
 * Document to print made of a Pageable (such as a Book): the print service asks it for its pages.
 */
public class PageableDoc implements Doc {

	private final Pageable pageable;

	public PageableDoc(Pageable pageable) {
		this.pageable = pageable;
	}

	@Override
	public DocFlavor getDocFlavor() {
		// With this flavor the print service expects getPrintData to return a
		// java.awt.print.Pageable.
		return DocFlavor.SERVICE_FORMATTED.PAGEABLE;
	}

	/**
	 * No document attributes of its own: the job attributes apply.
	 */
	@Override
	public DocAttributeSet getAttributes() {
		return null;
	}

	@Override
	public Object getPrintData() {
		// The Pageable is returned as is. The service asks it for pages while printing, so it must
		// stay unchanged until the job ends.
		return pageable;
	}

	/**
	 * Service formatted data has no character stream (javax.print.Doc contract).
	 */
	@Override
	public Reader getReaderForText() {
		return null;
	}

	/**
	 * Service formatted data has no byte stream (javax.print.Doc contract).
	 */
	@Override
	public InputStream getStreamForBytes() {
		return null;
	}
}
