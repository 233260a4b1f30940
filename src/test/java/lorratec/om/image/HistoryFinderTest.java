/*
 * Gives SilentCheckForHistory a document whose only study has just a name. perform must return
 * within ten seconds, or the preemptive timeout fails the test.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import lorratec.db.DocMM;

class HistoryFinderTest {

	@Test
	void studyWithoutSearchValuesEndsTheSearch() {
		DocMM doc = new DocMM();
		dicomStudy study = new dicomStudy();
		study.setName("study");
		doc.addElement(study);
		SilentCheckForHistory finder = new SilentCheckForHistory(null, doc);
		assertTimeoutPreemptively(Duration.ofSeconds(10), finder::perform);
	}
}
