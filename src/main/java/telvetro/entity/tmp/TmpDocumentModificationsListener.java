package telvetro.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.LinkedMultiValueMap;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tmp.TMPCManager;
import lorratec.entity.tmp.TMPToolParam;
import lorratec.om.routingDm.RemoteServiceDestinationManager;
import lorratec.om.routingDm.routingDm;
import lorratec.patientModifications.PatientModifObject;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.service.events.DocumentsDeletedEvent;
import lorratec.service.events.PatientMergedEvent;
import lorratec.service.events.PatientUpdatedEvent;
import lorratec.service.events.SeriesUpdatedEvent;
import lorratec.util.LorratecDBException;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.entity.tmpTool.webtool.DeleteSeriesRemoteMessage;
import telvetro.entity.tmpTool.webtool.MultiplePatientIdUpdateMessage;

public class TmpDocumentModificationsListener implements IEventListener {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private final QueueManager queueManager;
	
	public static final String PREFIX_UPDATE_DELETE_EVENT = "delete_series_UPDATEEVENT";

	public TmpDocumentModificationsListener(QueueManager queueManager) {
		super();
		this.queueManager = queueManager;
	}
	
	@Override
	public void eventReceived(Event event) {
			// A deletion is forwarded to every TMP tool parameter, with no check of whether the
			// documents were published on the web queue.
			if (event instanceof DocumentsDeletedEvent) {
				DocumentsDeletedEvent evt = (DocumentsDeletedEvent)event;
				for (TMPToolParam param : queueManager.getTmpToolParams()) {
					routingDm.getDefaultRoutingDm().queueReceiverVector(new RemoteServiceDestinationManager.RemoteServiceMessageReceiverVector(new DeleteSeriesRemoteMessage(evt.getDocuments()), param.lorratecName));
				}
			} else if (event instanceof SeriesUpdatedEvent) {
				onSeriesUpdated((SeriesUpdatedEvent) event);
			} else if (event instanceof PatientUpdatedEvent) {
				onPatientUpdated((PatientUpdatedEvent) event);
			} else if (event instanceof PatientMergedEvent) {
				onPatientMerged((PatientMergedEvent) event);
			}
	}
	
	/**
	 * On Patient merge, judge wether the event changed patient details
	 * Then republish the remaining patient series
	 *
	 * @param event The merge event
	 */
	private void onPatientMerged(PatientMergedEvent event) {
		if (shouldUpdateBePublished(event.getPatientModifObject())) {
			LorratecSQL lorratecSQL = event.getSource();
			// The series of the patient that remains after the merge are republished, not those of
			// the merged-away patient.
			Integer patientI = event.getNewPatientI();
			try {
				republishSeriesOfPatient(lorratecSQL, patientI);
			} catch (SQLException | NoDBconnectionException | LorratecDBException e) {
				LOGGER.error("Problem while merging patient", e);
			}
		}
	}
	
	/**
	 * On Patient update, judge wether the event changed patient details
	 * Then republish the patient series
	 *
	 * @param event The patient update event
	 */
	private void onPatientUpdated(PatientUpdatedEvent event) {
		PatientModifObject pmo = event.getModifObject();
		if(shouldUpdateBePublished(pmo)) {
			Patient newPatient = event.getNewPatient();
			LorratecSQL lorratecSQL = event.getSource();
			try {
				republishSeriesOfPatient(lorratecSQL, newPatient.getPatientI());
			} catch (SQLException | NoDBconnectionException | LorratecDBException e) {
				LOGGER.error( "Problem while updating patient", e);
			}
		} else if (shouldUpdateDB(event.getModifObject())) {
			try {
				updateIdentifierOfPatient(event.getSource(), event.getNewPatient().getPatientI());
			} catch (SQLException | NoDBconnectionException | LorratecDBException e) {
				LOGGER.error("Problem while updating identifiers patient", e);
			}
		}
	}
	
	/**
	 * On series update, get series and republish updated elements
	 *
	 * @param evt The series update event
	 */
	private void onSeriesUpdated(SeriesUpdatedEvent evt) {
		try {
			List<String> docIds = new ArrayList<>();
			for (SeriesUpdateObject seriesUpdateObject : evt.getSeriesUpdatedObjects()) {
				docIds.addAll(seriesUpdateObject.getDocIds());
			}
			LorratecSQL lorratecSQL = evt.getSource();
			// Read as the admin user, so the headers found do not depend on the rights of the user
			// who made the change.
			List<DocMM> docHeaders = lorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, true);
			republishSeriesInTMPWeb(docHeaders);
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while updating series", e);
		}
	}
	
	/**
	 * Get series of a Patient and republish it
	 *
	 * @param lorratecSQL db connection access
	 * @param patientI patient identifier
	 * @throws SQLException if an error occurred while retrieving series info from db
	 * @throws LorratecDBException if an error occurred while retrieving series info from db
	 * @throws NoDBconnectionException if an error occurred while retrieving series info from db
	 */
	private void republishSeriesOfPatient(LorratecSQL lorratecSQL, Integer patientI) throws SQLException, LorratecDBException, NoDBconnectionException {
		// get DocId of patient docs
		List<String> docIds = lorratecSQL.getDocIdsFromPatientI(patientI);
		// get patient docs (with elements) headers
		List<DocMM> docHeaders = lorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, true);
		// republish docs
		republishSeriesInTMPWeb(docHeaders);
	}
	
	/**
	 * Get series of a Patient and update identifiers if necessary
	 *
	 * @param lorratecSQL db connection access
	 * @param patientI patient identifier
	 * @throws NoDBconnectionException if an error occurred while retrieving series info from db
	 * @throws LorratecDBException if an error occurred while retrieving series info from db
	 * @throws SQLException if an error occurred while retrieving series info from db
	 */
	private void updateIdentifierOfPatient(LorratecSQL lorratecSQL, Integer patientI) throws NoDBconnectionException, LorratecDBException, SQLException {
		// get DocId of patient docs
		List<String> docIds = lorratecSQL.getDocIdsFromPatientI(patientI);
		// get patient docs (with elements) headers
		List<DocMM> docHeaders = lorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, true);
		// update identifiers of the docs
		updateIdentifiersInTMPWeb(patientI, lorratecSQL, docHeaders);
	}
	
	/**
	 * Update identifiers of the patient whose patient identifier is passed as argument if he is still in TMPWeb
	 *
	 * @param patientI patient identifier
	 * @param lorratecSQL db connection access
	 * @param docHeaders list of documents to update identifiers into
	 * @throws LorratecDBException if an error occurred while updating identifiers of series
	 * @throws NoDBconnectionException if an error occurred while updating identifiers of series
	 * @throws SQLException if an error occurred while updating identifiers of series
	 */
	private void updateIdentifiersInTMPWeb (Integer patientI, LorratecSQL lorratecSQL, List<DocMM> docHeaders) throws LorratecDBException, NoDBconnectionException, SQLException {
		Scheduler scheduler = queueManager.getScheduler();
		LinkedMultiValueMap<Integer, String> mediasAndElIdsOfDocuments = scheduler.findMediasAndElIdsOfDocuments(docHeaders);

		int queueNumber = Correspondancies.getIFromExportMedia("Web");
		boolean updateNeeded = false;
		for (Integer integer : mediasAndElIdsOfDocuments.keySet()) {
			Media media = scheduler.getMedia(integer, true);
			// check if the document has been published in TMPWeb
			if (media.getQueue() == queueNumber && media.getState() == 4) {
				updateNeeded = true;
				break;
			}
		}
			
		if (updateNeeded) {
			// find the new patient identifiers in database
			List<PersonIdentifier> identifiers = lorratecSQL.findIdentifiersFromPatientI(patientI, true);
			// send a MultiplePatientIdUpdateMessage to all tmpTool params
			if (!identifiers.isEmpty()) {
				for (TMPToolParam param : queueManager.getTmpToolParams()) {
					if (LOGGER.isDebugEnabled()) {
						// An empty lorratec name is logged as "TmpTool".
						LOGGER.debug("Send notification to {}", StringUtils.isEmpty(param.lorratecName) ? "TmpTool" : param.lorratecName);
					}
					routingDm.getDefaultRoutingDm().queueReceiverVector(new RemoteServiceDestinationManager.RemoteServiceMessageReceiverVector(new MultiplePatientIdUpdateMessage(identifiers), param.lorratecName));
				}
			} else {
				LOGGER.error("Unable to retrieve identifiers to send an update to TMPWeb");
			}

		}

	}
	
	/**
	 * Publish modification of the series passed as argument if he is still in TMPWeb
	 *
	 * @param docHeaders list of documents to republish
	 * @throws SQLException if an error occurred while republishing series
	 * @throws NoDBconnectionException if an error occurred while republishing series
	 * @throws LorratecDBException if an error occurred while republishing series
	 */
	private void republishSeriesInTMPWeb(List<DocMM> docHeaders)  throws SQLException, NoDBconnectionException, LorratecDBException {
		Scheduler scheduler = queueManager.getScheduler();
		LinkedMultiValueMap<Integer, String> mediasAndElIdsOfDocuments = scheduler.findMediasAndElIdsOfDocuments(docHeaders);
		int queueNumber = Correspondancies.getIFromExportMedia("Web");
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Starting the republication on the TMP-Web");
		}
		Set<String> allElIds = new HashSet<String>();
		// Single-element array so the lambda below can update the highest media id; a plain local
		// would have to be effectively final. It starts at 0, so 0 is used when no media
		// qualifies.
		int[] mostRecentMediaI = new int[] { 0 };
		mediasAndElIdsOfDocuments.forEach((mediaI, elIds) -> {
			Media media = scheduler.getMedia(mediaI, true);
			// if the media is sent to TMP-Web and if the media has been exported
			// to TMP-Web (state == 4)
			if (media.getQueue() == queueNumber && media.getState() == 4) {
				// Keeps the highest media id among qualifying medias; its language, layout and
				// name are copied into the recreated media.
				if (mediaI > mostRecentMediaI[0]) {
					mostRecentMediaI[0] = mediaI;
				}
				// Element ids of every qualifying media are merged into one set, so an element
				// held by several medias is sent only once.
				allElIds.addAll(elIds);
			}
		});
		// With no media in queue "Web" and state 4, this looks up media 0; the republish below
		// only runs when that lookup returns non-null.
		Media mostRecentMedia = scheduler.getMedia(mostRecentMediaI[0], true);

		if (mostRecentMedia != null) {
			for (TMPToolParam param : queueManager.getTmpToolParams()) {
				// The delete message is tagged with the prefix plus the highest qualifying media
				// id, e.g. media 57 gives "delete_series_UPDATEEVENT57". The same string is set as
				// the audit user of the new media, tying the delete to the republish.
				routingDm.getDefaultRoutingDm().queueReceiverVector(new RemoteServiceDestinationManager.RemoteServiceMessageReceiverVector(new DeleteSeriesRemoteMessage(docHeaders, PREFIX_UPDATE_DELETE_EVENT + mostRecentMediaI[0]), param.lorratecName));
			}
		
			MediaAuditInfo auditInfo = new MediaAuditInfo();
			auditInfo.setUser(PREFIX_UPDATE_DELETE_EVENT + mostRecentMediaI[0]);
			auditInfo.setUserEntity("");
			auditInfo.setUserIp("");
			auditInfo.setOsUser("");
			MediaInCreationInfo mediaInCreationInfo = new MediaInCreationInfo(auditInfo);
			mediaInCreationInfo.setLanguage(mostRecentMedia.getLanguage());
			mediaInCreationInfo.setNbCopies(1);
			// All merged element ids go into a single medium, with one copy requested below.
			Vector<String> elIdss = new Vector<>(allElIds);
			Vector<Vector<String>> elVector = new Vector<>(); // Computes the elIDs vector
			elVector.add(elIdss);
			mediaInCreationInfo.setElIdsForEachMedium(elVector);
			mediaInCreationInfo.setLayoutName(mostRecentMedia.getLayoutName());
			mediaInCreationInfo.setMediaName(mostRecentMedia.getName());
			mediaInCreationInfo.setQueueName("Web");
			TMPCManager tmpcm = TMPCManager.getInstance();
			// A RemoteException is logged and swallowed, so the delete messages queued above are
			// not undone.
			try { // create a new media with the computed parameters
				List<Integer> mediaIs = tmpcm.newMedia(mediaInCreationInfo);
				LOGGER.info("newMedia created " + mediaIs + " successfully queued, based on the most recent mediaI [ " + mostRecentMediaI[0] + " ], with all the elIDs [ " + allElIds + " ]");
			} catch (RemoteException e) {
				LOGGER.error("newMedia created failed, based on the most recent mediaI [ " + mostRecentMediaI[0] + " ], with all the elIDs [ " + allElIds + " ]");
			}
		}
	}
	
	/**
	 * Judge whether an update operation must be published
	 *
	 * @param patientModifObject the update object as set by the update event
	 * @return true if the update must be published, false otherwise
	 */
	private boolean shouldUpdateBePublished(PatientModifObject patientModifObject) {
		if(patientModifObject != null) {
			String oldPatientId = patientModifObject.getOldPatientID();
			String newPatientId = patientModifObject.getNewPatientID();
			// Compared without regard to case, so a change only in letter case is not published.
			// Two null ids are treated as equal.
			if(!StringUtils.equalsIgnoreCase(oldPatientId, newPatientId)) {
				LOGGER.info("PatientId has been updated ---> old PatientId = [{}] and new PatientId = [{}] ", oldPatientId, newPatientId);
				return true;
			}
			
			String oldPatientName = patientModifObject.getOldPatientName();
			String newPatientName = patientModifObject.getNewPatientName();
			// A rename counts only when the old name is non-empty. A name set for the first time
			// does not trigger a republish, and the case of the letters is ignored.
			if(!StringUtils.equalsIgnoreCase(oldPatientName, newPatientName) && StringUtils.isNotEmpty(oldPatientName)) {
				LOGGER.info("PatientName has been updated ---> old PatientName = [{}] and new PatientName = [{}] ", oldPatientName, newPatientName);
				return true;
			}
			
			Calendar oldPatientBD = patientModifObject.getOldPatientBirthDate();
			// Both birth dates are turned into dates in the system default zone, so only the
			// calendar day is compared, not the time of day.
			LocalDate oldPatientBirthdate = oldPatientBD != null ? oldPatientBD.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
			
			Calendar newPatientBD = patientModifObject.getNewPatientBirthDate();
			LocalDate newPatientBirthdate = newPatientBD != null ? newPatientBD.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
			
			// A change is seen only when both dates are present. Adding or clearing a birth date
			// does not trigger a republish.
			boolean isPatientBirthdateUpdated = oldPatientBirthdate != null && newPatientBirthdate != null && !oldPatientBirthdate.isEqual(newPatientBirthdate);
			
			if (isPatientBirthdateUpdated) {
				LOGGER.info(" /!\\ ATTENTION /!\\ \n Patient BirthDate has been updated ---> old Patient BirthDate = [{}] AND new Patient BirthDate = [{}] FOR patientID = {} + patientName = {}",
						oldPatientBirthdate, newPatientBirthdate, oldPatientId, oldPatientName);
			}
			return isPatientBirthdateUpdated;
		}
		return false;
	}
	
	/**
	 * @param patientModifObject The object MODIF
	 * @return return true if new patients identifiers, of the pdt updated, are different, otherwise false
	 */
	private boolean shouldUpdateDB(PatientModifObject patientModifObject) {
		if (patientModifObject != null && patientModifObject.getOldPersonIdentifiers() != null) {
			// Compares the whole collections with equals. If the old identifiers are null, no
			// update is made, even when new ones exist.
			return !patientModifObject.getOldPersonIdentifiers().equals(patientModifObject.getNewPersonIdentifiers());
		}
		return false;
	}
	
}
