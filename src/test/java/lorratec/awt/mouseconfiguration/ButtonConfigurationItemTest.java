/*
 * Checks that pressing mouse button 1 on a configuration item's button, waiting past the item's
 * minimum elapse time, then releasing makes the item push a configuration whose new modifier list
 * is that button's down mask. A stub conductor records each pushed list. A tool item and a
 * do-nothing item are each driven in turn, so the expected result holds two equal lists.
 */
package lorratec.awt.mouseconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ActionNull;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.viewer.ViewerType;

/**
 * A mouse button held on a tool (or on "do nothing") before its release assigns that button to it.
 */
class ButtonConfigurationItemTest {

	@Test
	void aButtonHeldBeforeItsReleaseIsAssigned() throws InterruptedException {
		// Receives the newModifierList of every pushConfiguration call, in call order, and the
		// final assertion compares against it.
		List<List<Integer>> pushed = new ArrayList<>();
		// Stub conductor: only pushConfiguration records anything, while getModifications gives an
		// empty map and getViewer gives null.
		ConfigurationConductor conductor = new ConfigurationConductor() {
			public void pushConfiguration(ActionManager action, List<Integer> newModifierList, List<Integer> oldModifierList, AbstractMouseToolConfigurationItem item) {
				pushed.add(newModifierList);
			}
			public Map<ActionManager, List<MouseToolsManager.ToolSides>> getModifications() {
				return Map.of();
			}
			public DicomStudyViewer getViewer() {
				return null;
			}
		};
		// a tool of the popup, and its "do nothing" item
		for (AbstractMouseToolConfigurationItem item : List.of(new ButtonConfigurationItem(new ActionNull(), conductor, ViewerType.VIEWER_2D, null, null),
				new DoNothingConfigurationItem(new ActionNull(), conductor, ViewerType.VIEWER_2D, null, new ArrayList<>()))) {
			JButton button = item.getButton();
			// dispatchEvent hands the event to the button's listeners on the calling thread, so no
			// event-queue wait is needed; the press carries BUTTON1_DOWN_MASK as its modifiers.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			// Keeps the release 200 ms past the item's minimum interval between mouse events, a
			// margin against sleep and clock jitter.
			Thread.sleep(AbstractMouseToolConfigurationItem.MINIMUM_ELAPSE_TIME_BETWEEN_MOUSE_EVENT + 200);
			// The release carries no down mask, yet the expected list holds BUTTON1_DOWN_MASK, so
			// the assigned modifiers come from the press.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		}

		// One entry per item, each a one-element list with the button-1 mask.
		assertEquals(List.of(List.of(InputEvent.BUTTON1_DOWN_MASK), List.of(InputEvent.BUTTON1_DOWN_MASK)), pushed);
	}
}
