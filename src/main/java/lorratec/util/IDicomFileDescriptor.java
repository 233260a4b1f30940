package lorratec.util;

/**
 * The few values of a DICOM file that tell what kind of content it holds.
 */
public interface IDicomFileDescriptor {

	/**
	 * @return the modality (US, CT...)
	 */
	String getModality();

	/**
	 * @return the number of images (frames) of the file
	 */
	int getNumberOfImages();

	/**
	 * @return the transfer syntax UID
	 */
	String getTransfertSyntax();
}
