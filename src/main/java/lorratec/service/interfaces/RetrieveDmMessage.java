package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.UserIdentification;
import lorratec.net.Message;

public class RetrieveDmMessage extends Message
{

  // fields ************************************************************
  static final long serialVersionUID = 123456L;

  // constructors **********************************************************
  /** Constructor.
  * @param sessionIdentifier- identifier of the session
  * @param docId - DmIdentification of the doc to be retrieved
  * @param rate - rate of serialisation
  * @param userIdentification - identification of the user
  */
  public RetrieveDmMessage(String sessionIdentifier, DmIdentification docId, int rate, UserIdentification userIdentification)
  {
    super(sessionIdentifier);
    DmIdentificationList v = new DmIdentificationList();
    v.addElement(docId);
    // An empty string marks an ordinary download with no special type.
    buildMessage(v, rate, userIdentification, "");
  }

  /** Constructor.
  * @param sessionIdentifier- identifier of the session
  * @param docId - DmIdentification of the doc to be retrieved
  * @param rate - rate of serialisation
  * @param userIdentification - identification of the user
  * @param typeOfDownload - implemented : thumbnails
  */
  public RetrieveDmMessage(String sessionIdentifier, DmIdentification docId, int rate, UserIdentification userIdentification, String typeOfDownload)
  {
    super(sessionIdentifier);
    DmIdentificationList v = new DmIdentificationList();
    v.addElement(docId);
    buildMessage(v, rate, userIdentification, typeOfDownload);
  }

  /** Constructor.
  * @param sessionIdentifier - identifier of the session
  * @param docIds - list of DmIdentification of the docs to be retrieved
  * @param rate - rate of serialisation
  * @param userIdentification - identification of the user
  */
  public RetrieveDmMessage(String sessionIdentifier, DmIdentificationList docIds, int rate, UserIdentification userIdentification)
  {
    super(sessionIdentifier);
    buildMessage(docIds, rate, userIdentification, "");

  }

  /**
   * Slot layout is ids, rate, user id, download type, identification vector. All constructors
   * funnel through here so the order stays the same, and userIdentification must be non-null.
   */
  private void buildMessage(DmIdentificationList docIds, int rate, UserIdentification userIdentification, String typeOfDownload)
  {
    put(docIds);
    put(rate);
    put(userIdentification.getUserId());
    put(typeOfDownload);
    put(userIdentification.getVectorFromData());

    setSecurityLevel(4);
  }

  /** Get the DmIdentification array */
  public DmIdentificationList getDocIds()
  {
    return (DmIdentificationList) get(0);
  }

  /** Get the rate */
  public int getRate()
  {
    // Throws if slot 1 does not hold an Integer.
    return ((Integer) get(1)).intValue();
  }

  /** Get the user id */
  private String getUser()
  {
    return (String) get(2);
  }

  /** Get type of download  */
  public String getTypeOfDownload()
  {
    return (String) get(3);
  }

  public UserIdentification getUserIdentification()
  {
    // If the vector at slot 4 is missing, it falls back to a login-only identification built from
    // slot 2.
    if (this.size() > 4)
    {
      return UserIdentification.buildObjectFromVector((Vector) get(4));
    }
    return new UserIdentification(getUser());
  }
}
