/*
 * Runs PrintSession against a paper layout written to a temporary folder and checks which outcomes
 * its listener hears. The first two tests register a LaterPrinterLookup, whose printer is visible
 * only while its static printing flag is true. They start the session on its own daemon thread and
 * poll until it ends. The third calls run directly and proceeds only when no printer handles the
 * Printable flavor. Each test points "layoutsPath" at its folder, and removeLayoutsPath clears it
 * after every test. The application name is switched to "tmpToolPaper" during the run and restored
 * in finally.
 */
package telvetro.entity.tmpTool.printtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Proxy;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tmpTool.IPrintable;
import lorratec.entity.tmpTool.Session;
import lorratec.generic.thisLorratecApplication;

/**
 * Paper print as the print tool runs a session: the print layout is read from its file, the pages are
 * prepared and the print service is looked up; on a machine without a printer the session fails with "No print
 * service found".
 */
class PrintSessionTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards; each test writes its
	 * own layouts folder under it.
	 */
	@TempDir
	Path tmp;

	/** Reaches the table of the values set by the code, so that the test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplication {
		private CodeProperties() throws java.io.IOException {
		}

		/**
		 * Subclassing thisLorratecApplication gives static access to the inherited codeProperties
		 * table, from which this removes one key.
		 */
		static void remove(String key) {
			codeProperties.removeProperty(key);
		}
	}

	/**
	 * Runs after every test, passed or failed, so the path of a deleted temporary folder does not
	 * stay set for later tests.
	 */
	@AfterEach
	void removeLayoutsPath() {
		CodeProperties.remove("layoutsPath");
	}

	/** A printer that reports the end of each job from its own thread, after print returned; found only while printing is on. */
	static final class LaterPrinterLookup extends PrintServiceLookup {
		/**
		 * Written by the test thread and read by the session thread through the lookup, hence
		 * volatile. A lookup provider stays registered for the rest of the JVM, so this flag is
		 * what silences it outside a test.
		 */
		static volatile boolean printing;

		/**
		 * The handler dispatches on the method name; calls the session makes that are not listed
		 * fall to the default branch.
		 */
		static final PrintService PRINTER = (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(),
				new Class<?>[] { PrintService.class }, (service, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return "later";
					case "createPrintJob":
						// Each createPrintJob call gets its own listener list, captured by the job
						// proxy it returns, so jobs do not share listeners.
						List<PrintJobListener> listeners = new ArrayList<>();
						return Proxy.newProxyInstance(DocPrintJob.class.getClassLoader(), new Class<?>[] { DocPrintJob.class }, (job, m, a) -> {
							if (m.getName().equals("addPrintJobListener")) {
								listeners.add((PrintJobListener) a[0]);
							} else if (m.getName().equals("print")) {
								// Completion is reported from a new thread, after print has
								// already returned to the session. The session therefore has to
								// wait for the event rather than treat the return of print as the
								// end of the job.
								Thread later = new Thread(() -> listeners.forEach(l -> l.printJobCompleted(new PrintJobEvent((DocPrintJob) job, PrintJobEvent.JOB_COMPLETE))));
								// Daemon, so a listener that blocks cannot keep the JVM alive
								// after the tests.
								later.setDaemon(true);
								later.start();
							}
							return null;
						});
					case "getSupportedAttributeValues":
						// Only the MediaPrintableArea category gets a value: one area covering a
						// whole A4 sheet, 210 by 297 mm from the origin. Every other category gets
						// null.
						return args[0] == MediaPrintableArea.class ? new MediaPrintableArea[] { new MediaPrintableArea(0, 0, 210, 297, MediaPrintableArea.MM) } : null;
					case "equals":
						// Identity equality, so the proxy equals only itself; the constant hash
						// code agrees with that.
						return service == args[0];
					case "hashCode":
						return 0;
					default:
						// Every other boolean query answers true, so support checks pass; all
						// remaining methods return null.
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});

		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
			// Flavor and attributes are ignored: one printer while printing is on, none otherwise.
			return printing ? new PrintService[] { PRINTER } : new PrintService[0];
		}

		public PrintService[] getPrintServices() {
			return getPrintServices(null, null);
		}

		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
			return new MultiDocPrintService[0];
		}

		public PrintService getDefaultPrintService() {
			// No default service, so the session can reach the printer only through the service
			// list.
			return null;
		}
	}

	@Test
	void sessionEndsWhenThePrinterReportsTheEndOfTheJobLater() throws Exception {
		Path layouts = Files.createDirectories(tmp.resolve("layouts"));
		// The internal DTD declares every element and attribute the layout uses; its one
		// session-scoped element holds a SessionPrintFormat.
		Files.write(layouts.resolve("paper.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE PrintLayout [\n<!ELEMENT PrintLayout ANY>\n"
				+ "<!ATTLIST PrintLayout Name CDATA #REQUIRED MediaType CDATA #REQUIRED PaperSize CDATA #REQUIRED>\n"
				+ "<!ELEMENT EltPrintLayout ANY>\n<!ATTLIST EltPrintLayout Scope CDATA #REQUIRED>\n<!ELEMENT SessionPrintFormat EMPTY>\n]>\n"
				+ "<PrintLayout Name=\"paper\" MediaType=\"Paper\" PaperSize=\"ISO_A4\"><EltPrintLayout Scope=\"session\"><SessionPrintFormat/></EltPrintLayout></PrintLayout>\n")
				.getBytes(StandardCharsets.UTF_8));
		thisLorratecApplication.setProperty("layoutsPath", layouts.toString());
		// Each test registers a new provider; earlier ones stay registered but answer nothing
		// while the flag is off.
		PrintServiceLookup.registerServiceProvider(new LaterPrinterLookup());
		Session session = new Session(null, "PRINT", "paper", "Images", 1, "ENG", -1, null, null);
		session.setStartNewThread(false);
		PrintSession printSession = new PrintSession(session, null);
		// Collects outcomes in order: the failure message, "succeeded" or "canceled".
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
		String name = thisLorratecApplication.getName();
		// The name is saved first so the finally block can put it back.
		thisLorratecApplication.setName("tmpToolPaper");
		// The printer becomes visible only after all setup is done.
		LaterPrinterLookup.printing = true;
		try {
			// Daemon, so a session stuck waiting for its job cannot block JVM exit.
			printSession.setDaemon(true);
			printSession.start();
			// join would wait for the session's monitor: the session is polled instead
			for (int i = 0; i < 100 && printSession.isAlive(); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Hides the printer and restores the name even if the wait is interrupted.
			LaterPrinterLookup.printing = false;
			thisLorratecApplication.setName(name);
		}
		assertFalse(printSession.isAlive(), "the session still waits for its print job");
		// Exactly one success, with no failure or cancel reported.
		assertEquals(List.of("succeeded"), reports);
	}

	@Test
	void sessionEndsWhenItsDocumentsGiveNoPage() throws Exception {
		Path layouts = Files.createDirectories(tmp.resolve("layouts"));
		// The session-scoped element is marked IgnoreElement="yes", and the SessionPrintFormat
		// sits under an element with an empty Scope.
		Files.write(layouts.resolve("paper.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE PrintLayout [\n<!ELEMENT PrintLayout ANY>\n"
				+ "<!ATTLIST PrintLayout Name CDATA #REQUIRED MediaType CDATA #REQUIRED PaperSize CDATA #REQUIRED>\n"
				+ "<!ELEMENT EltPrintLayout ANY>\n<!ATTLIST EltPrintLayout Scope CDATA #REQUIRED IgnoreElement CDATA #IMPLIED>\n<!ELEMENT SessionPrintFormat EMPTY>\n]>\n"
				+ "<PrintLayout Name=\"paper\" MediaType=\"Paper\" PaperSize=\"ISO_A4\"><EltPrintLayout Scope=\"session\" IgnoreElement=\"yes\"/>"
				+ "<EltPrintLayout Scope=\"\"><SessionPrintFormat/></EltPrintLayout></PrintLayout>\n").getBytes(StandardCharsets.UTF_8));
		thisLorratecApplication.setProperty("layoutsPath", layouts.toString());
		PrintServiceLookup.registerServiceProvider(new LaterPrinterLookup());
		Session session = new Session(null, "PRINT", "paper", "Images", 1, "ENG", -1, null, null);
		session.setStartNewThread(false);
		// a document that gives no page for the layout
		session.addDocument((IPrintable) Proxy.newProxyInstance(IPrintable.class.getClassLoader(), new Class<?>[] { IPrintable.class }, (document, method, args) -> {
			switch (method.getName()) {
			case "getCategory":
				return "image";
			case "getSubElements":
				return List.of();
			case "getPrintedPagesCount":
				return 0;
			case "getOptimalResolution":
				return -1;
			case "toString":
				return "document without page";
			default:
				return null;
			}
		}));
		PrintSession printSession = new PrintSession(session, null);
		List<String> reports = new ArrayList<>();
		// Records only the names of the success and failure callbacks; the others are void and do
		// nothing.
		printSession.registerListener((IPrintSessionStatusListener) Proxy.newProxyInstance(IPrintSessionStatusListener.class.getClassLoader(),
				new Class<?>[] { IPrintSessionStatusListener.class }, (listener, method, args) -> {
					if (method.getName().equals("onSessionSucceeded") || method.getName().equals("onSessionFailed")) {
						reports.add(method.getName());
					}
					return null;
				}));
		String name = thisLorratecApplication.getName();
		thisLorratecApplication.setName("tmpToolPaper");
		LaterPrinterLookup.printing = true;
		try {
			printSession.setDaemon(true);
			printSession.start();
			for (int i = 0; i < 100 && printSession.isAlive(); i++) {
				Thread.sleep(100);
			}
		} finally {
			LaterPrinterLookup.printing = false;
			thisLorratecApplication.setName(name);
		}
		// No job is sent, so no completion event arrives; the session must end without one.
		assertFalse(printSession.isAlive(), "the session still waits for a print job that was never sent");
		assertEquals(List.of("onSessionSucceeded"), reports);
	}

	@Test
	void sessionReachesThePrintServiceLookup() throws Exception {
		// Skipped rather than failed on any machine where a printer handles the Printable flavor.
		Assumptions.assumeTrue(PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null).length == 0);
		Path layouts = Files.createDirectories(tmp.resolve("layouts"));
		// A layout with no elements, enough to get the session as far as the service lookup.
		Files.write(layouts.resolve("paper.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE PrintLayout [\n<!ELEMENT PrintLayout ANY>\n"
				+ "<!ATTLIST PrintLayout Name CDATA #REQUIRED MediaType CDATA #REQUIRED PaperSize CDATA #REQUIRED>\n]>\n"
				+ "<PrintLayout Name=\"paper\" MediaType=\"Paper\" PaperSize=\"ISO_A4\"/>\n").getBytes(StandardCharsets.UTF_8));
		thisLorratecApplication.setProperty("layoutsPath", layouts.toString());
		Session session = new Session(null, "PRINT", "paper", "Images", 1, "ENG", -1, null, null);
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
		// Runs on the test thread, so reports is complete when run returns and no polling is
		// needed.
		printSession.run();
		assertEquals(List.of("No print service found"), reports);
	}
}
