/*
 * Holds the server side of one remote session. instantiate registers the session's key identifiers
 * with Message and its default algorithm choices with ClientSessionManager, both keyed by the
 * session identifier, and opens database access when the configuration asks for mySQL. Services
 * held for the session are kept in servs, with their registry names at the same index in servRefs,
 * and close closes and unbinds them. The session's own touch time, raised by its services' touch
 * times, gives the idle time that SessionStarter checks, and the status field tells SessionStarter
 * when to discard the session.
 */
package lorratec.net;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.security.Key;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import lorratec.db.LorratecSQL;
import lorratec.generic.thisLorratecApplication;
import lorratec.profiler.ProfileServerImpl;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.keyForSession;
import lorratec.service.ServiceImpl;
import lorratec.util.System_Out_Display;

public class SessionImpl extends java.rmi.server.UnicastRemoteObject {
	/**
	 * Session states returned by getStatus; SessionStarter removes and unbinds any session it
	 * finds in CLOSED.
	 */
	public static final int IDDLE = 0;
	public static final int OPENED = 1;
	public static final int SUSPENDED = 2;
	public static final int CLOSED = 3;

	protected int sessState;
	protected Random randGen;
	protected boolean requested;
	protected static ProfileServerImpl profServ;
	protected KeyIdentifier pbKeyId;
	protected Key sessKey;
	protected String localHost;
	protected String localPort;

	/**
	 * Services opened for this session; entry i is bound in the registry under the name at index i
	 * of servRefs, and close relies on that pairing.
	 */
	protected Vector servs;
	protected Vector servRefs;
	protected String sessionIdentifier;
	protected String nameServer = null;
	/**
	 * Milliseconds since the epoch, set at construction and by touch; getLastTouch can only raise
	 * it.
	 */
	public long lastTouch = 0;
	
	protected LorratecSQL mLorratecSQL = null;
	
	protected SecurityAlgoForSession securityAlgoForSession = null;
		

	public SessionImpl() throws RemoteException {
		super();
		touch();

	}

	public void touch() {
		lastTouch = new Date().getTime();
	}

	/**
	 * Returns the latest activity time of the session or any of its services and stores it back,
	 * e.g. an own time of 1000 with services at 1500 and 1200 gives 1500.
	 */
	public long getLastTouch() {
		long maxTouch = 0;
		for (int i = 0; i < servs.size(); i++) {
			maxTouch = Math.max(((ServiceImpl) servs.elementAt(i)).lastTouch,
					maxTouch);
		}
		lastTouch = Math.max(maxTouch, lastTouch);
		return lastTouch;

	}

	/**
	 * Must run before the session is used, since it creates servs and servRefs, which getLastTouch
	 * and close read; a null name falls back to the login of the application profile.
	 */
	public void instantiate(Properties props, String sessionIdent, String name)
			throws java.rmi.RemoteException {
		sessionIdentifier = sessionIdent;
		sessState = IDDLE;
		randGen = new Random();
		requested = false;
		pbKeyId = new KeyIdentifier(thisLorratecApplication
				.getProperties("server.keys.publicKeyId"));
		if (name == null) {
			nameServer = thisLorratecApplication.getProfile().getLogin();
		} else {
			nameServer = name;
		}

		try {
			localHost = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (Throwable h) {
			localHost = thisLorratecApplication.getApplicationProfile()
					.getAddress();
		}
		localPort = String.valueOf(thisLorratecApplication
				.getApplicationProfile().getPort());
		if (localPort == null) {
			localPort = Integer.toString(1099);
		}
		// Database access is opened only when SQLDatabase is exactly mySQL; a failure is logged
		// and turned into a RemoteException, so getRmiIdentifier fails before binding the session.
		if (thisLorratecApplication.getProperties("SQLDatabase").compareTo(
				"mySQL") == 0) {
			try {
				mLorratecSQL = new LorratecSQL(thisLorratecApplication
						.getProperties("lorratecName"), this);
				mLorratecSQL.init();
			} catch (Throwable sqle) {
				System_Out_Display
						.addSaveError("SessionImpl.instantiate: Enable to start mySQL database access ["
								+ sqle.toString() + "]");
				throw new RemoteException(
						"SessionImpl.instantiate: Enable to start mySQL database access");
			}
		}
		randGen = new Random();
		servs = new Vector();
		servRefs = new Vector();
		sessKey = null;

		// Key identifiers are scoped to the server name, e.g. name srv with key id k gives srv:k.
		KeyIdentifier prServer = new KeyIdentifier(nameServer
				+ ":"
				+ thisLorratecApplication
						.getProperties("server.keys.privateKeyId"));
		KeyIdentifier pbServer = new KeyIdentifier(nameServer
				+ ":"
				+ thisLorratecApplication
						.getProperties("server.keys.publicKeyId"));

		keyForSession kfs = new keyForSession(sessionIdentifier, prServer,
				pbServer, null, null);
		System_Out_Display
				.addSaveMsg("SessionImpl.instantiate: addKeyForSession ("
						+ kfs + "), session = " + this);
		Message.addKeyForSession(kfs);

		String defaultAsymCryptAlg = thisLorratecApplication.getProperties("default.session.algorithms.asymetricCrypto");
		String defaultSymCryptAlg = thisLorratecApplication.getProperties("default.session.algorithms.symetricCrypto");
		String defaultDigestAlg = thisLorratecApplication.getProperties("default.session.algorithms.messageDigest");
		String defaultSignAlg = thisLorratecApplication.getProperties("default.session.algorithms.signature");
		securityAlgoForSession = new SecurityAlgoForSession(sessionIdentifier,  defaultAsymCryptAlg,  defaultSymCryptAlg, defaultDigestAlg,  defaultSignAlg);		
		ClientSessionManager.addSecurityAlgoForSession(securityAlgoForSession);
	}

	/**
	 * Static, so one profile server is shared by every session.
	 */
	public static void setProfileServer(ProfileServerImpl profileServer)
			throws SecurityException {
		profServ = profileServer;
	}

	public int getStatus() {
		return sessState;
	}

	public void setStatus(int status) {
		sessState = status;
	}

	/**
	 * Walks services from the end, so removing index i leaves lower indices in place. An unbind
	 * failure is logged and the loop goes on, but any other failure, such as one from
	 * closeFromServer, ends the loop with the remaining services still held.
	 */
	public void close() {

		try {
			for (int i = servs.size() - 1; i >= 0; i--) {
				((ServiceImpl) servs.elementAt(i)).closeFromServer();
				try {
					Naming.unbind("//" + localHost + ":" + localPort + "/"
							+ (String) servRefs.elementAt(i));
				} catch (Throwable t) {
					System_Out_Display
							.addSaveError("SessionImpl.close: Error in unbinding the service "
									+ t.toString());
				}
				servs.removeElementAt(i);

			}
		} catch (Throwable t) {
			System_Out_Display
					.addSaveError("SessionImpl.close: Error in SessionImpl.close() "
							+ t.toString());
		}

	}


};
