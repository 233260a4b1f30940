package lorratec.momo;

/**
 * This exception occurs when the DicomHeader is found corrupted - for instance,
 * when any of the elements found in it is unknown to ucs2d
 */
public class DicomHeaderCorruptedException extends Exception{
	/**
	 * Raised when the DICOM header is found corrupted while the codec is created.
	 */
	public DicomHeaderCorruptedException(){
		super();
	}
	public DicomHeaderCorruptedException(String message){
		super(message);
	}
	public DicomHeaderCorruptedException(Throwable t){
		super(t);
	}
}
