/*
 * Requests backup paths for a session; it carries only the session identifier given to the
 * superclass, with no payload elements.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class GetbackupPathsMessage extends Message
{

  // fields ************************************************************
  static final long serialVersionUID = 123456L;


  // constructors **********************************************************
  /**
   * Constructor.
   *
   * @param sessionIdentifier - identifier of the session
   */
  public GetbackupPathsMessage(String sessionIdentifier)
  {
    super(sessionIdentifier);
  }

}
