package lorratec.generic.ui.utils;

import ch.qos.logback.classic.Level;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.util.thisLorratecApplicationCommon;

public final class LogLevelPersister {

   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   private static final LogLevelPersister INSTANCE = new LogLevelPersister();

   private LogLevelPersister() {
   }

   public static LogLevelPersister getInstance() {
      return INSTANCE;
   }

   /**
    * Method to persist the name of the logger and the log level selected by a user in a property file.
    * This method ensure that only one log level can be set for a given logger name.
    * @param loggerName Name of the logger. Cannot be null or blank
    * @param level New level for the logger. Cannot be null
    */
   public void persist(String loggerName, Level level) {
      if (StringUtils.isBlank(loggerName) || (level == null)) {
         throw new IllegalArgumentException("Parameters cannot be null or empty");
      }

      File propertiesFile = getPropertiesFile();

      try {
         // The file is created before reading so the later write has an existing target; read()
         // returns an empty set for an empty file.
         if (!propertiesFile.exists()) {
            propertiesFile.createNewFile();
         }

         // All existing entries are reloaded and rewritten, so setProperty replaces any previous
         // level for the same logger and leaves others intact.
         Properties properties = read();

         properties.setProperty(loggerName, level.toString());

         try (OutputStream output = new FileOutputStream(propertiesFile)) {
            properties.store(output, "This file contains custom log levels. Please do not modify !");
         }

      } catch (IOException e) {
         // IO failures are logged and swallowed, so callers never learn that the level was not
         // saved.
         LOGGER.error("Problem while trying to persist to the custom log level property file : " + getPropertiesFile(), e);
      }
   }

   /**
    * Remove the log level associated with the specified logger name.
    * @param loggerName Name of the logger. Cannot be null or blank
    */
   public void remove(String loggerName) {
      if (StringUtils.isBlank(loggerName)) {
         throw new IllegalArgumentException("Parameters cannot be null or empty");
      }

      File propertiesFile = getPropertiesFile();

      try {
         // When no file exists there is nothing to remove, and no file is created.
         if (propertiesFile.exists()) {
            Properties properties = read();

            properties.remove(loggerName);

            try (OutputStream output = new FileOutputStream(propertiesFile)) {
               properties.store(output, "This file contains custom log levels. Please do not modify !");
            }
         }

      } catch (IOException e) {
         LOGGER.error("Problem while trying to persist to the custom log level property file : " + getPropertiesFile(), e);
      }
   }

   /**
    * Method used to read user custom log levels from property file.
    * @return Properties object representing the properties file (Empty Properties object if no property file exists).
    */
   public Properties read() {
      Properties properties = new Properties();
      File propertiesFile = getPropertiesFile();

      try {
         // An empty file is skipped, so a file just made by persist yields an empty Properties
         // object.
         if (propertiesFile.exists() && (propertiesFile.length() > 0)) {

            try (InputStream input = new FileInputStream(propertiesFile)) {
               properties.load(input);
            }
         }

      } catch (IOException e) {
         // On a read error the properties loaded so far, possibly none, are still returned.
         LOGGER.error("Problem while trying to read the custom log level property file : " + getPropertiesFile(), e);
      }

      return properties;
   }

   /**
    * Method used to reset the property file to default state by deleting it.
    * @throws IOException if the file cannot be deleted
    */
   public void reset() throws IOException {
      if (getPropertiesFile().exists()) {
         FileUtils.forceDelete(getPropertiesFile());
      }
   }

   /**
    * Method used to determine if the specified logger name is associated with a custom log level.
    * @param loggerName Name of the logger. Cannot be null or blank.
    * @return True if this logger name has a custom log level. False otherwise.
    */
   public boolean isCustomLogLevels(String loggerName) {
      if (StringUtils.isBlank(loggerName)) {
         throw new IllegalArgumentException("Parameters cannot be null or empty");
      }

      // The existence check short-circuits, so no file read happens when the file is absent.
      return getPropertiesFile().exists() && read().containsKey(loggerName);
   }

   private File getPropertiesFile() {
      // The file sits under the "localCfgPath" application property, joined with a backslash
      // separator.
      return new File(thisLorratecApplicationCommon.getProperties("localCfgPath") + "\\" + "logger.lorratec.cfg");
   }
}
