/*
 * Runs the user manager against a real MariaDB. connect rebuilds the schema from the Liquibase
 * changelog, writes the configuration files the SQL layer reads, and initialises the user manager
 * singleton with that layer. Each test saves users and then asks twice for a list the manager
 * caches, so the second answer must match the first. Other user-preference tests reuse connect, so
 * any change to it affects them as well.
 */
package lorratec.generic.userPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lorratec.db.LorratecSQL;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.CypheredFile;
import lorratec.util.TestConfigurationFilePatcher;

/**
 * tms gives the message recipients (users with messagesPermission) again once the list is cached, when no
 * user has a role. Skipped when no MariaDB answers at test.database.url.
 */
class MessageRecipientsCacheTest {

	/**
	 * JUnit gives each test a fresh folder, so configuration files and stores never carry over
	 * from one test to the next.
	 */
	@TempDir
	Path dir;

	@Test
	void recipientListCachedTwiceWithNoRoles() throws Exception {
		// connect empties and rebuilds the schema, so each test starts from the changelog's state.
		ServerUserInstancesManager manager = connect(dir);
		manager.saveUserInstance(new UserInstance(null, "doctor2@tms1.site", "doctor2", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);
		UserInstance doctor = manager.getUserInstanceFromLogin("doctor2");
		// Only the messagesPermission property makes doctor2 a recipient; no user is given a role,
		// which is the case under test.
		ServerUserPropertyManager.getInstance().saveUserProperty(doctor, new UserProperty("", "messagesPermission", "manage", "", null, null, "", ""), "", null);

		// The first call fills the cache and the second is answered from it, and both must find
		// the one recipient.
		assertEquals(1, manager.getAvailableMessageRecipients(doctor).size());
		assertEquals(1, manager.getAvailableMessageRecipients(doctor).size());
	}

	/** The report doctors (users with reportPermission) are given again once cached, when no user has that property. */
	@Test
	void reportDoctorListCachedTwiceWithNoReportPermission() throws Exception {
		ServerUserInstancesManager manager = connect(dir);
		manager.saveUserInstance(new UserInstance(null, "doctor2@tms1.site", "doctor2", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);

		// No user holds reportPermission, so the first call and the cached call must both give an
		// empty list.
		assertEquals(0, manager.getReportDoctors().size());
		assertEquals(0, manager.getReportDoctors().size());
	}

	/**
	 * Makes the schema afresh in the test database and gives the user managers a connection to it; skips the test when
	 * no MariaDB answers.
	 */
	static ServerUserInstancesManager connect(Path dir) throws Exception {
		// The connect string is parsed as a URI so that its host and port can be probed before
		// anything else is done.
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		// A plain socket probe with a one-second timeout; any failure is turned into a skipped
		// test through assumeTrue(false) instead of an error.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		// The user name and password are passed as query parameters of the JDBC URL built from the
		// parsed connect string.
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// dropAll followed by update recreates every object in the changelog, so rows left by
			// earlier runs do not reach the test.
			liquibase.dropAll();
			liquibase.update(new Contexts());
		}
		Path config = Files.createDirectories(dir.resolve("config"));
		// The storage, admin and thumbnail folders all lie under the test folder; the storage line
		// also carries two tab-separated numbers after its path.
		Files.write(config.resolve("database.properties"), ("driver=set by the test connect string\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		// database.dat is written in ciphered form with one user line and one password line.
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// Test mode, the connect string and a temporary folder are set as system properties, and
		// localSQLConfigPath is pointed at the files just written, all before the SQL layer is
		// created and initialised.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();

		// The manager is a shared singleton, and initialize binds it to this test's SQL layer.
		ServerUserInstancesManager manager = ServerUserInstancesManager.getInstance();
		manager.initialize(sql);
		return manager;
	}
}
