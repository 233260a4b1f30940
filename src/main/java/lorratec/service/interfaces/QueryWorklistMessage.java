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
public class QueryWorklistMessage extends WorklistDbMessage 
{
  private static final long serialVersionUID = -1506570237777912126L;

  /** Build a query message */
  public QueryWorklistMessage(TmWkDbRequest request)
  {
    // The request is stored as the single first element.
    add(request);
  }

  /** Accessor */
  public TmWkDbRequest getRequest()
  {
    // Returns null when no request was added.
    if (this.isEmpty() == false)
    {
      return (TmWkDbRequest) this.firstElement();
    }
    return null;
  }

}
