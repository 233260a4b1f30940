/*
 * Decides whether a study, image or file should be archived, using a rule set built from text
 * lines fed one by one to addTest. A line is either YES/NO, which fixes the answer, or
 * CHECK/NOT_IF followed by parenthesised field tests. Each rule line becomes a LineTest, which
 * ANDs SubLineTest groups; each group ORs SingleTest entries; each SingleTest reads one field from
 * a PropertiesObjects context and ORs its Criterion operators. isToBeArchived puts the given
 * objects into that context and walks the lines in insertion order, and the first matching line
 * decides the answer. All rules must be added before evaluation, and each evaluation records in
 * lastTestWasUncertain whether no line matched.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.enums.GenericEnum;
import lorratec.om.MedicalFile;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.dicomFile;
import lorratec.util.properties.PropertiesObjects;

public class Archivable implements Cloneable {
    private static final transient Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Rule lines in the order they were added; that order matters because the first matching line
     * decides the result.
     */
    private List<LineTest> testForArchive;
    /**
     * Null unless a YES or NO line was parsed; once set it overrides every rule line, and addTest
     * refuses further CHECK/NOT_IF lines.
     */
    private Boolean booleanStatement;
    /**
     * Set by the first NOT_IF line; it also becomes the result when no line matches, so adding any
     * NOT_IF turns the default from "do not archive" into "archive".
     */
    private boolean containsNegativeTests;
    /**
     * Reset to false at the start of each rule walk and set to true only when no line matched; the
     * YES/NO and null-list early returns leave it holding the previous call's value.
     */
    public boolean lastTestWasUncertain = false;

    public Archivable() {
        testForArchive = new Vector<>();
    }

    public void setTestForArchive(List<LineTest> testForArchive) {
        this.testForArchive = testForArchive;
    }

    public void setBooleanStatement(Boolean booleanStatement) {
        this.booleanStatement = booleanStatement;
    }

    public void setContainsNegativeTests(boolean containsNegativeTests) {
        this.containsNegativeTests = containsNegativeTests;
    }

    public void setLastTestWasUncertain(boolean lastTestWasUncertain) {
        this.lastTestWasUncertain = lastTestWasUncertain;
    }

    /**
     * Parses one rule line and either records it or throws, so it never returns false. Example:
     * "CHECK (a,'X') OR (b,>5) AND (c,'Y')" gives a positive LineTest with two groups, [(a OR b)]
     * and [(c)], which means OR binds tighter than AND.
     */
    public boolean addTest(final String theTest) throws Exception {

        if (testYesNo(theTest)) {
            return true;
        }

        // Reaching here means the line is not YES/NO, and an earlier YES/NO forbids any
        // conditional line.
        if (booleanStatement != null) {
            throw new Exception("YES/NO statement may not co-exist with CHECK or NOT_IF statements");
        }

        // The keyword match is case-sensitive and needs a tab or space after it, so "check
        // (a,'X')" is rejected even though YES/NO are matched in any case.
        if (!theTest.startsWith("CHECK\t") && !theTest.startsWith("CHECK ") &&
                !theTest.startsWith("NOT_IF\t") && !theTest.startsWith("NOT_IF ")) {
            throw new Exception("Syntax must be 'YES', 'NO', 'NOT_IF critetion' or 'CHECK criterion'");
        }

        LineTest lineTest = new LineTest();
        SubLineTest sublineTest = new SubLineTest();
        String keyword;

        String aTest = theTest;
        if (aTest.startsWith("CHECK")) {
            // Six characters drop "CHECK" and its separator; the NOT_IF branch drops seven for the
            // same reason, and any text before the first "(" is then ignored.
            aTest = aTest.substring(6).trim();
            lineTest.setPositiveTest(true);
        } else {
            aTest = aTest.substring(7).trim();
            lineTest.setPositiveTest(false);
            // Marks the rule set so that an unmatched item defaults to archived.
            containsNegativeTests = true;
        }
        int position, end;
        position = 0;
        // Position is the index just after "(", so 0 means indexOf found none.
        position = aTest.indexOf("(", position) + 1;

        if (position == 0) {
            throw new Exception("no test defined in the definition [" + aTest + "]");
        }
        while (position != 0) {
            SingleTest singleTest = new SingleTest();
            // build returns the index of the ")" that closes this test; the next "(" is searched
            // from there.
            end = singleTest.build(aTest, position);
            // add the tests to the current subTest set of tests
            sublineTest.addTest(singleTest);
            // token on the subLineTest
            position = aTest.indexOf("(", end) + 1;
            // if there is a new '(' before the token of the current subTest
            if ((position > 0) && (position < end)) {
                throw new Exception("no matching ')' for the '(' at position " + position + "] in the definition [" + aTest + "]");
            }

            if (position != 0) {
                // prepare the separator
                keyword = aTest.substring(end + 1, position - 1).trim().toUpperCase();
                if ("AND".equals(keyword)) {
                    lineTest.addTest(sublineTest);
                    sublineTest = new SubLineTest();
                } else if (!"OR".equals(keyword)) {
                    throw new Exception("invalid separator keyword [" + keyword + "] in the definition [" + aTest + "]");
                }
            } else {
                // After the last test the open group is closed, so every parsed line holds at
                // least one group with at least one SingleTest.
                lineTest.addTest(sublineTest);
            }
        }
        testForArchive.add(lineTest);
        return true;
    }

    /**
     * Returns true and sets booleanStatement when the first token yielded for a tab delimiter is
     * "yes" or "no", trimmed and in any case. Otherwise it returns false and leaves the state
     * unchanged. Only that first token is inspected, so "YES\tanything" still counts as YES.
     */
    private boolean testYesNo(String theTest) throws Exception {
        StringMultiTokenizer st = new StringMultiTokenizer(theTest, "\t");
        String value;

        if (st.hasMoreTokens()) {
            if ("yes".equals((value = st.nextToken().trim()).toLowerCase())) {
                // A second YES/NO, or a YES/NO after any CHECK/NOT_IF line, is rejected.
                if (booleanStatement != null) {
                    throw new Exception("YES/NO statements must be unique");
                }

                if (!testForArchive.isEmpty()) {
                    throw new Exception("YES/NO statement may not co-exist with CHECK statements");
                }
                booleanStatement = Boolean.TRUE;
                return true;
            } else if ("no".equals(value.toLowerCase())) {
                if (booleanStatement != null) {
                    throw new Exception("YES/NO statements must be unique");
                }

                if (!testForArchive.isEmpty()) {
                    throw new Exception("YES/NO statement may not co-exist with CHECK statements");
                }

                booleanStatement = Boolean.FALSE;
                return true;
            }
        }
        return false;
    }

    public boolean containsNegativeTests() {
        return containsNegativeTests;
    }

    /**
     * Lists the rule lines joined by a newline and two tabs, and falls back to the YES/NO value or
     * "undefined" when there are none.
     */
    public String toString() {
        if ((testForArchive != null) && !testForArchive.isEmpty()) {
            String s = "ARCHIVABLE?: TEST = ";
            for (int i = 0; i < testForArchive.size(); i++) {
                s += testForArchive.get(i).toString();
                if (i < testForArchive.size() - 1) {
                    s += "\n\t\t";
                }
            }
            return s;
        } else {
            if (booleanStatement != null) {
                return "ARCHIVABLE " + booleanStatement;
            } else {
                return "ARCHIVABLE undefined";
            }
        }
    }

    public boolean isToBeArchived(basicElHeader ds, DicomInstance di) {
        return isToBeArchived(ds, di, null);
    }

    public boolean isToBeArchived(basicElHeader ds) {
        return isToBeArchived(ds, null, null);
    }

    /**
     * Builds the evaluation context from whichever arguments are non-null; a criterion whose field
     * names an absent object fails in SingleTest.test.
     */
    public boolean isToBeArchived(basicElHeader ds, DicomInstance di, dicomFile df) {
        PropertiesObjects context = new PropertiesObjects();
        if (ds != null) {
            // The header is stored under the empty key as well as under "study".
            context.put("", ds);
            context.put("study", ds);
        }
        if (di != null) {
            context.put("dicomImage", di);
            context.put("image", di);
        }
        if (df != null) {
            context.put("dicomFile", df);
        }
        return isToBeArchived(context);
    }

    /**
     * A null file returns false before the YES/NO value is consulted, unlike the header overloads,
     * which still evaluate with a partial context.
     */
    public boolean isToBeArchived(MedicalFile medicalFile) {
        if (medicalFile == null) {
            return false;
        }
        PropertiesObjects context = new PropertiesObjects();
        context.put("dicomFile", medicalFile);
        return isToBeArchived(context);
    }

    /**
     * Example with lines [NOT_IF (a,'X'), CHECK (b,'Y')]. With a='X' the first line matches and
     * the result is false. With a='Z' and b='Y' the result is true. With neither matching the loop
     * ends, the uncertain flag is set and containsNegativeTests (true here) is returned.
     */
    protected boolean isToBeArchived(PropertiesObjects context) {

        if (booleanStatement != null) {
            return booleanStatement.booleanValue();
        }

        // Only reachable after setTestForArchive(null); the constructor always creates a list.
        if (testForArchive == null) {
            return false;
        }

        lastTestWasUncertain = false;
        boolean result;
        LineTest lineTest;

        for (Iterator iterator = testForArchive.iterator(); iterator.hasNext(); ) {
            lineTest = (LineTest) iterator.next();

            result = lineTest.test(context);
            // a matching CHECK line archives, a matching NOT_IF line excludes
            if (lineTest.isPositiveTest() && result) {
                return true;
            }

            if (!lineTest.isPositiveTest() && result) {
                return false;
            }
        }
        lastTestWasUncertain = true;
        return containsNegativeTests;
    }

    /**
     * True whenever there is no YES/NO value and the list exists, including an empty list, so a
     * fresh Archivable counts as conditional.
     */
    public boolean isConditionalTest() {
        return booleanStatement == null && testForArchive != null;
    }


    /**
     * One rule line: an AND over OR groups, with a flag telling CHECK from NOT_IF.
     */
    public static class LineTest implements Cloneable {
        private List<SubLineTest> tests;

        public void setTests(List<SubLineTest> tests) {
            this.tests = tests;
        }

        /**
         * True for CHECK and false for NOT_IF; a matching NOT_IF line makes isToBeArchived return
         * false.
         */
        private boolean positive;

        public LineTest() {
            tests = new Vector<SubLineTest>();
            positive = true;
        }

        public void addTest(SubLineTest sublineTest) {
            tests.add(sublineTest);
        }

        public void setPositiveTest(boolean type) {
            positive = type;
        }

        public boolean isPositiveTest() {
            return positive;
        }

        /**
         * List.equals compares element by element, so a Vector-backed line and its
         * ArrayList-backed clone compare equal.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LineTest)) return false;

            final LineTest lineTest = (LineTest) o;

            if (positive != lineTest.positive) return false;
            if (tests != null ? !tests.equals(lineTest.tests) : lineTest.tests != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (tests != null ? tests.hashCode() : 0);
            result = 31 * result + (positive ? 1 : 0);
            return result;
        }

        /**
         * A NOT_IF line prints as "NOT [...]", with its groups joined by AND.
         */
        public String toString() {
            String s;
            if (isPositiveTest()) {
                s = "[";
            } else {
                s = "NOT [";
            }

            for (int i = 0; i < tests.size(); i++) {
                if (i > 0) {
                    s += " AND ";
                }
                s += tests.get(i).toString();
            }
            s += "]";
            return s;
        }

        /**
         * Returns true for an empty group list. It stops at the first false group, so later groups
         * are not evaluated and their errors are not logged.
         */
        public boolean test(PropertiesObjects context) {
            boolean result;
            result = true;
            for (Iterator iterator = tests.iterator(); iterator.hasNext(); ) {
                SubLineTest singleTest = (SubLineTest) iterator.next();
                result &= singleTest.test(context);
                // end the loop at the first false result
                if (!result) {
                    return false;
                }
            }
            return result;
        }

        public List<SubLineTest> getTests() {
            return tests;
        }

        /**
         * Deep copy: every group is cloned into a new ArrayList, so changing criteria in the copy
         * leaves the original untouched.
         */
        public LineTest clone() throws CloneNotSupportedException {
            LineTest lineTest = (LineTest) super.clone();
            List<SubLineTest> arraylist = new ArrayList<>();
            for (SubLineTest subLineTest : this.tests) {
                arraylist.add(subLineTest.clone());
            }
            lineTest.setTests(arraylist);
            return lineTest;
        }
    }

    /**
     * One OR group inside a line; a SingleTest is added to it until an AND separator closes it.
     */
    public static class SubLineTest implements Cloneable {
        private List<SingleTest> tests;

        public void setTests(List<SingleTest> tests) {
            this.tests = tests;
        }

        public SubLineTest() {
            tests = new Vector<>();
        }

        public void addTest(SingleTest singleTest) {
            tests.add(singleTest);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubLineTest)) return false;

            final SubLineTest that = (SubLineTest) o;

            if (tests != null ? !tests.equals(that.tests) : that.tests != null) return false;

            return true;
        }

        public int hashCode() {
            return (tests != null ? tests.hashCode() : 0);
        }

        /**
         * Parentheses are added only when the group has more than one test, matching how AND/OR
         * precedence is parsed.
         */
        public String toString() {
            String s = "";
            if (tests.isEmpty()) {
                return s;
            }

            for (int i = 0; i < tests.size(); i++) {
                if (i > 0) {
                    s += " OR ";
                }
                s += tests.get(i).toString();
            }
            if (tests.size() > 1) {
                s = "(" + s + ")";
            }

            return s;
        }

        /**
         * An empty group yields false; otherwise it returns true at the first matching test.
         */
        public boolean test(PropertiesObjects context) {
            boolean result = false;

            for (Iterator iterator = tests.iterator(); iterator.hasNext(); ) {
                SingleTest singleTest = (SingleTest) iterator.next();

                result |= singleTest.test(context);

                // end the loop at the first true result
                if (result) {
                    return true;
                }
            }

            return result;
        }

        public List<SingleTest> getTests() {
            return tests;
        }

        public SubLineTest clone() throws CloneNotSupportedException {
            SubLineTest subLineTest = (SubLineTest) super.clone();
            List<SingleTest> arrayList = new ArrayList<>();
            for (SingleTest singleTest : this.tests) {
                arrayList.add(singleTest.clone());
            }
            subLineTest.setTests(arrayList);
            return subLineTest;
        }
    }


    /**
     * Inner (non-static) class, so each instance needs an enclosing Archivable; addTest supplies
     * it implicitly.
     */
    public class SingleTest implements Cloneable {
        /**
         * The text before the first comma, kept untrimmed and passed as-is to
         * PropertiesObjects.getValue.
         */
        private String field;
        /**
         * Criteria applied to the field value and ORed together; build guarantees at least one.
         */
        private List<Criterion> tests;

        public void setTests(List<Criterion> tests) {
            this.tests = tests;
        }

        public SingleTest() {
            tests = new Vector<>();
        }

        /**
         * Parses the text from startPos (just after "(") up to the closing ")" and returns that
         * ")" index. Example: "(a,'X','Y')" with startPos 1 gives end 10, field "a" and criteria
         * "'X'" and "'Y'".
         */
        public int build(String theTest, int startPos) throws IllegalArgumentException {
            int end = theTest.indexOf(")", startPos);
            if (end == -1) {
                throw new IllegalArgumentException("no matching ')' for the '(' at position " + startPos + " in the definition [" + theTest + "]");
            }

            // skip : ) preceded with \
            while (end > 0 && end + 1 < theTest.length() &&
                    theTest.charAt(end - 1) == '\\') {
                // A ")" preceded by a backslash is skipped, but only while it is not the last
                // character, so an escaped ")" at the very end is still taken as the closer.
                end = theTest.indexOf(")", end + 1);
                if (end == -1) {
                    throw new IllegalArgumentException("no matching ')' for the '(' at position " + startPos + " in the definition [" + theTest + "]");
                }
            }

            // Commas split unconditionally and cannot be escaped; StringTokenizer also drops empty
            // tokens, so "a,,'X'" parses like "a,'X'".
            String singleField = theTest.substring(startPos, end);
            StringTokenizer st = new StringTokenizer(singleField, ",");
            // At least a field and one criterion are required; "(a)" is rejected.
            if (st.countTokens() < 2) {
                throw new IllegalArgumentException("invalid test [" + singleField + "] in the definition [" + theTest + "]");
            }
            field = st.nextToken();
            while (st.hasMoreTokens()) {
                // A blank or single-character token reaches a substring call that throws
                // StringIndexOutOfBoundsException, which propagates out of addTest.
                Criterion c = new Criterion(st.nextToken().trim());
                if (c.value instanceof String) {
                    // Only string operands are unescaped; numeric operands are parsed before this
                    // step, so "\(" inside a number fails in getFloat.
                    c.value = StringUtilities.replace((String) c.value, "\\(", "(");
                    c.value = StringUtilities.replace((String) c.value, "\\)", ")");
                }
                tests.add(c);
            }
            return end;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SingleTest)) return false;

            final SingleTest that = (SingleTest) o;

            if (field != null ? !field.equals(that.field) : that.field != null) return false;
            if (tests != null ? !tests.equals(that.tests) : that.tests != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (field != null ? field.hashCode() : 0);
            result = 31 * result + (tests != null ? tests.hashCode() : 0);
            return result;
        }

        /**
         * Prints "()" when the field or the criteria are missing; otherwise it prints the field
         * followed by the criteria joined by " or ".
         */
        public String toString() {
            String s;
            if ((field == null) || tests.isEmpty()) {
                return "()";
            }
            s = field;

            for (int i = 0; i < tests.size(); i++) {
                if (i > 0) {
                    s += " or ";
                }
                s += tests.get(i).toString();
            }

            return s;
        }

        /**
         * Returns true as soon as any criterion matches the field's value; any exception,
         * including the prefix checks below, is logged and yields false.
         */
        public boolean test(PropertiesObjects context) {
            boolean result = false;
            try {
                // A field prefix (checked case-insensitively) needs its object in the context;
                // otherwise the exception is caught below, so the test is false and an error is
                // logged.
                if ((context.get("study") == null) && field.toLowerCase().startsWith("study")) {
                    throw new IllegalArgumentException("In filter criterion, 'study' cannot be used in this context");
                }
                // By Java precedence this is (dicomimage prefix with neither image key) OR (image
                // prefix with no "image" key).
                if ((context.get("dicomimage") == null) && (context.get("dicomImage") == null) && field.toLowerCase().startsWith("dicomimage") || (field.toLowerCase().startsWith("image") && (context.get("image") == null))) {
                    throw new IllegalArgumentException("In filter criterion, 'dicomimage' cannot be used in this context");
                }
                if ((context.get("dicomfile") == null) && field.toLowerCase().startsWith("dicomfile")) {
                    throw new IllegalArgumentException("In filter criterion, 'dicomFile' cannot be used in the context");
                }
                Object value = context.getValue(field);

                // A missing value becomes "", so string criteria compare against the empty string
                // and numeric ones fail to parse. Example: (x,>5) and (x,!=5) on an absent x are
                // both false.
                if (value == null) {
                    value = "";
                }
                boolean theResult;
                for (Iterator iterator = tests.iterator(); iterator.hasNext(); ) {
                    Criterion test = (Criterion) iterator.next();
                    theResult = test.test(value);
                    result |= theResult;
                    // end the loop at the first true result
                    if (result) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Error in reading the field value", t);
                return false;
            }
            return result;
        }

        public String getField() {
            return field;
        }

        public List<Criterion> getTests() {
            return tests;
        }

        /**
         * Copies the criteria into a new ArrayList; the field string is shared and immutable.
         */
        public SingleTest clone() throws CloneNotSupportedException {
            SingleTest singleTest = (SingleTest) super.clone();
            List<Criterion> arrayList = new ArrayList<>();
            for (Criterion criterion : this.tests) {
                arrayList.add(criterion.clone());
            }
            singleTest.setTests(arrayList);
            return singleTest;
        }
    }


    /**
     * One operator and its operand; the type codes below select the comparison in test.
     */
    public static class Criterion implements Cloneable {

        public static final int TEST_EQUAL_STRING = 0;
        public static final int TEST_NOT_EQUAL_STRING = 1;
        public static final int TEST_LOWER = 2;
        public static final int TEST_LOWER_OR_EQUAL = 3;
        public static final int TEST_BIGGER = 4;
        public static final int TEST_BIGGER_OR_EQUAL = 5;
        public static final int TEST_EQUAL_FLOAT = 6;
        public static final int TEST_NOT_EQUAL_FLOAT = 7;
        public static final int TEST_STRICT_EQUAL_STRING = 8;
        public static final int TEST_EQUAL_ENUM = 9;

        /**
         * -1 means unset; test then returns false and toString prints "??".
         */
        private int type = -1;
        private Object value;

        /**
         * Sets type and value directly with no validation; test casts value to Float or String
         * according to the type.
         */
        public Criterion(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Prefixes are checked longest first, so "!=" precedes "!", "==" precedes "=", ">="
         * precedes ">" and "<=" precedes "<". Examples: ">=3" gives BIGGER_OR_EQUAL 3.0, "'CT'"
         * gives EQUAL_STRING CT, "=='CT'" gives STRICT CT, "!'CT'" gives NOT_EQUAL_STRING CT and
         * "!=3" gives NOT_EQUAL_FLOAT 3.0.
         */
        public Criterion(String theTest) throws IllegalArgumentException {

            if (theTest.startsWith("!=")) {
                type = TEST_NOT_EQUAL_FLOAT;
                value = getFloat(theTest.substring(2));
            } else if (theTest.startsWith("@=")) {
                type = TEST_EQUAL_ENUM;
                // The enum operand keeps its quotes; test removes them before comparing.
                value = theTest.substring(2);
            } else if (theTest.startsWith("==")) {
                type = TEST_STRICT_EQUAL_STRING;
                // Drops "==" plus one character on each side, assuming quotes, whatever those
                // characters are.
                value = theTest.substring(3, theTest.length() - 1);
            } else if (theTest.startsWith("=")) {
                type = TEST_EQUAL_FLOAT;
                value = getFloat(theTest.substring(1));
            } else if (theTest.startsWith("!")) {
                type = TEST_NOT_EQUAL_STRING;
                value = theTest.substring(2, theTest.length() - 1);
            } else if (theTest.startsWith(">=")) {
                type = TEST_BIGGER_OR_EQUAL;
                value = getFloat(theTest.substring(2));
            } else if (theTest.startsWith(">")) {
                type = TEST_BIGGER;
                value = getFloat(theTest.substring(1));
            } else if (theTest.startsWith("<=")) {
                type = TEST_LOWER_OR_EQUAL;
                value = getFloat(theTest.substring(2));
            } else if (theTest.startsWith("<")) {
                type = TEST_LOWER;
                value = getFloat(theTest.substring(1));
            } else {
                type = TEST_EQUAL_STRING;
                // Strips the first and last character, expected to be quotes: "'MR'" becomes MR.
                value = theTest.substring(1, theTest.length() - 1);
            }
        }

        /**
         * Any text that Float cannot parse, including "", becomes an IllegalArgumentException;
         * test catches it and returns false.
         */
        private Float getFloat(String text) {
            try {
                return new Float(text);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(nfe.toString());
            }
        }

        /**
         * Type and value must both match; Float values are compared with Float.equals.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Criterion)) return false;

            final Criterion criterion = (Criterion) o;

            if (type != criterion.type) return false;
            if (value != null ? !value.equals(criterion.value) : criterion.value != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = type;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        /**
         * Renders each operator with its operand; string operands are shown in single quotes.
         */
        public String toString() {
            switch (type) {
                case TEST_BIGGER:
                    return ">" + value;
                case TEST_BIGGER_OR_EQUAL:
                    return ">=" + value;
                case TEST_EQUAL_ENUM:
                    return "=@'" + value + "'";
                case TEST_EQUAL_FLOAT:
                    return "=" + value;
                case TEST_EQUAL_STRING:
                    return "='" + value + "'";
                case TEST_LOWER:
                    return "<" + value;
                case TEST_LOWER_OR_EQUAL:
                    return "<=" + value;
                case TEST_NOT_EQUAL_FLOAT:
                    return "!=" + value;
                case TEST_NOT_EQUAL_STRING:
                    return "!='" + value + "'";
                case TEST_STRICT_EQUAL_STRING:
                    return "=='" + value + "'";
                default:
                    return "??";
            }
        }

        /**
         * Dispatches on type. For numeric types, Float, Integer and Long field values are compared
         * directly and anything else is cast to String and parsed. Any failure, such as a
         * ClassCastException, is logged and gives false.
         */
        public boolean test(Object fieldValue) {
            try {
                switch (type) {
                    case TEST_EQUAL_STRING:
                        return util_2.wildcardEqual((String) fieldValue, (String) value);
                    case TEST_NOT_EQUAL_STRING:
                        return !util_2.wildcardEqual((String) fieldValue, (String) value);
                    case TEST_LOWER:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue) < ((Float) value);
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue) < ((Float) value);
                        } else if (fieldValue instanceof Long) {
                            return ((Long) fieldValue) < ((Float) value);
                        } else {
                            return getFloat((String) fieldValue) < ((Float) value);
                        }
                    case TEST_LOWER_OR_EQUAL:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue) <= ((Float) value);
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue) <= ((Float) value);
                        } else if (fieldValue instanceof Long) {
                            return ((Long) fieldValue) <= ((Float) value);
                        } else {
                            return getFloat((String) fieldValue) <= ((Float) value);
                        }
                    case TEST_BIGGER:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue) > ((Float) value);
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue) > ((Float) value);
                        } else if (fieldValue instanceof Long) {
                            return ((Long) fieldValue) > ((Float) value);
                        } else {
                            return getFloat((String) fieldValue) > ((Float) value);
                        }
                    case TEST_BIGGER_OR_EQUAL:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue) >= ((Float) value);
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue) >= ((Float) value);
                        } else if (fieldValue instanceof Long) {
                            return ((Long) fieldValue) >= ((Float) value);
                        } else {
                            return getFloat((String) fieldValue) >= ((Float) value);
                        }
                    case TEST_EQUAL_FLOAT:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue).floatValue() == ((Float) value).floatValue();
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue).intValue() == ((Float) value).floatValue();
                        } else if (fieldValue instanceof Long) {
                            // The long is promoted to float, so large values lose precision: a
                            // field value of 16777217L compares equal to an operand of 16777216.
                            return ((Long) fieldValue).longValue() == ((Float) value).floatValue();
                        } else {
                            // String field values are parsed again on every call.
                            return getFloat((String) fieldValue).floatValue() == ((Float) value).floatValue();
                        }
                    case TEST_NOT_EQUAL_FLOAT:
                        if (fieldValue instanceof Float) {
                            return ((Float) fieldValue).floatValue() != ((Float) value).floatValue();
                        } else if (fieldValue instanceof Integer) {
                            return ((Integer) fieldValue).intValue() != ((Float) value).floatValue();
                        } else if (fieldValue instanceof Long) {
                            return ((Long) fieldValue).longValue() != ((Float) value).floatValue();
                        } else {
                            return getFloat((String) fieldValue).floatValue() != ((Float) value).floatValue();
                        }
                    case TEST_STRICT_EQUAL_STRING:
                        return util_2.wildcardEqual((String) fieldValue, (String) value, true);
                    case TEST_EQUAL_ENUM:
                        if (fieldValue instanceof GenericEnum) {
                            // Compares the enum's value, ignoring case, with the operand stripped
                            // of single quotes, so "'on'" matches an enum value of "ON".
                            return ((GenericEnum) fieldValue).getValue().equalsIgnoreCase(StringUtils.remove((String) value, "'"));
                        }
                        // values that are not enums fall back to a strict string comparison
                        return util_2.wildcardEqual((String) fieldValue, (String) value, true);
                }
            } catch (Throwable t) {
                LOGGER.error("Value = [" + fieldValue + "], test = [" + type + "][" + value + "]", t);
            }
            // Reached for an unknown type or after a caught failure.
            return false;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Shallow copy: value is shared, and the parser produces only Float and String values,
         * both immutable.
         */
        public Criterion clone() throws CloneNotSupportedException {
            Criterion criterion = (Criterion) super.clone();
            return criterion;
        }
    }

    /**
     * Returns the live list, so callers such as modify change this instance's rules directly.
     */
    public List<LineTest> getTestForArchive() {
        return testForArchive;
    }

    /**
     * lastTestWasUncertain is left out, so two rule sets with different last outcomes still
     * compare equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Archivable)) return false;

        final Archivable that = (Archivable) o;

        if (containsNegativeTests != that.containsNegativeTests) return false;
        if (testForArchive != null ? !testForArchive.equals(that.testForArchive) : that.testForArchive != null)
            return false;
        return booleanStatement != null ? booleanStatement.equals(that.booleanStatement) : that.booleanStatement == null;

    }

    public int hashCode() {
        int result;
        result = (testForArchive != null ? testForArchive.hashCode() : 0);
        result = 31 * result + (booleanStatement != null ? booleanStatement.hashCode() : 0);
        result = 31 * result + (containsNegativeTests ? 1 : 0);
        return result;
    }

    /**
     * Collects every criterion of every line into a set and looks the argument up using equals and
     * hashCode, which require an exact type and value match.
     */
    public boolean containsCriterion(Archivable.Criterion criterion) {
        Set<Criterion> criterions = new HashSet<>();
        for (Archivable.LineTest lineTest : this.getTestForArchive()) {
            for (Archivable.SubLineTest subLineTest : lineTest.getTests()) {
                for (Archivable.SingleTest singleTest : subLineTest.getTests()) {
                    criterions.addAll(singleTest.getTests());
                }
            }
        }
        return criterions.contains(criterion);
    }

    /**
     * Overwrites in place the first criterion equal to replaced and then stops; later duplicates
     * stay as they are, and nothing happens when there is no match.
     */
    public void modify(Archivable.Criterion replaced, Archivable.Criterion replacement) {
        for (Archivable.LineTest lineTest : this.getTestForArchive()) {
            for (Archivable.SubLineTest subLineTest : lineTest.getTests()) {
                for (Archivable.SingleTest singleTest : subLineTest.getTests()) {
                    for (Archivable.Criterion criterion : singleTest.getTests()) {
                        if (criterion.equals(replaced)) {
                            criterion.setType(replacement.getType());
                            criterion.setValue(replacement.getValue());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deep-copies the line tests into an ArrayList; the scalar setters repeat what super.clone
     * already copied.
     */
    public Archivable clone() throws CloneNotSupportedException {
        Archivable archivable = (Archivable) super.clone();
        List<Archivable.LineTest> arraylist = new ArrayList<>();
        for (Archivable.LineTest lineTest : this.testForArchive) {
            arraylist.add(lineTest.clone());
        }
        archivable.setTestForArchive(arraylist);
        archivable.setBooleanStatement(booleanStatement);
        archivable.setContainsNegativeTests(containsNegativeTests);
        archivable.setLastTestWasUncertain(lastTestWasUncertain);

        return archivable;
    }


}
