/*
 * Builds and opens a signed store link for the current session's user, and sends user profile
 * updates to the server. Every setting is read from application properties, falling back to the
 * constants below. openTmStore gets a destination, constructUrl gathers user fields with
 * placeholder fallbacks, and createToken hashes them with a secret and a timestamp, so the URL
 * carries the fields, the token and the timestamp as path segments. updateUserInformation sends a
 * message, with one retry after restartMomo, and stores the consent flag only when the reply
 * confirms the update.
 */
package lorratec.tmstore;

import com.lorratec.core.string.HexStringUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSessionManager;
import lorratec.net.Message;
import lorratec.profile.entityProfile;

public class TmStoreManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Property keys, each paired with a default value further down.
     */
    private static final String PERMISSION_PROPERTY_NAME = "tm.store.permission";

    private static final String URL_PROPERTY_NAME = "tm.store.url";

    private static final String DIGEST_ALGO_PROPERTY_NAME = "tm.store.hash.algo";

    private static final String SECRET_PROPERTY_NAME = "tm.store.secret";

    private static final String CONSENT_PROPERTY_NAME = "tm.store.user.consent";

    private static final String DESTINATION_PROPERTY_NAME = "tm.store.destination.home";

    /**
     * Permission defaults to allowed and consent to not given, so consent counts only once it has
     * been stored as a property.
     */
    private static final boolean PERMISSION_DEFAULT_VALUE = true;

    private static final String URL_DEFAULT_VALUE = "https://www.appstore.example/loginmanager";

    private static final String DIGEST_ALGO_DEFAULT_VALUE = "SHA-1";

    private static final String SECRET_DEFAULT_VALUE = "<SECRET_PLACEHOLDER>";

    private static final boolean CONSENT_DEFAULT_VALUE = false;

    private static final String DESTINATION_DEFAULT_VALUE = "portfolio";

    /**
     * Used only by URLEncoder in constructUrl.
     */
    private static final String CHARSET = "UTF-8";

    private static TmStoreManager instance;

    private TmStoreManager() {

    }

    /**
     * The first call creates the single instance, and later calls return that same instance.
     */
    public static TmStoreManager getInstance() {

        if (instance == null) {
            instance = new TmStoreManager();
        }
        return instance;
    }

    public boolean isTmStoreAllowed() {

        // A current session is required even when the permission property is true.
        return ClientSessionManager.getCurrentSession() != null
               && thisLorratecApplication.getBooleanProperty(PERMISSION_PROPERTY_NAME, PERMISSION_DEFAULT_VALUE);
    }

    public boolean isUserConsenting() {

        return thisLorratecApplication.getBooleanProperty(CONSENT_PROPERTY_NAME, CONSENT_DEFAULT_VALUE);
    }

    private String getUrl() {

        return thisLorratecApplication.getProperties(URL_PROPERTY_NAME, URL_DEFAULT_VALUE);
    }

    private String getDigestAlgo() {

        return thisLorratecApplication.getProperties(DIGEST_ALGO_PROPERTY_NAME, DIGEST_ALGO_DEFAULT_VALUE);
    }

    private String getSecret() {

        return thisLorratecApplication.getProperties(SECRET_PROPERTY_NAME, SECRET_DEFAULT_VALUE);
    }

    public void openTmStore() {

        // Exceptions thrown by constructUrl for a missing user or reference entity are not caught
        // here and reach the caller.
        String url = constructUrl(thisLorratecApplication.getProperties(DESTINATION_PROPERTY_NAME, DESTINATION_DEFAULT_VALUE));

        Desktop desktop = java.awt.Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

        // Without desktop or BROWSE support the method returns silently and logs nothing.
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                // URI syntax errors and browse failures are logged, not rethrown.
                desktop.browse(new URI(url));
            } catch (Exception e) {
                LOGGER.error("Unable to open the TM Store", e);
            }
        }
    }

    private String constructUrl(String destination) {
        // A null destination becomes empty, so it is hashed and encoded as an empty last segment.
        if (destination == null) {
            destination = "";
        }
        if (ClientSessionManager.getCurrentSession() == null
                || ClientSessionManager.getCurrentSession().getUserInstance() == null) {
            throw new IllegalArgumentException("No UserInstance available");
        }
        else if (thisLorratecApplication.getReferenceEntity() == null) {
            throw new IllegalArgumentException("No ReferenceEntity available");
        }
        else {
            // Missing user data is replaced by fixed placeholder values
            UserInstance userInstance = ClientSessionManager.getCurrentSession().getUserInstance();
            String userSite = entityProfile
                    .getHospitalNameFromTmAddress(ClientSessionManager.getCurrentSession().getServerName());

            // Accents are stripped from name and login, but mail is kept as is, and the same
            // values feed both the token and the URL. The placeholders mean these four fields are
            // never empty when passed to createToken.
            String userName = !StringUtils.isEmpty(userInstance.getName()) ? StringUtils.stripAccents(userInstance.getName())
                    : "noname";
            String userLogin = !StringUtils.isEmpty(userInstance.getLogin())
                    ? StringUtils.stripAccents(userInstance.getLogin()) : "nologin";
            String userMail = !StringUtils.isEmpty(userInstance.getMail()) ? userInstance.getMail() : "nomail";
            userSite = !StringUtils.isEmpty(userSite) ? userSite : "nosite";

            // Seconds since the epoch as a decimal string, and the same string goes into the token
            // and the URL.
            String timeStamp = Long.toString(Instant.now().getEpochSecond());
            String token = createToken(userLogin, userName, userMail, userSite, getSecret(), timeStamp, destination);

            // Construct the URL using the parameters
            try {
                StringBuilder url = new StringBuilder();
                // Layout is base/login/name/mail/site/token/timestamp/destination, for example
                // name "Ana Lé" becomes "Ana Le" and is encoded as "Ana+Le". The token is hex and
                // the timestamp is digits, so neither needs encoding.
                url.append(getUrl()).append("/").append(URLEncoder.encode(userLogin, CHARSET)).append("/")
                        .append(URLEncoder.encode(userName, CHARSET)).append("/")
                        .append(URLEncoder.encode(userMail, CHARSET)).append("/")
                        .append(URLEncoder.encode(userSite, CHARSET)).append("/").append(token).append("/")
                        .append(timeStamp).append("/").append(URLEncoder.encode(destination, CHARSET));
                return url.toString();
            }
            catch (UnsupportedEncodingException ee) {
                // The encoding exception is not attached as the cause.
                throw new IllegalArgumentException("Unable to encode some parameter in with the URLEncoder");
            }
        }
    }

    private String createToken(String userLogin, String userName, String userMail, String userSite, String secret,
            String timestamp, String destination) {

        // Destination is not checked and may be empty. Of these fields, only the secret can arrive
        // empty from constructUrl.
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(secret) || StringUtils.isEmpty(timestamp)
                || StringUtils.isEmpty(userLogin) || StringUtils.isEmpty(userMail) || StringUtils.isEmpty(userSite)) {
            throw new IllegalArgumentException(
                    "The parameters used to create the token cannot be null (userName, userLogin, userMail, userSite, secret, timestamp)");
        }
        else {
            StringBuilder limbo = new StringBuilder();
            // The fields are joined with no separators in this fixed order, and changing the order
            // or any value changes the token.
            limbo.append(userLogin).append(userName).append(userMail).append(userSite).append(secret).append(timestamp)
                    .append(destination);

            // Calculate the digest
            MessageDigest md = null;
            try {
                // Throws IllegalArgumentException when the configured algorithm name is unknown.
                md = MessageDigest.getInstance(getDigestAlgo());
            }
            catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("Digest algorithm not supported", e);
            }
            md.reset();
            // getBytes() with no argument uses the platform default charset.
            md.update(limbo.toString().getBytes());
            byte[] digest = md.digest();

            // return the token in Hex String
            return HexStringUtils.byteArraytoHexString(digest).toUpperCase();
        }
    }

    public boolean updateUserInformation(UserInstance userInstance, boolean isAgree) {

        // The same message object is sent again on the retry.
        UpdateUserMessage msg = new UpdateUserMessage(userInstance);
        Message answer;
        try {
            // Any exception on this first attempt triggers restartMomo and exactly one more
            // attempt.
            answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
        } catch (Exception e) {
            LOGGER.warn("Something went wrong while sending UpdateUserInstanceMessage to the server."
                        + " A new attempt is starting...");
            try {
                DMManager.getBrowserDMManager().restartMomo();
                answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
            } catch (Exception x) {
                LOGGER.error("Error during the update of the userInstance", x);
                // After the second failure, neither consent nor the session user is changed.
                return false;
            }
        }
        // A null reply, another message type or a null user instance all count as failure.
        boolean resultUpdate = answer instanceof UpdateUserMessage && ((UpdateUserMessage) answer).getUserInstance() != null;
        if (resultUpdate) {
            // Consent is kept in memory and also saved to the user parameters only when the update
            // succeeded.
            thisLorratecApplication.setBooleanProperty(CONSENT_PROPERTY_NAME, isAgree);
            thisLorratecApplication.saveUserParameters(thisLorratecApplication.getReferenceFrame(),
                    Arrays.asList(CONSENT_PROPERTY_NAME));
        }
        // Name and mail are copied to the session user even when the update failed, and a missing
        // current session throws a NullPointerException here.
        ClientSessionManager.getCurrentSession().getUserInstance().setName(userInstance.getName());
        ClientSessionManager.getCurrentSession().getUserInstance().setMail(userInstance.getMail());
        return resultUpdate;
    }
}
