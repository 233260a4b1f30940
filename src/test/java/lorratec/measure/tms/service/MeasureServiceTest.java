/*
 * Opens one measure store for the whole class in a static temporary folder, then saves distance
 * and SUV measures built by a helper, each on a slice of its own document and study. The measures
 * are queried back by document id, study UID and measure id. A proxy stands in for the database
 * interface and answers only the status update that flags a document as measured; any other call
 * throws. Because all tests share the store, each one uses its own document ids.
 */
package lorratec.measure.tms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.core.measure.model.DistanceDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.SUVDataModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.StudyModel;
import com.lorratec.model.core.resources.AnnotationResource;

import lorratec.db.ElMM;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.geometry.ImagePoint;

/**
 * Measures made in the viewer are stored by the server in the annotation RDF store (opened by
 * MeasureService from database.properties/measuresStorePath) and found again by series and study.
 */
class MeasureServiceTest {

	@TempDir
	static Path dir;

	private static MeasureService service;
	/**
	 * The proxy fills this list with each document id flagged as measured; it is shared across
	 * tests, so assertions use contains rather than checking the exact content.
	 */
	private static final List<String> flaggedElIds = new ArrayList<>();
	private static LorratecDatabaseStoreInterface db;

	@BeforeAll
	static void openStore() throws Exception {
		Path config = dir.resolve("database.properties");
		// database.properties holds only the store path, and its folder is published before the
		// service is created so that the service can find it.
		Files.write(config, ("measuresStorePath=" + dir.resolve("tdb")).getBytes());
		thisLorratecApplication.setProperty("localSQLConfigPath", dir.toString());
		service = new MeasureService();
		db = (LorratecDatabaseStoreInterface) Proxy.newProxyInstance(MeasureServiceTest.class.getClassLoader(),
				new Class<?>[] { LorratecDatabaseStoreInterface.class }, (proxy, method, args) -> {
					// args[0] is the document id and args[1] the status text; only the [MEASR]
					// flag is recorded.
					if (method.getName().equals("updateElmmStatus") && "[MEASR]".equals(args[1])) {
						flaggedElIds.add((String) args[0]);
						return null;
					}
					// Any other database call throws with the method name, so an unexpected
					// dependency shows up as a failing test.
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/**
	 * Builds a measure on an annotated slice whose SOP and series UIDs are derived from elId, so
	 * DOC1.1 gives DOC1.1.sop and DOC1.1.series, with a fixed patient, user and name and the two
	 * points (10,20) and (40,60).
	 */
	private static <M extends MeasureDataModel> M measure(M measure, String elId, String studyUid) {
		SliceModel slice = new SliceModel();
		slice.setElId(elId);
		slice.setSOP(elId + ".sop");
		slice.setAnnotated(true);
		SerieModel serie = new SerieModel();
		serie.setSerieUID(elId + ".series");
		serie.setStudy(new StudyModel(studyUid));
		slice.setSerie(serie);
		measure.setSlice(slice, 1);
		measure.setPatient("PK1", "DOE", "JOHN", new GregorianCalendar(1960, Calendar.MARCH, 2), "M");
		measure.setUserLogin("doctor");
		measure.setName("first name");
		measure.addPoint(new ImagePoint(10, 20, 0));
		measure.addPoint(new ImagePoint(40, 60, 0));
		return measure;
	}

	/**
	 * Reduces query results to their measure ids so they can be compared with a plain list.
	 */
	private static List<String> ids(List<AnnotationResource> resources) {
		return resources.stream().map(r -> r.getAnnotation().getMeasureId()).collect(Collectors.toList());
	}

	@Test
	void storedMeasureIsFoundBySeriesAndStudy() {
		DistanceDataModel distance = measure(new DistanceDataModel(false), "DOC1.1", "1.2.3.100");
		distance.setUnit("mm");
		distance.addValue("50.0", "D1", MeasureValueType.DISTANCE_D1, "distance");

		// Saving both stores the measure and asks db to flag DOC1.1 as measured.
		service.saveMeasure(distance, db);

		assertEquals(List.of(distance.getMeasureId()), ids(service.getMeasuresFromElId("DOC1.1")));
		// The study identifier carries only its study UID, with the other three fields null.
		assertEquals(List.of(distance.getMeasureId()), ids(service.getMeasuresFromExam(new ElMM.StudyIdentifier(null, null, null, "1.2.3.100"))));
		assertTrue(flaggedElIds.contains("DOC1.1"));

		MeasureDataModel back = service.getMeasure(distance.getMeasureId());
		assertInstanceOf(DistanceDataModel.class, back);
		assertEquals("50.0", back.getValues().get(MeasureValueType.DISTANCE_D1).getValue());
		// getPointAt(2) must return the second point added, whose x is 40.
		assertEquals(40.0, back.getPointAt(2).getX());
		assertEquals("DOC1.1", back.getAnnotatedSliceModel().getElId());
	}

	/**
	 * With measures.update.range at NOTHING (the default), a measure already stored only takes a
	 * deletion from a later save; an SUV measure is replaced whole.
	 */
	@Test
	void laterSavesOfAStoredMeasureOnlyTakeItsDeletion() {
		DistanceDataModel distance = measure(new DistanceDataModel(false), "DOC2.1", "1.2.3.200");
		service.saveMeasure(distance, db);

		distance.setName("changed name");
		service.saveMeasure(distance, db);
		// The renamed save is ignored, and the stored measure keeps first name.
		assertEquals("first name", service.getMeasure(distance.getMeasureId()).getName());

		distance.setDeleted("1");
		service.saveMeasure(distance, db);
		// A deleted measure drops out of the default query, yet the overload with false still
		// returns it, and getMeasure reports it as deleted.
		assertEquals(List.of(), service.getMeasuresFromElId("DOC2.1"));
		assertEquals(List.of(distance.getMeasureId()), ids(service.getMeasuresFromElId("DOC2.1", false)));
		assertTrue(service.getMeasure(distance.getMeasureId()).isDeleted());

		// SUV measures are the exception: their second save replaces the stored name.
		SUVDataModel suv = measure(new SUVDataModel(false), "DOC3.1", "1.2.3.300");
		service.saveMeasure(suv, db);
		suv.setName("changed name");
		service.saveMeasure(suv, db);
		assertEquals("changed name", service.getMeasure(suv.getMeasureId()).getName());
	}

	/**
	 * After a recompression the stored measures follow the new document, also with
	 * measures.update.range at NOTHING.
	 */
	@Test
	void recompressionMovesStoredMeasuresToTheNewDocument() {
		DistanceDataModel distance = measure(new DistanceDataModel(false), "DOC4.1", "1.2.3.400");
		service.saveMeasure(distance, db);

		// The arguments are the old and new document ids without the slice suffix, so DOC4.1
		// becomes DOC5.1.
		service.updateMeasuresElIds("DOC4", "DOC5");

		// Nothing remains under the old document id.
		assertEquals(List.of(), service.getMeasuresFromElId("DOC4.1"));
		assertEquals(List.of(distance.getMeasureId()), ids(service.getMeasuresFromElId("DOC5.1")));
	}
}
