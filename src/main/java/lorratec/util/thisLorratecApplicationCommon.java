package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;

/**
 * The configuration of the running program: the properties read from the configuration files
 * (static.lorratec.cfg, then the entity file and the user files), the java system properties and
 * the values set by the code, with the few objects every part of the program needs (reference
 * frame, name, version).
 * <p>
 * The properties are looked up in this order: set by the code, java system properties, user file,
 * default user file, entity files.
 */
public class thisLorratecApplicationCommon {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Name of the static configuration file of an entity. */
	protected static final String STATIC_CONFIG_FILE = "static.lorratec.cfg";

	/** Properties set by the code while running. */
	protected static LorratecProperties codeProperties = new LorratecProperties();
	/** The java system properties. */
	protected static LorratecProperties systemProperties = new LorratecProperties();
	/** Properties of the user file of the connected user. */
	protected static LorratecProperties userProperties = new LorratecProperties();
	/** Properties of the default user file. */
	protected static LorratecProperties defaultUserProperties = new LorratecProperties();
	/** Properties of the entity files. */
	protected static LorratecProperties entityProperties = new LorratecProperties();
	/** All the properties, resting on the tables above. */
	protected static LorratecProperties properties = newApplicationProperties();

	/** Values of the properties as written in the files, before the paths are made absolute. */
	private static final Map<String, String> roughProperties = new HashMap<String, String>();

	protected static JFrame refFrame = null;
	protected static Controlable refControler = null;
	protected static Registry registry = null;
	protected static long lastCreationNumber = 0;
	protected static Calendar bootTime = Calendar.getInstance();
	protected static boolean userInteractive = false;

	private static String name = null;
	private static String lorratecName = null;
	private static String versionNumber = null;
	private static boolean devModeEnabled = false;
	private static Boolean readOnlyFileSystem = null;

	/**
	 * Reads the configuration (see {@link #init()}).
	 *
	 * @throws IOException if a configuration file that must exist cannot be read
	 */
	public thisLorratecApplicationCommon() throws IOException {
		Properties javaProperties = System.getProperties();
		for (String key : javaProperties.stringPropertyNames()) {
			systemProperties.setProperty(key, javaProperties.getProperty(key), null, "java", null);
		}
		init();
		devModeEnabled = getBooleanProperty("devMode", false);
	}

	private static LorratecProperties newApplicationProperties() {
		return new LorratecProperties(codeProperties, systemProperties, userProperties, defaultUserProperties, entityProperties);
	}

	/**
	 * Reads the configuration files. This one reads static.lorratec.cfg from the current folder when
	 * it exists, then &lt;globalName&gt;.lorratec.cfg in localCfgPath when it exists; programs override
	 * it to read their own files.
	 */
	protected void init() throws IOException {
		String userDir = System.getProperty("user.dir");
		if (new File(userDir, STATIC_CONFIG_FILE).isFile()) {
			includeThisEntityFile(STATIC_CONFIG_FILE, userDir);
		}
		// then <globalName>.lorratec.cfg in localCfgPath, where version stands
		includeThisFile(getProperties("globalName") + ".lorratec.cfg", getProperties("localCfgPath"), false, entityProperties);
		generateMyGlobalVersion();
	}

	// ------------------------------------------------------------------ files

	/**
	 * Reads an entity configuration file (which must exist) into the entity properties.
	 *
	 * @throws IOException if the file does not exist or cannot be read
	 */
	public static boolean includeThisEntityFile(String filename, String path) throws IOException {
		return includeThisFile(filename, path, true, entityProperties);
	}

	/**
	 * Reads a configuration file into a table; the paths of the properties named local... are made
	 * absolute under prgPath, those of the properties named ...Path under the current folder.
	 *
	 * @param filename the file name
	 * @param path the folder of the file
	 * @param mandatory true to throw an IOException when the file does not exist
	 * @param table the table to fill
	 * @return true if the file was read
	 */
	public static boolean includeThisFile(String filename, String path, boolean mandatory, LorratecProperties table) throws IOException {
		File file = (path == null || path.isEmpty()) ? new File(filename) : new File(path, filename);
		if (!file.isFile()) {
			if (mandatory) {
				throw new IOException("Configuration file not found: " + file.getAbsolutePath());
			}
			return false;
		}
		final File source = file;
		final LorratecProperties target = table;
		try {
			new ConfigurationFile(file).load(new ConfigurationFileCommon.IConfigurationFileListener() {
				@Override
				public boolean onPropertyDefinition(Property prop) {
					String value = prop.getValue();
					synchronized (roughProperties) {
						roughProperties.put(prop.getName(), value);
					}
					target.setProperty(prop.getName(), resolvePaths(prop.getName(), value, target), prop.getComment(), source, prop.getAnnotations());
					return true;
				}
			});
		} catch (ConfigurationFileCommon.ParsingException e) {
			throw new IOException("Error while reading " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Makes absolute the paths of a property: prgPath under the current folder, local... under
	 * prgPath, the elements (separated by ';') of ...Path under the current folder.
	 */
	private static String resolvePaths(String key, String value, LorratecProperties table) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		if ("prgPath".equals(key)) {
			return new File(value).getAbsolutePath();
		}
		if (key.startsWith("local")) {
			if (new File(value).isAbsolute()) {
				return value;
			}
			String prgPath = table.getProperty("prgPath");
			if (prgPath == null) {
				prgPath = properties.getProperty("prgPath");
			}
			return (prgPath == null) ? new File(value).getAbsolutePath() : new File(prgPath, value).getPath();
		}
		if (key.endsWith("Path")) {
			StringBuilder sb = new StringBuilder();
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				String element = st.nextToken().trim();
				if (!element.isEmpty() && !new File(element).isAbsolute() && !element.toLowerCase().startsWith("a:")) {
					element = new File(element).getAbsolutePath();
				}
				sb.append(element);
				if (st.hasMoreTokens()) {
					sb.append(';');
				}
			}
			return sb.toString();
		}
		return value;
	}

	/**
	 * @return the path of the file the property was read from, null if it was not read from a file
	 */
	public static String getPropertyFile(String key) {
		Object source = properties.getPropertySource(key);
		return (source instanceof File) ? ((File) source).getAbsolutePath() : null;
	}

	// ------------------------------------------------------------------ properties

	public static LorratecProperties getProperties() {
		return properties;
	}

	/**
	 * Replaces the properties read from the files (used by the programs that run without the
	 * configuration files); the values set by the code still come first.
	 */
	public static void setProperties(LorratecProperties newProperties) {
		properties = new LorratecProperties(codeProperties, newProperties);
	}

	/**
	 * @return the value of the property, an empty string if it is not defined
	 */
	public static String getProperties(String key) {
		String value = properties.getProperty(key);
		return (value == null) ? "" : value;
	}

	/**
	 * @return the value of the property, the default value if it is not defined
	 */
	public static String getProperties(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * @return the value as written in the configuration file (paths not made absolute), an empty
	 *         string if it is not defined
	 */
	public static String getRoughProperties(String key) {
		synchronized (roughProperties) {
			if (roughProperties.containsKey(key) && properties.getLorratecProperties(key) != codeProperties) {
				return roughProperties.get(key);
			}
		}
		return getProperties(key);
	}

	public static String getMandatoryProperty(String key) throws LorratecProperties.NoSuchPropertyException {
		return properties.getMandatoryProperty(key);
	}

	public static boolean isPropertyDefined(String key) {
		return properties.isPropertyDefined(key);
	}

	public static boolean getBooleanProperty(String key) throws LorratecProperties.NoSuchPropertyException {
		return properties.getBooleanProperty(key);
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		return properties.getBooleanProperty(key, defaultValue);
	}

	public static int getIntProperty(String key) throws LorratecProperties.NoSuchPropertyException, LorratecProperties.PropertyNumberFormatException {
		return properties.getIntProperty(key);
	}

	public static int getIntProperty(String key, int defaultValue) throws LorratecProperties.PropertyNumberFormatException {
		return properties.getIntProperty(key, defaultValue);
	}

	/**
	 * @return the integers of a list such as "1,-3,5" (separated by ',' ';' or blanks); the
	 *         elements that are not numbers are skipped
	 */
	public static int[] getIntListFromProperty(String value) {
		List<Integer> list = new ArrayList<Integer>();
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",; \t");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				try {
					list.add(Integer.valueOf(token.trim()));
				} catch (NumberFormatException e) {
					LOGGER.warn("getIntListFromProperty: [" + token + "] is not a number in [" + value + "]");
				}
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * Sets a property for the running program (not saved), and tells the listeners.
	 */
	public static void setProperty(String key, String value) {
		codeProperties.setProperty(key, value);
		properties.firePropertiesChanged();
	}

	/**
	 * Sets a property as if it were read from the entity file (not saved).
	 */
	public static void setEntityProperty(String key, String value) {
		entityProperties.setProperty(key, value);
	}

	// ------------------------------------------------------------------ identity

	public static String getName() {
		return name;
	}

	public static void setName(String newName) {
		name = newName;
	}

	public static String getLorratecName() {
		return lorratecName;
	}

	public static void setLorratecName(String newName) {
		lorratecName = newName;
	}

	/**
	 * @return the kind of entity (its globalName: tmr, tms, tmp...)
	 */
	public static String getEntityType() {
		return getProperties("globalName");
	}

	public static String getSiteName() {
		return getProperties("siteName");
	}

	/**
	 * @return the site name, or the site part of the lorratec name (after the last '@') when no
	 *         site name is configured
	 */
	public static String getLorratecSiteName() {
		String site = getSiteName();
		if (site.isEmpty()) {
			String lName = getProperties("lorratecName");
			int at = lName.lastIndexOf('@');
			if (at >= 0) {
				site = lName.substring(at + 1);
			}
		}
		return site;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("Cannot get the host name", e);
		}
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static String getOsArch() {
		return System.getProperty("os.arch");
	}

	public static boolean isMacOsX() {
		String os = getOsName();
		return os != null && os.toLowerCase().startsWith("mac os x");
	}

	/**
	 * @return true on a 64 bits Windows (or a 32 bits java running on it)
	 */
	public static boolean isWindows64bits() {
		String os = getOsName();
		if (os == null || !os.startsWith("Windows")) {
			return false;
		}
		String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
		return getOsArch().contains("64") || (wow64 != null && wow64.contains("64"));
	}

	// ------------------------------------------------------------------ version

	/**
	 * @return the version number inside a version text: from its first digit to the next blank,
	 *         for instance "5.2.1" in "tmr 5.2.1"; null for null
	 */
	public static String extractVersionNumber(String version) {
		if (version == null) {
			return null;
		}
		int start = 0;
		while (start < version.length() && !Character.isDigit(version.charAt(start))) {
			start++;
		}
		int end = start;
		while (end < version.length() && !Character.isWhitespace(version.charAt(end))) {
			end++;
		}
		return version.substring(start, end);
	}

	/**
	 * Computes the version number from the version property.
	 */
	protected static void generateMyGlobalVersion() {
		versionNumber = extractVersionNumber(getProperties("version"));
	}

	/**
	 * @return the version number of the program, for instance 5.2.1
	 */
	public static String getVersionNumber() {
		if (versionNumber == null || versionNumber.isEmpty()) {
			generateMyGlobalVersion();
		}
		return versionNumber;
	}

	/**
	 * @return the two first parts of the version number, for instance 5.2
	 */
	public static String getVersionMajorMinorNumber() {
		String version = getVersionNumber();
		if (version == null) {
			return null;
		}
		String[] parts = version.split("\\.");
		return (parts.length >= 2) ? parts[0] + "." + parts[1] : version;
	}

	// ------------------------------------------------------------------ environment

	/**
	 * Creates the temporary folder (localTempPath) when it does not exist.
	 */
	protected static void generateTempDir() {
		String tempPath = getProperties("localTempPath");
		if (!tempPath.isEmpty()) {
			File tempDir = new File(tempPath);
			if (!tempDir.exists() && !isReadOnlyFileSystem() && !tempDir.mkdirs()) {
				System_Out_Display.addSaveError("Impossible to create the temporary folder " + tempDir.getAbsolutePath());
			}
		}
	}

	/**
	 * @return true when the program folder (localBasePath, or the current folder) cannot be written
	 */
	public static boolean isReadOnlyFileSystem() {
		if (readOnlyFileSystem == null) {
			String base = getProperties("localBasePath");
			File dir = new File(base.isEmpty() ? System.getProperty("user.dir") : base);
			if (!dir.exists()) {
				return false;
			}
			readOnlyFileSystem = !Files.isWritable(dir.toPath());
		}
		return readOnlyFileSystem;
	}

	public static boolean isUserInteractive() {
		return userInteractive;
	}

	public static void setUserInteractive(boolean interactive) {
		userInteractive = interactive;
	}

	/**
	 * @return true when the program talks with a user on a screen
	 */
	public static boolean isGraphical() {
		return userInteractive && !GraphicsEnvironment.isHeadless();
	}

	public static boolean isDevModeEnabled() {
		return devModeEnabled;
	}

	public static void setDevModeEnabled(boolean enabled) {
		devModeEnabled = enabled;
	}

	/**
	 * Registers the file logger of System_Out_Display (when the disk can be written).
	 */
	public static void createLoggers() {
		if (!isReadOnlyFileSystem()) {
			System_Out_Display.addLogger(new System_Out_Display_FileLogger());
		}
	}

	// ------------------------------------------------------------------ GUI

	public static JFrame getReferenceFrame() {
		return refFrame;
	}

	public static Controlable getReferenceControlable() {
		return refControler;
	}

	/**
	 * Shows an information line on the reference controlable, and logs it.
	 */
	public static void setInfo(String info) {
		LOGGER.info(info);
		if (refControler != null) {
			refControler.setControlerInfoLine(info, 1);
		}
	}

	/**
	 * Reads bounds written "x,y,width,height".
	 *
	 * @return the four values, or the default values when the text is missing or wrong
	 */
	public static int[] findCoordinate(String bounds, int[] defaultValues) {
		if (bounds == null) {
			return defaultValues;
		}
		StringTokenizer st = new StringTokenizer(bounds, ",; ");
		if (st.countTokens() != 4) {
			return defaultValues;
		}
		int[] result = new int[4];
		try {
			for (int i = 0; i < 4; i++) {
				result[i] = Integer.parseInt(st.nextToken().trim());
			}
		} catch (NumberFormatException e) {
			return defaultValues;
		}
		if (result[2] <= 0 || result[3] <= 0) {
			return defaultValues;
		}
		return result;
	}

	/**
	 * Places a component at the bounds written "x,y,width,height", or at the default bounds.
	 */
	public static void bindToCoordinate(String bounds, int[] defaultValues, Component component) {
		int[] coord = findCoordinate(bounds, defaultValues);
		if (coord != null && component != null) {
			component.setBounds(coord[0], coord[1], coord[2], coord[3]);
		}
	}
}
