/*
 * Turns a daily action's XML configuration into a document selection, then fetches the matching
 * document ids or headers from the database. The constructor reads exactly one <selection> element
 * into a TmRequest, or into a file of element ids when no <criterion> is given. On a TM server
 * instance it also reads an optional <label_management> element. The protected retrieve methods
 * pick the file or the request, whichever the constructor set. They fall back to the admin
 * identification when no login was configured and, if the action must be logged, log every result.
 * The same selection feeds the GUI description table and two popup actions, which show the
 * selected documents or save them as comma-separated lines.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchModelProperties;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.XmlUtilities;
import lorratec.util.properties.PropertiesObjects;

public abstract class DailyActionOnDocument extends DailyAction {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);

	/**
	 * Caps how many headers the request-based header retrieval asks for when imposeAnswerlimit is
	 * true, or when the request has no limit at all.
	 */
	private static final int RETRIEVE_ANSWER_LIMIT = 10000;

	/**
	 * Filled only by the constructor; callers outside this class get a separate TmRequest from
	 * getSearchRequest, while subclasses can reach this instance through getOriginalSearchRequest.
	 */
	private TmRequest searchRequest = new TmRequest();

	/**
	 * Non-null only when the selection has no <criterion>; when set, retrieval reads ids from this
	 * file and the search request is ignored.
	 */
	private File fileContainingElIds;
	/**
	 * Passed to getDocHeaders only on the file-based header path.
	 */
	private boolean strictDocIDs = true;

	/**
	 * Set only from a non-empty "login" attribute; while null, every query runs with
	 * UserIdentification.getAdminUserIdentification().
	 */
	protected UserIdentification userIdentification;

	/**
	 * Null unless this instance is the TM server; while null, <label_management> is not read and
	 * every label processing method does nothing.
	 */
	private DailyActionLabelsManagement labelsManagement;

	public DailyActionOnDocument(XmlUtilities xml) throws IllegalArgumentException {
		super(xml);

		if (thisLorratecApplication.isCurrentInstanceTMServer()) {
			labelsManagement = new DailyActionLabelsManagement(DailyActionManager.getLorratecSQL());
		}

		try {
			Node actionNode = findActionNode(xml);

			// Exactly one <selection> is accepted; zero or several raise XMLParsingException,
			// which the catch below rethrows as IllegalArgumentException.
			Vector childNodes = xml.GetChildNodesByTagName((Element) actionNode, "selection");
			if (childNodes.size() != 1) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), "One <selection> must be defined in the action");
			}

			Element selection = (Element) childNodes.firstElement();

			// Read and store information
			searchRequest.setMatchingAny("yes".equals(selection.getAttribute("matching_any")));
			// BEGIN Request level according the study state
			searchRequest.setReportStatus(SearchModelProperties.getReportStatusFromParameter(selection.getAttribute("report_status")));
			// A blank or absent "search_period" keeps ALL_TIMES; a non-blank value the parser
			// cannot map (null result) aborts construction.
			SearchPeriod searchPeriod = SearchPeriodFactory.ALL_TIMES;
			final String searchPeriodProp = selection.getAttribute("search_period");
			if (StringUtils.isNotBlank(searchPeriodProp)) {
				searchPeriod = SearchModelProperties.getSearchPeriodFromParameter(searchPeriodProp);
				if (searchPeriod == null) {
					throw new IllegalArgumentException("Invalid search period '" + searchPeriodProp + "'");
				}
			}
			searchRequest.setSearchPeriod(searchPeriod);
			// The attribute is required: an absent or non-numeric value makes parseInt throw
			// NumberFormatException, an IllegalArgumentException. Zero or more turns the limit on,
			// so "50" caps at 50 and "0" caps at zero; "-1" turns it off.
			int nbAnswers = Integer.parseInt(selection.getAttribute("limit_answer"));
			if (nbAnswers >= 0) {
				searchRequest.setLimitNumberOfAnswers(true);
				searchRequest.setMaxNumberOfAnswers(nbAnswers);
			} else {
				searchRequest.setLimitNumberOfAnswers(false);
			}
			searchRequest.setSortCriterion(SearchModelProperties.getSortOrderFromParameter(selection.getAttribute("sort")));
			searchRequest.setSortDirection(SearchModelProperties.getSortDirectionFromParameter(selection.getAttribute("sort_direction")));

			// END Request level according the study state
			// Define UserIdentifcation if it's specific
			String tmAddress = selection.getAttribute("login");
			if (tmAddress != null && !tmAddress.isEmpty()) {
				userIdentification = new UserIdentification(tmAddress);
			}

			Vector criteria = xml.GetChildNodesByTagName(selection, "criterion");
			for (int i = 0; i < criteria.size(); i++) {
				Element criterion = (Element) criteria.elementAt(i);

				// Field
				String selectionFieldProp = criterion.getAttribute("field");
				// A field name whose definition id is zero or negative is rejected before any of
				// its values are read.
				int selectionField = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(selectionFieldProp).getId();
				if (selectionField <= 0) {
					throw new IllegalArgumentException("Invalid search criterion: the field [" + selectionFieldProp + "] doesn't exist.");
				}

				// More than
				String value1 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "more_than", true));
				// Equal
				String value2 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "equal", true));
				// "not_equal" is read only when "equal" is absent; finding it makes the criterion
				// a reverse test using that value as its equal value.
				boolean reverseTest = false;
				if (value2 == null) {
					value2 = xml.getElementCData(criterion, "not_equal", true);
					if (value2 != null) {
						reverseTest = true;
					}
				}
				// Less than
				String value3 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "less_than", true));

				// addCriteria returning false means the value set was refused, which stops
				// construction with the configuration path in the message.
				if (!searchRequest.addCriteria(selectionField, false, value1, value2, value3, reverseTest, false)) {
					throw new IllegalArgumentException("Invalid criteria property found in configuration file '" + getFile() + getPath()
							+ "'.");
				}
			}

			// With no criterion, a "file" element naming an existing file is mandatory; this makes
			// the file and the criteria mutually exclusive sources.
			if (criteria.isEmpty()) // No criterion field defined: use
            // file name instead
            {
				String file = xml.getElementCData(selection, "file", false);
				if (file == null || !new File(file).exists()) {
					throw new IllegalArgumentException("Invalid \"file\" criterion: the file [" + file
							+ "] doesn't exist. This criterion must be used if no CRITERION field is defined");
				}

				fileContainingElIds = new File(file);
			}

			// Read only when label management was created above; a single <label_management>
			// configures it, and more than one is an error.
			if (labelsManagement != null) {
				List<Node> labelsNodes = xml.GetChildNodesByTagName((Element) actionNode, "label_management");
				if (labelsNodes.size() > 1) {
					throw new XmlUtilities.XMLParsingException(xml.getFile(), "Only one <label_management> must be defined in the action");
				} else if (labelsNodes.size() == 1) {
					Element labelsMgt = (Element) labelsNodes.get(0);
					labelsManagement.loadConfigFromXmlNode(labelsMgt);
				}
			}

		} catch (XmlUtilities.XMLParsingException e) {
			// Only the message is kept, so callers see a single IllegalArgumentException type for
			// every configuration error.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * @return The search request from the beginning of the action. This method is used in GUI to describe the action
	 */
	public TmRequest getSearchRequest() {
		// Built with the TmRequest copy constructor, so callers and the capping in
		// retrieveDocumentHeaders work on an object other than the stored field.
		return new TmRequest(searchRequest);
	}

	protected TmRequest getOriginalSearchRequest() {
		return searchRequest;
	}

	/**
	 * Uses the login configured on the action, or admin when none was given.
	 */
	protected Vector retrieveDocumentIds() throws LorratecDBException, NoDBconnectionException {
		return retrieveDocumentIds(userIdentification);
	}


	/**
	 * Throws NoDBconnectionException before querying if DBmaintenance or its LorratecSQL is
	 * missing. The query itself, however, goes through DailyActionManager's LorratecSQL.
	 */
	private Vector retrieveDocumentIds(final UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException {
		if ((DBmaintenance.getInstance() == null) || (DBmaintenance.getInstance().getLorratecSQL() == null)) {
			throw new NoDBconnectionException();
		}

		// Retrieve the documents according to the request defined in this daily action
		final LorratecSQL sql = DailyActionManager.getLorratecSQL();
		Vector docIDList = null;
		// The file path reads element ids and maps each to its document id; the request path asks
		// the database with the configured request.
		if (fileContainingElIds != null) {
			final Vector<String> elIds = readElIdFile();
			docIDList = convertElIdsToDocIds(elIds);
		} else {
			docIDList = sql.getDocIDList(getSearchRequest(),
					userIdentification != null ? userIdentification : UserIdentification.getAdminUserIdentification(), false);
		}
		// A null list skips logging and is returned as is; otherwise the count is logged, then one
		// line per id.
		if ((docIDList != null) && isDailyActionMustBeLogged()) {
			LOGGER.info("{} search returned {} results", getName(), docIDList.size());
			for (Object object : docIDList) {
				LOGGER.info("{}, {}", getName(), object);
			}
		}
		return docIDList;
	}

	/**
	 * Automatically deletes/adds labels on all the documents resulting from the selection section of the daily action
	 *
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 * @throws UnknownHostException
	 */
	protected void processLabelManagementOnDocuments() throws LorratecDBException, NoDBconnectionException, UnknownHostException {
		// Selects documents with the action's own login, then hands the whole id list to label
		// management in one call.
		if (labelsManagement != null) {
			labelsManagement.processLabelsManagement(retrieveDocumentIds());
		}
	}

	/**
	 * Automatically deletes/adds labels on all the documents resulting from the selection section of the daily action. Use for the
	 * userIdentification given in parameter
	 *
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	protected void processLabelManagementOnDocuments(final UserIdentification userIdentification) throws LorratecDBException,
			NoDBconnectionException {
		// Same as above, but the selection runs under the given identification instead of the
		// configured one.
		if (labelsManagement != null) {
			labelsManagement.processLabelsManagement(retrieveDocumentIds(userIdentification));
		}
	}

	/**
	 * Automatically deletes/adds labels on a given document.
	 *
	 * @param docId
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	protected void processLabelManagementOnDocument(String docId) throws LorratecDBException, NoDBconnectionException {
		// Applies the configured label changes to a single document id, without running the
		// selection.
		if (labelsManagement != null) {
			labelsManagement.processLabelsManagement(docId);
		}
	}

	/**
	 * Goes through the private overload, which always imposes the RETRIEVE_ANSWER_LIMIT cap.
	 */
	protected Vector<DocMM> retrieveDocumentHeaders() throws LorratecDBException, NoDBconnectionException {
		return retrieveDocumentHeaders(userIdentification);
	}

	/**
	 * Get Headers of the documents sent in argument
	 *
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	protected Vector<DocMM> retrieveDocumentHeaders(final List partialDocIdList) throws LorratecDBException, NoDBconnectionException {
		// Neither the file nor the search request is used here: headers come only for the ids
		// passed in, always with the last getDocHeaders flag false.
		if ((DBmaintenance.getInstance() == null) || (DBmaintenance.getInstance().getLorratecSQL() == null)) {
			throw new NoDBconnectionException();
		}

		// Retrieve the headers of all documents according to the request defined in this daily action
		final LorratecSQL sql = DailyActionManager.getLorratecSQL();
		Vector docHeaders = sql.getDocHeaders(partialDocIdList, userIdentification != null ? userIdentification
				: UserIdentification.getAdminUserIdentification(), false, false);

		if ((docHeaders != null) && isDailyActionMustBeLogged()) {
			LOGGER.info("{} partial search returned {} results", getName(), docHeaders.size());
			for (Object object : docHeaders) {
				// Entries that are not DocMM are logged as they are; for DocMM the line shows id
				// and name, plus the slice count when the first element is an El2D.
				if ((object != null) && (object instanceof DocMM)) {
					final DocMM doc = (DocMM) object;
					String string = doc.getId() + " - " + doc.getName();
					final basicElHeader bel = doc.getFirstElement();
					if ((bel != null) && (bel instanceof El2D)) {
						string += " - " + ((El2D) bel).getNbSlices() + " images";
					}
					LOGGER.info("{}, {}", getName(), string);
				} else {
					LOGGER.info("{}, {}", getName(), object);
				}
			}
		}
		return docHeaders;
	}

	public String getRequestAsString() {
		// The file takes precedence, matching the order used by the retrieve methods.
		if (fileContainingElIds != null) {
			return "File [" + fileContainingElIds + "] containing elIds";
		} else if (getSearchRequest() != null) {
			return getSearchRequest().toString();
		}
		return "No request is defined";
	}

	private Vector<DocMM> retrieveDocumentHeaders(final UserIdentification userIdentification) throws LorratecDBException,
			NoDBconnectionException {
		return retrieveDocumentHeaders(userIdentification, true);
	}

	/**
	 * With no limit, or a limit above 10000 while imposeAnswerlimit is true, the request is capped
	 * at 10000 for the query. Example: limit on with 20000 becomes 10000; limit on with 500 stays
	 * 500; limit off becomes limit on at 10000.
	 */
	protected Vector<DocMM> retrieveDocumentHeaders(final UserIdentification userIdentification, boolean imposeAnswerlimit)
			throws LorratecDBException, NoDBconnectionException {
		if ((DBmaintenance.getInstance() == null) || (DBmaintenance.getInstance().getLorratecSQL() == null)) {
			throw new NoDBconnectionException();
		}

		// Retrieve the headers of all documents according to the request defined in this daily action
		final LorratecSQL sql = DailyActionManager.getLorratecSQL();
		Vector docHeaders;
		if (fileContainingElIds != null) {
			final Vector<String> elIds = readElIdFile();
			docHeaders = sql.getDocHeaders(convertElIdsToDocIds(elIds), userIdentification != null ? userIdentification
					: UserIdentification.getAdminUserIdentification(), false, strictDocIDs);
		} else {
			// This is the object from getSearchRequest, not the stored field, so the temporary cap
			// below changes only this object.
			final TmRequest request = getSearchRequest();
			final int maxNumberOfAnswers = request.getMaxNumberOfAnswers();
			final boolean limitNumberOfAnswers = request.getLimitNumberOfAnswers();
			if ((!limitNumberOfAnswers) || (limitNumberOfAnswers && (maxNumberOfAnswers > RETRIEVE_ANSWER_LIMIT && imposeAnswerlimit))) {
				// prevent from displaying more than RETRIEVE_ANSWER_LIMIT documents at the time
				request.setMaxNumberOfAnswers(RETRIEVE_ANSWER_LIMIT);
				request.setLimitNumberOfAnswers(true);
				LOGGER.warn("Request has value [limit answers = " + limitNumberOfAnswers + " to max " + maxNumberOfAnswers
						+ " answers]. Reducing to [limit to " + RETRIEVE_ANSWER_LIMIT + " answers] for visualisation");
			}
			docHeaders = sql.getDocHeaders(request, userIdentification != null ? userIdentification
					: UserIdentification.getAdminUserIdentification(), false);
			// Same test as above, evaluated on the saved original values, so the request gets back
			// exactly the limit settings it had before the cap.
			if ((!limitNumberOfAnswers) || (limitNumberOfAnswers && (maxNumberOfAnswers > RETRIEVE_ANSWER_LIMIT && imposeAnswerlimit))) {
				request.setMaxNumberOfAnswers(maxNumberOfAnswers);
				request.setLimitNumberOfAnswers(limitNumberOfAnswers);
			}
		}
		// Unlike the partial-list overload, only the document name is logged for each DocMM.
		if ((docHeaders != null) && isDailyActionMustBeLogged()) {
			LOGGER.info("{}, search returned {} results", getName(), docHeaders.size());
			for (Object object : docHeaders) {
				if ((object != null) && (object instanceof DocMM)) {
					LOGGER.info("{}, {}", getName(), ((DocMM) object).getName());
				} else {
					LOGGER.info("{}, {}", getName(), object);
				}
			}
		}
		return docHeaders;
	}

	public TableModel getTableModel() {
		// The cast relies on the superclass returning a DefaultTableModel; rows added here come
		// after the superclass rows.
		final DefaultTableModel model = (DefaultTableModel) super.getTableModel();

		final TmRequest searchRequest = getSearchRequest();
		model.addRow(new String[] { "search period", searchRequest.getSearchPeriod().toSerialized() });

		model.addRow(new String[] { "Matching any", "" + searchRequest.isMatchingAny() });
		final List<TmRequestCriteria> criteria = searchRequest.getCriterias();
		// Each criterion adds four rows (type, equal or not-equal, less than, more than), so two
		// criteria add eight rows after the two request rows.
		for (int i = 0; i < criteria.size(); i++) {
			final TmRequestCriteria criterion = criteria.get(i);
			model.addRow(new String[] {
					"Type " + i,
					SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criterion.getType()).getDefaultParameterName() });
            if (criterion.isReverseTest()) {
                model.addRow(new String[]{"Value Not Equal " + i, criterion.getCriteria2()});
            } else {
                model.addRow(new String[]{"Value Equal " + i, criterion.getCriteria2()});
            }
			model.addRow(new String[] { "Value Less than " + i, criterion.getCriteria3() });
			model.addRow(new String[] { "Value More than " + i, criterion.getCriteria1() });
		}

		return model;
	}

	/**
	 * Collects each non-empty line as one element id, reading while the reader reports ready. Any
	 * Throwable is logged rather than thrown, and the lines read so far are returned, possibly
	 * none.
	 */
	private Vector<String> readElIdFile() {
		final Vector<String> elIds = new Vector<String>();
		try {
			final BufferedReader bufr = new BufferedReader(new FileReader(fileContainingElIds));
			while (bufr.ready()) {
				final String line = bufr.readLine();
				if (line != null && !line.isEmpty()) {
					elIds.addElement(line);
				}
			}
			bufr.close();
		} catch (final Throwable t) {
			LOGGER.error("reading ElIds file [" + fileContainingElIds + "]", t);
		}
		return elIds;
	}

	/**
	 * An id whose conversion throws is logged and skipped, so the result can be shorter than the
	 * input and no longer lines up with it by index.
	 */
	private Vector<String> convertElIdsToDocIds(final Vector<String> elIds) {
		final Vector<String> docIds = new Vector<String>();
		for (final String elId : elIds) {
			try {
				docIds.addElement(DocMM.getDocIdFromElementId(elId));
			} catch (final Throwable t) {
				LOGGER.error("Problem while converting ElIds to DocIds", t);
			}
		}

		return docIds;
	}

	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {

		// The superclass entries come first; the show and save entries are appended after them.
		final JPopupMenu popupMenu = super.buildPopup(model, selectedRows, selectedCol, parentFrame);

		popupMenu.add(new ShowSelectedDocumentsAction(model, parentFrame));
		popupMenu.add(new SaveSelectedDocumentsAction());

		return popupMenu;
	}

	/**
	 * Opens a dialog listing the headers the selection returns, fetched when the menu item is
	 * chosen. The model passed to the constructor is not kept.
	 */
	public class ShowSelectedDocumentsAction extends AbstractAction {
		Frame parentFrame;

		public ShowSelectedDocumentsAction(TableModel model, Frame parentFrame) {
			super(Language.translate("Show selected documents"));

			this.parentFrame = parentFrame;
		}

		public void actionPerformed(ActionEvent e) {

			try {
				// Uses the configured login and the 10000 cap; a database failure is logged and no
				// dialog opens.
				final Vector docs = retrieveDocumentHeaders();

				final DailyActionsShowDocsDialog dailyActionsShowDocsDialog = new DailyActionsShowDocsDialog(parentFrame,
						"Selected documents", docs);
				dailyActionsShowDocsDialog.setVisible(true);
			} catch (LorratecDBException | NoDBconnectionException e1) {
				LOGGER.error("Problem while showing selected document", e1);
			}

		}
	}

	/**
	 * Writes one line per selected document, filled from a template of patient, document and study
	 * fields, to a file the user picks.
	 */
	public class SaveSelectedDocumentsAction extends AbstractAction {
		public SaveSelectedDocumentsAction() {
			super(Language.translate("Save selected documents"));
		}

		public void actionPerformed(ActionEvent e) {

			// The chooser starts in the working directory; anything but approval leaves without
			// touching the database or any file.
			final JFileChooser fc = new JFileChooser(new File("."));
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			final int returnVal = fc.showSaveDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				final File file = fc.getSelectedFile();
				try {
					final Vector docs = retrieveDocumentHeaders();

					// Each placeholder is resolved against the "document" object registered below;
					// every generated line ends with a trailing comma.
					final String template = "{$document.studies.first.patient.name$},{$document.studies.first.patient.id$},{$document.id$},{$document.studies.first.modality$},{$document.studies.first.description$},{$document.studies.first.examindex$},{$document.studies.first.studyid$},{$document.studies.first.examtype$},{$document.studies.first.examorientation$},{$document.studies.first.compression$},";

					final PrintWriter pwr = new PrintWriter(new FileWriter(file));

					try {
						// A null result writes an empty file; each element is cast to DocMM,
						// matching what getDocHeaders is expected to return.
						for (int i = 0; (docs != null) && (i < docs.size()); i++) {

							final DocMM doc = (DocMM) docs.elementAt(i);

							final PropertiesObjects objects = new PropertiesObjects("document", new dm(doc));

							final FileTemplate ft = new FileTemplate(objects);
							try {
								// A template failure drops only that document's line; the loop
								// goes on with the next one.
								pwr.write(ft.generateFromString(template) + "\n");
							} catch (FileTemplateException e1) {
								LOGGER.error("Problem with the file template", e1);
							}
						}
					} finally {
						// Closed in finally so the file is released even if building a line throws
						// an unchecked exception.
						pwr.close();
					}

				} catch (LorratecDBException | NoDBconnectionException | IOException e1) {
					LOGGER.error("Problem while saving", e1);
				}
			}
		}
	}
}
