/*
 * Checks, in batches, that the elements of the documents picked by this daily action's search are
 * held on each configured remote server, and acts on any failures. The constructor reads the
 * action XML into the server list, the must-exist and file-presence flags, per-field test
 * definitions and forward destinations. perform splits the document ids into batches, builds a
 * list of field tests for each element, and sends the whole batch to each server over a connection
 * that is cached per server for the run. Failures are written to a log file, may trigger
 * forwarding or resending of missing annotations, and elements that pass can get a status update
 * through extensions. All cached connections are closed at the end, even after an exception.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.net.URI;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tms.messagehandlers.AddMeasuresMessageJsonHandler;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.entityProfile;
import lorratec.util.AppendFile;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.couple;

public class StorageCommitmentDailyAction extends DailyActionOnDocument {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);
	/**
	 * Filled from the <server> names that RemoteServersList resolves; unknown names are reported
	 * and skipped, and the constructor throws if none resolve.
	 */
	private Vector<RemoteServer> servers;
	private boolean mustExist;
	private Vector<StorageCommitment_FieldToTest> fieldsToTestDefinition;
	private boolean testFilePresence;
	private Vector<String> forwardDestinations; // if not empty, forward the elements that don't verify the constraints to the indicated servers

	public StorageCommitmentDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
		servers = new Vector<RemoteServer>();
		mustExist = true;
		fieldsToTestDefinition = new Vector<StorageCommitment_FieldToTest>();
		testFilePresence = true;
		forwardDestinations = new Vector<String>();
		// Parsing order only matters for messages: servers first, then <must_exist>, then exactly
		// one <fields_to_test>, then any <forward_destination> entries.
		Node actionNode = findActionNode(xml);
		Vector childs = xml.GetChildNodesByTagName((Element) actionNode, "server");
		for (int i = 0; i < childs.size(); i++) {
			Node child = (Node) childs.elementAt(i);
			String value = xml.getElementCData((Element) child);
			RemoteServer server = RemoteServersList.getInstance().get(value);
			if (server != null)
				servers.addElement(server);
			else
				System_Out_Display.addSaveError("StorageCommitmentDailyAction '" + getName() + "' <server>" + " [" + value + "] is not defined in my servers list. Impossible to use it");
		}
		// Checked after resolution, so a config listing only unknown servers fails here and
		// perform never runs without a server.
		if (servers.isEmpty())
			throw new IllegalArgumentException("In daily action '" + getName() + "' at least one server must be specified. " + (getFile() != null ? getFile().getPath() : "No file"));
		//
		childs = xml.GetChildNodesByTagName((Element) actionNode, "must_exist");
		if (!childs.isEmpty()) {
			Node child = (Node) childs.elementAt(0);
			String value = ((Element) child).getAttribute("value");
			if (value != null) {
				// "true" or "false" (any case) sets mustExist; other values keep the default.
				if ("true".equalsIgnoreCase(value))
					mustExist = true;
				else if ("false".equalsIgnoreCase(value))
					mustExist = false;
			}
		} else
			System_Out_Display.addSaveMsg("StorageCommitmentDailyAction '" + getName() + "' <must_exist>" + " is not defined. Using default value [" + mustExist + "]");
		//
		childs = xml.GetChildNodesByTagName((Element) actionNode, "fields_to_test");
		// Zero or several <fields_to_test> blocks both throw; its child <field_to_test> elements
		// may still be absent, which gives an empty test list.
		if (childs.size() != 1)
			throw new IllegalArgumentException("In daily action '" + getName() + "' one and only one <" + "fields_to_test" + "> field must be specified. " + (getFile() != null ? getFile().getPath() : "No file"));
		String filePresence = ((Element) childs.elementAt(0)).getAttribute("check_file_presence");
		// Only the exact lowercase string "false" turns the file presence check off; "FALSE" or
		// any other value keeps it on.
		if (filePresence != null) {
			if ("false".equals(filePresence))
				testFilePresence = false;
		}
		Vector vFieldsToTest = xml.GetChildNodesByTagName((Element) childs.elementAt(0), "field_to_test");
		for (int i = 0; i < vFieldsToTest.size(); i++) {
			Element child = (Element) vFieldsToTest.elementAt(i);
			StorageCommitment_FieldToTest fieldToTest = new StorageCommitment_FieldToTest();
			fieldToTest.source = child.getAttribute("source");
			// A missing or empty source falls back to "db", which perform reads through SQL from
			// MMel; "tdb" (any case) reads measure annotations instead.
			if (fieldToTest.source == null || fieldToTest.source.isEmpty())
				fieldToTest.source = "db";
			fieldToTest.name = child.getAttribute("name");
			// An empty name is only reported; the definition is still added to the list.
			if (fieldToTest.name == null || fieldToTest.name.isEmpty())
				System_Out_Display.addSaveError("StorageCommitmentDailyAction '" + getName() + "' <" + "field_to_test" + "> is not defined. Using default value [" + mustExist + "]");
			String test_null = child.getAttribute("test_null");
			if (test_null != null) {
				if ("true".equalsIgnoreCase(test_null))
					fieldToTest.testNull = true;
				else if ("false".equalsIgnoreCase(test_null))
					fieldToTest.testNull = false;
			}
			fieldToTest.testLike = child.getAttribute("test_like");
			// Empty patterns become null, so an attribute written as test_like="" means no like
			// test at all.
			if (fieldToTest.testLike != null && fieldToTest.testLike.isEmpty())
				fieldToTest.testLike = null;
			fieldToTest.testNotLike = child.getAttribute("test_not_like");
			if (fieldToTest.testNotLike != null && fieldToTest.testNotLike.isEmpty())
				fieldToTest.testNotLike = null;
			String must_equal = child.getAttribute("must_equal");
			// Only "true" (any case) sets mustEqual; any other value leaves the value the new
			// field object starts with.
			if (must_equal != null) {
				if ("true".equalsIgnoreCase(must_equal))
					fieldToTest.mustEqual = true;
			}
			fieldsToTestDefinition.addElement(fieldToTest);
		}
		childs = xml.GetChildNodesByTagName((Element) actionNode, "forward_destination");
		for (int i = 0; i < childs.size(); i++) {
			Node child = (Node) childs.elementAt(i);
			String value = xml.getElementCData((Element) child);
			// The emptiness test trims, but the untrimmed value is what gets stored below.
			if (value == null || value.trim().isEmpty())
				continue;
			// Kept only when a dot appears after the first character: "srv.site" is kept, while
			// ".site" and "srv" are silently dropped.
			if (value.indexOf(".") > 0)
				forwardDestinations.addElement(value);
		}
	}

	@Override
	protected boolean perform() throws Exception {
		// A null or empty id list counts as a successful run with nothing to check.
		final Vector docIds = retrieveDocumentIds();
		if (docIds == null || docIds.isEmpty()) {
			System_Out_Display.addSaveMsg("StorageCommitmentDailyAction: Nothing to do. No documents match selection (" + getSearchRequest() + ")");
			return true;
		}
		final LorratecSQL mLorratecSQL = DBmaintenance.getInstance().getLorratecSQL();
		int positionInDocIDList = 0;
		// Batches are capped by Math.min: for 2500 ids the batches are 0-999, 1000-1999 and
		// 2000-2499.
		final int MAX_NB_HEADERS_IN_A_TIME = 1000;
		// Both tables live across all batches, so each server is connected once per run; the
		// finally block closes them.
		final Hashtable<RemoteServer, momo> momos = new Hashtable<>();
		final Hashtable<RemoteServer, entityProfile> destProfiles = new Hashtable<>();
		try {
			while (positionInDocIDList < docIds.size()) { // make several subsets
				final Vector<couple> fieldsToCheckOnRemoteServer = new Vector<couple>();
				final Vector partialDocIdList = new Vector();
				for (int split = positionInDocIDList; split < Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME); split++)
					partialDocIdList.addElement(docIds.elementAt(split));
				System_Out_Display.addSaveMsg("StorageCommitmentDailyAction: SQL DOC (" + positionInDocIDList + " to " + Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
				System.out.println("StorageCommitmentDailyAction: SQL DOC (" + positionInDocIDList + " to " + Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
				positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;
				// A null result skips the whole batch, so none of its elements is checked on any
				// server.
				final Vector documents = retrieveDocumentHeaders(partialDocIdList);
				if (documents != null) {
					for (int i = 0; i < documents.size(); i++) {
						final dm doc = new dm((DocMM) documents.elementAt(i));
						final Vector<basicElHeader> v = doc.getElementsVector();
						for (basicElHeader bel : v) {
							final String elId = bel.getId();
							final Vector<StorageCommitment_FieldToTest> fieldsToCheckForThisElement = new Vector<StorageCommitment_FieldToTest>();
							// Each element gets fresh copies of the definitions, so the
							// per-element mustEqual values set below never change the shared
							// definitions.
							for (StorageCommitment_FieldToTest fieldToTestDef : fieldsToTestDefinition) {
								StorageCommitment_FieldToTest field = new StorageCommitment_FieldToTest();
								field.source = fieldToTestDef.source;
								field.name = fieldToTestDef.name;
								field.testNull = fieldToTestDef.testNull;
								field.testLike = fieldToTestDef.testLike;
								field.testNotLike = fieldToTestDef.testNotLike;
								if (fieldToTestDef.mustEqual) // we want to retrieve the value of the field <field.name> for <elId>. This value will be sent and used as a condition on the remote Server
								{
									// For "tdb" every measure annotation URI of the element is
									// sent as valuesList, and mustEqual is set even when that list
									// is empty.
									if ("tdb".equalsIgnoreCase(field.source)) {
										List<AnnotationResource> annotationResources = MeasureService.getInstance()
												.getMeasuresFromElId(elId);
										field.mustEqual = true;
										field.valuesList = annotationResources.stream()
												.map(r -> r.getAnnotation().getUri().toString())
												.collect(Collectors.toList());
									} else if (mLorratecSQL != null) {
										// For "db" the named column of this element's MMel row
										// becomes valueToEqual; with no row, an empty value or a
										// failed query, mustEqual is left unset and the server
										// skips the equality test.
										try {
											ResultSet rs = mLorratecSQL
													.executeQuery("SELECT " + field.name + " FROM MMel WHERE elId='" + elId + "';");
											if (rs.next()) {
												final String value = rs.getObject(1).toString();
												if (value != null && !value.isEmpty()) {
													field.mustEqual = true;
													field.valueToEqual = value;
												}
											}
										} catch (Throwable e) {
											System_Out_Display.addSaveError(e, "StorageCommitmentDailyAction: preparing query. Impossible to query my DB for elId [" + elId + "] concerning field [" + field.name + "] mustEqual criterion");
										}
									}
								}
								fieldsToCheckForThisElement.addElement(field);
							}
							// One (elId, tests) pair per element; the whole batch goes to each
							// server in a single request.
							fieldsToCheckOnRemoteServer.addElement(new couple<String, Vector<StorageCommitment_FieldToTest>>(elId, fieldsToCheckForThisElement));
						}
					}
					// Now verify the presence of all these elements on the remote server
					final Vector<String> elIdsInError = new Vector<String>();
					for (RemoteServer server : servers) {
						try {
							momo m = null;
							momo _m = momos.get(server);
							entityProfile destProfile = destProfiles.get(server);
							// The first time a server is seen, its profile is looked up by its
							// name and a connection is opened in this application's name; later
							// batches reuse both.
							if (_m == null) {
								destProfile = entityProfile.findProfile(server.getLorratecName());
								destProfiles.put(server, destProfile);
								_m = new momo(thisLorratecApplication.getProperties("lorratecName"), null, destProfile.getIp(), destProfile.getPort(), destProfile.getLogin());
								momos.put(server, _m);
							}
							m = _m;
							// A null answer means the server could not be queried, an empty one
							// means all tests passed, and otherwise each pair is an element id
							// with its error.
							Vector<couple> answer = m.performStorageCommitmentCheck(fieldsToCheckOnRemoteServer, mustExist, testFilePresence);
							if (answer == null) {
								String error = "StorageCommitmentDailyAction: impossible to query server [" + server + "]";
								// With the watchdog enabled, the failure is logged and reported as
								// a failed task of this action; otherwise it is raised as an
								// emergency message.
								if (WatchdogManager.getInstance().isEnabled()) {
									LOGGER.error(error);
									WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
								} else
									System_Out_Display.addEmergency(error);
							} else if (answer.isEmpty()) {
								System_Out_Display.addSaveMsg("StorageCommitmentDailyAction. Server [" + server + "]. Tests [" + fieldsToTestDefinition + "]: everything OK");
							} else // various problems, SC not OK
							{
								Map<String, List<URI>> missingAnnotationsMap = new HashMap<>();
								StringBuffer sb = new StringBuffer();
								for (couple error : answer) {
									final String elIdInError = (String) error.getFirst();
									// TDB_MISSING_ANNOTATIONS answers are gathered per element as
									// URIs to resend; every other error marks the element as
									// failed once.
									if (error.getSecond() instanceof StorageCommitment_Response) {
										StorageCommitment_Response response = (StorageCommitment_Response) error.getSecond();
										if (response.getType() == StorageCommitment_ResponseType.TDB_MISSING_ANNOTATIONS) {
											List<URI> responseAnnotationUris = response.getValuesList().stream()
													.map(s -> URI.create(s)).collect(Collectors.toList());
											List<URI> missingAnnotationUris = missingAnnotationsMap.get(elIdInError);
											if (missingAnnotationUris == null) {
												missingAnnotationUris = responseAnnotationUris;
												missingAnnotationsMap.put(elIdInError, missingAnnotationUris);
											} else
												missingAnnotationUris.addAll(responseAnnotationUris);
										} else
											VectorUtilities.addElementUnique(elIdsInError, elIdInError);
									} else
										VectorUtilities.addElementUnique(elIdsInError, elIdInError);
									// Every error, including missing annotations, gets a
									// tab-separated line in the log text.
									final String errorMessage = String.valueOf(error.getSecond());
									sb.append(elIdInError).append("\t").append(errorMessage).append("\n");
								}
								// elements already in error are not counted twice
								missingAnnotationsMap.keySet().removeIf(elIdsInError::contains);
								final int elIdsInErrorCount = elIdsInError.size() + missingAnnotationsMap.size();
								sb.insert(0, "Number of errors: " + elIdsInErrorCount + "\n");
								// Colons are stripped from the timestamp so it can be used in a
								// file name.
								String now = util_2.getStringFromCalendar(Calendar.getInstance(), 0);
								if (now != null)
									now = StringUtilities.replace(now, ":", "");
								// directory where the files with SC errors are placed
								final String logFileName = thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "storageCommitments" + File.separator + "storageCommitmentErrors-" + now + ".log";
								final AppendFile logfile = new AppendFile(logFileName, true);
								logfile.write("Query = " + getRequestAsString() + "\nServer = [" + server + "]");
								logfile.write("Current date/time = " + util_2.getStringFromCalendar(Calendar.getInstance(), 1) + "\n" + sb.toString());
								logfile.close();
								System_Out_Display.addSaveError("StorageCommitment: Server [" + server + "] has " + elIdsInErrorCount + " error(s).  See " + logFileName + " for details.");
								// Only elements in elIdsInError are forwarded; elements whose only
								// problem was missing annotations are not.
								if (!forwardDestinations.isEmpty() && !elIdsInError.isEmpty()) // option activated and there are some conditions not verified
									forward(elIdsInError);
								// For each element, local measures whose annotation URI was
								// reported missing are collected without duplicates and sent to
								// all configured servers, not only to the server that reported
								// them.
								for (Map.Entry<String, List<URI>> entry : missingAnnotationsMap.entrySet()) {
									List<AnnotationResource> missingAnnotationResources = new ArrayList<>();
									String missingAnnotationsElId = entry.getKey();
									List<URI> missingAnnotationUris = entry.getValue();
									List<AnnotationResource> elIdAnnotationResources = MeasureService.getInstance()
											.getMeasuresFromElId(missingAnnotationsElId);
									for (AnnotationResource annotationResource : elIdAnnotationResources) {
										SemanticAnnotation semanticAnnotation = annotationResource.getAnnotation();
										if (semanticAnnotation != null && missingAnnotationUris.contains(semanticAnnotation.getUri()) &&
												!missingAnnotationResources.contains(annotationResource)) {
											missingAnnotationResources.add(annotationResource);
										}
									}
									AddMeasuresMessageJsonHandler.sendToRemoteServers(
											null, missingAnnotationResources, servers);
								}
							}
							// Skipped after a null answer, since nothing could be checked on the
							// server.
							if (answer != null)
								checkIfStatusMustBeUpdated(documents, elIdsInError, destProfile.getLogin());
						} catch (RuntimeException e) {
							System_Out_Display.addSaveError(e, "querying server [" + server + "]");
						}
					}
				}
			}
		} finally {
			// and close all connections
			for (RemoteServer server : momos.keySet()) {
				try {
					momo m = momos.get(server);
					if (m != null)
						m.close();
				} catch (Throwable e) {
					System_Out_Display.addSaveError("StorageCommitmentDailyAction: impossible to close the connection with " + destProfiles.get(server));
				}
			}
		}
		return true;
	}

	// For each document not in error, execute the forwardFinished extensions whose server matches the destination server (status update)
	private void checkIfStatusMustBeUpdated(Vector<DocMM> documents, Vector<String> elIdsInError, String destinationServer) {
		// Extensions registered under the forwardFinished key; with none registered, no status is
		// updated.
		List<Extension> extensions = ExtensionManager.getExtension("lorratec.extention.forwardFinished");
		if (extensions.isEmpty()) // no forwardFinished extension specified
		{
			return;
		}
		Vector<Extension> extensionsForMyServer = new Vector<Extension>();
		for (Extension ext : extensions) {
			try {
// look at which destination server corresponds to the extension (use GET_SERVER)
				Object result = ext.execute(new couple<>(null , new String[] { "GET_SERVER" }));
				if (result instanceof String && result.equals(destinationServer))
					extensionsForMyServer.add(ext);
			} catch (Throwable t) {
				// Any failure while probing the extensions aborts the whole status update for this
				// server.
				System_Out_Display.addSaveError(t);
				return;
			}
		}
		if (extensionsForMyServer.isEmpty()) {
			System_Out_Display.addSaveMsg("No forwardFinished extension found for my destination server [" + destinationServer + "] ==> no status updated");
			return;
		}
		String[] args = new String[]{"FORWARD_FINISHED"};
		System_Out_Display.addSaveMsg("StorageCommitmentDailyAction: updating status for " + documents.size() + " documents (" + (!documents.isEmpty() ? documents.firstElement().getId() + " ...)" : " NO DOCUMENTS"));
		for (DocMM doc : documents) { // execute only the documents which are successfully checked. the other ones are left in the failed state
			// A document counts as passed when the id of its first element is not in the error
			// list.
			final basicElHeader bel = doc.getFirstElement(); // 1 document = 1 element in this step
			final String elId = bel.getId();
			if (!elIdsInError.contains(elId)) {
				for (Extension ext : extensionsForMyServer)
					ext.execute(new couple<>(doc , args));
			}
		}
	}

	/**
	 * Each failed element's document is loaded as the admin user, its recipients are mapped to the
	 * forward destinations, and it is passed to the default router; a failure on one element is
	 * reported and the next is tried.
	 */
	private void forward(final Vector<String> elIdsInError) {
		LorratecSQL mLorratecSQL = DailyActionManager.getLorratecSQL();
		for (String elId : elIdsInError) {
			try {
				dm doc = new dm(mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElementId(elId), UserIdentification.getAdminUserIdentification(), false, true));
				Vector<String> recipients = doc.getAllRecipients();
				Vector newRecipients = new Vector();
				for (int j = 0; j < forwardDestinations.size(); j++) {
					String server = forwardDestinations.elementAt(j);
					// A destination containing "@" is used as a full address; otherwise only local
					// recipients are mapped, and other recipients are dropped.
					boolean completeAddress = server.contains("@");
					if (!completeAddress) {
						final RemoteServer remoteServer = RemoteServersList.getInstance().get(server);
						for (int k = 0; k < recipients.size(); k++) {
							String recipient = recipients.elementAt(k);
							if (Users.isLocalUser(recipient)) {
								String user = UserParam.getUserNameOfLogin(recipient);
								String newUser;
								// For a destination not in RemoteServersList the address is the
								// user name, "@" and the destination; a known server computes its
								// own remote user.
								if (remoteServer == null)
									newUser = UserParam.getUserNameOfLogin(user) + "@" + server;
								else
									newUser = remoteServer.computeRemoteUser(new UserIdentification(user)).getUserId();
								VectorUtilities.addElementUnique(newRecipients, newUser);
							}
						}
					} else
						VectorUtilities.addElementUnique(newRecipients, server);
				}
// now forward to these newRecipients
				doc.recipientsStillToDeliver = newRecipients;
				routingDm.getDefaultRoutingDm().forwardDm(doc, false, false, null, null);
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e, "Impossible to extract document [" + elId + "] from DB");
			}
		}
	}

}
