package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.UserParam;
import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ldap.SingleSignOn;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.security.EncryptionException;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.SecurityCodec;
import lorratec.security.SecurityToolboxManager;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.PassDialog;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;
import lorratec.util.userManager;

/**
 * A facility to handle sessions.<br/>
 * This object manages the current open connection against a server AND the list
 * of security keys within a TM platform.<br/>
 * The list of available keys is accessed in <code>getSecurityAlgoForSession()</code>.
 */
@SuppressWarnings("serial")
public final class ClientSessionManager {

	private static ClientSession sess = null;
	
	// the last session established in this TM platform.
	private static ClientSession lastSessionConnected = null;

	private static SessionStarter sess_starter = null;
	
	private static Vector securityAlgoBox;
	
	private static boolean isFirstConnection = true;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PROFILE_KEYS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PROFILE_KEYS);

	// indicate if a user can enter another user name than the one used to
	// open the initial session (thread scope)
	private static ThreadLocal<Boolean> allowReconnectionAsAnotherUser = new ThreadLocal<Boolean>(){
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};

    /** 
     * Describes a server as the source of a user property.
     */
    public static class ServerUserPropertySource {

        private final String typeDescription;

        public ServerUserPropertySource(String typeDescription) {
            this.typeDescription = typeDescription;
        }

        @Override
        public String toString() {
            // For example, new ServerUserPropertySource("LDAP") prints as "<Server -LDAP >".
            return "<Server -" + typeDescription + " >"; 
        }
    }
	
	/** The event producer for sessions */
	private static DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * Event describing a modification of the session.<br>
	 * The session is available with  {@link #getSession()}
	 */
	public static abstract class SessionEvent extends Event {
		/**
		 * Create an event source in the given session
		 *
		 * @param source the session modified
		 **/
		public SessionEvent(ClientSession source) {
			super(source);
		}

		/** 
		 * Get the session concerned by this event
		 *
		 * @return the current session
		 **/
		public ClientSession getSession() {
			return (ClientSession) getSource();
		}
	}
	
 	/** 
 	 * Event thrown when a session is opened.
 	 */
 	public static class SessionOpenEvent extends SessionEvent {
		/**
		 * Create an event source in the given connected session
		 *
		 * @param source the session opened
		 */
 		private SessionOpenEvent(ClientSession source) {
 			// The constructor is private, so only this manager creates open events.
 			super(source);
 		}
 	}

 	/**
	 * Event thrown when a session is closed
	 */
 	public static class SessionClosedEvent extends SessionEvent {
		/**
		 * Create an event source in the given closed session
		 *
		 * @param source the closed session
		 **/
 		private SessionClosedEvent(ClientSession source){
 			super(source);
 		}
 	}
 	
 	/**
 	 * Thrown by loadClientPrivateKey when a private key file cannot be decrypted with the given
 	 * password.
 	 */
 	public static class WrongPasswordException extends Exception {
 		public WrongPasswordException() {
 			super("Wrong password");
 		}
 	}
 	
	private ClientSessionManager() {
	}

	/**
	 * Get the event producer for sessions.<br>
	 * All the event related to sessions will be reported by this event producer
	 *
	 * @return the event producer of sessions
	 **/
	public static IEventProducer getEventProducer() {
		return eventProducer;
	}
    
	/**
	 * Obtain a connection to the server.
     *
     * May need the user to enter his login / password.
	 * Will realize the connection, if no connection is active.
	 * 
	 * @throws Exception In case no connection could be established.
	 */
	public static ClientSession getConnection(ICancelMonitor cancelMonitor) throws Exception {

		// The connection is made lazily. The session returned can still be null when the dialog
		// gave a null password.
		if ( sess == null ) {
			makeConnection(cancelMonitor);
		}
		
		return sess;
		
	} // end getConnection
	
	/**
	 * Obtain the current session
	 *
	 * @return the current session or null if no active session
	 **/
	public static ClientSession getCurrentSession() {
		return getCurrentSession(false);
	}
	
	/**
	 * Obtain the current session. If required, creates a session 
	 * with the server
	 *
	 * @param forceConnection true if an attempt should be made to connect to the server
	 * @return the current session or null if no active session
	 **/
	public static ClientSession getCurrentSession(boolean forceConnection) {

		if (sess == null && forceConnection) {
			ClientSession newSession = null;
			// Any failure, including a missing default server profile, is logged and returned as
			// null rather than thrown.
			try {
				entityProfile serv = entityProfile.findProfile(thisLorratecApplication.getProperties("defaultServer"));
				newSession = createAConnection(null, null, serv.getIp(), serv.getPort(), serv.getLogin());
				
				setCurrentSession(newSession);
				
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				return null;
			}
		}
		return sess;
	}

	/**
	 * Obtain a connection to the server
	 * <br/><b>Side effect</b>: anyway, a new connection will be made if none is
	 * active
	 */
	private static void makeConnection(ICancelMonitor cancelMonitor) throws Exception {
		// The 0 here is passed on as the port.
		makeConnection(null, 0, cancelMonitor);
	}

	/**
	 * Obtain a connection to the server
	 *
	 * @param server the name of the server to contact, in case there's not yet an active connection.<br>
	 * This is the name of the entityProfile object.
	 */
	private static void makeConnection(String server, int ip, ICancelMonitor cancelMonitor) throws Exception,
            LoginCancelException, WrongPasswordException {

		sess = realizeConnection(null, null, server, ip, null, null, null, null, cancelMonitor);
		
	} // end makeConnection

	/**
	 * Set the handle to the current open session.
	 */
	private static void setCurrentSession(ClientSession cs) {
		sess = cs;
	}
	
	public static void setSession(ClientSession session) {
		setCurrentSession(session);
	}

	/**
	 * Close connection with the server
	 *
	 * @see #createAConnection(String, String, String, int, String)
	 */
	public static void closeConnection() {
		
		ClientSession tempSess = sess;
		try {
			if (sess != null) {
				sess.closeSession();
			}
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		} finally {
			// sess is cleared even when closeSession throws. The closed event then carries the
			// previous session, and it is fired only if one existed.
			sess = null;
		}
		if (tempSess != null) {
			eventProducer.fireEvent(new SessionClosedEvent(tempSess));
		}
	}

	/**
	 * Create a connection to the server.<br>
	 * <b>Expected side effect</b>: the current active session does not changed
	 * by this operation<br>
	 * <b>User dialog</b>: may result in asking user's password
	 *
	 * @param name the login to make the connection with
	 * @param pass the password<br>
	 *            If both name and password are null: will open a dialog to ask
	 *            through user interface
	 * @return the new server connection <br>
	 *         Or null if a problem occured
	 * @see #closeConnection()
	 */
	public static ClientSession createAConnection(String name, String pass)
            throws Exception {
		// Unlike makeConnection, the new session is returned without becoming the current session.
		return realizeConnection(name, pass, null, 0);
	}
    
	/**
	 * Create a connection to the given server.<br>
	 * <b>Expected side effect</b>: the current active session does not changed
	 * by this operation<br>
	 * <b>User dialog</b>: may result in asking user's password
	 *
	 * @param name the login to make the connection with
	 * @param pass the password<br>
	 *            If both name and password are null: will open a dialog to ask
	 *            through user interface
	 * @param server the server name to contact
	 * @param port the port to use to contact this server
	 * @param partnerName the name of the server profile to connect to
	 *
	 * @return the new server connection <br>
	 *         Or null if a problem occured
	 *
	 * @see #closeConnection()
	 */
	public static ClientSession createAConnection(String name, String pass, String server, int port, String partnerName)
            throws Exception {
		return realizeConnection(name, pass, server, port, partnerName);
	}
	
	private static ClientSession realizeConnection(String name, String pass, String server, int port) throws Exception {
		return realizeConnection(name, pass, server, port, null);
	}

	/**
	 * Real implementation for createConnection().
	 * <br> <b>Side effect</b>: anyway a connection is opened in the browser (if
	 * running in a browser), if no error is send back<br>
	 * <b>NB:</b>documentation of attributes is incomplete. ({@link lorratec.net.ClientSessionManager#createAConnection(String, String, String, int, String)})
	 */
	public static ClientSession realizeConnection(String name, String pass, String server, int port, String partnerName)
			throws RemoteException, LoginCancelException, Exception {
		return realizeConnection(name, pass, server, port, partnerName, null, null, null, null);
	} // end realizeConnection

	
	/**
	 * Realize connection with existing keys
	 * <br/>
	 * This method isn't the only one implementation of <code>realizeConnection</code>, it should be conform
	 * with <code>realizeConnection(name, pass, server, port, partnerName)</code>. (That's why its signature
	 * really looks like the one of the related <code>realizeConnection(name, pass, server, port, partnerName)</code> method)
     * 
     * TODO: maybe refactor this long signature
	 */
	public static ClientSession realizeConnection(
			String name, String pass, String server, int port, String partnerName, 
			PrivateKey privateKey, profile clientProfile, profile serverProfile,
			ICancelMonitor cancelMonitor)
		throws RemoteException, LoginCancelException, WrongPasswordException, ClientSession.InvalidUserException, Exception {
        
        if (cancelMonitor == null) {
            cancelMonitor = new ICancelMonitor() {
				@Override
				public boolean isCanceled() {
					return false;
				}
				@Override
				public boolean isCancelable() {
					return false;
				}
				@Override
				public void setCancelable(boolean cancelable) {
				}
			};
        }
        
		try {
			// When moving to a different server address, or when no server is given, the browser's
			// network connection is closed first. Any failure here is only logged, and the login
			// goes on.
			if (lastSessionConnected != null && lastSessionConnected.getServerAddress() != null && 
					!lastSessionConnected.getServerAddress().equals(server) &&
					ViewerManager.getReferenceBrowser() != null) {
				ViewerManager.getReferenceBrowser().doNetworkClose(false);
			}
		} catch (Throwable t) {
			LOGGER.error("problem trying to close last session: "+t , t);
		}
	
		LOGGER.info("(server = [" + server + "], port = [" + port
				+ "], name = [" + name + "], partner = [" + partnerName + "]");

		if ( partnerName==null && lastSessionConnected!=null
				&& lastSessionConnected.getServerName()!=null && !lastSessionConnected.getServerName().isEmpty() ) {
			partnerName = lastSessionConnected.getServerName();

			LOGGER.info("CSM.realizeConnection: first let's try to reach the server previously connected : [" + partnerName + "]" );

			// if connection with this failed, should have another try with partnerName=null!
			lastSessionConnected = null;
		}

		// initialize variables to default mode
		if ( name==null && thisLorratecApplication.getName()!=null
			 && !thisLorratecApplication.getName().equals(thisLorratecApplication.getProperties("lorratecName"))) {
				name = thisLorratecApplication.getName();
		
				String eprLogin = thisLorratecApplication.getProperties("EPRLogin");
				// Only the part before '@' is compared, so an EPRLogin of "epr@site" matches a
				// name of "epr".
				if (eprLogin.indexOf('@') != -1)
					eprLogin = eprLogin.substring(0, eprLogin.indexOf('@'));
				
				if (name.equals(eprLogin)) 
					pass = "epr";
			} 
		
		boolean useSSO = false;
		ClientSession clientSession = null;
		try {		
			
			String epr = UserParam.getUserNameOfLogin(thisLorratecApplication.getProperties("EPRLogin"));
			if ( name!=null && name.equals(epr) && (pass==null || pass.isEmpty())
				 && (pass==null || pass.isEmpty()))
				pass = "epr";

			if (name == null || pass == null) {
				// for the development: the name and/or password can be specified
				// as properties
				final String devName = thisLorratecApplication.getProperties("_dev.autologin.username");
				final String devPass = thisLorratecApplication.getProperties("_dev.autologin.password");
				if (devName != null && !devName.isEmpty() &&
					 devPass != null && !devPass.isEmpty()) {
					name = devName;
					pass = devPass;
				}
			}
			// The getProperties call below needs no null check because isSSOEnabled already
			// requires SSOKey to be defined and non-empty.
			if ((name == null || pass == null) && thisLorratecApplication.isUserInteractive() && isSSOEnabled() ) {
				name = SingleSignOn.getUserName();
				LOGGER.info("Try to log in with SSO (Single Sign on) for user:" + name);
				pass = thisLorratecApplication.getProperties("SSOKey");
				// An empty SSOKey counts as no key. The name is then cleared too, so the dialog
				// branch below is taken instead of a half-filled login.
				if ( pass.isEmpty()) pass = null;
				if ( pass==null ) name = null;
				useSSO = true;
			}
			
			PassDialog pd = null;
			
			if (name == null || pass == null) {
				// A non-interactive application, or the lorratecName login when it is not the EPR
				// login, uses the lorratecName login without showing a dialog. The password may
				// stay null on this path.
				if ( !thisLorratecApplication.isUserInteractive()
					 || ( name!=null && name.equals(thisLorratecApplication.getProperties("lorratecName"))
						  && !name.equals(epr) ) ) {
					// must be EmIm and name should be in properties
					name = thisLorratecApplication.getProperties("lorratecName");
				} else {
					if (useSSO) {
						LOGGER.info("Impossible to log in with SSO (Single Sign on): no user name or no SSOKey defined");
						useSSO = false;
					}
					pd = new PassDialog(thisLorratecApplication.getReferenceFrame());
					
                    if (!allowReconnectionAsAnotherUser.get() && thisLorratecApplication.getCurrentUserInstance() != null) {
                    	pd.forceUserName(thisLorratecApplication.getCurrentUserInstance().getLogin());
                    }
					// set server dropdown from server param
					entityProfile ep = entityProfile.findProfile(
							(partnerName!=null?partnerName:thisLorratecApplication.getProperties("defaultServer")));
					if ( ep!=null && ep.getName() != null )
						pd.setServer(ep.getName());
					pd.setUserName((name!=null?name:""));
					pd.setVisible(true);
					// Any password known before the dialog is discarded, so only what the user
					// enters is used.
					pass = null;
					
					// Both flags must be set; anything else is treated as a cancel and is rethrown
					// unchanged by the first catch.
					if (!pd.finish || !pd.result) {
						throw new LoginCancelException();
					}

					name = pd.getUserName();
					pass = pd.getPassword();

					if (pass == null) {
						thisLorratecApplication.setInfo(Language.translate("Null passwords are not allowed"));
						LOGGER.error("A null password was entered for name " + pd.getUserName());
						// Returns null rather than throwing, so getConnection and makeConnection
						// can leave the current session null.
						return null;
					}
				}
			}
			
			// The login event is fired before any session exists, so it gets a fresh placeholder
			// object as its source.
			eventProducer.fireEvent(LoginEvent.createHasLoginPwd(new Object(), name));
			
			// An InterruptedException thrown inside this try reaches the generic catch below,
			// which checks the monitor again and rethrows rather than trying another server.
			if ( cancelMonitor.isCanceled() ) 
				throw new InterruptedException();

			clientSession = new ClientSession(name, pass, server, port, partnerName, useSSO, privateKey, clientProfile, serverProfile);
			// The "home" site is set only when the password dialog was completed and its home
			// option was chosen.
			if ( pd!=null && pd.finish && pd.result && pd.isTmHomeUser() ) {
				clientSession.setSite("home");
			}
			if ( !clientSession.openSession() ) {//this function do all the checks
				LOGGER.error("Failed to open the session( name=["+ name + "], server = [" + server
						+ "], port = [" + port + "], partnerName = [" + partnerName + "]" );
				setMainBrowserTitle(null);
				thisLorratecApplication.setInfo(Language.translate("Connection failed"));
				// A failed openSession is reported as a plain Exception, so the generic handler
				// below may retry on a secondary server.
				throw new Exception(clientSession.getErrorMessage().toString());
			}

			// notify everybody that the session opened!
			eventProducer.fireEvent(new SessionOpenEvent(clientSession));

			// By this point SessionOpenEvent has already been fired, so listeners have seen the
			// session even when cancellation aborts here.
			if ( cancelMonitor.isCanceled() ) 
				throw new InterruptedException();

			lastSessionConnected = clientSession;
			setMainBrowserTitle(clientSession);

			thisLorratecApplication.setInfo(Language.translate("Currently connected"));

			// With the "upgrade" property set, the first upgrade in the process gets true and
			// every later one gets false.
			if (thisLorratecApplication.getBooleanProperty("upgrade", false)) {
				clientSession.upgrade(isFirstConnection);
				isFirstConnection = false;
			}
			
			thisLorratecApplication.setInfo(Language.translate("Loading user configuration"));
			clientSession.loadUserData(name);
			thisLorratecApplication.setInfo(Language.translate("Configuration loaded"));
			modifyUserDatabaseProperty();
			
			return clientSession;
		} catch (LoginCancelException e) {
			throw e;
		} catch (WrongPasswordException e) {
			thisLorratecApplication.setInfo(Language.translate("Invalid login or password"));
			setMainBrowserTitle(null);
			invalidUserDialog(name);
			PassDialog.resetLastTypedUserName();
			if (useSSO) {
				ClientSession session = tryWithoutSSO(server, port, partnerName, cancelMonitor);
				if (session != null) {
					return session;
				}
			}
			throw e;
		} catch (ClientSession.InvalidUserException e) {
			thisLorratecApplication.setInfo(Language.translate("Invalid login or password"));
			setMainBrowserTitle(null);
			// An invalid user is retried without SSO both when SSO was in use and when there is no
			// interactive user; only the interactive, non-SSO case shows the error dialog.
			if (!useSSO && thisLorratecApplication.isUserInteractive()) {
				invalidUserDialog(name);
			}
			else {
				ClientSession session = tryWithoutSSO(server, port, partnerName, cancelMonitor);
				if (session != null) {
					return session;
				}
			}
			PassDialog.resetLastTypedUserName();
			throw e;
		} catch (ClientSession.InactiveUserException e) {
			thisLorratecApplication.setInfo(Language.translate("User account has been disabled"));
			setMainBrowserTitle(null);
			inactiveUserDialog(name);
			
			if (useSSO) {
				ClientSession session = tryWithoutSSO(server, port, partnerName, cancelMonitor);
				if (session != null) {
					return session;
				}
			}
			
			throw e;
		} catch (ClientSession.TMHomeNotAllowedForUserException e) {
			thisLorratecApplication.setInfo(Language.translate("TM-Home not allowed for login"));
			setMainBrowserTitle(null);
			tmHomeNotAllowedForUserDialog(name);
			
			if (useSSO) {
				ClientSession session = tryWithoutSSO(server, port, partnerName, cancelMonitor);
				if (session != null) {
					return session;
				}
			}
			
			throw e;
		} catch (Exception e) {
			setMainBrowserTitle(null);
			
			String nextServer = getNextServerName(partnerName);
			if ( nextServer == null )
				throw e;
			
			LOGGER.error("Fail to connect to the server " + e.getMessage(), e);
			
			if ( cancelMonitor.isCanceled() ) 
				throw new InterruptedException();
			
			thisLorratecApplication.setInfo(Language.translate("Try to connect secondary server") + " " + nextServer);
			LOGGER.info("connecting secondary server [" + nextServer + "]");
			
			if (useSSO) {
				// Disabling SSO also clears the application name, so the default-name step above
				// cannot refill the login on the retry.
				setIsSSOEnabled(false);
				// to avoid to reenter the same user name and password
				name = null;
				pass = null;
			}
				
			// Each recursive attempt passes the next server as partnerName, so the chain ends once
			// getNextServerName runs out of entries and this catch rethrows.
			ClientSession session = realizeConnection(name, pass, server, port, nextServer, privateKey, clientProfile, serverProfile, cancelMonitor);
			
			LOGGER.info("secondary server [" + nextServer + "] connected");
			
			session.setBackup(true);
			session.setBackupSessionExpirationTime();
			
			if ( cancelMonitor.isCanceled() ) 
				throw new InterruptedException();
			
			return session;
		}
		
	}
	
	private static boolean _isSSOEnabled = true;
	/**
	 * Once cleared, the flag is never set back to true, because setIsSSOEnabled is only ever
	 * called with false.
	 */
	private static boolean isSSOEnabled() {
		return _isSSOEnabled && isSSOConfigured();
	}

	private static void setIsSSOEnabled(boolean enabled) {
		_isSSOEnabled = enabled;
		if ( !enabled )
			thisLorratecApplication.setName(null);
	}
	
	private static boolean isSSOConfigured() {
		String key = "SSOKey";
		// isPropertyDefined is checked first so that isEmpty is not called on a missing property.
		return thisLorratecApplication.isPropertyDefined(key) && !thisLorratecApplication.getProperties(key).isEmpty() && SingleSignOn.getUserName() != null;
	}

	private static ClientSession tryWithoutSSO(String server, int port, String partnerName, ICancelMonitor cancelMonitor) throws RemoteException , LoginCancelException, Exception {
		// SSO stays disabled for the rest of the process. Null credentials make the recursive call
		// fall through to the password dialog when the user is interactive.
		setIsSSOEnabled(false);
		
		ClientSession session = realizeConnection(null, null, server, port, partnerName, null, null, null, cancelMonitor);
		
		LOGGER.info("without SSO [" + server + "] connected");
		
		session.setBackup(true);
		session.setBackupSessionExpirationTime();
		
		return session;
	}

	private static String getNextServerName(String currentS) {
		
		if (currentS == null) {
			currentS = thisLorratecApplication.getProperties("defaultServer");
		}
		
		LOGGER.info("Secondary server needed : impossible to connect to ["
				+ currentS + "]");
		
		
		String secondaryServersProperty = thisLorratecApplication.getProperties("secondaryServers");
		String mainS = thisLorratecApplication.getProperties("defaultServer").trim();
		
		List<String> serversList = new ArrayList<String>();
		for ( String s : StringUtilities.getTokensList(secondaryServersProperty, ",", false) ) {
			serversList.add(s.trim());
		}
		// add the main server at first
		serversList.remove(mainS);
		serversList.add(0, mainS);
		
		// remove all servers before the current one
		while (!serversList.isEmpty() && !serversList.get(0).equalsIgnoreCase(currentS)) {
			serversList.remove(0);
		}
		
		if (serversList.size() < 2) {
			return null;
		}
		
		return serversList.get(1);
	}
	
	/**
	 * Update the local toolbox with new keys.
	 */
	static void updateSecurityToolbox(String server, int port, Key cPrKey, Key cPrKeyOld, profile serverProfile) throws Exception {
		thisLorratecApplication.setInfo(Language.translate("Retrieving keys from client profile"));
		
		KeyIdentifier cPbKeyId = KeyIdentifier.buildClientPublicKeyId(thisLorratecApplication.getProfile().getLogin());
		KeyIdentifier cPrKeyId = KeyIdentifier.buildClientPrivateKeyId(thisLorratecApplication.getProfile().getLogin());
		KeyIdentifier sPbKeyId = KeyIdentifier.buildServerPublicKeyId(server + ":" + port);
		// Each ".old" identifier is the string form of the current identifier with ".old"
		// appended.
		KeyIdentifier cPbKeyIdOld = new KeyIdentifier(cPbKeyId + ".old");
		KeyIdentifier cPrKeyIdOld = new KeyIdentifier(cPrKeyId + ".old");
		KeyIdentifier sPbKeyIdOld = new KeyIdentifier(sPbKeyId + ".old");

		Key cPbKey = null;
		Key cPbKeyOld;
		// client public key
		try {
			// The stored client public key is X.509 encoded RSA. If it cannot be decoded, the
			// login is aborted.
			cPbKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(thisLorratecApplication.getProfile().getPublicKey()));
			cPbKeyOld = null;
		} catch (Exception e) {
			LOGGER.error("Corrupted user keys: " + e.toString(), e);
			// important to abort the login if the local profile contains wrong keys
			throw new Exception("Corrupted user keys", e);
		}
		
		// The old client public key is optional, but one that is present and corrupted aborts the
		// login.
		try {
			byte[] oldCodedPublicKey = thisLorratecApplication.getProfile().getOldPublicKey();
			if ( oldCodedPublicKey != null ) {
				cPbKeyOld = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(oldCodedPublicKey));
			}
		} catch (Exception e) {
			LOGGER.error("Corrupted user keys: " + e.toString(), e);
			// important to abort the login if the local profile contains wrong keys
			throw new Exception("Corrupted user keys", e);
		}

		
		// Get now the keys from profile
		thisLorratecApplication.setInfo(Language.translate("Retrieving keys from client profile"));
		Key sPbKey = null;
		try {
			// A server key that cannot be decoded is only logged, which leaves sPbKey null when it
			// is registered below.
			sPbKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(serverProfile.getPublicKey()));
		} catch (Exception e) {
			LOGGER.error("Corrupted server profile: " + e.toString(), e);						
		}
		
		Key sPbKeyOld = null;		
		try {
			byte[] oldCodedServerKey = serverProfile.getOldPublicKey();
			if (oldCodedServerKey != null)
				sPbKeyOld = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(oldCodedServerKey));
		} catch (Exception e) {
			LOGGER.error("corrupted server profile: " + e.toString(), e);						
		}
		
		// register server and client public keys and client private keys
		thisLorratecApplication.setInfo(Language.translate("Adding keys to security toolbox"));
		try {
			SecurityToolboxManager.getToolbox().addKey(sPbKey, sPbKeyId);
			SecurityToolboxManager.getToolbox().addKey(cPbKey, cPbKeyId);
			SecurityToolboxManager.getToolbox().addKey(cPrKey, cPrKeyId);
			if (sPbKeyOld != null)
				SecurityToolboxManager.getToolbox().addKey(sPbKeyOld, sPbKeyIdOld);
			if (cPbKeyOld != null)
				SecurityToolboxManager.getToolbox().addKey(cPbKeyOld, cPbKeyIdOld);
			SecurityToolboxManager.getToolbox().addKey(cPrKeyOld, cPrKeyIdOld);
		} catch (Exception e) {
			LOGGER.error("Error in adding keys in security toolbox "+
					e.toString(), e);
			throw new Exception("ClientSessionManager.instantiateThisUser: error in adding the keys in the security Toolbox" +
					" \n" + e.getMessage(), e);
		}
	}

	private static Map<String, Vector<Key>> loadedPrivateKeysCache = new HashMap<String, Vector<Key>>();
	/**
	 * Load the most probable user private key.<br>
	 * Results are cached per name, password and EPR user.
	 */
	public static Vector<Key> loadClientPrivateKey(String name, String pass, String epr)
			throws WrongPasswordException, NoSuchAlgorithmException, KeyException, FileNotFoundException, InvalidKeySpecException {
		
		Vector<Key> result = new Vector<Key>();
		
		// The cache key is built from the arguments as passed, before the password is replaced
		// below, so a null password gives "[null]" in the key. The cached Vector itself is
		// returned on later calls, so a caller that changes it also changes what later callers
		// get.
		String privateKeysCacheKey = "[" + name + "][" + pass + "][" + epr + "]";
		final Vector<Key> cachedKey = loadedPrivateKeysCache.get(privateKeysCacheKey);
		if (cachedKey != null) return cachedKey;
		
		// If the file exists at least in one place, use it
		// then verify that is the same than in the other place
		// if not, well, log an error and use the first key loaded!
		List<String> keyPaths = new ArrayList<String>(); 

		// if the user is a dummy one: should have been provided as a param
		if (name.compareTo(thisLorratecApplication.getProperties("lorratecName")) == 0) {
			// key is already provided through a parameter file. 

			keyPaths.add("memory");
			keyPaths.add(thisLorratecApplication.getProperties("localBasePath"));

			// choose the entityPrivateKeyPath since data entry point
			// should have a Lorratec login key
			keyPaths.add(thisLorratecApplication.getEntityPrivateKeyPath());
			keyPaths.add(thisLorratecApplication.getProperties("secondaryPrivateKeyPath"));

			pass = "LorraTec/EmIm/b.p";

		} else if ( name.compareTo(epr)==0 ) {
			// epr user

			keyPaths.add(thisLorratecApplication.getProperties("localBasePath"));

			keyPaths.add(thisLorratecApplication.getUserPrivateKeyPath());
			keyPaths.add(thisLorratecApplication.getProperties("secondaryPrivateKeyPath"));

			if (pass == null || pass.isEmpty())
				pass = "epr";
		} else { // Normal user
			
			
			keyPaths.add(thisLorratecApplication.getUserPrivateKeyPath());
			keyPaths.add(thisLorratecApplication.getProperties("secondaryPrivateKeyPath"));

		} // if
		
		Key cPrKeyOld = null;
		String pathOfTheKey = null;
		for (String keyPath : keyPaths) {

			// Paths coming from unset properties are skipped.
			if (keyPath == null || keyPath.isEmpty())
				continue;

			try {
				Key key = null;
				// "memory" is a pseudo-path. Its key goes straight into the result and is not
				// compared with the keys read from files.
				if ("memory".equals(keyPath)) {
					key = SecurityCodec.getPrivateKeyFromFile(keyPath,
							profile.getNickName(name), pass);
					result.addElement(key);
					key = null; // do not look for the key in the file
				} else {
					// An "Illegal key size" failure skips this path with a warning. Any other
					// EncryptionException reaches the handler below and becomes a
					// WrongPasswordException.
					try {					
						key = SecurityCodec.getOldPrivateKeyFromFile(keyPath, profile.getNickName(name), pass);
					} catch (EncryptionException e) {
						// In case the JRE doesn't support 128 bits keys do not relay a too big exception!
						// java.lang.reflect.InvocationTargetException: java.security.InvalidKeyException: Illegal key size
						if (e.toString().contains("Illegal key size")) {
							LOGGER.warn("JRE doen't support 128 bits key size. Disk version of profile [" + name + "] may not be loaded.", e);
						} else {
							throw e;
						}
					}						
				} // end if
				if (key != null) {
					// The first key found wins. Later keys that differ are only logged.
					if (cPrKeyOld == null) {
						cPrKeyOld = key;
						pathOfTheKey = keyPath;
					} else {
						LOGGER.info("Found another private key for '"+name+"' in '"+keyPath+"'");
						if (!key.equals(cPrKeyOld)) {
							LOGGER.error("Duplicate (and different) private key path found in '" + pathOfTheKey+"' and '"+keyPath+"', using the first one");
						}
					}
				}
			} catch (IOException e) {
				
				// A missing or unreadable file is only logged at debug level, and the next path is
				// tried.
				PROFILE_KEYS_LOGGER.debug("Failed to open private key file :"+e.toString()+" in " + keyPath , e);
			} catch (EncryptionException e) {
				LOGGER.error("Failed to open private key file :" + keyPath , e);
				throw new WrongPasswordException(); 
			}
		} // for
		
		// No key is found only when neither the memory source nor any file produced one.
		if (cPrKeyOld == null) {
			if (result.isEmpty()) {
				throw new FileNotFoundException(
						"ClientSessionManager.instantiateThisUser: cannot find the private key");
			}
		}
		
		result.add(cPrKeyOld);
		// The result always holds at least two entries: index 0 is the key read from "memory", or
		// the first file key when there is none, and the last entry is the first file key found.
		// With only a file key the vector is [fileKey, fileKey]; with both it is [memoryKey,
		// fileKey]; with only a memory key it is [memoryKey, null].
		if ( result.size() == 1 ) result.add(cPrKeyOld);
		
		loadedPrivateKeysCache.put(privateKeysCacheKey, result);
		
		return result;
	}

	/**
	 * Notify user that authentication failed
	 *
	 * @param name the user name that does not exist or whose password is incorrect
	 */
	private static void invalidUserDialog(String name) {
		LorratecDialog.dialog(
				Language.translate("Authentication error"), 
				StringUtilities.formatMessage(
						Language.translate("Invalid user name ''{0}'', or the password is invalid or expired. Please check if your password needs to be renewed."),
						new Object[] {name}), 
				Language.translate("OK"), 
				null,  // default image
				thisLorratecApplication.getReferenceFrame(),
				LorratecDialog.ICON_ERROR);
	}
	
	/**
	 * Notify that this account has been disabled
	 *
	 * @param name the account name for which log in failed
	 */
	private static void inactiveUserDialog(String name) {
		LorratecDialog.dialog(
				Language.translate("Authentication error"), 
				StringUtilities.formatMessage(Language.translate("User account ''{0}'' has been disabled"),
						new Object[] {name}), 
				Language.translate("OK"), 
				null,  // default image
				thisLorratecApplication.getReferenceFrame(),
				LorratecDialog.ICON_ERROR);
	}


	/**
	 * Notify that access to TM-Home site is not allowed for this user
	 *
	 * @param name the login name
	 */
	private static void tmHomeNotAllowedForUserDialog(String name) {
		LorratecDialog.dialog(
				Language.translate("Authentication error"), 
				StringUtilities.formatMessage(Language.translate("TM-Home connection is not allowed for user")+" ''{0}''\n"+
						Language.translate("Please contact your sales representative if you wish to purchase a licence."),
						new Object[] {name}), 
				Language.translate("OK"), 
				null,  // default image
				thisLorratecApplication.getReferenceFrame(),
				LorratecDialog.ICON_ERROR);
	}
	
	/** 
	 * Define the SessionStarter to use.
	 *
	 * @param sessionStarter the way how sessions are created
	 * @see #getSessionStarter()
	 */
	public static void setSessionStarter(SessionStarter sessionStarter) {
		sess_starter = sessionStarter;
	}
	
	
	/** 
	 * Return the SessionStarter used to create sessions.
	 *
	 * @return <code>null</code> if a session starter hasn't been defined. 
	 *         Else, a reference to this module is returned
	 */
	public static SessionStarter getSessionStarter() {
		return sess_starter;
	}

	
	/** 
	 * Add a new security algorithm associated with a session.
     * 
	 * It could be used to sign and/or encrypt msgs
	 * @param securityAlgoForSession honor the SecurityAlgoForSession contract
	 */
	public static void addSecurityAlgoForSession(SecurityAlgoForSession securityAlgoForSession) {
		
		// The box is created on first use, and getSecurityAlgoForSession returns null until then.
		if (securityAlgoBox == null)
			securityAlgoBox = new Vector();
		
		securityAlgoBox.addElement(securityAlgoForSession);
	}
	
	/**
	 * Return an algorithm to use for a given session.<br/>
	 * This algorithm could be used to sign and/or encrypt msgs.<br/>
	 * To be initialized correctly, this object should have been previously
	 * added through <code>addSecurityAlgoForSession()</code>:
	  * @see #addSecurityAlgoForSession(SecurityAlgoForSession)
	 */
	public static SecurityAlgoForSession getSecurityAlgoForSession(String identifier) {
		
		if (securityAlgoBox == null) {
			LOGGER.error("Message.getSecurityAlgoForSession: error accessing getSecurityAlgoForSession");
			return null;
		}
		
		for (int i = 0; i < securityAlgoBox.size(); i++) {
			// The first algorithm with a matching identifier is returned.
			if (((SecurityAlgoForSession) securityAlgoBox.elementAt(i)).getIdentifier().compareTo(identifier) == 0)
				return (SecurityAlgoForSession) securityAlgoBox.elementAt(i);
		}
		
		LOGGER.error("Message.getSecurityAlgoForSession : impossible to find " + identifier, identifier);
		
		return null;
	}
	

	/**
	 * Remove the algorithm associated with the given session
	 *
	 * @param identifier the session identifier that is the key to the algorithm
	 * 
	 * @see #addSecurityAlgoForSession(SecurityAlgoForSession)
	 */
	public static void removeSecurityAlgoForSession(String identifier) {
		
		// At least one algorithm must have been added before this call, because securityAlgoBox is
		// only created by addSecurityAlgoForSession.
		for (int i = 0; i < securityAlgoBox.size(); i++) {
			if (((SecurityAlgoForSession) securityAlgoBox.elementAt(i)).getIdentifier().compareTo(identifier) == 0) {
				securityAlgoBox.removeElementAt(i);
			}
		}
	}

	private static void setMainBrowserTitle(ClientSession session) {
		
		// do nothing if not a client entity or...
		try {
			// Titles are set only for client entities. An IllegalArgumentException means there is
			// no current entity, and the title is then left alone.
			if (!BasicEntity.isAClientEntity(thisLorratecApplication.getProperties("globalName")))
				return;
		} catch (IllegalArgumentException e) {
			// ...if no current entity at all!
			return;
		}
		
		// do nothing if no main browser available!
		if (ViewerManager.getReferenceBrowser() == null ) {
			return;
		}
			
		// Except for session equal to null: refresh the header: always the same stuffs
		if ( session==null ) {
			// TODO: manage the case where we're still connected to a server but with a dead connection
			ViewerManager.getReferenceBrowser().setTitleValues(null, "", null);
		} else {
			boolean isBackup = session != null && session.isBackup();
			String connectionString = "'" + thisLorratecApplication.getName()
				+ "' " + Language.translate("connected to") + " '"
				+ session.getServerName()
				+ "'"
				+ (isBackup ? " (" + Language.translate("backup server").toUpperCase() + ") " : "");
			ViewerManager.getReferenceBrowser().setTitleValues(null, connectionString, null);
		}

	}

	
	/**
	 * Define that the last session connected isn't the one that must be used to connected
	 * the server again.<br>
	 * Used to avoid an infinite loop in createConnection(), when the last stored session
	 * can't be used (probably because the user or password has been modified) we start to
	 * try to connect with default and hard-coded parameter!
	 */
	public static void resetLastSessionConnected() {
		lastSessionConnected = null;
		// for the development: the name and/or password can be specified
		// as properties
		thisLorratecApplication.setProperty("_dev.autologin.username", "");
		thisLorratecApplication.setProperty("_dev.autologin.password", "");
	}
	
	/**
	 * Define that we will use the given session as the one to connect the server, instead of the
	 * one previously used/stored.
	 */
	public static void setLastSessionConnected(ClientSession cs) {
		lastSessionConnected = cs;
	}
	
	public static boolean currentUserIsAdminOrHasRole(String roleUID) {
		
		final ClientSession currentSession = ClientSessionManager.getCurrentSession();
		if (currentSession == null) {
			return false;
		}
		
		// When a user instance exists, the role alone decides, and the admin flag is consulted
		// only when there is none.
		if ( currentSession.getUserInstance()!=null ) 
			return currentSession.getUserInstance().hasRoleId(roleUID);
		
		Boolean isAdmin = currentSession.isUserAdmin();
		if (isAdmin != null && isAdmin.equals(Boolean.TRUE)) {
			return true;
		}
		
		if ( currentSession.getUserInstance()!=null
			&& currentSession.getUserInstance().hasRoleId(roleUID) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Manage the flag <code>allowReconnectionAsAnotherUser</code>.<br>
	 * Has a thread scope
	 *
	 * @param newValue the new state
	 * @return the current state
	 */
	public static boolean setAllowReconnectionAsAnotherUser(boolean newValue) {
		// The previous value is returned so that the caller can restore it.
		boolean current = allowReconnectionAsAnotherUser.get();
		allowReconnectionAsAnotherUser.set(newValue);
		return current;
	}
	
	private static void modifyUserDatabaseProperty() {
		// This runs only for a client whose userDatabaseProperty is still empty. The whole local
		// user database file is copied into it, saved and reloaded. A read failure is only logged.
		if (thisLorratecApplication.isCurrentInstanceAClient() && thisLorratecApplication.getProperties("userDatabaseProperty","").equals("")) {
			// the local user database is written as is into the profile property field
			try {
				// This single-argument readFileToString uses the platform default encoding.
				final String content = FileUtils.readFileToString(new File(thisLorratecApplication.getProperties("localUserDB")));
				thisLorratecApplication.setProperty("userDatabaseProperty",content);
				thisLorratecApplication.saveThisUserParameter(null,"userDatabaseProperty");
				userManager.getDefaultInstance().loadData();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
}
