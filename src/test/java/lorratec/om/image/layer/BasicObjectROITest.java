/*
 * Fills 8 by 8 16-bit images with one stored value and computes region statistics. The expected
 * mean is that value times the slope plus the intercept, in HU only when the study's modality is
 * CT.
 */
package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.geometry.ImagePoint;

/**
 * The statistics of a region of a CT image are in Hounsfield units: the stored pixels rescaled by
 * the slope and intercept of the image; those of other images are rescaled too, without unit.
 */
class BasicObjectROITest {

	@Test
	void ctRegionValuesAreInHounsfieldUnits() {
		dicomImage image = new dicomImage(8, 8, 16);
		// Intercept -1000 and slope 1: 1 × 1040 - 1000 = 40.
		image.getDicomHeader().addTextTLV(0x00281052, "-1000");
		image.getDicomHeader().addTextTLV(0x00281053, "1");
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Every pixel has the same value, so the mean does not depend on which pixels the
				// triangle covers.
				image.getPixelRaster().setPixel(x, y, 1040);
			}
		}
		// The CT modality of the attached study is what makes the unit HU.
		dicomStudy study = new dicomStudy();
		study.setModality("CT");
		image.setDicomStudy(study);
		BasicObjectPolygonalROI roi = new BasicObjectPolygonalROI(new BasicObjectPolyline(List.of(new BasicObjectPoint(new ImagePoint(1, 1), null),
				new BasicObjectPoint(new ImagePoint(6, 1), null), new BasicObjectPoint(new ImagePoint(6, 6), null)), null), null);

		roi.computeValues(image);

		assertEquals(40f, roi.getValues().getMean());
		assertEquals("HU", roi.getValues().getValuesType().getUnit());
	}

	@Test
	void otherRegionValuesAreRescaled() {
		dicomImage image = new dicomImage(8, 8, 16);
		// 1 × 1548 - 2048 = -500; this image has no study attached, so no CT unit applies.
		image.getDicomHeader().addTextTLV(0x00281052, "-2048");
		image.getDicomHeader().addTextTLV(0x00281053, "1");
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				image.getPixelRaster().setPixel(x, y, 1548);
			}
		}
		BasicObjectRectangleROI roi = new BasicObjectRectangleROI(new BasicObjectRectangle(new BasicObjectPoint(new ImagePoint(1, 1), null), new BasicObjectPoint(new ImagePoint(6, 6), null), null), null);

		roi.computeValues(image);

		assertEquals(-500f, roi.getValues().getMean());
	}
}
