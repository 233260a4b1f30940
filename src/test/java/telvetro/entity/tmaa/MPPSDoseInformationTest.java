package telvetro.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The dose of an MPPS as tmaa keeps it in its message files: written with writeToString, read back with readFromString.
 */
class MPPSDoseInformationTest {

	@Test
	void aDoseWithoutCommentIsReadBackWithoutComment() {
		// Starts from the empty dose, so only the series UIDs and the exposure count hold values
		// and the comment stays unset.
		MPPSDoseInformation dose = MPPSDoseInformation.createEmptyMPPSDoseInformation();
		dose.setSeriesInstanceUIDs(new String[] { "1.2.3.4" });
		dose.setTotalNumberOfExposures(5);

		// The round trip goes through the text form kept in the message files; restored is read
		// from that text alone.
		MPPSDoseInformation restored = dose.readFromString(dose.writeToString());

		assertEquals(Integer.valueOf(5), restored.getTotalNumberOfExposures());
		// An unset comment must come back as null, not as some text standing for it.
		assertNull(restored.getCommentsOnRadiationDose());
	}
}
