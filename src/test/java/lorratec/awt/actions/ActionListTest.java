/*
 * Checks that an action list drops a shortcut when an update leaves its action out. An action with
 * a custom Ctrl+O accelerator is added, the list is updated from an empty list, and Ctrl+O must no
 * longer find any action.
 */
package lorratec.awt.actions;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * The actions of a list and their shortcuts.
 */
class ActionListTest {

	@Test
	void theShortcutOfAnActionLeftOutByAnUpdateIsFreed() {
		// The action does nothing, since only its shortcut matters here.
		Action open = new Action("open", "Open") {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		KeyStroke ctrlO = KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK);
		open.setCustomAccelerator(ctrlO);
		ActionList list = new ActionList();
		list.addAction(open);

		// The update list is empty, so "open" is not kept.
		list.updateActions(new ActionList());

		// A stale key binding would still return "open" here.
		assertNull(list.getAction(ctrlO));
	}
}
