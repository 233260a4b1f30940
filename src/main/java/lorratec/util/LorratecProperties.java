package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.LorratecProperty;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

/**
 * A table of named properties read from the configuration files. A table may rest on other tables
 * (its layers): a property not defined in the table itself is looked up in the layers, in their
 * order. The application properties are such a table, resting on the code, java, user, default
 * user and entity tables.
 */
public class LorratecProperties extends DefaultEventProducer {

	/**
	 * Thrown when a mandatory property is not defined.
	 */
	public static class NoSuchPropertyException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String property;

		public NoSuchPropertyException(String propertyName) {
			super("The property '" + propertyName + "' is not defined");
			this.property = propertyName;
		}

		/**
		 * @return the name of the missing property
		 */
		public String getProperty() {
			return property;
		}
	}

	/**
	 * Thrown when the value of a property is not a number.
	 */
	public static class PropertyNumberFormatException extends NumberFormatException {
		private static final long serialVersionUID = 1L;
		private final String property;
		private final String value;

		public PropertyNumberFormatException(String propertyName, String value) {
			super("The property '" + propertyName + "' is not a number: [" + value + "]");
			this.property = propertyName;
			this.value = value;
		}

		/**
		 * @return the name of the property
		 */
		public String getProperty() {
			return property;
		}

		/**
		 * @return the value that is not a number
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * Thrown when a configuration is wrong or missing.
	 */
	public static class ConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigurationException(String message) {
			super(message);
		}

		public ConfigurationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Fired when the properties changed.
	 */
	public static class LorratecPropertiesEvent extends Event<LorratecProperties> {
		private static final long serialVersionUID = 1L;

		public LorratecPropertiesEvent(LorratecProperties source) {
			super(source);
		}
	}

	/**
	 * The listeners of the change events, shared by all the tables: the change of a layer, or an
	 * event fired on any table, reaches the listeners of the application properties.
	 */
	private static final DefaultEventProducer EVENTS = new DefaultEventProducer();

	private final Map<String, LorratecProperty> properties = Collections.synchronizedMap(new LinkedHashMap<String, LorratecProperty>());

	private final List<LorratecProperties> layers = new ArrayList<LorratecProperties>();

	/** Number of startDelayEvents not yet closed by stopDelayEvents. */
	private int delayEventsCount = 0;

	/** True when a change was signalled while the events were delayed. */
	private boolean delayedEventPending = false;

	/** When true the values are trimmed when set. */
	private final boolean trimValues;

	public LorratecProperties() {
		this(false);
	}

	/**
	 * @param trimValues true to trim the values when they are set
	 */
	public LorratecProperties(boolean trimValues) {
		this.trimValues = trimValues;
	}

	/**
	 * Builds a table resting on other tables: a property not defined in this table is looked up in
	 * them, in their order.
	 */
	public LorratecProperties(LorratecProperties... layers) {
		this(false);
		for (LorratecProperties layer : layers) {
			if (layer != null) {
				this.layers.add(layer);
			}
		}
	}

	// ------------------------------------------------------------------ static helpers

	/**
	 * @return true for "yes", "true", "on", "y" or "1" (case ignored)
	 */
	public static boolean getBoolean(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim().toLowerCase(Locale.ROOT);
		return "yes".equals(v) || "true".equals(v) || "on".equals(v) || "y".equals(v) || "1".equals(v);
	}

	/**
	 * @return the non-empty trimmed elements of the value split by the separator, empty for null
	 */
	public static List<String> parseListProperty(String value, String separator) {
		List<String> result = new Vector<String>();
		if (value == null) {
			return result;
		}
		StringTokenizer st = new StringTokenizer(value, separator);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (!token.isEmpty()) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Reads a duration such as "500 ms", "10 sec", "5 min", "2 h", "1 day" or "1 week".
	 *
	 * @return the duration in milliseconds
	 * @throws NumberFormatException if the text is not a duration
	 */
	static long parseDuration(String text) {
		String s = text.trim().toLowerCase(Locale.ROOT);
		int i = 0;
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '-')) {
			i++;
		}
		double amount = Double.parseDouble(s.substring(0, i));
		String unit = s.substring(i).trim();
		long factor;
		if (unit.isEmpty() || unit.startsWith("ms") || unit.startsWith("milli")) {
			factor = 1L;
		} else if (unit.startsWith("s")) {
			factor = 1000L;
		} else if (unit.startsWith("mi")) {
			factor = 60L * 1000L;
		} else if (unit.startsWith("h")) {
			factor = 3600L * 1000L;
		} else if (unit.startsWith("d")) {
			factor = 24L * 3600L * 1000L;
		} else if (unit.startsWith("w")) {
			factor = 7L * 24L * 3600L * 1000L;
		} else {
			throw new NumberFormatException("Unknown duration unit [" + unit + "]");
		}
		return Math.round(amount * factor);
	}

	// ------------------------------------------------------------------ lookup

	/**
	 * @return the table (this one or one of its layers) defining the property, null if none
	 */
	public LorratecProperties getLorratecProperties(String key) {
		if (key == null) {
			return null;
		}
		if (properties.containsKey(key)) {
			return this;
		}
		for (LorratecProperties layer : layers) {
			LorratecProperties found = layer.getLorratecProperties(key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the property object, null if the property is not defined
	 */
	public LorratecProperty getPropertyObject(String key) {
		LorratecProperties holder = getLorratecProperties(key);
		return (holder == null) ? null : holder.properties.get(key);
	}

	public boolean isPropertyDefined(String key) {
		return getLorratecProperties(key) != null;
	}

	/**
	 * @return the value, null if the property is not defined
	 */
	public String getProperty(String key) {
		LorratecProperty p = getPropertyObject(key);
		return (p == null) ? null : p.getValue();
	}

	/**
	 * @return the value, or the default value if the property is not defined
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * @throws NoSuchPropertyException if the property is not defined
	 */
	public String getMandatoryProperty(String key) throws NoSuchPropertyException {
		String value = getProperty(key);
		if (value == null) {
			throw new NoSuchPropertyException(key);
		}
		return value;
	}

	public String getPropertyComment(String key) {
		LorratecProperty p = getPropertyObject(key);
		return (p == null) ? null : p.getComment();
	}

	/**
	 * @return where the property comes from (file, server...), null if not defined
	 */
	public Object getPropertySource(String key) {
		LorratecProperty p = getPropertyObject(key);
		return (p == null) ? null : p.getSource();
	}

	public boolean getPropertyIsSynchronized(String key) {
		LorratecProperty p = getPropertyObject(key);
		return (p != null) && p.isSynchronized();
	}

	/**
	 * @return false if the property is not defined in this table
	 */
	public boolean setPropertyIsSynchronized(String key, boolean isSynchronized) {
		LorratecProperty p = properties.get(key);
		if (p == null) {
			return false;
		}
		p.setSynchronized(isSynchronized);
		return true;
	}

	/**
	 * @return the names of the properties of this table and its layers
	 */
	public Set<String> getAllPropertyNames() {
		Set<String> names = new LinkedHashSet<String>();
		synchronized (properties) {
			names.addAll(properties.keySet());
		}
		for (LorratecProperties layer : layers) {
			names.addAll(layer.getAllPropertyNames());
		}
		return names;
	}

	/**
	 * @return the names of the properties defined in this table itself (not in its layers)
	 */
	public Set<String> getPropertyNames() {
		synchronized (properties) {
			return new LinkedHashSet<String>(properties.keySet());
		}
	}

	/**
	 * @return the properties defined in this table itself (not in its layers)
	 */
	public Map<String, LorratecProperty> getPropertiesObjectsMap() {
		synchronized (properties) {
			return new LinkedHashMap<String, LorratecProperty>(properties);
		}
	}

	// ------------------------------------------------------------------ typed getters

	public boolean getBooleanProperty(String key) throws NoSuchPropertyException {
		return getBoolean(getMandatoryProperty(key));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return getBoolean(value);
	}

	public int getIntProperty(String key) throws NoSuchPropertyException, PropertyNumberFormatException {
		String value = getMandatoryProperty(key);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyNumberFormatException(key, value);
		}
	}

	public int getIntProperty(String key, int defaultValue) throws PropertyNumberFormatException {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyNumberFormatException(key, value);
		}
	}

	public long getLongProperty(String key) throws NoSuchPropertyException, PropertyNumberFormatException {
		String value = getMandatoryProperty(key);
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyNumberFormatException(key, value);
		}
	}

	/**
	 * @return the value, or the default value if the property is not defined or not a number
	 */
	public long getLongProperty(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getFloatProperty(String key) throws NoSuchPropertyException, PropertyNumberFormatException {
		String value = getMandatoryProperty(key);
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyNumberFormatException(key, value);
		}
	}

	/**
	 * @return the value, or the default value if the property is not defined or not a number
	 */
	public float getFloatProperty(String key, float defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the duration in milliseconds (values like "10 sec", "5 min")
	 */
	public long getDurationProperty(String key) throws PropertyNumberFormatException, NoSuchPropertyException {
		String value = getMandatoryProperty(key);
		try {
			return parseDuration(value);
		} catch (NumberFormatException e) {
			throw new PropertyNumberFormatException(key, value);
		}
	}

	/**
	 * @return the duration in milliseconds, the default duration when the property is not defined
	 *         or not a duration
	 */
	public long getDurationProperty(String key, String defaultDuration) {
		String value = getProperty(key);
		if (value != null) {
			try {
				return parseDuration(value);
			} catch (NumberFormatException e) {
				System_Out_Display.addSaveError("The property '" + key + "' is not a duration: [" + value + "]");
			}
		}
		return parseDuration(defaultDuration);
	}

	public List<String> getListProperty(String key, String separator) {
		return parseListProperty(getProperty(key), separator);
	}

	public List<String> getListProperty(String key, String separator, String defaultValue) {
		return parseListProperty(getProperty(key, defaultValue), separator);
	}

	/**
	 * @return the absolute path of the file named by the property (relative paths are resolved
	 *         against prgPath when it is defined), an empty string if the property is not defined
	 */
	public String getAbsolutePathProperty(String key) {
		String value = getProperty(key);
		if (value == null) {
			return "";
		}
		File f = new File(value);
		if (!f.isAbsolute()) {
			String prgPath = getProperty("prgPath");
			if (prgPath != null && !prgPath.isEmpty()) {
				f = new File(prgPath, value);
			}
		}
		return f.getAbsolutePath();
	}

	// ------------------------------------------------------------------ setters

	/**
	 * Sets the value of a property of this table, keeping its comment and source when it exists.
	 */
	public void setProperty(String key, String value) {
		if (key == null) {
			return;
		}
		if (trimValues && value != null) {
			value = value.trim();
		}
		synchronized (properties) {
			LorratecProperty p = properties.get(key);
			if (p != null) {
				p.setValue(value);
			} else {
				properties.put(key, new LorratecProperty(key, value, null, null, null));
			}
		}
	}

	/**
	 * Sets a property of this table with all its parts.
	 */
	public void setProperty(String key, String value, String comment, Object source, Collection<String> annotations) {
		if (key == null) {
			return;
		}
		if (trimValues && value != null) {
			value = value.trim();
		}
		properties.put(key, new LorratecProperty(key, value, comment, source, annotations));
	}

	/**
	 * Puts a property object in this table.
	 */
	public void setProperty(String key, LorratecProperty property) {
		if (key == null || property == null) {
			return;
		}
		properties.put(key, property);
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, value ? "yes" : "no");
	}

	/**
	 * Removes a property from this table (not from its layers).
	 */
	public void removeProperty(String key) {
		properties.remove(key);
	}

	/**
	 * Removes all the properties of this table (not of its layers).
	 */
	public void removeAll() {
		properties.clear();
	}

	@Override
	public void addEventListener(IEventListener listener) {
		EVENTS.addEventListener(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		EVENTS.removeEventListener(listener);
	}

	@Override
	public void fireEvent(Event<?> event) {
		EVENTS.fireEvent(event);
	}

	/**
	 * Tells the listeners that the properties changed.
	 */
	public void firePropertiesChanged() {
		synchronized (this) {
			if (delayEventsCount > 0) {
				delayedEventPending = true;
				return;
			}
		}
		fireEvent(new LorratecPropertiesEvent(this));
	}

	/**
	 * Holds back the change events until the matching {@link #stopDelayEvents()}; one event is
	 * then sent if there were changes.
	 */
	public synchronized void startDelayEvents() {
		delayEventsCount++;
	}

	/**
	 * Ends a {@link #startDelayEvents()}: the last one sends the event held back, if any.
	 */
	public void stopDelayEvents() {
		boolean fire;
		synchronized (this) {
			if (delayEventsCount > 0) {
				delayEventsCount--;
			}
			fire = (delayEventsCount == 0) && delayedEventPending;
			if (fire) {
				delayedEventPending = false;
			}
		}
		if (fire) {
			fireEvent(new LorratecPropertiesEvent(this));
		}
	}

	// ------------------------------------------------------------------ files

	/**
	 * Reads a configuration file into this table.
	 *
	 * @param filename name of the file
	 * @param path folder of the file
	 * @param mandatory true to throw an IOException when the file does not exist
	 * @param valueDelimiter the string between names and values
	 * @return true if the file was read
	 * @throws IOException if the file cannot be read, or is missing while mandatory
	 */
	public boolean includeThisFile(String filename, String path, boolean mandatory, String valueDelimiter) throws IOException {
		File file = (path == null || path.isEmpty()) ? new File(filename) : new File(path, filename);
		if (!file.isFile()) {
			if (mandatory) {
				throw new IOException("Configuration file not found: " + file.getAbsolutePath());
			}
			return false;
		}
		final File source = file;
		ConfigurationFile cfg = new ConfigurationFile(file, valueDelimiter);
		try {
			cfg.load(new ConfigurationFileCommon.IConfigurationFileListener() {
				@Override
				public boolean onPropertyDefinition(Property prop) {
					setProperty(prop.getName(), prop.getValue(), prop.getComment(), source, prop.getAnnotations());
					return true;
				}
			});
		} catch (ConfigurationFileCommon.ParsingException e) {
			throw new IOException("Error while reading " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * @return an adapter giving the values of all the properties by their names
	 */
	public IPropertyObject getPropertiesAdapter() {
		return new IStringProperties() {
			@Override
			public Vector<String> getAvailablePropertyNames() {
				return new Vector<String>(getAllPropertyNames());
			}

			@Override
			public Object getPropertyValue(String property) throws PropertiesException {
				return getProperty(property);
			}

			@Override
			public String getCategory() {
				return "properties";
			}
		};
	}
}
