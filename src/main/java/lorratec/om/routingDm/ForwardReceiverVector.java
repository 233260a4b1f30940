/*
 * Keeps one pending forward of a stored document to a set of receivers, saved to disk so it
 * survives restarts. The constructor takes a snapshot of the document: its id, patient, plain
 * element URLs, labels, pathology and report data, and then saves itself. saveToDisk and
 * readFromFile write and read a line-based header, and saveDataToDisk and readDataFromFile handle
 * the serialized report fields. At delivery time loadDm reloads the document from disk or from the
 * database and reapplies the snapshot. performLocally then stores the document in the local
 * database, or performRemotely sends it over a momo connection. After success the temporary
 * element files can be removed by deleteOriginalUrls, and replaced or backed-up documents get
 * their remote records updated.
 */
package lorratec.om.routingDm;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.community.db.dao.MmelDao;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.SearchEngineExtension;
import lorratec.db.LorratecInvalidElementException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.profile.entityProfile;
import lorratec.util.FileRO;
import lorratec.util.PingSimulator;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.receiverArray;

public class ForwardReceiverVector extends AbstractReceiverVector {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	private static final Logger RECEIVED_DOCUMENT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RECEIVED_DOCUMENT);
	/**
	 * Returned by getSerialType and used as the first part of the emergency code built in
	 * performLocally.
	 */
	public static String serialType = "forward";
	private String docId,docCreator,docName,docSeriesIUID,docStudyIUID;
	private Patient docPatient;
	/**
	 * Holds one slot per element of the document at construction. A slot stays null when the URL
	 * is null or starts with DB: or LIB: (ignoring case), so only plain file URLs are kept for
	 * later deletion.
	 */
	private String[] originalUrls; // size = numberElements!
	/**
	 * Set by the constructor. It is cleared after one deletion attempt, and also when
	 * performLocally finds the document already stored, because the files are then used locally.
	 */
	private boolean deleteWhenFinished;
	private boolean isNewDocument;
	/**
	 * Holds null, a plain id, or an id prefixed with "REPLACE:" or "BACKUP:". performLocally
	 * strips the prefix and appends ".1" to get the old element id, so "REPLACE:42" gives "42.1".
	 */
	private String replacedDocId;
	private Vector<String> storageDestinations;
	private String pathology;
	/**
	 * Keeps the default 1 unless an ElMM element exists, in which case the last ElMM element's
	 * status overwrites it in recordOriginalValues.
	 */
	private int reportStatus = 1;
	private ReportDoctor reportDoctor;
	private String reportComment;
	private Calendar reportDate;
	private boolean isViaCommunity;
	private String mContainerTMS;
	/**
	 * Passed to sendDm2 unchanged; it is an empty string unless setForwardHopSender was called.
	 */
	private String forwardHopSender = "";
	/**
	 * Keyed by element id. Only ElMM elements with non-empty labels get an entry, and loadDm puts
	 * the labels back onto the reloaded elements.
	 */
	private Map<String, LabelList> labels;

	/**
	 * notifyExtensions maps SUCCESS to the action "FORWARD_FINISHED" and PERMANENT_ERROR to
	 * "FORWARD_IMPOSSIBLE".
	 */
	private enum FORWARD_RESULT {
		SUCCESS,
		TRANSIENT_ERROR,
		PERMANENT_ERROR
	}
	
	/**
	 * The flag and destination fields are set before saveToDisk at the end, which writes them into
	 * the header. The document's recipientsStillToDeliver become the parent's receiver list.
	 */
	public ForwardReceiverVector(dm doc, String defaultAddress, boolean deleteWhenFinished, boolean newDocument,
	                             String replacedDocId, Vector<String> storageDestinations) {
		super(defaultAddress, doc.recipientsStillToDeliver);
		this.deleteWhenFinished = deleteWhenFinished;
		this.isNewDocument = newDocument;
		this.replacedDocId = replacedDocId;
		this.storageDestinations = storageDestinations;
		recordOriginalValues(doc);
		reloadPriority = computeReloadPriority(doc);
		saveToDisk();
		LOGGER.info("ForwardReceiverVector created and save on disk for {}", (doc != null ? doc.getId() : "null"));
	}

	/**
	 * Adds 0.5 to the inherited reloadPriority when no element of the document has linked
	 * elements, so a base of 1.0 becomes 1.5 for a document without links. Every element is cast
	 * to ElMM here.
	 */
	private float computeReloadPriority(dm ref) {
		boolean hasLinks=false;
		Vector elems = ref.getElementsVector();
		for (int i=0; i<elems.size(); i++){
			ElMM elem = (ElMM)elems.elementAt(i);
			if (elem.getLinkedElements().hasLinks()) hasLinks=true;
		}
		if (!hasLinks) return (float)(reloadPriority + 0.5);
		return reloadPriority;
	}

	/**
	 * Used when an instance is rebuilt from a saved file. Only the directory is set here; the
	 * fields are filled afterwards by readFromFile and readDataFromFile.
	 */
	protected ForwardReceiverVector() {
		setDirectory();
	}

	/**
	 * Synchronized on this instance, so the flag check, the file deletions and the flag reset run
	 * as one step per object.
	 */
	synchronized void deleteOriginalUrls(dm ref){
		try {
			// A file is deleted only if its parent folder is exactly the "em" directory under
			// localHeaderPath; any other location is logged and refused. A read-only file throws
			// an IOException, which is caught below and ends the whole attempt.
			if (deleteWhenFinished && originalUrls!=null){
				for (String url : originalUrls){
					if (url!=null){
						FileRO f = StorageUtilities.getFileFromUrl(url);
						FileRO.throwIOExceptionIfReadOnly(f, url);
						if (f!=null && f.exists()){
							File localEmPath = new File(thisLorratecApplication.getProperties("localHeaderPath"), "em");
							File urlPath=f.getParentFile();
							if (!localEmPath.equals(urlPath)){
								LOGGER.error("FRV.deleteOriginalUrls("+f+") is outside the localEmPath ==> refuse to delete it");
							}else{
								if (LOGGER.isDebugEnabled()) LOGGER.debug("original url :"+f.getAbsolutePath());
								if (!f.delete()) LOGGER.warn("Impossible to delete original url [" + url + "]");
							}
						}
					}
				}
				// Rewrites the saved state only when this instance already has a backing file.
				if (getFile()!=null) saveToDisk();
				originalUrls=null;
				if (ref!=null) {
					// delete all deprecated url
					for (int i=0; i<ref.getNumberElements(); i++) {
						basicElHeader header=ref.getElementsVector().elementAt(i);
						header.setUrl(null);
					}
				}
			}
			// Reset even when no deletion was requested, so every later call does nothing.
			deleteWhenFinished=false; // only one deletion attempt
		} catch (Throwable e){
			LOGGER.error("routingDM : error when suppressing temporary version ",e);
		}
	}
	
	/**
	 * Builds "forward_" plus the doc id; when a patient is known, a space and the patient's name
	 * follow, so id 12 gives "forward_12 <name>".
	 */
	public String getName(){
		return "forward_"+docId+(docPatient==null ? "" : " "+docPatient.getName());
	}
	
	public Patient getPatient(){
		return docPatient;
	}
	
	/**
	 * Copies the identity fields, then walks the elements once. Pathology is replaced only when an
	 * element has one, while the report fields are taken from each ElMM element in turn, so the
	 * last one wins.
	 */
	private void recordOriginalValues(dm ref) {
		docId=ref.getId();
		docSeriesIUID=ref.getFirstSeriesIUID();
		docStudyIUID=ref.getFirstStudyIUID();
		docPatient = ref.getUniquePatient();
		docName=ref.getName();
		docCreator=ref.getCreator();
		// save URLs
		originalUrls=new String[ref.getNumberElements()];
		labels=new Hashtable<>();
		for (int i=0; i<ref.getNumberElements(); i++) {
			basicElHeader bel=ref.getElementsVector().elementAt(i);
			if (bel.getUrl()!=null && !bel.getUrl().toUpperCase().startsWith("DB:") && !bel.getUrl().toUpperCase().startsWith("LIB:"))
				originalUrls[i]=bel.getUrl();
			if (bel instanceof ElMM) {
				if (!bel.getLabels().isEmpty())
					labels.put(bel.getId(), bel.getLabels());
				if (bel.getPathology() != null)
					pathology = bel.getPathology().getUniqueId();
				reportStatus=bel.getReportStatus();
				reportDoctor=bel.getReportDoctor();
				reportComment=bel.getReportComment();
				reportDate=bel.getReportDate();
			}
		}
	}

	/**
	 * Reloads the document on every call. A DocDeletedException passes through to the caller; any
	 * other failure is logged and the method returns null.
	 */
	public dm getDm() throws DocDeletedException{
		try {
			return loadDm(docId);
		} catch (DocDeletedException dde) {
			throw dde;
		} catch (Throwable t) {
			LOGGER.error("Impossible to load document [" + docId + "]", t);
		}
		return null;
	}

	public String getDmId(){
		return docId;
	}
	
	/**
	 * The document is loaded only so its element URLs can be cleared. If it was deleted, the error
	 * is logged and the files in originalUrls are left in place.
	 */
	public boolean delete() {
		boolean result = super.delete();
		try {
			deleteOriginalUrls(getDm());
		} catch (DocDeletedException e) {
			LOGGER.error("Problem while deleting", e);
		}
		return result;
	}

	/**
	 * Reads the five header lines in the order saveToDisk(DataOutputStream) writes them: id,
	 * deleteWhenFinished, isNewDocument, replacedDocId=..., storageDestinations=.... Because ref
	 * is null here, only docId is set from the first line, and the report fields come from
	 * readDataFromFile.
	 */
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		String id = refFile.readLine();
		dm ref=null;
		if (ref != null)
			recordOriginalValues(ref);
		else
			docId=id;
		// Boolean.valueOf gives false for null or for any text other than "true" (ignoring case).
		deleteWhenFinished=Boolean.valueOf(refFile.readLine()).booleanValue();
		isNewDocument=Boolean.valueOf(refFile.readLine()).booleanValue();
		replacedDocId=readSingleValue(refFile.readLine(), "replaceddocid");
		storageDestinations=readStorageDestinations(refFile.readLine());
	}

	/**
	 * The write order must match the read order in readDataFromFile. reportStatus is boxed to an
	 * Integer, and reportDoctor must be serializable.
	 */
	protected void saveDataToDisk(OutputStream outputStream ) throws Exception {
		ObjectOutputStream objectOutputStream=new ObjectOutputStream(outputStream);
		objectOutputStream.writeObject(pathology);
		objectOutputStream.writeObject(reportStatus);
		objectOutputStream.writeObject(reportDoctor);
		objectOutputStream.writeObject(reportComment);
		objectOutputStream.writeObject(reportDate);
		objectOutputStream.flush();
	}


	/**
	 * Reads the fields back in the order saveDataToDisk wrote them. An IOException stops reading
	 * and leaves the remaining fields at their current values.
	 */
	protected void readDataFromFile(InputStream inputStream,int fileFormatVersion) throws Exception {
		try {
		ObjectInputStream objectInputStream=new ObjectInputStream(inputStream);
			pathology=(String)objectInputStream.readObject();
			reportStatus=(Integer)objectInputStream.readObject();
			reportDoctor=(ReportDoctor)objectInputStream.readObject();
			reportComment=(String)objectInputStream.readObject();
			reportDate=(Calendar)objectInputStream.readObject();
		} catch (IOException e) {
		}
	}

	
	/**
	 * Tries the local disk first and then reapplies the saved snapshot onto every ElMM element. If
	 * the disk load fails, it falls back to the database headers, and no snapshot is reapplied in
	 * that case. If both fail, it throws DocDeletedException when the access log shows a deletion,
	 * and a plain Exception otherwise.
	 */
	private dm loadDm(String docId) throws Exception {
		dm ref=new dm();
		boolean dmLoaded=ref.loadFromDisk(docId);
		try {
			if (dmLoaded) {
				for (int i=0; i<ref.getNumberElements(); i++) {
					basicElHeader bel=ref.getElementsVector().elementAt(i);
					if (bel instanceof ElMM) {
						// labels.get returns null for an element without saved labels, so that
						// element's labels are set to null.
						if (labels!=null && !labels.isEmpty()) bel.setLabels(labels.get(bel.getId()));
						
						// Pathology is overwritten only when a non-empty id was saved, but the
						// four report fields are always overwritten, even with null values.
						if (pathology != null && !pathology.isEmpty()) {
							bel.setPathology(PathologyInformation.createFromUniqueId(pathology));
						}
						
						bel.setReportStatus(reportStatus);
						bel.setReportDoctor(reportDoctor);
						bel.setReportComment(reportComment);
						bel.setReportDate(reportDate);
					}
				}
			}
		} catch (Throwable e) {
			// Only a message is logged, with no stack trace, and the document loaded from disk is
			// still returned.
			LOGGER.error("FRV.loadDm: Impossible to reload labels for doc " + ref);
		}

		// try also in the db if not found on disk
		LorratecSQL sql=null;
		// getLorratecSQL is assigned inside the condition, so the database is queried only when
		// both the maintenance instance and its SQL handle exist.
		if (!dmLoaded && DBmaintenance.getInstance()!=null && (sql=DBmaintenance.getInstance().getLorratecSQL())!=null) {
			DocMM doc=sql.getDocHeaders(docId, UserIdentification.getAdminUserIdentification(), true, true);
			if (doc!=null) {
				ref=new dm();
				ref.copyFrom(doc);
				dmLoaded=true;
			}
		}
		
		if (!dmLoaded) {
			if (documentIsDeleted(docId)) {
				ref=null;
				throw new DocDeletedException("ForwardReceiverVector.readFromFile: document ["+docId+"] not present on the server");
			} else {
				throw new Exception("routingDm.receiverVector.readFromFile: impossible to load dm :" + docId);
			}
		}
		return ref;
	}
	
	/**
	 * @return whether the access log records a deletion of the doc.
	 */
	private static boolean documentIsDeleted(String docId) {
		// The LIKE pattern matches the id followed by a dot, so id "42" matches a DELETE or
		// DELETE_ALL comment that mentions "42.1". A null id or any query failure gives false.
		if (docId==null) return false;
		LorratecSQL lorratecSQL = DBmaintenance.getInstance().getLorratecSQL();
		try {
			// quotes are doubled so the id stays inside the SQL literal
			String escapedDocId = docId.replace("'", "''");
			ResultSet rs=lorratecSQL.executeQuery("SELECT count(*) FROM accessLog WHERE operation IN('DELETE','DELETE_ALL') AND comment LIKE '%"+escapedDocId+".%';");
			if (rs.next()) {
				if (rs.getInt(1)>0) return true;
			}
		} catch (Throwable t) {
			LOGGER.error("Impossible to check the delete status of doc ["+docId+"]", t);
		}
		return false;
	}
	
	/**
	 * Parses "storageDestinations=a,b" into [a, b], checking the prefix without regard to case. It
	 * returns null when the prefix is missing, when the value is empty, or when the value contains
	 * another '=', because the tokenizer would then not yield exactly two parts.
	 */
	private Vector<String> readStorageDestinations(String s) {
		if (s!=null && s.toLowerCase().startsWith("storagedestinations=")) {
			StringTokenizer st=new StringTokenizer(s, "=");
			if (st.countTokens()==2) {
				st.nextToken(); // skip the name of the var
				String dump = st.nextToken().trim();
				if (!dump.isEmpty()) {
					StringTokenizer st2=new StringTokenizer(dump, ",");
					Vector<String> dest = new Vector<>();
					for (;st2.hasMoreElements();) {
						dest.addElement(st2.nextToken());
					}
					return dest;
				}
			}
		}
		return null;
	}
	
	/**
	 * Follows the same rules as readStorageDestinations: "replacedDocId=REPLACE:42" gives
	 * "REPLACE:42", while "replacedDocId=" gives null.
	 */
	private String readSingleValue(String s, String varName) {
		if (s!=null && s.toLowerCase().startsWith(varName+"=")) {
			StringTokenizer st=new StringTokenizer(s, "=");
			if (st.countTokens()==2) {
				st.nextToken(); // skip the name of the var
				String id = st.nextToken().trim();
				if (!id.isEmpty()) return id;
			}
		}
		return null;
	}

	/**
	 * Writes five lines, each ending in \n. writeBytes keeps only the low byte of each char. A
	 * null replacedDocId is written as an empty value, which readSingleValue turns back into null.
	 */
	public void saveToDisk(DataOutputStream refFile) throws Exception {
		refFile.writeBytes(docId+"\n");
		refFile.writeBytes(deleteWhenFinished+"\n");
		refFile.writeBytes(isNewDocument+"\n");
		refFile.writeBytes("replacedDocId="+(replacedDocId==null ? "" : replacedDocId)+"\n");
		refFile.writeBytes("storageDestinations="+writeStringVector(storageDestinations)+"\n");
	}
	
	/**
	 * Joins the entries with commas, so [a, b] becomes "a,b"; a null or empty list gives "".
	 */
	private String writeStringVector(List<String> storageDestinations2) {
		if (storageDestinations2 == null || storageDestinations2.isEmpty()) return "";
		
		String result="";
		for (String element : storageDestinations2) {
			if (!result.isEmpty()) result +=",";
			result += element;
		}
		return result;
	}

	protected String getSerialType() {return serialType;}

	/**
	 * Reloads the saved copy as ref and copies the document into imail with this receiver's
	 * destinations. It then asks lorratecSQL.forward whether the document already exists, and
	 * either only refreshes the search index or stores the document. Returns false on an internal
	 * error or a failed store, and true when the document turns out to be deleted on the server.
	 */
	public boolean performLocally(LorratecSQL lorratecSQL, receiverArray rcvArray) throws Exception {
		LOGGER.info("FRV.performLocally for {}.", docId);
		dm ref = null;
		try {
			String address = rcvArray.getIp();

			// try to load backup old copy
			try {
				// ref stays null if this load fails; the document is loaded again through getDm
				// just below.
				ref = loadDm(docId);
			} catch (DocDeletedException dde) {
				throw dde;
			} catch (Throwable t) {
				LOGGER.error("Impossible to load document [" + docId + "]", t);
			} // in any cas, continue to work with getDm()

			dm imail = new dm();
			imail.copyFrom(getDm());
			// Every destination user is added as a recipient on every element of the copy.
			imail.recipientsStillToDeliver = rcvArray.getDestination();
			for (basicElHeader el : imail.getElementsVector()) {
				for (String user : rcvArray.getDestination()) {
					el.addRecipient(user);
				}
			}

			// Passing false means recipients are never cleared on a local forward.
			clearRecipientsIfNeeded(imail, false);

			LorratecSQL.ForwardStatus status = lorratecSQL.forward(imail, isNewDocument);
			boolean result = false;
			if (status.isInternalError()) {
				// Returning here happens before the inner try, so its finally block, error tracing
				// and notifications do not run.
				return false;
			} else {
				LOGGER.info("ForwardReceiverVector: doc " + imail.getId() + ", seriesIUID: " + imail.getFirstSeriesIUID() + ", studyIUID: " + imail.getFirstStudyIUID()
						+ " (" + imail.getName() + "): " + (status.isDocNotFound() ? "not found ==> will be transferred, " : "already in DB, ") + (status.isNeedToBeArchived() ? "already in DB but will be archived now" : "")
						+ (status.isNoUrl() ? "already in DB but images missing ==> will be transfered" : ""));
			}

			boolean incomingDocHasNoUrl = false;
			try {
				for (int i = 0; i < imail.getElementsVector().size(); i++) {
					basicElHeader element = imail.getElementsVector().elementAt(i);
					// Marks the document when some element is neither content nor a header that
					// has a URL. The mark is only used for the warning below.
					if (!element.isContent() && !(element.isHeader() && element.getUrl() != null)) {
						incomingDocHasNoUrl = true;
					}
				}
				// The document is already in the database with its images and needs no archiving,
				// so only the search index is refreshed and the original files are kept.
				if (!status.isDocNotFound() && !status.isNoUrl() && !status.isNeedToBeArchived()) {
					try {
						SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
						if (extension != null) {
							extension.updateDoc(imail);
						}
					} catch (Exception e) {
						LOGGER.error("Impossible to forward a document in the SearchEngine", e);
					}

					log("routingDM : Document forwarded locally" + imail.getId() + ", seriesIUID: " + imail.getFirstSeriesIUID() + ", studyIUID: " + imail.getFirstStudyIUID());
					result = true;
					deleteWhenFinished = false; // because this file will be used
					// locally
				} else {
					log("routingDM : Store a document locally" + imail.getId() + ", seriesIUID: " + imail.getFirstSeriesIUID() + ", studyIUID: " + imail.getFirstStudyIUID());

					if (incomingDocHasNoUrl)
						LOGGER.warn("RoutingDm: storing document with no url");

					PERF_LOGGER.info("Start store document");
					// A document that was not found is stored in full with the storage
					// destinations. Otherwise only the content is stored, and it is archived when
					// the status asks for it.
					if (status.isDocNotFound()) {
						lorratecSQL.storeDoc(imail, null, false, storageDestinations);
					} else {
						lorratecSQL.storeDocContentOnly(imail, false, status.isNeedToBeArchived());
					}
					PERF_LOGGER.info("End store document");

					dm.notifyInsertListener(imail);
					basicElHeader beh = imail.getFirstElement();
					if (beh != null && beh instanceof El2D) {
						El2D im = (El2D) beh;
						if (im.getDoseSeries() != null) {
							dm.notifyDBAwareListeners(lorratecSQL, im);
						}
					}
					result = true;
					// The temporary element files are removed only on this store path, once
					// storing has succeeded.
					deleteOriginalUrls(ref);
				}

				// Store measures, if the data is available
				if (ref != null && ref.getFirstElement() != null && ref.getFirstElement() instanceof ElMM) {
					log("routingDM : Saving measures for " + ref.getId() + ", seriesIUID: " + ref.getFirstSeriesIUID() + ", studyIUID: " + ref.getFirstStudyIUID());
					List<AnnotationResource> semanticAnnotations = new ArrayList<>();
					for (MeasureDataModel measureDataModel : ((ElMM) ref.getFirstElement()).getMeasures()) {
						semanticAnnotations.add(new AnnotationResource(MeasureAnnotationConverter.getInstance().convert(measureDataModel)));
					}
					MeasureService.getInstance().saveMeasures(semanticAnnotations);
				}

				// Matches "external" anywhere in a recipient, ignoring case. When any such
				// recipient exists, only the first element's id is marked for the community inbox.
				List<String> externalRecipients = imail.recipientsStillToDeliver.stream().filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external"))
						.collect(Collectors.toList());

				if (CollectionUtils.isNotEmpty(externalRecipients)) {
					String elID = ((ElMM) imail.getFirstElement()).getId();
					MmelDao.getInstance().markElementsAsTmCommunityInbox(Collections.singletonList(elID), lorratecSQL);
				}
			} catch (LorratecInvalidElementException e) {
				throw e;
			} catch (Throwable e) {
				LOGGER.error("routingDM.executeReceiverDoc: after storeDoc", e);
			} finally {
				// This block runs even after the exceptions caught above. The document is
				// synchronized whenever it already existed in the database.
				if (!status.isDocNotFound()) {
					SynchronizeReceiverVector.synchronizeDocument(lorratecSQL, imail);
				}
				// notify the document with NEW status
				if (result) {
					List<Extension> ext = ExtensionManager.getExtension("notifier");
					String args[] = new String[1];
					args[0] = "NEW";
					for (Extension anExt : ext) {
						anExt.execute(new couple<>(imail, args));
					}
				}
				log("routingDm.executeReceiverVector: result " + result + " for document " + imail);

				// With ref id "42" and address "host" the code is "forward-42-host"; without a ref
				// id the middle part is left out.
				String emergencyCode =  serialType + (ref != null && ref.getId() != null ? ("-" + ref.getId()) : "") + "-" + address; // code for each thread
				if (result) {
					traceReceivedDoc(imail);
					handleIfWasPreviouslyInError(emergencyCode);
					// If the document was received to replace an existing doc, delete the replaced doc
					if (replacedDocId != null) {
						// For "REPLACE:", the measures are moved from the old id to the new
						// document's id and the old document is deleted locally. Both prefixes
						// then update urlBackup on the remote servers.
						if (replacedDocId.startsWith("REPLACE:")) {
							LOGGER.info("FRV.performLocally: DELETING replaced doc [" + replacedDocId + "]");
							MeasureService measureService = MeasureService.getInstance();
							measureService.updateMeasuresElIds(replacedDocId.substring("REPLACE:".length()), ref.getId());
							lorratecSQL.deleteDoc(VectorUtilities.newVector(replacedDocId.substring("REPLACE:".length())), UserIdentification.getAdminUserIdentification());
						}
						// update the backup url of the replaced doc on the remote servers
						if(replacedDocId.startsWith("BACKUP:") || replacedDocId.startsWith("REPLACE:")) {
							basicElHeader bel = imail.getFirstElement();
							LOGGER.info("FRV.performLocally: setting BACKUP url FOR replaced doc [" + replacedDocId + "]. Doc = " + imail);
							List<String> remoteServers = new ArrayList<>();
							if(bel.getRecipients() != null && !bel.getRecipients().isEmpty()) {
								String currentTmAddress = lorratecSQL.getTmsAddress();
								// The target servers are the distinct server addresses of the
								// first element's recipients, leaving out this server's own
								// address.
								remoteServers = bel.getRecipients().stream().map(ElUserAccess::getServerTmAddress).distinct().filter(e1 -> !e1.equalsIgnoreCase(currentTmAddress)).collect(Collectors.toList());
							}

							String oldElId = replacedDocId +".1";
							if(replacedDocId.startsWith("BACKUP:")) {
								oldElId = replacedDocId.substring("BACKUP:".length())+".1";
							}else if(replacedDocId.startsWith("REPLACE:")) {
								oldElId = replacedDocId.substring("REPLACE:".length())+".1";
							}
							if(bel != null && bel instanceof ElMM) {
								// Only an ElMM first element is handled. The old element's
								// urlBackup becomes "SERVER:<login>:<new doc id>" on every
								// selected remote server.
								UpdateElementInfo info = new UpdateElementInfo(bel.getPatient().getName(), bel.getPatient().getPrimaryIdentifierValue(), "urlBackup", "SERVER:"+thisLorratecApplication.getApplicationProfile().getLogin()+":"+imail.getId(), VectorUtilities.newVector(oldElId));
								routingDm.getDefaultRoutingDm().updateElementRemotely(info, remoteServers);
							}
						}
					}
				} else {
					// On failure the receiver address is traced, and the emergency code and a
					// message are passed to treatHandlingError.
					traceNotDelivered(address);
					treatHandlingError(emergencyCode, "routingDM.LocalDestinationManager.treatReceiverVector: failed to store the document :" + ref + " for address " + address);
				}
			}
			return result;
		} catch (DocDeletedException dde) {
			LOGGER.error("ForwardReceiverVector.performRemotely: impossible to forward document [" + docId  + "]: it has been deleted from the server.");
			// A document deleted on the server counts as handled, so the method returns true.
			return true;
		}
	}
	
	/**
	 * Reads the headers from the database first and falls back to the saved document. It fills
	 * empty URLs from the backup URL, rewrites backup paths for the remote server and sends the
	 * document with momo.sendDm2, then records the forward locally. Returns false on a network
	 * error, a timeout, an interruption or a null momo, and true when the document was deleted.
	 */
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception {
		dm doc=null;
		try{
			String address=rcvArray.getIp();
			DocMM docmm = lorratecSql.getDocHeaders(getDmId(), UserIdentification.getAdminUserIdentification(), true, true);
			if (docmm != null) {
				doc=new dm();
				doc.copyFrom(docmm);
			}
			if (doc == null) {
				doc = new dm();
				doc.copyFrom(getDm());
			}
			// complete URLs if needed
			for (int i=0; i<doc.getElementsVector().size(); i++){
				basicElHeader element=doc.getElementsVector().elementAt(i);
				// complete local URLs if empty
				if(element.getUrl() == null || element.getUrl().isEmpty() || !element.getUrl().startsWith("DB:")) {
					if(element.getUrl() == null || element.getUrl().isEmpty()) {
						element.setUrl(element.getBackupURL());
					}
					if(element.getUrl() != null && !element.getUrl().isEmpty()) {
						element.setNoMoreCodedVersion(false); // do NOT set >local<NoMOMO flag when forwarding new doc
					}
				}
			}
			// if required, translate URL into external form
			transformDocForRemoteServer(doc, remoteServer);
			doc.recipientsStillToDeliver=rcvArray.getDestination();
			clearRecipientsIfNeeded(doc, remoteServer!=null && remoteServer.isCleanupRecipients());
			if(mContainerTMS != null) {
				doc.setContainerTms(mContainerTMS);
			}

			log("rountingDm.executeReceiverVector: send "+doc.getId()+"to other "+address+"("+doc.recipientsStillToDeliver+")");

			// In testing mode the destination is pinged and the thread sleeps for timeAfterPing
			// seconds. That property must then hold an integer, because Integer.valueOf throws
			// otherwise.
			if (thisLorratecApplication.getBooleanProperty("testingConnection", false)) {
				try {
					//=== Test simulation : ping to recipient server
					PingSimulator.ping(destProfile.getIp());
				} catch (Throwable e) {
					LOGGER.error("Error in ping command " + e.toString());
				}
				//=== End of ping simulation
				int pause = Integer.valueOf(thisLorratecApplication.getProperties("timeAfterPing"));
				try {
					// The pause is converted to milliseconds, so timeAfterPing 5 gives a 5000 ms
					// sleep.
					Thread.sleep(1000 * pause); //pause in seconds
				} catch (InterruptedException e) {
					return false;
				}
			}

			try {
				long startTime = System.currentTimeMillis();

				boolean result = false;
				if (currentMomo != null) {
					startTime = System.currentTimeMillis();
					PERF_LOGGER.info("ForwardReceiverVector.performRemotely(" + address + ")[" + this.getDmId() + "]: .getMeasuresFromElId()...");
					
					// Measures are looked up by the first element's id, but they are attached to
					// the document only when that element is an ElMM.
					List<AnnotationResource> semanticAnnotations = MeasureService.getInstance().getMeasuresFromElId(doc.getFirstElement().getId());
					
					PERF_LOGGER.info("ForwardReceiverVector.performRemotely(" + address + ")[" + this.getDmId() + "]: .getMeasuresFromElId() done (" + (System.currentTimeMillis() - startTime) + "ms).");
					
					if (doc.getFirstElement() instanceof ElMM) {
						List<MeasureDataModel> measureDataModels = new ArrayList<>();
						for (AnnotationResource annotationResource : semanticAnnotations) {
							measureDataModels.add(MeasureDataModelConverter.getInstance().convert(annotationResource));
						}
						((ElMM) doc.getFirstElement()).setMeasures(measureDataModels);
					}
					
					// The connection time limit comes from maxConnectionDuration, with a default
					// of "1 hour".
					result = currentMomo.sendDm2(doc, isNewDocument, lorratecSql, replacedDocId, storageDestinations, thisLorratecApplication.getDurationProperty("maxConnectionDuration", "1 hour"), isViaCommunity, forwardHopSender);
				}

				// if there was no exception ==> we can consider the doc was received successfully
				if (result) {
					startTime = System.currentTimeMillis();
					
					PERF_LOGGER.info("ForwardReceiverVector.performRemotely(" + address + ")[" + this.getDmId() + "]: lorratecSql.forward()...");
					// After a successful send the forward is recorded in the local database.
					// Extensions are told only if the document exists there.
					LorratecSQL.ForwardStatus fs = lorratecSql.forward(doc, this.isNewDocument);
					PERF_LOGGER.info("ForwardReceiverVector.performRemotely(" + address + ")[" + this.getDmId() + "]: lorratecSql.forward() done (" + (System.currentTimeMillis() - startTime) + "ms).");
					
					traceForwardedDoc(doc, destProfile);

					if (!fs.isDocNotFound()) {
						notifyExtensions(doc, destProfile.getLogin(), FORWARD_RESULT.SUCCESS);
					}
				}
				return result;
			} catch(momo.momoCodedVersionNotFound e) {
				// document has been deleted in the meanwhile
				LOGGER.error("Document has been deleted since it was forwarded, or is not stored yet:" + doc.getId(), e);
				throw e;
			} catch(momo.momoNetworkException e) {
				return false;
			} catch(momo.momoException e) {
				// A momo error other than the two handled above counts as permanent. Matching
				// extensions are told that the forward is impossible, and the error is rethrown.
				notifyExtensions(doc, destProfile.getLogin(), FORWARD_RESULT.PERMANENT_ERROR);
				throw e;
			} catch (TimeoutException e) {
				LOGGER.error("ForwardReceiverVector.performRemotely: communication hangs ==> restarting it");
				currentMomo = null;
				return false;
			}
		} catch (DocDeletedException dde) {
			LOGGER.error("ForwardReceiverVector.performRemotely: impossible to forward document [" + docId  + "]: it has been deleted from the server.");
			return true;
		} finally {
			// The document is released on every exit path, including the rethrown exceptions.
			if (doc!=null) doc.finish(); // release any thread or memory
		}
	}

	/**
	 * Empties the recipient list of every element only when the flag is true. performRemotely
	 * passes the remote server's cleanupRecipients setting.
	 */
	private void clearRecipientsIfNeeded(dm doc, boolean cleanupRecipients) {
		if (cleanupRecipients) {
			for (basicElHeader element : doc.getElementsVector()) {
				element.getRecipients().clear();
			}
		}
	}

	/**
	 * First sends "GET_SERVER" to each forwardFinished extension. Only an extension that answers
	 * with a String equal to the destination login then receives the document with the action.
	 */
	private void notifyExtensions(dm doc, String destProfile, FORWARD_RESULT forwardResult) {
		List<Extension> ext = ExtensionManager.getExtension("lorratec.extention.forwardFinished");
		if (ext.isEmpty()) return;
		try {
			String[] argsAction = new String[1];
			if (forwardResult == FORWARD_RESULT.SUCCESS) {
				argsAction[0] = "FORWARD_FINISHED";
			} else if (forwardResult == FORWARD_RESULT.PERMANENT_ERROR) {
				argsAction[0] = "FORWARD_IMPOSSIBLE";
			}
			String[] argsGetServer = { "GET_SERVER" };
			Object result;

			for (Extension anExt : ext) {
				result = anExt.execute(new couple<>(null, argsGetServer));
				if (result instanceof String && result.equals(destProfile)) {
					anExt.execute(new couple<>(doc, argsAction));
				}
			}
		} catch (Throwable t) {
			LOGGER.error("ForwardReceiverVector.notifyExtensions("+forwardResult+"): doc = " + doc, t);
		}
	}

	/**
	 * Does nothing when remoteServer is null. With backup-path synchronization on, the local
	 * backup path in each non-empty backup URL is replaced by the remote one, so local "/bak" and
	 * remote "/mnt/bak" turn "/bak/x" into "/mnt/bak/x". Otherwise every backup URL is cleared.
	 */
	public static void transformDocForRemoteServer(dm doc, RemoteServer remoteServer) {
		if (remoteServer==null) return;
		for (int i=0; i<doc.getElementsVector().size(); i++){
			basicElHeader bel=doc.getElementsVector().elementAt(i);
			if (remoteServer.synchronizeBackupPath()) {
				if ( remoteServer.getLocalBackupPath() != null && !remoteServer.getLocalBackupPath().isEmpty() && bel.getBackupURL() != null && !bel.getBackupURL().isEmpty()) {
					bel.setBackupURL(StringUtilities.replace(bel.getBackupURL(), remoteServer.getLocalBackupPath(), remoteServer.getRemoteBackupPath()));
				}
			} else {
				bel.setBackupURL(null); // never send the local back up path to the remote server
			}
		}
	}
	
	private void traceReceivedDoc(dm imail) {
		// Writes to the received-document log only when the traceReceiveDoc property is true.
		if (thisLorratecApplication.getBooleanProperty("traceReceiveDoc", false)) {
			RECEIVED_DOCUMENT_LOGGER.info(" RECEIVE - " + imail.getId() + " " + imail.getName());
		}
	}

	private void traceForwardedDoc(dm imail, entityProfile destProfile) {
		LOGGER.info("routingDm.executeReceiverVector: document ["+imail.getId()+"] forwarded to server ["+destProfile.getAddress()+"("+destProfile.getIp()+":"+destProfile.getPort()+")]");
	}

	/**
	 * Logs one semicolon-separated line: a timestamp from util_2, then
	 * docID=;<id>;Creator=;<creator>;Receivers=;<address>.
	 */
	protected void traceNotDelivered(String address) {
		StringBuilder log = new StringBuilder(util_2.getStringFromCalendar(Calendar.getInstance(),1) + ";");
		log.append("docID=;").append(docId).append(";Creator=;").append(docCreator).append(";Receivers=;").append(address);
		LOGGER.info(log.toString());
	}
	
    public String toString() {
    	return "Forward of "+docName+","+docId+", seriesIUID: "+docSeriesIUID+", studyIUID: "+docStudyIUID;
    }

	public boolean isViaCommunity() {
		return isViaCommunity;
	}

	public void setmContainer(String mContainer) {
		this.mContainerTMS = mContainer;
	}

	public void setForwardHopSender(String forwardHopSender) {
		this.forwardHopSender = forwardHopSender;
	}

	public void setViaCommunity(boolean viaCommunity) {
		isViaCommunity = viaCommunity;
	}

	/**
	 * Two forwards are equivalent when they have the same non-null document id and the same
	 * receivers, regardless of receiver order.
	 */
	boolean isEquivalentTo(AbstractReceiverVector other) {
		if (other instanceof ForwardReceiverVector) {
			ForwardReceiverVector oFwd = (ForwardReceiverVector) other;
			return oFwd.getDmId()!=null && oFwd.getDmId().equals(getDmId()) && equalListsSortInsensitive(vector, oFwd.vector);
		}
		return false;
	}

	/**
	 * Two null lists are equal. A single null or a difference in size makes the lists unequal.
	 * Otherwise every entry of the first list must be found in the second by receiverArray.equals.
	 */
	private static boolean equalListsSortInsensitive(
			List<receiverArray> one, List<receiverArray> two){
		if (one==null && two==null){
			return true;
		}

		if( (one==null && two!=null)
				|| one!=null && two==null
				|| one.size()!=two.size()){
			return false;
		}

		// to avoid messing up the order of the lists we will use copies
		one = new ArrayList<>(one);
		two = new ArrayList<>(two);
		for (receiverArray ra : one)
			if (!two.contains(ra)) return false;
		return true;
	}
}
