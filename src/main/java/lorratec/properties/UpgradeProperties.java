/*
 * Checks that a named server can be reached for property upgrades. If there is no current client
 * session, it looks up the server's entity profile and opens a connection with the application's
 * configured name and the profile's address, port and login. It then closes and resets that
 * connection at once. An existing session skips the check and counts as success. Any failure is
 * logged and reported as false, as is a null or empty server name.
 */
package lorratec.properties;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.profile.entityProfile;

public class UpgradeProperties {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CORE);

    public static boolean getPropertiesFromServer(final String server) {
        if (StringUtils.isNotEmpty(server)) {
            LOGGER.debug("Upgrade properties from {}", server);
            try {
                ClientSession session = ClientSessionManager.getCurrentSession();
                if (session == null) {
                    // recherche profile
                    final entityProfile serverProfile = entityProfile.findProfile(server);
                    // Creation connection lorratec
                    session = ClientSessionManager.createAConnection(thisLorratecApplication
                            .getProperties("lorratecName"), null, serverProfile.getIp(), serverProfile
                            .getPort(), serverProfile.getLogin());
                    // Fermeture connection lorratec
                    session.closeSession();
                    session.resetConnection();
                }
                // Reached both when a session already exists and after the test connection has
                // been opened and closed.
                return true;
            } catch (final Exception e) {
                LOGGER.error("impossible to check [" + server + "] for upgrade properties", e);
                return false;
            }
        } else {
            LOGGER.info("No server defined");
            return false;
        }
    }
}
