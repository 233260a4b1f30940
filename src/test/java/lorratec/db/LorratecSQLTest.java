/*
 * Runs a store-and-search round trip on a real MariaDB. The schema is rebuilt from the Liquibase
 * master changelog, then a temporary configuration folder and an enciphered credentials file are
 * written, and LorratecSQL is initialised against them. A study of two series is checked as
 * absent, stored, then found again by patient name over today's period, and its patient is looked
 * up by id and exam index. The test is skipped when the connect string's host and port do not
 * accept a TCP connection within one second.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.security.CypheredFile;
import lorratec.util.TestConfigurationFilePatcher;

/**
 * The TMS stores an arriving study of two series in one document and lists it again with getDocHeaders, through
 * LorratecSQL on a MariaDB whose schema is the master changelog brought up to date with Liquibase. The database
 * comes from the connect string of the system property test.database.url; the test is skipped when nothing answers there.
 * The patient of the study is found again from the patient's id and the study's exam index.
 */
class LorratecSQLTest {

	/**
	 * Fresh folder per test, holding the config, store, admin, thumbnail and test-mode
	 * directories.
	 */
	@TempDir
	Path dir;

	@Test
	void documentHeadersListEverySeriesOfTheDocument() throws Exception {
		// The system property wins when set, otherwise a local default is used; the URI parse
		// yields host, port, user, password and database name.
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		// A plain socket probe turns a missing database into an assumption failure, so the test is
		// skipped instead of failed.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		// A direct JDBC connection rebuilds the schema before LorratecSQL opens its own.
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// dropAll then update empties the database, so rows from earlier runs cannot add to
			// the single document expected below.
			liquibase.dropAll();
			liquibase.update(new Contexts());
		}

		Path config = Files.createDirectories(dir.resolve("config"));
		// The storage path line carries two tab-separated numbers after the path; driver and url
		// hold placeholder text, and the real connection comes from the test connect string set
		// below.
		Files.write(config.resolve("database.properties"), ("driver=set by the test connect string\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		// The credentials are written enciphered as database.dat beside the properties file, with
		// placeholder user and password.
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// These system properties are set before LorratecSQL is constructed and initialised,
		// giving it test mode, the connect string and a scratch folder.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		// Three issuers, each given as name, short name and OID separated by commas, with
		// semicolons between issuers; the three OID properties repeat the same OIDs.
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");

		// Initialised only after every property above is in place.
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();

		DocMM study = new DocMM();
		study.setId("tmaa1.site.7");
		study.setName("CT chest");
		study.setObjectType(false);
		// Series i = 1 and 2 share the study UID, exam index and patient, and their ids and series
		// UIDs end in .1 and .2, so each can be checked in the headers.
		for (int i = 1; i <= 2; i++) {
			El2D series = new El2D();
			series.setId("tmaa1.site.7." + i);
			series.setName("CT chest " + i);
			series.setCreator("tmaa1.site");
			series.addRecipient("doctor@tms1.site");
			series.setCreationDate(Calendar.getInstance());
			series.setModality("CT");
			series.setStudyInstanceUID("1.2.3.4");
			series.setSeriesInstanceUID("1.2.3.4." + i);
			series.setAcquisitionDate(Calendar.getInstance());
			series.setExamIndex("A1024");
			series.setPatient(new Patient("DUPONT^HELENE", new PersonIdentifier("P123"), null));
			series.setObjectType(false);
			series.setByteArray(new byte[] { 1, 2, 3, 4 });
			// addElement returns true for each new series, leaving the study with two elements.
			assertTrue(study.addElement(series));
		}

		// Before storing, forward reports the document as not found, so the database holds no copy
		// yet.
		assertTrue(sql.forward(study, true).isDocNotFound());
		sql.storeDoc(study, null, false, null);

		TmRequest request = new TmRequest();
		// TODAY matches because the creation and acquisition dates were set to the current time.
		request.setSearchPeriod(SearchPeriodFactory.TODAY);
		// The name is given in lower case while the stored one is upper case, so the match does
		// not depend on case.
		request.addCriteria(SearchModel.TYPE_PATIENT_NAME, false, null, "dupont^helene", null);
		UserIdentification admin = new UserIdentification("admin");
		admin.setIsAdmin(true);
		Vector<DocMM> found = sql.getDocHeaders(request, admin, false);

		assertNotNull(found, "stored study not found");
		assertEquals(1, found.size());
		// Both series come back inside one document header, not as two documents.
		assertEquals(2, found.get(0).getNumberElements());
		assertTrue(found.get(0).containsElement("tmaa1.site.7.1"));
		assertTrue(found.get(0).containsElement("tmaa1.site.7.2"));

		// the patient of the study is found again from its id and the study's exam index
		Patient patient = sql.getPatient("P123", "A1024");
		// The lookup pairs the patient id given to both series with their exam index.
		assertNotNull(patient, "patient of the stored study not found");
		assertEquals("DUPONT^HELENE", patient.getName());
	}
}
