package lorratec.service.interfaces;

import lorratec.net.WorklistDbMessage;
import lorratec.worklist.WorklistStorer;

/**
 * <code>Client</code> side message handling the metainfo
 *
 * @see lorratec.net.WorklistDbMessage
 * @see GetWorklistMetaInfoMessage
 *
 */
public class GetWorklistMetaInfoResultMessage extends WorklistDbMessage
{

  private static final long serialVersionUID = 12345678;

  /** Build a metaInfo result message
   * @param metaInfo the meta info that is answered
   */
  public GetWorklistMetaInfoResultMessage(WorklistStorer.WorklistMetaInfo metaInfo)
  {
    // The meta info is stored as the single element at index 0, which the accessor reads back.
    add(metaInfo);
  }

  /** Accessor */
  public WorklistStorer.WorklistMetaInfo getMetaInfo()
  {
    return (WorklistStorer.WorklistMetaInfo) get(0);
  }

}
