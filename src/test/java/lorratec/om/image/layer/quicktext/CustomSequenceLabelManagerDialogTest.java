package lorratec.om.image.layer.quicktext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageWindow;

/**
 * Save with a size the dialog rejects: after the error message the save stops, the user can
 * correct the size.
 */
class CustomSequenceLabelManagerDialogTest {

	@Test
	void saveWithATextSizeThatIsNoNumberStopsAfterTheError() throws Exception {
		// The dialog is a Swing window.
		assumeFalse(GraphicsEnvironment.isHeadless());
		CustomSequenceLabelManagerDialog dialog = new CustomSequenceLabelManagerDialog(null);
		Field textSize = CustomSequenceLabelManagerDialog.class.getDeclaredField("textSize");
		textSize.setAccessible(true);
		((JTextField) textSize.get(dialog)).setText("big");
		Method save = CustomSequenceLabelManagerDialog.class.getDeclaredMethod("newButtonClicked");
		save.setAccessible(true);
		Throwable[] thrown = { null };
		Thread saving = new Thread(() -> {
			try {
				save.invoke(dialog);
			} catch (Throwable t) {
				thrown[0] = t.getCause();
			}
		});
		saving.start();
		// closes the error message (and any dialog the save opens)
		while (saving.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w != dialog && w.isShowing()) {
					SwingUtilities.invokeLater(w::dispose);
				}
			}
			saving.join(100);
		}
		dialog.dispose();
		assertNull(thrown[0]);
		assertEquals("big", ((JTextField) textSize.get(dialog)).getText());
	}

	/**
	 * The quick text tool, left for another tool, leaves the Delete key free when nothing held it
	 * before.
	 */
	@Test
	void deleteKeyIsFreedWhenTheQuickTextToolIsLeft() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageWindow viewer = new ImageWindow();
		try {
			KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
			// as activate binds it on a viewer whose actions have none on Delete
			viewer.getRootPane().registerKeyboardAction(e -> {}, delete, JComponent.WHEN_IN_FOCUSED_WINDOW);
			new ActionObjectDrawQuickLabel(true).deactivate(viewer);
			assertNull(viewer.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(delete));
		} finally {
			viewer.dispose();
		}
	}
}
