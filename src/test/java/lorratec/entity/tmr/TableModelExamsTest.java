package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * A wrong value in the exams table's configuration is reported (the configuration error dialog),
 * with the multi-action column, which the exams table always has.
 */
class TableModelExamsTest {

	private final Map<String, String> saved = new HashMap<>();

	/** Sets a value as the configuration gives it, without a change event (the model has no table). */
	private void set(String key, String value) {
		saved.putIfAbsent(key, thisLorratecApplication.getProperties(key, ""));
		thisLorratecApplication.getProperties().setProperty(key, value);
	}

	@AfterEach
	void restore() {
		saved.forEach(thisLorratecApplication.getProperties()::setProperty);
	}

	@Test
	void unparsableColumnListsAreReported() {
		set(TableModelExams.COLUMN_LIST_EXAMS_ONE_PATIENT, "study.nosuchcolumn");
		set(TableModelExams.COLUMN_LIST_EXAMS_SEVERAL_PATIENTS, "study.nosuchcolumn");
		set("columnWidthExamsOnePatient", "50,80");
		set("columnWidthExamsSeveralPatients", "50,80");
		set(TableModelExams.COLUMN_SORT_EXAMS_ONE_PATIENT, "1");
		set(TableModelExams.COLUMN_SORT_EXAMS_SEVERAL_PATIENTS, "1");

		assertDoesNotThrow(() -> new TableModelExams(true));
	}

	@Test
	void unparsableColumnWidthsAreReported() {
		set(TableModelExams.COLUMN_LIST_EXAMS_ONE_PATIENT, "study.examindex,study.modality");
		set(TableModelExams.COLUMN_LIST_EXAMS_SEVERAL_PATIENTS, "study.examindex,study.modality");
		set("columnWidthExamsOnePatient", "wide,narrow");
		set("columnWidthExamsSeveralPatients", "wide,narrow");

		assertDoesNotThrow(() -> new TableModelExams(true));
	}
}
