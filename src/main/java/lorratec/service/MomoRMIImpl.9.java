package lorratec.service;
import com.lorratec.log.factory.LoggerFactory;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import org.slf4j.Logger;
import lorratec.db.BackupQueueElement;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.db.externalaccesscode.dao.ExternalAccessCodeDAO;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.dailyactions.PatientModificationsDailyAction;
import lorratec.entity.tms.report.ReportStatusUpdater;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateElementInfo;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.patientModifications.PatientModifObject;
import lorratec.profile.profile;
import lorratec.service.interfaces.AddReportStatusListener;
import lorratec.service.interfaces.BackupElementMessage;
import lorratec.service.interfaces.CheckAndUpdateReportStatusMessage;
import lorratec.service.interfaces.CheckIfReportStatusUpdatableMessage;
import lorratec.service.interfaces.CheckUpdateReportResultMessage;
import lorratec.service.interfaces.CreatePMOMessage;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.GetMailboxMessage;
import lorratec.service.interfaces.GetThumbnailMessage;
import lorratec.service.interfaces.IReportStatusListener;
import lorratec.service.interfaces.LinkElementsMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.RemoteSearchRequestMessage;
import lorratec.service.interfaces.SendPMOMessage;
import lorratec.service.interfaces.UpdateElementMessage;
import lorratec.service.interfaces.UpdateElementStatusMessage;
import lorratec.service.interfaces.UpdateExternalAccessCodeMessage;
import lorratec.service.interfaces.UpdateReportStatusMessage;
import lorratec.util.Operation;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {
    /**
     * Fetches thumbnail bytes for the requested doc ids, relaying the whole request to the owning
     * server when it is not this one. Failures for a single url are logged and that icon is left
     * out rather than failing the whole reply.
     */
    private Message getThumbnails(GetThumbnailMessage msg) throws RemoteException {
    	String server = msg.getServer();
		Message message = new Message(this.sessionIdentifier);
		message.setSecurityLevel(7);
    	if (!isLocalServer(server)) {
    		try {
    			boolean retried = false;
    			while (true) {
    				momo m = getRemoteServerMomo(server);
    				// The request carries the remote server's session so it is accepted there; the
    				// answer is switched back to this session before returning.
    				msg.setSession(m.getClientSession().getSessionIdentifier());
    				try {
    					Message answer = m.sendMessage(msg);
   					    answer.setSession(sessionIdentifier); 
	    				return answer;
    				} catch (RemoteException e) {
    					if (!retried) {
    						retried = true;
    						restartRemoteServerMomo(server);
    					} else throw e;
    					LOGGER.error(e.getMessage(), e);
    				}
    			}
    		} catch (Exception e) {
    			LOGGER.error(e.getMessage(), e);
    			message.put(new ErrorMessage("Error in MomoRMIimpl.getThumbnails(): " + e.toString()));
    			message.setSecurityLevel(4);
	   	    	return message;
    		}
    	}
    	if (mLorratecSQL == null) {
	    	message.put(new ErrorMessage("Server has lost connection to database"));
	    	return message;
    	}
    	Vector urls = null;
    	try {
    		// The vector alternates id and url, so the loop below steps by 2 and reads the url at
    		// i+1 and the id at i.
    		urls = mLorratecSQL.getIconUrls(msg.getDocIds()); // pairs of elements: the id and the url path
    		if (urls == null) {
    			message.put(new ErrorMessage("Impossible to get thumbnails"));
    			return message;
    		}
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			// Clearing lastRefreshDate on NoDBconnectionException is repeated in every DB-loss
			// handler of this class.
			lastRefreshDate = null;
	    	message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
	    	return message;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
    		message.put(new ErrorMessage("Impossible to get thumbnails: error message = [" + e.toString() + "]"));
	    	return message;
		}
		int nbThumbs = 0;
		String filesNotFound = "";
		// An empty or null url means the element has no icon; it is skipped without being counted
		// or reported as missing.
		for (int i=0; (urls != null) && (i<urls.size()); i+=2) {
			String url = (String) urls.elementAt(i+1);
			if ((url == null) || url.isEmpty())
				continue;
			try {
				byte[] icon = Storage.getIcon(url);
				if (icon != null)  {
					message.put(urls.elementAt(i)); // id
					message.put(icon); // byte[]
					nbThumbs++;
				}
			} catch (FileNotFoundException e) {
				LOGGER.error(e.getMessage(), e);
				filesNotFound += url + ",";
			} catch (Exception e) {
				LOGGER.error(url + " : " + e.getMessage(), e);
			}
		}
		if (!filesNotFound.isEmpty())
			LOGGER.error("Warning: MomoRMIImpl.getThumbnails: impossible to find the following urls: " + filesNotFound);
		// Reply layout is [count, id1, icon1, id2, icon2, ...]; the count is inserted at index 0
		// after the loop because skipped or unreadable urls make it unknown up front. Example: 3
		// ids where one url is empty gives count 2 followed by 4 entries.
		message.insertAt(nbThumbs, 0); // to know how many icons arrive
		return message;
    }

    private Message getBackupPaths() throws RemoteException {
		Message message = new Message(sessionIdentifier);
		message.setSecurityLevel(6);
		message.put(Storage.getInstance().getUniqueBackupPaths());
		return message;
    }

    /**
     * Each element is written to disk before it is queued, so the queue never holds an element
     * whose file was not saved. The first failure stops the loop; elements already queued stay
     * queued and the reply holds only the error.
     */
    private Message backupElements(BackupElementMessage msg) throws RemoteException {
		Message message = new Message(sessionIdentifier);
		message.setSecurityLevel(6);
		BackupQueueElement bqe = null;
		try {
			Vector bqes = msg.getBackupQueueElements();
			for (int i=0; i<bqes.size(); i++) {
				bqe = (BackupQueueElement)bqes.elementAt(i);
				bqe.saveToDisk();
				DBmaintenance.getInstance().backupElement(bqe); // queue this element for backup
	    	}
			// A null entry is the success marker the caller checks for.
			message.put(null); // means OK
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			message.put(new ErrorMessage(e.toString()));
		}
		return message;
    }

    /**
     * Runs a mailbox search on a configured remote search server as the mapped remote user, after
     * adding the connection's search restriction to the request.
     */
    private Message getRemoteMailbox(RemoteSearchRequestMessage requestMessage) throws RemoteException {
   	    Message message = new Message(sessionIdentifier);
   	    
   	    if (mLorratecSQL == null) {
   	    	message.put(new ErrorMessage("Server has lost connection to database"));
   	    	return message;
       	}
    
	    TmRequest request = requestMessage.getTmRequest();
       	String remoteServer = requestMessage.getSearchServer();
       	String queryId = requestMessage.getQueryId();
       	UserIdentification userIdentification = requestMessage.getUserIdentification();
       	
       	if (RemoteServersList.getInstance().getRemoteSearchServer(remoteServer) == null) {
   	    	message.put(new ErrorMessage("Remote search server is not defined : " + remoteServer));
   	    	return message;
       	}
      
      	Object searchRestriction = currentConnection.getUserProperty("search.restriction");
      	
      	// The restriction is added to the caller's request object itself, so it is also present in
      	// any later use of that request.
      	if (searchRestriction != null)
      		request.addCriteria((TmRequestCriteria)searchRestriction); 
      	
   	    try {
   	        UserIdentification remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, remoteServer);
  			boolean retried = false;
   	        while (true) {
      	        momo m = getRemoteServerMomo(remoteServer);
       	    	try {
			        Vector result = m.getMailbox(remoteUser, request, true, null, queryId);
			        message.put(result);
			        return message;
	   	        } catch (CancellationException e) {
	   	        	LOGGER.error(e.getMessage(), e);
	   	        	message = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_QUERY_CANCELLED, e.toString());
	   	        	message.put("");
	   	        	return message;
				} catch (Exception e) {
	   	    		if (!retried) {
	   	    			retried = true;
	   	    			restartRemoteServerMomo(remoteServer);
	   	    		} else throw e;
	   				LOGGER.error(e.getMessage(), e);
	   	    	}
	   	    }
       	} catch (Exception e) {
       		LOGGER.error("Failed to contact remote search server : " + e.getMessage(), e);
       		message.put(new ErrorMessage("Failed to contact remote search server " + remoteServer));
       		return message;
       }
    }
   	      
   	/**
   	 * A null server name counts as local, as does this application's own name compared ignoring
   	 * case.
   	 */
   	public static boolean isLocalServer(String server) {
   		return (server == null) 
   			   || server.equalsIgnoreCase(thisLorratecApplication.getLorratecName()); // local server
	}
   	
   	// input: id, optional server
   	// output: server: 0-n docIds
   	private HashMap<String, List<String>> classifyDmIdentificationList(DmIdentificationList ids) {
   		HashMap<String, List<String>> docIdsPerServer = new HashMap<String, List<String>>();
   		for (int k=0; k<ids.size(); k++) {
   			String docId = ids.elementAt(k).getDocId();
   			String server = ids.elementAt(k).getServer();
   			if (isLocalServer(server))
   				server = "";
   			List<String> serverDocIds = docIdsPerServer.get(server);
   			if (serverDocIds == null) {
   				serverDocIds = new ArrayList<String>();
   				docIdsPerServer.put(server, serverDocIds);
   			}
   			serverDocIds.add(docId);
   		}
   		return docIdsPerServer;
   	}

   	public momo getRemoteServerMomo(String server) throws Exception {
   		return momoWallet.getRemoteServerMomo(server);	
   	}

   	public momo restartRemoteServerMomo(String server) throws Exception {
   		return momoWallet.restartRemoteServerMomo(server);
   	}

    private Message getRemoteSearchServers() throws RemoteException {
    	Vector servers = RemoteServersList.getInstance().getRemoteSearchServers();
        Vector result = VectorUtilities.transform(servers, new Operation() {
        	@Override
        	public Object perform(Object object) {
        		return RemoteSearchServerInfo.createFromProfile(((RemoteServer)object).getLorratecName());
        	}
        });

       	Message message = new Message(sessionIdentifier);
        message.put(result);
   	    return message;
    }
    
    /**
     * Elements still waiting in the routing queue take precedence over the database copy, so a
     * just-received element is found before it is stored. Returns null when neither source is
     * available.
     */
    private DocMM getStoredDm(String id) throws LorratecDBException, NoDBconnectionException {
    	// first check the elements waiting to be stored
    	dm toBeStoredDm = routingDm.getDefaultRoutingDm().getDmToBeStored(id);
		if (toBeStoredDm != null)
			return toBeStoredDm;
	   	if (mLorratecSQL == null)
	   		return null;
    	return mLorratecSQL.getDocHeaders(id, UserIdentification.getAdminUserIdentification(), false, true);
    }

    private Message addReportStatusListener(AddReportStatusListener message) {
    	// Only the most recent listener is kept in this field, while every listener is added to
    	// the shared list.
    	thisReportStatusListener = message.getListener();
    	getReportStatusListenerList().addListener(message.getListener());
    	return null;
    }
    
    private Message linkElements(LinkElementsMessage msg) throws RemoteException {
    	LinkElementsInfo info = msg.getInfo();
    	boolean fromTmr = msg.getFromTmr();
    	LOGGER.info("momoRmi.linkElements : " + info);
        Message answer = new Message(sessionIdentifier);
		routingDm.getDefaultRoutingDm().linkElements(info, true);
		// Linking is always done with true; a request coming from the TMR is also applied a second
		// time with false.
		if (fromTmr)
			routingDm.getDefaultRoutingDm().linkElements(info, false);
    	return answer;
    }

    private Message sendPMO(SendPMOMessage msg) throws RemoteException {
    	Message answer = new Message(sessionIdentifier);
    	
    	PatientModifObject pmo = msg.getPatientModifObject();
		// The modification is marked as relayed from this connection's key name before it is used
		// locally.
		pmo.setSource(PatientModifObject.Source.RELAYED, currentConnection.getKeyName());
		routingDm.getDefaultRoutingDm().usePatientModifLocally(pmo);

	   	return answer;
    }
    
    private Message createPMO(CreatePMOMessage msg) throws RemoteException {
    	Message answer = new Message(sessionIdentifier);

    	PatientModifObject pmo = msg.getPatientModifObject();
    	
		pmo.setSource(PatientModifObject.Source.MANUAL); // manual modification
		pmo.setUserInstance(getConnectionInfo().getUserInstance());

	    // Add this modif in memory
		Vector pmos = new Vector();
		pmos.addElement(pmo);
		// The modification is applied in memory before it is written to the access table, so it
		// stays applied even when that DB write fails. Only loss of the DB connection is reported
		// back; other DB errors are just logged.
		PatientModificationsDailyAction.applyNewPMOs(pmos); // immediate application
		
		// Add it in DB
	   	if (mLorratecSQL != null)
	        try {
	       		mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "PATIENT_MODIF", pmo.toString());
	       	} catch (NoDBconnectionException e) {
	   			LOGGER.error(e.getMessage(), e);
	   			answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
	   			return answer;
	       	} catch (Throwable e) {
				LOGGER.error("(updateAccessTable): pmo = [" + pmo + "] : " + e.getMessage(), e);
	        }
    	
    	return answer;
    }
    
    private Message checkIfReportStatusUpdatable(CheckIfReportStatusUpdatableMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException {
    	UpdateReportStatusInfo info = msg.getInfo();
    	LOGGER.info("momoRmi.checkIfReportStatusUpdatable : " + info);
        Message answer = new Message(sessionIdentifier);

        try {
        	// No null check on mLorratecSQL here, unlike the other DB paths.
        	mLorratecSQL.checkIfReportStatusUpdatable(info);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

    	return answer;
    }

    private Message updateReportStatus(UpdateReportStatusMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
        Message answer = new Message(sessionIdentifier);

        try {
	    	// Only a checked update from the TMR to status 3 goes through the check-before-update
	    	// path; every other request updates the status directly.
	    	if (msg.getFromTmr() 
	    			&&  (msg instanceof CheckAndUpdateReportStatusMessage)
	    			&&  (msg.getInfo().getStatus() == 3)) {
	    		answer = checkAndUpdateReportStatusMessage((CheckAndUpdateReportStatusMessage) msg);
	    	}
	    	else
	    		ReportStatusUpdater.updateReportStatus(msg, mLorratecSQL, currentConnection, owner);
			
		} catch (LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
    		answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			lastRefreshDate = null;
	    	answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

	   	return answer;
    }

    /**
     * Unless the change is forced, the current status is read first; if one is returned it is sent
     * back instead of updating, letting the caller decide. A null result means the update can go
     * ahead.
     */
    private Message checkAndUpdateReportStatusMessage(CheckAndUpdateReportStatusMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
    	CheckUpdateReportResultMessage answer = new CheckUpdateReportResultMessage(sessionIdentifier, null);

        try {
    		UpdateReportStatusInfo current = null;
    		if (!msg.forceStatusChange())
    			current = ReportStatusUpdater.checkCurrentUpdateReportStatus(msg, mLorratecSQL);
    		if (current == null)
	    		ReportStatusUpdater.updateReportStatus(msg, mLorratecSQL, currentConnection, owner);
			else answer.setCurrentUpdateReportStatusInfo(current);
		} catch (LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
    		answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			lastRefreshDate = null;
	    	answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

	   	return answer;
    }
    
    private Message updateElementStatus(UpdateElementStatusMessage msg) throws RemoteException {
    	UpdateElementStatusInfo info = msg.getInfo();
    	boolean fromScheduler = msg.getfromScheduler();
    	LOGGER.info("momoRmi.updateElementStatus : " + info);
        Message answer = new Message(sessionIdentifier);
		Scheduler.notifyNewMediumStatus(info, fromScheduler);
    	return answer;
    }

	private Message updateExternalAccessCode(UpdateExternalAccessCodeMessage msg) throws RemoteException {
		String studyInstanceUID = msg.getStudyInstanceUID();
		String accessionNumber = msg.getAccessionNumber();
		String externalAccessCode = msg.getExternalAccessCode();
		boolean fromScheduler = msg.getFromScheduler();
		LOGGER.info("update of ExternalAccessCode : {studyInstanceUID='" + studyInstanceUID + "', accessionNumber='" + accessionNumber + "', externalAccessCode='" + externalAccessCode + "'}");
		Message answer = new Message(sessionIdentifier);
		int result;
		// Update first and insert only when no row matched, so each study/accession pair keeps a
		// single access code. The scheduler is notified only when a row was written.
		result = ExternalAccessCodeDAO.getInstance().update(new ExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode));
		if (result == 0)
			result = ExternalAccessCodeDAO.getInstance().insert(new ExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode));
		if (result > 0) {
			Scheduler.notifyUpdateExternalAccessCode(studyInstanceUID, accessionNumber, externalAccessCode, fromScheduler);
		}
		return answer;
	}
    
    private Message updateElement(UpdateElementMessage msg) throws RemoteException {
    	UpdateElementInfo info = msg.getInfo();
    	boolean fromStorer = msg.getfromStorer();
        Message answer = new Message(sessionIdentifier);
		LOGGER.info("MomoRMIImpl.updateElement(" + info + ", fromStorer = " + fromStorer + ")");

		try {
			if (!mLorratecSQL.updateElement(info))
				answer.put(new ErrorMessage("Impossible to update the elements using " + info));
		} catch (Exception e) {
	    	LOGGER.error(e.getMessage(), e);
			// Any failure, including a missing DB connection, reaches the client as a
			// RemoteException rather than an ErrorMessage in the reply.
			throw new RemoteException(e.toString());
		}
		return answer;
    }

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected profile owner;
	RemoteMomoWallet momoWallet;
    private ConnectionInfo currentConnection;
	private IReportStatusListener thisReportStatusListener;
	private LorratecSQL mLorratecSQL;
	private Date lastRefreshDate;
}
