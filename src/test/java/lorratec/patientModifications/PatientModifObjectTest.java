/*
 * Rebuilds the test database schema with Liquibase, writes a configuration folder for LorratecSQL,
 * and initializes it. The test then inserts three patient rows sharing one identifier and applies
 * an update through PatientModifObject.treatLocalDB. The final query checks that the identifier
 * leads to exactly one patient, carrying the new name.
 */
package lorratec.patientModifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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
 * An HL7 patient update applied on tms: when the old patient id finds several rows of the same patient, they are merged
 * first and the update goes to the row that is kept. Skipped when no MariaDB answers at test.database.url.
 */
class PatientModifObjectTest {

	@TempDir
	Path dir;

	@Test
	void updateOfAPatientStoredTwiceMergesThemAndRenamesTheKeptOne() throws Exception {
		// connect runs first and drops and recreates every table, so patientI 1 to 3 are free.
		LorratecSQL sql = connect(dir);
		for (int patientI = 1; patientI <= 3; patientI++) {
			sql.executeUpdate("INSERT INTO patient (patientI, name, birthDate, sex, status, vipStatus) VALUES (" + patientI
					+ ", 'DUPONT^HELENE', '1970-01-01', 'F', 0, 0);");
			sql.executeUpdate("INSERT INTO personidentifier (patientI, value, issuerName, issuerOid, typeCode) VALUES (" + patientI
					+ ", 'P123', 'LOCAL', '1.2.250.1', 'PRIMARY');");
		}
		PatientModifObject update = new PatientModifObject();
		update.setType(PatientModifObject.TYPE_UPDATE);
		update.setOldPatientID("P123");
		// Old and new id are equal, and birth date and sex match the stored rows, so the name is
		// the only field the update changes.
		update.setNewPatientID("P123");
		update.setNewPatientName("MARTIN^HELENE");
		update.setNewPatientBirthDate("19700101", "yyyyMMdd");
		update.setNewPatientSex("F");

		// A failing merge or update stops the test here, before the tables are read back.
		assertEquals(PatientModifObject.RESULT_OK, update.treatLocalDB(sql));

		ResultSet rs = sql.executeQuery("SELECT patient.name FROM patient JOIN personidentifier USING (patientI) WHERE value = 'P123';");
		// The first row must exist for getString; the second next call then proves it was the only
		// one.
		rs.next();
		assertEquals("MARTIN^HELENE", rs.getString(1));
		assertEquals(false, rs.next(), "one patient is left for the id");
	}

	/** Makes the schema afresh in the test database and connects to it; skips the test when no MariaDB answers. */
	private static LorratecSQL connect(Path dir) throws Exception {
		// The URL comes from the system property or a local default; the same string is written
		// back to that property once the configuration files exist.
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		// A plain TCP connect with a 1000 ms timeout probes the server. On any failure,
		// assumeTrue(false) aborts the test as skipped rather than failed.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		// The JDBC URL joins the parsed base URL, the database name and the credentials as query
		// parameters. The connection is closed once the schema is rebuilt.
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// dropAll removes whatever earlier runs left, then update applies the classpath
			// changelog with no contexts.
			liquibase.dropAll();
			liquibase.update(new Contexts());
		}
		Path config = Files.createDirectories(dir.resolve("config"));
		// Names the database and puts the storage, admin and thumbnail paths inside the temporary
		// directory.
		Files.write(config.resolve("database.properties"), ("driver=set by the test connect string\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		// The credentials file is written cyphered next to database.properties, in the folder that
		// localSQLConfigPath points at.
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// These properties are set after both files exist and before the LorratecSQL object is
		// built.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		// Three issuers, each with three comma-separated fields; the local, global and temp OID
		// properties each match the third field of one entry.
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");
		// init runs here, after every property is set, so the caller uses the returned object
		// directly.
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();
		return sql;
	}
}
