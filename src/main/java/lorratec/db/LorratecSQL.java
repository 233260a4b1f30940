package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.PreparedStatement;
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
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ConnectionInfo;
import lorratec.om.image.DicomUidList;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.util.VectorUtilities;
import lorratec.util.mail.VipNotificationHelper;
import lorratec.community.enums.CommunityStatus;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.pathology.PathologyInformation;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import lorratec.audit.AuditorBuilderHelper;
import lorratec.om.image.mammo.builder.HistoryIndexNameBuilder;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.service.NewDocIdTemporaryStore;
import lorratec.util.CalendarUtilities;
import lorratec.db.identifier.IssuerManager;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import com.lorratec.model.core.enums.IdType;
import java.sql.Statement;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmaa.ElementsLinker;
import lorratec.patientModifications.PatientModifObject;
import java.util.Collection;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.routingDm.SynchronizeReceiverVector;
import lorratec.om.routingDm.UpdateElementInfo;
import java.util.stream.Collectors;

/**
 * One instance owns one database session through the base class, so its transactions and its
 * per-instance state belong to that session only. That state is the storage failure count, the
 * forward mismatch count, the cached bundle file name length and the answer cap.
 */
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

		/**
		 * Image or icon location; it becomes the key of the map handed to Storage.batchDeleteFiles
		 * once the entry is marked for disk deletion.
		 */
		private String url;

		/**
		 * Size in kilobytes. deleteOneDocument passes blobSize divided by 1024 for images, e.g.
		 * 3,145,728 bytes gives 3072, and a fixed 4 for icons.
		 */
		private long size = -1;

		/**
		 * Starts false and is switched on only when the element loses its last document reference,
		 * so files still used by another document stay on disk.
		 */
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

	/**
	 * Counts forwards rejected for a modality and date mismatch; the emergency is raised
	 * on the first one and on every one after the tenth.
	 */
	private int counterMaxEmergenciesExistingInDBWithAnotherModality = -1;

	// limit for counter.
	private static final int LIMIT_MAX_EMERGENCIES_EXISTING_IN_DB_WITH_ANOTHER_MODALITY = 10;

	// The thisLorratecApplication Lorratec address
	private String mTmsAddress;

	// Maximum number of consecutive storage failures before an emergency is raised
	private static final int MAX_NUMBER_OF_CONSECUTIVE_STORAGE_FAILURES_BEFORE_EMERGENCY	= 10;
    // number of consecutive failed storeDoc calls
    private int localStoreDocKO;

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
		/**
		 * Set by forward when a stored element has no usable file or backup location, telling the
		 * caller that image data must be sent again.
		 */
		private boolean	noUrl;
		/**
		 * Set when the incoming document is null, has no id, or no stored document has that id;
		 * forward writes nothing in those cases.
		 */
		private boolean	docNotFound;
		/**
		 * Set only for a new document, when a stored element is marked [NARCH] while its incoming
		 * version is marked [TBARC].
		 */
		private boolean	needToBeArchived;
		/**
		 * Set when an incoming element differs from the first stored element in both modality and
		 * acquisition date; forward then returns at once without writing.
		 */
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

	/**
	 * Shared by all instances. addStoreDocListener appends to it under the class lock, and
	 * storeDoc takes a copy before calling each listener after a successful commit.
	 */
	private static ArrayList<IStoreDocListener>	storeDocListeners		= new ArrayList<IStoreDocListener>();

    /**
     * The length of the field describing the bundle file name This value is read
     * from the database information schema
     */
    private int bundleFileNameFieldLength = -1;

	/**
	 * Created by init and handed out by getDatabasePropertiesReader; it stays null until init has
	 * run on this instance.
	 */
	private DatabasePropertiesReader dbConfigReader;
	//=====================================
	//=============== CONSTRUCTORS ========
	//=====================================

	public LorratecSQL(String tmsAddress, Object pParentClass) {
		super(pParentClass);
		mTmsAddress = tmsAddress;

		// maxReportModifDuration is static, so only the first instance built with this constructor
		// loads the two settings and registers the property listener; later instances find it
		// non-null and skip the registration.
		if (maxReportModifDuration == null) {
			setupMaxReportModifDuration();
			
			LorratecSqlHelper.setupSearchPeriodTag();

			ArrayList<String> propertyToListen = new ArrayList<String>();
			propertyToListen.add("reportModificationLimit"); //$NON-NLS-1$
			propertyToListen.add("searchPeriodUsesCreationDate"); //$NON-NLS-1$
			PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertyToListen);
			// Reloads both settings whenever reportModificationLimit or
			// searchPeriodUsesCreationDate changes, so updateReportStatus sees a new limit without
			// a restart.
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

	/**
	 * This constructor neither loads the report modification limit nor registers the property
	 * listener; updateReportStatus tests the static limit for null before using it.
	 */
	public LorratecSQL(LorratecDatabaseInterface databaseInterface, String tmsAddress) {
		super(databaseInterface);
		mTmsAddress = tmsAddress;
	}

	/**
	 * A missing or malformed reportModificationLimit becomes -1. updateReportStatus only applies
	 * the age rule for values above zero, so the rule is then off.
	 */
	private void setupMaxReportModifDuration() {
		try {
			maxReportModifDuration = thisLorratecApplication.getDurationProperty("reportModificationLimit"); //$NON-NLS-1$
		} catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e1) {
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
		// Any Throwable from construction or init, including driver and storage failures, is
		// logged and turned into a null result, so callers must test for null.
		LorratecSQL lorratecSQL = null;
		try {
			lorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"),pParentClass); //$NON-NLS-1$
			lorratecSQL.init();
		}
		catch (Throwable e) {
			LOGGER.error("LorratecSQL.initNewLorratecSQL: Enable to start mySQL database access [" + e.toString() + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
			lorratecSQL = null;
		}
		return lorratecSQL;
	}

	/**
	 * Listeners are only appended; the same listener added twice is called twice for each stored
	 * document.
	 */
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
		// The start line goes to the performance log only on a backend instance; the completion
		// line at the end is written on every instance.
		if (thisLorratecApplication.isCurrentInstanceABackend()) {
			DATABASE_PERF_LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecSQL.init(...) " + StringUtilities.getInlineStackTrace()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Read the database properties
		this.dbConfigReader = new DatabasePropertiesReader();
		// The configuration file is read on every init call, even when a connection already
		// exists, because the storage info and config path used below come from it.
		dbConfigReader.read();

		// An existing connection is kept. Connection info already set on the instance takes
		// priority over the values from the file.
		if (connection == null) {
			// Fill up the connection info with the database properties
			if (connectionInfo == null) {
				this.connectionInfo = dbConfigReader.getConnectionInfo();
			}
			try {
				createConnection();
			} catch (SQLException e) {
				final String jdbcLoadError = "Unable to load JDBC driver"; //$NON-NLS-1$
				// A missing JDBC driver is fatal: the error text is matched, a dialog is shown for
				// 20 seconds and the process exits with the driver-not-found code. Any other SQL
				// failure goes to SQLerror.
				if (e.getMessage().contains(jdbcLoadError)) {
					LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Fatal error while initializing database connection (driver not found)", 20); //$NON-NLS-1$
					ExitDoor.exit(ExitCode.DB_DRIVER_NOT_FOUND.getExitCode(), LorratecSQL.class.getName(), null, "Fatal error while initializing database connection (driver not found)"); //$NON-NLS-1$
				}
				SQLerror(e, "LorratecSQL.Init: Unable to create the SQL statements", true); //$NON-NLS-1$
			}
		}

		// Users and groups init
		try {
			// Users, Correspondancies and EntityList are loaded before Storage and before any
			// query, since address lookups, element type ids and the admin skill level used by
			// later methods all come from them.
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
			// Storage is one instance for the whole process, so a second LorratecSQL reuses it. A
			// storage path failure shows a dialog and exits with its own exit code.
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
		// A single backslash is the search sub-field separator unless searchSubFieldOrCharacter is
		// set.
		LorratecSqlConstants.setSearchSubFieldOrCharacter(thisLorratecApplication.getProperties("searchSubFieldOrCharacter", "\\"));
		// Caps the rows any search may return, 10000 unless absoluteMaxNumberOfDBAnswers is set;
		// getDocIDList applies it to every request.
		setMaxAbsoluteNumberOfDbAnswers(thisLorratecApplication.getIntProperty("absoluteMaxNumberOfDBAnswers", 10000));
		LOGGER.info("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecSQL.init done"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Non-admin deletion only removes the caller's own access rows; documents, elements and files
	 * stay for the other recipients. Users allowed to see every document are refused with
	 * IllegalAccessException before anything is touched.
	 */
	private void deleteDocNonAdmin(List<DocMM> docs, Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		/*
		 * Verify the user is allowed to delete this doc
		 */

		if (LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification))
			throw new IllegalAccessException("non administrator users allowed to see all documents cannot delete documents"); //$NON-NLS-1$

		// Normalizing against this server's address gives the form stored in the Users table; a
		// userI of 0 means the address is not registered here.
		userIdentification = userIdentification.getNormalized(getTmsAddress());
		String tmAddress = userIdentification.getUserId();
		int userI = Users.getUserIFromTmAddress(tmAddress);
		if (userI == 0)
			throw new LorratecDBException("LorratecSQL.deleteDoc: tmAddress [" + tmAddress + "] is not valid"); //$NON-NLS-1$ //$NON-NLS-2$

		deleteDocAccess(docIDList, userI, userIdentification);

		// delete the doc from the search engine
		try {
			// The documents still exist for other users, so the search engine is asked to refresh
			// them rather than drop them; failures here are only logged.
			SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
			if (extension != null) {
				List<String> elIdList = new ArrayList<String>();
				for (String docId : docIDList) {
					elIdList.add(docId + ".1"); //$NON-NLS-1$
				}
				extension.updateDocs(docs);
			}
		} catch (Exception e) {
			LOGGER.error("Impossible to deleteDoc in the SearchEngine", e);
		}
	}

	/**
	 * Removes one document and, per element, every row and file no other document needs.
	 * docsToDelete collects file locations and sizes for one later batch delete. Linked documents
	 * found on the way are deleted afterwards through deleteDoc with the same user.
	 */
	private void deleteOneDocument(String docID, UserIdentification userIdentification, Map<String, Long> docsToDelete) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		Vector<String> linkIdList = new Vector<String>();
		Hashtable<Integer, UrlToDelete> urlsToDelete = new Hashtable<Integer, UrlToDelete>();
		List<String> seriesIUID = new ArrayList<String>();

		String sql = ""; //$NON-NLS-1$
		try {
			// A missing document throws here, but the exception lands in the Throwable catch at
			// the end and is only logged.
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

			// One row per element. urlsToDelete keys images by elI and icons by -elI so both fit
			// in one table, e.g. element 57 gives keys 57 and -57.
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
			// Each element is handled in its own transaction, so a failure on the third element
			// leaves the first two already removed.
			for (int el = 0; el < elIs.size(); el++) {
				Vector<String> sqlDeleteCommands = new Vector<String>();
				int elI = elIs.elementAt(el).intValue();
				// Deleting all cross-references and the info about this elI
				// We get how many document links to this elI
				sql = "SELECT COUNT(*) FROM JoinDocEl WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				rs = executeQuery(sql);
				// JoinDocEl counts the documents holding this element; exactly one means this
				// document is its last holder and the element itself can be deleted.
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
						// Exactly one MMel row for the patient means this element is the patient's
						// last one, so the patient row and its identifiers are deleted too.
						if (rs.next() && rs.getInt(1) == 1) {
							// oneRefToPatient
							// If Count is 1 then is safe to delete that patient,
							// because there is only one row in
							// MMel that points to that patient
							sql = "DELETE FROM Patient WHERE patientI=" + patientI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
							// Commands are inserted at the front, so they run in reverse of the
							// order built: access rows, join row, document, element, notes,
							// messages, dose and DICOM rows, links, and the patient rows last.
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
					// Only messages linked to this element alone are selected: the subquery counts
					// each message's links and keeps those with exactly one.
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
					// Same single-link rule as for messages; notes also tied to another element
					// are kept, and only this element's join rows are removed.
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
						// Files are marked only inside the last-holder branch; an element still
						// shared with another document keeps its files on disk.
						urlsToDelete.get(Integer.valueOf(elI)).setToDeleteFromDisk(true);
					}
					if (urlsToDelete.get(Integer.valueOf(-elI)) != null) {
						urlsToDelete.get(Integer.valueOf(-elI)).setToDeleteFromDisk(true);
					}
				}
				// cross-reference table
				sql = "SELECT COUNT(*) FROM JoinDocEl WHERE docI=" + docI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				// The count runs before this element's commands execute, so it still includes this
				// element. For a document of three elements it reads 3, 2, then 1, and the MMdoc
				// row goes with the last element.
				rs = executeQuery(sql);
				if (rs.next() && rs.getInt(1) == 1) {
					// oneRefToDoc
					// docI is present in only another row ...
					sql = "DELETE FROM MMdoc WHERE docI=" + docI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					sqlDeleteCommands.insertElementAt(sql, 0);
				}
				// cross-reference table
				sql = "DELETE FROM JoinDocEl WHERE elI=" + elI + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				// The join row is removed whether or not the element itself is, so the element is
				// detached from this document in every case.
				sqlDeleteCommands.insertElementAt(sql, 0);
				// ElUserAccess
				if (sqlDeleteEUA != null)
					sqlDeleteCommands.insertElementAt(sqlDeleteEUA, 0);

				// EXECUTE
				try {
					// On failure the element's transaction is rolled back and the exception ends
					// the loop; the outer catch then only logs it.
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
				// Every marked entry so far is copied into docsToDelete after each element;
				// repeated copies overwrite the same key.
				while (enumeration.hasMoreElements()) {
					UrlToDelete toDel = enumeration.nextElement();
					if (toDel.isToDeleteFromDisk()) {
						docsToDelete.put(toDel.getUrl(), Long.valueOf(toDel.getSize()));
					}
				}
			}
			// Dose MPPS rows of every series seen in this document are flagged archived, including
			// series whose elements were kept for other documents.
			if (!seriesIUID.isEmpty()) {
				String seriesIUIDlist = "IN("; //$NON-NLS-1$
				for (String seriesIUIDitem : seriesIUID)
					seriesIUIDlist += quoteSqlString(seriesIUIDitem) + ","; //$NON-NLS-1$
				// The trailing comma is cut before the list is closed, e.g. IN('1.2','1.3',
				// becomes IN('1.2','1.3'). A null series UID is quoted as the text null.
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
		// Runs after the main try, so linked documents are deleted even when this document's own
		// deletion stopped part way.
		if ( !linkIdList.isEmpty() ) {
			deleteDoc(linkIdList, userIdentification);
		}
	}

	/**
	 * Full deletion for users with the delete role: delete listeners are told first, then each
	 * document is removed, files are deleted in one batch with retry, the search engine drops the
	 * documents and users who had access get a new last-document date.
	 */
	private void deleteDocAdmin(Vector<DocMM> docs, Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		for (int i = 0; i < docs.size(); i++) {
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
		// Collects every user with access to any of the documents before their rows disappear, so
		// their last-document date can be bumped at the end.
		sql = "SELECT userI FROM ElUserAccess, JoinDocEl, MMdoc WHERE ElUserAccess.elI=JoinDocEl.elI AND JoinDocEl.docI=MMdoc.docI AND MMdoc.docID IN (" + docIDs + ");"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ResultSet rs = executeQuery(sql);

			while (rs.next()) {
				// Rows with userI 0 belong to no user and are skipped; the table uses the userI as
				// both key and value, which drops duplicates.
				if (rs.getInt("userI") != 0) //$NON-NLS-1$
					usersI.put(Integer.valueOf(rs.getInt("userI")), Integer.valueOf(rs.getInt("userI"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (NoDBconnectionException nce) {
			throw new NoDBconnectionException("LorratecSQL.deleteDoc : " + nce.toString()); //$NON-NLS-1$
		} catch (Exception e) {
			SQLerror(e, "LorratecSQL.deleteDoc: impossible to perform sql operation [" + sql + "]", true);
		}

		Map<String, Long> docsToDelete = new HashMap<String, Long>();

		// Each document is deleted separately, while file locations accumulate in one map so the
		// batch delete runs once for all of them.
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
			// The same timestamp is applied to every user found above; a user no longer registered
			// is skipped.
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

	/**
	 * Wraps a value as an SQL string literal, doubling each backslash and then each single quote:
	 * O'Brien becomes 'O''Brien', and null becomes 'null' through String.valueOf.
	 */
	private static String quoteSqlString(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/**
	 * Entry point for deletion. Ids are split into batches of 350, so 800 ids give batches of 350,
	 * 350 and 100, each handled by deleteDoc_private with the same user.
	 */
	public void deleteDoc(Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {
		if (docIDList == null) {
			return;
		}
		// Documents are deleted in batches of at most this size
		int MAX_NB_DOCS = 350;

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

		// When storage had been refusing new documents for being full, occupation is measured
		// again now that space may have been freed.
		if (Storage.isFull_RefuseNewDocs()) {
			DBmaintenance.getInstance().checkSystemOccupation();
		}
	}

	/**
	 * Loads the headers first, with strict ids and no ownership extension, so only documents this
	 * user can see are touched; the role then picks full deletion or removal of the user's own
	 * access.
	 */
	private void deleteDoc_private(Vector<String> docIDList, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalAccessException {

		if (userIdentification == null) {
			throw new LorratecDBException("LorratecSQL.deleteDoc: Erroneous null userIdentification"); //$NON-NLS-1$
		}

		// A null result means none of the ids matched a document the user may see; the batch is
		// skipped with a message instead of an error.
		Vector<DocMM> docs = getDocHeaders(docIDList, userIdentification, false, true);
		if (docs == null) {
			System_Out_Display.addSaveMsg("WARNING: LorratecSQL.deleteDoc_private: impossible to find docs for docIDList [" + docIDList + "] and userIdentification = [" + userIdentification + "]"); //$NON-NLS-1$
			return;
		}
		// Admins and holders of DeleteInDbRole delete for everyone; other users only lose their
		// own access.
		if (!hasUserAdminRole(userIdentification, UserRole.PredefinedRole.DeleteInDbRole)) {
			deleteDocNonAdmin(docs, docIDList, userIdentification);
		} else {
			deleteDocAdmin(docs, docIDList, userIdentification);
		}
	}

    /**
     * Removes one user's ElUserAccess rows for every element of each document. A missing document
     * or SQL failure is reported and the loop moves to the next document; only a lost connection
     * stops it.
     */
    private void deleteDocAccess(Vector<String> docIDList, int userI, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException {

        for (int doc = 0; doc < docIDList.size(); doc++) {
            try {
                // control document and get docI
                ResultSet RS_docId = executeQuery(
                        "SELECT docI FROM MMdoc WHERE docID=" + util_2.Quote(docIDList.elementAt(doc)) + ";");
                if (RS_docId.next() == false) {
                    throw new Exception("LorratecSQL.deleteDoc: document ID '" + docIDList.elementAt(doc) + "' doesn't exist");
                }
                int docI = RS_docId.getInt(1);

                // get all elI of given doc and remove user access for all
                ResultSet RS_elI = executeQuery(
                        "SELECT elI FROM JoinDocEl WHERE JoinDocEl.docI=" + docI + ";");
                while (RS_elI.next()) {
                    int elI = RS_elI.getInt("elI");
                    executeUpdate("DELETE FROM eluseraccess WHERE elI=" + elI
                            + " AND userI=" + userI + ";");
                }

            } catch (NoDBconnectionException e) {
                throw new NoDBconnectionException("LorratecSQL.deleteDoc : " + e.getMessage(), e);

            } catch (SQLException e) {
                SQLerror(e, "deleteDocAccess Error", true);

            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);

            }

        }
    }

    /**
     * Returns ids of documents whose elements are linked from elI and have no other incoming link.
     * A target linked only from elI is returned; one also linked from another element is kept.
     */
    private List<String> getLinksToDelete(int elI) throws NoDBconnectionException, SQLException {

        Vector<String> docIdList = new Vector<String>();
        String SQL = "SELECT toElI FROM LinkedMMel WHERE fromElI=" + elI + ";";
        ResultSet RS = executeQuery(SQL);

        while (RS.next()) {
            int toElI = RS.getInt("LinkedMMel.toElI");
            SQL = "SELECT COUNT(*) FROM LinkedMMel WHERE toElI=" + toElI + ";";
            ResultSet RS2 = executeQuery(SQL);

            if (RS2.next() && RS2.getInt(1) == 1) {
                SQL = "SELECT MMdoc.docId FROM JoinDocEl, MMdoc "
                        + "WHERE JoinDocEl.elI=" + toElI + " AND JoinDocEl.docI=MMdoc.docI;";
                RS2 = executeQuery(SQL);

                while (RS2.next()) {
                    String docIdTo = RS2.getString("MMdoc.docId");
                    docIdList.addElement(docIdTo);
                }
            }
        }

        return docIdList;
    }

    /**
     *
     * @param userIdentification The user credentials
     * @param role The role to check the user for
     * @return True if
     * <ul>
     * <li>The user has Admin skill</li>
     * <li>If the user has an ID and is member of the role</li>
     * </ul>
     */
    public boolean hasUserAdminRole(UserIdentification userIdentification, UserRole.PredefinedRole role) throws IllegalArgumentException {
        // The admin flag answers true first. Otherwise, when a role is given and the user instance
        // manager knows the login, its answer is final. Only without a matching instance does the
        // legacy skill level decide. Any exception gives false.
        try {
            if (userIdentification.isAdmin()) {
                return true;
            }

            if (role != null) {
                String userLogin = userIdentification.getUserInstanceLogin();
                ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();
                if (userLogin != null && mgr.isInitialized()) {

                    try {
                        UserInstance userInstance = mgr.getUserInstanceFromLogin(userLogin);
                        if (userInstance != null) {
                            return userInstance.hasRoleId(role.getId());
                        }
                    } catch (SQLException e) {
                        LOGGER.error(e.getMessage(), e);
                    }

                }
            }

            // Fallback path: the user's normalized address is looked up in Users, and its admin
            // skill level is compared with the id Correspondancies gives for Admin.
            String tmAddress = userIdentification.getUserId();
            tmAddress = UserParam.normalizeUserLoginName(tmAddress, getTmsAddress());
            return (Users.getUserParams(tmAddress).getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin"));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the tm-address of the user
     */
    public String getTmUserAddress(ConnectionInfo ci, profile user, String comment) throws LorratecDBException {
        // Builds the login written to the access log: with a user instance it is login <id>;
        // without one it is the profile address normalized to this server.
        String tmUserAddress;
        if (ci == null || ci.getUserInstance() == null) {
            tmUserAddress = user.getAddress();
            tmUserAddress = UserParam.normalizeUserLoginName(tmUserAddress, getTmsAddress());
            if (user instanceof entityProfile) {
                comment += "<FROM " + user.getAddress() + ">";
            } else {
                // A non-entity profile whose address is unknown here is reported through SQLerror.
                int userI = Users.getUserIFromTmAddress(tmUserAddress);
                if (userI == 0) {
                    SQLerror(null, "LorratecSQL.updateAccessTable: bad user/group address [" + tmUserAddress + "]", true);
                }
            }
        } else {
            tmUserAddress = ci.getUserInstance().getLogin() + " <" + ci.getUserInstance().getId() + ">";
        }
        return tmUserAddress;
    }

    /**
     * update read statistics in ElUserAccess and log the access
     *
     * @param elI : el.elI, if negative no check
     * @param extendOwnership : should ownership be inherited by MMel part of
     * elMM
     * @param comment : comment to be logged
     */
    public void updateAccessTable(int elI, profile user, boolean extendOwnership, ConnectionInfo ci, String operation, String comment)
            throws LorratecDBException, NoDBconnectionException {

        // ci is replaced by an empty ConnectionInfo so the access log call below can read its
        // fields without null checks.
        if (ci == null) {
            ci = new ConnectionInfo();
        }

        String SQL = null;
        try {
            // With no profile the login is logged as ??.
            String tmUserAddress = (user != null ? getTmUserAddress(ci, user, comment) : "??");

            // check if the vip value is 1, if so send a mail
            boolean isVipPatient = false;
            String vipPatientName = null;
            // Only READ operations on a real element touch ElUserAccess and the VIP check; every
            // operation still gets an AccessLog row below.
            if (elI >= 0) {
                if ("READ".equals(operation)) {
                    // The patient's VIP flag and name plus the element description come from one
                    // row, read with RS.first().
                    String vipSQL = "SELECT vipStatus,Patient.name,description FROM Patient, mmel LEFT JOIN MM_description ON (MMel.descriptionI=MM_description.descriptionI) "
                            + "WHERE mmel.elI=" + elI + " AND mmel.patientI = Patient.patientI;";
                    ResultSet RS = executeQuery(vipSQL);
                    if (RS.first() == true) {
                        isVipPatient = RS.getInt("vipStatus") == 1;
                        vipPatientName = RS.getString("Patient.name");
                    }

                    // maj date de derniere visualtion du document
                    String loginGroup = (ci.getUserInstance() == null ? (user != null ? user.getAddress() : "??") : ci.getUserInstance().getGroupLogin());
                    // Access is recorded against the connected instance's group login when there
                    // is one, else the profile address, else ??.
                    loginGroup = UserParam.normalizeUserLoginName(loginGroup, getTmsAddress());
                    // A read sets state to 1 and adds one to nbAccess on the rows matched by the
                    // access filter built for that login.
                    SQL = "UPDATE ElUserAccess SET state=1, nbAccess=nbAccess+1, lastAccessDate='"
                            + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                            + "' WHERE elI=" + (elI < 0 ? "null" : "" + elI)
                            + LorratecSqlHelper.createAccessSqlString(this, loginGroup, extendOwnership, "ElUserAccess")
                            + ";";
                    executeUpdate(SQL);
                    // VIP reads go through VipNotificationHelper, which decides whether a
                    // notification is needed.
                    if (isVipPatient == true) {
                        VipNotificationHelper.getInstance().notifyIfRequired(elI, (user != null ? user.getName() : "??"), comment, vipPatientName, tmUserAddress, RS.getString("description"));
                    }
                }
            }

            // The VIP marker and patient name are added to the logged comment.
            if (isVipPatient == true) {
                if (comment == null) {
                    comment = "VIP : " + vipPatientName;
                } else {
                    comment += " VIP : " + vipPatientName;
                }
            }

            addAccessLog(tmUserAddress,
                    ci.getOSUser(),
                    ci.getKeyName(),
                    ci.getMyProfileName(),
                    ci.getAddress() != null ? ci.getAddress().toString() : "??",
                    elI, Calendar.getInstance(), operation, comment);

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updateAccessTable : " + e.getMessage(), e);

        } catch (Exception e) {
            SQLerror(e, "LorratecSQL.updateAccessTable: updateAccessTable: error with sql = [" + SQL + "]", true);
        }
    }

    /**
     * @see
     * lorratec.db.LorratecDatabaseStoreInterface#addAccessLog(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String,
     * int, java.util.Calendar, java.lang.String, java.lang.String)
     */
    @Override
    public void addAccessLog(String lorratecLogin, String osLogin, String keyName, String profile, String address,
            int elI, Calendar calendar, String operation, String comment) throws SQLException, NoDBconnectionException {
        // Only non-null fields are written, each preceded by a comma once the SET list has
        // something; the date is always written. Example: login x and operation READ give INSERT
        // INTO AccessLog SET lorratecLogin='x', date='...', operation='READ'.
        StringBuffer sb = new StringBuffer("INSERT INTO AccessLog SET ");

        boolean comma = false;
        if (lorratecLogin != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("lorratecLogin=").append(util_2.Quote(lorratecLogin));
            comma = true;
        }
        if (osLogin != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("osLogin=").append(util_2.Quote(osLogin));
            comma = true;
        }
        if (keyName != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("keyName=").append(util_2.Quote(keyName));
            comma = true;
        }
        if (profile != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("myProfile=").append(util_2.Quote(profile));
            comma = true;
        }
        if (address != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("clientAddress=").append(util_2.Quote(address));
            comma = true;
        }
        if (comma) {
            sb.append(", ");
        }
        // A null calendar means the current time.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        sb.append("date='").append(util_2.getStringFromCalendar(calendar, 1)).append("'");
        comma = true;
        if (operation != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("operation=").append(util_2.Quote(operation));
            comma = true;
        }

        if (comment != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("comment=").append(util_2.Quote(comment));
            comma = true;
        }
        // A negative elI means no element, so the column is left out.
        if (elI >= 0) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("elI=").append(elI);
            comma = true;
        }

        String SQL = sb.toString();
        executeUpdate(SQL);
        return;

    }

    /**
     * Convenience form with no paging and no query id.
     */
    public Vector<String> getDocIDList(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership)
            throws LorratecDBException, NoDBconnectionException {
        return getDocIDList(request, userIdentification, extendOwnership, -1, -1, null);
    }

    /**
     * Runs the search described by request and returns document ids. The request is forced to
     * return ids only and is capped at this instance's answer limit.
     */
    public Vector<String> getDocIDList(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership,
            int startIndex,
            int limit,
            String queryId)
            throws LorratecDBException, NoDBconnectionException {

        // A null request returns null rather than an empty list.
        if (request == null) {
            return null;
        }

        long startTime = System.currentTimeMillis();
        // document IDs only
        request.setResultType(0);
        // The cap comes from init, 10000 by default, and applies on top of any limit carried by
        // the request.
        request.forceAbsoluteLimitToTheNumberOfAnswers(getMaxAbsoluteNumberOfDbAnswers());

        String SQL = null;
        try {
            Vector<SqlQuery> sqls = LorratecSqlHelper.convertTmRequestToSql(this, request, userIdentification, extendOwnership, null, startIndex, limit);
            // With the result type set to document IDs only, the converter must yield exactly one
            // query; any other count is reported as a LorratecDBException.
            if (sqls.size() != 1) {
                throw new Exception("For a RS_DOC_ID_ONLY TmRequest, there should only be one SQL String returned by convertTmRequestToSql");
            }
            SQL = sqls.elementAt(0).getSqlQueryString();
        } catch (Exception e) {
            throw new LorratecDBException("LorratecSQL.getDocIDList: " + e.getMessage(), e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("LorratecSQL.getDocIDList: SQL String = [" + SQL + "]");
        }

        // The converter may return a query object with no text; that case is reported with the
        // request and user.
        if (SQL == null) {
            throw new LorratecDBException("LorratecSQL.getDocIDList: unable to build SQL from request ["
                    + request.toString()
                    + "] for user ["
                    + userIdentification + "]");
        }

        Vector<String> resp = new Vector<String>();

        try {
            // The first column holds an element id; getDocIdFromElId reduces it to its document
            // id.
            ResultSet RS = executeQuery(SQL, null, queryId);
            while (RS.next()) {
                resp.addElement(DocMM.getDocIdFromElId(RS.getString(1)));
            }
        } catch (Throwable e) {
            // Any failure is retried once with the same SQL; rows read before the failure stay in
            // resp. Only errors from the retry are passed on.
            try { // retry once
                ResultSet RS = executeQuery(SQL, null, queryId);
                while (RS.next()) {
                    resp.addElement(DocMM.getDocIdFromElId(RS.getString(1)));
                }
            } catch (NoDBconnectionException ee) {
                throw new NoDBconnectionException("LorratecSQL.getDocIDList: " + e.getMessage(), ee);
            } catch (SQLException ee) {
                SQLerror(ee, "LorratecSQL.getDocIDList:Unable to execute the SQL request [" + SQL + "]", true, false);
            }
        }
        long queryTime = System.currentTimeMillis() - startTime;

        // One performance line per search: user, search period, answer limit or no, and elapsed
        // milliseconds.
        DATABASE_PERF_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                + " - getDocIDList[" + Thread.currentThread().getName() + "]: USER=[" + userIdentification + "]; SearchPeriod;" + request.getSearchPeriod()
                + "; Max#Answers;" + (request.getLimitNumberOfAnswers() ? "" + request.getMaxNumberOfAnswers() : "no")
                + "; query time (msec);" + queryTime);
        return resp;

    }

    /**
     *
     * Reads the length from the database information schema once and caches it.
     *
     *
     * @return The character maximum length of bundlefile name column of mmel
     * table, otherwise 35
     */
    @Override
    public int getMMelBundleFileNameFieldLength() {

        // The length is cached only when the column is varchar and a positive length was read;
        // otherwise 35 is returned and the query runs again on the next call.
        if (bundleFileNameFieldLength > 0) {
            return bundleFileNameFieldLength;
        }

        try {
            // The schema name comes from the connection info, so the lookup targets the database
            // this instance is connected to.
            String SQL = "SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH "
                    + "FROM information_schema.COLUMNS "
                    + "WHERE TABLE_SCHEMA='" + connectionInfo.getDatabaseName() + "' "
                    + "and table_name='mmel' and column_name='bundleFileName';";
            ResultSet RS = executeQuery(SQL);
            if (RS.next()) {
                if ("varchar".equals(RS.getString("DATA_TYPE"))) {
                    bundleFileNameFieldLength = RS.getInt("CHARACTER_MAXIMUM_LENGTH");
                }
            }
        } catch (Throwable t) {
            LOGGER.error("LorratecSql.getMMelBundleFileNameFieldLength: " + t.getMessage(), t);
        }

        if (bundleFileNameFieldLength > 0) {
            return bundleFileNameFieldLength;
        } else {
            return 35;
        }
    }

    /**
     * Runs the search and loads headers 500 ids at a time, appending each chunk's documents in
     * order. Returns null when the search gives null or no chunk yields a document.
     */
    public Vector<DocMM> getDocHeaders(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership)
            throws LorratecDBException, NoDBconnectionException {
        final int HEADERS_PER_REQUEST = 500;
        List<String> docIDList;
        docIDList = getDocIDList(request, userIdentification, extendOwnership);

        if (docIDList == null) {
            return null;
        }

        Vector<DocMM> result = null;
        List<List<String>> listsOfDocIdLists = VectorUtilities.computeSublistOfLength(docIDList, HEADERS_PER_REQUEST);
        for (List<String> intermLisTOfDocIds : listsOfDocIdLists) {
            Vector<DocMM> docs = getDocHeaders(VectorUtilities.toVector(intermLisTOfDocIds), userIdentification, extendOwnership, true);
            if (docs != null) {
                if (result == null) {
                    result = docs;
                } else {
                    result.addAll(docs);
                }
            }
        }

        return result;
    }

    /**
     * Single-id form that also loads the DICOM instance list of the first element when it is an
     * ElMM; returns null when nothing is found or visible.
     */
    public DocMM getDocHeaders(String id, UserIdentification userIdentification, boolean extendOwnership, boolean strictDocID) throws LorratecDBException, NoDBconnectionException {
        Vector<String> docIDList = new Vector<String>();
        docIDList.addElement(id);
        Vector<DocMM> result = getDocHeaders(docIDList, userIdentification, extendOwnership, strictDocID);
        if (result != null && !result.isEmpty()) {
            DocMM firstElement = result.firstElement();
            basicElHeader element = firstElement.getFirstElement();
            if (element instanceof ElMM) {

                // set the DicomUidList also 
                DicomUidList dicomUidList = getDicomUidList(element.getI());
                if (dicomUidList != null) {
                    ((ElMM) element).setDicomUidList(dicomUidList);
                }
            }
            return firstElement;
        } else {
            return null;
        }

    }

	// ===============================================================================================================
	// Get the headers of the documents.
	// The output of this function is a vector of docHeader. In each docHeader,
	// there is the list of elements which belong to the doc
	// ===============================================================================================================
	public Vector<DocMM> getDocHeaders(List<String> docIDList, UserIdentification userIdentification, boolean extendOwnership, boolean strictDocID)
			throws LorratecDBException, NoDBconnectionException {
		// Builds full headers in stages: document rows by id, patients, elements and their links,
		// then labels, notes and recipients per element. Only documents with at least one element
		// are returned, in the order the first query gave them; null when none.
		long startTime = new Date().getTime();
		Vector<DocMM> docList = new Vector<DocMM>();
		Map<Integer, DocMM> docHash = new Hashtable<Integer, DocMM>();

		// ===============================================================================================================
		// Each document and each element has a specific integer id (docI or
		// elI), which is easier to handle
		// than the String id...
		// ===============================================================================================================
		// Get the header of the documents
		// ===============================================================================================================
		DocMM doc = null;
		Vector<Integer> docIList = new Vector<Integer>();
		// Null or empty input returns null without touching the database.
		if (docIDList == null || docIDList.isEmpty()) {
			return null;
		} else {
			if (userIdentification == null) {
				throw new LorratecDBException("LorratecSQL.getDocHeaders: Erroneous null tmAddress");
			}

			// normalize
			if (userIdentification.getUserInstanceLogin() != null || userIdentification.getUserId() != null) {
				// Only identities carrying a login or user id are normalized; otherwise the
				// identity is used as given.
				userIdentification = userIdentification.getNormalized(getTmsAddress());
			}

			String tmAddress = userIdentification.getUserId();
			// Users who see every image need not be registered here; others must map to a known
			// userI.
			if (!LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification) && Users.getUserIFromTmAddress(tmAddress) == 0) { // the user is not known here
				throw new LorratecDBException("LorratecSQL.getDocHeaders: address [" + tmAddress + "] is not valid");
			}

			int MAX_NB_HEADERS_IN_A_TIME = 500; // documents asked per query
			int positionInDocIDList = 0;

			// ===============================================================================================================
			// A StringIndexOutOfBoundsException raised here is reported as a
			// document missing from the DB.
			// ===============================================================================================================
			String docIs = "";
			try {
				// ===============================================================================================================
				// First SQL Query : the one which gets all the documents headers
				// ===============================================================================================================
				while (positionInDocIDList < docIDList.size()) {
					String sqlDoc = "SELECT docI, docID, lastModifDate, notifiedToEPR, originalDocID FROM MMdoc WHERE docID IN (";
					String docIDs = "";
					for (int i = positionInDocIDList; i < Math.min(docIDList.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME); i++) {
						// escape the id so that it stays a string literal
						docIDs += "'" + String.valueOf(docIDList.get(i)).replace("\\", "\\\\").replace("'", "''") + "',";
					}
					// The trailing comma is removed, e.g. 'a','b', becomes 'a','b'.
					sqlDoc += docIDs.substring(0, docIDs.length() - 1) + ")";
					// Non-strict lookups also match documents stored under another id whose
					// originalDocId equals a requested id.
					if (!strictDocID) {
						sqlDoc += " OR originalDocId IN (" + docIDs.substring(0, docIDs.length() - 1) + ")";
					}
					System_Out_Display.addSaveMsg(
							"LorratecSQL.getDocHeaders: SQL DOC (" + positionInDocIDList + " to " + Math.min(docIDList.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ") = ["
									+ sqlDoc + "]");
					// The position moves by a full chunk even on the last one; the loop test then
					// ends it.
					positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;

					ResultSet rs = executeQuery(sqlDoc, "GetDocHeaders-sqlDoc", null);
					try {
						while (rs.next()) {
							try {
								doc = new DocMM();
								doc.setI(rs.getInt("docI"));
								doc.setId(rs.getString("docID"));
								doc.setLastModifDate(util_2.getCalendarFromString(rs.getString("lastModifDate"), 0));
								doc.setContainerTms(mTmsAddress);
								doc.setnotifiedToEPR(rs.getBoolean("notifiedToEPR"));
								doc.setOriginalDocId(rs.getString("originalDocID"));
								docIList.addElement(rs.getInt("docI"));
								docHash.put(rs.getInt("docI"), doc);
								// docIs gathers the integer ids for the later IN clauses, e.g.
								// 12,15,18, with the trailing comma cut after the loop.
								docIs += rs.getInt("docI") + ",";
							} catch (Exception ee) {
								// A bad row is logged and skipped; the remaining rows still load.
								LOGGER.error("LorratecSQL.getDocHeaders: reading document header (" + doc.getId() + ") : " + ee.getMessage(), ee);
							}
						}
					} finally {
						// The statement is closed in finally so its cursor is freed even when a
						// row fails.
						if (rs != null)
							rs.getStatement().close();
					}

				}
				if (!docIs.isEmpty()) {
					docIs = docIs.substring(0, docIs.length() - 1);
				}

			} catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
			} catch (StringIndexOutOfBoundsException e) {
				throw new LorratecDBException("LorratecSQL.getDocHeaders: seems that a document is missing from the DB (deleted by another thread ?)", e);
			} catch (Throwable e) {
				SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the documents", true, false);
			}

			// nothing was found
			if (docIs.isEmpty()) {
				// No document row matched, so there is nothing to join against.
				return null;
			}

			// ===============================================================================================================
			// Second SQL Query : the one which gets all the elements headers
			// ===============================================================================================================
			// The JoinQuery is joined with MMel, Patient and PersonIdentifier
			// We first get patient and Person Identifier (issuer, oid)
			// ===============================================================================================================
			boolean userAllowed = LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification);
			// Users allowed to see all images skip the ElUserAccess join and filter. Patients are
			// grouped by document and issuer so each identifier and an active measure tracker come
			// along; extractElMM then attaches them by patientI.
			String sqlPat = "SELECT DISTINCT Patient.*, PersonIdentifier.*, MeasureTracker.measureTrackerId "
					+ "FROM JoinDocEl" + (userAllowed ? "" : ", ElUserAccess") + ", MMel "
					+ "LEFT JOIN Patient USING (patientI) " + "LEFT JOIN PersonIdentifier USING (patientI) " + "LEFT JOIN MeasureTracker ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL "
					+ "WHERE JoinDocEl.elI=MMel.elI AND " + (userAllowed ? "" : "MMel.elI=ElUserAccess.elI AND ") + "JoinDocEl.docI IN (" + docIs + ")"
					+ (userAllowed ? "" : LorratecSqlHelper.createAccessSqlString(this, tmAddress, extendOwnership, "ElUserAccess"))
					+ "GROUP BY JoinDocEl.docI, issuerOid;";

			Map<Integer, Patient> patients = new HashMap<Integer, Patient>();
			try (ResultSet rs = executeQuery(sqlPat, "GetDocHeaders-sqlPat", null)) {
				LorratecSqlHelper.extractPatientsFromResultSet(patients, rs, this);
				rs.getStatement().close();
			} catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
			} catch (Throwable e) {
				SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the elements from some tables", false, false);
			}

			// Then we get other information
			String sqlEl = "SELECT JoinDocEl.docI, MMel.*, MM_description.description, "
					+ "MM_PerfPhys.performingPhysician, MM_OrdPhys.orderingPhysician, MM_OrdPhys.medicalNumber,"
					+ "MM_ExamType.examType, MM_ExamOrient.examOrientation, " + "MM_seriesDescription.seriesDescription, MM_studyDescription.studyDescription, "
					+ "MM_ReportComment.reportComment, " + "ExternalAccessCode.externalAccessCode "
					+ "FROM JoinDocEl LEFT JOIN MMel USING (elI) " + (userAllowed ? "" : "LEFT JOIN ElUserAccess USING (elI) ")
					+ "LEFT JOIN MM_description ON (MMel.descriptionI=MM_description.descriptionI) " + "LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) "
					+ "LEFT JOIN MM_OrdPhys ON (MMel.ordPhysI=MM_OrdPhys.ordPhysI) " + "LEFT JOIN MM_ExamType ON (MMel.examTypeI=MM_ExamType.examTypeI) "
					+ "LEFT JOIN MM_ExamOrient ON (MMel.examOrientI=MM_ExamOrient.examOrientI) "
					+ "LEFT JOIN MM_seriesDescription ON (MMel.seriesDescI=MM_seriesDescription.seriesDescI) "
					+ "LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) "
					+ "LEFT JOIN MM_ReportComment ON (MMel.repComI=MM_ReportComment.repComI) "
					+ "LEFT JOIN ExternalAccessCode ON (MMel.studyIUID=ExternalAccessCode.studyIUID) " + "WHERE JoinDocEl.docI IN (" + docIs + ")"
					+ (userAllowed ? "" : LorratecSqlHelper.createAccessSqlString(this, tmAddress, extendOwnership, "ElUserAccess")) + " GROUP BY JoinDocEl.docI, JoinDocEl.elI;";

			// elems is keyed by elI and only receives ElMM elements, so labels, notes and messages
			// below are loaded only for those.
			Map<Integer, ElMM> elems = new HashMap<Integer, ElMM>();
			try {
				// Element rows carry the lookup-table texts (description, physicians, exam type
				// and orientation, series and study description, report comment, external access
				// code) joined through their index columns, one row per document and element.
				ResultSet rsEl = executeQuery(sqlEl, "GetDocHeaders-sqlEl", null);
				try {
					// Elements flagged hasLinks are gathered during extraction so their link
					// targets can be read in one extra query.
					Map<Integer, ElMM> elMMsWithLinks = new HashMap<Integer, ElMM>();
					while (rsEl.next()) {
						extractElMM(docHash, elems, rsEl, elMMsWithLinks, patients);
					}
					//Get the linked elements
					getLinkedElMMs(elMMsWithLinks, userIdentification, extendOwnership);
				} finally {
					if (rsEl != null)
						rsEl.getStatement().close();
				}
			} catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
			} catch (Throwable e) {
				SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the elements from the MMel or JoinDocEl tables", false, false);
			}
			// ===============================================================================================================
			// Third SQL Query : the one which gets all the labels headers
			// ===============================================================================================================
			basicElHeader bel = null;
			// elI and docI double as the current group while the label and recipient rows are
			// walked; 0 means no group yet.
			int elI = 0,
			docI = 0;
			String labels = "";

			// Get the labels FROM the DBMS
			String listOfElIs = "";
			for (Integer keys : elems.keySet()) {
				listOfElIs += keys + ",";
			}
			if (!listOfElIs.isEmpty()) {
				try {
					listOfElIs = listOfElIs.substring(0, listOfElIs.length() - 1);
					// Labels of all collected elements are read in one query.
					ResultSet rs = executeQuery("SELECT elI, labelId FROM joinellabel WHERE elI IN (" + listOfElIs + ");", "GetDocHeaders-Labels", null);
					try {
						while (rs.next()) {
							if (elI == 0 || elI != rs.getInt("elI")) { // the first one is ALWAYS
														 // different ! (to not miss this very
														 // first one)
								if (elI != 0) { // with the first one, don't try to put a label
												// (which is not defined yet)
									ElMM elmm = elems.get(elI);
									if (elmm != null) {
										elmm.setLabels(ServerLabelManager.getInstance().getLabelList(StringUtilities.getTokens(labels, " ", false)));
									}
								}
								labels = "";
								elI = rs.getInt("elI");
							} // end if elI=0||elIs!=rs.getInt("elI")

							// Label ids of one element are joined by spaces and split again when
							// the group closes, e.g. rows L1 and L2 for element 7 give the list L1
							// L2.
							labels += rs.getString("labelId") + " ";
						} // end while
						if (elI != 0) { // Never forget this last one
							ElMM elmm = elems.get(elI);
							if (elmm != null) {
								elmm.setLabels(ServerLabelManager.getInstance().getLabelList(StringUtilities.getTokens(labels, " ", false)));
							}
						}
					} finally {
						if (rs != null)
							rs.getStatement().close();
					}
					
				} catch (NoDBconnectionException e) {
					throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
				} catch (Exception e) {
					SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the labels", false);
				} // end executeQuery Labels
				
				try {
					// ===============================================================================================================
					// Gets the Notes of the current Doc's Els
					// =======================================================================================================================
					Map<Integer, List<Note>> notes = NoteDAO.getInstance().getNotesFromListOfElI(listOfElIs, this);
	
					// Notes and note messages come back grouped by elI, one call each for all
					// elements.
					for (Map.Entry<Integer, List<Note>> entry : notes.entrySet()) {
						elems.get(entry.getKey()).setNotes(entry.getValue());
					}
					
					Map<Integer, List<NoteMessage>> messages = NoteDAO.getInstance().getNoteMessagesFromListOfElI(listOfElIs, this);
					for (Map.Entry<Integer, List<NoteMessage>> entry : messages.entrySet()) {
						elems.get(entry.getKey()).setNoteMessages(entry.getValue());
					}
						
				} catch (NoDBconnectionException e) {
					throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
				} catch (Exception e) {
					SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the Notes and messages", false);
				} // end get Notes and messages
			}//if elements found
			
			//The Fourth query gets, per el, the association between elI and its recipients.
			String sqlEua = null;
			elI = 0;
			// Ordering by docI then elI keeps each element's recipient rows together, which the
			// grouping below relies on.
			sqlEua = "SELECT JoinDocEl.docI, ElUserAccess.* " + "FROM JoinDocEl, ElUserAccess "
					+ "WHERE JoinDocEl.elI=ElUserAccess.elI AND JoinDocEl.docI IN (" + docIs + ") ORDER BY docI, JoinDocEl.elI;";

			Vector<ElUserAccess> recip = null;
			ElUserAccess eua = null;

			try {
				ResultSet rs = executeQuery(sqlEua, "GetDocHeaders-sqlEua", null);
				try {
					while (rs.next()) {
						if (elI == 0 || elI != rs.getInt("elI")) { // the first one
																// is ALWAYS
																// different !
																// (to not miss
																// this very
																// first one)
							if (elI != 0) { // with the first one, don't try to
											// put recipients (which are not
											// defined yet)
								doc = docHash.get(docI);
								if (doc != null) {
									bel = doc.getElement(elI);
									if (bel != null) {
										bel.setRecipients(recip);
									} // end if bel!=null
								} // end if != null
							} // end if elI!=0
							recip = new Vector<ElUserAccess>();
							docI = rs.getInt("docI");
							elI = rs.getInt("elI");
						} // end if elI=0||elIs!=rs.getInt("elI")

						eua = new ElUserAccess();
						// Rows with userI 0 or an unknown user leave the address null and are
						// dropped.
						if (rs.getInt("userI") != 0) {
							eua.setUserTmAddress(Users.getTmAddressFromUserI(rs.getInt("userI")));
						}

						if (eua.getUserTmAddress() != null) {
							eua.setAck(rs.getByte("ack"));
							eua.setLastAccessDate(util_2.getCalendarFromString(rs.getString("lastAccessDate"), 0));
							eua.setNbAccess(rs.getInt("nbAccess"));
							eua.setState(rs.getByte("state"));
							recip.addElement(eua);
						} // end if
					} // end while
					if (elI != 0) { // Never forget this last one
						doc = docHash.get(docI);
						if (doc != null) {
							bel = doc.getElement(elI);
							if (bel != null)
								bel.setRecipients(recip);
						} // end if
					} // end if
				} finally {
					if (rs != null)
						rs.getStatement().close();
				}
			} catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.getDocHeaders : " + e.getMessage(), e);
			} catch (Exception e) {
				SQLerror(e, "LorratecSQL.getDocHeaders: impossible to get the user access rights from the ElUserAccess table", false);
			} // end executeQuery recipients

			// ===============================================================================================================
			// Don't return document without elements
			// (whatever the reason)
			// ===============================================================================================================
			for (int i = 0; i < docIList.size(); i++) {
				// Walking docIList keeps the order of the first query; documents without any
				// element are left out.
				doc = docHash.get(docIList.elementAt(i));
				if (doc != null) {
					if (doc.getFirstElement() != null) {
						docList.addElement(doc);
					}
				}
			}

			// ===============================================================================================================
			// Return the saved documents
			// ===============================================================================================================
			if (!docList.isEmpty()) {
				// A performance line is written only when something is returned.
				DATABASE_PERF_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - getDocHeaders[" + Thread.currentThread().getName()
						+ "]: USER=[" + tmAddress + "]; " + "#docs;" + docIDList.size() + "; " + "query time (msec);" + (new Date().getTime() - startTime));
				return docList;
			} else {
				return null;
			} // end if_else resultList contains something
		}
	} // end of getDocHeaders


	// ===============================================================================================================
	// Extract basic element from a database connection
	// ===============================================================================================================
	private void extractElMM(Map<Integer, DocMM> docHash, Map<Integer, ElMM> elems, ResultSet rsEl, Map<Integer, ElMM> elMMsWithLinks, Map<Integer, Patient> patients) {
		// Turns one element row into a header. The element type id picks El2D, ElObjects or
		// ElBundle; any other type leaves el null, so the row ends in the catch below and is only
		// logged. The element is added to its document and, when it is an ElMM, to elems.
		try {
			basicElHeader el = null;
			// Type ids come from Correspondancies, loaded during init.
			if (rsEl.getShort("elementType") == Correspondancies.getIFromElementType("2D image")) {
				el = new El2D();
				El2D mEl = (El2D) el;
				mEl.setCompressionType(rsEl.getByte("compressionType"));
				mEl.setCompressionVersion(rsEl.getByte("compressionVersion"));
				mEl.setIconUrl(rsEl.getString("iconUrl"));
				mEl.setModality(rsEl.getString("modality"));
				mEl.setXSize(rsEl.getShort("xSize"));
				mEl.setYSize(rsEl.getShort("ySize"));
				mEl.setNbSlices(rsEl.getShort("zSize"));
				mEl.setOriginalNbFiles(rsEl.getInt("originalNbFiles"));
				mEl.setBitsStored(rsEl.getInt("bitsStored"));
				mEl.setSeriesNumber(rsEl.getInt("seriesNumber"));
			} else {
				if (rsEl.getShort("elementType") == Correspondancies.getIFromElementType("Objects")) {
					el = new ElObjects();
					ElObjects mEl = (ElObjects) el;
					mEl.setCompressionType(rsEl.getByte("compressionType"));
					mEl.setCompressionVersion(rsEl.getByte("compressionVersion"));
					mEl.setModality(rsEl.getString("modality"));
					mEl.setNbSlices(rsEl.getShort("zSize"));
					mEl.setOriginalNbFiles(rsEl.getInt("originalNbFiles"));
					mEl.setIconUrl(rsEl.getString("iconUrl"));
				}
				else if (rsEl.getShort("elementType") == Correspondancies.getIFromElementType("Bundle")) {
					ElBundle bundle = new ElBundle();
					el = bundle;
					bundle.setModality(rsEl.getString("modality"));
					bundle.setCompressionType(rsEl.getByte("compressionType"));
					bundle.setCompressionVersion(rsEl.getByte("compressionVersion"));
					bundle.setOriginalFileName(rsEl.getString("bundleFileName"));
					bundle.setIconUrl(rsEl.getString("iconUrl"));
					//The int value are used here because xSize and ySize are unsigned short.
					int xSize = rsEl.getInt("xSize") & 0xFFFF;
					// The mask turns a size stored as a negative signed short back into its
					// unsigned value, e.g. -25536 & 0xFFFF gives 40000; positive values are
					// unchanged.
					int ySize = rsEl.getInt("ySize") & 0xFFFF;
					bundle.setxSize(xSize);
					bundle.setySize(ySize);
					bundle.setOriginalFileSize(rsEl.getLong("blobSize"));
				}
			}

			el.setId(rsEl.getString("elID"));
			el.setI(rsEl.getInt("elI"));
			el.setName(rsEl.getString("MMel.name"));
			// The creator is a user address when creatorUserI is set, else the address of the
			// creating entity.
			el.setCreator(rsEl.getInt("creatorUserI") != 0 ? Users.getTmAddressFromUserI(rsEl.getInt("creatorUserI")) : EntityList.getTmAddressFromEntityI(rsEl.getInt("creatorEntityI")));
			el.setDescription(rsEl.getString("description"));
			el.setContentCRC(rsEl.getLong("contentCRC"));
			el.setPhotometricInterpretation(PhotometricInterpretation.fromString(rsEl.getString("photometricInterpretation")));
			el.setStatus(rsEl.getString("MMel.status"));
			el.setContainerTms(mTmsAddress);
			el.setObjectType(true);
			el.setCreationDate(util_2.getCalendarFromString(rsEl.getString("creationDate"), 0));
			el.setUrl(rsEl.getString("url"));
			el.setBackupURL(rsEl.getString("urlBackup"));
			// A LIB: location with no backup is also used as the backup, so both fields point to
			// the library copy.
			if ((el.getBackupURL() == null || el.getBackupURL().isEmpty()) && (el.getUrl() != null && el.getUrl().startsWith("LIB:"))) {
				el.setBackupURL(el.getUrl());
			}
			// Without a "DB:" or "LIB:" link in url or backup url, there is no coded version anymore
			if ((el.getUrl() == null || el.getUrl().isEmpty() || (!el.getUrl().startsWith("DB:") && !el.getUrl().startsWith("LIB:")))
					&& (el.getBackupURL() == null || el.getBackupURL().isEmpty() || (!el.getBackupURL().startsWith("DB:") && !el.getBackupURL().startsWith("LIB:")))) {
				// For example an element whose url is a plain file path and whose backup is empty
				// is flagged, while one whose url starts with DB: is not.
				el.setNoMoreCodedVersion(true);
			}
			el.setFinalBlobSize(rsEl.getLong("blobSize"));
			el.setReportStatus(rsEl.getInt("reportStatus"));
			el.setReportDoctor(new ReportDoctor(rsEl.getString("reportDoctor")));
			el.setReportComment(rsEl.getString("reportComment"));
			el.setReportDate(util_2.getCalendarFromString(rsEl.getString("reportDate"), 1));
			el.setCommunityStatus(CommunityStatus.get(rsEl.getString("communityStatus")));
			el.setPathology(PathologyInformation.createFromUniqueId(rsEl.getString("pathology")));
			el.setFilterName(rsEl.getString("filterName"));
			el.setDicomStudyId(rsEl.getString("dicomStudyId"));
			el.setMammoClassification(MammoModality.get(rsEl.getString("mammoClassification")));
			el.setSite(rsEl.getString("site"));
			el.setTechnician(rsEl.getString("technician"));
			el.setDicomHeaderSize(rsEl.getLong("dicomHeaderSize"));

			if (el instanceof ElMM) {
				ElMM mEl = (ElMM) el;
				mEl.setAcquisitionDate(util_2.getCalendarFromString(rsEl.getString("acquisitionDate"), 0));
				mEl.setExamIndex(rsEl.getString("examIndex"));

				Doctor ordering = new Doctor(rsEl.getString("orderingPhysician"), null, null);
				ordering.setMedicalNumber(rsEl.getString("medicalNumber"));
				mEl.setOrderingPhysician(ordering);

				Doctor performing = new Doctor(rsEl.getString("performingPhysician"), null, null);
				mEl.setPerformingPhysician(performing);

				// The patient comes from the map built by the patient query, keyed by patientI; a
				// patient missing there leaves the field null.
				mEl.setPatient(patients.get(rsEl.getInt("patientI")));
				mEl.setExamType(rsEl.getString("examType"));
				mEl.setManufacturerModelName(rsEl.getString("manufacturerModel"));
				mEl.setSeriesInstanceUID(rsEl.getString("seriesIUID"));
				mEl.setSeriesDescription(rsEl.getString("seriesDescription"));
				mEl.setStudyInstanceUID(rsEl.getString("studyIUID"));
				mEl.setStudyDescription(rsEl.getString("studyDescription"));
				mEl.setExamOrientation(rsEl.getString("examOrientation"));
				mEl.setImageType(rsEl.getString("imageType"));
				mEl.setRoom(rsEl.getString("room"));
				mEl.setRequestNumber(rsEl.getString("studyDemandNumber"));
				mEl.setRefFrameInstanceUID(rsEl.getString("referenceFrameIUID"));
				mEl.setDicomSOPClassUID(rsEl.getString("dicomSOPClassUID"));
				// Each linked element is registered once for the follow-up link query.
				if (rsEl.getInt("hasLinks") == 1 && !elMMsWithLinks.containsKey(mEl.getI())) {
					elMMsWithLinks.put(mEl.getI(), mEl);
				}
				mEl.setIndexName(rsEl.getString("indexName"));
				mEl.setExternalAccessCode(rsEl.getString("externalAccessCode"));
				elems.put(mEl.getI(), mEl);
			}

			// A row whose document is not in docHash throws here and is caught below.
			DocMM doc = docHash.get(rsEl.getInt("docI"));
			doc.addElement(el);
			// The doc takes its name, description and creator from its element
			doc.setName(el.getName());
			// With several elements, the last element row read decides the document's name,
			// description and creator.
			doc.setDescription(el.getDescription());
			doc.setCreator(el.getCreator());

		} catch (Throwable ee) {
			LOGGER.error("LorratecSQL.getDocHeaders: reading element: " + ee.getMessage(), ee);
			// An error whose text mentions not locked triggers an unlock attempt; a failure of
			// that attempt is only logged.
			if (ee.toString().contains("not locked")) {
				try { // lets issue an unlock just in case...
					unlockLorratecSQL("LorratecSQL.getDocHeaders: during error");
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
				}
			}
		}
	}

    //  ------------------------------------------------------------- METHODS
    private void getLinkedElMMs( Map<Integer, ElMM> elMMsWithLinks, UserIdentification userIdentification, boolean extendOwnership )
                        throws IllegalArgumentException, LorratecDBException, NoDBconnectionException
    {
        // Adds link targets to each element flagged hasLinks, as pairs of target elId and its
        // document id; targets the user may not see are filtered by the same access rule as the
        // element query.
        if ( elMMsWithLinks.isEmpty())
        {
            return;
        }

        // generate a string containing all the element ids separated with commas : integer1,integer2,...,integerN
        String elIs = "";

        // Builds a list such as 12,15,18 from the keys.
        for ( Iterator<Integer> keys = elMMsWithLinks.keySet().iterator(); keys.hasNext(); )
        {
            if ( !elIs.isEmpty())
            {
                elIs += ",";
            }

            elIs += keys.next();
        }

        // creating SQL: the user can only see what he's allowed to
        String SQLand;
        ResultSet     rsEl       = null;
        String sqlSelect = "SELECT LinkedMMel.fromElI, MMel.elId, MMdoc.docId";
        String sqlFrom = "FROM LinkedMMel, JoinDocEl, MMdoc, MMel";
        String sqlWhere = "WHERE LinkedMMel.fromElI IN (" + elIs + ") AND LinkedMMel.toElI=MMel.elI" + " AND LinkedMMel.toElI=JoinDocEl.elI" + " AND JoinDocEl.docI=MMdoc.docI";
        

        if ( !LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification))
        {
            sqlFrom += ", ElUserAccess";
            sqlWhere += " AND MMel.elI=ElUserAccess.elI";
            SQLand = LorratecSqlHelper.createAccessSqlString(this, userIdentification.getUserId(), extendOwnership, "ElUserAccess");
            sqlWhere += SQLand;
        }

        String sqlEl = sqlSelect + " " + sqlFrom + " " + sqlWhere + ";";

        try
        {
            int     elIFrom;
            String    elIdTo;
            String    docIdTo;

            rsEl = executeQuery(sqlEl);

            try
            {
                ElMM el;

                while ( rsEl.next())
                {
                    elIFrom = rsEl.getInt("LinkedMMel.fromElI");
                    elIdTo = rsEl.getString("MMel.elId");
                    docIdTo = rsEl.getString("MMdoc.docId");
                    // Every row's fromElI is one of the requested keys, so the lookup finds its
                    // element.
                    el = elMMsWithLinks.get(elIFrom);
                    el.getLinkedElements().addLinkedElement(elIdTo, docIdTo);
                }
            }
            finally
            {
                if ( rsEl != null )
                    rsEl.getStatement().close();
            }
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getLinkedElMMs : " + e.getMessage(), e);
        }
        catch ( Throwable e )
        {
            // Same unlock attempt as in extractElMM when the error mentions not locked.
            if ( e.toString().contains("not locked"))
            {
                try
                {
                    unlockLorratecSQL("LorratecSQL.getLinkedElMMs: during error");
                }
                catch ( Throwable t )
                {
                    LOGGER.error(t.getMessage(), t);
                }
            }

            SQLerror(e, "LorratecSQL.getLinkedElMMs: impossible to get the elements from the MMel or JoinDocEl tables", false);
        }
    }

    

    /**
     * Reads the url column of one element; null when the id is null or not found.
     */
    public String getUrl( String elId )
                         throws LorratecDBException, NoDBconnectionException
    {
        return internalGetStringFieldFromMMel(elId, "url");
    }

    /**
     * Reads one string column of the MMel row of the given element.
     * @param elId
     * @param fieldToGet
     * @return the value of the column, or null if the element is not found
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    private String internalGetStringFieldFromMMel( String elId, String fieldToGet )
                         throws LorratecDBException, NoDBconnectionException
    {
        String sql     = null;
        ResultSet rsEl    = null;

        if ( elId == null )
        {
            return null;
        }

        // The column name is concatenated as given, so fieldToGet must be a real MMel column name.
        // Only elId is quoted, with backslashes and single quotes doubled, for example O'B becomes O''B.
        sql = "SELECT " + fieldToGet + " FROM MMel WHERE elID='" + elId.replace("\\", "\\\\").replace("'", "''") + "';";

        try
        {
            rsEl = executeQuery(sql, "GetUrl", null);

            if ( !rsEl.next())
            {
                return null;
            }

            return rsEl.getString(fieldToGet);
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getUrl : " + e.getMessage(), e);
        }
        catch ( Exception e )
        {
            SQLerror(e, "LorratecSQL.getUrl: impossible to get the url from the MMel table", true);
        }

        return null;
    }
    /**
     * retourne un vecteur de chaines correspondant aux champs demandes
     * @param elId : identifiant de l'element dans la lorratec
     * @param fieldsToGet : ensemble de champs a renseigner
     * @return les valeurs des champs, ou null si l'element n'est pas trouve
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    Vector<String> getStringFieldsFromMMel( String elId, List<String> fieldsToGet )
                         throws LorratecDBException, NoDBconnectionException
    {
        // Returns the requested columns of one element in the order of fieldsToGet. Column names
        // are inserted as given and only elId is escaped; null when elId is null or no row
        // matches.
        String sql     = null;
        ResultSet rsEl    = null;
        Vector<String> result = new Vector<String>();

        if ( elId == null )
        {
            return null;
        }
        sql = "SELECT " + VectorUtilities.toString( fieldsToGet , "," ) + " FROM MMel WHERE elID='" + elId.replace("\\", "\\\\").replace("'", "''") + "';";

        try
        {
            rsEl = executeQuery(sql, "GetUrl", null);

            if ( !rsEl.next())
            {
                return null;
            }
            for( String field: fieldsToGet )
            {
                result.addElement( rsEl.getString(field) );
            }
            return result;
        }
        catch ( NoDBconnectionException e )
        {
            throw new NoDBconnectionException("LorratecSQL.getUrl : " + e.getMessage(), e);
        }
        catch ( Exception e )
        {
            SQLerror(e, "LorratecSQL.getUrl: impossible to get the url from the MMel table", true);
        }

        return null;
    }

    /**
     * Stores the files of an already registered document without touching its other rows. Each
     * element with a coded version goes through Storage, then url, compression and blob size are
     * updated; icons are stored and their url updated. Updates run one by one, without a
     * transaction.
     */
    public void storeDocContentOnly( DocMM doc, boolean deleteOriginalUrls, boolean allowBackup )
    throws LorratecDBException, NoDBconnectionException
    {
        
        /* commandes SQL a executer */
        Vector<String>        sqlCommands = new Vector<String>();

        /* creation et stockage du/des icon(s) et content(s) (pour chaque el) */
        String sql;
        basicElHeader el;

        String storagePathUsed;

        // An empty document only gets a warning; the loop then has nothing to do.
        if( doc.getElementsVector().isEmpty())
        {
            System_Out_Display.addSaveMsg(
                "WARNING: LorratecSQL.storeDocContentOnly: NO ELEMENT IN DOCUMENT [" + doc.getId() + "]" );
        }

        for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
        {
            el = elements.next();

            /* Check noMoreCodedVersion */

            try
            {
                // Elements flagged as having no coded version have no content to store, so Storage
                // is skipped for them.
                if(! el.getNoMoreCodedVersion() )
                {
                    storagePathUsed =
                        Storage.getInstance().storeContent(
                            doc, el, deleteOriginalUrls, allowBackup, null);

                    // The row is updated only when Storage reports a path and the element now
                    // carries a url.
                    if ( (storagePathUsed != null)
                        && (el.getUrl() != null) )
                    {
                        sql =
                            "UPDATE MMel SET url='"
                                + el.getUrl().replace("'", "''")
                                + "'";

                        // Compression columns are written for ElMM elements only.
                        if( el instanceof ElMM )
                        {

                            sql +=
                                ", compressionVersion="
                                    + el.getCompressionVersion()
                                    + ", compressionType="
                                    + ((ElMM) el).getCompressionType();
                        }
                        sql += ", blobSize = " + el.getFinalBlobSize() + " WHERE elI=" + el.getI() + ";";

                        sqlCommands.addElement(sql);
                    }
                    // else no path in el, then nothing to do
                }
            }
            catch ( LorratecInvalidElementException e )
            {
                SQLerror(e, "LorratecSQL.storeDocContentOnly: ", true);
            }
            catch ( Throwable e )
            {
                SQLerror(
                    new LorratecDBException( "LorratecSQL.storeDocContentOnly: Impossible to store icon or content of element "
                            + el.getId() + "(" + e.toString() + ")"), "LorratecSQL.storeDocContentOnly: ", true);
            }

            try
            {
                // Icons are stored separately; a failure is logged and does not stop the other
                // elements.
                if ( el instanceof IIconProvider )
                {
                    Storage.getInstance().storeIcon(el);

                    if ( ((IIconProvider) el).getIconUrl() != null )
                    {
                        sqlCommands.addElement(
                            "UPDATE MMel SET iconUrl='"
                                + ((IIconProvider) el).getIconUrl().replace("'", "''")
                                + "' WHERE elI="
                                + el.getI()
                                + ";");
                    }
                }
            }
            catch ( Throwable e )
            {
                LOGGER.error("LorratecSQL.storeDoc: Impossible to store icon or content of element " + el.getId(), e);
            }

            el = null;
        }

        /* Store in the DataBase */
        sql = null;
        // If one update fails, earlier ones stay applied; the failure is reported and thrown as
        // LorratecDBException.
        try
        {
            for ( int i = 0; i < sqlCommands.size(); i++ )
            {
                sql = sqlCommands.elementAt(i);
                executeUpdate(sql);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.storeDocContentOnly : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            SQLerror(e,
                "LorratecSQL.storeDocContentOnly: Error in sending to the database the command ["
                    + sql
                    + "]", false);
            throw new LorratecDBException("LorratecSQL.storeDocContentOnly: Error in sending to the database the command ["
                    + sql
                    + "]",
                e);
        }

        return;
    }

 

    /**
     * Wraps the full store with content enabled and counts consecutive failures on this instance,
     * raising and later clearing a storage alert through the watchdog, or the console emergency
     * list when the watchdog is off.
     */
    public void storeDoc( DocMM doc, String creatorTMA, boolean deleteOriginalUrls
        , Vector<String> storageDestinations )
    throws LorratecDBException, NoDBconnectionException
    {

        try
        {
            storeDoc( doc, creatorTMA, deleteOriginalUrls, true, storageDestinations );
            // A success after the alert was raised clears it, e.g. after 11 failures the next
            // success sends the completion message and the counter returns to 0.
            if( localStoreDocKO > MAX_NUMBER_OF_CONSECUTIVE_STORAGE_FAILURES_BEFORE_EMERGENCY )
            {
                final String msg = "Storage works again.";
                if ( WatchdogManager.getInstance().isEnabled() )
                    WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage_process", "STORAGE_FAILURES", msg);
                else
                    System_Out_Display.removeEmergency( "STORAGE_FAILURES", msg );
            }
            localStoreDocKO = 0;
        }
        catch( LorratecDBException e )
        {
            // The counter counts consecutive failures on this instance. The alert fires on the
            // 11th failure and again on every later one until a store succeeds. Only
            // LorratecDBException counts, and it is always rethrown.
            localStoreDocKO++;
            if( localStoreDocKO > MAX_NUMBER_OF_CONSECUTIVE_STORAGE_FAILURES_BEFORE_EMERGENCY )
            {
                final String error = "More than 10 consecutive storage failures occured on this server. Storage of new images is impossible.";
                if ( WatchdogManager.getInstance().isEnabled() )
                {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "STORAGE_FAILURES", error);
                }
                else
                    System_Out_Display.addEmergency( error );
            }
            throw e;
        }
    }
    /**
     * Stores the document content and its metadata in the database
     * @param doc
     * @param creatorTMA
     * @param deleteOriginalUrls
     * @param storeContent
     * @param storageDestinations
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    @Override
    public void storeDoc(DocMM doc, String creatorTMA, boolean deleteOriginalUrls, boolean storeContent, List<String> storageDestinations)
    throws LorratecDBException, NoDBconnectionException
    {
        // Stores a document end to end: report status of the study is settled, ids are reserved,
        // content and icons go to Storage, then all SQL runs in one transaction. After commit come
        // user dates, listeners, audit, links, the search engine and mammo index names; their
        // failures are logged and do not undo the store.
        long startTime = new Date().getTime();
        long totalBlobSize = 0;

        /* Variables utilisees pour la transaction */
        int nextDocI    = 0;
        int nextElI     = 0;
        int nextPatientI = 0;

        Hashtable<Integer,Integer>   usersI = new Hashtable<Integer,Integer>();
        /* commandes SQL a executer */
        String                sql;
        Vector<String>        sqlCommands = new Vector<String>();

        /* Check that the document is not null */
        if( doc == null )
        { return; }

        // check if the document is a SR ==> if yes we need to close report status for other documents
        try{
            basicElHeader firstElement = doc.getFirstElement();
            // A structured report (modality SR) arriving with status 5 first pushes status 5 to
            // the other documents of its study under the admin identity, passing doctor and
            // comment only when non-empty; failures are logged and the store goes on.
            if( firstElement instanceof IModality && firstElement instanceof ElMM &&
                firstElement.getReportStatus()==5 &&
                "SR".equals(((IModality)firstElement).getModality()) )
                {
                    ElMM el = (ElMM)firstElement;
                    UpdateReportStatusInfo info = new UpdateReportStatusInfo(el.getPatient(), el.getExamIndex(), el.getAcquisitionDate(), el.getStudyInstanceUID(),
                                UserIdentification.getAdminUserIdentification(),5,
                                ( (el.getReportDoctor()!=null) &&
                                  (el.getReportDoctor().getName()!=null) && !el.getReportDoctor().getName().isEmpty()?
                                  el.getReportDoctor():null ),
                                ( (el.getReportComment()!=null) && !el.getReportComment().isEmpty()?
                                  el.getReportComment():null ),null );
                    info.setReportDate( el.getReportDate() );
                    updateReportStatus( info, false );
                }
        }
        catch( RuntimeException | DocumentTooOldException | IllegalReportStatusException e )
        {
            LOGGER.error("Error while trying to update report status of existing documents to 5 (Report Status Done and Typed)", e );
        }

        
        // Reserves the next document, element and patient counters; the list holds them in that
        // order.
        List<Integer> nextIds = LorratecSqlHelper.storeDoc_sub_getNextIds( this,  doc );
        
        nextDocI = nextIds.get(0);
        nextElI = nextIds.get( 1 );
        nextPatientI = nextIds.get(2);

        /* /-------/ DEBUT DE LA TRANSACTION */

        // creation et stockage du/des icon(s) et content(s) (pour chaque el)
        String joinDocEl;
        int i_el = 0; // index sur les elements
        basicElHeader el = null;
        Vector<Integer>    createdElIs = new Vector<Integer>();

        try
        {
            /* creation d'un id au document (s'il n'en a pas deja un) + aux elements. Puis preparation du SQL */
            if( doc.getId() == null )
            {
                // A new document needs the creator address, since its ids are built from it.
                if( creatorTMA == null )
                { throw new LorratecDBException("LorratecSQL.storeDoc: New document and no 'creatorTMA' given"); }

                // Ids follow creator.docI and creator.docI.index, e.g. creator srv with counter 42
                // and two elements gives srv.42, srv.42.0 and srv.42.1.
                doc.setId(
                    creatorTMA
                        + "."
                        + nextDocI);

                if( doc.getElementsVector().isEmpty())
                { throw new LorratecDBException("LorratecSQL.storeDoc: Trying to store a document with no elements"); }
                int i = 0;

                for ( Iterator< basicElHeader> elements = doc.getElementsVector().iterator(); elements.hasNext(); )
                {
                    el = elements.next();

                    el.setId(
                        creatorTMA
                            + "."
                            + nextDocI
                            + "."
                            + i++);
                    el.setCreationDate( Calendar.getInstance() );
                    el = null;
                }

                doc.setLastModifDate( Calendar.getInstance() );
            }

            /* Check that the document is correct */
            if ( !doc.isCorrect())
            {
                throw new LorratecDBException("LorratecSQL.storeDoc: Document to store is not correctly filled");
            }
            if ( doc.getElementsVector().isEmpty())
            {
                LOGGER.warn("NO ELEMENT IN DOCUMENT [" + doc.getId() + "]");
            }


            for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
            {
                el = elements.next();

                // Content is written to Storage before any SQL is built, so the rows can record
                // the final url and size; totalBlobSize only feeds the log line at the end.
                if ( storeContent )
                {
                    try
                    {
                        if( !el.getNoMoreCodedVersion() )
                        {
                            Storage.getInstance().storeContent(
                                doc, el, deleteOriginalUrls, true, storageDestinations);

                            totalBlobSize += el.getFinalBlobSize();
                        }
                    }
                    catch ( LorratecInvalidElementException e )
                    {
                        SQLerror(e, "LorratecSQL.storeDoc: ", true);
                    }
                    catch ( Exception e )
                    {
                        SQLerror(
                            new LorratecDBException(
                                "LorratecSQL.storeDoc: Impossible to store icon or content of element "
                                    + el.getId() + "(" + e.getMessage() + ")", e),
                            "LorratecSQL.storeDoc: ", true);
                    }
                }

                try
                {
                    // Icon failures are logged and do not block the document.
                    if ( el instanceof IIconProvider )
                    {
                        Storage.getInstance().storeIcon(el);
                    }
                }
                catch ( Exception e )
                {
                    LOGGER.error("Impossible to store icon or content of element " + el.getId(), e);
                }

                el = null;
            }

            /* Create SQL to store the documment */
            String storeDoc = LorratecSqlHelper.storeDoc_sub_createSqlForDocMM(doc, nextDocI );

            i_el = 0;
            Vector<Patient> NewPatients = new Vector<Patient>();
            // Elements get consecutive elI values from the reserved counter, e.g. counter 100 with
            // three elements gives 100, 101 and 102, each with a JoinDocEl row to the document.
            for ( Iterator< basicElHeader > elements = doc.getElementsVector().iterator(); elements.hasNext(); )
            {
                el = elements.next();
                LOGGER.info("File stored ==> storing metadata in DB: " + el.toStringBEH(false));
                joinDocEl = "";
                // creation du SQL joinDocEl
                joinDocEl =
                    "INSERT INTO JoinDocEl SET docI="
                        + nextDocI;

                joinDocEl +=
                    ", elI="
                        + (nextElI + i_el) + ";";

                doc.setI(nextDocI);

                el.setI(nextElI + i_el);

                int patientI = 0;
                if( el instanceof ElMM )
                {
                    // For ElMM elements the helper queues patient SQL when needed and returns the
                    // patientI stored on the element.
                    patientI = LorratecSqlHelper.storeDoc_sub_createSqlForPatient( this, nextPatientI, sqlCommands, NewPatients, (ElMM) el);
                    
                }
                int elI = nextElI + i_el;
                LorratecSqlHelper.storeDoc_sub_createSqlForMMel(this, doc, nextElI, i_el, usersI, sqlCommands, createdElIs, el, joinDocEl, patientI,
                        elI);

                i_el++;
            }


            // The document insert is added once, after all element commands.
            VectorUtilities.addElementUnique( sqlCommands, storeDoc );

            nextDocI++;
            nextElI += i_el;
            sql = null;
        }
        catch(LorratecDBException te)
        {
            LOGGER.error("main loop: " + te.getMessage(), te);
            throw te;
        }
        catch(Throwable e)
        {
            throw new LorratecDBException("LorratecSQL.storeDoc: " + e.getMessage(), e);
        }

        /* store in the Data Base*/
        try
        {
            if ( LOGGER.isDebugEnabled() )
             {
                LOGGER.debug("LorratecSQL.storeDoc: sqlCommands = ");

                for ( int i = 0; i < sqlCommands.size(); i++ )
                {
                    LOGGER.info("       [" + sqlCommands.elementAt(i) + "]");
                }
            }
            // All queued commands share one transaction, so a failure leaves none of the
            // document's rows.
            startTransaction();

             for ( int i = 0; i < sqlCommands.size(); i++ )
            {
                sql = sqlCommands.elementAt(i);
                executeUpdate(sql);
            }

            commitTransaction();

            // remove doc id from the reserved id list (NewDocIdTemporaryStore)
             NewDocIdTemporaryStore.getInstance().removeDocId( doc.getId() );
        }
        catch(NoDBconnectionException e)
        {
            // doRollback
            try{ rollbackTransaction(); }
            catch(SQLException e1){ LOGGER.error("impossible to rollback:" + e1); }

            throw new NoDBconnectionException("LorratecSQL.storeDoc : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            // doRollback
            try{ rollbackTransaction(); }
            catch(SQLException e1){ LOGGER.error("impossible to rollback:" + e1); }

            // Other failures are reported and turned into LorratecDBException, which the
            // four-argument storeDoc counts toward the storage alert.
            SQLerror(e, "LorratecSQL.storeDoc: Error in sending to the database the command ["
                    + sql + "]", false, false);

            throw new LorratecDBException("LorratecSQL.storeDoc: Error in sending to the database the command ["
                    + sql + "]");
        }
        
        /* Mettre à jour dates derniere connexion utilisateurs */
        Date now = new Date();
        UserParam u = null;

        // Users given access get the current time as their last-document date.
        Enumeration<Integer> enumeration = usersI.elements();

        while(enumeration.hasMoreElements())
        {
            u = Users.getUserParams( enumeration.nextElement() );
            u.setLastDocDate(now);
        }

        @SuppressWarnings("unchecked")
        List<IStoreDocListener> listeners = null;
        // Listeners are copied under the list's lock and called outside it, so a slow listener
        // does not block registration.
        synchronized ( storeDocListeners )
        {
            listeners = (ArrayList<IStoreDocListener>)storeDocListeners.clone();
        }

        if ( listeners != null )
        {
            for ( IStoreDocListener listener : listeners )
            {
                // Each listener receives the stored document and the elI values created for it.
                listener.onDocStored(doc, createdElIs, this);
            }
        }

        /* /-------/ FIN DE LA TRANSACTION */
        //////////////////
        /* Audit the storage of the document */
        //////////////////
        try
        {
            String ping;
            try
            {
              // The local host address is used for both audit endpoints; Unknown when it cannot be
              // resolved.
              ping = InetAddress.getLocalHost().getHostAddress();
            }
            catch ( UnknownHostException e )
            {
              ping = "Unknown";
            }

            // The audit source is the first element's creator, else creatorTMA, else Unknown.
            final String docCreator = StringUtils.isNotEmpty(doc.getFirstElement().getCreator()) ? doc.getFirstElement().getCreator() : creatorTMA;

            AuditorBuilder auditorBuilder = AuditorBuilder.create()
                    .withServerSource(StringUtils.isNotEmpty(docCreator) ? docCreator : "Unknown", ping)
                    .withServerDestination(mTmsAddress, ping);

            // The first element is cast to ElMM for patient and study data; a non-ElMM ends in the
            // catch and is only logged.
            AuditorBuilderHelper.buildPatientStudyInformation( auditorBuilder, (ElMM)doc.getFirstElement() );

            auditorBuilder.withSerieInstance(StringUtils.trim(((ElMM)doc.getFirstElement()).getSeriesInstanceUID()), doc.getId(), doc.mUrl)
                          .withAuditSource(thisLorratecApplication.getName(), AuditSourceTypeEnum.APPLICATION_SERVER)
                          .withAuditorEventType( AuditorEventType.AUDIT_STORE_DOCUMENT );

            Auditor.audit(auditorBuilder);

        }
        catch ( Exception e )
        {
        	LOGGER.error("Impossible to audit the storage of the document", e);
        }

        // notify to be linked documents
        linkDoc( doc );


        try{
        	SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
        	if(extension!=null){
	        	extension.addDoc(doc);
	        }
	        
        }catch(Exception e){
        	LOGGER.error("Impossible to run SearchEngine extension", e);
        }

        LOGGER.info("StoreDoc ? " + doc.getId() + ", seriesIUID: "
                + doc.getFirstSeriesIUID() + ", studyIUID: " + doc.getFirstStudyIUID() +
                " ? " + totalBlobSize + " ? " + (new Date().getTime()-startTime));

        // Call index name generation
        final Patient patient = doc.getPatients().get(0);
        try
        {
        	// Mammo index names are computed for the first patient's documents that still lack
        	// one, when document.store.computeMammoIndexes is on, which is the default.
        	if ( patient!=null && StringUtils.isNotBlank( patient.getPrimaryIdentifierValue() ) )
            {
            	List<String> docIds = getAllMammoDocIdsWithoutIndexnameLinkedToPatient( patient.getPersonIdentifiers() );
            	if (CollectionUtils.isNotEmpty(docIds) &&
            			thisLorratecApplication.getBooleanProperty("document.store.computeMammoIndexes", true))
            	{
            		HistoryIndexNameBuilder.getInstance().build(docIds,this);
            	}
            }
        }
        catch ( Exception e )
        {
            LOGGER.error( "Problem while computing index name for history of patient " + patient.getName(), e  );
        }

    }


    /**
     * For each ElMM naming linked fathers, asks the default routing dm to link each father to it,
     * passing the patient name and primary id.
     */
    private void linkDoc( DocMM doc )
    {
        Vector<basicElHeader> elems = doc.getElementsVector();
        for( int i=0;i<elems.size();i++ )
        {
            basicElHeader bel = elems.elementAt(i);
            String fatherElId;
            if( bel instanceof ElMM )
            {
                ElMM elem = (ElMM)bel;
                if(elem.hasLinkedFathers())
                {
                    Vector<String> fathers = elem.getLinkedFatherIds();
                    for( int j=0;j<fathers.size(); j++ )
                    {
                        fatherElId = fathers.elementAt(j);
                        LinkElementsInfo info = new LinkElementsInfo(
                            fatherElId, elem.getId()
                            , elem.getPatient().getName(), elem.getPatient().getPrimaryIdentifierValue());
                        routingDm.getDefaultRoutingDm().linkElements( info, true );
                    }
                }
            }
        }
    }

    /**
     * Thrown when a report status change targets studies older than reportDaysLimit and the user
     * lacks the administrator role.
     */
    public static class DocumentTooOldException extends IllegalAccessException
    {
        public DocumentTooOldException( String msg )
        {
            super(msg);
        }
    }

    /**
     * Carries the stored and requested statuses of a refused report status change.
     */
    public static class IllegalReportStatusException extends IllegalAccessException
    {
        public int oldStatus;
        public int newStatus;
        public IllegalReportStatusException( String msg, int oldStatus, int newStatus )
        {
            super(msg);
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }
    }
	

	/**
	 * Merges a received copy of a document into the stored one. Every stored element must appear
	 * in the input; new recipients get access rows, element fields are updated for new documents,
	 * missing icons and DICOM ids are filled, and all commands run in one transaction. The
	 * returned status tells the caller what is missing or wrong.
	 */
	public ForwardStatus forward(DocMM inDm, boolean isNewDocument) throws LorratecDBException, NoDBconnectionException {
		ForwardStatus fs = new ForwardStatus();

		if (inDm == null) {
			fs.setDocNotFound(true);
			return fs;
		}
		
		if (inDm.getId() == null) {
			fs.setDocNotFound(true);
			return fs;
		}

		String sql = null;
		int element = 0; 
		int user = 0;      	// iterator for the document recipients loop
		int i = 0;
	    boolean found = false;
	    boolean noUrl = false;
	    ElUserAccess eua = null;
	    Vector<String> sqlCommands = new Vector<String>();
	    Hashtable<Integer, Integer> usersI = new Hashtable<Integer, Integer>();
	    String errorMessage = null;
	    boolean	isLocked = false;
		try {
			errorMessage = "Finding an existing version of the doc";
			// The stored version is read as admin with a strict id, so access rules do not hide
			// any element.
			DocMM existingDoc = getDocHeaders(inDm.getId(), UserIdentification.getAdminUserIdentification(), false,  true);					
			if (existingDoc == null) {
				fs.setDocNotFound(true);
				return fs;
			}
			
			// Each stored element must be present in the input by elId; the input element then
			// takes the stored elI, which later pairs it with its stored twin.
			for (basicElHeader existingEl : existingDoc.getElementsVector()) {
				if (inDm.getElement(existingEl.getId()) == null) {
					LOGGER.error("Attention: received document hasn't any element. Aborting forward.\nDocMM="+inDm);
					throw new LorratecDBException("No elements for incoming document " + inDm.getId());
				}
				inDm.getElement(existingEl.getId()).setI(existingEl.getI());

				// No url and no usable backup (empty, or containing R-O) flags missing images and
				// skips the file check.
				if (existingEl.getUrl() == null || existingEl.getUrl().trim().isEmpty()) {

					if (existingEl.getBackupURL() == null || existingEl.getBackupURL().trim().isEmpty()
							|| existingEl.getBackupURL().contains("R-O")) {
						noUrl = true;
						continue;
					}
				}
				// Even with locations recorded, images count as missing when neither file exists
				// in storage.
				if (!Storage.checkIfFileExists(existingEl.getUrl()) && !Storage.checkIfFileExists(existingEl.getBackupURL())) {
					noUrl = true;
				}		
			}

			if (LOGGER.isDebugEnabled()) {	
				LOGGER.debug("Forward("+inDm.getId()+"): current version of the document: noUrl = "+noUrl);
			}

			errorMessage = "starting elements loop";
			basicElHeader bel = null;
			StringBuilder newUsersTmAddress = new StringBuilder();
			for (element = 0; element < inDm.getNumberElements(); element++) {
				bel = inDm.getElementsVector().elementAt(element);
				if (bel instanceof IModality) {
					String inModality = ((IModality)bel).getModality();
					// Every incoming element is compared with the first stored element only.
					basicElHeader existingEl = existingDoc.getFirstElement();
					String existingModality = null;
					if (existingEl instanceof IModality) {
						existingModality = ((IModality)existingEl).getModality();
					}
					String inDate = null;
					String existingDate = null;
					if (bel instanceof ElMM) {
						inDate = CalendarUtilities.getStringFromDateCalendar(((ElMM)bel).getAcquisitionDate(), 0);
					}
					if (existingEl instanceof ElMM) {
						existingDate = CalendarUtilities.getStringFromDateCalendar(((ElMM)existingEl).getAcquisitionDate(), 0);
					}
					// Null on both sides counts as equal. A rejection needs both modality and date
					// to differ, e.g. CT against MR on the same day passes.
					boolean sameModality = (inModality==null && existingModality==null) || (inModality!=null && inModality!=null && inModality.equals(existingModality));
					boolean sameDate = (inDate==null && existingDate==null) || (inDate!=null && inDate!=null && inDate.equals(existingDate));
					if (!sameModality && !sameDate) {
						fs.setInternalError(true);
						// The counter starts at -1, so the first mismatch takes it to 0 and
						// alerts; mismatches 2 to 11 stay quiet, and from the 12th on each one
						// alerts.
						counterMaxEmergenciesExistingInDBWithAnotherModality++;
						// Emergency is written on the first occurrence and after the tenth
						if (counterMaxEmergenciesExistingInDBWithAnotherModality == 0 || counterMaxEmergenciesExistingInDBWithAnotherModality > 10) {
							String error = "Document existing in DB with another modality "
									+ "and date. Existing = [" + existingDoc + "], input document = [" + inDm + "]";
							if (WatchdogManager.getInstance().isEnabled()) {
								LOGGER.error(error);
								WatchdogManagerHelper.notifyTaskFailed(
										WatchdogManager.getInstance(),
										"document_forward", inDm.getId(), error);

							} else {
								System_Out_Display.addEmergency(error);
							}
						}
						// Nothing is written for this document when the check fails.
						return fs;
					}
				}
				basicElHeader existingEl;
				// Only elements paired with a stored twin by elI are merged; others are passed
				// over.
				if ((bel.getI() != 0) && 
					(existingEl = existingDoc.getElement (bel.getI())) != null) {

					Vector<String> recip = new Vector<String>();

					// Stored recipients are normalized and lowercased so the comparison below
					// ignores case and address form.
					if (existingEl.getRecipients() != null && 
						!existingEl.getRecipients().isEmpty()) {

						for (i = 0; i < existingEl.getRecipients().size(); i++) {
							eua = existingEl.getRecipients().get(i);

							if (eua.getUserTmAddress() != null) {
								recip.addElement(UserParam.normalizeUserLoginName(eua.getUserTmAddress(), getTmsAddress()).toLowerCase());
							}
						}
					} else {
						// A stored element without recipients raises an alert, but the merge
						// continues.
						String error = "LorratecSQL.Forward: missing recipients in the DB version of [" + bel + "]";
						if (WatchdogManager.getInstance().isEnabled()) {
							LOGGER.error(error);
							WatchdogManagerHelper.notifyTaskFailed(
									WatchdogManager.getInstance(),
									"document_forward", Integer.toString(bel.getI()), error);

						} else {
							System_Out_Display.addEmergency("FORWARD_" + bel.getI(), error);
						}
					}				

					// Getting recipients of the received document that are not recipients of the
					// existing document
					errorMessage = "Getting new users";
					// Incoming recipients not already present are kept once per normalized
					// address.
					Hashtable<String, ElUserAccess>	newUsers = new Hashtable<String, ElUserAccess>();
					// Lower case handling
					for (user = 0; user < bel.getRecipients().size(); user++) {
						String tmAddress = UserParam.normalizeUserLoginName(bel.getRecipients().get(user).getUserTmAddress(), getTmsAddress());
						found = recip.contains(UserParam.normalizeUserLoginName(tmAddress, getTmsAddress()).toLowerCase());

						if (!found) {
							found = false;

							if (!newUsers.containsKey(tmAddress)) {
								newUsers.put(tmAddress, bel.getRecipients().get(user));
							}
						}
					}

					// Sending new users access commands to the database
					Enumeration<ElUserAccess> enumUsers = newUsers.elements();
					boolean newUsersAvailable = false;
					String storeElUserAccess = "INSERT INTO ElUserAccess(elI,userI,state,ack,nbAccess,lastAccessDate) VALUES ";

					while (enumUsers.hasMoreElements()) {
						eua = enumUsers.nextElement();
						errorMessage = "User " + eua + ": checking validity";

						String address = eua.getUserTmAddress().trim();
						address = UserParam.normalizeUserLoginName(address, getTmsAddress());

						// An unknown recipient is looked up once more by its raw address, then
						// registered as a basic user so the access row gets a userI.
						int j = Users.getUserIFromTmAddress(address);
						if (j == 0) {
							UserParam checkUser = null;

							try {
								checkUser = Users.getUserParams(eua.getUserTmAddress());
							} catch (Exception e) {
								LOGGER.error("While checkUser = Users.getUserParams : "+e.getMessage(), e);
							}
							if (checkUser != null) {
								j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
							}

							if (j == 0) {
								// Registering this basic user in the database
								LorratecSqlHelper.addBasicUser(this, address, false);
								LOGGER.warn("Unknown recipient [" + address + "] for document ID [" + inDm.getId() + "] - name [" + inDm.getName() + "] : recipient added into the DB");
							}
						}

						eua.setUserTmAddress(address);
						
						if (newUsersTmAddress.length() != 0) {
							newUsersTmAddress.append(",");
						}
						newUsersTmAddress.append(address);

						errorMessage = "User " + eua + ": building SQL statement";
						if (newUsersAvailable) {
							storeElUserAccess += ",";
						}

						// Rows are appended to one multi-row insert, e.g. two users give VALUES
						// (12,5,0,0,0,null),(12,7,1,0,3,'...').
						storeElUserAccess += "(" + bel.getI();    // element's ID

						// Getting userI from tmAddress
						i = -1;

						if (eua.getUserTmAddress() != null) {
							i = Users.getUserIFromTmAddress(eua.getUserTmAddress());
							storeElUserAccess += "," + i;         // recipient's iD
						} else {
							storeElUserAccess += ",0";
						}

						storeElUserAccess += "," + eua.getState() + "," +   // state
										     eua.getAck() + "," +     	    // ack
											 eua.getNbAccess() +      	    // number of access
								         	 (eua.getLastAccessDate() != null ? 
								         			  ",'" + util_2.getStringFromCalendar(eua.getLastAccessDate(), 0) +
								               "'" : ",null");						      // date of the last access                                          

						storeElUserAccess += ")";
						newUsersAvailable = true;

						// Users given access are collected for the last-document date update; -1
						// means no address.
						if (i != -1) {
							usersI.put(i, i);
						}

						eua = null;   // releasing eua to the GC
					}

					if (newUsersAvailable) {
						VectorUtilities.addElementUnique(sqlCommands, storeElUserAccess);   	
					}


					// Changing element's path in the database
					if (isNewDocument) {										
						// For new documents archiving is requested when the stored copy is not
						// archived but the incoming one is marked to be, and the full element
						// update is queued.
						if("[NARCH]".equals(existingEl.getArchivingStatus()) && "[TBARC]".equals(bel.getArchivingStatus())) {								
							fs.setNeedToBeArchived(true);
						}
						buildCommandToUpdateDocument(sqlCommands, bel, existingEl);
					}

					
					//update iconUrl if necessary
					if (bel instanceof IIconProvider && existingEl instanceof IIconProvider) {
	
						    // A stored element without an icon takes the incoming icon, which is
						    // stored and its url queued; failures are only logged.
						    if (((IIconProvider)existingEl).getIconUrl() == null || ((IIconProvider)existingEl).getIconUrl().isEmpty()) {
	
								try {
									
									((IIconProvider)existingEl).setIcon(((IIconProvider)bel).getIcon());
									
									Storage.getInstance().storeIcon(existingEl);
									
									if(((IIconProvider)existingEl).getIconUrl() != null){
										sqlCommands.addElement("UPDATE MMel SET iconUrl=" + util_2.Quote(((IIconProvider)existingEl).getIconUrl()) + 
										" WHERE elI=" + existingEl.getI() + ";");
									}
	
								}catch(Throwable e){
									LOGGER.error(e.getMessage(), e);
		
								}
						}
					}
					
					// DICOM instance rows are queued only if the element has none stored yet.
					if (bel instanceof ElMM) {
						storeDicomUidList(((ElMM) bel).getDicomUidList(), "" + bel.getI(), sqlCommands);
					}

				}
			}	

			// The document's modification date is bumped only when some change was queued.
			if (!sqlCommands.isEmpty()) {
				// Setting the lastModifDate field
				sqlCommands.addElement("UPDATE MMdoc SET lastModifDate='" + 
						              util_2.getStringFromCalendar(Calendar.getInstance(), 0) + 
						              "' WHERE docID=" + util_2.Quote(inDm.getId()) );
			}
			sql = null;
			
			try {
				startTransaction();
				for (i = 0; i < sqlCommands.size(); i++) {
					sql = sqlCommands.elementAt(i);
					errorMessage = "executing SQL statement [" + sql + "]";
					// A failure whose text contains duplicate is alerted and skipped, so the
					// transaction continues; any other failure rolls everything back.
					try {
						executeUpdate(sql);
					} catch (Throwable t) {
						if (t.toString().contains("duplicate")) {
							String error = "Duplicate in Forward";
							if (WatchdogManager.getInstance().isEnabled()) {
								LOGGER.error(error, t);
								WatchdogManagerHelper.notifyTaskFailed(
										WatchdogManager.getInstance(),
										"document_forward", null, error,t);

							} else {
								System_Out_Display.addEmergency(t, error);
							}
						} else {
							throw t;
						}
					}
				}
				commitTransaction();
			} catch (Throwable t) {
				rollbackTransaction();
				throw t;
			}
			Date now = new Date();
			// Getting users with changed recipients
			errorMessage = "Updating lastDocDate for users";
			UserParam     u = null;  
			Enumeration<Integer> enumeration = usersI.elements();

			// Last-document dates are bumped only after a successful commit.
			while (enumeration.hasMoreElements()) {
				u = Users.getUserParams(enumeration.nextElement().intValue());
				if (u != null) {
					u.setLastDocDate(now);
				}	
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("FORWARD of [" + inDm.getId() + "] done for new users [" + newUsersTmAddress.toString() + "]" +
						     (noUrl ? " Missing images will be transferred" : ""));
			}	
		} catch (NoDBconnectionException e) {
			LOGGER.error("Forward : "+errorMessage, e);
			throw e;

		} catch (Throwable e) {
			// Other errors are logged with the step recorded in errorMessage and reported through
			// SQLerror.
			LOGGER.error("Forward : "+errorMessage, e);
			// SQL DB error
			SQLerror(e, "LorratecSQL.forward: Error in sending to the database the command [" + sql + "]", true, false);
		} finally {
			try {
				if (isLocked) {
					unlockLorratecSQL("LorratecSQL.forward");
				}
			} catch (Throwable t) {
				LOGGER.error("Forward: exception during unlocking", t);
			}
		}
		
		if (noUrl) {		
			fs.setNoUrl(true);
			return fs;				
		}

		return fs;
	}
	
	
	////////////////////////////////////////////////
	// LORRATEC ADMINISTRATION 
	////////////////////////////////////////////////
		
	
	////////////////////////////////////////////////
	// User's database management
	////////////////////////////////////////////////
	
	/*
	 * (non-Javadoc)
	 * @see lorratec.db.LorratecDatabaseStoreInterface#getTmsAddress()
	 */
	@Override
	public String getTmsAddress() {
		return mTmsAddress;
	}
	
	
	 /** 
     * Modification of the address and name of a user
     * 
     * 
     * @param      user               UserParam associated to the user to be modified
     * @exception  LorratecDBException Lorratec database-related error
     * @exception  NoDBconnectionException a java.sql.SQLException has been raised
     */
    public void modifyUserAddressAndName(UserParam user, UserInstance connectedUser) throws LorratecDBException, NoDBconnectionException {
    	// Writes a user's new name and address, logs the change for the connected web admin, then
    	// reloads Users so address lookups see the new values. A null user, name or address is
    	// refused.
    	if (user == null) {
    		throw new LorratecDBException("LorratecSQL.addUser: invalid user [" + user + "]");
    	}
    	
    	String oldName = user.getName();
    	String oldAddress = user.getTmAddress();
    	if(oldName==null || oldAddress==null) {
    		throw new LorratecDBException("LorratecSQL.addUser: invalid user [" + user + "]");
    	}

   		// A user without a reference server is assigned this one on the object; the UPDATE below
   		// writes only name and address.
   		if (user.getReferenceTms() == null) {
   			user.setReferenceTms(mTmsAddress);
   		}
   		
   		try {
	    	 String sql = "UPDATE User SET name=" + util_2.Quote(user.getName()) + ", tmAddress=" + 
	    	              util_2.Quote(user.getTmAddress()) + " WHERE userI=" + user.getUserI();
	    	 executeUpdate(sql);
	    } 
    	catch (NoDBconnectionException e) {
    		throw new NoDBconnectionException("LorratecSQL.addUser : " + e.getMessage(), e);
    	}
    	catch (Exception e) {
    		LOGGER.error(e.getMessage(), e);
    		throw new LorratecDBException("LorratecSQL.addUser: Error in adding the user to the database ");
    	}
	
		
		if(connectedUser!=null) {
		   	 try {
				addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),null, "WebAdmin", -1, null, "", "Modify User Param : name [" + oldName + "->" + user.getName() + "] and address [" + oldAddress + "->" + user.getTmAddress() + "]");
		   	 } catch (SQLException | NoDBconnectionException e) {
	  			LOGGER.error("Add access log error",e);
		   	 }
		}
		
   		// Users re-initialization
   		Users.initialize(null, true);	
    }
       
    
    
    /** 
     * Removing an user from the database
     * 
     * 
     * @param      user               User (tms address) to be removed
     * @exception  LorratecDBException Lorratec database-related error
     * @exception  NoDBconnectionException a java.sql.SQLException has been raised
     */
    public void removeUser(String user, UserInstance connectedUser) throws LorratecDBException, NoDBconnectionException {
    	// Deletes a user found by normalized address, refusing unknown addresses, then logs the
    	// action for the connected web admin and reloads Users.
    	String sql = null; 
    	int    userI = 0;
    	
    	if (user == null) {
    		throw new LorratecDBException("LorratecSQL.removeUser: invalid user [" + user + "]");
    	}
    	
    	user = UserParam.normalizeUserLoginName(user, getTmsAddress());
    	userI = Users.getUserIFromTmAddress(user);
    	if (userI == 0) {
    		throw new LorratecDBException("LorratecSQL.removeUser: invalid user [" + user + "]");
    	}

    	try {
    		sql = "DELETE FROM User WHERE userI=" + userI + ";";
    		executeUpdate(sql);
    	} catch (NoDBconnectionException e) {
    		throw new NoDBconnectionException("LorratecSQL.removeUser : " + e.getMessage(), e);
    	}
    	catch (Exception e) {
    		SQLerror(e, "LorratecSQL.removeUser: Error in removing the user from the database at SQL command [" +
    				 sql + "]", true); 
    	}
    			
    	if(connectedUser!=null) {
		   	 try {
				addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),null, "WebAdmin", -1, null, "", "Delete User Param [" + userI + "]");
		   	 } catch (SQLException | NoDBconnectionException e) {
	  			LOGGER.error("Add access log error",e);
		   	 }
		}
    	
    	
    	// Users re-initialization
   		Users.initialize(null, true);	
    }
    
	
	
	
	
	
	/**
	 * Deletion of the patient from the database , only if no any reference of document/measure...
	 * @param patient Patient to be deleted 			
	 * @exception  LorratecDBException Lorratec database-related error
	 * @exception  NoDBconnectionException a java.sql.SQLException has been raised
	 */
	public boolean deletePatientInDB(Patient patient) throws LorratecDBException, NoDBconnectionException {
		// Deletes a patient only when no element and no measure tracker refers to it. Returns
		// false for those cases or for a null or unsaved patient, and true after deletion and an
		// audit attempt.
		if((patient==null) || (patient.getPatientI()<=0)) 	{
			 LOGGER.error("Cannot delete a null patient");
			 return false;
		}
		
		// Compter le nombre d'enregistrements
		try {
			ResultSet rs = executeQuery("SELECT count(*) AS rowCount FROM MMel WHERE patientI=" + patient.getPatientI() + ";");
			int rowCount = 0;
			while(rs.next()){
		         rowCount = rs.getInt("rowCount");
			}
			
			if(rowCount>0){
				LOGGER.warn("Cannot delete patient {}, there are {} associated documents",patient,rowCount);
				return false;
			}		
			
			// Compter le nombre d'enregistrements
			rs = executeQuery("SELECT count(*) AS rowCount FROM MeasureTracker WHERE patientI=" + patient.getPatientI() + ";");
			rowCount = 0;
			while(rs.next()){
		         rowCount = rs.getInt("rowCount");
			}
			
			if(rowCount>0){
				LOGGER.warn("Cannot delete patient {}, there are associated measures",patient);
				return false;
			}
			
			deletePatient(patient);
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Patient {} has been deleted from database",patient);
			}
			
		} catch (SQLException e1) {
			throw new LorratecDBException(e1);
		}
		try {
			
			//Audit
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder().withPatientInformation(
					patient.getPrimaryIdentifierValue(),
					patient.getName(),
					patient.getIdentifiersForAudit())
					.withAuditorEventType(AuditorEventType.AUDIT_DELETE_PATIENT);
			Auditor.audit(auditorBuilder);
		}catch(Exception e){
			LOGGER.error("Impossible to construct the audit element",e);			
		}
		return true;
	}
	
	@Override
	public void updatePatient(Patient pat, Patient oldPatient) throws LorratecDBException, NoDBconnectionException {
		// After the base update, document dates are bumped, the primary identifier is updated in
		// its own transaction when the old patient is known, then the identifier rows follow.
		super.updatePatient(pat, oldPatient);
		try {
			// Setting the lastModifDate field
			updatePatientLastModifDate(pat);
			
			if (oldPatient != null) {
				startTransaction();
				try {
					// 1 - update MMpatient record if needed
					updatePrimaryIdentifier(pat, oldPatient, pat.getPatientI());
					commitTransaction();
				} catch (Throwable t) {
					rollbackTransactionNoThrow();
					throw t;
				}
			}
			// 2 - update PersonIdentifier records if needed
			updatePersonIdentifiers(pat.getPersonIdentifiers(), pat.getPatientI());
			
		} 
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);

		} catch (Throwable te) {
			throw new LorratecDBException("LorratecSQL.updatePatient: sql error", te);
		}  
	}

    // VIP STATUS
    public void updatePatientVipStatus(Patient pat, boolean newVipStatus) throws LorratecDBException, NoDBconnectionException {
        // Sets the VIP flag. With both name and primary id, rows are matched on name, id value and
        // the local issuer; otherwise on the patientI found by the helper. Document dates of that
        // patientI are bumped and, if it has elements, every user's last-document date.
        if (pat == null) return;
        int patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, pat);
        String sql = null;
        try {
            sql = "UPDATE Patient LEFT JOIN PersonIdentifier USING (patientI) SET ";
            sql += "vipStatus=" + (newVipStatus ? "1" : "0");
            if ((pat.getPrimaryIdentifierValue() != null) && (pat.getName() != null)) {
                sql = sql + " WHERE name=" + util_2.Quote(pat.getName()) + " AND value = " + util_2.Quote(pat.getPrimaryIdentifierValue()) + " AND issuerOid=" + util_2.Quote(IssuerManager.getInstance().getLocal().oid) + ";";
            } else {
                sql = sql + " WHERE patientI=" + patientI + ";";
            }
            executeUpdate(sql);

            String listOfDocI = "";
            String listOfElI = "";

            ResultSet rs = executeQuery("SELECT docI,MMel.elI FROM joinDocEl, MMel WHERE joinDocEl.elI=MMel.elI AND patientI=" + patientI + ";");
            while (rs.next()) {
                listOfDocI += rs.getInt("docI") + ",";
                listOfElI += rs.getInt("elI") + ",";
            }

            // A length above 1 means at least one id with its comma, e.g. 12, gives IN (12).
            if (listOfDocI.length() > 1) {
                executeUpdate("UPDATE MMdoc SET lastModifDate=NOW() WHERE docI in (" + listOfDocI.substring(0, listOfDocI.length() - 1) + ");");
            }

            try {
                Calendar date = Calendar.getInstance();
                LOGGER.info(util_2.getStringFromCalendar(date, 1) + " - [" + pat.getName() + "] [vip status set to " + newVipStatus + "]");
            } catch (Throwable t) {
                LOGGER.error("Error while logging report status", t);
            }


            if ((listOfElI != null) && (listOfElI.length() > 1)) {
                Date now = Calendar.getInstance().getTime();
                // All users, not only those with access, get the new date.
                for (UserParam param : Users.getUsersParams())
                    param.setLastDocDate(now);
            }

            if (pat != null) {
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder().
                            withPatientInformation(pat.getPrimaryIdentifierValue(), pat.getName(), "Modification of the Vip status to : " + newVipStatus)
                            .withAuditorEventType(AuditorEventType.AUDIT_VIP_PATIENT);
                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]");
        }

    }


    /**
     * A non-positive patientI returns null; otherwise every elI of the patient, possibly none.
     */
    public Vector<Integer> getElIFromPatientI(int patientI) throws LorratecDBException, NoDBconnectionException {
        if (patientI <= 0) return null;
        String sql = null;
        ResultSet rs = null;
        Vector<Integer> result = new Vector<Integer>();
        try {
            sql = "SELECT elI FROM MMEL WHERE patientI=" + patientI + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.addElement(rs.getInt("elI"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getElIFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }

    @Override
    public Map<String, Integer> getElIsOfElIds(List<String> elIds) throws LorratecDBException, NoDBconnectionException {
        // Maps each found elId to its elI; ids not found are absent. An empty input queries IN
        // ('') and returns an empty map.
        Map<String, Integer> returnValues = new HashMap<>();
        String sql = null;
        ResultSet rs = null;
        try {
            List<String> quotedElIds = new ArrayList<String>();
            for (String elId : elIds) {
                quotedElIds.add(util_2.Quote(elId));
            }
            sql = "SELECT elI, elId FROM MMEL WHERE elId in (" + (quotedElIds.isEmpty() ? "''" : StringUtilities.concatenateStrings(quotedElIds, ",")) + ");";
            rs = executeQuery(sql);
            while (rs.next()) {
                int elI = rs.getInt("elI");
                String elId = rs.getString("elId");
                returnValues.put(elId, elI);
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getElIsOfElIds : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getElIsOfElIds: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.getElIsOfElIds: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return returnValues;
    }

    /**
     * Document ids holding elements of the patient; a document with several such elements is
     * listed once per element.
     */
    public List<String> getDocIdsFromPatientI(int patientI) throws LorratecDBException, NoDBconnectionException {
        if (patientI <= 0) return null;
        String sql = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            sql = "SELECT docId FROM MMDoc, joinDocEl, MMel WHERE joindocel.docI=MMdoc.docI and joindocel.eli=mmel.eli AND patientI=" + patientI + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.add(rs.getString("docId"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getDocIsFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.getDocIsFromPatientI: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }


    /**
     * Same join keyed on the exam index, one entry per matching element.
     */
    public List<String> getDocIdsFromExamIndex(String examIndex) throws LorratecDBException, NoDBconnectionException {
        String sql = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            sql = "SELECT docId FROM MMDoc, joinDocEl, MMel WHERE joindocel.docI=MMdoc.docI and joindocel.eli=mmel.eli AND mmel.examIndex=" + util_2.Quote(examIndex) + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.add(rs.getString("docId"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException(e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }


    /**
     * Read the counter tables, and if the high value set in the counter tables is wrong, set it above the highest stored value
     */
    void updateNextCounters() throws Exception {
        // Repairs InternalCounter under table locks, checking each counter against the largest id
        // in its tables. Each counter has its own try, so one failing step does not stop the
        // others, and the tables are unlocked in finally.
        String sql = null;
        try {
            lockLorratecSQL("LOCK TABLES InternalCounter WRITE, MMdoc WRITE, MMel WRITE, JoinDocEl WRITE, ElUserAccess WRITE, Patient WRITE, User WRITE, Entity WRITE, Labels WRITE;", "LorratecSQL.updateNextCounters");
            try {
                sql = "SELECT MAX(docI) FROM MMdoc;";
                ResultSet rs = executeQuery(sql);
                int maxDocI = 0;
                if (rs.next())
                    maxDocI = rs.getInt(1);

                sql = "SELECT MAX(docI) FROM JoinDocEl;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxDocI))
                    maxDocI = rs.getInt(1);

                // nextDocI becomes one above the largest docI in MMdoc or JoinDocEl, e.g. 41 gives
                // 42.
                if (maxDocI > 0) {
                    sql = "UPDATE InternalCounter SET nextDocI=" + (maxDocI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }

            try {
                sql = "SELECT MAX(elI) FROM MMel;";
                ResultSet rs = executeQuery(sql);
                int maxElI = 0;
                if (rs.next())
                    maxElI = rs.getInt(1);

                sql = "SELECT MAX(elI) FROM JoinDocEl;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxElI))
                    maxElI = rs.getInt(1);

                sql = "SELECT MAX(elI) FROM ElUserAccess;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxElI))
                    maxElI = rs.getInt(1);

                if (maxElI > 0) {
                    sql = "UPDATE InternalCounter SET nextElI=" + (maxElI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }

            try {
                String serverIdentifierForDocId = DocMMHelper.getServerIdentifierForDocId(thisLorratecApplication.getProperties("lorratecName"));
                // Takes the number after the server identifier and one separator, e.g. srv.57 with
                // identifier srv: position 1 plus length 3 plus 1 starts the substring at 5,
                // giving 57.
                sql = "select MAX(CAST(SUBSTRING(docid, LOCATE('" + serverIdentifierForDocId + "',docid)+length('" + serverIdentifierForDocId + "')+1) AS SIGNED)) AS nextDocID FROM mmdoc WHERE docid LIKE '%" + serverIdentifierForDocId + "%';";
                ResultSet rs = executeQuery(sql);
                int maxDocId = 0;
                if (rs.next())
                    maxDocId = rs.getInt(1);
                sql = "SELECT nextDocId FROM InternalCounter;";
                rs = executeQuery(sql);
                if (rs.next()) {
                    // The doc id counter is only raised, with an alert pointing to a possible bad
                    // reinstall.
                    if (rs.getInt(1) < maxDocId) {
                        String error = "InternalCounter.nextDocId value (" + rs.getInt(1) + ") < a current docId stored in the table (" + maxDocId + ") for generating server [" + serverIdentifierForDocId + "]. Has the server been wrongly reinstalled ????";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "update-counter", error);
                        } else {
                            System_Out_Display.addEmergency(error);
                        }
                        sql = "UPDATE InternalCounter SET nextDocId=" + (maxDocId + 1);
                        executeUpdate(sql);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                sql = "SELECT MAX(patientI) FROM Patient;";
                ResultSet rs = executeQuery(sql);
                // nextPatientI is written as the maximum plus one whatever its current value; an
                // empty table gives MAX null, read as 0, so 1.
                int i = 0;
                if (rs.next())
                    i = rs.getInt(1) + 1;
                if (i > 0) {
                    sql = "UPDATE InternalCounter SET nextPatientI=" + i;
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                sql = "SELECT MAX(userI) FROM User;";
                ResultSet rs = executeQuery(sql);
                int maxUserI = 0;
                if (rs.next()) maxUserI = rs.getInt(1);

                sql = "SELECT MAX(userI) FROM ElUserAccess;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxUserI))
                    maxUserI = rs.getInt(1);

                if (maxUserI > 0) {
                    sql = "UPDATE InternalCounter SET nextUserI=" + (maxUserI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.toString());
            }
            try {
                sql = "SELECT MAX(entityI) FROM Entity;";
                ResultSet rs = executeQuery(sql);
                int i = 0;
                // The entity counter follows the same rule as the patient counter.
                if (rs.next()) i = rs.getInt(1) + 1;
                if (i > 0) {
                    sql = "UPDATE InternalCounter SET nextEntityI=" + i;
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                String serverIdentifierForDocId = DocMMHelper.getServerIdentifierForDocId(thisLorratecApplication.getProperties("lorratecName"));
                // Label ids are checked like doc ids, with an unsigned cast.
                sql = "select MAX(CAST(SUBSTRING(labelId, LOCATE('" + serverIdentifierForDocId + "',labelId)+length('" + serverIdentifierForDocId + "')+1) AS UNSIGNED)) AS nextlabelId FROM labels WHERE labelId LIKE '%" + serverIdentifierForDocId + "%';";
                ResultSet rs = executeQuery(sql);
                int maxLabelId = 0;
                if (rs.next())
                    maxLabelId = rs.getInt(1);

                sql = "SELECT nextLabelId FROM InternalCounter;";
                rs = executeQuery(sql);
                if (rs.next()) {
                    if (rs.getInt(1) < maxLabelId) {
                        String error = "InternalCounter.nextLabelId value (" + rs.getInt(1) + ") < a current labelId stored in the table (" + maxLabelId + ") for generating server [" + serverIdentifierForDocId + "]. Has the server been wrongly reinstalled ????";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "update-counter", error);
                        } else {
                            System_Out_Display.addEmergency(error);
                        }
                        sql = "UPDATE InternalCounter SET nextLabelId=" + (maxLabelId + 1);
                        executeUpdate(sql);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
        } finally {
            try {
                unlockLorratecSQL("LorratecSQL.updateNextCounters");
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Returns flat pairs of elId then iconUrl for every element of the given documents, querying
     * 500 ids at a time; null for a null list.
     */
    public Vector<String> getIconUrls(Vector<String> docId) throws LorratecDBException, NoDBconnectionException {
        if (docId == null) return null;
        int MAX_NB_ITEMS = 500;
        Vector<String> resp = new Vector<String>();
        for (int pos = 0; pos < docId.size(); pos = pos + MAX_NB_ITEMS) {
            String sql = "SELECT elId, iconUrl FROM MMdoc, JoinDocEl, MMel WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI=MMel.elI AND docId IN (";
            for (int i = pos; i < Math.min(docId.size(), pos + MAX_NB_ITEMS); i++) {
                if (i > pos)
                    sql = sql + ",";
                sql = sql + util_2.Quote(docId.elementAt(i));
            }
            sql = sql + ");";
            try {
                ResultSet rs = executeQuery(sql);
                while (rs.next()) {
                    resp.addElement(rs.getString("elId"));
                    resp.addElement(rs.getString("iconUrl"));
                }
            } catch (NoDBconnectionException e) {
                throw new NoDBconnectionException("LorratecSQL.getDocIDList: " + e.getMessage(), e);
            } catch (SQLException e) {
                SQLerror(e, "LorratecSQL.getDocIDList:Unable to execute the SQL request [" + sql + "]", true);
            }
        }

        return resp;
    }

    /**
     * Get the icon byte array from the db
     *
     * @param dm The document to icon to set
     * @return true if we the icon is set
     */
    public boolean getIcons(DocMM dm) {
        // Loads icon bytes from storage for each element of dm that provides icons; true when at
        // least one icon was set. Failures are logged and give false or a partial result.
        boolean iconAdded = false;

        // Get the real byte array icons
        Vector<String> urls = null;
        try {
            urls = getIconUrls(VectorUtilities.newVector(dm.getId()));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (urls != null) {
            try {
                // urls holds pairs of (elId, iconUrl)
                for (int i = 0; i + 1 < urls.size(); i = i + 2) {
                    String elId = urls.elementAt(i);
                    basicElHeader thisEm = dm.getElement(elId);
                    if ((thisEm != null) && (thisEm instanceof IIconProvider)) {
                        String iconUrl = urls.elementAt(i + 1);
                        byte[] icon = Storage.getIcon(iconUrl);
                        if (icon != null) {
                            ((IIconProvider) thisEm).setIcon(icon);
                            iconAdded = true;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("lorratecSql.getIcons : Error " + e.getMessage(), e);
            }

        }

        return iconAdded;
    }

    /**
     * Helper running an update command on the given instance
     *
     * @param lorratecSQL
     * @param SQLcommand self explainer
     * @throws Exception
     */
    public static void executeUpdate(LorratecSQL lorratecSQL, String SQLcommand) throws Exception {
        lorratecSQL.executeUpdate(SQLcommand);
    }

    /**
     * Refuses changes on studies acquired more than reportDaysLimit days ago unless the user holds
     * the report status administrator role. A negative limit disables the rule; a missing or bad
     * property is logged and lets the change through. Example: limit 30 and acquisition 40 days
     * ago needs the role.
     */
    public void checkIfReportStatusUpdatable(UpdateReportStatusInfo info) throws DocumentTooOldException {
        boolean ok = true;
        try {
            int reportDaysLimit = thisLorratecApplication.getIntProperty("reportDaysLimit");
            Calendar limitDate = Calendar.getInstance();
            limitDate.add(Calendar.DAY_OF_MONTH, -reportDaysLimit);
            if ((reportDaysLimit >= 0) && (info.getAcqDate() != null) && info.getAcqDate().before(limitDate)) {
                LOGGER.info("ReportStatusChanged: acquisition date is older than the limit");
                boolean userIsAdmin = false;
                try {
                    userIsAdmin = hasUserAdminRole(info.getUserIdentification(), UserRole.PredefinedRole.ReportStatusAdministrator);
                } catch (Throwable tt) {
                    LOGGER.warn("Impossible to determine if [" + info.getUserIdentification() + "] is admin. Assuming no admin rights", tt);
                }
                if (!userIsAdmin) {
                    LOGGER.info("ReportStatusChanged: user is not allowed to update the report status");
                    ok = false;
                } else {
                    LOGGER.info("ReportStatusChanged: admintrator changes the report status");
                }
            }
        } catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (!ok) {
            throw new DocumentTooOldException("Studies are too old, only the administrator can modify the report status");
        }
    }

  /**
   * This method can be used to update the report status.
   *
   * @param updateReportStatusInfo Information about the study
   * @param updateIfNotNullOnly    report date and doctor are only written when they are given
   * @return number of updated rows
   * @throws NoDBconnectionException
   * @throws IllegalReportStatusException The current user tries to make an incorrect modification. Only Admin can rollback some report status.
   * @throws DocumentTooOldException      This method cannot be applied on document whose the modification date is too old
   * @throws LorratecDBException
   */

  public int updateReportStatus(UpdateReportStatusInfo updateReportStatusInfo, boolean updateIfNotNullOnly) throws NoDBconnectionException, IllegalReportStatusException, DocumentTooOldException, LorratecDBException {
    // Applies a report status to every element matching the study. It finds the highest stored
    // status and latest report date, checks downgrade and age rules, then writes status, comment,
    // date, doctor, performing physician and pathology in one update. No match parks the request
    // in tempUpdateReportStatus and returns 0.
    String patientName = updateReportStatusInfo.getPatientName();
    String patientId = updateReportStatusInfo.getPatientId();
    String examIndex = updateReportStatusInfo.getExamIndex();
    Calendar acqDate = updateReportStatusInfo.getAcqDate();
    String studyInstanceUid = updateReportStatusInfo.getStudyInstanceUid();
    UserIdentification userIdentification = updateReportStatusInfo.getUserIdentification();
    int status = updateReportStatusInfo.getStatus();
    ReportDoctor doctor = updateReportStatusInfo.getDoctor();
    PathologyInformation pathology = updateReportStatusInfo.getPathology();
    String comment = updateReportStatusInfo.getComment();
    Calendar reportDate = updateReportStatusInfo.getReportDate();

    String SQLcommand = null;
    try {
      userIdentification = userIdentification.getNormalized(getTmsAddress());
      checkIfReportStatusUpdatable(updateReportStatusInfo);
      String select = StudyIdentifierDAO.generateSqlSelectForUpdateReportStatus(updateReportStatusInfo);
      ResultSet rs = executeQuery(select);
      int modifiedRows = -1;
      int count = 0;
      StringBuilder elIs = new StringBuilder("");
      List<Integer> listOfElIs = new ArrayList<>();
      StringBuilder docIds = new StringBuilder("");
      int maxStatus = -1;
      long maxReportDate = -1;
      while (rs.next()) {
        count++;

        int eli = rs.getInt("elI");
        if (elIs.length() != 0) {
          elIs.append(",");
        }
        elIs.append(eli);

        listOfElIs.add(eli);

        int doci = rs.getInt("docI");
        if (docIds.length() != 0) {
          docIds.append(",");
        }
        docIds.append(doci);
        // The highest stored status is the reference for the rules below, e.g. elements at 3 and 5
        // give 5.
        maxStatus = Math.max(maxStatus, rs.getInt("reportStatus"));
        String date = rs.getString("reportDate");
        if (date != null && !date.isEmpty() && util_2.getCalendarFromString(date, 1) != null) {
          maxReportDate = Math.max(maxReportDate, util_2.getCalendarFromString(date, 1).getTime().getTime());
        }
      }
      if (count == 0) {
        LOGGER.info("No document found. Report status is not updated");
        storeInReportStatusTempTable(updateReportStatusInfo);
        return 0;
      }


      // Lowering a status from 4 or 5 needs the administrator role, e.g. 5 to 3 is refused for
      // other users while 3 to 1 is allowed.
      if (maxStatus == 4 && status < 4 || maxStatus == 5 && status < 5) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Trying to change status from " + maxStatus + " to " + status);
        }
        if (hasUserAdminRole(userIdentification, UserRole.PredefinedRole.ReportStatusAdministrator)) {
          LOGGER.info("ReportStatusChanged: administrator can change the report status");
        } else { //user is not allowed to change the report status. Only administrators can do a rollback
          LOGGER.info("ReportStatusChanged: user is not allowed to change the report status");
          throw new IllegalReportStatusException("Status of document cannot be changed from " + maxStatus + " to " + status, maxStatus, status);
        }
      }
      if (maxStatus == 4 && status == 4) {
        // Re-saving a status 4 report is refused to non-admins once the latest report date is
        // older than the configured duration, e.g. a one-day limit and a report two days old.
        if (maxReportModifDuration != null && maxReportModifDuration > 0 && maxReportDate > 0 && Calendar.getInstance().getTime().getTime() - maxReportDate > maxReportModifDuration) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying to change status from " + maxStatus + " to " + status);
          }
          if (hasUserAdminRole(userIdentification, UserRole.PredefinedRole.ReportStatusAdministrator)) {
            LOGGER.info("ReportStatusChanged: administrator can change the report status");
          } else { //user is not allowed to change the report status. Only administrators can do a rollback
            LOGGER.info("ReportStatusChanged: user is not allowed to change the report status");
            throw new IllegalReportStatusException("Status of document cannot be changed from " + maxStatus + " to " + status, maxStatus, status);
          }
        }
      }

      if (maxStatus >= 4 && maxStatus > status) {
        LOGGER.info("Report status downgrade from " + maxStatus + " to " + status + " : [" + updateReportStatusInfo.toString() + "]");
      }

      String performingName = computePerformingPhysicianFromReportDoctor(doctor);

      //building the command and update the parent
      SQLcommand = "UPDATE MMel SET reportStatus=" + status;
      //repComI : ReportComment
      if (comment != null) {
        // The comment text lives in MM_ReportComment and is referenced by index; a negative index
        // leaves the column unchanged.
        int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ReportComment", "repComI", "reportComment", comment == null ? "" : comment);
        if (repComI >= 0) {
          SQLcommand += ", repComI=" + repComI;
        }
      }
      // ReportDate set to NULL and reportDoctor emptied when the status is 1
      if (status == 1) {
        SQLcommand += ", reportDate= NULL, reportDoctor=''";
      } else {
        // With updateIfNotNullOnly only given values are written; otherwise the date defaults to
        // now and the doctor to empty.
        if (updateIfNotNullOnly) {
          if (reportDate != null) {
            SQLcommand += ", reportDate=" + util_2.Quote(util_2.getStringFromCalendar(reportDate, 1));
          }
          if (doctor != null && doctor.getName() != null) {
            SQLcommand += ", reportDoctor=" + util_2.Quote(doctor.getName());
          }
        } else {
          SQLcommand += ", reportDate=" + util_2.Quote(util_2.getStringFromCalendar(reportDate == null ? Calendar.getInstance() : reportDate, 1)) + ", reportDoctor=" + util_2.Quote(doctor != null && doctor.getName() != null ? doctor.getName() : "");
        }
      }
      //perfPhysI: Performing physician
      if (!performingName.isEmpty() && updateReportStatusInfo.mustPerformingBeUpdated()) {
        // The performing physician is set from the report doctor only when the request asks for
        // it.
        int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", performingName);
        if (perfPhysI >= 0) {
          SQLcommand += ", perfPhysI=" + perfPhysI;
        }
      }

      if (pathology != null) {
        SQLcommand += ", pathology=" + util_2.Quote(pathology.getUniqueId());
      }
      SQLcommand += " WHERE elI IN (" + elIs.toString() + ");";

      try {
        // The search engine is updated before the database; its failures are logged and the
        // database update still runs.
        SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
        if (searchEngineExtension != null) {
          searchEngineExtension.updateReportStatus(listOfElIs, status, doctor != null && doctor.getName() != null ? doctor.getName() : "", comment, pathology == null ? "" : pathology.getUniqueId(), reportDate == null ? Calendar.getInstance() : reportDate);
        }
      } catch (Exception e) {
        LOGGER.error("Impossible to update the report status in the SearchEngine", e);
      }

      modifiedRows = executeUpdate(SQLcommand);
      LOGGER.info("ReportStatusChange: Number of modified rows:" + modifiedRows);
      //update the last modification date of the documents
      SQLcommand = "UPDATE MMdoc SET lastModifDate=NOW() WHERE docI IN ( " + docIds.toString() + " )";
      executeUpdate(SQLcommand);
      try {
        if (REPORT_STATUS_LOGGER.isDebugEnabled()) {
          REPORT_STATUS_LOGGER.debug(" [" + patientName + "] [" + patientId + "] examIndex [" + examIndex + "] acqDate [" + util_2.getStringFromDateCalendar(acqDate, 1) + "] stInstId[" + studyInstanceUid + "] reportStatus [" + status + "] doctor [" + doctor + "] + comment [" + comment + "] oldStatus [" + maxStatus + "] pathology [" + pathology + "] elI [" + elIs.toString() + "]");
        } else {
          REPORT_STATUS_LOGGER.info("Report of exam {} (IUId:{}) for patient Id {} is updated from {} to {} by {} - Comment length:{}", examIndex, studyInstanceUid, patientId, maxStatus, status, doctor, comment != null ? comment.length() : 0);
        }
      } catch (Throwable t) {
        LOGGER.error("Error while logging report status", t);
      }
      //update the date of the last document for the users with access to these elements
      SQLcommand = "SELECT userI FROM ElUserAccess WHERE elI IN ( " + elIs.toString() + " )";
      // Users with access get the report date as last-document date, and only when a date was
      // given.
      ResultSet r = executeQuery(SQLcommand);
      while (r.next()) {
        UserParam u = Users.getUserParams(r.getInt("userI"));
        if (u != null && reportDate != null) {
          u.setLastDocDate(reportDate.getTime());
        }
      }
      return modifiedRows;
    } catch (SQLException | StudyIdentifierDAO.InvalidParameterException e) {
      throw new LorratecDBException(e.getMessage() + " when performing [" + SQLcommand + "]", e);
    }
  }

  /**
   * Reads the stored report state of the study. On a query failure the partial result is returned,
   * possibly null.
   */
  public UpdateReportStatusInfo checkCurrentUpdateReportStatusInfo(UpdateReportStatusInfo updateReportStatusInfo) {
    UpdateReportStatusInfo currentDatabaseReportStatus = null;
    String select = null;
    try {
      select = StudyIdentifierDAO.generateSqlSelectForCheckUpdateReportStatus(updateReportStatusInfo);
      ResultSet rs = executeQuery(select);
      if (rs.next()) {
        currentDatabaseReportStatus = new UpdateReportStatusInfo();
        currentDatabaseReportStatus.setDoctor(new ReportDoctor(rs.getString("MMel.reportDoctor")));
        String date = rs.getString("MMel.reportDate");
        if (StringUtils.isNotEmpty(date)) {
          currentDatabaseReportStatus.setReportDate(util_2.getCalendarFromString(date, 0));
        }
        currentDatabaseReportStatus.setStatus(rs.getInt("MMel.reportStatus"));
        currentDatabaseReportStatus.setExamIndex(updateReportStatusInfo.getExamIndex());
        currentDatabaseReportStatus.setStudyInstanceUid(updateReportStatusInfo.getStudyInstanceUid());
      }
      rs.close();

      // The current state is only returned when nothing was found or when status 3 was set by another doctor
      if (currentDatabaseReportStatus == null || (currentDatabaseReportStatus.getStatus() == 3) && !currentDatabaseReportStatus.getDoctor().equals(updateReportStatusInfo.getDoctor())) {
        return currentDatabaseReportStatus;
      } else {
        return null;
      }
    } catch (StudyIdentifierDAO.InvalidParameterException | SQLException | NoDBconnectionException e) {
      e.printStackTrace();
      return currentDatabaseReportStatus;
    }
  }

  /**
   * Search and returns the Series IUID from a given ElId
   * Return null if nothing found
   *
   * @param elId : element Id
   * @return Series IUID (or null !)
   * @throws NoDBconnectionException if the connection fails
   * @throws LorratecDBException      if the query fails
   */

  public String getSeriesUIDFromElId(String elId) throws NoDBconnectionException, LorratecDBException {
    // When several rows match, the last one read is returned.
    ResultSet rs = null;
    String serieIUID = null;
    String SQLcommand = "SELECT seriesIUID FROM MMEL WHERE elId = " + util_2.Quote(elId) + ";";
    try {
      rs = executeQuery(SQLcommand);
      while (rs.next()) {
        serieIUID = rs.getString("seriesIUID");
      }
    } catch (NoDBconnectionException e) {  // NOTE: keep this block before Throwable case!
      throw new NoDBconnectionException("LorratecSQL.getSeriesUIDFromElId : " + e.getMessage(), e);
    } catch (Throwable te) {
      SQLerror(te, "LorratecSQL.getSeriesUIDFromElId: Error in sending to the database the command [" + SQLcommand + "]", false);
      throw new LorratecDBException("LorratecSQL.getSeriesUIDFromElId: Error in sending to the database the command [" + SQLcommand + "]");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return serieIUID;
  }

  /**
   * Gets list of SeriesUID for a given study
   *
   * @param studyIdentifier Information used to identify the study
   * @return list of serie UID corresponding to this study
   * @throws NoDBconnectionException
   * @throws LorratecDBException
   * @throws StudyIdentifierDAO.InvalidParameterException
   */
  public List<String> getSeriesUIDFromStudy(ElMM.StudyIdentifier studyIdentifier) throws NoDBconnectionException, LorratecDBException, StudyIdentifierDAO.InvalidParameterException {
    // Series UIDs of every element of the study; null UIDs are skipped.
    List<String> result = new ArrayList<>();
    String sql = StudyIdentifierDAO.generateSqlSelectForGetSeriesUidFromStudy(studyIdentifier);
    try {
      ResultSet rs = executeQuery(sql);
      while (rs.next()) {
        String serieUID = rs.getString("seriesIUID");
        if (serieUID != null) {
          result.add(serieUID);
        }
      }
      return result;
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage() + ". Query :" + sql, e);
    }
  }

  /**
   * Gets list of elID corresponding to study identifier
   *
   * @param studyIdentifier
   * @return : the list of elID for a study
   * @throws NoDBconnectionException
   * @throws LorratecDBException
   * @throws StudyIdentifierDAO.InvalidParameterException
   */
  public List<String> getElIDFromStudyIdentifier(ElMM.StudyIdentifier studyIdentifier) throws NoDBconnectionException, LorratecDBException, StudyIdentifierDAO.InvalidParameterException {
    List<String> result = new ArrayList<>();
    String sql = StudyIdentifierDAO.generateSqlSelectForSelectElIDFromStudy(studyIdentifier);
    try {
      ResultSet rs = executeQuery(sql);

      while (rs.next()) {
        String elID = rs.getString("elID");
        if (elID != null) {
          result.add(elID);
        }
      }
      return result;
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage() + ". Query :" + sql, e);
    }
  }



  /**
   * Keeps at most one pending report status per study key: a matching entry is deleted, then the
   * new one is inserted with the current time for later purging.
   */
  private void storeInReportStatusTempTable(UpdateReportStatusInfo updateInfo) throws SQLException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException {
    if (updateInfo == null) {
      return;
    }
    String sql = StudyIdentifierDAO.generateSqlSelectForTempUpdateReportStatus(updateInfo);
    ResultSet rs = executeQuery(sql);
    if (rs.next()) {
      int id = rs.getInt("id");
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE id=" + id);
    }

    sql = "INSERT INTO tempUpdateReportStatus " +
            "(time_stamp, examIndex, acquisitionDate, studyIUID, reportStatus, reportDoctor, reportComment, reportDate, pathology)" +
            " VALUES " +
            "(NOW()," + util_2.Quote(updateInfo.getExamIndex()) +
            "," + util_2.Quote(util_2.getStringFromCalendar(updateInfo.getAcqDate(), 0)) +
            "," + util_2.Quote(updateInfo.getStudyInstanceUid() != null ? updateInfo.getStudyInstanceUid() : "") + "," +
            updateInfo.getStatus() + "," +
            (updateInfo.getDoctor() == null ? "''" : util_2.Quote(updateInfo.getDoctor().getName())) + "," +
            util_2.Quote(updateInfo.getComment() == null ? "" : updateInfo.getComment()) + "," + //reportcomment
            util_2.Quote(util_2.getStringFromCalendar(updateInfo.getReportDate(), 0)) + "," +
            (updateInfo.getPathology() == null ? "''" : util_2.Quote(updateInfo.getPathology().getUniqueId())) + ");"; //pathology

    executeUpdate(sql);
  }


  /**
   * Fills updateInfoToBeFilled from a pending entry for the element's study and deletes the entry,
   * so it is applied once; false when none.
   */
  private boolean checkIfAReportStatusIsStoredInTempTableForThisDoc(UpdateReportStatusInfo updateInfoToBeFilled, ElMM el) throws SQLException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException {
    String sql = StudyIdentifierDAO.generateSqlSelectForTempUpdateReportStatus(el);
    ResultSet rs = executeQuery(sql);
    if (rs.next()) {
      int id = rs.getInt("id");
      updateInfoToBeFilled.setStatus(rs.getInt("reportStatus"));
      updateInfoToBeFilled.setDoctor(new ReportDoctor(rs.getString("reportDoctor")));
      updateInfoToBeFilled.setComment(rs.getString("reportComment"));
      String dateString = rs.getString("reportDate");
      if (dateString != null) {
        updateInfoToBeFilled.setReportDate(util_2.getCalendarFromString(dateString, 0));
      }
      updateInfoToBeFilled.setPathology(PathologyInformation.createFromUniqueId(rs.getString("pathology")));
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE id=" + id);
      return true;
    }
    return false;
  }

  /**
   * Drops pending entries older than seven days; failures are only logged.
   */
  void purgeTempUpdateReportStatus() {
    Calendar oneWeekAgo = Calendar.getInstance();
    oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
    try {
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE time_stamp<" + util_2.Quote(util_2.getStringFromCalendar(oneWeekAgo, 1)));
    } catch (Throwable e) {
      LOGGER.error("Impossible to purge the table 'tempUpdateReportStatus'", e);
    }
  }
  
  /**
   * Adds and removes status tags on elements matched by series UID or element ids, then bumps
   * their documents. Returns the number of elements written, 0 when nothing matched, -1 for a null
   * info or any failure.
   */
  public int updateElementStatus(UpdateElementStatusInfo info) {

    int updatedRows = -1;

    LOGGER.info("LorratecSQL.updateElementStatus: " + info);
    String SQLcommand = null;

    if (info == null) {
      LOGGER.error("LorratecSQL.updateElementStatus: info may not be Null");
      return updatedRows;
    }

    ResultSet rs = null;
    String docIList = "";

    Hashtable<Integer, String> elementsStatus = new Hashtable<>();
    try {
      Vector<String> elIds = info.getElIds();

      SQLcommand = "SELECT docI, MMel.elI, status FROM MMel, JoinDocEl WHERE JoinDocEl.elI=MMel.elI AND (";

      if (info.getSeriesIUID() != null) {
        SQLcommand += "seriesIUID=" + util_2.Quote(info.getSeriesIUID());
      }

      // Series UID and ids are combined with OR, so an element matching either is updated.
      if (elIds != null && !elIds.isEmpty()) {
        if (info.getSeriesIUID() != null) {
          SQLcommand += " OR ";
        }
        SQLcommand += "elId IN (";
        for (int i = 0; i < elIds.size(); i++) {
          if (i > 0) {
            SQLcommand += ",";
          }
          SQLcommand += util_2.Quote(elIds.elementAt(i));
        }
        SQLcommand += ")";
      }
      SQLcommand += ");";

      rs = executeQuery(SQLcommand);

      while (rs.next()) {
        if (!docIList.isEmpty()) {
          docIList += ",";
        }
        docIList += rs.getString("docI");
        elementsStatus.put(rs.getInt("elI"), rs.getString("status"));
      }
      //build the new status
      Enumeration<Integer> enumeration = elementsStatus.keys();
      while (enumeration.hasMoreElements()) {
        Integer elI = enumeration.nextElement();
        String status = elementsStatus.get(elI);
        // Additions are merged first, then removals, using basicElHeader's status rules.
        if (info.getUpdate() != null && !info.getUpdate().isEmpty()) {
          status = basicElHeader.updateStatus(status, info.getUpdate());
        }
        if (info.getRemove() != null && !info.getRemove().isEmpty()) {
          status = basicElHeader.removeStatus(status, info.getRemove());
        }
        elementsStatus.put(elI, status);
      }
    } catch (Throwable t) {
      LOGGER.error("for [" + info + "], sql=[" + SQLcommand + "]", t);
      return updatedRows;
    }
    //update the status
    try {
      if (elementsStatus.isEmpty()) {
        return 0;
      }
      SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
      Vector<String> updates = new Vector<>();
      Enumeration<Integer> enumeration = elementsStatus.keys();
      while (enumeration.hasMoreElements()) {
        Integer elI = enumeration.nextElement();
        String status = elementsStatus.get(elI);
        updates.addElement("UPDATE MMel SET status=" + util_2.Quote(status) + " WHERE elI=" + elI + ";");

        try {
          if (searchEngineExtension != null) {
            List<Integer> elIs = new ArrayList<>();
            elIs.add(elI);
            searchEngineExtension.updateStatus(elIs, null, status, this);
          }
        } catch (Exception e) {
          LOGGER.error("Impossible to update element status in the SearchEngine", e);
        }
      }
      updates.addElement("UPDATE MMdoc SET lastModifDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "' WHERE docI IN (" + docIList + ");");
      for (int i = 0; i < updates.size(); i++) {
        SQLcommand = updates.elementAt(i);
        executeUpdate(SQLcommand);
      }
      LOGGER.info("LorratecSQL.updateElementStatus: " + info.getPatientName() + ": " + (updates.size() - 1) + " elements updated");
      // The last command is the document date update, so the element count is the list size minus
      // one, e.g. three elements give 3.
      updatedRows = updates.size() - 1;
    } catch (Throwable t) {
      LOGGER.error("for [" + info + "], sql=[" + SQLcommand + "]", t);
      return updatedRows;
    }
    return updatedRows;
  }

  /**
   * Writes a report status to given elements without rule checks. The date defaults to now, doctor
   * and pathology to empty, and the performing physician is set only for statuses other than 2, 4
   * and 5.
   */
  public void updateReportStatus(List<Integer> elIs, int status, ReportDoctor doctor, String comment, PathologyInformation pathology, Calendar reportDate) throws NoDBconnectionException, LorratecDBException {
    if (elIs == null || elIs.isEmpty()) {
      return;
    }
    try {
      String performingName = computePerformingPhysicianFromReportDoctor(doctor);

      //building the command and update the parent
      String SQLcommand = "UPDATE MMel SET reportStatus=" + status;
      //repComI
      int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ReportComment", "repComI", "reportComment", comment == null ? "" : comment);
      if (repComI >= 0) {
        SQLcommand += ", repComI=" + repComI;
      }
      SQLcommand += ", reportDate=" + util_2.Quote(util_2.getStringFromCalendar(reportDate == null ? Calendar.getInstance() : reportDate, 1)) + ", reportDoctor=" + util_2.Quote(doctor != null && doctor.getName() != null ? doctor.getName() : "");

      if (!performingName.isEmpty() && status != 4 && status != 5 && status != 2) {
        int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", performingName);
        if (perfPhysI >= 0) {
          SQLcommand += ", perfPhysI=" + perfPhysI;
        }
      }

      SQLcommand += ", pathology=" + util_2.Quote(pathology == null ? "" : pathology.getUniqueId()) +
              " WHERE elI IN (" + LorratecSqlHelper.vectorToString(elIs) + ");";

      int modifiedRows = executeUpdate(SQLcommand);
      LOGGER.info("updateReportStatus: Number of modified rows:" + modifiedRows);

      try {
        SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
        if (searchEngineExtension != null) {
          searchEngineExtension.updateReportStatus(elIs, status, doctor != null && doctor.getName() != null ? doctor.getName() : "", comment, pathology == null ? "" : pathology.getUniqueId(), reportDate == null ? Calendar.getInstance() : reportDate);
        }
      } catch (Exception e) {
        LOGGER.error("Impossible to update the report status in the SearchEngine", e);
      }
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage(), e);
    }
  }

  /**
   * Prefers the doctor's performing name and falls back to the doctor name; empty when there is no
   * doctor.
   */
  private String computePerformingPhysicianFromReportDoctor(ReportDoctor doctor) {
    String performingName = "";
    if (doctor != null) {
      performingName = doctor.getPerformingName();
      if (performingName == null || performingName.isEmpty()) {
        performingName = doctor.getName() != null ? doctor.getName() : "";
      }
    }
    return performingName;
  }


    /**
     * Gives new elements the report status their study already reached. For each ElMM it takes the
     * highest related status, or a pending one from the temp table, and writes it to createdElIs;
     * when the new element carries a higher status, that status is used and the existing elements
     * join the update.
     */
    public void updateReportStatusOfNewDocument(DocMM doc, Vector<Integer> createdElIs) throws NoDBconnectionException, LorratecDBException
    {

        if(doc.getElementsVector().isEmpty())
        {
            LOGGER.warn("NO ELEMENT IN DOCUMENT [" + doc.getId() + "]");
            return;
        }

        //for each element of document
        for(basicElHeader header : doc.getElementsVector())
        {
            try
            {
                //if header is not an ElMM, skip
                if(!(header instanceof ElMM))
                {
                    continue;
                }
                ElMM el = (ElMM) header;

                //generate sql query to find already stored elements related to this element
                String select = StudyIdentifierDAO.generateSqlSelectForUpdateReportStatusOfNewDoc(el, createdElIs);
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.updateReportStatusOfNewDocument: " + select);
                }
                ResultSet rs = executeQuery(select);

                //find reference status
                int count = 0;
                UpdateReportStatusInfo repStatusInfo = new UpdateReportStatusInfo();
                // The reference starts at 1, so only higher stored statuses replace it, together
                // with their doctor, comment, date and pathology.
                repStatusInfo.setStatus(1);
                Vector<Integer> existingElIs = new Vector<>();

                while(rs.next())
                {
                    count++;
                    int status = rs.getInt("reportStatus");

                    // update status if new one is higher than memorized one
                    if(status > repStatusInfo.getStatus())
                    {
                        repStatusInfo.setStatus(status);

                        String reportDoctorName = rs.getString("reportDoctor");
                        if(reportDoctorName != null)
                        {
                            repStatusInfo.setDoctor(new ReportDoctor(reportDoctorName));
                        }
                        repStatusInfo.setComment(rs.getString("reportComment"));

                        final String dateString = rs.getString("reportDate");
                        if(dateString != null)
                        {
                            repStatusInfo.setReportDate(util_2.getCalendarFromString(dateString, 0));
                        }
                        repStatusInfo.setPathology(PathologyInformation.createFromUniqueId(rs.getString("pathology")));
                    }

                    existingElIs.addElement(rs.getInt("elI"));
                }

                //if no result
                if(count == 0)
                {
                    //search status in temp table
                    if(!checkIfAReportStatusIsStoredInTempTableForThisDoc(repStatusInfo, el))
                    {
                        // No related element and no pending entry ends the whole method, not just
                        // this element.
                        return;
                    }
                }
                // Nothing to propagate while the status is 0 or 1 and the header status is below 4
                if((repStatusInfo.getStatus() == 1 || repStatusInfo.getStatus() == 0)
                        && header.getReportStatus() < 4)
                {
                    return;
                }

                // Example: stored 3 and incoming 5 gives 5 on new and existing elements; stored 4
                // and incoming 2 gives 4 on the new ones only.
                if(repStatusInfo.getStatus() < header.getReportStatus())
                {
                    repStatusInfo.setStatus(header.getReportStatus());
                    VectorUtilities.addUniqueElements(createdElIs, existingElIs);
                }
                //update report status
                updateReportStatus(createdElIs, repStatusInfo.getStatus(), repStatusInfo.getDoctor(), repStatusInfo.getComment(), repStatusInfo.getPathology(), repStatusInfo.getReportDate());
            }
            catch(SQLException | StudyIdentifierDAO.InvalidParameterException e)
            {
                throw new LorratecDBException(e.getMessage(), e);
            }
        }
    }


    /**
     * Links father elements to elIdTo. Fathers come from elIdFrom, or from the series UID, widened
     * to study and reference frame when linkOnSeriesOnly is false; the target itself and linked
     * modalities are excluded. Returns false when no father or target is found.
     */
    public boolean linkElements(LinkElementsInfo info) throws NoDBconnectionException, LorratecDBException
    {

        String elIdTo = info.getElIdTo();
        String studyIUID = info.getStudyIUID();
        String seriesIUID = info.getSeriesIUID();
        String refFrameUID = info.getRefFrameUID();
        String elIdFrom = info.getElIdFrom();
        try
        {
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("LorratecSQL.linkElements: " + info);
            }
            String selectElIFrom = null;

            //search elements to link from (from element)
            if(elIdFrom == null)
            {
                // Use seriesIUID in first place
                selectElIFrom = "SELECT MMel.elI, MMel.modality, MMel.elId FROM MMel WHERE MMel.seriesIUID=" + util_2.Quote(seriesIUID);
                if(!thisLorratecApplication.getBooleanProperty("linkOnSeriesOnly", true))
                    selectElIFrom = selectElIFrom + " OR MMel.studyIUID=" + util_2.Quote(studyIUID) + " OR MMel.referenceFrameIUID=" + util_2.Quote(refFrameUID);
                selectElIFrom = selectElIFrom + ";";
            }
            else
            {
                //find element by id
                selectElIFrom = "SELECT MMel.elI, MMel.modality, MMel.elId FROM MMel WHERE MMel.elId=" + util_2.Quote(elIdFrom) + ";";
            }

            ResultSet rsFrom = executeQuery(selectElIFrom);

            //get all elIs to link from
            Vector<Integer> elIFrom = new Vector<>();
            while(rsFrom.next())
            {
                if(!elIdTo.equals(rsFrom.getString("elId")) && !ElementsLinker.isLinkedModality(rsFrom.getString("modality")))
                {
                    elIFrom.addElement(rsFrom.getInt("elI"));
                }
            }

            if(elIFrom.isEmpty())
            {
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.linkElements: No father with specified ElId found.");
                }
                return false;
            }

            //search elements to link to (toElement)
            String selectElITo = "SELECT MMel.elI FROM MMel WHERE MMel.elId=" + util_2.Quote(elIdTo) + ";";
            ResultSet rsTo = executeQuery(selectElITo);
            int elITo = -1;
            // If several rows share the id, the last one is used.
            while(rsTo.next())
            {
                elITo = rsTo.getInt("elI");
            }

            if(elITo == -1)
            {
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.linkElements: No father element with specified ElId found.");
                }
                return false;
            }

            for(int i = 0; i < elIFrom.size(); i++)
            {
                int from = elIFrom.elementAt(i);
                // Check if link is already in database
                String checkDuplicate = "SELECT LinkedMMel.fromElI FROM LinkedMMel WHERE LinkedMMel.fromElI=" + from + " AND LinkedMMel.toElI=" + elITo + ";";
                ResultSet rsDuplicate = executeQuery(checkDuplicate);
                // Existing links are kept; only new ones are inserted, and each insert bumps its
                // father's documents.
                if(!rsDuplicate.next())
                {
                    // if the link is not in database then put it
                    String insertLink = "INSERT LinkedMMel VALUES (" + from + "," + elITo + ");";
                    int modified = executeUpdate(insertLink);
                    if(modified > 0)
                    {
                        if(LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug("LorratecSQL.linkElements: link " + from + " --> " + elITo);
                        }
                        // Update the last modification date of the documents holding the linked element
                        String docIs = "SELECT JoinDocEl.docI from JoinDocEl WHERE JoinDocEl.elI=" + from + ";";
                        ResultSet rsDocIs = executeQuery(docIs);
                        while(rsDocIs.next())
                        {
                            String docIFrom = rsDocIs.getString("docI");
                            String update = "UPDATE MMdoc SET lastModifDate=NOW() WHERE docI=" + docIFrom + ";";
                            executeUpdate(update);
                        }
                    }
                }
                else
                {
                    if(LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("LorratecSQL.linkElements: Link already present " + from + " --> " + elITo);
                    }
                }
            }
            //update to has links the elements fathers
            for(int i = 0; i < elIFrom.size(); i++)
            {
                // Every father is flagged hasLinks, so getDocHeaders later loads its targets.
                int from = elIFrom.elementAt(i);
                final String updateHasLinks = "UPDATE MMel SET hasLinks=1 WHERE MMel.elI=" + from + ";";
                executeUpdate(updateHasLinks);
            }
            return true;
        }
        catch(SQLException e)
        {
            throw new LorratecDBException(e.getMessage(), e);
        }
    }


    /**
     * Moves elements to another patient and bumps their documents' dates in one transaction; an
     * empty list or non-positive patientI does nothing.
     */
    public void updateMMelFromPatientI(List<Integer> elIs, int patientI) throws LorratecDBException, NoDBconnectionException
    {
        if(elIs == null || elIs.size() < 1)
        {
            return;
        }
        if(patientI <= 0)
        {
            return;
        }
        String sql = null;
        try
        {
            String listOfElIs = "";
            for(int i = 0; i < elIs.size(); i++)
            {
                if(i > 0)
                {
                    listOfElIs = listOfElIs + ",";
                }
                listOfElIs = listOfElIs + elIs.get(i).toString();
            }

            startTransaction();

            sql = "UPDATE MMel SET patientI=" + patientI + " WHERE elI IN (" + listOfElIs + ");";
            executeUpdate(sql);

            sql = "UPDATE MMdoc,joindocel SET lastModifDate=NOW() WHERE mmdoc.docI = joindocel.doci AND joindocel.elI IN  (" + listOfElIs + ");";
            executeUpdate(sql);


            commitTransaction();
        }
        catch(NoDBconnectionException e)
        {
            try
            {
                rollbackTransaction();
            }
            catch(SQLException e1)
            {
                LOGGER.error("Impossible to rollback transaction (last SQL = [{}]", sql);
            }
            throw new NoDBconnectionException("LorratecSQL.updateMMelFromPatientI : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            try
            {
                rollbackTransaction();
            }
            catch(SQLException e1)
            {
                LOGGER.error("Impossible to rollback transaction (last SQL = [{}]", sql);
            }
            SQLerror(te, "LorratecSQL.updateMMelFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelFromPatientI: Error in sending to the database the command [" + sql + "]");
        }
    }


    /**
     * Sets one status on every listed element and tells the search engine; null or empty input
     * does nothing.
     */
    public void updateMMelStatus(Vector<Integer> elIs, String newStatus) throws LorratecDBException, NoDBconnectionException
    {
        if(elIs == null || elIs.size() < 1)
        {
            return;
        }
        if(newStatus == null)
        {
            return;
        }
        String sql = null;
        try
        {
            sql = "UPDATE MMel SET status=" + util_2.Quote(newStatus) + " WHERE elI IN (";
            for(int i = 0; i < elIs.size(); i++)
            {
                if(i > 0)
                {
                    sql = sql + ",";
                }
                sql = sql + elIs.elementAt(i).toString();
            }
            sql = sql + ");";
            executeUpdate(sql);

            try
            {
                SearchEngineExtension extension = ExtensionManager.<SearchEngineExtension>getSearchEngineExtension();
                if(extension != null)
                {
                    extension.updateStatus(elIs, null, newStatus, this);
                }
            }
            catch(Exception e)
            {
                LOGGER.error("Impossible to update an element status in the SearchEngine", e);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateMMelStatus : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", te);
        }
    }


    public void updateMMelStatus(String elId, String newStatus) throws LorratecDBException, NoDBconnectionException
    {
        if(elId == null)
        {
            return;
        }
        if(newStatus == null)
        {
            return;
        }
        String sql = null;
        try
        {
            sql = "UPDATE MMel SET status=" + util_2.Quote(newStatus) + " WHERE elId=" + util_2.Quote(elId) + ";";
            executeUpdate(sql);

            try
            {
                SearchEngineExtension extension = ExtensionManager.<SearchEngineExtension>getSearchEngineExtension();
                if(extension != null)
                {
                    extension.updateStatus(null, elId, newStatus, this);
                }
            }
            catch(Exception e)
            {
                LOGGER.error("Impossible to update an element status in the SearchEngine", e);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateMMelStatus : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", te);
        }
    }


    /**
     * Writes the header's current status by its elId.
     */
    public void updateMMelStatus(basicElHeader beh) throws LorratecDBException, NoDBconnectionException
    {
        if(beh == null)
        {
            return;
        }
        updateMMelStatus(beh.getId(), beh.getStatus());
    }


    public int createPatientInDB(Patient patient) throws LorratecDBException, NoDBconnectionException, SQLException
    {
        return createPatientInDB(patient, null);
    }


    /**
     * Creates a patient row and its identifiers; for a modification other than an update, an
     * existing patient is reused when found. The counter is reserved in one transaction, then the
     * patient and identifiers are inserted in a second one.
     */
    public int createPatientInDB(Patient patient, PatientModifObject pmo) throws LorratecDBException, NoDBconnectionException, SQLException
    {

        int nextPatientI = -1;
        if(pmo != null && pmo.getType() != PatientModifObject.TYPE_UPDATE)
        {
            nextPatientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, patient);
            if(nextPatientI > 0)
            {
                return nextPatientI;
            }
        }
        // Retrieve patientI last counter value
        boolean transactionFinished = false;
        try
        {
            startTransaction();
            // FOR UPDATE locks the counter row until commit, so concurrent callers get distinct
            // values.
            ResultSet rs = executeQuery("SELECT nextPatientI FROM InternalCounter FOR UPDATE;");
            rs.next();
            nextPatientI = rs.getInt(1);

            //update patientI last counter
            executeUpdate("UPDATE InternalCounter SET nextPatientI=" + (nextPatientI + 1) + ";");
            commitTransaction();
            transactionFinished = true;
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.createPatientInDB : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            //should not go in case of exception in transaction
            SQLerror(e, "LorratecSQL.createPatientInDB: Unable to get the internal counters value", true);
        }
        finally
        {
            if(! transactionFinished)
            {
                rollbackTransactionNoThrow();
            }
        }

        String StorePatient = null;//store the patient into the database
        try
        {
            startTransaction();
            StorePatient = "INSERT INTO Patient SET patientI=" + nextPatientI;
            if(patient.getName() != null)
            {
                StorePatient = StorePatient + ", name=" + util_2.Quote(StringUtilities.trimHats(patient.getName()));
            }
            // Birth dates not after the 1890 reference are left out.
            if(patient.getBirthDate() != null && patient.getBirthDate().after(LorratecSqlHelper.calendar1890))
            {
                StorePatient = StorePatient + ", birthDate='" + util_2.getStringFromDateCalendar(patient.getBirthDate(), 0) + "'";
            }
            if(patient.getSex() != null)
            {
                StorePatient = StorePatient + ", sex=" + util_2.Quote(patient.getSex().getDicomEquivalent());
            }

            //add patient status if it is > 0
            if(patient.getStatus() > 0)
            {
                StorePatient = StorePatient + ", status=" + patient.getStatus();
            }
            if(patient.vipStatus)
            {
                StorePatient = StorePatient + ", vipStatus=1";
            }
            StorePatient = StorePatient + ";";
            executeUpdate(StorePatient);
            PersonIdentifiers personIdentifiers = patient.getPersonIdentifiers();//person identifiers for patient (primary, secondary)

            personIdentifiers.manageLocalIdentifierForStorage(patient);

            for(PersonIdentifier identifier : personIdentifiers.getAllIdentifiers())
            {
                try
                {
                    LorratecSqlHelper.addPersonIdentifier(this, identifier, nextPatientI);
                }
                catch(Exception e)
                {
                    LOGGER.error("Add person identifier [value:{}, issuer namespace:{}, issuer oid:{}] in db, error ", identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid(), e);
                    if(IdType.PRIMARY.equals(identifier.getType()))
                    {
                        LOGGER.error("Impossible to store the local id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled",
                                identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid());
                        // A bare Throwable routes a primary identifier failure into the rollback
                        // below; other identifiers only log a warning.
                        throw new Throwable();
                    }
                    else
                    {
                        LOGGER.warn("Impossible to store other patient id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled",
                                identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid());
                    }
                }
            }
            commitTransaction();
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.createPatientInDB : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            //should not go in case of exception in transaction
            SQLerror(e, "LorratecSQL.createPatientInDB: Unable to store the patient", true);
            rollbackTransaction();
        }

        try
        {
            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                    .withPatientInformation(
                            patient.getPrimaryIdentifierValue(),
                            patient.getName(),
                            patient.getIdentifiersForAudit()
                    )
                    .withAuditorEventType(AuditorEventType.AUDIT_ADD_PATIENT);

            Auditor.audit(auditorBuilder);
        }
        catch(Exception e)
        {
            LOGGER.error("Impossible to construct the audit element", e);
        }
        patient.setPatientI(nextPatientI);
        return nextPatientI;
    }


    /**
     * Queues inserts of an element's DICOM instance ids when none are stored yet, flushing into
     * separate inserts once the text passes 50000 characters. elI arrives as text and is parsed.
     */
    @Override
    public void storeDicomUidList(DicomUidList info, String elI, List<String> sqlCommands) throws NoDBconnectionException, LorratecDBException
    {


        try
        {
            String table = "DicomInstance";
            String columns = "instanceUID,classUID,instanceNumber,elI";
            String values = "";
            final int elementI = Integer.parseInt(elI.trim());
            ResultSet rs = executeQuery("SELECT elI FROM DicomInstance WHERE elI=" + elementI + ";");
            if(! rs.next())
            {
                for(DicomUidList.DicomSopUid uid : info.getUids())
                {
                    if(uid != null && uid.getSopInstanceUid() != null)
                    {
                        // Each value ends in a comma, cut when the insert is built, e.g.
                        // ('1.2','1.3',4,12), becomes ('1.2','1.3',4,12).
                        values += "(" + util_2.Quote(uid.getSopInstanceUid()) + "," + util_2.Quote(uid.getSopClassUid()) + "," + uid.getInstanceNumber() + "," + elementI + "),";

                        // flush the values into a separate insert once they get too long
                        final int maxQueryLength = 50000;
                        if(values.length() > maxQueryLength)
                        {
                            String insert = "INSERT INTO " + table + " (" + columns + ") VALUES " + values.subSequence(0, values.length() - 1) + ";";
                            VectorUtilities.addElementUnique(sqlCommands, insert);
                            values = "";
                        }

                    }
                }
                if(! values.isEmpty())
                {
                    String insert = "INSERT INTO " + table + " (" + columns + ") VALUES " + values.subSequence(0, values.length() - 1) + ";";
                    VectorUtilities.addElementUnique(sqlCommands, insert);
                    values = "";
                }
            }
        }
        catch(SQLException | NumberFormatException e)
        {
            throw new LorratecDBException(e.getMessage(), e);
        }

    }


    /**
     * Reads every stored instance UID, class UID and number for one element; an empty list when
     * none.
     */
    public DicomUidList getDicomUidList(int elI) throws LorratecDBException, NoDBconnectionException
    {

        try
        {
            String query = "SELECT instanceUID,classUID,instanceNumber FROM DicomInstance WHERE elI=" + elI + ";";
            ResultSet rs = executeQuery(query);
            try
            {
                DicomUidList result = new DicomUidList();
                while(rs.next())
                {
                    String instanceUid = rs.getString("instanceUid");
                    String classUid = rs.getString("classUid");
                    int instanceNumber = rs.getInt("instanceNumber");
                    result.addDicomSopUid(new DicomUidList.DicomSopUid(instanceUid, classUid, instanceNumber));
                }
                return result;
            }
            finally
            {
                if(rs != null)
                {
                    Statement st = rs.getStatement();
                    st.close();
                }
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.getStoredDicomUidList for " + elI + ": " + e.getMessage(), e);
        }
        catch(SQLException e)
        {
            SQLerror(e, "LorratecSQL.getStoredDicomUidList: Unable to get Dicom UID list", true);
            return null;
        }
    }


    /**
     * Returns stored instances matching baseList by instance UID. A base entry with no class UID
     * or a negative number accepts any stored class or number, and the result takes the stored
     * values.
     */
    public DicomUidList getDicomUidList(DicomUidList baseList) throws LorratecDBException, NoDBconnectionException
    {
        try
        {
            List<DicomUidList.DicomSopUid> baseUids = baseList.getUids();
            String baseUidList = "";
            for(DicomUidList.DicomSopUid dicomSopUid : baseUids)
            {
                baseUidList += util_2.Quote(dicomSopUid.getSopInstanceUid());
                if(baseUids.indexOf(dicomSopUid) < baseUids.size() - 1)
                {
                    baseUidList += ",";
                }
            }
            String query = "SELECT DISTINCT instanceUID,classUID,instanceNumber FROM DicomInstance WHERE instanceUID IN (" + baseUidList + ");";
            ResultSet rs = executeQuery(query);
            try
            {
                DicomUidList result = new DicomUidList();
                while(rs.next())
                {
                    String instanceUid = rs.getString("instanceUid");
                    DicomUidList.DicomSopUid uid = baseList.getDicomSopUid(instanceUid);
                    if(uid != null)
                    {
                        String classUid = rs.getString("classUid");
                        if(uid.getSopClassUid() == null || uid.getSopClassUid().isEmpty() || uid.getSopClassUid().equals(classUid))
                        {
                            int instanceNumber = rs.getInt("instanceNumber");
                            if(uid.getInstanceNumber() < 0 || uid.getInstanceNumber() == instanceNumber)
                            {
                                result.addDicomSopUid(new DicomUidList.DicomSopUid(uid.getSopInstanceUid(), classUid, instanceNumber));
                            }
                        }
                    }
                }
                return result;
            }
            finally
            {
                if(rs != null)
                {
                    Statement st = rs.getStatement();
                    st.close();
                }
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.getStoredDicomUidList : " + e.getMessage(), e);
        }
        catch(SQLException e)
        {
            SQLerror(e, "LorratecSQL.getStoredDicomUidList: Unable to get Dicom UID list", true);
            return null;
        }
    }

    public void updateLastModifDate(DocMM doc) throws NoDBconnectionException, LorratecDBException
    {
        String sql = null;
        try
        {
            sql = "UPDATE MMDoc SET lastModifDate='" + util_2.getStringFromCalendar(doc.getLastModifDate(), 0) + "' WHERE docID=" + util_2.Quote(doc.getId()) + ";";
            executeUpdate(sql);
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateLastModifDate : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateLastModifDate: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateLastModifDate: Error in sending to the database the command [" + sql + "]", te);
        }
    }

    // UPDATE elements - - - - >
    /**
     * Update the information on a series with the given seriesIUID or elID. For all other parameters, only the ones that are not null (or not -1) are updated, the others are left unchanged
     *
     * @param seriesIUID
     *            the seriesIUID of the series to update
     * @param elID
     *            the elID to update
     * @param patientI
     *            the patientI to set
     * @param acquisitionDate
     *            the new acquisition date (year, month and day)
     * @param seriesTime
     *            the new acquisition time (hour, minute and second)
     * @param newAccessionNumber
     *            the examIndex is type String to update
     * @param newExamOrientation
     *            the examOrientI to set
     * @param newExamType
     *            the examTypeI to set
     * @param newDescription
     *            the descriptionI to set
     * @param newStudyIUID
     *            the studyIUID to set
     * @param newRequestNumber
     *            the studyDemand number to set
     * @param newDicomStudyDescription
     *            the studyDescriptionI to set
     * @param newDicomSeriesDescription
     *            the seriesDescriptionI to set
     * @param newPerformingPhysician
     *            the perfPhysI to set
     * @param newOrderingPhysician
     *            the orderingPhysician to set
     * @param newMedicalNumber
     *            the medical number of the ordering physician to set
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */

    public void updateSeries(final String seriesIUID,
                             final String elID,
                             final int patientI,
                             final Calendar acquisitionDate,
                             final Calendar seriesTime,
                             final String newAccessionNumber,
                             final String newExamOrientation,
                             final String newExamType,
                             final String newDescription,
                             final String newStudyIUID,
                             final String newRequestNumber,
                             final String newDicomStudyDescription,
                             final String newDicomSeriesDescription,
                             final String newPerformingPhysician,
                             String newOrderingPhysician,
                             String newMedicalNumber
    ) throws NoDBconnectionException, LorratecDBException {
        // At least one of series UID or elId is needed to select the rows.
        if ((seriesIUID == null || seriesIUID.isEmpty()) && (elID == null || elID.isEmpty())) {
            throw new LorratecDBException("LorratecSQL.updateSeries: impossible to update because null seriesIUID and elId");
        }
        String sql = null;
        try {
            ResultSet rs;
            // seriesIUID wins over elID when both are given; the same choice is made for the WHERE
            // clauses below.
            if (seriesIUID != null && !seriesIUID.isEmpty()) {
                sql = "SELECT acquisitionDate FROM MMel WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql = "SELECT acquisitionDate FROM MMel WHERE elId=" + util_2.Quote(elID) + ";";
            }
            rs = this.executeQuery(sql);

            Calendar actualDT = null;
            if (rs.next()) {
                actualDT = util_2.getCalendarFromString(rs.getString("acquisitionDate"), 0);
            } else {
                LOGGER.info("LorratecSQL.updateSeries: seriesIUID [" + seriesIUID + "] / elId [" + elID + "] not found on the server ==> no update");
                return;
            }
            // Without a stored date both date and time must be given; with one, either can change
            // alone. Example: stored 2020-05-10 14:30:00 and a new date 2021-01-02 with no time
            // gives 2021-01-02 14:30:00.
            if (actualDT == null && (acquisitionDate == null || seriesTime == null)) {
                LOGGER.error("LorratecSQL.updateSeries: impossible to update [" + seriesIUID + "]: impossible to get the acquisition Date while given seriesDate or Time is null");
                throw new LorratecDBException("LorratecSQL.updateSeries: impossible to update [" + seriesIUID + "]: impossible to get the acquisition Date while given seriesDate or Time is null");
            } else if (acquisitionDate != null) {
                if (actualDT == null) {
                    // No stored date: both the given date and time are applied below
                    actualDT = (Calendar) acquisitionDate.clone();
                }
                actualDT.set(Calendar.YEAR, acquisitionDate.get(Calendar.YEAR));
                actualDT.set(Calendar.MONTH, acquisitionDate.get(Calendar.MONTH));
                actualDT.set(Calendar.DAY_OF_YEAR, acquisitionDate.get(Calendar.DAY_OF_YEAR));

            }
            if (seriesTime != null) {
                actualDT.set(Calendar.HOUR_OF_DAY, seriesTime.get(Calendar.HOUR_OF_DAY));
                actualDT.set(Calendar.MINUTE, seriesTime.get(Calendar.MINUTE));
                actualDT.set(Calendar.SECOND, seriesTime.get(Calendar.SECOND));
            }
            sql = "UPDATE MMel SET ";

            // -1 leaves the patient unchanged.
            if (patientI != -1) {
                sql += ", patientI=" + patientI;
            }
            if (acquisitionDate != null || seriesTime != null) {
                sql += ", acquisitionDate='" + util_2.getStringFromCalendar(actualDT, 0) + "'";
            }
            if (newAccessionNumber != null) {
                sql += ", examIndex=" + util_2.trimAndQuote(newAccessionNumber);
            }
            if (newExamOrientation != null) {
                int index = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ExamOrient", "examOrientI", "examOrientation", newExamOrientation);
                if (index >= 0) {
                    sql += ", examOrientI=" + index;
                }
            }
            if (newExamType != null) {
                int index = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ExamType", "examTypeI", "examType", newExamType);
                if (index >= 0) {
                    sql += ", examTypeI=" + index;
                }
            }
            if (newDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_description", "descriptionI", "description", newDescription);
                if (descrI >= 0) {
                    sql += ", descriptionI=" + descrI;
                }
            }
            if (newStudyIUID != null) {
                sql += ", studyIUID=" + util_2.Quote(newStudyIUID);
            }
            if (newRequestNumber != null) {
                sql += ", studyDemandNumber=" + util_2.Quote(newRequestNumber);
            }
            if (newDicomStudyDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_studyDescription", "studyDescI", "studyDescription", newDicomStudyDescription);
                if (descrI >= 0) {
                    sql += ", studyDescI=" + descrI;
                }
            }
            if (newDicomSeriesDescription != null) {
                int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_seriesDescription", "seriesDescI", "seriesDescription", newDicomSeriesDescription);
                if (descrI >= 0) {
                    sql += ", seriesDescI=" + descrI;
                }
            }
            if (newPerformingPhysician != null) {
                int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", newPerformingPhysician);
                if (perfPhysI >= 0) {
                    sql += ", perfPhysI=" + perfPhysI;
                }
            }
            // With both a name and a medical number, one ordering physician row is looked up by
            // both; with only one, it is matched on its own column.
            if (newOrderingPhysician != null && newMedicalNumber != null) {
                int ordPhysI = LorratecSqlHelper.getFieldForOrderingPhysician(this, newOrderingPhysician, newMedicalNumber);
                if (ordPhysI >= 0) {
                    sql += ", ordPhysI=" + ordPhysI;
                }
            } else {
                if (newOrderingPhysician != null) {
                    int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_OrdPhys", "ordPhysI", "orderingPhysician", newOrderingPhysician);
                    if (ordPhysI >= 0) {
                        sql += ", ordPhysI=" + ordPhysI;
                    }
                }
                if (newMedicalNumber != null) {
                    int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_OrdPhys", "ordPhysI", "medicalNumber", newMedicalNumber);
                    if (ordPhysI >= 0) {
                        sql += ", ordPhysI=" + ordPhysI;
                    }
                }
            }
            // Example: only patientI 3 given builds UPDATE MMel SET , patientI=3, which the step
            // below turns into UPDATE MMel SET patientI=3; with no field at all the text ends in
            // SET and the method returns.
            if (sql.endsWith(", ")) {
                sql = sql.substring(0, sql.length() - 2);
            }
            if (sql.endsWith("SET ")) {
                // We didn't manage to update anything
                return;
            } else if (sql.startsWith("UPDATE MMel SET ,")) {
                // Each field is appended with a leading ", ", so remove the comma that directly follows SET
                sql = "UPDATE MMel SET" + sql.substring(17);
            }
            // If seriesIUID is null or empty, we will use the elID
            if (seriesIUID != null && !seriesIUID.isEmpty()) {
                sql += " WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql += " WHERE elId=" + util_2.Quote(elID) + ";";
            }
            // Execute the updateSeries
            executeUpdate(sql);
            // Update the linked doc(s)
            sql = "SELECT docI FROM joinDocEl,MMel WHERE joinDocEl.elI=MMel.elI and ";
            if (seriesIUID != null && !seriesIUID.isEmpty()) {
                sql += "seriesIUID=" + util_2.Quote(seriesIUID) + ";";
            } else {
                sql += "elId=" + util_2.Quote(elID) + ";";
            }
            // Documents holding the changed elements get a new modification date.
            rs = this.executeQuery(sql);
            String docIs = "";
            while (rs.next()) {
                docIs += (docIs.isEmpty() ? "" : ",") + rs.getString("docI");
            }
            if (!docIs.isEmpty()) {
                sql = "UPDATE MMdoc SET lastModifDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "' WHERE docI IN (" + docIs + ");";
                executeUpdate(sql);
            }
            // Updates the SearchEngine if extension is available
            try {
                // The search engine is refreshed with every elId of the series, or the single
                // elId.
                SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                if (extension != null) {
                    List<String> listofElIds = new ArrayList<>();
                    if (seriesIUID != null && !seriesIUID.isEmpty()) {
                        rs = this.executeQuery("SELECT elId FROM MMel WHERE seriesIUID=" + util_2.Quote(seriesIUID) + ";");
                        while (rs.next()) {
                            listofElIds.add(rs.getString("elId"));
                        }
                    } else {
                        listofElIds.add(elID);
                    }
                    extension.updateDocs(listofElIds, this);
                }
            } catch (Exception e) {
                LOGGER.error("Impossible to update the series in the SearchEngine", e);
            }
        } catch (NoDBconnectionException ndbc) {
            throw ndbc;
        } catch (Throwable t) {
            throw new LorratecDBException("LorratecSQL.updateSeries (sql = [" + sql + "]: " + t.getMessage(), t);
        }
    }
    // <= - - - - UPDATE elements



    @Override
    public int getNextLabelIdCounter() throws NoDBconnectionException, LorratecDBException {
        // Reserves one label id under a row lock; -1 on failure, with the transaction rolled back
        // in finally.
        int nextLabelId = -1;
        boolean transactionFinished = false;
        try {
            startTransaction();
            {
                ResultSet rs = this.executeQuery("SELECT nextLabelId FROM InternalCounter FOR UPDATE;");
                rs.next();
                nextLabelId = rs.getInt("nextLabelId");
            }
            executeUpdate("UPDATE InternalCounter SET nextLabelId=" + (nextLabelId + 1) + ";");
            commitTransaction();
            transactionFinished = true;
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getNextLabelIdCounter : " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.getNextLabelIdCounter: Unable to get the internal counters value", true);
            return -1;
        } finally {
            if (transactionFinished == false) {
                rollbackTransactionNoThrow();
            }
        }
        return nextLabelId;
    }

    /**
     * @param seriesIUID the seriesIUID of the series
     * @param contentCRC the CRC of the content to match
     * @return the docId corresponding to the given seriesIUID containing numberOfImages, else null (which means that we need to create a new doc)
     * @throws lorratec.util.LorratecDBException
     */
    public String checkIfDocExistsInDB(String seriesIUID, int numberOfImages, long contentCRC, int compressionType, int compressionVersion) throws NoDBconnectionException, LorratecDBException {
        // Finds a stored document for the series with the same image count and compression that
        // new content may replace, matched by content CRC.
        if (seriesIUID == null || seriesIUID.isEmpty()) {
            LOGGER.info("LorratecSQL.checkIfDocExistsInDB: null seriesIUID ==> new docId");
            return null;
        }
        if (numberOfImages <= 0) {
            LOGGER.error("LorratecSQL.checkIfDocExistsInDB: numberOfImages must be >=0 (is currently " + numberOfImages + ")");
            return null;
        }
        try {
            String sql = "SELECT docId, contentCRC FROM MMel, JoinDocEl, MMdoc WHERE MMel.elI=JoinDocEl.elI AND JoinDocEl.docI=MMdoc.docI AND seriesIUID=" + util_2.Quote(seriesIUID) + " AND zSize=" + numberOfImages
                    + " AND compressionType=" + compressionType + " AND compressionVersion=" + compressionVersion + ";";
            ResultSet rs = this.executeQuery(sql);
            try {
                Vector<String> docId = new Vector<>();
                Vector<Long> contentCRCs = new Vector<>();
                while (rs.next()) {
                    long s = rs.getLong("contentCRC");
                    // Rows with a CRC go to the front and rows without to the back, so a CRC match
                    // is found before a CRC-less row decides. Example: A without CRC and B with
                    // 77, incoming 77, gives order B, A and returns B.
                    if (s != 0) {
                        docId.insertElementAt(rs.getString("docId"), 0);
                        contentCRCs.insertElementAt(s, 0);
                    } else {
                        docId.addElement(rs.getString("docId"));
                        contentCRCs.addElement(s);
                    }
                }

                if (docId.isEmpty()) {
                    return null;
                }
                for (int i = 0; i < contentCRCs.size(); i++) {
                    long crc = contentCRCs.elementAt(i);
                    // A row without CRC is reused only when overwriteOldDocWithoutContentCRC is
                    // set; otherwise a new document is needed.
                    if (crc == 0) {
                        if (thisLorratecApplication.getBooleanProperty("overwriteOldDocWithoutContentCRC", false)) {
                            return docId.elementAt(i);
                        } else {
                            return null;
                        }
                    } else if (crc == contentCRC) {
                        return docId.elementAt(i);
                    }
                }
                return null;
            } finally {
                if (rs != null) {
                    rs.getStatement().close();
                }
            }

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.checkIfDocExistsInDB : " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.checkIfDocExistsInDB: Unable to get the internal counters value", true);
        }
        return null;
    }

    /**
     * This methods checks whether the docId and elements of this doc exist in DB.
     *
     * @param id the docId to look for
     * @return 0 (if not found), 1 (if docId found), 2 (if an elId starting with the docId found), 3 (if both)
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    int findIDinDB(final String id) throws NoDBconnectionException, LorratecDBException {
        // Example: a document row srv.42 plus an element srv.42.0 gives 1 | 2 = 3.
        int result = 0;
        ResultSet rs = null;
        try {
            //check docID
            rs = executeQuery("SELECT docId FROM MMdoc WHERE docID=" + util_2.Quote(id) + ";");
            if (rs.next()) {
                result |= 1;
            }
            //check elID
            rs = executeQuery("SELECT elId FROM MMel WHERE elId like " + util_2.Quote(id + ".%") + ";");
            if (rs.next()) {
                result |= 2;
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findIDinDB(" + id + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.findIDinDB: unable to check for [" + id + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns 2 when the element exists, matching the element bit of findIDinDB, else 0.
     */
    public int findElIDinDB(final String elID) throws NoDBconnectionException, LorratecDBException {
        int result = 0;
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT elId FROM MMel WHERE elID=" + util_2.Quote(elID) + ";");
            if (rs.next()) {
                result = 2;
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findIDinDB(" + elID + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.findElIDinDB: unable to check for [" + elID + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * An empty string, not null, means no match.
     */
    public String getDocIdFromOriginalDocId(final String originalDocId) throws NoDBconnectionException, LorratecDBException {
        String result = "";
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT docId FROM MMdoc WHERE originalDocId=" + util_2.Quote(originalDocId) + ";");
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getDocIdFromOriginalDocId(" + originalDocId + "): " + e.getMessage(), e);
        } catch (Throwable e) {
            SQLerror(e, "LorratecSQL.getDocIdFromOriginalDocId: unable to check for [" + originalDocId + "]", true);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }
	
	/**
	 * Queues one UPDATE copying an incoming element onto its stored twin: creator, description,
	 * changed text fields, report data when SynchronizeReceiverVector allows, ElMM, El2D and
	 * ElBundle fields, the patient and public labels. Patient rows may be inserted or queued on
	 * the way.
	 */
	private void buildCommandToUpdateDocument(Vector <String> sqlCommands, basicElHeader element, basicElHeader existingEl)
	throws NoDBconnectionException, LorratecDBException
	{
		try
		{
			String updateEl = "UPDATE MMel SET ";
			// A user creator is stored as creatorUserI; any other address is looked up as an
			// entity.
			if (Users.getUserIFromTmAddress(element.getCreator()) != 0)
				updateEl += "creatorUserI=" + Users.getUserIFromTmAddress(element.getCreator());
			else
				updateEl += "creatorEntityI=" + EntityList.getEntityIFromTmAddress(element.getCreator()); 
			int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
					"MM_description", "descriptionI", "description", element.getDescription());
			if( descrI >= 0 )
				updateEl += ", descriptionI=" + descrI;
			// A changed status is merged with the stored one through updateStatus rather than
			// replacing it.
			if( element.getStatus() != null && !element.getStatus().equals(existingEl.getStatus()) )
				updateEl += ", status='"+basicElHeader.updateStatus(element.getStatus(), existingEl.getStatus())+"'";
			if( element.getSite() != null && !element.getSite().equals(existingEl.getSite()) )
				updateEl += ", site="+util_2.Quote(element.getSite());
			if( element.getTechnician() != null && !element.getTechnician().equals(existingEl.getTechnician()) )
				updateEl += ", technician="+util_2.Quote(element.getTechnician());
			if( element.getFilterName() != null && !element.getFilterName().equals(existingEl.getFilterName()) )
				updateEl += ", filterName="+util_2.Quote(element.getFilterName());
			if( element.getDicomStudyId() != null && !element.getDicomStudyId().equals(existingEl.getDicomStudyId()) )
				updateEl += ", dicomStudyId="+util_2.Quote(element.getDicomStudyId());
			// Report fields are copied only when the synchronization check says the incoming
			// status should win.
			if (SynchronizeReceiverVector.synchronizeReportStatus(this, element, existingEl, false)) {
				updateEl += ", reportStatus="+element.getReportStatus();
				//Next, we must manage the reportComment without duplicating data every time the comment is modified
				int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ReportComment", "repComI", "reportComment", element.getReportComment());
				if( repComI >= 0 )
					updateEl += ", repComI=" + repComI;
				if( element.getReportDate()!=null )
					updateEl += ", reportDate='"+util_2.getStringFromCalendar(element.getReportDate(),1)+"'";
				if( element.getReportDoctor()!=null )
					updateEl += ", reportDoctor="+util_2.Quote(element.getReportDoctor().getName());
				if( element.getPathology() != null && !element.getPathology().isEmpty() )
					updateEl += ", pathology="+util_2.Quote(element.getPathology().getUniqueId());
			}
			//Now the specific "elMM" fields
			if( element instanceof ElMM )
			{
				ElMM mEl = (ElMM) element;
				String tmpSt = util_2.getStringFromCalendar(mEl.getAcquisitionDate(), 0) ;
				// A missing acquisition date is replaced by the current time.
				if( tmpSt!=null )
					updateEl += ", acquisitionDate='"+tmpSt+"'";
				else
					updateEl += ", acquisitionDate='"+util_2.getStringFromCalendar(Calendar.getInstance(), 0)+"'";
				if( mEl.getExamIndex() != null && !mEl.getExamIndex().isEmpty() )
					updateEl += ", examIndex="+util_2.trimAndQuote(mEl.getExamIndex());
				int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_OrdPhys", "ordPhysI", "orderingPhysician",
						(mEl.getOrderingPhysician()!=null ? mEl.getOrderingPhysician().getName() : null));
				if( ordPhysI >= 0 )
					updateEl += ", ordPhysI=" + ordPhysI;
				int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_perfPhys", "perfPhysI", "performingPhysician",
						(mEl.getPerformingPhysician()!=null ? mEl.getPerformingPhysician().getName() : null));
				if( perfPhysI >= 0 )
					updateEl += ", perfPhysI=" + perfPhysI;
				descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_seriesDescription", "seriesDescI", "seriesDescription", mEl.getSeriesDescription());
				if( descrI >= 0 )
					updateEl += ", seriesDescI=" + descrI;
				descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_studyDescription", "studyDescI", "studyDescription", mEl.getStudyDescription());
				if( descrI >= 0 )
					updateEl += ", studyDescI=" + descrI;
				if( mEl.getImageType() != null && !mEl.getImageType().isEmpty())
					updateEl += ",imageType="+util_2.Quote(mEl.getImageType());
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamOrient", "examOrientI", "examOrientation", mEl.getExamOrientation());
				if( index >= 0 )
					updateEl += ", examOrientI=" + index;
				if( mEl.getRoom() != null && !mEl.getRoom().trim().isEmpty())
					updateEl += ", room="+util_2.Quote(mEl.getRoom());
				if( mEl.getManufacturerModelName() != null && !mEl.getManufacturerModelName().trim().isEmpty())
					updateEl += ", manufacturerModel="+util_2.Quote(mEl.getManufacturerModelName());
				if( mEl.getRequestNumber() != null && !mEl.getRequestNumber().trim().isEmpty())
					updateEl += ", studyDemandNumber="+util_2.Quote(mEl.getRequestNumber());
			}
			//And the fields of El2D
			if( element instanceof El2D )
			{
				El2D mEl = (El2D) element;
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamType", "examTypeI", "examType", mEl.getExamType());
				if( index >= 0 )
					updateEl += ", examTypeI=" + index;
			}
			//Then, the specific ElBundle fields
			if( element instanceof ElBundle)
			{
				ElBundle mEl = (ElBundle) element;
				// The bundle file name is cut to the column length read from the schema.
				updateEl += ", bundleFileName="+util_2.Quote(mEl.getOriginalFileName(getMMelBundleFileNameFieldLength()));
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamType", "examTypeI", "examType", mEl.getExamType());
				if( index >= 0 )
					updateEl += ", examTypeI=" + index;
			}
			//Finally, the patient
			int patientI = 0;
			if ( element instanceof ElMM )
			{
				Patient patient = element.getPatient();
				// A patientI of 0 means no stored patient matched the incoming one.
				patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, patient);
				//If the PatientI is equal to 0, we search if the existing patient has one of the qualified
				//	identifiers of the incoming patient.
				//Otherwise, we have to create the new patient and associate it to this document
				Patient existingPatient = existingEl.getPatient();
				boolean updatePatientData = true;
				// When the incoming patient shares a qualified identifier with the stored
				// element's patient, that patient is kept and its data left as is.
				if (patientI == 0 && existingPatient != null && patient != null)
				{
					Iterator<PersonIdentifier> it = patient.getQualifiedIdentifierList().iterator();
					while (it.hasNext())
					{
						PersonIdentifier identifier = it.next();
						if (existingPatient.hasIdentifier(identifier))
						{
							//The incoming patient shares an identifier with the existing patient:
							//	the existing patient data is kept unchanged
							updatePatientData = false;
							patientI = existingPatient.getPatientI();
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("Patient found with qualified identifier (oid {}), no update of the patient table.",
										identifier.getIssuer());
							break;
						}
					}
				}
				// Otherwise a new patient id is reserved under a row lock, the Patient insert is
				// queued with the other commands, and identifiers are written at once through the
				// helper.
				if (updatePatientData && (patientI == 0) && patient != null )
				{
					//We have to get the internal patient number from InternalCounter
					int nextPatientI = 0;
					boolean transactionFinished = false;
					try {
						//--- BEGIN TRANSACTION
						startTransaction();
						//And get a new value of the record (the counter of number patients in the DB)
						ResultSet rs = executeQuery("SELECT nextPatientI FROM InternalCounter FOR UPDATE;");
						rs.next();
						nextPatientI = rs.getInt("nextPatientI");
						//Now update the counter
						executeUpdate("UPDATE InternalCounter SET nextPatientI=" + (nextPatientI+1) + ";");
						//--- END TRANSACTION
						commitTransaction();
						transactionFinished = true;
					} catch (NoDBconnectionException e) {
						throw new NoDBconnectionException("LorratecSQL.storeDoc : "+e.getMessage(), e);
					} catch (Throwable e) {
						SQLerror(e, "LorratecSQL.storeDoc: Unable to get the internal counters value", true);
					} finally {
						//To be sure to rollback all if an exception occurred
						if (!transactionFinished) {
							rollbackTransactionNoThrow();
						}
					}
					
					//then we can insert the patient inside the DB !
					StringBuilder sbStorePatientSQL = new StringBuilder("INSERT INTO Patient SET patientI=")
							.append(nextPatientI);
					patientI = nextPatientI;
					if( patient.getName()!=null )
						sbStorePatientSQL.append(", name=").append(util_2.Quote(StringUtilities.trimHats(patient.getName())));
					if( patient.getBirthDate()!=null )
						sbStorePatientSQL.append(", birthDate='")
						.append(util_2.getStringFromDateCalendar(patient.getBirthDate(), 0)).append("'");
					if( patient.getStatus() > 0 )
						sbStorePatientSQL.append(", status=").append(patient.getStatus());
					sbStorePatientSQL.append(";");
					sqlCommands.addElement(sbStorePatientSQL.toString());
					//Then we insert all the patient identifiers
					PersonIdentifiers personIdentifiers = patient.getPersonIdentifiers();
					for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers())
					{
						LorratecSqlHelper.addPersonIdentifier(this, identifier, patientI);
					}
				}
				updateEl += ", patientI="+patientI;
			}
			
			if (element instanceof ElMM) {
				ElMM mEl = (ElMM) element;
				if (mEl.getLabels() != null && ! mEl.getLabels().isEmpty())
					for (Label label : mEl.getLabels()) {
						String id = null;
						// Only public labels are linked, through the first public label with the
						// same name; private labels are passed over and unknown names are logged.
						if (! label.isPrivate()) {
							String name =label.getName();
							LabelList labelsFromName = ServerLabelManager.getInstance().getLabelList().getPublicLabels().getLabelsFromName(name);
							if (labelsFromName.isEmpty()) {
								LOGGER.error("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: no public label found with name: [" +
										name + "]");
								continue;
							} else {
								id = labelsFromName.get(0).getId();
								if (id != null && !id.isEmpty()) {
									if (!existsLabelForDocument(id, mEl.getI())) {
										VectorUtilities.addElementUnique(sqlCommands,
												"INSERT IGNORE INTO JoinElLabel SET labelId=" + util_2.Quote(id)+", elI="+mEl.getI());
									}
								}
							}
						}
					}
			}

			// The update targets the stored elI.
			sqlCommands.addElement(updateEl + " WHERE elI=" + existingEl.getI() + ";");
		}	
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.storeDoc" + e.getMessage(), e);
		}
		catch (Throwable e) {
			SQLerror (e, "LorratecSQL.storeDoc", true);
		}
	}

	/**
	 *
	 * @return true if the elements of the doc were removed from ElementMedia
	 */
	public boolean deleteFromPublisherTables (DocMM docToDelete)
	throws NoDBconnectionException, LorratecDBException
	{
		// Removes the document's elements from ElementMedia once no MMDoc row carries its id; true
		// only when that delete ran.
		if (docToDelete == null)
			return false;
		//------------ Update ElementMedia ------------
		try{
			//Count the number of documents in the database with this id
			String sql = "SELECT COUNT(*) FROM MMDoc WHERE docID="+util_2.Quote(String.valueOf(docToDelete.getId()));
			ResultSet rs = executeQuery(sql);
			rs.next();
			// A remaining row means the document still exists, so nothing is removed.
			if( rs.getInt(1) > 0 )
				return false;//there is still at least a document in DB with this id
		}catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.deleteFromPublisherTables : "+e.getMessage(), e);
		} catch (Exception e) {
			SQLerror(e,"LorratecSQL.deleteFromPublisherTables: unable to count"
					+" the number of docs remaining in the DB with id ["+docToDelete.getId()+"]", true);
		}
		if( docToDelete.getNumberElements() > 0 )
		{
			String sql ="DELETE FROM ElementMedia WHERE elID IN(";
			for( int i=0; i<docToDelete.getNumberElements(); i++ )
			{
				sql += (i>0 ? "," : "")+util_2.Quote(String.valueOf(docToDelete.getElementsVector().elementAt(i).getId()));
			}
			sql += ");";
			try {
				executeUpdate(sql);
				return true;
			}catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.deleteFromPublisherTables : "+e.getMessage(), e);
			}
			catch (Exception e) {
				SQLerror (e, "LorratecSQL.deleteFromPublisherTables: unable to remove from ElementMedia elements from doc ["+docToDelete.getId()+"]", true);
			}
		}
		return false;
	}

	@Override
	public void setMaxAbsoluteNumberOfDbAnswers(int maxNb) {
		// The answer cap is kept in this field; getDocIDList reads it through the getter.
		this.maxAbsoluteNumberOfConnections = maxNb;
	}

	@Override
	public int getMaxAbsoluteNumberOfDbAnswers() {
		return maxAbsoluteNumberOfConnections;
	}

	
	/**
	 * Only tms and tmp entities are checked. The version property must equal the DbVersion table
	 * and 4.98; a mismatch throws LorratecDBFatalException, and a missing DB version is only
	 * logged.
	 */
	void checkUpgradeDB() throws Exception {
		double dbVersion = 0;
		try {
			String entity = thisLorratecApplication.getMandatoryProperty("globalName");

			if (!"tms".equals(entity) && !"tmp".equals(entity)) {
				LOGGER.info("Automatic DB upgrade is only active for TMS and TMP");
				return;
			}
			// Takes four characters after the entity name and one separator, e.g. tms-4.98.1 gives
			// 4.98.
			double entityVersion = Double.parseDouble(thisLorratecApplication.getMandatoryProperty("version").substring(entity.length()+1, entity.length()+5));

			ResultSet rs = executeQuery("SELECT version FROM DbVersion;");

			if (rs.next()) {
				dbVersion = rs.getDouble("version");
			}

			if (dbVersion == 0) {
				LOGGER.error("LorratecSQL.checkUpgradeDB: impossible to extract the DB version from the DB");
				return;
			}

			if (entityVersion != dbVersion) {
				throw new LorratecDBFatalException("DB version " + dbVersion +
					" doesn't match entity version " + entityVersion);
			}

			if (dbVersion != 4.98) {			
				throw new LorratecDBFatalException("DB and entity versions "+ dbVersion +
					" don't match source code 4.98"); 
			}
			LOGGER.info("Current DB tables version = " + dbVersion);
		} catch (Exception t) {
			LOGGER.error("checking DB for version (current version = " + dbVersion + ")", t);
			throw t;
		}
	}
	
	
	/**
	 * @param info the data about the element
	 * @return True if the updated has been done
	 */
	public boolean updateElement(UpdateElementInfo info) {
		// Writes each requested field, quoted as text, to every listed element, then refreshes the
		// search engine; false on empty input or any failure.
		if (info == null || info.getElIds() == null || info.getElIds().isEmpty()) {
			return false;
		}
		try {
			String sql ="UPDATE MMel SET ";
			boolean firstField = true;
			for (UpdateElementInfo.FieldToUpdate update : info.getUpdates()) {
				sql += ((!firstField) ? ", " : "" )+ update.getFieldDefinition() + " = " + util_2.Quote(String.valueOf(update.getNewValue()));
				firstField = false;
			}
			sql += " WHERE elId IN (";
			firstField = true;
			for (String elId : (Vector<String>) info.getElIds()) {
				sql += (!firstField ? ", " : "") + util_2.Quote(String.valueOf(elId));
				firstField = false;
			}
			sql += ");";
			executeUpdate(sql);
			try {
				SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
				if (extension != null) {
					extension.updateDocs(info.getElIds(), this);
				}
			} catch (Exception e) {
				LOGGER.error("Impossible to update an element in the SearchEngine", e);
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Executing " + info, e);
			return false;
		}
	}
	
	@Override
	public void updateElmmStatus(String elId, String tag, boolean addTag) throws LorratecDBException, NoDBconnectionException {
		// Adds a tag when absent or removes every occurrence, then bumps the document's date.
		// Example: status AB with C added gives ABC; removing B gives A.
		if (elId == null || tag == null)
			return;
		String sql = null;
		try {
			sql ="SELECT status FROM MMel WHERE elId="+util_2.Quote(elId)+";";
			ResultSet rsTmp = executeQuery(sql);
			rsTmp.next();
			if (!rsTmp.isAfterLast()) {
				String originalStatus = rsTmp.getString("status");
				String modifiedStatus = null;
				if (addTag) {
					if (! originalStatus.contains(tag))
						modifiedStatus = originalStatus + tag;
				} else {
					modifiedStatus = originalStatus.replace(tag, "");
				}
				
				// A tag already present leaves modifiedStatus null, so nothing is written.
				if (modifiedStatus != null) {
					sql = "UPDATE MMel SET status="+util_2.Quote(modifiedStatus)+" WHERE elId="+util_2.Quote(elId)+";";
					executeUpdate(sql);
					sql ="UPDATE MMdoc SET lastModifDate='"+
							util_2.getStringFromCalendar(Calendar.getInstance(), 0)+
							"' WHERE docID="+util_2.Quote(String.valueOf(DocMM.getDocIdFromElId(elId)))+";";
					executeUpdate(sql);
				}
			}
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.updateElmmStatus : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.updateElmmStatus: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.updateElmmStatus: Error in sending to the database the command [" + sql + "]", te);
		}
	}

	
	
	/**
	 * Get ElID value from a Series UID
	 * @param serieUID the series instance UID
	 * @return the elID of the element, or an empty string if serieUID is empty
	 */
	public String getElIDFromSerieUID(String serieUID) throws LorratecDBException, NoDBconnectionException {
		// An empty series UID returns an empty string; otherwise the elID of the first matching
		// row is returned.
		if (serieUID.isEmpty())
			return "";

		String sql = null;
		ResultSet rs = null;	
		try {
			sql ="SELECT elID FROM MMEL WHERE seriesIUID = " + util_2.Quote(serieUID) + ";";
			rs = executeQuery(sql);
			rs.next();
			return String.valueOf(rs.getString("elID"));
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.getElIDFromSerieUID : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.getElIDFromSerieUID: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.getElIDFromSerieUID: Error in sending to the database the command [" + sql + "]", te);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public List<Integer> getElIsFromElIds(Collection<String> elIds) throws LorratecDBException, NoDBconnectionException {
		return getElIsFromList(elIds, false);
	}

	
	/**
	 * @return a list of internal element identifiers, or null if ids is empty
	 * @param ids the list of elId
	 * @param elIdAreDocIds: special case where the given list does not contain element IDs but
	 * 				document IDs; a ".%" suffix is then added to the values
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	private List<Integer> getElIsFromList(Collection<String> ids, boolean elIdAreDocIds) throws LorratecDBException, NoDBconnectionException {
		if (ids.isEmpty())
			return null;

		String sql = null;
		ResultSet rs = null;	
		String suffix = elIdAreDocIds ? ".%" : "";
		
		try {
			StringBuilder sbSql = new StringBuilder("SELECT elI FROM MMEL WHERE elId in (");
			boolean first = true;
			for (String id : ids) {
				if (!first)
					sbSql.append(",");
				sbSql.append(util_2.Quote(id + suffix));
				first = false;
			}
			sbSql.append(");");
			sql = sbSql.toString();
			rs = executeQuery(sql);
			List<Integer> result = new ArrayList<>();
			while (rs.next()) {
				int elI = rs.getInt("elI");
				result.add(elI);
			}
			return result;
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.getElIFromElId : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.getElIFromElId: Error in sending to the database the command [" + sql + "]", te);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	public static DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * True when the label is already linked to the element.
	 */
	private boolean existsLabelForDocument(String labelId, int elI) {
		try {
			String sql = "SELECT * FROM joinellabel WHERE labelId=" + util_2.Quote(labelId) + " and elI=" + elI + ";";
			ResultSet rs = executeQuery(sql);
			return rs.next();
		} catch (Throwable t) {
			LOGGER.error("Impossible to read labels from DB for labelId [" + labelId + "], elI [" + elI + "]", t);
			return true; // reported as existing so that no insert is done
		}
	}

    /**
     * Get the elI from elID
     *
     * @param elIdString String
     * @return Integer
     * @throws LorratecDBException
     */
    @Override
    public Integer getElIFromElId(String elIdString) throws LorratecDBException, NoDBconnectionException {
        if (elIdString.isEmpty()) {
            return null;
        }

        String query = null;
        ResultSet rsGetElIFromElId = null;
        try {
            query = "SELECT elI FROM MMEL WHERE elId = " + util_2.Quote(elIdString) + ";";

            rsGetElIFromElId = executeQuery(query);

            if (rsGetElIFromElId.next()) {
                return rsGetElIFromElId.getInt("elI");
            }
        } catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.getElIFromElId : " + e.getMessage(), e);

        } catch (Throwable te) {
            SQLerror(te,
                    "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + query + "]",
                    false);
            throw new LorratecDBException(
                    "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + query + "]", te);
        } finally {
            try {
                rsGetElIFromElId.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     *
     * @param patientI id of the patient
     * @return Patient
     * @throws LorratecDBException
     */
    @Override
    public Patient getPatient(int patientI) throws LorratecDBException, NoDBconnectionException {
        return LorratecSqlHelper.getPatient(this, patientI);
    }

    /**
     * Negative counts are stored as 0; failures are only logged.
     */
    public void updateOriginalNbFiles(String elId, int nbFiles) {
        if (elId == null || elId.isEmpty()) {
            return;
        }

        if (nbFiles < 0) {
            nbFiles = 0;
        }

        try {
            executeUpdate("UPDATE MMel SET originalNbFiles=" + nbFiles + " WHERE elId=" + util_2.Quote(elId) + ";");
        }
        catch (Throwable e) {
            LOGGER.error("Impossible to update originalNbFiles for el " + elId + ": " + e);
        }
    }

    /**
     * Mammography candidates: elements of every patient sharing the given identifiers, with
     * modality MG, CT or CR, a breast or mammo exam type, a file location and no index name.
     */
    public List<String> getAllMammoDocIdsWithoutIndexnameLinkedToPatient(PersonIdentifiers personIdentifiers) throws NoDBconnectionException, SQLException, LorratecDBException {
        List<String> documentIds = new ArrayList<>();
        List<Patient> patients = findPatientFromHospitalId(personIdentifiers);
        String patientIds = patients.stream()
                .map(p -> String.valueOf(p.getPatientI()))
                .collect(Collectors.joining(","));
        String sql = "select distinct mmel.elid from mmel, mm_examtype " +
                " where patientI in (" + patientIds + ") and modality in ('MG','CT','CR') " +
                " and mmel.examtypeI = mm_examtype.examTypeI and (examType like '%BREAST%' or examType like '%MAMMO%')" +
                "and (url != '' or urlBackup != '') and indexname is null;";
        ResultSet rs =  executeQuery(sql);
        while (rs.next()) {
            String documentId = rs.getString("MMEL.ElID");
            documentIds.add(documentId);
        }
        return documentIds;
    }

    /**
     * Finds a patient who has an element with the given exam index and an identifier with the
     * given value. Values are bound as statement parameters; with several matches one map entry is
     * returned, null when none.
     */
    public Patient getPatient(String hospitalId, String examIndex)
            throws NoDBconnectionException, LorratecDBException, SQLException {
        String sql = "select DISTINCT Patient.*, PersonIdentifier.* "
                + "from patient LEFT JOIN PersonIdentifier USING (patientI) "
                + "WHERE patientI IN (SELECT MMel.patientI FROM MMel JOIN PersonIdentifier USING (patientI) "
                + "WHERE PersonIdentifier.value = ? AND MMel.examIndex = ?)";
        Map<Integer, Patient> patients = new HashMap<>();
        // try-with-resources closes the statement after the patients are read.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, hospitalId);
            ps.setString(2, examIndex);
            LorratecSqlHelper.extractPatientsFromResultSet(patients, ps.executeQuery(), this);
        }
        catch (Throwable e) {
            // Errors, a lost connection too, are reported through SQLerror, and the method then
            // carries on with whatever patients were collected.
            SQLerror(e, "LorratecSQL.findPatientFromHospitalId: impossible to get the patient",
                    false, false);
        }
        if (patients.isEmpty()) {
            return null;
        }
        return patients.values().toArray(new Patient[0])[0];
    }

    public void updateIndexName(String elId, String indexname) {
        if (StringUtils.isBlank(elId) || StringUtils.isBlank(indexname)) {
            throw new IllegalArgumentException("elId and indexname must not be null or empty");
        }
        try {
            executeUpdate("UPDATE MMel SET indexname = " + util_2.Quote(indexname) + " WHERE elId = " + util_2.Quote(elId) + ";");
        }
        catch (Exception e) {
            LOGGER.error("Impossible to update indexname for el " + elId, e);
        }
    }

    public void updateMammoClassification(String elId, MammoModality mammoclassification) {
        if (StringUtils.isBlank(elId) || mammoclassification == null) {
            throw new IllegalArgumentException("elId and mammoclassification must not be null or empty");
        }
        try {
            executeUpdate("UPDATE MMel SET mammoclassification = '" + mammoclassification.getValue() +
                    "' WHERE elId = " + util_2.Quote(elId) + ";");
        }
        catch (Exception e) {
            LOGGER.error("Impossible to update mammoclassification for el " + elId, e);
        }
    }

    public String getIndexName(String elId) {
        if (StringUtils.isBlank(elId)) {
            throw new IllegalArgumentException("elId must not be null or empty");
        }
        try {
            String sql = "SELECT indexname FROM MMel WHERE elId = " + util_2.Quote(elId) + ";";
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                return rs.getString("indexname");
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get indexname for el " + elId, e);
        }
        return null;
    }

    public MammoModality getMammoclassification(String elId) {
        if (StringUtils.isBlank(elId)) {
            throw new IllegalArgumentException("elId must not be null or empty");
        }
        try {
            String sql = "SELECT mammoclassification FROM MMel WHERE elId = " + util_2.Quote(elId) + ";";
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                return MammoModality.get(rs.getString("mammoclassification"));
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get mammoclassification for el " + elId, e);
        }
        return null;
    }

    /**
     * Returns the patientI of the first patient with exactly this name, or -1 when none or on
     * error.
     */
    public int getPatientIdFromName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name cannot be null or empty");
        }
        try {
            String sql = "SELECT patientI FROM Patient WHERE name = " + util_2.Quote(name);
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get patient id for name " + name, e);
        }
        return -1;
    }

    /**
     * Force the Last Modif date of All POB patient Doc to Now().
     *
     * @param pat The patient for which we really want all the documents which are modified!
     * @throws SQLException
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    @Override
    public void updatePatientLastModifDate(Patient pat) throws SQLException, NoDBconnectionException, LorratecDBException {

        // Bumps the modification date of every document holding the patient's elements, resolving
        // patientI first when it is 0, then refreshes the patient in the search engine.
        int patientI = pat.getPatientI();

        if (patientI == 0) {
            patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, pat);
        }

        String listOfDocI = "";
        ResultSet rsNbPatientDocs = executeQuery("SELECT docI FROM joinDocEl, MMel WHERE joinDocEl.elI=MMel.elI AND patientI=" + patientI + ";");
        while (rsNbPatientDocs.next()) {
            listOfDocI += rsNbPatientDocs.getInt("docI") + ",";
        }

        if (listOfDocI.length() > 1) {
            executeUpdate("UPDATE MMdoc SET lastModifDate=NOW() WHERE docI in (" + listOfDocI.substring(0, listOfDocI.length() - 1) + ");");
        }

        try {
            SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
            if (extension != null) {
                extension.patientUpdate(pat, pat);
            }
        } catch (Exception e) {
            LOGGER.error("Impossible to update patient in the SearchEngine", e);
        }
    }

    /**
     * Builds ElMM headers for every element of a series with the same document, patient and
     * element queries as getDocHeaders, but without access filtering, labels, notes or recipients;
     * errors are logged and give a partial or empty list.
     */
    public List<ElMM> getElMMsFromSerieInstanceUID(String serieInstanceUID) {
        List<ElMM> results = new ArrayList<>();

        if (StringUtils.isNotBlank(serieInstanceUID)) {
            Map<Integer, DocMM> docHash = new HashMap<>();

            String query = "SELECT docI, docID, lastModifDate, notifiedToEPR, originalDocID " +
                    "FROM MMdoc WHERE docI IN (select docI from joindocel where eli in (select eli from mmel where seriesIUID = " +
                    util_2.Quote(serieInstanceUID) + "));";

            try (ResultSet rs = executeQuery(query)) {
                while (rs.next()) {
                    DocMM doc = new DocMM();
                    doc.setI(rs.getInt("docI"));
                    doc.setId(rs.getString("docID"));
                    doc.setLastModifDate(util_2.getCalendarFromString(rs.getString("lastModifDate"), 0));
                    doc.setContainerTms(mTmsAddress);
                    doc.setnotifiedToEPR(rs.getBoolean("notifiedToEPR"));
                    doc.setOriginalDocId(rs.getString("originalDocID"));
                    docHash.put(rs.getInt("docI"), doc);
                }
            }
            catch (NoDBconnectionException | SQLException e) {
                LOGGER.error("Problem while getting docMMs from serieInstanceUID", e);
            }

            StringBuilder sqlPat = new StringBuilder();
            sqlPat.append("SELECT DISTINCT Patient.*, PersonIdentifier.*, MeasureTracker.measureTrackerId \n")
                    .append("FROM MMel LEFT JOIN Patient USING (patientI) LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ")
                    .append("ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL \n")
                    .append("WHERE MMel.seriesIUID = ")
                    .append(util_2.Quote(serieInstanceUID))
                    .append(";");

            Map<Integer, Patient> patients = new HashMap<>();
            try (ResultSet rsPat = executeQuery(sqlPat.toString(), "GetDocHeaders-sqlPat", null)) {
                LorratecSqlHelper.extractPatientsFromResultSet(patients, rsPat, this);
                rsPat.getStatement().close();
            }
            catch (Throwable e) {
                LOGGER.error("Problem while getting ElMMs from serieInstanceUID", e);
            }

            query = "SELECT JoinDocEl.docI, MMel.*, MM_description.description, MM_PerfPhys.performingPhysician, " +
                    "MM_OrdPhys.orderingPhysician, MM_OrdPhys.medicalNumber, MM_ExamType.examType, MM_ExamOrient.examOrientation, " +
                    "MM_seriesDescription.seriesDescription, MM_studyDescription.studyDescription, MM_ReportComment.reportComment, " +
                    "ExternalAccessCode.externalAccessCode " +
                    "FROM JoinDocEl, MMel " +
                    "LEFT JOIN MM_description ON (MMel.descriptionI=MM_description.descriptionI) " +
                    "LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) " +
                    "LEFT JOIN MM_OrdPhys ON (MMel.ordPhysI=MM_OrdPhys.ordPhysI) " +
                    "LEFT JOIN MM_ExamType ON (MMel.examTypeI=MM_ExamType.examTypeI) " +
                    "LEFT JOIN MM_ExamOrient ON (MMel.examOrientI=MM_ExamOrient.examOrientI) " +
                    "LEFT JOIN MM_seriesDescription ON (MMel.seriesDescI=MM_seriesDescription.seriesDescI) " +
                    "LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) " +
                    "LEFT JOIN MM_ReportComment ON (MMel.repComI=MM_ReportComment.repComI) " +
                    "LEFT JOIN ExternalAccessCode ON (MMel.studyIUID=ExternalAccessCode.studyIUID) " +
                    "WHERE JoinDocEl.elI=MMel.elI AND MMel.seriesIUID = " + util_2.Quote(serieInstanceUID) + ";";

            try (ResultSet resultSet = executeQuery(query)) {
                while (resultSet.next()) {
                    Map<Integer, ElMM> elems = new HashMap<>();
                    // A fresh elems map per row holds at most that row's element, so each ElMM is
                    // added once.
                    extractElMM(docHash, elems, resultSet, new HashMap<>(), patients);

                    // Add elems to the result list
                    results.addAll(elems.values());
                }
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Problem while getting ElMMs from serieInstanceUID", e);
            }
        }

        return results;
    }


    @Override
    public DatabasePropertiesReaderInterface getDatabasePropertiesReader() {
        return this.dbConfigReader;
    }

    /**
     * Ids of every measure tracker row linked to the patient.
     */
    public List<String> getPatientMeasureTrackers(Patient patient) throws SQLException, NoDBconnectionException, LorratecDBException {
        String sql = "select measureTrackerId from MeasureTracker where patientI = " + util_2.Quote(patient.getPatientI());
        List<String> patientMeasureTrackers = new ArrayList<>();
        ResultSet rs = executeQuery(sql);
        while (rs.next()){
            String patientMeasureTracker = rs.getString("measureTrackerId");
            patientMeasureTrackers.add(patientMeasureTracker);
        }
        return patientMeasureTrackers;
    }

    /**
     * Reassigns each tracker to the new patient, inserting it when missing; a failing tracker is
     * logged and the rest go on. The final log lists every tracker tried.
     */
    public void mergePatientsMeasures(List<String> oldPatientMeasureTrackers, Integer newPatientI) throws SQLException, NoDBconnectionException, LorratecDBException {
        StringBuilder oldPatientMeasureTrackersS = new StringBuilder();
        String separator = "";
        for (String patientMeasureTracker : oldPatientMeasureTrackers) {
            try {
                StringBuilder sql = new StringBuilder();
                oldPatientMeasureTrackersS.append(separator);
                oldPatientMeasureTrackersS.append(patientMeasureTracker);
                separator = ",";
                sql.append("INSERT INTO MeasureTracker(measureTrackerId,patientI) VALUES(")
                        .append(util_2.Quote(patientMeasureTracker)).append(",")
                        .append(util_2.Quote(newPatientI))
                        .append(") ")
                        .append("ON DUPLICATE KEY UPDATE ")
                        .append("patientI = ")
                        .append(util_2.Quote(newPatientI));
                executeUpdate(sql.toString());
            }
            catch (Exception e) {
                if(LOGGER.isErrorEnabled()) {
                    LOGGER.error(
                            "Impossible to assign inherited [" + oldPatientMeasureTrackersS.toString() +
                                    "] MeasureTracker(s) to patient " + newPatientI, e);
                }
            }
        }
        LOGGER.info("Assigned inherited [" + oldPatientMeasureTrackersS.toString() +
                "] MeasureTracker(s) to patient " + newPatientI);
    }

}
