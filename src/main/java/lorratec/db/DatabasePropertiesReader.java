/*
 * Loads the database connection and storage settings from a configuration directory and builds the
 * database backup command from them. read() takes the directory from the localSQLConfigPath
 * application property, falling back to localCfgPath, and requires both database.dat and
 * database.properties there. The cyphered file supplies the user and password; the properties file
 * supplies driver, url, database name, storage settings and the backup command template. The
 * getters and getDatabaseBackupCommand() rely on the state read() fills in, and the static
 * configFile keeps the cyphered file of the latest load for all instances.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.CypheredFile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.LorratecDBException;
import lorratec.util.TestConfigurationFilePatcher;
import lorratec.util.properties.PropertiesObjects;

public class DatabasePropertiesReader implements DatabasePropertiesReaderInterface
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger SQL_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_SQL);
    private static final Logger LOGGER_DB = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

    private String configPath;
    private DatabaseConnectionProperties connectionInfo;
    private DatabaseStorageProperties storageInfo;
    /**
     * Static, so every instance shares it. It is set at the start of each load, before any
     * reading, so getConfigFile() returns the path even when that load then fails. It is null
     * until a load starts.
     */
    private static File configFile;
    /**
     * read() does not reset this, so a template from an earlier read stays if a later properties
     * file lacks DbBackupCommand.
     */
    private String dbBackupCommandTemplate;

    /**
     * Get connection info.
     * 
     * @return connection info
     */
    @Override
    public DatabaseConnectionProperties getConnectionInfo()
    {
        return connectionInfo;
    }

    /**
     * Get storage info.
     * 
     * @return storage info
     */
    DatabaseStorageProperties getStorageInfo()
    {
        return storageInfo;
    }

    /**
     * Get database config path.
     * 
     * @return config path
     */
    @Override
    public String getConfigPath()
    {
        return configPath;
    }

    /**
     * @param tempBackupPath a non-null value if a temporary backup file must be used instead of the normal one
     * @return
     *    a properly initialized dbBackupCommand or null if none
     */
    @Override
    public String getDatabaseBackupCommand(String tempBackupPath)
    {
        // Returns null, with a warning, in three cases: no template, an executable that does not
        // exist, or a template FileTemplate cannot expand.
        if (StringUtils.isEmpty(dbBackupCommandTemplate))
        {
            LOGGER.warn("'DbBackupCommand' property is not defined ==> impossible to use the backup mechanism 4.90+");
            return null;
        }

        if (LOGGER_DB.isTraceEnabled())
        {
            LOGGER_DB.trace("getDbBackupCommand: template = [{}]", dbBackupCommandTemplate);
        }
        
        // first check if the exe is accessible
        String[] splitted = dbBackupCommandTemplate.split(" ");
        // The first space-separated token is taken as the executable, and only {$toolsPath$} is
        // replaced there before the existence check. For example, with localToolPath set to
        // /opt/tools, {$toolsPath$}/dump becomes /opt/tools/dump. The whole template is expanded
        // further down.
        if (splitted.length > 0)
        {
            if (splitted[0].contains("{$toolsPath$}"))
            {
                splitted[0] = splitted[0].replace("{$toolsPath$}", thisLorratecApplication.getProperties("localToolPath"));
            }
            
            File f = new File(splitted[0]);
            if (!f.exists())
            {
                LOGGER.warn("'DbBackupCommand' property is defined but the exe {} is not present on the server ==> impossible to use the backup mechanism 4.90+", splitted[0]);
                return null;
            }
        }
        
        // These are the values handed to the template. They need read() to have run, since
        // connectionInfo and storageInfo are created there. A non-null tempBackupPath replaces the
        // configured backup path.
        PropertiesObjects context = new PropertiesObjects();
        context.put("user", connectionInfo.getUser());
        context.put("password", connectionInfo.getPassword());
        context.put("dbbackup", tempBackupPath != null ? tempBackupPath : storageInfo.getBackupPath());
        context.put("databasename", connectionInfo.getDatabaseName());
        context.put("toolsPath", thisLorratecApplication.getProperties("localToolPath"));

        String command;
        try
        {
            command = new FileTemplate(context).generateFromString(dbBackupCommandTemplate);
        }
        catch (FileTemplateException e)
        {
            LOGGER.warn("'DbBackupCommand' property is badly defined ==> impossible to use the backup mechanism 4.90+ : " + e);
            return null;
        }

        if (LOGGER_DB.isTraceEnabled())
        {
            // the password is masked in the logged command
            LOGGER_DB.trace("getDbBackupCommand: resulting command = [{}]", StringUtils.replace(command, connectionInfo.getPassword(), "****"));
        }

        return command;
    }

    /**
     * read the database information
     * @throws LorratecDBException 
     */
    @Override
    public void read() throws LorratecDBException
    {
        // Fresh objects on every call, so connection and storage values from an earlier read do
        // not carry over.
        connectionInfo = new DatabaseConnectionProperties();
        storageInfo = new DatabaseStorageProperties();

        configPath = thisLorratecApplication.getProperties("localSQLConfigPath");
        if (configPath == null || configPath.isEmpty()) // fall back on the local config path
        {
            configPath = thisLorratecApplication.getProperties("localCfgPath");
        }

        // Both files must exist; otherwise nothing is loaded and a LorratecDBException names the
        // directory that was searched.
        File cryptedFile = new File(configPath + "/database.dat");
        File propsFile = new File(configPath + "/database.properties");

        if (!cryptedFile.exists() || !propsFile.exists())
        {
            throw new LorratecDBException("Could not find database properties/configuration file under <" + configPath + ">!");
        }

        loadDatabasePropertiesNew(propsFile, cryptedFile);
    }

    private void loadDatabasePropertiesNew(File propsFile, File cryptedFile) throws LorratecDBException
    {
        configFile = cryptedFile;

        // read crypted file
        try
        {
            CypheredFile reader = new CypheredFile("LorratecSQL_crypted_config_file");
            reader.readCyphered(cryptedFile.getAbsolutePath());

            // Lines are matched by prefix, so a line starting with "username" also sets the user.
            // The value is everything after the first '=', trimmed, so "user = admin" gives
            // "admin". A later matching line overwrites an earlier one.
            for (int i = 0; i < reader.nbLines(); i++)
            {
                String line = reader.getNextLine();
                if (line.startsWith("user"))
                {
                    connectionInfo.setUser(line.substring(line.indexOf("=") + 1).trim());
                }
                else if (line.startsWith("password"))
                {
                    connectionInfo.setPassword(line.substring(line.indexOf("=") + 1).trim());
                }
            }

            /* make sure we got the user and password */
            if (connectionInfo.getUser() == null)
            {
                // Thrown inside the try so that the outer catch wraps it into a LorratecDBException
                // together with the file path.
                throw new RuntimeException("Missing 'user' property!");
            }

            if (connectionInfo.getPassword() == null)
            {
                throw new RuntimeException("Missing 'password' property!");
            }

        }
        catch (Exception e)
        {
            // Any failure here, including the missing-credential checks, becomes a
            // LorratecDBException whose message carries the file path and the original exception
            // text.
            throw new LorratecDBException("Error while reading crypted database config file from <" + cryptedFile.getAbsolutePath() + ">: " + e.toString());
        }

        // read properties file. test connection parameters, if any, override the credentials read from the crypted file
        try
        {
            // The patcher is keyed on the test.database.url property;
            // getDatabaseConnectionParameters() returns null when there is nothing to patch.
            final TestConfigurationFilePatcher testConfigurationFilePatcher = new TestConfigurationFilePatcher("test.database.url");

            TestConfigurationFilePatcher.ConnectionParameters connectionParameters = testConfigurationFilePatcher.getDatabaseConnectionParameters();
            if (connectionParameters != null)
            {
                SQL_LOGGER.info("Patching test credential properties for DB connexion property [test.database.url]");

                connectionInfo.setUser(connectionParameters.getUsername());
                connectionInfo.setPassword(connectionParameters.getPassword());
            }

            // The listener is wrapped by the patcher before ConfigurationFile.load() receives it.
            new ConfigurationFile(propsFile).load(testConfigurationFilePatcher.wrap(new ConfigurationFileCommon.IConfigurationFileListener()
            {
                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                {
                    String name = prop.getName();
                    String value = prop.getValue();

                    // Names are compared ignoring case and unknown names are ignored.
                    // OptimizeSleepPeriod and DBStorageWarningThreshold go through Long.parseLong,
                    // which throws NumberFormatException for non-numeric values.
                    if ("driver".equalsIgnoreCase(name))
                    {
                        connectionInfo.setDriver(value);
                    }
                    else if ("url".equalsIgnoreCase(name))
                    {
                        connectionInfo.setUrl(value);
                    }
                    else if ("databaseName".equalsIgnoreCase(name))
                    {
                        connectionInfo.setDatabaseName(value);
                    }
                    else if ("OptimizeSleepPeriod".equalsIgnoreCase(name))
                    {
                        storageInfo.setOptimizeSleepPeriod(Long.parseLong(value));
                    }
                    else if ("DBStorageWarningThreshold".equalsIgnoreCase(name))
                    {
                        storageInfo.setStorageWarningThreshold(Long.parseLong(value));
                    }
                    else if ("DBStorageWarningEmailAddress".equalsIgnoreCase(name))
                    {
                        storageInfo.setStorageWarningEmail(value);
                    }
                    else if ("DBbackup".equalsIgnoreCase(name))
                    {
                        storageInfo.setBackupPath(value);
                    }
                    else if ("DBadminPath".equalsIgnoreCase(name))
                    {
                        storageInfo.setAdminPath(value);
                    }
                    else if ("DBstoragePath".equalsIgnoreCase(name))
                    {
                        storageInfo.addStoragePath(value);
                    }
                    else if ("DBthumbPath".equalsIgnoreCase(name))
                    {
                        storageInfo.addThumbPath(value);
                    }
                    else if ("DeleteThumbsOnDelete_url".equalsIgnoreCase(name))
                    {
                        storageInfo.addDeleteThumbsOnDeleteUrl(value);
                    }
                    else if ("DbBackupCommand".equalsIgnoreCase(name))
                    {
                        dbBackupCommandTemplate = value;
                    }

                    return true;
                }
            }));

            /* make sure we got all the information we need */
            if (connectionInfo.getDriver() == null)
            {
                // Only driver, url and databaseName are required; every storage setting and the
                // backup template may be absent.
                throw new RuntimeException("Missing 'driver' property!");
            }

            if (connectionInfo.getUrl() == null)
            {
                throw new RuntimeException("Missing 'url' property!");
            }

            if (connectionInfo.getDatabaseName() == null)
            {
                throw new RuntimeException("Missing 'databaseName' property!");
            }

        }
        catch (Exception e)
        {
            // The missing-property checks and any exception raised while loading surface as one
            // LorratecDBException naming the properties file.
            throw new LorratecDBException("Error while reading database properties file from <" + propsFile.getAbsolutePath() + ">: " + e.toString());
        }
    }

    /**
     * Returns the cyphered file of the most recent load by any instance, or null if no load has
     * started.
     */
    public static File getConfigFile()
    {
        return configFile;
    }
}
