package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.Message;

/**
 * QueryUrlBackupMessage
 *
 *   lorratec.net.Message
 *   lorratec.service.interfaces.QueryUrlBackupMessage
 */

public class QueryUrlBackupMessage extends Message
{

  // fields ************************************************************
  static final long serialVersionUID = 123456L;

  // constructors **********************************************************
  /**
   * Constructor taking a string
   *
   * @param sessionIdentifier - identifier of the session
   * @param listOfElIds MUST contain only one element
   */
  public QueryUrlBackupMessage(String sessionIdentifier, List<String> listOfElIds, String urlPattern)
  {
    super(sessionIdentifier);
    // Only the first element of the list is expected to be used. The list is at index 0 and the
    // pattern at index 1.
    put(listOfElIds);
    put(urlPattern);
  }

  /**
   * Gets the list of el id
   * <br/><br/>MUST contain only one element
   * @return listOfElIds
   */
  public List<String> getListOfElIds()
  {
    return (List<String>) get(0);
  }

  /** Get the URL Pattern */
  public String getUrlPattern()
  {
    // A message with only the list gives a null pattern.
    if (this.size() > 1)
    { return (String) this.get(1); }
    return null;
  }

}
