/*
 * Writes a daily action file whose inline DTD makes number_of_days_to_store optional, and leaves
 * that attribute out. loadDailyAction must still build a CleanDicomInstanceDailyAction from the
 * clean_dicom_instance element.
 */
package lorratec.entity.tms.dailyactions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanDicomInstanceDailyActionTest {

	@Test
	void actionWithoutNumberOfDaysLoads(@TempDir Path dir) throws Exception {
		// The DTD is inline, so the file carries its own grammar, and hour is written with a
		// single-digit hour, "3:10".
		File file = Files.writeString(dir.resolve("clean.action.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE dailyaction [\n"
				+ "<!ELEMENT dailyaction (description?, clean_dicom_instance)>\n"
				+ "<!ATTLIST dailyaction name CDATA #REQUIRED repetition CDATA #REQUIRED day CDATA #IMPLIED hour CDATA #REQUIRED>\n"
				+ "<!ELEMENT description (#PCDATA)>\n"
				+ "<!ELEMENT clean_dicom_instance EMPTY>\n"
				+ "<!ATTLIST clean_dicom_instance number_of_days_to_store CDATA #IMPLIED>\n"
				+ "]>\n"
				+ "<dailyaction name=\"Clean dicom instance\" repetition=\"daily\" hour=\"3:10\"><clean_dicom_instance/></dailyaction>\n").toFile();

		assertTrue(DailyAction.loadDailyAction(file, true) instanceof CleanDicomInstanceDailyAction);
	}
}
