/*
 * Copies DICOM data from one source archive to the configured destinations, choosing it from
 * trigger worklist entries. The constructor parses the XML configuration into fields, then builds
 * the query/retrieve provider and the DAO from them. perform() and getTableModel() only read those
 * fields afterwards. perform() takes each trigger entry through a study-level query on the source
 * archive, optional age filtering, a series-level query per study and a per-series admissibility
 * check. performRetrieveToDestinations() then asks the DAO whether each destination still needs
 * the data, issues the retrieve and records the outcome in the database.
 */
package lorratec.entity.tms.dailyactions.prefetcher;

import com.lorratec.core.config.model.objects.DicomEntityConfig;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.NoDBconnectionException;
import lorratec.db.TmRequestCriteria;
import lorratec.dicom.qr.AbstractDefaultQueryRetrieveKeys;
import lorratec.dicom.qr.QrDcmtkProvider;
import lorratec.dicom.qr.QueryRetrieveKey;
import lorratec.dicom.qr.QueryRetrieveLevel;
import lorratec.dicom.qr.QueryRetrieveProvider;
import lorratec.dicom.qr.QueryRetrieveProviderException;
import lorratec.dicom.qr.QueryRetrieveResult;
import lorratec.dicom.qr.StudyLevelDefaultKeys;
import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.dailyactions.common.SendingStatus;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;
import lorratec.worklist.WkObject;

@SuppressWarnings("nls")
public class PrefetcherDailyAction extends DailyAction
{
	// Constants
	private static final Logger       LOGGER                 = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PREFETCHER);
	/**
	 * Child element names that loadPropertiesFromXML looks up under the action node; an absent
	 * section leaves its field at its initial value.
	 */
	private static final String       SECTION_DATABASE_CLEANUP = "databaseLogCleanup";
	private static final String       SECTION_LORRATEC        = "lorratec";
	private static final String       SECTION_SOURCE         = "source";
	private static final String       SECTION_TRIGGER        = "trigger";
	private static final String       SECTION_DICOM_QUERY_RULES = "dicomQueryPatientRules";
	private static final String       SECTION_FILTERING      = "filtering";
	private static final String       SECTION_DESTINATION    = "destinations";

	// Class fields
	private PrefetcherDAO             prefetcherDAO;
	/**
	 * Built only from a databaseLogCleanup section; the constructor hands it to the DAO, and
	 * perform() and getTableModel() read it again.
	 */
	private PrefetcherDatabaseLogCleanupStrategy databaseCleanupStrategy;
	/**
	 * Calling AE title for every query and retrieve, read from the aet attribute of the lorratec
	 * section.
	 */
	private String                    lorratecAET = null;
	/**
	 * Archive that receives every study query, series query and retrieve, built from the source
	 * section's aet, ip and port.
	 */
	private DicomEntityConfig         sourceDicomArchive;
	/**
	 * Set only when the trigger type is lorratecWorklist, together with trigger; any other type
	 * leaves both null.
	 */
	private String                    triggerType = null;
	private TriggerTmWorklist         trigger;
	/**
	 * One entry per rule element; perform() applies every rule to each study query.
	 */
	private List<PrefetcherDicomQueryRules> dicomQueryPatientRules;
	private ResultFilter              resultFilter;
	/**
	 * Kept unless the filtering section names a mode that RetrieveMode recognises; SERIES
	 * retrieves each admissible series, while STUDY retrieves the whole study once, prompted by
	 * its first admissible series.
	 */
	private RetrieveMode              retrieveMode           = RetrieveMode.SERIES;
	/**
	 * Filled with CachedDicomEntityConfig objects that carry only an AE title and a cache duration
	 * in days; retrieves are sent to the source archive, which is given the destination AE title.
	 */
	private List<DicomEntityConfig>   dicomDestinations;
	private QueryRetrieveProvider     dicomQR;

	public PrefetcherDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
		// Must run first: the provider needs lorratecAET and the DAO needs the cleanup strategy,
		// and this call sets both; a parsing failure surfaces here as IllegalArgumentException, so
		// no instance is created.
		loadPropertiesFromXML(xml);
		// lorratecAET is still null here if the configuration has no lorratec section.
		dicomQR = new QrDcmtkProvider(lorratecAET);
		prefetcherDAO = new PrefetcherDAO(DailyActionManager.getLorratecSQL(), databaseCleanupStrategy);
	}

	@Override
	protected boolean perform() throws Exception
	{
		// Check if needed table exist
		if (!prefetcherDAO.checkIfTablesExist())
		{
			LOGGER.error("The needed table is not present in the database !! The performing of this daily action is suspended !");
			// This is the only false return; later provider errors are logged and skipped, while
			// exceptions from the DAO propagate out of perform().
			return false;
		}

		// Cleanup the prefetcher table if defined in the configuration file
		if (databaseCleanupStrategy.shouldDatabaseBeCleaned())
		{
			// Cleanup runs on each run, before the trigger query, using the retention days from
			// the configuration.
			prefetcherDAO.cleanUpPrefetcherTable();
			LOGGER.info("Cleanup prefetcher table on critera : " + databaseCleanupStrategy.toString());
		}

		// Execute the trigger query
		List<WkObject> triggerResults = trigger.processQuery();
		// The trigger query uses the day window, answer limit and criteria set while loading the
		// configuration.
		LOGGER.info("Performing query on the trigger [" + triggerType + "] and providing " + triggerResults.size() + " result(s) with the parameters : " + trigger);

		// For each entry of the trigger resultset, execute query/retrieve operation
		for (WkObject wko : triggerResults)
		{
			// Build Dicom Query on STUDY
			AbstractDefaultQueryRetrieveKeys studyKeys = new StudyLevelDefaultKeys();
			studyKeys.addKey(new QueryRetrieveKey(524322));

			// Add dicomQueryRules keys
			for (PrefetcherDicomQueryRules rule : dicomQueryPatientRules)
			{
				// Each rule copies the trigger entry's value for the rule's trigger tag into the
				// match value of the rule's query tag, so the study query is restricted by that
				// entry's own values.
				studyKeys.addKeyValue(rule.getDicomQueryField().getTag(), wko.getPropertyValue(rule.getTriggerValueField().getTag()));
			}

			// Execute the Dicom Query on STUDY level
			QueryRetrieveResult studiesResult;
			try
			{
				LOGGER.info("Performing Dicom Query at STUDY level with the following parameter(s) : " + studyKeys);
				// The study query goes to the source archive's AE title, IP and port, with no
				// further options passed.
				studiesResult = dicomQR.executeQueryAndWaitCommand(sourceDicomArchive.getAETitle(), sourceDicomArchive.getIp(), Integer.toString(sourceDicomArchive.getPort()),
				        QueryRetrieveLevel.STUDY, studyKeys.getKeys(), null);
				LOGGER.info("The Dicom Query has finished with return code : " + studiesResult.getReturnCode() + " (" + studiesResult.getNativeReturnCode() + "::"
				        + studiesResult.getNativeErrorMessage() + ")");
			}
			catch (QueryRetrieveProviderException e)
			{
				LOGGER.error("Error during the Dicom Query at STUDY level", e);
				// A provider failure skips only this trigger entry; the remaining entries are
				// still processed.
				continue;
			}

			// Check query result
			if (studiesResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS && studiesResult.getResultList() != null && !studiesResult.getResultList().isEmpty())
			{
				// Reached only on SUCCESS with at least one study; any other outcome leaves the
				// entry with no retrieve and nothing logged to the database.
				LOGGER.info(studiesResult.getResultList().size() + " study(ies) found for the current trigger entry [" + wko + "]");

				// The age filter below changes this same list in place.
				List<dicomHeader> studiesList = studiesResult.getResultList();

				// Apply age filtering on results if defined
				if (resultFilter.isMaxAgeFiltered())
				{
					Predicate<dicomHeader> ageCondition = resultFilter.getAgeDicomHeaderCondition();
					if (ageCondition != null)
					{
						// CollectionUtils.filter removes every study for which the predicate
						// returns false; with a null predicate nothing is removed, but the summary
						// below is still logged.
						CollectionUtils.filter(studiesList, ageCondition);
					}

					LOGGER.info("Apply age filtering: min[" + resultFilter.getMinAge() + " day(s)] & max[" + resultFilter.getMaxAge() + " day(s)] on results and keep " + studiesList.size() + " result(s)");
				}

				for (dicomHeader study : studiesList)
				{
					// Build Dicom Query on SERIES (2097165 = StudyInstanceUID (0020,000D))
					String studyIUID = study.getTLVString(2097165);
					AbstractDefaultQueryRetrieveKeys seriesKeys = new FullSeriesLevelDefaultKeys();
					// The only match key is the current study's StudyInstanceUID, so the query
					// asks for the series of that one study.
					seriesKeys.addKeyValue(2097165, studyIUID);

					// Execute the Dicom Query on SERIES level
					QueryRetrieveResult seriesResult;
					try
					{
						LOGGER.info("Performing Dicom Query at SERIES level for StudyIUID[" + studyIUID + "] with the following parameter(s) : " + seriesKeys);
						seriesResult = dicomQR.executeQueryAndWaitCommand(sourceDicomArchive.getAETitle(), sourceDicomArchive.getIp(), Integer.toString(sourceDicomArchive.getPort()),
						        QueryRetrieveLevel.SERIES, seriesKeys.getKeys(), null);
						LOGGER.info("The Dicom Query has finished with return code : " + seriesResult.getReturnCode() + " (" + seriesResult.getNativeReturnCode() + "::"
						        + seriesResult.getNativeErrorMessage() + ")");
					}
					catch (QueryRetrieveProviderException e)
					{
						LOGGER.error("Error during the Dicom Query at SERIES level for StudyIUID[" + studyIUID + "]", e);
						// A failed series query skips only this study, as at study level.
						continue;
					}

					// Check query result
					if (seriesResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS && seriesResult.getResultList() != null && !seriesResult.getResultList().isEmpty())
					{
						LOGGER.info(seriesResult.getResultList().size() + " series found for StudyIUID [" + studyIUID + "]");

						List<dicomHeader> seriesList = seriesResult.getResultList();
						for (dicomHeader series : seriesList)
						{
							// 2097166 = SeriesInstanceUID (0020,000E)
							if (!resultFilter.isAdmissible(wko, series))
							{
								LOGGER.info("Series [" + series.getTLVString(2097166) + "] is not admissible (according to the criterias defined in the configuration file.");
								continue;
							}

							// In SERIES mode each admissible series is retrieved on its own; in
							// STUDY mode this call keys the retrieve by the series'
							// StudyInstanceUID only.
							performRetrieveToDestinations(series);

							// If we are in the study mode, then we consider the first series in order to build the dicom request
							if (retrieveMode == RetrieveMode.STUDY)
							{
								// Example: a study with series A (rejected), B and C (admissible)
								// gives one study retrieve through B in STUDY mode, and C is never
								// examined; SERIES mode retrieves B and C separately.
								break;
							}
						}
					}
				}

			}
		}

		// Returns true even when every query failed or nothing was retrieved.
		return true;
	}

	/**
	 * Iterate through the destinations and perform Dicom retrieve operation for each corresponding destinations (if the retention time is reached). This method will be called for each series.
	 * 
	 * @param element Values of the current processed element (study or serie)
	 * @throws NoDBconnectionException
	 * @throws SQLException
	 */
	private void performRetrieveToDestinations(dicomHeader element) throws SQLException, NoDBconnectionException
	{
		// Do a retrieve operation on the current series for all defined destinations
		for (DicomEntityConfig destination : dicomDestinations)
		{
			// Check if the series/study needs to be prefetched
			String studyIUID = element.getTLVString(2097165);
			String seriesIUID = null;
			String elementIUID = studyIUID;
			if (retrieveMode == RetrieveMode.SERIES)
			{
				seriesIUID = element.getTLVString(2097166);
				elementIUID = seriesIUID;
			}
			// A missing identifier skips this destination with an error log and no database entry;
			// in STUDY mode only a missing StudyInstanceUID causes this.
			if (null != elementIUID)
			{
				// The answer depends on the identifier, the source and this destination; false
				// means no retrieve and no new database entry for this destination.
				if (prefetcherDAO.checkIfSeriesMustBeSent(elementIUID, sourceDicomArchive, destination))
				{
					// Build QR series keys
					List<QueryRetrieveKey> elementKeys = new ArrayList<QueryRetrieveKey>();
					// The study UID is always sent; SERIES mode adds the series UID to narrow the
					// retrieve to one series.
					elementKeys.add(new QueryRetrieveKey(2097165, studyIUID));
					if (retrieveMode == RetrieveMode.SERIES)
					{
						elementKeys.add(new QueryRetrieveKey(2097166, seriesIUID));
					}

					SendingStatus sendingStatus;
					// Dicom retrieve operation from source to destination
					try
					{
						String msgBegin = retrieveMode == RetrieveMode.SERIES ? "Performing Dicom Retrieve at SERIES level for series" : "Performing Dicom Retrieve at STUDY level for study";
						LOGGER.info(msgBegin + " [" + elementIUID + "] from [" + sourceDicomArchive.getAETitle() + "] to [" + destination.getAETitle() + "]");
						QueryRetrieveLevel retrieveLevel = retrieveMode == RetrieveMode.SERIES ? QueryRetrieveLevel.SERIES : QueryRetrieveLevel.STUDY;
						// The source archive is addressed by its own AE title, IP and port, and is
						// given the destination's AE title as the target of the transfer.
						QueryRetrieveResult retrieveResult = dicomQR.executeRetrieveCommand(sourceDicomArchive.getAETitle(), destination.getAETitle(), sourceDicomArchive.getIp(), Integer
						        .toString(sourceDicomArchive.getPort()), retrieveLevel, elementKeys, null, -1);
						// Only SUCCESS counts as STATUS_OK and every other code becomes STATUS_KO;
						// the native error message is attached in both cases.
						sendingStatus = retrieveResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS ? SendingStatus.STATUS_OK : SendingStatus.STATUS_KO;
						sendingStatus.setMessage(retrieveResult.getNativeErrorMessage());
						String msgEnd = retrieveMode == RetrieveMode.SERIES ? "The Dicom Retrieve at SERIES level" : "The Dicom Retrieve at STUDY level";
						LOGGER.info(msgEnd + " has finished whith return code : " + retrieveResult.getReturnCode() + " (" + retrieveResult.getNativeReturnCode() + "::" + retrieveResult
						        .getNativeErrorMessage() + ")");
					}
					catch (QueryRetrieveProviderException e)
					{
						String msgErr = retrieveMode == RetrieveMode.SERIES ? "Error during the Dicom Retrieve at SERIES level for SeriesIUID" : "Error during the Dicom Retrieve at STUDY level for StudyIUID";
						LOGGER.error(msgErr + "[" + elementIUID + "]", e);
						// A provider exception also counts as STATUS_KO, but no message is set
						// here.
						sendingStatus = SendingStatus.STATUS_KO;
					}

					// log the sending status into database
					prefetcherDAO.logIntoDatabase(elementIUID, sourceDicomArchive, destination, sendingStatus);
				}
				else // No retrieve need to be performed
				{
					String msgAlreadySent = retrieveMode == RetrieveMode.SERIES ? "Series" : "Study";
					LOGGER.warn(msgAlreadySent + " [" + elementIUID + "] has already be sent to " + destination.getAETitle() + " in the specified range of retention time");
				}
			}
			else
			{
				LOGGER.error("The series doesn't contain any SeriesIUID and/or StudyIUID !");
			}
		}
	}

	/**
	 * Read and load the specified XML configuration file
	 */
	private void loadPropertiesFromXML(XmlUtilities xml)
	{
		LOGGER.info("Loading XML configuration file");

		try
		{
			// Every section below is searched under this action node.
			Node actionNode = findActionNode(xml);

			// Database cleanup strategy
			Element databaseCleanupNode = xml.getElement((Element) actionNode, SECTION_DATABASE_CLEANUP, false);
			if (databaseCleanupNode != null)
			{
				// maxAge is a retention in days, and 0 disables cleanup; a missing or non-numeric
				// value fails the whole load through the outer catch.
				databaseCleanupStrategy = new PrefetcherDatabaseLogCleanupStrategy(Integer.parseInt(databaseCleanupNode.getAttribute("maxAge")));
			}

			// Lorratec
			Element lorratecNode = xml.getElement((Element) actionNode, SECTION_LORRATEC, true);
			if (lorratecNode != null)
			{
				lorratecAET = lorratecNode.getAttribute("aet");
			}

			// source (sourceArchiveNode)
			Element sourceArchiveNode = xml.getElement((Element) actionNode, SECTION_SOURCE, false);
			if (sourceArchiveNode != null)
			{
				String aet = sourceArchiveNode.getAttribute("aet");
				String ip = sourceArchiveNode.getAttribute("ip");
				String portAsString = sourceArchiveNode.getAttribute("port");
				// DOM getAttribute returns an empty string rather than null for a missing
				// attribute, so an absent port normally reaches parseInt and is reported as not a
				// valid integer.
				if (portAsString == null)
				{
					throw new IllegalArgumentException("The provided port cannot be null!");
				}
				int port;
				try
				{
					port = Integer.parseInt(portAsString);
				}
				catch (NumberFormatException e)
				{
					throw new IllegalArgumentException("The provided port [" + portAsString + "] is not a valid integer!");
				}
				// aet and ip are taken as given, without validation.
				sourceDicomArchive = new DicomEntityConfig(aet, ip, port);
			}

			// trigger
			Element triggerNode = xml.getElement((Element) actionNode, SECTION_TRIGGER, false);
			if (triggerNode != null)
			{
				String triggerType = triggerNode.getAttribute("type");
				// Only this type is recognised; any other value leaves trigger and triggerType
				// null.
				if ("lorratecWorklist".equals(triggerType))
				{
					trigger = new TriggerTmWorklist();
					this.triggerType = triggerType;

					// SelectionCriteria (selection)
					Element selectionNode = xml.getElement(triggerNode, "selection", false);
					if (selectionNode != null)
					{
						// nbDaysBefore, nbDaysAfter and limit_answer are all required integers; a
						// missing one stops the load through the outer catch.
						trigger.setNbDaysBefore(Integer.parseInt(selectionNode.getAttribute("nbDaysBefore")));
						trigger.setNbDaysAfter(Integer.parseInt(selectionNode.getAttribute("nbDaysAfter")));
						trigger.setMatchingAny(false); // Match all criteria
						trigger.setLimitNumberOfAnswers(Integer.parseInt(selectionNode.getAttribute("limit_answer")));
						// The counter is 1-based, so a failure on the third criterion is reported
						// as criterion #3.
						int counter = 0;
						List<Node> criterionList = xml.GetChildNodesByTagName(selectionNode, "criterion");
						for (Node node : criterionList)
						{
							counter++;
							Element criterion = (Element) node;
							String criterionField = criterion.getAttribute("field");
							// An id of 0 or below rejects the criterion.
							int criterionFieldId = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criterionField).getId();
							if (criterionFieldId <= 0)
							{
								throw new IllegalArgumentException("PrefetcherDailyAction : The field criterion [" + criterionField + "] is not valid for the section <trigger>");
							}
							// more_than, equal and less_than fill the first, second and third
							// values; for example, a criterion with only more_than and less_than
							// passes a null second value with reverseTest false.
							String value1 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "more_than", true));
							String value3 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "less_than", true));
							String value2 = StringUtilities.removeExternalQuotes(xml.getElementCData(criterion, "equal", true));
							boolean reverseTest = false;
							// not_equal is read only when equal is absent; it then fills value2
							// and sets reverseTest to true.
							if (value2 == null)
							{
								value2 = xml.getElementCData(criterion, "not_equal", true);
								if (value2 != null)
								{
									reverseTest = true;
								}
							}
							// A false result from addCriteria becomes an error that names the
							// criterion's position.
							boolean result = trigger.addCriteria(criterionFieldId, value1, value2, value3, reverseTest);
							if (!result)
							{
								throw new IllegalArgumentException("PrefetcherDailyAction : The criterion #" + counter + " is not valid for the section <trigger>");
							}
						}
					}
				}
				// other triggerType values can be implemented here if needed
			}
			
			// dicomQueryPatientRules
			Element dicomQueryPatientRulesNode = xml.getElement((Element) actionNode, SECTION_DICOM_QUERY_RULES, false);
			if (null != dicomQueryPatientRulesNode)
			{
				dicomQueryPatientRules = new ArrayList<PrefetcherDicomQueryRules>();
				List<Node> rulesList = xml.GetChildNodesByTagName(dicomQueryPatientRulesNode, "rule");
				for (Node node : rulesList)
				{
					// Resolve the query field and trigger value field definitions
					DicomTlvTags.DicomTlvDefinition dicomQueryField = DicomTlvTags.getDefinition(DicomTlvTags.forName(((Element)node).getAttribute("dicomQueryField")));
					DicomTlvTags.DicomTlvDefinition triggerValueField = DicomTlvTags.getDefinition(DicomTlvTags.forName(((Element)node).getAttribute("triggerValueField")));
					dicomQueryPatientRules.add(new PrefetcherDicomQueryRules(dicomQueryField, triggerValueField));
				}
			}

			// filtering
			Element resultFilteringNode = xml.getElement((Element) actionNode, SECTION_FILTERING, false);
			if (resultFilteringNode != null)
			{
				// ResultFilter is created only here, so without a filtering section it stays null.
				resultFilter = new ResultFilter();
				// Both ages are optional; an empty or absent attribute leaves ResultFilter's own
				// value untouched.
				if (StringUtils.isNotEmpty(resultFilteringNode.getAttribute("maxAge")))
				{
					int maxAge = Integer.parseInt(resultFilteringNode.getAttribute("maxAge"));
					resultFilter.setMaxAge(maxAge);
				}
				if (StringUtils.isNotEmpty(resultFilteringNode.getAttribute("minAge")))
				{
					int minAge = Integer.parseInt(resultFilteringNode.getAttribute("minAge"));
					resultFilter.setMinAge(minAge);
				}
				// RetrieveMode
				String mode = resultFilteringNode.getAttribute("retrieveMode");
				// An unrecognised mode string keeps the SERIES default instead of failing.
				if (mode != null && !mode.isEmpty() && RetrieveMode.getModeFromString(mode) != null)
				{
					retrieveMode = RetrieveMode.getModeFromString(mode);
				}

				// Filters
				List<Node> criterionList = xml.GetChildNodesByTagName(resultFilteringNode, "criterion");
				for (Node node : criterionList)
				{
					// Each criterion's text content is stored as one filter entry, which
					// getTableModel lists later.
					resultFilter.addFilter(xml.getElementCData((Element) node));
				}
			}

			// destinations
			Element destinationsNode = xml.getElement((Element) actionNode, SECTION_DESTINATION, false);
			if (destinationsNode != null)
			{
				dicomDestinations = new ArrayList<DicomEntityConfig>();
				List<Node> destinationList = xml.GetChildNodesByTagName(destinationsNode, "destination");
				for (Node node : destinationList)
				{
					String aet = ((Element) node).getAttribute("aet");
					// cacheDurationNbDays is required and must be an integer.
					int cacheDuration = Integer.parseInt(((Element) node).getAttribute("cacheDurationNbDays"));
					dicomDestinations.add(new CachedDicomEntityConfig(aet, cacheDuration));
				}
			}

			LOGGER.info("XML configuration file loaded");
		}
		catch (Throwable e)
		{
			LOGGER.error("Error during the parsing of the XML configuration file. See the msg.log file for more informations!", e);
			// Any failure, including runtime ones from number parsing, is rethrown as
			// IllegalArgumentException with the original as its cause, so the constructor fails.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TableModel getTableModel()
	{
		try
		{
			// Rows are appended after those of the base class, and the cast assumes the base
			// returns a DefaultTableModel.
			DefaultTableModel model = (DefaultTableModel) super.getTableModel();

			// Add prefetcher specific rows
			model.addRow(new String[]
			{ "Database logging cleanup strategy", databaseCleanupStrategy.toString() });
			model.addRow(new String[]
			{ "Dicom source archive", sourceDicomArchive.toString() });
			model.addRow(new String[]
			{ "Trigger type", triggerType });
			model.addRow(new String[]
			{ "Trigger MATCHING_ANY", trigger.isMatchingAny() ? "yes" : "no" });
			model.addRow(new String[]
			{ "Trigger result limit", Integer.toString(trigger.getLimitNumberOfAnswers()) });
			model.addRow(new String[]
			{ "Trigger nb days before today", Integer.toString(trigger.getNbDaysBefore()) });
			model.addRow(new String[]
			{ "Trigger nb days after today", Integer.toString(trigger.getNbDaysAfter()) });
			model.addRow(new String[]
			{ "Trigger number of criterion", Integer.toString(trigger.getCriterias().size()) });
			// Rows are numbered from 0, unlike the 1-based counter used in configuration errors.
			for (int i = 0; i < trigger.getCriterias().size(); i++)
			{
				TmRequestCriteria criteria = trigger.getCriterias().get(i);
				model.addRow(new String[]
				{ "Trigger criterion #" + i, criteria.toString() });
			}
			// Only the max age is listed; the min age has no row.
			model.addRow(new String[]
			{ "Result filtering max age", resultFilter.getMaxAge() + " days" });
			model.addRow(new String[]
			{ "Retrieve mode", retrieveMode.getText() });
			model.addRow(new String[]
			{ "Result filtering number of criterion", Integer.toString(resultFilter.getTestList().size()) });
			for (int i = 0; i < resultFilter.getTestList().size(); i++)
			{
				model.addRow(new String[]
				{ "Result filtering criterion #" + i, resultFilter.getTestList().get(i) });
			}
			model.addRow(new String[]
			{ "Destinations number", Integer.toString(dicomDestinations.size()) });
			for (int i = 0; i < dicomDestinations.size(); i++)
			{
				model.addRow(new String[]
				{ "Dicom destination #" + i, dicomDestinations.get(i).toString() });
			}
			return model;
		}
		catch (Exception e)
		{
			// Any exception, such as a failed cast or a section left null by the configuration,
			// returns null rather than a partial table.
			return null;
		}
	}

}
