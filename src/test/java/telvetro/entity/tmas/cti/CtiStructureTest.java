/*
 * Builds a one-level CTI structure and calls createHierarchy twice with rough infos whose folder
 * description is "DOE", expecting both to land in one root folder of the local database.
 */
package telvetro.entity.tmas.cti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import lorratec.entity.tmas.LocalDBServer;
import lorratec.entity.tmas.RoughInfo;

/**
 * tmas puts each CTI file into the folders that the levels of its structure name.
 */
class CtiStructureTest {

	@Test
	void aSecondFileOfTheSamePatientJoinsTheFolderOfTheFirst() {
		CtiStructure structure = new CtiStructure();
		// One level, given as a tab-separated line.
		structure.setLevel("LEVEL\t1\tDOCUMENT\t0\t4\tstring");
		LocalDBServer db = new LocalDBServer();
		for (int i = 0; i < 2; i++) {
			RoughInfo ri = new CtiRoughInfo();
			ri.getFolderDescription().addElement("DOE");
			assertTrue(structure.createHierarchy(ri, db.getRootFolders(), db));
		}
		assertEquals(1, db.getRootFolders().size());
		// The second call reused the folder made by the first.
		assertEquals(2, db.getRootFolders().elementAt(0).getRoughInfoVector().size());
	}
}
