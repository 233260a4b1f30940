package lorratec.entity.dcmtkManager.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.dcmtkManager;
import lorratec.entity.dcmtkManager.gui.PortGridList;

/**
 * Open Log, run as the README starts dcmtkManager (cmd.exe stand-in of stubs/windows on the PATH): the log viewer
 * of openLogExe, under the base folder, is started on the log of the selected port.
 */
class OpenLogDcmtkActionTest {

	@Test
	void startsTheViewerOfTheBaseFolderOnThePortLog(@TempDir Path dir) throws Exception {
		// PortGridList is a GUI component, so the test is skipped where there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path viewer = Files.createDirectories(dir.resolve("tools")).resolve("openFile");
		Files.writeString(viewer, "#!/bin/sh\necho \"$1\" > opened\n");
		viewer.toFile().setExecutable(true);
		// The action runs in a fresh VM started in dir. Its working directory is then the base
		// folder ".", and its static settings stay out of this VM.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), OpenLogDcmtkActionTest.class.getName()).directory(dir.toFile()).inheritIO();
		// stubs/windows comes first on PATH, so its cmd.exe is found before any other.
		builder.environment().put("PATH", Path.of("stubs/windows").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, builder.start().waitFor());
		Path opened = dir.resolve("opened");
		// The viewer may start after the child VM has exited, so this polls up to 50 x 200 ms = 10
		// s.
		for (int i = 0; i < 50 && !Files.exists(opened); i++) {
			Thread.sleep(200);
		}
		assertTrue(Files.exists(opened), "viewer not started");
		// The viewer's first argument is the log of port 11106 under sysinfo, relative to the base
		// folder.
		assertEquals("./sysinfo/msgW11106.log", Files.readString(opened).trim());
	}

	/** Open Log on a worklist port, in the folder of the test with localBasePath = . */
	public static void main(String[] args) {
		// "." resolves to the child VM's working directory, dir.
		dcmtkManager.absoluteLocalBasePath = new File(".").getAbsolutePath();
		dcmtkManager.openLogExe = "tools/openFile";
		DcmtkHandler port = new DcmtkHandler(DcmtkHandler.PortType.Worklist, 11106, "", null, null, null, null, "requests");
		// The overridden selection hands the action its port without a filled grid.
		new OpenLogDcmtkAction(new PortGridList(null, null, DcmtkHandler.PortType.Worklist, null) {
			@Override
			public DcmtkHandler[] getSelectedPort() {
				return new DcmtkHandler[] { port };
			}
		}).actionPerformed(null);
	}
}
