package com.lorratec.core.plugin;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * Loads the plugins: jar files in {@code <plugin directory>/<kind directory>} (the plugin directory
 * is the "lorratec.plugins.dir" system property, "plugins" by default). The main attribute
 * "Plugin-Class" of a jar's manifest names the class to create, which needs a public constructor
 * without argument. The plugins of a kind are loaded once.
 */
public final class PluginManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final String PLUGIN_DIRECTORY_PROPERTY = "lorratec.plugins.dir";

	private static final String DEFAULT_PLUGIN_DIRECTORY = "plugins";

	private static final String PLUGIN_CLASS_ATTRIBUTE = "Plugin-Class";

	/**
	 * EnumMap is not thread-safe. All access goes through the synchronized getPlugins, so load
	 * also runs under that lock.
	 */
	private static final Map<PluginType, List<Object>> PLUGINS = new EnumMap<>(PluginType.class);

	private PluginManager() {
	}

	/**
	 * @param type the kind of plugins
	 * @return the plugins of this kind (empty when there is none)
	 */
	public static synchronized List<?> getPlugins(final PluginType type) {
		// The result is cached per kind, including an empty list and skipped jars. Jars added
		// later are only seen after a restart.
		return PLUGINS.computeIfAbsent(type, PluginManager::load);
	}

	private static List<Object> load(final PluginType type) {
		final File directory = new File(System.getProperty(PLUGIN_DIRECTORY_PROPERTY, DEFAULT_PLUGIN_DIRECTORY),
				type.getDirectoryName());
		// listFiles returns null for a missing or unreadable directory. That case and an empty
		// directory both give an empty list.
		final File[] jars = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			return Collections.emptyList();
		}
		// Sorting by path makes the load order, and so the list order, follow the jar file names.
		Arrays.sort(jars);
		final List<Object> plugins = new ArrayList<>();
		for (final File jar : jars) {
			// The jar is closed after its manifest is read. The class loader opens it again by its
			// URL.
			try (JarFile jarFile = new JarFile(jar)) {
				final String className = jarFile.getManifest() == null ? null
						: jarFile.getManifest().getMainAttributes().getValue(PLUGIN_CLASS_ATTRIBUTE);
				if (className == null) {
					LOGGER.warn("Plugin {} has no {} in its manifest, ignored", jar, PLUGIN_CLASS_ATTRIBUTE);
					continue;
				}
				// The loader stays open: the plugin classes are used as long as the program runs.
				final URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
						PluginManager.class.getClassLoader());
				// Initialising the class runs its static initialisers here, while the lock is
				// held.
				plugins.add(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
				LOGGER.info("Plugin {} loaded from {}", className, jar);
			} catch (final IOException | ReflectiveOperationException | LinkageError e) {
				LOGGER.error("Cannot load the plugin {}", jar, e);
			}
		}
		return plugins;
	}
}
