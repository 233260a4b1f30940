/*
 * Manages the client's current server session and the credentials and keys used to open it.
 * realizeConnection is the central path: it gathers a user name and password from a preset
 * application name, the EPR account, development autologin properties, single sign-on or a
 * password dialog, then opens a ClientSession, fires open and close events and updates the status
 * line and browser title. When opening fails it retries without SSO or against the next configured
 * secondary server, marking such sessions as backups. The shared state is the current session, the
 * last connected session, the SSO flag and a cache of loaded private keys.
 */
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

public class ClientSessionsManager
{

	/**
	 * Current session, set by makeConnection, setSession or getCurrentSession(true);
	 * realizeConnection returns its session without storing it here.
	 */
	private ClientSession sess = null;

	/**
	 * Last session opened successfully by realizeConnection; its server name becomes the partner
	 * name of the next connection when the caller gives none, and its address decides whether the
	 * reference browser is network-closed first.
	 */
	private ClientSession lastSessionConnected = null;

	/**
	 * Only stored and returned here.
	 */
	private SessionStarter sess_starter = null;

	/**
	 * Created lazily by addSecurityAlgoForSession; stays null until the first algorithm is added,
	 * and getSecurityAlgoForSession then reports and returns null.
	 */
	private Vector securityAlgoBox;

	/**
	 * Passed to ClientSession.upgrade and cleared after the first upgrade, so only the first
	 * connection with the "upgrade" property set is flagged as first.
	 */
	private boolean isFirstConnection = true;

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private final static Logger PROFILE_KEYS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PROFILE_KEYS);

	/**
	 * Per-thread switch, true by default; when false and a current user exists, the password
	 * dialog is locked to that user's login.
	 */
	private final ThreadLocal<Boolean> allowReconnectionAsAnotherUser = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return true;
		}
	};
	
	/**
	 * Labels a server-side origin of user properties; toString wraps the description in angle
	 * brackets.
	 */
	public static class ServerUserPropertySource
	{
		private final String typeDescription;

		public ServerUserPropertySource(String typeDescription)
		{
			this.typeDescription = typeDescription;
		}

		public String toString()
		{
			return("<Server -" + typeDescription + " >");
		}
	}

    private final DefaultEventProducer eventProducer = new DefaultEventProducer();

	
    /**
     * Events whose source is the ClientSession concerned; getSession casts the source back to that
     * type.
     */
    public static abstract class SessionEvent
		extends Event
	{
		public SessionEvent(ClientSession source)
		{
			super(source);
		}

		public ClientSession getSession()
		{
			return((ClientSession)getSource());
		}
	}
	
	public static final class SessionOpenEvent
		extends SessionEvent
	{
		private SessionOpenEvent(ClientSession source)
		{
			super(source);
		}
	}	

	public static final class SessionClosedEvent
		extends SessionEvent
	{
		private SessionClosedEvent(ClientSession source)
		{
			super(source);
		}
	}	

	
	public static class WrongPasswordException
		extends Exception
	{
		public WrongPasswordException()
		{
			super("Wrong password");
		}
	}

    private void ClientSessionsManager() {}
	

    public IEventProducer getEventProducer()
    {
		return(eventProducer);
    }
    
	/**
	 * Connects lazily: with no current session it opens one with no server and port 0, so
	 * realizeConnection resolves the partner from the last session or the "defaultServer" profile.
	 * If opening throws, sess keeps its previous value.
	 */
	public ClientSession getConnection( ICancelMonitor cancelMonitor)
		throws Exception
	{
		if ( sess == null)
		{			

			makeConnection(cancelMonitor );

		}
		
		return sess;

	}

	
	public ClientSession getCurrentSession()
	{
		return getCurrentSession(false);
	}

	/**
	 * With forceConnection, connects with null credentials to the IP and port of the
	 * "defaultServer" profile, passing the profile login as the partner name. Any failure is
	 * logged and null is returned instead of thrown.
	 */
	public ClientSession getCurrentSession(boolean forceConnection)
	{
		if ( sess == null && forceConnection)
		{
			try
			{
				entityProfile serv = entityProfile.findProfile( thisLorratecApplication.getProperties( "defaultServer"));
				ClientSession newSession = createAConnection( 	null, 
																null, 
																serv.getIp(), 
																serv.getPort(), 
																serv.getLogin());
				setCurrentSession(newSession);
			}
			catch (Exception e)
			{
				LOGGER.error(e.getMessage(), e);
				return null;
			}
		}
		return sess;

	}

	private void makeConnection( ICancelMonitor cancelMonitor)
		throws Exception
	{
		makeConnection( null, 0, cancelMonitor);
	}

	/**
	 * Stores whatever realizeConnection returns, which is null when the password dialog yields a
	 * null password.
	 */
	private void makeConnection( String server, int port, ICancelMonitor cancelMonitor)
		throws Exception,
			   LoginCancelException,
			   ClientSessionManager.WrongPasswordException
	{
		sess = realizeConnection( null, null, server, port, null, null, null, null, cancelMonitor);
	}

	private void setCurrentSession( ClientSession cs)
	{
		sess = cs;
	}
	
    public void setSession(ClientSession session)
    {
		setCurrentSession(session);
	}

	public void closeConnection()
	{
		// Kept so the close event still carries the session after the field has been cleared.
		ClientSession tempSess = sess;
		
		try
		{
			if ( sess != null)
			{
				sess.closeSession();
			}
		}
		catch (Throwable t)
		{
			LOGGER.error(t.getMessage(), t );
		}
		finally
		{
			// Cleared in finally so a failing closeSession still leaves the manager without a
			// session.
			sess = null;
		}
		
		// No event is fired when there was no session to close.
		if (tempSess != null) {
			eventProducer.fireEvent(new SessionClosedEvent(tempSess) );
		}

	}

	public ClientSession createAConnection(String name, String pass)
		throws Exception
	{
		return realizeConnection( name, pass, null, 0);

	}

	public ClientSession createAConnection(String name, String pass, String server, int port, String partnerName)
		throws Exception
	{
		return realizeConnection( name, pass, server, port, partnerName);

	}
	
	private ClientSession realizeConnection(String name, String pass, String server, int port)
	    throws Exception
	{
		return realizeConnection( name, pass, server, port, null);
	}
	
	public ClientSession realizeConnection(	String name, 
											String pass, 
											String server, 
											int port, 
											String partnerName)
		throws RemoteException, 
	       	   LoginCancelException,
               Exception
	{
		return realizeConnection(name, pass, server, port, partnerName, null, null, null, null);
	}
	
	/**
	 * Opens a session in the order: close the previous browser connection if the server changed,
	 * resolve the partner, resolve credentials, fire a login event, create and open the
	 * ClientSession, then load user data. On failure it may recurse into itself through
	 * tryWithoutSSO or with the next secondary server, so several servers can be tried in one
	 * call. It returns null when the dialog yields a null password.
	 */
	public ClientSession realizeConnection(String name, 
											String pass, 
											String server, 
											int port, 
											String partnerName, 
											PrivateKey privateKey, 
											profile clientProfile, 
											profile serverProfile, 
											ICancelMonitor cancelMonitor) throws RemoteException,
		LoginCancelException, ClientSessionManager.WrongPasswordException, ClientSession.InvalidUserException, Exception
	{
		// A missing monitor becomes one that is never cancelable or canceled, so the later
		// isCanceled checks need no null test.
		if(cancelMonitor == null) {
			cancelMonitor = new ICancelMonitor() {
				@Override
				public void setCancelable(boolean cancelable) {}
				
				@Override
				public boolean isCancelable() {
					return false;
				}
				
				@Override
				public boolean isCanceled() {
					return false;
				}
			};
		}
		try
		{
			// A null requested server also triggers the close when the last session had an
			// address, since equals(null) is false; failures here are only logged.
			if ( lastSessionConnected != null 
				&& lastSessionConnected.getServerAddress() != null
				&& !lastSessionConnected.getServerAddress().equals(server)
				&& ViewerManager.getReferenceBrowser() != null)
			{
				ViewerManager.getReferenceBrowser().doNetworkClose( false );
			}
				   
		}
		catch (Throwable t)
		{
			LOGGER.error( "problem trying to close last session: " + t, t );
		}
	   
	    
		LOGGER.info( "(server = [" + server + "], port = [" + port + "], name = [" + name + "], partner = [" + partnerName + "]" );
	    
		                               
        // The partner defaults to the previously connected server; clearing lastSessionConnected
        // makes this default apply once, so recursive retries use the partner they pass
        // explicitly.
        if ( partnerName == null
        	&& lastSessionConnected != null 
        	&& lastSessionConnected.getServerName() != null 
        	&& !lastSessionConnected.getServerName().isEmpty())
        {
        	partnerName = lastSessionConnected.getServerName();
            LOGGER.info( "CSM.realizeConnection: first let's try to reach the server previously connected : [" + partnerName + "]");
            lastSessionConnected = null;
        }
        
        // A name preset in the application, other than the lorratecName account, is reused; when it
        // matches the EPR login (up to any '@'), the password "epr" is filled in.
        if ( name == null
  		   && thisLorratecApplication.getName() != null
           && !thisLorratecApplication.getName().equals( thisLorratecApplication.getProperties("lorratecName")))
        {
           name = thisLorratecApplication.getName();
           String eprLogin = thisLorratecApplication.getProperties("EPRLogin");
           if ( eprLogin.indexOf('@') != -1)
           {
               eprLogin = eprLogin.substring( 0, eprLogin.indexOf('@'));
           }
           if ( name.equals( eprLogin))
              pass = "epr";
        }
        
 	    // True only while the credentials come from single sign-on; the catch blocks use it to
 	    // decide whether to retry without SSO.
 	    boolean useSSO = false;
        
 	    ClientSession clientSession = null;
 	    try
        {
            // When the name matches the user name of the EPR login and no password was supplied,
            // the fixed password "epr" is used.
            String epr = UserParam.getUserNameOfLogin( thisLorratecApplication.getProperties("EPRLogin"));
        	if ( name != null 
        	  && name.equals( epr)
        	  && (pass == null || pass.isEmpty()) 
        	  && (pass == null || pass.isEmpty()))
        		pass = "epr";
            
            // Development autologin fills both fields only when both properties are non-empty;
            // resetLastSessionConnected empties them to stop this.
            if ( name == null || pass == null)
    		{
    			String s = thisLorratecApplication.getProperties("_dev.autologin.username");
    			String s2 = thisLorratecApplication.getProperties("_dev.autologin.password");
    			if ( s != null && !s.isEmpty() && s2 != null && !s2.isEmpty())
    			{
    				name = s;
    				pass = s2;		
    			}
    		}
    
    		// An empty SSO key leaves both name and pass null while useSSO stays true, so the
    		// dialog branch below logs the SSO failure and turns useSSO off.
    		if ( (name == null || pass == null)
    			&& thisLorratecApplication.isUserInteractive()
    			&& isSSOEnabled() )
    		{
    			name = SingleSignOn.getUserName();
    			LOGGER.info( "Try to log in with SSO (Single Sign on) for user:" + name);
    			pass = thisLorratecApplication.getProperties( "SSOKey");
    			if ( pass.isEmpty() )
    				pass = null;		
    				
    			if (pass == null)
    				name = null;
    			useSSO = true;
    		}
    
    		PassDialog pd = null;
    		// A non-interactive login, or the lorratecName account, falls back to the lorratecName
    		// identity with whatever password is set, and may pass a null pass on to
    		// ClientSession.
    		if ( name == null || pass == null)
    		{
    			if (	thisLorratecApplication.isUserInteractive() 
    				&&  (	name == null
    						|| !(name.equals(thisLorratecApplication.getProperties("lorratecName")) )
    						|| name.equals(epr) )
    			)
    			{
    				if ( useSSO )
    				{
    					LOGGER.info( "Impossible to log in with SSO (Single Sign on): no user name or no SSOKey defined");
    					useSSO = false;
    				}
    				
    				pd = new PassDialog( thisLorratecApplication.getReferenceFrame());
    				// Used by callers that must re-authenticate the same user, via
    				// setAllowReconnectionAsAnotherUser(false).
    				if (		!allowReconnectionAsAnotherUser.get()
    						&&	thisLorratecApplication.getCurrentUserInstance() != null	)
    					pd.forceUserName( thisLorratecApplication.getCurrentUserInstance().getLogin());

    	 	        // The server shown in the dialog is the partner profile, or the default server
    	 	        // when no partner is known; nothing is set when no profile is found.
    	 	        entityProfile ep = entityProfile.findProfile( (partnerName != null ? partnerName : thisLorratecApplication.getProperties("defaultServer")));
        	        
    	 	        if ( ep != null && ep.getName() != null )
        				   pd.setServer( ep.getName());

   			        pd.setUserName( name != null ? name : "");
				   
    				pd.setVisible( true);
    				// The dialog is shown before the password is read, so the earlier password is
    				// dropped and only the typed one is used.
    				pass = null;
    				
    				// Closing or cancelling the dialog aborts the whole connection; the
    				// LoginCancelException catch below rethrows it without trying other servers.
    				if ( !pd.finish || !pd.result )
    				{
    					throw new LoginCancelException();
    				}
    				
    				name = pd.getUserName();
    				pass = pd.getPassword();
    				
    				// Returns null rather than throwing, so callers such as makeConnection can end
    				// up with no session and no exception.
    				if ( pass == null)
    				{
    					thisLorratecApplication.setInfo(Language.translate( "Null passwords are not allowed"));
    					LOGGER.error("A null password was entered for name "+name);
    					return null;
    				}
    			}
    			else
    				name = thisLorratecApplication.getProperties("lorratecName");
    		}
    		
    		
    		// Fired after credentials are known but before any network call; the cancel check
    		// right after lets a cancel stop the attempt before the session is created.
    		eventProducer.fireEvent(LoginEvent.createHasLoginPwd(new Object(), name ));

    		if ( cancelMonitor.isCanceled() ) {
    			throw new InterruptedException();
    		}
    		
    		clientSession = new ClientSession(
    										  name,
    										  pass,
    										  server,
    										  port,
    										  partnerName,
    										  useSSO,
    										  privateKey,
    										  clientProfile,
    										  serverProfile );
    		// A dialog login flagged as a home user sets the session site to "home"; SSO and
    		// preset logins never do.
    		if (		pd!=null
    				&&	pd.finish	
    				&&	pd.result	
    				&& 	pd.isTmHomeUser() )
    			clientSession.setSite("home");
    		if ( !clientSession.openSession() )
    		{
 	        	LOGGER.error("Failed to open the session( name=[" + name + "], server = [" + server + "], port = [" + port + "], partnerName = [" + partnerName + "]");
 	        	setMainBrowserTitle(null);
 	        	thisLorratecApplication.setInfo(Language.translate("Connection failed"));
 	        	
 	        	// Thrown as a plain Exception, so it lands in the generic catch below and leads to
 	        	// a secondary server attempt when one is configured.
 	        	throw new Exception(clientSession.getErrorMessage().toString());
    		}
    		else
    		{
		      	// The open event is fired before the cancel check, so listeners may see a session
		      	// that is then abandoned by an InterruptedException.
		      	eventProducer.fireEvent(new SessionOpenEvent(clientSession));

     	        if ( cancelMonitor.isCanceled() ) {
        			throw new InterruptedException();
        		}
     	        
    			// Recorded only after a successful open, which drives the partner default and
    			// browser close on the next call.
    			lastSessionConnected = clientSession;
    			
	 	        setMainBrowserTitle(clientSession);
		      	thisLorratecApplication.setInfo(Language.translate("Currently connected"));

		      	if (thisLorratecApplication.getBooleanProperty( "upgrade", false ))
		      	{
		      		clientSession.upgrade(isFirstConnection);
		      		isFirstConnection = false;
		      	}
		      	thisLorratecApplication.setInfo(Language.translate("Loading user configuration"));
		      	// User data is loaded with the resolved name, which may be the lorratecName
		      	// account in the non-interactive case.
		      	clientSession.loadUserData( name);
	 	        thisLorratecApplication.setInfo(Language.translate("Configuration loaded"));		        	
	 	        
    			modifyUserDatabaseProperty();			        	
    		}		   
    		return clientSession;
        }
        catch (LoginCancelException e) {
        	throw e;
        }
        catch (ClientSessionManager.WrongPasswordException e) {
		    thisLorratecApplication.setInfo(Language.translate("Invalid login or password"));
 	        setMainBrowserTitle(null);
 	        
		    invalidUserDialog(name);
		    
		    PassDialog.resetLastTypedUserName();
		    
		    if (useSSO) {
		    	ClientSession session = tryWithoutSSO(server, port, partnerName,
						cancelMonitor);
		    	if (session != null) {
		    		return session;
		    	}
		    }
		    
		    throw e;
        }
        catch (ClientSession.InvalidUserException e) {
		    thisLorratecApplication.setInfo(Language.translate("Invalid login or password"));
 	        setMainBrowserTitle(null);
 	        
		    // A non-interactive or SSO login gets a retry without SSO instead of the dialog; for
		    // an interactive login without SSO the dialog is shown and the exception is rethrown.
		    if ( !useSSO && thisLorratecApplication.isUserInteractive() ) {
			    invalidUserDialog(name);
		    } else {
		    	ClientSession session = tryWithoutSSO(server, port, partnerName,
						cancelMonitor);
    		    if (session != null) {
    		    	return session;
    		    }
		    }
		    
		    PassDialog.resetLastTypedUserName();
        	
        	throw e;
        }
        catch (ClientSession.InactiveUserException e) {
        	
			thisLorratecApplication.setInfo(Language.translate("User account has been disabled"));
 	        setMainBrowserTitle(null);
 	        
			inactiveUserDialog(name);
			
			if (useSSO) {
		    	ClientSession session = tryWithoutSSO(server, port, partnerName,
						cancelMonitor);
		    	if (session != null) {
		    		return session;
		    	}
		    }
			
			throw e;
        }
        catch (ClientSession.TMHomeNotAllowedForUserException e )
		{
			thisLorratecApplication.setInfo(Language.translate("TM-Home not allowed for login"));
 	        setMainBrowserTitle(null);
 	        
			tmHomeNotAllowedForUserDialog( name);
			
			if (useSSO) {
		    	ClientSession session = tryWithoutSSO(server, port, partnerName,
						cancelMonitor);
		    	if (session != null) {
		    		return session;
		    	}
		    }
			
			throw e;
		}
        catch (Exception e) {
	        setMainBrowserTitle(null);
			
	        // For example, with "defaultServer" A and "secondaryServers" "B,C", failing on A tries
	        // B, failing on B tries C, and failing on C rethrows.
	        String nextServer = getNextServerName(partnerName);
	        if (nextServer == null) {
	        	throw e;
	        }
	        
        	LOGGER.error("Fail to connect to the server " + e.getMessage(), e );

        	if ( cancelMonitor.isCanceled() ) {
        		throw new InterruptedException();
        	}
        	
        	thisLorratecApplication.setInfo(Language.translate("Try to connect secondary server")+" "+nextServer);
        	LOGGER.info("connecting secondary server ["+nextServer+"]" );
        	// Turning SSO off also clears the application name, so the recursive call cannot reuse
        	// the SSO identity and falls back to the password dialog.
        	if (useSSO) {
	        	setIsSSOEnabled(false);
	        	name = null;
	        	pass = null;
        	}
        	ClientSession session = realizeConnection( name, pass, server, port, nextServer, privateKey, clientProfile, serverProfile, cancelMonitor);
        	LOGGER.info("secondary server ["+nextServer+"] connected" );
        	// A session reached through a secondary server is marked as a backup, which also adds
        	// a backup suffix to the browser title.
        	session.setBackup(true);
        	session.setBackupSessionExpirationTime();
        	
        	if ( cancelMonitor.isCanceled() ) {
        		throw new InterruptedException();
        	}
        	return session;
        }
	}

	/**
	 * Once turned off by a failed SSO attempt, nothing in this class sets it back to true, so
	 * later connections through this manager skip SSO.
	 */
	private boolean _isSSOEnabled = true;
	private boolean isSSOEnabled() {
		return _isSSOEnabled && isSSOConfigured();
	}
	
	private void setIsSSOEnabled(boolean enabled) {
		_isSSOEnabled = enabled;
		// Clearing the application name keeps realizeConnection from reusing the preset name on
		// the retry.
		if (!enabled) {
			thisLorratecApplication.setName(null);
		}
	}
	
	/**
	 * SSO is usable only when the "SSOKey" property is defined and non-empty and SingleSignOn
	 * reports a user name.
	 */
	private boolean isSSOConfigured() {
		String key = "SSOKey";
		return thisLorratecApplication.isPropertyDefined(key) && !thisLorratecApplication.getProperties(key).isEmpty()
				&& SingleSignOn.getUserName() != null;
	}

	/**
	 * Retries the same server and partner with null credentials after disabling SSO, so an
	 * interactive client is prompted for a password. The resulting session is marked as a backup.
	 */
	private ClientSession tryWithoutSSO(String server, int port,
			String partnerName, ICancelMonitor cancelMonitor) throws RemoteException,
			LoginCancelException, Exception {
		setIsSSOEnabled(false);
		
		ClientSession session = realizeConnection(null, null, server, port, partnerName, null, null, null, cancelMonitor);
		LOGGER.info("without SSO ["+server+"] connected" );
		session.setBackup(true);
		session.setBackupSessionExpirationTime();
		
		return session;
	}

	/**
	 * Builds the ordered list default server followed by the secondary servers, drops entries
	 * before the failing server and returns the one after it. Example: "secondaryServers" "B, A,
	 * C" with default A gives [A, B, C]; failing on B returns C, failing on C returns null. A null
	 * current server means the default.
	 */
	private String getNextServerName(String currentS) {
		
		if ( currentS == null )
		{
			currentS = thisLorratecApplication.getProperties( "defaultServer");
		}
		LOGGER.info("Secondary server needed : impossible to connect to ["+currentS+"]");
		
		String secondaryServersProperty = thisLorratecApplication.getProperties( "secondaryServers");
		String mainS = thisLorratecApplication.getProperties( "defaultServer").trim();
		
		List<String> serversList = new ArrayList<String>();
		for (String s : StringUtilities.getTokensList(secondaryServersProperty, ",", false))
		{
			serversList.add(s.trim());
		}
		// Puts the default server first even when it was listed among the secondaries; List.remove
		// drops only its first occurrence.
		serversList.remove(mainS);
		serversList.add(0, mainS);
	
		// The comparison ignores case; a failing server that is not in the list empties it, so
		// null is returned.
		while (!serversList.isEmpty() && !serversList.get(0).equalsIgnoreCase( currentS))
		{
			serversList.remove( 0 );
		}
		
		if ( serversList.size() < 2)
		{
			return null;
		}
		
		String nextServer = serversList.get( 1);
		
		return nextServer;
	}

	
	/**
	 * Decodes the client and server public keys, current and old, from the X.509 encodings stored
	 * in the profiles, and registers them with the two client private keys in the security
	 * toolbox. Key identifiers derive from the profile login and from server:port, with ".old"
	 * appended for the previous keys.
	 */
	void updateSecurityToolbox( 	String server, 
									int port,
									Key cPrKey,
									Key cPrKeyOld,
									profile serverProfile) throws Exception 
   {
		Key cPbKey = null;
		
		thisLorratecApplication.setInfo(Language.translate("Retrieving keys from client profile"));

		KeyIdentifier cPbKeyId 		= KeyIdentifier.buildClientPublicKeyId( thisLorratecApplication.getProfile().getLogin());
		KeyIdentifier cPrKeyId 		= KeyIdentifier.buildClientPrivateKeyId( thisLorratecApplication.getProfile().getLogin());		
		KeyIdentifier sPbKeyId 		= KeyIdentifier.buildServerPublicKeyId( server+":"+port);
		KeyIdentifier cPbKeyIdOld 	= KeyIdentifier.buildClientPublicKeyId( thisLorratecApplication.getProfile().getLogin() + ".old");
		KeyIdentifier cPrKeyIdOld 	= KeyIdentifier.buildClientPrivateKeyId( thisLorratecApplication.getProfile().getLogin() + ".old");
		KeyIdentifier sPbKeyIdOld 	= KeyIdentifier.buildServerPublicKeyId( server+":"+port + ".old");

		try
		{
			// A client public key that cannot be decoded stops the method, while a failure on the
			// server keys below is only logged and the method carries on.
			cPbKey = KeyFactory.getInstance( "RSA").generatePublic(
						new X509EncodedKeySpec(
					   		thisLorratecApplication.getProfile().getPublicKey()));
		}
		catch(Exception e)
		{
			LOGGER.error("Corrupted user keys: " + e.toString(),e);
			throw new Exception( "Corrupted user keys", e);
		}
		
		// The old client key is optional: a null encoding leaves it null and it is not registered
		// below.
		Key cPbKeyOld = null;
		try
		{
			byte[] oldCodedPublicKey = thisLorratecApplication.getProfile().getOldPublicKey();
			if ( oldCodedPublicKey != null)
			{
				cPbKeyOld = KeyFactory.getInstance( "RSA").generatePublic(
							new X509EncodedKeySpec( oldCodedPublicKey));				
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Corrupted user keys: " + e.toString(),e);
		 	throw new Exception( "Corrupted user keys", e);
		}		

        thisLorratecApplication.setInfo(Language.translate("Retrieving keys from client profile"));

        Key sPbKey = null;
		try
		{
		   sPbKey = KeyFactory.getInstance( "RSA").generatePublic(
		               new X509EncodedKeySpec(
		                   serverProfile.getPublicKey()));
		}
		catch(Exception e)
		{
   		   LOGGER.error("Corrupted server profile: " + e.toString(), e );
		}					

		Key sPbKeyOld = null;
		try
		{
			byte[] oldCodedServerKey = serverProfile.getOldPublicKey();
			if ( oldCodedServerKey != null)
			{
				sPbKeyOld = KeyFactory.getInstance( "RSA").generatePublic(
						new X509EncodedKeySpec(
								oldCodedServerKey));				
			}
		}
		catch(Exception e)
		{
   		   LOGGER.error("corrupted server profile: " + e.toString(), e );
		}
			
		thisLorratecApplication.setInfo(Language.translate("Adding keys to security toolbox"));

	try
        {
			SecurityToolboxManager.getToolbox().addKey(sPbKey, sPbKeyId);
			SecurityToolboxManager.getToolbox().addKey(cPbKey, cPbKeyId);
			SecurityToolboxManager.getToolbox().addKey(cPrKey, cPrKeyId);
 			
			if ( sPbKeyOld != null)
				SecurityToolboxManager.getToolbox().addKey(sPbKeyOld, sPbKeyIdOld);
			if ( cPbKeyOld != null)
				SecurityToolboxManager.getToolbox().addKey(cPbKeyOld, cPbKeyIdOld);
			// Unlike the old public keys, the old private key is added without a null check.
			SecurityToolboxManager.getToolbox().addKey(cPrKeyOld, cPrKeyIdOld);
		}
		catch( Exception e )
		{
		  LOGGER.error("Error in adding keys in security toolbox " + e.toString(), e);
		  throw new Exception( "ClientSessionManager.instantiateThisUser: error in adding the keys in the security Toolbox \n" + e.getMessage() , e );
		}
	   

	}

	/**
	 * Loaded key pairs keyed by name, password and EPR login as passed in. Nothing in this class
	 * removes entries, so each triple is read from disk only once.
	 */
	private Map<String, Vector<Key>> loadedPrivateKeysCache = new HashMap<String, Vector<Key>>();
	
	/**
	 * Returns two keys: the in-memory private key first when one was loaded, then the key read
	 * from the first disk path that yields one. Without an in-memory key the disk key fills both
	 * entries.
	 */
	public Vector<Key> loadClientPrivateKey( 	String name, 
									String pass,
									String epr)
		throws ClientSessionManager.WrongPasswordException,
			   NoSuchAlgorithmException, KeyException, FileNotFoundException,
			   InvalidKeySpecException
	{
		Vector<Key> result = new Vector<Key>();
		// Built before pass is replaced below, so the cache key reflects the caller's password.
		String privateKeysCacheKey = "["+name+"]["+pass+"]["+epr+"]";
		
		Vector<Key> cachedKey = loadedPrivateKeysCache.get( privateKeysCacheKey);
		if (cachedKey != null) {
			return cachedKey;
		}
		
		List<String> keyPaths = new ArrayList<String>();
		
		// The lorratecName account also searches memory and the entity key path, and always uses
		// its fixed key password instead of the one supplied.
		if 	(	name.compareTo( thisLorratecApplication.getProperties( "lorratecName")) == 0 )
		{
			keyPaths.add("memory");
			keyPaths.add( thisLorratecApplication.getProperties( "localBasePath"));					  
			keyPaths.add( thisLorratecApplication.getEntityPrivateKeyPath());
			keyPaths.add( thisLorratecApplication.getProperties( "secondaryPrivateKeyPath"));
			
			pass = "<ENTITY_KEY_PASSWORD>";
		 }
		 else
		 {
		   // The EPR user also searches the local base path and gets the password "epr" when none
		   // was given; other users search only the user and secondary paths.
		   if ( name.compareTo( epr) == 0 )
		   {
			   keyPaths.add( thisLorratecApplication.getProperties( "localBasePath"));					  
			   keyPaths.add( thisLorratecApplication.getUserPrivateKeyPath());
			   keyPaths.add(thisLorratecApplication.getProperties("secondaryPrivateKeyPath"));
			   if ( pass == null || pass.isEmpty())
				  pass = "epr";
		   }
		   else
		   {
			   keyPaths.add( thisLorratecApplication.getUserPrivateKeyPath());
			   keyPaths.add(thisLorratecApplication.getProperties("secondaryPrivateKeyPath"));
		   }
		   
		 }
		 
		 Key cPrKeyOld = null;
		 String pathOfTheKey = null;
		 
		 // Null or empty paths, such as unset properties, are skipped.
		 for ( String keyPath : keyPaths )
		 {
			 if(keyPath != null && !keyPath.isEmpty()) {
					try
				    {
					    Key key = null;
					    // the in-memory key is the current one; disk paths hold the old key
					    if("memory".equals( keyPath )) {
					    	// The in-memory key goes into the result directly and is not a
					    	// candidate for the old key.
					    	key = SecurityCodec.getPrivateKeyFromFile(keyPath, profile.getNickName(name), pass);
					    	result.addElement(key);
					    	key = null;
					    } else {
						    try {
						    	// An "Illegal key size" failure only skips this path; any other
						    	// EncryptionException is rethrown and turned into
						    	// WrongPasswordException below.
						    	key = SecurityCodec.getOldPrivateKeyFromFile(keyPath, profile.getNickName(name), pass);
						    } catch (EncryptionException e) {
						    	if (!e.toString().contains("Illegal key size")) {
						    		throw e;
						    	} else {
						    		LOGGER.warn("JRE doen't support 128 bits key size. Disk version of profile [" + name + "] may not be loaded.", e);
						    	}
						    }
					    }  
					    
					    if(key != null) {
					    	if(cPrKeyOld == null) {
					    		cPrKeyOld = key;
					    		pathOfTheKey = keyPath;
					    	} else {
					    		LOGGER.info("Found another private key for '"+name+"' in '"+keyPath+"'");
					    		if(!key.equals(cPrKeyOld)) {
					    			LOGGER.error("Duplicate (and different) private key path found in '"+pathOfTheKey+"' and '"+keyPath+"', using the first one");
					    		}
					    	}
					    }
				    }
					catch( IOException e )
					{
						PROFILE_KEYS_LOGGER.debug("Failed to open private key file :" + e.toString() + " in " + keyPath, e);
					}
					catch( EncryptionException e )
					{
						// A decryption failure on any path is treated as a wrong password and ends
						// the search.
						LOGGER.error("Failed to open private key file :" + keyPath,e);
						throw new ClientSessionManager.WrongPasswordException();
					}
			 }
		 }
		 
		 // Fails only when neither memory nor any disk path produced a key.
		 if ( cPrKeyOld == null && result.isEmpty())
		 {
			 throw new FileNotFoundException("ClientSessionManager.instantiateThisUser: cannot find the private key");
		 }

		 // With only an in-memory key the old entry is null, giving [memory, null]; with only a
		 // disk key, [disk, disk].
		 result.add(cPrKeyOld);
		 if(result.size() == 1) {
			 result.add(cPrKeyOld);
		 }
		 
		 loadedPrivateKeysCache.put(privateKeysCacheKey, result);
		 return result;
	}

	private void invalidUserDialog( String name)
	{
		LorratecDialog.dialog( 	Language.translate("Authentication error"),
								StringUtilities.formatMessage(Language.translate("Invalid user name ''{0}'', or the password is invalid or expired. Please check if your password needs to be renewed."),
															  new Object[]{ name }),
								Language.translate("OK"),
								null,
								thisLorratecApplication.getReferenceFrame(),
								LorratecDialog.ICON_ERROR );
	}
	
	private void inactiveUserDialog(String name) {
		LorratecDialog.dialog(Language.translate("Authentication error"),
				StringUtilities.formatMessage(Language.translate("User account ''{0}'' has been disabled"), new Object[]{name}),
						Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
	}
	
	private void tmHomeNotAllowedForUserDialog( String name )
	{
		LorratecDialog.dialog( 	Language.translate("Authentication error"),
								StringUtilities.formatMessage(
									Language.translate("TM-Home connection is not allowed for user")
									+ " ''{0}''\n"
									+ Language.translate("Please contact your sales representative if you wish to purchase a licence."),
									new Object[]{ name }),
								Language.translate("OK"),
								null,
								thisLorratecApplication.getReferenceFrame(),
								LorratecDialog.ICON_ERROR );
	}

	public void setSessionStarter( SessionStarter sessionStarter )
	{
		sess_starter = sessionStarter;
	}
	
	public SessionStarter getSessionStarter()
	{
		return sess_starter;
	}
	
	/**
	 * Algorithms are appended without checking identifiers, so the same identifier may be stored
	 * more than once.
	 */
	public void addSecurityAlgoForSession(SecurityAlgoForSession algoForSession)
	{
		if ( securityAlgoBox == null )
			securityAlgoBox = new Vector();
		securityAlgoBox.addElement(algoForSession);
	}


	/**
	 * Returns the first algorithm whose identifier compares equal, or null after logging when none
	 * matches or none was ever added.
	 */
	public SecurityAlgoForSession getSecurityAlgoForSession(String identifier)
	{
	   if ( securityAlgoBox == null )
	   {
		  LOGGER.error("Message.getSecurityAlgoForSession: error accessing getSecurityAlgoForSession");
		  return null;
	   }
	   
	   for ( int i=0; i < securityAlgoBox.size(); i++)
	   {
		  if (((SecurityAlgoForSession)securityAlgoBox.elementAt(i)).getIdentifier().compareTo(identifier)==0)
			 return (SecurityAlgoForSession)securityAlgoBox.elementAt(i);
	   }
	   LOGGER.error("Message.getSecurityAlgoForSession : impossible to find " + identifier, identifier);
	   return null;
	}
	
	/**
	 * Removes algorithms whose identifier compares equal.
	 */
	public void removeSecurityAlgoForSession(String identifier)
	{
	   for ( int i=0; i < securityAlgoBox.size(); i++)
	   {
		  if (((SecurityAlgoForSession)securityAlgoBox.elementAt(i)).getIdentifier().compareTo(identifier)==0)
			 securityAlgoBox.removeElementAt(i);
	   }
	}
	
	/**
	 * Only a client entity with a reference browser gets a title; a "globalName" that BasicEntity
	 * rejects leaves the title unchanged.
	 */
	private void setMainBrowserTitle( ClientSession session)
	{
        try
        {
            if ( !BasicEntity.isAClientEntity( thisLorratecApplication.getProperties( "globalName")))
            	return;
        }
        catch( IllegalArgumentException e)
        {
        	return;
        }
        
	  	if ( ViewerManager.getReferenceBrowser() == null )
  		   return;

  		// A null session clears the title, which the failure paths of realizeConnection rely on.
  		if ( session == null)
  		{
  			ViewerManager.getReferenceBrowser().setTitleValues(null,"", null);
  			return;
  		}
	  
  		// Example: application name "bob" on server "S2" as a backup gives 'bob' connected to 'S2'
  		// (BACKUP SERVER), before translation.
  		boolean isBackup = session != null && session.isBackup();
  		String connectionString =
  				"'" + thisLorratecApplication.getName() + "' " + Language.translate( "connected to" ) + " '" + session.getServerName() + "'"
  				+ ( isBackup ? " (" + Language.translate( "backup server").toUpperCase() + ") " : "");
  		ViewerManager.getReferenceBrowser().setTitleValues( null, connectionString , null );
	}
    
    /**
     * Also empties the development autologin properties, so the next realizeConnection cannot log
     * in automatically with them.
     */
    public void resetLastSessionConnected()
    {
	    lastSessionConnected = null;
        thisLorratecApplication.setProperty("_dev.autologin.username", "");
        thisLorratecApplication.setProperty("_dev.autologin.password", "");
    }
    
    public void setLastSessionConnected( ClientSession cs)
    {
    	lastSessionConnected = cs;
    }
    
    /**
     * Works on ClientSessionManager's current session, not on this manager's field.
     */
    public boolean currentUserIsAdminOrHasRole( String roleUID )
    {
    	ClientSession currentSession = ClientSessionManager.getCurrentSession();
    	if ( currentSession == null)
    	{
    		return false;
    	}
    	
    	// When a user instance exists, the answer depends only on its roles, and the admin flag is
    	// not consulted.
    	if ( currentSession.getUserInstance() != null )
    	{
  			return currentSession.getUserInstance().hasRoleId(roleUID);
    	}
    	
    	// The admin flag may be null, which counts as not admin.
    	Boolean isAdmin = currentSession.isUserAdmin();
    	if ( isAdmin != null && isAdmin.equals(Boolean.TRUE))
    	{
    		return true;
    	}
    	
    	if ( currentSession.getUserInstance() != null && currentSession.getUserInstance().hasRoleId(roleUID))
    	{
    		return true;
    	}
    	
    	return false;
    }

	/**
	 * Returns the previous value so a caller can restore it afterwards; the setting applies only
	 * to the calling thread.
	 */
	public boolean setAllowReconnectionAsAnotherUser( boolean newValue )
	{
		boolean current = allowReconnectionAsAnotherUser.get();
		allowReconnectionAsAnotherUser.set(newValue);
		return current;
	}
	
	/**
	 * Runs only on a client whose "userDatabaseProperty" is still empty, so the file is copied
	 * into it once. The property is then saved and the user manager reloads its data.
	 */
	private void modifyUserDatabaseProperty() { 
		if (thisLorratecApplication.isCurrentInstanceAClient()
				&& thisLorratecApplication.getProperties("userDatabaseProperty", "").equals("")){
			try {
				// A missing or unreadable "localUserDB" file is logged and leaves the property
				// empty, so the copy is attempted again after the next successful login.
				String content = FileUtils.readFileToString(new File(thisLorratecApplication.getProperties("localUserDB")));
		        thisLorratecApplication.setProperty("userDatabaseProperty", content);
		        thisLorratecApplication.saveThisUserParameter(null, "userDatabaseProperty");
		        userManager.getDefaultInstance().loadData();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
        }
	}
}
