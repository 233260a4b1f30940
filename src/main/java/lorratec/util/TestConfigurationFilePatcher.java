package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Patches configuration properties for tests: when system property test.mode.enabled is "true",
 * database settings come from a connect-string property and the listed storage paths are moved
 * under a temporary folder.
 */
public class TestConfigurationFilePatcher
{
    private static final Logger SQL_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_SQL);

    public static final String TEST_MODE_ENABLED_KEY = "test.mode.enabled";
    public static final String TEST_TEMPORARY_FOLDER_KEY = "test.temporary.folder";
    public static final String TEST_TEMPORARY_FOLDER_DEFAULT = "java.io.tmpdir";
    public static final String TEST_DB_URL_KEY = "test.database.url";
    public static final String TEST_DB_WORKLIST_URL_KEY = "test.database.worklist.url";
    public static final String TEST_DB_TMPWEB_URL_KEY = "test.database.tmpweb.url";
    public static final String TEST_DB_CONNECT_STRING_DEFAULT = "mysql://ci:@localhost:3306/localtestdb";
    public static final String TEST_DB_WORKLIST_CONNECT_STRING_DEFAULT = "mysql://ci:@localhost:3306/localtestdbworklist";
    public static final String TEST_DB_TMPWEB_CONNECT_STRING_DEFAULT = "mysql://ci:@localhost:3306/localtestdbtmpweb";

    private final ConnectionParameters databaseConnectionParameters;
    private final File temporaryFolderBasePath;
    private final boolean isRunningInTestMode;

    public static class ConnectionParameters
    {
        private final String driver;
        private final String databaseName;
        private final String username;
        private final String password;
        private final String url;

        public ConnectionParameters(URI databaseConnectString) throws URISyntaxException
        {
            // remove user and password info from connect string to get uri without user info
            URI uriDB = new URI(databaseConnectString.getScheme(), null, databaseConnectString.getHost(),
                    databaseConnectString.getPort(), databaseConnectString.getPath(), databaseConnectString.getQuery(), databaseConnectString.getFragment());

            // Get host
            String host = uriDB.getHost();
            // A URI without an authority part, such as "mysql:localtestdb", gives a null host and
            // is rejected here.
            if (null == host || host.isEmpty())
                throw new IllegalArgumentException("Missing server host in DB ConnexionString <" + uriDB + ">");

            // Get Database Name : remove first character '/'
            String path = uriDB.getPath();
            // A path of just "/" has length 1 and names no database, so it is rejected like an
            // empty path.
            if (null == path || path.isEmpty() || path.length() <= 1)
                throw new IllegalArgumentException("Missing database name in DB ConnexionString <" + uriDB + ">");
            String databaseName = path.substring(1);

            // Get user info (username, password)
            String userInfo = databaseConnectString.getUserInfo();
            // User info is read from the original URI, because uriDB was built without it.
            if (null == userInfo || userInfo.isEmpty())
                throw new IllegalArgumentException("Missing username in DB ConnexionString <" + uriDB + ">");

            // The limit of 2 keeps any further ':' inside the password, so "u:a:b" gives user "u"
            // and password "a:b".
            String[] userInfoElements = userInfo.split(":", 2);
            String username = userInfoElements[0];
            String password;
            // Both "user" and "user:" give an empty password.
            if (userInfoElements.length <= 1 || userInfoElements[1].isEmpty())
            {
                password = "";
            }
            else
                password = userInfoElements[1];

            driver = "org.mariadb.jdbc.Driver";
            // The database name is left out of the url and exposed on its own; with no port in the
            // string getPort() is -1 and the url leaves the port out, so the driver default applies.
            url = "jdbc:"+databaseConnectString.getScheme()+"://" + databaseConnectString.getHost() + (databaseConnectString.getPort() == -1 ? "" : ":" + databaseConnectString.getPort()) + "/";
            this.username = username;
            this.password = password;
            this.databaseName = databaseName;
        }

        public String getDriver()
        {
            return driver;
        }

        public String getDatabaseName()
        {
            return databaseName;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        public String getUrl()
        {
            return url;
        }
    }

    /**
     * Constructeur d'un patcher de fichier de configuration.
     * <br>
     * <ul>
     *     <li>Détermine si le patcher est actif ou non (test.mode.enabled == “true"),</li>
     *     <li>Si actif suite aux variables d'environnement, le dossier temporaire de test est récupéré (test.temporary.folder)</li>
     *     <li>Le patcher expose par la suite une méthode de décoration d'un listener de fichier de configuration pour le patcher à la volée</li>
     * </ul>
     * @param databaseConnectStringPropertyKey : clé de la propriété d'environnement donnant l'URI de la connection de la base de données de test
     * @throws URISyntaxException : levée quand la valeur de la propriété n'est pas une URI parsable (RFC2396)
     * @throws LorratecDBException : levée quand l'arborescence du dossier temporaire de test ne peux être créée.
     */
    public TestConfigurationFilePatcher(String databaseConnectStringPropertyKey) throws URISyntaxException, LorratecDBException {
        // Any value other than "true" (ignoring case), including an absent property, turns
        // patching off.
        isRunningInTestMode = "true".equalsIgnoreCase(System.getProperty(TEST_MODE_ENABLED_KEY));

        if (isRunningInTestMode) {
            String databaseConnectStringProperty = System.getProperty(databaseConnectStringPropertyKey);
            // An absent or empty connect string leaves the parameters null; the wrapped listener
            // then keeps the driver, url and databaseName properties of the file.
            if (null == databaseConnectStringProperty || databaseConnectStringProperty.isEmpty()) {
                databaseConnectionParameters = null;
            } else {
                URI databaseConnectString = new URI(databaseConnectStringProperty);
                databaseConnectionParameters = new ConnectionParameters(databaseConnectString);
            }

            String temporaryFolderBasePathProperty = System.getProperty(TEST_TEMPORARY_FOLDER_KEY);
            // With no explicit folder the default is <java.io.tmpdir>/tm-medical/temp-test; this
            // only builds the path and creates no directory.
            if (null == temporaryFolderBasePathProperty || temporaryFolderBasePathProperty.isEmpty()) {
                //on peut considérer que le dossier temporaire existe et on builde l'arborescence du projet
                String tempSubfolder = "tm-medical" + File.separator + "temp-test";
                //on récupère le dossier temporaire système précédé du préfixe du projet
                temporaryFolderBasePathProperty = System.getProperty(TEST_TEMPORARY_FOLDER_DEFAULT) + File.separator + tempSubfolder;
                SQL_LOGGER.info("Patching test configuration properties '{}' key is undefined using ['{}'/{}] to define the temporary folder instead", TEST_TEMPORARY_FOLDER_KEY, tempSubfolder, TEST_TEMPORARY_FOLDER_DEFAULT);
            }
            try{temporaryFolderBasePath = new File(temporaryFolderBasePathProperty);}
            catch (Exception e){throw new LorratecDBException("Unable to create Temporary Folder: ["+temporaryFolderBasePathProperty+"]", e);}

            SQL_LOGGER.info("Patching test configuration properties files for DB connexion property [" + databaseConnectStringPropertyKey + "] and assigning temporary folder [" + temporaryFolderBasePath.getAbsolutePath() + "]");
        } else {
            databaseConnectionParameters = null;
            temporaryFolderBasePath = null;
        }
    }

    /**
     * Returns null whenever test mode is off, and also when test mode is on but no connect string
     * was given.
     */
    public ConnectionParameters getDatabaseConnectionParameters() {
        if (!isRunningInTestMode) return null;
        return databaseConnectionParameters;
    }

    /**
     * Outside test mode the delegate is returned unchanged; otherwise matching properties are
     * rewritten before the delegate sees them.
     */
    public ConfigurationFileCommon.IConfigurationFileListener wrap(ConfigurationFileCommon.IConfigurationFileListener delegate)
    {
        if (!isRunningInTestMode)
            return delegate;

        return property ->
        {
            String name = property.getName();
            String value = property.getValue();
            String newValue = null;
            // Property names are matched ignoring case; unmatched properties pass through
            // unchanged.
            if (databaseConnectionParameters != null && "driver".equalsIgnoreCase(name))
            {
                newValue = databaseConnectionParameters.getDriver();
            }
            else if (databaseConnectionParameters != null && "url".equalsIgnoreCase(name))
            {
                newValue = databaseConnectionParameters.getUrl();
            }
            else if (databaseConnectionParameters != null && "databaseName".equalsIgnoreCase(name))
            {
                newValue = databaseConnectionParameters.getDatabaseName();
            }
            else if ("DBbackup".equalsIgnoreCase(name)
                    || "DBadminPath".equalsIgnoreCase(name)
                    || "DBthumbPath".equalsIgnoreCase(name)
                    || "measuresStorePath".equalsIgnoreCase(name)
                    || "measureTrackerThumbPath".equalsIgnoreCase(name)
                    || "PathForWorklistBackup".equalsIgnoreCase(name)
                    || "PathForErroneousWorklists".equalsIgnoreCase(name)
                    || "search.lucene.indexDirectory".equalsIgnoreCase(name))
            {
                newValue = migratePathToTemporaryFolder(value);
            }
            else if ("DBstoragePath".equalsIgnoreCase(name))
            {
                newValue = migrateDbStoragePathToTemporaryFolder(value);
            }

            // A blank path comes back as is (not null), so it is still logged and set back
            // unchanged.
            if (newValue != null)
            {
                SQL_LOGGER.info("Patching test configuration property '" + name + "' [" + value + "] -> [" + newValue + "]");
                property.setValue(newValue);
            }
            return delegate.onPropertyDefinition(property);
        };
    }

    /**
     * Rebases a path under the temporary folder by dropping its root, e.g. "/data/db" with folder
     * "/tmp/x" gives "/tmp/x/data/db"; a blank input is returned as is.
     */
    private String migratePathToTemporaryFolder(String filePath) {
        if (StringUtils.isBlank(filePath))
            return filePath;

        //récupération du chemin absolu a déplacer
        final Path original = Paths.get(filePath);
        //récupération du dossier temporaire source
        final Path newRootPath = temporaryFolderBasePath.toPath();
        //récupération du chemin absolu sans le part root du point de montage
        final Path relativePath = original.subpath(0, original.getNameCount());
        // sous chemin de destination
        final Path newFilePath = newRootPath.resolve(relativePath);
        return newFilePath.toString();
    }

    /**
     * DBstoragePath may hold several tab-separated entries; only the first one is moved under the
     * temporary folder.
     */
    private String migrateDbStoragePathToTemporaryFolder(String dbStoragePath) {
        if (StringUtils.isBlank(dbStoragePath))
            return dbStoragePath;

        String newFilePath = dbStoragePath;
        // récupération des préfixes
        StringTokenizer st = new StringTokenizer(dbStoragePath, "\t");

        String filePath = null;
        if (st.hasMoreTokens()) {
            // prefix 1
            filePath = st.nextToken();
        }
        String filePathNew = this.migratePathToTemporaryFolder(filePath);
        // replace() rewrites every occurrence of the first entry, including repeats later in the
        // string.
        newFilePath = dbStoragePath.replace(filePath, filePathNew);

        return newFilePath;
    }
}
