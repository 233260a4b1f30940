/*
 * Hands out remote sessions and watches them until they are closed or have been idle too long. A
 * client calling getRmiIdentifier gets a fresh SessionImpl_3 bound in the RMI registry under a
 * random name, and the name and the session are appended to names and sessions at the same index,
 * a pairing every loop here relies on. startServing publishes this object under SessionId and sets
 * the serving and running flags. run then scans the sessions repeatedly, unbinding closed ones and
 * closing idle ones. stopServing, suspendServing and closeAllActiveSessions end or pause this
 * flow.
 */
package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.db.EntityList;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.SessionId;
import lorratec.profile.entityProfile;
import lorratec.profiler.ProfileServerImpl;
import lorratec.util.System_Out_Display;

public class SessionStarter extends java.rmi.server.UnicastRemoteObject implements
		SessionId, Runnable {

	private static final long serialVersionUID = -3989794125644999983L;
	private Vector sessions;
	private Vector names;
	private Random randGen;
	private String localPort = null;
	private boolean running;
	private boolean serving;
	private String nameServer = null;
	Thread me = null;
	public boolean startSeparated = true;
	/**
	 * Idle limits in milliseconds, defaulting to ten minutes (600000); the second applies to
	 * sessions whose connection key maps to an entity.
	 */
	private int MAX_IDLE_TIME =  10 * 60 * 1000;
	private int MAX_IDLE_TIME_FOR_ENTITIES =  10 * 60 * 1000;


	public SessionStarter(ProfileServerImpl ps) throws Exception {
		this(ps, null);
	}

	public SessionStarter(ProfileServerImpl ps, String name)
			throws java.rmi.RemoteException, Exception {
		// maxIdleTime holds seconds as users,entities, separated by a comma or semicolon. A value
		// is taken only if it is above 10 seconds: 30 gives 30000 and replaces the default, while
		// 5 gives 5000 and is ignored without a message.
		StringTokenizer st = new StringTokenizer(thisLorratecApplication.getProperties("maxIdleTime"), ";,");		
		if ( st.hasMoreTokens())
		{
			String valueForUsers = st.nextToken().trim();
			try 
			{
				int i = Integer.parseInt(valueForUsers) * 1000;
				if ( i > 10000 )
					MAX_IDLE_TIME = i;
			} catch (Exception e) 
			{
				System_Out_Display.addSaveError(e,
						"SessionStarter.constructor: warning : can't read the maxIdleTime paramter ("
								+ thisLorratecApplication
										.getProperties("maxIdleTime")
								+ "): using default "
								+ MAX_IDLE_TIME + " instead.");

			}
		}
		if ( st.hasMoreTokens())
		{
			String valueForEntities = st.nextToken().trim();
			try 
			{
				int i = Integer.parseInt(valueForEntities) * 1000;
				if ( i > 10000 )
					MAX_IDLE_TIME_FOR_ENTITIES = i;
			} catch (Exception e) 
			{
				System_Out_Display.addSaveError(e,
						"SessionStarter.constructor: warning : can't read the maxIdleTime paramter ("
								+ thisLorratecApplication
										.getProperties("maxIdleTime")
								+ "): using default "
								+ (MAX_IDLE_TIME_FOR_ENTITIES/1000) + " sec instead.");

			}
		}
		else{
			// With no second value, the entity limit keeps its default and a warning explaining
			// the expected format is logged.
			System_Out_Display.addSaveMsg(
					"WARNING: SessionStarter.constructor: warning : can't read the maxIdleTime paramter for entities("
							+ thisLorratecApplication
									.getProperties("maxIdleTime")
							+ "): using default "
							+ (MAX_IDLE_TIME_FOR_ENTITIES/1000) + " sec instead. Specify this value with maxIdleTime=valueForUsers,valueForEntities.");

		}

		if (name != null) {
			nameServer = name;
		} else {
			nameServer = thisLorratecApplication.getProperties("lorratecName");
		}

		// The port comes from the profile named by lorratecName even when another server name was
		// passed; without that profile, construction fails.
		entityProfile ep = entityProfile.findProfile(thisLorratecApplication.getProperties("lorratecName"));
		if (ep != null) {
			localPort = "" + ep.getPort();
			sessions = new Vector();
			names = new Vector();
			randGen = new SecureRandom();
			running = false;
			serving = false;
			try {
				SessionImpl.setProfileServer(ps);
			} catch (SecurityException se) {
				System_Out_Display.addSaveError("SessionSarter:SessionStarter: \n"+ se.getMessage());
			}
		} else {
			throw new Exception("SessionSarter:SessionStarter: impossible to load the application profile");
		}
	}
	/**
	 * Returns an empty string while not serving. Otherwise the name is Session_ plus the random
	 * long in hex: 255 gives Session_ff, and negative values give sixteen hex digits. The session
	 * is set up and bound before anything is added, so a failed instantiate or bind leaves names
	 * and sessions unchanged. Synchronization keeps the two appends in the same order across
	 * callers.
	 */
	public synchronized String getRmiIdentifier(String version)throws RemoteException,Exception {
		
		SessionImpl newSess = null;
		long randNum;
		String refName;


		if (!serving) {
			return "";
		}
		randNum = randGen.nextLong();
		refName = "Session_" + Long.toHexString(randNum);
		newSess = new SessionImpl_3();
		newSess.instantiate(null, refName, nameServer);
		try {
			// An empty host in the URL binds in the registry on the local host.
			Naming.bind("//:" + localPort + "/" + refName, newSess);

		} catch (java.rmi.AlreadyBoundException abe) {
			throw new Exception("SessionStarter:getRmiIdentifier: error in binding \n"	+ abe.toString());
		} catch (java.net.MalformedURLException mue) {
			throw new Exception("SessionStarter:getRmiIdentifier: malformed url: //:" + localPort + "/" + refName + "\n" + mue.toString());
		} catch (UnknownHostException uhe) {
			throw new Exception( "SessionStarter:getRmiIdentifier:unknwo host ://:" + localPort + "/" + refName+"\n" + uhe.toString());
		}

		names.addElement(refName);


		sessions.addElement(newSess);
		newSess = null;
		return  refName;

	}

	/**
	 * Loops while running is set. Indices go from the end, so removing entry i from both vectors
	 * does not shift entries still to be visited. An idle session is marked CLOSED and closed
	 * here, but it is only removed and unbound on a later pass.
	 */
	public void run() {
		int sessStatus = SessionImpl.IDDLE;
		String sessName = null;
		while (running) {
			for (int i = names.size() - 1; i >= 0; i--) {
				sessStatus = ((SessionImpl) sessions.elementAt(i)).getStatus();
				if (sessStatus == SessionImpl.CLOSED) {
					sessName = (String) names.elementAt(i);
					try {
						sessions.removeElementAt(i);
						names.removeElementAt(i);
						thisLorratecApplication.getRegistry().unbind(sessName);
					}catch (UnknownHostException uhe) {
						System_Out_Display.addSaveError("SessionStarter.run: UNKNOWN HOST !!! "	+ uhe.toString());
						// stop scanning for this round and wait for the next one
						break;
					}
					catch (java.rmi.NotBoundException nbe) {
						System_Out_Display.addSaveError("SessionStarter.run: error nbe" + nbe.toString());
					} catch (java.rmi.RemoteException re) {
						// A RemoteException from the registry ends the monitoring loop for good.
						System_Out_Display.addSaveError("SessionStarter.run: error remote " + re.toString());
						return;
					}
				} else {
					SessionImpl s = (SessionImpl) sessions.elementAt(i);
					long time = s.getLastTouch();
					boolean  entityProfile = false;
					// Only a SessionImpl_3 whose connection key gives an entity index above zero
					// uses the entity limit; all others use MAX_IDLE_TIME.
					if (s instanceof SessionImpl_3){
						ConnectionInfo info = ((SessionImpl_3)s).getCurrentConnectionInfo();
						if ( info != null ){
							String keyName =info.getKeyName();
							if ( EntityList.getEntityIFromTmAddress(keyName) > 0 ){
								entityProfile = true;
							}
						}
						
					}
					long now =  new Date().getTime();
					if ( (now - time) >  (entityProfile ? MAX_IDLE_TIME_FOR_ENTITIES:MAX_IDLE_TIME)  ){
						
						s.setStatus(SessionImpl.CLOSED);
						s.close();
					}
				}
			}
			try {

				// Sleeps for the smaller idle limit, capped at five minutes, e.g. limits of 30000
				// and 600000 give a 30000 ms pause.
				Thread.sleep(Math.min(300000, Math.min(MAX_IDLE_TIME,MAX_IDLE_TIME_FOR_ENTITIES)));

			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Publishes this object under SessionId, replacing any earlier binding. With startSeparated
	 * false, the caller's thread enters run and stays in it while running is set; otherwise run
	 * has to be started separately.
	 */
	public void startServing() throws java.rmi.RemoteException, Exception {

		System_Out_Display.addSaveMsg("SessionStarter.startServing: Start registery on port " + localPort);

		RemoteServiceServerManager.startRMIService();
		

		try {
			thisLorratecApplication.getRegistry().rebind("SessionId", this);
			
		} catch (Exception e) {
			throw new Exception("SessionStarter:startServing: error in binding SessionId\n"
							+ e.getMessage());
		}
		
		

		
		serving = true;
		running = true;
		if ( startSeparated == false ){
			run();
		}
	}

	/**
	 * Clears serving first, so new getRmiIdentifier calls get an empty string during shutdown. An
	 * unbind failure for a session throws at once, leaving later sessions open and both vectors as
	 * they were. A failure to unbind SessionId is only logged.
	 */
	public void stopServing() throws Exception
   {
    String sessName = null;

    LoggerFactory.getInstance().getDefaultLogger().info("SessionStarter.stopServing: stop serving");
    serving = false;
    
    for (int i = 0; i<names.size(); i++)
	{
      LoggerFactory.getInstance().getDefaultLogger().info("Closing session {}", sessions.elementAt(i));
      ((SessionImpl) sessions.elementAt(i)).close();
      sessName = (String) names.elementAt(i);
      try
	  {
		thisLorratecApplication.getRegistry().unbind(sessName);
	  }
      catch (NotBoundException | RemoteException nbe)
	  {
		throw new Exception("SessionStarter:stopServing: error in unbinding.\n" + nbe.getMessage());
	  }
    }

    sessions.clear();
    names.clear();
    try
	{
      LoggerFactory.getInstance().getDefaultLogger().info("SessionStarter.stopServing: unbind sessionStarter ");
      thisLorratecApplication.getRegistry().unbind("SessionId");
	}
    catch (Exception e)
	{
      LoggerFactory.getInstance().getDefaultLogger().error("SessionStarter.stopServing: unbind sessionStarter failed " + e.toString());
	}
  }
	/**
	 * Returns true if any held session is not CLOSED; with no sessions it returns false.
	 */
	public boolean activeSessions(){
		int sessStatus;
		for (int i = 0; i < names.size(); i++) {
			sessStatus = ((SessionImpl) sessions.elementAt(i)).getStatus();
			if (sessStatus != SessionImpl.CLOSED) {
				return true;
					}
		}
		return false;
	}
	
	/**
	 * Returns a new vector of the sessions not yet CLOSED, in the order they were created.
	 */
	public synchronized Vector getActiveSessions(){
		Vector result = new Vector();
		int sessStatus;
		for (int i = 0; i < names.size(); i++) {
			SessionImpl sessionImpl = (SessionImpl) sessions.elementAt(i);
			sessStatus = sessionImpl.getStatus();
			if (sessStatus != SessionImpl.CLOSED) {
				result.addElement(sessionImpl);
					}
		}
		return result;
	}
	
	public void setSeparatedThread(){
			startSeparated = true;		
	}
	
	/**
	 * Only the serving flag changes: new identifiers are refused or allowed again, while existing
	 * sessions and the run loop carry on.
	 */
	public void suspendServing(){
			serving = false;		
	}

	public void resumeServing(){
			serving = true;		
	}
	
	/**
	 * Marks each open session CLOSED before closing it, so the run loop later removes and unbinds
	 * it. A failure closing one session is logged, and the rest are still closed.
	 */
	public void closeAllActiveSessions(){
		int sessStatus;
		synchronized (names) {
			for (int i = 0; i < names.size(); i++) {
			SessionImpl sessionImpl = (SessionImpl) sessions.elementAt(i);
			sessStatus = sessionImpl.getStatus();
			if (sessStatus != SessionImpl.CLOSED) {
				sessionImpl.setStatus(SessionImpl.CLOSED);	
				try{
					sessionImpl.close();
				}catch(Throwable t){
					System_Out_Display.addSaveError(t,
					"Impossible to close session [" + sessionImpl +"]");
					
				}
				
					}
		}
		}
	}
}
