package lorratec.generic;

import lorratec.util.Condition;

/**
 * Describes one search criterion: its display text, the parameter names, the database table and
 * field, wildcard use, and optional validity and default-value hooks.
 */
public class SearchCriteriaDefinition {

	/**
	 * Supplies a default value computed from the definition it is given.
	 */
	public interface DefaultValueFactory {
		public String computeDefaultValue(SearchCriteriaDefinition scd);
	}

	public boolean isApplyEndingWildcard() {
		return applyEndingWildcard;
	}

	public boolean isApplyStartingWildcard() {
		return applyStartingWildcard;
	}

	public DefaultValueFactory getDefaultValueFactory() {
		return defaultValueFactory;
	}

	public int getId() {
		return id;
	}

	public boolean isPhonetic() {
		return isPhonetic;
	}

	/** values vary between yesterday and today, 30 days back from today, and all calls, contacts, conversation ... */
	private int id;
	/**
	 * Zero unless given through a constructor that takes a type.
	 */
	private int type;

	public int getType() {
		return type;
	}

	/** tooltip */
	private String tooltip = null;
	/** text */
	private String text = null;
	/** if isStartingWildCard is at true add % at the beginning of all values */
	private boolean applyStartingWildcard = false;
	/** if isEndingWildCard is at true add % at the end of all values */
	private boolean applyEndingWildcard = false;
	/** whether the present criterion is of phonetic nature */
	private boolean isPhonetic = false;
	/** can be used in localsearch */
	private boolean isAllowedForLocalSearch = true;
	/** ex: 'recentCalls' */
	private String defaultParameterName = null;
	/** equivalent of default parameter name used for older version of managed */
	private String oldParameterName = null;
	/** place into which to perform the criterions */
	private String dbTable = null;
	/** place into which to perform the criterions */
	private String dbField = null;
	/** additional condition that must be met in order to make criteria valid */
	private Condition<SearchCriteriaDefinition> validCondition;
	/** used to validate the users 'own' input */
	private SearchCriteriaValidator validator;

	/**
	 * Optional; when null, computeDefaultValue returns null.
	 */
	private DefaultValueFactory defaultValueFactory = null;

	/** precise whether the present definition can be used for all time search */
	private boolean isSafeForAllTimeSearch = false;

	/**
	 * constructor
	 * @param id type of search criteria (recent calls, all time calls...)
	 * @param text display name of search criteria
	 * @param defaultParameterName ex, db table * used to perform the searched
	 * @param oldParameterName older parameter names
	 * @param isStartingWildCard at true, will automatically add '%' at the beginning of all values
	 * @param isEndingWildcard at true, will automatically add '%' at the end of all values
	 * @param tooltip to display in the case of displaying the present criterion in search window
	 * @param dbTable name of the db table on which the search has to be performed
	 * @param dbField name of the db field on which the search has to be performed
	 * @param isSafeForAllTimeSearch precise whether the present definition can be used for all time search
	 */
	public SearchCriteriaDefinition(int id, String text, String defaultParameterName, String oldParameterName, boolean isStartingWildCard, boolean isEndingWildcard, String tooltip, String dbTable, String dbField, boolean isSafeForAllTimeSearch) {
		// This form always sets type to 0.
		this(id, 0, text, defaultParameterName, oldParameterName, isStartingWildCard, isEndingWildcard, tooltip, dbTable, dbField);
		// Set after the delegated constructor, which leaves the flag false.
		setSafeForAllTimeSearch(isSafeForAllTimeSearch);
	}

	/**
	 * constructor
	 * @param id equivalent of the old id. If greater than 0, it is supposed to be a search criteria for callRecords
	 * @param type type of search criteria (recent calls, all time calls...)
	 * @param text display name of search criteria
	 * @param defaultParameterName ex, db table * used to perform the searched
	 * @param oldParameterName older parameter names
	 * @param isStartingWildCard at true, will automatically add '%' at the beginning of all values
	 * @param isEndingWildcard at true, will automatically add '%' at the end of all values
	 * @param tooltip to display in the case of displaying the present criterion in search window
	 * @param dbTable name of the db table on which the search has to be performed
	 * @param dbField name of the db field on which the search has to be performed
	 */
	public SearchCriteriaDefinition(int id, int type, String text, String defaultParameterName, String oldParameterName, boolean isStartingWildCard, boolean isEndingWildcard, String tooltip, String dbTable, String dbField) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.defaultParameterName = defaultParameterName;
		this.oldParameterName = oldParameterName;
		this.tooltip = tooltip;
		this.applyStartingWildcard = isStartingWildCard;
		this.applyEndingWildcard = isEndingWildcard;
		this.dbTable = dbTable;
		this.dbField = dbField;
	}

	/**
	 * constructor
	 * @param id equivalent of the old id. If greater than 0, it is supposed to be a search criteria for callRecords
	 * @param type type of search criteria (recent calls, all time calls...)
	 * @param text display name of search criteria
	 * @param defaultParameterName ex, db table * used to perform the searched
	 * @param oldParameterName older parameter names
	 * @param isStartingWildCard at true, will automatically add '%' at the beginning of all values
	 * @param isEndingWildcard at true, will automatically add '%' at the end of all values
	 * @param tooltip to display in the case of displaying the present criterion in search window
	 * @param dbTable name of the db table on which the search has to be performed
	 * @param dbField name of the db field on which the search has to be performed
	 * @param isSafeForAllTimeSearch precise whether the present definition can be used for all time search
	 */
	public SearchCriteriaDefinition(int id, int type, String text, String defaultParameterName, String oldParameterName, boolean isStartingWildCard, boolean isEndingWildcard, String tooltip, String dbTable, String dbField, boolean isSafeForAllTimeSearch) {
		this(id, type, text, defaultParameterName, oldParameterName, isStartingWildCard, isEndingWildcard, tooltip, dbTable, dbField);
		// Same as above: the flag is applied once the main constructor has run.
		setSafeForAllTimeSearch(isSafeForAllTimeSearch);
	}

	/**
	 * Constructor
	 * @param id equivalent of the old id
	 * @param type type of search criteria (recent calls, all time calls...)
	 * @param text display name of search criteria
	 * @param defParam ex, db table * used to perform the searched
	 * @param oldParam older parameter names
	 * @param tooltip to display in the case of displaying the present criterion in search window
	 * @param dbTable name of the db table on which the search has to be performed
	 * @param dbField name of the db field on which the search has to be performed
	 */
	public SearchCriteriaDefinition(int id, int type, String text, String defParam, String oldParam, String tooltip, String dbTable, String dbField) {
		// Neither wildcard is applied with this form.
		this(id, type, text, defParam, oldParam, false, false, tooltip, dbTable, dbField);
	}

	@Override
	public String toString() {
		// The display text is returned as is and may be null.
		return text;
	}

	public void setDefaultValueFactory(DefaultValueFactory defaultValueFactory) {
		this.defaultValueFactory = defaultValueFactory;
	}

	public String computeDefaultValue() {
		// No factory means no default value, not an error.
		if (defaultValueFactory != null) {
			return defaultValueFactory.computeDefaultValue(this);
		}

		return null;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the tooltip
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * @return the defaultParameterName
	 */
	public String getDefaultParameterName() {
		return defaultParameterName;
	}

	/**
	 * @return the oldParameterName
	 */
	public String getOldParameterName() {
		return oldParameterName;
	}

	/**
	 * @return the dbTable
	 */
	public String getDbTable() {
		return dbTable;
	}

	/**
	 * @return the dbField
	 */
	public String getDbField() {
		return dbField;
	}

	/**
	 * @return the isSafeForAllTimeSearch
	 */
	public boolean isSafeForAllTimeSearch() {
		return isSafeForAllTimeSearch;
	}

	/**
	 * @param isSafeForAllTimeSearch the isSafeForAllTimeSearch to set
	 */
	public void setSafeForAllTimeSearch(boolean isSafeForAllTimeSearch) {
		this.isSafeForAllTimeSearch = isSafeForAllTimeSearch;
	}

	public boolean isAllowedForLocalSearch() {
		return isAllowedForLocalSearch;
	}

	/**
	 * Returns this so calls can be chained at construction.
	 */
	public SearchCriteriaDefinition setAllowedForLocalSearch(boolean isAllowedForLocalSearch) {
		this.isAllowedForLocalSearch = isAllowedForLocalSearch;
		return this;
	}
	
	public boolean isValid() {
		// A definition without a condition is always valid.
		if (validCondition == null) {
			return true;
		}

		// The condition is checked again on every call, not stored, so the result can change over
		// time.
		return validCondition.test(this);
	}

	/**
	 * Returns this so calls can be chained at construction.
	 */
	public SearchCriteriaDefinition setValidCondition(Condition<SearchCriteriaDefinition> validCondition) {
		this.validCondition = validCondition;
		return this;
	}

	public SearchCriteriaValidator getValidator() {
		return validator;
	}

	public void setValidator(SearchCriteriaValidator validator) {
		this.validator = validator;
	}
}
