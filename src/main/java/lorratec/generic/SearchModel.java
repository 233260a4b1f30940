package lorratec.generic;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.IntStream;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.search.SearchFieldCriteria;
import lorratec.awt.search.SearchGUI;
import lorratec.db.Correspondancies;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.util_2;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.SearchModelComboBoxModel;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.MailboxDisplayer;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * An instance of this class holds a complete search definition.
 * <p>
 * It may be bound to a {@link SearchGUI} instance which is used to display a search window.
 */
public abstract class SearchModel implements IEventListener, Cloneable
{
    /** Logger instance. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // ================================================================================================================
    // types of search fields.
    // ================================================================================================================

    public static final int TYPE_NONE = 0;
	// ------------------------------------------------------------------------------------------------
	// tinstance search fields.
	public static final int TYPE_PATIENT_NAME = 1;
	public static final int TYPE_PATIENT_ID = 2;
	public static final int TYPE_PATIENT_BIRTH_DATE = 3;
	public static final int TYPE_ACQUISITION_DATE = 4;
	public static final int TYPE_EXAM_INDEX = 5;
	public static final int TYPE_DESCRIPTION = 6;
	public static final int TYPE_EXAM_TYPE = 7;
	public static final int TYPE_EXAM_ORIENTATION = 8;
	public static final int TYPE_REFERRING_PHYSICIAN = 9;
	public static final int TYPE_MODALITY = 10;
	public static final int TYPE_NAME = 11;
	public static final int TYPE_ORDERING_PHYSICIAN = 12;
	public static final int TYPE_DB_CLEAN = 13;
	public static final int TYPE_MEDIA_ID = 14;
	public static final int TYPE_BACKUP_URL = 15;
	public static final int TYPE_BEFORE_DAYS = 16;
	public static final int TYPE_REPORT_DOCTOR = 17;
	public static final int TYPE_REPORT_COMMENT = 18;
	public static final int TYPE_REPORT_DATE = 19;
	public static final int TYPE_STATUS = 20;
	public static final int TYPE_PERFORMING_PHYSICIAN = 21;
	public static final int TYPE_MANUFACTURER_MODEL = 22;
	public static final int TYPE_STUDY_IUID = 23;
	public static final int TYPE_STUDY_DESCRIPTION = 24;
	public static final int TYPE_SERIES_IUID = 25;
	public static final int TYPE_SERIES_DESCRIPTION = 26;
	public static final int TYPE_IMAGE_TYPE = 27;
	public static final int TYPE_COBJECT_IUID = 28;
	public static final int TYPE_COBJECT_CUID = 29;
	public static final int TYPE_COBJECT_INSTANCE_NUMBER = 30;
	public static final int TYPE_DAYS_SINCE_CREATED = 31;
	public static final int TYPE_URL = 32;
	public static final int TYPE_CREATION_DATE = 33;
	public static final int TYPE_LABEL = 34;
	public static final int TYPE_PATHOLOGY = 35;
	public static final int TYPE_COMPRESSION_TYPE = 36;
	public static final int TYPE_COMPRESSION_VERSION = 37;
	public static final int TYPE_MODALITIES_IN_STUDY = 38;
	public static final int TYPE_LAST_MODIF_DATE = 39;
	public static final int TYPE_OTHER_PATIENT_ID = 40;
	public static final int TYPE_PATIENT_SEX = 41;
	public static final int TYPE_PROTOCOL_CODE = 42;
	public static final int TYPE_EXAM_STATION_AET = 43;
	public static final int TYPE_SCHEDULED_PROCEDURE_STEP_ID = 44;
	public static final int TYPE_ROOM = 45;
	public static final int TYPE_FILTER_NAME = 46;
	public static final int TYPE_STUDY_REQUEST_NUMBER = 47;
	public static final int TYPE_SITE = 48;
	public static final int TYPE_TECHNICIAN = 49;
	public static final int TYPE_DICOM_HEADER_SIZE = 50;
	public static final int TYPE_PHOTOMETRIC_INTERPRETATION = 51;
	public static final int TYPE_MESSAGE_RECIPIENT = 52;
	public static final int TYPE_MESSAGE_AUTHOR = 53;
	public static final int TYPE_MESSAGE_CONTENT = 54;
	public static final int TYPE_MESSAGE_STATUS = 55;
	public static final int TYPE_PATIENT_WEIGHT = 56;
	public static final int TYPE_STUDY_ID = 57;
	public static final int TYPE_ADMISSION_ID = 58;
	public static final int TYPE_PATIENT_HEIGHT = 59;
	public static final int TYPE_DICOM_STUDY_ID = 60;
	public static final int TYPE_WK_FILENAME = 61;
	public static final int TYPE_WK_FILE_DATE = 62;
	public static final int TYPE_PATIENT_VIP = 63;
	public static final int TYPE_PATIENT_BIRTH_PLACE = 64;
	public static final int TYPE_NB_IMAGES = 65;
	public static final int TYPE_SERIES_NUMBER = 66;

	// ------------------------------------------------------------------------------------------------
	// tinstance search fields (cont.) : type > 80.
	public static final int TYPE_MEASURE_EVOLUTION_ABS = 91;
	public static final int TYPE_MEASURE_EVOLUTION_REL = 92;
	public static final int TYPE_MEASURE_EVOLUTION_DOUBLING_TIME = 93;

	/** Map of the tdb search field name for some types of search criteria. */
	public static final Map<Integer, String> TDB_SEARCH_FIELD;
	static
	{
		Map<Integer, String> tdbSearchField = new HashMap<>();
		// Only these two types map to a tdb field name; other types have no entry.
		tdbSearchField.put(TYPE_MEASURE_EVOLUTION_REL, "valuePercent");
		tdbSearchField.put(TYPE_MEASURE_EVOLUTION_DOUBLING_TIME, "doublingTimeDays");
		TDB_SEARCH_FIELD = Collections.unmodifiableMap(tdbSearchField);
	}

	public static final int REPORT_STATUS_ALL = 0;
	public static final int REPORT_STATUS_NONE = 1;
	public static final int REPORT_STATUS_ASSIGNED = 2;
	public static final int REPORT_STATUS_BUSY = 3;
	public static final int REPORT_STATUS_DONE = 4;
	public static final int REPORT_STATUS_TYPED = 5;
	public static final int REPORT_STATUS_DRAFT = 6;
	public static final int REPORT_STATUS_SENT_TO_TYPIST = 7;

	/**
	 * Changing the order of these Strings requires to change the order of
	 * the REPORT_STATUS_XXX above !
	 */
	private final String[] REPORT_STATUS = {
			Language.translate("Report: all"),
			Language.translate("No Report"),
			Language.translate("Report assigned"),
			Language.translate("Report busy"),
			Language.translate("Report done"),
			Language.translate("Report typed"),
			Language.translate("Report in draft"),
			Language.translate("Report sent to typist")
	};

	/**
	 * Engine to search.
	 */
	private SearchEngine mySearchEngine;

	/** SearchGUI bound to this model. */
	private SearchGUI mySearchGUI;

	public enum SearchTarget
	{
		TARGET_LOCAL(Language.translate("Local search"), "l", 1),
		TARGET_SERVER(Language.translate("Server search"), "s", 2),
		TARGET_SERVER_LOCAL(Language.translate("Local + Server"), "ls", 3),
		TARGET_MOBILE(Language.translate("Mobile device"), "m", 9);

		private final String name;
		private final String parameterName;
		private final int type;

		SearchTarget(String name, String parameterName, int type)
		{
			this.name = name;
			this.parameterName = parameterName;
			this.type = type;
		}

		public String getName()
		{
			return name;
		}

		public String getParameterName()
		{
			return parameterName;
		}

		public int getType()
		{
			return type;
		}

		public boolean isLocal()
		{
			// type is a bit mask: 1 local, 2 server, 3 both. Mobile is 9, so isLocal is true for
			// it.
			return (type & 1) == 1;
		}

		public boolean isServer()
		{
			return (type & 2) == 2;
		}

		/**
		 * Built fresh on each call, so the list follows the current mobile permission and
		 * stand-alone mode.
		 */
		public static List<SearchTarget> getAvailableValues()
		{
			// remove mobile device target when necessary
			List<SearchTarget> result = new ArrayList<>(Arrays.asList(values()));
			if (!MobileDeviceManager.getInstance().areMobileDevicesAllowed())
			{
				result.remove(TARGET_MOBILE);
			}
			if (tmr.isStandAlone())
			{
				result.remove(TARGET_SERVER);
				result.remove(TARGET_SERVER_LOCAL);
			}
			return result;
		}

		public static class SearchTargetComboBoxModel extends AbstractListModel implements ComboBoxModel
		{
			private SearchTarget value;

			/**
			 * Constructor.
			 */
			public SearchTargetComboBoxModel()
			{
				value = TARGET_SERVER;
				if (tmr.isTmrHE())
				{
					// if the "mobileDevicePermission" property has changed, we must update the choice list
					ArrayList<String> propertiesToListen = new ArrayList<>();
					propertiesToListen.add("mobileDevicePermission");
					PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertiesToListen);
					IEventListener eventListener = new IEventListener()
					{
						@Override
						public void eventReceived(Event event)
						{
							// Fired whenever mobileDevicePermission changes so that combo boxes
							// re-read the available targets.
							fireContentsChanged(SearchTargetComboBoxModel.this, 0, SearchTarget.getAvailableValues().size());
						}
					};
					propertiesChangeListener.addEventListener(eventListener);
				}
			}

			/**
			 * {@inheritDoc}
			 */
			public Object getSelectedItem()
			{
				return value;
			}

			/**
			 * {@inheritDoc}
			 */
			public void setSelectedItem(Object anItem)
			{
				// Compares identity; enum constants are singletons, so this is equality.
				if (value == anItem)
				{
					return;
				}
				value = (SearchTarget) anItem;
				fireContentsChanged(this, -1, -1);
			}

			/**
			 * {@inheritDoc}
			 */
			public Object getElementAt(int index)
			{
				// An index past the end returns the first available target, because the list can
				// shrink after a property change.
				List<SearchTarget> availableValues = SearchTarget.getAvailableValues();
				if (index < availableValues.size())
				{
					return availableValues.get(index);
				}
				else
				{
					return availableValues.get(0);
				}
			}

			/**
			 * {@inheritDoc}
			 */
			public int getSize()
			{
				return getAvailableValues().size();
			}
		}

		/**
		 * Gets the ComboBoxModel.
		 *
		 * @return the ComboBoxModel.
		 */
		public static ComboBoxModel getComboBoxModel()
		{
			return new SearchTargetComboBoxModel();
		}

		public static SearchTarget getSearchTargetFromParameter(String parameter)
		{
			for (SearchTarget target : getAvailableValues())
			{
				if (target.parameterName.equalsIgnoreCase(parameter))
				{
					return target;
				}
			}
			// An unknown or unavailable parameter falls back to local.
			return TARGET_LOCAL;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	// member variables

	// fieldCriteria represent nbElement search criterias that user may define in searchTool
	private List<SearchFieldCriteria> fieldCriteria = new ArrayList<>();

	// criteria global for any field
	private SearchPeriod searchPeriod;
	private SearchTarget searchTarget = SearchTarget.TARGET_LOCAL;
	private int reportStatus = REPORT_STATUS_ALL;
	private boolean limitNumberOfDoc = true;
	private int maxNumberOfDoc = -1000;
	private boolean matchingAny;

	/**
	 * Medias sélectionnés. Au début, est à null pour indiquer que la liste n'a pas encore été initialisée à partir
	 * des préférences utilisateur.
	 * @see #setMediaStateValues
	 */
	public boolean[] mediaStates;

	/**
	 * Preset attached to this search model. This preset is also the one that fired the search.
	 */
	private SearchPreset searchPreset;

	private boolean refreshAuthorized = true;

	/**
	 * List of remote servers.
	 */
	private List<String> remoteServerList;
	/**
	 * List of criteria names.
	 */
	private List<String> criteriaName = new ArrayList<>();

	/**
	 * Shows if the search is done from the spotlight.
	 */
	private boolean isSpotlightSearch;

	// Constructors

	/**
	 * Constructs a search model.
	 *
	 * @param theSearchEngine engine to search.
	 */
	public SearchModel(SearchEngine theSearchEngine)
	{
		this.mySearchEngine = theSearchEngine;

		// we need to update the size of fieldCriteria
		setNbFields(SearchModelProperties.getSearchDefaultFieldsFromProperties().length);
		// Wrapped in a weak listener so the properties object does not keep this model reachable.
		thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));

		// Stand-alone mode has no server, so the target is forced to local.
		if (tmr.isStandAlone())
		{
			searchTarget = SearchTarget.TARGET_LOCAL;
		}
	}

	/**
	 * Sets the nb of field to nbFields.
	 *
	 * @param nbFields the new number of fields.
	 */
	public void setNbFields(int nbFields)
	{
		// Every slot is replaced with a TYPE_NONE criterion, so any existing field types and
		// values are lost.
		fieldCriteria.clear();
		for (int i = 0; i < nbFields; i++)
		{
			SearchCriteriaDefinition criteriaDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(TYPE_NONE);
			fieldCriteria.add(new SearchFieldCriteria(criteriaDefinition, null, false));
		}
	}

	/**
	 * Sets the search gui bound to this model.
	 *
	 * @param gui gui.
	 */
	public void setSearchGUI(SearchGUI gui)
	{
		this.mySearchGUI = gui;
	}

	/**
	 * This methode is necessary because all properties are not necessary initiated when model is created !
	 * e.g. media states selection are not known as soon as model is created (they are stored in db at first startup).
	 */
	public void setMediaStateValues()
	{
		// Stays null until queue states are known, so callers can try again later; once set, it is
		// never rebuilt.
		if (Correspondancies.getNbQueueStates() == 0)
		{
			return;
		}

		if (mediaStates != null)
		{
			// already done !
			return;
		}

		mediaStates = new boolean[Correspondancies.getNbQueueStates()];
		String userProp = thisLorratecApplication.getProperties("selectedMediaStates");
		StringTokenizer st = new StringTokenizer(userProp, ",");
		for (int i = 0; i < mediaStates.length; i++)
		{
			if (st.hasMoreTokens())
			{
				// Each comma-separated token is "yes" (any case) for selected; states with no
				// token default to selected.
				mediaStates[i] = "yes".equals(st.nextToken().trim().toLowerCase());
			}
			else
			{
				mediaStates[i] = true;
			}
		}

		// if modality already set, then we may update gui
		if (mySearchGUI != null)
		{
			mySearchGUI.refreshFromSearchModel();
		}

	}

	/**
	 * Get all possible fields for search criteria.
	 *
	 * @return All the possible fields for search criteria.
	 */
	public abstract Vector<SearchCriteriaDefinition> getPossibleFields();

	/**
	 * Get all possible status of exam/study
	 * (used in interface).
	 *
	 * @return All the possible status of exam/study.
	 */
	public String[] getTextsOfReportStatus()
	{
		return REPORT_STATUS;
	}

	/**
	 * Get number of possible fields
	 * (used in interface).
	 *
	 * @return Number of possible fields.
	 */
	public int getNbFields()
	{
		return fieldCriteria.size();
	}

	/**
	 * Gets the definition of field criteria for the search field whose index is index.
	 *
	 * @param index the index of the search field.
	 * @return the definition.
	 */
	public SearchCriteriaDefinition getField(int index)
	{
		// An out-of-range index yields the TYPE_NONE definition instead of throwing, unlike the
		// value accessors.
		if (index < 0 || index >= getNbFields())
		{
			return SearchCriteriaDictionary.getInstance().getCriteriaDefinition(TYPE_NONE);
		}

		return fieldCriteria.get(index).getDefinition();
	}

	/**
	 * Sets the SearchCriteriaDefinition of field criteria for the search field whose index is index.
	 *
	 * @param index the index of the search field.
	 * @param def the definition.
	 * @return true if field value has been updated, false otherwise.
	 */
	public boolean setField(int index, SearchCriteriaDefinition def)
	{
		fieldCriteria.get(index).setDefinition(def);
		return true;
	}

	/**
	 * Updates the combo box of the first search field whose type is the other patient id, if any.
	 */
	public void updateSecondaryIdentifierField()
	{
		// Only the first other-patient-id field is updated, and it needs a bound GUI.
		int indexFields = IntStream.range(0, fieldCriteria.size())
				.filter(i -> fieldCriteria.get(i).getDefinition().getId() ==  TYPE_OTHER_PATIENT_ID).findFirst()
				.orElse(-1);

		if (indexFields != -1)
		{
			mySearchGUI.getSearchFieldElement()[indexFields].updateComboBox();
		}
	}

	/**
	 * Updates CbCriteriaDefinition of field to type.
	 *
	 * @param index the index of field to modify.
	 * @param type the new type.
	 * @return true if field value has been updated, false otherwise.
	 */
	public boolean setField(int index, int type)
	{
		fieldCriteria.get(index).setDefinition(SearchCriteriaDictionary.getInstance().getCriteriaDefinition(type));
		return true;
	}

	/**
	 * Gets the List of fields possible values  (used in interface).
	 *
	 * @param fieldIndex index of the field to get value from.
	 * @return Array of values in field.
	 */
	public SearchFieldValue[] getFieldValues(int fieldIndex)
	{

		if (fieldIndex < 0 || fieldIndex >= getNbFields())
		{
			throw new IllegalArgumentException("SearchModel.getFieldValue(): fieldIndex value '" + fieldIndex + "' out of bounds!");
		}
		return fieldCriteria.get(fieldIndex).getValues().toArray(new SearchFieldValue[0]);
	}

	/**
	 * Gets the List of fields possible values  (used in interface).
	 *
	 * @param fieldIndex index of the field to get value from.
	 * @return List of values in field.
	 */
	public List<SearchFieldValue> getFieldValuesList(int fieldIndex)
	{

		if (fieldIndex < 0 || fieldIndex >= getNbFields())
		{
			throw new IllegalArgumentException("SearchModel.getFieldValue(): fieldIndex value '" + fieldIndex + "' out of bounds!");
		}
		return fieldCriteria.get(fieldIndex).getValues();
	}

	/**
	 * Sets the field values.
	 *
	 * @param fieldIndex the index of the field in which values must be put in.
	 * @param values the new values.
	 */
	public void setFieldValues(int fieldIndex, SearchFieldValue[] values)
	{
		if (fieldIndex < 0 || fieldIndex >= getNbFields())
		{
			throw new IllegalArgumentException("SearchModel.setFieldValue(): fieldIndex value '" + fieldIndex + "' out of bounds!");
		}

		// always one first
		if (values == null)
		{
			values = new SearchFieldValue[] { new SearchFieldValue("") };
		}

		List<SearchFieldValue> newValues = new ArrayList<>();

		for (SearchFieldValue value : values)
		{
			String text = value.getText();
			SearchCriteriaDefinition criteriaDefinition = getField(fieldIndex);

			// "=" means "use the current user" for message fields; for other types it is left for
			// getTmRequest to resolve from the table.
			if ("=".equals(text))
			{
				switch (criteriaDefinition.getId())
				{
					case TYPE_MESSAGE_RECIPIENT:
					case TYPE_MESSAGE_AUTHOR:
						if (thisLorratecApplication.getCurrentUserInstance() != null)
                        {
                            text = thisLorratecApplication.getCurrentUserInstance().getLogin();
                        }
						break;
					default:
						break;
				}
			}

			// Normalisation runs only on real text; "=" and empty text pass through unchanged.
			if (!text.isEmpty() && !"=".equals(text))
			{
				switch (criteriaDefinition.getId())
				{
					case TYPE_PATIENT_BIRTH_DATE:
					case TYPE_ACQUISITION_DATE:
						{
                            Vector result = util_2.completeDateString(text, false);
                            // Takes element 0 of the completion result when it is non-null,
                            // otherwise element 1.
                            text = (String) result.elementAt((result.elementAt(0) != null) ? 0 : 1);
                        }
						break;
					case TYPE_EXAM_INDEX:
						if ((text != null) && !text.isEmpty()
								&& thisLorratecApplication.getBooleanProperty("removePrependingZerosInExamIndex", false))
						{
							// With the property on, leading zeros are stripped, so "00042" becomes
							// "42" and "000" becomes "".
							while (text.startsWith("0"))
							{
								text = text.substring(1);
							}
						}
						break;
					case TYPE_MEDIA_ID:
						// A media index must parse as a non-negative int; otherwise a runtime
						// exception with a translated message stops the whole update. Parsing also
						// drops leading zeros and a leading "+".
						int result = -1;
						try
						{
							result = Integer.parseInt(text);
						}
						catch (Throwable t)
						{
							throw new RuntimeException(Language.translate("Not a correct media index"));
						}
						if (result < 0)
						{
							throw new RuntimeException(Language.translate("Not a correct media index"));
						}
						text = String.valueOf(result);
						break;
					default:
						break;
				}
			}

			// do we need to add a star ?
            if (thisLorratecApplication.getBooleanProperty("autoApplyStarToSearch", true) && !text.isEmpty() && !"=".equals(text))
			{
                if (!text.startsWith("*") && criteriaDefinition.isApplyStartingWildcard())
                {
                    text = "*" + text;
                }
                if (!text.endsWith("*") && criteriaDefinition.isApplyEndingWildcard())
                {
                    text = text + "*";
                }
			}

			newValues.add(new SearchFieldValue(value.getOperator(), text));
		}

		fieldCriteria.get(fieldIndex).setValues(newValues);
	} // fin du setFieldValues(), fieldIndex, values

	/**
	 * Gets the match document for any condition.
	 *
	 * @return true if match document any condition
	 */
	public boolean getMatchingAny()
	{
		return matchingAny;
	}

	/**
	 * Sets the match document for any condition.
	 *
	 * @param any true to match document for any condition, false otherwise
	 */
	public void setMatchingAny(boolean any)
	{
		matchingAny = any;
	}

	/**
	 * Gets if user wants to limit number of document header
	 *
	 * @return true if user has chosen to limit number of document header's
	 */
	public boolean getLimitNumberOfDocuments()
	{
		return limitNumberOfDoc;
	}

	/**
	 * Gets max number of headers user prefs.
	 *
	 * @return user max number of headers (-1 if no max).
	 */
	public int getMaxNumberOfHeaders()
	{
		// -1 means no limit, and callers such as willProbablyTakeALongTime test for a negative
		// value.
		if (!limitNumberOfDoc)
		{
			return -1;
		}

		// -1000 is the "not yet read" sentinel; eventReceived resets it to this value so the next
		// call reads "numberOfHeader" again.
		if (maxNumberOfDoc != -1000)
		{
			return maxNumberOfDoc;
		}

		// A missing or unparsable "numberOfHeader" gives 100, and so does 0; a negative value is
		// returned as it is.
		maxNumberOfDoc = 0;
		try
		{
			maxNumberOfDoc = Integer.valueOf(thisLorratecApplication.getProperties("numberOfHeader")).intValue();
		}
		catch (Exception | Error e)
		{
			maxNumberOfDoc = 100;
		}

		if (maxNumberOfDoc == 0)
		{
			// 0 is not accepted
			maxNumberOfDoc = 100;
		}

		return maxNumberOfDoc;
	}

	/**
	 * Sets if user wants to put a maximum limit to number of document header
	 *
	 * @param b true if user want to limit number of document header, false for no limit
	 */
	public void setLimitNumberOfDocuments(boolean b)
	{
		limitNumberOfDoc = b;
	}

	/**
	 * Gets the search period
	 *
	 * @return search period.
	 */
	public SearchPeriod getSearchPeriod()
	{
		return searchPeriod;
	}

	/**
	 * Sets the search period
	 *
	 * @param p search period.
	 */
	public void setSearchPeriod(SearchPeriod p)
	{
		// check if current search period is allowed (could not be if it was preset in properties : search.period.list)
		String limitedSearchPeriod = thisLorratecApplication.getProperties("search.period.list");
		// A null period, or one whose serialized form is not contained in "search.period.list"
		// (compared case-insensitively as a substring), is replaced by TODAY; an empty list allows
		// any period.
		if (p == null || StringUtils.isNotEmpty(limitedSearchPeriod) && !limitedSearchPeriod.toLowerCase().contains(p.toSerialized().toLowerCase()))
		{
			p = SearchPeriodFactory.TODAY;
		}
		this.searchPeriod = p;
	}

	/**
	 * Gets the target where to search for exams
	 *
	 * @return the search target
	 */
	public SearchTarget getSearchTarget()
	{
		return searchTarget;
	}

	/**
	 * Sets the target where to search for exams
	 *
	 * @param target target to use
	 */
	public void setSearchTarget(SearchTarget target)
	{
		this.searchTarget = target;
	}

	/**
	 * Sets "selected" state for media whose index is 'state'.
	 *
	 * @param state the index of the media.
	 * @param selected the selected state.
	 */
	public void setMediaStates(int state, boolean selected)
	{
		if (mediaStates == null)
		{
			return;
		}
		if ((state < 0) || (state >= mediaStates.length))
		{
			return;
		}

		mediaStates[state] = selected;
	}

	/**
	 * Gets the boolean array of media states boolean[i] = true if state value i is checked.
	 *
	 * @return the boolean array of media states, or null if no media state is availalbe.
	 */
	public boolean[] getMediaStates()
	{
		return mediaStates;
	}

	/**
	 * Gets the index of selected media states (as a list of integer state index)
	 *
	 * @return the index of the selected media states.
	 */
	public List<Integer> getSelectedMediaStates()
	{
		if (mediaStates == null)
		{
			return null;
		}

		List<Integer> result = new Vector<>();
		for (int i = 0; i < mediaStates.length; i++)
		{
			if (mediaStates[i])
			{
				result.add(Integer.valueOf(i));
			}
		}

		// Returns null, not an empty list, when nothing is selected or the states are not
		// initialised.
		if (!result.isEmpty())
		{
			return result;
		}

		return null;
	}

	/**
	 * Reset all search criterias to default
	 */
	public void reset()
	{
		setNbFields(getNbFields());
		searchPeriod = SearchPeriodFactory.TODAY;
		searchTarget = SearchTarget.TARGET_LOCAL;
		limitNumberOfDoc = true;
		matchingAny = false;
		mySearchEngine.resetSearch();
	}

	/**
	 * Clears user search criteria (all fields are removed).
	 */
	public void clear()
	{
		fieldCriteria.clear();
	}

	/**
	 * Find RadioFolders that meet those criterias.
	 *
	 * @param mailboxDisplayer the mailbox displayer which will show the result.
	 */
	public void find(MailboxDisplayer mailboxDisplayer)
	{
		find(searchTarget.getType(), mailboxDisplayer);
	}

	/**
	 * Find RadioFolders in targets that meet those criterias.
	 *
	 * @param searchTarget target in which to search exams
	 * @param mailboxDisplayer the mailbox displayer which will show the result.
	 */
	private void find(int searchTarget, MailboxDisplayer mailboxDisplayer)
	{
		if (mySearchEngine instanceof BorneGUI)
		{
			((BorneGUI) mySearchEngine).setThisRefreshIsAutomatic(false);
		}

		TmRequest request = getTmRequest();

		// we first check that search fields are not all empty
		if (checkIfRequestIsNotEmpty(request))
		{
            return;
        }

		// we check if there is not inconsistency between search period and acquisition date specified
		if (checkIfDatesAreConsistent(request))
		{
            return;
        }

		mySearchEngine.performSearch(request, searchTarget, this.remoteServerList, mailboxDisplayer);
	}

	/**
	 * Check if search period is consistent with acquisitionDate and allow the use to update it.
	 *
	 * @param request request to check.
	 * @return true if the search must be cancelled, false otherwise.
	 */
	private boolean checkIfDatesAreConsistent(TmRequest request)
	{
		List<TmRequestCriteria> criteria = request.getCriterias();
		for (TmRequestCriteria criterion : criteria)
		{
			if (criterion.getType() == TYPE_ACQUISITION_DATE)
			{
				// Dates are compared as strings in getMinDateSearch, which orders them correctly
				// only when they share one fixed-width, year-first format.
				Calendar sp = request.getSearchPeriod().getCorrespondingStartCalendar();
				String minDate = getMinDateSearch(criterion);

				if (minDate != null)
				{
					Calendar minDateCal = util_2.getCalendarFromString(minDate, 0);

					if (minDateCal.before(sp))
					{
						int answer = LorratecDialog.dialog(Language.translate("Search Period"), Language.translate("The search period is not compatible with the acquisition date.") + "\n" + Language.translate("Do you want to update the search period ?"), Language.translate("Update"), Language.translate("Don't change"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);
						// Answer 2 (Cancel) or a closed dialog (negative) cancels the search;
						// answer 1 keeps the period and searches anyway.
						if ((answer == 2) || (answer < 0))
                        {
                            return true;
                        }

						if (answer == 0)
						{
							request.setSearchPeriod(SearchPeriodFactory.getMinSearchPeriod(minDateCal));
							this.setSearchPeriod(request.getSearchPeriod());
							mySearchGUI.refreshFromSearchModel();
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the user entered criteria but none of them is valid and displays a warning.
	 *
	 * @param request request to check.
	 * @return true if the search request has no valid criteria, false otherwise.
	 */
	private boolean checkIfRequestIsNotEmpty(TmRequest request)
	{
		if (request.hadUserCriteria() && request.getCriterias().isEmpty())
		{
			LorratecDialog.dialog(
					Language.translate("Find"),
					Language.translate("There are either no search criteria, or the criteria entered are invalid!"),
					Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);
			return true;
		}
		return false;
	}

	/**
	 * Gets the minimum date or the acquisition date in TmRequestCriteria.
	 *
	 * @param crit the criteria containing the criteria.
	 * @return the minimum date.
	 */
	private static String getMinDateSearch(TmRequestCriteria crit)
	{
		String minDate = null;

		if ((crit.getCriteria1() != null) && !crit.getCriteria1().isEmpty())
		{
			minDate = crit.getCriteria1();
		}

		// Keeps the lexicographically smallest non-empty of the three texts.
		if ((crit.getCriteria2() != null) && !crit.getCriteria2().isEmpty() && ((minDate == null) || (crit.getCriteria2().compareTo(minDate) < 0)))
		{
			minDate = crit.getCriteria2();
		}

		if ((crit.getCriteria3() != null) && !crit.getCriteria3().isEmpty() && ((minDate == null) || (crit.getCriteria3().compareTo(minDate) < 0)))
		{
			minDate = crit.getCriteria3();
		}

		return minDate;
	}

	/**
	 * Refresh RadioFolders list with criterias already entered (search from pending queries)
	 */
	public void refresh()
	{
		TmRequest request = getTmRequest();
		BorneGUI borne = (mySearchEngine instanceof BorneGUI) ? (BorneGUI) mySearchEngine : null;

		// Targets are bit sets: bit 1 is local and bit 2 is server, so 3 means both. A
		// disconnected borne falls back to local only (1) for local+server, and only refreshes its
		// tables for server.
		switch (searchTarget)
		{
			case TARGET_LOCAL:
			case TARGET_MOBILE:
				mySearchEngine.performSearch(request, searchTarget.getType(), null, null);
				break;
			case TARGET_SERVER:
				if (borne == null || borne.getDMManager().isCurrentlyConnected())
                {
                    mySearchEngine.performSearch(request, 2, null, null);
                }
				else if (borne != null)
				{
					// borne doesn't have a connection for now
					borne.updateTablesWhenModelChanges();
				}
				break;
			case TARGET_SERVER_LOCAL:
				if (borne == null || borne.getDMManager().isCurrentlyConnected())
                {
                    mySearchEngine.performSearch(request, 3, null, null);
                }
				else
				{
					// borne doesn't have a connection, we must only search local exams.
					mySearchEngine.performSearch(request, 1, null, null);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Find RadioFolders that meet those criterias but show only a small number of RadioFolders
	 * (may be used to show up to 3 last exams for example).
	 */
	public void findMore()
	{
		// Target 6 is passed unchanged to the engine; it carries the server bit (2) but not the
		// local bit.
		find(6, null);
	}

	/**
	 * Converts the list of SearchFieldValue to an array of 3 strings representing operator in following order (0 = sup/egal, 1 = equal, 2 = inf/equal).
	 *
	 * @param list the list of SearchFieldValue to convert.
	 * @return the 3 strings array.
	 */
	protected String[] convertSearchFieldValueToStringTuple(List<SearchFieldValue> list)
	{
		String[] tuple =
				{
						null, null, null
				};

		if ((list == null) || list.isEmpty())
		{
			return tuple;
		}

		// Only four shapes are accepted: empty, a single value with operator 0, 1 or 2, or a pair
		// of operator 1 followed by operator 2. Any other combination throws. A single value with
		// another operator leaves all three slots null.
		if (list.size() == 1)
		{
			if (list.get(0) != null)
			{
				// Operator 0 goes to the middle slot and operator 1 to slot 0; the slot order is
				// not the operator order.
				if (list.get(0).getOperator() == 0)
                {
                    tuple[1] = list.get(0).getText();
                }
				else if (list.get(0).getOperator() == 1)
                {
                    tuple[0] = list.get(0).getText();
                }
				else if (list.get(0).getOperator() == 2)
                {
                    tuple[2] = list.get(0).getText();
                }
			}
		}
		else if ((list.size() == 2) && (list.get(0) != null) && (list.get(0).getOperator() == 1) && (list.get(1) != null) && (list.get(1).getOperator() == 2))
		{
			tuple[0] = list.get(0).getText();
			tuple[2] = list.get(1).getText();
		}
		else
		{
			throw new IllegalArgumentException("convertSearchFieldValueToStringTuple: unknown values[] combination!");
		}

		return tuple;
	}

	/**
	 * Converts the strings to an array of SearchFieldValue.
	 * If some strings are = then we replace them by the corresponding value in table.
	 * Furthermore, strings sent in parameters are trimmed !
	 *
	 * @param crit the criteria to use.
	 * @param text1 first text (present only in case of a range).
	 * @param text2 middle text (equal).
	 * @param text3 third text (present only in case of a range).
	 * @return the array of SearchFieldValue.
	 */
	private SearchFieldValue[] convertStringTupleToSearchFieldValue(SearchCriteriaDefinition crit, String text1, String text2, String text3)
	{
		SearchFieldValue[] values = null;

		if (text1 != null)
		{
			text1 = text1.trim();

			if (text1.isEmpty())
			{
				text1 = null;
			}
		}

		if (text2 != null)
		{
			text2 = text2.trim();

			if (text2.isEmpty())
			{
				text2 = null;
			}
		}

		if (text3 != null)
		{
			text3 = text3.trim();

			if (text3.isEmpty())
			{
				text3 = null;
			}
		}

		// For message author and recipient, "=" stands for the logged-in user's login; if no user
		// is logged in, the "=" stays as is.
		if ((crit.getId() == TYPE_MESSAGE_AUTHOR) || (crit.getId() == TYPE_MESSAGE_RECIPIENT))
		{
			UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
			if (currentUserInstance != null)
			{
				if ((text1 != null) && "=".equals(text1))
                {
                    text1 = currentUserInstance.getLogin();
                }

				if ((text2 != null) && "=".equals(text2))
                {
                    text2 = currentUserInstance.getLogin();
                }

				if ((text3 != null) && "=".equals(text3))
                {
                    text3 = currentUserInstance.getLogin();
                }
			}
		}
		else
		{
			if ((text1 != null) && "=".equals(text1))
            {
                text1 = getValueFromTable(crit);
            }

			if ((text2 != null) && "=".equals(text2))
            {
                text2 = getValueFromTable(crit);
            }

			if ((text3 != null) && "=".equals(text3))
            {
                text3 = getValueFromTable(crit);
            }
		}

		// Maps the three texts onto operators: middle text alone gives operator 0 (equal), first
		// alone gives 1 (greater/equal), third alone gives 2 (less/equal), first and third give a
		// 1/2 range. If the middle text and a range bound are both set, the result is null.
		if ((text1 == null) && (text3 == null))
		{
			values = new SearchFieldValue[]
					{ new SearchFieldValue(0, text2) };
		}
		else if (text2 == null)
		{
			if ((text1 != null) && (text3 == null))
			{
				values = new SearchFieldValue[]
						{ new SearchFieldValue(1, text1) };
			}
			else if ((text1 == null) && (text3 != null))
			{
				values = new SearchFieldValue[]
						{ new SearchFieldValue(2, text3) };
			}
			else if ((text1 != null) && (text3 != null))
			{
				values = new SearchFieldValue[]
						{ new SearchFieldValue(1, text1), new SearchFieldValue(2, text3) };
			}
		}

		return values;
	}

	/**
	 * Gets the TmRequest associated with this search model.
	 *
	 * @return the TmRequest associated with this search model, never null.
	 */
	public TmRequest getTmRequest()
	{
		TmRequest request = new TmRequest();

		request.setLimitNumberOfAnswers(limitNumberOfDoc);
		request.setMaxNumberOfAnswers(getMaxNumberOfHeaders());

		// An automatic refresh always limits answers, capping the count at the engine's warning
		// threshold when there is no limit (-1) or the limit is higher.
		if (mySearchEngine != null && mySearchEngine instanceof BorneGUI && ((BorneGUI) mySearchEngine).isThisRefreshAutomatic())
		{
			request.setLimitNumberOfAnswers(true);
			request.setMaxNumberOfAnswers(getMaxNumberOfHeaders());

			if ((getMaxNumberOfHeaders() == -1) || getMaxNumberOfHeaders() > ((BorneGUI) mySearchEngine).getMaxNbHeadersWarningThreshold())
			{
				request.setMaxNumberOfAnswers(((BorneGUI) mySearchEngine).getMaxNbHeadersWarningThreshold());
			}
		}
		request.setMatchingAny(this.matchingAny);
		request.setReportStatus(this.reportStatus);

		request.setSortCriterion(1);
		request.setSortDirection(1);
		request.setResultType(0);

		request.setHadUserCriteria(false);
		request.setSearchPeriod(this.searchPeriod);

		// criteriaName is rebuilt on every call and stays in step with the criteria added to the
		// request.
		criteriaName.clear();

		for (int i = 0; i < getNbFields(); i++)
		{
			SearchFieldCriteria searchFieldCriteria = fieldCriteria.get(i);
			SearchCriteriaDefinition definition = searchFieldCriteria.getDefinition();

			if ((definition == null) || (definition.getId() == TYPE_NONE))
			{
				continue;
			}

			String[] texts = convertSearchFieldValueToStringTuple(searchFieldCriteria.getValues());

			// replace "" or "*" strings in texts by null values
			for (int k = 0; k < texts.length; k++)
			{
				if ((texts[k] == null) || texts[k].trim().isEmpty() || "*".equals(texts[k].trim()))
                {
                    texts[k] = null;
                }
			}

			if ((texts[0] != null) || (texts[1] != null) || (texts[2] != null))
			{
				request.setHadUserCriteria(true);
			}

			// "*=*" is also treated as "=", because setFieldValues may have wrapped an "=" in
			// wildcards.
			if ((texts[1] != null) && (("=".equals(texts[1])) || "*=*".equals(texts[1])))
			{
				if ((definition.getId() == TYPE_MESSAGE_AUTHOR) || (definition.getId() == TYPE_MESSAGE_RECIPIENT))
				{
					UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
					if (currentUserInstance != null)
					{
						texts[1] = currentUserInstance.getLogin();
					}
				}
				else
				{
					texts[1] = getValueFromTable(definition);
				}
			}

			if ((texts[0] != null) || (texts[1] != null) || (texts[2] != null))
			{
				request.addCriteria(definition.getId(), searchFieldCriteria.isPhoneticSearch(), texts[0], texts[1], texts[2], true);
				criteriaName.add(definition.getText());
			}
		}

		return request;
	}

	/**
	 * Takes a value from table (for each '=' search criteria).
	 *
	 * @param definition the definition to take value from.
	 * @return the text from table, or "=" for a message criteria when no user is logged in.
	 */
	private String getValueFromTable(SearchCriteriaDefinition definition)
	{
		if ((definition.getId() == TYPE_MESSAGE_AUTHOR) || (definition.getId() == TYPE_MESSAGE_RECIPIENT))
		{
			if (thisLorratecApplication.getCurrentUserInstance() != null)
            {
                return thisLorratecApplication.getCurrentUserInstance().getLogin();
            }

			// Returns a literal "=" when no user is logged in, so the criterion is sent
			// unresolved.
			return "=";
		}

		String dateProperty;
		// A default parameter name ending in "date" but not ".date" gets ".date" appended, so
		// "acqdate" becomes "acqdate.date" and "acq.date" is left unchanged.
		if (definition.getDefaultParameterName() != null && definition.getDefaultParameterName().endsWith("date") &&
			!definition.getDefaultParameterName().endsWith(".date"))
		{
			dateProperty = definition.getDefaultParameterName() + ".date";
		}
		else
		{
			dateProperty = definition.getDefaultParameterName();
		}
		return mySearchEngine.getValueFromTable(Correspondancies.getCompleteIDFromProperty(dateProperty, 0));
	}

	/**
	 * Fill Model with information found in user properties and system (username, username properties etc...)
	 */
	public synchronized void fillFromProperties()
	{
		// Captured before the fields are overwritten, so it records the state that existed before
		// the defaults from the properties were applied.
		final SearchPreset preset = new SearchPreset(this);

		SearchCriteriaDefinition[] fields = SearchModelProperties.getSearchDefaultFieldsFromProperties();

		for (int i = 0; (i < fields.length) && (i < getNbFields()); i++)
		{
			this.setField(i, fields[i]);
		}

		this.setSearchPeriod(SearchModelProperties.getSearchPeriodFromProperties());

		this.setSearchTarget(SearchModelProperties.getSearchTargetFromProperties());
		this.setReportStatus(SearchModelProperties.getReportStatusFromProperties());

		this.setMatchingAny(SearchModelProperties.getMatchingAnyFromParameter(thisLorratecApplication.getProperties("matchingAny")));

		this.setLimitNumberOfDocuments(SearchModelProperties.getLimitNumberFromParameter(thisLorratecApplication.getProperties("limitNumberOfHeader")));

		// Applies the captured preset over the defaults only when it had at least one field.
		if (!preset.isEmptyFields())
        {
            fillFromSearchPreset(preset);
        }
	}

	/**
	 * Fill the model with the values from a preset.
	 * <p>
	 * It is the responsability of the caller to reset the SearchGUI when calling this method !
	 * <p>
	 * If the preset is marked as automatic search, the preset is applied only on radio of the display that are of same
	 * type as the one found in the preset !
	 *
	 * @param preset the search preset to apply on this model.
	 */
	public synchronized void fillFromSearchPreset(SearchPreset preset)
	{
		boolean replaceSearchCriterias = true;
		searchPreset = preset;
		if (preset != null && preset.getAutomaticSearch())
		{
			// try to reuse only already present search criterias
			boolean[] fieldUsed = new boolean[getNbFields()];

			// all criterias are free
			for (int i = 0; i < fieldUsed.length; i++)
			{
                fieldUsed[i] = false;
            }

			// if one of these criterias are not present
			boolean[] fieldPlaced = new boolean[preset.getFields().length];

			for (int i = 0; i < fieldPlaced.length; i++)
			{
                fieldPlaced[i] = false;
            }

			// step 1: we try to place search presets criterias to corresponding place in current search model
			for (int i = 0; i < preset.getFields().length; i++)
			{
				String txt1 = preset.getTexts1()[i];
				String txt2 = preset.getTexts2()[i];
				String txt3 = preset.getTexts3()[i];

				// A preset criterion whose three texts are all null or blank needs no slot, so it
				// counts as already placed.
				if ((txt1 != null && !txt1.trim().isEmpty()) || (txt2 != null && !txt2.trim().isEmpty()) || (txt3 != null && !txt3.trim().isEmpty()))
				{
					// a criteria need to be placed
					SearchCriteriaDefinition searchCriteria = preset.getFields()[i];
					boolean replaced = false;

					for (int j = 0; j < getNbFields() && !replaced; j++)
					{
						SearchCriteriaDefinition def = getField(j);
						if ((def != null) && (def.getId() == searchCriteria.getId()) && !fieldUsed[j])
						{
							fieldCriteria.get(j).setValues(convertStringTupleToSearchFieldValue(searchCriteria, txt1, txt2, txt3));
							replaced = true;
							fieldUsed[j] = true;
						}
					}
					fieldPlaced[i] = replaced;
				}
				else
				{
					// not present preset to place is already considered as affected !
					fieldPlaced[i] = true;
				}
			}

			// Final step : we may try to replace previous criteria with preset type, but may be only for fields that hadn't
			// corresponding preset type (step 1)
			boolean replaceFieldSucceeded = true;
			// Places the still-unplaced preset criteria from last to first into free slots also
			// scanned from last to first; if any criterion finds no free slot, the whole preset is
			// applied positionally instead (replaceSearchCriterias becomes true).
			for (int i = fieldPlaced.length - 1; i >= 0 && replaceFieldSucceeded; i--)
			{
				if (!fieldPlaced[i])
				{
					// a criteria need to be placed !
					boolean replaced = false;

					for (int j = fieldUsed.length - 1; j >= 0 && !replaced; j--)
					{
						// try to replace j-th criteria by i-th criteria

						if (!fieldUsed[j])
						{
							replaced = true;
							fieldUsed[j] = true;
							SearchCriteriaDefinition searchCriteria = preset.getFields()[i];

							this.setField(j, searchCriteria);
							this.setFieldValues(j, convertStringTupleToSearchFieldValue(searchCriteria, preset.getTexts1()[i], preset.getTexts2()[i], preset.getTexts3()[i]));
						}
					}

					if (!replaced)
					{
						replaceFieldSucceeded = false;
					}
				}
			}

			for (int i = 0; i < fieldUsed.length; i++)
			{
				if (!fieldUsed[i])
				{
					// all criteria that are not used should be set to nothing
					setFieldValues(i, new SearchFieldValue[0]);
				}
			}
			replaceSearchCriterias = !replaceFieldSucceeded;
		}

		if (replaceSearchCriterias)
		{
			// update model with the values of preset
			SearchCriteriaDefinition[] fields = new SearchCriteriaDefinition[getNbFields()];

			int i;
			// Preset fields are copied by position; if the preset holds more fields than this
			// model, fields[i] and fieldCriteria.get(i) go past the end and throw.
			for (i = 0; i < preset.getFields().length; i++)
			{
				SearchCriteriaDefinition searchCriteria = preset.getFields()[i];
				fields[i] = searchCriteria;

				this.setField(i, fields[i]);
				this.setFieldValues(i, convertStringTupleToSearchFieldValue(searchCriteria, preset.getTexts1()[i], preset.getTexts2()[i], preset.getTexts3()[i]));
			}

			// Slots beyond the preset's field count are reset to TYPE_NONE with an empty value
			// list.
			for (; i < getNbFields(); i++)
			{
				this.setField(i, SearchCriteriaDictionary.getInstance().getCriteriaDefinition(TYPE_NONE));
				this.setFieldValues(i, new SearchFieldValue[0]);
			}
		}

		// Period, target, report status and flags always come from the preset, even when the
		// automatic-search path kept the existing field types.
		this.setSearchPeriod(preset.getSearchPeriod());
		this.setSearchTarget(preset.getSearchTarget());
		this.setReportStatus(preset.getReportStatus());

		this.setMatchingAny(preset.getMatchingAny());
		this.setLimitNumberOfDocuments(preset.getLimitNumberOfDocs());
	}

	/**
	 * Gets the report status (one of the REPORT_STATUS_XXX constants).
	 *
	 * @return the report status.
	 */
	public int getReportStatus()
	{
		return reportStatus;
	}

	/**
	 * Sets the report status (one of the REPORT_STATUS_XXX constants).
	 *
	 * @param status the report status.
	 */
	public void setReportStatus(int status)
	{
		reportStatus = status;
	}

	/**
	 * Gets the search engine used for the search.
	 *
	 * @return the search engine.
	 */
	public SearchEngine getSearchEngine()
	{
		return mySearchEngine;
	}

	/**
	 * Determines if the current search might take some time based on the search parameters.
	 *
	 * @return <code>true</code> if the current search is susceptible to be long, <code>false</code> otherwise.
	 */
	public boolean willProbablyTakeALongTime()
	{
		// no desciption, exam index, patient name or patient id asked and no limit date to the search? -> this can take some time
		SearchPeriod period = getSearchPeriod();
		int maxHeaders = getMaxNumberOfHeaders();
		SearchTarget searchTarget = getSearchTarget();

		// is user searching for All days without limit on a server target?
		boolean isAllDays = SearchPeriodFactory.ALL_TIMES.equals(period) && (maxHeaders < 0) && (searchTarget != SearchTarget.TARGET_LOCAL) && (searchTarget != SearchTarget.TARGET_MOBILE);
		if (isAllDays)
		{
			TmRequest tmRequest = getTmRequest();
			List<TmRequestCriteria> searchCriteria = tmRequest.getCriterias();

			/*
			 * now study if user typed something in name, id, exam index or description, but askes for all days
			 */
			if (searchCriteria.isEmpty())
			{
				return true;
			}
			for (TmRequestCriteria criteria : searchCriteria)
			{
				if ((criteria.getType() == TYPE_PATIENT_NAME) || (criteria.getType() == TYPE_PATIENT_ID) || (criteria.getType() == TYPE_OTHER_PATIENT_ID) || (criteria.getType() == TYPE_DESCRIPTION) || (criteria.getType() == TYPE_EXAM_INDEX))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void eventReceived(Event evt)
	{
		if (evt instanceof LorratecProperties.LorratecPropertiesEvent)
		{
			// some properties have changed (e.g. numberOfHeader)->we need to update the field that memorize data
			maxNumberOfDoc = -1000;
		}
	}

	/**
	 * Gets the preset that is related to this model.
	 *
	 * @return related preset or null if this model has no preset attached (e.g. model is created from user properties
	 * search.param for the first time).
	 */
	public SearchPreset getSearchPreset()
	{
		return searchPreset;
	}

	/**
	 * Sets the preset related to this model.
	 *
	 * @param searchPreset the preset.
	 */
	public void setSearchPreset(SearchPreset searchPreset)
	{
		this.searchPreset = searchPreset;
	}

	/**
	 * Checks if this model has a search preset.
	 *
	 * @return true if a searchPreset is present in this model, false otherwise.
	 */
	public boolean hasSearchPreset()
	{
		return searchPreset != null;
	}

	/**
	 * Gets the ComboBoxModel corresponding to this model.
	 *
	 * @return the combo box model.
	 */
	public ComboBoxModel getComboBoxModel()
	{
		return new SearchModelComboBoxModel(this);
	}

	@Override
	public Object clone()
	{
		SearchModel sm = null;
		try
		{
			// super.clone copies fields shallowly; criteria, media states and the server list are
			// copied again so the clone can change them without affecting this model. The engine,
			// GUI, preset, period and target stay shared.
			sm = (SearchModel) super.clone();
			sm.mySearchEngine = mySearchEngine;
			sm.mySearchGUI = mySearchGUI;
			sm.fieldCriteria = new ArrayList<>(this.fieldCriteria.size());
			for (SearchFieldCriteria criteria : this.fieldCriteria)
			{
				sm.fieldCriteria.add((SearchFieldCriteria) criteria.clone());
			}
			sm.searchPeriod = searchPeriod;
			sm.searchTarget = searchTarget;
			sm.reportStatus = reportStatus;
			sm.limitNumberOfDoc = limitNumberOfDoc;
			sm.maxNumberOfDoc = maxNumberOfDoc;
			sm.matchingAny = matchingAny;
			if (this.mediaStates != null)
			{
				sm.mediaStates = Arrays.copyOf(this.mediaStates, this.mediaStates.length);
			}
			else
			{
				sm.mediaStates = null;
			}
			sm.searchPreset = searchPreset;
			sm.refreshAuthorized = refreshAuthorized;
			if (remoteServerList != null)
            {
                sm.remoteServerList = new ArrayList<>(remoteServerList);
            }
			else
            {
                sm.remoteServerList = null;
            }
		}
		catch (CloneNotSupportedException e)
		{
			// can't happen, we should update this method when we change a field.
			LOGGER.error("Problem while cloning", e);
		}
		// Returns null only if cloning is unsupported, which Cloneable rules out here.
		return sm;
	}

	/**
	 * Gets the refreshAuthorized.
	 *
	 * @return the refreshAuthorized.
	 */
	public boolean isRefreshAuthorized()
	{
		return refreshAuthorized;
	}

	/**
	 * Sets the refreshAuthorized.
	 *
	 * @param refreshAuthorized the refreshAuthorized.
	 */
	public void setRefreshAuthorized(boolean refreshAuthorized)
	{
		this.refreshAuthorized = refreshAuthorized;
	}

	/**
	 * Sets the remoteServerList.
	 *
	 * @param remoteServerList the remoteServerList.
	 */
	public void setRemoteServerList(List<String> remoteServerList)
	{
		this.remoteServerList = remoteServerList;
	}

	/**
	 * Gets the field criteria.
	 *
	 * @return the field criteria.
	 */
	public List<SearchFieldCriteria> getFieldCriteria()
	{
		return fieldCriteria;
	}

	/**
	 * Tells if the search is done from the spotlight.
	 *
	 * @return true if the search is done from spotlight, false otherwise.
	 */
	public boolean isSpotlightSearch()
	{
		return isSpotlightSearch;
	}

	/**
	 * Sets if the search is done from the spotlight.
	 *
	 * @param isSpotlightSearch true if the search is done from spotlight, false otherwise.
	 */
	public void setSpotlightSearch(boolean isSpotlightSearch)
	{
		this.isSpotlightSearch = isSpotlightSearch;
	}
}
