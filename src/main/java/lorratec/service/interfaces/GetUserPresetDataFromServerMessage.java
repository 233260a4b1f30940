/*
 * Carries a user preset request as three values in fixed positions, which the getters cast back by
 * index.
 */
package lorratec.service.interfaces;

import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * Spheres for answer:
 * UserIdentification userIdentification
 * String category - (Favorites,...)
 * String site - "L797/normal"
 * 
 * @hidden
 */

public class GetUserPresetDataFromServerMessage extends Message
{
  static final long serialVersionUID = 123456L;

  /**
   * No session identifier is passed to the superclass; the put order sets index 0 identification,
   * 1 category, 2 site.
   */
  public GetUserPresetDataFromServerMessage(UserIdentification userIdentification, String category, String site)
  {
    put(userIdentification);
    put(category);
    put(site);
  }

  public String getCategory()
  {
    return (String) get(1);
  }

  public UserIdentification getUserIdentification()
  {
    return (UserIdentification) get(0);
  }

  public String getSite()
  {
    return (String) get(2);
  }
}
