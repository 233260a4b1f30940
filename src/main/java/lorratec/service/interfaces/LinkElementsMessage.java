package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.LinkElementsInfo;

/**
 * LinkElementsMessage
 *
 * - IN: String ident (session Identifier)
 * - IN: boolean fromTmr
 * - IN: LinkElementsInfo serviceLinkInfo
 */
public class LinkElementsMessage extends Message
{
  // fields ************************************************************
  static final long serialVersionUID = 654321L;

  // constructors **********************************************************
  /**
   * Constructor.
   *
   * @param ident  - identifier of the session (a unique identifier as long as the session exists)
   */
  public LinkElementsMessage(String ident, LinkElementsInfo serviceInfo, boolean fromTmr)
  {
    super(ident);
    // Info sits at index 0 and the flag at index 1; security level 7 is set after the payload.
    put(serviceInfo);
    put(fromTmr);
    setSecurityLevel(7);
  }

  public LinkElementsInfo getInfo()
  {
    return (LinkElementsInfo) get(0);
  }
  
  public boolean getFromTmr()
  {
    // Throws NullPointerException if slot 1 is missing its Boolean.
    return (Boolean) get(1);
  }
}
