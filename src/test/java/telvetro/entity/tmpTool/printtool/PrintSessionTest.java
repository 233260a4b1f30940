package telvetro.entity.tmpTool.printtool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tmpTool.Session;
import lorratec.generic.thisLorratecApplication;

/**
 * Paper print as the print tool runs a session: the print layout is read from its file, the pages are
 * prepared and the print service is looked up; on a machine without a printer the session fails with "No print
 * service found".
 */
class PrintSessionTest {

	@TempDir
	Path tmp;

	/** Reaches the table of the values set by the code, so that the test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplication {
		/**
		 * Only a subclass reaches codeProperties; the class is never instantiated.
		 */
		private CodeProperties() throws java.io.IOException {
		}

		static void remove(String key) {
			codeProperties.removeProperty(key);
		}
	}

	/**
	 * layoutsPath is JVM-wide; left set, it would point later tests at a deleted folder.
	 */
	@AfterEach
	void removeLayoutsPath() {
		CodeProperties.remove("layoutsPath");
	}

	@Test
	void sessionReachesThePrintServiceLookup() throws Exception {
		// Run only where no printer is found: elsewhere the session would print on a real printer
		// and the expected failure would not come.
		Assumptions.assumeTrue(PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null).length == 0);
		Path layouts = Files.createDirectories(tmp.resolve("layouts"));
		// The smallest print layout: its DTD requires PaperSize, given as ISO_A4.
		Files.write(layouts.resolve("paper.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE PrintLayout [\n<!ELEMENT PrintLayout ANY>\n"
				+ "<!ATTLIST PrintLayout Name CDATA #REQUIRED MediaType CDATA #REQUIRED PaperSize CDATA #REQUIRED>\n]>\n"
				+ "<PrintLayout Name=\"paper\" MediaType=\"Paper\" PaperSize=\"ISO_A4\"/>\n").getBytes(StandardCharsets.UTF_8));
		thisLorratecApplication.setProperty("layoutsPath", layouts.toString());
		// One copy, language ENG, the layout read from paper.xml.
		Session session = new Session(null, "PRINT", "paper", "Images", 1, "ENG", -1, null, null);
		// run is called below on this thread, so the reports are complete when it returns.
		session.setStartNewThread(false);
		PrintSession printSession = new PrintSession(session, null);
		List<String> reports = new ArrayList<>();
		printSession.registerListener(new IPrintSessionStatusListener() {
			public void onSessionStarted(PrintSession ps) {
			}

			public void onSessionFailed(PrintSession ps, String message) {
				reports.add(message);
			}

			public void onSessionSucceeded(PrintSession ps) {
				reports.add("succeeded");
			}

			public void onSessionCanceled(PrintSession ps) {
				reports.add("canceled");
			}

			public void onSessionWarning(PrintSession ps, String message) {
			}

			public void onSessionStatusChanged(PrintSession ps, int status) {
			}

			public void onPrinterUsed(PrintService prnService) {
			}
		});
		printSession.run();
		// The only report is the failed lookup: reading the layout and preparing the pages went
		// through.
		assertEquals(List.of("No print service found"), reports);
	}
}
