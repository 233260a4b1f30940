package lorratec.service;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.community.ack.AcknowledgementManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecV7;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.momo.SplitterJ2K;
import lorratec.momo.SplitterV7;
import lorratec.momo.momo;
import lorratec.momo.splitter;
import lorratec.momo.splitterMRLL;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.service.interfaces.FinishEmMessage;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.util.Condition;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.StringVector;
import lorratec.util.VectorUtilities;

/**
 * Server-side session object that prepares locally stored elements for transfer, closes transfers
 * via finishEm and routes forward requests; per-element state is held in several tables keyed by
 * element id.
 */
public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  protected profile owner;

  private int lastLengthTransmitted;
  private int lastSleptTime;
  private ConnectionInfo currentConnection;

  private long downloadStartTime = 0L;
  private long currentlySentBytes = 0L;

  private LorratecSQL mLorratecSQL;
  /**
   * Every per-element table below is keyed by the same element id, and finishEm removes the id
   * from all of them once that element is handled.
   */
  private Hashtable<String, Integer> elIFromElId;
  private Hashtable<String, Integer> modeFromElId;
  private Hashtable<String, Long> posInCodedFromElId;
  private Hashtable<String, basicElHeader> EmFromElId;
  private Hashtable<String, splitter> SplitterFromElId;
  private Hashtable<String, FileInputStream> currentStreamFromElId;
  private Hashtable<String, Long> elLengthFromElId;

  private UserIdentification lastRefreshUser;

  /**
   * Prepares one element for transfer using the mode already stored in modeFromElId for its id.
   * Modes 1 to 4 cast the element without a type check: mode 1, 2 and 3 need a dicomStudy, and
   * mode 4 needs an ElBundle or a dicomStudy. A missing mode entry makes the switch throw a
   * NullPointerException.
   */
  private void prepareElement(basicElHeader emCurrent) throws Exception {
    
    String id = emCurrent.getId();
    // An element without a url has nothing to open, so no state is stored and the transfer
    // counters keep their values.
    if (null == emCurrent.getUrl()) {
      return;
    }


    switch ( modeFromElId.get(id)) {

    case 0:
      // In mode 0 an element that has no byte array gets an open file stream and is not stored in
      // EmFromElId; one that has a byte array is stored without a stream.
      if (emCurrent.getByteArray() == null) {
        try {
          currentStreamFromElId.put(id, new SentinelFileInputStream(StorageUtilities.getFileFromUrl(emCurrent.getUrl())));
          // This break leaves the switch before EmFromElId.put, so only one of the two entries is
          // ever stored for a mode 0 element.
          break;
        } catch (java.io.IOException ioe) {
          throw new Exception("MomoRMIImpl.prepareElement: IO exception in opening codeStream : " + ioe.getMessage(), ioe);
        } catch (Exception e) {
          throw new Exception("MomoRMIImpl.prepareElement: " + e.getMessage(), e);
        }
      }
      EmFromElId.put(id, emCurrent);
      break;


    case 1:
      // Without a database the plain splitter is always used, even for image.Lorratec.7 content.
      if ( mLorratecSQL == null ) {
        SplitterFromElId.put( id, new splitter((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      else {
        // With a database, only a dicomStudy whose compressor reports "image.Lorratec.7" gets the
        // V7 splitter; a null compressor falls back to the plain splitter.
        if ( (emCurrent instanceof dicomStudy) && (((dicomStudy)emCurrent).getCompressor() != null)
             && ("image.Lorratec.7".equals( ((dicomStudy)emCurrent).getCompressor().getVersionOfCoded() ))) {
          SplitterFromElId.put( id, new SplitterV7((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        else {
          SplitterFromElId.put( id, new splitter((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
        }
      }
      break;


    case 2:
      // Without a database the url is used directly as a file path; with one it goes through
      // StorageUtilities.getFileFromUrl.
      if ( mLorratecSQL == null ) {
        SplitterFromElId.put( id, new splitterMRLL((dicomStudy)emCurrent, new File(emCurrent.getUrl())) );
      }
      else {
        SplitterFromElId.put( id, new splitterMRLL((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      break;


    case 3:
      if ( mLorratecSQL == null ) {
        SplitterFromElId.put( id, new SplitterJ2K((dicomStudy)emCurrent, new File(emCurrent.getUrl())) );
      }
      else {
        SplitterFromElId.put( id, new SplitterJ2K((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      break;

       // creating a SplitterV7 for files with image.Lorratec.7 who are really image.Lorratec.5 (or less)
      // ===> we catch the InvalidDocumentFormatException exception and we switch to mode 1

    case 4:
      // A mode 4 element that is neither an ElBundle nor a dicomStudy stores no splitter and still
      // reaches the counter reset.
      try {
        if ( emCurrent instanceof ElBundle ) {
          SplitterFromElId.put( id, new SplitterV7((ElBundle)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        else if ( emCurrent instanceof dicomStudy ) {
          SplitterFromElId.put( id, new SplitterV7((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        break;
      }
      catch ( CodecV7.InvalidDocumentFormatException e ) {
        LOGGER.info("MomoRMIImpl.prepareElement: doc [" + id
		    + "]: The document is in fact an Image.Lorratec.5 or lower document format ==> codec V7 is not available.");

        // The stored mode becomes 1 before the recursive call, so the retry follows the mode 1
        // path and cannot come back here.
        modeFromElId.put( id, 1 );
        // The recursive call already resets the transfer counters; they are reset once more after
        // this break.
        prepareElement( emCurrent );
        break;
      }

    default:
      throw new Exception("MomoRMIImpl.prepareElement: invalid transmission mode: " + modeFromElId.get(id));

    }

    // The per-transfer counters restart for every prepared element.
    lastLengthTransmitted = 0;
    lastSleptTime = 0;
  }

  /**
   * Ends the transfer of the listed elements. Local ids have their access recorded and their
   * per-element state removed; ids held by other servers are grouped by server and sent on in a
   * single FinishEmMessage per server.
   */
  private Message finishEm(FinishEmMessage msg) throws RemoteException {
    Message mes = new Message(sessionIdentifier);
    FinishEmMessage.EmIdentificationList ids = msg.getElIds();
    // The list text is built only when debug logging is on, but it is written at info level.
    if (LOGGER.isDebugEnabled()) {
      String toString = "";
      for (int i = 0; i < ids.size(); i++) {
        FinishEmMessage.EmIdentification id = ids.elementAt(i);
        toString += "(ElId=[" + id.getElId() + "] on server [" + id.getServer() + "]),";
      }
      LOGGER.info("MomoRMIImpl.finishEm (" + toString + ")");
    }
    StringVector localElIds = new StringVector();
    Hashtable elIdsPerServer = new Hashtable();
    for (int k = 0; k < ids.size(); k++) {
      String docId = ids.elementAt(k).getElId();
      String server = ids.elementAt(k).getServer();
      // Local ids are handled here; the others are grouped per server so that each remote server
      // gets one message.
      if (isLocalServer(server)) {
        localElIds.addElement(docId);
      }
      else {
        StringVector serverElIds = (StringVector) elIdsPerServer.get(server);
        if (serverElIds == null) {
          serverElIds = new StringVector();
          elIdsPerServer.put(server, serverElIds);
        }
        serverElIds.addElement(docId);
      }
    }
    String iden = null;
    /**
      * first part, handling elements of the local Momo.
      **/

    for (int i = 0; i < localElIds.size(); i++) {
      FileInputStream currentStream = null;
      splitter mySplitter = null;
      try {
        iden = localElIds.elementAt(i);

        // getting current stream and current order

        currentStream = currentStreamFromElId.get(iden);
        boolean completed = false;
        Long totLenInteger = elLengthFromElId.get(iden);
        // A value of -1 stands for an unknown length and is reset to "not completed" further down.
        int totLen = -1;
        if (totLenInteger != null) {
          totLen = totLenInteger.intValue();
        }
        Integer emModeInteger = modeFromElId.get(iden);
        int emMode = 0;
        if (emModeInteger != null) {
          emMode = (int) emModeInteger;
        }

        mySplitter = SplitterFromElId.get(iden);


        // In mode 0 an element is complete when the stored position equals the total length; in
        // every other mode it is complete when its splitter has no pieces left.
        if (emMode == 0 && posInCodedFromElId.get(iden) != null) { // simple mode
          if ((posInCodedFromElId.get(iden)).intValue() == totLen) {
            completed = true;
          }
        } else        // splitter mode
                              if ((mySplitter != null) && (mySplitter.getVectorSize() == 0)) {
          completed = true;
        }
        // Without a known length an element never counts as complete, so no access or audit record
        // is written for it.
        if (totLen == -1) // case of undefined value of totLen  
        {
          completed = false;
        }

        // updating access table

        if (completed) {
          // A lost database connection returns an error at once and skips both the rest of the
          // local ids and the remote servers; any other failure is only logged.
          if (mLorratecSQL != null && elIFromElId.get(iden) != null) {
            try {
              mLorratecSQL.updateAccessTable((elIFromElId.get(iden)).intValue(), owner, false, currentConnection, "READ", "User=" + lastRefreshUser);
            } catch (NoDBconnectionException e) {
		LOGGER.error(e.getMessage(), e);
              mes.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
              return mes;
            } catch (Throwable e) {
              LOGGER.error("iden = [" + iden + "] :" + e.getMessage(), e);
		LOGGER.error("MomoRMIImpl.finishEm (updateAccessTable): iden = [" + iden + "]", e);
            }
            try {
              DocMM doc = mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElId(iden), UserIdentification.getAdminUserIdentification(), true, true);
              ElMM elMM = (ElMM) doc.getFirstElement();
	      AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, (ElMM) doc.getFirstElement(), owner)
                .withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), doc.getId())
                .withAuditorEventType(AuditorEventType.AUDIT_DATA_ACCESSED);
              Auditor.audit(auditorBuilder);
            } catch (NoDBconnectionException e) {
		    LOGGER.error(e.getMessage(), e);
              mes.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
              return mes;
            } catch (Throwable e) {
              LOGGER.error("iden = [" + iden + "] :" + e.getMessage(), e);
		LOGGER.error("MomoRMIImpl.finishEm (updateAccessTable): iden = [" + iden + "]", e);
            }
          }
        }

      } catch (Throwable e) {
        if (iden != null) {
          LOGGER.error("first part : iden = [" + iden + "] : " + e.getMessage(), e);
        } else {
	  LOGGER.error("first part : trying to go on but ... : " + e.getMessage(), e);
      }
    }

    // Only the splitter and the stream of the last id read from the loop are released here, and
    // iden keeps the value of that last id.
    try {
      if (mySplitter != null) {
        mySplitter.abort();
        mySplitter = null;
        if (iden != null && SplitterFromElId != null) {
          SplitterFromElId.remove(iden);
        }
      }
    } catch (Throwable e) {
      if (iden != null) {
	  LOGGER.error("first part : iden = [" + iden + "] : " + e.getMessage(), e);
      } else {
	LOGGER.error("first part : trying to go on but ... : " + e.getMessage(), e);
      }
    }
    if (currentStream != null) {
      try {
        currentStream.close();
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
    }
    // Each removal is wrapped on its own so that one failure does not stop the removals after it.
    if (iden != null) {
      try {
        currentStreamFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        elIFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        modeFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        posInCodedFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        EmFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        elLengthFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }

    }
  }
  
  // The download time is 0 when no start time was recorded.
  long totTime = 0L;
  if (downloadStartTime != 0L) {
    totTime = System.currentTimeMillis() - downloadStartTime;
  }
  // iden holds the last local id, or null when none was given; owner and currentConnection must be
  // set or this line throws.
  TmsMonitoring.removeDownload(owner.getLogin(), this.currentConnection.getAddress().toString(), iden, totTime, currentlySentBytes);
  /**
   * second part, handling elements of the other momos.
   **/

  // element of other monos
  Enumeration enumeration = elIdsPerServer.keys();
  String server;
  StringVector elIds;
  while (enumeration.hasMoreElements()) {
    try {
      server = (String) enumeration.nextElement();
      elIds = (StringVector) elIdsPerServer.get(server);
      FinishEmMessage.EmIdentificationList list = new FinishEmMessage.EmIdentificationList();
      for (int j = 0; j < elIds.size(); j++) {
        String id = elIds.elementAt(j);
        list.addElement(new FinishEmMessage.EmIdentification(id, server));
      }
      boolean retried = false;
      // On a RemoteException the remote session is restarted and the send is tried exactly once
      // more; a second failure reaches the outer catch.
      while (true) {
        momo remoteMomo = getRemoteServerMomo(server);
        FinishEmMessage mess = new FinishEmMessage(remoteMomo.getClientSession().getSessionIdentifier(), list);
        try {
          Message result = remoteMomo.sendMessage(mess);
          // The first remote error is returned as is, and the servers after it are not contacted.
          if (result.first() instanceof ErrorMessage) {
            return result;
          }
          break;
        } catch (java.rmi.RemoteException e) {
          if (retried) {
            throw e;
          }
          retried = true;
          restartRemoteServerMomo(server);
	  LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      Message message = new Message(sessionIdentifier);
      // The error text names getHeader although it comes from finishEm.
      message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
      message.setSecurityLevel(4);
      return message;
    }
  }
  
  mes.put( "current me Finish" );
  
  return mes;
}



/**
 * Forwards a document to new recipients. A document held by another server is passed on to that
 * server; otherwise a dm is built and handed to the default routing, the access and audit records
 * are written, and synchronized remote servers are notified.
 */
private Message forward(ForwardMessage message) throws java.rmi.RemoteException, momo.momoInvalidAddressException, SQLException, NoDBconnectionException {

  DocMM docmm = message.getDocmm();
  // Acknowledgement runs before the session-state check, so it happens even if the session has
  // timed out. docmm is dereferenced here before its null check on the next line.
  if (message.isViaCommunity()  && isLocalServer(docmm.getContainerTms())){
    if(docmm != null && !thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) docmm.setContainerTms(thisLorratecApplication.getLorratecName());
    String sitename = thisLorratecApplication.getProperties("siteName", "not defined");
    List<String> externalRecipients = docmm.recipientsStillToDeliver.stream().filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external")).collect(Collectors.toList());
    // Connections from clients whose entity starts with "tms" or "tmp" are acknowledged as the
    // tm-community user instance.
    if (currentConnection.getClientEntity().startsWith("tms") || currentConnection.getClientEntity().startsWith("tmp")){
      AcknowledgementManager.getInstance().documentSent(docmm, sitename, externalRecipients, ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community"));
    } else {
      AcknowledgementManager.getInstance().documentSent(docmm, sitename, externalRecipients, currentConnection.getUserInstance());      
    }
  } 


  // State 2 always throws here, so the next check never returns its answer.
  if (servState == 2) {
    throw new java.rmi.RemoteException("Connection timed out by server");
  }
  Message answer = new Message(sessionIdentifier);
  if (servState == 2) {
    LOGGER.warn("WARNING: MomoRMIImpl.forward: session closed");
    answer.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
    return answer;
  }

  LOGGER.info("MomoRMIImpl.forward");


    /**
     * if not in the local momo, resending it to the appropriate server.
     **/
  if (!isLocalServer(docmm.getContainerTms())) {
    try {
      String server = docmm.getContainerTms();
      boolean retried = false;
      while (true) {
        momo remoteMomo = getRemoteServerMomo(server);
        // The message is re-addressed to the remote session, and the answer is set back to this
        // session before it is returned.
        message.setSession(remoteMomo.getClientSession().getSessionIdentifier());
        try {
          Message serverAnswer = remoteMomo.sendMessage(message);
          serverAnswer.setSession(sessionIdentifier);
          return serverAnswer;
        } catch (java.rmi.RemoteException e) {
          if (retried) {
            throw e;
          }
          retried = true;
          restartRemoteServerMomo(server);
          LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      answer.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + e));
      answer.setSecurityLevel(4);
      return answer;
    }
  }

  String id = docmm.getId();
  dm dmToSend = null;
  // A header with no elements is only checked for existence in the database; the dm is then built
  // from the header sent by the client, not from the database copy.
  if (docmm.getNumberElements() == 0 && (mLorratecSQL != null)) {
    try {
      DocMM doc = mLorratecSQL.getDocHeaders(id, UserIdentification.getAdminUserIdentification(), false, true);
      if (doc == null) {
        answer.put(new ErrorMessage("MomoRMIimpl.forward: doc [" + id + "] doesn't exist in the DB"));
        answer.setSecurityLevel(4);
        return answer;
      }
      dmToSend = new dm();
      dmToSend.copyFrom(docmm);
      dmToSend.recipientsStillToDeliver = docmm.recipientsStillToDeliver;
    } catch (Throwable t) {
      LOGGER.error(t.getMessage(), t);
      answer.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + t));
      answer.setSecurityLevel(4);
      return answer;
    }

  }
  else {
    dmToSend = new dm(docmm);
    if ( mLorratecSQL != null ) {
      // we update the url value of the object (we need to know where the file is on the server)
      try {
        for(basicElHeader bel: dmToSend.getElementsVector()) {
          // Missing urls are filled in from the database so that routing can find the files on
          // this server.
          if(bel.getUrl() == null || bel.getUrl().isEmpty()) {
            String urlFromDB = mLorratecSQL.getUrl(bel.getId());
            if(urlFromDB != null && !urlFromDB.isEmpty()) {
              bel.setUrl(urlFromDB);

              // The url is cleared again when the file is missing, and the first such element
              // stops the loop; elements after it keep their empty url, so only the header is
              // forwarded.
              if (!StorageUtilities.getFileFromUrl(urlFromDB).exists()) {
                bel.setUrl(null);
                throw new IOException("document (" + dmToSend.getId() + "): url [" + urlFromDB
                        + "]: file doesn't exist. Forwarding only the header");
              }
            }
          }
        }
      } catch (Exception e) {
        LOGGER.error("impossible to get url for doc [" + docmm + "] : " + e.getMessage(), e);
      }
    }
  }

    // the default routing forwards the newly built DM
    Vector invalidAddresses = routingDm.getDefaultRoutingDm().forwardDm( dmToSend, false, false, null, null, message.isViaCommunity(), "" );
    
    if (mLorratecSQL != null) {
      try {
	  // -1 is passed as the element index because the record covers the whole document rather than
	  // one element.
	  mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "FORWARD", docmm.toString() + " - NEW RECIPIENTS = " + docmm.recipientsStillToDeliver);
      } catch (NoDBconnectionException e) {
	  LOGGER.error(e.getMessage(), e);
          answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
          return answer;
      } catch (Throwable e) {
	  LOGGER.error("iden = [" + id + "] :" + e.getMessage(), e);
      }

      try {            
	  AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, 
                                                                                         (ElMM) dmToSend.getFirstElement(), 
                                                                                         owner)
                  .withSerieInstance(StringUtils.trim(((ElMM) dmToSend.getFirstElement()).getSeriesInstanceUID()),
				     dmToSend.getId())
                  .withAuditorEventType(AuditorEventType.AUDIT_BEGIN_FORWARD);
          // Every remaining recipient is added to the audit as a destination, each paired with
          // this server's host address.
          docmm.recipientsStillToDeliver.forEach(element -> {
                  auditorBuilder.withServerDestination(element, currentConnection.getServer().getHostAddress());
          });
          Auditor.audit(auditorBuilder);	    
      } catch (Throwable e) {
        LOGGER.error("Impossible to construct the audit element", e);
      }
    }


    if (invalidAddresses != null && !invalidAddresses.isEmpty()) {
      // Invalid addresses raise an exception only for user profiles; other owners get the normal
      // answer.
      if ((owner != null) && (owner instanceof userProfile)) {
        throw new momo.momoInvalidAddressException(invalidAddresses);
      }
    }

    
    if (owner != null && owner instanceof userProfile) {
      
      List<String> concernedServers = docmm.getConcernedServers();
      List<String> destinationServers = DocMMHelper.getConcernedServers(docmm.recipientsStillToDeliver);
      
      @SuppressWarnings("unchecked")
      List<String> serversToNotify = (List<String>) CollectionUtils.subtract(concernedServers, destinationServers);
      // Filter the server to keep only the one who have syncroniye property activated
      final RemoteServersList remoteServers = RemoteServersList.getInstance();
      VectorUtilities.removeIf(serversToNotify, new Condition() {
        @Override
        public boolean test(Object server) {
          RemoteServer rs = remoteServers.get((String) server);
          // A server that is unknown or has synchronization turned off is not notified.
          return rs == null || !rs.isSynchronize();
        }});
      
      
      if (!serversToNotify.isEmpty()) {
        new dm(docmm).notifyUpdateToRemoteServers(serversToNotify);
      }
      // When this server is not a destination, its local copy is still synchronized.
      if (!destinationServers.contains(thisLorratecApplication.getProperties("lorratecName"))) {
        routingDm.getDefaultRoutingDm().synchronizeLocallyDm(new dm(docmm));
      }
    }
    answer.put("Forward in process");
    LOGGER.info("MomoRMIImpl.Forward " + id);
    answer.setSecurityLevel(4);
   
  return answer;

}

@Override
public synchronized void finalize() throws Throwable {
  try {
    close(true);
  } catch (Throwable e) {
    LOGGER.error(e.getMessage(), e);
  }
  super.finalize();
}

}
