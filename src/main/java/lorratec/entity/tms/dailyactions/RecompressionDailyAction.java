package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.om.dm;
import lorratec.om.image.CompressionCoherencyChecker;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.RecompressionCheckerDecompressionListener;
import lorratec.om.image.RecompressionDecompressionListener;
import lorratec.om.image.RecompressionDocumentCheckParameter;
import lorratec.om.image.dicomStudy;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.Language;
import lorratec.util.StorageUtilities;
import lorratec.util.StringVector;
import lorratec.util.XmlUtilities;
import lorratec.util.couple;

public class RecompressionDailyAction extends DailyActionOnDocument {
	
	private static final Logger RECOMPRESSION_ERROR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RECOMPRESSION_ERROR);
	private static final Logger RECOMPRESSION_OK_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RECOMPRESSION_OK);
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	protected String className = null;
	
	protected String logFileRootName = null;

	protected final static int MAX_DOCUMENTS_PER_CALL = 500; 
	protected final static int DELAY_BEFORE_STOPPING = 180; // sec (3 min)
	protected final static int MAX_NB_CONNECTION_ATTEMPTS = 5;
	protected final static int SLEEP_TIME_BEFORE_NEXT_CONNECTION_ATTEMPT = 180; // sec (3 min)
	protected static int sleepTimeBeforeNextConnectionAttempt = SLEEP_TIME_BEFORE_NEXT_CONNECTION_ATTEMPT;
	
	//XML
	protected Vector<String> queryServers;
	protected Vector<String> destinationServers;
	protected UserIdentification adminLogin=null;
	protected CompressionDefinition compression=null;
	
	protected RecompressionDailyAction(XmlUtilities xml) throws IllegalArgumentException, XmlUtilities.XMLParsingException{
		super(xml);
		className="RecompressionDailyAction";
		logFileRootName="recompression";
		Node actionNode;
		Vector childs;
		Node child;
		String value;
		// Get all specified query_servers
		queryServers = new Vector<String>();
		actionNode = findActionNode(xml);
		childs = xml.GetChildNodesByTagName((Element)actionNode, "query_server");
		for (int i=0; i<childs.size(); i++){
			child = (Node)childs.elementAt(i);
			value = xml.getElementCData((Element)child);
			queryServers.addElement(value);
		}
		if (queryServers.isEmpty()){
			throw new IllegalArgumentException("In daily action '"+getName()+"' at least one query_server must be specified. "+(getFile()!=null ? getFile().getPath() : Language.translate("No file")));
		}
		// Get all specified destination_servers
		destinationServers = new Vector<String>();
		actionNode = findActionNode(xml);
		childs = xml.GetChildNodesByTagName((Element)actionNode, "destination_server");
		for (int i=0; i<childs.size(); i++){
			child = (Node)childs.elementAt(i);
			value = xml.getElementCData((Element)child);
			destinationServers.addElement(value);
		}
		if (destinationServers.isEmpty()){
			throw new IllegalArgumentException("In daily action '"+getName()+"' at least one destination_server must be specified. "+(getFile()!=null ? getFile().getPath() : Language.translate("No file")));
		}
		// Get admin_login
		actionNode = findActionNode(xml);
		childs = xml.GetChildNodesByTagName((Element)actionNode, "admin_login");
		// Exactly one admin_login is required; it is marked admin because every search, header and
		// download call runs under it.
		if (childs.size() == 1){
			child = (Node)childs.firstElement();
			adminLogin = new UserIdentification(xml.getElementCData((Element)child));
			adminLogin.setIsAdmin(true);
		}
		else{
			throw new IllegalArgumentException("In daily action '"+getName()+"' one and only one admin_login must be defined. "+(getFile()!=null ? getFile().getPath() : Language.translate("No file")));
		}
		
		// Get the compression method that will be used in the end when recompressing
		actionNode = findActionNode(xml);
		childs = xml.GetChildNodesByTagName((Element)actionNode, "compression_method");
		if (childs.size() == 1){
			child = (Node)childs.firstElement();
			try {
				// The configured value is prefixed so it parses like a COMPRESSION filter line;
				// any parse error becomes an IllegalArgumentException.
				compression = Filter.parseCompressionString("COMPRESSION\t" + xml.getElementCData((Element)child), null, "DailyAction (" + getName() + ")");
			} catch (Throwable e) {
				LOGGER.error("mpossible to read the compresion_method field", e);
				throw new IllegalArgumentException("In daily action '"+getName()+"' impossible to read the compresion_method field");
			}
		}
		else{
			throw new IllegalArgumentException("In daily action '"+getName()+"' one and only one compression_method must be defined. "+(getFile()!=null ? getFile().getPath() : Language.translate("No file")));
		}
		
		// Put specific criteria for this daily action
		TmRequest request = getOriginalSearchRequest();
		// --- Compression method already correct
		request.addCriteria(SearchCriteriaDictionary.getInstance().getCriteriaDefinition("study.compressionversion").getId(), false, null, "!6", null, true, false);
		// --- Photometric interpretation not yet in color
		request.addCriteria(SearchCriteriaDictionary.getInstance().getCriteriaDefinition("study.photometricinterpretation").getId(), false, null, "MONO%", null, false, false);

		additionalConstructor(xml);
	}
	
	/**
	 * Called at the end of the constructor, after the search criteria are set, so subclasses can
	 * read more settings.
	 */
	protected void additionalConstructor(XmlUtilities xml) throws IllegalArgumentException, XmlUtilities.XMLParsingException{}
	
	@Override
	protected boolean perform() throws Exception {
		// Reset at each run because the delay is static and shared by every instance of this
		// action.
		sleepTimeBeforeNextConnectionAttempt = SLEEP_TIME_BEFORE_NEXT_CONNECTION_ATTEMPT;
		if (queryServers == null || queryServers.isEmpty()){
			LOGGER.error("Query_server is not defined. Impossible to perform");
			return true;
		}
		String queryServerConnected = null;
		// Do the connection
		boolean done = false;
		DMManager dmm = null;
		// Each attempt tries the first query server, then on failure every other server in order;
		// a success on a later server also ends the outer loop, keeping dmm on that server.
		for (int iteration = 0; iteration < MAX_NB_CONNECTION_ATTEMPTS && !done; iteration++) {
			dmm = null;
			try {
				dmm = DMManagerProvider.getInstance().getDMManager(queryServers.firstElement());
			} catch (Throwable e) {
				handleConnectionError(dmm, e, "Connecting server [" + queryServers.firstElement() + "]. Sleeping for " + sleepTimeBeforeNextConnectionAttempt + " sec before retrying", false);
			}
			if (dmm != null && dmm.getOpenMomo() != null && !dmm.getOpenMomo().isConnectionError()) {
				done = true;
				queryServerConnected = queryServers.firstElement();
			} else {
				LOGGER.error("Impossible to connect to the query server ["+queryServers.firstElement()+"]");
				// Parcours des serveurs
				for (int i=1; i<queryServers.size() && queryServerConnected==null; i++){
					dmm = null;
					try{
						dmm = DMManagerProvider.getInstance().getDMManager(queryServers.elementAt(i));
					}
					catch(Throwable e){
						handleConnectionError(dmm, e, "Connecting server ["+queryServers.elementAt(i)+"]. Sleeping for " + sleepTimeBeforeNextConnectionAttempt + " sec before retrying", false);
						
					}
					if (dmm == null || dmm.getOpenMomo() == null || dmm.getOpenMomo().isConnectionError()){
						LOGGER.error("Impossible to connect to the query server(" + (i+1) + "): [" + queryServers.elementAt(i) + "]");
					}
					else{
						queryServerConnected = queryServers.elementAt(i);
						done = true;
					}
				}
				// This wait and restart run only when no server has answered.
				if (!done) handleConnectionError(dmm, null, "No server answers. Sleeping for " + sleepTimeBeforeNextConnectionAttempt + " sec before retrying", true);
			}
		}
		// dmm is the manager from the last server tried, which is the connected one only when the
		// loop ended on a success.
		if (queryServerConnected == null || dmm == null)
		{
			LOGGER.error("All query servers checked. Impossible to connect ==> impossible to perform action");
			return true;
		}
		LOGGER.info("Connected to query server [" + queryServerConnected + "]");
		// Perform the search
		Vector listOfDocIds = null;
		Vector isThereSthNew = new Vector();
		done = false;
		// Up to MAX_NB_CONNECTION_ATTEMPTS searches, each failure waiting
		// sleepTimeBeforeNextConnectionAttempt seconds and restarting the connection; if every
		// attempt fails, listOfDocIds stays null and the run ends as if nothing matched.
		for (int iteration = 0; iteration < MAX_NB_CONNECTION_ATTEMPTS && !done; iteration++) {
			try {
				listOfDocIds = dmm.getOpenMomo().getMailbox(adminLogin, getSearchRequest(), true, isThereSthNew, null);
				done = true;
			} catch (Throwable e) {
				handleConnectionError(dmm, e, "Connecting server [" + queryServerConnected + "]. Sleeping for " + sleepTimeBeforeNextConnectionAttempt + " sec before retrying", true);
			}
		}
		
		if (listOfDocIds != null && !listOfDocIds.isEmpty()){
			LOGGER.info("List of docs to compress = " + listOfDocIds);
			// Split the vector of doc ids in n parts
			StringVector[] splittedListOfDocIds = new StringVector[((listOfDocIds.size()-1)/MAX_DOCUMENTS_PER_CALL) + 1];
			for (int i=0; i<splittedListOfDocIds.length; i++)
			{
				int offset = i*MAX_DOCUMENTS_PER_CALL;
				splittedListOfDocIds[i] = new StringVector();
				// The last batch stops at the list size, so it may hold fewer than
				// MAX_DOCUMENTS_PER_CALL ids; only the first member of each couple, the doc id, is
				// kept.
				for (int j=offset; j<Math.min(listOfDocIds.size(), offset+MAX_DOCUMENTS_PER_CALL); j++)
				{
					splittedListOfDocIds[i].addElement((String)((couple)listOfDocIds.elementAt(j)).getFirst());
				}
			}
			
			// Download and re-write the documents
			for (int i=0; i<splittedListOfDocIds.length && !isMaxExecutionTimeNearlyReached(DELAY_BEFORE_STOPPING); i++)
			{
				// Get the headers of the docs to compress
				StringVector docIds = splittedListOfDocIds[i];

				Vector<DocMM> headers = null;
				try
				{
					headers = dmm.getOpenMomo().getHeader(docIds.getVector(), adminLogin, queryServerConnected, false);
				}
				catch(Throwable t)
				{
					LOGGER.error("", t);
					if(dmm.restartMomo())
					{
						headers = dmm.getOpenMomo().getHeader(docIds.getVector(), adminLogin, queryServerConnected, false);
					}
				}
				if (headers == null)
				{
					LOGGER.error("Impossible to get the headers of the documents " + docIds.getVector());
					continue;
				}

				// Downloading, recompressing and sending the recompressed document to destination
				for (int docIndex=0; docIndex<headers.size() && !isMaxExecutionTimeNearlyReached(DELAY_BEFORE_STOPPING); docIndex++)
				{
					done = false;
					// A document is retried only when an exception reaches this level;
					// downloadAndRecompressDocument catches its own errors, so most failures end
					// the document after one attempt.
					for (int iteration=0; iteration<MAX_NB_CONNECTION_ATTEMPTS && !done; iteration++)
					{
						try
						{
							Hashtable<String, Hashtable<String, Object>> additionalInfos = getAdditionalDBinfo(dmm, headers.elementAt(docIndex));
							downloadAndRecompressDocument(dmm, headers.elementAt(docIndex), additionalInfos);
							done=true;
						}
						catch (Throwable e)
						{
							handleConnectionError(dmm, e, "Connecting server [" + queryServerConnected + "]. Sleeping for " + sleepTimeBeforeNextConnectionAttempt + " sec before retrying", true);
						}
					}
				}
			}
		}
		else
		{
			LOGGER.info("No documents correspond to the query ["+getSearchRequest()+"]. STOPPING");
			return true;
		}
		
		return true;
	}
	
	/**
	 * Handles a connection error: logs it and waits before the next attempt.
	 * @param dmm connection to restart, may be null
	 * @param e the error, may be null
	 * @param message message to be logged
	 * @param restartConnectionIfError true if a 'restartMomo()' has to be done on the given dmm
	 */
	private void handleConnectionError(DMManager dmm, Throwable e, String message, boolean restartConnectionIfError)
	{
		LOGGER.error(message, e);
		try
		{
			// The delay is in seconds, hence the multiplication; with 180 s a failed attempt waits
			// 3 minutes. An interrupt only cuts the wait short.
			Thread.sleep(sleepTimeBeforeNextConnectionAttempt * 1000);
		}
		catch (InterruptedException e1)
		{}
		// The restart happens after the wait, so the next attempt uses the restarted connection.
		if (restartConnectionIfError && dmm != null) dmm.restartMomo();
	}
	
	/**
	 * Retrieves additional informations about the images from the DB. Then the informations needed to recompress are the urls (url, urlBackup...).
	 * @param dmm connection to the server to use.
	 * @param doc the documents which informations are to retrieve.
	 * @return additional informations of each element, e.g. url, urlBackup...
	 * Null if an error occurred.
	 */
	private Hashtable<String, Hashtable<String, Object>> getAdditionalDBinfo(DMManager dmm, DocMM doc)
	{
		try
		{
			LOGGER.info("Downloading additional info for "+doc.getId()+" - "+doc.getName());
			Vector<String> infosRequested = new Vector<String>();
			infosRequested.addElement("url");
			infosRequested.addElement("urlBackup");
			infosRequested.addElement("icon");
			return dmm.getOpenMomo().getAdditionalInfo(doc, infosRequested);
		}
		catch(Throwable e)
		{
			String text = "Impossible to get additional info for document ["+doc.getId()+"] ("+doc.getName()+")";
			RECOMPRESSION_ERROR_LOGGER.error(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": "+text, e);
			return null;
		}
	}
	
	private void downloadAndRecompressDocument(DMManager dmm, DocMM doc, Hashtable<String, Hashtable<String, Object>> additionalInfos)
	{
		// Without the storage urls nothing can be recompressed or replaced, so the document is
		// skipped and logged in the recompression error log.
		if (additionalInfos == null || additionalInfos.isEmpty())
		{
			String text = "Impossible to get additional infos for document ["+doc.getId()+"] ("+doc.getName()+"): additionalInfos == null";
			RECOMPRESSION_ERROR_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": "+text);
			return;
		}
		
		dm newDoc = null;
		
		Hashtable<String, String> storageDestinationsHash = new Hashtable<String, String>();
		try
		{
			// Downloading doc
			LOGGER.info("Downloading document "+doc.getId()+" - "+doc.getName());
			RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true, false, false, true, null, null, false, adminLogin);
			try
			{
				doc = dmm.getOpenMomo().retrieveDM(doc, params, null);
				LOGGER.info("Document downloaded: "+doc.getId()+" - "+doc.getName());
			}
			catch(Throwable t)
			{
				LOGGER.error("", t);
				if(dmm.restartMomo())
				{
					doc = dmm.getOpenMomo().retrieveDM(doc, params, null);
					LOGGER.info("Document downloaded: "+doc.getId()+" - "+doc.getName());
				}
			}
			// Recompressing doc
			newDoc = new dm(doc);
			if (newDoc.getElementsVector().isEmpty()){
				LOGGER.info("Document is empty ==> not recompressed: "+doc);
				return;
			}
			// --- Get new doc id
			basicElHeader firstBel = newDoc.getFirstElement();
			String newDocId = null;
			try
			{
				// The first element is cast to both ElMM and El2D; a document whose first element
				// is not El2D fails here and ends in the catch below.
				newDocId = dmm.getOpenMomo().getNewDocId(((ElMM)firstBel).getSeriesInstanceUID(), ((El2D)firstBel).getNbSlices(), ((El2D)firstBel).getContentCRC(), true, compression.getCompressionType(), compression.getCompressionVersion());
			}
			catch(Throwable t)
			{
				LOGGER.error("", t);
				if(dmm.restartMomo())
				{
					newDocId = dmm.getOpenMomo().getNewDocId(((ElMM)firstBel).getSeriesInstanceUID(), ((El2D)firstBel).getNbSlices(), ((El2D)firstBel).getContentCRC(), true, compression.getCompressionType(), compression.getCompressionVersion());
				}
			}
			if (newDocId == null)
			{
				throw new Exception("Impossible to get a new document id");
			}
			newDoc.setId(newDocId);
			// Element ids are 1-based (docId.1, docId.2...) while the elements vector is 0-based,
			// hence belIndex-1 when the result is stored.
			int belIndex=1;
			boolean compressionSuccessful = true;
			for (basicElHeader newBel : newDoc.getElementsVector())
			{
				if (!(newBel instanceof El2D))
				{
					LOGGER.info("Skipping non El2D element "+newBel);
					belIndex++;
					continue;
				}
				
				// --- Initializing the changes in El2D
				El2D newEl2D = (El2D)newBel;

				Vector result;
				long originalFilesSize = -1;
				dicomStudy newDs = null;
				
				// --- Compressing
				result = compressTheDoc(newEl2D, newDocId, belIndex, doc, newDoc, additionalInfos, compression, storageDestinationsHash);
				boolean thisCompressionSuccessful = (Boolean)result.firstElement();
				
				if (thisCompressionSuccessful)
				{
					originalFilesSize = (Long) result.elementAt(1);
					newDs = (dicomStudy) result.elementAt(2);
				}
				
				// Once one element fails, compressionSuccessful stays false for the rest of the
				// document, so later elements skip the ratio check and the document is not
				// transferred.
				compressionSuccessful &= thisCompressionSuccessful;
				
				// --- Checking compression ratio
				if (compressionSuccessful && !CompressionCoherencyChecker.getInstance().checkIfCRWithinRange(newDs, compression, originalFilesSize, true))
				{
					// --- Trying again with a basic compression of the same kind (lossy or lossless)
					CompressionDefinition newCompression = null;
					if(compression.isLossy()){
						newCompression = CompressionDefinition.createCompressionDefinitionLossyBasic();
					}else{
						newCompression = CompressionDefinition.createLosslessZip();
					}
					
					LOGGER.info("Recompressing document with "+newCompression);
					
					result = compressTheDoc(newEl2D, newDocId, belIndex, doc, newDoc, additionalInfos, newCompression, storageDestinationsHash);
					thisCompressionSuccessful = (Boolean)result.firstElement();
					
					if (thisCompressionSuccessful)
						newDs = (dicomStudy) result.elementAt(2);
					
					compressionSuccessful &= thisCompressionSuccessful;
				}
				
				// This runs for every element after the first failure, but the '[NoDct]' check
				// keeps the description from being tagged twice.
				if(!compressionSuccessful){/*send a series update to the momo */
					LOGGER.info("Impossible to recompress doc "+doc.getId()+" ==> series update to add '[NoDct]' to the description");
					sendSeriesUpdateForCompressionKO(dmm, doc);
				}
				// --- Setting the new compressed images to the newDoc
				newDoc.getElementsVector().setElementAt(newDs, belIndex-1);

				belIndex++;
			}
			// Saving the new compressed doc on disk and sending it to the dest momo
			boolean transfertOK=false;
			if(compressionSuccessful){
				transfertOK = transferDocument(newDoc, doc, storageDestinationsHash);
			}
			// If transfert KO ==> alert
			if (!compressionSuccessful || !transfertOK)
			{
				String text = "Impossible to recompress document ["+doc.getId()+"] ("+doc.getName()+")";
				RECOMPRESSION_ERROR_LOGGER.error(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": "+text);
			}
		}
		catch (Throwable e)
		{
			String text = "Impossible to recompress document ["+doc.getId()+"] ("+doc.getName()+")";
			RECOMPRESSION_ERROR_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": "+text);
			LOGGER.error(text, e);
		}
		finally
		{
			// --- Remove all temp files
			try
			{
				if (doc != null)
				{
					new dm(doc).deleteDocument();
				}
				if (newDoc != null)
				{
					newDoc.deleteDocument();
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Impossible to clean the documents: "+e);
			}
		}
	}
	
	private void sendSeriesUpdateForCompressionKO(DMManager dmm, DocMM doc)
	{
		try
		{
			// --- Updating the series description adding [NoDct]
			String description = doc.getFirstElement().getDescription();
			// The tag is added only once, so repeated failures on the same series leave one
			// '[NoDct]'.
			if(!description.contains("[NoDct]"))
			{
				description += " [NoDct]";
				
				List<SeriesUpdateObject> seriesUpdateObjects = new Vector<SeriesUpdateObject>();
				SeriesUpdateObject suo = new SeriesUpdateObject();
				suo.setType(1);
				suo.setElId(doc.getFirstElement().getId());
				suo.setNewDescription(description);
				
				seriesUpdateObjects.add(suo);
				
				dmm.getOpenMomo().seriesUpdate(seriesUpdateObjects, true);
			}
		}
		catch (Throwable e)
		{
			LOGGER.info("Recompression: impossible to send the series update to the server: "+e);
		}
	}
	
	/**
	 * Compresses a document and its storage(s).
	 * @param newEl2D the element to compress
	 * @param newDocId the doc Id for this document
	 * @param belIndex the element index in the doc
	 * @param doc the original doc to compress
	 * @param newDoc the new doc to compress
	 * @param additionalInfos informations about each elements
	 * @param targetCompression the desired compression
	 * @param storageDestinationsHash will be filled with the original storage urls of the element
	 * @return a vector containing:<br>
	 * - boolean if compression successful<br>
	 * - long sum of all original files' size, null if no listener could be created<br>
	 * - dicomStudy newDicomStudy, the new dicom study
	 */
	private Vector compressTheDoc(El2D newEl2D, String newDocId, int belIndex, DocMM doc, dm newDoc, Map<String, Hashtable<String,Object>> additionalInfos, CompressionDefinition targetCompression, Map<String, String> storageDestinationsHash) throws Exception
	{
		Vector result = new Vector();
		
		boolean compressionSuccessful = true;
		dicomStudy newDs = null;
		RecompressionDecompressionListener recompressionListener = null;
		
		try
		{
			// The new element id follows the newDocId.belIndex pattern, matching how the original
			// element is found below with doc.getId()+"."+belIndex.
			newEl2D.setId(newDocId+"."+belIndex);
			newEl2D.setUrl(newEl2D.getDefaultUrl());
			newEl2D.setCompressionType((byte)targetCompression.getCompressionType());
			newEl2D.setCompressionVersion((byte)targetCompression.getCompressionVersion());
			newDs = new dicomStudy();
			newDs.copyFrom(newEl2D);
			// --- Original element
			El2D oldEl2D = (El2D)doc.getElement(doc.getId()+"."+belIndex);
			Map<String, Object> additionalInfo = additionalInfos.get(oldEl2D.getId());
			if(additionalInfo == null)
			{
				throw new Exception("No additional info available for element ["+oldEl2D.getId()+"]. Impossible to recompress");
			}
			// --- Get all destinations of the data
			String originalUrl = (String)additionalInfo.get("url");
			// The hash is used as a set: the url is both key and value, so the same storage url
			// collected from several elements is kept once.
			if (originalUrl != null && !originalUrl.isEmpty()) storageDestinationsHash.put(originalUrl, originalUrl);
			String originalBackupUrl = (String)additionalInfo.get("urlBackup");
			if (originalBackupUrl != null && !originalBackupUrl.isEmpty()) storageDestinationsHash.put(originalBackupUrl, originalBackupUrl);
			dicomStudy oldDs = new dicomStudy();
			oldDs.copyFrom(oldEl2D);
			oldDs.setDmRef(doc);
			newDs.setDmRef(newDoc);
			// Slot 0 of the sub-elements is always overwritten, whatever belIndex is.
			newDoc.getSubElements().set(0, newDs);
			newDs.setIcon((byte[]) additionalInfo.get("icon"));
			
			// No backup url for the new dicomStudy
			newDs.setBackupURL(null);
			
			if (newDs.getCompressor() instanceof DicomStudyCompressor)
			{
				((DicomStudyCompressor) newDs.getCompressor()).setCompressionDefinition(targetCompression);
				newDs.setCompressionType((byte)targetCompression.getCompressionType());
				newDs.setCompressionVersion((byte)targetCompression.getCompressionVersion());
			}
			try
			{
				// --- Downloading the images and saving to disk
				recompressionListener = new RecompressionDecompressionListener(newDs, new File(thisLorratecApplication.getProperties("localHeaderPath"), "em"));
				recompressionListener.prepareForCompression();
				DecompressionControlable control = new DecompressionControlable(recompressionListener);
				// Decompressing the original feeds each image to the listener, which recompresses
				// it into newDs; instantiation errors are only logged, and success is decided by
				// concludeCompression in finally.
				oldDs.getCompressor().instantiate(control, true);
			}
			catch(DicomInstantiationException e)
			{
				LOGGER.error("Error while instantiating", e);
			}
			catch(Throwable t)
			{
				LOGGER.error("", t);
			}
			finally
			{
				if (recompressionListener != null)
				{
					// Do this in finally to make sure to flush and close the file
					compressionSuccessful = recompressionListener.concludeCompression();
					
				}
			}
			if(compressionSuccessful)
			{
				// Checking if the new compressed document is Ok
				// Short pause before reading the written blob
				Thread.sleep(1000);
				// Setting the blob size
				File blob = StorageUtilities.getFileFromUrl(newDs.getUrl());
				if(blob != null && blob.exists() && blob.isFile())
				{
					newDs.setFinalBlobSize(blob.length());
				}
				RecompressionCheckerDecompressionListener recompressionCheckerListener = new RecompressionCheckerDecompressionListener(newDs);
				try
				{
					// --- Check the recompressed document
					newDs.getDmRef().saveHeaderOnlyToDisk();
					newDs.setUrl(new File(newDs.getUrl()).getCanonicalPath());
					DecompressionControlable control = new DecompressionControlable(recompressionCheckerListener);
					newDs.getCompressor().instantiate(control, true);
				}
				catch(DicomInstantiationException e)
				{
					LOGGER.error("Error while instantiating", e);
				}
				catch(Throwable t)
				{
					LOGGER.error("", t);
				}
				// The per-image parameters gathered while compressing are compared with those
				// gathered while decompressing the result.
				compressionSuccessful = checkCompressedDocument(newDs, recompressionListener.getRecompressionCheckParameters(), recompressionCheckerListener.getRecompressionCheckParameters());
			}
			oldDs.clearInstantiateVersion();
		}
		catch (Exception e)
		{
			LOGGER.error("", e);
			compressionSuccessful = false;
		}
		
		result.addElement(compressionSuccessful);
		// Element 1 is null when no listener was created; callers read it only after a success.
		result.addElement(recompressionListener == null ? null : recompressionListener.getSumOriginalFileSizes());
		result.addElement(newDs);
		
		return result;
	}
	
	/**
	 * Checks that the recompressed document is ok. Checks the header and the images (number and size).
	 * @param newDs the document to be checked
	 * @param oldParams the original images' informations
	 * @param newParams the compressed images' informations
	 * @return true if the compressed doc is OK.
	 */
	private boolean checkCompressedDocument(dicomStudy newDs, List<RecompressionDocumentCheckParameter> oldParams, List<RecompressionDocumentCheckParameter> newParams)
	{
		boolean answer = true;
		try
		{
			// Check that the newDs is ok
			if(newDs == null || newDs.getData() == null)
			{
				LOGGER.error("Recompressed document is NULL or has no data");
				answer = false;
			}
			else if (newDs.getFinalBlobSize() < 500)
			{
				// 500 bytes is too small for an image ==> more than probably not correct
				LOGGER.error("Recompressed document is too small to be honest (blobSize = {}", newDs.getFinalBlobSize());
				answer = false;
			}
			// Checks that images still have same size as originally and that there are the same number of image
			else if (oldParams == null || newParams == null)
			{
				LOGGER.error("Recompressed or original documents params NULL means error");
				answer = false;
			}
			else if (oldParams.size() != newParams.size())
			{
				LOGGER.error("Recompressed document doesn't have the same number of images than the original one: recompressed:{} - original:{}", newParams.size(), oldParams.size());
				answer = false;
			}
			else
			{
				// In this case, checks all images one by one
				for (int i=0; i<oldParams.size(); i++)
				{
					// A null entry on either side means an image produced no data, so the whole
					// document is rejected on the first such image.
					if (oldParams.get(i) == null || newParams.get(i) == null)
					{
						// In this case, no data writing ==> means an error occurred
						LOGGER.error("No data for image {} ==> error", i);
						answer = false;
						break;
					}
					else if (!oldParams.get(i).compare(newParams.get(i)))
					{
						LOGGER.error("Recompressed images don't have the same size as the original ones. Image#{}: recompressed: {} - original: {}", i, newParams.get(i), oldParams.get(i));
						answer = false;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Error checking the recompressed document validity\n{}", newDs, e);
			answer = false;
		}
		return answer;
	}
	
	/**
	 * Sends a document to all defined destinations servers until a success.
	 * See {@link DMManager#send(DocMM, String, Vector)} for details.
	 * @param newDoc document to send
	 * @param oldDoc original document
	 * @param storageDestinationsHash storageDestinations on which the replacement has to be done. See {@link DMManager#send(DocMM, String, Vector)} for details.
	 * @return true if the document has been successfully transmitted to one of the servers, false if no transfer performed
	 */
	protected boolean transferDocument(dm newDoc, DocMM oldDoc, Hashtable<String, String> storageDestinationsHash)
	{
		// Setting the values needed for a sending
		boolean transfertOK = false;
		String serverReachedByTransfer=null;
		// set the original doc id
		if(oldDoc.getOriginalDocId() != null)
		{
			newDoc.setOriginalDocId(oldDoc.getOriginalDocId());
		}
		else
		{
			newDoc.setOriginalDocId(oldDoc.getId());
		}
		String replacedDocId = oldDoc.getId();
		// All recipients are marked as still to deliver before each send.
		newDoc.recipientsStillToDeliver = newDoc.getAllRecipients();
		// --- 1 retry
		for (int retry=1; retry<=2 && !transfertOK; retry++)
		{
			for (String destServer : destinationServers)
			{
				try
				{
					// --- Preparing the storage destinations for the transfer
					Vector<String> storageDestinations = new Vector<String>();
					// The storage url list is rebuilt for each server from the urls collected
					// during compression, so the send replaces the old data on those storages.
					if(!storageDestinationsHash.isEmpty())
					{
						Enumeration<String> keys = storageDestinationsHash.keys();
						while(keys.hasMoreElements())
						{
							storageDestinations.addElement(keys.nextElement());
						}
					}
					
					DMManager dmManager = DMManagerProvider.getInstance().getDMManager(destServer);
					newDoc.setState(1);
					
					// Perform the send & replacement of documents
					try
					{
						// The REPLACE: prefix with the old id tells the destination to replace
						// that document with the new one.
						if(dmManager.send(newDoc,("REPLACE:"+replacedDocId),storageDestinations))
						{
							transfertOK = true;
							serverReachedByTransfer = destServer;
							break;
						}
					}
					catch(Throwable t)
					{
						LOGGER.error("", t);
						if(dmManager.restartMomo())
						{
							if(dmManager.send(newDoc,("REPLACE:"+replacedDocId),storageDestinations))
							{
								transfertOK = true;
								serverReachedByTransfer = destServer;
								break;
							}
						}
					}
				}
				catch(Throwable e)
				{
					LOGGER.error("Transfert KO to server ["+destServer+"]", e);
				}
			}
			if (!transfertOK && retry==1) {
				LOGGER.error("All destination servers unreachable ("+destinationServers+"). Waiting 20 sec before a second attempt");
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {}
			}
		}
		// If transfertOK, log the success
		if (transfertOK){
			String text = "document ["+oldDoc.getId()+(oldDoc.getOriginalDocId() != null ? " son of ("+oldDoc.getOriginalDocId()+")" : "")+"] recompressed to doc ["+newDoc.getId()+"] ("+newDoc.getName()+") and sent to ["+serverReachedByTransfer+"]";
			RECOMPRESSION_OK_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)+": "+text);
		}
		return transfertOK;
	}

}
