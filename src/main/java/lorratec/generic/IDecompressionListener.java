package lorratec.generic;

import lorratec.om.image.DicomInstance;
import lorratec.om.image.dicomStudySpy;
import lorratec.util.Controler;

/** Base type for all listeners when loading a dicom study. The call is refresh() */
public interface IDecompressionListener extends Controler {

	/** Update the ui because a new part of a loaded dicom study is ready to display
	 * @param dMIStudy the dicom study which is being loaded
	 * @return true if the dicom study totally loaded
	 * @param firstInstanceNumber 
	 * @param lastInstanceNumber
	 * @param spy 
	 * */
	boolean refresh(DicomInstance dMIStudy, int firstInstanceNumber, int lastInstanceNumber, dicomStudySpy spy);

}
