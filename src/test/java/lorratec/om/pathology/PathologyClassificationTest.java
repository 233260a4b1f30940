/*
 * Writes a node tree and a classification that names the tree file by bare file name into a
 * temporary folder. It then loads the classification and checks its keywords. Both files declare
 * their elements in an inline DOCTYPE and are indented across lines.
 */
package lorratec.om.pathology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A classification file as people write it, indented, with its tree representation in a second file.
 */
class PathologyClassificationTest {

	@Test
	void anIndentedClassificationFileLoadsItsTreeKeywords(@TempDir Path folder) throws Exception {
		// The root node ORGANS is marked selectable="no" and has two children. The assertion
		// expects only the children's ids, in document order.
		Files.writeString(folder.resolve("tree.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE Tree [<!ELEMENT Tree ANY> <!ELEMENT Node ANY> <!ATTLIST Node selectable CDATA #IMPLIED>\n"
				+ "  <!ELEMENT Children ANY> <!ELEMENT Id (#PCDATA)> <!ELEMENT Name (#PCDATA)>]>\n"
				+ "<Tree>\n"
				+ "  <Node selectable=\"no\"><Id>ORGANS</Id>\n"
				+ "    <Children>\n"
				+ "      <Node><Id>LUNG</Id><Name>Lung</Name></Node>\n"
				+ "      <Node><Id>LIVER</Id><Name>Liver</Name></Node>\n"
				+ "    </Children>\n"
				+ "  </Node>\n"
				+ "</Tree>\n");
		// The classification sits in the same folder as tree.xml, which TreeRepresentation names
		// with no directory.
		Path classificationFile = folder.resolve("organsdic.xml");
		Files.writeString(classificationFile, "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE Classification [<!ELEMENT Classification ANY>\n"
				+ "  <!ATTLIST Classification id CDATA #REQUIRED name CDATA #REQUIRED version CDATA #REQUIRED>\n"
				+ "  <!ELEMENT Description (#PCDATA)> <!ELEMENT TreeRepresentation (#PCDATA)>]>\n"
				+ "<Classification id=\"organs\" name=\"Organs\" version=\"1\">\n"
				+ "  <Description>Organs</Description>\n"
				+ "  <TreeRepresentation>tree.xml</TreeRepresentation>\n"
				+ "</Classification>\n");

		PathologyClassification classification = PathologyClassification.loadFromFile(classificationFile.toFile(), false);

		// Copying into an ArrayList makes the comparison order-sensitive, whatever collection type
		// getKeywords returns.
		assertEquals(java.util.List.of("LUNG", "LIVER"), new java.util.ArrayList<>(classification.getKeywords()));
	}
}
