/*
 * Writes two sunraster headers with the same patient but a raster for the first only, then checks
 * that loadSunRaster keeps the image that decodes and copies the header's birth date into its
 * DICOM header. A second test checks where checkFileName looks for the raster of a header without
 * extension.
 */
package telvetro.entity.tmas.sunraster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.dicomStudy;

/**
 * tmas loads a sunraster series (a key:=value header per image, the raster beside it) into one study.
 */
class ImportSunrasterTest {

	@TempDir
	Path tmp;

	@Test
	void theImagesThatDecodeAreLoadedWithTheBirthDateOfTheHeader() throws Exception {
		// One rough info per header file; the raster is found beside it by its "rs" extension.
		Vector roughs = new Vector();
		for (String name : new String[] {"IM1", "IM2"}) {
			Files.writeString(tmp.resolve(name + ".hdr"), "Size of dimension[1]:=2\nSize of dimension[2]:=2\n"
					+ "Last name:=DOE\nFirst name:=JOHN\nD.O.B.:=19700101\n");
			roughs.addElement(new SunrasterRoughInfo(tmp.resolve(name + ".hdr").toString()));
		}
		// IM2.rs is missing: only IM1 decodes
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.resolve("IM1.rs").toFile()))) {
			// DataOutputStream writes each int as four big-endian bytes; the last int holds the
			// four 8-bit pixels of the 2 by 2 image.
			for (int v : new int[] {0x59a66a95, 2, 2, 8, 4, 1, 0, 0, 0x01020304})
				out.writeInt(v);
		}
		dicomStudy ds = new ImportSunraster(roughs, true, "rs").loadSunRaster();
		// Only IM1 decodes, so the study holds one image.
		assertEquals(1, ds.data.size());
		// 0x00100030 is the DICOM Patient's Birth Date tag.
		assertEquals("19700101", ds.data.get(0).getDicomHeader().getTLV(0x00100030).getString().trim());
	}

	@Test
	void theRasterOfAHeaderWithoutExtensionInAFolderWithADotIsBesideIt() {
		String header = tmp.resolve("study.1").resolve("IM1").toString();
		// The dot of folder "study.1" is not taken as an extension: ".rs" is appended to the whole
		// path.
		assertEquals(header + ".rs", new ImportSunraster(null, true, "rs").checkFileName(header));
	}
}
