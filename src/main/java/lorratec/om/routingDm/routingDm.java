/*
 * Routes work items, called receiver vectors, to destination managers, one per address kind, held
 * in a list that a single shared routingDm owns. Each public entry point builds a receiver vector
 * for one kind of work, such as forwarding, media, worklists, status updates, labels, mail or
 * commands. It picks the recipient addresses, and remote variants drop the local server name. It
 * then hands the vector to queueReceiverVector. That method resolves every address to a manager,
 * creating managers on first use, and queues the vector with them; addresses that fail are
 * returned. At startup, init replays receiver vectors read back from files, and the manager list
 * is shown in the online info view with each queue length.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.util_2;
import lorratec.entity.tmp.MediumInCreationInfo;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.entity.tms.dailyactions.LinkElementsDailyAction;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.label.Label;
import lorratec.om.routingDm.dose.InsertMppsReceiverVector;
import lorratec.om.routingDm.fullReport.ExportFullReportDestinationManager;
import lorratec.om.routingDm.fullReport.ExportFullReportReceiverVector;
import lorratec.om.routingDm.mail.SendMailDestinationManager;
import lorratec.om.routingDm.mail.SendMailReceiverVector;
import lorratec.patientModifications.PatientModifObject;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.mail.MailRequest;
import lorratec.util.receiverArray;
import lorratec.worklist.WorklistData;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class routingDm {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Carries the rejected address so that queueReceiverVector can list it as invalid and strip it
	 * from the receiver vector.
	 */
	public static class InvalidAddressException extends Exception {
		/**
		 * Package-private so the catch block in queueReceiverVector can read it directly as
		 * e.address.
		 */
		String address ;
		public InvalidAddressException(String address){
			super("Invalid destination address '"+address+"'");
			this.address = address ;
		}
	}
	
	/**
	 * Keeps managers in creation order and matches addresses through each manager's
	 * isAddressHandled, so the first manager that accepts an address serves it. It is both the
	 * group and one entry of the online info view.
	 */
	class DestinationManagersList implements IOnlineInfoGroup, IOnlineInfo {
		private List<AbstractDestinationManager> managers = new ArrayList<AbstractDestinationManager>();
		/**
		 * Set whenever the factory yields a LocalDestinationManager; stays null until such an
		 * address has been resolved, which getDmToBeStored relies on.
		 */
		private LocalDestinationManager localManager = null;
		/**
		 * Synchronized so that two threads resolving the same new address cannot both create and
		 * add a manager. The allowSearchingForHopServers flag is not read here.
		 */
		synchronized AbstractDestinationManager getManager (String address, boolean allowSearchingForHopServers) 
		throws InvalidAddressException
		{
			// Reuse comes first, so one manager can serve several address strings if its
			// isAddressHandled accepts them all.
			AbstractDestinationManager mgr = findManager(address);
			if (mgr==null) {
				mgr = destinationManagerFactory(address);
				if (mgr instanceof LocalDestinationManager){
					localManager=(LocalDestinationManager)mgr;
				}
				managers.add(mgr);
			}
			return mgr;
		}
		/**
		 * Replaces an existing manager with a fresh one from the factory; an address without a
		 * manager is ignored. The new instance is appended at the end of the list, after the old
		 * one is removed.
		 */
		protected synchronized void restartManager(String address) {
			AbstractDestinationManager mgr = findManager(address);
			if (mgr!=null) {
				managers.remove(mgr);
				try {
					mgr = destinationManagerFactory(address);
				} catch (InvalidAddressException e) {
					LOGGER.error("Invalid address", e);
				}
				if (mgr instanceof LocalDestinationManager){
					localManager=(LocalDestinationManager)mgr;
				}
				managers.add(mgr);
			}
		}
		
		/**
		 * Returns the first manager that claims the address, or null when none does, which tells
		 * getManager to create one.
		 */
		private AbstractDestinationManager findManager (String address) {
			for (int i=0;i<managers.size() ;i++ ) {
				AbstractDestinationManager mgr = managers.get(i) ;
				if (mgr.isAddressHandled(address)) return mgr ;
			}
			return null ;
		}
		// Abstract-factory
		private AbstractDestinationManager  destinationManagerFactory (String address) 
		throws InvalidAddressException
		{
			// The order of tests decides the type. First comes a case-insensitive match with the
			// profile login, then the exact names "LocalTmrs" and "TmsDestinationManager", then
			// case-insensitive prefixes, and any other text is treated as a remote server. For
			// example, "MAIL:ops" gives a SendMailDestinationManager, but "mail" without a colon
			// falls through to RemoteDestinationManager.
			if (address.toLowerCase().equals(thisLorratecApplication.getProfile().getLogin().toLowerCase()))
			{
				return new LocalDestinationManager(routingDm.this, address) ;
			} 
			else if (address.equals("LocalTmrs"))
			{
				return new TmrsDestinationManager(routingDm.this);
			} 
			else if (address.equals("TmsDestinationManager"))
			{
				return new TmsDestinationManager(routingDm.this);
			} 
			else if ( (address.toLowerCase().startsWith("command:")) )
			{
				return new ExecuteCommandDestinationManager(routingDm.this, address);
			} 
			else if ( (address.toLowerCase().startsWith("mail:")) )
			{
				return new SendMailDestinationManager(routingDm.this, address);
			}
			else if ((address.toLowerCase().startsWith("exportfr:")))
			{
				return new ExportFullReportDestinationManager(routingDm.this, address);
			}
			else if ((address.toLowerCase().startsWith("RemoteService:".toLowerCase()))) 
			{
				return new RemoteServiceDestinationManager(routingDm.this, address);
			}
			else
			{
				return new RemoteDestinationManager(routingDm.this, address) ;
			}
		}
		/**
		 * After removal, the next lookup of its addresses makes a new manager through the factory.
		 */
		protected synchronized void removeManager(AbstractDestinationManager mgr) {
			managers.remove(mgr);
		}
		/**
		 * Lists this object first, then every manager, all read under the lock.
		 */
		public synchronized Vector getOnlineinfos() {
			Vector infos = new Vector();
			infos.addElement(this) ;
			for (int i=0;i<managers.size() ;i++ ) {
				IOnlineInfo manager = managers.get(i) ;
				infos.addElement(manager) ;
			}
			return infos ;
		}
		/**
		 * Returns a copy, so callers can iterate without holding the lock and do not see later
		 * adds or removals.
		 */
		public synchronized List<AbstractDestinationManager>  getManagers() {
			Vector result = new Vector(managers.size());
			for (int i=0;i<managers.size() ;i++ ) {
				result.addElement(managers.get(i));
			}
			return result;
		}
		/**
		 * Not synchronized; it can return null if no local address has been resolved yet.
		 */
		public LocalDestinationManager getLocalDestinationManager() {
			return localManager;
		}
		
		/**
		 * Places the group under the single path element "Lorratec" in the online info tree.
		 */
		public Vector getPath() {
			Vector path = new Vector() ;
			path.addElement("Lorratec") ;
			return path ;
		}
		public String getName() {
			return "RoutingDm";
		}
		/**
		 * One read-only row per manager, with name and queue length as text. It is built from the
		 * getManagers copy, so managers are queried outside the lock.
		 */
		public TableModel getTableModel() {
			DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Destination","Length"},
															  0);
			List<AbstractDestinationManager> mgrs = getManagers();
			for (int i=0;i<mgrs.size() ;i++ ) {
				AbstractDestinationManager mgr = mgrs.get(i);
				model.addRow(new String[]{mgr.getName(),""+mgr.getQueueLength()}) ;
			}
			return model ;
		}
		public int[] getColumnWidth() {
			return null;
		}
	}
	
	/**
	 * One list per routingDm; the constructor registers it with OnlineInfoManager.
	 */
	DestinationManagersList destinationManagers = new DestinationManagersList();
	// Only one!
	private static routingDm globalRoutingDm = null;

	/**
	 * Created lazily by initNewLorratecSQL and kept once set.
	 */
	private LorratecSQL lorratecSQL = null;
	protected static final int RETRY_DELAY = 20000;
	
	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static routingDm getDefaultRoutingDm() {
		if (globalRoutingDm==null) {
			globalRoutingDm = new routingDm() ;
		}
		return globalRoutingDm;
	}
	/**
	 * The Tms address is read only if a LorratecSQL exists or DBmaintenance reports it is running.
	 * Otherwise it returns null, and each later call tries creation again.
	 */
	String getDefaultAddress(){
		if (lorratecSQL == null && DBmaintenance.isRunning())  {
			initNewLorratecSQL();
		}
		if (lorratecSQL!=null) {
			return lorratecSQL.getTmsAddress();
		} else {
			return null;
		}
	}
	
	/**
	 * Idempotent: an existing instance is returned unchanged.
	 */
	public LorratecSQL initNewLorratecSQL() {
		if (lorratecSQL!=null) return lorratecSQL;
		lorratecSQL = LorratecSQL.initNewLorratecSQL(this) ;
		return lorratecSQL;
	}
	/** 
	 * Ouput : a Vector of invalid addresses.
	 */

	
	public Vector forwardDm(dm newDm, boolean deleteWhenFinished,
			boolean isNewDocument, String replacedDocId,
			Vector<String> storageDestinations) 
	{
		// Same as the full form with isViaCommunity false and an empty hop sender.
		return forwardDm(newDm, deleteWhenFinished, isNewDocument, replacedDocId, storageDestinations, false, "");
	}
	
	public Vector forwardDm(dm newDm, boolean deleteWhenFinished,
			boolean isNewDocument, String replacedDocId,
			Vector<String> storageDestinations, boolean isViaCommunity, String forwardHopSender) 
	{
		// Returns null instead of an empty Vector when there is nothing to route, so callers must
		// tell null apart from "no invalid addresses".
		if (newDm==null) {
			LOGGER.error("Rreceive null dm") ;
			return null ;
		}
		if (newDm.recipientsStillToDeliver.isEmpty()) {
			LOGGER.error("No destination for dm "+newDm.getId()) ;
			return null ;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add dm "+newDm.getId()+", seriesIUID: "+newDm.getFirstSeriesIUID()+", studyIUID: "+newDm.getFirstStudyIUID()) ;
		}
		ForwardReceiverVector receivers = new ForwardReceiverVector(newDm,
				getDefaultAddress(), deleteWhenFinished, 
				isNewDocument, replacedDocId, storageDestinations);
		
		// Settings are applied before queueing, so every manager receives a fully configured
		// vector.
		receivers.setViaCommunity(isViaCommunity);
		receivers.setmContainer(newDm.getContainerTms());
		receivers.setForwardHopSender(forwardHopSender);
		// A monitoring failure is only logged; forwarding still goes ahead.
		try {
			TmsMonitoring.addUpload(newDm.getId());
		} catch (Exception e) {
			LOGGER.error("Impossible to forwardDm - addUpload", e);
		}
		// The result lists the addresses that could not be resolved.
		Vector result = queueReceiverVector(receivers);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Added dm "+newDm.getId()+", seriesIUID: "+newDm.getFirstSeriesIUID()+", studyIUID: "+newDm.getFirstStudyIUID()) ;
		}
		return result ;
	}
	
	
	public Vector printMedia (Vector recipients,
			final MediumInCreationInfo mediumInCreation, final int delayInSecs) {
		// mediumInCreation must be non-null even here, because the log message reads it.
		if (recipients==null || recipients.isEmpty()) {
			LOGGER.error("No recipients for media ["+mediumInCreation.getMediaName()+"] for elements ["+mediumInCreation.getElIdsForThisMedium()+"]");
			return null ;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add media ["+mediumInCreation.getMediaName()+"] for elements ["+mediumInCreation.getElIdsForThisMedium()+"]");
		}
		final PrintMediaReceiverVector receivers = new PrintMediaReceiverVector(recipients, getDefaultAddress(), mediumInCreation) ;
		try {
			TmsMonitoring.addUpload("Medium:"+mediumInCreation.getMediaName());
		} catch (Exception e) {
			LOGGER.error("Impossible to printMedia - addUpload", e);
		}
		// With a positive delay, a new thread sleeps delayInSecs*1000 ms and then queues the
		// vector. The caller gets an empty Vector at once, so invalid addresses are not reported
		// in that case. For example, delayInSecs 5 queues about five seconds later.
		if (delayInSecs>0) {
			Thread delayedRunner = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000*delayInSecs) ;
					} catch (InterruptedException e1) {
					}
					// The catch above is empty, so an interrupted sleep just queues early.
					queueReceiverVector(receivers) ;
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Added printMedia ["+mediumInCreation.getMediaName()+"] with delay of "+delayInSecs+" sec");
					}
				}
			});
			delayedRunner.start();
			
			return new Vector();
		} else {
			Vector result = queueReceiverVector(receivers) ;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Added printMedia ["+mediumInCreation.getMediaName()+"]");
			}
			return result;
		}
	}
	public List sendWorklists(Vector recipients, WorklistData worklistData,
			String worklistDescription) {
		if (recipients==null || recipients.isEmpty()) {
			LOGGER.error("No recipients for worklist ["+worklistDescription+"]");
			return null ;
		}
		// Removes the local name from the caller's own Vector, so worklists go only to other
		// servers. A list holding just the local name is still queued, though now empty.
		recipients.removeElement(getLocalServerName());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add worklist ["+worklistDescription+"]");
		}
		StoreWorklistReceiverVector  receivers = new StoreWorklistReceiverVector(recipients, 
																				 worklistData,
																				 worklistDescription ) ;
		List result = queueReceiverVector(receivers) ;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Added worklist ["+worklistDescription+"]");
		}
		return result;
	}
	
	
	public void synchronizeLocallyDm(dm newDm) {
		if (newDm==null) {
			LOGGER.error("Receive null dm") ;
			return ;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add dm "+newDm.getId()) ;
		}
		// The only recipient is the local name. It reaches LocalDestinationManager only if it
		// matches the profile login, ignoring case, or an existing manager claims it.
		Vector recipients = new Vector() ;
		recipients.addElement(getLocalServerName()) ;
		AbstractReceiverVector receivers = new SynchronizeReceiverVector(newDm, recipients , false) ;
		queueReceiverVector(receivers) ;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Added dm "+newDm.getId()) ;
		}
	}
	String getLocalServerName (){
		// The property "lorratecName" is both the local recipient address and the name filtered
		// out of remote lists.
		return thisLorratecApplication.getProperties("lorratecName");
	}
	public void synchronizeRemotelyDm(dm newDm) {
		if (newDm==null) {
			LOGGER.error("Receive null dm") ;
			return ;
		}
		// Targets every server the dm reports as concerned.
		synchronizeRemotelyDm(newDm, newDm.getConcernedServers());
	}
	public void synchronizeRemotelyDm(dm newDm, List<String> destinationServers) {
		if (newDm==null) {
			LOGGER.error("Receive null dm") ;
			return ;
		}
		// Copies the list so the caller's list is not changed. removeElement drops only the first
		// match, so ["A","LOCAL","B"] with local name "LOCAL" becomes ["A","B"], and ["LOCAL"]
		// queues nothing.
		Vector destinations = new Vector() ;
		destinations.addAll(destinationServers) ;
		destinations.removeElement(getLocalServerName()) ;
		if (!destinations.isEmpty()) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("SynchronizeRemotelyDm"+newDm.getId()) ;
			AbstractReceiverVector receivers = new SynchronizeReceiverVector(newDm,destinations,false) ;
			queueReceiverVector(receivers) ;
		}
	}
	
	/**
	 * The local name is listed before "LocalTmrs". If it resolves to the local manager,
	 * queueReceiverVector stops there, so "LocalTmrs" is never resolved and only the local manager
	 * receives the vector.
	 */
	public void updateReportStatusLocally (UpdateReportStatusInfo info, boolean dbAlreadyUpdated) {
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Add "+info) ;
		Vector recipients = new Vector() ;
		recipients.addElement(getLocalServerName()) ;
		recipients.addElement("LocalTmrs") ;
		AbstractReceiverVector receivers = new UpdateReportStatusReceiverVector(info,recipients, dbAlreadyUpdated) ;
		queueReceiverVector(receivers) ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Added  "+info);
	}
	public void updateReportStatusRemotely (UpdateReportStatusInfo info, List<String> destinationServers) {
		// Same filter as the other remote variants: copy, remove the first local name, and return
		// without queueing if nothing remains.
		List<String> destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("UpdateReportStatusRemotely"+info);
		AbstractReceiverVector receivers = new UpdateReportStatusReceiverVector(info,destinations) ;
		queueReceiverVector(receivers) ;
	}
	
	public void updateElementStatusLocally (UpdateElementStatusInfo info, boolean fromScheduler) {
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Add "+info) ;
		List<String> recipients = new Vector() ;
		recipients.add(getLocalServerName()) ;
		// fromScheduler is passed through to the receiver vector unchanged.
		AbstractReceiverVector receivers = new UpdateElementStatusReceiverVector(info, recipients, fromScheduler ) ;
		queueReceiverVector(receivers) ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Added  "+info);
	}
	public void updateElementStatusRemotely(UpdateElementStatusInfo info, List<String> destinationServers) {
		List<String> destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("UpdateElementStatusRemotely"+info);
		AbstractReceiverVector receivers = new UpdateElementStatusReceiverVector(info,destinations) ;
		queueReceiverVector(receivers) ;
	}
	
	public void updateExternalAccessCodeLocally(String studyInstanceUID, String accessionNumber,
			String externalAccessCode, boolean fromScheduler) {
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Add ExternalAccessCode {studyInstanceUID='"+studyInstanceUID+"', accessionNumber='"+accessionNumber+"', externalAccessCode='"+externalAccessCode+"'}");
		List<String> recipients = new ArrayList<String>();
		recipients.add(getLocalServerName());
		AbstractReceiverVector receivers = new UpdateExternalAccessCodeReceiverVector(studyInstanceUID,accessionNumber,externalAccessCode, recipients, fromScheduler);
		queueReceiverVector(receivers);
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Added ExternalAccessCode {studyInstanceUID='"+studyInstanceUID+"', accessionNumber='"+accessionNumber+"', externalAccessCode='"+externalAccessCode+"'}");
	}
	
	public void updateExternalAccessCodeRemotely(String studyInstanceUID, String accessionNumber,
			String externalAccessCode, Collection<String> destinationServers) {
		// The ArrayList copy accepts any Collection and leaves the caller's collection untouched.
		List<String> destinations = new ArrayList<String>(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add remotely ExternalAccessCode {studyInstanceUID='"+studyInstanceUID+"', accessionNumber='"+accessionNumber+"', externalAccessCode='"+externalAccessCode+"'}");
		}
		AbstractReceiverVector receivers = new UpdateExternalAccessCodeReceiverVector(studyInstanceUID,accessionNumber,externalAccessCode, destinations);
		queueReceiverVector(receivers);
	}
	
	public void updateElementRemotely (UpdateElementInfo info, List destinationServers) {
		// destinationServers is a raw List, copied into a List of Strings before filtering.
		List<String> destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("UpdateElementRemotely"+info);
		// This is the only remote variant here that passes true as the third constructor argument.
		AbstractReceiverVector receivers = new UpdateElementReceiverVector(info,destinations,true) ;
		queueReceiverVector(receivers) ;
	}
	public void seriesUpdateLocally (List<SeriesUpdateObject> suos) {
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Add "+suos) ;
		List<String> recipients = new Vector() ;
		recipients.add(getLocalServerName()) ;
		// Queues one receiver vector per series update; all of them share the same recipients list
		// instance.
		for (SeriesUpdateObject suo : suos) {
			AbstractReceiverVector receivers = new SeriesUpdateReceiverVector(suo,recipients) ;
			queueReceiverVector(receivers) ;
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Added  "+suo);
		}
		
	}
	public void seriesUpdateRemotely (List<SeriesUpdateObject> suos, List destinationServers) {
		List<String> destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		// An empty suos queues nothing; every vector shares the single filtered destinations list.
		for (SeriesUpdateObject suo : suos) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("SeriesUpdateRemotely : "+suo);
			AbstractReceiverVector receivers = new SeriesUpdateReceiverVector(suo, destinations);
			queueReceiverVector(receivers);
		}
	}
	
	public  void linkElements(LinkElementsInfo info , boolean local){ 
		List<String> addresses = new Vector();
		// Local mode targets only this server. Remote mode takes every synchronizable server
		// except the one named like this server.
		if (local){
			addresses.add(getLocalServerName());
		}
		else {
			Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();
			if (!remoteServers.isEmpty()) {
				for (Iterator<RemoteServer> iter = remoteServers.iterator();iter.hasNext();) {
					RemoteServer srv = iter.next();
					if (srv.getLorratecName().equals(getLocalServerName()))
						continue;
					addresses.add(srv.getLorratecName());
				}
			}
		}
		
		// Nothing is queued when no address is left. If the local manager resolves,
		// queueReceiverVector hands this vector to LinkElementsDailyAction instead of a manager
		// queue.
		if(!addresses.isEmpty()){
			AbstractReceiverVector receivers = new LinkElementsReceiverVector(info,addresses);
			queueReceiverVector(receivers);
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug((local?"Locally":"Remotely")+" added  "+info);
			}
		}
	}
	/**
	 * Static and tied to the default instance. It scans a copy of the manager list and returns
	 * true at the first manager holding forward vectors for docId.
	 */
	public static boolean isDocumentInOneOfTheManagersForForward (String docId) {
		for (AbstractDestinationManager manager : routingDm.getDefaultRoutingDm().destinationManagers.getManagers()) {
			if (!manager.getForwardReceiverVectorsForDocId(docId).isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves each receiverArray address to a manager. A local manager takes the vector alone;
	 * otherwise every resolved manager gets the same instance. Unresolved addresses are removed
	 * from the vector, traced as not delivered and returned.
	 */
	public Vector queueReceiverVector(AbstractReceiverVector receivers) {
		List<String> invalidAddresses = new ArrayList<String>(); 

		receiverArray[] arrays = receivers.getReceiverArrays();
		List<AbstractDestinationManager> managers = new ArrayList<AbstractDestinationManager>();
		AbstractDestinationManager localDestinationManager = null;
		for (receiverArray recvArray : arrays) {
			String address = recvArray.getIp();
			try{
				AbstractDestinationManager mgr =  destinationManagers.getManager(address, true);
				managers.add(mgr);
				// When the local manager is found, managers collected so far are dropped and the
				// loop ends. Later addresses are never resolved or reported. For example,
				// [remoteA, local, remoteB] goes only to the local manager.
				if (mgr instanceof LocalDestinationManager)
				{
					localDestinationManager = mgr;
					managers= null;
					break;
				}
			}
			catch (InvalidAddressException e){
				// If the watchdog is enabled, the error is logged and sent to it; otherwise it
				// goes to the emergency display. In both cases the address is recorded, deleted
				// and traced.
				String error = "Invalid address "+e.address+" for "+receivers.getName() ;
				if (WatchdogManager.getInstance().isEnabled()) {
					
					LOGGER.error(error, e);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", receivers.getName(), error, e);
				} else {
					System_Out_Display.addEmergency(e, error);
				}
				invalidAddresses.add(e.address);
				receivers.deleteEntity(e.address);
				receivers.traceNotDelivered(e.address);
			}
			catch(Throwable e){
				// Any other failure for one address is handled like an invalid address, so the
				// remaining addresses are still processed.
				LOGGER.error("Error while adding receiver vector for "+address+": "+receivers+ "("+receivers.getName(), e);
				invalidAddresses.add(address);
				receivers.deleteEntity(address);
				receivers.traceNotDelivered(address);
			}
		}
		
		if ( localDestinationManager != null )
		{
			// Link-element work found for the local manager goes to the daily action, not to the
			// manager queue.
			if ( receivers instanceof LinkElementsReceiverVector )
			{
				LinkElementsDailyAction.addReceiverVector((LinkElementsReceiverVector)receivers);
			}
			else
			{
				localDestinationManager.addReceiverVector(receivers) ;
			}
			
		}
		else
		{
			// managers is non-null here, because it is set to null only on the path that also sets
			// localDestinationManager.
			for (int i=0;i<managers.size() ;i++ ) {
				AbstractDestinationManager mgr =  managers.get(i);
				mgr.addReceiverVector(receivers) ;
			}
		}
		// Empty when every address resolved.
		return new Vector(invalidAddresses);
	}
	
	// Singleton
	private routingDm () {
		// Registration happens once, because only getDefaultRoutingDm creates the instance.
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(destinationManagers) ;
	}
	public void init() {
		try {
			// Be sure singleton instance is initialized
			routingDm.getDefaultRoutingDm();
			
			LOGGER.info("START "+util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(),0)+" | routingDM.init(...)");
			// Each stored vector is queued again through the normal path. Because the try covers
			// the whole loop, one failure skips the remaining vectors, and the error is only
			// logged.
			Vector existingRIM = AbstractReceiverVector.readFromFiles() ;
			for (int i=0;i<existingRIM.size();i++ ) {
				AbstractReceiverVector recv = (AbstractReceiverVector)existingRIM.elementAt(i) ;
				queueReceiverVector(recv) ;
			}
			
			LOGGER.info("START "+util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(),0)+" | routingDM.init done");
		} catch (Throwable e) {
			LOGGER.error("Unexpected error", e);
		}
		
	}
	
	/**
	 * Pairs each manager's address with its queue length, in list order.
	 */
	public Vector getQueueLengths() {
		List<AbstractDestinationManager> managers = destinationManagers.getManagers();
		Vector result = new Vector(managers.size());
		for (int i=0;i<managers.size() ;i++ ) {
			AbstractDestinationManager mgr =  managers.get(i);
			result.addElement(new couple(mgr.getAddress(),mgr.getQueueLength()));
		}
		return result;
	}
	/**
	 * Returns null when no local manager exists yet; otherwise it looks up the queued dm by id.
	 */
	public dm getDmToBeStored (String id) {
		LocalDestinationManager mgr = destinationManagers.getLocalDestinationManager();
		if (mgr==null) return null;
		return mgr.getQueuedDm(id);
	}
	
	public void usePatientModifLocally (PatientModifObject pmo) {
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Add "+pmo) ;
		Vector recipients = new Vector() ;
		recipients.addElement(getLocalServerName()) ;
		// The only recipient is the local server name.
		AbstractReceiverVector receivers = new PatientModifReceiverVector(pmo,recipients) ;
		queueReceiverVector(receivers) ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Added  "+pmo);
	}
	
	public void usePatientModifRemotely (PatientModifObject pmo, List<String> destinationServers) {
		// Same remote filtering; an empty result queues nothing.
		List destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return ;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("usePatientModifRemotely: add "+pmo);
		
		AbstractReceiverVector receivers = new PatientModifReceiverVector(pmo,destinations) ;
		queueReceiverVector(receivers) ;
	}
	
	public void deleteDocRemotely(String id, UserIdentification userIdentification, List<String> destinationServers,
			String patientName) {
		List<String> destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.remove(getLocalServerName());
		if (destinations.isEmpty()) return;
		if (LOGGER.isDebugEnabled()) LOGGER.debug("DeleteDocRemotely: add "+id);
		// patientName and userIdentification are passed as given to the delete receiver vector.
		AbstractReceiverVector receivers = new DeleteDocumentReceiverVector(id, userIdentification, destinations, patientName);
		queueReceiverVector(receivers);
	}

	/**
	 * Queues only when there are local ids, at least one address besides the local name, and at
	 * least one label to add or remove.
	 */
	public void addOrRemoveLabelsRemotely(List<String> destinationServers, List<Label> labelsToAdd, List<Label> labelsToRemove, List<String> localIds) {
		Vector destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.removeElement(getLocalServerName());
		if (localIds.isEmpty()) return;
		if (destinations.isEmpty()) return;
		
		if (labelsToAdd.isEmpty() && labelsToRemove.isEmpty()) return;
		
		AbstractReceiverVector receivers = new AddRemoveLabelReceiverVector(labelsToAdd, labelsToRemove, localIds, destinations);
		queueReceiverVector(receivers);
	}
	
	public void modifyLabesRemotely(List<String> destinationServers, String operation, Label label) {
		Vector destinations = new Vector();
		destinations.addAll(destinationServers);
		destinations.removeElement(getLocalServerName());

		// Queued with no emptiness check, even when only the local name was given.
		AbstractReceiverVector receivers = new ModifyLabelReceiverVector(operation, label, destinations);
		queueReceiverVector(receivers);
		
	}
	
	public void queueCommandReceiverVector(ExecuteCommandReceiverVector receiverVector, List<String> commands){
		AbstractReceiverVector rcv = (AbstractReceiverVector)receiverVector;
		// Prefixes each command with "command:" so the factory's prefix test picks
		// ExecuteCommandDestinationManager. For example, "backup" becomes "command:backup".
		List<String> destinations = VectorUtilities.collect(commands, new Operation<String, String>() {

			public String perform(String cmd) {
				return "command:"+cmd;
			}
		});
		rcv.setDestinationServers(destinations);
		queueReceiverVector(rcv);
	}
	
	public void queueRemoteServerReceiverVector(AbstractReceiverVector receiverVector, Collection<RemoteServer> remoteServers){
		// With no servers, the vector is deleted and never queued.
		if (remoteServers==null || remoteServers.isEmpty()) {
			receiverVector.delete();
			return ;
		}
		List<String> addresses = VectorUtilities.collect(remoteServers, new Operation<RemoteServer, String>() {
			public String perform(RemoteServer object) {
				return object.getLorratecName();
			}
		});
		receiverVector.setDestinationServers(addresses) ;
		// The vector is saved to disk before queueing, after its destinations are set.
		receiverVector.saveToDisk();
		queueReceiverVector(receiverVector);
	}
	
	public void queueSendMailReceiverVector(SendMailReceiverVector receiverVector){
		AbstractReceiverVector rcv = receiverVector;
		// Always the same address, "mail:", so after the first call the lookup reuses whichever
		// manager claims it.
		rcv.setDestinationServers(Arrays.asList("mail:"));
		queueReceiverVector(rcv);
	}

	public void sendMail(MailRequest mailRequest) {
		AbstractReceiverVector rcv = new SendMailReceiverVector(mailRequest);
		rcv.setDestinationServers(Arrays.asList("mail:"));
		queueReceiverVector(rcv);
	}
	
	public void exportFullReport(DocMM doc){
		AbstractReceiverVector rcv = new ExportFullReportReceiverVector(doc);
		// "exportfr:" matches the factory's export prefix, so this goes to
		// ExportFullReportDestinationManager.
		rcv.setDestinationServers(Arrays.asList("exportfr:"));
		queueReceiverVector(rcv);
	}

	public void insertMppsLocally(MPPSDoseMessage mppsDoseMessage) {
		Vector<String> recipients = new Vector<String>();
		// The only recipient is the local server name.
		recipients.addElement(getLocalServerName());
		AbstractReceiverVector receivers = new InsertMppsReceiverVector(mppsDoseMessage, recipients);
		queueReceiverVector(receivers);
	}

	public void insertMppsRemotely(Vector<String> recipients, MPPSDoseMessage mppsDoseMessage) {
		// Removes the local name from the caller's own Vector, not a copy, and queues even if
		// nothing remains.
		recipients.remove(getLocalServerName());
		AbstractReceiverVector toPerform = new InsertMppsReceiverVector(mppsDoseMessage,recipients);
		queueReceiverVector(toPerform);
	}

	/**
	 * Unlike linkElements, the local server is not filtered out of this list.
	 */
	public Vector<String> getSynchronizableRemoteServers() {
		Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();
		Vector<String> remoteRecipients = new Vector<String>();
		if(!remoteServers.isEmpty()){	
			for(RemoteServer srv : remoteServers){
				remoteRecipients.add(srv.getLorratecName());
			}
		}
		return remoteRecipients;
	}

	public Vector<String> getLocalServer() {
		Vector<String> localServer = new Vector<String>();
		// Same property as getLocalServerName, wrapped in a one-element Vector.
		localServer.add(thisLorratecApplication.getProperties("lorratecName"));
		return localServer;
	}
	
}
