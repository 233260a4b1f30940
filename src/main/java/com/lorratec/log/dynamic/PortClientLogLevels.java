package com.lorratec.log.dynamic;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.event.Level;

/**
 * One line of the dynamic log configuration file ({@code dynamic-log.xml}): the clients or the
 * ports that log at one level, written as {@code <property name="CLIENT_DEBUG" value="id1,id2"/>}.
 * An empty list is written "/" since logback refuses an empty property value.
 */
public class PortClientLogLevels {

	/**
	 * What the ids of a line are.
	 */
	public enum TYPE {
		CLIENT,
		PORT
	}

	/**
	 * Value written for a list without ids.
	 */
	private static final String EMPTY_VALUE = "/";

	private static final String SEPARATOR = ",";

	/**
	 * Groups: the type, the level and the quoted value. Name and value must come in this order;
	 * the match ignores case, so "client_debug" is accepted and upper-cased below.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern.compile(
			"<property\\s+name\\s*=\\s*\"([A-Za-z]+)_([A-Za-z]+)\"\\s+value\\s*=\\s*\"([^\"]*)\"",
			Pattern.CASE_INSENSITIVE);

	private final TYPE type;

	private final Level level;

	/**
	 * Insertion order is kept and duplicates are dropped, so the written list keeps the order in
	 * which ids were read or added.
	 */
	private final Set<String> values = new LinkedHashSet<>();

	/**
	 * Creates a line without ids.
	 *
	 * @param type client or port
	 * @param level the log level of the line
	 */
	public PortClientLogLevels(final TYPE type, final Level level) {
		this.type = type;
		this.level = level;
	}

	/**
	 * Reads one property line of the configuration file.
	 *
	 * @param line a line such as {@code <property name="PORT_TRACE" value="2043,1543"/>}
	 * @return the line read
	 * @throws IllegalArgumentException when the line is no such property, or names an unknown type or level
	 */
	public static PortClientLogLevels initFromXmlLine(final String line) {
		// Null is matched as empty text, so it fails with "Not a log level property: null".
		final Matcher matcher = PROPERTY_PATTERN.matcher(line == null ? "" : line);
		// find, not matches: text around the property, such as "/>" or indentation, is allowed.
		if (!matcher.find()) {
			throw new IllegalArgumentException("Not a log level property: " + line);
		}
		// An unknown type or level makes valueOf throw IllegalArgumentException, as documented
		// above.
		final TYPE type = TYPE.valueOf(matcher.group(1).toUpperCase());
		final Level level = Level.valueOf(matcher.group(2).toUpperCase());
		final PortClientLogLevels item = new PortClientLogLevels(type, level);
		item.values.addAll(parseValueList(matcher.group(3)));
		return item;
	}

	/**
	 * @param type client or port
	 * @param level log level
	 * @return the key of a line, which is also its property name, e.g. "CLIENT_DEBUG".
	 */
	public static String createKey(final TYPE type, final Level level) {
		// Enum names are used as they are, e.g. CLIENT and DEBUG give "CLIENT_DEBUG", the same
		// text the pattern reads back.
		return type + "_" + level;
	}

	/**
	 * Splits a comma separated list of ids; "/" or an empty text gives an empty set.
	 *
	 * @param configurationString the comma separated ids
	 * @return a modifiable set of the trimmed ids
	 */
	public static Set<String> parseValueList(final String configurationString) {
		final Set<String> result = new LinkedHashSet<>();
		if (configurationString == null) {
			return result;
		}
		// Empty pieces from ",," or a trailing comma and a "/" among ids are all dropped: " a,,/,
		// b " gives {a, b}.
		for (final String value : configurationString.split(SEPARATOR)) {
			final String id = value.trim();
			if (!id.isEmpty() && !EMPTY_VALUE.equals(id)) {
				result.add(id);
			}
		}
		return result;
	}

	public String getKey() {
		return createKey(type, level);
	}

	public TYPE getType() {
		return type;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * @return the ids of this line (read only).
	 */
	public Set<String> getValues() {
		return Collections.unmodifiableSet(values);
	}

	public void addValue(final String value) {
		// The set ignores an id that is already present.
		values.add(value);
	}

	public void removeValue(final String value) {
		values.remove(value);
	}

	/**
	 * @return the ids joined with commas, or "/" when there is none.
	 */
	public String getSerializedValues() {
		if (values.isEmpty()) {
			// Logback refuses an empty property value, so an empty list is written "/", which
			// parseValueList reads back as empty.
			return EMPTY_VALUE;
		}
		return String.join(SEPARATOR, values);
	}
}
