package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import lorratec.util.Language;

/**
 * The editable label of the measure follow-up (description, lesion name) and of the label categories: validating an
 * edit tells the caller once.
 */
class EditableLabelTest {

	@Test
	void validateButtonNotifiesTheValidationOnce() {
		int[] validations = new int[1];
		EditableLabel label = new EditableLabel("description", "old", e -> validations[0]++, null);
		label.setEditMode(true);

		find(label, Language.translate("Validate")).doClick();

		assertEquals(1, validations[0]);
	}

	private static AbstractButton find(Container container, String toolTip) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && toolTip.equals(((AbstractButton) component).getToolTipText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton found = find((Container) component, toolTip);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
