package lorratec.entity.tmaa;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;

/**
 * Parse a configuration parameter to build a filter for filenames.
 * 
 * The property format looks like:
 *  
 * filename1, filename2, [-filename3, filename4...]
 * filename strings may contain the wildcard character (*).
 */
class AcquisitionDirectoryFileFilter implements FilenameFilter {

	private static final String TMAA_FILE_LISTENER_FILTER_PROPERTY = "files.listener.filter";
	/**
	 * Default rejects names ending in .part, taken as files still being written.
	 */
	private static final String TMAA_FILE_LISTENER_FILTER_DEFAULT_VALUE = "-\"*.part\"";

	/**
	 * The class represents a filename :
	 * match filenames (use the wildcard '*' symbol)
	 * the provided filter-string is formatted as follows:
	 * 
	 * [-][\"][*]filename[*][\"]
	 * 
	 * - * : wildcard character
	 * - \": enclose filename, to add a space at the end
	 * 
	 * A filter starting with '-' accepts the filenames that do NOT match it;
	 * otherwise it only accepts the filenames that match it.
	 */
	private static class FNFilter {

		/**
		 * Stays false and criterion null when the entry is empty; test then depends on how
		 * matchWildcardString handles a null pattern.
		 */
		private boolean positiveTest;
		private String criterion;

		FNFilter(String testString) {
			if ((testString == null) || (testString.trim().isEmpty())) {
				return;
			}
			// Trimming allows spaces after each comma; quotes are stripped after the minus sign,
			// so to keep edge spaces write -" name " rather than " -name".
			testString = testString.trim();
			if (testString.startsWith("-")) {
				positiveTest = false;
				testString = testString.substring(1);
			} else {
				positiveTest = true;
			}
			// Each quote is stripped on its own, so a single leading or trailing quote is also
			// removed.
			if (testString.startsWith("\"")) {
				testString = testString.substring(1);
			}
			if (testString.endsWith("\"")) {
				testString = testString.substring(0, testString.length() - 1);
			}
			criterion = testString;
		}

		public boolean test(String fileName) {
			// A positive filter passes on a match, a negative one passes on no match.
			return StringUtilities.matchWildcardString(criterion, fileName) == positiveTest;
		}

	}

	private List<FNFilter> filters = new ArrayList<FNFilter>();

	AcquisitionDirectoryFileFilter() {
		this(null);
	}

	AcquisitionDirectoryFileFilter(String filterProp) {
		if (filterProp == null) {
			filterProp = thisLorratecApplication.getProperties(
					TMAA_FILE_LISTENER_FILTER_PROPERTY,
					TMAA_FILE_LISTENER_FILTER_DEFAULT_VALUE);
		}
		// Commas always separate entries, even inside quotes, so a pattern cannot contain a comma.
		String[] filterProps = filterProp.split(",");
		for (String prop : filterProps) {
			filters.add(new FNFilter(prop));
		}
	}

	/**
	 * @return true if the filename passes ALL filters.
	 */
	@Override
	public boolean accept(File dir, String name) {
		// Filters are combined with AND: one failing filter rejects the file.
		for (FNFilter filter : filters) {
			if (!filter.test(name)) {
				return false;
			}
		}
		return true;
	}
}
