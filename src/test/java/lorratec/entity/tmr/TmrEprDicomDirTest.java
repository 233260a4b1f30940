package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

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
	}
}
