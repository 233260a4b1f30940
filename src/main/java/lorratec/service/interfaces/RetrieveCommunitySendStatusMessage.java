package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * This message is a string containing an el id and a string containing the recipients.
 */
public class RetrieveCommunitySendStatusMessage extends Message
{

  private static final long serialVersionUID = 6809012066715301722L;

  /**
   * Constructor
   * @param elId Id of the el
   * @param recipients the set of recipient coid in a format Folderxxx,Folderyyy...
   */
  public RetrieveCommunitySendStatusMessage(String elId, String recipients)
  {
    // Slots are the el id at 0 and the comma-separated recipients at 1.
    put(elId);
    put(recipients);
  }

  /** Accessor */
  public String getElID()
  {
    return (String) get(0);
  }

  /** Accessor */
  public String getRecipient()
  {
    return (String) get(1);
  }
}
