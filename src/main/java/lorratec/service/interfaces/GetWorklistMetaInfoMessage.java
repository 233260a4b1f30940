package lorratec.service.interfaces;

import lorratec.net.WorklistDbMessage;

/**
 * <code>Service</code> side message containing nothing
 *
 * Used to get a list of metainfo from the DB
 *
 * @see lorratec.net.WorklistDbMessage
 * @see GetWorklistMetaInfoResultMessage
 *
 */
public class GetWorklistMetaInfoMessage extends WorklistDbMessage
{
  /**
   * Carries no payload; the message type alone names the request.
   */
  private static final long serialVersionUID = 12345678;
}
