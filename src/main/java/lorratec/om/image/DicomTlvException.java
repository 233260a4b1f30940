/*
 * Checked exception for DICOM TLV handling that carries a message and, with the second
 * constructor, an underlying cause.
 */
package lorratec.om.image;

/**
 * Exception class for DICOM TLV handling
 * 
 * 
 */
public class DicomTlvException extends Exception {
  private static final long serialVersionUID = 3246835418263646101L;
  public DicomTlvException(String strMessage)  {
    super(strMessage);
  }
  public DicomTlvException(String strMessage,Throwable Cause)  {
    super(strMessage,Cause);
  }
}
