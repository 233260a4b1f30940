/*
 * Reply to an authentication request, holding the authentication result at field 0 and a
 * UserInstance at field 1, under the given session identifier. The getters fall back when a field
 * is absent: a missing result reads as false, and a missing user yields null after an error is
 * logged.
 */
package lorratec.service.interfaces;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;

/**
 * Message represents response on lorratec.service.interfaces.AuthenticateUserRequestMessage message. 
 * It is sent from community hub to sender (community communications service)
 */
public class AuthenticateUserReplyMessage extends Message {

   /**
    * Logger for the authentication category; it is used only when the user field is missing.
    */
   private static final Logger AUTHENTICATION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_AUTHENTICATION);

   private static final long serialVersionUID = 8738231548609425628L;

   private static final int FIELD_INDEX_AUTH_RESULT = 0;

   private static final int FIELD_INDEX_USER_INFO = 1;

   public AuthenticateUserReplyMessage(String sessionId, Boolean authenticationResult, UserInstance userInstance) {
      super(sessionId);
      put(authenticationResult);
      put(userInstance);
   }

   public Boolean getAuthenticationResult() {
      try {
         // An out-of-range index means the field was never put; the caller gets false instead of
         // an exception.
         return (Boolean) get(FIELD_INDEX_AUTH_RESULT);
      } catch (ArrayIndexOutOfBoundsException ex) {
         // signals that authentication failed
         return false;
      }
   }

   public UserInstance getUserInfo() {
      try {
         return (UserInstance) get(FIELD_INDEX_USER_INFO);
      } catch (ArrayIndexOutOfBoundsException ex) {
         // Unlike the result getter, this case is logged at error level before null is returned to
         // the caller.
         AUTHENTICATION_LOGGER.error("No user instance is present in reply message", ex);
         return null;
      }
   }
}
