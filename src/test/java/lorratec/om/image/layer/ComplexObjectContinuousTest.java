package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * The perimeter of a closed freehand curve counts its closing line once, also after a point has been
 * removed.
 */
class ComplexObjectContinuousTest {

	@Test
	void removingAPointOfAClosedCurveCountsTheClosingLineOnce() {
		// The image point is used as the patient position with a spacing of 1, so lengths come out
		// in pixels.
		ComplexObjectContinuous curve = new ComplexObjectContinuous() {
			@Override
			public Point3D buildContextualPoint(ImagePoint imagePoint) {
				return new PatientPosition3D(imagePoint.getX(), imagePoint.getY(), 0);
			}

			@Override
			public float getPixelSpacingX(dicomImage image) {
				return 1f;
			}

			@Override
			public float getPixelSpacingY(dicomImage image) {
				return 1f;
			}
		};
		curve.getParams().setObjectReferences(new ObjectReferences());
		for (ImagePoint point : new ImagePoint[] { new ImagePoint(0, 0), new ImagePoint(30, 0), new ImagePoint(30, 40), new ImagePoint(0, 40) }) {
			curve.addBasicObjects(point, curve);
		}
		curve.setCloseCurve(true);

		// Removing (0, 40) leaves a triangle. Its closing line runs from (30, 40) back to (0, 0)
		// and must be counted once, not once per removed point.
		curve.removePoint(curve.getBasicPoints().get(3));

		// 30 + 40 + 50 around the triangle that is left
		assertEquals(120.0, curve.getPerimeterMeasure(), 1e-6);
	}
}
