/*
 * Checks that a FusionCorregistrationModel made with the copy constructor sends exactly one event
 * to its own listener for one change.
 */
package lorratec.om.image.layer.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

class FusionCorregistrationModelTest {

	@Test
	void aCopyTellsItsListenersOfItsChanges() {
		FusionCorregistrationModel model = new FusionCorregistrationModel((ImageSliceViewer) null);
		// The original is changed before copying, so the copy starts from a non-initial state.
		model.incrementX();
		FusionCorregistrationModel copy = new FusionCorregistrationModel(model);
		List<Event<?>> received = new ArrayList<>();
		copy.addFusionCorregistrationListener(received::add);

		copy.incrementX();

		// One increment must give exactly one event.
		assertEquals(1, received.size());
	}
}
