/*
 * Base for parsers that each handle one tab-separated filter line. parseFilterLine first checks
 * that the line starts with the subclass's property token plus a tab and carries enough arguments.
 * It then strips a trailing tab-hash comment, splits the rest on tabs and passes the arguments
 * after the property to processArguments. A subclass supplies the property name, the minimum
 * argument count and the argument handling. It reports a failure by returning a message instead of
 * null; a failure in either step is logged and gives a false result.
 */
package lorratec.entity.tmaa.filter;

import com.lorratec.log.factory.LoggerFactory;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public abstract class AbstractFilterPropertyParser implements Serializable {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * A null, empty, wrongly prefixed or too-short line returns false without calling
	 * processArguments, so subclasses may index arguments up to the minimum count minus one.
	 * Example: "DICOM\t0x0010\t0x0020\tA\t# x" yields the arguments 0x0010, 0x0020 and A.
	 * Exceptions thrown by processArguments are not caught here.
	 */
	final public boolean parseFilterLine(String filterLine) {
		boolean result = true;
		
		if (! isLegalFilterLine(filterLine)) {
			LOGGER.error("Illegal filter line: " + filterLine);
			result = false;
		} else {
			String processingResult = processArguments(extractArguments(removeTrailingComments(filterLine)));
			if (processingResult != null) {
				LOGGER.error("Filter parsing error: " + processingResult + " - Filter line: " + filterLine);
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Delimiter separating the different elements of a filter line
	 */
	protected static final String ITEM_DELIMITER = "\t";
	
	/**
	 * Delimiter separating the different elements of a filter line and a comment
	 */
	protected static final String COMMENT_DELIMITER = ITEM_DELIMITER + "#";
	
	/**
	 * Returns the property associated with this object
	 */
	abstract protected String getProperty();
	
	/**
	 * Returns the minimum number of arguments associated with this property
	 */
	abstract protected int getMinimumNumberOfArguments();
	
	/**
	 * Receives only the arguments after the property token and must return null on success or an
	 * error text, which parseFilterLine logs together with the whole line.
	 */
	abstract protected String processArguments(String[] propertyArguments);
	
	/**
	 * The comment is removed before counting, so anything after a tab-hash does not count towards
	 * the minimum.
	 */
	private boolean isLegalFilterLine(String filterLine) {
		return
			filterLine != null
			&& filterLine != null
			&& ! filterLine.isEmpty()
			&& filterLine.startsWith(getProperty()+ITEM_DELIMITER)
			&& extractArguments(removeTrailingComments(filterLine)).length >= getMinimumNumberOfArguments();
	}
	
	/**
	 * StringTokenizer merges runs of tabs and drops empty fields, so "A\t\tB" gives two tokens,
	 * not three. The first token is discarded as the property; both callers reach this only after
	 * the line was found to start with it.
	 */
	private String[] extractArguments(String filterLineWithoutComments) {
		StringTokenizer tokenizer = new StringTokenizer(filterLineWithoutComments, ITEM_DELIMITER);
		tokenizer.nextToken(); //Ignore property token
		String[] result = new String[tokenizer.countTokens()];
		int index = 0;
		while (tokenizer.hasMoreTokens()) {
			result[index] = tokenizer.nextToken();
			index++;
		}
		return result;
	}
	
	/**
	 * Cuts at the first tab followed by a hash; a hash without a tab before it stays inside the
	 * argument, so "A#1" is kept whole.
	 */
	private String removeTrailingComments(String filterLine) {
		String result = filterLine;
		int commentIndex = filterLine.indexOf(COMMENT_DELIMITER);
		if (commentIndex != -1) {
			result = filterLine.substring(0, commentIndex);
		}
		return result;
	}
}
