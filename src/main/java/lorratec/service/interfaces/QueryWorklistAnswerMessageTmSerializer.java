package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.WorklistDbMessage;
import lorratec.worklist.WkObjectSerialize;

public class QueryWorklistAnswerMessageTmSerializer extends WorklistDbMessage
{

  private static final long serialVersionUID = -1506570237777912126L;

  /** Build a query answer message
  * @param worklists the list of WkObjectSerialize that is answered
  */
  public QueryWorklistAnswerMessageTmSerializer(List<WkObjectSerialize> worklists)
  {
    // The list is stored as a single element and read back by getworklists.
    add(worklists);
  }

  /** Accessor */
  public List<WkObjectSerialize> getworklists()
  {
    if (!this.isEmpty())
    {
      return (List<WkObjectSerialize>) this.firstElement();
    }
    return null;
  }
}
