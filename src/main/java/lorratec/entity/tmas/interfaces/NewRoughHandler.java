package lorratec.entity.tmas.interfaces;

import java.util.Vector;

/**
 * The interface any NewRoughHandler must comply with (handle a new rough data
 * file and deal with it).
 */
public interface NewRoughHandler {
	/**
	 * Extract the classifier, category and rough data file from the given
	 * files.
	 * 
	 * @param asdb an ASDB object allowing the NewRoughHandler to move the
	 * elements from the working directory
	 * @param file the files given to the main thread to be parsed
	 * @return Vector Vector of Element(s) which are the elements added to the
	 *         structured_basket.
	 */
	public Vector handleThisFile(ASDBMain asdb, Vector file);

	/** Loads the structure */
	public boolean loadTheStructure();

	/**
	 * Each load method returns false when its part could not be loaded.
	 */
	public boolean loadTheDocCtx();

	/**
	 * Loads the element context in the same way as the document context.
	 */
	public boolean loadTheElementCtx();
}
