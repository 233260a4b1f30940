package lorratec.entity.tmaa.filter;

public final class FilterNameParser extends AbstractFilterPropertyParser {
	private static final long serialVersionUID = 6062608224792625449L;

	/**
	 * TMAA relies upon the fact that the filter name parser filter name
	 * is set to this value when the filter name has not been parsed. 
	 */
	private static final String DEFAULT_FILTER_NAME = "DefaultFilterName";
	private String filterName = DEFAULT_FILTER_NAME;

	public String getFilterName() {
		return filterName;
	}

	@Override
	protected String getProperty() {
		return "NAME";
	}

	@Override
	protected int getMinimumNumberOfArguments() {
		return 1;
	}

	@Override
	protected String processArguments(String[] propertyArguments) {
		String result = null;

		// An empty first argument cannot occur after tokenizing, so this branch guards only direct
		// calls.
		if (! "".equals(propertyArguments[0])) {
			// The first name parsed wins, and later NAME lines are ignored. Because the default
			// marks "unset", a filter literally named DefaultFilterName can still be overwritten.
			if (! isNameAlreadyAssigned()) {
				filterName = propertyArguments[0];
			}
		} else {
			result = "Illegal filter name: " + propertyArguments[0];
		}

		return result;
	}

	private boolean isNameAlreadyAssigned() {
		return ! filterName.equals(DEFAULT_FILTER_NAME);
	}
}
