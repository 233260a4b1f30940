/*
 * Writes CD layout XML files into a temporary layouts folder, loads them through CdLayoutFactory
 * and checks what the parsed CdLayout reports. The last test instead publishes a session onto a
 * medium folder through CdSessionPublishTest.publish. The layout text comes from
 * CdSessionPublishTest.layout, whose DTD lets the validating reader accept it. Before each test,
 * layoutsPath is pointed at the folder; afterwards both layoutsPath and generationPath are removed
 * from the code-set values, so no test sees another's settings.
 */
package telvetro.entity.tmpTool.cdtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvetro.entity.tmpTool.cdtool.CdSessionPublishTest.layout;
import static telvetro.entity.tmpTool.cdtool.CdSessionPublishTest.publish;
import static telvetro.entity.tmpTool.cdtool.CdSessionPublishTest.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LayoutParsingException;

/**
 * The rules of the CD layouts and of the content of a medium: what a layout file must hold, the
 * defaults and bounds of its settings, which fixed files go on the medium.
 */
class CdLayoutRulesTest {

	@TempDir
	Path tmp;

	Path layouts;

	/**
	 * The shared body holds a fixed file list and one session-scope text file with no AddToCd. It
	 * also holds two study-scope zip archives: the first has a JPEG quality of 150 and no AddToCd,
	 * and the second has its format in upper case, no quality and AddToCd set to true.
	 */
	static final String GENERATION = " <Files>fixed.lst</Files>\n <Generation>\n"
			+ "  <GeneratedTextFiles Scope=\"session\"><GeneratedTextFile><SourcePathname>a.tpl</SourcePathname>"
			+ "<DestinationPathname>a.txt</DestinationPathname></GeneratedTextFile></GeneratedTextFiles>\n"
			+ "  <GeneratedArchives Scope=\"study\">"
			+ "<GeneratedArchive ArchiveFormat=\"zip\" DicomJpegQuality=\"150\"><SourcePathname>s</SourcePathname><DestinationPathname>s.zip</DestinationPathname></GeneratedArchive>"
			+ "<GeneratedArchive ArchiveFormat=\"ZIP\" AddToCd=\"true\"><SourcePathname>t</SourcePathname><DestinationPathname>t.zip</DestinationPathname></GeneratedArchive>"
			+ "</GeneratedArchives>\n </Generation>\n";

	@AfterEach
	void removeLayoutsPath() {
		// publish sets both properties, so both are removed, even in tests that only set
		// layoutsPath.
		CdSessionPublishTest.CodeProperties.remove("layoutsPath", "generationPath");
	}

	@BeforeEach
	void layoutsFolder() {
		layouts = tmp.resolve("layouts");
		thisLorratecApplication.setProperty("layoutsPath", layouts.toString());
	}

	/**
	 * getLayout looks a layout up by its file name, and the layout read back is named after that
	 * file.
	 */
	CdLayout read(String name, String text) throws Exception {
		write(layouts.resolve(name + ".xml"), text);
		return (CdLayout) CdLayoutFactory.getLayoutFactory().getLayout(name);
	}

	@Test
	void layoutsOfAnotherTypeOrLackingWhatTheMediumNeedsAreRefused() {
		// Three layouts are refused: one with the PrintLayout document type, one with no
		// Generation element, and one whose upper-case ZIP format is replaced by RAR; the
		// lower-case zip of the first archive is left unchanged.
		assertThrows(LayoutParsingException.class, () -> read("print", layout("PrintLayout", "print", GENERATION)));
		assertThrows(LayoutParsingException.class, () -> read("nogeneration", layout("CDLayout", "nogeneration", " <Files>fixed.lst</Files>\n")));
		assertThrows(LayoutParsingException.class, () -> read("rar", layout("CDLayout", "rar", GENERATION.replace("\"ZIP\"", "\"RAR\""))));
	}

	@Test
	void settingsTakeTheirDefaultsAndBounds() throws Exception {
		// The Name attribute says Renamed, but the layout reads back named settings, after its
		// file.
		CdLayout layout = read("settings", layout("CDLayout", "Renamed", GENERATION + " <CDInfo>info.tpl</CDInfo>\n"));

		assertEquals("settings", layout.getName());
		assertEquals("fixed.lst", layout.getFixedFilesFile());
		Vector<?> textFiles = ((CdLayout.GeneratedTextFiles) layout.getAllGeneratedTextFiles().get(0)).getFiles();
		assertFalse(((CdLayout.GeneratedFile) textFiles.get(0)).getAddToCd());
		Vector<?> archives = ((CdLayout.GeneratedArchives) layout.getAllGeneratedArchives().get(0)).getFiles();
		CdLayout.GeneratedArchive bounded = (CdLayout.GeneratedArchive) archives.get(0);
		CdLayout.GeneratedArchive defaulted = (CdLayout.GeneratedArchive) archives.get(1);
		// A quality of 150 is brought down to 100, and the archive with no quality gets 80;
		// AddToCd is false unless written as true.
		assertEquals(100, bounded.getDicomJpegQuality());
		assertFalse(bounded.getAddToCd());
		assertEquals(80, defaulted.getDicomJpegQuality());
		assertTrue(defaulted.getAddToCd());
		assertEquals("info.tpl", layout.getCdInfoFile().getSource());
		// CDInfo gives only a source, so the destination is the session's default CD info file and
		// the file is not marked for the medium.
		assertEquals(CdSession.getDefaultCdInfoFile(), layout.getCdInfoFile().getDestinationFile());
		assertFalse(layout.getCdInfoFile().getAddToCd());
	}

	@Test
	void anElementGivenOnlyItsArchiveKeepsItsArchiveNameAndPassword() throws Exception {
		// The element has an archive name and password but no destination pathname; the archive
		// name becomes its destination and the element counts as archived. The slash in the
		// password checks that the value is kept whole.
		CdLayout layout = read("archived", layout("CDLayout", "archived", " <Files>fixed.lst</Files>\n <Generation>\n"
				+ "  <GeneratedElements Scope=\"study\"><GeneratedElement><ArchiveName>DICOM.zip</ArchiveName>"
				+ "<ArchivePassword>se/cret</ArchivePassword><DicomFormat/></GeneratedElement></GeneratedElements>\n </Generation>\n"));

		CdLayout.GeneratedElement element = (CdLayout.GeneratedElement) ((CdLayout.GeneratedElements) layout.getAllGeneratedElements().get(0))
				.getElements().get(0);
		assertEquals("DICOM.zip", element.getDestinationFile());
		assertTrue(element.isInArchive());
		assertEquals("se/cret", element.getArchivePwd());
	}

	@Test
	void fixedFilesFollowTheSessionLanguageAndABadListLineFailsThePublication() throws Exception {
		write(layouts.resolve("fixed.xml"), layout("CDLayout", "fixed", " <Files>fixed.lst</Files>\n <Generation/>\n"));
		write(layouts.resolve("en.txt"), "en");
		write(layouts.resolve("fr.txt"), "fr");
		// Each list line reads source*destination*language; the session's language is ENG, so only
		// the first line is copied and lisezmoi.txt must not appear.
		write(layouts.resolve("fixed.lst"), "en.txt*readme.txt*ENG\nfr.txt*lisezmoi.txt*FRE\n");

		assertEquals(List.of("succeeded"), publish(tmp, "fixed"));
		assertEquals("en", Files.readString(tmp.resolve("medium/readme.txt")));
		assertFalse(Files.exists(tmp.resolve("medium/lisezmoi.txt")));

		// A line with only a source and no destination is invalid, so the publication reports
		// exactly one failure that names the invalid line instead of succeeding.
		write(layouts.resolve("fixed.lst"), "en.txt\n");
		List<String> reports = publish(tmp, "fixed");
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).contains("invalid line"), reports.get(0));
	}
}
