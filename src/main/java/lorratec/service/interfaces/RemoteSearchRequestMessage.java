package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * RemoteSearchRequestMessage
 *
 *   lorratec.net.Message
 *   lorratec.service.interfaces.RemoteSearchRequestMessage
 */
public class RemoteSearchRequestMessage extends Message
{
  static final long serialVersionUID = 123456L;

  /**
   * Constructor.
   *
   * @param sessionIdentifier - identifier of the session
   * @param userIdentification - identification of the user
   * @param tmRequest - TmRequest containing all searchable info
   * @param searchServer - url of the search server
   * @param queryId - id of the query if it is a queryId , null else
   */
  public RemoteSearchRequestMessage(String sessionIdentifier, UserIdentification userIdentification, TmRequest tmRequest, String searchServer, String queryId)
  {
    super(sessionIdentifier);

    // Slot order is login, request, server, identification vector, query id. The getters check
    // size for the two trailing slots, so shorter messages still read.
    put(userIdentification.getUserId());
    put(tmRequest);
    put(searchServer);
    // userIdentification must be non-null, since it is dereferenced here and on the line above.
    put(userIdentification.getVectorFromData());
    put(queryId);

    // Set to level 0, unlike the level-4 messages in this package.
    setSecurityLevel(0);
  }

  private String getUserLogin()
  {
    return (String) get(0);
  }

  /** Get the TmRequest */
  public TmRequest getTmRequest()
  {
    return (TmRequest) get(1);
  }
  
  /** Get the Search server */
  public String getSearchServer()
  {
    return (String) get(2);
  }

  /** Get the UserIdentification */
  public UserIdentification getUserIdentification()
  {
    if (size() > 3)
    {
      // The full identification is rebuilt from slot 3; if that slot is missing, it falls back to
      // a login-only identification.
      return UserIdentification.buildObjectFromVector((Vector) get(3));
    }
    return new UserIdentification(getUserLogin());
  }

  /**
   * Gets the query id if available
   * @return queryId OR null
   */
  public String getQueryId()
  {
    // The instanceof check also yields null when slot 4 holds null or a non-String.
    if (size() > 4 && get(4) instanceof String)
    {
      return (String) get(4);
    }
    return null;
  }
  
}
