/*
 * Checks a login and password against the server user manager and replies with the outcome, the
 * request's session and, on success, the user's details. Outcomes are written to the
 * authentication log, but the password never is.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.sql.SQLException;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.AuthenticateUserReplyMessage;
import lorratec.service.interfaces.AuthenticateUserRequestMessage;
import lorratec.util.LorratecDBException;

public class AuthenticateUserMessageHandler implements MessageHandler<AuthenticateUserRequestMessage> {

    private static final Logger AUTHENTICATION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_AUTHENTICATION);

    @Override
    public Message perform(AuthenticateUserRequestMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {

        UserInstance userInstance = null;

        String login = msg.getLogin();
        String password = msg.getPassword();

        // The guard skips building the debug call when debug logging is off.
        if (AUTHENTICATION_LOGGER.isDebugEnabled()) {
            AUTHENTICATION_LOGGER.debug("Authenticating user [{}]", login);
        }

        Boolean result = ServerUserInstancesManager.getInstance().verifyPassword(login, password);

        if (result) {

            // User authenticated
            try {
                // If this lookup throws an SQLException, the error is logged and userInstance
                // stays null. The reply then still reports success, only without user details, so
                // callers must allow a null user on a successful result.
                userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(login);
            }
            catch (SQLException e) {
                AUTHENTICATION_LOGGER.error("Could not retrieve user details for user [{}]", login, e);
            }

            if (AUTHENTICATION_LOGGER.isDebugEnabled()) {
                AUTHENTICATION_LOGGER.debug("Authentication succeeded for user [{}]", login);
            }
        } else {
            // User not authenticated
            AUTHENTICATION_LOGGER.info("Authentication failed for user [{}]", login);
        }

        // The reply reuses the request's session, so the client can match it to its request.
        return new AuthenticateUserReplyMessage(msg.getSession(), result, userInstance);
    }

}
