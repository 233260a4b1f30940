/*
 * Extends IDecompressionListener with a setter taking a dicomStudy and a getter returning an
 * IDownloadStrategy.
 */
package lorratec.generic;

import lorratec.momo.IDownloadStrategy;
import lorratec.om.image.dicomStudy;

public interface ImagingServerDecompressionListener extends IDecompressionListener {

	void setDicomStudy(dicomStudy dicomStudy);

	IDownloadStrategy getDownloadStrategy();

	
}
