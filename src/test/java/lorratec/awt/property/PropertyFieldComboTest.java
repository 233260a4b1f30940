package lorratec.awt.property;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A combo field whose list of options is empty, e.g. when no issuer is left to choose.
 */
class PropertyFieldComboTest {

	@Test
	void aComboWithoutOptionsIsCreatedAndTakesAValue() {
		PropertyFieldCombo combo = new PropertyFieldCombo(Collections.emptyList());
		assertNull(combo.getValue());

		// A value outside the options (here there are none) is not taken; getValue stays null.
		combo.setValue("LOCAL");
		assertNull(combo.getValue());
	}
}
