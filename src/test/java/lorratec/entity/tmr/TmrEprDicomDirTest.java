package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import telvetro.entity.tmr.DicomDirBrowserStructure;

/**
 * tmr with the EPR link in the DICOM-dir viewer mode, where there is no browser: it starts with
 * OPENDICOMFOLDER. Needs a display.
 */
class TmrEprDicomDirTest {

	@TempDir
	Path dir;

	@Test
	void startsWithOpenDicomFolderWithoutBrowser() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path series = Files.createDirectories(dir.resolve("cd/series"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_BYTE_GRAY), "jpg", dir.resolve("a.jpg").toFile());
		// dcmtk's img2dcm, as in the README
		assertTrue(new ProcessBuilder("img2dcm", dir.resolve("a.jpg").toString(), series.resolve("IM1").toString()).start().waitFor() == 0);
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "checkForEPRLink = yes\nautoStartDicomDirViewer = true\ndicomDirPath = " + dir.resolve("cd") + "\n");
		System.setProperty("user.dir", dir.toString());
		new thisLorratecApplication();
		assertTrue(new tmr().initialize(new String[] { "OPENDICOMFOLDER", series.toString() }));
		// the series opens on a thread of its own that logs into the folder: it ends before the folder goes
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("OpenDicomDirObjects".equals(t.getName()))
				t.join(30000);
	}

	/** A DICOMDIR made by dcmtk (as in the README) over one img2dcm file in each of the given folders of DICOM, as OPENDICOMFOLDER reads it. */
	private Path dicomDir(String... folders) throws Exception {
		Path cd = Files.createDirectories(dir.resolve("cd"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_BYTE_GRAY), "jpg", dir.resolve("a.jpg").toFile());
		for (String folder : folders)
			assertEquals(0, new ProcessBuilder("img2dcm", "-k", "Modality=OT", dir.resolve("a.jpg").toString(), Files.createDirectories(cd.resolve("DICOM").resolve(folder)).resolve("IM1").toString()).start().waitFor());
		assertEquals(0, new ProcessBuilder("dcmmkdir", "+r", "+I", "-Nxc", "DICOM").directory(cd.toFile()).start().waitFor());
		return cd;
	}

	@Test
	void seriesOfAFolderExcludeASiblingFolderWithTheSameStart() throws Exception {
		Path cd = dicomDir("S1", "S10");
		assertEquals(1, DicomDirBrowserStructure.createDicomDirStructure(cd.toString(), null, true).getSeriesOfDirectory(cd.resolve("DICOM/S1").toFile()).size());
	}

	@Test
	void loadsWhenTheLastRecordIsASeriesWithoutImage() throws Exception {
		Path cd = dicomDir("S1", "S2");
		// the DICOMDIR without its last record, the image of the last series: dumped, cut and written back by dcmtk
		String dump = new String(new ProcessBuilder("dcmdump", "-q", "+L", "DICOMDIR").directory(cd.toFile()).start().getInputStream().readAllBytes());
		Files.writeString(dir.resolve("dump.txt"), dump.substring(0, dump.lastIndexOf("\n  (fffe,e000)")) + dump.substring(dump.indexOf("\n", dump.lastIndexOf("\n  (fffe,e00d)") + 1)));
		assertEquals(0, new ProcessBuilder("dump2dcm", dir.resolve("dump.txt").toString(), cd.resolve("DICOMDIR").toString()).start().waitFor());
		assertEquals(1, DicomDirBrowserStructure.createDicomDirStructure(cd.toString(), null, true).getSeriesOfDirectory(cd.resolve("DICOM").toFile()).size());
	}
}
