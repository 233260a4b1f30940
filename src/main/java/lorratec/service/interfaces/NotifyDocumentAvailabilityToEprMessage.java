package lorratec.service.interfaces;

import java.util.Set;

import lorratec.net.Message;

/**
 * This message is a set of document ids.
 */
public class NotifyDocumentAvailabilityToEprMessage extends Message
{
  private static final long serialVersionUID = 2841985584362352997L;

  /**
   * Constructor
   * @param docIds Set of TMS guids that have changed status: they are now available to the EPR
   */
  public NotifyDocumentAvailabilityToEprMessage(Set<String> docIds)
  {
    // Holds the set as the single element at index 0.
    put(docIds);
  }

  /** Accessor */
  public Set<String> getDocIds()
  {
    return (Set<String>) get(0);
  }
  
}
