package com.lorratec.log.dynamic;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * This class allows to manage the dynamic logger to change the logs level of a specific client.
 * It use a special configuration file ({@code dynamic-log.xml} to define the log level for clients.<br>
 * The clients which level need to be changed use the {@link #changeClientLogLevel(String, Level)} method
 * <p>
 * === logback configuration ===<br>
 * Here is the content of the {@code logback.xml} needed for that feature<br>
 * *********************************************************************************<br>
 * *&lt;!-- If set to true, the file dynamic-log.xml will be monitored for changes --&gt;<br>
 * *&lt;configuration scan="true" scanPeriod="30 seconds" debug="true"&gt;<em>(or more frequently)</em><br>
 * *&lt;!-- Define here your appenders. For some of them, filters needs to be defined. --&gt;<br>
 * ........<br>
 * *&lt;!-- include/define the configuration for the dynamic logger --&gt;<br>
 * *&lt;include file="dynamic-log.xml" optional="false"/&gt;<br>
 * *&lt;root level="ERROR"&gt;<em> (Change error with which log level you want by default)</em><br>
 * *&lt;appender-ref ref="FILE"/&gt;(maybe another)<br>
 * **&lt;!-- Use the filter that you need in the appenders using the properties defined in the dynamic-log.xml --&gt;<br>
 * **&lt;appender-ref ref="ACCESS_FILE"/&gt;(when you need to filter access.log)<br>
 * **&lt;appender-ref ref="CONNEX_FILE"/&gt;(when you need to filter connex.log)<br>
 * *&lt;/root&gt;<br>
 * *&lt;/configuration&gt;<br>
 * *********************************************************************************<br>
 * <p>
 * === logback FILE appender ===<br>
 * Here is an example of {@code FILE} appender.<br>
 * *********************************************************************************<br>
 * *&lt;!-- FILE appender --&gt;<br>
 * *&lt;appender name="FILE" class="ch.qos.logback.core.FileAppender"&gt;<br>
 * *&lt;file&gt;{spr.relativeUrlPath}/audit.log&lt;/file&gt;<br>
 * *&lt;encoder&gt;<br>
 * *&lt;pattern&gt;%date{yyyy-MM-dd} %-5level [%thread] %logger - %m%n&lt;/pattern&gt;<br>
 * *&lt;/encoder&gt;<br>
 * *&lt;/appender&gt;<br>
 * *********************************************************************************<br>
 * This file appender should work but in that case all logs will be stored in audit.log
 * You can use filters to only store with a specific log level for the clients configured
 * in dynamic-log.xml.
 * <p>
 * === Filters ===<br>
 * The following filter needs to be added to the appenders to bind the dynamic configuration
 * with this specific appender.<br>
 * You can have multiple filters in the same appender.<br>
 * *********************************************************************************<br>
 * *&lt;filter class="com.lorratec.log.dynamic.DynamicSiftingFilter"&gt;<br>
 * **&lt;Key&gt;logLevel_ERROR&lt;/Key&gt;<br>
 * **&lt;propertyName&gt;ERROR&lt;/value&gt;<br>
 * **&lt;logLevel&gt;ERROR&lt;/logLevel&gt;<br>
 * **&lt;Key&gt;clientName&lt;/Key&gt;<br>
 * **&lt;value&gt;[client]&lt;/value&gt;<br>
 * *&lt;/filter&gt;<br>
 * <em>You need to keep one &lt;Key&gt;, &lt;propertyName&gt; and &lt;logLevel&gt; only or it will not work as expected</em><br>
 * <p>
 * <B>filterAllLogMessage</b> parameter is used by the:<br>
 * <ins>accessLogFile filter</ins> in order to filter all access.log lines (log.client because it is easily tract)<br>
 * <ins>connexLogFile filter</ins> in order to filter all connex.log lines (log.port because it is easily tract)<br>
 * <p>
 * ===ELEMENTS=====<br>
 * <em>Key</em> : type of element to track ({@code log.port} or {@code log.client}).<em>(ALWAYS MANDATORY)</em><br>
 * <em>propertyName</em> : element to track depending on Key : PortId if {@code Key=log.port} or ClientId if {@code Key=log.client}<em>(ALWAYS MANDATORY)</em><br>
 * <em>value</em> : textual content of log line which need to be tracked (not case-sensitive if <b>filterAllLogMessage=false</b>)<em>(if <b>filterAllLogMessage=false</b>)</em><br>
 * <em>logLevel</em> : minimum level loglevel which allow the log line to be stored<em>(if <b>filterAllLogMessage=false</b>)</em><br>
 */
public final class DynamicLoggerManagement {
	/**
	 * Each dynamic level is stored under a key built from a type (client or port) and a level; for
	 * every type only ERROR, WARN, DEBUG and TRACE are kept, and an id with no entry counts as
	 * INFO.
	 */
	public static final String CLIENT = "client";
	public static final String PORT = "port";

	private static final String DYN_LOG_FILE_NAME = "dynamic-log.xml";

	/**
	 * Last content read or written; the level lookups read only this map and never the file.
	 */
	private static Map<String, PortClientLogLevels> cachedFileContent = new HashMap<>();

	private DynamicLoggerManagement() {
		// Util class constructor
	}

	/**
	 * Look for the config file among the watched logback configuration files.
	 *
	 * @return the file or null when not found.
	 */
	private static File getDynLogConfigFileName() {
		final Context context = (Context) LoggerFactory.getILoggerFactory();
		// The file is found among the logback watch list, so it is found only if logback loaded it
		// through an include.
		List<File> files = ConfigurationWatchListUtil.getConfigurationWatchList(context).getCopyOfFileWatchList();
		return files.stream().filter(file -> DYN_LOG_FILE_NAME.equals(file.getName())).findFirst().orElse(null);
	}

	/**
	 * Read content of log configuration file and store each line's content in a map.
	 * After reading is finished, the missing log levels are added with an empty list.
	 *
	 * @param logFile The configuration file.
	 * @return All Log levels and associated list of clients extracted from the configuration file.
	 */
	private static Map<String, PortClientLogLevels> readConfigFileContent(final File logFile) {
		Map<String, PortClientLogLevels> fileContent = new HashMap<>();
		if (logFile == null) {
			return fileContent;
		}

		try (final Scanner scanner = new Scanner(logFile)) {
			PortClientLogLevels item;
			String line;
			while (scanner.hasNext()) {
				line = scanner.nextLine();
				// Only lines holding a property element are parsed, matched without regard to
				// case; a line that cannot be parsed is skipped so the rest of the file still
				// loads.
				if (line.toLowerCase().contains("<property")) {
					try {
						item = PortClientLogLevels.initFromXmlLine(line);
						fileContent.put(item.getKey(), item);
					} catch (final IllegalArgumentException e) {
						com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
								.warn("Reading dynamic log file: skipping line impossible to parse [{}]: {}",
										line,
										e.toString());
					}
				}
			}
		} catch (final IOException e) {
			com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
					.warn("Impossible to read dynamic log file ==> resetting log levels", e);
		}

		String key;
		// Padding every type and level pair (2 x 4 = 8 keys) means the file written back always
		// has all eight properties.
		for (PortClientLogLevels.TYPE type : new PortClientLogLevels.TYPE[] {PortClientLogLevels.TYPE.CLIENT,
				PortClientLogLevels.TYPE.PORT}) {
			for (Level level : new Level[] {Level.ERROR, Level.WARN, Level.DEBUG, Level.TRACE}) {
				key = PortClientLogLevels.createKey(type, level);
				if (!fileContent.containsKey(key)) {
					fileContent.put(key, new PortClientLogLevels(type, level));
				}
			}
		}
		// Reading the file also refreshes the cache, so init() alone is enough to prime the
		// lookups.
		cachedFileContent = fileContent;
		return fileContent;
	}

	/**
	 * Overwrite existing configuration file with new content.
	 * New content is created in a new file with same name and extension .new.
	 * Once written, the new file replaces the main file.
	 *
	 * @param logFile Main config file
	 * @param fileContent all log levels with list of clients or ports for each one of them.
	 * @throws IOException When stream impossible to read or main file doesn't exist.
	 */
	private static void writeConfigFile(final File logFile, final Map<String, PortClientLogLevels> fileContent) throws IOException {
		if (logFile == null) {
			throw new IOException("Dynamic log file not found");
		}
		// The content goes to a .new file first and is moved over the original only afterwards, so
		// the live file is never half written.
		final File newLogFile = new File(logFile.getParent(), logFile.getName() + ".new");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(newLogFile))) {
			writer.write(
					"<!-- THIS FILE IS AUTOMATICALLY GENERATED AND MODIFIED. DON'T CHANGE IT MANUALLY !!  -->");
			writer.newLine();
			writer.write("<included>");
			writer.newLine();
			writer.newLine();
			Level level;

			for (PortClientLogLevels.TYPE type : new PortClientLogLevels.TYPE[] {PortClientLogLevels.TYPE.CLIENT,
					PortClientLogLevels.TYPE.PORT}) {
				for (Level loopLevel : new Level[] {Level.ERROR, Level.WARN, Level.DEBUG,
						Level.TRACE}) {
					level = loopLevel;
					writeLine(writer, type, level, fileContent);
				}
			}

			writer.newLine();
			writer.write("</included>");
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (final IOException e) {
			com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
					.error("Impossible to write dynamic log file ==> imposible to set log levels", e);
			throw e;
		}
		// The move is outside the try and is only reached when the write succeeded;
		// move errors reach the caller as IOException.
		Files.move(newLogFile.toPath(), Paths.get(logFile.getParent(), logFile.getName()), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Write a new line of the configuration file.
	 *
	 * @param writer The {@link BufferedWriter} used to write in the config file
	 * @param type Type of log level. can be Port of client.
	 * @param logLevel Log Level of which line is written.
	 * @param fileContent All existing log levels.
	 * @throws IOException When stream impossible to read or main file doesn't exist.
	 */
	private static void writeLine(final BufferedWriter writer, final PortClientLogLevels.TYPE type, final Level logLevel,
			final Map<String, PortClientLogLevels> fileContent)
			throws IOException {
		PortClientLogLevels item;
		item = fileContent.get(PortClientLogLevels.createKey(type, logLevel));

		if (item == null) {
			item = new PortClientLogLevels(type, logLevel);
		}

		writer.write("\t<!-- comma separated list of " + type.toString().toLowerCase() + "s with log level = " + logLevel
				+ ". Don't set an empty list !! Use value = \"/\" instead -->");
		writer.newLine();
		// The property name is type + "_" + level, for example CLIENT_DEBUG, which the logback
		// filters refer to.
		writer.write("\t<property name=\"" + type + "_" + logLevel + "\" value=\"" + item.getSerializedValues() + "\"/>");
		writer.newLine();
		writer.newLine();
	}

	/**
	 * Reload the logback configuration in order to take new settings into account.
	 */
	private static void reloadLogbackConfiguration() {
		final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		List<File> files = ConfigurationWatchListUtil.getConfigurationWatchList(loggerContext).getCopyOfFileWatchList();

		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(loggerContext);
			// The context is reset before configuring so old appenders and filters do not stay
			// alongside the reloaded ones.
			loggerContext.reset();
			// The first watched file is taken as the main logback configuration; the included
			// dynamic file is read again through it.
			configurator.doConfigure(files.get(0));
		} catch (JoranException e) {
			com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
					.warn("Impossible to reload Logback configuration ==> impossible to change log levels", e);
		}
	}

	/**
	 * Updates the configuration log file in order to set panel custom log level for
	 * the lorratec client id with the log level defined
	 *
	 * @param theClientId the id of the client which log level must be changed
	 * @param newLevel the new log level to apply
	 */
	public static void changeClientLogLevel(final String theClientId, final Level newLevel) {
		changeLogLevel(PortClientLogLevels.TYPE.CLIENT, theClientId, newLevel);
	}

	/**
	 * Change panel custom log level of the port with the provided id.
	 *
	 * @param portId the id of the port.
	 * @param newLevel the new log level to apply
	 */
	public static void changePortLogLevel(final String portId, final Level newLevel) {
		changeLogLevel(PortClientLogLevels.TYPE.PORT, portId, newLevel);
	}

	private static void changeLogLevel(final PortClientLogLevels.TYPE type, final String id, final Level newLevel) {
		// A null level is ignored, so no id is ever removed without being given a new level.
		if (newLevel == null)
			return;
		try {
			Map<String, PortClientLogLevels> fileContent;
			final File logFile = getDynLogConfigFileName();
			fileContent = readConfigFileContent(logFile);
			changeLogLevelContent(type, id, newLevel, fileContent);
			// When the file is not found, logFile is null and writing fails, so the reload still
			// runs but nothing is saved.
			writeConfigFile(logFile, fileContent);
			cachedFileContent = fileContent;
		} catch (final IOException e) {
			com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
					.warn("Impossible to write dynamic log file ==> impossible to change log level", e);
		}
		// The reload runs even when writing failed, applying whatever the file holds at that
		// point.
		reloadLogbackConfiguration();
	}

	public static void init() {
		try {
			final File logFile = getDynLogConfigFileName();
			readConfigFileContent(logFile);
		} catch (Exception e) {
			com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger()
					.warn("Impossible to each dynamic log file ==> impossible to get the log levels", e);
		}
	}

	private static void changeLogLevelContent(final PortClientLogLevels.TYPE type, final String id,
			final Level newLevel,
			final Map<String, PortClientLogLevels> fileContent) {
		// The id is first removed from every level of its type, so it ends up in at most one list.
		for (PortClientLogLevels item : fileContent.values()) {
			if (type == item.getType()) {
				item.removeValue(id);
			}
		}

		for (PortClientLogLevels item : fileContent.values()) {
			if (type == item.getType()) {
				// Asking for INFO matches no entry, so the id is only removed, which sets it back
				// to the INFO default.
				if (newLevel == item.getLevel()) {
					item.addValue(id);
				}
			}
		}
	}

	/**
	 * The levels are checked from ERROR to TRACE and a later match wins; if an id sits in two
	 * lists, for example ERROR and DEBUG, DEBUG is returned.
	 */
	public static Level getLogLevelOfPort(String portId) {
		Level result = Level.INFO;
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.PORT, Level.ERROR, portId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.PORT, Level.WARN, portId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.PORT, Level.DEBUG, portId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.PORT, Level.TRACE, portId);

		return result;

	}

	public static Level getLogLevelOfClient(String clientId) {
		Level result = Level.INFO;
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.CLIENT, Level.ERROR, clientId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.CLIENT, Level.WARN, clientId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.CLIENT, Level.DEBUG, clientId);
		result = updateLogLevelOfPortOrClient(result, PortClientLogLevels.TYPE.CLIENT, Level.TRACE, clientId);
		return result;

	}

	/**
	 * Method called by getLogLevelOfClient and getLogLevelOfPort in order to return the Log level of Client or Port <br>
	 * Define the proper custom log level of client or port (if defined into the dynamic-log.xml)
	 *
	 * @param result current log level of client or port
	 * @param type client or port
	 * @param level log level
	 * @param id client or port id
	 * @return current log level or current client or port modified if proper custom client level has been set
	 */
	private static Level updateLogLevelOfPortOrClient(Level result,
			final PortClientLogLevels.TYPE type,
			final Level level,
			String id) {
		PortClientLogLevels items = cachedFileContent.get(PortClientLogLevels.createKey(type, level));
		if (items != null) {
			// Ids are compared with exact, case-sensitive equality against the cached list.
			if (items.getValues().contains(id)) {
				result = level;
			}
		}
		return result;

	}
}
