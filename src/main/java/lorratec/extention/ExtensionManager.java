package lorratec.extention;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.SearchEngineExtension;
import lorratec.extension.Extension;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.StringUtilities;

/**
 * This manager enable to load core extensions. Extensions can be loaded by two methods:
 * <div>- call loadExtension() to load one extension at a time
 * <div>- declare a configuration file where the extensions to be loaded are listed and call loadExtensionsFromConfigFile()
 */
public final class ExtensionManager {
	// Persistent instance of logger from the current package
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Instantiate & load all the extensions declared in the configuration file. To change configuration file, change the application
	 * property localExtension.
	 */
	public static boolean loadExtensionsFromConfigFile() {
		// Loading happens at most once. The flag is set only after the file was read and parsed,
		// so an IO or parsing failure lets a later call try again.
		if (!extensionsAlreadyLoaded) {
			String extensionFilePath = getExtensionFilePath();

			try {
				// load the extension file and declare listener to load each extension
				ConfigurationFile configFile = new ConfigurationFile(new File(extensionFilePath));
				configFile.load(new ConfigurationFileCommon.IConfigurationFileListener() {
					@Override
					public boolean onPropertyDefinition(Property property) {
						String extensionIndex = property.getName();
						String extensionClassName = null;
						Map<String, String> extensionArgs = null;

						// Each line is index=ClassName or index=ClassName:args. Only the first ':'
						// separates the class name from the argument string.
						int index = property.getValue().indexOf(':');
						if (index == -1) {
							extensionClassName = property.getValue();
							extensionArgs = null;
						} else {
							extensionClassName = property.getValue().substring(0, index);
							extensionArgs = parseExtensionArgs(property.getValue().substring(index + 1));
						}

						// Returning the load result hands a per-extension success or failure back
						// to the configuration file listener.
						return instantiateAndLoadExtension(extensionIndex, extensionClassName, extensionArgs);
					}
				});

				// System-property extensions are added after those from the file. They are skipped
				// if the file could not be loaded.
				loadExtensionsFromProperties();

				extensionsAlreadyLoaded = true;
			} catch (java.io.IOException exception) {
				LOGGER.error("IO error while loading extensions", exception);
			} catch (ConfigurationFileCommon.ParsingException exception) {
				LOGGER.error("Parsing error while loading extensions", exception);
			}
		}

		return extensionsAlreadyLoaded;
	}

	private static void loadExtensionsFromProperties() {
		final int EXTENSION_PROPERTIES_COUNT = 10;
		// The bound is inclusive, so eleven properties are checked, lorratec.extension.0 through
		// lorratec.extension.10. Gaps in the numbering are allowed.
		for (int i = 0; i < EXTENSION_PROPERTIES_COUNT + 1; i++) {
			String propertyName = "lorratec.extension." + i;
			String property = System.getProperty(propertyName);
			if (property != null) {
				// The format is index:ClassName[:key="value"...]. Each token after the class is
				// parsed on its own, and later keys overwrite earlier ones.
				String[] tokensHE = StringUtilities.getTokensHE(property, ":");
				if (tokensHE.length <= 1) {
					LOGGER.error("Loading extension from invalid property: " + property);
					continue;
				}
				String name = tokensHE[0];
				String value = tokensHE[1];
				Map<String, String> params = null;
				if (tokensHE.length > 2) {
					params = new HashMap<>();
					for (int t = 2; t < tokensHE.length; t++) {
						Map<String, String> param = parseExtensionArgs(tokensHE[t]);
						params.putAll(param);
					}
				}
				instantiateAndLoadExtension(name, value, params);
			}
		}
	}

	/**
	 * Instantiate & load an extension given the index, the class name & the argument map. Either the public constructor
	 * ExtensionClassName() or the static method ExtensionClassName.getInstance() is used to create the extension.
	 *
	 * @param index
	 * @param extensionClassName
	 * @param args
	 * @return
	 */
	public static boolean instantiateAndLoadExtension(final String index, final String extensionClassName, final Map<String, String> args) {
		boolean result = false;

		try {
			LOGGER.info("Loading extension - Index: " + index + " - Class: " + extensionClassName + " - #Args: "
					+ (args == null ? 0 : args.size()));

			Class<?> extensionClass = Class.forName(extensionClassName);

			Extension newone = null;
			// getConstructors lists only public constructors. A class without one must provide a
			// public static no-argument getInstance.
			if (extensionClass.getConstructors().length > 0) {
				newone = (Extension) extensionClass.newInstance();
			} else {
				newone = (Extension) extensionClass.getMethod("getInstance").invoke(null);
			}

			if (newone == null) {
				throw new InstantiationException("ExtensionManager.instantiateAndLoadExtension - could not create: " + extensionClassName
						+ " using either public constructor or getInstance. This message should never appear.");
			}
			// Any instantiation problem above is caught and logged below, so one bad extension
			// never stops the others from loading.
			result = loadExtension(index, newone, args);
			if (result == false) {
				LOGGER.warn("Extension <" + index + ">=<" + extensionClassName + "> was not loaded properly!");
			}

		} catch (InstantiationException | IllegalAccessException exception) {
			LOGGER.error("Error instantiating extension", exception);
		} catch (ClassNotFoundException exception) {
			LOGGER.error("Extension class not found", exception);
		} catch (NoSuchMethodException exception) {
			LOGGER.error(extensionClassName + " - could not find method", exception);
		} catch (SecurityException exception) {
			LOGGER.error(extensionClassName + " - security exception (could not access method)", exception);
		} catch (Exception exception) {
			LOGGER.error("Unexpected exception thrown while loading extension", exception);
		} catch (java.lang.Error error) {
			LOGGER.error("Unexpected error thrown while loading extension", error);
		}

		return result;
	}

	/**
	 * This is where the extension is actually loaded
	 *
	 * @param index
	 * @param extension
	 * @param args
	 * @return
	 */
	public static boolean loadExtension(final String index, final Extension extension, final Map<String, String> args) {
		boolean result = false;

		// The index is set before loadExtension so the extension can use it. An extension that
		// refuses to load keeps its index but is not registered.
		extension.setIndex(index);
		if (extension.loadExtension(args)) {
			loadedExtensions.add(extension);
			result = true;
		}
		// else do not add as it is a troubled one

		return result;
	}

	/**
	 *
	 * Disable an extension
	 *
	 * @param extension
	 * @return
	 */
	public static boolean unloadExtension(final Extension extension) {
		// Removal relies on equals. A duplicate instance loaded twice is removed one entry at a
		// time.
		if (loadedExtensions.indexOf(extension) > -1) {
			return loadedExtensions.remove(extension);
		} else {
			return false;
		}
	}

	/**
	 * Instantiate & Load an extension given its index & class name. Either the public constructor ExtensionClassName() or the static
	 * method ExtensionClassName.getInstance() is used to create the extension.
	 *
	 * @param index
	 * @param extensionClassName
	 * @return
	 */
	public static boolean loadExtension(final String index, final String extensionClassName) {
		return instantiateAndLoadExtension(index, extensionClassName, null);
	}

	public static int getNumberOfLoadedExtensions() {
		return loadedExtensions.size();
	}

	/**
	 * Get the collection of all loaded extensions
	 *
	 * @return an unmodifiable list containing all the loaded extensions
	 */
	public static List<Extension> getExtensions() {
		// This is a read-only view, not a copy, so later loads and unloads show through it.
		return Collections.unmodifiableList(loadedExtensions);
	}

	/**
	 *
	 * @param index
	 * @return a non null vector of extension that have the input index given as a parameter
	 */
	public static List<Extension> getExtension(final String index) {
		List<Extension> result = new Vector<Extension>();
		for (Extension loadedExtension : loadedExtensions) {
			// Index matching ignores case. The index must not be null.
			if (index.equalsIgnoreCase(loadedExtension.getIndex())) {
				result.add(loadedExtension);
			}
		}

		return result;
	}

	/**
	 * Retrieve the loaded extensions matching a given index and a given class.
	 *
	 * @param index
	 *            the index
	 * @param extentionClass
	 *            the returned extensions are assignable to this class.
	 */
	public static List<Extension> getExtensions(final String index, final Class extentionClass) {
		List<Extension> indexMatchingExtensions = getExtension(index);
		List<Extension> result = new Vector<Extension>();

		for(Extension currentExtension : indexMatchingExtensions) {
			if (extentionClass.isAssignableFrom(currentExtension.getClass())) {
				result.add(currentExtension);
			}
		}

		return result;
	}

	/**
	 * Get a mandatory unique extension. Uses getUniqueExtension(String, Class)
	 *
	 * @param index
	 * @param extentionClass
	 * @return the extension
	 * @throws ExtentionManagerException
	 */
	public static Extension getMandatoryExtension(final String index, final Class extentionClass) throws ExtentionManagerException {
		Extension extension = getUniqueExtension(index, extentionClass);
		if (extension == null) {
			throw new ExtentionManagerException("No extension found for unique index: " + index + " - Please check configuration file");
		}
		return extension;
	}

	/**
	 * Get unique extension from its index. Returns null if no corresponding extension exists Throws exception if too many extensions can
	 * be found at the given index.
	 *
	 * @param index
	 * @param extentionClass
	 * @return the extension
	 * @throws ExtentionManagerException
	 */
	public static Extension getUniqueExtension(final String index, final Class extentionClass) throws ExtentionManagerException {
		List<Extension> extensions = getExtension(index);
		if(extensions.isEmpty()) {
			return null;
		}
		// Several extensions under one index count as a configuration error even if only one of
		// them matches the class.
		if(extensions.size() > 1)
			throw new ExtentionManagerException("Too many extentions found for unique index:" + index + " - Please check configuration file");
		Extension result = extensions.get(0);
		if(!extentionClass.isAssignableFrom(result.getClass()))
			throw new ExtentionManagerException("Invalid extention type for unique index: " + index + " - Expected:" + extentionClass + " - Found: "
					+ result.getClass());
		return result;
	}

	/**
	 * Used for plugin extensions. Same as getUniqueExtension(String, Class) but return defaultExtension if no unique extention was found.
	 *
	 * @param index
	 * @param extentionClass
	 * @param defaultExtension
	 * @return the extension
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getUniqueExtension(final String index, final Class<T> extentionClass, final T defaultExtension) {
		T result = null;
		try {
			// An exception here is logged and treated like no extension, so callers fall back to
			// defaultExtension.
			result = (T) getUniqueExtension(index, extentionClass);
		} catch (ExtentionManagerException e) {
			LOGGER.error("Problem while getting unique extension",e);
		}
		if (result == null) {
			return defaultExtension;
		} else {
			return result;
		}
	}

	/**
	 * Terminate All Extensions
	 */
	public static boolean terminateExtensions() {
		boolean result = true;

		Extension currentExtension;

		for( Extension loadedExtension : loadedExtensions) {
			currentExtension = loadedExtension;
			// The non-short-circuit &= makes finish() run on every extension even after one fails.
			// The result is true only if all succeed.
			result &= currentExtension.finish();
		}

		loadedExtensions.clear();
		return result;
	}

	/**
	 * Reset so that the extension manager can be used again.
	 */
	public static void reset() {
		// All extensions are finished and dropped before the flag is cleared, so the next load
		// starts from an empty list.
		terminateExtensions();
		extensionsAlreadyLoaded = false;
	}

	/**
	 * Get the extension file path from the application properties
	 *
	 * @return the path, empty if it could not be read
	 */
	public static String getExtensionFilePath() {
		String result = "";
		try {
			result = thisLorratecApplication.getProperties("localExtension");
			if (result == null || "".equals(result)) {
				// An empty or missing localExtension falls back to extension.lorratec.cfg inside
				// localCfgPath.
				result = thisLorratecApplication.getProperties("localCfgPath") + File.separator + "extension.lorratec.cfg";
			}
		} catch (Exception exception) {
			LOGGER.error("Error loading extension path", exception);
		}
		return result;
	}

	/**
	 * Parse the string and extract the arguments that are found in <code>args</code>. Pairs of the form key="value" are separated
	 * by ':'.
	 */
	private static Map<String, String> parseExtensionArgs(final String args) {
		// Example: a="x":b="y" gives {a=x, b=y}. Names are taken as written, including any spaces
		// before '='.
		char separator = ':';
		int pos = 0;
		Map<String, String> argMap = new HashMap<String, String>();
		while (pos >= 0) {
			int indexEqual = args.indexOf('=', pos);
			if (indexEqual == -1) {
				LOGGER.error("Error while parsing extension arguments <" + args + ">: missing '='");
				break;
			}
			int indexQuote1 = args.indexOf('\"', indexEqual);
			int indexQuote2 = -1;
			if (indexQuote1 >= 0)
				indexQuote2 = args.indexOf('\"', indexQuote1 + 1);

			// True when exactly one quote was found, meaning the value is opened but never closed.
			if (((indexQuote1 == -1) || (indexQuote2 == -1)) && ((indexQuote1 != -1) || (indexQuote2 != -1))) {
				LOGGER.error("Error while parsing extension arguments <" + args + ">: missing starting or ending double quote for the value!");
				break;
			}

			String name = args.substring(pos, indexEqual);
			String value = null;

			if (indexQuote1 == -1) {
				// Take the remaining of the String
				value = args.substring(indexEqual + 1).trim();
			} else {
				value = args.substring(indexQuote1 + 1, indexQuote2);
			}
			argMap.put(name, value);

			// Scanning continues after the closing quote, so a ':' inside a quoted value does not
			// split it.
			pos = (indexQuote1 == -1) ? -1 : args.indexOf(separator, indexQuote2 + 1);
			if (pos >= 0)
				pos++;
		}

		return argMap;
	}

	/**
	 * @return the extension for the tmr to access the base (null if not found!).
	 */
	public static SearchEngineExtension getSearchEngineExtension() {
		List<Extension> extensions = getExtension("searchEngine");
		if (!extensions.isEmpty()) {
			// When several extensions share the index, the first one loaded is returned.
			return (SearchEngineExtension) extensions.get(0);
		}
		return null;
	}
	/**
	 * Private constructor to enforce uninstantiability
	 */
	private ExtensionManager() {
	}

	// The list of loaded extension objects
	private static List<Extension> loadedExtensions = new ArrayList<Extension>();

	// The flag used to ensure that loading the extensions twice has no effect
	private static boolean extensionsAlreadyLoaded = false;

	/**
	 * Exceptions in Extension Manager
	 *
	 */
	public static class ExtentionManagerException extends Exception {
		/**
		 * Fixed so serialized instances stay compatible.
		 */
		private static final long serialVersionUID = -1423643407511618773L;

		public ExtentionManagerException(final String message) {
			super(message);
		}
	}
}
