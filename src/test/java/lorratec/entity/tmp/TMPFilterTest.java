/*
 * Checks tmp's filters and layouts. A filter is built from its file path plus an empty Vector, and
 * is queried for its specifics or for whether an El2D is in scope. A LayoutLight is serialized and
 * read back, and each check then runs on the copy.
 */
package lorratec.entity.tmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.El2D;
import lorratec.entity.tmpTool.Criteria;
import lorratec.entity.tmpTool.Criterion;
import lorratec.entity.tmpTool.LayoutLight;

/**
 * The shipped CD filter of tmp puts a document into a medium of its own patient and referring physician (the
 * specifics that SortModule.getMediaIFromDB adds to its query: patient identifiers, then referring physician).
 */
class TMPFilterTest {

	@Test
	void shippedCdFilterGroupsMediaByPatientAndReferringPhysician() throws Exception {
		// A relative path, resolved against the working directory, so the test must run from the
		// folder that holds the shipped entity/tmp tree.
		TMPFilter filter = new TMPFilter(new File("entity/tmp/cfg/filters/cd.filter").getAbsolutePath(), new Vector<>());

		// Each specific is an int array, turned into text so that both contents and order are
		// compared.
		List<String> specifics = filter.getSpecifics().stream().map(s -> Arrays.toString((int[]) s)).toList();
		assertEquals(List.of("[1, 106, 100]", "[1, 108]"), specifics);
	}

	@Test
	void examIndexCriterionLeavesOutStudyWithoutExamIndex(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("ct.filter");
		// One criterion: study.examindex must be CT.
		Files.writeString(file, "name = CT studies\ncriterion = study.examindex, CT\n");
		TMPFilter filter = new TMPFilter(file.toString(), new Vector<>());

		// A bare El2D has no exam index, so it fails the criterion.
		assertFalse(filter.isInScope(new El2D()));
	}

	@Test
	void layoutSentToTmpcKeepsItsCriteriaSizeAndFolder() throws Exception {
		LayoutLight layout = new LayoutLight("cd", "CD", new File("entity/tmp/layouts/cd.xml"));
		Criteria criteria = new Criteria();
		criteria.addCriterion(new Criterion("modality", "CT"));
		layout.setCriteria(criteria);
		layout.setMediumMaxSize(700);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Java serialization round trip, as the layout travels to tmpc; everything after this line
		// checks the copy.
		new ObjectOutputStream(bytes).writeObject(layout);
		LayoutLight sent = (LayoutLight) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		El2D mr = new El2D();
		mr.setModality("MR");
		assertFalse(sent.isInScope(mr));
		// The setter takes megabytes and the getter returns bytes: 700 becomes 700 × 1024 × 1024 =
		// 734003200.
		assertEquals(700L * 1024 * 1024, sent.getMediumMaxSize());
		// Resolved against the folder of the layout file, entity/tmp/layouts.
		assertEquals(new File("entity/tmp/layouts/label.txt"), sent.buildLayoutAbsolutePath("label.txt"));
	}
}
