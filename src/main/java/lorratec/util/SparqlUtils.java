package lorratec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SparqlUtils {

	/**
	 * Build numerical SPARQL filter from string value.
	 * Try to parse valueExpression to build different kind of filter:
	 * - [0, ] will build a range filter with included start value and without end value
	 * - ]0, 999[ will build a range filter with excluded start value and excluded end value
	 * - 0 will build an exact match filter  
	 * 
	 * @param criterionName name of criterion element
	 * @param valueExpression string representation of criterion value
	 * @return SPARQL filter
	 */
	public static String buildSparqlFilterFromNumericValue(String criterionName, String valueExpression) {
		String sparqlFilter = "";

		List<String> operations = new ArrayList<>();

		// Match range values with brackets, only if a comma is present, or is at least one value.
		// Group 1 : [ or ]
		// Group 2 : first range value
		// Group 3 : comma
		// Group 4 : last range value (optional)
		// Group 5 : [ or ]
		Pattern pattern = Pattern.compile("(\\[|\\])?\\s*([0-9\\.\\+\\-]*)\\s*(\\,?)\\s*([0-9\\.\\+\\-]*)(\\[|\\])?");
		Matcher matcher = pattern.matcher(valueExpression);
		// Takes the range path only when a comma is present or a second value exists; "5" alone
		// falls through to the exact-match branch.
		if (matcher.find() && (",".equals(matcher.group(3)) || !StringUtils.isBlank(matcher.group(4)))) {
			// If only a comma or both values without any comma are matched, build SPARQL filter like [X, Y]

			if (NumberUtils.isCreatable(matcher.group(2))) {
				// A leading "]" excludes the start value; "[" or nothing includes it.
				if ("]".equals(matcher.group(1))) {
					operations.add("?" + criterionName + " > " + matcher.group(2));
				} else {
					operations.add("?" + criterionName + " >= " + matcher.group(2));
				}
			}
			if (NumberUtils.isCreatable(matcher.group(4))) {
				// A trailing "]" includes the end value; "[" or nothing excludes it. E.g. "[0,
				// 10[" gives "?x >= 0 && ?x < 10".
				if ("]".equals(matcher.group(5))) {
					operations.add("?" + criterionName + " <= " + matcher.group(4));
				} else {
					operations.add("?" + criterionName + " < " + matcher.group(4));
				}
			}

			if (!operations.isEmpty()) {
				// An empty string is returned when no bound parses as a number.
				sparqlFilter = "FILTER (" + operations.stream().collect(Collectors.joining(" && ")) + ") .";
			}
		} else if (NumberUtils.isCreatable(valueExpression)) {
			// If no comma is present and value is numerical, build a simple equals filter

			sparqlFilter = "FILTER (?" + criterionName + " = " + valueExpression + ") .";
		}

		return sparqlFilter;
	}

}
