package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import lorratec.util.properties.PropertiesObjects;

/**
 * A condition on the file (tmaa's conditional compression) is read from the object put as "dicomFile".
 */
class ArchivableTest {

	@Test
	void conditionOnTheDicomFileIsTested() throws Exception {
		Archivable archivable = new Archivable();
		// The condition reads the modality field of whatever object is put as "dicomFile"; a Map
		// serves as that object.
		archivable.addTest("CHECK (dicomFile.modality,'CT')");
		PropertiesObjects context = new PropertiesObjects();
		context.put("dicomFile", Map.of("modality", "CT"));
		assertTrue(archivable.isToBeArchived(context));
	}
}
