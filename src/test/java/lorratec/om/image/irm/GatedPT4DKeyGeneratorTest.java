/*
 * Checks that GatedPT4DKeyGenerator still returns a key when the study has fewer slices (2) than
 * the header's time slots (8), and that the key's first value is "0".
 */
package lorratec.om.image.irm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

class GatedPT4DKeyGeneratorTest {

	@Test
	void studyWithFewerImagesThanTimeSlotsGetsAKey() {
		dicomStudy study = new dicomStudy();
		study.setNbSlices(2);
		dicomHeader header = new dicomHeader();
		header.addTextTLV(0x00200013, "2"); // instance number
		dicomTLV timeSlots = new dicomTLV();
		timeSlots.createFromShort(0x00540071, (short) 8); // number of time slots
		header.addATLV(timeSlots);

		// The header carries only an instance number and a time-slot count, which are all the
		// generator is given.
		KeySerieSequencer key = new GatedPT4DKeyGenerator(study).generateKey(header);

		assertEquals("0", key.getValues().get(0));
	}
}
