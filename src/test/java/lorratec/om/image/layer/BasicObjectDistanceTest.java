/*
 * Measures a line through a BasicObjectDistance inside a distance overlay. The first test checks
 * how often measureCompleted fires when the listener measures again. The second checks that moving
 * a copy's segment leaves the original's segment in place.
 */
package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * A distance reports each new value to its overlay once, even when the listener of that report
 * measures the distance again (MeasureManager reads the data model, which measures it).
 */
class BasicObjectDistanceTest {

	@Test
	void aNewValueIsReportedOnceWhenTheReportMeasuresAgain() {
		// The image slice is a Swing panel.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Holds the highlight flag of each report, in the order the reports arrive.
		List<Boolean> reports = new ArrayList<>();
		// A one-element array lets the anonymous overlay call the distance, which is only created
		// after the overlay exists.
		BasicObjectDistance[] distance = new BasicObjectDistance[1];
		ComplexObjectDistance overlay = new ComplexObjectDistance() {
			@Override
			public Point3D buildContextualPoint(ImagePoint imagePoint) {
				// Image points map to patient positions with z = 0 and no spacing, so a distance
				// equals the pixel distance.
				return new PatientPosition3D(imagePoint.getX(), imagePoint.getY(), 0);
			}

			@Override
			public void measureCompleted(boolean highLight) {
				reports.add(highLight);
				// Measuring again from inside the report is the re-entrant case under test;
				// without a guard, this would report again or loop.
				distance[0].measureDistance();
			}
		};
		// The overlay needs an image slice before lines can be built on it; the slice is a Swing
		// panel, hence the headless check.
		overlay.setImageSlice(new ImageSlice(null, false));
		BasicObjectLine line = new BasicObjectLine(new ImagePoint(0, 0), overlay);
		line.getSecondExtremity().getParams().setImagePoint(new ImagePoint(3, 4));
		distance[0] = new BasicObjectDistance(line, overlay);

		// (0,0) to (3,4) gives sqrt(9 + 16) = 5.
		assertEquals(5.0, distance[0].measureDistance(), 1e-9);
		line.getSecondExtremity().getParams().setImagePoint(new ImagePoint(6, 8));
		// Moving the end to (6,8) gives 10, a second new value.
		assertEquals(10.0, distance[0].measureDistance(), 1e-9);
		// There are exactly two reports, one per new value, even though each report measured
		// again: false for the first value, true for the change.
		assertEquals(List.of(false, true), reports);
	}

	@Test
	void aCopyMovedAfterwardsLeavesTheOriginalWhereItWas() {
		// The image slice is a Swing panel.
		assumeFalse(GraphicsEnvironment.isHeadless());
		ComplexObjectDistance overlay = new ComplexObjectDistance();
		overlay.setImageSlice(new ImageSlice(null, false));
		BasicObjectLine line = new BasicObjectLine(new ImagePoint(0, 0), overlay);
		line.getSecondExtremity().getParams().setImagePoint(new ImagePoint(3, 4));
		BasicObjectDistance original = new BasicObjectDistance(line, overlay);

		// The copy uses the same overlay, so only the copy's own points can keep it apart from the
		// original.
		BasicObjectDistance copy = (BasicObjectDistance) original.getObjectCopy(overlay, null);
		copy.getSecondExtremity().getParams().setImagePoint(new ImagePoint(6, 8));
		// adaptSegment rebuilds the copy's segment from its moved point; the original must keep
		// (3,4).
		copy.adaptSegment();

		assertEquals(3.0, ((ImagePoint) original.getSegment().getPoint2()).getX(), 1e-9);
		assertEquals(4.0, ((ImagePoint) original.getSegment().getPoint2()).getY(), 1e-9);
	}
}
