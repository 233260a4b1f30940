package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.Correspondancies;
import lorratec.em.image.CompressionDefinition;

/**
 * The header of a stored image document (ReadDicomAndCompress), read back as the splitter reads it
 * (extractMainPart), has the length of the header in the file: the splitter reads the images after it.
 */
class DicomStudyCompressorTest {

	@Test
	void headerReadBackOfTwoImagesInZipHasTheStoredLength(@TempDir Path dir) throws Exception {
		Correspondancies.initialize(null, true);
		File file = dir.resolve("study.tme").toFile();
		dicomStudy ds = new dicomStudy();
		ds.setId("A.hos.1.fr.hospital.S.1");
		ds.setUrl("FILE:" + file);
		CompressionDefinition zip = new CompressionDefinition();
		// Type 2 is the zip compression named by the test.
		zip.setCompressionType(2);
		((RandomAccessFile) ReadDicomAndCompress.openStreamAndWriteFirstInfo(zip, ds.getCompressor(), ds, 2).get(1)).close();

		// The file was closed after the first info was written, and no image follows yet. So the
		// file's length is exactly the header's length.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
			assertEquals(file.length(), ds.getCompressor().extractMainPart(ois, false).length);
		}
	}
}
