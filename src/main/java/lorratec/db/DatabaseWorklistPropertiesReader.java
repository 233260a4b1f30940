/*
 * Loads the worklist database's connection settings and storage paths from a ciphered file and a
 * plain properties file in one configuration directory, and builds a backup command from a
 * template. read must run first: it picks the directory, checks that both files exist, and fills
 * connectionInfo, worklistStorageInfo and the command template, which the getters and
 * getDatabaseBackupCommand then expose. User and password come from the ciphered file and may then
 * be replaced by test connection parameters. The other keys come from the plain file through a
 * listener. getDatabaseBackupCommand returns null instead of throwing when the template is
 * missing, its executable is absent, or expansion fails.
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

/**
 * Reads and holds database config properties for worklist database.
 */
public class DatabaseWorklistPropertiesReader implements
        DatabasePropertiesReaderInterface
{
    private static final Logger   WORKLIST_LOGGER = LoggerFactory
                                                          .getInstance()
                                                          .getLogger(
                                                                  LoggerCategory.TM_WORKLIST);
    private static final Logger   LOGGER_DB       = LoggerFactory
                                                          .getInstance()
                                                          .getLogger(
                                                                  LoggerCategory.PERF_DATABASE);

    /**
     * Template string to generate DB backup command
     */
    private String                dbBackupCommandTemplate;

    /**
     * Holder for worklist storage info.
     */
    public static class WorklistStorageInfo
    {
        private BackupPaths dbBackupPath;
        private String worklistsBackupPath;
        /**
         * Null when the directory could not be created.
         */
        private File erroneousWorklistsPath;

        /**
         * Constructor
         */
        WorklistStorageInfo()
        {
            super();
        }

        void setDbBackupPath(String dbBackupPath)
        {
            try
            {
                // A parse error is only logged, which leaves dbBackupPath null without stopping
                // the load.
                this.dbBackupPath = DBmaintenance.setBackupPaths(dbBackupPath);
            } catch (LorratecDBException e)
            {
                WORKLIST_LOGGER.error("WorklistStorageInfo.setDbBackupPath(" + dbBackupPath + ")", e);
            }
        }

        void setWorklistsBackupPath(String worklistsBackupPath)
        {
            this.worklistsBackupPath = worklistsBackupPath;
        }

        void setErroneousWorklistsPath(String erroneousWorklistsPathString)
        {
            this.erroneousWorklistsPath = new File(erroneousWorklistsPathString);
            if (!erroneousWorklistsPath.exists())
            {
                if (!erroneousWorklistsPath.mkdirs())
                {
                    // When mkdirs fails the field is reset to null, so getErroneousWorklistsPath
                    // returns null rather than a path that does not exist.
                    erroneousWorklistsPath = null;
                    WORKLIST_LOGGER
                            .error("Impossible to create \"erroneousWorklistPath\" at ["
                                    + erroneousWorklistsPathString + "]");
                }
            }
        }

        public BackupPaths getDbBackupPath()
        {
            return dbBackupPath;
        }

        public String getWorklistsBackupPath()
        {
            return worklistsBackupPath;
        }

        public File getErroneousWorklistsPath()
        {
            return erroneousWorklistsPath;
        }
    }

    /**
     * Created once and filled in place by the properties listener. read does not replace it, so
     * values from an earlier read stay unless the same keys are read again.
     */
    private WorklistStorageInfo     worklistStorageInfo = new WorklistStorageInfo();
    private String                  configPath;
    private DatabaseConnectionProperties connectionInfo;

    /**
     * Constructor
     */
    DatabaseWorklistPropertiesReader()
    {
        super();
    }

    // =================================================================================
    /**
     * @return the connectionInfo
     */
    @Override
    public DatabaseConnectionProperties getConnectionInfo()
    {
        return connectionInfo;
    }

    /**
     * @return the configPath
     */
    @Override
    public String getConfigPath()
    {
        return configPath;
    }


    @Override
    public String getDatabaseBackupCommand(String tempBackupPath)
    {

        // Before read the template is null, so the method returns here. A null or empty template,
        // such as when the file has no DbBackupCommand key, gives a null command.
        if (StringUtils.isEmpty(dbBackupCommandTemplate))
        {
            WORKLIST_LOGGER.warn("'DbBackupCommand' property is not defined ==> impossible to use the backup mechanism 4.90+");
            return null;
        }

        if(LOGGER_DB.isTraceEnabled())
        {
            LOGGER_DB.trace("getDbBackupCommand-Wkl: template = [{}]", dbBackupCommandTemplate);
        }

        // The first space-separated token is taken as the executable to check for existence.
        String[] splitted = dbBackupCommandTemplate.split(" ");
        // A template made only of spaces splits into an empty array, so the existence check is
        // skipped and the template goes straight to expansion.
        if(splitted.length > 0)
        {
            if(splitted[0].contains("{$toolsPath$}"))
            {
                // The placeholder is resolved here only on the token used for the file check. The
                // template itself still carries it and is expanded through the context below.
                splitted[0] = splitted[0].replace("{$toolsPath$}", thisLorratecApplication.getProperties("localToolPath"));
            }

            File f = new File(splitted[0]);
            if(!f.exists())
            {
                WORKLIST_LOGGER.warn("'DbBackupCommand' property is defined but the exe {} is not present on the server ==> impossible to use the backup mechanism 4.90+", splitted[0]);
                return null;
            }
        }

        PropertiesObjects context = new PropertiesObjects();
        context.put("user", connectionInfo.getUser());
        context.put("password", connectionInfo.getPassword());
        // An explicit temporary path takes priority. Otherwise the BackupPaths parsed from the
        // DBbackup key is used, which is null if that key was missing or failed to parse.
        context.put("dbbackup", tempBackupPath != null ? tempBackupPath : worklistStorageInfo.getDbBackupPath());
        context.put("databasename", connectionInfo.getDatabaseName());
        // toolsPath is also supplied to the template, so the same placeholder expands in the full
        // command.
        context.put("toolsPath", thisLorratecApplication.getProperties("localToolPath"));

        String command;
        try
        {
            // Expansion uses the context built above. A FileTemplateException turns into a null
            // result instead of propagating.
            command = new FileTemplate(context).generateFromString(dbBackupCommandTemplate);
        }
        catch (FileTemplateException e)
        {
            WORKLIST_LOGGER.warn("'DbBackupCommand' property is badly defined ==> impossible to use the backup mechanism 4.90+ : " + e);
            return null;
        }

        if (LOGGER_DB.isTraceEnabled())
        {
            // the password is masked in the logged command
            LOGGER_DB.trace("getDbBackupCommand-Wkl: resulting command = [{}]",
                    StringUtils.replace(command, connectionInfo.getPassword(), "*****"));
        }

        return command;
    }

    /**
     * @return the worklistStorageInfo
     */
    WorklistStorageInfo getWorklistStorageInfo()
    {
        return worklistStorageInfo;
    }

    /*
     * (non-Javadoc)
     *
     * @see lorratec.db.DatabasePropertiesReaderInterface#read()
     */
    @Override
    public void read() throws LorratecDBException
    {
        // A fresh connection object on each call, so the required-key checks below cannot be met
        // by values left from an earlier read.
        connectionInfo = new DatabaseConnectionProperties();
        configPath = thisLorratecApplication
                .getProperties("localSQLConfigPath");
        // localSQLConfigPath wins when set, and a null or empty value falls back to localCfgPath.
        if (configPath == null || configPath.isEmpty())
        {
            configPath = thisLorratecApplication.getProperties("localCfgPath");
        }
        File propsFile = new File(configPath + "/databaseWorklist.properties");
        File cryptedFile = new File(configPath + "/databaseWorklist.dat");
        // Both files are required, and the check runs before any parsing, so neither file is read
        // when one is absent.
        if (!cryptedFile.exists() || !propsFile.exists())
        {
            throw new LorratecDBException(
                    "Could not find worklist database properties/configuration file under <"
                            + configPath + ">!");
        }
        loadDatabaseProperties(propsFile, cryptedFile);
    }

    /**
     * Method loadDatabaseProperties.
     * @param propsFile
     * @param cryptedFile
     * @throws LorratecDBException
     */
    private void loadDatabaseProperties(File propsFile, File cryptedFile)
            throws LorratecDBException
    {
        // read user and password from crypted file
        try
        {
            CypheredFile reader = new CypheredFile(
                    "LorratecSQL_crypted_config_file");
            reader.readCyphered(cryptedFile.getAbsolutePath());
            String line = null;
            // Each line starting with user or password sets that value to the trimmed text after
            // the first "=". For example, "user = admin" gives "admin". A line without "=" gets
            // indexOf -1, so the whole line is kept. When a key appears twice, the later line
            // wins.
            for (int i = 0; i < reader.nbLines(); i++)
            {
                line = reader.getNextLine();
                if (line.startsWith("user"))
                {
                    connectionInfo.setUser(line.substring(
                            line.indexOf("=") + 1).trim());
                }
                else if (line.startsWith("password"))
                {
                    connectionInfo.setPassword(line.substring(
                            line.indexOf("=") + 1).trim());
                }
            }
            // Checked after the loop, so a file missing either key fails here, before the plain
            // properties are read.
            if (connectionInfo.getUser() == null)
            {
                throw new RuntimeException("Missing 'user' property!");
            }
            if (connectionInfo.getPassword() == null)
            {
                throw new RuntimeException("Missing 'password' property!");
            }
        }
        catch (Exception e)
        {
            // Any failure, including the missing-property runtime errors, is rethrown as
            // LorratecDBException with only the message text.
            throw new LorratecDBException(
                    "Error while reading crypted database config file from <"
                            + cryptedFile.getAbsolutePath() + ">: "
                            + e.toString());
        }

        // read other properties from unencrypted properties file
        try
        {
            // The same patcher supplies override credentials and wraps the listener passed to load
            // below.
            TestConfigurationFilePatcher testConfigurationFilePatcher = new TestConfigurationFilePatcher("test.database.worklist.url");
            TestConfigurationFilePatcher.ConnectionParameters connectionParameters = testConfigurationFilePatcher.getDatabaseConnectionParameters();
            // Non-null parameters replace the user and password read from the ciphered file.
            if (connectionParameters != null)
            {
                System.out.println("Patching test credential properties for DB connexion property [test.database.worklist.url]");
                connectionInfo.setUser(connectionParameters.getUsername());
                connectionInfo.setPassword(connectionParameters.getPassword());
            }
            ConfigurationFile cf = new ConfigurationFile(propsFile);
            cf.load(testConfigurationFilePatcher.wrap(new ConfigurationFileCommon.IConfigurationFileListener()
            {
                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                {
                    // Names are matched ignoring case. Unknown keys are skipped, and the listener
                    // returns true for every property.
                    String name = prop.getName();
                    String value = prop.getValue();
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
                    else if ("DBbackup".equalsIgnoreCase(name))
                    {
                        // Parsed at once into BackupPaths; a parse error is logged and leaves the
                        // value null without stopping the load.
                        worklistStorageInfo.setDbBackupPath(value);
                    }
                    else if ("PathForWorklistBackup"
                            .equalsIgnoreCase(name))
                    {
                        worklistStorageInfo.setWorklistsBackupPath(value);
                    }
                    else if ("PathForErroneousWorklists"
                            .equalsIgnoreCase(name))
                    {
                        // May create the directory on disk while the file is being loaded.
                        worklistStorageInfo.setErroneousWorklistsPath(value);
                    }
                    else if ("DbBackupCommand".equalsIgnoreCase(name))
                    {
                        // Stored raw; placeholders are expanded only when getDatabaseBackupCommand
                        // runs.
                        dbBackupCommandTemplate = value;
                    }
                    return true;
                }
            }));
            // Only driver, url and databaseName are required here. The storage paths and backup
            // template may stay unset.
            if (connectionInfo.getDriver() == null)
            {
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
            // The message carries the properties file path and the text of the failure.
            throw new LorratecDBException(
                    "Error while reading database properties file from <"
                            + propsFile.getAbsolutePath() + ">: "
                            + e.toString());
        }
    }
}
