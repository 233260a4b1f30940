package lorratec.util.properties;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lorratec.util.CorrespondanciesCommon;
import lorratec.util.LorratecProperties;

/**
 * The objects that templates, conditions and tests read their values from, by name. A value is
 * read by a path such as "patient.birthdate.date": the first name is the key of an object of this
 * table (or, when no key has it, the whole path is read on the object stored under ""), the rest
 * is read on that object:
 * <ul>
 * <li>on an {@link IProperties}, as the path of the codes of the names (see CorrespondanciesCommon);</li>
 * <li>on an {@link IStringProperties}, one name at a time;</li>
 * <li>on an {@link IFunctionProperties}, a name being the value of its getter;</li>
 * <li>on a map, a name being a key; on a text, through {@link StringPropertiesAdapter}; on a date,
 * through {@link CalendarPropertiesAdapter}.</li>
 * </ul>
 * Objects added with {@link #addDefaultObjects(String, Object)} are known by every table.
 */
public class PropertiesObjects extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** Objects known by every table, by name */
	private static final Map<String, Object> DEFAULT_OBJECTS = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	/** Test codes of {@link #verifyTest(String, String, int)} */
	private static final int TEST_EQUALS = 1;
	private static final int TEST_LESS = 2;
	private static final int TEST_GREATER = 3;
	private static final int TEST_NOT_EMPTY = 4;
	private static final int TEST_CONTAINS = 5;
	private static final int TEST_CONTAINS_NOT = 6;
	private static final int TEST_IS_CONTAINED = 7;
	private static final int TEST_IS_NOT_CONTAINED = 8;

	/**
	 * An empty table.
	 */
	public PropertiesObjects() {
		super();
	}

	/**
	 * A table holding one object.
	 *
	 * @param name the name of the object ("" for the object whose properties are read without a
	 *            name)
	 * @param object the object
	 */
	public PropertiesObjects(String name, Object object) {
		super();
		put(name, object);
	}

	/**
	 * A copy of a table, to be completed without changing it.
	 *
	 * @param objects the table copied
	 */
	public PropertiesObjects(PropertiesObjects objects) {
		// Shallow copy: both tables hold the same objects, and only the keys added later differ.
		super(objects);
	}

	/**
	 * @return the object of the name, else of a name equal to it ignoring the case (as
	 *         {@link #getValue(String)} reads them); null if none
	 */
	@Override
	public Object get(Object key) {
		// An exact key wins, even when its value is null; a key that is not a String gets no
		// case-insensitive search. When several keys differ only by case, the one returned is not
		// defined, since HashMap order is not.
		if (containsKey(key) || !(key instanceof String)) {
			return super.get(key);
		}
		for (String name : keySet()) {
			if (name.equalsIgnoreCase((String) key)) {
				return super.get(name);
			}
		}
		return null;
	}

	/**
	 * Makes an object known by every table.
	 *
	 * @param name the name of the object
	 * @param object the object
	 */
	public static void addDefaultObjects(String name, Object object) {
		// The map is synchronized, so a put needs no lock; only iterating over it does.
		DEFAULT_OBJECTS.put(name, object);
	}

	/**
	 * @return a new table holding the objects known by every table
	 */
	public static PropertiesObjects getDefaultContext() {
		PropertiesObjects context = new PropertiesObjects();
		// Iterating a synchronized map must hold its lock. The defaults are copied now, so objects
		// added later are not seen by this table.
		synchronized (DEFAULT_OBJECTS) {
			context.putAll(DEFAULT_OBJECTS);
		}
		return context;
	}

	// ------------------------------------------------------------------ property paths as codes

	/**
	 * Reads a list of property names separated by commas, each one into its path of codes.
	 *
	 * @param list the names, for example "study.patient.name,study.modality"
	 * @param defaultStarting the code the paths start with when their first name does not give one
	 *            (see CorrespondanciesCommon.getCompleteIDFromProperty)
	 * @return the paths of codes, in the order of the list; null when a name is not known
	 */
	public static Vector<int[]> getPropertiesFromList(String list, int defaultStarting) {
		Vector<int[]> result = new Vector<int[]>();
		try {
			// One unknown name, or an IllegalArgumentException while splitting, makes the whole
			// result null rather than a partial list.
			for (String property : LorratecProperties.parseListProperty(list, ",")) {
				int[] ids = CorrespondanciesCommon.getCompleteIDFromProperty(property, defaultStarting);
				if (ids == null) {
					return null;
				}
				result.add(ids);
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		return result;
	}

	// ------------------------------------------------------------------ values

	/**
	 * @param path the path of the value, for example "patient.birthdate.date"
	 * @return the value
	 * @throws PropertiesException if no object has the name, or the object has not the property
	 */
	public Object getValue(String path) throws PropertiesException {
		if (path == null) {
			throw new PropertiesException(this, path);
		}
		// Only the whole path is trimmed, not each name. An empty path gives the single name "",
		// which findKey refuses, so it is read on the object stored under "".
		String[] names = path.trim().split("\\.");
		String key = findKey(names[0]);
		if (key != null) {
			return getValue(lookup(key), names, 1, path);
		}
		// The fallback reads the whole path from index 0, so the first name is a property of the
		// object stored under "".
		if (containsKey("") || DEFAULT_OBJECTS.containsKey("")) {
			return getValue(lookup(""), names, 0, path);
		}
		throw new PropertiesException("PropertiesObjects", path);
	}

	/**
	 * @return the key of the name in this table or in the default objects: the name itself, else
	 *         a key equal to it ignoring the case; null if none
	 */
	private String findKey(String name) {
		if (name.isEmpty()) {
			return null;
		}
		// An exact name in either table is preferred over any case-insensitive match.
		if (containsKey(name) || DEFAULT_OBJECTS.containsKey(name)) {
			return name;
		}
		for (String key : keySet()) {
			if (name.equalsIgnoreCase(key)) {
				return key;
			}
		}
		synchronized (DEFAULT_OBJECTS) {
			for (String key : DEFAULT_OBJECTS.keySet()) {
				if (name.equalsIgnoreCase(key)) {
					return key;
				}
			}
		}
		return null;
	}

	private Object lookup(String key) {
		// The table comes before the defaults, so a local object hides a default one of the same
		// name.
		return containsKey(key) ? get(key) : DEFAULT_OBJECTS.get(key);
	}

	/**
	 * Reads names[index..] on an object.
	 */
	private static Object getValue(Object object, String[] names, int index, String path) throws PropertiesException {
		Object value = object;
		for (int i = index; i < names.length; i++) {
			String name = names[i];
			// A null before the end of the path stops the read; a null at the end is returned as
			// the value.
			if (value == null) {
				throw new PropertiesException("null", path);
			}
			if (value instanceof Calendar) {
				value = new CalendarPropertiesAdapter((Calendar) value);
			} else if (value instanceof String) {
				value = new StringPropertiesAdapter((String) value);
			}
			if (value instanceof IProperties) {
				// the object reads the rest of the path, but a last name that is a property of a
				// text (such as xmlCData) is applied to the text it gives
				int end = names.length;
				String textProperty = null;
				// Example: with "body.xmlCData" left to read on an IProperties, only "body" is
				// turned into codes and xmlCData is applied to the text of its value. The check
				// end - i > 1 leaves a single remaining name whole.
				if (end - i > 1 && StringPropertiesAdapter.isProperty(names[end - 1])) {
					textProperty = names[--end];
				}
				String rest = join(names, i, end);
				// The remaining names are read by the object in one call, so the loop ends here.
				int[] ids = CorrespondanciesCommon.getCompleteIDFromProperty(rest, 0);
				if (ids == null) {
					throw new PropertiesException(value, rest);
				}
				Object result = ((IProperties) value).getPropertyValue(ids, 0);
				if (textProperty == null) {
					return result;
				}
				return new StringPropertiesAdapter(result == null ? null : result.toString()).getPropertyValue(textProperty);
			} else if (value instanceof IStringProperties) {
				value = ((IStringProperties) value).getPropertyValue(name);
			} else if (value instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) value;
				// containsKey is checked first, so a key mapped to null gives null instead of an
				// exception. Map keys match exactly, with the case.
				if (!map.containsKey(name)) {
					throw new PropertiesException(value, name);
				}
				value = map.get(name);
			} else {
				value = getFunctionValue(value, name);
			}
		}
		return value;
	}

	private static String join(String[] names, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (i > from) {
				sb.append('.');
			}
			sb.append(names[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the value of the public getter of the property (getName() or isName() for "name",
	 *         the case being ignored)
	 */
	private static Object getFunctionValue(Object object, String name) throws PropertiesException {
		for (Method method : object.getClass().getMethods()) {
			// Only public instance methods without parameters count, and not those of Object such
			// as getClass. Names match ignoring the case; if two getters differ only by case,
			// which one runs is not defined, since getMethods has no fixed order.
			if (method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())
					&& method.getDeclaringClass() != Object.class && getterPropertyName(method) != null
					&& getterPropertyName(method).equalsIgnoreCase(name)) {
				try {
					// Lets a public getter of a class that is not public be invoked. It can itself
					// throw an unchecked exception, hence RuntimeException in the catch.
					method.setAccessible(true);
					return method.invoke(object);
				} catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
					PropertiesException exception = new PropertiesException(object, name);
					// The cause is the getter's own exception rather than the reflection wrapper.
					exception.initCause(e instanceof InvocationTargetException ? e.getCause() : e);
					throw exception;
				}
			}
		}
		throw new PropertiesException(object, name);
	}

	/**
	 * @return the property name of a getter (without "get" or "is"), null if it is not one
	 */
	private static String getterPropertyName(Method method) {
		String methodName = method.getName();
		// Example: getName gives "Name", while isValid gives "Valid" only when it returns a
		// boolean; "get" and "is" alone are not getters.
		if (methodName.startsWith("get") && methodName.length() > 3 && method.getReturnType() != void.class) {
			return methodName.substring(3);
		}
		if (methodName.startsWith("is") && methodName.length() > 2
				&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
			return methodName.substring(2);
		}
		return null;
	}

	/**
	 * @param object an object put in a table
	 * @return the names of the properties the object gives by name: those of an
	 *         {@link IStringProperties}, the getters of an {@link IFunctionProperties}, the keys of a
	 *         map
	 */
	public static List<String> getAvailablePropertyNames(Object object) {
		List<String> names = new ArrayList<String>();
		if (object instanceof IStringProperties) {
			names.addAll(((IStringProperties) object).getAvailablePropertyNames());
		} else if (object instanceof Map) {
			for (Object key : ((Map<?, ?>) object).keySet()) {
				names.add(String.valueOf(key));
			}
		} else if (object instanceof IFunctionProperties) {
			for (Method method : object.getClass().getMethods()) {
				String name = getterPropertyName(method);
				if (name != null && method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())
						&& method.getDeclaringClass() != Object.class && !"Category".equals(name)) {
					names.add(name.substring(0, 1).toLowerCase(Locale.ROOT) + name.substring(1));
				}
			}
			// Sorted because getMethods gives no fixed order. The names of maps and of
			// IStringProperties keep their own order.
			Collections.sort(names);
		}
		return names;
	}

	// ------------------------------------------------------------------ tests

	/**
	 * Compares the value of a property with a value.
	 *
	 * @param attribute the path of the property
	 * @param value the value compared with
	 * @param test 1 equal, 2 lower, 3 greater (as numbers when both are numbers, else as texts
	 *            ignoring the case), 4 not empty, 5 contains the value, 6 does not contain it, 7 is
	 *            contained in the value, 8 is not contained in it (ignoring the case)
	 * @return the result of the test
	 * @throws PropertiesException if the property cannot be read
	 */
	public boolean verifyTest(String attribute, String value, int test) throws PropertiesException {
		Object propertyValue = getValue(attribute);
		// A null value counts as an empty text, so test 4 is false for it.
		String text = propertyValue == null ? "" : propertyValue.toString();
		String other = value == null ? "" : value;
		switch (test) {
		case TEST_EQUALS:
			// Both sides are texts here, so they compare as numbers only when both parse: "10" is
			// greater than "9", but "10a" is lower than "9".
			return compare(text, other) == 0;
		case TEST_LESS:
			return compare(text, other) < 0;
		case TEST_GREATER:
			return compare(text, other) > 0;
		case TEST_NOT_EMPTY:
			return !text.isEmpty();
		case TEST_CONTAINS:
			// Locale.ROOT keeps lowercasing independent of the default locale. An empty value is
			// contained in every text, so test 5 with "" is always true.
			return text.toLowerCase(Locale.ROOT).contains(other.toLowerCase(Locale.ROOT));
		case TEST_CONTAINS_NOT:
			return !text.toLowerCase(Locale.ROOT).contains(other.toLowerCase(Locale.ROOT));
		case TEST_IS_CONTAINED:
			return other.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
		case TEST_IS_NOT_CONTAINED:
			return !other.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
		default:
			throw new IllegalArgumentException("Unknown test code " + test);
		}
	}

	/**
	 * Compares two values as numbers when both are numbers, else as texts ignoring the case.
	 */
	private static int compare(Object o1, Object o2) {
		// Texts are trimmed before parsing, so " 5 " and "5.0" are equal as numbers.
		String s1 = o1 == null ? "" : o1.toString().trim();
		String s2 = o2 == null ? "" : o2.toString().trim();
		Double d1 = toNumber(o1, s1);
		Double d2 = toNumber(o2, s2);
		if (d1 != null && d2 != null) {
			return Double.compare(d1, d2);
		}
		return s1.compareToIgnoreCase(s2);
	}

	private static Double toNumber(Object o, String text) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			// Double.valueOf also takes forms such as "1e3", so "1e3" equals "1000".
			return text.isEmpty() ? null : Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the truth of a value: false for null, false, zero, an empty text or "false", an
	 *         empty list or array; true otherwise
	 */
	static boolean isTrue(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof VectorPropertiesAdapter) {
			return ((VectorPropertiesAdapter<?>) value).size() > 0;
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		// Any other object is judged by its text, so the text "0" is true while the number 0 is
		// false.
		String text = value.toString().trim();
		return !text.isEmpty() && !"false".equalsIgnoreCase(text);
	}

	// ------------------------------------------------------------------ boolean expressions

	/**
	 * Evaluates a condition on the objects of the table. A condition is made of:
	 * <ul>
	 * <li>operands: property paths, texts in quotes, numbers, true and false;</li>
	 * <li>comparisons: = (or ==), != (or &lt;&gt;), &lt;, &gt;, &lt;=, &gt;= (as numbers when both
	 * sides are numbers, else as texts ignoring the case);</li>
	 * <li>"defined path", true when the property can be read;</li>
	 * <li>not (or !), and (or &amp;&amp;), or (or ||), and parentheses.</li>
	 * </ul>
	 * An operand alone is true unless it is null, false, zero, empty or "false".
	 *
	 * @param expression the condition, for example "defined study.examindex and study.examindex"
	 * @return its value
	 * @throws PropertiesException if a property cannot be read
	 * @throws IllegalArgumentException if the condition is not well written
	 */
	public boolean getBooleanExpressionValue(String expression) throws PropertiesException {
		if (expression == null) {
			throw new IllegalArgumentException("No condition");
		}
		// A new parser on each call, so no evaluation state is kept in the table.
		return new ExpressionParser(this, expression).parse();
	}

	/**
	 * Recursive descent over the tokens of a condition.
	 */
	private static final class ExpressionParser {
		private final PropertiesObjects objects;
		private final String expression;
		private final List<String> tokens = new ArrayList<String>();
		/** true for the tokens that are texts in quotes */
		private final List<Boolean> quoted = new ArrayList<Boolean>();
		private int index = 0;

		ExpressionParser(PropertiesObjects objects, String expression) {
			this.objects = objects;
			this.expression = expression;
			tokenize();
		}

		private void tokenize() {
			int i = 0;
			int n = expression.length();
			while (i < n) {
				char c = expression.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'' || c == '"') {
					// There are no escapes: a text ends at the next quote of the same kind, so the
					// other kind may appear inside, as in "it's".
					int end = expression.indexOf(c, i + 1);
					if (end < 0) {
						throw new IllegalArgumentException("Unclosed quote in condition: " + expression);
					}
					add(expression.substring(i + 1, end), true);
					i = end + 1;
				} else if (c == '(' || c == ')') {
					add(String.valueOf(c), false);
					i++;
				} else if ("=!<>&|".indexOf(c) >= 0) {
					int end = i + 1;
					// Operator pairs such as "<=", "!=" and "&&" are joined greedily; a lone '&'
					// or '|' stays a token that no keyword matches.
					if (end < n && "=<>&|".indexOf(expression.charAt(end)) >= 0) {
						end++;
					}
					add(expression.substring(i, end), false);
					i = end;
				} else {
					int end = i;
					// A word ends at a space, a parenthesis, a quote or an operator character, so
					// "a.b=1" gives "a.b", "=", "1".
					while (end < n && !Character.isWhitespace(expression.charAt(end)) && "()'\"=!<>&|".indexOf(expression.charAt(end)) < 0) {
						end++;
					}
					add(expression.substring(i, end), false);
					i = end;
				}
			}
		}

		private void add(String token, boolean isQuoted) {
			tokens.add(token);
			quoted.add(isQuoted);
		}

		boolean parse() throws PropertiesException {
			boolean value = parseOr();
			if (index < tokens.size()) {
				throw error("unexpected '" + tokens.get(index) + "'");
			}
			return value;
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException("Invalid condition [" + expression + "]: " + message);
		}

		private boolean isKeyword(String... keywords) {
			// Quoted tokens are never keywords, so 'and' in quotes is a text operand.
			if (index >= tokens.size() || quoted.get(index)) {
				return false;
			}
			for (String keyword : keywords) {
				if (keyword.equalsIgnoreCase(tokens.get(index))) {
					return true;
				}
			}
			return false;
		}

		private boolean parseOr() throws PropertiesException {
			boolean value = parseAnd();
			// "or" binds looser than "and" because each of its operands is parsed by parseAnd.
			while (isKeyword("or", "||")) {
				index++;
				// The right side is skipped rather than evaluated, so none of its properties are
				// read.
				if (value) {
					skip(false);
				} else {
					value = parseAnd();
				}
			}
			return value;
		}

		private boolean parseAnd() throws PropertiesException {
			boolean value = parseNot();
			while (isKeyword("and", "&&")) {
				index++;
				if (value) {
					value = parseNot();
				} else {
					skip(true);
				}
			}
			return value;
		}

		/**
		 * Passes over an operand whose value is not needed (the right side of "false and ..." or of
		 * "true or ..."), so that "defined x and x" does not read an undefined x.
		 *
		 * @param andOperand true for an operand of "and", which ends at the next "and"; an operand
		 *            of "or" ends at the next "or" only
		 */
		private void skip(boolean andOperand) {
			int depth = 0;
			while (index < tokens.size()) {
				// At the top level an operand ends before ")" (which closes the caller's group) or
				// "or". An operand of "and" also ends before "and", so the chain "false and x and
				// y" goes on.
				if (depth == 0 && ((andOperand && isKeyword("and", "&&")) || isKeyword("or", "||", ")"))) {
					return;
				}
				if (isKeyword("(")) {
					depth++;
				} else if (isKeyword(")")) {
					depth--;
				}
				index++;
			}
			// Only an unclosed "(" is reported here; a ")" at depth 0 ends the skip and is left to
			// the caller.
			if (depth != 0) {
				throw error("unbalanced parentheses");
			}
		}

		private boolean parseNot() throws PropertiesException {
			if (isKeyword("not", "!")) {
				index++;
				// "not" applies to a whole comparison: "not a = 1" means "not (a = 1)".
				return !parseNot();
			}
			if (isKeyword("defined")) {
				index++;
				// "defined" takes exactly one token, which may be quoted. Only a failure to read
				// the path makes it false; a property that reads as null is still defined.
				String path = nextToken();
				try {
					objects.getValue(path);
					return true;
				} catch (PropertiesException e) {
					return false;
				}
			}
			if (isKeyword("(")) {
				index++;
				boolean value = parseOr();
				if (!isKeyword(")")) {
					throw error("')' expected");
				}
				index++;
				return value;
			}
			Object left = parseOperand();
			// Comparisons do not chain: in "a < b < c" the second "<" is left to parse, which
			// rejects it.
			if (isKeyword("=", "==", "!=", "<>", "<", ">", "<=", ">=")) {
				String operator = tokens.get(index++);
				// Operands compare as numbers when both are numbers (a parsed literal or a Number
				// value), else as texts ignoring the case.
				int comparison = compare(left, parseOperand());
				switch (operator) {
				case "=":
				case "==":
					return comparison == 0;
				case "!=":
				case "<>":
					return comparison != 0;
				case "<":
					return comparison < 0;
				case ">":
					return comparison > 0;
				case "<=":
					return comparison <= 0;
				default:
					return comparison >= 0;
				}
			}
			return isTrue(left);
		}

		private String nextToken() {
			if (index >= tokens.size()) {
				throw error("operand expected");
			}
			return tokens.get(index++);
		}

		private Object parseOperand() throws PropertiesException {
			// Read before isKeyword, since a quoted keyword such as 'or' is plain text.
			boolean isQuoted = index < tokens.size() && quoted.get(index);
			if (!isQuoted && isKeyword("(", ")", "and", "or", "not", "&&", "||", "!", "=", "==", "!=", "<>", "<", ">", "<=", ">=")) {
				throw error("operand expected instead of '" + tokens.get(index) + "'");
			}
			String token = nextToken();
			if (isQuoted) {
				return token;
			}
			// Unquoted true, false and numbers are literals, so a property named "true" or "1"
			// cannot be read as an operand.
			if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
				return Boolean.valueOf(token);
			}
			// A null object makes toNumber parse the text. Since '-' is not an operator character,
			// "-1" is one token and a number.
			Double number = toNumber(null, token);
			if (number != null) {
				return number;
			}
			// Any other word is a property path; one that cannot be read throws instead of
			// counting as false, which is what "defined" is for.
			return objects.getValue(token);
		}
	}
}
