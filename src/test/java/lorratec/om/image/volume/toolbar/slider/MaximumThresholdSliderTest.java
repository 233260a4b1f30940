/*
 * Builds both threshold sliders over a manager that holds one detection, then checks that building
 * them leaves the detection's maximum and minimum line-segment thresholds exactly as they were
 * set.
 */
package lorratec.om.image.volume.toolbar.slider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;

/**
 * Building the threshold sliders shows the current detection's thresholds without changing them.
 */
class MaximumThresholdSliderTest {

	@Test
	void constructionKeepsTheDetectionThresholds() {
		VolumeDetectionManager manager = new VolumeDetectionManager(null);
		// startCompute is overridden to do nothing, so the test depends only on the stored
		// thresholds.
		VolumeDetection<Integer> detection = new VolumeDetection<Integer>(null) {
			@Override
			public void startCompute() {
			}
		};
		// The values have three decimals and the minimum is negative, so a slider that rounded or
		// clamped them when built would fail the exact comparisons below.
		detection.setLineSegmentMaxThreshold(1.005);
		detection.setLineSegmentMinThreshold(-0.305);
		manager.addVolumeDetection(detection);

		new MaximumThresholdSlider(manager);
		new MinimumThresholdSlider(manager);

		assertEquals(1.005, detection.getLineSegmentMaxThreshold());
		assertEquals(-0.305, detection.getLineSegmentMinThreshold());
	}
}
