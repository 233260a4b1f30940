package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The font sizes asked with an augmentation, as the themes ask them.
 */
class DefaultFontTest {

	@Test
	void eachCallAddsItsOwnAugmentation() {
		int size = DefaultFont.getDefaultFontSize();
		// The augmentation is added to the base size on each call, never kept: 1 gives size + 1,
		// then 0 gives size again.
		assertEquals(size + 1, DefaultFont.getDefaultFontSize(1));
		assertEquals(size, DefaultFont.getDefaultFontSize(0));
	}
}
