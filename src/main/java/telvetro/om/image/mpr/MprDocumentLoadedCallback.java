package telvetro.om.image.mpr;

import lorratec.entity.tmr.DMManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

/**
 * Provides callback messages for image loading.
 * 
 */
public interface MprDocumentLoadedCallback extends DMManager.DocumentLoadedCallback {

	/**
	 * Called when an image of the given study has been decompressed.
	 * 
	 * @param mprImageWindow
	 *            The window which holds the study.
	 * @param study
	 *            The study the image belongs to.
	 * @param image
	 *            The image that has been decompressed.
	 */
	public void onDicomImageDecompressed(MprImageWindow mprImageWindow, dicomStudy study,
			dicomImage image);

	/**
	 * Is called when the first decompression of a study has been finished.
	 * 
	 * @param mprImageWindow
	 *            The window which holds the study.
	 * @param study
	 *            The study that has been decompressed at least once.
	 */
	public void onFirstDecompressionFinished(MprImageWindow mprImageWindow, dicomStudy study);
}
