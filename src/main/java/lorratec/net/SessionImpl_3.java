/*
 * Runs the server side of a two-step session handshake and then serves the opened session.
 * openSession_REQ reads the client's login, public key bytes, random number, address and date. It
 * refuses the request in several server conditions, generates a session key and registers it with
 * the client's public keys in the security toolbox, fills currConn, and returns both random
 * numbers and the key. openSession_ACK must then echo both random numbers and the session key; on
 * a match the state becomes 1, settings are sent, and the connection is registered with
 * TmsMonitoring. Afterwards each service call must echo the latest ownRand and gets a new one,
 * services are bound in the RMI registry, and closeSession closes and unbinds them.
 */
package lorratec.net;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.EntityList;
import lorratec.db.EntityParam;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Storage;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.GetUserDataAnswerMessage;
import lorratec.generic.userPreferences.GetUserDataMessage;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.ServerUserPropertyManager;
import lorratec.generic.userPreferences.UploadUserPreferencesMessage;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.net.interfaces.Session_3;
import lorratec.om.image.mammo.builder.IndexNameBuilder;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.profiler.ProfilerException;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.SecurityToolboxManager;
import lorratec.security.keyForSession;
import lorratec.service.MomoRMIImpl;
import lorratec.service.ServiceImpl;
import lorratec.service.ServiceInfo;
import lorratec.service.UpgradeRMIImpl_3;
import lorratec.upgrade.UpgradeServer;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * <P>Server-side session implementing lorratec.net.interfaces.Session_3,
 * keeping a ConnectionInfo describing the current profile connection.</P>
 */

public class SessionImpl_3 extends SessionImpl implements Session_3 {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Separate logger category, read only in openSessionAck to trace whether the identification
	 * key properties are sent to the remote profile.
	 */
	private static final Logger LOGGER_PROFILE_KEYS = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PROFILE_KEYS);
	public static final int MAX_TIME_SLICE=60000;
	
	/**
	 * the person using the connection
	 */
	private profile remProfile;

	/**
	 * a random number used before sending any info to the client @see randGen
	 */
	private long ownRand;

	/**
	 * a random number sent by the client
	 */
	private long remRand;

	/**
	 * the host sending the REQ message
	 */
	private InetAddress from;
	
	/**
	 * the date sent by the client in the REQ message
	 */
	private Date when;

	/**
	 * the last connection of the remote profile, sent back in the ACK answer
	 */
	private ConnectionInfo lastConn;
	
	/**
	 * Identifier under which the remote profile's public key is registered in the security
	 * toolbox. It is built from sessionIdentifier in openSession_REQ, has a twin with the '.old'
	 * suffix for the old key, and is set as partner key on this session's keyForSession.
	 */
	private KeyIdentifier partn;
	
	/**
	 * Connection details gathered in openSession_REQ: date, address, key name, OS, versions, site
	 * and server address. It is handed to TmsMonitoring on open and close and to MomoRMIImpl
	 * services, and is updated by checkIfToUpgrade and getUserPreferences. It stays null until
	 * openSession_REQ reaches its creation.
	 */
	private ConnectionInfo currConn;
	
	/**
	 * Optional version string read from the REQ message. When it is non-null, the session key
	 * travels as encoded bytes instead of a Key object in both handshake steps. A value starting
	 * with 'admin' passes the refuse-connections and full-buffer-disk checks.
	 */
	private String clientVersion;
	
	/**
	 * Builds an uninitialised session: only the superclass constructor runs, so no properties or
	 * session identifier are set here.
	 */
	public SessionImpl_3() throws RemoteException {		
		super();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SessionImpl_3 constructor");
		}
	}

	/**
	 * Builds the session and initialises it from the given properties and session identifier
	 * through instantiate, with null as the third argument.
	 */
	public SessionImpl_3(Properties props, String sessId) throws RemoteException {
		super();
		instantiate(props, sessId, null);
	}

	/**
	 * First step of the session opening; it must be acknowledged with
	 * {@link #openSession_ACK}.
	 */

	public Message openSession_REQ(Message msg) throws RemoteException {
		// The whole step runs inside this try only so that a runtime exception, for example a
		// missing or mistyped leading field, is logged before it is rethrown to the remote caller.
		try {
			byte[] remPbKeyBytes = null;
			Message ansMsg = new Message(sessionIdentifier);
			KeyIdentifier sessKeyId = null;
			String who = null;

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("SessionImpl_3.openSession_REQ: openSessionREQ");
			}

			// Only a session in state 0 may start the handshake; openSessionAck moves it to 1 and
			// closeSession to 3.
			if (sessState != 0) {
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Session is already opened."));
				return ansMsg;
			}

			// The request itself must carry security level 0; any other level is answered as
			// corrupted.
			if (msg.getSecurityLevel() != 0) {
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("openSession request message corrupted."));
				return ansMsg;
			}

			// The leading fields are read in a fixed order: login, public key bytes, a Long
			// random, an InetAddress and a Date. An optional algorithm choice and client version
			// follow, then key name, profile name and OS user.
			Iterator<?> msgIterator = msg.getImmutableIterator();

			who = (String) msgIterator.next();
			remPbKeyBytes = (byte[]) msgIterator.next();
			// The client's random number is kept so that openSessionAck can check that the client
			// sends it back unchanged.
			remRand = ((Long) msgIterator.next()).longValue();
			from = (InetAddress) msgIterator.next();
			when = (Date) msgIterator.next();

			// When storage refuses new documents, two kinds of caller are turned away: entities
			// whose type name is tmaa or starts with tmr, and any login that resolves to user
			// parameters. A failure of this check itself is only logged, and the request goes on.
			if (Storage.isFull_RefuseNewDocs()) {
				try {
					EntityParam ep = EntityList.getEntityParams(who);
					UserParam up = null;
					try {
						// a login without group gets the application group appended
						up = Users.getUserParams(who != null && !who.contains("@")
								? who + "@" + thisLorratecApplication.getApplicationProfile().getLogin() : who);
					} catch (Throwable tt) {
						LOGGER.error("Problem while getting user params", tt);
					}
					// The type name is lowercased so the tmaa/tmr tests below ignore case; it is
					// null when the login has no entity parameters.
					String fromStr = (ep != null) ? EntityType.fromId(ep.getEntityTypeCode()).getName().toLowerCase() : null;
					if ((ep != null && fromStr != null && ("tmaa".equals(fromStr) || fromStr.startsWith("tmr"))) || (up != null)) {
						ansMsg.setSecurityLevel(5);
						ansMsg.put(new ErrorMessage("Server is full ==> refuse any TMAA/TMR(HE) connections"));
						LOGGER.error("Server is full ==> refuse any TMAA/TMR(HE) connections ({})", who);
						// Every refusal path in this step closes the database handle, when there
						// is one, before returning.
						if (mLorratecSQL != null) {
							mLorratecSQL.close();
						}
						return ansMsg;
					}
				} catch (Throwable t) {
					LOGGER.error("Impossible to check the entity type for [" + who + "]", t);
				}
			}
			
			// Only the exact login VIEW_ALL_DOCS is normalised against the lorratecName property;
			// every other login is kept as sent.
			if ((who != null) && (who.equals("VIEW_ALL_DOCS"))) {
				who = UserParam.normalizeUserLoginName(who, thisLorratecApplication.getProperties("lorratecName"));
			}			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("SessionImpl_3.openSession_REQ: remote profile = [" + who + "], remPbKeyBytes = [" + ((remPbKeyBytes == null) ? "null" : ("" + remPbKeyBytes.length + "bytes")) + "], remRand = " + remRand + ", from = [" + from + "], when = [" + when + "]");
			}

			// An algorithm choice sent by the client overwrites the asymmetric, symmetric, digest
			// and signature settings registered for this session. If that field is absent or
			// cannot be applied, the exception is dropped and the registered settings stay.
			try {
				SecurityAlgoForSession securityAlgoForSessionClient = (SecurityAlgoForSession) msgIterator.next();
				SecurityAlgoForSession securityAlgoForSessionServer = ClientSessionManager.getSecurityAlgoForSession(sessionIdentifier);
				securityAlgoForSessionServer.setAsymetricCrypto(securityAlgoForSessionClient.getAsymetricCrypto());
				securityAlgoForSessionServer.setSymetricCrypto(securityAlgoForSessionClient.getSymetricCrypto());
				securityAlgoForSessionServer.setMessageDigest(securityAlgoForSessionClient.getMessageDigest());
				securityAlgoForSessionServer.setSignature(securityAlgoForSessionClient.getSignature());
			} catch (Exception e) {
			}

			// Reading the version and the three refusal checks share this try. If next() throws
			// because no version field is present, all three checks below are skipped.
			try {
				 clientVersion = (String) msgIterator.next();
				     
			        // The refusal needs a non-null version that does not start with 'admin'; a
			        // null version passes this test and the buffer-disk test.
			        if((thisLorratecApplication.isRefuseIncomingConnections() && (clientVersion!=null)) && (!clientVersion.startsWith("admin"))) {
			        	ansMsg.setSecurityLevel(5) ;
			        	ansMsg.put(new ErrorMessage("Server is configured to refuse connections"));
			        	LOGGER.error("Server is configured to refuse connections (either because maintenance operation, or because config variable)");
						if(mLorratecSQL!= null) mLorratecSQL.close();
			        	return ansMsg ;
			        }
			        else {
						// also refuse if disk buffer full
						if (Storage.isBufferDiskFull() && (clientVersion != null) && (!clientVersion.startsWith("admin"))) {
							ansMsg.setSecurityLevel(5) ;
							ansMsg.put(new ErrorMessage("Server may not accept incoming connections (buffer disk full)"));
							LOGGER.error("Server is configured to refuse connections (because the buffer disk is full)");
							if (mLorratecSQL != null) mLorratecSQL.close();
							return ansMsg;
						}
			        }

					// also reject connections if DBmaintenance not initialized
					if ( DBmaintenance.isNotInitialisedYet() ) {
						// Unlike the two checks above, this refusal applies to admin versions too,
						// once the version field has been read.
						LOGGER.warn("Refusing connection because DBmaintenance not initilized");
						ansMsg.setSecurityLevel(5) ;
						ansMsg.put(new ErrorMessage("Server is not correctly initialised yet"));
						if( mLorratecSQL!= null ) {
							mLorratecSQL.close();
						}
						return ansMsg ;
					}
					
			        
			} catch (Exception e) {
			}
			
			// generate a session key
			try {

				// The key is generated for this session's symmetric algorithm, named as 'encrypt/'
				// followed by that algorithm. If generation fails, the error is only logged and
				// sessKey is left as it was.
				sessKey = SecurityToolboxManager.getToolbox().generateKey("encrypt/"
						+ ClientSessionManager.getSecurityAlgoForSession(sessionIdentifier).getSymetricCrypto(), false, sessKeyId);
			} catch (Throwable e) {
				LOGGER.error("Unable to generate session key ", e);
			}
			// register the session key
			KeyIdentifier sessKeId = new KeyIdentifier(sessionIdentifier + ":" + "session");
			// The same session key is registered under '<sessionIdentifier>:session' and again
			// with '.old' appended. The session's keyForSession is then pointed at the first of
			// these ids.
			try {
				SecurityToolboxManager.getToolbox().addKey(sessKey, sessKeId);					
				SecurityToolboxManager.getToolbox().addKey(sessKey, new KeyIdentifier(sessionIdentifier + ":" + "session" + ".old"));					
			} catch (Throwable e) {
				LOGGER.error("Error in add session key in sec Tbx", e);
			}

			// This keyForSession entry for the session identifier receives the session key id here
			// and the partner key id further down.
			keyForSession k = Message.getKeyForSession(sessionIdentifier);
			k.setSessionKeyId(sessKeId);
			
			try {
				// The profile must match both the login and the public key bytes. A null result is
				// turned into a ProfilerException, so an unknown login and a mismatched key get
				// the same error answer.
				remProfile = profServ.lookupProfileByLoginAndKey(who, remPbKeyBytes);
				if (remProfile == null) {
					LOGGER.error("Impossible to find the profile for [{}] on THIS server", who);
					throw new ProfilerException("profile not found");
				}
			} catch (ProfilerException e) {
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Client profile for [" + who + "] does not exist on this server."));
				return ansMsg;
			}

			Key remPbKey, remOldPbKey;

			// The partner id is derived from the session identifier, so each session keeps its own
			// client key entries in the toolbox.
			partn = KeyIdentifier.buildClientPublicKeyId(sessionIdentifier);

			try {
				// A userProfile uses its stored old public key as the current key, and that same
				// key is registered as the old one below; other profiles use their current and old
				// keys. Both are decoded as X.509 RSA keys, and a key that fails to decode becomes
				// null and is only logged.
				byte[] key = (remProfile instanceof userProfile) ? remProfile.getOldPublicKey() : remProfile.getPublicKey();
				remPbKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			} catch (Exception e) {
				remPbKey = null;
				LOGGER.error("Invalid Key in SessionImpl", e);
			}

			try {
				if (remProfile instanceof userProfile) {
					remOldPbKey = remPbKey;
				} else {
					remOldPbKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(remProfile.getOldPublicKey()));
				}
			} catch (Exception e) {
				remOldPbKey = null;
				LOGGER.warn("Invalid Old Key in SessionImpl");
			}
			
			try {
				// A registration failure is only logged. Whether the client is finally refused for
				// lack of a key is decided later by getKey(partn).
				SecurityToolboxManager.getToolbox().addKey(remPbKey, partn);
				SecurityToolboxManager.getToolbox().addKey(remOldPbKey, new KeyIdentifier(partn.toString()+".old"));					
			} catch (Exception e) {
				LOGGER.error("secTbx.addKey Error in SessionImpl ", e);
			}

			k.setPartnerKey(partn);
			
			// verify the message
			if (msg.getSecurityStatus() == 2) {
				// A security status of 2 on the request ends the handshake with a signature error;
				// this test runs only after the partner key has been registered.
				LOGGER.error("Signature failed in openSession_REQ");
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Signature verification failed."));
				return ansMsg;
			}

			// The profile's previous connection is kept for openSessionAck, which sends it back to
			// the client.
			lastConn = remProfile.getLastConnection();

			currConn = new ConnectionInfo();
			currConn.setWhen(when);
			currConn.setAddress(from);
			try {
				// Key name, profile name and OS user follow in this order; on
				// ArrayIndexOutOfBoundsException all three become 'unknown'.
				currConn.setKeyName((String) msgIterator.next());
				currConn.setMyProfileName((String) msgIterator.next());
				currConn.setOSUser((String) msgIterator.next());
			} catch (ArrayIndexOutOfBoundsException e) {
				currConn.setKeyName("unknown");
				currConn.setMyProfileName("unknown");
				currConn.setOSUser("unknown");
			}

			currConn.setClientEntity(clientVersion);
			// The trailing fields are read by absolute position, each only when the message size
			// reaches the tested bound: jar version at 16, OS arch and name at 17 and 18, site and
			// host at 19 and 20.
			if(msg.size()>=17) {
				currConn.setJarVersion((String)msg.get(16));
			}
			if (msg.size() >= 18) {
				currConn.setOsArch((String) msg.get(17));
				currConn.setOsName((String) msg.get(18));
			}
			if(msg.size()>=20) {
				currConn.setSiteName((String)msg.get(19));
				currConn.setHostName((String)msg.get(20));
			}
			// The check uses the client version and the jar version just stored; a refused pair
			// ends the handshake before any user checks.
			if (!ClientConnectionAuthorizationChecker.getInstance().checkAuthorizedClientVersion(clientVersion, currConn.getJarVersion())) {
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Client version "+clientVersion+" / jar "+currConn.getJarVersion()+" is not authorized to connect to the server"));
				LOGGER.error("Client version "+clientVersion+" / jar "+currConn.getJarVersion()+" is not authorized to connect to the server");
				return ansMsg;
			}
			
			// Position 14 holds the site string; any value containing 'home' marks the connection
			// as TM home.
			String tmHome = (String) msg.get(14);
			if(tmHome!=null && tmHome.contains("home")) {
				currConn.setTMHome(true);
			}
			
			// SSO is on only when position 15 equals SSO_ENABLED; a missing position is logged and
			// leaves SSO off.
			boolean useSSO = false;
			try {
				String sso = (String)msg.get(15);
				useSSO = "SSO_ENABLED".equals(sso);
			} catch (IndexOutOfBoundsException e) {
				LOGGER.error("Problem while getting the SSO_ENABLED param", e);
			}
			
			UserInstance userInstance = null;
			try {
				// Position 13 tells whether the client logged in with an entity key. In that case
				// the name at 10 and the password at 11 must pass verifyPassword, with the SSO
				// flag passed along. A failure is audited and answered as InvalidUserException.
				boolean useEntityKey = (Boolean)msg.get(13);
				
				String name = (String)msg.get(10);
				String password = (String)msg.get(11);
				if (useEntityKey) {
					boolean verifyPassword = ServerUserInstancesManager.getInstance().verifyPassword(name, password, useSSO);
					if (!verifyPassword) {
						auditLogin(name, name, false, AuditorEventType.AUDIT_LOGIN);
						
						ansMsg.setSecurityLevel(5);
						ansMsg.put(new ErrorMessage("InvalidUserException"));
						return ansMsg;
					}
				}
				
				try {
					// For a known user instance, three refusals apply in order, and each is
					// audited as a failed login: inactive status, no right to log in with TMR, and
					// a 'home' site when TM home is not allowed. Database errors here are only
					// logged, and the handshake continues.
					userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(name);
					if (userInstance != null) {
						if (userInstance.getStatus() == UserInstance.UserInstanceStatus.Inactive) {
							auditLogin(userInstance, false, AuditorEventType.AUDIT_LOGIN);
							
							LOGGER.warn("Login rejected: {} user logged in with its private key is not active in the user DB.", name);
							ansMsg.setSecurityLevel(5);
							ansMsg.put(new ErrorMessage("InactiveUserException"));
							return ansMsg;
						}
						if (!userInstance.isLoginWithTmrAllowed()) {
							auditLogin(userInstance, false, AuditorEventType.AUDIT_LOGIN);
							
							LOGGER.warn("Login rejected: {} user logged in but he as no group login (user).", name);
							ansMsg.setSecurityLevel(5);
							ansMsg.put(new ErrorMessage("InvalidUserException"));
							return ansMsg;
						}
						// Unlike the contains test above, this refusal needs the site to equal
						// 'home' exactly.
						String site = (String)msg.get(14);
						if(site.equals("home") && userInstance.getTmHomeStatus()==UserInstance.TMHomeUserStatus.NotAllowed) {
							auditLogin(userInstance, false, AuditorEventType.AUDIT_LOGIN);
							
							LOGGER.error("Login rejected: {} user logged in from TM-Home without permission", name);
							ansMsg.setSecurityLevel(5);
							ansMsg.put(new ErrorMessage("TMHomeNotAllowedForUserException"));
							return ansMsg;
						}
					}
				} catch (SQLException | NoDBconnectionException e) {
					LOGGER.error("Open session REQ failed", e);
				}
				
			} catch (ArrayIndexOutOfBoundsException e) {
				// the optional user fields are missing
			}

			try {
				currConn.setServer(InetAddress.getLocalHost());
			} catch (UnknownHostException uhe) {
				LOGGER.error("Problem while getting localhost address", uhe);
			}

			try {
				// The profile is looked up again with the same login and key bytes, and the result
				// replaces remProfile.
				remProfile = profServ.lookupProfileByLoginAndKey(who, remPbKeyBytes);
			} catch (ProfilerException e) {
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Client profile does not exist."));
				return ansMsg;
			}

			// generate my rand random number
			ownRand = randGen.nextLong();
			// A fresh ownRand was drawn just before this step. The answer then carries, in order:
			// the partner public key encoding, ownRand, remRand, the session key, and the server
			// OS arch and name. A partner key missing from the toolbox means no decodable public
			// key was found, and this ends the handshake.
			try {
				// send back the public key for this session
				if (SecurityToolboxManager.getToolbox().getKey(partn) == null) {
					ansMsg.setSecurityLevel(5);
					ansMsg.put(new ErrorMessage("User profile (" + who + ") has no public key encoded in the database. Remove this 'basic info' user and insert the real user.key into the DB."));
					LOGGER.error("User profile ({}) has no public key encoded in the database. Remove this 'basic info' user and insert the real user.key into the DB." ,who);
					return ansMsg;
				}
				ansMsg.put(SecurityToolboxManager.getToolbox().getKey(partn).getEncoded());
			} catch (KeyException ke) {
				LOGGER.error("Problem while getting the key", ke);
			}
			// send back the rand numbers
			ansMsg.put(new Long(ownRand));
			ansMsg.put(new Long(remRand));
			if(clientVersion!=null) {
				// clients sending a version receive the encoded key bytes
				ansMsg.put(sessKey.getEncoded());				
			}
			else {
				// Clients without a version receive the Key object itself, and openSessionAck then
				// expects a Key object back.
				ansMsg.put(sessKey);
			}
			// A successful login is audited only when a user instance was found by the checks
			// above.
			if (userInstance != null) {
				auditLogin(userInstance, true, AuditorEventType.AUDIT_LOGIN);
			}
			
			ansMsg.put(thisLorratecApplicationCommon.getOsArch());
			ansMsg.put(thisLorratecApplicationCommon.getOsName());
			
			ansMsg.setSecurityLevel(0);
			// This flag marks the REQ step as done; openSessionAck refuses to run without it and
			// clears it on success.
			requested = true;

			return ansMsg;
		} catch (RuntimeException e) {
			LOGGER.error("OpenSession_REQ: UnexpectedExcetion", e);
			throw e;
		}
	}
	
	/**
	 * Audits with the user instance's id and name, through the overload below.
	 */
	private void auditLogin(UserInstance userInstance, boolean success, AuditorEventType auditorEventType) {
		auditLogin(userInstance.getId(), userInstance.getName(), success, auditorEventType);
	}
	
	/**
	 * Builds an audit record from several values: the client address taken from the REQ, the
	 * server name and host, the application name as source, the outcome and the event type.
	 * Exceptions are logged and not rethrown, so auditing cannot fail the calling step. It needs
	 * from to be set, so it is called only after openSession_REQ has read the request.
	 */
	private void auditLogin(String userId, String userName, boolean success, AuditorEventType auditorEventType) {
		try {
			AuditorBuilder auditorBuilder = AuditorBuilder.create()
				.withUserSource(userId, userName, from.getHostAddress())
				.withServerDestination(nameServer, localHost)
				.withAuditSource(thisLorratecApplication.getLorratecName(), AuditSourceTypeEnum.APPLICATION_SERVER)
				.withSuccess(success)
				.withAuditorEventType(auditorEventType);
			
			Auditor.audit(auditorBuilder);
		} catch (Exception e) {
			LOGGER.error("Impossible to construct the audit element", e);
		}

	}

	/**
	 * Handles user preferences requests and uploads; any other message
	 * acknowledges the opening session REQUEST @link #openSession_REQ
	 */
	public Message openSession_ACK(Message msg) throws RemoteException {
		
		// Preference messages come through this entry point but need an opened session, state 1;
		// any other message is handled as the handshake acknowledgement.
		if ((msg instanceof GetUserDataMessage || msg instanceof UploadUserPreferencesMessage) && sessState != 1) {
			return ErrorMessage.generateMessage(sessionIdentifier, "Session must be opened to get or upload user preferences.");
		}
		if (msg instanceof GetUserDataMessage) {
			return getUserPreferences((GetUserDataMessage)msg);
		} else {
			if (msg instanceof UploadUserPreferencesMessage) {
				return uploadUserPreferences((UploadUserPreferencesMessage)msg);
			} else {
			
				return openSessionAck(msg);
			}
		}
				
	}

	/**
	 * Acknowledges the opening session REQUEST @link #openSession_REQ
	 *  
	 * The opening will be acknowledged only is NO error occurs during the process
	 * 
	 * @return a message holding the last connection of the profile and the
	 *  server properties, or an error message
	 * 
	 */
	public Message openSessionAck(Message msg) throws RemoteException {
		long ackRemRand, ackOwnRand;
		Message ansMsg = new Message(sessionIdentifier);
		Key ackSessKey = null;
		byte[] keyBytes = null;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SessionImpl_3.openSession_ACK: OpenSession_ACK");
		}
		// The acknowledgement is accepted only before opening and only after a successful REQ.
		if (sessState != 0) {
			ansMsg.setSecurityLevel(5);
			ansMsg.put(new ErrorMessage("Session is already opened."));
			return ansMsg;
		}

		if (requested == false) {
			ansMsg.put(new ErrorMessage("Calling sequence error: called openSession_ACK before openSession_REQ."));
			ansMsg.setSecurityLevel(5);
			return ansMsg;
		}

		// Expected fields: the echo of remRand, the echo of ownRand, then the session key. The key
		// comes as bytes when the REQ carried a client version, and as a Key object otherwise.
		Iterator<?> msgIterator = msg.getImmutableIterator();
		ackRemRand = ((Long) msgIterator.next()).longValue();
		ackOwnRand = ((Long) msgIterator.next()).longValue();
		if(clientVersion != null) {
			keyBytes = (byte[]) msgIterator.next();
		}
		else {
			ackSessKey = (Key) msgIterator.next();
		}

		// Both random numbers must match, in the order remRand then ownRand. For example, if the
		// REQ answer carried ownRand 7 and then remRand 3, this message must start with 3 and then
		// 7.
		if (ackRemRand == remRand && ackOwnRand == ownRand) {
			if(ackSessKey == null & keyBytes == null ) {
				LOGGER.warn("ACKSESSKEY NULL");
			}
			if (sessKey == null) {
				LOGGER.warn("SESSKEY NULL");
			}
			if (clientVersion == null) {
				// The echoed key is compared byte for byte with the encoding of the generated
				// session key, through compareArrays.
				if (!compareArrays(ackSessKey.getEncoded(), sessKey.getEncoded())) {
				ansMsg.put(new ErrorMessage("Session opening acknowledge message contained wrong session key."));
				ansMsg.setSecurityLevel(5);
				return ansMsg;
				}
			} else {
				if(!compareArrays(keyBytes, sessKey.getEncoded())) {
					ansMsg.put(new ErrorMessage("Session opening acknowledge message contained wrong session key."));
					ansMsg.setSecurityLevel(5);
					return ansMsg;
				}
				if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("SessionImpl_3.openSession_ACK: Check  compare keys OK");
				}
			}
			// Answer order: the last connection, then an isAdmin Boolean for user profiles only
			// (admin skill level equal to 2), then the property map.
			ansMsg.put(lastConn);
			// if client is a userProfile send back isAdmin value
			if (remProfile instanceof userProfile) {
				userProfile user = (userProfile) remProfile;
				ansMsg.put((user.getSkillLevelAdmin() == 2));
			}

			/**
			 * The next properties are sent to the client.
			 */
			Map<String, String> properties = new HashMap<String, String>();
			if (LOGGER_PROFILE_KEYS.isDebugEnabled()) {
				LOGGER_PROFILE_KEYS.debug("About to send identification.key.* properties to client ({} from {}): is a client = {} ==> {}",
						remProfile, from,
						remProfile instanceof entityProfile ? entityProfile.isEntityAClient((entityProfile) remProfile) : "not an entity profile",
						(remProfile instanceof entityProfile) && !entityProfile.isEntityAClient((entityProfile) remProfile) ? "DON'T send" : "send");
			}
			// Entity profiles that are not clients get none of these identification settings, only
			// the MPID settings added afterwards.
			if ((!(remProfile instanceof entityProfile)) || entityProfile.isEntityAClient((entityProfile) remProfile)) {
				// only sent to non-entity profiles and to client entities
				properties.put("identification.study.key", thisLorratecApplication.getProperties("identification.study.key", "study.patient.patientKey,study.examIndex"));
				properties.put("identification.patient.key", thisLorratecApplication.getProperties("identification.patient.key", "patient.name,patient.birthdate.date,patient.id"));
				properties.put("identification.patient.key.replace.id.by.mpid", thisLorratecApplication.getProperties("identification.patient.key.replace.id.by.mpid", Boolean.toString(Patient.IDENTIFICATION_KEY_USED_MPID_DEFAULT)));
				properties.put("identification.study.subKeySeparator", thisLorratecApplication.getProperties("identification.study.subKeySeparator", ""));
				properties.put("tm.community.identification.label", thisLorratecApplication.getProperties("tm.community.identification.label", "COMMUNITY"));
				properties.put("history.filter.month.list", thisLorratecApplication.getProperties("history.filter.month.list", "6,12,18"));
				properties.put("check.report.status.before.update", thisLorratecApplication.getProperties("check.report.status.before.update", "true"));
				IndexNameBuilder.addDefaultInstanceDisplayPresetToProperties(properties);
			}
			// The MPID issuer settings are added for every profile, whatever its type.
			putMPIDProperties(properties);
			ansMsg.put(properties);

			requested = false;
			// State 1 enables services, preference messages and close. TmsMonitoring then lists
			// the connection until closeSession or close removes it.
			sessState = 1;
			// register the connection
			TmsMonitoring.addConnection(remProfile, from.toString(), currConn);

		} else {
			ansMsg.put(new ErrorMessage("Session opening acknowledge message contained wrong random " + "numbers."));
			ansMsg.setSecurityLevel(5);
			return ansMsg;
		}

		return ansMsg;
	}

	/**
	 * Copies eight patient-identification issuer settings from the application properties into the
	 * map under the same keys, replacing entries already present.
	 */
	public void putMPIDProperties(Map<String, String> properties) {
		properties.put("identification.patient.id.issuer.local.oid", thisLorratecApplication.getProperties("identification.patient.id.issuer.local.oid"));
		properties.put("identification.patient.id.issuer.global.oid", thisLorratecApplication.getProperties("identification.patient.id.issuer.global.oid"));
		properties.put("identification.patient.id.issuer.temp.oid", thisLorratecApplication.getProperties("identification.patient.id.issuer.temp.oid"));
		properties.put("persons.id.issuers", thisLorratecApplication.getProperties("persons.id.issuers"));
		properties.put("identification.patient.id.issuer.unknown.discard", thisLorratecApplication
				.getProperties("identification.patient.id.issuer.unknown.discard"));
		properties.put("identification.patient.id.watchdog.alert", thisLorratecApplication.getProperties("identification.patient.id.watchdog.alert"));
		properties.put("identification.reject.deprecated.otherpatientid", thisLorratecApplication
				.getProperties("identification.reject.deprecated.otherpatientid"));
		properties.put("identification.patient.otherpatientid.issuer.oid", thisLorratecApplication
				.getProperties("identification.patient.otherpatientid.issuer.oid"));
	}

	/**
	 * Needs an opened session and the current ownRand as the first field. On success a new ownRand
	 * is drawn and sent first, followed by each ServiceInfo the profile may reach, so the client
	 * must use that new value in its next call.
	 */
	public Message getAvailableServices(Message msg) throws RemoteException {
		ServiceInfo[] services = null;
		Message ansMsg = new Message(sessionIdentifier);

		if (sessState != 1) {
			ansMsg.setSecurityLevel(5);
			ansMsg.put(new ErrorMessage("Session must be opened to get available " + "services."));
			return ansMsg;
		}

		if (((Long) msg.first()).longValue() != ownRand) {
			ansMsg.put(new ErrorMessage("Invalid random number in message."));
			ansMsg.setSecurityLevel(5);
			return ansMsg;
		}

		// A null service array is refused; an empty one yields an answer with only the new random
		// number.
		if ((services = remProfile.getAccessibleServices()) == null) {
			ansMsg.setSecurityLevel(5);
			ansMsg.put(new ErrorMessage("User has granted no access to any service."));
			return ansMsg;
		}

		ownRand = randGen.nextLong();
		ansMsg.put(ownRand);
		for (int i = 0; i < services.length; i++) {
			ansMsg.put(services[i]);
		}
		ansMsg.setSecurityLevel(2);
		return (ansMsg);
	}

	public Message getServiceReferenceName(Message msg) throws RemoteException {
		ServiceInfo servInfo = null;
		String refName = null, implementingClass;
		ServiceImpl servRef = null;
		Class servClass = null;
		boolean bound = false;
		Message ansMsg = new Message(sessionIdentifier);

		if (sessState != 1) {
			ansMsg.setSecurityLevel(5);
			LOGGER.error("Session MUST be opened to request a service.");
			ansMsg.put(new ErrorMessage("SessionImpl_3:getServiceReferenceName: Session MUST be opened " + "to request a service."));
			return ansMsg;
		}
		Iterator<?> msgIterator = msg.getImmutableIterator();

		if (((Long) msgIterator.next()).longValue() != ownRand) {
			ansMsg.put(new ErrorMessage("SessionImpl_3:getServiceReferenceName: " + "Invalid random number in message."));
			ansMsg.setSecurityLevel(5);
			return ansMsg;
		}

		// The requested ServiceInfo follows the random number, and its implementing class is
		// loaded by simple name from the lorratec.service package.
		servInfo = (ServiceInfo) msgIterator.next();

		// instantiate the adequate service
		implementingClass = servInfo.getImplementingClass();
		try {
			// Any UpgradeRMIImpl_ variant is served by UpgradeRMIImpl_3; for example, a request
			// for UpgradeRMIImpl_2 loads UpgradeRMIImpl_3.
			if(implementingClass.startsWith("UpgradeRMIImpl_")){
				implementingClass="UpgradeRMIImpl_3";
			}
			servClass = Class.forName("lorratec.service." + implementingClass);
			// The service is created through its no-argument constructor and initialised for this
			// session before it is bound.
			servRef = (ServiceImpl) servClass.newInstance();
			initService(servRef, sessionIdentifier);
		} catch (Exception e) {
			LOGGER.error("Error in instantiation of service " + e.toString());
			ansMsg.setSecurityLevel(5);
			ansMsg.put(new ErrorMessage("Unable to find class lorratec.service." + implementingClass + "."));
			return ansMsg;
		}

		// The binding name is the service identifier, '_' and a random long in hex; for example,
		// identifier x and random 255 give x_ff. An AlreadyBoundException makes the loop try a new
		// random, while any other failure ends with a server error.
		do {
			// Get a random number
			long randNum = randGen.nextLong();
			// Create a name for the service (using the random number)
			refName = servInfo.getIdentifier() + "_" + Long.toHexString(randNum);

			// Bind the remote object's stub in the registry
			bound = true;
			servRef.setBindingName(refName);
			try {
				Naming.bind("//" + localHost + ":" + localPort + "/" + refName, servRef);
			} catch (AlreadyBoundException abe) {
				LOGGER.error("Already bound");
				bound = false;
			} catch (Exception uhe) {
				LOGGER.error("PROGRAMMING ERROR !!!", uhe);
				ansMsg.setSecurityLevel(5);
				ansMsg.put(new ErrorMessage("Server ERROR. Please contact server administrator."));
				return ansMsg;
			}
		} while (bound == false);

		// servs and servRefs are kept as parallel lists, and closeSession relies on index i of
		// both to close a service and unbind it by name.
		servs.addElement(servRef);
		servRefs.addElement(refName);

		// As in getAvailableServices, ownRand is renewed and returned first, followed by the name
		// the client looks up in the registry.
		ownRand = randGen.nextLong();

		ansMsg.put(new Long(ownRand));
		ansMsg.put(refName);
		ansMsg.setSecurityLevel(1);
		return (ansMsg);
	}

	/**
	 * This function is deprecated and always throws a RemoteException.
	 */
	@Deprecated
	public Message suspendSession(Message msg) throws RemoteException {
		throw new RemoteException("Unused message");
	}

	/**
	 * This function is deprecated and always throws a RemoteException.
	 */
	@Deprecated
	public Message resumeSession(Message msg) throws RemoteException {
		throw new RemoteException("Unused message");
	}

	/**
	 * Closes the session and its services, then audits the logout.
	 */
	public void closeSession(Message msg) throws RemoteException {
		Message ansMsg = new Message(sessionIdentifier);

		if (sessState != 1 && sessState != 2) {
			ansMsg.put(new ErrorMessage("Only OPENED sessions can be closed."));
			ansMsg.setSecurityLevel(5);
		}

		if (((Long) msg.first()).longValue() != ownRand) {
			ansMsg.put(new ErrorMessage("Invaid random number in message."));
			ansMsg.setSecurityLevel(5);
		}

		// Each service is closed and then unbound under the name stored at the same index; an
		// unbinding error is logged and the loop goes on.
		for (int i = 0; i < servs.size(); i++) {
			((ServiceImpl) (servs.elementAt(i))).close();
			try {
			Naming.unbind("//" + localHost + ":" + localPort + "/" + servRefs.elementAt(i));
			} catch ( Exception e) { LOGGER.error("Error in unbinding the service ", e);}
		}

		servs.removeAllElements();
		servRefs.removeAllElements();
		// State 3 marks the session as closed: REQ and ACK need state 0 and services need state 1,
		// so all of them are refused afterwards.
		sessState = 3;

		LOGGER.info("Close session: remove key (" + sessionIdentifier + "), session = " + this);
		// The session's entries are removed from Message and ClientSessionManager, and its
		// connection is removed from TmsMonitoring under the address from the REQ.
		Message.removeSession(sessionIdentifier);
		ClientSessionManager.removeSecurityAlgoForSession(sessionIdentifier);
		TmsMonitoring.removeConnection(remProfile, from.toString(), currConn);
		try {
			// The logout is audited for the user instance found through the key name stored in
			// currConn, if there is one.
			UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(currConn.getKeyName());
			if (userInstance != null) {
				auditLogin(userInstance, true, AuditorEventType.AUDIT_LOGOUT);
			}
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Impossible to get the user "+currConn.getKeyName());
		}
	}

	/**
	 * Both arrays must be non-null. The result is true only when the lengths match and every byte
	 * matches, and the loop stops at the first difference; for example, {1,2} against {1,3} stops
	 * at index 1.
	 */
	private boolean compareArrays(byte[] array1, byte[] array2) {
		if (array1.length != array2.length) {
			return (false);
		}
		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != array2[i]) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Every service gets the session id. MomoRMIImpl also gets the remote profile, database handle
	 * and connection info, and UpgradeRMIImpl_3 gets the client version. It must run after the
	 * handshake has filled remProfile and currConn.
	 */
	protected void initService(ServiceImpl serv, String sessId) {
		serv.setSessionIdentifier(sessId);
		if (serv instanceof MomoRMIImpl) {
			((MomoRMIImpl) serv).initialize(remProfile, mLorratecSQL, currConn);
		} else if (serv instanceof UpgradeRMIImpl_3) {
			((UpgradeRMIImpl_3) serv).initialize(clientVersion);
		}
	}

	/**
	 * Reads the client entity name and an optional TMHome Boolean and stores both in currConn. It
	 * returns each line from UpgradeServer's check as one message entry, or the single line OK
	 * when no upgrade file exists. It needs currConn and remProfile, so it must follow
	 * openSession_REQ.
	 */
	public Message checkIfToUpgrade(Message msg) throws Exception {
		Message send=new Message(sessionIdentifier);
		List<String> internalResult=null;
		send.setSecurityLevel(0);
		Iterator<?> msgIterator = msg.getImmutableIterator() ;
		String client=(String)msgIterator.next();
		currConn.setClientEntity(client);
		boolean TMHome=false;
		try {
			TMHome=(Boolean)msgIterator.next();
			currConn.setTMHome(TMHome);
		} catch(Exception e) {
			LOGGER.warn("Impossible to get 'TMHome' variable: " + e.toString());
		}
		try {
			internalResult=UpgradeServer.internalCheckIfUpgradeIsNeeded(client,TMHome,new IpHostName(currConn.getAddress()), remProfile.toString());
		} catch (UpgradeServer.NoUpgradeFileException e) {
			LOGGER.error("Missing upgrade file for client [{}] at {}", client, currConn.getAddress());

			internalResult = new Vector<String>();
			internalResult.add("OK");
		}
		if(internalResult!=null) {
			for (String line:internalResult) {
				send.put(line);
			}
		}
		return(send);
	}

	/**
	 * The address may be null here, so close also works for a session whose handshake never set
	 * it; any Throwable is logged before the superclass close runs.
	 */
	public void close() {
		try {
			TmsMonitoring.removeConnection(remProfile, (from != null ? from.toString() : null), currConn);
		} catch (Throwable t) {
			LOGGER.error("Trying to close profile [" + remProfile + "], from [" + from + "], conn = [" + currConn + "]", t);
		}
		super.close();
	}
	
	/**
	 * <P>Will return the 'user preferences' which belong to the specified userLogin
	 * for the requested site.</P>
	 * @param userDataMessage the request holding the userLogin and the site.
	 * @return 'user preferences' nested in a {@link GetUserDataAnswerMessage}, 
	 * or any {@link ErrorMessage} if a problem occurs.
	 */
	private Message getUserPreferences(GetUserDataMessage userDataMessage) {
		// The looked-up user, even null, is stored on currConn and the connection info is saved
		// before any status check. The checks then run in order: unknown user, created but not
		// active, inactive, then a 'home' site without TM home permission.
		try {
			UserInstance user = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userDataMessage.getUserLogin());
			currConn.setUserInstance(user);
			ServerUserInstancesManager.getInstance().saveUserInstanceConnectionInfo(currConn);
			
			if (user == null) {
				return new GetUserDataAnswerMessage(sessionIdentifier, null, new UserPreferences(), false, GetUserDataAnswerMessage.ErrorMessageType.UserNotDefined, null);
			} else { 
				if (user.getStatus() == UserInstance.UserInstanceStatus.Created) {
					return new GetUserDataAnswerMessage(sessionIdentifier, null, new UserPreferences(), false, GetUserDataAnswerMessage.ErrorMessageType.UserNotYetActive, null);
				} else {
					if (user.getStatus() == UserInstance.UserInstanceStatus.Inactive) {
						return new GetUserDataAnswerMessage(sessionIdentifier, null, new UserPreferences(), false, GetUserDataAnswerMessage.ErrorMessageType.UserNotActive, null);
					} else {
						if(userDataMessage.getSite().equals("home") && user.getTmHomeStatus()==UserInstance.TMHomeUserStatus.NotAllowed) {
							return new GetUserDataAnswerMessage(sessionIdentifier, null, new UserPreferences(), false, GetUserDataAnswerMessage.ErrorMessageType.UserNotAllowedForTMHome, null);
						}
						else {
							if (user.arePreferencesUploaded(userDataMessage.getSite())) {
								UserPreferences parameters = ServerUserInstancesManager.getInstance().getUserPreferences(user, userDataMessage.getSite());
	
								// A non-empty search.restriction is parsed into a
								// TmRequestCriteria stored on currConn. An unparsable value is
								// replaced by a criterion that matches nothing, so the user still
								// gets preferences but finds no data.
								UserProperty property = parameters.getProperty("search.restriction");
								if(property!=null && property.getValue()!=null && !property.getValue().isEmpty()) {
									TmRequestCriteria criterion = null;
									try {
										criterion = new TmRequestCriteria(property.getValue());
									} catch (Exception e) {
										LOGGER.error("Cannot get user preferences. User [" + user.getLogin() + "] has a bad 'search.restriction' value (" + e + ")\n\t\t==> This user will never find anything of this server");
										criterion = TmRequestCriteria.getDontFindAnyThingCriterion("INCORRECT search.restriction VALUE WON'T FIND ANYTHING");
									}
									currConn.addUserProperty("search.restriction", criterion);
								}
								return new GetUserDataAnswerMessage(sessionIdentifier, user, parameters, false, null, null);
							} else {
								// With nothing uploaded for this site, the answer holds empty
								// preferences, the flag set to true, and the names of the default
								// properties from getDefaultProperties(null).
								Collection<UserProperty> defaultProperties = ServerUserPropertyManager.getInstance().getDefaultProperties(null);
								Vector<String> defaultPropertiesNames = VectorUtilities.collect(defaultProperties, new Operation<UserProperty, String>() {
									@Override
									public String perform(UserProperty object) {
										return object.getName();
									}
								});
								return new GetUserDataAnswerMessage(sessionIdentifier, user, new UserPreferences(), true, null, new ArrayList<String>(defaultPropertiesNames));
							}
						}

					}
				}
			}	
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Cannot get user preferences", e);
			return ErrorMessage.generateMessage(sessionIdentifier, e.toString());
		}
	}
	
	/**
	 * <P>Will upload the requester 'user preferences' on server side.</P>
	 * @param userPreferencesMessage piece of data that was found on client-side and must
	 * be uploaded to the server.
	 * @return an empty message, also when the user is unknown, or an
	 * {@link ErrorMessage} if a database problem occurs.
	 */
	private Message uploadUserPreferences(UploadUserPreferencesMessage userPreferencesMessage) {
		try {
			UserInstance user = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userPreferencesMessage.getUserLogin());
			if (user != null) {
				UserPreferences preferences = userPreferencesMessage.getUserpreferences();
				// Preferences are stored for the site named in the message, with null as the last
				// argument.
				ServerUserInstancesManager.getInstance().saveUserPreferences(user, preferences, userPreferencesMessage.getSite(), null);
				return new Message(sessionIdentifier);
			} else {
				LOGGER.warn("Cannot upload user preferences: unknown user '{}'", userPreferencesMessage.getUserLogin());
				return new Message(sessionIdentifier);
			}
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Cannot upload user preferences", e);
			return ErrorMessage.generateMessage(sessionIdentifier, e.toString());
		}
	}
	
	public ConnectionInfo getCurrentConnectionInfo(){
		return currConn;
	}
	
	/**
	 * Text used in log lines such as the close message, built from the profile, address,
	 * connection and client version.
	 */
	public String toString() {
		return "SessionImpl_3(profile=["+remProfile+"], address = "+from+", connection = "+currConn+", clientVersion = ["+clientVersion+"]";
	}
	
	


}
