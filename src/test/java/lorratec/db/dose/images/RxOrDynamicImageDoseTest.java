package lorratec.db.dose.images;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.db.dose.DoseDicomHeader;
import lorratec.om.image.dicomHeader;

/**
 * The dose of a DX image as tmaa stores it: the two values of the field of view dimensions (IS, multi-valued) become
 * "<rows>X<columns>".
 */
class RxOrDynamicImageDoseTest {

	@Test
	void multiValuedFieldOfViewIsStoredWithAnX() throws Exception {
		dicomHeader dh = new dicomHeader();
		dh.addTextTLV(0x80016, "1.2.840.10008.5.1.4.1.1.1.1");
		dh.addTextTLV(0x80018, "1.2.3.4");
		// The backslash separates the two values of a multi-valued DICOM element. They are stored
		// joined by X, so 430\350 becomes 430X350.
		dh.addTextTLV(0x181149, "430\\350");
		// The cast holds only if the factory builds an RxOrDynamicImageDose for this header.
		RxOrDynamicImageDose dose = (RxOrDynamicImageDose) new RxOrDynamicImageDoseFactory().createImageDose(new DoseDicomHeader(dh));
		assertEquals("430X350", dose.getFieldOfViewDimensions());
	}
}
