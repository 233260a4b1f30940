package lorratec.entity.tmas.interfaces;

import java.awt.Image;
import java.util.Vector;

import lorratec.db.Patient;
import lorratec.entity.tmas.RoughInfo;
import lorratec.worklist.WkObject;

/**
 * This interface is used by the creator manager, to distribute new files to the
 * appropriate DicomImageDocumentCreator objects.
 */
public interface CreatorManager {

	/**
	 * Loads the given files through the creator and displays them for the patient; the result is a
	 * Vector of documents.
	 */
	public Vector loadAndDisplay(Vector files,
			DicomImageDocumentCreator dicASDoc, Patient pat, WkObject wko);

	public Vector createDocuments(Vector files,
			DicomImageDocumentCreator dicASDoc, WkObject wko);

	public Image getPreview(RoughInfo ri, int w, int h);

}
