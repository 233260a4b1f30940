package lorratec.entity.tmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * TMP-1: the shipped CD filter of tmp puts a document into a medium of its own patient and referring physician (the
 * specifics that SortModule.getMediaIFromDB adds to its query: patient identifiers, then referring physician).
 */
class TMPFilterTest {

	@Test
	void shippedCdFilterGroupsMediaByPatientAndReferringPhysician() throws Exception {
		TMPFilter filter = new TMPFilter(new File("entity/tmp/cfg/filters/cd.filter").getAbsolutePath(), new Vector<>());

		List<String> specifics = filter.getSpecifics().stream().map(s -> Arrays.toString((int[]) s)).toList();
		assertEquals(List.of("[1, 106, 100]", "[1, 108]"), specifics);
	}
}
