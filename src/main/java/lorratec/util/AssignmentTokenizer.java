/*
 * Turns assignment text such as `key = "value"` into a key-to-value map. It either finds every
 * match in one line, or matches each array element against a pattern anchored at its end. Both
 * constructors parse at once, and the symbol and delimiter are spliced into the regex as regex
 * syntax.
 */
package lorratec.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssignmentTokenizer {

	private String assignmentsLine = "";
	private String []assignments = null;
	private final String assignmentSymbol;
	private final String delimiter;
	private HashMap<String, String> assignmentsMap;

	public AssignmentTokenizer(String assignmentsLine, String assignmentSymbol, String delimiter) {
		this.assignmentsLine = assignmentsLine;
		this.assignmentSymbol = assignmentSymbol;
		this.delimiter = delimiter;

		parseAssertionsLine();
	}

	public AssignmentTokenizer(String []assignments, String assignmentSymbol, String delimiter) {
		this.assignments = assignments;
		this.assignmentSymbol = assignmentSymbol;
		this.delimiter = delimiter;

		parseAssertions();
	}

	private void parseAssertionsLine() {
		assignmentsMap = new HashMap<String, String>();

		// With symbol "=" and delimiter "\"", the lazy value stops at the first closing quote, so
		// `a="1" b="2"` gives a->1 and b->2, and the values are not trimmed.
		String pat = "\\s*(.\\S*)\\s*" + assignmentSymbol + "\\s*" + delimiter + "(.*?)" + delimiter;

		Pattern pattern = Pattern.compile(pat);
		Matcher matcher = pattern.matcher(assignmentsLine);

		while (matcher.find()) {
			// groupCount counts the groups in the pattern, so nothing is stored if the symbol or
			// delimiter adds a capturing group.
			if (matcher.groupCount() == 2)
				assignmentsMap.put(matcher.group(1), matcher.group(2));
		}
	}

	private void parseAssertions() {
		assignmentsMap = new HashMap<String, String>();

		// The $ anchor stretches the lazy value to the end of the string. In main, "     name    =
		// blabla  " with an empty delimiter gives name->blabla after trim, and a later duplicate
		// key overwrites an earlier one.
		String pat = "\\s*(.\\S*)\\s*" + assignmentSymbol + "\\s*" + delimiter + "(.*?)" + delimiter + "$";

		Pattern pattern = Pattern.compile(pat);

		for (String assignment: assignments) {
			Matcher matcher = pattern.matcher(assignment);
			if (matcher.find() && matcher.groupCount() == 2)
				assignmentsMap.put(matcher.group(1), matcher.group(2).trim());
		}
	}

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, String> getMap() {
        return assignmentsMap;
    }

    public String toString() {
        String output = "";

        for (String next : assignmentsMap.keySet()) {
            output += "[" + next + "]\t = [" + assignmentsMap.get(next) + "]\n";
        }
        return output;
    }

    public static void main(String[] args) {
        String test[] = new String[] {

                "     id   = 1234",
                "     name    =  blabla  "
                };


        AssignmentTokenizer token = new AssignmentTokenizer(test, "=", "");
        System.out.println(token);
    }

}
