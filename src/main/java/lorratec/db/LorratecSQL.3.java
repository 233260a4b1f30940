package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.community.enums.CommunityStatus;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.pathology.PathologyInformation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

	private String mTmsAddress;

	// ===============================================================================================================
	// Get the headers of the documents.
	// The output of this function is a vector of docHeader. In each docHeader,
	// there is the list of elements which belong to the doc
	// ===============================================================================================================
	public Vector<DocMM> getDocHeaders(List<String> docIDList, UserIdentification userIdentification, boolean extendOwnership, boolean strictDocID)
			throws LorratecDBException, NoDBconnectionException {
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
		if (docIDList == null || docIDList.isEmpty()) {
			return null;
		} else {
			if (userIdentification == null) {
				throw new LorratecDBException("LorratecSQL.getDocHeaders: Erroneous null tmAddress");
			}

			// normalize
			if (userIdentification.getUserInstanceLogin() != null || userIdentification.getUserId() != null) {
				userIdentification = userIdentification.getNormalized(getTmsAddress());
			}

			String tmAddress = userIdentification.getUserId();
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
					// Drops the trailing comma left by the loop; with ids "A" and "B" the list
					// "'A','B'," becomes "'A','B'". The list is never empty here because the loop
					// always adds at least one id.
					sqlDoc += docIDs.substring(0, docIDs.length() - 1) + ")";
					if (!strictDocID) {
						// Without strictDocID the same id list is also matched against
						// originalDocId, so one requested id can return several documents, or a
						// document whose docID differs from the request.
						sqlDoc += " OR originalDocId IN (" + docIDs.substring(0, docIDs.length() - 1) + ")";
					}
					System_Out_Display.addSaveMsg(
							"LorratecSQL.getDocHeaders: SQL DOC (" + positionInDocIDList + " to " + Math.min(docIDList.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ") = ["
									+ sqlDoc + "]");
					// Ids are sent in slices of at most 500; with 1201 ids the loop runs three
					// queries covering 0-500, 500-1000 and 1000-1201.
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
								// docIs collects the integer keys as a comma separated list and is
								// later pasted into every following IN clause.
								docIs += rs.getInt("docI") + ",";
							} catch (Exception ee) {
								// A bad row is logged and skipped; doc may still hold the previous
								// row here, so the logged id can belong to an earlier document.
								LOGGER.error("LorratecSQL.getDocHeaders: reading document header (" + doc.getId() + ") : " + ee.getMessage(), ee);
							}
						}
					} finally {
						if (rs != null)
							rs.getStatement().close();
					}

				}
				// Removes the trailing comma; when no row matched, docIs stays empty and the
				// method returns null below.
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
				return null;
			}

			// ===============================================================================================================
			// Second SQL Query : the one which gets all the elements headers
			// ===============================================================================================================
			// The JoinQuery is joined with MMel, Patient and PersonIdentifier
			// We first get patient and Person Identifier (issuer, oid)
			// ===============================================================================================================
			boolean userAllowed = LorratecSqlHelper.isUserAllowedToSeeAllImages(this, userIdentification);
			// GROUP BY docI and issuerOid keeps one row per document and identifier issuer, so a
			// patient with several identifiers yields several rows.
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
					+ (userAllowed ? "" : LorratecSqlHelper.createAccessSqlString(this, tmAddress, extendOwnership, "ElUserAccess")) + " GROUP BY JoinDocEl.docI;";

			Map<Integer, ElMM> elems = new HashMap<Integer, ElMM>();
			try {
				ResultSet rsEl = executeQuery(sqlEl, "GetDocHeaders-sqlEl", null);
				try {
					Map<Integer, ElMM> elMMsWithLinks = new HashMap<Integer, ElMM>();
					while (rsEl.next()) {
						// Each row builds one element, attaches it to its document and records it
						// in elems when it is an ElMM; elements with hasLinks are gathered for the
						// linked element lookup.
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
			// elI and docI hold the key of the group being read; 0 means no group has started yet.
			int elI = 0,
			docI = 0;
			String labels = "";

			// Get the labels FROM the DBMS
			String listOfElIs = "";
			// Only elements stored in elems, that is ElMM instances, get labels, notes and
			// messages.
			for (Integer keys : elems.keySet()) {
				listOfElIs += keys + ",";
			}
			if (!listOfElIs.isEmpty()) {
				try {
					listOfElIs = listOfElIs.substring(0, listOfElIs.length() - 1);
					// Rows come in elI groups that the loop closes on each change of elI; the
					// query has no ORDER BY, so this relies on rows of one elI arriving together.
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

							// Label ids are joined with spaces and split again with getTokens when
							// the group closes.
							labels += rs.getString("labelId") + " ";
						} // end while
						// The last group has no following row to close it, so it is applied here.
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
	
					for (Map.Entry<Integer, List<Note>> entry : notes.entrySet()) {
						// Assumes every elI returned by NoteDAO is a key of elems; an unknown key
						// throws here and is reported through SQLerror as a failure to get notes.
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
			// Reset so the recipient loop starts with no open group.
			elI = 0;
			// ORDER BY docI, elI keeps each element's rows together, which the group change test
			// below depends on.
			sqlEua = "SELECT JoinDocEl.docI, ElUserAccess.* " + "FROM JoinDocEl, ElUserAccess "
					+ "WHERE JoinDocEl.elI=ElUserAccess.elI AND JoinDocEl.docI IN (" + docIs + ") ORDER BY docI, JoinDocEl.elI;";

			Vector<ElUserAccess> recip = null;
			ElUserAccess eua = null;

			try {
				ResultSet rs = executeQuery(sqlEua, "GetDocHeaders-sqlEua", null);
				try {
					while (rs.next()) {
						// A change of elI closes the previous group: its recipients go to the
						// element found through the docI saved with that group.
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
							// A fresh vector per element, so recipient lists are never shared
							// between elements.
							recip = new Vector<ElUserAccess>();
							docI = rs.getInt("docI");
							elI = rs.getInt("elI");
						} // end if elI=0||elIs!=rs.getInt("elI")

						eua = new ElUserAccess();
						// A userI of 0 leaves the address null, and such rows are left out of the
						// recipients.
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
					// The last group has no following row, so its recipients are set here.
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
		try {
			basicElHeader el = null;
			// The element type code decides the subclass; for any other type el stays null, the
			// el.setId below throws a NullPointerException and the row is only logged.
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
					int ySize = rsEl.getInt("ySize") & 0xFFFF;
					bundle.setxSize(xSize);
					bundle.setySize(ySize);
					bundle.setOriginalFileSize(rsEl.getLong("blobSize"));
				}
			}

			el.setId(rsEl.getString("elID"));
			el.setI(rsEl.getInt("elI"));
			el.setName(rsEl.getString("MMel.name"));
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
			// A "LIB:" url with no backup url is also used as the backup url.
			if ((el.getBackupURL() == null || el.getBackupURL().isEmpty()) && (el.getUrl() != null && el.getUrl().startsWith("LIB:"))) {
				el.setBackupURL(el.getUrl());
			}
			// Without a "DB:" or "LIB:" link in url or backup url, there is no coded version anymore
			if ((el.getUrl() == null || el.getUrl().isEmpty() || (!el.getUrl().startsWith("DB:") && !el.getUrl().startsWith("LIB:")))
					&& (el.getBackupURL() == null || el.getBackupURL().isEmpty() || (!el.getBackupURL().startsWith("DB:") && !el.getBackupURL().startsWith("LIB:")))) {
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
				// Only the first element with a given elI is kept for the linked element lookup.
				if (rsEl.getInt("hasLinks") == 1 && !elMMsWithLinks.containsKey(mEl.getI())) {
					elMMsWithLinks.put(mEl.getI(), mEl);
				}
				mEl.setIndexName(rsEl.getString("indexName"));
				mEl.setExternalAccessCode(rsEl.getString("externalAccessCode"));
				elems.put(mEl.getI(), mEl);
			}

			// docHash is filled from the first query, so a docI missing there makes doc null and
			// the row is only logged.
			DocMM doc = docHash.get(rsEl.getInt("docI"));
			doc.addElement(el);
			// The doc takes its name, description and creator from its element
			doc.setName(el.getName());
			doc.setDescription(el.getDescription());
			doc.setCreator(el.getCreator());

		} catch (Throwable ee) {
			LOGGER.error("LorratecSQL.getDocHeaders: reading element: " + ee.getMessage(), ee);
			// On a "not locked" error an unlock is tried, and any failure of that unlock is logged
			// only.
			if (ee.toString().contains("not locked")) {
				try { // lets issue an unlock just in case...
					unlockLorratecSQL("LorratecSQL.getDocHeaders: during error");
				} catch (Throwable t) {
					LOGGER.error(t.getMessage(), t);
				}
			}
		}
	}
}
