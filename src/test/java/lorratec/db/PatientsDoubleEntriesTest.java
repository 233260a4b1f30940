/*
 * Seeds two Patient rows with the same name, birth date, female sex and local primary identifier,
 * each owning one MMel document row, through JDBC right after rebuilding the schema with
 * Liquibase. LorratecSQL is then configured from a temporary folder, as in the store test, and
 * DBmaintenance.removePatientsDoubleEntries runs. It must report one merge and leave a single
 * patient, still female, owning both documents. Skipped when the database host does not accept a
 * socket connection within one second.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lorratec.generic.thisLorratecApplication;
import lorratec.security.CypheredFile;
import lorratec.util.TestConfigurationFilePatcher;

/**
 * admin's "Remove from DB patients double entries" merges two rows of one female patient into one row that keeps the
 * documents of both. Skipped when no MariaDB answers at test.database.url.
 */
class PatientsDoubleEntriesTest {

	/**
	 * Fresh folder per test for the configuration and storage paths.
	 */
	@TempDir
	Path dir;

	@Test
	void duplicatesOfAFemalePatientMergeIntoOneRow() throws Exception {
		// The system property wins when set, otherwise a local default is used; the URI gives
		// host, port, credentials and database name.
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// Emptying the database first makes the patient count below depend only on the rows
			// seeded here.
			liquibase.dropAll();
			liquibase.update(new Contexts());
			// patientI 1 and 2 each get a patient row, an identifier row and a document row whose
			// elI equals patientI, so the two documents differ only by their owner.
			for (int patientI = 1; patientI <= 2; patientI++) {
				// Equal name, birth date and sex make the two rows duplicates; sex F is what the
				// check after the merge reads back.
				insert(connection, "INSERT INTO Patient (patientI, name, birthDate, sex) VALUES (?, 'DUPONT^HELENE', '1970-03-12', 'F')", patientI);
				// Both patients carry the same identifier value, issuer and OID.
				insert(connection, "INSERT INTO PersonIdentifier (patientI, value, issuerName, issuerOid, typeCode) VALUES (?, 'P6', 'LOCAL', '1.2.250.1', 'PRIMARY')", patientI);
				insert(connection, "INSERT INTO MMel (elI, patientI) VALUES (?, ?)", patientI, patientI);
			}
			// Commits the seeded rows before LorratecSQL opens its own connection.
			connection.commit();
		}

		Path config = Files.createDirectories(dir.resolve("config"));
		Files.write(config.resolve("database.properties"), ("driver=set by the test connect string\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		// The enciphered credentials file holds placeholder user and password; the real ones come
		// from the connect string.
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// Test mode, connect string and scratch folder are set before LorratecSQL is constructed
		// and initialised.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();

		// The return value counts merges: one for the duplicated pair.
		assertEquals(1, DBmaintenance.removePatientsDoubleEntries(sql));
		// One row gives the patient count, the lowest sex value and the number of documents owned
		// by the lowest patientI; after the merge the lowest patientI is the one remaining
		// patient.
		try (ResultSet rs = sql.executeQuery("SELECT COUNT(*), MIN(sex), (SELECT COUNT(*) FROM MMel WHERE MMel.patientI = MIN(Patient.patientI)) FROM Patient")) {
			rs.next();
			// The three values are joined into one string so a failure shows all of them; "1 F 2"
			// means one patient, female, owning two documents.
			assertEquals("1 F 2", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
		}
	}

	/**
	 * Binds each int in order to parameters 1, 2 and so on, runs one update, then closes the
	 * statement.
	 */
	private static void insert(Connection connection, String sql, int... values) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setInt(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}
}
