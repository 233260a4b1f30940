package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.WorklistDbMessage;
import lorratec.worklist.WkObject;

/**
 * This message is a <code>Client</code> side message answered to queries
 * the result of a query to a list of Worklist
 *
 * @see QueryWorklistMessage
 * @see lorratec.worklist.WkObject
 * @see lorratec.worklist.TmWkDbRequest
 * @see lorratec.net.WorklistDbMessage
 */
public class QueryWorklistAnswerMessage extends WorklistDbMessage
{

  private static final long serialVersionUID = -1506570237777912126L;

  /** Build a query answer message 
  * @param worklists the list of WkObjects that is answered
  */
  public QueryWorklistAnswerMessage(List<WkObject> worklists)
  {
    // The whole list is stored as one element, not spread over the slots.
    add(worklists);
  }

  /** Accessor */
  public List<WkObject> getworklists()
  {
    // An empty message gives null rather than throwing.
    if (!this.isEmpty())
    {
      return (List<WkObject>) this.firstElement();
    }
    return null;
  }
}
