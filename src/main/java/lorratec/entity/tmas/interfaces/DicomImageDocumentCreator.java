package lorratec.entity.tmas.interfaces;

import lorratec.om.DicomImageLoader;
import lorratec.om.dm;

/**
 * This interface defines how the Creator manager has to interact with (create
 * new caisson and/or integrate) a DicomASDoc structure.
 */

public interface DicomImageDocumentCreator extends DicomImageLoader {

	/**
	 * Runs the document creation.
	 * 
	 * @return dm the created document
	 */
	public dm createTheTMDocument();

	/**
	 * Provides information (to the Creator Manager) about the creator which is
	 * used.
	 * 
	 * @return String the name of the creator which is used
	 */
	public String getDocumentCreator();
}
