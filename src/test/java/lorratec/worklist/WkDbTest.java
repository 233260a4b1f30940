package lorratec.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The worklist store of tms (WkManager) keeps every order it reads, some without an accession number.
 */
class WkDbTest {

	@Test
	void storesAnOrderAfterOneWithoutAccessionNumber() {
		WkDb db = new WkDb();
		WkObject withoutNumber = new WkObject();
		withoutNumber.setPatientName("NONUMBER^Order");
		withoutNumber.setStudyDateAndTime("20261201");
		WkObject numbered = new WkObject();
		numbered.setAccessionNumber("ACC73");
		numbered.setPatientName("NUMBERED^Order");
		numbered.setStudyDateAndTime("20261202");

		// The order without an accession number goes in first; the numbered one after it must
		// still be stored.
		db.add(withoutNumber);
		db.add(numbered);

		assertEquals(2, db.size());
		// The view sorted on accession number also keeps the order without one.
		assertEquals(2, db.getWorklistsSortedOnAccessionNumber().size());
	}
}
