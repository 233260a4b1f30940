/*
 * Carries a comment to log for a session, keeping the session identifier and comment in its own
 * fields rather than as message elements.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class InsertInAccessLogTableMessage extends Message
{

  private static final long serialVersionUID = -2677459463864225354L;
  /**
   * A private copy, so getSessionIdentifier returns the constructor argument.
   */
  private String sessionIdentifier;
  private String comments;

  /**
   * 
   * @param sessionIdentifier
   * @param comments
   */
  public InsertInAccessLogTableMessage(String sessionIdentifier ,String comments )
  {
    super(sessionIdentifier);
    this.comments = comments;
    this.sessionIdentifier = sessionIdentifier;
  }
  
  public String getSessionIdentifier()
  {
    return sessionIdentifier;
  }

  public String getComments()
  {
    return comments;
  }
}
