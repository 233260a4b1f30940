package lorratec.om.image;

/**
 * InstantiationException for constructors of classes extending DicomInstance
 */
public class DicomInstantiationException extends Exception {
  /**
   * The cause is folded into the message text, not kept as the exception cause; a null cause
   * prints "null".
   */
  public DicomInstantiationException(Throwable e, String error) {
    super(error+"("+(e==null?"null":e.toString())+")");
  }
  public DicomInstantiationException(String error) {
    super(error);
  }
}
