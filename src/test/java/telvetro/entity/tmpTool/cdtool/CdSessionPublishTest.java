package telvetro.entity.tmpTool.cdtool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tmpTool.Session;
import lorratec.generic.thisLorratecApplication;
import telvetro.entity.tmpTool.cdcopydevice.CdCopyDevice;

/**
 * Publishing a session on a medium as the publisher runs it: the CD layout is read from its file,
 * the image generator fills the layout's templates for the session, and the copy device (the disk
 * device of the tests and of web copies) receives the content of the medium. The session holds no
 * documents: those come from the database.
 */
class CdSessionPublishTest {

	@TempDir
	Path tmp;

	/** Reaches the table of the values set by the code, so that a test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplication {
		private CodeProperties() throws IOException {
		}

		static void remove(String... keys) {
			for (String key : keys) {
				codeProperties.removeProperty(key);
			}
		}
	}

	@AfterEach
	void removeLayoutsPath() {
		CodeProperties.remove("layoutsPath", "generationPath");
	}

	/** A CD layout file, with the document type given and a DTD that lets the validating reader take it. */
	static String layout(String docType, String name, String body) {
		StringBuilder dtd = new StringBuilder();
		for (String element : new String[] { "CDLayout", "Description", "Properties", "Property", "Files", "Generation", "GeneratedTextFiles",
				"GeneratedTextFile", "SourcePathname", "DestinationPathname", "CDInfo", "GeneratedArchives", "GeneratedArchive",
				"GeneratedElements", "GeneratedElement", "ArchiveName", "ArchivePassword", "DicomFormat" }) {
			dtd.append("<!ELEMENT ").append(element).append(" ANY>\n");
		}
		dtd.append("<!ATTLIST CDLayout Name CDATA #REQUIRED MediaType CDATA #REQUIRED>\n<!ATTLIST Property Name CDATA #REQUIRED Value CDATA #REQUIRED>\n")
				.append("<!ATTLIST GeneratedTextFiles Scope CDATA #IMPLIED>\n<!ATTLIST GeneratedArchives Scope CDATA #IMPLIED>\n<!ATTLIST GeneratedElements Scope CDATA #IMPLIED>\n")
				.append("<!ATTLIST GeneratedTextFile AddToCd CDATA #IMPLIED>\n")
				.append("<!ATTLIST GeneratedArchive AddToCd CDATA #IMPLIED ArchiveFormat CDATA #IMPLIED DicomJpegQuality CDATA #IMPLIED>\n");
		return "<?xml version=\"1.0\"?>\n<!DOCTYPE " + docType + " [\n" + dtd + "]>\n<" + docType + " Name=\"" + name + "\" MediaType=\"CD\">\n" + body + "</"
				+ docType + ">\n";
	}

	static final String LAYOUT = layout("CDLayout", "testcd", " <Properties><Property Name=\"title\" Value=\"Images x{$copies$}\"/></Properties>\n"
			+ " <Files>fixed.lst</Files>\n"
			+ " <Generation>\n"
			+ "  <GeneratedTextFiles Scope=\"session\">\n"
			+ "   <GeneratedTextFile AddToCd=\"true\"><SourcePathname>index.tpl</SourcePathname>"
			+ "<DestinationPathname>html/index.html</DestinationPathname></GeneratedTextFile>\n"
			+ "  </GeneratedTextFiles>\n"
			+ " </Generation>\n");

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Publishes a session of the layout found in tmp/layouts onto tmp/medium with the copy device.
	 *
	 * @return the failures reported to the listeners of the session, "succeeded" when it succeeded
	 */
	static List<String> publish(Path tmp, String layoutName) {
		thisLorratecApplication.setProperty("layoutsPath", tmp.resolve("layouts").toString());
		thisLorratecApplication.setProperty("generationPath", tmp.resolve("generation").toString());
		Session session = new Session(null, "CDCOPY", layoutName, "Images", 2, "ENG", -1, null, null);
		session.setStartNewThread(false);
		session.addProperty("cdTestDevicePath", tmp.resolve("medium").toString());
		session.addProperty("cdTestDeviceAppendSession", "no");
		CdSession cdSession = new CdSession(session);
		List<String> reports = new ArrayList<>();
		cdSession.registerListener(new ICdSessionStatusListener() {
			public void onSessionStarted(CdSession s) {
			}

			public void onSessionFailed(CdSession s, boolean transientError, String error) {
				reports.add(error);
			}

			public void onSessionSucceeded(CdSession s) {
				reports.add("succeeded");
			}

			public void onSessionCanceled(CdSession s) {
				reports.add("canceled");
			}

			public void onSessionWarning(CdSession s, String warning) {
			}

			public void onSessionStatusChanged(CdSession s, int status, int current, int max) {
			}
		});
		cdSession.start(new CdCopyDevice(), new ImageGenerator(cdSession));
		return reports;
	}

	@Test
	void sessionIsPublishedFromItsLayoutOntoTheMedium() throws Exception {
		Path layouts = tmp.resolve("layouts");
		write(layouts.resolve("testcd.xml"), LAYOUT);
		write(layouts.resolve("index.tpl"), "<html>{$title$} ({$copies$})</html>");
		write(layouts.resolve("fixed.lst"), "? viewer files\nviewer/autorun.inf*autorun.inf\n");
		write(layouts.resolve("viewer/autorun.inf"), "[autorun]");

		assertEquals(List.of("succeeded"), publish(tmp, "testcd"));

		Path medium = tmp.resolve("medium");
		assertEquals("<html>Images x2 (2)</html>", Files.readString(medium.resolve("html/index.html")));
		assertEquals("[autorun]", Files.readString(medium.resolve("autorun.inf")));
	}
}
