package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * dicomHeader.addATLV replaces an element of the same tag, also when that element is the last one
 * (the pixel representation set again after limitRescaleIntercept).
 */
class DicomHeaderAddTest {

	@Test
	void sameTagAsTheLastElementIsReplaced() {
		dicomHeader dh = new dicomHeader();
		// An element of another tag comes first so that the one to replace is the last of the
		// list.
		dh.addTextTLV(0x100020, "PAT1");
		dicomTLV unsigned = new dicomTLV();
		unsigned.createFromShort(0x280103, (short) 0);
		dh.addATLV(unsigned);
		dicomTLV signed = new dicomTLV();
		signed.createFromShort(0x280103, (short) 1);
		dh.addATLV(signed);

		assertEquals(2, dh.getTlvs().size());
		// The size stays 2 and the second value wins: the element is replaced, not appended.
		assertEquals(1, dh.getTlvs().lastElement().getShort());
	}
}
