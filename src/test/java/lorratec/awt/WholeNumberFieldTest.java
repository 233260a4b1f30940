package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A number field that takes decimals shows a large value set by the program.
 */
class WholeNumberFieldTest {

	@Test
	void aLargeDecimalValueIsShown() {
		WholeNumberField field = new WholeNumberField(10);
		field.setDoubleAllowed(true);

		// Ten million has eight digits and is set by the program, not typed; it must neither be
		// cut nor put the field in error.
		field.setDoubleValue(10000000);

		assertEquals(10000000, field.getDoubleValue());
		assertEquals(false, field.isError());
	}
}
