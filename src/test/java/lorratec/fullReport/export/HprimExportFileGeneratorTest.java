/*
 * Exports a three-line report text in the HPRIM format and inspects the generated files. It checks
 * the file names built from the bundle id, the .hpr content produced from a temporary template,
 * and the Word document, which is parsed back with a namespace-aware DOM parser. A successful
 * parse shows that the < and & in the text were escaped, and the paragraph count shows one
 * paragraph per line, blank lines included.
 */
package lorratec.fullReport.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import lorratec.db.ElBundle;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.properties.PropertiesObjects;

/**
 * The HPRIM export of a full report: the report text goes to a Word 2003 XML document, which the
 * .hpr file generated from the site's template refers to, and a .ok marker ends the set.
 */
class HprimExportFileGeneratorTest {

	@Test
	void reportTextIsExportedAsAWellFormedWordDocument(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("localTempPath", dir.toString());
		ElBundle bundle = new ElBundle();
		bundle.setId("B42");
		PropertiesObjects objs = new PropertiesObjects();
		objs.put("report", new ReportText("Scanner thoracique <normal> & sans anomalie\n\nConclusion : état stable"));
		// The template holds only the {$txtFileName$} placeholder, which the export must replace
		// with the name of the Word file.
		File template = Files.writeString(dir.resolve("report.hpr"), "RESULT|{$txtFileName$}|\n").toFile();

		List<FileNameAndContent> files = ExportFormat.HPRIM.createFiles(objs, template, bundle);

		// The order is part of the contract: index 0 is the Word file and index 1 the .hpr file,
		// as the following assertions rely on.
		assertEquals(List.of("B42.fullReport.doc", "B42.fullReport.hpr", "B42.fullReport.ok"), files.stream().map(FileNameAndContent::getFileName).toList());
		assertEquals("RESULT|B42.fullReport.doc|\n", files.get(1).getContent());
		String word = files.get(0).getContent();
		// The declaration announces ISO-8859-1, so the content is turned into bytes with that same
		// charset before parsing; the é of état reads back correctly only if the two agree.
		assertTrue(word.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(word.getBytes(StandardCharsets.ISO_8859_1)));
		// The namespace-aware lookup counts only p elements of the WordprocessingML 2003
		// namespace, not elements of other namespaces that share that local name.
		NodeList paragraphs = document.getElementsByTagNameNS("http://schemas.microsoft.com/office/word/2003/wordml", "p");
		assertEquals(3, paragraphs.getLength());
		assertEquals("Scanner thoracique <normal> & sans anomalie", paragraphs.item(0).getTextContent());
		// The empty line is kept as an empty paragraph rather than dropped, so a text of the form
		// a, blank line, b gives three paragraphs.
		assertEquals("", paragraphs.item(1).getTextContent());
		assertEquals("Conclusion : état stable", paragraphs.item(2).getTextContent());
	}
}
