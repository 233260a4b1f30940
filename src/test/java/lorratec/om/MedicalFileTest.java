package lorratec.om;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * tmaa finishes the files of a study whose filter keeps them (delete policy KEEP): nothing is copied or deleted.
 */
class MedicalFileTest {

	@TempDir
	Path dir;

	@Test
	void keptFilesAreLeftInPlace() throws Exception {
		File image = Files.write(dir.resolve("IM1"), new byte[] { 1, 2, 3 }).toFile();
		MedicalFile study = new MedicalFile();
		study.associateFile(image);

		// No destination is given, so nothing can be copied; the file must stay on disk and the
		// result be null.
		assertNull(study.deleteOrMoveAssociatedFiles(false, false, null, null));
		assertTrue(image.exists());
	}
}
