package lorratec.service.interfaces;

import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * This class represents the message requesting a password change for a user
 *
 */
public class ChangePasswordMessage extends Message {

  static final long serialVersionUID = 123456L;
  
  /**
   * Error kinds a password change can report back.
   */
  public enum ChangePasswordErrors {WrongOldPassword, NotUserLoggedIn, UserUsingPrivateKey, DBException, EncryptionException};
  
  /**
   * Positional layout: 0 user identification, 1 old password, 2 new password; the getters depend
   * on this order.
   */
  public ChangePasswordMessage(String sessionIdentifier, UserIdentification userIdentification, String oldPassword, String newPassword) {
    super(sessionIdentifier);
    put(userIdentification);
    put(oldPassword);
    put(newPassword);
  } // end of ChangePasswordMessage


  public UserIdentification getUserIdentification() {
    return (UserIdentification)get(0);
  }

  public String getOldPassword() {
    return (String)get(1);
  }
  
  public String getNewPassword() {
    return (String)get(2);
  }

} // end of class ChangePasswordMessage
