package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.extention.ExtensionManager;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserRole;
import lorratec.om.dm;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {
	//=================================
	//=============== URL TO DEL ======
	//=================================
	/**
	 * Utility class to compute and store url to delete (image URL and the corresponding icon url)
	 * Class not thread safe
	 *
	 */
	public static class UrlToDelete {

		private String url;

		private long size = -1;

		private boolean toDelete;

		/**
		 *
		 * @param url
		 * @param size KBytes
		 * @param toDelete
		 */
		public UrlToDelete(String url, long size, boolean toDelete) {
			this.url = url;
			this.size = size;
			this.toDelete = toDelete;
		}

		public long getSize() {
			return size;
		}

		public boolean isToDeleteFromDisk() {
			return toDelete;
		}

		public void setToDeleteFromDisk(boolean del) {
			this.toDelete = del;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return "[" + url + "], size=" + size + ", to delete from disk = " + toDelete; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	//=====================================
	//=============== STATIC ==============
	//=====================================

	/** General logger */
	private static final Logger				LOGGER					= LoggerFactory.getInstance().getDefaultLogger();

	/** Perfomance database logger */
	private static final Logger				DATABASE_PERF_LOGGER	= LoggerFactory.getInstance().getLogger(
																		LoggerCategory.PERF_DATABASE);

	/** Delete logger */
	private static final Logger				DELETE_LOGGER			= LoggerFactory.getInstance().getLogger(
																		LoggerCategory.TM_DELETE);

	/** ReportStatus Logger */
	private static final Logger REPORT_STATUS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORT_STATUS);

	// to count how many times this error occurred. If it occurred too many time, a emergency signal will be sent to the TM.
	private int counterMaxEmergenciesExistingInDBWithAnotherModality = -1;

	// limit for counter.
	private static final int LIMIT_MAX_EMERGENCIES_EXISTING_IN_DB_WITH_ANOTHER_MODALITY = 10;

	// The thisLorratecApplication Lorratec address
	private String mTmsAddress;

	// Maximum number of consecutive storage failures before an emergency is raised
	private static final int MAX_NUMBER_OF_CONSECUTIVE_STORAGE_FAILURES_BEFORE_EMERGENCY	= 10;

	private int	localStoreDocKO;

	/** a static event producer **/
	private static final DefaultEventProducer eventProducer = new DefaultEventProducer();

	// Maximum duration after which a report cannot be modified.
	// -1 means reports can always be modified.
	private static Long maxReportModifDuration;

	//=====================================
	//=============== PUBLIC CLASSES ======
	//=====================================

	/**
	 * Tells if the sent images are fully or partially stored
	 * 
	 */
	public static class ForwardStatus {
		private boolean	noUrl;
		private boolean	docNotFound;
		private boolean	needToBeArchived;
		private boolean	internalError;

		public boolean isDocNotFound() {
			return docNotFound;
		}

		public void setDocNotFound(boolean docNotFound) {
			this.docNotFound = docNotFound;
		}

		public boolean isNeedToBeArchived() {
			return needToBeArchived;
		}

		public void setNeedToBeArchived(boolean needToBeArchived) {
			this.needToBeArchived = needToBeArchived;
		}

		public boolean isNoUrl() {
			return noUrl;
		}

		public void setNoUrl(boolean noUrl) {
			this.noUrl = noUrl;
		}

		public boolean isInternalError() {
			return internalError;
		}

		public void setInternalError(boolean internalErr) {
			this.internalError = internalErr;
		}
	}

	//=====================================
	//=============== PRIVATE FIELDS ======
	//=====================================
	private int				maxAbsoluteNumberOfConnections	= -1;

	private static ArrayList<IStoreDocListener>	storeDocListeners		= new ArrayList<IStoreDocListener>();

	private int bundleFileNameFieldLength = -1;

	private DatabasePropertiesReader dbConfigReader;
	//=====================================
	//=============== CONSTRUCTORS ========
	//=====================================

	public LorratecSQL(String tmsAddress, Object pParentClass) {
		super(pParentClass);
		mTmsAddress = tmsAddress;

		// The static setup and property listener run only once, for the first instance built with
		// this constructor, since maxReportModifDuration stays non-null afterwards; the listener
		// reloads both values when either property changes.
		if (maxReportModifDuration == null) {
			setupMaxReportModifDuration();
			
			LorratecSqlHelper.setupSearchPeriodTag();

			ArrayList<String> propertyToListen = new ArrayList<String>();
			propertyToListen.add("reportModificationLimit"); //$NON-NLS-1$
			propertyToListen.add("searchPeriodUsesCreationDate"); //$NON-NLS-1$
			PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertyToListen);
			IEventListener eventListener = new IEventListener() {

				@Override
				public void eventReceived(Event event) {
					setupMaxReportModifDuration();
					LorratecSqlHelper.setupSearchPeriodTag();
				}
			};
			propertiesChangeListener.addEventListener(eventListener);
		}
	}

	public LorratecSQL(LorratecDatabaseInterface databaseInterface, String tmsAddress) {
		super(databaseInterface);
		mTmsAddress = tmsAddress;
	}

	private void setupMaxReportModifDuration() {
		try {
			maxReportModifDuration = thisLorratecApplication.getDurationProperty("reportModificationLimit"); //$NON-NLS-1$
		} catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e1) {
			// An unreadable or missing limit falls back to -1, meaning reports can always be
			// modified.
			maxReportModifDuration = (long) -1;
			LOGGER.error(e1.getMessage(), e1);
		}
	}
	
	
	/**
	 * initNewLorratecSQL Initialize a new LorratecSQL
	 * 
	 * @return a new LorratecSQL or null in case of a problem
	 */
	public static LorratecSQL initNewLorratecSQL(Object pParentClass) {
		LorratecSQL lorratecSQL = null;
		try {
			lorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"),pParentClass); //$NON-NLS-1$
			lorratecSQL.init();
		}
		catch (Throwable e) {
			// Any failure, including errors from init, is logged and turned into a null return, so
			// callers must check for null.
			LOGGER.error("LorratecSQL.initNewLorratecSQL: Enable to start mySQL database access [" + e.toString() + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
			lorratecSQL = null;
		}
		return lorratecSQL;
	}

	public static synchronized void addStoreDocListener(IStoreDocListener listener) {
		storeDocListeners.add(listener);
	}

	//=====================================
	//=============== ABSTRACTTELEMISSQL ==
	//=====================================
	/**
	 * getSerialID Get the serial id of this TM
	 * 
	 * @return serialID
	 */
	@Override
	public int getSerialID() {
		return serialID;
	}

	// Set Parent Object Class ( for exit purposes)
	public void setParentClass(Object pParentClass) {
		parentClass = pParentClass;
	}

	/**
	 * Init all the SQL fields
	 */
	public void init() throws LorratecDBException {
		if (thisLorratecApplication.isCurrentInstanceABackend()) {
			DATABASE_PERF_LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecSQL.init(...) " + StringUtilities.getInlineStackTrace()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Read the database properties
		this.dbConfigReader = new DatabasePropertiesReader();
		dbConfigReader.read();

		if (connection == null) {
			// Fill up the connection info with the database properties
			if (connectionInfo == null) {
				this.connectionInfo = dbConfigReader.getConnectionInfo();
			}
			try {
				createConnection();
			} catch (SQLException e) {
				final String jdbcLoadError = "Unable to load JDBC driver"; //$NON-NLS-1$
				// A missing JDBC driver ends the process after a 20-second dialog; other
				// connection errors are passed to SQLerror.
				if (e.getMessage().contains(jdbcLoadError)) {
					LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Fatal error while initializing database connection (driver not found)", 20); //$NON-NLS-1$
					ExitDoor.exit(ExitCode.DB_DRIVER_NOT_FOUND.getExitCode(), LorratecSQL.class.getName(), null, "Fatal error while initializing database connection (driver not found)"); //$NON-NLS-1$
				}
				SQLerror(e, "LorratecSQL.Init: Unable to create the SQL statements", true); //$NON-NLS-1$
			}
		}

		// Users and groups init
		try {
			Users.initialize(this, false);
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.Init: Error in initialising the User and Groups classes", true); //$NON-NLS-1$
		}

		// Correspondancies init
		try {
			Correspondancies.initialize(this, false);
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.Init: Error in initialising the correspondancies classes", true); //$NON-NLS-1$
		}

		// EntityList init
		try {
			EntityList.initialize(this, false);
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.Init: Error in initialising the EntityList classes", true); //$NON-NLS-1$
		}

		try {
			if (!Storage.isRunning()) {
				try {
					Storage.createInstance(this, dbConfigReader.getStorageInfo(), dbConfigReader.getConfigPath());
				} catch (LorratecDBException e) {
					LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Fatal error while initializing storage paths."); //$NON-NLS-1$
					LOGGER.error(e.getMessage(), e);
					ExitDoor.exit(ExitCode.INITIALIZING_STORAGE_PATH_FAILED.getExitCode(), LorratecSQL.class.getName(), null, "Fatal error while initializing storage paths"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.Init: Error in initialising the Storage class", true); //$NON-NLS-1$
		}
		try {
			LorratecSqlHelper.setXNames();
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.Init: Error in initialising X names", true); //$NON-NLS-1$
		}
		LorratecSqlConstants.setSearchSubFieldOrCharacter(thisLorratecApplication.getProperties("searchSubFieldOrCharacter", "\\"));
		// Without the property, queries return at most 10000 answers.
		setMaxAbsoluteNumberOfDbAnswers(thisLorratecApplication.getIntProperty("absoluteMaxNumberOfDBAnswers", 10000));
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecSQL.init done"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void deleteDocNonAdmin(List<DocMM> docs, Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		/*
		 * Verify the user is allowed to delete this doc
		 */

		if (LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification))
			throw new IllegalAccessException("non administrator users allowed to see all documents cannot delete documents"); //$NON-NLS-1$

		// The user is normalized against this TM address before the lookup; userI 0 means the
		// address is unknown and nothing is touched.
		userIdentification = userIdentification.getNormalized(getTmsAddress());
		String tmAddress = userIdentification.getUserId();
		int userI = Users.getUserIFromTmAddress(tmAddress);
		if (userI == 0)
			throw new LorratecDBException("LorratecSQL.deleteDoc: tmAddress [" + tmAddress + "] is not valid"); //$NON-NLS-1$ //$NON-NLS-2$

		deleteDocAccess(docIDList, userI, userIdentification);

		// delete the doc from the search engine
		try {
			SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
			if (extension != null) {
				List<String> elIdList = new ArrayList<String>();
				for (String docId : docIDList) {
					elIdList.add(docId + ".1"); //$NON-NLS-1$
				}
				// The search engine is updated with the headers, not deleted from, since a
				// non-admin deletion only removes the user's access; the elIdList built above is
				// not passed on.
				extension.updateDocs(docs);
			}
		} catch (Exception e) {
			LOGGER.error("Impossible to deleteDoc in the SearchEngine", e);
		}
	}

	private void deleteOneDocument(String docID, UserIdentification userIdentification, Map<String, Long> docsToDelete) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		Vector<String> linkIdList = new Vector<String>();
		Hashtable<Integer, UrlToDelete> urlsToDelete = new Hashtable<Integer, UrlToDelete>();
		List<String> seriesIUID = new ArrayList<String>();

		String sql = ""; //$NON-NLS-1$
		try {
			sql = "SELECT docI FROM MMdoc WHERE docID=" + quoteSqlString(docID) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
			ResultSet rs = executeQuery(sql);
			if (!rs.next()) {
				throw new Exception("LorratecSQL.deleteDoc: document ID '" + docID + "' doesn't exist"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			int docI = rs.getInt(1);

			/*
			 * We build a list of elI contained by this document, plus information on URLs to delete
			 */
			sql = "SELECT MMel.elI, MMel.patientI, MMel.url, MMel.iconUrl, MMel.blobSize, seriesIUID FROM MMel, JoinDocEl"; //$NON-NLS-1$
			sql += " WHERE JoinDocEl.elI=MMel.elI AND JoinDocEl.docI=" + docI; //$NON-NLS-1$
			sql += " GROUP BY elI ORDER BY elI;"; //$NON-NLS-1$
			rs = executeQuery(sql);

			Vector<Integer> patientIs = new Vector<Integer>();
			Vector<Integer> elIs = new Vector<Integer>();
			while (rs.next()) {
				int elI = rs.getInt(1);
				elIs.addElement(elI);
				patientIs.addElement(rs.getInt(2));
				seriesIUID.add(rs.getString(6));
				// KB
				urlsToDelete.put(elI, new UrlToDelete(rs.getString(3), rs.getLong(5) / 1024, false));
				if (rs.getString(4) != null)
					urlsToDelete.put(-elI, new UrlToDelete(rs.getString(4), 4, false)); // Icons are 4 kb
			}
			for (int el = 0; el < elIs.size(); el++) {
				Vector<String> sqlDeleteCommands = new Vector<String>();
				int elI = elIs.elementAt(el).intValue();
				// Deleting all cross-references and the info about this elI
				// We get how many document links to this elI
				sql = "SELECT COUNT(*) FROM JoinDocEl WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				rs = executeQuery(sql);
				// The element's rows, files and patient are removed only when this document holds
				// the sole JoinDocEl reference; an element shared with another document keeps its
				// data and loses only this document's join row.
				boolean oneRefToEl = (rs.next() && rs.getInt(1) == 1);

				String sqlDeleteEUA = null;
				if (oneRefToEl) {
					// If oneRefToEl it means that all the next delete can be executed
					// If count is 1 then is safe to delete also the el and the
					// patient that is related only to that el.

					// Let's remove from the elusetaccesstable
					sqlDeleteEUA = "DELETE FROM ElUserAccess WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$

					int patientI = patientIs.elementAt(el).intValue();
					if (patientI != 0) {
						// Execute this block only if there is a real patient id
						sql = "SELECT COUNT(*) FROM MMel WHERE patientI=" + patientI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
						rs = executeQuery(sql);
						// The patient is removed only when this MMel row is the last one pointing
						// to it; patientI 0 is skipped by the check above, so elements without a
						// real patient never trigger a patient delete.
						if (rs.next() && rs.getInt(1) == 1) {
							// oneRefToPatient
							// If Count is 1 then is safe to delete that patient,
							// because there is only one row in
							// MMel that points to that patient
							sql = "DELETE FROM Patient WHERE patientI=" + patientI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
							// Every delete is inserted at position 0, so the commands run in
							// reverse order of preparation: ElUserAccess and JoinDocEl first, then
							// MMdoc, MMel, notes, messages and dose rows, and Patient last.
							// Changing append versus insert changes the execution order.
							sqlDeleteCommands.insertElementAt(sql, 0);
							sql = "DELETE FROM PersonIdentifier WHERE patientI=" + patientI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
							sqlDeleteCommands.insertElementAt(sql, 0);
						}
					}

					// Linked documents are deleted afterwards
					linkIdList.addAll(getLinksToDelete(elI));

					// Lets start to prepare all the delete commands
					sql = "DELETE FROM LinkedMMel WHERE fromElI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);
					sql = "DELETE FROM LinkedMMel WHERE toEli=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);
					sql = "DELETE FROM DicomInstance WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);

					sql = "DELETE FROM doseinformation WHERE elI = " + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);
					sql = "DELETE FROM doseinformationrx WHERE elI = " + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);

					// messages
					sql = "select messageI from joinmessageel master where master.elI=" + elI + " and 1= (select count(slave.elI) from joinmessageel slave where master.messageI = slave.messageI);"; //$NON-NLS-1$ //$NON-NLS-2$
					rs = executeQuery(sql);
					while (rs.next()) {
						int messageI = rs.getInt(1);
						sql = "DELETE FROM mm_message WHERE messageI=" + messageI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
						sqlDeleteCommands.insertElementAt(sql, 0);
						sql = "DELETE FROM mm_messagerecipient WHERE messageI=" + messageI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
						sqlDeleteCommands.insertElementAt(sql, 0);
					}
					sql = "DELETE FROM joinmessageel WHERE elI = " + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);

					// notes
					sql = "select noteI from joinnoteel master where master.elI=" + elI + " and 1= (select count(slave.elI) from joinnoteel slave where master.noteI = slave.noteI);"; //$NON-NLS-1$ //$NON-NLS-2$
					rs = executeQuery(sql);
					while (rs.next()) {
						int noteI = rs.getInt(1);
						sql = "DELETE FROM mm_note WHERE noteI=" + noteI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
						sqlDeleteCommands.insertElementAt(sql, 0);
					}
					sql = "DELETE FROM joinnoteel WHERE elI = " + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);

					// Now from MMel
					sql = "DELETE FROM MMel WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);

					// Finally, we mark the files of the element for physical deletion
					if (urlsToDelete.get(Integer.valueOf(elI)) != null) {
						urlsToDelete.get(Integer.valueOf(elI)).setToDeleteFromDisk(true);
					}
					if (urlsToDelete.get(Integer.valueOf(-elI)) != null) {
						urlsToDelete.get(Integer.valueOf(-elI)).setToDeleteFromDisk(true);
					}
				}
				// cross-reference table
				sql = "SELECT COUNT(*) FROM JoinDocEl WHERE docI=" + docI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				rs = executeQuery(sql);
				// The count includes the join row of the current element, which is still present,
				// so a count of 1 means this element is the document's last one and MMdoc can go
				// with it.
				if (rs.next() && rs.getInt(1) == 1) {
					// oneRefToDoc
					// docI is present in only another row ...
					sql = "DELETE FROM MMdoc WHERE docI=" + docI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);
				}
				// cross-reference table
				sql = "DELETE FROM JoinDocEl WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				sqlDeleteCommands.insertElementAt(sql, 0);
				// ElUserAccess
				if (sqlDeleteEUA != null)
					sqlDeleteCommands.insertElementAt(sqlDeleteEUA, 0);

				// EXECUTE
				try {
					// Each element is deleted in its own transaction; a failure rolls back only
					// that element, while elements already committed stay deleted and the
					// exception is then rethrown to the outer handlers.
					startTransaction();
					for (int i = 0; i < sqlDeleteCommands.size(); i++)
						executeUpdate(sqlDeleteCommands.elementAt(i));
					commitTransaction();
				} catch (Exception e) {
					rollbackTransaction();
					throw e;
				}
				// We collect the URLs to delete from disk
				Enumeration<UrlToDelete> enumeration = urlsToDelete.elements();
				while (enumeration.hasMoreElements()) {
					UrlToDelete toDel = enumeration.nextElement();
					if (toDel.isToDeleteFromDisk()) {
						docsToDelete.put(toDel.getUrl(), Long.valueOf(toDel.getSize()));
					}
				}
			}
			if (!seriesIUID.isEmpty()) {
				String seriesIUIDlist = "IN("; //$NON-NLS-1$
				for (String seriesIUIDitem : seriesIUID)
					seriesIUIDlist += quoteSqlString(seriesIUIDitem) + ","; //$NON-NLS-1$
				// The trailing comma of the IN list is cut off before closing the parenthesis,
				// e.g. "IN('a','b'," becomes "IN('a','b')". This runs only after all elements were
				// processed without an exception.
				sql = "UPDATE dosemppsinformation SET archived=true WHERE series_instance_uid " + seriesIUIDlist.substring(0, seriesIUIDlist.length() - 1) + ");"; //$NON-NLS-1$ //$NON-NLS-2$
				executeUpdate(sql);
			}
		} catch (NoDBconnectionException nce) {
			throw new NoDBconnectionException("LorratecSQL.deleteDoc : " + nce.toString()); //$NON-NLS-1$
		} catch (SQLException e) {
			SQLerror(e, "LorratecSQL.deleteDoc: impossible to perform sql operation [" + sql + "]", true);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Linked documents gathered while deleting elements are deleted afterwards through the
		// public entry, which recurses with the same user and batches them again.
		if ( !linkIdList.isEmpty() ) {
			deleteDoc(linkIdList, userIdentification);
		}
	}

	private void deleteDocAdmin(Vector<DocMM> docs, Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		for (int i = 0; i < docs.size(); i++) {
			// Delete listeners are notified before anything is removed from the database, so they
			// still see the full documents.
			DELETE_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": deleting doc " + docs.elementAt(i)); //$NON-NLS-1$ //$NON-NLS-2$
			dm.notifyDeleteListener(new dm(docs.elementAt(i)));
		}

		Hashtable<Integer, Integer> usersI = new Hashtable<Integer, Integer>();
		String  sql = null;
		userIdentification = userIdentification.getNormalized(getTmsAddress());
		String tmAddress = userIdentification.getUserId();

		String docIDs = ""; //$NON-NLS-1$
		for (int i = 0; i < docIDList.size(); i++) {
			docIDs += quoteSqlString(docIDList.elementAt(i));
			if (i != docIDList.size() - 1)
				docIDs += ","; //$NON-NLS-1$
		}
		sql = "SELECT userI FROM ElUserAccess, JoinDocEl, MMdoc WHERE ElUserAccess.elI=JoinDocEl.elI AND JoinDocEl.docI=MMdoc.docI AND MMdoc.docID IN (" + docIDs + ");"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ResultSet rs = executeQuery(sql);

			while (rs.next()) {
				// Users with access are gathered before deletion so their last document date can
				// be refreshed afterwards; userI 0 is ignored and the table removes duplicates.
				if (rs.getInt("userI") != 0) //$NON-NLS-1$
					usersI.put(Integer.valueOf(rs.getInt("userI")), Integer.valueOf(rs.getInt("userI"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (NoDBconnectionException nce) {
			throw new NoDBconnectionException("LorratecSQL.deleteDoc : " + nce.toString()); //$NON-NLS-1$
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.deleteDoc: impossible to perform sql operation [" + sql + "]", true);
		}

		Map<String, Long> docsToDelete = new HashMap<String, Long>();

		// All files of the batch are gathered in one map and removed from disk only after every
		// document has been processed in the database.
		for (String aDocIDList : docIDList) {
			deleteOneDocument(aDocIDList, userIdentification, docsToDelete);
		}

		// we remove all the docs
		Storage.getInstance().batchDeleteFiles(docsToDelete, BatchDeleteStatus.RETRY);

		try {
			SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
			if (extension != null) {
				extension.deleteDoc(docs);
			}
		} catch (Exception e) {
			LOGGER.error("Impossible to delete a doc in the SearchEngine " + e.getMessage(), e);
		}

		try {
			java.util.Date now = new java.util.Date();
			UserParam u = null;
			Enumeration<Integer> enumeration = usersI.elements();
			while (enumeration.hasMoreElements()) {
				u = Users.getUserParams((enumeration.nextElement()).intValue());
				if (u != null)
					u.setLastDocDate(now);
			}
		} catch (Throwable t) {
			LOGGER.error("LorratecSQL.deleteDoc(" + tmAddress + "): set last doc date", t); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String quoteSqlString(String value) {
		// Backslashes are doubled before quotes are doubled, so inserted escape characters are not
		// reprocessed; null becomes the literal text "null" through String.valueOf.
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	public void deleteDoc(Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		if (docIDList == null) {
			return;
		}
		// Documents are deleted in batches of at most this size
		int MAX_NB_DOCS = 350;

		// Lists of up to 350 IDs go through in one call; longer lists are cut into slices of 350,
		// e.g. 800 IDs become calls of 350, 350 and 100.
		if (docIDList.size() <= MAX_NB_DOCS)
			deleteDoc_private(docIDList, userIdentification);
		else {
			int pos = 0;
			while (pos < docIDList.size()) {
				Vector<String> d = new Vector<String>();
				for (int i = 0; i < MAX_NB_DOCS; i++) {
					if (pos + i >= docIDList.size())
						break;
					d.addElement(docIDList.elementAt(pos + i));
				}
				pos += MAX_NB_DOCS;
				deleteDoc_private(d, userIdentification);
			}
		}

		// After deletion the occupation is checked again only while storage refuses new documents,
		// so the refusal can be lifted once space is freed.
		if (Storage.isFull_RefuseNewDocs()) {
			DBmaintenance.getInstance().checkSystemOccupation();
		}
	}

	private void deleteDoc_private(Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {

		if (userIdentification == null) {
			throw new LorratecDBException("LorratecSQL.deleteDoc: Erroneous null userIdentification"); //$NON-NLS-1$
		}

		// When no headers are found the deletion is skipped with only a saved warning message, and
		// no exception reaches the caller.
		Vector<DocMM> docs = getDocHeaders(docIDList, userIdentification, false, true);
		if (docs == null) {
			System_Out_Display.addSaveMsg("WARNING: LorratecSQL.deleteDoc_private: impossible to find docs for docIDList [" + docIDList + "] and userIdentification = [" + userIdentification + "]"); //$NON-NLS-1$
			return;
		}
		// Users without the delete-in-db role only lose their own access; with the role, documents
		// are removed for everyone.
		if (!hasUserAdminRole(userIdentification, UserRole.PredefinedRole.DeleteInDbRole)) {
			deleteDocNonAdmin(docs, docIDList, userIdentification);
		} else {
			deleteDocAdmin(docs, docIDList, userIdentification);
		}
	}

}
