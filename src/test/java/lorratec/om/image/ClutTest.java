/*
 * An INVERT lookup table maps index 0 to white and index 255 to black.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ClutTest {

	@Test
	void invertTypeGivesAnInvertedRamp() {
		Clut clut = new Clut(Clut.INVERT);
		assertEquals(Color.WHITE, clut.getColor(0));
		assertEquals(Color.BLACK, clut.getColor(255));
	}
}
