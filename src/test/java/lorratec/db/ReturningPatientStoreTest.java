/*
 * Runs a TMS store end to end against a MariaDB. It rebuilds the schema with Liquibase, writes a
 * configuration into a temporary folder, saves a recipient profile holding a public key, starts
 * DBmaintenance and stores two studies of one patient. It then checks three things: the patient is
 * found once by hospital ID, a name search returns both studies, and the profile read back still
 * gives the saved key. The schema, the configuration files, the system properties and the
 * application properties must all be in place before DBmaintenance is constructed.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.model.core.enums.IdType;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.security.CypheredFile;
import lorratec.util.TestConfigurationFilePatcher;

/**
 * The TMS starts its database (DBmaintenance: version check, counters, on the master changelog), stores two studies of
 * one patient for a recipient whose profile is on the server's disk, finds the patient and both studies again, and the
 * recipient's profile still carries the public key of the disk (the store writes a key-less User row for it).
 * Skipped when no MariaDB answers at test.database.url.
 */
class ReturningPatientStoreTest {

	@TempDir
	Path dir;

	@Test
	void secondStudyOfAPatientIsFoundAndItsRecipientKeepsItsKey() throws Exception {
		// When the system property is absent, the test falls back to a local MariaDB on port 3306.
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		// A one-second TCP connect probes the server. Any failure becomes a failed assumption, so
		// JUnit reports the test as skipped rather than failed.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		// The JDBC URL is assembled from the parsed connect string: base URL, then database name,
		// then user and password as query parameters.
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// dropAll empties the database before update runs the master changelog. Each run
			// therefore starts with no earlier patients or studies, which the counts asserted
			// below rely on.
			liquibase.dropAll();
			liquibase.update(new Contexts());
		}

		Path config = Files.createDirectories(dir.resolve("config"));
		// The storage line carries the folder followed by two tab-separated numbers. The storage,
		// admin, backup and thumbnail folders all lie under the temporary directory.
		Files.write(config.resolve("database.properties"), ("driver=org.mariadb.jdbc.Driver\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBbackup=" + dir.resolve("backup") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		// The credentials go into a cyphered database.dat next to database.properties, written
		// with CypheredFile under the name the database layer reads.
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// Test mode is switched on with the same connect string and a temporary folder. This
		// happens after the schema step and before the database layer starts.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("globalName", "tms");
		thisLorratecApplication.setProperty("version", "tms 4.98");
		thisLorratecApplication.setProperty("lorratecName", "tms1.hosp.fr");
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		// The header and profile folders are created here because saveToDisk below writes into the
		// profile folder.
		thisLorratecApplication.setProperty("localHeaderPath", Files.createDirectories(dir.resolve("headers")).toString());
		thisLorratecApplication.setProperty("localProfilePath", Files.createDirectories(dir.resolve("profiles")).toString());
		// Each issuer entry is name,label,OID, and entries are separated by semicolons. The three
		// OID properties pick the local, global and temporary issuers from that list.
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");

		// The encoded bytes of a fresh RSA public key; the last assertion compares the profile's
		// key to exactly these bytes.
		byte[] doctorKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
		userProfile doctor = new userProfile("Doctor", "doctor", "doctor@tms1.hosp.fr");
		doctor.setPublicKey(doctorKey);
		// The profile is saved under the same address the studies name as recipient, so the store
		// handles a user whose profile is already on disk.
		doctor.saveToDisk("doctor@tms1.hosp.fr");

		// The constructor starts the database in stand-by status, and getInstance then returns it,
		// so the constructor has to run first.
		new DBmaintenance(DBmaintenance.STATUS_STAND_BY);
		LorratecSQL sql = DBmaintenance.getInstance().getLorratecSQL();
		// The two studies differ in document ID and study UID but share patient DUPONT^HELENE with
		// local ID P123, so the second store meets a patient already stored.
		sql.storeDoc(study("tmaa1.hosp.fr.7", "1.2.3.4"), null, false, null);
		sql.storeDoc(study("tmaa1.hosp.fr.8", "1.2.3.5"), null, false, null);

		// A single match for P123 means the second store reused the stored patient instead of
		// adding another.
		assertEquals(1, sql.findPatientFromHospitalId(new Patient("DUPONT^HELENE", localId("P123"), null).getPersonIdentifiers()).size());
		TmRequest request = new TmRequest();
		request.setSearchPeriod(SearchPeriodFactory.TODAY);
		// The lowercase name with ^ is meant to match the stored DUPONT^HELENE. The period is
		// today because the studies are dated now, and the query is run as an administrator.
		request.addCriteria(SearchModel.TYPE_PATIENT_NAME, false, null, "dupont^helene", null);
		UserIdentification admin = new UserIdentification("admin");
		admin.setIsAdmin(true);
		assertEquals(2, sql.getDocHeaders(request, admin, false).size());
		// The profile is looked up by its name "doctor", and its old public key must still equal
		// the key saved before the stores.
		assertArrayEquals(doctorKey, profile.findUserProfile("doctor").getOldPublicKey());
	}

	/** a patient ID as the clients send it: with the local issuer */
	private static PersonIdentifier localId(String value) {
		// The local issuer comes from IssuerManager, so this helper depends on the issuer
		// properties set in the test.
		return new PersonIdentifier(IdType.PRIMARY, value, IssuerManager.getInstance().getLocal());
	}

	/**
	 * Builds a one-series study. The 2D element's ID is the document ID plus ".1" and its series
	 * UID is the study UID plus ".1". It is dated now, has four bytes of data, and is added as the
	 * only element of a DocMM with the document ID.
	 */
	private static DocMM study(String docId, String studyUid) {
		El2D series = new El2D();
		series.setId(docId + ".1");
		series.setName("CT chest");
		series.setCreator("tmaa1.hosp.fr");
		series.addRecipient("doctor@tms1.hosp.fr");
		series.setCreationDate(Calendar.getInstance());
		series.setModality("CT");
		series.setStudyInstanceUID(studyUid);
		series.setSeriesInstanceUID(studyUid + ".1");
		series.setAcquisitionDate(Calendar.getInstance());
		series.setPatient(new Patient("DUPONT^HELENE", localId("P123"), null));
		series.setObjectType(false);
		series.setByteArray(new byte[] { 1, 2, 3, 4 });
		DocMM study = new DocMM();
		study.setId(docId);
		study.setName("CT chest");
		study.setObjectType(false);
		study.addElement(series);
		return study;
	}
}
