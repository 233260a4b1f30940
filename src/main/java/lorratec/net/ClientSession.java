/*
 * Opens and manages one client session with a remote server over Java RMI, from gathering
 * credentials to the later requests made under that session. The main constructor resolves the
 * user's credentials, private keys and profiles through instantiateThisUser, then initialize finds
 * the server's RMI registry, fetches the Session_3 stub and registers the algorithms and key
 * identifiers under the session identifier. openSession then runs a two-message handshake: a
 * request carrying a client nonce, then an acknowledgement carrying the session key. After that,
 * openService, checkIfToUpgrade, getUserData and closeSession reuse the stub, the session
 * identifier and the rolling nonce in lastRandNum. The expected call order is constructor,
 * openSession, then service or preference calls, and finally closeSession. The class also handles
 * upgrade prompts with a persisted refusal counter, loads and uploads user preferences, sets
 * expiry times for backup sessions and tracks VIP patient notifications.
 */
package lorratec.net;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.Key;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.UserParam;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.LorratecProperty;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.GetUserDataAnswerMessage;
import lorratec.generic.userPreferences.GetUserDataMessage;
import lorratec.generic.userPreferences.UploadUserPreferencesMessage;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.net.interfaces.SessionId;
import lorratec.net.interfaces.Session_3;
import lorratec.om.image.ClientPresetDataManager;
import lorratec.om.image.PresetManager;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.security.EncryptionException;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.SecurityToolboxManager;
import lorratec.security.keyForSession;
import lorratec.service.ServiceInfo;
import lorratec.service.interfaces.Service;
import lorratec.upgrade.Upgrade;
import lorratec.util.Controlable;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.MapUtils;
import lorratec.util.PassDialog;
import lorratec.util.PingSimulator;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Holds the connection state for a single server session, with its lifecycle kept as an integer in
 * sessState. Instances are stateful and are driven in sequence by the methods below.
 */
public class ClientSession implements IFunctionProperties {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Refusal limit for ordinary installations: once the stored refusal count reaches 5,
     * userAcceptsToPerformTheUpgrade stops asking and forces the upgrade.
     */
    private static final int MAX_NB_UPGRADE_REFUSALS = 5;

    /**
     * Higher refusal limit, used instead of the one above whenever isTmHome() is true.
     */
    private static final int MAX_NB_UPGRADE_REFUSALS_FOR_TMHOMES = 15;

    /**
     * Lifecycle codes stored in sessState. initialize leaves IDLE on success or ERROR on failure.
     * openSession moves IDLE to OPENING, then to OPENED, and any other exit ends in ERROR.
     * closeSession needs OPENED or SUSPENDED and passes through CLOSING back to IDLE. Nothing in
     * this class moves ERROR back to IDLE, so an instance in ERROR cannot be opened again.
     */
    private static final int IDLE = 0;
    private static final int OPENING = 1;
    private static final int OPENED = 2;
    private static final int SUSPENDED = 4;
    private static final int CLOSING = 6;
    private static final int ERROR = 9;
    /**
     * Remote session stub found by initialize. It stays null on the no-argument constructor path,
     * so remote calls need an instance built through the main constructor.
     */
    private Session_3 sess;
    private int sessState;
    /**
     * Last error recorded by openSession. Callers read it through getErrorMessage when openSession
     * returns false instead of throwing.
     */
    private ErrorMessage sessError;
    private String serverAddr;
    /**
     * Kept as a string because openService treats the literal value "default" as "no explicit
     * port" when it builds the lookup URL.
     */
    private String serverPort;
    /**
     * Identifier of the client public key. initialize sets it and openSession uses it to fetch the
     * key whose encoded bytes go into the open request.
     */
    private KeyIdentifier pbKeyId;
    /**
     * Rolling nonce. openSession seeds it with the server's random number, each successful
     * openService replaces it with the value the server returns, and it is sent first in the close
     * and service requests.
     */
    private long lastRandNum;
    private String serverName;
    private String serverLogin;
    /**
     * Binding name returned by the SessionId stub. It also acts as the session identifier used to
     * key Message instances, the key-for-session entry and the registered security algorithms.
     */
    private String sessionIdentifier;
    /**
     * Stays null unless the acknowledgement answer carries a Boolean as its second element, so
     * callers must handle a null result from isUserAdmin.
     */
    private Boolean isUserAdmin;
    private boolean isBackup;
    /**
     * A null value means the session never expires, because isExpired needs a non-null time that
     * has already passed.
     */
    private Calendar expirationTime;
    private String userLogin;
    private String userPassword;
    /**
     * Set when the entity's key stands in for a personal key: a key supplied by the caller, or a
     * fallback after a missing key file or a wrong password. It is sent in the open request, it
     * makes loadUserData rethrow UnknownUserException instead of reading local files, and
     * hasUserPrivateKey returns its negation.
     */
    private boolean useEntityPrivateKey;
    private boolean useSingleSignOn;
    private UserInstance userInstance;

    /**
     * Thrown by openSession when the server's error message text is exactly
     * "InvalidUserException".
     */
    public static class InvalidUserException extends Exception {
    }

    /**
     * Thrown by openSession when the server's error message text is exactly
     * "TMHomeNotAllowedForUserException".
     */
    public static class TMHomeNotAllowedForUserException extends Exception {
    }

    /**
     * Starts as an empty string and is sent as a field of the open request. The value "home" makes
     * isTmHome true, and resetConnection sets it to null.
     */
    private String site = "";

    // Keep a trace of vip patient on which some notification windows has already been launched
    // in order to avoid duplicating notifications.
    private Set<String> vipPatientNotified = new HashSet<>();

    /**
     * Thrown by getUserData when the server's answer asks for the preferences to be uploaded. It
     * carries the user instance and the default property names that loadUserData uses to build the
     * first upload.
     */
    public static class UserPreferencesNotYetSavedException extends Exception {

        private final UserInstance instance;

        private final List<String> defaultPropertiesNames;

        /**
         * The list is kept as given, without a copy; loadUserData skips the defaults step when it
         * is null.
         */
        public UserPreferencesNotYetSavedException(UserInstance instance, List<String> defaultPropertiesNames) {
            super("User preferences not yet saved");
            this.instance = instance;
            this.defaultPropertiesNames = defaultPropertiesNames;
        }

        public UserInstance getUserInstance() {
            return instance;
        }

        public List<String> getDefaultPropertiesNames() {
            return defaultPropertiesNames;
        }

    }

    /**
     * Thrown by getUserData for an unknown user, a user still in Created status, an answer of the
     * wrong type, or a RemoteException, so callers cannot tell these cases apart by type.
     */
    public static class UnknownUserException extends Exception {

        public UnknownUserException() {
            super("Unknown user");
        }

        public UnknownUserException(String username) {
            super("Unknown user:" + username);
        }

    }

    /**
     * Thrown by getUserData for an Inactive user instance and by openSession when the server
     * reports "InactiveUserException". loadUserData rethrows it unchanged.
     */
    public static class InactiveUserException extends Exception {

        public InactiveUserException() {
            super("User account has been disactivated");
        }

    }

    /**
     * Creates a session with no server, stub or keys. sessState keeps its default of 0, which
     * equals IDLE, but openSession would fail without a stub.
     */
    public ClientSession() {
        // empty
    }

    /**
     * Resolves the server address and port, optionally pings the host, looks up the remote session
     * stub, and registers the algorithm set and key identifiers under the new session identifier.
     * A null server or a zero port falls back to the rmIpAddress and rmSocketPort properties.
     * Every failure sets ERROR before it throws.
     */
    private void initialize(String server, int port, String serverNameP, String serverLogin) throws RemoteException, SessionException {
        // security algorithms
        String AsymCryptAlg = null;
        String SymCryptAlg = null;
        String DigestAlg = null;
        String SignAlg = null;

        // R.M.I.
        SessionId sessId = null;
        String rmiIdent = null;

        boolean resultPing = false;
        // Both serverName and serverLogin take the login argument; the display name serverNameP
        // only appears in log and error messages.
        serverName = serverLogin;
        this.serverLogin = serverLogin;

        if (server != null) {
            serverAddr = server;
        } else {
            serverAddr = thisLorratecApplication.getProperties("rmIpAddress");
        }

        if (port != 0) {
            serverPort = "" + port;
        } else {
            serverPort = thisLorratecApplication.getProperties("rmSocketPort");
        }

        // The required-timeout flag stays on only while the connection is set up; the finally
        // block switches it off again on every exit.
        try {
            // get the requested timeout
            TimeoutSocketFactory.setRequiredTimeout(true);

            // The ping runs only when the testingConnection property is exactly "yes". It lets an
            // unreachable host be reported as a network problem before any RMI call is tried.
            if (thisLorratecApplication.getProperties("testingConnection").compareTo("yes") == 0) {
                // Ping is the best way to determine if the adress is reachable.
                try {
                    // perform the "ping"
                    resultPing = PingSimulator.ping(getServerAddress());
                } catch (Throwable e) {
                    LOGGER.error("Error in ping command " + e.toString());
                }
                if (resultPing == false) {
                    LOGGER.error("No network connection to ({}:{}).", serverNameP, serverAddr);
                    sessState = ERROR;
                    throw new RemoteException(Language.translate("No network connection to") + " (" + serverNameP + ": " + serverAddr + ").\n" + Language.translate("If the problem persists, contact your local network administrator"));
                }
                // timeAfterPing is read as whole seconds: "2" sleeps 2000 ms and "0" continues at
                // once. A non-numeric value throws NumberFormatException out of initialize.
                int pause = Integer.valueOf(thisLorratecApplication.getProperties("timeAfterPing"));
                // wait the entered value to send request to the server
                // If you enter 0 as the property value, the thread continue immediately
                try {
                    Thread.sleep(1000 * pause);
                } catch (Exception e) {
                    //nothing ne do there
                }
            }

            // Two-step lookup: the SessionId stub supplies the binding name for protocol version
            // "3", and the actual session stub is then looked up under that name.
            try {
                Registry reg = LocateRegistry.getRegistry(serverAddr, Integer.parseInt(serverPort));
                sessId = (SessionId) reg.lookup("SessionId");
                rmiIdent = sessId.getRmiIdentifier("3");
                sess = (Session_3) reg.lookup(rmiIdent);
            } catch (Throwable e) {
                sessState = ERROR;
                LOGGER.error("Server unreachable  [" + server + ":" + port + " (" + serverNameP + ")]: ", e);
                if (e instanceof RemoteException) {
                    if (e.getMessage().contains("NoRouteToHost")) {
                        throw new RemoteException(Language.translate("No network connection to") + " (" + serverNameP + ": " + serverAddr + ").\n" + Language.translate("If the problem persists, contact your local network administrator"));
                    } else if (e.getMessage().contains("java.net.ConnectException")) {
                        throw new RemoteException(Language.translate("TM-Server probably not running") + " (" + serverNameP + ": " + serverAddr + ").\n" + Language.translate("If the problem persists, contact your local IT manager"));
                    }

                }
                resultPing = false;
                try {
                    // perform the "ping"
                    resultPing = PingSimulator.ping(getServerAddress());
                } catch (Throwable ee) {
                    LOGGER.error("Error in ping command: {} ", ee.toString());
                }

                if (resultPing == true) {
                    throw new RemoteException(Language.translate("TM-Server probably not running") + " (" + serverNameP + ": " + serverAddr + ").\n" + Language.translate("If the problem persists, contact your local IT manager"));
                } else {

                    throw new RemoteException(Language.translate("No network connection to") + " (" + serverNameP + ": " + serverAddr + ").\n" + Language.translate("If the problem persists, contact your local network administrator"));
                }
            }

            sessionIdentifier = rmiIdent;

            // Defaults apply when a property is absent: RSA, DES, MD5 and MD5-RSA. The null check
            // that follows fires only if a lookup still yields null despite the default.
            AsymCryptAlg = thisLorratecApplication.getProperties("session.algorithms.asymetricCrypto", "RSA");
            SymCryptAlg = thisLorratecApplication.getProperties("session.algorithms.symetricCrypto", "DES");
            DigestAlg = thisLorratecApplication.getProperties("session.algorithms.messageDigest", "MD5");
            SignAlg = thisLorratecApplication.getProperties("session.algorithms.signature", "MD5-RSA");

            if (AsymCryptAlg == null || SymCryptAlg == null || DigestAlg == null || SignAlg == null) {
                sessState = ERROR;
                throw new SessionException("ClientSession:ClientSession: Unable to get security algorithms from Properties or corrupted.");
            }

            // The algorithm set is registered under the session identifier so that openSession and
            // closeSession can find it, and remove it, by that identifier.
            SecurityAlgoForSession securityAlgoForSession = new SecurityAlgoForSession(sessionIdentifier, AsymCryptAlg, SymCryptAlg, DigestAlg, SignAlg);
            ClientSessionManager.addSecurityAlgoForSession(securityAlgoForSession);

            // Client key identifiers come from the profile login. The server public key identifier
            // is keyed by address and port, so "srv" and "1099" give "srv:1099". The session key
            // identifier is the session identifier plus ":sessionKey", the same string openSession
            // uses when it adds the real key.
            KeyIdentifier prClient = KeyIdentifier.buildClientPrivateKeyId(thisLorratecApplication.getProfile().getLogin());
            KeyIdentifier pbClient = KeyIdentifier.buildClientPublicKeyId(thisLorratecApplication.getProfile().getLogin());
            KeyIdentifier partn = KeyIdentifier.buildServerPublicKeyId(serverAddr + ":" + serverPort);
            KeyIdentifier sessKe = new KeyIdentifier(sessionIdentifier + ":sessionKey");

            pbKeyId = pbClient;

            keyForSession kfs = new keyForSession(sessionIdentifier, prClient, pbClient, partn, sessKe);
            LOGGER.info("AddKeyForSession (" + sessionIdentifier + "), session = " + this);
            Message.addKeyForSession(kfs);

            // Reached only after the stub lookup and all registrations succeed, which makes the
            // session eligible for openSession.
            sessState = IDLE;
        } finally {
            //reset the requested timeout
            TimeoutSocketFactory.setRequiredTimeout(false);
            TimeoutSocketFactory.setTimeoutOfThreadSockets(1200000);
        }
    }

    /**
     * Main constructor. It prepares credentials, keys and profiles through instantiateThisUser
     * (skipped when name is empty), lets an entity profile for the partner override server and
     * port, applies property defaults, then calls initialize and stores the login and password for
     * openSession. name must be non-null because isEmpty is called on it. Any exception is logged
     * and rethrown.
     */
    public ClientSession(String name, String pass, String server, int port, String partnerName, boolean useSingleSignOn,
        PrivateKey privateKey, profile clientProfile, profile serverProfile) throws Exception {

        profile partner = null;
        this.useSingleSignOn = useSingleSignOn;

        try {
            if (!name.isEmpty()) {
                partner = instantiateThisUser(name, pass, server, port, partnerName, privateKey, clientProfile, serverProfile);
            }
        } catch (EncryptionException e) {
            // An EncryptionException from the first attempt triggers exactly one more attempt. A
            // second EncryptionException, or the InterruptedException raised by a cancelled
            // dialog, leaves the constructor.
            try {
                partner = instantiateThisUser(name, pass, server, port, partnerName, privateKey, clientProfile, serverProfile);
            } catch (InterruptedException ie) {
                // Stop the startup (if Cancel clicked)
                throw ie;
            }
        }

        // When instantiateThisUser returned a null partner (for example after a null password),
        // the server and port arguments stay in use.
        if (partner instanceof entityProfile) {
            server = ((entityProfile) partner).getIp();
            port = ((entityProfile) partner).getPort();
        }

        thisLorratecApplication.setName(name);

        if (server != null) {
            thisLorratecApplication.setInfo(Language.translate("Starting the session negociation") + " " + server + ":" + port);
        } else {
            thisLorratecApplication.setInfo(Language.translate("Starting the session negociation with the default server"));
        }

        // The property fallbacks are applied here as well, so the log line and initialize receive
        // concrete values.
        if (server == null) {
            server = thisLorratecApplication.getProperties("rmIpAddress");
        }
        if (port == 0) {
            port = new Integer(thisLorratecApplication.getProperties("rmSocketPort"));
        }

        if (partnerName == null && partner != null) {
            partnerName = partner.getName();
        }

        try {
            LOGGER.info("Opening session with [{} - {}:{}]", partnerName, server, port);
            // The server login passed on is the partner profile's login, or null when no partner
            // profile was obtained.
            initialize(server, port, partnerName, partner != null ? partner.getLogin() : null);
            setUserLogin(name);
            setUserPassword(pass);

            thisLorratecApplication.setInfo(Language.translate("Server reached") + " ... " + Language.translate("Waiting for identification"));

        } catch (Exception e) {
            LOGGER.error("Cannot create client session.", e);
            throw e;
        }
    }

    /**
     * Prepares everything initialize needs: credentials (asked for interactively if needed),
     * client private keys, the client profile and the server profile, then rebuilds the security
     * toolbox for the chosen server. It returns the server profile, or null when the dialog
     * produced a null password. Cancelling the dialog throws InterruptedException.
     */
    private profile instantiateThisUser(String name, String pass, String server, int port, String partnerName,
        PrivateKey privateKey, profile clientProfile, profile serverProfile) throws Exception {

        thisLorratecApplication.setInfo(Language.translate("Get name and password"));

        String epr = UserParam.getUserNameOfLogin(thisLorratecApplication.getProperties("EPRLogin"));

        // credentials incomplete: ask them interactively or use the default name
        if (name == null || pass == null) {
            // The dialog opens only in interactive mode and only when the name is null, differs
            // from the lorratecName property, or equals the EPR user name. In every other
            // incomplete case the name becomes lorratecName and the password stays as given,
            // possibly null.
            if (thisLorratecApplication.isUserInteractive()
                && ((name != null && name.compareTo(thisLorratecApplication.getProperties("lorratecName")) != 0)
                || name == null
                || (name != null && name.compareTo(epr) == 0))) {
                //
                // Open password dialog box
                //
                PassDialog pd = new PassDialog(thisLorratecApplication.getReferenceFrame());
                entityProfile ep = entityProfile.findProfile(partnerName);
                if (ep != null && ep.getName() != null) {
                    pd.setServer(ep.getName());
                }

                if (name != null) {
                    pd.setUserName(name);
                } else {
                    pd.setUserName("");
                }
                pd.setVisible(true);
                // The password is cleared first so that only a value from a finished dialog
                // counts.
                pass = null;
                if (pd.finish == true) {
                    name = pd.getUserName();
                    pass = pd.getPassword();
                }
                // A false result means the dialog was cancelled. The InterruptedException
                // propagates through the constructor to stop startup.
                if (pd.result == false) {
                    pass = null;
                    throw new InterruptedException();
                }
                // A null password stops key and profile loading. The caller gets a null partner
                // and goes on with the server arguments.
                if (pass == null) {
                    thisLorratecApplication.setInfo(Language.translate("Null passwords are not allowed"));
                    LOGGER.error("A null password was entered for user {}", pd.getUserName());
                    return null;
                }
            } // not interactive
            else {
                // no login/password, we are using the default name
                name = thisLorratecApplication.getProperties("lorratecName");
            }
        }

        //
        // Load private key
        //
        thisLorratecApplication.setInfo(Language.translate("Loading client private key"));

        Vector<Key> privateKeys = null;
        Key cPrKey = null;
        Key cPrKeyOld = null;

        // A key supplied by the caller serves as both the current and the old key and marks the
        // session as using the entity key.
        if (privateKey != null) {
            cPrKey = privateKey;
            cPrKeyOld = privateKey;
            useEntityPrivateKey = true;
        } else {
            try {
                // Falls back to the key stored under lorratecName when the personal key file is
                // missing or its password is wrong. useEntityPrivateKey records the fallback for
                // the open request and for loadUserData.
                privateKeys = ClientSessionManager.loadClientPrivateKey(name, pass, epr);
            } catch (FileNotFoundException exception) {
                privateKeys = ClientSessionManager.loadClientPrivateKey(thisLorratecApplication.getProperties("lorratecName"), pass, epr);
                useEntityPrivateKey = true;
            } catch (ClientSessionManager.WrongPasswordException exception) {
                LOGGER.warn("Private key found, but wrong password, try to connect to server using login and password");
                privateKeys = ClientSessionManager.loadClientPrivateKey(thisLorratecApplication.getProperties("lorratecName"), pass, epr);
                useEntityPrivateKey = true;
            }

            // Only a two-element vector is used, read as the current key and then the old key.
            // Otherwise both keys stay null when passed to updateSecurityToolbox.
            if (privateKeys != null && privateKeys.size() == 2) {
                cPrKey = privateKeys.firstElement();
                cPrKeyOld = privateKeys.elementAt(1);
            }
        }

        //
        // Load profile
        //
        thisLorratecApplication.setInfo(Language.translate("Loading client profile"));

        // can't read/get the client private key -> use entity profile
        if (!useEntityPrivateKey && clientProfile == null) {
            // Chooses the client profile. The personal profile is used when a personal key was
            // loaded and no profile was supplied. A supplied profile always takes precedence.
            // Otherwise the entity profile under lorratecName is used.
            loadClientProfile(name);
        } else if (clientProfile != null) {
            thisLorratecApplication.setProfile(clientProfile);
        } else {
            loadClientProfile(thisLorratecApplication.getProperties("lorratecName"));
        }

        //
        // Load server profile
        //
        thisLorratecApplication.setInfo(Language.translate("Loading the server profile"));

        // This local variable hides the serverName field, which this method does not change. A
        // null partner name falls back to the defaultServer property.
        String serverName = partnerName;
        if (serverName == null) {
            serverName = thisLorratecApplication.getProperties("defaultServer");
        }
        if (serverProfile == null) {
            serverProfile = entityProfile.findProfile(serverName);
        }

        // A server profile is required. Without one an exception naming the server ends the
        // constructor.
        if (serverProfile == null) {
            LOGGER.error("Cannot find the profile for the server [{}]", serverName);
            throw new Exception("ClientSessionManager.instantiateThisUser: can't get profile of server [" + serverName + "]");
        } else {
            // An entity profile supplies the IP and port that rebuild the toolbox. Any other
            // profile type keeps the arguments, with the same property fallbacks as initialize.
            if (serverProfile instanceof entityProfile) {
                server = ((entityProfile) serverProfile).getIp();
                port = ((entityProfile) serverProfile).getPort();
            } else {
                if (server == null) {
                    server = thisLorratecApplication.getProperties("rmIpAddress");
                }
                if (port == 0) {
                    port = new Integer(thisLorratecApplication.getProperties("rmSocketPort"));
                }
            }
        }

        // re-create/destroy and update security toolbox
        ClientSessionManager.updateSecurityToolbox(server, port, cPrKey, cPrKeyOld, serverProfile);
        return serverProfile;
    }

    /**
     * Entity name → entity profile. Any other name → the profile from the personal disk, or else
     * the user profile. Throws when the application still has no profile afterwards.
     */
    private static void loadClientProfile(String name) throws Exception {
        if (name.compareTo(thisLorratecApplication.getProperties("lorratecName")) == 0) {
            thisLorratecApplication.setProfile(profile.findEntityProfile(name));
        } else {
            profile prof = profile.readFromPersonnalDisk(name);
            if (prof == null) {
                prof = profile.findUserProfile(name);
            }
            thisLorratecApplication.setProfile(prof);
        }

        if (!thisLorratecApplication.hasProfile()) {
            LOGGER.error("Cannot find the user profile {}", name);
            throw new Exception(Language.translate("Impossible to find the user profile"));
        }
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Runs the handshake on an IDLE session. The request carries login, public key, nonce, local
     * address, time, algorithms, versions, credentials and site data. The server must echo the
     * client nonce and send its own nonce and a session key, which is installed and confirmed in
     * the acknowledgement. Returns false with sessError set for handled failures; it throws for
     * network errors and for the three user-related server errors.
     */
    public boolean openSession() throws RemoteException, SessionException, InvalidUserException, TMHomeNotAllowedForUserException, InactiveUserException {
        if (sessState != IDLE) {
            throw new SessionException("ClientSession.openSession: Tried to open a new session when there is already one opened.");
        }

        sessState = OPENING;
        try {
            // NONCE
            Random randGen = new Random();
            // Client nonce. The server must send it back unchanged in the answer, otherwise the
            // open fails.
            long randNum = randGen.nextLong();

            Key pbKey = null;
            InetAddress localAddr;

            try {
                pbKey = SecurityToolboxManager.getToolbox().getKey(pbKeyId);
                localAddr = null;
            } catch (KeyException ke) {
                throw new SessionException("ClientSession.openSession: SecurityToolbox threw a " + ke.getClass().getName() + ": " + ke.getMessage());
            }

            // Failing to resolve the local host returns false; the finally block then turns
            // OPENING into ERROR.
            try {
                localAddr = InetAddress.getLocalHost();
            } catch (UnknownHostException uhe) {
                sessError = new ErrorMessage("Unable to get local internet address.");
                return false;
            }

            // date and time
            Date now = new Date();

            // Each put appends one field in sequence, so the order and the number of puts define
            // the request layout; reordering them changes what each position holds.
            Message reqMsg = new Message(sessionIdentifier);
            reqMsg.put(thisLorratecApplication.getProfile().getLogin());

            reqMsg.put(pbKey.getEncoded());
            reqMsg.put(randNum);
            reqMsg.put(localAddr);

            reqMsg.put(now);

            reqMsg.put(ClientSessionManager.getSecurityAlgoForSession(sessionIdentifier));
            reqMsg.put(thisLorratecApplication.getProperties("version"));
            // Send the name of the client software
            reqMsg.put(thisLorratecApplication.getName());
            String myProfileName = null;
            reqMsg.put(myProfileName);
            reqMsg.put(System.getProperty("user.name"));
            reqMsg.put(getUserLogin());
            reqMsg.put(getUserPassword());
            reqMsg.put(thisLorratecApplication.getProperties("lorratecName"));
            reqMsg.put(useEntityPrivateKey);
            reqMsg.put(getSite());
            // tell the server whether single sign on is used
            reqMsg.put(useSingleSignOn ? "SSO_ENABLED" : "SSO_DISABLED");
            reqMsg.put(thisLorratecApplication.getFullJarInfoVersionNumber());
            reqMsg.put(thisLorratecApplicationCommon.getOsArch());
            reqMsg.put(thisLorratecApplicationCommon.getOsName());
            // The host name is optional. A lookup failure leaves null, which is still sent as the
            // last field, after the site name.
            String hostName = null;
            try {
                hostName = thisLorratecApplicationCommon.getHostName();
            } catch (Exception e) {
                // the host name is optional
            }
            reqMsg.put(thisLorratecApplicationCommon.getSiteName());
            reqMsg.put(hostName);

            // Both handshake messages use security level 0; the close and service requests use
            // level 1 once a session key is installed.
            reqMsg.setSecurityLevel(0);

            Message reqAnsMsg = null;
            Iterator<?> reqAnsMsgIterator = null;
            Object firstElement;

            // At most two attempts. A first IllegalArgumentException switches the request to the
            // old keys and retries. Any other Throwable, or a failure on the second attempt,
            // becomes a RemoteException. RemoteException and the three user exceptions are
            // rethrown unchanged.
            int retry = 1;
            while (retry <= 2) {
                try {
                    reqAnsMsg = sess.openSession_REQ(reqMsg);
                    reqAnsMsgIterator = reqAnsMsg.getImmutableIterator();
                    firstElement = reqAnsMsgIterator.next();
                    if (firstElement instanceof ErrorMessage) {
                        sessError = (ErrorMessage) firstElement;
                        // The server's error text picks the exception. Unrecognised text is logged
                        // and the method returns false, leaving the error in sessError.
                        switch (sessError.getMessage()) {
                        case "InvalidUserException":
                            throw new InvalidUserException();
                        case "InactiveUserException":
                            throw new InactiveUserException();
                        case "TMHomeNotAllowedForUserException":
                            throw new TMHomeNotAllowedForUserException();
                        default:
                            LOGGER.error("Error in openSession_REQ: {}", sessError.toString());
                            return false;
                        }
                    }
                    // A non-error answer ends the loop, with the iterator placed just after the
                    // first element.
                    break;
                } catch (RemoteException | InvalidUserException | TMHomeNotAllowedForUserException | InactiveUserException re) {
                    throw re;
                } catch (Throwable e) {
                    // a first IllegalArgumentException may come from regenerated security keys:
                    // retry once using the old keys
                    if (retry == 1 && e instanceof IllegalArgumentException) {
                        reqMsg.setSessionUsesOldKeys(true);
                        retry++;
                    } else {
                        LOGGER.error("Error during openSession_REQ", e);
                        if (e.toString().contains("invalid stream header")) {
                            LOGGER.error(
                                "In my Humble Opinion, you've a problem with the security keys, e.g. my version of the connected server security key doesn't match its version (keys rebuilt or sth else)");
                        }
                        throw new RemoteException(Language.translate("Impossible to contact server"));
                    }
                }
            }

            // The rest of the answer is read by position: the server nonce, the echoed client
            // nonce, then the raw session key bytes. An element of another type throws
            // ClassCastException, and the finally block marks the session ERROR.
            long serverRandNum = ((Long) reqAnsMsgIterator.next()).longValue();

            if (randNum != ((Long) reqAnsMsgIterator.next()).longValue()) {
                sessError = new ErrorMessage("Server answered with a wrong random number.");
                return false;
            }
            byte[] secretK = (byte[]) reqAnsMsgIterator.next();
            Key sessKey = null;
            // The raw bytes are wrapped with the symmetric algorithm registered for this session,
            // for example "DES" when the defaults apply.
            sessKey = new SecretKeySpec(secretK,
                ClientSessionManager.getSecurityAlgoForSession(sessionIdentifier).getSymetricCrypto());
            // so let's add the session key in the toolbox.

            KeyIdentifier sessKeyId = new KeyIdentifier((sessionIdentifier + ":sessionKey"));
            try {
                SecurityToolboxManager.getToolbox().addKey(sessKey, sessKeyId);
            } catch (KeyException ke) {
                sessError = new ErrorMessage("Unable to set the session key.");
                return false;
            }

            // The acknowledgement returns both nonces and the encoded session key under the same
            // handshake security level.
            Message ackMsg = new Message(sessionIdentifier);
            ackMsg.put(randNum);
            ackMsg.put(serverRandNum);
            ackMsg.put(sessKey.getEncoded());
            ackMsg.setSecurityLevel(0);

            Message ackAnsMsg = null;

            try {
                ackAnsMsg = sess.openSession_ACK(ackMsg);

                if (ackAnsMsg.first() instanceof ErrorMessage) {
                    sessError = (ErrorMessage) ackAnsMsg.first();
                    LOGGER.error("Error in openSession_ACK : {}", sessError.toString());
                    return false;
                }
            } catch (RemoteException re) {
                throw re;
            }

            ackAnsMsg.first();

            // The answer's optional second element decides what it carries: a Boolean sets the
            // admin flag and a Map supplies entity properties. Answers with a single element leave
            // both unset.
            if (ackAnsMsg.getAll().length > 1 && ackAnsMsg.get(1) instanceof Boolean) {
                isUserAdmin = (Boolean) ackAnsMsg.get(1);
            }

            Map propertiesReceivedFromServer = null;
            if (ackAnsMsg.getAll().length > 1 && ackAnsMsg.get(1) instanceof Map) {
                propertiesReceivedFromServer = (Map) ackAnsMsg.get(1);
            } else if (ackAnsMsg.getAll().length > 2 && ackAnsMsg.get(1) instanceof Map) {
                propertiesReceivedFromServer = (Map) ackAnsMsg.get(2);
            }

            // Server properties are applied on every application except the publisher and server
            // themselves, as judged by application name or entity type.
            if (propertiesReceivedFromServer != null && !isTmpOrTms()) {
                usePropertiesReceivedFromServer(propertiesReceivedFromServer);

                // If identification.patient.key.replace.id.by.mpid is now on, we update the value of identification.patient.key to match
                if (thisLorratecApplication.getBooleanProperty("identification.patient.key.replace.id.by.mpid",
                    Patient.IDENTIFICATION_KEY_USED_MPID_DEFAULT)) {
                    String patientKey = thisLorratecApplication.getProperties("identification.patient.key",
                        "patient.name,patient.birthdate.date,patient.id");
                    thisLorratecApplication.setEntityProperty("identification.patient.key",
                        patientKey.replace("patient.id", "patient.mpid"));
                }
            }

            // The server nonce becomes the first value of the next service or close request.
            lastRandNum = serverRandNum;
            sessState = OPENED;

        } finally {
            // Any exit before OPENED, whether a false return or an exception, leaves the session
            // in ERROR.
            if (sessState != OPENED) {
                sessState = ERROR;
            }
        }
        return true;
    }

    private boolean isTmpOrTms() {
        // All four comparisons ignore case, so "tms" and "TMS" are treated alike.
        return "TM-Publisher".equalsIgnoreCase(thisLorratecApplication.getApplicationName())
            || "TM-Server".equalsIgnoreCase(thisLorratecApplication.getApplicationName())
            || "tmp".equalsIgnoreCase(thisLorratecApplication.getEntityType())
            || "tms".equalsIgnoreCase(thisLorratecApplication.getEntityType());
    }

    /**
     * Sets every received property on the entity. Only keys listed in mpidsProperties are also
     * saved to "<globalName>.lorratec.cfg" under localCfgPath, and the issuer map is then
     * reloaded. Any Throwable is logged and swallowed so that opening the session still succeeds.
     */
    private void usePropertiesReceivedFromServer(Map<String, String> propertiesReceivedFromServer) {
        try {
            File entityConfigFile = new File(thisLorratecApplication.getProperties("localCfgPath"), thisLorratecApplication
                .getProperties("globalName") + ".lorratec.cfg");
            if (null == propertiesReceivedFromServer || propertiesReceivedFromServer.isEmpty()) {
                return;
            }
            Map<String, String> toSave = new HashMap<>();
            for (Map.Entry<String, String> property : propertiesReceivedFromServer.entrySet()) {
                if (tmr.mpidsProperties.contains(property.getKey())) {
                    toSave.put(property.getKey(), property.getValue());
                }
                thisLorratecApplication.setEntityProperty(property.getKey(), property.getValue());
            }
            if (!toSave.isEmpty()) {
                thisLorratecApplication.saveTheseProperties(entityConfigFile.getAbsolutePath(), toSave);
            }
            // reload issuer map with new mpids
            IssuerManager.getInstance().reloadIssuerMap();
            if (!propertiesReceivedFromServer.isEmpty()) {
                // display the full message only in DEBUG mode to avoid clogging of the logs
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Using properties received from the server: " + propertiesReceivedFromServer);
                } else {
                    // Outside debug mode the map is logged in truncated form, with a limit of 50,
                    // to keep log lines short.
                    LOGGER.info("Using properties received from the server: " + MapUtils.mapToTruncatedString(propertiesReceivedFromServer, 50));
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Impossible to use the properties received from the server: ", t);
        }
    }

    /**
     * Requires OPENED or SUSPENDED, sends the last nonce, then unregisters the session's keys and
     * algorithms and returns to IDLE. If the remote call fails, the state stays CLOSING and the
     * registrations stay in place, because the RemoteException is thrown before the cleanup.
     */
    public void closeSession() throws RemoteException, SessionException {
        Message msg = new Message(sessionIdentifier);
        if (sessState != OPENED && sessState != SUSPENDED) {
            throw new SessionException("ClientSession:closeSession: Only OPENED or SUSPENDED sessions can be closed.");
        }

        sessState = CLOSING;

        msg.put(lastRandNum);
        msg.setSecurityLevel(1);
        try {
            sess.closeSession(msg);
        } catch (RemoteException re) {
            throw new RemoteException(
                "ClientSession:closeSession: A network error occurred while trying to close session.");
        }
        LOGGER.info("Close session. Remove key (" + sessionIdentifier + "), session = " + this);

        Message.removeSession(sessionIdentifier);

        ClientSessionManager.removeSecurityAlgoForSession(sessionIdentifier);

        sessState = IDLE;
    }

    /**
     * Requires OPENED. It sends the last nonce with the service description. A successful answer
     * carries the next nonce and the service binding name, and the service is then looked up and
     * opened. For address "srv", port "1099" and binding "X" the URL is "//srv:1099/X"; with port
     * "default" it is "//srv/X".
     */
    public Service openService(ServiceInfo servInfo) throws RemoteException, SessionException{

        thisLorratecApplication.setInfo(Language.translate("Open session"));
        String rmiId = null;
        Service serv = null;
        Message reqMsg = new Message(sessionIdentifier);
        Message ansMsg = null;
        Iterator<?> ansMsgIterator;
        Object firstElement;
        if (sessState != OPENED) {
            throw new SessionException("ClientSession:openService: Session isn't OPENED. Unable to open a service.");
        }

        reqMsg.put(lastRandNum);
        reqMsg.put(servInfo);

        reqMsg.setSecurityLevel(1);
        try {
            ansMsg = sess.getServiceReferenceName(reqMsg);
        } catch (RemoteException re) {
            LOGGER.error("Error in openService: {}  ", re.toString());
            throw new RemoteException(
                "ClientSession:openService: A network error has occurred in getServiceReferenceName for "
                    + servInfo.getIdentifier() + ".\n" + re.getMessage());
        }

        ansMsgIterator = ansMsg.getImmutableIterator();
        firstElement = ansMsgIterator.next();
        // An error element means the server refused access; its text is added to the
        // SessionException.
        if (firstElement instanceof ErrorMessage) {
            throw new SessionException("ClientSession:openService: Client hasn't granted access to service "
                + servInfo.getIdentifier() + ". \n" + ((ErrorMessage) ansMsg.first()).getMessage());
        }

        // On success the first element is the next nonce, stored right away so that later requests
        // send the new value.
        lastRandNum = ((Long) ansMsg.first()).longValue();
        rmiId = (String) ansMsgIterator.next();
        try {
            // get a RMI reference to the service.
            try {
                serv = (Service) Naming.lookup("//" + serverAddr
                    + ("default".equals(serverPort) ? "/" : ":" + serverPort + "/") + rmiId);
            } catch (Throwable e) {
                LOGGER.error("Unable to open service ", e);
                throw new SessionException(
                    "ClientSession:openService: Unable to look up service reference for "
                        + servInfo.getIdentifier() + ".");
            }

            // open the service
            try {
                serv.open();
            } catch (RemoteException re) {
                LOGGER.error("ClientSession:openService: A network error occurred in serv.open(): " + re);
                throw new RemoteException("ClientSession:openService: A network error occurred in serv.open()");
            }
        } finally {
            TimeoutSocketFactory.setTimeoutOfThreadSockets(1200000);
        }

        return serv;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public ErrorMessage getErrorMessage() {
        return sessError;
    }

    /**
     * Adding an id that is already present has no effect, since the set keeps each patient id
     * once.
     */
    public void addToVipPatientNotified(String patientId) {
        vipPatientNotified.add(patientId);
    }

    public void removeFromVipPatientNotified(String patientId) {
        vipPatientNotified.remove(patientId);

    }

    public boolean hasAlreadyBeenNotified(String patientID) {
        return vipPatientNotified.contains(patientID);
    }

    /**
     * Sends the current version, a TMHome flag that is true only when the property is exactly
     * "yes", and a map holding os.name. A first reply element of "OK" means up to date and returns
     * null. Otherwise the vector holds the file name followed by every remaining reply element, in
     * order.
     */
    public Vector checkIfToUpgrade() throws RemoteException, SessionException {
        Vector out = new Vector();
        Message reply = null;
        Message send = new Message(sessionIdentifier);

        // send the current version
        send.put(thisLorratecApplication.getProperties("version"));
        // .. and also its type
        if ("yes".equals(thisLorratecApplication.getProperties("TMHome"))) {
            send.put(Boolean.TRUE);
        } else {
            send.put(Boolean.FALSE);
        }
        // Send the os type
        Map<String, String> properties = new HashMap<>();
        properties.put("os.name", System.getProperty("os.name"));
        send.put(properties);
        send.setSecurityLevel(0);

        // perform the request
        try {
            reply = sess.checkIfToUpgrade(send);
        } catch (RemoteException re) {
            // Network errors stay RemoteException; any other Throwable, including a failure to
            // build the reply, becomes a SessionException that keeps only its message.
            throw new RemoteException("ClientSession.checkIfToUpgrade: " + re.getMessage());
        } catch (Throwable e) {
            throw new SessionException("ClientSession.checkIfToUpgrade: " + e.getMessage());
        }

        // extract the answer
        Iterator<?> replyIterator = reply.getImmutableIterator();
        String filename = (String) replyIterator.next();

        if (filename.compareTo("OK") == 0) {
            // up to date
            return null;
        }

        out.addElement(filename);
        // add the serialized files
        while (replyIterator.hasNext()) {
            out.addElement(replyIterator.next());
        }

        return out;
    }

    public String getServerAddress() {
        return serverAddr;
    }

    public String getServerLogin() {
        return serverLogin;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean isBackup) {
        this.isBackup = isBackup;
    }

    void setExpirationTime(Calendar expiration) {
        this.expirationTime = expiration;
    }

    /**
     * Placing the expiry one second in the past makes isExpired return true at once.
     */
    public void setExpired() {
        Calendar expiration = Calendar.getInstance();
        //ensure we will be expired now
        expiration.add(Calendar.SECOND, -1);
        setExpirationTime(expiration);
        LOGGER.info("Client Session (forced) expired has connection is probably lost");
    }

    /**
     * The expiry is now plus secondaryServersTimeout in milliseconds, or plus 300000 ms (five
     * minutes) when the property is missing or malformed. For example, a value of 60000 gives an
     * expiry one minute from now.
     */
    public void setBackupSessionExpirationTime() {
        // set the expiration to the value of the property secondaryServersTimeout (in ms) or default to 5 min
        long timeout = 300000L;
        try {
            timeout = thisLorratecApplication.getDurationProperty("secondaryServersTimeout");
        } catch (NumberFormatException ex) {
            LOGGER.warn("Property '{}' not correctly defined, using default value. Error: {} ",
                "secondaryServersTimeout", ex.getMessage());
        } catch (LorratecProperties.NoSuchPropertyException ex) {
            LOGGER.warn("Property '{}' not defined, using default value", "secondaryServersTimeout");
        }
        // set the expiration date
        Calendar expiration = Calendar.getInstance();
        // The duration is cast to int before it is added as milliseconds.
        expiration.add(Calendar.MILLISECOND, (int) timeout);
        setExpirationTime(expiration);
        LOGGER.info("Client Session valid until {} ", DateUtilities.calendarToStandardDateAndTimeFormat(expiration));
    }

    public boolean isExpired() {
        // A session without an expiry time is never reported as expired.
        return (expirationTime != null && Calendar.getInstance().after(expirationTime));
    }

    /**
     * Asks Upgrade whether the server offers a newer version. Instances that are not TMR or bigger
     * upgrade without asking; the others go through the refusal-limited prompt, and a refusal
     * deletes the instruction file. Any exception is shown in an error dialog, the progress bars
     * are reset and a failure line is set, so this method never throws.
     */
    public void upgrade(boolean isFirstConnection) {
        try {
            Upgrade upgrade = new Upgrade(this);

            // check if an upgrade is necessary
            if (upgrade.checkServerIfToUpgrade()) {
                // do the recovery (if any) and perform the upgrade
                boolean reallyPerform = !thisLorratecApplication.isCurrentInstanceTMRorBigger();
                boolean userAccepts = true;

                if (!reallyPerform) {
                    userAccepts = userAcceptsToPerformTheUpgrade(upgrade.getUpgradeTitle());
                    // upgrade not accepted ==> delete the instruction file 
                    if (!userAccepts) {
                        upgrade.deleteInstructionFile();
                    }
                    // In this branch reallyPerform starts false, so it ends equal to the user's
                    // answer.
                    reallyPerform = reallyPerform || userAccepts;
                }
                if (reallyPerform) {
                    // The warning to close external programs appears only after the first
                    // connection and only on the HE reception variant.
                    if (!isFirstConnection && tmr.isTmrHE()) {
                        LorratecDialog.okDialog(Language.translate("Close external applications"),
                            Language.translate(
                                "Before starting the upgrade, please close all running programs started from TM-ReceptionHE (for example: Terarecon, OrthoView, G2 Speech, Dragon NaturallySpeaking, etc)."),
                            thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);
                    }
                    upgrade.doUpgrade();
                }
            }
            thisLorratecApplication.setInfo(Language.translate("Program version is up to date"));

        } catch (Exception e) {
            LOGGER.error("Cannot launch upgrade: {}", e.toString());
            boolean errorMessageShowed = false;

            // if the exception is due to a disk space problem, translate its message
            if (e instanceof IOException) {
                long freeSpace = FileUtilities.computeDiskFreeSpace(thisLorratecApplication.getProperties("localBasePath"));
                if (freeSpace != -1 && freeSpace * 1024 < 50000L) {
                    errorMessageShowed = true;
                    LorratecDialog.okDialog(Language.translate("Automatic upgrade"),
                        Language.translate("There is a problem in the Automatic Upgrade System.") + "\n"
                            + StringUtilities.formatMessage(
                            Language.translate(
                                "There is not enough disk free space available for the upgrade. {0} kbytes available."),
                            new Object[]{freeSpace * 1024}) + "\n"
                            + Language.translate("Contact your local IT manager"),
                        thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
                }
            }
            // else show the standard message
            if (!errorMessageShowed) {
                LorratecDialog.okDialog(Language.translate("Automatic upgrade"),
                    Language.translate("There is a problem in the Automatic Upgrade System.") + "\n" + e.toString()
                        + "\n" + Language.translate("Contact your local IT manager"),
                    thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            }

            // reset the progress bar info
            Controlable control = thisLorratecApplication.getReferenceControlable();
            if (control != null) {
                control.setControlerProgress(0, 1);
                control.setControlerInfoLine("", 1);
                control.setControlerInfoLine("", 2);
                control.setControlerProgress(0, 2);
            }
            thisLorratecApplication.setInfo(Language.translate("Automatic upgrade failed"));
        }
    }

    /**
     * The refusal counter is stored in the nbUpgradeRefusals property. With a limit of 5 and 3
     * stored refusals, the dialog offers 2 more delays and a refusal stores 4. Once the count
     * reaches the limit, the counter is reset to "0" and true is returned without a dialog. An
     * unreadable counter counts as 0.
     */
    private boolean userAcceptsToPerformTheUpgrade(String upgradeTitle) {
        // retreive the actual number of refusals and the maximum number of refusals
        int nbRefusals = 0;
        try {
            nbRefusals = thisLorratecApplication.getIntProperty("nbUpgradeRefusals", 0);
        } catch (Throwable t) {
            LOGGER.error("Impossible to extract the nbUpgradeRefusals from variable value ["
                + thisLorratecApplication.getProperties("nbUpgradeRefusals") + "]. Using default value '0'", t);
        }
        int maxNbRefusals = MAX_NB_UPGRADE_REFUSALS;
        if (isTmHome()) {
            maxNbRefusals = MAX_NB_UPGRADE_REFUSALS_FOR_TMHOMES;
        }

        if (nbRefusals >= maxNbRefusals) {
            // user must upgrade
            LOGGER.warn("Max number of upgrade refusals reached ({}) ==> performing the upgrade", maxNbRefusals);
            thisLorratecApplication.saveEntityParameter(null, "nbUpgradeRefusals", "0",
                "Number of upgrade refusals on this application. Max is " + maxNbRefusals);
            return true;
        }

        // ask the user
        // the frame to use to display the dialog
        Frame dialogFrame = thisLorratecApplication.getReferenceFrame();
        // Without a reference frame the first existing frame hosts the dialog. If there is none,
        // the dialog gets a null parent.
        if (dialogFrame == null) {
            Frame[] allFrames = JFrame.getFrames();
            if (allFrames.length > 0) {
                dialogFrame = allFrames[0];
            }
        }
        boolean acceptance = LorratecDialog.yesNoDialog(Language.translate("Automatic upgrade"),
            Language.translate("An upgrade of the application is available.") + "\n"
                + (upgradeTitle != null ? upgradeTitle + "\n" : "")
                + Language.translate("Do you want to upgrade your system now?") + "\n"
                + Language.translateMessage("You still have {0} possibilities to delay the upgrade",
                (maxNbRefusals - nbRefusals)),
            dialogFrame, LorratecDialog.ICON_QUESTION);
        // the user refused the upgrade ==> increment the number of refusals
        if (!acceptance) {
            // The new count is set in memory and also saved as an entity parameter, so it persists
            // across restarts.
            thisLorratecApplication.setProperty("nbUpgradeRefusals", "" + (nbRefusals + 1));
            thisLorratecApplication.saveEntityParameter(null, "nbUpgradeRefusals", "" + (nbRefusals + 1), "Number of upgrade refusals on this application. Max is "
                + maxNbRefusals);
            LOGGER.warn("Upgrade refused by the user for the {} time. (max number of refusals = {})", nbRefusals + 1,
                maxNbRefusals);
        }

        return acceptance;
    }

    /**
     * Checks whether an entity answers by looking up its main RMI binding. The binding name
     * depends on the entity type, and a tool entity is looked up under its own name. For a session
     * server at port 1099 the URL is "//<address>:1099/SessionId". A missing profile, an
     * unsupported type or a failed lookup is logged and returns false.
     */
    public static boolean pingEntity(String entityName) {
        boolean isOK = false;
        String address = "";
        IpPortEntry ipPort = null;
        try {
            entityProfile prof = entityProfile.findProfile(entityName);
            if (prof == null) {
                throw new Exception("ActiveSupportCheck.checkEntities : profile not found for " + entityName);
            }

            EntityType entityType = EntityType.fromId(prof.getType());

            ipPort = new IpPortEntry(prof.getIp(), prof.getPort());

            String service = "";
            switch (entityType) {
            case TMS:
            case TMP:
                service = "SessionId";
                break;
            case TMAA:
                service = "FilterDispatcher";
                break;
            case TMP_TOOL:
                service = entityName;
                break;
            case DCMTK_MGR:
            case TMWKL:
            case BACKUPER:
                service = "RemoteService";
                break;
            default:
                throw new Exception("Unsupported entity type " + entityType.getName() + " (id=" + entityType.getId()
                    + ")");

            }

            address = "//" + ipPort.getConvertedAddress() + ":" + ipPort.getPort() + "/" + service;
            Naming.lookup(address);
            isOK = true;
        } catch (MalformedURLException e) {
            LOGGER.error("Failed to ping entity. Malformed URL [{}]", address);
        } catch (Throwable e) {
            LOGGER.error("Failed to ping entity (" + entityName + ") " + ipPort + ": ", e);
        }
        return isOK;
    }

    /**
     * @return the isUserAdmin
     */
    public Boolean isUserAdmin() {
        return isUserAdmin;
    }

    //##################################################################################
    // TOOL METHOD
    //##################################################################################

    @Override
    public String toString() {
        // The state is printed as its numeric code, for example 2 for OPENED.
        return "ClientSession (server = [" + serverName + "], login = [" + serverLogin + "], session id = ["
            + sessionIdentifier + "], address = [" + serverAddr + "], port = " + serverPort + ", state = " + sessState
            + ")";
    }

    @Override
    public String getCategory() {
        return "clientSession";
    }

    public void setUserLogin(String login) {
        userLogin = login;

    }

    /**
     * The instance is also made the application's current user instance, so both always point to
     * the same object.
     */
    private void setUserInstance(UserInstance userInstance) {
        this.userInstance = userInstance;
        thisLorratecApplication.setCurrentUserInstance(userInstance);
    }

    public UserInstance getUserInstance() {
        return userInstance;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserLoginUpper() {
        // A null login yields an empty string instead of throwing.
        return userLogin == null ? "" : userLogin.toUpperCase();
    }

    public void setUserPassword(String pass) {
        userPassword = pass;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Requests the user instance and preferences through the acknowledgement call of the session
     * stub. The answer must be a GetUserDataAnswerMessage. The status is checked in order:
     * missing, then Created, then Inactive. An upload request then turns into
     * UserPreferencesNotYetSavedException. A RemoteException becomes UnknownUserException.
     */
    public UserPreferences getUserData(String site) throws UserPreferencesNotYetSavedException, UnknownUserException, InactiveUserException {
        // creating message
        GetUserDataMessage getMessage = new GetUserDataMessage(sessionIdentifier, getUserLogin(), getUserLogin(),
            getUserPassword(), site);
        try {
            Message answerMessage = sess.openSession_ACK(getMessage);
            if (!(answerMessage instanceof GetUserDataAnswerMessage)) {
                LOGGER.error("User data not available (server not up-to-date)");
                throw new UnknownUserException(getUserLogin());
            }

            GetUserDataAnswerMessage answer = (GetUserDataAnswerMessage) answerMessage;
            UserInstance userInstance = answer.getUserInstance();
            // The instance is stored, and pushed to the application, before validation, so a null
            // or rejected instance stays current after the exception.
            setUserInstance(userInstance);
            if (userInstance == null) {
                LOGGER.error("User data not available (user unknown on the server)");
                throw new UnknownUserException(getUserLogin());
            }
            if (userInstance.getStatus() == UserInstance.UserInstanceStatus.Created) {
                LOGGER.error("User data not available (user not yet active)");
                throw new UnknownUserException(getUserLogin());
            }
            if (userInstance.getStatus() == UserInstance.UserInstanceStatus.Inactive) {
                LOGGER.error("User data not available (user not active)");
                throw new InactiveUserException();
            }

            if (answer.isUploadPreferences()) {
                throw new ClientSession.UserPreferencesNotYetSavedException(userInstance, answer.getDefaultProperties());
            }

            return answer.getUserPreferences();

        } catch (RemoteException e) {
            LOGGER.error("User data not available (server not up-to-date): connection exception", e);
            throw new UnknownUserException(getUserLogin());
        }
    }

    /**
     * Upload failures are only logged; callers get no sign that the upload did not happen.
     */
    void saveUserPreferencesOnServer(UserPreferences userPreferences, String site) {
        UploadUserPreferencesMessage uploadUserPreferencesMessage = new UploadUserPreferencesMessage(sessionIdentifier, getUserLogin(),
            userPreferences, site);
        try {
            sess.openSession_ACK(uploadUserPreferencesMessage);
        } catch (Throwable e) {
            LOGGER.error("Error when uploading user parameters to the server", e);
        }

    }

    /**
     * Loads preferences for any user other than the entity itself. The server copy is tried first.
     * An unknown user falls back to local files, unless the entity key is in use, in which case
     * the exception is rethrown. Preferences not yet saved are built from local files, uploaded,
     * and then reloaded from the server. InactiveUserException propagates, and any other exception
     * is only logged.
     */
    public void loadUserData(String name) throws IOException, UnknownUserException, InactiveUserException {
        String epr = UserParam.getUserNameOfLogin(thisLorratecApplication.getProperties("EPRLogin"));

        if (name.compareTo(thisLorratecApplication.getProperties("lorratecName")) != 0) {
            try {
                LOGGER.info("Trying to load user preferences from server for user {}", name);
                UserPreferences userPreferences = getUserData(site);
                savePreferencesInThisLorratecApplication(userPreferences);

                LOGGER.info("User preferences loaded from server");
            } catch (UnknownUserException e) {
                if (useEntityPrivateKey) {
                    throw e;
                }
                LOGGER.warn("User ({}) preferences not available on server: loading from files", name);
                loadUserPreferencesFromFiles(name, epr);
            } catch (UserPreferencesNotYetSavedException e) {
                LOGGER.warn("User preferences not yet available on server: loading from files for user {}", name);
                boolean propertiesLoaded = loadUserPreferencesFromFiles(name, epr);
                // If the user's own files are missing, the user's group login is tried, so group
                // settings act as the starting preferences.
                if (!propertiesLoaded) {
                    String groupId = e.getUserInstance().getGroupLogin();
                    LOGGER.warn("User preferences not found for user {}. Try for its group {}", name, groupId);
                    propertiesLoaded = loadUserPreferencesFromFiles(groupId, epr);
                }

                UserPreferences userPreferences = new UserPreferences();

                loadPreferencesFromThisLorratecApplication(userPreferences);

                // Default properties are added only when some file was loaded, when the name is
                // not already in the preferences and when the application knows the property; they
                // are stored with owner USER and an empty string.
                if (propertiesLoaded && e.getDefaultPropertiesNames() != null) {
                    for (String defaultPropertyName : e.getDefaultPropertiesNames()) {
                        LorratecProperty propertyObject = thisLorratecApplication.getProperties()
                            .getPropertyObject(defaultPropertyName);
                        if (!userPreferences.containsProperty(defaultPropertyName) && propertyObject != null) {
                            UserProperty preference = new UserProperty(propertyObject,
                                UserProperty.UserPropertyOwner.USER, "");
                            userPreferences.getProperties().add(preference);
                        }
                    }
                }

                LOGGER.warn("User preferences not yet available on server: uploadding preferences to server");
                saveUserPreferencesOnServer(userPreferences, site);
                // The application is marked as saved on the server even though the upload itself
                // reports no failure.
                thisLorratecApplication.setUserPropertiesSavedOnServer();

                // The reload makes the server copy authoritative. If the server still reports the
                // preferences as unsaved, this is only logged.
                try {
                    LOGGER.info("Trying to reload user preferences from server");
                    UserPreferences userPreferences2 = getUserData(site);
                    savePreferencesInThisLorratecApplication(userPreferences2);
                    LOGGER.info("User preferences reloaded from server");
                } catch (UserPreferencesNotYetSavedException e1) {
                    LOGGER.error("Error while retrieving the user preferences from the server", e1);
                }
            } catch (InactiveUserException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error while retrieving the user preferences from the server", e);
            }
        }
    }

    /**
     * Copies every user property of the application into a UserProperty with owner USER and source
     * "thisLorratecApplication", then adds the preset data.
     */
    void loadPreferencesFromThisLorratecApplication(UserPreferences userPreferences) {
        Map<?, ?> thisUserProperties = thisLorratecApplication.getUserProperties();
        Collection<UserProperty> properties = userPreferences.getProperties();
        for (Object propertyObject : thisUserProperties.values()) {
            LorratecProperty prop = (LorratecProperty) propertyObject;
            properties.add(
                new UserProperty("", prop.getName(), prop.getValue(), prop.getComment(), UserProperty.UserPropertyOwner.USER, "",
                    "thisLorratecApplication", ""));
        }

        // preset data
        ClientPresetDataManager.getInstance().saveIntoUserPreferences(userPreferences);
    }

    private void savePreferencesInThisLorratecApplication(UserPreferences userPreferences) {
        thisLorratecApplication.setUserPropertiesFromServer(userPreferences.getProperties());

        // preset data
        ClientPresetDataManager.getInstance().loadFromUserPreferences(userPreferences);
    }

    /**
     * For the EPR user the config file is searched in localCfgPath, then localBasePath, then the
     * private key path, and the first successful include wins. An IOException in that chain leaves
     * false. Other users go through includeThisUserFile(name). Property events are held back while
     * loading and released in finally, and the preset managers are reloaded whatever the outcome.
     */
    private boolean loadUserPreferencesFromFiles(String name, String epr) throws IOException {
        boolean succeeded = false;
        try {
            thisLorratecApplication.getProperties().startDelayEvents();
            if (name.equals(epr)) {
                // user epr
                succeeded = false;
                try {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("CSMgr.instantiateThisUser: Trying to load configuration file from ["
                            + thisLorratecApplication.getProperties("localCfgPath") + "]");
                    }
                    if (!thisLorratecApplication.includeThisUserFile(
                        thisLorratecApplication.getUserConfigFileName(name),
                        thisLorratecApplication.getProperties("localCfgPath"))) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(
                                "CSMgr.instantiateThisUser: Previous not loaded ==> trying to load configuration file from ["
                                    + thisLorratecApplication.getProperties("localBasePath") + "]");
                        }
                        if (!thisLorratecApplication.includeThisUserFile(
                            thisLorratecApplication.getUserConfigFileName(name),
                            thisLorratecApplication.getProperties("localBasePath"))) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(
                                    "CSMgr.instantiateThisUser: Previous not loaded ==> trying to load configuration file from ["
                                        + thisLorratecApplication.getPrivateKeyPath() + "]");
                            }
                            succeeded = thisLorratecApplication.includeThisUserFile(
                                thisLorratecApplication.getUserConfigFileName(name),
                                thisLorratecApplication.getPrivateKeyPath());
                        } else {
                            succeeded = true;
                        }
                    } else {
                        succeeded = true;
                    }
                } catch (IOException e) {
                    // nothing to do
                }
            } else {
                succeeded = thisLorratecApplication.includeThisUserFile(name);
            }
        } finally {
            thisLorratecApplication.getProperties().stopDelayEvents();
        }
        // reload preset data
        PresetManager.reloadPresetManagersFromFiles();

        return succeeded;
    }

    public boolean hasUserPrivateKey() {
        return !useEntityPrivateKey;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isTmHome() {
        // The site check comes first; a site of "home" is enough, otherwise the TMHome property
        // decides, defaulting to false.
        return "home".equals(getSite()) || thisLorratecApplication.getBooleanProperty("TMHome", false);
    }

    /**
     * Clears the server addressing and sets the site to null; the stub, state, keys and user data
     * are left as they are. After this, isTmHome depends only on the TMHome property.
     */
    public void resetConnection() {
        setSite(null);
        serverAddr = null;
        serverLogin = null;
        serverName = null;
        serverPort = null;
    }

    // Is Single Sign On (SSO) mode used for connecting to server?
    public boolean isUseSingleSignOn() {
        return useSingleSignOn;
    }

}
