package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomHeader;

/**
 * The patient ID cell of tmrhe's Query/Retrieve table for the "No result for this query" row, a header without Patient
 * ID.
 */
class MultiplePatientIdsCellTest {

	@Test
	void aHeaderWithoutPatientIdGivesAnEmptyCell() {
		dicomHeader noResult = new dicomHeader();
		// Only Patient Name (0010,0010) is set, and it holds the row's message, so the header has
		// no Patient ID.
		noResult.modifyTLV(0x00100010, "No result for this query");

		// No identifiers give an empty text rather than null.
		assertEquals("", new MultiplePatientIdsCell(noResult.extractPersonIdentifiersWithoutModification()).getCellText());
	}
}
