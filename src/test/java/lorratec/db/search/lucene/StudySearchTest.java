/*
 * Builds a Lucene index from two canned series rows and searches it by patient name. A LorratecSQL
 * subclass answers each query with a proxy ResultSet over row maps. configureServer must run
 * first: it writes database.properties with the index folder, creates an empty current index and
 * points the application properties at them. The engine's answer is a list of matching document
 * couples and a list of new document IDs, and both must hold DOC1 only.
 */
package lorratec.db.search.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.AbstractLorratecSQL;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.security.CypheredFile;
import lorratec.util.couple;

/**
 * The server indexes the studies of the database with a full rebuild (IndexBuilder) into the index
 * kept by IndexManager, and answers the viewer's searches from it (BufferedLuceneSearchEngine).
 * The database is replaced by canned result sets; the index lives in a temporary folder named by
 * database.properties.
 */
class StudySearchTest {

	/**
	 * Static because configureServer is static and uses the folder shared by the whole class.
	 */
	@TempDir
	static Path dir;

	/**
	 * These are read when the class loads and put back after all tests, since configureServer
	 * overwrites these application-wide properties.
	 */
	private static final String GLOBAL_NAME = thisLorratecApplication.getProperties("globalName");
	private static final String SQL_CONFIG = thisLorratecApplication.getProperties("localSQLConfigPath");

	@AfterAll
	static void restore() {
		thisLorratecApplication.setProperty("globalName", GLOBAL_NAME);
		thisLorratecApplication.setProperty("localSQLConfigPath", SQL_CONFIG);
	}

	/** A server that already ran once: configuration and an (empty) current index. */
	private static void configureServer() throws Exception {
		Path config = Files.createDirectories(dir.resolve("config"));
		Path index = Files.createDirectories(dir.resolve("index"));
		Files.write(config.resolve("database.properties"), ("driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://127.0.0.1/\ndatabaseName=tm\n"
				+ "search.lucene.indexDirectory=" + index + "\n"
				+ "search.lucene.version=LUCENE_4_9\n").getBytes());
		CypheredFile credentials = new CypheredFile("LorratecSQL_crypted_config_file");
		credentials.setNextLine("user=tm");
		credentials.setNextLine("password=tm");
		credentials.writeCyphered(config.resolve("database.dat").toString());
		// Opening and closing an IndexWriter leaves an empty index in a folder named with a
		// timestamp and the Lucene version. indexDir.properties then names it as the current
		// directory, with backslashes doubled because properties files treat a backslash as an
		// escape.
		File previous = index.resolve("indexes_20000101_000000_LUCENE_4_9").toFile();
		new IndexWriter(FSDirectory.open(previous), new IndexWriterConfig(Version.LUCENE_4_9, new KeywordAnalyzer())).close();
		Files.write(index.resolve("indexDir.properties"), ("currentDirectory=" + previous.getPath().replace("\\", "\\\\") + "\n").getBytes());
		thisLorratecApplication.setProperty("localSQLConfigPath", config.toString());
		thisLorratecApplication.setProperty("globalName", "tms");
	}

	/** The study series as the main query of the index builder returns it. */
	private static Map<String, Object> series(int elI, String docId, String patientName, String creationDate) {
		// Keys are TMField database column names, which the proxy's getString and getInt look up.
		// The patient key is "1" followed by elI, for example "11" for elI 1. The access value
		// "7|0" makes the last assertion expect DOC1 as new for user 7.
		Map<String, Object> row = new HashMap<>();
		row.put(TMField.EL_I.getDbName(), elI);
		row.put(TMField.EL_ID.getDbName(), docId + ".1");
		row.put(TMField.DOC_ID.getDbName(), docId);
		row.put(TMField.LAST_MODIF_DATE.getDbName(), creationDate);
		row.put(TMField.CREATION_DATE.getDbName(), creationDate);
		row.put(TMField.ACQUISITION_DATE.getDbName(), creationDate);
		row.put(TMField.USER_ACCESS.getDbName(), "7|0");
		row.put(TMField.MODALITY.getDbName(), "CT");
		row.put(TMField.PATIENT_I.getDbName(), "1" + elI);
		row.put(TMField.PATIENT_NAME.getDbName(), patientName);
		return row;
	}

	private static ResultSet resultSet(List<Map<String, Object>> rows) {
		// The position sits in a one-element array so the lambda can change it. Starting at -1,
		// the first next moves to row 0, and next returns false past the last row. A missing
		// column gives null from getString and 0 from getInt, while close and getStatement return
		// null. Any other call throws, so a builder call outside these methods fails loudly.
		int[] position = { -1 };
		return (ResultSet) Proxy.newProxyInstance(StudySearchTest.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "next":
						return ++position[0] < rows.size();
					case "getString":
						Object value = rows.get(position[0]).get(args[0]);
						return value == null ? null : value.toString();
					case "getInt":
						Object number = rows.get(position[0]).get(args[0]);
						return number == null ? 0 : ((Number) number).intValue();
					case "close":
					case "getStatement":
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void rebuiltIndexAnswersPatientNameSearch() throws Exception {
		configureServer();
		// The date is formatted like a database timestamp, so both series fall inside the TODAY
		// period of the search.
		String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		List<Map<String, Object>> studies = new ArrayList<>();
		// The stored name is uppercase and accented, while the search uses "dupont^helene"; they
		// match only if both are folded the same way.
		studies.add(series(1, "DOC1", "DUPONT HÉLÈNE", today));
		studies.add(series(2, "DOC2", "MARTIN PAUL", today));
		// A one-row result giving the smallest and largest elI, 1 and 2, of the two series.
		Map<String, Object> range = new HashMap<>();
		range.put("min", 1);
		range.put("max", 2);

		AbstractLorratecSQL database = new LorratecSQL("127.0.0.1", null) {
			@Override
			public ResultSet executeQuery(String sql) {
				// A query containing MIN(elI) gets the range row, and a query mentioning "MMdoc,"
				// gets both series. Every other query gets an empty result, and every update does
				// nothing and reports 0 rows.
				if (sql.contains("MIN(elI)")) {
					return resultSet(Collections.singletonList(range));
				}
				return resultSet(sql.contains("MMdoc,") ? studies : Collections.emptyList());
			}

			@Override
			public int executeUpdate(String sql) {
				return 0;
			}
		};

		// A full rebuild from the canned rows; afterwards IndexManager must report the index as
		// ready.
		new IndexBuilder(database).rebuildIndexes();
		assertTrue(IndexManager.getInstance().isReady(), "index not ready after the full rebuild");

		BufferedLuceneSearchEngine engine = new BufferedLuceneSearchEngine();
		// The loading step with an empty map must succeed before the engine can answer.
		assertTrue(engine.performLoadingOperations(new HashMap<>()));
		TmRequest request = new TmRequest();
		request.setSearchPeriod(SearchPeriodFactory.TODAY);
		request.addCriteria(SearchModel.TYPE_PATIENT_NAME, false, null, "dupont^helene", null);
		UserIdentification admin = new UserIdentification("admin");
		admin.setIsAdmin(true);

		// The first vector holds couples whose first value is a document ID, and the second holds
		// the IDs of new documents.
		Vector<Vector> result = engine.getDocIdListAndNews(request, admin, null);

		assertNotNull(result, "search failed");
		// Only DOC1 matches, because MARTIN PAUL shares nothing with the searched name.
		assertEquals(1, result.get(0).size());
		assertEquals("DOC1", ((couple<?, ?>) result.get(0).get(0)).getFirst());
		assertEquals(Collections.singletonList("DOC1"), result.get(1), "unread by user 7, so new");
	}
}
