package lorratec.om.image.activitycurve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomImage;

/**
 * The time of an image comes from the first configured time tag that the image has: without a
 * trigger time, the content time is used.
 */
class EnhancementCurveTimeCalculationTest {

	@Test
	void imageWithoutTriggerTimeUsesContentTime() throws Exception {
		dicomImage image = new dicomImage(2, 2, 16);
		// Content time 10:15:30, with no trigger time: 10 * 3600 + 15 * 60 + 30 = 36930 s.
		image.getDicomHeader().addTextTLV(0x00080033, "101530");

		assertEquals(36930f, EnhancementCurveTimeCalculation.computeTimeInSec(image));
	}
}
