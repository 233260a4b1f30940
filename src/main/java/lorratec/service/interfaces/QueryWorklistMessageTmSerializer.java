package lorratec.service.interfaces;

import lorratec.net.WorklistDbMessage;
import lorratec.worklist.TmWkDbRequest;

/**
 * <code>Service</code> side message containing a request
 * to be executed by the worklistMedium
 *
 * @see QueryWorklistAnswerMessage
 * @see lorratec.worklist.TmWkDbRequest
 * @see lorratec.net.WorklistDbMessage
 *
 */
public class QueryWorklistMessageTmSerializer extends WorklistDbMessage 
{
  private static final long serialVersionUID = -1506570237777912126L;

  /** Build a query message */
  public QueryWorklistMessageTmSerializer(TmWkDbRequest request)
  {
    // This class shares its serialVersionUID with QueryWorklistMessage; the request is the single
    // first element.
    add(request);
  }

  /** Accessor */
  public TmWkDbRequest getRequest()
  {
    if (this.isEmpty() == false)
    {
      // Returns null rather than throwing when the message is empty.
      return (TmWkDbRequest) this.firstElement();
    }
    return null;
  }

}
