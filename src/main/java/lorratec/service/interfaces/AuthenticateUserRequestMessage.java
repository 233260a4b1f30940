package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Message is used for passing of login credentials to community hub for authentication. It is sent from community communications service to community hub.
 */
public class AuthenticateUserRequestMessage extends Message {

   private static final long serialVersionUID = 8174980544808819499L;

   private static final int FIELD_INDEX_LOGIN = 0;

   private static final int FIELD_INDEX_PASSWORD = 1;

   /**
    * Login goes to field 0 and password to field 1 via insertAt, matching the index constants the
    * getters use.
    */
   public AuthenticateUserRequestMessage(String sessionId, String login, String password) {
      super(sessionId);
      insertAt(login, FIELD_INDEX_LOGIN);
      insertAt(password, FIELD_INDEX_PASSWORD);
   }

   /**
    * Returns null instead of throwing when the field is absent.
    */
   public String getPassword() {
      try {
         return (String) get(FIELD_INDEX_PASSWORD);
      } catch (ArrayIndexOutOfBoundsException e) {
         return null;
      }
   }

   public String getLogin() {
      try {
         return (String) get(FIELD_INDEX_LOGIN);
      } catch (ArrayIndexOutOfBoundsException e) {
         return null;
      }
   }
}
