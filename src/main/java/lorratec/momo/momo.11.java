package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.QueryIdInfo;
import lorratec.entity.tmr.QueryIdStoreClient;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.KeySessionException;
import lorratec.net.Message;
import lorratec.service.interfaces.AuthenticateUserReplyMessage;
import lorratec.service.interfaces.AuthenticateUserRequestMessage;
import lorratec.service.interfaces.CancelMailboxSummaryCommandMessage;
import lorratec.service.interfaces.ComputeMammoFieldsMessage;
import lorratec.service.interfaces.GetAdditionalInfoMessage;
import lorratec.service.interfaces.GetModalitiesInStudyMessage;
import lorratec.service.interfaces.GetModalitiesInStudyV2Message;
import lorratec.service.interfaces.InsertInAccessLogTableMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.PingMessage;
import lorratec.service.interfaces.QueryUrlBackupMessage;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;
import lorratec.service.interfaces.RetrieveUserGroupsMessage;
import lorratec.service.interfaces.SendWorklistMessage;
import lorratec.service.interfaces.StorageCommitmentQueryMessage;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.worklist.WorklistData;

public class momo {
	static final private Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private MomoRMI mRmi;
  	private ClientSession	thisSession;
	// session data related
	private boolean errorInConnection = false;
	   
	public static class momoInvalidAddressException extends momoNonRetryableException {
    	private List invalidAddresses; 
    	public momoInvalidAddressException(List invalidAddresses) {
    		this.invalidAddresses = invalidAddresses;
    	}
    	
    	public String getMessage(){
    	    return Language.translate("Invalid address") + " : " + StringUtilities.concatenateStrings(invalidAddresses, ", ");
    	} 
    }	

	/**
	 * retrieves the modalities present in a study
	 * @param studyIdentifier the study's identifier.
	 * @return the modalities, or null on error
	 * @throws Exception 
	 */
	public String[] getModalitiesInStudy(ElMM.StudyIdentifier studyIdentifier) throws Exception {
		
				
		// check the session
		if(thisSession == null) {
			createSession();
			if(thisSession == null)
				return null;
		}
		
		// build and send the message
		Message answer = null;
		try {
		    answer = mRmi.execute(new GetModalitiesInStudyV2Message(thisSession.getSessionIdentifier(), studyIdentifier));
                    // Only a null reply triggers the older message, and that message carries just
                    // the study instance UID, not the full identifier.
                    if( answer == null ){
                        // no reply to the V2 message: fall back to the older one
                        answer = mRmi.execute(new GetModalitiesInStudyMessage(thisSession.getSessionIdentifier(), studyIdentifier.getStudyInstanceUid()));
                    }
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
			// Marks the connection as failed, drops mRmi and closes before rethrowing, so the
			// caller sees isConnectionError() as true once the exception reaches it.
			onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage());
			// A timeout wrapped in a RemoteException is unwrapped and rethrown as
			// SocketTimeoutException, so callers see one timeout type whichever way it arrived.
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
		    onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage(), e);
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error("error in forward document "+e.getMessage(), e);
			return null;
		}
		
		// analyse server reply
		if (answer.first() instanceof ErrorMessage) {
			LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return null;
		}
		if (answer.first() instanceof String[])
			return (String[])answer.first();
		return null;
	}

	/**
	 * After this runs mRmi is null, and every later call that uses mRmi directly fails until a new
	 * connection sets it again.
	 */
	private void onSocketTimeout() {
		this.errorInConnection = true;
    mRmi = null;
    close();
    
	}

	/**
	 * @return true if a connection error occurred
	 */
	public boolean isConnectionError() {
	    return errorInConnection;
	}

  /**
   * 
   * @param fieldsToCheckOnRemoteServer
   * @param mustExist
   * @param testFilePresence 
   * @return the fieldsToCheckOnRemoteServer updated (with presence/absence fields)
   * @throws Exception
   */
  public Vector performStorageCommitmentCheck(Vector< couple > fieldsToCheckOnRemoteServer, boolean mustExist, boolean testFilePresence) throws Exception {
    // Same session rule as getModalitiesInStudy: one creation attempt, then null.
    if(thisSession == null) {
      createSession();
      if(thisSession == null)
        return null;
    }
    
    StorageCommitmentQueryMessage message = new StorageCommitmentQueryMessage(thisSession.getSessionIdentifier(), fieldsToCheckOnRemoteServer, mustExist, testFilePresence);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (SocketTimeoutException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
      throw e;
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a remote error. "+e.getMessage(), e);
      if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) {
        onSocketTimeout();
        throw (SocketTimeoutException)e.getCause();
      }
      throw e;
    }
    catch (momoInvalidAddressException e) {
      LOGGER.error("invalid addresses. "+e.getMessage(), e);
      throw e;
    }
    catch (Throwable e) {
      LOGGER.error("error in forward document "+e.getMessage(), e);
      return null;
    }
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      return null;
    }
    // Only a Vector reply is returned; any other type yields null, not the input vector.
    if (answer.first() instanceof Vector)
      return (Vector)answer.first();
    return null;
  }
  
  public List<couple> queryUrlBackup(List<String> listOfElIds, String urlPattern) throws Exception {
    if(thisSession == null) {
      createSession();
      if(thisSession == null)
        return null;
    }
    
    QueryUrlBackupMessage message = new QueryUrlBackupMessage(thisSession.getSessionIdentifier(), listOfElIds, urlPattern);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (SocketTimeoutException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
      throw e;
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a remote error. "+e.getMessage(), e);
      if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) {
        onSocketTimeout();
        throw (SocketTimeoutException)e.getCause();
      }
      throw e;
    }
    catch (momoInvalidAddressException e) {
      LOGGER.error("invalid addresses. "+e.toString());
      throw e;
    }
    catch (Throwable e) {
      LOGGER.error("listOfElIds = " + listOfElIds, e);
      return null;
    }
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      return null;
    }
    // The list is returned unchecked as List<couple>; element types are not verified.
    if (answer.first() instanceof List)
      return (List)answer.first();
    return null;    
  }
  
  /**
   * 
   * @param message
   * @return the remote server answer
   * @throws Exception
   */
  public Message sendMessage(Object message) throws Exception
  {
    // The thread name is only matched for "awt" in lower case, so any thread whose name contains
    // it in any case triggers the warning; the three exempted message types may run there.
    if(    Thread.currentThread().getName().toLowerCase().contains("awt") 
        && !(message instanceof ComputeMammoFieldsMessage) // this one can go into AWTThread
        && !(message instanceof RetrieveCommunitySendStatusMessage)
        && !(message instanceof RetrieveUserGroupsMessage ) ) {
      // Only a warning with a stack trace is logged here; the message is still sent on the calling
      // thread.
      LOGGER.warn("", new Exception("NETWORK COM IN AWT THREAD ("+Thread.currentThread().getName()+") !!"));
    }
    
    // let's set the session in the message
    if( message instanceof Message ) {
      ((Message)message).setSession(thisSession.getSessionIdentifier());
    }

    try {
      Message answer = mRmi.execute(message);
      return answer;
    }
    catch( IllegalArgumentException kse ) {
      // Only an IllegalArgumentException caused by a KeySessionException resets the session; every
      // other IllegalArgumentException is rethrown unchanged.
      if( kse.getCause() != null && kse.getCause() instanceof KeySessionException ) {
        // the session key is invalid: reset this session
        thisSession.resetConnection();
        LOGGER.info("The session key ({}) used to send the message is invalid and will be deleted.", ((KeySessionException)kse.getCause()).getCurrentSession());        
      }
      throw kse;
    }
  }
  
  /*** 
   * retrieves additional information for the doc's elements
   * @param doc a doc
   * @param infosRequested the requested information
   * @return the information found, or null on error
   * @throws Exception 
   **/
	public Hashtable<String,Hashtable<String,Object>> getAdditionalInfo (DocMM doc, Vector<String> infosRequested) throws Exception {

		if(thisSession == null) {
			createSession();
			if(thisSession == null)
				return null;
		}
		// build and send the message
		GetAdditionalInfoMessage message = new GetAdditionalInfoMessage(thisSession.getSessionIdentifier(), doc.getAllElementIDs(), infosRequested);
		Message answer = null;
		try {
			answer = mRmi.execute(message);
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
			onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage());
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
			  onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage());
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error(" infos requested = "+infosRequested+", for doc = "+doc, e);
			return null;
		}
		if (answer.first() instanceof ErrorMessage) {
			LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return null;
		}
		// The nested generic types are not checked; any Hashtable reply is returned as is.
		if (answer.first() instanceof Hashtable)
			return (Hashtable)answer.first();
		return null;
	}

	/**
   * sends a worklist file
   * @param worklistData a worklist data structure
   * @throws Exception 
   **/
	public boolean sendWorklist(WorklistData worklistData) throws Exception {

		// Returns false rather than null when no session can be created.
		if(thisSession == null) {
			createSession();
			if (thisSession == null)
				return false;
		}
		
		// build and send the message
		SendWorklistMessage message = new SendWorklistMessage(thisSession.getSessionIdentifier(),worklistData);
		Message answer = null;
		try {
			answer = mRmi.execute(message);
			// This is logged as soon as execute returns, before the reply is checked for an
			// ErrorMessage.
			LOGGER.info("correct transmission to ["+thisSession.getServerLogin()+"] of worklist "+worklistData.getFileName());
		}
		catch (SocketTimeoutException e) {
			LOGGER.error("there's been a network error. "+e.getMessage(), e);
      onSocketTimeout();
			throw e;
		}
		catch (RemoteException e) {
		  LOGGER.error("there's been a remote error. "+e.getMessage(), e);
			if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) { 
        onSocketTimeout();
				throw (SocketTimeoutException)e.getCause();
			} 
			throw e;
		}
		catch (momoInvalidAddressException e) {
			LOGGER.error("invalid addresses. "+e.getMessage(), e);
			throw e;
		}
		catch (Throwable e) {
			LOGGER.error(" worklist = "+worklistData.getFileName(), e);
			return false;
		}
		if (answer.first() instanceof ErrorMessage) {
		  LOGGER.error(((ErrorMessage)answer.first()).getMessage());
			return false;
		}
		// Any reply that is not an ErrorMessage counts as success, whatever its type.
		return true;
	}
	
  public AuthenticateUserReplyMessage authenticateUser(String login, String password) throws Exception
  {
    // The message is built before the null check, so thisSession must be non-null here; a null
    // login returns null without a remote call.
    AuthenticateUserRequestMessage msg = new AuthenticateUserRequestMessage(thisSession.getSessionIdentifier(), login, password);
    if( msg.getLogin() == null ){
      LOGGER.error("momo.authenticateUser: the user login is null");
      return null;
    }
    // The reply is cast directly, so a reply of another type throws ClassCastException.
    return (AuthenticateUserReplyMessage)mRmi.execute(msg);
  }

  public void sendVipAccessJustification(String justification, Integer elI, String patientName, String elIDescription, String tmUserAddress, String ownerName) throws Exception {
    VipAccessJustificationMessage message = new VipAccessJustificationMessage(thisSession.getSessionIdentifier(), justification, elI, patientName, elIDescription, tmUserAddress, ownerName);
    Message answer = null;
    try {
      answer = mRmi.execute(message);
    }
    catch (RemoteException e) {
      LOGGER.error("there's been a network error. "+e.getMessage(), e);
      throw e;
    }
    catch (Exception e) {
      LOGGER.error("momo.getLabelList: there's been an internal error. "+e.getMessage(), e);
      throw e;
    }
    // An ErrorMessage reply is only logged; the method still returns normally.
    if (answer.first() instanceof ErrorMessage) {
      LOGGER.error(((ErrorMessage)answer.first()).getMessage());
    }
  }

  public void logIntoAccessLogTable(String comment) {
    InsertInAccessLogTableMessage message = new InsertInAccessLogTableMessage(thisSession.getSessionIdentifier(), comment);
    try{
      Message answer = mRmi.execute(message);
      // Failures are logged and never thrown, so a failed access-log write never interrupts the
      // caller.
      if (answer != null && answer.first() instanceof ErrorMessage) {
        LOGGER.error(((ErrorMessage)answer.first()).getMessage());
      }
    }
    catch(Exception e) {
      LOGGER.error("Problem while logging into AccessLog table", e);
    }  
  }

  private final RemoteSearchServersClientList remoteSearchServersList;

  public RemoteSearchServersClientList getRemoteSearchServersList() {
    return remoteSearchServersList;
  }

  
  public String toString()
  {
    if (thisSession != null) {
      return "Momo connected to "+this.thisSession;
    }
    return "Momo not connected";
  }

  // cancels the given query, or all stored queries if queryIdInfo is null
  public void cancelMailboxSummaryCommand(QueryIdInfo queryIdInfo) throws Exception
  {
    if(thisSession == null) {
      createSession();
      if( thisSession == null)
        return;
    }
    
    // The ping runs first so that a dead connection can leave mRmi null, which is checked next.
    pingConnection();

    if (mRmi == null) {
      throw new LorratecDBException();
    }
    
    try {
      List<QueryIdInfo> infos = null;      
      if (queryIdInfo != null) {
        infos = new ArrayList(); 
        infos.add(queryIdInfo);
      }
      else {
        // With a null argument, every query held by QueryIdStoreClient is cancelled, one message
        // per query.
        infos = QueryIdStoreClient.getInstance().getQueryInfos();
      }
      for (QueryIdInfo info : infos) {
        LOGGER.info("cancelling " + info);
        Message message = new CancelMailboxSummaryCommandMessage(thisSession.getSessionIdentifier(), info.getQueryId(), info.getServer());
        message.setSecurityLevel(7);
        // Replies are ignored; the first failing cancel stops the loop, and the remaining queries
        // are not cancelled.
        mRmi.execute(message);        
      }
    }
    catch (Exception e) {
      LOGGER.error("there's been a network error : getmailbox."+e.getMessage(), e);
      // Any failure, network or not, surfaces as a LorratecDBException without the original cause.
      throw new LorratecDBException();
    }
  }
  
  /**
   * 
   * @return null if can't determine if it's up or down
   * @return false if it's down
   * @return true if it's up !
   */
  public Boolean isConnectionAvailable()
  {
    Object answer = null;
    try {
      answer = mRmi.execute(new PingMessage(thisSession.getSessionIdentifier()));
      // A null reply means the state is unknown; any exception, including one from a null mRmi or
      // session, counts as down.
      if (answer == null) {
        return null;
      }
    }
    catch(Exception e)
    {
      LOGGER.error("momo.isConnectionAvailable: Error in PingMessage: "+e.getMessage(), e);
      return false;
    }
    return true;
  }
  
}
