package lorratec.util.dicom;

/**
 * This exception is throwed if an error occurs while anonymizing an image.
 */
public class DicomAnonymizerException extends Exception 
{
  private static final long serialVersionUID = -5957888653975782164L;

  public DicomAnonymizerException(String message) 
  {
    super(message);
  }
  
  /**
   * The cause's message becomes this exception's message. anonymize uses this constructor to wrap
   * any failure.
   */
  public DicomAnonymizerException(Throwable cause) 
  {
    super(cause);
  }
  
	public DicomAnonymizerException(String message, Throwable cause) 
  {
		super(message, cause);
	}
}
