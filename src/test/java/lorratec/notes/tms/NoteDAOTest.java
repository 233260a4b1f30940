/*
 * Stores two documents of one study in a real MariaDB and expects a note added after the first
 * store to be linked to the series of the second one as well. connect runs first: it probes the
 * server, rebuilds the schema with Liquibase, and writes the configuration and ciphered
 * credentials into the temp folder. Next it sets the system and application properties, and only
 * then builds and initialises LorratecSQL. study builds each document from the same series values
 * except its ids.
 */
package lorratec.notes.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.LorratecSQL;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.Note;
import lorratec.security.CypheredFile;
import lorratec.util.TestConfigurationFilePatcher;

/**
 * tms keeps the notes of a study on the series stored later for that study. Skipped when no MariaDB answers
 * at test.database.url.
 */
class NoteDAOTest {

	/**
	 * Each test gets a fresh folder holding the config, store, admin and thumbnail paths written
	 * by connect.
	 */
	@TempDir
	Path dir;

	@Test
	void noteOfStudyIsLinkedToSeriesStoredLater() throws Exception {
		// connect can abort the test through an assumption before anything is stored, which skips
		// it rather than failing it.
		LorratecSQL sql = connect(dir);
		DocMM first = study("tmaa1.site.7", "tmaa1.site.7.1", "1.2.3.4.5");
		sql.storeDoc(first, null, false, null);
		// The note is attached to the first element only after that document is stored, so its
		// link to the second series has to be made when that series is stored later.
		assertNotNull(NoteDAO.getInstance().addNote(sql, first.getFirstElement(), new Note("u-1", "doctor1", "Compare with last year")));

		// The second document differs in document id, series id and series UID, but shares the
		// StudyInstanceUID set in study.
		sql.storeDoc(study("tmaa1.site.8", "tmaa1.site.8.1", "1.2.3.4.6"), null, false, null);

		// Two rows are expected: one for the series the note was added on, one for the series
		// stored afterwards.
		ResultSet rs = sql.executeQuery("SELECT COUNT(*) FROM joinNoteEl;");
		rs.next();
		assertEquals(2, rs.getInt(1), "the note is not linked to the second series of its study");
	}

	private static DocMM study(String docId, String seriesId, String seriesUid) {
		El2D series = new El2D();
		series.setId(seriesId);
		series.setName("CT chest");
		series.setCreator("tmaa1.site");
		series.addRecipient("doctor@tms1.site");
		series.setCreationDate(Calendar.getInstance());
		series.setModality("CT");
		series.setStudyInstanceUID("1.2.3.4");
		series.setExamIndex("A1");
		series.setSeriesInstanceUID(seriesUid);
		series.setAcquisitionDate(Calendar.getInstance());
		series.setPatient(new Patient("DUPONT^HELENE", new PersonIdentifier("P123"), null));
		series.setObjectType(false);
		series.setByteArray(new byte[] { 1, 2, 3, 4 });
		DocMM study = new DocMM();
		study.setId(docId);
		study.setName("CT chest");
		study.setObjectType(false);
		study.addElement(series);
		return study;
	}

	/** Makes the schema afresh in the test database and connects to it; skips the test when no MariaDB answers. */
	private static LorratecSQL connect(Path dir) throws Exception {
		String connect = System.getProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, "mariadb://ci:@127.0.0.1:3306/localtestdb");
		URI uri = new URI(connect);
		// A one-second TCP probe. Any exception turns into assumeTrue(false), which skips the test
		// instead of failing it.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
		} catch (Exception e) {
			assumeTrue(false, "no MariaDB answers on " + uri.getHost() + ":" + uri.getPort());
		}
		TestConfigurationFilePatcher.ConnectionParameters db = new TestConfigurationFilePatcher.ConnectionParameters(uri);
		// The JDBC URL is the base URL and database name followed by user and password query
		// parameters, all taken from the parsed URI.
		try (Connection connection = DriverManager.getConnection(db.getUrl() + db.getDatabaseName() + "?user=" + db.getUsername() + "&password=" + db.getPassword())) {
			Liquibase liquibase = new Liquibase("db/changelog/db_changelog.xml", new ClassLoaderResourceAccessor(),
					DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
			// dropAll then update rebuilds the schema from the changelog on each run, so rows left
			// by an earlier run cannot change the joinNoteEl count.
			liquibase.dropAll();
			liquibase.update(new Contexts());
		}
		Path config = Files.createDirectories(dir.resolve("config"));
		Files.write(config.resolve("database.properties"), ("driver=set by the test connect string\nurl=set by the test connect string\ndatabaseName=tm\n"
				+ "DBstoragePath=" + dir.resolve("store") + "\t10000\t5000\n"
				+ "DBadminPath=" + dir.resolve("admin") + "\n"
				+ "DBthumbPath=" + dir.resolve("thumbs") + "\n").getBytes());
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=replaced");
		credentials.setNextLine("password=replaced");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// These system properties are set before LorratecSQL is constructed, along with the
		// application properties below.
		System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
		System.setProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY, connect);
		System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.resolve("test").toString());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		// Three issuers, each given as name, code and OID, separated by ';'. Their OIDs match the
		// three issuer OID properties that follow.
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");
		// init runs last, once the schema, the files and every property are in place.
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();
		return sql;
	}
}
