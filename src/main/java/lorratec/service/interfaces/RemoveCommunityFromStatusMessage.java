package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.Message;

/**
 * Remove the community status from the recipient of this message
 */
@Deprecated(since = "The class is not used anymore for Manual Reconciliation, use CommunityReconciliationMessage instead")
public class RemoveCommunityFromStatusMessage extends Message
{
  private static final long serialVersionUID = -8755757989221387111L;

  /**
   * @param elIDs the els to reset communtiy status
   */
  public RemoveCommunityFromStatusMessage(List<String> elIDs)
  {
    // The id list is the single element at index 0.
    put(elIDs);
  }

  /** Accessor */
  public List<String> getElIDs()
  {
    return (List<String>) get(0);
  }

}
