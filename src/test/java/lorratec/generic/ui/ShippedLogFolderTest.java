package lorratec.generic.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import lorratec.util.LorratecProperties;

/**
 * The log window lists localSysInfoPath, and logback (src/main/resources/logback.xml) writes the aggregated
 * log into logs/ of the program's folder: every shipped program names that folder (a local... path starts at
 * prgPath, else at the program's folder).
 */
class ShippedLogFolderTest {

	@Test
	void everyProgramListsTheFolderOfItsLog() throws Exception {
		for (File dir : new File("entity").listFiles(d -> new File(d, "static.lorratec.cfg").isFile())) {
			LorratecProperties cfg = new LorratecProperties(true);
			cfg.includeThisFile("static.lorratec.cfg", dir.getPath(), true, "=");
			cfg.includeThisFile(cfg.getProperty("globalName") + ".lorratec.cfg", new File(dir, cfg.getProperty("localCfgPath")).getPath(), true, "=");
			File base = new File(dir, cfg.getProperty("prgPath", "."));
			assertEquals(new File(dir, "logs").getCanonicalFile(), new File(base, cfg.getProperty("localSysInfoPath", "")).getCanonicalFile(), dir.getName());
		}
	}
}
